/*
 * Builds a two-column SWT group of labelled SMTP fields and checkboxes, fills it from a KBConfig,
 * and writes edits back into that same object. Text edits only mark the panel dirty. When a dirty
 * field loses focus, retestPanel validates the fields through the KBConfig checks, flags labels,
 * tooltips and the inherited error list, and copies passing values into kb. Checkbox listeners
 * write login, password and SSL state into kb at once and keep the login and password boxes
 * consistent with each other. init reloads the widgets from kb, and disableAll saves each
 * control's enabled state in an inherited map before disabling it.
 */
package com.elvilix.machineconfig.ui.panels;

import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.controls.OMSWTFactory;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.ui.ElvilixMachinePreferencePage;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import java.util.HashMap;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Relies on members inherited from PanelConfig: is_dirty, isPanelEnabled, itemsEnabled and
 * prefPage, plus setDirty, setValid, setInvalid, addError, removeError and isPanelValid.
 */
public class EmailPanelConfig extends PanelConfig
{
	private OMLabel smtpHostLabel;
	private OMLabel smtpPortLabel;
	private OMLabel emailLoginLabel;
	private OMLabel emailPasswordLabel;
	private OMLabel emailReturnAddressLabel;
	private OMLabel emailDisplayAddressLabel;

	private Button smtpUsesLoginBox;
	private Button smtpUsesPasswordBox;
	private Button smtpUsesSSLBox;

	private Text smtpHost;
	private Text smtpPort;
	private Text emailLogin;
	private Text emailPassword;
	private Text emailReturnAddress;
	private Text emailDisplayAddress;

	/**
	 * The shared model: the constructor and init read from it, while the listeners and retestPanel
	 * write to it. Anonymous listeners read this field when an event fires, so after setKb they
	 * act on the new object.
	 */
	private KBConfig kb;

	/**
	 * Delegates to the three-argument constructor, so prefPage is assigned only after every widget
	 * and listener already exists.
	 */
	public EmailPanelConfig(Composite parent, int style, KBConfig kb_ini, PreferencePage prefPage)
	{
		this(parent, style, kb_ini);
		this.prefPage = prefPage;
	}
	
	/**
	 * Controls are added to emailGroup in a fixed order that fills its two columns row by row: a
	 * label then its text box, or a checkbox then an empty filler cell. Inserting or removing one
	 * control shifts every later control into the wrong column.
	 */
	public EmailPanelConfig(Composite parent, int style, KBConfig kb_ini)
	{

		super(parent, style);
		this.kb = kb_ini;

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		this.setLayout(layout);

		// Built here but attached to the panel itself only at the end of the constructor.
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.verticalAlignment = SWT.FILL;

		Group emailGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		emailGroup.setFont(this.getFont());
		GridLayout emailGroupLayout = new GridLayout();
		emailGroupLayout.numColumns = 2;
		emailGroup.setLayout(emailGroupLayout);

		// Attached to emailGroup at the end of the constructor, after all children have been
		// added.
		GridData emailGroupLayoutData = new GridData();
		emailGroupLayoutData.grabExcessHorizontalSpace = true;
		emailGroupLayoutData.grabExcessVerticalSpace = true;
		emailGroupLayoutData.verticalAlignment = SWT.FILL;
		emailGroupLayoutData.horizontalAlignment = SWT.FILL;

		//smtp server hostname label
		smtpHostLabel = new OMLabel(emailGroup, SWT.NONE,false);
		smtpHostLabel.setText(PreferencesMessages.kb_email_server_label);
		smtpHostLabel.setToolTipText(PreferencesMessages.kb_email_server_tooltip);

		//smtp server hostname text box
		smtpHost = OMSWTFactory.OMText(emailGroup, SWT.BORDER);
		smtpHost.setText(kb.getSmtpHost());
		smtpHost.setToolTipText(PreferencesMessages.kb_email_server_tooltip);
		// The initial check marks the field invalid but does not call addError, so the inherited
		// error list is only filled once retestPanel runs.
		if (!kb.isSmtpHostValid(smtpHost.getText())) {
			smtpHostLabel.showError(PreferencesMessages.kb_email_server_error_tooltip);
			smtpHost.setToolTipText(PreferencesMessages.kb_email_server_error_tooltip);
			setInvalid(smtpHost);
		}
		// Typing only marks the panel dirty. The host reaches kb in retestPanel, and only if it
		// passes isSmtpHostValid.
		smtpHost.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		smtpHost.addFocusListener( new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			
			public void focusLost(FocusEvent e)
			{
				// Revalidates the whole panel, not just this field, and only while is_dirty is
				// set.
				if(is_dirty)
					retestPanel();
			}
			
		});
		GridData smtpHostLayoutData = ElvilixMachinePreferencePage.textGridData(smtpHost);
		smtpHost.setLayoutData(smtpHostLayoutData);

