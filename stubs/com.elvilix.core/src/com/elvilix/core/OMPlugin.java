// Stand-in for the maker's com.elvilix.core.OMPlugin: base plug-in class that hands out the
// plug-in's configuration-scope preference node.
package com.elvilix.core;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.service.prefs.Preferences;

public abstract class OMPlugin extends Plugin {

	// Filled by getPluginConfigurationPreferences; subclasses read and write it directly.
	protected Preferences configPreferences;

	/**
	 * Returns the configuration-scope preferences of this plug-in, the same node a
	 * ScopedPreferenceStore( ConfigurationScope, <bundle symbolic name> ) works on.
	 */
	public Preferences getPluginConfigurationPreferences() {
		configPreferences = ConfigurationScope.INSTANCE.getNode( getBundle().getSymbolicName() );
		return configPreferences;
	}
}
