/*
 * A wizard page, built on AbstractExistsPage, for an existing remote build server install. It
 * checks the service name and install directory and, when expanding, sets up the install once the
 * user confirms. Validation picks one error message from the inputs, and a page that is not
 * enabled always counts as complete.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.core.models.RBSConfig;

import java.io.File;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class RBServerExistsPage extends AbstractExistsPage {
	public RBServerExistsPage(String pageName, String title, ImageDescriptor titleImage, String prefName) {
		super(pageName, title, titleImage, prefName, Messages.OLD_RBS_SERVICE_NAME);
	}

	public RBServerExistsPage(String pageName, String prefName) {
		super(pageName, prefName, Messages.OLD_RBS_SERVICE_NAME);
	}
	
	/**
	 * Ensures fields are not null or blank values
	 */
	public void validatePage() {
		//Check service name
		boolean valid  = true;
		// This is the default message, kept when no more specific case below applies.
		String errorMsg = Messages.INVALID_INSTALL_DIR;

		if (Utils.isWin32()) {
			// The service name is checked only on Windows.
			if (serviceName == null || serviceName.length()==0) {
				valid = false;
				errorMsg = Messages.INVALID_SERVICE_NAME;
			}
		}
		
		// A later case can overwrite the service-name message: with a blank service name on
		// Windows and a readable jar that is not new-style, the jar-version message is the one
		// shown.
		if (!RBSConfig.isValidInstallDir(installDir)) {
			valid = false;
			//there is a special case here
			if (installDir == null || installDir.equals("")) {
				//leave as traditional invalid remote buildserver dir
			} else if (new File(installDir, Messages.REMOTE_BUILDSERVER_JAR_LOCATION).canRead()) {
				//check to see if it's a new style jar
				if (!RBSConfig.newStyleRBSJar(installDir)) {
					errorMsg = Messages.INVALID_REMOTE_BUILDSERVER_JAR_VERSION;
				}
			}
		}

		// A page that is not enabled passes whatever its fields hold.
		if (valid || !enabled) {
			setPageComplete(true);
			setErrorMessage(null);
			return;
		} else {
			setPageComplete(false);			
			setErrorMessage(errorMsg);
		}
	}

	protected void expandAction() {
		// Returns with nothing done if the user cancels the confirmation.
		if (!MessageDialog.openConfirm(this.getShell(), Messages.CONFIRM_INSTALL_TITLE, NLS.bind(Messages.CONFIRM_INSTALL_MSG, installDir) )) {
			return;
		}
		
		String hostName = Utils.getLocalHostName();
		if (hostName == null) {
			hostName = "localhost";
		}
		String[] jreLocs = Config.getJres();
		String jreDir = jreLocs[0];
		// portNo is empty, so parseInt throws and nPortNo stays 0.
		String portNo = "";

		String elvilixServer = SessionManager.getSession().getHtmlServer();
		ScopedPreferenceStore sPrefStore = new ScopedPreferenceStore(new ConfigurationScope(), Activator.getDefault().getBundle().getSymbolicName());
		int nPortNo = 0;
		try {
			nPortNo = Integer.parseInt(portNo);
		} catch (NumberFormatException e) {
		}
		
		// Passes the chosen settings and the configuration-scope store on to
		// Dialogs.ExpandClientProgress.
		Dialogs.ExpandClientProgress(this.getShell(),installDir, jreDir, hostName, nPortNo, elvilixServer, serviceName,sPrefStore);
	}

}
