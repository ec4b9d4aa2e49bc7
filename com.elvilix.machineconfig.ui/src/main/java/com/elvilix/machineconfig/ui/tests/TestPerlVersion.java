package com.elvilix.machineconfig.ui.tests;

/**
 * Specialized Perl version tester.
 * (Currently the version check always passes.)
 */
public class TestPerlVersion extends AbstractTestVersion {

  /**
   * Not read anywhere in this class.
   */
  static final String PERL_SUFFIX = ".pl";

  /**
   * Constructor for perl version.
   */
  public TestPerlVersion() {
    // The last two arguments are passed up as the minimum and maximum version strings.
    super(TEST_PERL_VERSION_NAME, 
        PERL_VERSION_FAIL_INSTRUCTIONS, PERL_MIN_VERSION, PERL_MAX_VERSION);
  }

  /**
   * The version range is not checked; this always succeeds.
   * 
   * @return successful
   */
  boolean testVersion(String minVersion, String maxVersion) {
    // The version range arguments are ignored, so the test never fails on version.
    return (true);
  }

}
