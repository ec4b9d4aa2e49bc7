/*
 * Tests ClientConfig against a real client tree laid out in a temporary folder. The first test
 * sets the server, writes the environment, then checks both environment files and a fresh reread.
 * The second puts a stub perl first on the PATH through the client's Unix shell script, showing
 * that the version check runs with that script's PATH.
 */
package com.elvilix.machineconfig.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.machineconfig.core.Installs;

public class ClientConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theEnvironmentReachesTheUserPropertiesAndTheCopyInBin() throws Exception {
		String dir = Installs.client( tmp.newFolder( "client" ) );

		ClientConfig client = new ClientConfig( dir );
		// JAVA_HOME is not set in the environment
		assertEquals( "", client.getJavaHome() );
		client.setElvilixServer( "http://kbhost:58080/elvilix" );
		// writeEnvs must reach both the file named by the omenvironment.file system property and
		// bin/omenvironment.properties in the tree, which the loop checks alike.
		client.writeEnvs( true );

		for ( String file : new String[] { System.getProperty( "omenvironment.file" ), dir + "/bin/omenvironment.properties" } ) {
			Properties env = Installs.load( file );
			assertEquals( dir, env.getProperty( "ELVILIX_HOME" ) );
			assertEquals( "http://kbhost:58080/elvilix", env.getProperty( "ELVILIX_SERVER" ) );
			// PERLLIB is compared through File, so its separator matches the platform.
			assertEquals( new File( dir, "perl/lib" ).getPath(), env.getProperty( "PERLLIB" ) );
			// An empty JAVA_HOME is left out of the file rather than written as an empty value.
			assertNull( env.getProperty( "JAVA_HOME" ) );
		}
		// A new instance must read the values back from what writeEnvs wrote.
		ClientConfig reread = new ClientConfig( dir );
		assertEquals( "http://kbhost:58080/elvilix", reread.getElvilixServer() );
		assertEquals( dir, reread.getElvilixHome() );

		// both come from the real perl -v and java -fullversion
		assertTrue( reread.getPerlVersion(), reread.getPerlVersion().matches( "\\d+\\.\\d+\\.\\d+" ) );
		// Java version strings differ in form, such as 17 or 1.8.0_392, so only a leading number
		// is required.
		assertTrue( reread.getJavaVersion(), reread.getJavaVersion().matches( "\\d+[.\\d]*.*" ) );
	}

	@Test
	public void theVersionChecksRunWithThePathOfTheEnvironmentScript() throws Exception {
		// Both folder names contain a space, which the script's PATH line and the version check
		// must cope with.
		String dir = Installs.client( tmp.newFolder( "client dir" ) );
		File bin = tmp.newFolder( "other perl" );
		File perl = new File( bin, "perl" );
		// The stub prints a banner in the style of perl -v; the expected 5.30.9 matches its
		// v5.30.9.
		Files.write( perl.toPath(), "#!/bin/sh\necho 'This is perl 5, version 30, subversion 9 (v5.30.9) built for test'\n".getBytes( StandardCharsets.UTF_8 ) );
		perl.setExecutable( true );
		// The client's Unix shell script puts the stub's folder ahead of the existing PATH.
		Files.write( new File( dir, ClientConfigConstants.clientUnixShellScript ).toPath(),
			( "PATH=\"" + bin.getPath() + ":$PATH\"\n" ).getBytes( StandardCharsets.UTF_8 ) );

		assertEquals( "5.30.9", new ClientConfig( dir ).getPerlVersion() );
	}
}
