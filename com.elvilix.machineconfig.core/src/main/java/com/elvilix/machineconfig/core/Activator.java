/*
 * Starts the machine-configuration plug-in. On bundle start it reads the host name and install
 * directory from configuration preferences, filling either one from the system when it is unset,
 * and passes the install directory to MachineConfigStartup. On Windows it extracts the uninstaller
 * files from the bundle once, then flushes the preferences. The shared instance, set by the
 * constructor and cleared on stop, backs the static log helpers.
 */
package com.elvilix.machineconfig.core;

import com.elvilix.core.OMPlugin;
import com.elvilix.core.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends OMPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.elvilix.machineconfig.core";

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
		plugin = this;
	}

	public void start( BundleContext context ) throws Exception {
		super.start( context );

		// Start framework before configuring open make install
		MachineConfigStartup.getInstance();

		getPluginConfigurationPreferences();

		log( "Getting host name" );

		String hostName = "localhost";
		String prefHostName = configPreferences.get( PreferencesConstants.host_name_pref, hostName );

		// A stored name is replaced only when it is missing, empty or "localhost"; any other
		// stored value is kept as it is.
		if ( prefHostName == null || prefHostName.equals( hostName ) || prefHostName.equals( "" ) ) {
			log( "hostname initially 'localhost' or empty" );
			try {
				// set the host name from the value queried from the
				// TCP system
				log( "Trying hostname from java.net.InetAddress" );
				// On success the resolved name is stored. An UnknownHostException falls back to
				// "localhost" without storing anything. A RuntimeException from put keeps the
				// resolved name for logging but leaves it unstored.
				hostName = InetAddress.getLocalHost().getHostName();

				log( "HostName is: " + hostName );

				// put key & value pair into preferences
				configPreferences.put( PreferencesConstants.host_name_pref, hostName );
				log( "Putting preference" );
			} catch( UnknownHostException e ) {
				log( "Unknown Host Excetpion: " + e.getMessage() + e.getStackTrace() );
				hostName = "localhost";
			} catch( RuntimeException e1 ) {
				log( "Preference exception: " + e1.getMessage() + e1.getStackTrace() );
			}
		}
		log( "Hostname is: " + hostName );

		log( "Getting install dir" );

		String installDir = "";
		String prefInstallDir = configPreferences.get( PreferencesConstants.install_dir_pref, installDir );

		// An empty stored value means unset, so the directory is derived here.
		if ( prefInstallDir.equals( installDir ) ) {
			log( "Install Dir initially '' " );

			String pluginFolder = null;
			// Retrieve the path to Eclipse folder.
			if (Utils.isElvilixApplication()) {
				File pathName = new File( Platform.getInstallLocation().getURL().getPath() );
				pluginFolder = pathName.getAbsolutePath();
				if (pluginFolder.endsWith("/"))
				   pluginFolder = pluginFolder.substring(0, pluginFolder.length()-1);
				// Strip the fixed-length bin sub path to get the install root
				if (pluginFolder.endsWith("bin") )
					   pluginFolder = pluginFolder.substring(0, pluginFolder.length()-29-2);
				if (pluginFolder.endsWith("/"))
				   pluginFolder = pluginFolder.substring(0, pluginFolder.length()-1);
			} else {
				pluginFolder = System.getProperty("user.dir");
			}
           installDir = pluginFolder;	
		}
		else {
			installDir = prefInstallDir;
		}

		// Written back even when it came from preferences, so the later flush persists the
		// resolved value either way.
		configPreferences.put( PreferencesConstants.install_dir_pref, installDir );
		// Read back through MachineConfigStartup, for example when InstallManifests builds backup
		// directory paths.
		MachineConfigStartup.getInstance().setInstallDir( installDir );
		log( "Install dir is: " + installDir );

		// Runs only on Windows and only until the flag is set. The flag is set after the loop even
		// if some copies failed and were only logged.
		if ( Utils.isWin32() && !configPreferences.getBoolean( PreferencesConstants.UNINSTALLER_EXTRACTED_PREF, false ) ) {
			
			// find the bundle that we will pull resources from
			log("Extracting uninstaller");
			Bundle bundle = getDefault().getBundle();
			if (bundle != null) {
				Enumeration e = bundle.findEntries("/", "uninstall.*", true);
				while (e != null && e.hasMoreElements()) {
					URL bundleElement = (URL)e.nextElement();
					// Each bundle entry's path is reused under installDir, keeping the bundle's
					// folder layout.
					File installedFile = new File(installDir, bundleElement.getPath());
					File installedFileDir = installedFile.getParentFile();
					installedFileDir.mkdirs();
					log("Moving file: " + installedFile.getPath());
					try (InputStream is = bundleElement.openStream();
							FileOutputStream fos = new FileOutputStream(installedFile)) {
			            byte[] buffer = new byte[4*1024];
						 int bytesRead;
						 // read returns -1 only at end of stream; a zero-length read writes
						 // nothing and loops again.
						 while( (bytesRead = is.read(buffer)) >= 0 ) {
							 fos.write( buffer, 0, bytesRead );
						 }
					} catch (MalformedURLException e1) {
						log( e1.getMessage() );
					} catch (IOException e2) {
						log( e2.getMessage() );
					}
				}
			}
			configPreferences.putBoolean(PreferencesConstants.UNINSTALLER_EXTRACTED_PREF, true);
		}

		// Persists the host name, install directory and extraction flag in one call; a
		// BackingStoreException propagates out of start.
		configPreferences.flush();
	}

	public void stop( BundleContext context ) throws Exception {
		// After this, getDefault returns null, so the log helpers need a started instance.
		plugin = null;
		super.stop( context );
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public static void log( String msg ) {
		log( msg, Status.INFO );
	}
	
	public static void log( String msg, int code ) {
		log( msg, code, null );
	}
	
	public static void log( String msg, int code, Exception e ) {
		// The severity is passed as both the status severity and the status code.
		getDefault().getLog().log( new Status( code, getDefault().getBundle().getSymbolicName(), code, msg, e ) );
	}

}
