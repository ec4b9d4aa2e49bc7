/*
 * Drives the machine preference page through its real dialog in the workbench. open() lays out a
 * KB server and client tree in a temporary folder, points the configuration preferences and the
 * client environment at them, vetoes workbench close and records listener exceptions, then opens
 * the page without blocking. closeDialog undoes all this after each test. Dialogs the page opens
 * are answered by Ui.whenOpen callbacks registered before the action that opens them, and each
 * test ends by asserting that no listener threw.
 */
package com.elvilix.machineconfig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.core.SessionManager;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.ui.dialogs.Messages;

public class ElvilixMachinePreferencePageTest {

	/**
	 * Preference page id passed to PreferencesUtil to open the dialog on this page.
	 */
	private static final String PAGE_ID = "com.elvilix.machineconfig.ui.ElvilixMachinePreferencePage";

	private static final String JRE = System.getProperty( "java.home" );

	/**
	 * The server set in the environment and session before the page opens; NEW_SERVER differs only
	 * in the port, so a change shows.
	 */
	private static final String OLD_SERVER = "http://127.0.0.1:58203/elvilix";

	private static final String NEW_SERVER = "http://127.0.0.1:58204/elvilix";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PreferenceDialog dialog;

	/**
	 * Captured when the test object is built, before open() changes the environment, so
	 * closeDialog can restore it.
	 */
	private final Map<String, String> environment = Ui.saveEnvironment();

	/**
	 * Exceptions thrown in SWT listeners are collected here rather than lost in the event loop.
	 */
	private final List<Throwable> thrown = new ArrayList<Throwable>();

	/**
	 * The configuration-scope store under the core plugin id, read by the test to check what the
	 * page saved.
	 */
	private final ScopedPreferenceStore prefs = new ScopedPreferenceStore( ConfigurationScope.INSTANCE,
			com.elvilix.machineconfig.core.Activator.PLUGIN_ID );

	/**
	 * Set by open() and used by the apply test to read the port back.
	 */
	private String kbDir;

	@After
	public void closeDialog() {
		// Recording stops before the dialog is closed, so exceptions raised while closing are not
		// added; the shell is null if OK already closed the dialog.
		Ui.stopRecordingListenerExceptions();
		if ( dialog != null && dialog.getShell() != null ) {
			dialog.close();
		}
		// The close veto ends, then the environment is restored last.
		Ui.allowClose();
		Ui.restoreEnvironment( environment );
	}

	@Test
	public void applyWritesTheNewKBPortToWebXmlAndTheNewServerToTheClientEnvironment() throws Exception {
		Shell shell = open();
		// Fields are found by tooltip, since several tabs have text fields.
		Ui.type( field( shell, PreferencesMessages.kb_port_tooltip ), "58204" );
		Ui.type( field( shell, PreferencesMessages.client_elvilix_server_tooltip ), NEW_SERVER );
		// a changed ELVILIX_SERVER asks for a restart of the workbench
		Ui.whenOpen( "Application Restart Required", s -> Ui.press( s, IDialogConstants.OK_LABEL ) );
		// The restart dialog handler is registered before Apply, because Apply opens that dialog.
		Ui.click( shell, JFaceResources.getString( "apply" ) );
		// Lets the events posted by Apply run before the checks.
		Ui.flush();
		assertEquals( Collections.emptyList(), thrown );

		// A new KBConfig reads the port back from the kbserver tree.
		assertEquals( "58204", new KBConfig( kbDir, JRE ).getPort() );
		Properties env = new Properties();
		InputStream in = new FileInputStream( System.getProperty( "omenvironment.file" ) );
		try {
			env.load( in );
		} finally {
			in.close();
		}
		assertEquals( NEW_SERVER, env.getProperty( "ELVILIX_SERVER" ) );
		// The running session is switched to the new server as well.
		assertEquals( NEW_SERVER, SessionManager.getSession().getHtmlServer() );
		// A restart was requested, but the veto kept the workbench open.
		assertTrue( Ui.closeRequested );
	}

	@Test
	public void okKeepsThePageOpenOnAnInvalidPanelAndAnAgentIsAlwaysAClient() throws Exception {
		Shell shell = open();
		// An invalid port makes the KB panel fail on OK; its error dialog is dismissed, and the
		// dialog keeps the same shell, so the page stays open.
		Ui.type( field( shell, PreferencesMessages.kb_port_tooltip ), "no port" );
		Ui.whenOpen( PreferencesMessages.KB_PANEL_ERROR_TITLE, s -> Ui.press( s, IDialogConstants.OK_LABEL ) );
		Ui.click( shell, JFaceResources.getString( "PreferencesDialog.okButtonLabel" ) );
		assertEquals( shell, dialog.getShell() );

		// Client is switched off and then RBS server on, and choosing an agent turns client back
		// to true. Turning client off again turns the agent off.
		Ui.press( shell, PreferencesMessages.is_client_label );
		Ui.press( shell, PreferencesMessages.is_rbsserver_label );
		assertEquals( "true", prefs.getString( PreferencesConstants.is_client_pref ) );
		Ui.press( shell, PreferencesMessages.is_client_label );
		assertEquals( "false", prefs.getString( PreferencesConstants.is_rbsserver_pref ) );
		assertEquals( Collections.emptyList(), thrown );
	}

