/*
 * Passes when the current session reports a valid connection to the required knowledge base
 * server; on failure it records a fixed message pointing to the workspace log rather than the
 * cause.
 */
package com.elvilix.machineconfig.ui.tests;

import com.elvilix.core.SessionManager;

public class TestKBSConnect extends AbstractTest 
{
	
	String output;
	String errorOutput;
	
	public TestKBSConnect() 
	{
		super(TEST_KBS_CONNECT_NAME, KBS_CONNECT_FAIL_INSTRUCTIONS);
	}

	public boolean performTest() 
	{
		setStatus(RUNNING);
		boolean passed = testKBSConnect();
		setStatus(passed?PASSED:FAILED);
		if (passed == false)
			setFailDetails("Unable to connect to the Knowledge Base " +
					"Server through the SessionManager. Please view the " +
					"\"workspace/.metadata/.log\" file for details.");
		return passed;
	}
	
	private boolean testKBSConnect()
	{
		return SessionManager.getSession().validateRequiredKBServerConnection();
	}
}
