/*
 * Constant relative paths into a Tomcat-deployed web application, plus the element IDs used to
 * find servlets and init parameters in a web.xml read through the Castor mapping. The path
 * constants locate the deployment descriptor, server.xml and version file under an installation.
 * The ID groups name servlet entries, general and database init parameters, email, HTTP
 * authentication and LDAP settings. Every member is a static string with no behavior.
 */
package com.elvilix.machineconfig.core.models;

public class KBConfigConstants
{
  public static final String kbTomcatWebXMLPath = "tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/web.xml";

  /**
   * Begins with a slash, unlike the web.xml and version paths, so it is shaped for appending
   * directly to a home path string.
   */
  public static final String kbTomcatServerXMLPath = "/tomcat/conf/server.xml";

  public static final String kbHomeTomcatExtension = "/tomcat/webapps/elvilix.ear/";

  public static final String kbWebSphereWebXMLPath = "";

  public static final String kbOC4JWebXMLPath = "";

  public static final String kbTomcatVersionPath = "tomcat/webapps/elvilix.ear/elvilix.war/version.properties";

  public static final String kbCastorMappingFile = "kb_web-app_mapping.xml";

  /**
   * Built by prefixing a slash to the mapping file name, giving "/kb_web-app_mapping.xml", the
   * root-relative form of the same file.
   */
  public static final String kbRootCastorMappingFile = "/" + kbCastorMappingFile;

  // The following IDs are from the castor web.xml mapping schema
  public static final String kbStartupServletID = "Servlet_1";
  public static final String kbDisplayLogServletID = "Servlet_2";
  public static final String kbLogUploadServletID = "Servlet_3";
  public static final String kbReportServletID = "Servlet_3";
  public static final String kbBuildMessageServletID = "Servlet_3";
  public static final String kbHomeParamID = "InitParam_1";
  public static final String kbHostParamID = "InitParam_2";
  public static final String kbPortParamID = "InitParam_3";
  public static final String kbServerFormatParamID = "InitParam_4";
  public static final String kbDebugParamID = "InitParam_5";
  /**
   * Database parameters use their own DatabaseInitParam prefix, numbered from 1 for driver, user
   * ID, password and name.
   */
  public static final String kbDBDriver = "DatabaseInitParam_1";
  public static final String kbDBUserId = "DatabaseInitParam_2";
  public static final String kbDBPassword = "DatabaseInitParam_3";
  public static final String kbDBName = "DatabaseInitParam_4";
  public static final String kbBuildManagerPortParamID = "BuildManagerServerInitParam_1";

  // Email Init Params data
  public static final String kbEmailSmtpHostParamID = "EmailInitParam_1";
  public static final String kbEmailSmtpPortParamID = "EmailInitParam_2";
  public static final String kbEmailUseLoginParamID = "EmailInitParam_3";
  public static final String kbEmailUseSSLParamID = "EmailInitParam_4";
  public static final String kbEmailDisplayNameParamID = "EmailInitParam_5";
  public static final String kbEmailSenderParamID = "EmailInitParam_6";
  public static final String kbEmailLoginParamID = "EmailInitParam_7";
  public static final String kbEmailPasswordParamID = "EmailInitParam_8";

  // http auth data
  public static final String kbHttpAuthDirParamID = "InitParam_7";
  /**
   * Like the directory ID above, this continues the general InitParam numbering with 8 rather than
   * starting a new prefix.
   */
  public static final String kbHttpAuthURLParamID = "InitParam_8";

  // LDAP / Active Directory Data
  public static final String kbLdapUrlParamID = "LDAPInitParam_1";
  public static final String kbLdapAuthTypeParamID = "LDAPInitParam_2";
  public static final String kbLdapIDParamID = "LDAPInitParam_3";
  public static final String kbLdapPasswordParamID = "LDAPInitParam_4";
  public static final String kbLdapSyncParamID = "LDAPInitParam_5";
  public static final String kbLdapAdminGroupDNParamID = "LDAPInitParam_6";
}
