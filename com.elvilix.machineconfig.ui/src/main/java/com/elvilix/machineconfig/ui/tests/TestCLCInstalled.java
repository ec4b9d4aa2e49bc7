package com.elvilix.machineconfig.ui.tests;

import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.ui.Activator;

import java.io.File;

/**
 * Passes if omsubmit is found on PATH, or else under ELVILIX_HOME/bin.
 */
public class TestCLCInstalled extends AbstractTest {

	String errorOutput;
	
	public TestCLCInstalled() 
	{
		super(TEST_CLC_INSTALLED_NAME, CLC_INSTALLED_FAIL_INSTRUCTIONS);
	}

	@Override
	public boolean performTest() {
		setStatus(RUNNING);
		boolean passed = testCLCInstalled();
		setStatus(passed?PASSED:FAILED);
		// errorOutput stays null if the PATH check passed or an earlier run left it unset.
		if (passed == false)
			setFailDetails(errorOutput);
		return passed;
	}
	
	private boolean testCLCInstalled()
	{
		// First Run 'which omsubmit' in System to determine if omsubmit is in PATH
		// Use "omsubmit" for Non-Windows Platform
		// Use "omsubmit.exe" for Windows Platform
		Activator.log("Testing for omsubmit in System environment...");
		// "which" is run on Windows too; success needs exit code 0 and output that is not empty.
		TestCommand whichCmd = new TestCommand(TEST_CLC_INSTALLED_NAME, CLC_INSTALLED_FAIL_INSTRUCTIONS, "which omsubmit.exe", "which omsubmit", 0);
		boolean passed = whichCmd.performTest();
		
		// Exit code 0 with no output still counts as not found.
		if ((passed == true) && ((whichCmd.getOutput() == null) || whichCmd.getOutput().equals("")))
			passed = false;  // Output was expected!
		
		if ((passed == true) && (whichCmd.getOutput() != null) && (!whichCmd.getOutput().equals("")))
		{
			Activator.log("Command Line Client found through System environment using \"which\".");
			return true;
		}
			
		// Get ELVILIX_HOME and attempt to use the OMSUBMIT executable
		Activator.log("Testing for omsubmit in elvilix environment...");
		String omHome = OMEnvironment.getOMProperty("ELVILIX_HOME");
		if ((omHome != null) && (omHome.equals("") == false))
		{
			File omsubmit =
				new File(omHome + "/bin/omsubmit.exe");
			// Windows looks for omsubmit.exe and other systems for omsubmit; only whether the file
			// exists is checked, not whether it runs.
			if (OMEnvironment.isWindows() == false)
				omsubmit = new File(omHome + "/bin/omsubmit");
			if  (omsubmit.exists() == false)
			{
				errorOutput = "Invalid Command Line Client installation located at \"" + omHome + "\"" + ".  Missing OMSUBMIT executable.";
				return false;
			}
				
			Activator.log("Command Line Client found through Elvilix environment using \"ELVILIX_HOME\".");
			return true;
		}
		else
		{
			// Reached only when ELVILIX_HOME is unset or empty.
			errorOutput = "Unable to locate the Command Line Client installation based on the System environment or Elvilix environment.";
		}
		
		return false;
	}

}
