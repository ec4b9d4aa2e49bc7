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
    super("Perl Version", 
        "The installed version of Perl is not valid. The Perl version needs to be " +
          "5.6.1.x, 5.8.x or >= 5.10.x. Please visit http://www.activestate.com/downloads/ " +
          "in order to download and install a valid version of ActivePerl.","v5.6.1", "v5.40.0");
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
