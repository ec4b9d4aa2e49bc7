/*
 * Collects a username and password and checks them through the session's credentials manager; in
 * ADD_MODE it asks for the password twice and registers the user while validating. Each Login
 * press counts one attempt, and the fifth failure closes the dialog with invalid credentials. A
 * CredentialsException with code 1 closes it as a new user. On every close, the plugin
 * configuration preferences either store the encrypted credentials or are cleared, depending on
 * the checkbox. Callers read hasValidCreds, isNewUser and getUserName after the dialog closes.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.core.ui.dialogs.AbstractTitleAreaDialog;
import com.elvilix.integration.CredentialsException;
import com.elvilix.integration.OMCipher;
import com.elvilix.machineconfig.core.Activator;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.Preferences;

public class LoginDialog extends AbstractTitleAreaDialog {
	
	// layout declarations
	Text usernameTxt;
	/**
	 * matchPasswordTxt is created only in ADD_MODE and stays null otherwise.
	 */
	Text passwordTxt;
	Text matchPasswordTxt;
    private Button savepasswordCB;
    
   
	/**
	 * Result fields, set by doLogin and setReturnAndClose and read through the getters after
	 * close.
	 */
	private boolean validCreds;
	private boolean addNewUser;
	private String userName;
	/**
	 * Either LOGIN_MODE or ADD_MODE; it selects the message, the extra password field and which
	 * credentials call doLogin makes.
	 */
	private int mode = 0;
	
	/** Prompt for username/password */
	public static final int LOGIN_MODE = 0;
	
	/** Display messages for adding a new user and ask for the password twice */
	public static final int ADD_MODE = 1;
	
	private static final int ALLOWED_ATTEMPTS = 5;

	/**
	 * Incremented before the field checks, so a press with an empty field also uses up an attempt.
	 */
	private int attempts = 0;
		
	
	public LoginDialog(Shell parentShell, String omServer, int mode) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.ON_TOP); 
		this.mode = mode;
	}

	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Meister Login");
		// Set here so the base dialog has the description when it builds its title area.
		super.description = "Login to access Meister";
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		if (mode == ADD_MODE) {
			setMessage("Welcome! Meister has indentified you as a new user. Please enter your Username and Password " +
					"and then contact your Meister Administrator if you need to adjust your Group access.");
		} else {
			setMessage("Please enter your Username and Password in order to access Meister.");			
		}
		return control;
	}
	
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));		
		
		Composite cmp_Login = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		cmp_Login.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		cmp_Login.setLayoutData(gridData);
		
		// Setup the username field
		Label clbl_Username = new Label(cmp_Login,SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.widthHint = 75;
		gridData.horizontalAlignment = SWT.RIGHT;
		clbl_Username.setLayoutData(gridData);
		clbl_Username.setText("Username");

		usernameTxt = new Text(cmp_Login, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 200;
        usernameTxt.setLayoutData(gridData);

        // Setup the password field
		Label clbl_Password = new Label(cmp_Login, SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.widthHint = 75;
		gridData.horizontalAlignment = SWT.RIGHT;
		clbl_Password.setLayoutData(gridData);
		clbl_Password.setText("Password");

		passwordTxt = new Text(cmp_Login, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 200;
        passwordTxt.setLayoutData(gridData);
        passwordTxt.setEchoChar('*');

		if (mode == ADD_MODE) {
	        // Setup the matching password
			Label matchPassLbl = new Label(cmp_Login, SWT.NONE);
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
			gridData.widthHint = 75;
			gridData.horizontalAlignment = SWT.RIGHT;
			matchPassLbl.setLayoutData(gridData);
			matchPassLbl.setText("Re-enter Password");
	
			matchPasswordTxt = new Text(cmp_Login, SWT.SINGLE | SWT.BORDER);
	        gridData = new GridData(GridData.FILL_HORIZONTAL);
	        gridData.widthHint = 200;
	        matchPasswordTxt.setLayoutData(gridData);
	        matchPasswordTxt.setEchoChar('*');
		}

		// The session's user name is the default; the OS login name is used when the session has
		// none.
		String userName = SessionManager.getSession().getUserName();
        if (userName == null) {
        	//if null use current OS user login name
        	userName = System.getProperty("user.name");
        }
        
        usernameTxt.setText(userName);
		
		// Setup the SavePassword checkbox
		Label savePasswordLabel = new Label(cmp_Login,SWT.NONE);
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.widthHint = 100;
        gridData.horizontalAlignment = SWT.RIGHT;
        savePasswordLabel.setLayoutData(gridData);
        savePasswordLabel.setText("Save Credentials?");
        savepasswordCB = new Button(cmp_Login, SWT.CHECK);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 200;

        OMCipher omc = new OMCipher();
		Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
		String encUser = prefs.get("cred1", "");
		String encPW = prefs.get("cred2", "");		
		// A null cred3 means nothing was ever saved, so the checkbox stays unchecked and the
		// defaults stay. "true" restores the decrypted saved username and password, replacing the
		// default name; any other value leaves the box unchecked.
		String saveCreds = prefs.get("cred3", null);
		
		if (saveCreds != null) {
			Boolean saveCredsSelected = Boolean.valueOf(saveCreds);
			savepasswordCB.setSelection(saveCredsSelected);
			if (saveCredsSelected) {
				usernameTxt.setText(omc.decryptString(encUser));
				passwordTxt.setText(omc.decryptString(encPW));
			}
		}		
        
		return composite;
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).numColumns++;
		Button button = new Button(parent, SWT.PUSH);
		button.setText("Login");
	
		button.setFont(JFaceResources.getDialogFont());
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				doLogin();
			}
		});

		Shell shell = parent.getShell();
		if (shell != null) {
			// Making Login the default button lets Enter submit the form.
			shell.setDefaultButton(button);
		}
		setButtonLayoutData(button);		
	}
	
	
	private void doLogin() {
		validCreds = false;
		attempts++;
		if (!editCheck()) return;

		
		String username = usernameTxt.getText().trim();
		// Spaces are sent as "%20", so "jo smith" is validated as "jo%20smith", while
		// setReturnAndClose receives the plain trimmed text.
		username = username.replaceAll(" ", "%20");
		
		try {
			if (mode == ADD_MODE) {
				validCreds = SessionManager.getSession().getCredentialsManager().addAndValidateCredentials(username, passwordTxt.getText().trim());
			} else {
				validCreds = SessionManager.getSession().getCredentialsManager().validateCredentials(username, passwordTxt.getText().trim());
			}			
			
			if (validCreds) {
				setReturnAndClose(usernameTxt.getText().trim(), true, false);
			} else {
				// With 5 allowed attempts, failures 1 to 4 report 4 down to 1 remaining, and the
				// fifth closes the dialog with validCreds false.
				if (attempts >= ALLOWED_ATTEMPTS) {
					setReturnAndClose(usernameTxt.getText().trim(), false, false);
				} else {
					setErrorMessage("The Username and Password are not valid. You have " + 
							(ALLOWED_ATTEMPTS-attempts) + " login attempts remaining.");
				}
			}
			
		} catch (CredentialsException ce) {
			// Code 1 marks an unknown user and closes with addNew true; any other code only shows
			// the message, and that attempt stays counted.
			if (ce.getCode() == 1) {
				setReturnAndClose(usernameTxt.getText().trim(), false, true); // true = new user
			} else {
				setErrorMessage("Validation Error: " + ce.getMessage());
			}
		}
					

	}
	
	/**
	 * The checks run in order username, password, then the repeat password, so only the first
	 * problem is reported; the two passwords are compared after trimming.
	 */
	private boolean editCheck() {
		
		if (usernameTxt.getText() == null || usernameTxt.getText().equals("")) {
			setErrorMessage("Please enter a Username.");
			return false;
		}
		
		if (passwordTxt.getText() == null || passwordTxt.getText().equals("")) {
			setErrorMessage("Please enter a Password.");
			return false;
		}
		
		if (mode == ADD_MODE) {
			if (matchPasswordTxt.getText() == null || matchPasswordTxt.getText().equals("")
					|| !passwordTxt.getText().trim().equals(matchPasswordTxt.getText().trim())) {
				setErrorMessage("Please make sure the entered password values match.");
				return false;
			}	
		} 
		
		setErrorMessage(null);
		return true;
		
	}
	
	private void setReturnAndClose(String user, boolean valid, boolean addNew) {
		validCreds = valid;
		addNewUser = addNew;
		
		if (user.contains("\\")) {
			user = user.substring(user.lastIndexOf("\\")+1);
		}
		
		userName = user;
		
		// save username/password if requested
		if (savepasswordCB.getSelection()) {
			OMCipher omc = new OMCipher();
			String encUser = omc.encryptString(userName);
			String encPW = omc.encryptString(passwordTxt.getText());
			
			Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
			prefs.put("cred1", encUser);
			prefs.put("cred2", encPW);
			prefs.put("cred3", "true");
			
		} else {
			Preferences prefs = Activator.getDefault().getPluginConfigurationPreferences();
			prefs.put("cred1", "");
			prefs.put("cred2", "");
			prefs.put("cred3", "false");
		}
		
		// close
		close();	
	}
	
	public boolean isNewUser() {
		return addNewUser;
	}
	
	public boolean hasValidCreds() {
		return validCreds;
	}
	
	public String getUserName() {
		return userName;
	}

}
