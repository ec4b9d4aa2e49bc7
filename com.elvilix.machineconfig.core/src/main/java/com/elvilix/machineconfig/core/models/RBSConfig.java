/*
 * Configures a remote build server install. It works out the start and stop script commands from
 * plugin preferences, runs the stop command, and saves the resolved commands back to preferences.
 * On Windows it also writes a JNT service file. Server settings live as init parameters of one
 * startup servlet in an in-memory web app model: every getter and setter goes through
 * getParam/setParam, which find the servlet by a fixed ID and then the parameter by its ID. If the
 * model, the servlet or the parameter is missing, reads fall back to a default and writes do
 * nothing. An install counts as valid only if its server jar is readable and contains one specific
 * class entry.
 */
package com.elvilix.machineconfig.core.models;

import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.xml.InitParam;
import com.elvilix.machineconfig.core.models.xml.Servlet;
import com.elvilix.machineconfig.core.models.xml.WebApp;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class RBSConfig extends ServiceConfig {

	public RBSConfig(String installDir, String jreDir) {
		super(installDir, jreDir, RBSConfigConstants.rbsWebXMLPath, RBSConfigConstants.rbsRootCastorMappingFile);
	}

	@Override
	public String getServiceStartScriptName() {
		// Look for the script name in the global preference first; if it's empty use the default.
		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
		// The "" default means an unset preference and an empty stored value take the same path.
		String startText = prefs.get(PreferencesConstants.rbs_server_start_pref, "");
		// With no stored value, the default script startrbs.pl is resolved under installDir/bin by
		// the two-argument setter.
		if (startText.length() == 0) { 
			startText = "perl";
			setServiceStartScriptName(startText, "startrbs.pl");
		}
		else { // Convert old val which is just the script name to new val
			// A legacy value held only the script name, e.g. "startrbs.pl" has ".pl" and no
			// "perl", so it goes in as the script with perl as the command; a value naming perl
			// goes to the one-argument overload unchanged.
			if (startText.contains(".pl") && !startText.contains("perl"))
				setServiceStartScriptName("perl", startText);
			else
				setServiceStartScriptName(startText);
		}
		// After the two-argument setter this holds only the script path, e.g.
		// "/opt/rbs/bin/startrbs.pl", with no interpreter in front.
		return serviceStartScriptName;
	}

	@Override
	public String getServiceStopScriptName() {
		// Look for the script name in the global preference first; if it's empty use the default.
		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
		String stopText = prefs.get(PreferencesConstants.rbs_server_stop_pref, "");
		// Same resolution as the start name, with stoprbs.pl as the default script.
		if (stopText.length() == 0) { 
			stopText = "perl";
			setServiceStopScriptName(stopText, "stoprbs.pl");
		}
		else {
			if (stopText.contains(".pl") && !stopText.contains("perl"))
				setServiceStopScriptName("perl", stopText);
			else
				setServiceStopScriptName(stopText);
		}
		return serviceStopScriptName;
	}

	@Override
	public void setServiceStartScriptName(String cmd, String serviceStartScriptName) {
		// A bare name is placed under installDir/bin; a name containing either slash kind is taken
		// as a full path as given.
		String installPath = new File(installDir + "/bin", serviceStartScriptName).getPath();
		if (serviceStartScriptName.contains("/") || serviceStartScriptName.contains("\\"))
			installPath = serviceStartScriptName;

		// A path with a space is wrapped in quotes so a command line keeps it as one argument; a
		// value that already has a quote is left alone.
		if ((installPath.indexOf(' ') > -1) && (!installPath.contains("\""))) {
			this.serviceStartScriptName = "\""+ installPath +"\"";
		}
		else {
			this.serviceStartScriptName = installPath;
		}
		// The script field gets the path without quotes, so it holds a plain file path while the
		// name field holds the command-line form.
		setServiceStartScript(installPath.replace("\"", ""));
	}

	@Override
	public void setServiceStopScriptName(String cmd, String serviceStopScriptName) {
		// Mirrors the start setter: bare names go under installDir/bin, spaced paths are quoted,
		// and the unquoted path is stored separately.
		String installPath = new File(installDir + "/bin", serviceStopScriptName).getPath();
		if (serviceStopScriptName.contains("/") || serviceStopScriptName.contains("\\"))
			installPath = serviceStopScriptName;

		if ((installPath.indexOf(' ') > -1) && (!installPath.contains("\""))) {
			this.serviceStopScriptName = "\""+ installPath +"\"";
		}
		else {
			this.serviceStopScriptName = installPath;
		}
		setServiceStopScript(installPath.replace("\"", ""));
	}

	@Override
	public void stopService() {
		//chmod scripts for running on unix
		if (Utils.isUnix()) {
			// On Unix the service script and the stop script get execute bits before the stop
			// command is launched.
			String serviceScriptPath = installDir + "/bin/" + getServiceName();
			Config.runLocalProcess("chmod ugo+x " + serviceScriptPath );		
			Config.runLocalProcess("chmod ugo+x " + getServiceStopScript() );		
		}

		String serverStopText = getServiceStopScriptName();
		// perl is put in front unless the command already names perl or is a "net stop" call, e.g.
		// "/opt/rbs/bin/stoprbs.pl" becomes "perl /opt/rbs/bin/stoprbs.pl".
		if ((serverStopText.indexOf("perl") < 0) && (serverStopText.indexOf("net stop") < 0))
			serverStopText = "perl " + serverStopText;
		Config.runLocalProcess(serverStopText,true);
	}

	@Override
	public void configureService(boolean isTomcat) {
		super.configureService(isTomcat);

		// Resolving through the getters also converts legacy values before they are written back.
		// For example, "startrbs.pl" is stored as "/opt/rbs/bin/startrbs.pl"; when read again, it
		// contains "/" and is used as given.
		String scriptName = getServiceStartScriptName();

		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
		prefs.put(PreferencesConstants.rbs_server_start_pref, scriptName);
		scriptName = getServiceStopScriptName();
		prefs.put(PreferencesConstants.rbs_server_stop_pref, scriptName);
		try	{
			// A BackingStoreException is swallowed, so service setup goes on even if the
			// preferences were not saved.
			prefs.flush();
		} catch (BackingStoreException e) { }

		//Create JNT file for Windows.
		if (Utils.isWin32()) {
			// Create the complete classpath to be used in JNT.exe that will be used to run rbs as service			
			String classpath = installDir + "\\bin\\commons-logging.jar" + ";" +
					installDir + "\\bin\\xerces.jar" + ";" +
					installDir + "\\bin\\omint.jar" + ";" +
					installDir + "\\bin\\log4j.jar" + ";" +
					installDir + "\\bin\\IdooXoap.jar" + ";" +
					installDir + "\\bin\\castor.jar" + ";" + 
					installDir + "\\bin\\omcmdline.jar" + ";" +
					installDir + "\\bin\\commons-codec-1.3.jar" + ";" +
					installDir + "\\bin\\commons-httpclient-3.1.jar" + ";" +
					installDir + "\\bin\\omremotebuildserver.jar";
			// Turns any forward slashes in installDir into backslashes; in replaceAll the
			// replacement "\\\\" stands for one literal backslash.
			classpath = classpath.replaceAll("/", "\\\\");
			super.writeJNTFile("bin/JNT.exe", "", classpath, "com.elvilix.remotebuildmanager.Main", "com.elvilix.remotebuildmanager.Main");
		}
	}

	/**
	 * Static method is used to check the InstallDir.
	 * @param installDir
	 * @return true if installDir valid, false otherwise
	 */
	public static boolean isValidInstallDir(String installDir) {
		// check for the presence of rbs jar
		File rbsFile = new File(installDir + "/bin/omremotebuildserver.jar");
		// Both checks must pass: the jar must be readable and must hold the expected class entry.
		if (!rbsFile.canRead())
			return false;
		if (!newStyleRBSJar(installDir))
			return false;
		return true;
	}

	public static boolean newStyleRBSJar(String installDir) {
		File rbsFile = new File(installDir + "/bin/omremotebuildserver.jar");
		try {
			String modelClass = "com/elvilix/remotebuildmanager/models/RBSConfigConstants.class";
			// The jar: URL points at one class entry inside the server jar; only jars that contain
			// that entry can open the stream below.
			URL url = new URL("jar:file:" + rbsFile.getAbsolutePath() +"!/" + modelClass);
			JarURLConnection jarConnection = (JarURLConnection)url.openConnection();		      
			// A missing entry throws here; uncached, closing the entry's stream also closes the jar.
			jarConnection.setUseCaches(false);
			jarConnection.getInputStream().close();
		} catch (Exception e) {
			// Any failure, whether a bad URL, I/O trouble or a missing entry, counts as an invalid
			// jar.
			return false;
		}
		return true;
	}

	@Override
	public boolean clIsValidInstallDir(String installDir) {
		return isValidInstallDir(installDir);
	}

	/**
	 * Initialize a WebApp to contain required RBS Servlet Initialization
	 * Parameters.  These provide server configuration inforamtion, such
	 * as the rbs home path, and the host and port that it is running on.
	 * All of these settings can be modified later.
	 */
	@Override
	public void createNewWebApp() {
		// Replaces any model already held, so unsaved edits to the previous webApp are lost.
		webApp = new WebApp();
		webApp.setDescription("Elvilix");
		webApp.setDisplayName("Elvilix Remote Build Agent");
		webApp.setId("WebApp_ID");

		Servlet initServer = new Servlet();
		initServer.setId(RBSConfigConstants.rbsStartupServletID);
		initServer.setServletName("InitServer");
		initServer.setDisplayName("InitServer");
		initServer.setDescription("The servlet initializes the Elvilix Remote Build Agent.");
		initServer.setServletClass("com.elvilix.servlet.InitServer");
		initServer.setLoadOnStartup(1);
		// Home, kbHost, kbPort, host and port start with no value; getParam turns that into "",
		// and getPort then reports 58181.
		InitParam homeParam = new InitParam();
		homeParam.setId(RBSConfigConstants.rbsHomeParamID);
		homeParam.setParamName("-home");
		initServer.addInitParam(homeParam);
		InitParam kbHostParam = new InitParam();
		kbHostParam.setId(RBSConfigConstants.rbsKbHostParamID);
		kbHostParam.setParamName("-kbHost");
		initServer.addInitParam(kbHostParam);
		InitParam kbPortParam = new InitParam();
		kbPortParam.setId(RBSConfigConstants.rbsKbPortParamID);
		kbPortParam.setParamName("-kbPort");
		initServer.addInitParam(kbPortParam);
		InitParam hostParam = new InitParam();
		hostParam.setId(RBSConfigConstants.rbsHostParamID);
		hostParam.setParamName("-host");
		initServer.addInitParam(hostParam);
		InitParam portParam = new InitParam();
		portParam.setId(RBSConfigConstants.rbsPortParamID);
		portParam.setParamName("-port");
		initServer.addInitParam(portParam);
		InitParam localModeParam = new InitParam();
		localModeParam.setId(RBSConfigConstants.rbsLocalModeParamID);
		localModeParam.setParamName("-localMode");
		// Stored as the text "true"/"false", while setDebug and setParam(boolean) write "1"/"0";
		// getBooleanParam accepts both forms.
		localModeParam.setParamValue("true");
		initServer.addInitParam(localModeParam);
		InitParam debugParam = new InitParam();
		debugParam.setId(RBSConfigConstants.rbsDebugParamID);
		debugParam.setParamName("-debug");
		debugParam.setParamValue("false");
		initServer.addInitParam(debugParam);
		InitParam hostAliasParam = new InitParam();
		hostAliasParam.setId(RBSConfigConstants.rbsHostAliasParamID);
		hostAliasParam.setParamName("-hostAlias");
		hostAliasParam.setParamValue("");
		initServer.addInitParam(hostAliasParam);

		// The servlet's ID is the startup servlet ID that every accessor looks up, so the
		// accessors only work once this model is in place.
		webApp.addServlet(initServer);
	}

	public String getHomePath() {
		return getParam(RBSConfigConstants.rbsHomeParamID);
	}

	@Override
	public void setHomePath(String installDir) {
		setHomePath(installDir, false);
	}

	@Override
	public void setHomePath(String installDir, boolean reload) {
		// A null installDir changes nothing, not even a reload; with reload set, readWebXML runs
		// before the home is written.
		if(installDir!=null && reload) { readWebXML(); }
		// The extension is appended as given, e.g. "/opt/rbs" becomes "/opt/rbs/buildserver/".
		if(installDir!=null) { setParam(	RBSConfigConstants.rbsHomeParamID, installDir + RBSConfigConstants.rbsHomeExtension );}
	}

	public String getHost() {
		return getParam(RBSConfigConstants.rbsHostParamID);
	}

	public void setHost(String hostName) {
		setParam(RBSConfigConstants.rbsHostParamID, hostName);
	}

	/**
	 * Checks the validity of hostName name.
	 * @param hostName
	 * @return true if valid name, false otherwise.
	 */ 
	public boolean isHostValid(String hostName) {
		return Config.isHostValid(hostName);
	}

	public String getPort() {
		String portValue = getParam(RBSConfigConstants.rbsPortParamID);
		// A missing or empty port falls back to 58181.
		if (portValue==null || portValue.length()==0)
			return "58181";
		return portValue;
	}

	public void setPort(String portNo) {
		setParam(RBSConfigConstants.rbsPortParamID, portNo);
	}

	/**
	 * Checks the validity of an input port.
	 * @param port
	 * @return true if valid port, false otherwise.
	 */
	public boolean isPortValid(String port) {
		return Config.isPortValid(port);
	}

	public boolean getDebug() {
		return getBooleanParam(RBSConfigConstants.rbsDebugParamID);
	}

	public void setDebug(boolean debug) {
		// Stored as "1" or "0" through the boolean overload.
		setParam(RBSConfigConstants.rbsDebugParamID, debug);
	}

	public String getKbHost() {
		return getParam(RBSConfigConstants.rbsKbHostParamID);    
	}

	public void setKbHost(String kbHost) {
		setParam(RBSConfigConstants.rbsKbHostParamID, kbHost);		 
	}

	/**
	 * Checks the validity of kbHost name.
	 * @param kbHost
	 * @return true if valid name, false otherwise.
	 */
	public boolean isKbHostValid(String kbHost) {
		return Config.isHostValid(kbHost);
	}

	public String getKbPort() {
		return getParam(RBSConfigConstants.rbsKbPortParamID);	
	}

	public void setKbPort(String kbPort) {
		setParam(RBSConfigConstants.rbsKbPortParamID, kbPort);		 
	}

	/**
	 * Checks the validity of an input port.
	 * @param port
	 * @return true if valid port, false otherwise.
	 */
	public boolean isKbPortValid(String port) {
		return Config.isPortValid(port);
	}

	public String getHostAlias() {
		return getParam(RBSConfigConstants.rbsHostAliasParamID);	
	}

	public void setHostAlias(String hostAlias) {
		setParam(RBSConfigConstants.rbsHostAliasParamID, hostAlias);
	}

	public boolean isHostAliasValid(String hostAlias) {
		return Config.isHostValid(hostAlias);
	}

	public boolean getLocalMode() {
		return getBooleanParam(RBSConfigConstants.rbsLocalModeParamID);
	}

	public void setLocalMode(boolean localMode) {
		if (localMode) {
			setLocalMode("true");    
		}
		else {
			setLocalMode("false"); 
		}
	}

	public void setLocalMode(String localMode) {
		// Only the exact lowercase words are accepted; any other value, such as "TRUE", is
		// silently ignored.
		if (localMode.equals("true") || localMode.equals("false")) {
			setParam(RBSConfigConstants.rbsLocalModeParamID, localMode);
		}
	}

	private String getParam(String param) {
		// Returns "" when the model, servlet or parameter is missing, or when the stored value is
		// null, so callers never get null.
		String retVal = "";
		if (webApp != null) {
			Servlet root = webApp.getServlet(RBSConfigConstants.rbsStartupServletID);		 			
			if (root != null) {
				InitParam iParam = root.getInitParam(param);
				if (iParam != null) {
					retVal = iParam.getParamValue();    
				} 
			}
		}
		if (retVal == null) {
			retVal = "";
		}
		return retVal;  
	}

	private boolean getBooleanParam(String param) {
		if (webApp != null) {
			Servlet root = webApp.getServlet(RBSConfigConstants.rbsStartupServletID);		 			
			if (root != null) {
				InitParam iParam = root.getInitParam(param);
				if (iParam != null) {
					// A null value is replaced with "0" in the model, so this read can change the
					// model.
					if (iParam.getParamValue() == null) {
						iParam.setParamValue("0");
						return false;
					}
					// Only "true" or "1" read as true; every other value reads as false.
					if (iParam.getParamValue().equals("true")  || iParam.getParamValue().equals("1")) {
						return true;
					}
					else {
						return false;
					}
				}
			}
		}
		return false;
	}

	private void setParam(String param, String value) {
		if (webApp != null) {
			Servlet root = webApp.getServlet(RBSConfigConstants.rbsStartupServletID);		 			
			if (root != null) {
				// A null value removes the parameter, after which reads give "" or false and later
				// setParam calls for it do nothing.
				if (value == null) {
					root.removeInitParam(param);
				}
				else {
					InitParam iParam = root.getInitParam(param);
					// Setters only update existing parameters and never create one that is missing
					// from the servlet.
					if (iParam != null) {
						iParam.setParamValue(value);
					}
				}
			}
		}      
	}

	private void setParam(String param, boolean value) {
		if (webApp != null) {
			Servlet root = webApp.getServlet(RBSConfigConstants.rbsStartupServletID);		 			
			if (root != null) {
				InitParam iParam = root.getInitParam(param);
				if (iParam != null) {
					if (value) {
						iParam.setParamValue("1");    
					}
					else {
						iParam.setParamValue("0");
					}
				}
			}
		}      
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	String getHomeDir() {
		// The server home is the absolute path of installDir/buildserver.
		return new File(installDir, "buildserver").getAbsolutePath();
	}

	@Override
	String getServerType() {
		return "RBS";
	}

	@Override
	String getServiceFile() {
		// A path relative to the install directory.
		return "buildserver/Win_RBS_Service_Cmd.txt";
	}
}
