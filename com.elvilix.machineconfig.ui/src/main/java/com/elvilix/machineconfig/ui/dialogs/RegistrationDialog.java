/*
 * A dialog that asks for a registration code, built from OMDialog's link and text-field helpers,
 * with an OK button and a LATER button that cancels. The code is read from the field only when OK
 * is pressed, so getRegistrationCode returns null after LATER or after closing.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class RegistrationDialog extends OMDialog {
	private String registrationCode;

	public RegistrationDialog(Shell shell, String title) {
		super(shell, PreferencesMessages.REGISTRATION_TITLE);
		addLink(PreferencesMessages.REGISTRATION_MESSAGE,false, 450);
		addLink(Messages.LOOKING_FOR ,false, 450);
		addLink(Messages.REDUCE, false, 450);
		addLink(Messages.IMPROVE, false, 450);
		// The same label string is the key that setRegistrationCode later uses to read the value.
		addTextField(Messages.REGISTRATION_CODE, "",true,200);	
	}
	
	public RegistrationDialog(Shell shell, String title, String description) {
		super(shell, PreferencesMessages.REGISTRATION_TITLE);
		addLink(PreferencesMessages.REGISTRATION_MESSAGE,false, 450);
		addLink(Messages.LOOKING_FOR ,false, 450);
		addLink(Messages.REDUCE, false, 450);
		addLink(Messages.IMPROVE, false, 450);
		addTextField(Messages.REGISTRATION_CODE, "",true,200);	
	}
		
	private void setRegistrationCode() {
		registrationCode = getStringValue(Messages.REGISTRATION_CODE);
	}
	
	public String getRegistrationCode() {
		return registrationCode;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		// LATER carries the CANCEL id, so choosing it cancels the dialog.
		createButton(parent, CANCEL, "LATER", false);
	}

	protected void okPressed() {
		super.okPressed();
		// This runs after super.okPressed, so the value must still be readable through
		// getStringValue once the dialog has closed.
		setRegistrationCode();
	}
	
}
