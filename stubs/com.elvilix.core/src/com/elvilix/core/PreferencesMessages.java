// Stand-in for the maker's com.elvilix.core.PreferencesMessages: holds the key of the
// "installation already configured" flag in the com.elvilix.core configuration preferences.
package com.elvilix.core;

public class PreferencesMessages {

	public static String install_up_to_date_pref = "Preference.Elvilix.install_up_to_date";
}
