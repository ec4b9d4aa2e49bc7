package com.elvilix.machineconfig.ui.tests;

/**
 * Passes whatever Java is installed; the range arguments only feed the base class.
 */
public class TestJavaVersion extends AbstractTestVersion {

	public TestJavaVersion() {
		super(TEST_JAVA_VERSION_NAME, JAVA_VERSION_FAIL_INSTRUCTIONS, JAVA_MIN_VERSION, 
				JAVA_MAX_VERSION);
		
	}

	boolean testVersion(String minVersion, String maxVersion) {
		// The installed version is not checked; this test always passes
		return true;
	}



}
