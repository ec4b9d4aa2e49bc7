/*
 * Manages the configuration of a KB server installed under a Tomcat tree. Its settings live as
 * init parameters of one startup servlet in the inherited webApp model, and every accessor reaches
 * them through getParam, getBooleanParam or a setParam overload; these find that servlet by a
 * fixed ID and yield "" or false, or write nothing, when webApp or the servlet is absent.
 * Passwords for the database and mail pass through OMCipher on their way in and out. Perl start
 * and stop commands are built from plugin preferences and saved back by configureService.
 * writeWebXML also rewrites the port in server.xml, while stopService and waitForService poll
 * ServerStartup.log to detect shutdown and startup.
 */
package com.elvilix.machineconfig.core.models;

import com.elvilix.core.Utils;
import com.elvilix.integration.OMCipher;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.xml.InitParam;
import com.elvilix.machineconfig.core.models.xml.Servlet;
import com.elvilix.machineconfig.core.models.xml.WebApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class KBConfig extends ServiceConfig
{
	/**
	 * Hands the base class the KB web.xml location and mapping file, so the inherited web.xml
	 * reading and writing targets the KB Tomcat tree.
	 */
	public KBConfig(String installDir, String jreDir)
	{
		super(installDir, jreDir, KBConfigConstants.kbTomcatWebXMLPath, KBConfigConstants.kbRootCastorMappingFile);
	}

	/**
	 * Recomputes the start command from the kb_server_start_pref preference on every call and
	 * stores it through the setters before returning the field. An empty preference and any text
	 * that names a .pl file without "perl" both end up as startkb.pl joined onto installDir. Any
	 * other text goes to the one-argument setter unchanged.
	 */
	@Override
	public String getServiceStartScriptName()
	{
		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
		String startText = prefs.get(PreferencesConstants.kb_server_start_pref, "");
		if (startText.length() == 0) // No start command exists
		{
			startText = "perl";
			setServiceStartScriptName(startText, "startkb.pl");
		}
		else if ( startText.contains(".pl") && !startText.contains("perl")) // Prepend Perl to the default start script
		{
			setServiceStartScriptName("perl", "startkb.pl");
		}
		else // assume the start text is complete and store as is
		{
			setServiceStartScriptName(startText);
		}

		return serviceStartScriptName;
	}


	/**
	 * Follows the same three cases as the start getter, then collapses repeated drive colons in
	 * the result. The cleaned name is written back to the field, so later reads of it match what
	 * is returned.
	 */
	@Override
	public String getServiceStopScriptName()
	{
		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
		String stopText = prefs.get(PreferencesConstants.kb_server_stop_pref, "");

		if (stopText.length() == 0) // No stop command exists
		{
			stopText = "perl";
			setServiceStopScriptName(stopText, "stopkb.pl");
		}
		else if ( stopText.contains(".pl") && !stopText.contains("perl")) // Prepend Perl and pass in stopText
		{
			// Unlike the start script, the configured text is kept: a path inside installDir is used
			// as it is, anything else is joined to installDir as a relative name.
			setServiceStopScriptName("perl", stopText);
		}
		else // assume the stop text is complete and store as is
		{
			setServiceStopScriptName(stopText);
		}

		String scriptName = serviceStopScriptName;

		// If there are multiple DOS drive letter colons in the file path
		// just use the last instance of the colon and get rid of the rest.
		if ((scriptName.indexOf(':') != scriptName.lastIndexOf(':')) )
		{
			// For example, "C:/a/C:/b.pl" has its first colon at index 1 and its last at index 6.
			// It becomes "C" plus ":/b.pl", which is "C:/b.pl". A name with one colon or none is
			// left alone.
			String cleanedName = scriptName.substring(0,scriptName.indexOf(':'));
			cleanedName += scriptName.substring(scriptName.lastIndexOf(':'));
			scriptName = cleanedName;

		}
		serviceStopScriptName = scriptName;

		return serviceStopScriptName;
	}

    /**
     * Builds the path with File(installDir, name), so the platform separator is used. The stored
     * name is wrapped in double quotes when it contains a space, so it stays one token in a
     * command line. setServiceStartScript always receives the unquoted path. For example,
     * installDir /opt/my kb gives "/opt/my kb/startkb.pl" with quotes.
     */
    @Override
    public void setServiceStartScriptName(String cmd, String serviceStartScriptName)
    {
        String installPath = new File(installDir, serviceStartScriptName).getPath();

		if ( installPath.indexOf(' ') > -1)
		{
			this.serviceStartScriptName = '\"'+installPath+'\"';
		}
		else
		{
	        this.serviceStartScriptName = installPath;
		}

        setServiceStartScript(installPath);
        
    }

    /**
     * Unlike the start setter, the stop script passed to setServiceStopScript includes cmd, for
     * example "perl /opt/kb/stopkb.pl". The name field holds only the path, quoted when it
     * contains a space.
     */
    @Override
    public void setServiceStopScriptName(String cmd, String serviceStopScriptName)
    {
        String installPath = new File(installDir, serviceStopScriptName).getPath();
        // On Unix, File("/opt/kb", "/opt/kb/stopkb.pl") resolves to /opt/kb/opt/kb/stopkb.pl. A
        // name that already starts with installDir is therefore used directly instead of being
        // joined.
        if (installDir != null && serviceStopScriptName.startsWith(installDir))
            installPath = serviceStopScriptName;

		if ( installPath.indexOf(' ') > -1)
		{
			this.serviceStopScriptName =  '\"'+installPath+'\"';
		}
		else
		{
	        this.serviceStopScriptName = installPath;
		}

        setServiceStopScript(cmd + " " + installPath);
    }

	/**
	 * Calls the base configuration first, then recomputes both script names, so the script fields
	 * are refreshed as a side effect. Both names are saved to preferences, and on Windows a JNT
	 * service file is written for the Tomcat and Jetty launchers.
	 */
	public void configureService()
	{
		super.configureService(true);

		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();

		String scriptName = getServiceStartScriptName();
		// This repeats the colon collapse that the stop getter already applies. For the start
		// name, this is the only place where the collapse happens.
		if ((scriptName.indexOf(':') != scriptName.lastIndexOf(':')) )
		{
			String cleanedName = scriptName.substring(0,scriptName.indexOf(':'));
			cleanedName += scriptName.substring(scriptName.lastIndexOf(':'));
			scriptName = cleanedName;

		}

		// A stored value such as /opt/kb/startkb.pl contains ".pl" but not "perl". The next
		// getServiceStartScriptName call therefore rebuilds the same path, so the round trip is
		// stable.
		prefs.put(PreferencesConstants.kb_server_start_pref, scriptName);

		scriptName = getServiceStopScriptName();
		if ((scriptName.indexOf(':') != scriptName.lastIndexOf(':')) )
		{
			String cleanedName = scriptName.substring(0,scriptName.indexOf(':'));
			cleanedName += scriptName.substring(scriptName.lastIndexOf(':'));
			scriptName = cleanedName;

		}

		// A stored value such as /opt/kb/stopkb.pl starts with installDir. When it is read back,
		// setServiceStopScriptName keeps it instead of joining it onto installDir again.
		prefs.put(PreferencesConstants.kb_server_stop_pref, scriptName);
		try
		{
			// A BackingStoreException is swallowed, so the JNT file is still written even when the
			// preferences could not be persisted.
			prefs.flush();
		}
		catch (BackingStoreException e)
		{
		}
		// Write jnt file for windows to use as service
		if ( Utils.isWin32() ) // Windows
		{
			// Tomcat home is always the tomcat folder directly under installDir.
			String tomcatHome = this.installDir + "/tomcat";
			// Backslashes are turned into forward slashes because tomcatHome is used as a
			// replaceAll replacement string, where a backslash acts as an escape character. For
			// example, C:\kb becomes C:/kb/tomcat, is inserted into the classpath, and is turned
			// back into backslashes by the next replaceAll.
			tomcatHome = tomcatHome.replaceAll("\\\\", "/");

			// XX_TOMCAT_XX marks where tomcatHome is inserted. Entries are separated by ';', the
			// Windows classpath separator, and the list ends with a trailing ';'.
			String classpath = "XX_TOMCAT_XX\\lib\\jasper.jar;" +
				"XX_TOMCAT_XX\\lib\\quartz-1.5.0.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\omserver.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\omint.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\castor.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\idooxoap.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\commons-logging.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\log4j.jar;" +
				"XX_TOMCAT_XX\\lib\\servlet.jar;" +
				"XX_TOMCAT_XX\\lib\\webserver.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\xerces.jar;" +
				"XX_TOMCAT_XX\\lib\\xml-apis.jar;" +
				"XX_TOMCAT_XX\\lib\\tools.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\bfj220.jar;" +
				"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\postgresql.jar;"
				;
			// After both replacements, an entry reads, for example, C:\kb\tomcat\lib\jasper.jar.
			classpath = classpath.replaceAll("XX_TOMCAT_XX",tomcatHome);
			classpath = classpath.replaceAll("/","\\\\");

			// This is the classpath for the Jetty launcher. It is built the same way as the Tomcat
			// classpath, with the same placeholder and slash handling.
			String jetty_classpath = "XX_TOMCAT_XX\\lib\\ant-1.6.5.jar;" +
			"XX_TOMCAT_XX\\lib\\jetty-6.1.26.jar;" +
			"XX_TOMCAT_XX\\lib\\jsp-2.1-glassfish-2.1.v20091210.jar;" +
			"XX_TOMCAT_XX\\lib\\jsp-api-2.1-glassfish-2.1.v20091210.jar;" +
			"XX_TOMCAT_XX\\lib\\jsp-2.1-jetty-6.1.26.jar;" +
			"XX_TOMCAT_XX\\lib\\jsr107cache-1.1.jar;" +
			"XX_TOMCAT_XX\\lib\\servlet-api-2.5-20081211.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\quartz-1.5.0.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\omserver.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\omint.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\castor.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\idooxoap.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\commons-logging.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\lib\\log4j.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\xerces.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\tools.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\bfj220.jar;" +
			"XX_TOMCAT_XX\\webapps\\openmake.ear\\openmake.war\\WEB-INF\\lib\\postgresql.jar;";

			jetty_classpath = jetty_classpath.replaceAll("XX_TOMCAT_XX",tomcatHome);
			jetty_classpath = jetty_classpath.replaceAll("/","\\\\");
			// The backslash form of tomcatHome is needed only for the -Dtomcat.home option. It is
			// converted last, after both classpaths have used the forward-slash form.
			tomcatHome = tomcatHome.replaceAll("/", "\\\\");

			// The arguments are the JNT executable path, the JVM option and Tomcat classpath, the
			// Tomcat startup class given twice, and the Tomcat log folder. They are followed by
			// the Jetty classpath, the Jetty main class and the Jetty log folder.
			super.writeJNTFile("tomcat/jnt/JNT.exe",
				"-Dtomcat.home="+tomcatHome, classpath, "org.apache.tomcat.startup.Tomcat", "org.apache.tomcat.startup.Tomcat", this.installDir+"/tomcat/logs",
				jetty_classpath, "com.elvilix.server.Jetty", this.installDir+"/jetty/logs");
		}
	}

	/**
	 * Replaces the model with an empty WebApp. Until the startup servlet exists in it, every
	 * getter returns "" or its built-in default, and every setter does nothing.
	 */
	@Override
	public void createNewWebApp()
	{
		webApp = new WebApp();
	}

	// check for the existence of the jar file
	public static boolean isValidInstallDir(String installDir)
	{
		// Only this one jar is checked. A missing or unreadable file makes the directory invalid.
		if ( new File(installDir + "/tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/omserver.jar").canRead())
		{
			return true;
		}
		return false;
	}

	/**
	 * This instance form lets callers holding a base-class reference reach the static check
	 * through dispatch.
	 */
	@Override
	public boolean clIsValidInstallDir(String installDir)
	{
		return KBConfig.isValidInstallDir(installDir);
	}

	public String getHomePath()
	{
		return getParam(KBConfigConstants.kbHomeParamID);
	}

	/**
	 * With reload set, web.xml is read again before the home parameter is overwritten, so the new
	 * value lands in a fresh model. A null installDir changes nothing and only logs.
	 */
	@Override
	public void setHomePath(String installDir, boolean reload)
	{
		if (installDir!= null && reload)
		{
			readWebXML();
		}

		Activator.log("kbserver homepath="+installDir);

		if ( installDir!= null)
			setParam(KBConfigConstants.kbHomeParamID, installDir + KBConfigConstants.kbHomeTomcatExtension);

		Activator.log("webxml="+getHomePath()+":"+getHomeDir());
	}

	@Override
	public void setHomePath(String installDir)
	{
		setHomePath(installDir, false);
	}

	public String getHost()
	{
		return getParam(KBConfigConstants.kbHostParamID);
	}

	public void setHost(String hostName)
	{
		setParam(KBConfigConstants.kbHostParamID, hostName);
	}

	/**
	 * An empty value, or the placeholder in any letter case, falls back to the PostgreSQL driver
	 * class.
	 */
	public String getDBDriver()
	{
		String val = getParam(KBConfigConstants.kbDBDriver);
		if ( val.equalsIgnoreCase("X_DBDRIVER_X") || val.length() == 0)
		{
			return "org.postgresql.Driver";
		}
		return val;
	}

	public void setDBDriver(String driver)
	{
		setParam(KBConfigConstants.kbDBDriver, driver);
	}

	/**
	 * The same fallback rule gives the default JDBC URL jdbc:postgresql:postgres.
	 */
	public String getDBName()
	{
		String val = getParam(KBConfigConstants.kbDBName);
		if ( val.equalsIgnoreCase("X_DBNAME_X") || val.length() == 0)
		{
			return "jdbc:postgresql:postgres";
		}
		return val;
	}

	public void setDBName(String name)
	{
		setParam(KBConfigConstants.kbDBName, name);
	}

	/**
	 * Only the placeholder maps to "". An empty value stays "", and there is no built-in default
	 * user.
	 */
	public String getDBUserId()
	{
		String val = getParam(KBConfigConstants.kbDBUserId);
		if ( val.equalsIgnoreCase("X_DBUSERID_X") )
		{
			return "";
		}
		return val;
	}

	public void setDBUserId(String userid)
	{
		setParam(KBConfigConstants.kbDBUserId, userid);
	}

	/**
	 * The parameter holds ciphertext. A placeholder returns "" without decrypting, and a null
	 * result from decryptString also becomes "". The cipher object is destroyed as soon as it has
	 * been used.
	 */
	public String getDBPassword()
	{
		String epw = getParam(KBConfigConstants.kbDBPassword);
		if ( epw.equalsIgnoreCase("X_DBPASSWORD_X"))
		{
			return "";
		}

		OMCipher omc = new OMCipher();
		String plainTextPW = omc.decryptString(epw);
		omc.destroy();
		if ( plainTextPW == null)
		{
			plainTextPW = "";
		}
		return plainTextPW;
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Takes a plain text password and encrypts it then stores it in the web.xml parameters.
	 * @param plainTextPW The plain text password.
	 */
	public void setDBPassword(String plainTextPW)
	{
		// A null password removes the parameter instead of encrypting anything.
		if (plainTextPW == null)
		{
			setParam(KBConfigConstants.kbDBPassword, plainTextPW);
		}
		else
		{
			OMCipher omc = new OMCipher();
			String epw = omc.encryptString(plainTextPW);
			omc.destroy();
			setParam(KBConfigConstants.kbDBPassword, epw);
		}
	}

	public boolean isHostValid(String hostName)
	{
		return Config.isHostValid(hostName);
	}

	/**
	 * The port falls back to 58080 when the value is empty or still the X_PORTNO_X placeholder.
	 */
	public String getPort()
	{
		String port = getParam(KBConfigConstants.kbPortParamID);
		if ( port != null && port.length() != 0 && !port.equalsIgnoreCase("X_PORTNO_X"))
		{
			return port;
		}
		return "58080";
	}

	public void setPort(String portNo)
	{
		setParam(KBConfigConstants.kbPortParamID, portNo);
	}

	public boolean isPortValid(String port)
	{
		return Config.isPortValid(port);
	}

	/**
	 * Only an empty value falls back to 58181. Any other stored text is returned as it is,
	 * including a placeholder.
	 */
	public String getBMPort()
	{
		String port = getParam(KBConfigConstants.kbBuildManagerPortParamID);
		if ( port != null && port.length() != 0 )
		{
			return port;
		}

		return "58181";
	}

	public void setBMPort(String portNo)
	{
		setParam(KBConfigConstants.kbBuildManagerPortParamID, portNo);
	}

	/**
	 * The port is compared with getPort, so while the web port is unset, "58080" is rejected
	 * because it equals the default. Any other value goes to the generic port check.
	 */
	public boolean isBMPortValid(String port)
	{
		if ( port.equals(getPort()) )
		{
			return false;
		}

		return Config.isPortValid(port);
	}

	/**
	 * Reading this flag can rewrite a null or placeholder value to "0" in the model, as
	 * getBooleanParam does.
	 */
	public boolean getDebug()
	{
		return getBooleanParam(KBConfigConstants.kbDebugParamID);
	}

	/**
	 * The boolean setParam only updates a parameter that already exists. If web.xml lacks this
	 * parameter, the call has no effect.
	 */
	public void setDebug(boolean debug)
	{
		setParam(KBConfigConstants.kbDebugParamID, debug);
	}

	public String getServerFormat()
	{
		return getParam(KBConfigConstants.kbServerFormatParamID);
	}

	public void setServerFormat(String serverFormat)
	{
		setParam(KBConfigConstants.kbServerFormatParamID, serverFormat);
	}

	/**
	 * Only the placeholder maps to "". There is no default host.
	 */
	public String getSmtpHost()
	{
		String str = getParam(KBConfigConstants.kbEmailSmtpHostParamID);
		if ( str.equalsIgnoreCase("X_SMTP_HOST_X") )
		{
			return "";
		}
		return str;
	}

	public void setSmtpHost(String smtpHost)
	{
		setParam(KBConfigConstants.kbEmailSmtpHostParamID, smtpHost);
	}

	public boolean isSmtpHostValid(String smtpHost)
	{
		return true; // Don't check validity
	}

	/**
	 * The SMTP port falls back to 25 when the value is empty or the placeholder.
	 */
	public String getSmtpPort()
	{
		String port = getParam(KBConfigConstants.kbEmailSmtpPortParamID);
		if ( port != null && port.length() != 0 && !port.equalsIgnoreCase("X_SMTP_PORT_X"))
		{
			return port;
		}
		return "25";
	}

	public void setSmtpPort(String smtpPort)
	{
		setParam(KBConfigConstants.kbEmailSmtpPortParamID, smtpPort);
	}

	public boolean isSmtpPortValid(String smtpPort)
	{
		return Config.isPortValid(smtpPort);
	}

	public boolean getUsesLogin()
	{
		return getBooleanParam(KBConfigConstants.kbEmailUseLoginParamID);
	}

	public void setUsesLogin(boolean uses_login)
	{
		setParam(KBConfigConstants.kbEmailUseLoginParamID, uses_login);
	}

	public boolean getUsesSSL()
	{
		return getBooleanParam(KBConfigConstants.kbEmailUseSSLParamID);
	}

	public void setUsesSSL(boolean uses_SSL)
	{
		setParam(KBConfigConstants.kbEmailUseSSLParamID, uses_SSL);
	}

	public String getEmailLogin()
	{
		String str = getParam(KBConfigConstants.kbEmailLoginParamID);
		if ( str.equalsIgnoreCase("X_SMTP_LOGIN_ID_X") )
		{
			return "";
		}
		return str;
	}

	/**
	 * A non-empty login also switches on the use-login flag. An empty login leaves the flag as it
	 * is, and null removes the login parameter.
	 */
	public void setEmailLogin(String emailLogin)
	{
		setParam(KBConfigConstants.kbEmailLoginParamID, emailLogin);
		if (emailLogin != null && emailLogin.length() > 0)
		{
			setParam(KBConfigConstants.kbEmailUseLoginParamID, true);
		}
	}

	public boolean isEmailLoginValid(String emailLogin)
	{
		// no restriction on emailLogin
		return true; // Don't check validity
	}

	/**
	 * There is no placeholder check here, unlike the DB password. When decryption yields null, the
	 * parameter is overwritten with the encryption of "" before "" is returned.
	 */
	public String getEmailPassword()
	{
		String epw = getParam(KBConfigConstants.kbEmailPasswordParamID);
		OMCipher omc = new OMCipher();
		String plainTextPW = omc.decryptString(epw);
		omc.destroy();
		if ( plainTextPW == null)
		{
			setEmailPassword("");
			plainTextPW = "";
		}
		return plainTextPW;
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Takes a plain text password and encrypts it then stores it in the web.xml parameters.
	 * @param plainTextPW The plain text password.
	 */
	public void setEmailPassword(String plainTextPW)
	{
		// Null removes the parameter, as in setDBPassword.
		if (plainTextPW == null)
		{
			setParam(KBConfigConstants.kbEmailPasswordParamID, plainTextPW);
		}
		else
		{
			OMCipher omc = new OMCipher();
			String epw = omc.encryptString(plainTextPW);
			omc.destroy();
			setParam(KBConfigConstants.kbEmailPasswordParamID, epw);
		}
	}


	public String getSenderEmail()
	{
		String str = getParam(KBConfigConstants.kbEmailSenderParamID);
		if ( str.equalsIgnoreCase("X_SENDER_EMAIL_X") )
		{
			return "";
		}
		return str;
	}

	public void setSenderEmail(String senderEmail)
	{
		setParam(KBConfigConstants.kbEmailSenderParamID, senderEmail);
	}

	/**
	 * A null or empty sender counts as valid, so the field is optional. Any other value must pass
	 * Config.isEmailValid.
	 */
	public boolean isSenderEmailValid(String senderEmail)
	{
		if ( senderEmail != null && senderEmail.length() > 0 )
		{
			return Config.isEmailValid(senderEmail);
		}
		return true;
	}

	public String getEmailDisplay()
	{
		String str = getParam(KBConfigConstants.kbEmailDisplayNameParamID);
		if ( str.equalsIgnoreCase("X_SENDER_NAME_X") )
		{
			return "";
		}
		return str;
	}

	public void setEmailDisplay(String emailDisplay)
	{
		setParam(KBConfigConstants.kbEmailDisplayNameParamID, emailDisplay);
	}

	/**
	 * Either end alone is enough to reject a value. For example, "X_SENDER_NAME_X" and "Bob_X"
	 * fail, while "Team X" passes because it does not end in "_X".
	 */
	public boolean isSenderEmailDisplayValid(String senderDisplay)
	{
		// Placeholder values look like "X_..._X"
		if ( senderDisplay.startsWith("X_") || senderDisplay.endsWith("_X"))
		{
			return false;
		}
		return true;
	}

	public boolean getUsesHttpAuth()
	{
		// HTTP authentication is used when both the directory and the URL are set.
		boolean hasAuthDir = getParam(KBConfigConstants.kbHttpAuthDirParamID).length() > 0;
		// Only the length is tested, so placeholder text counts as set.
		boolean hasAuthUrl = getParam(KBConfigConstants.kbHttpAuthURLParamID).length() > 0;
		if (hasAuthDir && hasAuthUrl)
		{
			return true;
		}
		return false;
	}

	public String getHttpAuthDir()
	{
		return getParam(KBConfigConstants.kbHttpAuthDirParamID);
	}

	public void setHttpAuthDir(String authDir)
	{
		setParam(KBConfigConstants.kbHttpAuthDirParamID, authDir);
	}

	public boolean isHttpAuthDirValid(String authDir)
	{
		return Config.isAbsDirValid(authDir);
	}

	public String getHttpAuthURL()
	{
		return getParam(KBConfigConstants.kbHttpAuthURLParamID);
	}

	public void setHttpAuthURL(String authURL)
	{
		setParam(KBConfigConstants.kbHttpAuthURLParamID, authURL);
	}

	public boolean isHttpAuthURLValid(String authURL)
	{
		return Config.isURLValid(authURL);
	}


	public boolean getUsesLdap()
	{
		// LDAP is used only when all LDAP parameters are set
		String ldapURL = getParam(KBConfigConstants.kbLdapUrlParamID);
		String ldapAuthType = getParam(KBConfigConstants.kbLdapAuthTypeParamID);
		String ldapId = getParam(KBConfigConstants.kbLdapIDParamID);
		String ldapPassword = getParam(KBConfigConstants.kbLdapPasswordParamID);
		String ldapSync = getParam(KBConfigConstants.kbLdapSyncParamID);
		String ldapAdminGroupDN = getParam(KBConfigConstants.kbLdapAdminGroupDNParamID);

		// One empty value among the six makes this false. Placeholder text counts as set.
		if (ldapURL.length() > 0 &&
			ldapAuthType.length() > 0 &&
			ldapId.length() > 0 &&
			ldapPassword.length() > 0 &&
			ldapSync.length() > 0 &&
			ldapAdminGroupDN.length() > 0)
		{
			return true;
		}

		return false;
	}

	public String getLdapURL()
	{
		return getParam(KBConfigConstants.kbLdapUrlParamID);
	}

	public void setLdapURL(String ldapURL)
	{
		setParam(KBConfigConstants.kbLdapUrlParamID, ldapURL);
	}

	public boolean isLdapURLValid(String ldapURL)
	{
		return Config.isLDAPURLValid(ldapURL);
	}

	public String getLdapAuthType()
	{
		return getParam(KBConfigConstants.kbLdapAuthTypeParamID);
	}
	public void setLdapAuthType(String ldapAuthType)
	{
		setParam(KBConfigConstants.kbLdapAuthTypeParamID, ldapAuthType);
	}

	public boolean isLdapAuthTypeValid(String ldapAuthType)
	{
		return true;
	}

	public String getLdapId()
	{
		return getParam(KBConfigConstants.kbLdapIDParamID);
	}
	public void setLdapId(String ldapId)
	{
		setParam(KBConfigConstants.kbLdapIDParamID, ldapId);
	}

	public boolean isLdapIdValid(String ldapId)
	{
		return true;
	}

	/**
	 * This returns the stored text with no decryption, unlike the DB and email passwords.
	 */
	public String getLdapPassword()
	{
		return getParam(KBConfigConstants.kbLdapPasswordParamID);
	}
	public void setLdapPassword(String ldapPassword)
	{
		setParam(KBConfigConstants.kbLdapPasswordParamID, ldapPassword);
	}

	public boolean isLdapPasswordValid(String ldapPassword)
	{
		if (ldapPassword != null && ldapPassword.length() > 0)
		{
			return true;
		}
		return false;
	}

	public String getLdapSync()
	{
		return getParam(KBConfigConstants.kbLdapSyncParamID);
	}

	public void setLdapSync(String ldapSync)
	{
		setParam(KBConfigConstants.kbLdapSyncParamID, ldapSync);
	}

	/**
	 * Accepts whole numbers from 1 to 999999. For example, "0", "1000000", "abc" and null all
	 * fail, because Integer.valueOf throws NumberFormatException for null.
	 */
	public boolean isLdapSyncValid(String ldapSync)
	{
		try
		{
			int number = Integer.valueOf(ldapSync).intValue();
			if ( number < 1 || number > 999999 )
			{
				return false;
			}
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public String getLdapAdminGroupDN()
	{
		return getParam(KBConfigConstants.kbLdapAdminGroupDNParamID);
	}
	public void setLdapAdminGroupDN(String ldapAdminGroupDN)
	{
		setParam(KBConfigConstants.kbLdapAdminGroupDNParamID, ldapAdminGroupDN);
	}

	public boolean isLdapAdminGroupDNValid(String ldapAdminGroupDN)
	{
		return true;
	}

	/**
	 * Walks webApp, then the startup servlet, then the init parameter by ID, then its value. Any
	 * missing link leaves the result at "".
	 */
	private String getParam(String param)
	{
		String retVal = "";

		if ( webApp != null)
		{
			Servlet root;
			root = webApp.getServlet(KBConfigConstants.kbStartupServletID);

			if ( root != null)
			{
				InitParam iParam = root.getInitParam(param);
				if ( iParam != null )
				{
					retVal = iParam.getParamValue();
				}
			}
		}
		// never return null
		if ( retVal == null)
		{
			retVal = "";
		}

		return retVal;
	}

	/**
	 * Mutates the model: a null value, or one starting with "X_", is set to "0", so a later
	 * web.xml write saves "0". Only the exact strings "true" and "1" read as true, so "TRUE" and
	 * "yes" are false.
	 */
	private boolean getBooleanParam(String param)
	{
		if ( webApp != null)
		{
			Servlet root = webApp.getServlet(KBConfigConstants.kbStartupServletID);
			if ( root != null)
			{
				InitParam iParam = root.getInitParam(param);
				if ( iParam != null )
				{
					if ( iParam.getParamValue() == null )
					{
						iParam.setParamValue("0");
						return false;
					}
					else if ( iParam.getParamValue().startsWith("X_"))
					{
						iParam.setParamValue("0");
					}

					if ( iParam.getParamValue() == null )
					{
						return false;
					}
					else if ( iParam.getParamValue().equals("true") || iParam.getParamValue().equals("1") )
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	// Creates a new InitParam if it cannot be found
	private void setParam(String param, String value)
	{
		// A null value removes the parameter. Otherwise an existing parameter is updated in place,
		// and a missing one is created with its ID set to param.
		if ( webApp != null)
		{
			Servlet root;
			root = webApp.getServlet(KBConfigConstants.kbStartupServletID);
			if ( root != null)
			{
				if ( value == null )
				{
					root.removeInitParam(param);
				}
				else
				{
					InitParam iParam = root.getInitParam(param);
					if ( iParam != null )
					{
						iParam.setParamValue(value);
					}
					else
					{

						// Only the IDs listed below get a parameter name. Any other new parameter
						// is added with an ID and a value but no name.
						iParam = new InitParam();
						iParam.setId(param);
						// make special cases here for watching for parameter which
						// we need to co-ordinate from preference to value string.
						if ( param.equalsIgnoreCase(KBConfigConstants.kbDBDriver)){iParam.setParamName("-dbDriver");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbDBUserId)){iParam.setParamName("-dbUserId");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbDBPassword)){iParam.setParamName("-dbPassword");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbDBName)){iParam.setParamName("-dbName");}

						if ( param.equalsIgnoreCase(KBConfigConstants.kbLdapUrlParamID)){iParam.setParamName("-ldapURL");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbLdapAuthTypeParamID)){iParam.setParamName("-ldapAuthType");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbLdapIDParamID)){iParam.setParamName("-ldapID");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbLdapPasswordParamID)){iParam.setParamName("-ldapPassword");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbLdapSyncParamID)){iParam.setParamName("-ldapSync");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbLdapAdminGroupDNParamID)){iParam.setParamName("-ldapAdminGroupDN");}

						if ( param.equalsIgnoreCase(KBConfigConstants.kbHttpAuthDirParamID)){iParam.setParamName("-httpAuthDir");}
						if ( param.equalsIgnoreCase(KBConfigConstants.kbHttpAuthURLParamID)){iParam.setParamName("-httpAuthURL");}

						iParam.setParamValue(value);
						root.addInitParam(iParam);
					}
				}
			}
		}
	}

	// Stores a boolean as "1" or "0"; does nothing if the InitParam cannot be found
	private void setParam(String param, boolean value)
	{
		// Because nothing is created here, every boolean-backed flag must already be present in
		// web.xml for its setter to take effect.
		if ( webApp != null)
		{
			Servlet root;
			root = webApp.getServlet(KBConfigConstants.kbStartupServletID);
			if ( root != null)
			{
				InitParam iParam = root.getInitParam(param);
				if ( iParam != null )
				{
					if (value)
					{
						iParam.setParamValue("1");
					}
					else
					{
						iParam.setParamValue("0");
					}
				}
			}
		}
	}

	@Override
	public boolean readWebXML()
	{
		boolean readWebXML = super.readWebXML();
		// If there is an EmailLoginID then set the check box to true  (
		// legacy where we didn't use the value before now).
		String emailLogin = getParam(KBConfigConstants.kbEmailLoginParamID);
		// An empty login, or a placeholder starting with "X_", leaves the flag untouched. The
		// change alters only the in-memory model until web.xml is written.
		if ( emailLogin != null && emailLogin.length() > 0 && !emailLogin.startsWith("X_"))
		{
			setParam(KBConfigConstants.kbEmailUseLoginParamID, true);
		}

		return readWebXML;
	}

	/**
	 * Writes web.xml through the base class, then updates server.xml. An existing, writable
	 * server.xml is rewritten through a temp file. A missing server.xml is created from its
	 * template when the template is readable. In any other case server.xml is left alone and true
	 * is still returned.
	 */
	@Override
	public boolean writeWebXML()
	{
		if ( !isValid() )
		{
			return false;
		}

		super.writeWebXML();

        String serverXML = installDir + KBConfigConstants.kbTomcatServerXMLPath;
        File serverXMLFile = new File(serverXML);

        String serverXMLTemplate = installDir + KBConfigConstants.kbTomcatServerXMLPath + ".template";
        File serverXMLTemplateFile = new File(serverXMLTemplate);


        BufferedReader input = null;
        FileWriter tempFW = null;

        String line;

        // Rewrite the port of an existing server.xml, or create server.xml
        // from its template if it doesn't exist yet.
        if ( serverXMLFile.canWrite() )
        {
            try
            {
                 Activator.log("In KBConfig.writeWebXML --- writing " + serverXMLFile.getName());

                 Activator.log("In KBConfig.writeWebXML --- value of the port is " + getPort());
                 input =  new BufferedReader( new FileReader(serverXMLFile));
                 // The rewritten output goes to server.xml.temp beside server.xml and replaces
                 // server.xml once it is complete; the chmod below then targets the new server.xml.
                 tempFW = new FileWriter(serverXML + ".temp");
                 line = null;
				 // This is the marker that counts port parameter tags. Only a match after column 0
				 // counts, because indexOf must be greater than 0.
				 String portParamTag= "Parameter name=\"port\"";

				 // Counts how many port tags have been seen so far.
				 int matchParam = 0;
                 while (( line = input.readLine()) != null)
                 {
					if (line.indexOf(portParamTag) > 0)
					{
						matchParam++;
					}
					// Replacement applies only while exactly one port tag has been seen, and the
					// "value=" text must not start the line. For example, a line holding
					// value="8080"/> that follows the tag becomes value="58080"/> when getPort
					// returns 58080.
					if ((line.indexOf("value=") > 0) && (matchParam == 1))
					{
						// The line is replaced from "value=" on, so its indentation stays and a
						// later port change still finds it. With port "58080" the line ends in
						// value="58080"/>.
						line = line.substring(0, line.indexOf("value=")) + "value=\"" + getPort() + "\"/>";
					}

                    tempFW.write(line);
					tempFW.write(System.getProperty("line.separator"));
                }
                input.close();
                tempFW.close();
                // REPLACE_EXISTING is required because server.xml is present on this path. The
                // temp file is moved over it in one call.
                java.nio.file.Files.move(new File(serverXML + ".temp").toPath(), serverXMLFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            catch (java.io.FileNotFoundException ex)
            {
                // Returns false on failure, but the finally block still runs and closes the
                // streams.
                ex.printStackTrace();
                return false;
            }
            catch (java.io.IOException ex)
            {
                ex.printStackTrace();
                return false;
            }
			finally
			{
				try
				{
					// Closing again after a normal pass has no effect. This matters when an
					// exception left the streams open. chmod runs only when the temp writer was
					// opened.
					if (input != null) input.close();
					if ( tempFW != null )
					{
						tempFW.close();
						if ( Utils.isUnix() )
						{
							// Here we do a chmod to the config file,
							Config.runLocalProcess("chmod ugo+rwx " + serverXML);
						}
					}
				}
				catch (java.io.IOException ex)
				{
					ex.printStackTrace();
					return false;
				}
			}
        }
        else if ( serverXMLTemplateFile.canRead() && !serverXMLFile.exists())
        {
	        try
            {
				Activator.log("In KBConfig.writeWebXML --- serverXMLFile doesn't exist replacing X_PORTNO_X with " + getPort());
            	input = new BufferedReader(new FileReader(serverXMLTemplateFile));
                tempFW = new FileWriter(serverXML);
	            line = null;
                while (( line = input.readLine()) != null)
                {
					// The whole line, not just the placeholder, is replaced with a fixed-indent
					// value line. For example, port 58080 gives value="58080"/>. The placeholder
					// must therefore sit on its own value line, after column 0.
					if (line.indexOf("X_PORTNO_X") > 0)
	                {
	                     line="                value=\"" + getPort() + "\"/>";
	                }
	                tempFW.write(line);
	                tempFW.write(System.getProperty("line.separator"));
                 }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
				return false;
             }
             catch (IOException e)
            {
                e.printStackTrace();
				return false;
             }
			finally
			{
				try
				{
					if (input != null) input.close();
					if ( tempFW != null )
					{
						tempFW.close();
					}
				}
				catch (java.io.IOException ex)
				{
					ex.printStackTrace();
					return false;
				}
			}
          }
        // This line is also reached when neither file condition applied.
        return true;
	}

	@Override
	public void stopService()
	{
		if (Utils.isUnix() )
		{
			// The stop wrapper's path is derived from the service name by turning Start_ into
			// Stop_. It is made executable together with the stop script.
			String serviceScriptPath = installDir + "/" + getServiceName();
			serviceScriptPath = serviceScriptPath.replaceAll("Start_", "Stop_");
			Config.runLocalProcess("chmod ugo+x " + serviceScriptPath);

			Config.runLocalProcess("chmod ugo+x " + getServiceStopScript());
		}

		String serverStopText = getServiceStopScriptName();
		// The name field holds only the script path, so Perl is put in front again. For example,
		// /opt/kb/stopkb.pl runs as "perl /opt/kb/stopkb.pl".
		if ( serverStopText.contains(".pl") && !serverStopText.contains("perl"))
		{
			serverStopText = "perl " + serverStopText;
		}

		// Call to stop the KB Server on UNIX or Local Windows
		Config.runLocalProcess(serverStopText, true);

		File startupFile = new File(installDir, "tomcat/webapps/elvilix.ear/logs/ServerStartup.log");
		int maxAttempts = 10;
		int readAttempts = 0;
		// If the startup log is missing or unreadable, the method returns here and skips
		// killHangingKBSJavaProcess.
		if (!startupFile.canRead())
		{
			return;
		}
		boolean shutDown = false;
		// Tries at most 10 read passes, sleeping 4 seconds after each one that finds no shutdown,
		// so about 40 seconds at most.
		while (!shutDown && readAttempts < maxAttempts)
		{
			try
			{
				FileInputStream in = new FileInputStream(startupFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null)
				{
					// Every pass scans the whole file, so the last matching line decides. A
					// shutdown line followed by a later validation line means the server came back
					// up.
					if (line.indexOf("* Knowledge Base Server Shutdown.") > -1)
					{
						shutDown = true;
					}
					if (line.indexOf("*Completed User Validation") > -1)
					{
						shutDown = false;
					}
				}
				in.close();
				br.close();
				if (!shutDown)
				{
					readAttempts++;
					Thread.sleep(4000);
					continue;
				}
				// The log shows the shutdown message, so we are done
				break;
			}
			catch (IOException e)
			{
				// Read errors count as attempts but wait only 1 second before the next pass.
				try
				{
					Activator.log("Caught IOException while stopping KB Server. Reading \"" + startupFile.getPath() + "\". Exception: " + e.getMessage());
					readAttempts++;
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
				}
			}
			catch (InterruptedException e)
			{
				try
				{
					Activator.log("Caught InterruptedException while stopping KB Server. Reading \"" + startupFile.getPath() + "\". Exception: " + e.getMessage());
					readAttempts++;
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
				}
			}
		}

		// Kill any processes still holding files in the install directory
		killHangingKBSJavaProcess(installDir);
    }

	private void killHangingKBSJavaProcess(String installDir)
	{
		if(!Utils.isUnix())
		{
			return;
		}
		// Checks four fuser locations in order and uses the first one that exists. If none exists,
		// the final File points at /usr/sbin/fuser and the check below fails.
		File fuser = new File("/bin/fuser");
		if (!fuser.exists())
		{
			fuser = new File("/sbin/fuser");
			if (!fuser.exists())
			{
				fuser = new File("/usr/bin/fuser");
				if (!fuser.exists())
				{
					fuser = new File("/usr/sbin/fuser");
				}
			}
		}
		if (fuser.exists())
		{
			Activator.log("Stopping Knowledge Base Server Threads. Found fuser at: " + fuser.getAbsolutePath());
		    // find runs fuser -k on every file under installDir. By default this sends SIGKILL to
		    // any process holding one of those files open, not only the server's processes.
		    String command = "find " + installDir + " -exec " + fuser.getAbsolutePath() + " -k {} \\;";
		    Activator.log("Stopping Knowledge Base Server Threads. Executing Command: " + command);
		    Utils.runCommand(command);
			return;
		}
		Activator.log("Unable to stop Knowledge Base Server Threads. Could not find \"fuser\"");
	}

	public boolean waitForService()
	{
		try
		{
			// The initial 3-second pause gives the server time to start writing its log before the
			// first read.
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
		}
		// Waits for up to 40 passes of 5 seconds each, about 200 seconds. Every line read is
		// echoed to the log on each pass.
		File startupFile = new File(installDir, "tomcat/webapps/elvilix.ear/logs/ServerStartup.log");
		int maxAttempts = 40;
		int readAttempts = 0;
		Activator.log("Starting loop for Administrators Group log event in " + startupFile.getPath() + ".");

		boolean startedUp = false;
		while (!startedUp && readAttempts < maxAttempts)
		{
			try
			{
				Activator.log("Waiting for KB Server log " + startupFile.getPath() + " to indicate Administrator Group creation. Iteration " + readAttempts + " of " + maxAttempts);
				// A log that does not exist yet throws FileNotFoundException, which is an
				// IOException. It is counted as an attempt and retried after 5 seconds.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(startupFile)));
				String line;
				while ((line = br.readLine()) != null)
				{
					Activator.log(line);
					if (line.contains("Completed User Validation"))
					{
						Activator.log("KBS Startup = true");
						startedUp = true;
						// Leaves the inner read loop. The outer loop then ends because startedUp
						// is true.
						break;
					}
				}
				br.close();
				if( !startedUp )
				{
					Activator.log("KBS Startup = false");
					readAttempts++;
					Thread.sleep(5000); // Pause 5 seconds before checking again
				}
			}
			catch (IOException e)
			{
				try
				{
					Activator.log("Caught IOException while reading \"" + startupFile.getPath() + "\". Exception: " + e.getMessage());
					readAttempts++;
					Thread.sleep(5000);
				}
				catch (InterruptedException e1)
				{
				}
			}
			catch (InterruptedException e)
			{
				try
				{
					Activator.log("Caught InterruptedException while reading \"" + startupFile.getPath() + "\". Exception: " + e.getMessage());
					readAttempts++;
					Thread.sleep(5000);
				}
				catch (InterruptedException e1)
				{
				}
			}
		}
		return startedUp;
	}

	/**
	 * The KB configuration is always treated as valid.
	 */
	@Override
	public boolean isValid()
	{
		// Because this returns true, the guard at the top of writeWebXML never returns false.
		return true;
	}

    // Returns the address to reach the KB server using the standard information
	public String createElvilixServer()
	{
		return "http://" + getHost() + ":" + getPort() + "/elvilix";
    }

    @Override
    String getHomeDir()
    {
        // Resolves the tomcat folder under installDir to an absolute path. setHomePath logs this
        // path after setting the home parameter.
        return new File(installDir, "tomcat").getAbsolutePath();
    }

    @Override
    String getServerType()
    {
        return "KB";
    }

    @Override
    String getServiceFile()
    {
        return "Win_KB_Service_Cmd.txt";
    }
}
