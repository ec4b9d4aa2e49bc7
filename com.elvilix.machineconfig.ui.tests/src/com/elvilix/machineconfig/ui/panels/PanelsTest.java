/*
 * Builds the KB, e-mail, security and agent panels on a fresh shell from models laid out in
 * temporary folders. It checks three things: disableAll() leaves no editable control enabled;
 * init() reloads values changed in the model; and a login, password or LDAP setting that was
 * unticked stays cleared in the model after another field's edit triggers a recheck. Each test
 * gets its own shell, which dispose() releases afterwards.
 */
package com.elvilix.machineconfig.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.core.models.RBSConfig;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.Ui;

/**
 * The KB, e-mail, security and agent panels as the preference page and the wizard build them.
 */
public class PanelsTest {

	private static final String JRE = System.getProperty( "java.home" );

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One shell per test instance; the panels are children of it and go away with it.
	 */
	private final Shell shell = new Shell( Display.getDefault() );

	/**
	 * The configuration-scope store of the core plug-in, passed to the KB and agent panels.
	 */
	private final ScopedPreferenceStore prefs = new ScopedPreferenceStore( ConfigurationScope.INSTANCE,
			com.elvilix.machineconfig.core.Activator.PLUGIN_ID );

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void aDisabledPanelLeavesNothingToEdit() throws Exception {
		KBPanelConfig kbPanel = new KBPanelConfig( shell, SWT.NONE, kb(), prefs, false );
		kbPanel.setup();
		RBSPanelConfig rbsPanel = new RBSPanelConfig( shell, SWT.NONE, rbs(), prefs, false );
		rbsPanel.setup();

		for ( PanelConfig panel : new PanelConfig[] { kbPanel, rbsPanel } ) {
			panel.disableAll();
			// Any Text, Combo or Button still enabled counts as editable; the find is expected to
			// yield null when none is left.
			Control enabled = Ui.find( panel, Control.class,
				c -> ( c instanceof Text || c instanceof Combo || c instanceof Button ) && c.getEnabled() );
			// The message names the control that is still enabled.
			assertNull( String.valueOf( enabled ), enabled );
		}
	}

	@Test
	public void thePanelsShowTheModelWhenBuiltAndWhenReloaded() throws Exception {
		KBConfig kb = kb();
		kb.setServerFormat( "WebSphere" );
		kb.setEmailLogin( "mailer" );
		kb.setEmailPassword( "mailpw" );
		KBPanelConfig kbPanel = new KBPanelConfig( shell, SWT.NONE, kb, prefs, false );
		kbPanel.setup();
		assertEquals( "WebSphere", kbPanel.getServerFormatComboBox() );

		EmailPanelConfig emailPanel = new EmailPanelConfig( shell, SWT.NONE, kb );
		SecurityPanelConfig securityPanel = new SecurityPanelConfig( shell, SWT.NONE, kb );
		RBSConfig rbs = rbs();
		RBSPanelConfig rbsPanel = new RBSPanelConfig( shell, SWT.NONE, rbs, prefs, false );
		rbsPanel.setup();
		// The agent panel's first combo shows the model's local mode; it reads "true" for a fresh
		// layout and "false" after setLocalMode(false) below.
		assertEquals( "true", Ui.find( rbsPanel, Combo.class, c -> true ).getText() );
		// With no auth directory in the model, the auth directory field starts disabled.
		assertFalse( securityPanel.getHttpAuthDirText().getEnabled() );

		// the model now holds other settings
		kb.setEmailLogin( null );
		kb.setUsesLogin( false );
		kb.setEmailPassword( null );
		kb.setHttpAuthDir( tmp.getRoot().getPath() );
		kb.setHttpAuthURL( "http://authhost/login" );
		rbs.setLocalMode( false );
		emailPanel.init();
		securityPanel.init();
		rbsPanel.init();

		// A null login or password is shown as an empty field.
		assertEquals( "", emailPanel.getEmailLogin() );
		assertEquals( "", emailPanel.getEmailPassword() );
		assertFalse( emailPanel.isSmtpUsesLoginChecked() );
		assertTrue( securityPanel.getHttpAuthDirText().getEnabled() );
		assertTrue( securityPanel.getHttpAuthURLText().getEnabled() );
		assertEquals( "false", Ui.find( rbsPanel, Combo.class, c -> true ).getText() );
	}

	@Test
	public void anUntickedLoginPasswordOrLdapStaysOffAfterTheNextRecheck() throws Exception {
		KBConfig kb = kb();
		kb.setEmailLogin( "mailer" );
		kb.setEmailPassword( "mailpw" );
		// Sets all six LDAP properties through their String setters so the model reports that LDAP
		// is used.
		for ( String ldap : new String[] { "LdapURL", "LdapAuthType", "LdapId", "LdapPassword", "LdapSync", "LdapAdminGroupDN" } ) {
			KBConfig.class.getMethod( "set" + ldap, String.class ).invoke( kb, "ldap-" + ldap );
		}
		EmailPanelConfig emailPanel = new EmailPanelConfig( shell, SWT.NONE, kb );
		SecurityPanelConfig securityPanel = new SecurityPanelConfig( shell, SWT.NONE, kb );
		assertTrue( kb.getUsesLdap() );

		Ui.press( emailPanel, PreferencesMessages.kb_email_uses_password_button );
		// Typing into another field fires the recheck; the password must stay empty, and the login
		// stays unchanged.
		Ui.type( emailPanel.getSmtpHostText(), "mailhost" );
		assertEquals( "", kb.getEmailPassword() );
		assertEquals( "mailer", kb.getEmailLogin() );

		Ui.press( emailPanel, PreferencesMessages.kb_email_uses_login_button );
		// After the login is unticked, the next recheck must leave the login off and empty.
		Ui.type( emailPanel.getSmtpHostText(), "mailhost2" );
		assertFalse( kb.getUsesLogin() );
		assertEquals( "", kb.getEmailLogin() );

		Ui.press( securityPanel, PreferencesMessages.kb_uses_ldap_button );
		// Typing an empty auth directory fires the security panel's recheck.
		Ui.type( securityPanel.getHttpAuthDirText(), "" );
		assertFalse( kb.getUsesLdap() );
	}

	private KBConfig kb() throws Exception {
		// Each model gets its own freshly laid-out folder and the running JVM's java.home as its
		// JRE.
		return new KBConfig( Ui.layOutKBServer( tmp.newFolder() ), JRE );
	}

	private RBSConfig rbs() throws Exception {
		return new RBSConfig( Ui.layOutClient( tmp.newFolder() ), JRE );
	}
}
