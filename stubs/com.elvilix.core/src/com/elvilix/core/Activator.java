// Stand-in for the maker's com.elvilix.core.Activator: activator of the com.elvilix.core plug-in,
// giving access to its shared instance and to the plug-in log.
package com.elvilix.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Activator extends OMPlugin {

	// The shared instance
	private static Activator plugin;

	public Activator() {
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 */
	public static Activator getInstance() {
		return plugin;
	}

	public static void log( String msg ) {
		getInstance().getLog().log( new Status( IStatus.INFO, getInstance().getBundle().getSymbolicName(), IStatus.INFO, msg, null ) );
	}
}
