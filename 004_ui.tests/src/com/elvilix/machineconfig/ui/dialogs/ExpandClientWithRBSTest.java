package com.elvilix.machineconfig.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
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

	private final Map<String, String> savedPreferences = Ui.savePreferences( CORE,
		PreferencesConstants.client_install_dir_pref, PreferencesConstants.is_client_pref,
		PreferencesConstants.rbs_install_dir_pref, PreferencesConstants.is_rbsserver_pref,
		PreferencesConstants.rbs_server_service_pref, PreferencesConstants.rbs_server_start_pref,
		PreferencesConstants.rbs_server_stop_pref );

	private final Map<String, String> savedEnvironment = Ui.saveEnvironment();

	@After
	public void restore() throws Exception {
		Ui.restorePreferences( CORE, savedPreferences );
		Ui.restoreEnvironment( savedEnvironment );
	}

	@Test
	public void theClientAndARemoteBuildAgentAreInstalledConfiguredAndRecorded() throws Exception {
		String dir = new File( tmp.getRoot(), "client" ).getCanonicalPath();
		String jreDir = Config.getJres()[0];
		String server = "http://kbhost:58302/elvilix";
		ScopedPreferenceStore prefStore = new ScopedPreferenceStore( ConfigurationScope.INSTANCE, CORE );

		// as ClientExistsPage does for an installed remote build agent
		Dialogs.ExpandClientProgress( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dir, jreDir,
			"rbshost", 58303, server, "Build Agent", prefStore, false );

		for ( String file : new String[] { System.getProperty( "omenvironment.file" ),
			dir + "/bin/omenvironment.properties" } ) {
			Properties env = Ui.load( file );
			assertEquals( file, dir, env.getProperty( "ELVILIX_HOME" ) );
			assertEquals( file, server, env.getProperty( "ELVILIX_SERVER" ) );
			assertEquals( file, dir + "/perl/lib", env.getProperty( "PERLLIB" ) );
			assertEquals( file, dir + "/examples/ref", env.getProperty( "REFDIR" ) );
			assertEquals( file, jreDir, env.getProperty( "JAVA_HOME" ) );
		}
		assertEquals( server, SessionManager.getSession().getHtmlServer() );

		assertTrue( new File( dir, "buildserver/rbs_startup.xml" ).isFile() );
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
		assertEquals( "Build Agent", prefStore.getString( PreferencesConstants.rbs_server_service_pref ) );
	}
}
