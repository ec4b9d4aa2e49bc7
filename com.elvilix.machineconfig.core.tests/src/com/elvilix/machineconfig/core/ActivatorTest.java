/*
 * Checks that the configuration preferences of the running plugin hold a non-empty host name and
 * install directory, the latter equal to the one MachineConfigStartup reports; a missing key reads
 * as "" and so fails.
 */
package com.elvilix.machineconfig.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.osgi.service.prefs.Preferences;

public class ActivatorTest {

	@Test
	public void startRecordsHostNameAndInstallDirInTheConfigurationPreferences() {
		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();

		assertNotEquals( "", prefs.get( PreferencesConstants.host_name_pref, "" ) );
		assertNotEquals( "", prefs.get( PreferencesConstants.install_dir_pref, "" ) );
		assertEquals( MachineConfigStartup.getInstance().getInstallDir(), prefs.get( PreferencesConstants.install_dir_pref, "" ) );
	}
}
