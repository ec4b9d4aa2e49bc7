// Stand-in for the maker's com.elvilix.integration.OMEnvironment: the command-line client's
// environment store, the user's omenvironment.properties file (system property
// "omenvironment.file", else ~/.elvilix/omenvironment.properties).
package com.elvilix.integration;

import com.elvilix.core.Activator;
import com.elvilix.core.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class OMEnvironment {

	private static final String FILE_NAME = "omenvironment.properties";

	// The properties in memory and the file they were read from
	private static Properties props;
	private static File propsFile;

	/**
	 * The properties of the current file, read again when the file location has changed.
	 */
	private static Properties getProperties() {
		File file = new File( System.getProperty( "omenvironment.file", System.getProperty( "user.home" ) + "/.elvilix/" + FILE_NAME ) ).getAbsoluteFile();
		if ( !file.equals( propsFile ) ) {
			propsFile = file;
			props = new Properties();
			if ( file.exists() ) {
				try {
					InputStream in = new FileInputStream( file );
					try {
						props.load( in );
					} finally {
						in.close();
					}
				} catch( IOException e ) {
					Activator.log( "Unable to read " + file.getPath() + ": " + e.getMessage() );
				}
			}
		}
		return props;
	}

	/**
	 * The value of key, or null when it is not set.
	 */
	public static String getOMProperty( String key ) {
		return getProperties().getProperty( key );
	}

	/**
	 * Sets key to value; persistNow writes the file at once, otherwise storeProperties() does.
	 */
	public static void addProperty( String key, String value, boolean persistNow ) {
		getProperties().setProperty( key, value );
		if ( persistNow ) {
			storeProperties();
		}
	}

	public static void storeProperties() {
		store( getProperties(), propsFile );
	}

	/**
	 * Writes a copy of the properties into dir.
	 */
	public static void storeProperties( String dir ) {
		store( getProperties(), new File( dir, FILE_NAME ) );
	}

	private static void store( Properties properties, File file ) {
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream( file );
			try {
				properties.store( out, null );
			} finally {
				out.close();
			}
		} catch( IOException e ) {
			Activator.log( "Unable to write " + file.getPath() + ": " + e.getMessage() );
		}
	}

	/**
	 * Deletes the file (and forgets its properties) when ELVILIX_HOME is set to a directory that
	 * does not exist.
	 */
	public static void removeInvalidOMProperties() {
		String omHome = getOMProperty( "ELVILIX_HOME" );
		if ( omHome != null && omHome.length() > 0 && !new File( omHome ).exists() ) {
			propsFile.delete();
			props.clear();
		}
	}

	/**
	 * The OS environment variable name, "" when it is not set.
	 */
	public static String getEnvVar( String name ) {
		String value = System.getenv( name );
		return value == null ? "" : value;
	}

	public static boolean isWindows() {
		return Utils.isWin32();
	}
}
