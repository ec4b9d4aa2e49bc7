/*
 * Builds its test list from the subclass's constructTests during construction, then on startTests
 * creates a blocking TestRunnerDialog over the active workbench window, lets the dialog run the
 * tests and stores the combined result for getTestsResult. onlyShowDialogOnFail decides whether
 * the dialog opens after every run or only after a failure.
 */
package com.elvilix.machineconfig.ui.tests;

import com.elvilix.machineconfig.ui.Activator;
import com.elvilix.machineconfig.ui.dialogs.TestRunnerDialog;

import org.eclipse.ui.PlatformUI;

public abstract class AbstractTestRunnerWithDialog extends AbstractTestRunner 
{

	TestRunnerDialog testsDialog;
	String dialogTitle;
	String dialogMessage;
	String errorDialogMessage;
	boolean onlyShowDialogOnFail;
	boolean testsResult;

	
	public AbstractTestRunnerWithDialog(String dialogTitle, String dialogMessage, String errorDialogMessage, boolean onlyShowDialogOnFail)
	{
		this.dialogTitle = dialogTitle;
		this.dialogMessage = dialogMessage;
		this.errorDialogMessage = errorDialogMessage;
		this.onlyShowDialogOnFail = onlyShowDialogOnFail;
		// constructTests is called here, while the constructor chain is still running, so a
		// subclass must not rely on its own instance fields inside it.
		setTests();
	}
	
	
	private void createDialog()
	{
		this.testsDialog = new TestRunnerDialog(
			PlatformUI.getWorkbench().
			getActiveWorkbenchWindow().getShell(), errorDialogMessage);
	
		// With blocking on, open() returns only after the user closes the dialog, so runTests does
		// not return until then.
		testsDialog.setBlockOnOpen(true);
		testsDialog.create();
		testsDialog.setTitle(dialogTitle);
		testsDialog.setMessage(dialogMessage);
		testsDialog.showTests(tests);
	}
	
	
	public void startTests() {
		setTestsResult(runTests());
	}
	
	protected boolean runTests() {
		// This creates the dialog but does not show it
		createDialog();
		
		// Now run each test and record the result
		Activator.log("Running Tests: " + dialogTitle + "...");
		
		boolean allPassed = true;
		if (onlyShowDialogOnFail == false)
		{
			allPassed = testsDialog.runTests(tests);
			testsDialog.open();
		}
		else
		{
			allPassed = testsDialog.runTests(tests);
			if (allPassed == false)
				testsDialog.open();
			else
				testsDialog.close();
		}
		return allPassed;
	}

	private void setTestsResult(boolean passed)
	{
		this.testsResult = passed;
	}
	
	public boolean getTestsResult()
	{
		return this.testsResult;
	}
	
	abstract ITest[] constructTests();
	
	protected void setTests()
	{
		super.setTests(constructTests());
	}
}
