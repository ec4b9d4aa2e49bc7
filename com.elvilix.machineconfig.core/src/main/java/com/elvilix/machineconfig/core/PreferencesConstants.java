/*
 * Holds preference keys and installer settings as public static strings, which NLS fills from the
 * properties bundle named below when the class is first initialised.
 */
package com.elvilix.machineconfig.core;

import org.eclipse.osgi.util.NLS;

public class PreferencesConstants extends NLS {
	/**
	 * NLS turns this dotted base name into a resource path and loads the matching properties file
	 * through this class's class loader.
	 */
	private static final String BUNDLE_NAME = "com.elvilix.machineconfig.core.resources";
	
	/**
	 * Each field name must match a key in the properties bundle, because NLS assigns each key's
	 * value to the field of the same name; renaming a field without renaming its key leaves the
	 * field without its value.
	 */
	public static String kb_explode_complete_pref;
	public static String install_dir_pref;
	public static String kb_install_dir_pref;
	public static String rbs_install_dir_pref;
	public static String client_install_dir_pref;
	public static String elvilix_already_run_pref;
	public static String elvilix_pre_installed_pref;
	public static String is_kbserver_pref;
	public static String is_rbsserver_pref;
	public static String is_client_pref;
	
	public static String host_name_pref;
	public static String dbuser_pref;
	public static String dbpassword_pref;
	public static String jre_pref;
	
	public static String kb_server_restart_pref;
	public static String kb_server_service_pref;
	public static String kb_server_start_pref;
	public static String kb_server_stop_pref;
	public static String kb_server_stop_unix_pref;
	
	public static String rbs_server_service_pref;
	public static String rbs_server_start_pref;
	public static String rbs_server_stop_unix_pref;
	public static String rbs_server_stop_pref;
	public static String rbs_server_restart_pref;
	
	
	/**
	 * The upper-case fields follow the same rule: the field name is the literal key, so case must
	 * match exactly.
	 */
	public static String UNINSTALLER_EXTRACTED_PREF;
	
	public static String INSTALLER_DISPLAY_NAME;
	public static String INSTALLER_OM_ICON_NAME;
	public static String INSTALLER_PUBLISHER_NAME;
	public static String INSTALLER_UNINSTALLER;
	public static String INSTALLER_VERSION;
	public static String INSTALLER_DISPLAY_VERSION;
	public static String INSTALLER_URL;
	public static String INSTALLER_SUPPORT_URL;
	public static String INSTALLER_OM_MSBUILD_DIR;
	public static String INSTALLER_OM_MSBUILD_TARGETFILE;
	public static String INSTALLER_OM_MSBUILD_DLL;
	public static String INSTALLER_OM_MSBUILD_PROJFILE;
	

	
	
			
static {
	// initialize resource bundles
	NLS.initializeMessages(BUNDLE_NAME, PreferencesConstants.class);
	}
}
