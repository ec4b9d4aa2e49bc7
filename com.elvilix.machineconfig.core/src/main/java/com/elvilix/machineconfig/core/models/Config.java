package com.elvilix.machineconfig.core.models;

import com.elvilix.machineconfig.core.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;

/**
 * Static helpers shared by the config models and the UI: checks of user input, discovery of the
 * JREs and JDKs on this machine, and running local commands.
 */
public final class Config
{
	private Config()
	{
	}
	
	/**
	 * Runs the command, waits for it to end and returns everything it printed, stderr included
	 * (java -fullversion prints on stderr). Lines end with "\n". Never null: a command that
	 * cannot be started is logged and gives "".
	 */
	public static String runLocalProcess(String[] cmd)
	{
		StringBuilder output = new StringBuilder();
		
		try
		{
			ProcessBuilder pb = new ProcessBuilder(cmd);
			// One stream for both, so neither pipe can fill up while the other is read.
			pb.redirectErrorStream(true);
			Process proc = pb.start();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			while((line = in.readLine()) != null)
			{
				output.append(line).append("\n");
			}
			in.close();
			
			// The exit code is not checked; a command that starts but fails still returns whatever
			// it printed.
			proc.waitFor();
		}
		catch(IOException e)
		{
			Activator.log(PreferencesModelConstants.run_system_cmd_error + " " + String.join(" ", cmd),
					IStatus.WARNING, e);
		}
		catch(InterruptedException e)
		{ /* ignored, the output read so far is returned */ }
		
		return output.toString();
	}
	
	/**
	 * Runs a command line such as "chmod ugo+x <file>" and waits for it to end.
	 */
	public static void runLocalProcess(String cmdLine)
	{
		runLocalProcess(cmdLine, true);
	}
	
	/**
	 * Runs a command line, e.g. the start or stop command of a server. Arguments are separated by
	 * white space; text in double quotes is one argument, so paths with spaces can be quoted. The
	 * output is discarded. With wait false the call returns as soon as the process is started
	 * (a server start), with wait true it returns when the process has ended (a server stop).
	 */
	public static void runLocalProcess(String cmdLine, boolean wait)
	{
		ArrayList<String> cmd = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean inQuotes = false;
		// Set by a pair of quotes too, so "" on the line gives an empty argument.
		boolean hasArg = false;
		
		// Quotes only group and are never kept, so "C:\Program Files\om\start.bat" -p 1 gives
		// three arguments, a"b c"d gives the one argument "ab cd", and an unclosed quote runs to
		// the end of the line.
		for(char c : cmdLine.toCharArray())
		{
			if(c == '"')
			{
				inQuotes = !inQuotes;
				hasArg = true;
			}
			else if(Character.isWhitespace(c) && !inQuotes)
			{
				// Runs of white space outside quotes give no empty arguments.
				if(hasArg)
				{
					cmd.add(arg.toString());
					arg.setLength(0);
					hasArg = false;
				}
			}
			else
			{
				arg.append(c);
				hasArg = true;
			}
		}
		if(hasArg)
			cmd.add(arg.toString());
		
		try
		{
			// cmdLine must hold at least one argument; with an empty list start throws
			// IndexOutOfBoundsException, which is not caught here.
			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Nothing reads the output, so it goes nowhere; a full pipe can then never block a
			// server that keeps running after this call returns.
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			Process proc = pb.start();
			
			if(wait)
				proc.waitFor();
		}
		catch(IOException e)
		{
			Activator.log(PreferencesModelConstants.run_system_cmd_error + " " + cmdLine, IStatus.WARNING, e);
		}
		catch(InterruptedException e)
		{ /* ignored, the process keeps running */ }
	}
	
	/**
	 * Host name or IPv4 address syntax: dot separated labels of letters, digits and inner hyphens.
	 * An empty name is valid, because the RBS kbHost and hostAlias start out empty and the host
	 * alias is optional.
	 */
	public static boolean isHostValid(String hostName)
	{
		if(hostName.length() == 0)
			return true;
		
		// Each label is 1 to 63 characters with no leading or trailing hyphen, so "-a.b" and "a."
		// fail; 253 is the longest full name accepted.
		return hostName.length() <= 253
				&& hostName.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
	}
	
	/**
	 * A port is given as text: digits only, 1 to 65535.
	 */
	public static boolean isPortValid(String port)
	{
		// Capping at five digits keeps parseInt from overflowing; "0" and "70000" then fail the
		// range, and "08080" passes as 8080.
		if(!port.matches("[0-9]{1,5}"))
			return false;
		
		int portNo = Integer.parseInt(port);
		return portNo >= 1 && portNo <= 65535;
	}
	
	/**
	 * E-mail address syntax: local part, "@" and a domain with at least one dot.
	 */
	public static boolean isEmailValid(String email)
	{
		// "user@host" fails because the domain has no dot.
		return email.matches("[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+");
	}
	
	/**
	 * True for a non-empty absolute path of an existing directory.
	 */
	public static boolean isAbsDirValid(String path)
	{
		if(path.length() == 0)
			return false;
		
		File dir = new File(path);
		return dir.isAbsolute() && dir.isDirectory();
	}
	
