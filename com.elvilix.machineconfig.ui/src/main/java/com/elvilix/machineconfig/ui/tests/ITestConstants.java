/*
 * Shared string and number constants for the test classes: the four status values, and for each
 * check its display name and the instructions shown when it fails. The Java version bounds are
 * kept as separate integers and joined into strings and the failure text from those same integers,
 * so the three stay consistent.
 */
package com.elvilix.machineconfig.ui.tests;

/**
 * Status values are compared with equals in AbstractTest.getStatusImage, so a status set to any
 * other text shows no icon.
 */
public interface ITestConstants 
{
	// General Status Constants
	String PENDING = "Pending";
	String RUNNING = "Running";
	String FAILED = "Failed";
	String PASSED = "Passed";
	
	
	// Perl Test Constants
	String TEST_PERL_PATH_NAME = "Perl Found";
	/**
	 * Names are the labels returned by getTestName; the paired fail instructions are what
	 * AbstractTestRunner prints after a failure.
	 */
	String TEST_PERL_VERSION_NAME = "Perl Version";
	String PERL_PATH_FAIL_INSTRUCTIONS = "Perl is not found through the PATH environment variable. If Perl is installed, please make sure it can be found through the PATH. Otherwise, please visit http://www.activestate.com/downloads/ in order to download and install a valid version (5.6.1.x, 5.8.x, or >= 5.10.x) of ActivePerl.";
	String PERL_VERSION_FAIL_INSTRUCTIONS = "The installed version of Perl is not valid. The Perl version needs to be 5.6.1.x, 5.8.x or >= 5.10.x. Please visit http://www.activestate.com/downloads/ in order to download and install a valid version of ActivePerl."; 
	String PERL_MIN_VERSION = "v5.6.1";
	String PERL_MAX_VERSION = "v5.40.0";
	
	
	// Java Test Constants
	String TEST_JAVA_PATH_NAME = "Java Found";
	String JAVA_PATH_FAIL_INSTRUCTIONS = "The Java executable is not found through the PATH environment variable. Please make sure it can be found through the PATH.";
	String TEST_JAVA_VERSION_NAME = "Java Version";
	/**
	 * Each bound is split into major, minor, revision and sub parts; changing one of these
	 * integers changes the joined version string and the failure text together.
	 */
	int JAVA_MIN_MAJOR_VERSION = 11;
	int JAVA_MIN_MINOR_VERSION = 0;
	int JAVA_MIN_REVSION_VERSION = 0;
	int JAVA_MIN_SUB_VERSION = 0;
	int JAVA_MAX_MAJOR_VERSION = 25;
	int JAVA_MAX_MINOR_VERSION = 999;
	int JAVA_MAX_REVSION_VERSION = 300;
	int JAVA_MAX_SUB_VERSION = 300;
	/**
	 * Joined as major.minor.revision_sub, giving 11.0.0_0 here and 25.999.300_300 for the maximum;
	 * TestJavaVersion passes both to AbstractTestVersion.
	 */
	String JAVA_MIN_VERSION = JAVA_MIN_MAJOR_VERSION + "." + JAVA_MIN_MINOR_VERSION + "." + JAVA_MIN_REVSION_VERSION + "_" + JAVA_MIN_SUB_VERSION;
	String JAVA_MAX_VERSION = JAVA_MAX_MAJOR_VERSION + "." + JAVA_MAX_MINOR_VERSION + "." + JAVA_MAX_REVSION_VERSION + "_" + JAVA_MAX_SUB_VERSION;
	String JAVA_VERSION_FAIL_INSTRUCTIONS = "The installed version of Java is not valid. The Java version needs to be " + JAVA_MIN_MAJOR_VERSION + "." + JAVA_MIN_MINOR_VERSION + "." + JAVA_MIN_REVSION_VERSION + "_" + JAVA_MIN_SUB_VERSION + " - " + JAVA_MAX_MAJOR_VERSION + "." + JAVA_MAX_MINOR_VERSION + "." + JAVA_MAX_REVSION_VERSION + "_" + JAVA_MAX_SUB_VERSION + ". Please visit http://java.sun.com/products/archive/index.html in order to download and install a valid version of the Java Runtime Environment.";
	String JAVA_VERSION_STRING = "java version \"";
	String OPENJDK_VERSION_STRING = "jdk version \"";
	
	// Knowledge Base Server Test Constants
	String TEST_KBS_STARTED_NAME = "Knowledge Base Server Started";
	/**
	 * The three server-related instructions all point the user to the same log directory under the
	 * install root.
	 */
	String KBS_STARTED_FAIL_INSTRUCTIONS = "The Knowledge Base Server does not appear to have started properly. Please view the log files located at \"<install_root>/kbserver/tomcat/webapps/elvilix.ear/logs\" for details.";
	
	String TEST_KBS_CONNECT_NAME = "Knowledge Base Server Connection";
	String KBS_CONNECT_FAIL_INSTRUCTIONS = "The attempt to connect to the Knowledge Base Server failed. Please view the log files located at \"<install_root>/kbserver/tomcat/webapps/elvilix.ear/logs\" for details.";
	
	
	String TEST_KBS_DATA_NAME = "Retrieve Server Data";
	String KBS_DATA_FAIL_INSTRUCTIONS = "The attempt to retrieve data from the Knowledge Base Server failed. Please view the log files located at \"<install_root>/kbserver/tomcat/webapps/elvilix.ear/logs\" for details.";
	
	
	// Command Line Client constants	
	String TEST_CLC_INSTALLED_NAME = "Command Line Client Installation";
	/**
	 * These client instructions give no remedy of their own, so the fail details set by the client
	 * tests carry the specific cause.
	 */
	String CLC_INSTALLED_FAIL_INSTRUCTIONS = "The attempt to locate the Command Line Client installation failed.";
	
	
	String TEST_CLC_LAUNCHES_NAME = "Command Line Client Validation";
	String CLC_LAUNCHES_FAIL_INSTRUCTIONS = "The attempt to launch the Command Line Client failed.";
}
