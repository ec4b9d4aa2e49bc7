/*
 * Holds the user-visible strings and command texts for the machine configuration preferences and
 * setup wizard as public static String fields, filled from a properties bundle when the class is
 * first initialized. The static initializer loads the bundle first and then overwrites a set of
 * generic fields with the variant for the running operating system. Callers read one name, such as
 * kb_server_start_cmd, and get the text for their platform without checking the OS themselves.
 * Because class initialization happens once, before any field is read, no setup call is needed.
 * The fields are not final, so any later assignment elsewhere changes the value for every reader.
 */
package com.elvilix.machineconfig.ui;

import com.elvilix.core.Utils;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives the static initializer access to initializeMessages, which fills this
 * class's public static String fields by reflection; instances of this class are never needed to
 * read the strings.
 */
public class PreferencesMessages extends NLS
{
  /**
   * Base name of the bundle, resolved by NLS to resources.properties in this package, plus
   * locale-suffixed variants such as resources_de.properties when they exist for the current
   * locale.
   */
  private static final String BUNDLE_NAME = "com.elvilix.machineconfig.ui.resources";
	   
  
	/**
	 * Each field name is also its key in the bundle, matched exactly and case-sensitively, so
	 * renaming a field means renaming the key in every locale file. A field whose key is absent
	 * gets an NLS placeholder message rather than null. For the fields that the initializer below
	 * always reassigns, such as kb_server_start_cmd or wizard_kb_description, the bundle's own
	 * entry is replaced at load, so editing that entry has no visible effect.
	 */
	public static String client_install_dir_pref,
	Dialogs_CHMOD_CMD,
	Dialogs_EXAMPLES_REF_SUBDIR,
	Dialogs_INSTALL_LICENSE_ZIP,
	Dialogs_JRE_DIR_PREFIX,
	Dialogs_KB_INI_FILE,
	Dialogs_RBS_INI_FILE,
	Dialogs_WAIT_KB_ERR ,
	Dialogs_WAIT_KB_ERROR_MSG ,
	Dialogs_WAIT_KB_ERROR_TITLE,
	Dialogs_WAIT_KB_MSG ,
	host_name_pref,
	install_up_to_date_pref,
	is_client_pref,
	is_kbserver_pref ,
	is_rbsserver_pref ,
	jre_pref,
	kb_install_dir_pref,
	kb_server_start_pref,
	kb_server_stop_pref,
	LOCALHOST_CONFIRM_TITLE,
	LOCALHOST_CONFIRM_TEXT,
	elvilix_already_run_pref,
	rbs_install_dir_pref,
	rbs_server_start_pref,
	rbs_server_stop_pref,
    REGISTRATION_TITLE ,
    REGISTRATION_MESSAGE,
	NEW_INSTALL_END_MSG ,
	NEW_INSTALL_END_MSG_WIN32,
	NEW_INSTALL_END_MSG_UNIX,
	NEW_INSTALL_TITLE ,
	PERFORMING_INSTALL_TITLE ,
	PERFORMING_UPDATE_TITLE ,
	TASK_CLOSE_PLAT_MSG ,
	TASK_CONFIG_KB_MSG ,
	TASK_RECON_KB_MSG ,
	TASK_RESTART_WB_MSG ,
	CHANGE_OMSERVER_MSG ,
	TASK_SET_ENV_MSG ,
	TASK_SET_PREF_MSG ,
	TASK_START_KB_MSG ,
	TASK_STOP_KB_MSG ,
	TASK_UPDATE_KB_MSG ,
	UPDATE_INSTALL_TITLE ,
	MARSHALL_KB_MSG ,
	HOSTNAME_ERROR_TITLE ,
	HOSTNAME_ERROR_MSG ,
	HOSTNAME_CHANGE_TITLE ,
	HOSTNAME_CHANGE_MSG ,
	KB_PANEL_ERROR_TITLE ,
	KB_PANEL_ERROR_MSG ,
	RBS_PANEL_ERROR_TITLE ,
	RBS_PANEL_ERROR_MSG ,
	CLIENT_PANEL_ERROR_TITLE ,
	CLIENT_PANEL_ERROR_MSG ,
	UPDATE_ENV_TITLE ,
	UPDATE_ENV_MSG ,
	CHANGE_GLOBAL_INSTALL_TITLE ,
	CHANGE_GLOBAL_INSTALL_MSG ,
	BUILD_NUMBER,
	product,
	// strings for all but the wizard
	preferences_page,
	machine_preferences_page,
	elvilix_pre_installed_text,
	machine_runs_as_label,
	install_dir_label,
	kb_install_dir_label,
	rbs_install_dir_label,
	client_install_dir_label,
	is_kbserver_label,
	is_rbsserver_label,
	is_client_label,
	host_name_label,
	version_label,
	version_tooltip,
	patch_label,
	patch_tooltip,
	build_label,
	build_tooltip,
	jre_label,
	jre_tooltip,
	jre_error_tooltip,
	easyinstall_dialog_intro,
	install_running_dialog,
	update_running_dialog,
	update_dialog_intro,
	kb_tab_name,
	email_tab_name,
	security_tab_name,
	rbs_tab_name,
	client_tab_name,
	kb_webxml_label,
	kb_service_label,
	kb_port_label,
	kb_port_tooltip,
	kb_port_error_tooltip,
	bm_port_label,
	bm_port_tooltip,
	bm_port_error_tooltip,
	kb_debug_label,
	kb_debug_tooltip,
	kb_server_format_label,
	kb_server_format_tooltip,
	dbname_label,
	dbname_tooltip,
	dbdriver_label,
	dbdriver_tooltip,
	dbuserid_label,
	dbuserid_tooltip,
	dbpassword_label,
	dbpassword_tooltip,
	dbjar_label,
	dbjar_tooltip,
	kb_server_restart_label,
	kb_server_restart_cmd_windows,
	kb_server_restart_cmd_unix,
	kb_server_restart_tooltip,
	kb_restart_button,
	kb_update_button,
	kb_server_service_win32,
	kb_server_service_unix,
	kb_server_service_label,
	kb_server_service_tooltip_win32,
	kb_server_service_tooltip_unix,
	kb_server_service,
	kb_server_service_tooltip,
	kb_server_start_label,
	kb_server_start_tooltip,
	kb_server_start_resolved_label,
	kb_server_start_resolved_tooltip,	
	kb_server_start_cmd,
	kb_server_start_cmd_windows,
	kb_server_start_cmd_unix,
	kb_server_stop_label,
	kb_server_stop_tooltip,
	kb_server_stop_resolved_label,
	kb_server_stop_resolved_tooltip,
	kb_server_stop_unix,
	kb_server_stop_unix_label,
	kb_server_stop_unix_tooltip,
	kb_server_stop_cmd_windows,
	kb_server_stop_cmd_unix,	
	kb_server_stop_cmd,
	kb_email_server_label,
	kb_email_server_tooltip,
	kb_email_server_error_tooltip,
	kb_email_port_label,
	kb_email_port_tooltip,
	kb_email_port_error_tooltip,
	kb_email_uses_login_button,
	kb_email_uses_login_tooltip,
	kb_email_uses_password_button,
	kb_email_uses_password_tooltip,
	kb_email_login_label,
	kb_email_login_tooltip,
	kb_email_login_error_tooltip,
	kb_email_password_label,
	kb_email_password_tooltip,
	kb_email_password_error_tooltip,
	kb_email_uses_SSL_button,
	kb_email_uses_SSL_tooltip,
	kb_email_display_label,
	kb_email_display_tooltip,
	kb_email_display_error_tooltip,
	kb_email_return_label,
	kb_email_return_tooltip,
	kb_email_return_error_tooltip,
	kb_uses_http_auth_button,
	kb_uses_http_auth_tooltip,
	kb_http_auth_dir_label,
	kb_http_auth_dir_tooltip,
	kb_http_auth_dir_error_tooltip,
	kb_http_auth_url_label,
	kb_http_auth_url_tooltip,
	kb_http_auth_url_error_tooltip,
	kb_uses_ldap_button,
	kb_uses_ldap_tooltip,
	kb_ldap_url_label,
	kb_ldap_url_tooltip,
	kb_ldap_url_error_tooltip,
	kb_ldap_authtype_label,
	kb_ldap_authtype_tooltip,
	kb_ldap_authtype_error_tooltip,
	kb_ldap_id_label,
	kb_ldap_id_tooltip,
	kb_ldap_id_error_tooltip,
	kb_ldap_password_label,
	kb_ldap_password_tooltip,
	kb_ldap_password_error_tooltip,
	kb_ldap_sync_label,
	kb_ldap_sync_tooltip,
	kb_ldap_sync_error_tooltip,
	kb_ldap_admingroupdn_label,
	kb_ldap_admingroupdn_tooltip,
	kb_ldap_admingroupdn_error_tooltip,
	kb_dirs_license,
	kb_files_license,
	rbs_port_label,
	rbs_port_tooltip,
	rbs_port_error_tooltip,
	rbs_debug_label,
	rbs_debug_tooltip,
	rbs_kb_server_label,
	rbs_kb_server_tooltip,
	rbs_kb_server_error_tooltip,
	rbs_kb_port_label,
	rbs_kb_port_tooltip,
	rbs_kb_port_error_tooltip,
	rbs_host_alias_label,
	rbs_host_alias_tooltip,
	rbs_host_alias_error_tooltip,
	rbs_localmode_label,
	rbs_localmode_tooltip,
	rbs_restart_button,
	rbs_update_button,
	rbs_server_service,
	rbs_server_service_win32,
	rbs_server_service_unix,
	rbs_server_service_label,
	rbs_server_service_tooltip,
	rbs_server_service_tooltip_win32,
	rbs_server_service_tooltip_unix,
	rbs_server_start_label,
	rbs_server_start_tooltip,
	rbs_server_start_resolved_label,
	rbs_server_start_resolved_tooltip,
	rbs_server_start_cmd,
	rbs_server_start_cmd_windows,
	rbs_server_start_cmd_unix,
	rbs_server_stop_unix,
	rbs_server_stop_unix_label,
	rbs_server_stop_unix_tooltip,
	rbs_server_stop_label,
	rbs_server_stop_tooltip,
	rbs_server_stop_resolved_label,
	rbs_server_stop_resolved_tooltip,
	rbs_server_stop_cmd,
	rbs_server_stop_cmd_windows,
	rbs_server_stop_cmd_unix,
	rbs_server_restart_label,
	rbs_server_restart_cmd,
	rbs_server_restart_cmd_windows,
	rbs_server_restart_cmd_unix,
	rbs_server_restart_tooltip,
	client_omhome_label,
	client_omhome_tooltip,
	client_omhome_error_tooltip,
	client_elvilix_server_label,
	client_elvilix_server_tooltip,
	client_elvilix_server_error_tooltip,
	client_perl_version_label,
	client_perl_version_tooltip,
	client_perl_version_error_tooltip,
	client_perllib_label,
	client_perllib_tooltip,
	client_perllib_error_tooltip,
	client_perl_download_link,
	client_java_home_label,
	client_java_home_tooltip,
	client_java_home_error_tooltip,
	client_java_version_label,
	client_java_version_tooltip,
	client_refdir_label,
	client_refdir_tooltip,
	client_LDLIBRARY_tooltip,
	client_LDLIBRARY_error_tooltip,
	client_SHLIB_tooltip,
	client_SHLIB_error_tooltip,
	client_LIBPATH_tooltip,
	client_LIBPATH_error_tooltip,
	client_DYLBLIBRARYPATH_tooltip,
	client_DYLBLIBRARYPATH_error_tooltip,
	client_libpath_label,
	client_libpath_tooltip,
	client_libpath_error_tooltip,
    // strings for the wizard
	wizard_title,
	wizard_description,
	wizard_page_error,
	wizard_splash_title,
	wizard_splash_description,
	wizard_splash_text,
	wizard_migrate_title,
	wizard_migrate_description,
	wizard_migrate_text,	
	wizard_kb_title,
	wizard_kb_description,
	wizard_kb_win_description,
	wizard_kb_unix_description,
	wizard_email_title,
	wizard_email_description,
	wizard_security_title,
	wizard_security_description,
	wizard_rbs_title,
	wizard_rbs_description,
	wizard_rbs_win_description,
	wizard_rbs_unix_description,
	wizard_client_title,
	wizard_client_description,
	wizard_client_win_description,
	wizard_client_unix_description,
	wizard_migrate_label,
	wizard_migrate_button,
	wizard_migrate_selectall_button,
	wizard_migrate_deselectall_button,
	wizard_migrate_progress,
	wizard_migrate_kb_progress,
	wizard_migrate_client_progress,
	wizard_migrate_update_file;
	
		
    
