/*
 * Manages a service's installation settings and its web application XML, and generates the
 * platform-specific files used to start, stop and install the service. The constructor records the
 * paths, validates the install directory through subclass hooks, loads the Castor mapping from
 * plugin resources, and then reads the web XML into a WebApp object. writeWebXML marshals that
 * object back through the same mapping. Subclasses supply the script names, home paths, validation
 * and server type. On Windows the class writes Start Menu shortcuts through a generated Perl
 * script and falls back to batch files, and it writes a command file that installs a Win32
 * service. On Unix it fills Tomcat lax templates.
 */
package com.elvilix.machineconfig.core.models;

import com.elvilix.core.Utils;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.models.xml.WebApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.util.LocalConfiguration;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

public abstract class ServiceConfig
{
	/**
	 * Object form of the web XML: filled by readWebXML or by the subclass's createNewWebApp, and
	 * written back by writeWebXML.
	 */
	protected WebApp webApp;
	
	protected String installDir;
	protected String jreDir;
	/**
	 * Previous service name, recorded by setServiceName when the name changes or set directly
	 * through setOldServiceName.
	 */
	protected String oldServiceName;
	protected String serviceName;
	protected String serviceStartScriptName;
	protected String serviceStopScriptName;
	/**
	 * Effective start command; it starts as a copy of the start script name and can later be
	 * replaced on its own through setServiceStartScript.
	 */
	private String serviceStartScript;
	private String serviceStopScript;
	
	protected String webXML;
	/**
	 * Path of the web XML relative to installDir; webXML is always rebuilt as installDir + "/" +
	 * webXMLpath.
	 */
	protected String webXMLpath;
	
	protected String mappingFile;
	/**
	 * Castor mapping shared by reading and writing; it is loaded lazily from the plugin resource
	 * named by mappingFile.
	 */
	protected Mapping mapping = null;
	
	public ServiceConfig(String installDir, String jreDir, String webXMLpath, 
		 			String mappingFile)
	{
		Activator.log("kbserver serviceconfig=" + installDir);
		// webXMLpath must be assigned before setInstallDir runs, because setInstallDir rebuilds
		// webXML from it.
		this.webXMLpath = webXMLpath;
		this.webXML = installDir + "/" +  webXMLpath;
		this.jreDir = jreDir;
		this.mappingFile = mappingFile;
		
		// If the subclass rejects the directory, installDir keeps its previous value and webXML
		// keeps the value set just above.
		setInstallDir(installDir);
		
		try
		{
			if(mapping == null)
			{
				mapping = new Mapping();
				//load mapping from the plugin resources
				URL mapFile = Utils.getPluginResource(Activator.getDefault().getBundle(),
														mappingFile);
				// When the resource is missing, the mapping stays empty and is still used for
				// unmarshalling below. Any exception here or in readWebXML is only logged, so
				// construction always completes.
				if(mapFile != null)
				{
					//get the URL of webapp.xmlmapping
					Activator.log("Load Mapfile: " + mapFile.toString());
					mapping.loadMapping(mapFile);
				}
				readWebXML();
			}
		}
		catch(Exception e)
		{
			Activator.log("Exception in ServiceConfig mapping: " + e.getMessage() );
		}
	}
	
	public String getJreDir()
	{
		return jreDir;
	}
	