		//smtp server port label
		smtpPortLabel = new OMLabel(emailGroup, SWT.NONE,false);
		smtpPortLabel.setText(PreferencesMessages.kb_email_port_label);
		smtpPortLabel.setToolTipText(PreferencesMessages.kb_email_port_tooltip);

		//smtp server port text box
		smtpPort = OMSWTFactory.OMText(emailGroup, SWT.BORDER);
		smtpPort.setText(kb.getSmtpPort());
		smtpPort.setToolTipText(PreferencesMessages.kb_email_port_tooltip);
		if (!kb.isSmtpPortValid(smtpPort.getText())) {
			smtpPortLabel.showError(PreferencesMessages.kb_email_port_error_tooltip);
			smtpPort.setToolTipText(PreferencesMessages.kb_email_port_error_tooltip);
			setInvalid(smtpPort);
		}
		smtpPort.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		// Same focus-loss rule as the host field: a dirty panel is fully revalidated.
		smtpPort.addFocusListener( new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			
			public void focusLost(FocusEvent e)
			{
				if(is_dirty)
					retestPanel();
			}
			
		});
		GridData smtpPortLayoutData = ElvilixMachinePreferencePage.textGridData(smtpPort,5);
		smtpPort.setLayoutData(smtpPortLayoutData);

		//smtp server uses login box
		smtpUsesLoginBox = OMSWTFactory.OMButton(emailGroup, SWT.LEFT | SWT.CHECK);
		smtpUsesLoginBox.setText(PreferencesMessages.kb_email_uses_login_button);
		smtpUsesLoginBox.setToolTipText(PreferencesMessages.kb_email_uses_login_tooltip);
		// A stored non-empty login overrides a false usesLogin, and true is written back into kb
		// during construction.
		smtpUsesLoginBox.setSelection(kb.getUsesLogin());
		String emailLoginTxt = kb.getEmailLogin();
		if (emailLoginTxt != null && emailLoginTxt.length() > 0) {
			kb.setUsesLogin(true);
			smtpUsesLoginBox.setSelection(true);
		}
		smtpUsesLoginBox.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Ticking copies both current texts into kb and enables only the login field.
				// Unticking sets login and password in kb to null, unticks and disables the
				// password controls, and clears the login error mark.
				if (smtpUsesLoginBox.getSelection()) {
					emailLogin.setEnabled(true);
					kb.setUsesLogin(true);
					kb.setEmailLogin(emailLogin.getText());
					kb.setEmailPassword(emailPassword.getText());
				} else {
					emailLogin.setEnabled(false);
					emailPassword.setEnabled(false);
					smtpUsesPasswordBox.setSelection(false);
					kb.setUsesLogin(false);
					kb.setEmailLogin(null);
					kb.setEmailPassword(null);
					emailLoginLabel.clearError(PreferencesMessages.kb_email_login_tooltip);
					emailLogin.setToolTipText(PreferencesMessages.kb_email_login_tooltip);
					setValid(emailLogin);
				}
				setDirty();
			}
		});

		//filler cell
		Composite spacerComposite = new Composite(emailGroup, SWT.NONE);
		GridData spacerLayoutData = new GridData();
		spacerLayoutData.horizontalAlignment = GridData.CENTER;
		spacerLayoutData.verticalAlignment = GridData.CENTER;
		spacerLayoutData.widthHint = 0;
		spacerLayoutData.heightHint = 0;
		spacerComposite.setLayoutData(spacerLayoutData);

		//smtp login name label
		emailLoginLabel = new OMLabel(emailGroup, SWT.NONE,false);
		emailLoginLabel.setText(PreferencesMessages.kb_email_login_label);
		emailLoginLabel.setToolTipText(PreferencesMessages.kb_email_login_tooltip);

		//smtp login name text box
		emailLogin = OMSWTFactory.OMText(emailGroup, SWT.BORDER);
		// The login text is loaded even when usesLogin is false. It is then shown disabled.
		emailLogin.setText(kb.getEmailLogin());
		emailLogin.setToolTipText(PreferencesMessages.kb_email_login_tooltip);
		// The login is checked only when usesLogin is true, which includes the case forced on
		// above from a non-empty stored login.
		if (kb.getUsesLogin() && !kb.isEmailLoginValid(emailLogin.getText())) {
			emailLoginLabel.showError(PreferencesMessages.kb_email_login_error_tooltip);
			emailLogin.setToolTipText(PreferencesMessages.kb_email_login_error_tooltip);
			setInvalid(emailLogin);
		}
		emailLogin.setEnabled(smtpUsesLoginBox.getSelection());
		// This listener is attached after the initial setText, so loading the stored login does
		// not fire it. Any later change ticks the login box and sets usesLogin in kb, but it does
		// not enable the password field.
		emailLogin.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
				smtpUsesLoginBox.setSelection(true);
				kb.setUsesLogin(true);
			}
		});
		emailLogin.addFocusListener( new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			
			public void focusLost(FocusEvent e)
			{
				if(is_dirty)
					retestPanel();
			}
			
		});
		GridData emailLoginLayoutData = ElvilixMachinePreferencePage.textGridData(emailLogin);
		emailLogin.setLayoutData(emailLoginLayoutData);

		//smtp uses password button
		String emailPw = kb.getEmailPassword();
		smtpUsesPasswordBox = OMSWTFactory.OMButton(emailGroup, SWT.LEFT | SWT.CHECK);
		smtpUsesPasswordBox.setText(PreferencesMessages.kb_email_uses_password_button);
		smtpUsesPasswordBox.setToolTipText(PreferencesMessages.kb_email_uses_password_tooltip);
		// The box is ticked only for a non-empty stored password. Unlike the login, nothing is
		// written back into kb here.
		if (emailPw != null && emailPw.length() > 0) {
			smtpUsesPasswordBox.setSelection(true);
		} else {
			smtpUsesPasswordBox.setSelection(false);
		}
		smtpUsesPasswordBox.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Ticking the password also ticks the login box if needed, enabling the login
				// field and storing its text. Unticking sets only the password in kb to null and
				// leaves the login untouched.
				if (smtpUsesPasswordBox.getSelection()) {
					emailPassword.setEnabled(true);
					kb.setEmailPassword(emailPassword.getText());
					if (!smtpUsesLoginBox.getSelection()) {
						emailLogin.setEnabled(true);
						kb.setUsesLogin(true);
						kb.setEmailLogin(emailLogin.getText());
						smtpUsesLoginBox.setSelection(true);
					}
				} else {
					emailPassword.setEnabled(false);
					kb.setEmailPassword(null);
				}
				setDirty();
			}
		});

		//filler cell
		spacerComposite = new Composite(emailGroup, SWT.NONE);
		spacerComposite.setLayoutData(spacerLayoutData);

		//smtp password label
		emailPasswordLabel = new OMLabel(emailGroup, SWT.NONE,false);
		emailPasswordLabel.setText(PreferencesMessages.kb_email_password_label);
		emailPasswordLabel.setToolTipText(PreferencesMessages.kb_email_password_tooltip);

		//smtp login password text box
		emailPassword = OMSWTFactory.OMText(emailGroup, SWT.BORDER);
		// Masks typed characters. getEmailPassword still returns the real text.
		emailPassword.setEchoChar('*');
		emailPassword.setText(emailPw);
		emailPassword.setToolTipText(PreferencesMessages.kb_email_password_tooltip);
		// Typing ticks the password box but does not store the text. retestPanel writes it into kb
		// while the box is ticked.
		emailPassword.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
				smtpUsesPasswordBox.setSelection(true);
			}
		});
		emailPassword.addFocusListener( new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			
			public void focusLost(FocusEvent e)
			{
				if(is_dirty)
					retestPanel();
			}
			
		});
		GridData emailPasswordLayoutData = ElvilixMachinePreferencePage.textGridData(emailPassword);
		emailPassword.setLayoutData(emailPasswordLayoutData);

		//smtp server uses SSL button
		smtpUsesSSLBox = OMSWTFactory.OMButton(emailGroup, SWT.LEFT | SWT.CHECK);
		smtpUsesSSLBox.setText(PreferencesMessages.kb_email_uses_SSL_button);
		smtpUsesSSLBox.setToolTipText(PreferencesMessages.kb_email_uses_SSL_tooltip);
		smtpUsesSSLBox.setSelection(kb.getUsesSSL());
		// SSL has no validity rule, so the checkbox state goes into kb immediately.
		smtpUsesSSLBox.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				setDirty();
				kb.setUsesSSL(smtpUsesSSLBox.getSelection());
			}
		});

		//filler cell
		spacerComposite = new Composite(emailGroup, SWT.NONE);
		spacerComposite.setLayoutData(spacerLayoutData);

		//email return address label
		emailReturnAddressLabel = new OMLabel(emailGroup, SWT.NONE,false);
		emailReturnAddressLabel.setText(PreferencesMessages.kb_email_return_label);
		emailReturnAddressLabel.setToolTipText(PreferencesMessages.kb_email_return_tooltip);

		//email return address text box
		emailReturnAddress = OMSWTFactory.OMText(emailGroup, SWT.BORDER);
		emailReturnAddress.setText(kb.getSenderEmail());
		emailReturnAddress.setToolTipText(PreferencesMessages.kb_email_return_tooltip);
		if (!kb.isSenderEmailValid(emailReturnAddress.getText())) {
			emailReturnAddressLabel.showError(PreferencesMessages.kb_email_return_error_tooltip);
			emailReturnAddress.setToolTipText(PreferencesMessages.kb_email_return_error_tooltip);
			setInvalid(emailReturnAddress);
		}
		// Typing only marks the panel dirty. The return address is copied into kb by retestPanel
		// once it passes isSenderEmailValid.
		emailReturnAddress.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		
		emailReturnAddress.addFocusListener( new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			
			public void focusLost(FocusEvent e)
			{
				if(is_dirty)
					retestPanel();
			}
			
		});
		GridData emailReturnAddressLayoutData = ElvilixMachinePreferencePage.textGridData(emailReturnAddress);
		emailReturnAddress.setLayoutData(emailReturnAddressLayoutData);

		//email display address label
		emailDisplayAddressLabel = new OMLabel(emailGroup, SWT.NONE,false);
		emailDisplayAddressLabel.setText(PreferencesMessages.kb_email_display_label);
		emailDisplayAddressLabel.setToolTipText(PreferencesMessages.kb_email_display_tooltip);

		//email display address text box
		emailDisplayAddress = OMSWTFactory.OMText(emailGroup, SWT.BORDER);
		emailDisplayAddress.setText(kb.getEmailDisplay());
		emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_tooltip);
		if (!kb.isSenderEmailDisplayValid(emailDisplayAddress.getText())) {
			emailDisplayAddressLabel.showError(PreferencesMessages.kb_email_display_error_tooltip);
			emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_error_tooltip);
			setInvalid(emailDisplayAddress);
		}
		// Unlike the other text fields, the display address is written into kb on every change,
		// before any validation.
		emailDisplayAddress.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
				kb.setEmailDisplay(emailDisplayAddress.getText());
			}
		});
		emailDisplayAddress.addFocusListener( new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			
			public void focusLost(FocusEvent e)
			{
				if(is_dirty)
					retestPanel();
			}
			
		});
		GridData emailDisplayAddressLayoutData = ElvilixMachinePreferencePage.textGridData(emailDisplayAddress);
		emailDisplayAddress.setLayoutData(emailDisplayAddressLayoutData);

		emailGroup.setLayoutData(emailGroupLayoutData);
		this.setLayoutData(layoutData);
	}

	public KBConfig getKb()
	{
		return kb;
	}

	/**
	 * Only swaps the reference. The widgets keep their old values until init reloads them from the
	 * new object.
	 */
	public void setKb(KBConfig kb)
	{
		this.kb = kb;
	}

	/**
	 * Each String getter returns the live widget text at call time, which may differ from kb. The
	 * Text getters return the widgets themselves.
	 */
	public Text getEmailDisplayAddressText()
	{
		return emailDisplayAddress;
	}

	public String getEmailDisplayAddress()
	{
		return emailDisplayAddress.getText();
	}

	public Text getEmailLoginText()
	{
		return emailLogin;
	}

	public String getEmailLogin()
	{
		return emailLogin.getText();
	}

	public Text getEmailPasswordText()
	{
		return emailPassword;
	}

	public String getEmailPassword()
	{
		return emailPassword.getText();
	}

	public Text getSmtpHostText()
	{
		return smtpHost;
	}

	public String getSmtpHost()
	{
		return smtpHost.getText();
	}

	public Text getSmtpPortText()
	{
		return smtpPort;
	}

	public String getSmtpPort()
	{
		return smtpPort.getText();
	}

	/**
	 * Reports the checkbox state, which the listeners and init keep in step with usesLogin in kb.
	 */
	public boolean isSmtpUsesLoginChecked()
	{
		return smtpUsesLoginBox.getSelection();
	}

	public boolean isSmtpUsesSSLChecked()
	{
		return smtpUsesSSLBox.getSelection();
	}

	public Text getEmailReturnAddressText()
	{
		return emailReturnAddress;
	}

	public String getEmailReturnAddress()
	{
		return emailReturnAddress.getText();
	}

	/**
	 * Repeated calls do nothing until the flag is set again, so the saved states are not
	 * overwritten with the already-disabled ones.
	 */
	@Override
	public void disableAll()
	{
		if (!isPanelEnabled) return;
		isPanelEnabled = false;
		
		// The map is created on first use and then reused. put replaces any earlier entry for the
		// same control.
		if(itemsEnabled == null)
		{
			itemsEnabled = new HashMap<Control,Boolean>();
		}
		itemsEnabled.put(smtpHost, smtpHost.getEnabled());
		smtpHost.setEnabled(false);
		
		itemsEnabled.put(smtpPort, smtpPort.getEnabled());
		smtpPort.setEnabled(false);
		
		itemsEnabled.put(smtpUsesLoginBox, smtpUsesLoginBox.getEnabled());
		smtpUsesLoginBox.setEnabled(false);
		
		itemsEnabled.put(smtpUsesPasswordBox, smtpUsesPasswordBox.getEnabled());
		smtpUsesPasswordBox.setEnabled(false);

		itemsEnabled.put(smtpUsesSSLBox, smtpUsesSSLBox.getEnabled());
		smtpUsesSSLBox.setEnabled(false);

		itemsEnabled.put(emailLogin, emailLogin.getEnabled());
		emailLogin.setEnabled(false);
		
		itemsEnabled.put(emailPassword, emailPassword.getEnabled());
		emailPassword.setEnabled(false);
		
		itemsEnabled.put(emailReturnAddress, emailReturnAddress.getEnabled());
		emailReturnAddress.setEnabled(false);
		
		itemsEnabled.put(emailDisplayAddress, emailDisplayAddress.getEnabled());
		emailDisplayAddress.setEnabled(false);
		
		isPanelValid();

	}
	
	/**
	 * Checks host, port, login, return address and display address in that order. A failure shows
	 * the error on the label and tooltip, adds the error text to the inherited list and marks the
	 * field invalid. A pass reverses all of that. Host, port, login and return address reach kb
	 * only when they pass.
	 */
	@Override
	public void retestPanel()
	{
		if (!kb.isSmtpHostValid(smtpHost.getText())) {
			smtpHostLabel.showError(PreferencesMessages.kb_email_server_error_tooltip);
			smtpHost.setToolTipText(PreferencesMessages.kb_email_server_error_tooltip);
			this.addError(PreferencesMessages.kb_email_server_error_tooltip);
			setInvalid(smtpHost);
		}
		else{
			smtpHostLabel.clearError(PreferencesMessages.kb_email_server_tooltip);
			smtpHost.setToolTipText(PreferencesMessages.kb_email_server_tooltip);
			this.removeError(PreferencesMessages.kb_email_server_error_tooltip);
			kb.setSmtpHost(smtpHost.getText());
			setValid(smtpHost);
		}
		if (!kb.isSmtpPortValid(smtpPort.getText())) {
			smtpPortLabel.showError(PreferencesMessages.kb_email_port_error_tooltip);
			smtpPort.setToolTipText(PreferencesMessages.kb_email_port_error_tooltip);
			this.addError(PreferencesMessages.kb_email_port_error_tooltip);
			setInvalid(smtpPort);
		}
		else{
			smtpPortLabel.clearError(PreferencesMessages.kb_email_port_tooltip);
			smtpPort.setToolTipText(PreferencesMessages.kb_email_port_tooltip);
			this.removeError(PreferencesMessages.kb_email_port_error_tooltip);
			kb.setSmtpPort(smtpPort.getText());
			setValid(smtpPort);
		}
		// The login is treated as valid whenever usesLogin is false; the login text is copied
		// into kb only while the login is in use.
		if (!kb.isEmailLoginValid(emailLogin.getText()) && kb.getUsesLogin()) {
			emailLoginLabel.showError(PreferencesMessages.kb_email_login_error_tooltip);
			emailLogin.setToolTipText(PreferencesMessages.kb_email_login_error_tooltip);
			this.addError(PreferencesMessages.kb_email_login_error_tooltip);
			setInvalid(emailLogin);
		}
		else{
			emailLoginLabel.clearError(PreferencesMessages.kb_email_login_tooltip);
			emailLogin.setToolTipText(PreferencesMessages.kb_email_login_tooltip);
			this.removeError(PreferencesMessages.kb_email_login_error_tooltip);
			if (kb.getUsesLogin())
				kb.setEmailLogin(emailLogin.getText());
			setValid(emailLogin);
			//replace X_..._X placeholder addresses with the login name
			if(emailDisplayAddress.getText().startsWith("X_") && emailDisplayAddress.getText().endsWith("_X"))
			{
				// Example: a display text of X_A_X passes both tests and becomes the login text.
				// X_A fails endsWith and is left alone.
				emailDisplayAddress.setText(emailLogin.getText());
				
				// This mark is provisional. The display check at the end of this method runs
				// afterwards with isSenderEmailDisplayValid and sets the final state.
				if (!kb.isSenderEmailValid(emailDisplayAddress.getText())) {
					emailDisplayAddressLabel.showError(PreferencesMessages.kb_email_display_error_tooltip);
					emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_error_tooltip);
					this.addError(PreferencesMessages.kb_email_display_error_tooltip);
					setInvalid(emailDisplayAddress);					
				}
				else{
					emailDisplayAddressLabel.clearError(PreferencesMessages.kb_email_display_tooltip);
					emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_tooltip);
					this.removeError(PreferencesMessages.kb_email_display_error_tooltip);
					kb.setEmailDisplay(emailDisplayAddress.getText());
					setValid(emailDisplayAddress);
				}
			}
			// The same placeholder rule applies to the return address. Even the three-character
			// text X_X matches, because the prefix and suffix may overlap.
			if(emailReturnAddress.getText().startsWith("X_") && emailReturnAddress.getText().endsWith("_X"))
			{
				emailReturnAddress.setText(emailLogin.getText());
				
				if (!kb.isSenderEmailValid(emailReturnAddress.getText())) {
					emailReturnAddressLabel.showError(PreferencesMessages.kb_email_return_error_tooltip);
					emailReturnAddress.setToolTipText(PreferencesMessages.kb_email_return_error_tooltip);
					this.addError(PreferencesMessages.kb_email_return_error_tooltip);
					setInvalid(emailReturnAddress);
				}
				else{
					emailReturnAddressLabel.clearError(PreferencesMessages.kb_email_return_tooltip);
					emailReturnAddress.setToolTipText(PreferencesMessages.kb_email_return_tooltip);
					this.removeError(PreferencesMessages.kb_email_return_error_tooltip);
					kb.setSenderEmail(emailReturnAddress.getText());
					setValid(emailReturnAddress);
				}
				
			}
			
		}
		// Runs after the login block, so a return placeholder replaced there is checked again here
		// with the same rule.
		if (!kb.isSenderEmailValid(emailReturnAddress.getText())) {
			emailReturnAddressLabel.showError(PreferencesMessages.kb_email_return_error_tooltip);
			emailReturnAddress.setToolTipText(PreferencesMessages.kb_email_return_error_tooltip);
			this.addError(PreferencesMessages.kb_email_return_error_tooltip);
			setInvalid(emailReturnAddress);
		}
		else{
			emailReturnAddressLabel.clearError(PreferencesMessages.kb_email_return_tooltip);
			emailReturnAddress.setToolTipText(PreferencesMessages.kb_email_return_tooltip);
			this.removeError(PreferencesMessages.kb_email_return_error_tooltip);
			kb.setSenderEmail(emailReturnAddress.getText());
			setValid(emailReturnAddress);
			//replace an X_..._X placeholder display address with the login name
			if(emailDisplayAddress.getText().startsWith("X_") && emailDisplayAddress.getText().endsWith("_X"))
			{
				// If the login block already replaced the display placeholder, the text no longer
				// matches. This replacement therefore only happens when the login check failed.
				emailDisplayAddress.setText(emailLogin.getText());
				
				if (!kb.isSenderEmailValid(emailDisplayAddress.getText())) {
					emailDisplayAddressLabel.showError(PreferencesMessages.kb_email_display_error_tooltip);
					emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_error_tooltip);
					this.addError(PreferencesMessages.kb_email_display_error_tooltip);
					setInvalid(emailDisplayAddress);					
				}
				else{
					emailDisplayAddressLabel.clearError(PreferencesMessages.kb_email_display_tooltip);
					emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_tooltip);
					this.removeError(PreferencesMessages.kb_email_display_error_tooltip);
					kb.setEmailDisplay(emailDisplayAddress.getText());
					setValid(emailDisplayAddress);
				}
			}
		}
		
		// Runs whatever happened above, so its result decides the final mark and error entry for
		// the display address.
		if (!kb.isSenderEmailDisplayValid(emailDisplayAddress.getText())) {
			emailDisplayAddressLabel.showError(PreferencesMessages.kb_email_display_error_tooltip);
			emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_error_tooltip);
			this.addError(PreferencesMessages.kb_email_display_error_tooltip);
			setInvalid(emailDisplayAddress);
		}
		else{
			emailDisplayAddressLabel.clearError(PreferencesMessages.kb_email_display_tooltip);
			emailDisplayAddress.setToolTipText(PreferencesMessages.kb_email_display_tooltip);
			this.removeError(PreferencesMessages.kb_email_display_error_tooltip);
			kb.setEmailDisplay(emailDisplayAddress.getText());
			setValid(emailDisplayAddress);
		}
		
		// The password has no validity rule; it is written while the password checkbox is ticked.
		if (smtpUsesPasswordBox.getSelection())
			kb.setEmailPassword(emailPassword.getText());

	}
	
	/**
	 * Reloads the widgets from kb without validating. The setText calls can fire the modify
	 * listeners added in the constructor, so checkbox states are set after the texts.
	 */
	@Override
	public void init(){
		smtpHost.setText(kb.getSmtpHost());
		smtpPort.setText(kb.getSmtpPort());
		smtpUsesLoginBox.setSelection(kb.getUsesLogin());
		// Follows the stored flag first. A non-empty login below re-enables the field regardless.
		emailLogin.setEnabled(kb.getUsesLogin());
		// Like the constructor, a stored non-empty login forces usesLogin on in both kb and the
		// checkbox. An empty stored login empties the text box; typing into it ticks the login
		// box, so the stored usesLogin is put back afterwards.
		String emailLoginTxt = kb.getEmailLogin();
		if (emailLoginTxt != null && emailLoginTxt.length() > 0) {
			smtpUsesLoginBox.setSelection(true);
			kb.setUsesLogin(true);
			emailLogin.setText(emailLoginTxt);
			emailLogin.setEnabled(true);
		} else {
			boolean usesLogin = kb.getUsesLogin();
			emailLogin.setText("");
			smtpUsesLoginBox.setSelection(usesLogin);
			kb.setUsesLogin(usesLogin);
		}
		String emailPw = kb.getEmailPassword();
		if (emailPw != null && emailPw.length() > 0) {
			smtpUsesPasswordBox.setSelection(true);
			emailPassword.setText(emailPw);
			emailPassword.setEnabled(true);
		} else {
			// The text is emptied before the box is unticked, because the password modify listener
			// ticks the box.
			emailPassword.setText("");
			smtpUsesPasswordBox.setSelection(false);
			emailPassword.setEnabled(false);
		}
		smtpUsesSSLBox.setSelection(kb.getUsesSSL());
		// These addresses are loaded without validation, so their error marks stay as last set
		// until retestPanel runs. The display listener copies the loaded text straight back into
		// kb.
		emailReturnAddress.setText(kb.getSenderEmail());
		emailDisplayAddress.setText(kb.getEmailDisplay());
	}

}