	// initialize the resource bundle
	  static {
	    // This call must stay first: every assignment below copies from a field that is still null
	    // until the bundle has been loaded here.
	    NLS.initializeMessages(BUNDLE_NAME, PreferencesMessages.class);
		// set the tooltips based on the current operating system
		if (Utils.getOS().equals(Utils.OS_HP)) {
			// On HP the generic library-path tooltip and its error text become the SHLIB variants.
			// On an OS matched by none of these three branches, such as Linux or Windows,
			// client_libpath_tooltip and client_libpath_error_tooltip keep the text loaded from
			// their own keys.
			PreferencesMessages.client_libpath_tooltip = client_SHLIB_tooltip;
			PreferencesMessages.client_libpath_error_tooltip = client_SHLIB_error_tooltip;
		}
		else if (Utils.getOS().equals(Utils.OS_AIX)) {
			// AIX gets the LIBPATH variants; the checks are exclusive, so at most one of the three
			// pairs is applied.
			PreferencesMessages.client_libpath_tooltip = client_LIBPATH_tooltip;
			PreferencesMessages.client_libpath_error_tooltip = client_LIBPATH_error_tooltip;
		}
		else if (Utils.getOS().equals(Utils.OS_MACOSX)) {
			// On Mac OS X the DYLBLIBRARYPATH pair is used, matching the field names as they
			// stand.
			PreferencesMessages.client_libpath_tooltip = client_DYLBLIBRARYPATH_tooltip;
			PreferencesMessages.client_libpath_error_tooltip = client_DYLBLIBRARYPATH_error_tooltip;
		}
		// set the tooltips, commands, messages, etc that vary on a platform-dependent basis
		if (Utils.isWin32()) {
			// Exactly one of this branch and the else branch runs, so the same twelve generic
			// fields are replaced on every platform. The generic field then refers to the same
			// String as its variant, so both names give the same text. For example, on Windows
			// kb_server_start_cmd reads whatever the bundle holds for kb_server_start_cmd_windows.
			PreferencesMessages.wizard_kb_description = PreferencesMessages.wizard_kb_win_description ;
			PreferencesMessages.wizard_rbs_description = PreferencesMessages.wizard_rbs_win_description;
			PreferencesMessages.wizard_client_description = PreferencesMessages.wizard_client_win_description;
			// The service name and its tooltip are switched together so the label and its hint
			// always describe the same platform.
			PreferencesMessages.kb_server_service = PreferencesMessages.kb_server_service_win32;
			PreferencesMessages.kb_server_service_tooltip = PreferencesMessages.kb_server_service_tooltip_win32;
			// The start and stop commands for the kb server are chosen here as bundle text only;
			// nothing in this class runs or checks them.
			PreferencesMessages.kb_server_start_cmd = PreferencesMessages.kb_server_start_cmd_windows;
			PreferencesMessages.kb_server_stop_cmd = PreferencesMessages.kb_server_stop_cmd_windows;
			// The rbs server fields follow the same pattern as the kb server ones above, each
			// generic name taking its win32 or windows variant.
			PreferencesMessages.rbs_server_service = PreferencesMessages.rbs_server_service_win32;
			PreferencesMessages.rbs_server_service_tooltip = PreferencesMessages.rbs_server_service_tooltip_win32;
			PreferencesMessages.rbs_server_start_cmd = PreferencesMessages.rbs_server_start_cmd_windows;
			PreferencesMessages.rbs_server_stop_cmd = PreferencesMessages.rbs_server_stop_cmd_windows;
			// The end-of-install message also varies by platform; NEW_INSTALL_END_MSG's own bundle
			// entry is never shown once this runs.
			PreferencesMessages.NEW_INSTALL_END_MSG = PreferencesMessages.NEW_INSTALL_END_MSG_WIN32;
		}
		else {
			// Every non-Windows platform, HP, AIX and Mac OS X included, takes the unix variants
			// here, independent of the library-path choice made above.
			PreferencesMessages.wizard_kb_description = PreferencesMessages.wizard_kb_unix_description;
			PreferencesMessages.wizard_rbs_description = PreferencesMessages.wizard_rbs_unix_description;
			PreferencesMessages.wizard_client_description = PreferencesMessages.wizard_client_unix_description;
			// The unix service name and tooltip replace the generic pair, matching the Windows
			// branch field for field.
			PreferencesMessages.kb_server_service = PreferencesMessages.kb_server_service_unix;
			PreferencesMessages.kb_server_service_tooltip = PreferencesMessages.kb_server_service_tooltip_unix;
			// Unix start and stop command texts for the kb server; the restart command fields are
			// not reassigned in either branch and keep their bundle values.
			PreferencesMessages.kb_server_start_cmd = PreferencesMessages.kb_server_start_cmd_unix;
			PreferencesMessages.kb_server_stop_cmd = PreferencesMessages.kb_server_stop_cmd_unix;
			PreferencesMessages.rbs_server_service = PreferencesMessages.rbs_server_service_unix;
			PreferencesMessages.rbs_server_service_tooltip = PreferencesMessages.rbs_server_service_tooltip_unix;
			// The rbs start and stop commands switch to their unix variants, mirroring the kb
			// server assignments.
			PreferencesMessages.rbs_server_start_cmd = PreferencesMessages.rbs_server_start_cmd_unix;
			PreferencesMessages.rbs_server_stop_cmd = PreferencesMessages.rbs_server_stop_cmd_unix;
			// Last of the twelve assignments in this branch, giving the same set of fields as the
			// Windows branch so no generic field is left at its raw bundle value on either path.
			PreferencesMessages.NEW_INSTALL_END_MSG = PreferencesMessages.NEW_INSTALL_END_MSG_UNIX;
		}
		
	  }
}
