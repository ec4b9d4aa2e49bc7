package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.machineconfig.core.models.Config;

import org.eclipse.swt.widgets.Shell;

/**
 * Shows a Dialog asking for the java home directory.
 * 
 * @see com.elvilix.core.ui.dialogs.OMDialog
 */
public class JavaHomeDialog extends OMDialog {

    private String javaHome;

    private boolean isValid;

    /**
     * Construct an OMDialog with default size, title and message.
     * 
     * @param shell the Shell to use.
     */
    public JavaHomeDialog(Shell shell) {
        super(shell, Messages.CONFIRM_JAVAHOME_TITLE, Messages.CONFIRM_JAVAHOME_MSG);
        addTextField(Messages.CONFIRM_JAVAHOME_HEADER, "", false, 200); //$NON-NLS-1$ 
    }

    /** The java home directory. */
    public String getJavaHome() {
        return javaHome;
    }

    /**
     * When the ok button is pressed, read and check the java home directory; the dialog only closes if it is valid.
     * 
     * @see com.elvilix.core.ui.dialogs.OMDialog#okPressed()
     */
    protected void okPressed() {
        // The dialog stays open while the directory is invalid, because super.okPressed runs only
        // on success.
        setJavaHome();
        if (isValid()) {
            super.okPressed();
        }
    }

    /** Set the value of the java home directory. */
    private void setJavaHome() {
        javaHome = getStringValue(Messages.CONFIRM_JAVAHOME_HEADER);
        // The values are committed before they are tested, so the value tested and the value
        // returned come from the same read.
        commitValues();
        // The flag is reset to valid first, so a directory that failed an earlier attempt can
        // succeed now.
        setValid();
        setErrorMessage(null);
        // An empty result from testJre counts as invalid, and the error is shown in the still-open
        // dialog.
        if (Config.testJre(javaHome).length() == 0) {
            setValid(false);
            setErrorMessage("Java directory is invalid");
        }
    }

    /** Return true if the java home directory is valid. */
    public boolean isValid() {
        return isValid;
    }

    /** Set whether the java home directory is valid. */
    public void setValid( boolean aIsValid ) {
        isValid = aIsValid;
    }

    /** Set that the value of the java home is valid. */
    public void setValid() {
        isValid = true;
    }
}
