package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class NewInstallDialog extends MessageDialog {
	private String installDir=null;
	private String jreDir=null;
	private String hostName=null;
	private IPreferenceStore prefStore;
	private boolean shouldRun = true;
	
	public NewInstallDialog(Shell parentShell) {
		// Button 0, Yes, is the default button; the title, image and intro text come from shared
		// messages and the session.
		super(parentShell, PreferencesMessages.NEW_INSTALL_TITLE, SessionManager.getImage("om_16px-32b.bmp"),
				PreferencesMessages.easyinstall_dialog_intro, MessageDialog.QUESTION, 
				new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0);

		prefStore = new ScopedPreferenceStore(new ConfigurationScope(), Activator.getDefault().getBundle().getSymbolicName());
		hostName = prefStore.getString(PreferencesConstants.host_name_pref);
		// A JFace preference store returns an empty string for an unset key, so the length check
		// is what catches the unset case.
		if (hostName == null || hostName.length()==0) {
			hostName = Utils.getLocalHostName();
			if (hostName == null) {
				// This is the last fallback, used when the local host name can't be resolved.
				hostName = "localhost";
			}
		}

		
		com.elvilix.machineconfig.ui.Activator.log("hostname is : "+hostName);
		installDir = prefStore.getString(PreferencesConstants.install_dir_pref);
		if (installDir == null || installDir.length()==0) {
			// The fallback is the JVM's working directory.
			installDir = System.getProperty("user.dir");
		}
		jreDir = prefStore.getString(PreferencesConstants.jre_pref);
		if (jreDir == null || jreDir.length()==0) {
			com.elvilix.machineconfig.ui.Activator.log("Looking for new JREs");
			String[] jreLocs = Config.getJres();
			// Takes the first JRE location that Config.getJres() returns.
			jreDir = jreLocs[0];			
		}
		
		com.elvilix.machineconfig.ui.Activator.log("JRE is : "+jreDir);
		
		ClientConfig client = new ClientConfig(null);
		if (client.getElvilixServer().startsWith("http://")) {
			shouldRun = false;
		}
	}
	
	public boolean shouldRun() {
		return shouldRun;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public String getInstallDir() {
		return installDir;
	}
	
	public String getJreDir() {
		return jreDir;
	}
	
	public IPreferenceStore getPrefStore() {
		return prefStore;
	}
}
