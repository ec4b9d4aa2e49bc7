/*
 * Tests KBConfig on a kbserver tree laid out in a temporary folder. Settings changed through the
 * setters are written by writeWebXML into web.xml and server.xml and read back by a new instance.
 * server.xml is rewritten on every write, and configureService stores a stop script path under the
 * install dir.
 */
package com.elvilix.machineconfig.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.machineconfig.core.Installs;

public class KBConfigTest {

	private static final String JRE = System.getProperty( "java.home" );

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void changedSettingsAreWrittenToWebXmlAndServerXmlAndReadBack() throws Exception {
		String dir = Installs.kbServer( tmp.newFolder( "kbserver" ) );
		String webXml = dir + "/tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/web.xml";
		String serverXml = dir + "/tomcat/conf/server.xml";
		// The fresh web.xml still holds the port placeholder, so the first write replaces a
		// template value.
		assertTrue( Installs.read( webXml ).contains( "X_PORTNO_X" ) );

		KBConfig kb = new KBConfig( dir, JRE );
		// The default port, read from the fresh tree.
		assertEquals( "58080", kb.getPort() );
		assertFalse( kb.getUsesHttpAuth() );
		kb.setPort( "58123" );
		kb.setHost( "buildhost" );
		kb.setDBUserId( "builder" );
		kb.setDBPassword( "s3cret" );
		kb.setHttpAuthDir( dir );
		kb.setHttpAuthURL( "http://authhost/login" );
		// writeWebXML writes both files and reports success.
		assertTrue( kb.writeWebXML() );

		// the password is stored encrypted
		assertFalse( Installs.read( webXml ).contains( "s3cret" ) );
		// server.xml is made from its template
		assertTrue( Installs.read( serverXml ).contains( "value=\"58123\"" ) );

		// A new instance gets the password back in plain form, so storing it encrypted loses
		// nothing.
		KBConfig reread = new KBConfig( dir, JRE );
		assertEquals( "58123", reread.getPort() );
		assertEquals( "buildhost", reread.getHost() );
		assertEquals( "builder", reread.getDBUserId() );
		assertEquals( "s3cret", reread.getDBPassword() );
		assertTrue( reread.getUsesHttpAuth() );
		assertEquals( "http://buildhost:58123/elvilix", reread.createElvilixServer() );

		// an existing server.xml is rewritten, again and again
		for ( String port : new String[] { "58124", "58125" } ) {
			// Two rewrites in a row show that the existing server.xml is replaced each time;
			// afterwards 58124 must be gone.
			reread.setPort( port );
			assertTrue( reread.writeWebXML() );
			String server = Installs.read( serverXml );
			assertTrue( server, server.contains( "value=\"" + port + "\"" ) );
		}
		assertFalse( Installs.read( serverXml ).contains( "58124" ) );
	}

	@Test
	public void theStoredStopScriptStaysInTheInstallDir() throws Exception {
		String dir = Installs.kbServer( tmp.newFolder( "kbserver" ) );
		// configureService runs on one instance and the name is read by another, so the value must
		// be persisted.
		new KBConfig( dir, JRE ).configureService();

		assertEquals( dir + "/stopkb.pl", new KBConfig( dir, JRE ).getServiceStopScriptName() );
	}
}
