package com.elvilix.machineconfig.core;

import com.elvilix.core.PreferencesMessages;

import org.eclipse.core.runtime.IStatus;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Singleton reading startup flags from the com.elvilix.core configuration preferences once, when
 * first requested.
 */
public class MachineConfigStartup {

	// Information contained in the "com.elvilix.core" configurations preference file.
	Preferences corePrefs; // Handle for the core file's preferences
	boolean acceptedLicenseAgreement;
	boolean installAlreadyConfigured;
	boolean isFirstGuiRun;
	String installDir;

	private static MachineConfigStartup MACHINE_CONFIG_STARTUP;

	private MachineConfigStartup() {
		// Flags are read once at construction; later changes in preferences are not seen until a
		// new session.
		setStartupFlags();
	}

	public static MachineConfigStartup getInstance() {
		if ( MACHINE_CONFIG_STARTUP == null ) {
			MACHINE_CONFIG_STARTUP = new MachineConfigStartup();
		}
		return MACHINE_CONFIG_STARTUP;
	}

	/**
	 * Helper method to load core preferences upon activation of the plug-in.
	 * 
	 */
	private void setStartupFlags() {

		// Set the active preference stores.
		Activator.log( "Retrieving core preference store..." );
		// Stored here so getCorePrefs can reuse it instead of fetching it again.
		corePrefs = com.elvilix.core.Activator.getInstance().getPluginConfigurationPreferences();
		if ( corePrefs == null ) {
			Activator.log( "Preference store from core returned NULL",IStatus.ERROR );
		} else {
			Activator.log( "Preference store from core is not NULL" );
		}

		// Determine / retrieve if the users has accepted the Elvilix license agreement.
		if ( !corePrefs.getBoolean( "Preference.Elvilix.license_accepted", false ) ) {
			this.acceptedLicenseAgreement = false;
		} else {
			this.acceptedLicenseAgreement = true;
		}
		
		Activator.log( "Retrieving preference: Preference.Elvilix.license_accepted ="
				+ this.acceptedLicenseAgreement );

		// Determine / retrieve if the installation has already been configured.
		if ( !corePrefs.getBoolean( PreferencesMessages.install_up_to_date_pref, false ) ) {
			this.installAlreadyConfigured = false;
		} else {
			this.installAlreadyConfigured = true;
		}
		
		Activator.log( "Retrieving preference: "
				+ PreferencesMessages.install_up_to_date_pref + "=" + this.installAlreadyConfigured );	
	}
	
	/**
	 * Fetches the store again if it was missing at startup; null means nothing can be stored.
	 */
	private Preferences getCorePrefs() {
				
		// Set the active preference stores.
		if ( corePrefs == null ) {
			corePrefs = com.elvilix.core.Activator.getInstance().getPluginConfigurationPreferences();
			if ( corePrefs == null ) {
				Activator
						.log( "Unable to retrieve Configuration Preference Store for \"com.elvilix.core\".  This needs to be resolved for consistent application performance between sessions." );
				return null;
			}
		}
		
		return corePrefs;
	}

	/**
	 * @return true/false depending on whether or not the user accepted the Elvilix license.
	 */
	public boolean isAcceptedLicenseAgreement() {
		return acceptedLicenseAgreement;
	}

	/**
	 * @return true/false depending on whether or not the configuration of the Elvilix Product has been completed.
	 */
	public boolean isInstallAlreadyConfigured() {		
		return installAlreadyConfigured;
	}

	/**
	 * @return true/false depending on whether "this" is the first time the GUI has been launched.
	 */
	public boolean isFirstGuiRun() {
		return isFirstGuiRun;
	}

	/**
	 * Calling this method will cause the "Preference.Elvilix.license_accepted" flag to be stored and TRUE and
	 * re-read when the product is installer the next time.
	 */
	public void licenseHasBeenAccepted() {

		if ( getCorePrefs() == null ) {
			return;
		}

		try {
			// The in-memory acceptedLicenseAgreement flag is not changed; the new value is seen on
			// the next startup.
			getCorePrefs().putBoolean( "Preference.Elvilix.license_accepted", true );
			// flush writes the value to the backing store immediately rather than at shutdown.
			getCorePrefs().flush();
		} catch( BackingStoreException e ) {
			Activator.log( "Failed to properly store preference: Preference.Elvilix.license_accepted: "
					+ e.getMessage() );
			e.printStackTrace();
		}
	}
	
	/**
	 * Calling this method will cause the internal flag to be stored and TRUE and
	 * re-read when the product is installer the next time.
	 */
	public void installHasBeenConfigured( ) {
		
		if (getCorePrefs() == null) {
			return;
		}
		
		try {			
			// Like the license flag, only the stored value changes; installAlreadyConfigured keeps
			// its startup value.
			getCorePrefs().putBoolean( PreferencesMessages.install_up_to_date_pref, true );
			getCorePrefs().flush();
		} catch( BackingStoreException e ) {
			Activator.log( "Failed to properly store preference: \""
					+ PreferencesMessages.install_up_to_date_pref + "\": " + e.getMessage() );
			e.printStackTrace();
		}
	}

	public String getInstallDir() {
		return installDir;
	}

	public void setInstallDir( String installDir ) {
		// Set by Activator.start; getBackupDirectory reads it.
		this.installDir = installDir;
	}
}