	@Test
	public void anotherInstallDirMovesTheInstallLinksAndAnInvalidOneChangesNothing() throws Exception {
		Shell shell = open();
		File newRoot = tmp.newFolder( "other" );
		String newKBDir = Ui.layOutKBServer( new File( newRoot, "kbserver" ) );
		Ui.layOutClient( new File( newRoot, "client" ) );
		// The install dir field is the one showing the tmp root that open() stored.
		Text installDir = Ui.find( shell, Text.class, t -> tmp.getRoot().getPath().equals( t.getText() ) );
		// A path that does not exist is typed first; the confirmation later still has to name the
		// new root.
		Ui.type( installDir, newRoot.getPath() + "/missing" );
		// A valid dir asks whether to change the global install, which is answered Yes.
		Ui.whenOpen( PreferencesMessages.CHANGE_GLOBAL_INSTALL_TITLE, s -> Ui.press( s, IDialogConstants.YES_LABEL ) );
		Ui.type( installDir, newRoot.getPath() );

		// The confirmation text is captured and the dialog cancelled, so no files are installed.
		StringBuilder confirmation = new StringBuilder();
		Ui.whenOpen( Messages.CONFIRM_INSTALL_TITLE, s -> {
			confirmation.append( Ui.find( s, Label.class, l -> l.getText().contains( "kbserver" ) ).getText() );
			Ui.press( s, IDialogConstants.CANCEL_LABEL );
		} );
		// Selection listeners of the link are fired directly, as a click would.
		Ui.find( shell, Link.class, l -> l.getText().contains( "Install KB Server Files" ) ).notifyListeners( SWT.Selection, new Event() );
		// The confirmation must name the kbserver dir under the new root, which shows that the
		// install links moved.
		assertTrue( confirmation.toString(), confirmation.toString().contains( newKBDir ) );
		assertEquals( Collections.emptyList(), thrown );
	}

	/**
	 * Opens the page on a machine configured before (so no install-directories wizard) as KB
	 * server and client, with its KB server and client in tmp.
	 */
	private Shell open() throws Exception {
		// Each test gets fresh trees from its own temporary folder.
		kbDir = Ui.layOutKBServer( tmp.newFolder( "kbserver" ) );
		String clientDir = Ui.layOutClient( tmp.newFolder( "client" ) );
		// Preference values are strings, so the flags are "true" and "false".
		prefs.setValue( PreferencesConstants.elvilix_already_run_pref, "true" );
		prefs.setValue( PreferencesConstants.install_dir_pref, tmp.getRoot().getPath() );
		prefs.setValue( PreferencesConstants.kb_install_dir_pref, kbDir );
		prefs.setValue( PreferencesConstants.client_install_dir_pref, clientDir );
		prefs.setValue( PreferencesConstants.jre_pref, JRE );
		prefs.setValue( PreferencesConstants.is_kbserver_pref, "true" );
		prefs.setValue( PreferencesConstants.is_rbsserver_pref, "false" );
		prefs.setValue( PreferencesConstants.is_client_pref, "true" );
		// Client environment entries the page works with; only ELVILIX_SERVER is added with true.
		OMEnvironment.addProperty( "ELVILIX_HOME", clientDir, false );
		OMEnvironment.addProperty( "PERLLIB", clientDir + "/perl/lib", false );
		OMEnvironment.addProperty( "JAVA_HOME", "", false );
		OMEnvironment.addProperty( "ELVILIX_SERVER", OLD_SERVER, true );
		// The session starts on OLD_SERVER so the apply test can see it change.
		SessionManager.getSession().overrideServerAddress( OLD_SERVER );
		// Vetoing close keeps the workbench running when the page asks for a restart.
		Ui.vetoClose();

		Ui.recordListenerExceptions( thrown );
		Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		dialog = PreferencesUtil.createPreferenceDialogOn( window, PAGE_ID, null, null );
		// A non-blocking open returns at once, so the test can drive the shell.
		dialog.setBlockOnOpen( false );
		dialog.open();
		return dialog.getShell();
	}

	/**
	 * The text field with this tooltip: the fields of the page's tabs are told apart by it.
	 */
	private static Text field( Shell shell, String toolTip ) {
		// Matched by tooltip text, which tells apart fields that share a type.
		return Ui.find( shell, Text.class, t -> toolTip.equals( t.getToolTipText() ) );
	}
}
