/*
 * Runs a fixed array of ITest objects one after another, printing each name and outcome to
 * standard output, and reports whether every test passed; the tests must be set, through the
 * constructor or setTests, before runTests is called.
 */
package com.elvilix.machineconfig.ui.tests;

public abstract class AbstractTestRunner implements ITestConstants
{

	protected ITest[] tests;
	
	public AbstractTestRunner()
	{
		
	}
	
	public AbstractTestRunner(ITest[] tests)
	{
		setTests(tests);
	}

	protected boolean runTests() {
		boolean allSuccess = true;
		
		for (int i = 0; i < tests.length; i++)
		{
			System.out.println("Running Test: " + tests[i].getTestName() + "...");
			
			boolean success = tests[i].performTest();
			
			if (success)
				System.out.println("\t" + tests[i].getTestName() + " SUCCEEDED");
			else
			{
				System.out.println("\t" + tests[i].getTestName() + " FAILED: \t" + tests[i].getFailInstructions());
				allSuccess = false;
			}
		}
		
		return allSuccess;
		
	}
	
	protected void setTests(ITest[] tests)
	{
		this.tests = tests;
	}
}
