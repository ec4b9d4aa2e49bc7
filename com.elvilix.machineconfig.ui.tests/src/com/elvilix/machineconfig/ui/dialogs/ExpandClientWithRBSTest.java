/*
 * Drives the install-directories wizard as a user would, to install a client on a machine marked
 * as an installed remote build agent, then checks the outcome in three places: both environment
 * files, the build agent's configuration read back through RBSConfig, and the stored core
 * preferences. The preferences and environment the test touches are saved when the instance is
 * built and put back in the After method, which also closes a wizard left open by a failing step.
 */
package com.elvilix.machineconfig.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.core.SessionManager;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.core.models.RBSConfig;
import com.elvilix.machineconfig.ui.Ui;

public class ExpandClientWithRBSTest {

	private static final String CORE = com.elvilix.machineconfig.core.Activator.PLUGIN_ID;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Records each key's current value, or null when unset, so that restorePreferences removes the
	 * keys that were unset before.
	 */
	private final Map<String, String> savedPreferences = Ui.savePreferences( CORE,
		PreferencesConstants.client_install_dir_pref, PreferencesConstants.is_client_pref,
		PreferencesConstants.rbs_install_dir_pref, PreferencesConstants.is_rbsserver_pref,
		PreferencesConstants.rbs_server_service_pref, PreferencesConstants.rbs_server_start_pref,
		PreferencesConstants.rbs_server_stop_pref );

	private final Map<String, String> savedEnvironment = Ui.saveEnvironment();

	private WizardDialog dialog;

	@After
	public void restore() throws Exception {
		// Finish closes the dialog; one left open by a failure is closed here
		if ( dialog != null && dialog.getShell() != null ) {
			// getShell() returns null once the dialog has closed, so only a dialog still open
			// reaches this call.
			dialog.close();
		}
		Ui.restorePreferences( CORE, savedPreferences );
		Ui.restoreEnvironment( savedEnvironment );
	}

	@Test
	public void theClientAndARemoteBuildAgentAreInstalledConfiguredAndRecorded() throws Exception {
		// Canonical, because the assertions compare this path as text with the paths the install
		// stores.
		String dir = tmp.newFolder( "client" ).getCanonicalPath();
		// The first JRE that Config finds; JAVA_HOME in both environment files must name this same
		// directory.
		String jreDir = Config.getJres()[0];
		String server = "http://kbhost:58302/elvilix";
		ScopedPreferenceStore prefStore = new ScopedPreferenceStore( ConfigurationScope.INSTANCE, CORE );

		// the install-directories wizard, for an installed remote build agent
		SetInstallDirectoriesWizard wizard = new SetInstallDirectoriesWizard();
		dialog = new WizardDialog( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard );
		// Without blocking, open() returns at once, so this thread can fill the page and press its
		// buttons.
		dialog.setBlockOnOpen( false );
		dialog.open();
		Composite page = ( Composite )wizard.getPages()[ 0 ].getControl();
		Ui.type( Ui.find( page, Text.class, t -> true ), dir );
		// setSelection sends no selection event, so only the box's state changes and none of its
		// listeners run.
		Ui.find( page, Button.class, b -> "add a local Build Server".equals( b.getText() ) ).setSelection( false );
		// Ui.press, unlike the line above, notifies the button's listeners, so the page reacts to
		// the build agent choice.
		Ui.press( page, "This machine is an installed Remote Build Agent" );
		// Each field is found through the label in front of it, because the page's Text controls
		// carry no text of their own to match.
		Ui.type( fieldAfter( page, Messages.CONFIRM_RBSKBHOST_HEADER ), "kbhost" );
		Ui.type( fieldAfter( page, Messages.CONFIRM_RBSKBPORTNO_HEADER ), "58302" );
		Ui.type( fieldAfter( page, Messages.CONFIRM_HOSTNAME_HEADER ), "rbshost" );
		Ui.type( fieldAfter( page, Messages.CONFIRM_PORTNO_HEADER ), "58303" );
		// Registered before Finish, because the confirmation opens while Finish is being handled
		// and blocks it until answered.
		Ui.whenOpen( Messages.CONFIRM_INSTALL_TITLE, s -> Ui.press( s, IDialogConstants.OK_LABEL ) );
		// click, unlike press, throws when Finish is disabled, so a page that the typed values
		// leave incomplete fails here.
		Ui.click( dialog.getShell(), IDialogConstants.FINISH_LABEL );

		// Both the environment file named by the omenvironment.file system property and the copy
		// in the install's bin folder must hold the same values.
		for ( String file : new String[] { System.getProperty( "omenvironment.file" ),
			dir + "/bin/omenvironment.properties" } ) {
			Properties env = Ui.load( file );
			// The file path is the assertion message, so a failure tells which of the two files
			// differs.
			assertEquals( file, dir, env.getProperty( "ELVILIX_HOME" ) );
			// The expected server is built from the typed KB host and KB port, not from the
			// agent's own host and port.
			assertEquals( file, server, env.getProperty( "ELVILIX_SERVER" ) );
			assertEquals( file, dir + "/perl/lib", env.getProperty( "PERLLIB" ) );
			assertEquals( file, dir + "/examples/ref", env.getProperty( "REFDIR" ) );
			assertEquals( file, jreDir, env.getProperty( "JAVA_HOME" ) );
		}
		assertEquals( server, SessionManager.getSession().getHtmlServer() );

		assertTrue( new File( dir, "buildserver/rbs_startup.xml" ).isFile() );
		// Reads the agent configuration back from the install dir, to check that the four typed
		// values landed in it.
		RBSConfig rbs = new RBSConfig( dir, jreDir );
		assertEquals( "rbshost", rbs.getHost() );
		assertEquals( "58303", rbs.getPort() );
		assertEquals( "kbhost", rbs.getKbHost() );
		assertEquals( "58302", rbs.getKbPort() );
		assertFalse( rbs.getLocalMode() );

		assertEquals( dir, prefStore.getString( PreferencesConstants.client_install_dir_pref ) );
		assertTrue( prefStore.getBoolean( PreferencesConstants.is_client_pref ) );
		assertEquals( dir, prefStore.getString( PreferencesConstants.rbs_install_dir_pref ) );
		assertTrue( prefStore.getBoolean( PreferencesConstants.is_rbsserver_pref ) );
		assertEquals( Messages.OLD_RBS_SERVICE_NAME, prefStore.getString( PreferencesConstants.rbs_server_service_pref ) );
	}

	/**
	 * The control that follows the label with this text.
	 */
	private static Text fieldAfter( Composite page, String label ) {
		// Ui.find returns the first label with this text in tree order; the next sibling is cast
		// to Text, so a layout that puts anything else there fails with a ClassCastException.
		Label found = Ui.find( page, Label.class, l -> label.equals( l.getText() ) );
		List<Control> siblings = Arrays.asList( found.getParent().getChildren() );
		return ( Text )siblings.get( siblings.indexOf( found ) + 1 );
	}
}
