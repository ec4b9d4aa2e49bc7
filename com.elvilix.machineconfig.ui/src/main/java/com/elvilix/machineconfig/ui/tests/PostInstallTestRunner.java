/*
 * Post-installation check list whose dialog always opens after the run, since onlyShowDialogOnFail
 * is false. It checks the Perl version, server initialisation through the session's HTML server
 * address, the server connection, workflow data retrieval and the command line client
 * installation.
 */
package com.elvilix.machineconfig.ui.tests;

import com.elvilix.core.SessionManager;

public class PostInstallTestRunner extends AbstractTestRunnerWithDialog 
{

	public PostInstallTestRunner() {
		super("Install Validation Tests", "Tests are being performed to ensure that the installation was successful.",
				"Install Validation Tests failed", false);
		
	}

	@Override
	ITest[] constructTests() {
		ITest[] tests = new ITest[5];
		tests[0] = new TestPerlVersion();
		
		tests[1] = new TestURLConnection(TEST_KBS_STARTED_NAME,
				KBS_STARTED_FAIL_INSTRUCTIONS, 
				SessionManager.getSession().getHtmlServer() + "/InitServer",
				"ElvilixServerManager: initialized");
		tests[2] = new TestKBSConnect();
		tests[3] = new TestKBSDataRetrieve(TEST_KBS_DATA_NAME,
				KBS_DATA_FAIL_INSTRUCTIONS,
				TestKBSDataRetrieve.WORKFLOWS);
		
		tests[4] = new TestCLCInstalled();
		return tests;
	}

}
