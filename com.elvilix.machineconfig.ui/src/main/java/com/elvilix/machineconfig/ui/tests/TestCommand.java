/*
 * Runs an operating-system command chosen by platform and passes when its exit status equals an
 * expected code. performTest picks the Windows or Unix command, runCommand launches it and gathers
 * standard output and error output into fields, which stay readable afterwards through getOutput
 * and getErrorOutput.
 */
package com.elvilix.machineconfig.ui.tests;

import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.ui.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TestCommand extends AbstractTest
{

	String winCommand;
	String unixCommand;
	int successReturnCode;
	String output;
	String errorOutput;
	int returnCode;
	
	
	public TestCommand(String name, String failInstructions, String winCommand, String unixCommand, int successReturnCode) 
	{
		super(name, failInstructions);
		this.winCommand = winCommand;
		// A null or empty Unix command falls back to the Windows one, so new TestCommand(n, f,
		// "perl -v", null, 0) runs "perl -v" on every platform.
		this.unixCommand = ((unixCommand != null) && (!unixCommand.equals(""))?unixCommand:winCommand);
		Activator.log("DEBUG: winCommand: " + this.winCommand);
		Activator.log("DEBUG: unixCommand: " + this.unixCommand);
		this.successReturnCode = successReturnCode;
	}

	public boolean performTest() 
	{
		setStatus(RUNNING);
		
		if (OMEnvironment.isWindows())
		{
			Activator.log("DEBUG: Running winCommand: " + winCommand);
			returnCode = runCommand(winCommand);
		}
		else
		{
			Activator.log("DEBUG: Running unixCommand: " + unixCommand);
			returnCode = runCommand(unixCommand);
		}
		// Only an exact match counts: with successReturnCode 1, an exit status of 0 fails. Fail
		// details then hold both captured outputs.
		setStatus(returnCode == successReturnCode?PASSED:FAILED);
		if (returnCode != successReturnCode)
			setFailDetails("Output: " + output + "\n\n" +
					"Error Output: " + errorOutput);
		
		if (returnCode == successReturnCode)
			return true;
		return false;
	}
	
	/**
	 * @return the output
	 */
	public String getOutput() {
		return output;
	}

	/**
	 * @return the Error Output (stderr)
	 */
	public String getErrorOutput() {
		return errorOutput;
	}

	private int runCommand(String command)
	{
		output = "";
		errorOutput = "";
		// Stays -1 when the process cannot be started or the wait is interrupted, so a missing
		// program fails a test expecting 0 or 1.
		int rc = -1;
		try 
		{
			Runtime rt = Runtime.getRuntime();
			
            Activator.log("DEBUG: Running Command: " + command);
			// exec(String) splits the command on whitespace and starts it directly, without a
			// shell, so quotes and shell operators are not interpreted.
			Process proc = rt.exec(command); 
			String sout = null;
			
			// Retrieve Standard Output
            BufferedReader pStdOut = new BufferedReader((new InputStreamReader(proc.getInputStream())));
			while ((sout = pStdOut.readLine()) != null)
			{
				output += sout + "\n";
                Activator.log("DEBUG: Output Line: " + sout);
			}
			pStdOut.close();
			
			
			// Retrieve Standard Error Output
			BufferedReader pStdErr = new BufferedReader((new InputStreamReader(proc.getErrorStream())));
			String serr = null;
			while ((serr = pStdErr.readLine()) != null)
			{
				errorOutput += serr + "\n";
                Activator.log("DEBUG: Error Line: " + serr);
			}
			pStdErr.close();
			proc.getOutputStream().close();
			
			
			

			try 
			{
				rc = proc.waitFor();
			}
			catch (InterruptedException ie)
			{
				rc = -1;
				Activator.log("DEBUG: Caught InterruptedException while waiting for process: " +
							ie.getMessage());
			}
			
		}
		catch (IOException ioe)
		{
			errorOutput += "Caught IOException running command: " + command + "\n Exception: " + ioe.getMessage();
	        Activator.log("DEBUG: Ran Command " + command);
	        Activator.log("DEBUG: output is: " + output);
	        Activator.log("DEBUG: error exception output is: " + errorOutput);
	        Activator.log("DEBUG: Return Code= " + rc);
		}
		return rc;
	}
}
