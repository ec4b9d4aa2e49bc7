/*
 * A two-page wizard, a ClientExistsPage followed by a KBServerExistsPage. Its finish step writes
 * the chosen install directories, JDK and service name into the configuration-scope preference
 * store of the core bundle and saves it. The client settings are always written and the client
 * page's expandAction always runs. The KB page's values are written only when that page is
 * enabled.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.Config;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * This wizard is used to set the install directories.
 */
public class SetInstallDirectoriesWizard extends Wizard implements INewWizard {
	private ClientExistsPage clientPage;
	private KBServerExistsPage kbPage;
	
	private ScopedPreferenceStore prefStore;
	
	/**
	 * Creates a wizard for expanding the easy-install client
	 */
	public SetInstallDirectoriesWizard() {
		setNeedsProgressMonitor(true);
		setWindowTitle(Messages.INSTALL_DIR_TITLE);
		// This is the same scoped store the dialogs use, keyed by the core bundle's symbolic name.
		prefStore = new ScopedPreferenceStore(new ConfigurationScope(), Activator.getDefault().getBundle().getSymbolicName());
	}
	
	public void addPages() {
		clientPage = new ClientExistsPage();
		addPage(clientPage);		
		
		kbPage = new KBServerExistsPage();
		addPage(kbPage);
	}
	
	public boolean performFinish() {
		if (clientPage != null) {
			
		}
		String instdir = clientPage.getInstallDir();
		if (instdir == null) {
			instdir = "";
		}
		prefStore.setValue(PreferencesConstants.client_install_dir_pref, instdir);
		// The client flag is set even when the stored directory is empty.
		prefStore.setValue(PreferencesConstants.is_client_pref, true);
		
		
		//save javahome value
		String javaHome = clientPage.getJavaHome();
		// javaHome must be non-null here. The JDK is stored and exported as JAVA_HOME only when it
		// is non-empty and Config.isValidJDK accepts it.
		if (javaHome.length()>0 && Config.isValidJDK(javaHome)) {
			prefStore.setValue(PreferencesConstants.jre_pref,javaHome);
			OMEnvironment.addProperty("JAVA_HOME",javaHome,true);
		}
		
		
		
		//expand client
		clientPage.expandAction();
		// This runs after expandAction, so the KB values are not yet in the store while the client
		// is expanded. The service preference is left unchanged when the page gives none.
		if (kbPage.isEnabled()) {
			prefStore.setValue(PreferencesConstants.kb_install_dir_pref, kbPage.getInstallDir());
			if (kbPage.getServiceName() != null) {
				prefStore.setValue(PreferencesConstants.kb_server_service_pref, kbPage.getServiceName());
			}
			prefStore.setValue(PreferencesConstants.is_kbserver_pref,true);
		}

		try {
			// Nothing reaches disk until save. A failed save is only printed, and finish still
			// returns true, closing the wizard.
			prefStore.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		
	}
	
}
