/*
 * Runs a full server and client install behind an informational dialog that has no buttons. open
 * shows the dialog and then calls configureKBServer, which asks for database credentials and may
 * replace a "localhost" host name. It then expands the server and client folders under installDir,
 * runs post-install tests on the UI thread and queues a restart prompt. If the database dialog is
 * cancelled, the whole workbench is closed instead.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.machineconfig.ui.Activator;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.tests.PostInstallTestRunner;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class KBConfigDialog extends MessageDialog {
	
	/**
	 * Constructor values; configureKBServer overwrites dbuser, dbpassword and possibly hostName
	 * before they are used.
	 */
	private String installDir = null;
	private String jreDir = null;
	private String hostName = null;
	private String dbuser = null;
	private String dbpassword = null;
	private IPreferenceStore prefStore;

	
	public KBConfigDialog(Shell parentShell, String installDir, String jreDir, String hostName, String dbuser,
			String dbpassword, IPreferenceStore prefStore) {
		// The empty label array gives a dialog without buttons, so it only shows the
		// install-running text and is closed from code.
		super(parentShell, PreferencesMessages.PERFORMING_INSTALL_TITLE, SessionManager.getImage("om_16px-32b.bmp"),
			PreferencesMessages.install_running_dialog, MessageDialog.INFORMATION, new String[] { }, 0);
		this.installDir = installDir;
		this.jreDir = jreDir;
		this.hostName = hostName;
		this.prefStore = prefStore;
		this.dbuser = dbuser;
		this.dbpassword = dbpassword;

	}
		
	@Override
	public int open() {
		// The dialog is opened first so its shell exists for getShell() as a parent of the dialogs
		// that follow; the return code is whatever configureKBServer set.
		super.open();
		configureKBServer();
		return getReturnCode();
	}

	public void configureKBServer() {
		Activator.log("Attempting to configure new Knowledge Base Server installation...");
		// Credentials entered here replace the ones passed to the constructor.
		DatabaseDialog dbDialog = new DatabaseDialog(UIUtils.getActiveWorkbenchShell(), "Database Parameters");		
		if (dbDialog.open() == Window.OK) {
			dbuser = dbDialog.getUserId();
			dbpassword = dbDialog.getPassword();
			
			// hostName must be non-null here; only the exact string "localhost" triggers the
			// prompt.
			if (hostName.equals("localhost")) {
				HostnameDialog hostnameDialog = new HostnameDialog(getShell(), PreferencesMessages.LOCALHOST_CONFIRM_TITLE,
						PreferencesMessages.LOCALHOST_CONFIRM_TEXT);

				// If the prompt is cancelled, the install proceeds with "localhost".
				if (hostnameDialog.open() == Window.OK)
					hostName = hostnameDialog.getHostname();
			}						

			String kbInstallDir;
			try {
				// Canonical path resolves ".." and links; if that fails the path is joined by
				// hand, e.g. installDir "/opt/app" gives "/opt/app/kbserver".
				kbInstallDir = new File(installDir, "kbserver").getCanonicalPath();
			} catch (IOException e) {
				kbInstallDir = installDir + "/kbserver";
			}

			// The server is expanded before the client; the client call receives no database
			// credentials.
			Dialogs.ExpandKBServerProgress(getShell(), kbInstallDir, jreDir, hostName, dbuser, dbpassword, prefStore);
			
			String clientInstallDir;
			try {
				clientInstallDir = new File(installDir, "client").getCanonicalPath();
			} catch (IOException e) {
				clientInstallDir = installDir + "/client";
			}
			
			Dialogs.ExpandClientProgress(getShell(), clientInstallDir, jreDir, hostName, prefStore);

			// syncExec blocks until the tests have run on the UI thread; a failed result is only
			// printed and does not change the return code.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				
				@Override
				public void run() {
					PostInstallTestRunner postInstallTests = new PostInstallTestRunner();
					postInstallTests.startTests();
					
					if (postInstallTests.getTestsResult() == false) System.out.println("Failed Post Installation Validation");
				}
			});
			
			// Offer to restart WB
			Activator.log(PreferencesMessages.TASK_RESTART_WB_MSG);
			// asyncExec runs after this method returns; the restart question appears only when an
			// active workbench window exists, and the dialog is closed again afterwards.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
					if (window != null) {
						if (MessageDialog.openQuestion(getShell(), PreferencesMessages.TASK_RESTART_WB_MSG, 
							PreferencesMessages.CHANGE_OMSERVER_MSG))
							PlatformUI.getWorkbench().restart();
							
						close();
					}
				}
			});
			
			// Set before close so that open() returns Window.OK on the success path.
			setReturnCode(Window.OK);
			close();
			
		} else {
			// cancel
			Activator.log("User cancelled initial install. Application will be shutdown.");
			// On cancel the return code is left unchanged and the workbench is shut down.
			Activator.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					Activator.getDefault().getWorkbench().close();
				}
			});
		}
	}

}
