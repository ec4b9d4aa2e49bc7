/*
 * Binds localized UI strings for the dialogs package through the Eclipse NLS mechanism. The static
 * initializer fills each public static String field from the key of the same name in the messages
 * properties bundle when the class loads, so renaming a field means renaming its key as well. The
 * private constructor keeps the class from being instantiated.
 */
package com.elvilix.machineconfig.ui.dialogs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Resolved as a properties bundle named messages in this package; the $NON-NLS-1$ marker tells
	 * the externalization tooling not to translate the literal.
	 */
	private static final String BUNDLE_NAME = "com.elvilix.machineconfig.ui.dialogs.messages"; //$NON-NLS-1$

	public static String										INVALID_INSTALL_DIR;
	public static String										INVALID_REMOTE_BUILDSERVER_JAR_VERSION;
	public static String										INVALID_SERVICE_NAME;
	public static String										MACHINE_TYPE_PREFIX;
	public static String										MACHINE_EXPAND_LABEL;
	public static String										MACHINE_EXPAND_BUTTON;
	public static String										REMOTE_BUILDSERVER_JAR_LOCATION;
	public static String										SERVICE_NAME;
	public static String										LOOKING_FOR;
	public static String										REDUCE;
	public static String										IMPROVE;

	public static String										CLIENT_QUERY;
	public static String										CLIENT_TITLE;
	public static String										INSTALL_DIR_TITLE;
	public static String										KB_SERVER_QUERY;
	public static String										KB_SERVER_TITLE;
	public static String										RB_SERVER_QUERY;
	public static String										RB_SERVER_TITLE;

	public static String										HOSTNAME_HEADER;

	public static String										REGISTRATION_CODE;

	/**
	 * Default Windows service names; KBServerExistsPage passes OLD_KB_SERVICE_NAME to its base
	 * page in both constructors.
	 */
	public static String										OLD_KB_SERVICE_NAME;
	public static String										OLD_RBS_SERVICE_NAME;
	
	public static String										CONFIRM_INSTALL_TITLE;
	/**
	 * Holds an NLS placeholder that KBServerExistsPage fills with the install directory through
	 * NLS.bind.
	 */
	public static String										CONFIRM_INSTALL_MSG;
	public static String										CONFIRM_HOSTNAME_HEADER;
	public static String										CONFIRM_PORTNO_HEADER;		
	public static String										CONFIRM_RBSKBHOST_HEADER;
	public static String										CONFIRM_RBSKBPORTNO_HEADER;
	public static String										CONFIRM_SERVICE_TITLE;
	public static String										CONFIRM_SERVICE_MSG;
	public static String										CONFIRM_RBSLOCALMODE_HEADER;
	public static String										CONFIRM_JAVAHOME_TITLE;
	public static String										CONFIRM_JAVAHOME_MSG;
	public static String										CONFIRM_JAVAHOME_HEADER;	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class only carries static fields, so no instances are needed.
	 */
	private Messages() {
	}
}
