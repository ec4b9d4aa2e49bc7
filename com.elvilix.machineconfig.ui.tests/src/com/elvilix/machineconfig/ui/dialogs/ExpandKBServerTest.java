/*
 * Installs a KB server into a temporary folder through the product's progress dialog, then checks
 * the files written, the configuration read back through KBConfig, that the started server answers
 * an HTTP request, and the preferences stored. The After method stops the server with its own stop
 * script and restores the preferences saved when the instance was built.
 */
package com.elvilix.machineconfig.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.Ui;

public class ExpandKBServerTest {

	private static final String CORE = com.elvilix.machineconfig.core.Activator.PLUGIN_ID;

	/**
	 * The port given to the install, which must then appear in server.xml and in the request URL.
	 */
	private static final int PORT = 58301;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set first in the test so that the After method can stop the server even when a later
	 * assertion fails.
	 */
	private String kbDir;

	private final Map<String, String> savedPreferences = Ui.savePreferences( CORE,
		PreferencesConstants.kb_install_dir_pref, PreferencesConstants.is_kbserver_pref,
		PreferencesConstants.host_name_pref, PreferencesConstants.jre_pref,
		PreferencesConstants.kb_server_service_pref, PreferencesConstants.kb_server_start_pref,
		PreferencesConstants.kb_server_stop_pref );

	@After
	public void stopServer() throws Exception {
		if ( kbDir != null ) {
			Ui.stopKBServer( kbDir );
		}
		// Runs after the stop, so the stored preferences return to the values they had before the
		// test even if stopping the server fails quietly.
		Ui.restorePreferences( CORE, savedPreferences );
	}

	@Test
	public void theServerIsInstalledConfiguredStartedAndRecorded() throws Exception {
		// Only the path is built here; the folder itself is left for the install to create.
		kbDir = new File( tmp.getRoot(), "kbserver" ).getCanonicalPath();
		String jreDir = Config.getJres()[0];
		ScopedPreferenceStore prefStore = new ScopedPreferenceStore( ConfigurationScope.INSTANCE, CORE );
		// no service name given and none stored: the platform default
		prefStore.setToDefault( PreferencesConstants.kb_server_service_pref );

		Dialogs.ExpandKBServerProgress( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), kbDir,
			jreDir, "localhost", "kbuser", "s3cret", PORT, null, prefStore );

		assertTrue( new File( kbDir, "startkb.pl" ).isFile() );
		assertTrue( KBConfig.isValidInstallDir( kbDir ) );
		String webXml = Ui.read( kbDir + "/tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/web.xml" );
		// The password must be neither written as plain text into web.xml nor left there as the
		// template placeholder, yet KBConfig below still reads it back.
		assertFalse( webXml.contains( "s3cret" ) );
		assertFalse( webXml.contains( "X_DBPASSWORD_X" ) );
		KBConfig kb = new KBConfig( kbDir, jreDir );
		assertEquals( "localhost", kb.getHost() );
		assertEquals( String.valueOf( PORT ), kb.getPort() );
		assertEquals( "kbuser", kb.getDBUserId() );
		assertEquals( "s3cret", kb.getDBPassword() );
		// The port must appear as a quoted attribute value in server.xml.
		assertTrue( Ui.read( kbDir + "/tomcat/conf/server.xml" ).contains( "value=\"" + PORT + "\"" ) );

		// The server must already be running when the progress dialog returns, and its reply must
		// contain the initialization message.
		InputStream in = new URL( "http://localhost:" + PORT + "/elvilix/InitServer" ).openStream();
		try {
			assertTrue( new String( in.readAllBytes(), StandardCharsets.UTF_8 ).contains(
				"ElvilixServerManager: initialized" ) );
		} finally {
			// Closed in finally, so a failing assertion still releases the connection.
			in.close();
		}

		// Each install choice must also be stored in the core plug-in's configuration preferences.
		assertEquals( kbDir, prefStore.getString( PreferencesConstants.kb_install_dir_pref ) );
		assertTrue( prefStore.getBoolean( PreferencesConstants.is_kbserver_pref ) );
		assertEquals( "localhost", prefStore.getString( PreferencesConstants.host_name_pref ) );
		assertEquals( jreDir, prefStore.getString( PreferencesConstants.jre_pref ) );
		assertEquals( PreferencesMessages.kb_server_service,
			prefStore.getString( PreferencesConstants.kb_server_service_pref ) );
	}
}