	public void setJreDir(String jreDir)
	{
		this.jreDir = jreDir;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setOldServiceName(String oldServiceName)
	{
		this.oldServiceName = oldServiceName;
	}
	
	/**
	 * The old name is remembered only when a different, non-null name was already set. Assigning
	 * the same name twice leaves oldServiceName untouched.
	 */
	public void setServiceName(String serviceName)
	{
		if(this.serviceName != null && !this.serviceName.equals(serviceName))
		{
			oldServiceName = this.serviceName;
		}
		
		this.serviceName = serviceName;
	}

	public abstract String getServiceStartScriptName();
	/**
	 * Sets both the name and the effective start command, so an earlier setServiceStartScript
	 * value is overwritten.
	 */
	public void setServiceStartScriptName(String serviceStartScriptName)
	{
		this.serviceStartScriptName = serviceStartScriptName;
		this.serviceStartScript = serviceStartScriptName;
	}
	public abstract void setServiceStartScriptName(String cmd,String serviceStartScriptName);
	
	public abstract String getServiceStopScriptName();
	/**
	 * Sets both the name and the effective stop command, so an earlier setServiceStopScript value
	 * is overwritten.
	 */
	public void setServiceStopScriptName(String serviceStopScriptName)
	{
		this.serviceStopScriptName = serviceStopScriptName;
		this.serviceStopScript = serviceStopScriptName;
	}
	public abstract void setServiceStopScriptName(String cmd,String serviceStopScriptName);

	public String getServiceStopScript()
	{
		return serviceStopScript;
	}
	public void setServiceStopScript(String serviceStopScript)
	{
		this.serviceStopScript = serviceStopScript;
	}
	
	public String getServiceStartScript()
	{
		return serviceStartScript;
	}
	public void setServiceStartScript(String serviceStartScript)
	{
		this.serviceStartScript = serviceStartScript;
	}

	public String getWebXML()
	{
		return webXML;
	}

	public void setWebXML(String webXML)
	{
		this.webXML = webXML;
	}
	
	/**
	 * Returns an empty string rather than null before a valid install directory has been accepted.
	 */
	public String getInstallDir()
	{
		if(installDir == null)
			return "";
		return installDir;
	}

	/**
	 * Only a directory accepted by clIsValidInstallDir is stored. In that case webXML is
	 * recomputed, for example "/opt/svc" with "conf/web.xml" gives "/opt/svc/conf/web.xml", and
	 * the home path is forced to match.
	 */
	public void setInstallDir(String installDir)
	{
		if(clIsValidInstallDir(installDir))
		{
			this.installDir = installDir;
			this.webXML = installDir + "/" + webXMLpath;
			setHomePath(installDir, true);
		}
	}
		
	public abstract void setHomePath(String installDir);
	public abstract void setHomePath(String installDir, boolean force);
	
	public abstract boolean clIsValidInstallDir(String serviceInstallPath);
	
	
	/**
	 * Returns true only when an existing, readable web XML was unmarshalled. A missing or
	 * unreadable file produces a fresh WebApp through createNewWebApp and returns false.
	 */
	public boolean readWebXML()
	{
		boolean readWebXML = false;
		
		try
		{
			//Get the castor mapping file for unmarshalling webapp.xml
			if(mapping == null)
			{
				mapping = new Mapping();
	
				//load mapping from the plugin resources
				URL mapFile = Utils.getPluginResource(Activator.getDefault().getBundle(),
														mappingFile);
				
				//get the URL of webapp.xmlmapping
				Activator.log("Load Mapfile: " + mapFile.toString());
				
				mapping.loadMapping(mapFile);
			}
			
			//Unmarshal webapp.xml to webApp object
			Unmarshaller un = new Unmarshaller(mapping);
			File webXMLFile = new File(this.webXML);
			if(webXMLFile.canRead())
			{
				try (FileReader in = new FileReader(this.webXML)) {
					this.webApp = (WebApp) un.unmarshal(in);
				}
				readWebXML = true;
			}
			else
			{
				createNewWebApp();
			}
		}
		catch(Exception e)
		{
			Activator.log("Unable to unmarshal webapp.xml: " + e.getMessage());
		}
		
		// Runs even after a failed read, so the subclass's home path is kept in line with
		// installDir every time.
		setHomePath(installDir);
		
		return readWebXML;
	}
	
	public abstract void createNewWebApp();
	
	/*
	 * Write WebApp to file
	 */
	public boolean writeWebXML()
	{
		// Nothing is written unless the subclass reports a valid configuration.
		if(!isValid())
			return false;
		
		try
		{
			//turn off castor indentation before marshalling
			LocalConfiguration.getInstance().getProperties().setProperty("org.exolab.castor.indent", "false");
			
			// Creates the parent directories first, so a fresh install directory can receive the
			// file.
			File webXMLDir = new File(new File(this.webXML).getParent());
			webXMLDir.mkdirs();
			try (FileWriter file = new FileWriter(this.webXML)) {
				Marshaller marsh = new Marshaller(file);
				marsh.setMapping(mapping);						
				marsh.marshal(webApp);
			}
			return true;
		}
		catch(Exception e)
		{
			Activator.log("Unable to marshal webapp.xml: " + e.getMessage());
		}
		return false;
	}
	
	public abstract boolean isValid();
	
	/**
	 * On Windows writes the startup and program menu entries,
	 * otherwise configures the lax files for a Tomcat service
	 * @param isTomcat whether the lax files should be written
	 */
	public void configureService(boolean isTomcat)
	{
		if (Utils.isWin32())
		{
			writeStartup();
			writeProgramFiles();
		}
		else if (isTomcat)
		{
			// Colon-separated classpath, relative to the install directory, that replaces the
			// XX_CLASSPATH_XX placeholder in the lax templates.
			String classpath = "tomcat/lib/jasper.jar:tomcat/lib/servlet.jar:tomcat/lib/webserver.jar:tomcat/lib/xml-apis.jar"
					+ ":tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/IdooXoap.jar:tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/castor.jar"
					+ ":tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/tools.jar:tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/xerces.jar"
					+ ":tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/log4j.jar:tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/omserver.jar"
					+ ":tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/omint.jar:tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/quartz-1.5.0.jar"
					+ ":tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/lib/commons-logging.jar:lax.jar";
			
			// Normalises jreDir to the JRE root, for example "/opt/jre/bin/" becomes
			// "/opt/jre/bin" and then "/opt/jre", so that "bin/java" can be appended.
			String jreRootDir = jreDir;
			if(jreRootDir.endsWith("/"))
				jreRootDir = jreRootDir.substring(0,jreRootDir.length()-1);
			if(jreRootDir.endsWith("/bin"))
				jreRootDir = jreRootDir.substring(0,jreRootDir.length()-4);
			
			File javaExeFile = new File(jreRootDir, "bin/java");
			// Without a java executable no lax file is produced at all.
			if(!javaExeFile.exists())
			{
				Activator.log("Cannot find valid JVM " + javaExeFile.getName());
				return;
			}
			
			// The start and stop lax files are handled the same way. Each is produced from a
			// sibling file with "template" appended to its name.
			String[] laxFiles = new String[] {PreferencesModelConstants.kb_start_lax_file, 
								PreferencesModelConstants.kb_stop_lax_file};
			
			for(String laxFile : laxFiles)
			{
				try
				{
					// Path formed by dropping the ".lax" suffix, resolved against the working
					// directory rather than installDir.
					File laxShell = new File(laxFile.substring(0, laxFile.lastIndexOf(".lax")));
					if(laxShell.exists())
					{
						BufferedReader in  = new BufferedReader(new FileReader(new File(installDir, laxFile + "template")));
						BufferedWriter out = new BufferedWriter(new FileWriter(new File(installDir, laxFile)));
						in.close();
						out.close();
					}
					
					try (BufferedReader in  = new BufferedReader(new FileReader(new File(installDir, laxFile + "template")));
							BufferedWriter out = new BufferedWriter(new FileWriter(new File(installDir, laxFile))))
					{
						String line;
					
						// Each line is copied with the placeholders for classpath, install
						// directory and java executable substituted. replaceAll treats its
						// replacement as a regex replacement string, so a "$" or "\" in installDir
						// or the java path is interpreted rather than copied.
						while ((line = in.readLine()) != null)
						{
							if(line.indexOf("XX_CLASSPATH_XX") > -1)
							{
								line = line.replaceAll("XX_CLASSPATH_XX", classpath);					
							}
							if(line.indexOf("XX_INSTALLDIR_XX") > -1)
							{
								line = line.replaceAll("XX_INSTALLDIR_XX", installDir);					
							}
							if(line.indexOf("XX_JAVAEXE_XX") > -1)
							{						
								line = line.replaceAll("XX_JAVAEXE_XX", javaExeFile.getPath());
							}
						
							// Lines always end in "\n", whatever the platform.
							out.write(line + "\n");
						}
					}
				}
				catch(IOException e)
				{
					// An I/O error on either file stops processing of the remaining lax files.
					Activator.log("Exception reading from Lax file\n");
					return;
				}
			}
		}
	}
	public abstract void stopService();
	
	public void startService()
	{
		String serverStartText="";
		
		// On Unix, the service script under installDir and the start command are both made
		// executable before launch.
		if(Utils.isUnix())
		{
			String serviceScriptPath = installDir+"/"+getServiceName();
			Config.runLocalProcess("chmod ugo+x "+serviceScriptPath);
			Config.runLocalProcess("chmod ugo+x "+getServiceStartScript());					
		}
		
		serverStartText = getServiceStartScriptName();
		
		// Any command that mentions neither "perl" nor "net stop" is run through Perl. For
		// example, "bin/start.pl" becomes "perl bin/start.pl", while "net stop svc" is left
		// unchanged.
		if ((serverStartText.indexOf("perl") < 0)&&(serverStartText.indexOf("net stop")<0))
		{
			//add perl to start of command
			serverStartText = "perl "+serverStartText;
		}
		Config.runLocalProcess(serverStartText, false);	
	}
	
	/**
	 * Calls stop, then start, in sequence with no wait or check between the two.
	 */
	public void restartService()
	{
		stopService();
		startService();
	}
		
	/**
	 * Create start script for service and add to Startup
	 */
	protected void writeStartup()
	{
		if(!Utils.isWin32())
			return;
		
		String startup = "/Start Menu/Programs/Startup";
		
		// The shortcut route comes first. Batch files are used only if the generated Perl script
		// fails.
		if(writeShortcut(startup, "start"))
			return;
		
		// as a last ditch, try putting bat's into the users startup directory
		boolean wroteAllUsers = false;
		// The all-users Startup folder is tried first. The per-user folder is used only when the
		// all-users write did not succeed or the variable was empty.
		String allUsers = OMEnvironment.getEnvVar("ALLUSERSPROFILE");
		if (allUsers.length() > 0)
		{
			File allUsersStartup = new File(allUsers + "/Start Menu/Programs/Startup");
			try
			{
				writeBatch(allUsersStartup, "start");
				wroteAllUsers = true;
			}
			catch (IOException e)
			{
				Activator.log("Caught IOException while storing startup item " + allUsersStartup.getAbsolutePath());
			}
		}
		
		if (! wroteAllUsers)
		{
			String user = OMEnvironment.getEnvVar("USERPROFILE");
			if (user.length() > 0)
			{
				File userStartup = new File(user + "/Start Menu/Programs/Startup");
				try
				{
					writeBatch(userStartup, "start");
				}
				catch (IOException e)
				{
					Activator.log("Caught IOException while storing startup item " + userStartup.getAbsolutePath());
				}
			}
		}
	}

	protected void writeProgramFiles()
	{
		if(!Utils.isWin32())
			return;
		
		String allUsers = OMEnvironment.getEnvVar("ALLUSERSPROFILE");
		String user = OMEnvironment.getEnvVar("USERPROFILE");
		
		File allUsersProgramsDir = null;
		File userProgramsDir = null;
		// Only one folder is created: the all-users folder when ALLUSERSPROFILE is set, otherwise
		// the per-user folder.
		if(allUsers.length()>0)
		{
			allUsersProgramsDir = new File(allUsers + "/Start Menu/Programs/ElviLix 7");
			allUsersProgramsDir.mkdirs();
		}
		else if (user.length() > 0)
		{
			userProgramsDir = new File(user + "/Start Menu/Programs/ElviLix 7");
			userProgramsDir.mkdirs();
		}
		
		boolean wroteLink = true;
		
		String programsMenuDir = "/Start Menu/Programs/ElviLix 7";
		// The && short-circuits, so the stop shortcut is attempted only if the start shortcut
		// succeeded. Batch files are written only when either one fails.
		wroteLink = wroteLink && writeShortcut(programsMenuDir, "start");
		wroteLink = wroteLink && writeShortcut(programsMenuDir, "stop");
		
		if(wroteLink)
			return;
		
		boolean wroteAllUsers = false;
		if (allUsersProgramsDir != null)
		{
			try
			{
				// The start, stop and restart batch files go to the all-users folder. If any of
				// them fails, the per-user folder gets all three.
				writeBatch(allUsersProgramsDir, "start");
				writeBatch(allUsersProgramsDir, "stop");
				writeBatch(allUsersProgramsDir, "restart");
				wroteAllUsers = true;
			}
			catch (IOException e)
			{
				Activator.log("Caught IOException while storing startup item " + allUsersProgramsDir.getAbsolutePath());
			}
		}
		
		if (! wroteAllUsers)
		{
			if (userProgramsDir != null)
			{
				try
				{
					writeBatch(userProgramsDir, "start");
					writeBatch(userProgramsDir, "stop");
					writeBatch(userProgramsDir, "restart");
				}
				catch (IOException e)
				{
					Activator.log("Caught IOException while storing startup item " + userProgramsDir.getAbsolutePath());
				}
			}
		}
	}
	
	abstract String getServerType();
	
	/**
	 * Creates a Windows shortcut (.lnk) for the start or stop script
	 * by generating and running a perl script
	 * @param startupDir menu directory the shortcut goes into
	 * @param type "start" or "stop"
	 * @return true if the shortcut was written
	 */
	private boolean writeShortcut(String startupDir, String type)
	{
		boolean wroteShortCut = false;
		// Normalises the menu path to Windows form with a leading and trailing backslash, for
		// example "/Start Menu/Programs/Startup" becomes "\Start Menu\Programs\Startup\". ucType
		// turns "start" into "Start".
		String winStartupDir = startupDir.replaceAll("/", "\\\\");
		
		if(!winStartupDir.startsWith("\\"))
			winStartupDir = "\\" + winStartupDir;
		
		if(!winStartupDir.endsWith("\\"))
			winStartupDir = winStartupDir + "\\";
		
		String ucType = type.substring(0,1).toUpperCase()+type.substring(1);
		String winStartupDirNoTrailingSlash = winStartupDir.substring(0,winStartupDir.length()-1);
		
		String perlScript = "";
		
		perlScript += "use strict;\n";
		perlScript += "use warnings;\n";
		perlScript += "use Win32;\n";
		perlScript += "use Win32::Shortcut;\n";
		perlScript += "use File::Spec;\n\n";
		perlScript += "$| = 1;\n\n";
		perlScript += "#-- find the install directory\n";
		// The generated script points the shortcut at the Perl interpreter that runs it. The
		// service script is passed as the shortcut's arguments.
		perlScript += "my $full_path = File::Spec->rel2abs( $^X );\n";
		perlScript += "$full_path =~ s{/}{\\\\}g;\n\n";
		// installDir is placed inside a single-quoted Perl string, so a quote in the path would
		// end that string.
		perlScript += "my $install_dir = '";
		perlScript += installDir;
		perlScript += "';\n";
		perlScript += "my $link = Win32::Shortcut->new();\n";
		perlScript += "$link->{'Path'} = $full_path;\n";
		perlScript += "$link->{'ShortPath'} = Win32::GetShortPathName($full_path);\n";
		perlScript += "my $arg = '\"";
		String perlcmd = "";
		if(type.equals("start"))
			perlcmd += getServiceStartScript();
		else
			perlcmd += getServiceStopScript();
			
		// Strips everything up to the first space after the interpreter name, for example
		// "C:\Perl\bin\perl.exe run.pl" becomes " run.pl". indexOf > 0 means a command that starts
		// with "perl" at index 0 is left whole.
		if(perlcmd.indexOf("perl.exe") > 0)
		{
			perlcmd = perlcmd.substring(perlcmd.indexOf("perl.exe"));
			perlcmd = perlcmd.substring(perlcmd.indexOf(" "));
		}
		else if(perlcmd.indexOf("perl") > 0)
		{
			perlcmd = perlcmd.substring(perlcmd.indexOf("perl"));
			perlcmd = perlcmd.substring(perlcmd.indexOf(" "));
		}
		// When wperl.exe is used, a quoted "perl " token, which is seven characters, is also cut
		// out of the remaining arguments.
		if(perlcmd.indexOf("\"perl \"") > 0 && perlcmd.indexOf("wperl.exe") > 0)
		{
			String newcmd = perlcmd.substring(0, perlcmd.indexOf("\"perl \""));
			perlcmd = newcmd + perlcmd.substring(perlcmd.indexOf("\"perl \"")+7);
		}
		
		perlScript += perlcmd;
		perlScript += "\"';\n";
		// The generated Perl removes any "perl " still left in the argument string, so the
		// interpreter is not passed to itself.
		perlScript += "$arg =~ s/perl //g;\n";
		perlScript += "$link->{'Arguments'} = $arg;\n";
		perlScript += "$link->{'WorkingDirectory'} = $install_dir;\n";
		perlScript += "$link->{'Description'} = '" + ucType + " " + getServerType() + " Server';\n";
		perlScript += "$link->{'ShowCmd'} = SW_SHOWMINNOACTIVE;\n";
		
		// The icon comes from an executable one level above installDir. The first file is used
		// when it exists, otherwise the second.
		if(new File(installDir,"../mojo.exe").exists())
		{	
			perlScript += "my $ico_file = File::Spec->rel2abs( \"$install_dir\\\\..\\\\mojo.exe\");\n";
			perlScript += "$link->{'IconLocation'} = $ico_file;\n";
		}
		else
		{
			perlScript += "my $ico_file = File::Spec->rel2abs( \"$install_dir\\\\..\\\\dds.exe\");\n";
			perlScript += "$link->{'IconLocation'} = $ico_file;\n";
		}
		perlScript += "my $link_path = '"+winStartupDir+ucType+" " + getServerType() +" Server.lnk';\n";
		// The generated script creates the menu folder under ALLUSERSPROFILE, or under USERPROFILE
		// if that fails, then saves the link in the same order. It exits with 1 only when both
		// saves fail.
		perlScript += "my $mrc = mkdir $ENV{'ALLUSERSPROFILE'} . '" + winStartupDirNoTrailingSlash + "';\n";
		perlScript += "mkdir $ENV{'USERPROFILE'} . '" + winStartupDirNoTrailingSlash + "' if ($mrc != 1);\n";
		perlScript += "if ( ! $link->Save( $ENV{'ALLUSERSPROFILE'} . $link_path))\n";
		perlScript += "{\n if ( ! $link->Save( $ENV{'USERPROFILE'} . $link_path) )\n";
		perlScript += " {\n  exit 1;\n }\n}";
		perlScript += "$link->Close();\nprint `ie4uinit -ClearIconCache`;\n\n";
			
		File temp = null;
		
		try
		{
			// The script goes to a temporary file that is deleted after the run. If the file
			// cannot be written, false is returned and no process is started.
			temp = File.createTempFile("omPerl_shortcut_", ".pl");
				
			BufferedWriter out = new BufferedWriter(new FileWriter(temp));	
				
			out.write(perlScript);
			out.close();
		}
		catch(IOException e)
		{
			return wroteShortCut;
		}
		
		// Runs the script with perl.exe found through cmd. Only a zero exit code counts as
		// success.
		String[] cmd = { "cmd","/C","perl.exe",temp.getAbsolutePath(), };
		
		Activator.log("Setting up shortcuts by running "+temp.getAbsolutePath());
		
		Runtime rt = Runtime.getRuntime();
		
		try
		{
			Process proc = rt.exec(cmd);
			int rc = proc.waitFor();
			if (rc == 0)
				wroteShortCut = true;
		}
		catch (IOException e)
		{
			Activator.log("Caught IOException while creating Windows shortcuts.", IStatus.WARNING, e);
		}
		catch (InterruptedException e)
		{ /* ignored, the shortcut is reported as not written */ }
		temp.delete();
		
		return wroteShortCut;
	}
	
	/**
	 * Writes a batch file named type + flavor, for example "startkb.bat", or "restartrbs.bat" when
	 * this is an RBSConfig. The file runs the matching Perl command or commands and then exits.
	 */
	private void writeBatch(File startupDir, String type)
		throws IOException
	{
		String flavor = "";
		
		if(this instanceof RBSConfig)
			flavor = "rbs.bat";
		else
			flavor = "kb.bat";
		
		File startupFile = new File(startupDir.getAbsolutePath(), type + flavor);
		startupFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(startupFile.getCanonicalPath());
		OutputStreamWriter outOsw = new OutputStreamWriter(out);
		PrintWriter pw = new PrintWriter(new BufferedWriter(outOsw), true);
				
		// A type other than start, stop or restart produces a file containing only "exit".
		if(type.equals("start"))
			pw.println("perl " + getServiceStartScript());
		else if (type.equals("stop"))
			pw.println("perl " + getServiceStopScript());
		else if(type.equals("restart"))
		{
			pw.println("perl " + getServiceStopScript());
			pw.println("perl " + getServiceStartScript());
		}
		pw.println("exit");
		
		out.close();
		outOsw.close();
		pw.close();
	}

	abstract String getHomeDir();
	abstract String getServiceFile();
	
	/**
	 * Convenience form that logs to the home directory and leaves the Jetty values empty.
	 */
	protected void writeJNTFile(String jntExe, String addnParams, String classpath, String startClass,
			String stopClass)
	{
		writeJNTFile(jntExe, addnParams, classpath, startClass, stopClass,
				getHomeDir(), "", "", "");
	}

	protected void writeJNTFile(String jntExe, String addnParams, String classpath, String startClass,
			String stopClass, String logDir,
			String jettyClasspath, String jettyStartClass, String jettyLogDir)
	{
		if(!Utils.isWin32())
			return;
		
		// Sized to the largest possible command: 7 fixed leading entries, 1 optional addnParams
		// entry and 16 trailing entries make 24.
		String[] cmd = new String[24];
		File jntExeFile = new File(getInstallDir(), jntExe);
		jntExe = jntExe.replaceAll("/", "\\\\");
		String homeDir = getHomeDir();
		// The log directory is created here because the service writes stdout.log and stderr.log
		// into it.
		new File(logDir).mkdirs();
		String stdoutLog = logDir + "/stdout.log";
		String stderrLog = logDir + "/stderr.log";
		
		stdoutLog = stdoutLog.replaceAll("/", "\\\\");
		stderrLog = stderrLog.replaceAll("/", "\\\\");
					
		int i = 0;
		cmd[i++] = "\"" + jntExeFile.getAbsolutePath() + "\"";
		cmd[i++] = "-install";
		cmd[i++] = getServiceName();
		cmd[i++] = "-interactive";
		cmd[i++] = jreDir;
		cmd[i++] = "-Xms128m";
		cmd[i++] = "-Xmx512m";
		if(addnParams != null && !addnParams.equals(""))
			cmd[i++] = addnParams;
		cmd[i++] = "-Djava.class.path=" + classpath;		
		cmd[i++] = "-start";
		cmd[i++] = startClass;
		cmd[i++] = "-params";
		cmd[i++] = "-home";
		cmd[i++] = homeDir;
		cmd[i++] = "-stop";
		cmd[i++] = stopClass;
		cmd[i++] = "-params";
		cmd[i++] = "-stop";
		cmd[i++] = "-home";
		cmd[i++] = homeDir;
		cmd[i++] = "-out";
		cmd[i++] = stdoutLog;
		cmd[i++] = "-err";
		cmd[i++] = stderrLog;
				
		String cmd_line = "";
		
		// Joins only the filled entries. Any entry containing a space is quoted, for example a
		// home of "C:\My App" becomes "\"C:\My App\"".
		for(int j=0;j<i;j++)
			if(cmd[j].indexOf(' ') > -1)
				cmd_line += " \"" + cmd[j] + "\"";
			else
				cmd_line += " " + cmd[j];
		
		
		// The Jetty variant has 7 leading entries, 1 optional entry and 10 more, 18 in all. It has
		// no stop class and logs to jettyLogDir. It is written to the file only as a REM comment,
		// so the batch never runs it.
		cmd = new String[18];
		jntExe = jntExe.replaceAll("/", "\\\\");
		homeDir = getHomeDir();
		new File(logDir).mkdirs();
		stdoutLog = jettyLogDir + "/stdout.log";
		stderrLog = jettyLogDir + "/stderr.log";
		
		stdoutLog = stdoutLog.replaceAll("/", "\\\\");
		stderrLog = stderrLog.replaceAll("/", "\\\\");					
		
		i = 0;
		cmd[i++] = "\"" + jntExeFile.getAbsolutePath() + "\"";
		cmd[i++] = "-install";
		cmd[i++] = getServiceName();
		cmd[i++] = "-interactive";
		cmd[i++] = jreDir;
		cmd[i++] = "-Xms128m";
		cmd[i++] = "-Xmx512m";
		if(addnParams != null && !addnParams.equals(""))
			cmd[i++] = addnParams;
		cmd[i++] = "-Djava.class.path=" + jettyClasspath;		
		cmd[i++] = "-start";
		cmd[i++] = startClass;
		cmd[i++] = "-params";
		cmd[i++] = "-home";
		cmd[i++] = homeDir;
		cmd[i++] = "-out";
		cmd[i++] = stdoutLog;
		cmd[i++] = "-err";
		cmd[i++] = stderrLog;
				
		String jetty_cmd_line = "";
		
		for(int j=0;j<i;j++)
			if(cmd[j].indexOf(' ') > -1)
				jetty_cmd_line += " \"" + cmd[j] + "\"";
			else
				jetty_cmd_line += " " + cmd[j];

		// The command file lives in installDir, under the name supplied by the subclass, and is
		// overwritten on each call.
		String cmdFile = new File(installDir, getServiceFile()).getAbsolutePath();
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(cmdFile);
			OutputStreamWriter outOsw = new OutputStreamWriter(out);
			PrintWriter pw = new PrintWriter(new BufferedWriter(outOsw), true);
					
			pw.println("REM Run this file as a batch script to install a Win32 service. You will need to set the JRE directory");
			pw.println("REM so that the file <jreDir>\\bin\\client\\jvm.dll or <jreDir>\\bin\\hotspot\\jvm.dll exist\n" );
			
			// The batch first uninstalls any existing service with the same name, then installs it
			// with the command line built above.
			pw.println("\"" + jntExeFile.getAbsolutePath() + "\"" + " -uninstall \"" + serviceName + "\" ");
			pw.println(cmd_line);
			
			pw.println("REM " + jetty_cmd_line);
			
			pw.println("\nREM move the startup scripts to a backup");
			pw.println("REM this will force the service to be the only Server running");
			
			String startscript = getServiceStartScript();
			String stopscript = getServiceStopScript();
			
			// Only the first "perl " is dropped from each script name. The remaining text is
			// renamed with a .bak suffix, which leaves the service as the only way to start the
			// server.
			startscript = startscript.replace("perl ","");
			stopscript = stopscript.replace("perl ","");
			
			pw.println( "move \"" + startscript + "\" \"" + startscript + ".bak\"");
			pw.println( "move \"" + stopscript + "\" \"" + stopscript + ".bak\"");
			
			pw.println("\nREM remmove the startup links");
			// Deletes the all-users shortcuts that writeShortcut creates, named from
			// getServerType, so the service replaces them.
			pw.println("del \"%ALLUSERSPROFILE%\\Start Menu\\Programs\\Startup\\Start "+getServerType()+" Server.lnk\" ");
			pw.println("del \"%ALLUSERSPROFILE%\\Start Menu\\Programs\\ElviLix 7\\Start "+getServerType()+" Server.lnk\" ");
			pw.println("del \"%ALLUSERSPROFILE%\\Start Menu\\Programs\\ElviLix 7\\Stop "+getServerType()+" Server.lnk\" ");
			
			out.close();
			outOsw.close();
			pw.close();
		}
		catch (IOException e)
		{
			Activator.log("Caught IOException while storing JNT command file: " + cmdFile);
		}

	}

}
