package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a Dialog asking for the database user id and password.
 * 
 * @see com.elvilix.core.ui.dialogs.OMDialog
 */
public class DatabaseDialog extends OMDialog {

    String userid = ""; //$NON-NLS-1$

    String password = ""; //$NON-NLS-1$

    /**
     * Construct the dialog with a user id field and a password field.
     * 
     * @param shell the Shell to use.
     * @param title Title of the dialog (not used, a fixed title is shown)
     */
    public DatabaseDialog(Shell shell, String title) {
        // The title argument is ignored in favour of a fixed title.
        super(shell, "Database Parameters"); //$NON-NLS-1$
        // The keys "UserId" and "Password" are also the lookup names used by the setters below and
        // must stay identical.
        addTextField("UserId", "", false, 200); //$NON-NLS-1$ //$NON-NLS-2$
        addPasswordField("Password", "", false, 200); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void setUserId() {
        userid = getStringValue("UserId"); //$NON-NLS-1$
    }

    public String getUserId() {
        return userid;
    }

    private void setPassword() {
        password = getStringValue("Password"); //$NON-NLS-1$
    }

    public String getPassword() {
        return password;
    }

    /**
     * Create the buttons for the button bar of this Dialog.
     */
    protected void createButtonsForButtonBar( Composite aParent ) {
        createButton(aParent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(aParent, IDialogConstants.CANCEL_ID, "Cancel", false); //$NON-NLS-1$
    }

    /**
     * When the ok button is pressed, read the user id and password from the dialog.
     * 
     * @see com.elvilix.core.ui.dialogs.OMDialog#okPressed()
     */
    protected void okPressed() {
        // The values are read after super.okPressed, so this relies on the base dialog still
        // allowing field reads after it returns; both stay empty if OK is never pressed.
        super.okPressed();
        setUserId();
        setPassword();
    }
}