	/**
	 * URL syntax with a scheme and a host, e.g. http://host:8080/auth.
	 */
	public static boolean isURLValid(String url)
	{
		try
		{
			URI uri = new URI(url);
			return uri.getScheme() != null && uri.getHost() != null;
		}
		catch(URISyntaxException e)
		{
			return false;
		}
	}
	
	/**
	 * An ldap:// or ldaps:// URL with a host, e.g. ldap://host:389/dc=example,dc=com.
	 */
	public static boolean isLDAPURLValid(String ldapURL)
	{
		String lowerURL = ldapURL.toLowerCase();
		if(!lowerURL.startsWith("ldap://") && !lowerURL.startsWith("ldaps://"))
			return false;
		
		return isURLValid(ldapURL);
	}
	
	/**
	 * Home directories of the JREs and JDKs on this machine. The first entry is the JVM this
	 * program runs in, so the array is never empty; the JVMs under /usr/lib/jvm with a bin/java
	 * follow, each JVM once even when it is reachable through several links.
	 */
	public static String[] getJres()
	{
		ArrayList<String> jres = new ArrayList<String>();
		ArrayList<String> canonicalJres = new ArrayList<String>();
		
		String javaHome = System.getProperty("java.home");
		jres.add(javaHome);
		try
		{
			canonicalJres.add(new File(javaHome).getCanonicalPath());
		}
		catch(IOException e)
		{
			canonicalJres.add(javaHome);
		}
		
		// The usual place of the installed JVMs on Linux; listFiles gives null where it is missing.
		File[] jvms = new File("/usr/lib/jvm").listFiles();
		if(jvms != null)
		{
			// Sorted by path so the list order does not depend on the file system.
			Arrays.sort(jvms);
			for(File jvm : jvms)
			{
				if(!new File(jvm, "bin/java").exists())
					continue;
				
				try
				{
					String jvmPath = jvm.getCanonicalPath();
					// Comparing canonical paths lists each JVM once even when several entries link
					// to it; an entry resolving to the running JVM is skipped, since that JVM was
					// added first.
					if(!canonicalJres.contains(jvmPath))
					{
						canonicalJres.add(jvmPath);
						jres.add(jvmPath);
					}
				}
				catch(IOException e)
				{
					Activator.log("Cannot resolve JVM directory " + jvm.getPath() + ": " + e.getMessage());
				}
			}
		}
		
		return jres.toArray(new String[jres.size()]);
	}
	
	/**
	 * Runs "java -version" of the JRE in javaHome and returns the line naming its version, e.g.
	 * openjdk version "17.0.15" 2025-04-15. Returns "" when there is no java under javaHome or it
	 * does not run. A trailing "/bin" on javaHome is allowed.
	 */
	public static String testJre(String javaHome)
	{
		// A trailing separator and then a trailing bin are removed, as in
		// ServiceConfig.configureService, so "/opt/jre/bin/" is tested as "/opt/jre".
		String jreRootDir = javaHome;
		if(jreRootDir.endsWith("/") || jreRootDir.endsWith("\\"))
			jreRootDir = jreRootDir.substring(0, jreRootDir.length()-1);
		// Only one trailing separator is removed, so "/opt/jre//" stays "/opt/jre/"; "/bin" strips
		// to "" and returns "" below.
		if(jreRootDir.endsWith("/bin") || jreRootDir.endsWith("\\bin"))
			jreRootDir = jreRootDir.substring(0, jreRootDir.length()-4);
		
		// new File("", "bin/java") would be /bin/java, so an empty directory is no JRE.
		if(jreRootDir.length() == 0)
			return "";
		
		File javaExeFile = new File(jreRootDir, "bin/java");
		if(!javaExeFile.exists())
			javaExeFile = new File(jreRootDir, "bin/java.exe");
		if(!javaExeFile.exists())
			return "";
		
		String javaOutput = runLocalProcess(new String[] { javaExeFile.getPath(), "-version" });
		StringTokenizer st = new StringTokenizer(javaOutput, "\n");
		while(st.hasMoreTokens())
		{
			String line = st.nextToken();
			if(line.indexOf(" version ") > -1)
				return line.trim();
		}
		
		return "";
	}
	
	/**
	 * True when javaHome is a JDK, that is it has bin/javac (bin/javac.exe on Windows).
	 */
	public static boolean isValidJDK(String javaHome)
	{
		// An empty javaHome would test /bin/javac.
		if(javaHome.length() == 0)
			return false;
		
		// Both names are tried on every platform, so either layout is accepted anywhere.
		return new File(javaHome, "bin/javac").exists() || new File(javaHome, "bin/javac.exe").exists();
	}
	
	/**
	 * A JDK home for JAVA_HOME: the JAVA_HOME environment variable when it names a JDK, else the
	 * first JDK of getJres (which starts with the running JVM). "" when none is found.
	 */
	public static String findJDKDir()
	{
		String javaHome = System.getenv("JAVA_HOME");
		// The process environment's JAVA_HOME is tried before any JVM found on disk.
		if(javaHome != null && isValidJDK(javaHome))
			return javaHome;
		
		for(String jre : getJres())
		{
			if(isValidJDK(jre))
				return jre;
		}
		
		return "";
	}
}
