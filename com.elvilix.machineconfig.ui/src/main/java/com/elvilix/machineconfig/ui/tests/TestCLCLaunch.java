package com.elvilix.machineconfig.ui.tests;

import com.elvilix.core.Utils;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.ui.Activator;

import java.io.File;
import java.io.IOException;

/**
 * Like TestCLCInstalled, but it also runs omsubmit and needs the expected exit code.
 */
public class TestCLCLaunch extends AbstractTest {

	String errorOutput;
	
	public TestCLCLaunch() 
	{
		super(TEST_CLC_LAUNCHES_NAME, CLC_LAUNCHES_FAIL_INSTRUCTIONS);
	}

	@Override
	public boolean performTest() {
		setStatus(RUNNING);
		boolean passed = testCLCLaunch();
		setStatus(passed?PASSED:FAILED);
		if (passed == false)
			setFailDetails(errorOutput);
		return passed;
	}
	
	private boolean testCLCLaunch()
	{
		// First Run 'which omsubmit' in System to determine if omsubmit is in PATH
		// Use "omsubmit" for Non-Windows Platform
		// Use "omsubmit.exe" for Windows Platform
		TestCommand whichCmd = new TestCommand(TEST_CLC_INSTALLED_NAME, CLC_INSTALLED_FAIL_INSTRUCTIONS, "which omsubmit.exe", "which omsubmit", 0);
		boolean passed = whichCmd.performTest();
		
		if ((passed == true) && ((whichCmd.getOutput() == null) || whichCmd.getOutput().equals("")))
			passed = false;  // Output was expected!
		
		if (passed == true)
		{
			// Run OMSUBMIT Executable.  Expect no error
			TestCommand omsubmitCmd = new TestCommand(TEST_CLC_LAUNCHES_NAME, CLC_LAUNCHES_FAIL_INSTRUCTIONS, "omsubmit", "", 0);
			passed = omsubmitCmd.performTest();
			// A failed launch found through PATH returns false straight away without trying
			// ELVILIX_HOME.
			if (passed)
				return true;
			else
			{
				errorOutput = "Command Line Client found through System environment using \"which\".  However, OMSUBMIT exectuable failed to launch";
				Activator.log(errorOutput);
				return false;
			}
		}
			
		// Get ELVILIX_HOME and attempt to use the OMSUBMIT executable
		Activator.log("Testing for omsubmit in elvilix environment...");
		String omHome = OMEnvironment.getOMProperty("ELVILIX_HOME");
		if ((omHome != null) && (omHome.equals("") == false))
		{
			// No .exe suffix is added here, so on Windows the path given to TestCommand ends in
			// "omsubmit".
			File omsubmit = new File(omHome + "/bin/omsubmit");
			Activator.log("DEBUG: Path To omsubmit: " + omsubmit.getAbsolutePath());
			if (OMEnvironment.isWindows() == false)
			{
				// For Non-Windows Systems, OMSUBMIT is launched through a temporary shell script
				// that is run in the background.
				File omsubmitScript = null;
				try
				{
					// Temp script holding the quoted omsubmit path with -K.
					omsubmitScript = File.createTempFile("omtemp_", ".sh");
					String cmd = "\"" + omsubmit.getAbsolutePath() + "\" -K"; 
					Utils.putFile(omsubmitScript, cmd.getBytes());
					// Runtime.exec does not run a shell, so "&" goes to /bin/sh as an extra
					// argument instead of sending the job to the background.
					String unixCmd = "/bin/sh " + omsubmitScript.getAbsolutePath() + " &";
					
					// Run the command with an expected return code of "1".
					TestCommand omsubmitCmd = new TestCommand(
	                        TEST_CLC_LAUNCHES_NAME, CLC_LAUNCHES_FAIL_INSTRUCTIONS, omsubmit.getAbsolutePath(), unixCmd, 1);
					passed = omsubmitCmd.performTest();
					omsubmitScript.delete();
				}
				catch (IOException ioe)
				{
					Activator.log("Error creating temporary client validation script " + ioe.getMessage());
					ioe.printStackTrace();
				}
			}
			else
			{
				TestCommand omsubmitCmd = new TestCommand(
	                TEST_CLC_LAUNCHES_NAME, CLC_LAUNCHES_FAIL_INSTRUCTIONS, omsubmit.getAbsolutePath(), null, 0);
				passed = omsubmitCmd.performTest();
			}
			if (passed)
				return true;
			else
			{
				errorOutput = "Command Line Client found through Elvilix environment using \"ELVILIX_HOME\".  However, OMSUBMIT exectuable failed to launch";
				Activator.log(errorOutput);
				return false;
			}
		}
		else
		{
			errorOutput = "Unable to locate the Command Line Client installation based on the System environment or Elvilix environment.";
		}
		
		return false;
	}

}
