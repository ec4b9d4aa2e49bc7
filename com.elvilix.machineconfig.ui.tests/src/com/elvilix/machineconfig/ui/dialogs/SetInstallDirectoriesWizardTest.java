/*
 * Lays out an installed client and KB server in temporary folders, then drives the
 * install-directories wizard through its client page and KB server page and presses Finish. It
 * checks that no listener threw and that the typed directories and the environment were stored.
 * Listener exceptions are recorded through Ui, because the workbench would only log them. The
 * After method stops the recording, restores the environment, closes a dialog left open and puts
 * the product's install dir back.
 */
package com.elvilix.machineconfig.ui.dialogs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.core.SessionManager;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.MachineConfigStartup;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.ui.Ui;

public class SetInstallDirectoriesWizardTest {

	/**
	 * Set as the session's server before the wizard runs; ELVILIX_SERVER in the client environment
	 * must end up equal to it.
	 */
	private static final String SERVER = "http://127.0.0.1:58207/elvilix";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WizardDialog dialog;

	/**
	 * Holds the product's real install dir while the test points it at a temporary folder; it
	 * stays null until then, so the After method restores only what was changed.
	 */
	private String productDir;

	private final Map<String, String> environment = Ui.saveEnvironment();

	/**
	 * Filled by the UI thread's exception handler and checked to be empty after Finish.
	 */
	private final List<Throwable> thrown = new ArrayList<Throwable>();

	@After
	public void closeDialog() {
		// Puts the workbench's own exception handler back.
		Ui.stopRecordingListenerExceptions();
		Ui.restoreEnvironment( environment );
		// Finish closes the dialog; one left open by a failure is closed here
		if ( dialog != null && dialog.getShell() != null ) {
			dialog.close();
		}
		if ( productDir != null ) {
			MachineConfigStartup.getInstance().setInstallDir( productDir );
		}
	}

	@Test
	public void theTypedDirectoriesOfTheInstalledClientAndKBServerAreStored() throws Exception {
		// The payload files are copied the way the install copies them, so the wizard is given
		// real install layouts.
		String clientDir = Ui.layOutClient( tmp.newFolder( "client" ) );
		String kbDir = Ui.layOutKBServer( tmp.newFolder( "kbserver" ) );
		// the files the expand replaces are backed up under the product's install dir
		productDir = MachineConfigStartup.getInstance().getInstallDir();
		// The old value is read first and the temporary folder set only afterwards, so productDir
		// holds the real one.
		MachineConfigStartup.getInstance().setInstallDir( tmp.newFolder( "product" ).getPath() );
		ScopedPreferenceStore prefs = new ScopedPreferenceStore( ConfigurationScope.INSTANCE,
				com.elvilix.machineconfig.core.Activator.PLUGIN_ID );
		// Reset to their defaults, so the assertions see only the values the wizard stores.
		for ( String pref : new String[] { PreferencesConstants.client_install_dir_pref, PreferencesConstants.is_client_pref,
				PreferencesConstants.kb_install_dir_pref, PreferencesConstants.is_kbserver_pref,
				PreferencesConstants.kb_server_service_pref } ) {
			prefs.setToDefault( pref );
		}
		// ELVILIX_SERVER already set: the session's server
		SessionManager.getSession().overrideServerAddress( SERVER );

		Ui.recordListenerExceptions( thrown );
		SetInstallDirectoriesWizard wizard = new SetInstallDirectoriesWizard();
		// Initialized with the workbench and an empty selection, as when the wizard is launched
		// from the workbench.
		wizard.init( PlatformUI.getWorkbench(), StructuredSelection.EMPTY );
		dialog = new WizardDialog( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard );
		dialog.setBlockOnOpen( false );
		dialog.open();
		Shell shell = dialog.getShell();

		// client page: the install directory field comes first
		Ui.type( Ui.find( control( wizard.getPages()[ 0 ] ), Text.class, t -> true ), clientDir );
		// Fails when Next is disabled, that is, when the client page does not accept the typed
		// directory.
		Ui.click( shell, IDialogConstants.NEXT_LABEL );
		// KB server page: tick it, then its directory
		Composite kbPage = control( wizard.getPages()[ 1 ] );
		// The check box label is the machine-type prefix followed by the page title.
		Ui.press( kbPage, Messages.MACHINE_TYPE_PREFIX + Messages.KB_SERVER_TITLE );
		Ui.type( Ui.find( kbPage, Text.class, t -> true ), kbDir );
		// Finish expands the client after a confirmation
		Ui.whenOpen( Messages.CONFIRM_INSTALL_TITLE, s -> Ui.press( s, IDialogConstants.OK_LABEL ) );
		Ui.click( shell, IDialogConstants.FINISH_LABEL );
		// Compared with an empty list, so that a failure prints the exceptions the listeners
		// threw.
		assertEquals( Collections.emptyList(), thrown );

		assertEquals( clientDir, prefs.getString( PreferencesConstants.client_install_dir_pref ) );
		// getString returns the stored text of a boolean preference, so a stored true reads back
		// as "true".
		assertEquals( "true", prefs.getString( PreferencesConstants.is_client_pref ) );
		assertEquals( kbDir, prefs.getString( PreferencesConstants.kb_install_dir_pref ) );
		assertEquals( "true", prefs.getString( PreferencesConstants.is_kbserver_pref ) );
		// the client environment points at the client and, as a local build server, at the
		// session's server
		assertEquals( clientDir, OMEnvironment.getOMProperty( "ELVILIX_HOME" ) );
		assertEquals( SERVER, OMEnvironment.getOMProperty( "ELVILIX_SERVER" ) );
	}

	private static Composite control( IWizardPage page ) {
		// Each page's control is cast to Composite, so that Ui.find and Ui.press can search its
		// children.
		return ( Composite )page.getControl();
	}
}
