/*
 * Tests RBSConfig on a client tree without buildserver/rbs_startup.xml. A new instance starts with
 * defaults, writeWebXML creates the file with the changed settings, and a second instance reads
 * them back.
 */
package com.elvilix.machineconfig.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.machineconfig.core.Installs;

public class RBSConfigTest {

	private static final String JRE = System.getProperty( "java.home" );

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMissingStartupFileIsCreatedWithItsDefaultsThenChangedAndReadBack() throws Exception {
		String dir = Installs.client( tmp.newFolder( "client" ) );
		File startup = new File( dir, "buildserver/rbs_startup.xml" );
		// A freshly laid out client tree has no startup file, so the values below are the
		// defaults.
		assertFalse( startup.exists() );

		RBSConfig rbs = new RBSConfig( dir, JRE );
		assertTrue( rbs.getLocalMode() );
		assertFalse( rbs.getDebug() );
		assertEquals( "58181", rbs.getPort() );
		// The home path ends with a separator.
		assertEquals( dir + "/buildserver/", rbs.getHomePath() );

		rbs.setHost( "agenthost" );
		rbs.setPort( "59090" );
		rbs.setKbHost( "kbhost" );
		rbs.setKbPort( "58080" );
		// Local mode is switched off so that reading back false proves the file was written rather
		// than defaults used.
		rbs.setLocalMode( false );
		assertTrue( rbs.writeWebXML() );
		assertTrue( startup.exists() );

		RBSConfig reread = new RBSConfig( dir, JRE );
		assertEquals( "agenthost", reread.getHost() );
		assertEquals( "59090", reread.getPort() );
		assertEquals( "kbhost", reread.getKbHost() );
		assertEquals( "58080", reread.getKbPort() );
		assertFalse( reread.getLocalMode() );
	}
}
