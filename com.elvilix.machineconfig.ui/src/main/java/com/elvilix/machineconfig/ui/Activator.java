package com.elvilix.machineconfig.ui;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle and starts the startup UI once the
 * workbench window exists.
 */
public class Activator extends AbstractUIPlugin implements IStartup {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.elvilix.machineconfig.ui";

	// The shared instance
	private static Activator plugin;

	public void start( BundleContext context ) throws Exception {
		super.start( context );
		plugin = this;
	}

	public void stop( BundleContext context ) throws Exception {
		plugin = null;
		super.stop( context );
	}

	/**
	 * Called by the workbench from a background thread after the workbench window opened.
	 */
	public void earlyStartup() {
		MachineConfigStartup.getInstance().setJavaInfo(
			System.getProperty( "java.home" ) + "/bin/java", System.getProperty( "java.version" ) );
		MachineConfigStartup.runStartupUI();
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
		getDefault().getLog().log( new Status( Status.INFO, PLUGIN_ID, Status.INFO, msg, null ) );
	}

}
