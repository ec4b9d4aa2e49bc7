/*
 * Contract every check shares: run it, then read back its name, status, status icon and failure
 * texts.
 */
package com.elvilix.machineconfig.ui.tests;

import org.eclipse.swt.graphics.Image;

public interface ITest extends ITestConstants
{
	public boolean performTest();
	
	public String getTestName();
	
	public String getStatus();
	
	public Image getStatusImage();
	
	public String getFailInstructions();
	
	public String getFailDetails();
	
}
