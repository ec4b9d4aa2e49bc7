/*
 * Lays out a kbserver or client tree in a given directory by collecting the payload file URLs for
 * that kind of tree and migrating each into the directory. It also gives tests readers for text
 * and properties files.
 */
package com.elvilix.machineconfig.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Test helper: lays out install trees from the payload bundles the way the install does, and reads
 * files back.
 */
public class Installs {

	public static String kbServer( File dir ) throws IOException {
		ArrayList files = new ArrayList();
		MigrateResources.getKBFiles( dir.getPath(), files );
		return migrate( dir, files );
	}

	public static String client( File dir ) throws IOException {
		ArrayList files = new ArrayList();
		MigrateResources.getClientFiles( dir.getPath(), files );
		return migrate( dir, files );
	}

	private static String migrate( File dir, ArrayList files ) throws IOException {
		for ( Object file : files ) {
			// Each entry of the raw list is cast to the URL of a payload file; every file goes to
			// the same root dir, with dir/backup passed as the last argument.
			MigrateResources.migrateFile( dir.getPath(), ( URL )file, dir.getPath() + "/backup" );
		}
		// The path is returned so callers can hand it straight to the config constructors.
		return dir.getPath();
	}

	public static String read( String path ) throws IOException {
		// The whole file is decoded as UTF-8.
		return new String( Files.readAllBytes( new File( path ).toPath() ), StandardCharsets.UTF_8 );
	}

	public static Properties load( String path ) throws IOException {
		Properties properties = new Properties();
		// Closed in finally, so a malformed file that makes load throw does not leave the stream
		// open.
		FileInputStream in = new FileInputStream( path );
		try {
			properties.load( in );
		} finally {
			in.close();
		}
		return properties;
	}
}
