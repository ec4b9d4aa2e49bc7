// Stand-in for the maker's com.elvilix.core.Utils: operating-system checks, bundle resources,
// file and process helpers, product version, and the registration check (which always refuses).
package com.elvilix.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

public final class Utils {

	// OS ids as getOS() returns them (the osgi.os values)
	public static final String OS_LINUX = "linux";
	public static final String OS_SUN = "solaris";
	public static final String OS_HP = "hpux";
	public static final String OS_AIX = "aix";
	public static final String OS_MACOSX = "macosx";

	// Id of the product's Eclipse application
	private static final String ELVILIX_APPLICATION = "com.elvilix.application.mojo.branding.application";

	// The bundle holding the shared libraries
	private static final String LIBRARIES_BUNDLE = "com.elvilix.libraries";

	/**
	 * The running OS as an Eclipse OS id (Platform.OS_*)
	 */
	public static String getOS() {
		return Platform.getOS();
	}

	public static boolean isWin32() {
		return Platform.OS_WIN32.equals( getOS() );
	}

	// Every OS but Windows counts as Unix, Mac OS X included.
	public static boolean isUnix() {
		return !isWin32();
	}

	/**
	 * True when running as the product's own Eclipse application.
	 */
	public static boolean isElvilixApplication() {
		return ELVILIX_APPLICATION.equals( System.getProperty( "eclipse.application" ) );
	}

	/**
	 * The registration check. The stand-in has no registration, so it always refuses.
	 */
	public static boolean isValidRegistration() {
		return false;
	}

	/**
	 * Checks a registration code. The stand-in accepts no code and records nothing.
	 */
	public static boolean isValidRegistration( String code ) {
		return false;
	}

	// Product version, patch and build come from this bundle's major.minor, micro and qualifier.
	public static String getVersion() {
		Version version = FrameworkUtil.getBundle( Utils.class ).getVersion();
		return version.getMajor() + "." + version.getMinor();
	}

	public static String getPatch() {
		return String.valueOf( FrameworkUtil.getBundle( Utils.class ).getVersion().getMicro() );
	}

	public static String getBuildNumber() {
		return FrameworkUtil.getBundle( Utils.class ).getVersion().getQualifier();
	}

	/**
	 * Local host name, or null when it cannot be resolved.
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch( UnknownHostException e ) {
			return null;
		}
	}

	public static String getEnvironmentVariable( String name ) {
		return System.getenv( name );
	}

	/**
	 * Full path of the first exe found in the PATH directories, "" when none.
	 */
	public static String firstFoundInPath( String exe ) {
		String path = System.getenv( "PATH" );
		if ( path != null ) {
			String[] dirs = path.split( File.pathSeparator );
			for ( int i = 0; i < dirs.length; i++ ) {
				File file = new File( dirs[ i ], exe );
				if ( file.isFile() ) {
					return file.getAbsolutePath();
				}
			}
		}
		return "";
	}

	/**
	 * A file: URL of the entry at path inside bundle (extracted when the bundle is a jar), or
	 * null when the bundle has no such entry.
	 */
	public static URL getPluginResource( Bundle bundle, String path ) {
		URL entry = bundle.getEntry( path );
		if ( entry == null ) {
			return null;
		}
		try {
			return FileLocator.toFileURL( entry );
		} catch( IOException e ) {
			Activator.log( "Unable to resolve " + path + " in " + bundle.getSymbolicName() + ": " + e.getMessage() );
			return null;
		}
	}

	/**
	 * A file: URL of a resource in the libraries bundle, or null when it (or the bundle) is absent.
	 */
	public static URL getLibraryResource( String path ) {
		Bundle bundle = Platform.getBundle( LIBRARIES_BUNDLE );
		if ( bundle == null ) {
			return null;
		}
		return getPluginResource( bundle, path );
	}

	/**
	 * Copies all of in to out; neither stream is closed.
	 */
	public static void bufStreamCopy( InputStream in, OutputStream out ) throws IOException {
		byte[] buffer = new byte[ 4 * 1024 ];
		int bytesRead;
		while ( ( bytesRead = in.read( buffer ) ) >= 0 ) {
			out.write( buffer, 0, bytesRead );
		}
	}

	/**
	 * Writes data to file, replacing what was there.
	 */
	public static void putFile( File file, byte[] data ) throws IOException {
		FileOutputStream out = new FileOutputStream( file );
		try {
			out.write( data );
		} finally {
			out.close();
		}
	}

	/**
	 * Runs a command line through the system shell (callers pass shell syntax such as "\;") and
	 * waits for it to end; its output and exit code are dropped.
	 */
	public static void runCommand( String cmdLine ) {
		String[] cmd = isWin32() ? new String[] { "cmd.exe", "/c", cmdLine } : new String[] { "/bin/sh", "-c", cmdLine };
		try {
			Process process = new ProcessBuilder( cmd ).redirectErrorStream( true )
					.redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
			process.waitFor();
		} catch( IOException e ) {
			Activator.log( "Unable to run " + cmdLine + ": " + e.getMessage() );
		} catch( InterruptedException e ) {
			Thread.currentThread().interrupt();
		}
	}
}
