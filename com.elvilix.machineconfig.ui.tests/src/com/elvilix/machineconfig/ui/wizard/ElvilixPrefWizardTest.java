/*
 * Opens the preference wizard in a non-blocking dialog over an install dir in a temporary folder,
 * with this machine as KB server and client, and drives it by clicking its buttons. One test
 * migrates, enters KB port 58206 and finishes. It then checks the stored port, the restarted
 * server at SERVER, the up-to-date preference, the manifest and the environment file. The other
 * test blocks the copy with a directory to check that migration stays undone, then checks that an
 * edit on the agent page survives Back and Next. Exceptions from listeners go to thrown, which
 * must stay empty.
 */
package com.elvilix.machineconfig.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
import org.osgi.service.prefs.Preferences;

import com.elvilix.core.SessionManager;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.Ui;
import com.elvilix.machineconfig.ui.panels.ClientPanelConfig;
import com.elvilix.machineconfig.ui.panels.RBSPanelConfig;

public class ElvilixPrefWizardTest {

	private static final String JRE = System.getProperty( "java.home" );

	private static final String SERVER = "http://127.0.0.1:58206/elvilix";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WizardDialog dialog;

	private String installDir;

	/**
	 * Taken when the test instance is built and put back in stopServerAndCloseDialog().
	 */
	private final Map<String, String> environment = Ui.saveEnvironment();

	/**
	 * Filled by Ui.recordListenerExceptions() in open(); each test expects it to stay empty.
	 */
	private final List<Throwable> thrown = new ArrayList<Throwable>();

	private final ScopedPreferenceStore prefs = new ScopedPreferenceStore( ConfigurationScope.INSTANCE,
			com.elvilix.machineconfig.core.Activator.PLUGIN_ID );

	@After
	public void stopServerAndCloseDialog() {
		Ui.stopRecordingListenerExceptions();
		Ui.restoreEnvironment( environment );
		// installDir is only set once open() has run, so a test that failed earlier has no server
		// to stop.
		if ( installDir != null ) {
			Ui.stopKBServer( installDir );
		}
		// Finish closes the dialog; one left open by a failure is closed here
		if ( dialog != null && dialog.getShell() != null ) {
			dialog.close();
		}
	}

	@Test
	public void finishWritesTheEditedKBPortRestartsTheServerAndMarksTheInstallUpToDate() throws Exception {
		Preferences corePrefs = com.elvilix.core.Activator.getInstance().getPluginConfigurationPreferences();
		// Cleared first, so the assertion after Finish shows that Finish set it.
		corePrefs.putBoolean( com.elvilix.core.PreferencesMessages.install_up_to_date_pref, false );
		ElvilixPrefWizard wizard = open( "false" );
		Shell shell = dialog.getShell();
		// migrate: copy the payload into the install dir
		Ui.click( control( wizard.getMigratePage() ), PreferencesMessages.wizard_migrate_button );
		Ui.click( shell, IDialogConstants.NEXT_LABEL );
		// KB, email, security, client
		Ui.type( Ui.find( control( wizard.getKbPage() ), Text.class,
				t -> PreferencesMessages.kb_port_tooltip.equals( t.getToolTipText() ) ), "58206" );
		// With isAgent "false" the agent page is skipped, so three clicks lead from the KB page
		// through e-mail and security to the client page.
		Ui.click( shell, IDialogConstants.NEXT_LABEL );
		Ui.click( shell, IDialogConstants.NEXT_LABEL );
		Ui.click( shell, IDialogConstants.NEXT_LABEL );
		assertEquals( wizard.getClientPage(), dialog.getCurrentPage() );
		String shownServer = ( ( ClientPanelConfig )wizard.getClientPage().getElvilixPanel() ).getElvilixServerText().getText();
		assertEquals( SERVER, shownServer );
		Ui.click( shell, IDialogConstants.FINISH_LABEL );
		// Finish must not have thrown in any listener.
		assertEquals( Collections.emptyList(), thrown );

		assertEquals( "58206", new KBConfig( installDir, JRE ).getPort() );
		// the server was restarted with the new port and the session points at it
		assertEquals( SERVER, SessionManager.getSession().getHtmlServer() );
		// Checks for up to 30000 ms, every 500 ms, since the restarted server may take a while to
		// answer.
		long end = System.currentTimeMillis() + 30000;
		while ( !SessionManager.getSession().validateRequiredKBServerConnection() && System.currentTimeMillis() < end ) {
			Thread.sleep( 500 );
		}
		assertTrue( SessionManager.getSession().validateRequiredKBServerConnection() );
		assertTrue( corePrefs.getBoolean( com.elvilix.core.PreferencesMessages.install_up_to_date_pref, false ) );
		String manifest = Ui.read( installDir + "/install/elvilix_manifest.txt" );
		// The manifest text is the failure message, so a failed check shows what was written.
		assertTrue( manifest, manifest.contains( "Installed KB Server" ) && manifest.contains( "Installed Client" ) );
		// the client settings shown on the client page are in the user's environment file
		assertEquals( shownServer, Ui.load( System.getProperty( "omenvironment.file" ) ).getProperty( "ELVILIX_SERVER" ) );
	}

