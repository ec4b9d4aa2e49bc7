package com.elvilix.machineconfig.ui.tests;

import com.elvilix.core.SessionManager;

import org.eclipse.swt.graphics.Image;

/**
 * Base for tests that report progress through a string status; starts PENDING with empty fail
 * details so the dialog can list a test before it runs.
 */
public abstract class AbstractTest implements ITest
{
	private String name;
	private String failInstructions;
	private String failDetails;
	private String status;
	
	public AbstractTest(String name, String failInstructions)
	{
		setTestName(name);
		setFailInstructions(failInstructions);
		setFailDetails("");
		setStatus(PENDING);
	}

	/**
	 * @return the name
	 */
	public String getTestName() {
		return name;
	}

	/**
	 * @return the failInstructions
	 */
	public String getFailInstructions() {
		return failInstructions;
	}


	/**
	 * @return the failDetails
	 */
	public String getFailDetails() {
		return failDetails;
	}


	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/* 
	 * Return the Image based on the Test Status
	 */
	public Image getStatusImage() {
		// Null, empty and PENDING all show no icon; any status other than the three known ones
		// also falls through to null.
		if ((status == null) || status.equals("") || status.equals(PENDING))
			return null;
			
		if (status.equals(RUNNING))
			return SessionManager.getImage("test_running.gif");
		else if (status.equals(FAILED))
			return SessionManager.getImage("test_failed.gif");
		else if (status.equals(PASSED))
			return SessionManager.getImage("test_passed.gif");
			
		return null;
	}
	
	
	/**
	 * @param failInstructions the failInstructions to set
	 */
	protected void setFailInstructions(String failInstructions) {
		this.failInstructions = failInstructions;
	}


	/**
	 * @param failDetails the failDetails to set
	 */
	protected void setFailDetails(String failDetails) {
		this.failDetails = failDetails;
	}


	/**
	 * @param name the name to set
	 */
	protected void setTestName(String name) {
		this.name = name;
	}


	/**
	 * @param status the status to set
	 */
	protected void setStatus(String status) {
		this.status = status;
	}
	
	
}
