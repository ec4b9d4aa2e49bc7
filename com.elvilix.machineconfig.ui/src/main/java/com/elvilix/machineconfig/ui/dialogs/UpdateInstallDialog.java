/*
 * Asks a Yes/No question about updating the installation and, while being constructed, works out
 * the host name, install directory and JRE directory that the update will use. Callers read those
 * values back through the getters, together with the manifests and the preference store. The host
 * name and JRE come from configuration-scope preferences of the core bundle, with fallbacks when
 * they are blank.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.InstallManifests;
import com.elvilix.machineconfig.core.MachineConfigStartup;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class UpdateInstallDialog extends MessageDialog {

	


	private InstallManifests manifests;
	
	private String installDir = null;
	private String jreDir = null;
	private String hostName = null;
	
	private IPreferenceStore prefStore;

	public UpdateInstallDialog(Shell parentShell, InstallManifests manifests) {
		// Buttons are Yes (index 0) and No (index 1), and the last argument makes Yes the default.
		super(parentShell,
				PreferencesMessages.UPDATE_INSTALL_TITLE,
				SessionManager.getImage("om_16px-32b.bmp"),
			    PreferencesMessages.update_dialog_intro, 
				MessageDialog.QUESTION,
			    new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL },
				0);
		
		this.manifests = manifests;
		
		// Preferences are read at configuration scope under the core bundle's symbolic name, not
		// under this UI bundle.
		prefStore = new ScopedPreferenceStore(new ConfigurationScope(), Activator.getDefault().getBundle().getSymbolicName() ); 

		hostName = prefStore.getString(PreferencesConstants.host_name_pref);
		// A blank preference falls back to the local host name and then to "localhost", which
		// UpdateRunningDialog asks the user to confirm.
		if(hostName == null || hostName.length() == 0){
			hostName =  Utils.getLocalHostName();
			if(hostName == null) hostName = "localhost";
		}
		
		com.elvilix.machineconfig.ui.Activator.log("hostname is : " + hostName);
		
		installDir =  MachineConfigStartup.getInstance().getInstallDir();
		
		jreDir = prefStore.getString(PreferencesConstants.jre_pref);
		if(jreDir == null || jreDir.length() == 0){
			com.elvilix.machineconfig.ui.Activator.log("Looking for new JREs");
			// Only the first JRE location found is used, so at least one must be returned.
			String[] jreLocs = Config.getJres();
			jreDir = jreLocs[0];
		}
		com.elvilix.machineconfig.ui.Activator.log("JRE is : " + jreDir);
		
	}




	public String getHostName()
	{
		return hostName;
	}




	



	public String getInstallDir()
	{
		return installDir;
	}




	




	public String getJreDir()
	{
		return jreDir;
	}




	




	public InstallManifests getManifests()
	{
		return manifests;
	}




	




	public IPreferenceStore getPrefStore()
	{
		return prefStore;
	}
	
	
	
	
	

	
}
