/*
 * Installs a KB server and a client into temporary folders through the product's own progress
 * dialogs, then runs the install-tests action and checks that every check passed. The results
 * dialog is answered from a timer on the UI thread: it reads each table row's ITest and its status
 * icon into results, then presses OK so that run() can return. The After method puts back the
 * saved client environment and stops the started server, because the install rewrites the
 * environment and leaves the server running.
 */
package com.elvilix.machineconfig.ui.actions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.core.SessionManager;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.ui.Ui;
import com.elvilix.machineconfig.ui.dialogs.Dialogs;
import com.elvilix.machineconfig.ui.dialogs.TestRunnerDialog;
import com.elvilix.machineconfig.ui.tests.ITest;
import com.elvilix.machineconfig.ui.tests.ITestConstants;

public class LaunchInstallTestsActionTest {

	/**
	 * The running JVM's home is the JRE handed to both installs.
	 */
	private static final String JRE = System.getProperty( "java.home" );

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String kbDir;

	/**
	 * Captured when JUnit builds the instance, before the test changes anything, so each test
	 * saves the environment as it found it.
	 */
	private final Map<String, String> environment = Ui.saveEnvironment();

	@After
	public void stopServer() {
		Ui.restoreEnvironment( environment );
		// kbDir stays null when the test fails before creating the folder, and then there is no
		// stop script to run.
		if ( kbDir != null ) {
			Ui.stopKBServer( kbDir );
		}
	}

	@Test
	public void everyCheckRunsAndPassesOnAnInstalledAndStartedMachine() throws Exception {
		kbDir = tmp.newFolder( "kbserver" ).getPath();
		String clientDir = tmp.newFolder( "client" ).getPath();
		ScopedPreferenceStore prefs = new ScopedPreferenceStore( ConfigurationScope.INSTANCE,
				com.elvilix.machineconfig.core.Activator.PLUGIN_ID );
		// Reset so that both installs start from the default start and stop commands rather than
		// from values stored earlier in the configuration scope.
		prefs.setToDefault( PreferencesConstants.kb_server_start_pref );
		prefs.setToDefault( PreferencesConstants.kb_server_stop_pref );
		Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// the first install: the KB server, started on its port, and the client pointed at it
		Dialogs.ExpandKBServerProgress( window, kbDir, JRE, "127.0.0.1", "", "", 58205, null, prefs );
		Dialogs.ExpandClientProgress( window, clientDir, JRE, "127.0.0.1", prefs );
		// The client install points the session at the KB server's host and at the port passed
		// above, which gives this address.
		assertEquals( "http://127.0.0.1:58205/elvilix", SessionManager.getSession().getHtmlServer() );

		List<String> results = new ArrayList<String>();
		// Registered before run(), because run() blocks in the dialog's event loop; the polling
		// timer finds the TestRunnerDialog by its shell data.
		Ui.whenOpen( TestRunnerDialog.class, shell -> {
			for ( TableItem item : Ui.find( shell, Table.class, t -> true ).getItems() ) {
				ITest test = ( ITest )item.getData();
				// the status column shows the result as its icon
				boolean passedIcon = item.getImage( 1 ) == SessionManager.getImage( "test_passed.gif" );
				// Each row becomes "name: status", with a suffix when the icon differs, so a
				// Passed status shown with the wrong icon still fails the list comparison.
				results.add( test.getTestName() + ": " + test.getStatus() + ( passedIcon ? "" : " without the passed icon" ) );
			}
			Ui.press( shell, IDialogConstants.OK_LABEL );
		} );
		new LaunchInstallTestsAction().run();

		assertEquals( Arrays.asList( "Perl Version: Passed", ITestConstants.TEST_KBS_STARTED_NAME + ": Passed",
				ITestConstants.TEST_KBS_CONNECT_NAME + ": Passed", ITestConstants.TEST_KBS_DATA_NAME + ": Passed",
				ITestConstants.TEST_CLC_INSTALLED_NAME + ": Passed" ), results );
	}
}
