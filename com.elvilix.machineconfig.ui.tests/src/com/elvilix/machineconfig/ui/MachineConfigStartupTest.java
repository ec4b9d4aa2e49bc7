package com.elvilix.machineconfig.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.junit.After;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.PreferencesConstants;

/**
 * Checks the licence step of start-up: declining ends the program, and only acceptance is
 * recorded.
 */
public class MachineConfigStartupTest {

	/**
	 * Key of the licence flag in the core plug-in's configuration preferences.
	 */
	private static final String LICENSE_ACCEPTED = "Preference.Elvilix.license_accepted";

	@After
	public void allowClose() {
		Ui.allowClose();
	}

	@Test
	public void aClosedOrDeclinedLicenceEndsTheProgramAndRecordsNothingAnAcceptedOneIsRecorded() throws Exception {
		// a machine that ran before and has ELVILIX_SERVER set gets no install dialogs after the
		// licence
		OMEnvironment.addProperty( "ELVILIX_SERVER", "http://localhost:1/elvilix", true );
		new ScopedPreferenceStore( ConfigurationScope.INSTANCE, com.elvilix.machineconfig.core.Activator.PLUGIN_ID )
			.putValue( PreferencesConstants.elvilix_already_run_pref, "true" );
		Preferences corePrefs = com.elvilix.core.Activator.getInstance().getPluginConfigurationPreferences();
		// With no recorded acceptance, every run below shows the licence dialog.
		corePrefs.remove( LICENSE_ACCEPTED );
		Ui.vetoClose();

		// closing the dialog is no acceptance
		Ui.whenOpen( "License Agreement", shell -> shell.close() );
		runStartupAgain();
		assertTrue( Ui.closeRequested );
		assertFalse( corePrefs.getBoolean( LICENSE_ACCEPTED, false ) );

		// vetoClose also resets closeRequested, so each run's request is seen on its own.
		Ui.vetoClose();
		Ui.whenOpen( "License Agreement", shell -> Ui.press( shell, "OK" ) );
		runStartupAgain();
		assertTrue( Ui.closeRequested );
		assertFalse( corePrefs.getBoolean( LICENSE_ACCEPTED, false ) );

		Ui.vetoClose();
		Ui.whenOpen( "License Agreement", shell -> {
			Ui.press( shell, "I accept the terms of the License Agreement" );
			Ui.press( shell, "OK" );
		} );
		runStartupAgain();
		// Acceptance lets start-up go on, so no close is asked for.
		assertFalse( Ui.closeRequested );
		assertTrue( corePrefs.getBoolean( LICENSE_ACCEPTED, false ) );
	}

	/**
	 * The start-up UI runs once per session; a new session starts from a new singleton.
	 */
	private static void runStartupAgain() throws Exception {
		Field instance = MachineConfigStartup.class.getDeclaredField( "MACHINE_CONFIG_STARTUP" );
		instance.setAccessible( true );
		// A static field, so the target is null; clearing it makes runStartupUI build a new
		// singleton.
		instance.set( null, null );
		// the stand-in registration check always refuses, so its dialog follows
		Ui.whenOpen( PreferencesMessages.REGISTRATION_TITLE, shell -> Ui.press( shell, "LATER" ) );
		MachineConfigStartup.runStartupUI();
		// Runs what start-up left queued before the asserts.
		Ui.flush();
	}
}
