package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.InstallManifests;
import com.elvilix.machineconfig.core.MigrateResources;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.core.models.RBSConfig;
import com.elvilix.machineconfig.ui.Activator;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
 * Expands (installs) or updates the Knowledge Base server, the client and the remote build agent
 * from the bundles into their install directories. Each method is called on the UI thread; the
 * file and model work runs forked behind a progress dialog on the given shell, and the dialogs are
 * opened on the UI thread between or after those runs.
 */
public class Dialogs {

	/**
	 * The class holds only static helpers and is never instantiated.
	 */
	private Dialogs() {
	}

	/**
	 * Installs the KB server into kbInstallDir with the configured port and service name.
	 */
	public static void ExpandKBServerProgress(Shell shell, String kbInstallDir, String jreDir, String hostName,
			String dbUser, String dbPassword, IPreferenceStore prefStore) {
		// A port of 0 and a null service name keep the configured port and take the service name
		// from the stored preference.
		ExpandKBServerProgress(shell, kbInstallDir, jreDir, hostName, dbUser, dbPassword, 0, null, prefStore);
	}

	/**
	 * Installs the KB server into kbInstallDir: copies the KB bundle files, configures host, database
	 * user and password, port and service (an empty user or password, a port of 0 and a null service
	 * name keep what is configured), starts the server, waits for it and stores the preferences.
	 */
	public static void ExpandKBServerProgress(Shell shell, final String kbInstallDir, final String jreDir,
			final String hostName, final String dbUser, final String dbPassword, final int portNo,
			final String serviceName, final IPreferenceStore prefStore) {
		// A one-element array lets the anonymous runnable hand its result back. It starts true, so
		// a run that fails before the wait shows no KB error.
		final boolean[] started = { true };
		IRunnableWithProgress expand = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				ArrayList kbFiles = new ArrayList();
				MigrateResources.getKBFiles(kbInstallDir, kbFiles);
				monitor.beginTask(PreferencesMessages.wizard_migrate_kb_progress, kbFiles.size() + 4);
				// The copy goes first. A null list records nothing, as a fresh install has no
				// update to finalize.
				migrateFiles(monitor, kbInstallDir, kbFiles, InstallManifests.getBackupDirectory("kbserver"), null);

				// KBConfig only takes an install dir that holds omserver.jar, so it is built after the copy
				monitor.subTask(PreferencesMessages.TASK_CONFIG_KB_MSG);
				KBConfig kb = new KBConfig(kbInstallDir, jreDir);
				kb.setHost(hostName);
				if (isGiven(dbUser))
					kb.setDBUserId(dbUser);
				if (isGiven(dbPassword))
					kb.setDBPassword(dbPassword);
				if (portNo > 0)
					kb.setPort(String.valueOf(portNo));
				if (isGiven(serviceName)) {
					// the existing service is known under this name
					kb.setOldServiceName(serviceName);
					kb.setServiceName(serviceName);
				} else {
					kb.setServiceName(kbServiceName(prefStore));
				}
				kb.writeWebXML();
				kb.configureService();
				monitor.worked(1);

				started[0] = startKBServer(monitor, kb);

				monitor.subTask(PreferencesMessages.TASK_SET_PREF_MSG);
				// The preferences are stored even when the server did not come up. That case only
				// adds the error dialog below.
				prefStore.setValue(PreferencesConstants.kb_install_dir_pref, kbInstallDir);
				prefStore.setValue(PreferencesConstants.is_kbserver_pref, "true");
				prefStore.setValue(PreferencesConstants.host_name_pref, hostName);
				prefStore.setValue(PreferencesConstants.jre_pref, jreDir);
				prefStore.setValue(PreferencesConstants.kb_server_service_pref, kb.getServiceName());
				savePreferences(prefStore);
				monitor.worked(1);
				monitor.done();
			}
		};
		runWithProgress(shell, expand);
		// The error dialog opens here, after the forked run, because the runnable does not run on
		// the UI thread.
		if (!started[0])
			showWaitKBError(shell);
	}

	/**
	 * Installs the client files into clientInstallDir and points ELVILIX_HOME, PERLLIB and REFDIR at
	 * them.
	 */
	public static void ExpandClientProgress(Shell shell, String clientInstallDir, IPreferenceStore prefStore) {
		expandClient(shell, clientInstallDir, null, null, 0, null, null, prefStore, null);
	}

	/**
	 * Installs the client next to a new local KB server: as above, plus JAVA_HOME and an
	 * ELVILIX_SERVER for hostName and the port of the KB server in kb_install_dir_pref.
	 */
	public static void ExpandClientProgress(Shell shell, String clientInstallDir, String jreDir, String hostName,
			IPreferenceStore prefStore) {
		expandClient(shell, clientInstallDir, jreDir, hostName, 0, null, null, prefStore, null);
	}

	/**
	 * Installs the client and a remote build agent working for the KB server at elvilixServer; a
	 * port of 0 keeps the configured agent port.
	 */
	public static void ExpandClientProgress(Shell shell, String installDir, String jreDir, String hostName,
			int rbsPort, String elvilixServer, String rbsServiceName, IPreferenceStore prefStore) {
		expandClient(shell, installDir, jreDir, hostName, rbsPort, elvilixServer, rbsServiceName, prefStore, null);
	}

	/**
	 * As above, and sets the agent's local mode.
	 */
	public static void ExpandClientProgress(Shell shell, String installDir, String jreDir, String hostName,
			int rbsPort, String elvilixServer, String rbsServiceName, IPreferenceStore prefStore, boolean localMode) {
		expandClient(shell, installDir, jreDir, hostName, rbsPort, elvilixServer, rbsServiceName, prefStore,
				Boolean.valueOf(localMode));
	}

	/**
	 * Updates the KB server files the manifests mark as changed: stops the server, lets the user
	 * choose which locally changed files are overwritten (the others stay protected), copies the
	 * files with backups, records the update and restarts the server.
	 */
	public static void UpdateKBServerProgress(Shell shell, final String kbInstallDir, final String jreDir,
			final String hostName, final IPreferenceStore prefStore, final InstallManifests manifests) {
		// This holds the KBConfig built in the first run, so the second run configures and
		// restarts the same instance whose service was stopped.
		final KBConfig[] kb = new KBConfig[1];
		final ArrayList addFiles = new ArrayList();
		final ArrayList promptFiles = new ArrayList();
		IRunnableWithProgress collect = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask(PreferencesMessages.TASK_STOP_KB_MSG, IProgressMonitor.UNKNOWN);
				kb[0] = new KBConfig(kbInstallDir, jreDir);
				kb[0].setServiceName(kbServiceName(prefStore));
				kb[0].stopService();
				monitor.subTask(PreferencesMessages.TASK_UPDATE_KB_MSG);
				MigrateResources.getKBUpdateFiles(kbInstallDir, addFiles, manifests, promptFiles);
				monitor.done();
			}
		};
		// If the first run fails, nothing is copied and no file choice is offered.
		if (!runWithProgress(shell, collect))
			return;

		final ArrayList protectedFiles = new ArrayList();
		// This runs between the two forked runs because it opens a dialog on the UI thread.
		chooseFilesToOverwrite(shell, addFiles, promptFiles, protectedFiles);

		final boolean[] started = { true };
		IRunnableWithProgress update = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask(PreferencesMessages.TASK_UPDATE_KB_MSG, addFiles.size() + 3);
				ArrayList updatedFiles = new ArrayList();
				migrateFiles(monitor, kbInstallDir, addFiles, InstallManifests.getBackupDirectory("kbserver"),
						updatedFiles);
				// Only files copied without error are passed as updated. A file whose copy failed
				// is in neither list.
				manifests.finalizeKBUpdate(updatedFiles, protectedFiles);

				monitor.subTask(PreferencesMessages.TASK_CONFIG_KB_MSG);
				kb[0].setHost(hostName);
				kb[0].writeWebXML();
				kb[0].configureService();
				monitor.worked(1);

				started[0] = startKBServer(monitor, kb[0]);
				monitor.done();
			}
		};
		runWithProgress(shell, update);
		if (!started[0])
			showWaitKBError(shell);
	}

	/**
	 * Updates the client files the manifests mark as changed: stops omsubmit, lets the user choose
	 * which locally changed files are overwritten (the others stay protected), copies the files with
	 * backups and records the update.
	 */
	public static void UpdateClientProgress(Shell shell, final String clientInstallDir,
			final InstallManifests manifests) {
		final ArrayList addFiles = new ArrayList();
		final ArrayList promptFiles = new ArrayList();
		IRunnableWithProgress collect = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask(PreferencesMessages.wizard_migrate_client_progress, IProgressMonitor.UNKNOWN);
				new ClientConfig(clientInstallDir).stopOmsubmit();
				MigrateResources.getClientUpdateFiles(clientInstallDir, addFiles, manifests, promptFiles);
				monitor.done();
			}
		};
		if (!runWithProgress(shell, collect))
			return;

		final ArrayList protectedFiles = new ArrayList();
		chooseFilesToOverwrite(shell, addFiles, promptFiles, protectedFiles);

		IRunnableWithProgress update = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask(PreferencesMessages.wizard_migrate_client_progress, addFiles.size());
				ArrayList updatedFiles = new ArrayList();
				migrateFiles(monitor, clientInstallDir, addFiles, InstallManifests.getBackupDirectory("client"),
						updatedFiles);
				manifests.finalizeCLCUpdate(updatedFiles, protectedFiles);
				monitor.done();
			}
		};
		runWithProgress(shell, update);
	}

	/**
	 * Shared body of the ExpandClientProgress forms. The client environment gets ELVILIX_HOME,
	 * PERLLIB and REFDIR, JAVA_HOME when jreDir is given, and ELVILIX_SERVER from elvilixServer or,
	 * without it, from hostName and the local KB server. A service name also sets up the remote
	 * build agent; a null localMode keeps its configured mode.
	 */
	private static void expandClient(Shell shell, final String installDir, final String jreDir,
			final String hostName, final int rbsPort, String elvilixServer, final String rbsServiceName,
			final IPreferenceStore prefStore, final Boolean localMode) {
		// The runnable fills this when no URL is given. It is read after the run to override the
		// session's server address.
		final String[] serverURL = { elvilixServer };
		IRunnableWithProgress expand = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				// A non-empty service name selects the agent file set instead of the plain client
				// files.
				boolean isRBS = isGiven(rbsServiceName);
				ArrayList clientFiles = new ArrayList();
				if (isRBS)
					MigrateResources.getRBSFiles(installDir, clientFiles);
				else
					MigrateResources.getClientFiles(installDir, clientFiles);
				// This is one unit per file plus three: environment, the agent step (counted even
				// when skipped) and preferences.
				monitor.beginTask(PreferencesMessages.wizard_migrate_client_progress, clientFiles.size() + 3);
				migrateFiles(monitor, installDir, clientFiles, InstallManifests.getBackupDirectory("client"), null);

				monitor.subTask(PreferencesMessages.TASK_SET_ENV_MSG);
				// With neither a URL nor a host name, ELVILIX_SERVER is not written.
				if (serverURL[0] == null && isGiven(hostName)) {
					// the KB server installed on this machine
					KBConfig kb = new KBConfig(prefStore.getString(PreferencesConstants.kb_install_dir_pref), jreDir);
					kb.setHost(hostName);
					serverURL[0] = kb.createElvilixServer();
				}
				ClientConfig client = new ClientConfig(installDir);
				client.setElvilixHome(installDir);
				if (serverURL[0] != null)
					client.setElvilixServer(serverURL[0]);
				client.setPerllib(new File(installDir, "perl/lib").getPath());
				client.setRefdir(new File(installDir, PreferencesMessages.Dialogs_EXAMPLES_REF_SUBDIR).getPath());
				if (isGiven(jreDir))
					client.setJavaHome(jreDir);
				client.writeEnvs(true);
				monitor.worked(1);

				if (isRBS) {
					RBSConfig rbs = new RBSConfig(installDir, jreDir);
					if (isGiven(hostName))
						rbs.setHost(hostName);
					if (rbsPort > 0)
						rbs.setPort(String.valueOf(rbsPort));
					try {
						URL kbURL = new URL(serverURL[0]);
						rbs.setKbHost(kbURL.getHost());
						// a URL without a port keeps the configured KB port
						if (kbURL.getPort() > -1)
							rbs.setKbPort(String.valueOf(kbURL.getPort()));
					} catch (MalformedURLException e) {
						Activator.log("Unable to read the KB host and port from " + serverURL[0] + ": "
								+ e.getMessage());
					}
					rbs.setServiceName(rbsServiceName);
					if (localMode != null)
						rbs.setLocalMode(localMode.booleanValue());
					rbs.writeWebXML();
					rbs.configureService(false);
					rbs.startService();
				}
				monitor.worked(1);

				monitor.subTask(PreferencesMessages.TASK_SET_PREF_MSG);
				prefStore.setValue(PreferencesConstants.client_install_dir_pref, installDir);
				prefStore.setValue(PreferencesConstants.is_client_pref, "true");
				if (isRBS) {
					prefStore.setValue(PreferencesConstants.rbs_install_dir_pref, installDir);
					prefStore.setValue(PreferencesConstants.is_rbsserver_pref, "true");
					prefStore.setValue(PreferencesConstants.rbs_server_service_pref, rbsServiceName);
				}
				savePreferences(prefStore);
				monitor.worked(1);
				monitor.done();
			}
		};
		runWithProgress(shell, expand);
		// This is applied whenever a URL was given or derived, even if the install run failed.
		if (serverURL[0] != null)
			SessionManager.getSession().overrideServerAddress(serverURL[0]);
	}

	/**
	 * Copies the bundle entries into installDir, backing up replaced files under backupDir, and on
	 * Unix makes the copied scripts executable. Entries copied without error are added to migrated
	 * when it is not null.
	 */
	private static void migrateFiles(IProgressMonitor monitor, String installDir, List files, String backupDir,
			List migrated) {
		// Each file counts one unit, failed or not, matching the per-file share given to
		// beginTask.
		for (int i = 0; i < files.size(); i++) {
			URL bundleElement = (URL) files.get(i);
			monitor.subTask(PreferencesMessages.wizard_migrate_update_file + bundleElement.getPath());
			try {
				// "" means the installed file is kept (web.xml, license.kb)
				String installedFile = MigrateResources.migrateFile(installDir, bundleElement, backupDir);
				// Files that are kept rather than installed get no chmod.
				if (Utils.isUnix() && installedFile.length() > 0 && isScript(bundleElement.getPath()))
					Config.runLocalProcess("chmod ugo+x " + installedFile);
				if (migrated != null)
					migrated.add(bundleElement);
			} catch (IOException e) {
				Activator.log("Unable to install " + bundleElement.getPath() + " into " + installDir + ": "
						+ e.getMessage());
			}
			monitor.worked(1);
		}
	}

	/**
	 * Perl and shell scripts, and everything in a bin directory, are run as programs.
	 */
	private static boolean isScript(String bundlePath) {
		// For example "/scripts/run.sh" and "/client/bin/omsubmit" match, but "/lib/tools.jar"
		// does not. "bin" must appear with slashes on both sides.
		return bundlePath.endsWith(".pl") || bundlePath.endsWith(".sh") || bundlePath.indexOf("/bin/") > -1;
	}

	/**
	 * Asks which of the locally changed promptFiles may be overwritten; those join addFiles and the
	 * others go to protectedFiles. Closing the dialog protects them all.
	 */
	private static void chooseFilesToOverwrite(Shell shell, List addFiles, List promptFiles, List protectedFiles) {
		// With no locally changed files, no dialog is opened.
		if (promptFiles.size() == 0)
			return;
		OverwriteFilesDialog overwriteDialog = new OverwriteFilesDialog(shell, new Vector(promptFiles));
		overwriteDialog.open();
		List overwrite = new ArrayList();
		// A null result, as after closing the dialog, leaves the list empty, so every prompted
		// file is protected.
		if (overwriteDialog.getFilesToOverwrite() != null)
			overwrite = Arrays.asList(overwriteDialog.getFilesToOverwrite());
		for (int i = 0; i < promptFiles.size(); i++) {
			if (overwrite.contains(promptFiles.get(i)))
				addFiles.add(promptFiles.get(i));
			else
				protectedFiles.add(promptFiles.get(i));
		}
	}

	/**
	 * Starts the KB server and waits until its startup log shows it is up.
	 */
	private static boolean startKBServer(IProgressMonitor monitor, KBConfig kb) {
		monitor.subTask(PreferencesMessages.TASK_START_KB_MSG);
		kb.startService();
		monitor.subTask(PreferencesMessages.Dialogs_WAIT_KB_MSG);
		// Start and wait together report only one unit.
		boolean started = kb.waitForService();
		monitor.worked(1);
		return started;
	}

	private static void showWaitKBError(Shell shell) {
		Activator.log(PreferencesMessages.Dialogs_WAIT_KB_ERR);
		MessageDialog.openError(shell, PreferencesMessages.Dialogs_WAIT_KB_ERROR_TITLE,
				PreferencesMessages.Dialogs_WAIT_KB_ERROR_MSG);
	}

	/**
	 * The KB service name the other screens use: the stored one, else the platform default.
	 */
	private static String kbServiceName(IPreferenceStore prefStore) {
		String serviceName = prefStore.getString(PreferencesConstants.kb_server_service_pref);
		// getString returns "" for an unset key, so this also covers a missing preference.
		if (serviceName.length() == 0)
			serviceName = PreferencesMessages.kb_server_service;
		return serviceName;
	}

	private static boolean isGiven(String value) {
		return value != null && value.length() > 0;
	}

	private static void savePreferences(IPreferenceStore prefStore) {
		// Other kinds of store are left unsaved here.
		if (prefStore instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore) prefStore).save();
			} catch (IOException e) {
				Activator.log("Unable to save the preferences: " + e.getMessage());
			}
		}
	}

	/**
	 * Runs the work forked and not cancelable behind a progress dialog; a failure is logged and
	 * false returned.
	 */
	private static boolean runWithProgress(Shell shell, IRunnableWithProgress runnable) {
		try {
			// The run is forked, so the runnable must not open dialogs itself. It is not
			// cancelable, so the user cannot stop an install halfway.
			new ProgressMonitorDialog(shell).run(true, false, runnable);
			return true;
		} catch (InvocationTargetException e) {
			// The runnable declares no exceptions, so this wraps a runtime error thrown from it.
			Activator.log("Install step failed: " + e.getTargetException());
		} catch (InterruptedException e) {
			Activator.log("Install step interrupted: " + e.getMessage());
		}
		return false;
	}
}
