/*
 * Tests the static helpers of Config: the input validators, JRE and JDK discovery on this machine,
 * and running local commands with and without waiting.
 */
package com.elvilix.machineconfig.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void validatorsAcceptWellFormedValuesOnly() throws Exception {
		// isPortValid first requires one to five digits and then the range 1 to 65535. 0 and 65536
		// pass the digit check but fail the range, while 80a and "" fail the digits.
		assertTrue( Config.isPortValid( "58080" ) );
		assertTrue( Config.isPortValid( "65535" ) );
		assertFalse( Config.isPortValid( "0" ) );
		assertFalse( Config.isPortValid( "65536" ) );
		assertFalse( Config.isPortValid( "80a" ) );
		assertFalse( Config.isPortValid( "" ) );

		// Each dot-separated label starts and ends with a letter or digit, so -build fails; an
		// underscore is not allowed anywhere.
		assertTrue( Config.isHostValid( "build-01.example.com" ) );
		assertTrue( Config.isHostValid( "10.0.0.7" ) );
		// the optional RBS host fields start empty
		assertTrue( Config.isHostValid( "" ) );
		assertFalse( Config.isHostValid( "bad_host" ) );
		assertFalse( Config.isHostValid( "-build" ) );

		// The domain needs at least one dot after the @, so builds@ fails, and so does a string
		// with no @.
		assertTrue( Config.isEmailValid( "builds@example.com" ) );
		assertFalse( Config.isEmailValid( "builds@" ) );
		assertFalse( Config.isEmailValid( "builds.example.com" ) );

		// isURLValid needs both a scheme and a host from java.net.URI; the spaces in not a url
		// make URI parsing throw, which gives false.
		assertTrue( Config.isURLValid( "http://auth.example.com:8080/login" ) );
		assertFalse( Config.isURLValid( "not a url" ) );
		assertTrue( Config.isLDAPURLValid( "ldap://ldap.example.com:389" ) );
		assertTrue( Config.isLDAPURLValid( "ldaps://ldap.example.com" ) );
		assertFalse( Config.isLDAPURLValid( "http://ldap.example.com" ) );

		assertTrue( Config.isAbsDirValid( tmp.getRoot().getPath() ) );
		// Only an absolute path of an existing directory passes: a relative path, a missing dir, a
		// plain file and "" all fail.
		assertFalse( Config.isAbsDirValid( "relative/dir" ) );
		assertFalse( Config.isAbsDirValid( tmp.getRoot().getPath() + "/missing" ) );
		assertFalse( Config.isAbsDirValid( tmp.newFile().getPath() ) );
		assertFalse( Config.isAbsDirValid( "" ) );
	}

	@Test
	public void theRunningJvmIsFoundAndADirWithoutJavaIsNoJre() throws Exception {
		String javaHome = System.getProperty( "java.home" );
		String[] jres = Config.getJres();
		// getJres puts the running JVM first; canonical paths are compared because java.home may
		// be reached through a link.
		assertEquals( new File( javaHome ).getCanonicalPath(), new File( jres[ 0 ] ).getCanonicalPath() );
		assertNotEquals( "", Config.testJre( javaHome ) );
		// testJre strips a trailing /bin, so both forms find the same java and return its version
		// line.
		assertNotEquals( "", Config.testJre( javaHome + "/bin" ) );

		String empty = tmp.newFolder().getPath();
		// With no bin/java or bin/java.exe under it, testJre returns "" without running anything.
		assertEquals( "", Config.testJre( empty ) );
		assertFalse( Config.isValidJDK( empty ) );
		// findJDKDir returns "" rather than null when it finds no JDK, so this holds on a machine
		// with only a JRE.
		assertNotNull( Config.findJDKDir() );
	}

	@Test
	public void processOutputIncludesStandardErrorAndIsNeverNull() {
		// Because stderr is merged into stdout, text echoed to either stream is captured.
		String output = Config.runLocalProcess( new String[] { "sh", "-c", "echo to-out; echo to-err 1>&2" } );
		assertTrue( output, output.contains( "to-out" ) && output.contains( "to-err" ) );
		// A command that cannot be started is logged and gives "" instead of null.
		assertEquals( "", Config.runLocalProcess( new String[] { "no-such-command-here" } ) );
	}

	@Test
	public void aCommandLineWithAQuotedPathWaitsOnlyWhenTold() throws Exception {
		// The space in the folder name means the quoted script path stays one argument only if the
		// command line split honours double quotes.
		File dir = tmp.newFolder( "dir with space" );
		File marker = new File( dir, "done" );
		File script = new File( dir, "slow.sh" );
		FileWriter writer = new FileWriter( script );
		writer.write( "sleep 1\ntouch \"" + marker.getPath() + "\"\n" );
		writer.close();

		// Without waiting, the call returns before the script's one-second sleep ends, so the
		// marker does not exist yet.
		Config.runLocalProcess( "sh \"" + script.getPath() + "\"", false );
		assertFalse( marker.exists() );

		// Waiting returns only after the script has touched the marker.
		Config.runLocalProcess( "sh \"" + script.getPath() + "\"", true );
		assertTrue( marker.exists() );
	}
}
