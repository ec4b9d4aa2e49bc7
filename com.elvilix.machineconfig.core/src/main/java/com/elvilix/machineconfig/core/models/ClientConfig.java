package com.elvilix.machineconfig.core.models;

import com.elvilix.core.Activator;
import com.elvilix.core.Utils;
import com.elvilix.integration.OMEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

// Client environments - ELVILIX_HOME = installation location of the client perl - perl directory PERLLIB = path to Elvilix.pm JAVA_HOME =
// installation of JDK ELVILIX_SERVER = http address of the sms server REFDIR = referenced directory
public class ClientConfig {
    /**
     * Replaced only when setInstallDir gets a non-empty directory that passes isValidInstallDir,
     * so after construction it may still hold an omRoot that failed that check.
     */
    private String installDir;
    /**
     * Holds every allowed key, with a null value when the variable is unset; a key present here
     * hides the OMEnvironment value in getEnvVariable.
     */
    private HashMap envMap = new HashMap();
    private String perl = null;
    private String java = null;
    /**
     * Set by every setEnvVariable call and cleared only by writeEnvs or setDirty(false).
     */
    private boolean isDirty = false;
    private String unixShellScript = null;

    /**
     * installDir is assigned before setInstallDir so it keeps omRoot even when setInstallDir
     * returns early on an empty or invalid directory.
     */
    public ClientConfig(String omRoot) {
        super();
        this.installDir = omRoot;
        setInstallDir(omRoot);
    }

    public String getInstallDir() {
        return installDir;
    }

    // sets the installDir, elvilix home and other macros if they are empty
    public void setInstallDir(String newInstallDir) {
        // the client environment map must be read first so the
        // empty checks below see the current environment
        readEnvMap();
        // readEnvMap has already run, so an empty or invalid directory still refreshes the map
        // from OMEnvironment.
        if (newInstallDir == null || newInstallDir.length() <= 0) {
            return;
        }
        if (!isValidInstallDir(newInstallDir)) {
            return;
        }
        installDir = newInstallDir;
        // if the environment values are not set then
        // make them match the install dir
        if (getElvilixHome().length() == 0) {
            setElvilixHome(newInstallDir);
        }
        // Only the empty values are filled, so a user setting for ELVILIX_HOME, PERLLIB or REFDIR
        // is kept; each fill marks the config dirty.
        String perlLibDir = new File(newInstallDir, "perl/lib").getPath();
        if (getPerllib().length() == 0) {
            setPerllib(perlLibDir);
        }
        String refDir = new File(newInstallDir, "examples/ref").getPath();
        // getRefdir never returns null, so only the empty-string test can succeed.
        if (getRefdir() == null || getRefdir().equals("")) {
            setRefdir(refDir);
        }
    }

    public String getElvilixHome() {
        String home = getEnvVariable("ELVILIX_HOME");
        if (home == null) {
            home = "";
        }
        return home;
    }

    public void setElvilixHome(String home) {
        setEnvVariable("ELVILIX_HOME", home);
    }

    public boolean isElvilixHomeValid() {
        return isElvilixHomeValid(getElvilixHome());
    }

    public boolean isElvilixHomeValid(String home) {
        return isValidInstallDir(home);
    }

    public String getElvilixServer() {
        String server = getEnvVariable("ELVILIX_SERVER");
        if (server == null) {
            server = "";
        }
        return server;
    }

    // sets the elvilix server environment and send kill signal to
    // any old omsubmit process
    public void setElvilixServer(String server) {
        // Read before the set so the comparison sees the previous address; omsubmit is stopped
        // only when the value actually changes.
        String oldOm = getElvilixServer();
        setEnvVariable("ELVILIX_SERVER", server);
        if (!oldOm.equals(server)) {
            stopOmsubmit();
        }
    }

    // checks that the server address is an http address with a host
    // and ends in /elvilix
    public boolean isElvilixServerValid(String omServer) {
        if (!omServer.startsWith("http://")) {
            return false;
        }
        if (!omServer.endsWith("/elvilix")) {
            return false;
        }
        if (omServer.indexOf("http://:") == 0) {
            return false;
        }
        return true;
    }

    public boolean isElvilixServerValid() {
        return isElvilixServerValid(getElvilixServer());
    }

    public String getPerlVersion(boolean forceget) {
        if (forceget) {
            perl = null;
        }
        return getPerlVersion();
    }

