/*
 * Fixed paths and IDs used by RBSConfig: the startup XML location, the mapping file names, and the
 * servlet and init-parameter IDs that createNewWebApp assigns and every accessor looks up. Lookups
 * are by ID only, so these values must match the IDs in the startup XML the model is built from.
 */
package com.elvilix.machineconfig.core.models;

public class RBSConfigConstants {
//RBS Constants    
	
	public static final String rbsWebXMLPath = "buildserver/rbs_startup.xml";
	/**
	 * Appended to the install directory by setHomePath.
	 */
	public static final String rbsHomeExtension = "/buildserver/";
	public static final String rbsCastorMappingFile = "rbs_web-app_mapping.xml";
	public static final String rbsRootCastorMappingFile = "/rbs_web-app_mapping.xml";
	public static final String rbsStartupServletID  = "Servlet_1";
	public static final String rbsHomeParamID       = "InitParam_1";
	public static final String rbsKbHostParamID     = "InitParam_2";    
	public static final String rbsKbPortParamID     = "InitParam_3";    
	public static final String rbsHostParamID       = "InitParam_4";    
	public static final String rbsPortParamID       = "InitParam_5";    
	public static final String rbsLocalModeParamID  = "InitParam_6";    
	public static final String rbsDebugParamID      = "InitParam_7";       
	public static final String rbsHostAliasParamID  = "InitParam_8";       

}
