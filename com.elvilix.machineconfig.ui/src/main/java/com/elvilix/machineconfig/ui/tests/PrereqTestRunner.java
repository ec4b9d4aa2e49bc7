/*
 * Prerequisite check list whose dialog opens only if a check fails. Java and Perl are each first
 * run with a version flag, passing only on exit status 0 on any platform, and then checked by
 * their version test.
 */
package com.elvilix.machineconfig.ui.tests;

public class PrereqTestRunner extends AbstractTestRunnerWithDialog 
{
	public PrereqTestRunner() 
	{
		super("Prerequisite Validation Tests", "The machine is being tested to ensure that all of the prerequisites are met prior to launching the application.",
				"This application cannot run properly until all prerequisites are met. " +
				"Please click on the information icons for troubleshooting details. ", true);
	}

	@Override
	ITest[] constructTests() {
		ITest[] tests = new ITest[4];
		tests[0] = new TestCommand(
				TEST_JAVA_PATH_NAME, JAVA_PATH_FAIL_INSTRUCTIONS, 
				"java -version",
		        null,
				0);
		
		tests[1] = new TestJavaVersion();
		
		tests[2] = new TestCommand(
				TEST_PERL_PATH_NAME, PERL_PATH_FAIL_INSTRUCTIONS, 
				"perl -v",
				null,
				0);
		tests[3] = new TestPerlVersion();
		return tests;
	}
	

}