	@Test
	public void aFailedCopyLeavesTheMigrationToDoAndTheAgentPageKeepsItsEdits() throws Exception {
		ElvilixPrefWizard wizard = open( "true" );
		Shell shell = dialog.getShell();
		// Reset so the assertion below only sees what this migration sets.
		prefs.setToDefault( PreferencesConstants.kb_explode_complete_pref );
		// a directory stands where the KB start script goes
		File blocked = new File( installDir, "startkb.pl" );
		blocked.mkdirs();
		Ui.click( control( wizard.getMigratePage() ), PreferencesMessages.wizard_migrate_button );
		// The failed copy leaves the page incomplete and the completion preference false, so the
		// migration still has to be done.
		assertFalse( wizard.getMigratePage().isPageComplete() );
		assertFalse( prefs.getBoolean( PreferencesConstants.kb_explode_complete_pref ) );

		// The directory is empty, so delete() can remove it and the second migration can write the
		// script.
		blocked.delete();
		Ui.click( control( wizard.getMigratePage() ), PreferencesMessages.wizard_migrate_button );
		// KB, email, security, agent
		for ( int page = 0; page < 4; page++ ) {
			Ui.click( shell, IDialogConstants.NEXT_LABEL );
		}
		assertEquals( wizard.getRbsPage(), dialog.getCurrentPage() );
		Text alias = ( ( RBSPanelConfig )wizard.getRbsPage().getElvilixPanel() ).getHostAliasText();
		// The alias starts as the host name typed on the intro page.
		assertEquals( "127.0.0.1", alias.getText() );
		Ui.type( alias, "agent-alias" );
		Ui.click( shell, IDialogConstants.BACK_LABEL );
		Ui.click( shell, IDialogConstants.NEXT_LABEL );
		// Back and Next must not reload the panel over the typed alias.
		assertEquals( "agent-alias", alias.getText() );
		assertEquals( Collections.emptyList(), thrown );
	}

	/**
	 * Opens the wizard for a machine to become KB server, client and, as isAgent says, remote build
	 * agent, and fills in the intro page; the server start and stop commands are the install's
	 * own.
	 */
	private ElvilixPrefWizard open( String isAgent ) throws Exception {
		// Every later step and stopServerAndCloseDialog() use this path.
		installDir = tmp.newFolder( "elvilix" ).getPath();
		prefs.setValue( PreferencesConstants.install_dir_pref, installDir );
		prefs.setValue( PreferencesConstants.jre_pref, JRE );
		prefs.setValue( PreferencesConstants.is_kbserver_pref, "true" );
		prefs.setValue( PreferencesConstants.is_rbsserver_pref, isAgent );
		prefs.setValue( PreferencesConstants.is_client_pref, "true" );
		// Default start and stop commands, so the install's own commands are used.
		prefs.setToDefault( PreferencesConstants.kb_server_start_pref );
		prefs.setToDefault( PreferencesConstants.kb_server_stop_pref );
		for ( String env : new String[] { "ELVILIX_HOME", "PERLLIB", "REFDIR", "JAVA_HOME" } ) {
			OMEnvironment.addProperty( env, "", false );
		}

		// an edit or a page change used to throw in the panels' listeners (no preference page)
		Ui.recordListenerExceptions( thrown );
		ElvilixPrefWizard wizard = new ElvilixPrefWizard();
		wizard.init( PlatformUI.getWorkbench(), StructuredSelection.EMPTY );
		dialog = new WizardDialog( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard );
		// Non-blocking, so open() returns and the test can drive the dialog on this thread.
		dialog.setBlockOnOpen( false );
		dialog.open();
		// Moves from the first page to the intro page; the Next below moves on to the migrate page
		// that both tests start from.
		Ui.click( dialog.getShell(), IDialogConstants.NEXT_LABEL );
		// intro: the host name field comes first
		Ui.type( Ui.find( control( wizard.getIntroPage() ), Text.class, t -> true ), "127.0.0.1" );
		Ui.click( dialog.getShell(), IDialogConstants.NEXT_LABEL );
		return wizard;
	}

	/**
	 * Page controls are Composites here, which the Ui helpers search for widgets and buttons.
	 */
	private static Composite control( IWizardPage page ) {
		return ( Composite )page.getControl();
	}
}
