/*
 * Wizard page for an existing server install directory that checks the directory, and on Windows a
 * service name, before letting the page complete. The expand action asks for confirmation and then
 * installs into that directory using the local host name and the first configured JRE.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.core.models.KBConfig;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class KBServerExistsPage extends AbstractExistsPage {

	public KBServerExistsPage() {
		super(Messages.KB_SERVER_TITLE, Messages.KB_SERVER_QUERY, null, PreferencesConstants.kb_install_dir_pref,
				Messages.OLD_KB_SERVICE_NAME);
	}

	public KBServerExistsPage(String pageName, String prefName) {
		super(pageName, prefName, Messages.OLD_KB_SERVICE_NAME);
	}

	@Override
	public void validatePage() {
		boolean valid = true;
		// The directory message is the default; a missing Windows service name replaces it, so
		// when both checks fail the service-name message is the one shown.
		String errorMsg = Messages.INVALID_INSTALL_DIR;
		if (Utils.isWin32()) {
			// make sure service name specified
			if (serviceName == null || serviceName.length() == 0) {
				valid = false;
				errorMsg = Messages.INVALID_SERVICE_NAME;
			}
		}

		// check install dir
		if (!KBConfig.isValidInstallDir(installDir))
			valid = false;

		// A disabled page is always marked complete, even when the values are invalid.
		if (!valid && enabled) {
			setPageComplete(false);
			setErrorMessage(errorMsg);
		} else {
			setPageComplete(true);
			setErrorMessage(null);
		}
	}
	
	@Override
	protected void expandAction() {
		// ask for confirmation
		if (!MessageDialog.openConfirm(getShell(), Messages.CONFIRM_INSTALL_TITLE,
				NLS.bind(Messages.CONFIRM_INSTALL_MSG, installDir))) {
			return;
		}

		// Falls back to "localhost" when the local name cannot be resolved.
		String hostName = Utils.getLocalHostName();
		if (hostName == null) {
			hostName = "localhost";
		}
		// Config.getJres() must return at least one entry, or indexing [0] throws.
		String [] jreLocs = Config.getJres();
		String jreDir = jreLocs[0];
		ScopedPreferenceStore sPrefStore = new ScopedPreferenceStore(new ConfigurationScope(), 
				Activator.getDefault().getBundle().getSymbolicName());
		
		// Passes empty database user and password, then 0 and the page's service name, to a
		// different ExpandKBServerProgress overload from the one KBConfigDialog uses.
		Dialogs.ExpandKBServerProgress(getShell(), installDir, jreDir, hostName, "", "", 0, serviceName, sPrefStore);
	}

}
