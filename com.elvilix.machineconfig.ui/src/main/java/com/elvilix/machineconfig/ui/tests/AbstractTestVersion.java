/*
 * Fixes the status order for version checks: performTest marks the test Running, passes the stored
 * minimum and maximum to the subclass's testVersion, then records Passed or Failed from its
 * answer.
 */
package com.elvilix.machineconfig.ui.tests;

abstract public class AbstractTestVersion extends AbstractTest 
{
	String minVersion;
	String maxVersion;
	
	public AbstractTestVersion(String name, String failInstructions, String minVersion, String maxVersion)
	{
		super(name, failInstructions);
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
		setStatus(PENDING);
	}

	public boolean performTest() 
	{
		setStatus(RUNNING);
		boolean passed = testVersion(minVersion, maxVersion);
		setStatus(passed?PASSED:FAILED);
		return passed;
	}
	
	abstract boolean testVersion(String minVersion, String maxVersion);



}