    /**
     * The result is cached in perl, including an empty string when no version line is found; pass
     * true to getPerlVersion(boolean) to run perl again.
     */
    public String getPerlVersion() {
        if (perl != null) {
            return perl;
        }
        String perlOutput = "";
        if (Utils.isUnix()) {
            // On Unix the environment script, when there is one, is sourced in the same shell
            // first, so perl is found on the configured PATH.
            String[] cmd = new String[] {
                    "sh",
                    "-c",
                    "[ -f \"$0\" ] && . \"$0\"; perl -v",
                    getUnixShellScript() };
            perlOutput = Config.runLocalProcess(cmd);
        } else {
            String[] cmd = new String[] {
                    "perl",
                    "-v" };
            perlOutput = Config.runLocalProcess(cmd);
        }
        String perlVersion = "";
        StringTokenizer st = new StringTokenizer(perlOutput, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (line.startsWith(PreferencesModelConstants.perl_version_line) || line.startsWith("This is perl")) {
                if (line.contains("(v")) {
                    // This is perl, v5.12.3 (10 January 2011) built for i386-cygwin_nt-6.1-wow64
                    StringTokenizer parenTokens = new StringTokenizer(line, "()");
                    // For "This is perl, v5.12.3 (...)" the first token is the text before "(",
                    // the second is "v5.12.3", and substring(1) drops the "v" to give "5.12.3".
                    parenTokens.nextToken();
                    perlVersion = parenTokens.nextToken();
                    perlVersion = perlVersion.substring(1);
                } else {
                    // This is perl, version 5.10.0 RC2 built for MSWin32-x86-multi-thread
                    perlVersion = line.substring(PreferencesModelConstants.perl_version_line.length(), PreferencesModelConstants.perl_version_line.length() + 5);
                }
                break;
            }
        }
        perl = perlVersion;
        return perl;
    }

    public boolean isPerlVersionValid(String perlVer) {
        // Matching is by prefix, so "5.10.1" is accepted through "5.10.".
        ArrayList<String> PerlVersions = new ArrayList<String>(
                Arrays.asList("5.8.", "5.10.", "5.12.", "5.14.", "5.16.", "5.18.", "5.20.", "5.22.", "5.24.", "5.20.",
                        "5.22.", "5.24.", "5.26.", "5.28.", "5.30.", "5.32.", "5.34.", "5.36.", "5.38.", "5.40."));
        Iterator i = PerlVersions.iterator();
        while (i.hasNext()) {
            if (perlVer.indexOf((String) i.next()) == 0) return true;
        }
        if (perlVer.indexOf("5.6.") == 0) {
            // test for 1 or greater
            String subSubRelease = perlVer.substring(4);
            if (Integer.valueOf(subSubRelease) >= 1) return true;
        }
        return false;
    }

    public String getPerllib() {
        // PERL5LIB is used only when PERLLIB is unset or empty; the setter writes PERLLIB only.
        String pLib = getEnvVariable("PERLLIB");
        if (pLib == null || pLib.length() == 0) {
            pLib = getEnvVariable("PERL5LIB");
            if (pLib == null || pLib.length() == 0) {
                pLib = "";
            }
        }
        return pLib;
    }

    public void setPerllib(String perllib) {
        setEnvVariable("PERLLIB", perllib);
    }

