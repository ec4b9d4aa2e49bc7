package com.elvilix.machineconfig.ui.actions;

import com.elvilix.core.Utils;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.actions.AbstractActionDelegate;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.dialogs.RegistrationDialog;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.Window;

/**
 * Launches the registration dialog and validates the entered registration code.
 */
public class LaunchRegistrationAction extends AbstractActionDelegate {

    /**
     * Default Constructor.
     */
    public LaunchRegistrationAction() {
        super();
    }

    /**
     * @param aViewer structured viewer to use with super class.
     * @see org.eclipse.jface.viewers.StructuredViewer
     */
    public LaunchRegistrationAction( StructuredViewer aViewer ) {
        super(aViewer);
    }

    /**
     * Perform the registration action.
     * 
     * @see com.elvilix.core.ui.actions.AbstractActionDelegate#run()
     */
    public void run() {
        // Starts empty so a cancelled dialog falls through the length check below without
        // validating anything.
        String regCode = ""; //$NON-NLS-1$
        // The dialog is parented on the active workbench shell, so the action needs an active
        // workbench window.
        RegistrationDialog dlg = new RegistrationDialog(UIUtils.getActiveWorkbenchShell(), PreferencesMessages.REGISTRATION_TITLE, PreferencesMessages.REGISTRATION_MESSAGE);
        if (dlg.open() == Window.OK) {
            regCode = dlg.getRegistrationCode();
        }

        // An empty code, whether from cancel or from OK with a blank field, skips validation
        // entirely.
        if (regCode.length() > 0) {
            // The boolean result of the validation is discarded, so this call is kept only for
            // what it does itself.
            Utils.isValidRegistration(regCode);
        }
    }
}
