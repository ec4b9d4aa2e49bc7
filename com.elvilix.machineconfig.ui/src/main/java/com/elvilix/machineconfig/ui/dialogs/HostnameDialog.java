package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;

import org.eclipse.swt.widgets.Shell;

public class HostnameDialog extends OMDialog {

    /** The host name. */
    private String hostName;

    /**
     * Construct an OM Dialog with default size and a title.
     * 
     * @param shell the Shell to use.
     * @param title Title of the dialog
     */
    public HostnameDialog(Shell shell, String title) {
        super(shell, title);
        // The field is keyed by its header message, which setHostname uses to read it back, and it
        // defaults to localhost.
        addTextField(Messages.HOSTNAME_HEADER, "localhost", false, 200);
    }

    /**
     * Construct an OM Dialog with default size, a title, and a leading message.
     * 
     * @param shell the Shell to use.
     * @param title Title of the dialog
     * @param message Message to append to the title.
     */
    public HostnameDialog(Shell shell, String title, String message) {
        super(shell, title, message);
        addTextField(Messages.HOSTNAME_HEADER, "localhost", false, 200);
    }

    /** Set the host name from the dialog. */
    private void setHostname() {
        hostName = getStringValue(Messages.HOSTNAME_HEADER);
    }

    /** Return the host name for the dialog. */
    public String getHostname() {
        return hostName;
    }

    /** When the ok button is pressed, get the host name from the dialog. */
    protected void okPressed() {
        super.okPressed();
        // The host name is read only on OK, so getHostname returns null after cancel.
        setHostname();
    }
}