    // looks in all of the perl libraries for an Elvilix.pm file
    // if one exists, the perl library path is assumed to be valid
    public boolean isPerllibValid(String perllibs) {
        boolean isValid = false;
        String separator = ":";
        if (Utils.isWin32()) {
            separator = ";";
        }
        // The separator follows the platform path-list rule, so "a:b" on Unix tests a/Elvilix.pm,
        // then b/Elvilix.pm. An empty string tests "/Elvilix.pm".
        String[] perllibTokens = perllibs.split(separator);
        for (int i = 0; i < perllibTokens.length; i++) {
            // if the Elvilix.pm file is found in a certain path
            // return true
            if (new File(perllibTokens[i] + "/Elvilix.pm").canRead()) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    public boolean isPerllibValid() {
        return isPerllibValid(getPerllib());
    }

    public String getJavaHome() {
        String home = getEnvVariable("JAVA_HOME");
        if (home == null) {
            home = "";
        }
        return home;
    }

    public void setJavaHome(String home) {
        setEnvVariable("JAVA_HOME", home);
    }

    public boolean isJavaHomeValid() {
        return isJavaHomeValid(getJavaHome());
    }

    // detects if the home dir given is a valid java home JDK install location
    public boolean isJavaHomeValid(String javaHome) {
        // when not defined, do nothing
        if (javaHome == null || javaHome.length() == 0) {
            return true;
        }
        // an empty result means no JRE was found at this location
        if (Config.testJre(javaHome).length() == 0) {
            return false;
        }
        if (!Config.isValidJDK(javaHome)) {
            return false;
        }
        return true;
    }

    public String getJavaVersion(boolean forceget) {
        if (forceget) {
            java = null;
        }
        return getJavaVersion();
    }

    /**
     * Cached like getPerlVersion; the text between the configured prefix and the last double quote
     * becomes the version.
     */
    public String getJavaVersion() {
        if (java != null) {
            return java;
        }
        String javaOutput = "";
        if (Utils.isUnix()) {
            String[] cmd = new String[] {
                    "sh",
                    "-c",
                    "[ -f \"$0\" ] && . \"$0\"; java -fullversion",
                    getUnixShellScript() };
            javaOutput = Config.runLocalProcess(cmd);
        } else {
            String[] cmd = new String[] {
                    "java",
                    "-fullversion" };
            javaOutput = Config.runLocalProcess(cmd);
        }
        String javaVersion = "";
        StringTokenizer st = new StringTokenizer(javaOutput, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (line.startsWith(PreferencesModelConstants.java_version_line)) {
                int endQuot = line.lastIndexOf('"');
                // If the line has no closing quote, or the only quote comes before the end of the
                // prefix, substring throws.
                javaVersion = line.substring(PreferencesModelConstants.java_version_line.length(), endQuot);
                break;
            }
        }
        java = javaVersion;
        return java;
    }

    public String getLibraryPath() {
        if (Utils.isWin32()) {
            return "";
        }
        // Each platform maps to its own library-path variable; on any other Unix OS both getter
        // and setter do nothing and the getter returns "".
        if (Utils.getOS().equals(Utils.OS_LINUX) || Utils.getOS().equals(Utils.OS_SUN)) {
            return getEnvVariable("LD_LIBRARY_PATH");
        } else if (Utils.getOS().equals(Utils.OS_HP)) {
            return getEnvVariable("SHLIB_PATH");
        } else if (Utils.getOS().equals(Utils.OS_AIX)) {
            return getEnvVariable("LIBPATH");
        } else if (Utils.getOS().equals(Utils.OS_MACOSX)) {
            return getEnvVariable("DYLD_LIBRARY_PATH");
        }
        return "";
    }

    public void setLibraryPath(String libPath) {
        if (Utils.isWin32()) {
            return;
        }
        if (Utils.getOS().equals(Utils.OS_LINUX) || Utils.getOS().equals(Utils.OS_SUN)) {
            setEnvVariable("LD_LIBRARY_PATH", libPath);
        } else if (Utils.getOS().equals(Utils.OS_HP)) {
            setEnvVariable("SHLIB_PATH", libPath);
        } else if (Utils.getOS().equals(Utils.OS_AIX)) {
            setEnvVariable("LIBPATH", libPath);
        } else if (Utils.getOS().equals(Utils.OS_MACOSX)) {
            setEnvVariable("DYLD_LIBRARY_PATH", libPath);
        }
    }

    public boolean isLibraryPathValid() {
        return isLibraryPathValid(getLibraryPath());
    }

    public boolean isLibraryPathValid(String libPath) {
        // currently nothing to do here
        return true;
    }

    // returns the value from the client environment map when present,
    // otherwise the value stored in OMEnvironment; never null
    private String getEnvVariable(String envVar) {
        String eVal = "";
        // envMap may hold a key with a null value (the variable is unset); it reads as "".
        if (envMap.containsKey(envVar)) {
            eVal = (String) envMap.get(envVar);
        } else {
            eVal = OMEnvironment.getOMProperty(envVar);
        }
        if (eVal == null) {
            eVal = "";
        }
        return eVal;
    }

    public void setEnvVariable(String envName, String envValue) {
        // meant to be used with writeEnvs
        setDirty();
        envMap.put(envName, envValue);
    }

    public void setJava(String newJava) {
        java = newJava;
    }

    public void setPerl(String newPerl) {
        perl = newPerl;
    }

    public String getRefdir() {
        String refdir = getEnvVariable("REFDIR");
        if (refdir == null) {
            refdir = "";
        }
        return refdir;
    }

    public void setRefdir(String newDir) {
        String refdir = "";
        // make sure the ref dir path is all in the right slash direction
        if (Utils.isUnix()) refdir = newDir.replaceAll("\\\\", "/");
        else
            refdir = newDir.replaceAll("/", "\\\\");
        setEnvVariable("REFDIR", refdir);
    }

    public String getUnixShellScript() {
        // A path inside installDir is returned without being cached, so the writability test runs
        // on every call; only the user.home fallback is cached.
        if (unixShellScript == null) {
            // see if the file exists in the install directory
            File shellScript = new File(installDir, ClientConfigConstants.clientUnixShellScript);
            String shellScriptPath = shellScript.getPath();
            if (shellScript.exists() && shellScript.canWrite()) {
                return shellScriptPath;
            }
            // if the install directory is not writable, then revert to using
            // the User.home directory
            if (!shellScript.exists()) {
                // make sure the client can actually write the file
                boolean canCreateFile = false;
                try {
                    // The probe file is created and deleted at once to prove the install directory
                    // is writable without leaving the script behind.
                    canCreateFile = shellScript.createNewFile();
                } catch (IOException e) {
                    // not an issue here
                }
                if (canCreateFile) {
                    shellScript.delete();
                    return shellScriptPath;
                }
            }
            // making it this far means the user cannot write
            // to the install directory
            // so the shellScript must be placed in the Users directory
            try {
                shellScript = new File(System.getProperty("user.home"), ClientConfigConstants.clientUnixShellScript);
                shellScriptPath = shellScript.getCanonicalPath();
                unixShellScript = shellScriptPath;
            } catch (IOException e) {
                Activator.log("Unable to find Unix Shell Script: " + e.getMessage());
                unixShellScript = "";
            }
        }
        return unixShellScript;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public void setDirty() {
        setDirty(true);
    }

    // calls writeEnvs( false ) for user as default
    public void writeEnvs() {
        writeEnvs(false);
    }

    // when writeEnvs is given true, the properties are also stored in the install bin directory
    public void writeEnvs(boolean writeSystemFiles) {
        // Cleared before writing, so a failure during storing still leaves the config marked
        // clean.
        setDirty(false);
        // only the allowed environment variables are passed on
        Iterator keys = envMap.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            // Only keys in ALLOWED_ENVS reach OMEnvironment; a null value (unset) is not stored.
            if (ClientConfigConstants.ALLOWED_ENVS.containsKey(key) && envMap.get(key) != null) {
                String value = envMap.get(key).toString();
                OMEnvironment.addProperty(key, value, false);
            }
        }
        if (writeSystemFiles) {
            String binDir = installDir + "/bin";
            // Both the user properties and, when asked, the copy in installDir/bin are written
            // from the same OMEnvironment state.
            OMEnvironment.storeProperties(binDir);
        }
        OMEnvironment.storeProperties();
    }

    // reads the ClientConfigConstants.ALLOWED_ENVS
    // and fills out the envMap with corresponding values
    // from OMEnvironment
    private void readEnvMap() {
        HashMap mapEnvs = new HashMap();
        Enumeration envNames = ClientConfigConstants.ALLOWED_ENVS.keys();
        while (envNames.hasMoreElements()) {
            String key = (String) (envNames.nextElement());
            String val = OMEnvironment.getOMProperty(key);
            // if the variable is not set
            // then the map value will be null but
            // by including the key, code can check to see
            // if any of them are valid environment variables
            // allowed by elvilix
            mapEnvs.put(key, val);
        }
        // The map is swapped in whole, which drops any unwritten setEnvVariable changes.
        envMap = mapEnvs;
    }

    // determines if the omRoot is the correct omRoot
    // by checking that the omsubmit file can be read
    public static boolean isValidInstallDir(String omRoot) {
        // use the omsubmit file to determine if this root is valid
        if (Utils.isUnix()) {
            // A null omRoot builds the path "null/bin/omsubmit" and normally fails the readability
            // test.
            if (!new File(omRoot + "/bin/" + "omsubmit").canRead()) {
                return false;
            }
        } else if (!new File(omRoot + "/bin/" + "omsubmit.exe").canRead()) {
            return false;
        }
        return true;
    }

    // sends omsubmit a -K kill command to enforce new environment variables
    public void stopOmsubmit() {
        // Uses the current installDir, so the kill goes to the omsubmit of this install; the
        // command is run without checking its result.
        String cmd = installDir + "/bin/omsubmit -K";
        if (Utils.isWin32()) {
            cmd = cmd.replace('/', '\\');
        }
        Utils.runCommand(cmd);
    }
}
