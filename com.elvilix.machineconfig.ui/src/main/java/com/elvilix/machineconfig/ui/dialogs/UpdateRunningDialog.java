/*
 * Shows a button-less information dialog while an update runs, using the values the caller passes
 * in. After the dialog opens, updateInstall lets the user replace a "localhost" host name. It then
 * installs the knowledge base server and the client into subdirectories of installDir, each only
 * when the manifests report it needs updating. Post-install tests run next, and the dialog then
 * sets OK and closes itself.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.machineconfig.core.InstallManifests;
import com.elvilix.machineconfig.ui.Activator;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.tests.PostInstallTestRunner;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class UpdateRunningDialog extends MessageDialog {

	


	private InstallManifests manifests;
	
	private String installDir = null;
	private String jreDir = null;
	private String hostName = null;
	
	private IPreferenceStore prefStore;

	public UpdateRunningDialog(Shell parentShell, InstallManifests manifests,
			String installDir, String jreDir, String hostName, IPreferenceStore prefStore) {
		super(parentShell,
				PreferencesMessages.PERFORMING_UPDATE_TITLE,
				SessionManager.getImage("om_16px-32b.bmp"),
			    PreferencesMessages.update_running_dialog, 
			    MessageDialog.INFORMATION,
			    new String[] { },
				0);
		
		this.manifests = manifests;
		this.installDir = installDir;
		this.jreDir = jreDir;
		this.hostName = hostName;
		this.prefStore = prefStore;
	
	}




	/**
	 * The update runs after super.open() returns, and the value returned is the code updateInstall
	 * sets, which is OK once it finishes.
	 */
	public int open()
	{
		super.open();
		updateInstall();
		return getReturnCode();
	}




	


	protected void updateInstall()
	{
		Activator.log("Attempting to update Knowledge Base Server installation...");
	
		
		// An exact, case-sensitive match on the last fallback from UpdateInstallDialog; if the
		// user cancels the prompt, "localhost" is kept.
		if(hostName.equals("localhost")){
			HostnameDialog hostnameDialog = new HostnameDialog(getShell(), PreferencesMessages.LOCALHOST_CONFIRM_TITLE, PreferencesMessages.LOCALHOST_CONFIRM_TEXT);
			if(hostnameDialog.open() == Window.OK){
				hostName = hostnameDialog.getHostname();
			}
		}

		

		if(manifests.kbBundlesNeedUpdate()){
			//Install knowledge base server
			String kbInstallDir = "";
			try {
				// The canonical path resolves segments such as ".."; on IOException it falls back
				// to plain joining, so "/opt/app" becomes "/opt/app/kbserver".
				kbInstallDir = (new File(installDir, "kbserver")).getCanonicalPath();
			} catch (IOException ioe) {
				kbInstallDir = installDir+"/kbserver";
			}
			com.elvilix.machineconfig.ui.dialogs.Dialogs.UpdateKBServerProgress(getShell(), kbInstallDir, jreDir, hostName, prefStore, manifests);
		}//Knowledge Base should be installed now.

		// This check does not depend on the server step, so either install, both or neither may
		// run.
		if(manifests.clcBundlesNeedUpdate()){
			//Install client
			String clientInstallDir = "";
			try {
				clientInstallDir = (new File(installDir, "client")).getCanonicalPath();
			} catch (IOException ioe) {
				clientInstallDir = installDir+"/client";
			}
			com.elvilix.machineconfig.ui.dialogs.Dialogs.UpdateClientProgress(getShell(), clientInstallDir, manifests);
		}//Client should be installed now

		//Now run the post-installation tests
		// Tests run on the UI thread through syncExec, which waits until they finish. A failure is
		// only logged and does not change the return code.
		PlatformUI.getWorkbench().getDisplay().syncExec( new Runnable(){
			public void run(){
				PostInstallTestRunner postInstallTests = new PostInstallTestRunner();
		   
				postInstallTests.startTests();
				if(!postInstallTests.getTestsResult()){
					Activator.log("Failed Post Installation Validation.");
				}
				
			}
		});
		
		
		//shut down the dialog
		setReturnCode(Window.OK);
		// Closing here ends the dialog without user input, since it was created with no buttons.
		close();
	}




	
	
	
	
	

	
}
