/*
 * Builds and drives a preferences panel that edits the HTTP-authentication and LDAP settings held
 * in a KBConfig model. The constructor lays out two bordered groups. Each group is led by a check
 * box that enables or disables the text fields under it, and either copies their text into the
 * model or sets the model's values to null. Every text field calls setDirty on each edit, and on
 * focus loss runs retestPanel when the inherited is_dirty flag is set; retestPanel validates all
 * fields through the model and writes back only accepted values. init reloads the widgets from the
 * model, disableAll saves and switches off each control's enabled state, and the getters hand out
 * the live widgets and their current text.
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Extends PanelConfig, from which it takes the is_dirty flag, the setDirty, setValid, setInvalid,
 * addError and removeError helpers, the itemsEnabled map, the isPanelEnabled flag and the prefPage
 * field, all used here without being declared.
 */
public class SecurityPanelConfig extends PanelConfig
{
	/**
	 * Group check boxes; each box's selection decides whether the fields in its group are enabled,
	 * checked by the model's validators and written to kb.
	 */
	private Button usesHttpAuthBox;
	private Button usesLdapBox;
	
	/**
	 * Each text field is paired with an OMLabel that shows or clears that field's error, and each
	 * pair is created label first so both land in the same row of their two-column group grid.
	 */
	private OMLabel httpAuthDirLabel;
    private Text httpAuthDir;	
	private OMLabel httpAuthURLLabel;
    private Text httpAuthURL;
    private OMLabel ldapURLLabel;
    private Text ldapURL;
    private OMLabel ldapAuthTypeLabel;
    private Text ldapAuthType;
    private OMLabel ldapIdLabel;
    private Text ldapId;
    private OMLabel ldapPasswordLabel;
    private Text ldapPassword;
    private OMLabel ldapSyncLabel;
    private Text ldapSync;
    private OMLabel ldapAdminGroupDNLabel;
    private Text ldapAdminGroupDN;
    
    /**
     * Model read when the widgets are built and in init, and written only by the check box
     * listeners and retestPanel.
     */
    private KBConfig kb;	

    /**
     * Same panel as the three-argument constructor, plus the preference page stored in the
     * inherited prefPage field; it is assigned only after all widgets exist, so nothing done
     * during the build can see it.
     */
    public SecurityPanelConfig(Composite parent, int style, KBConfig kb_ini, PreferencePage prefPage) 
    {
    	this(parent, style, kb_ini);
    	
    	this.prefPage = prefPage;    	
	}

    /**
     * Builds the whole widget tree from kb_ini in one pass: the outer layout, then the HTTP group,
     * then the LDAP group, and last the panel's own layout data.
     */
    public SecurityPanelConfig(Composite parent, int style, KBConfig kb_ini) 
    {
        super(parent, style);
        
        // kb must be set before any widget is built, because every field's initial text and every
        // box's initial state are read from it below.
        this.kb = kb_ini;
        
        // One column stacks the HTTP group above the LDAP group.
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 2;
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        setLayout(layout);
        // Filled in now but applied only at the very end, after both groups have been added as
        // children.
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        
        //
        // HTTP Authentication
        //
        
        // group
	    Group httpGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
	    httpGroup.setFont(this.getFont());
	    GridLayout httpGroupLayout = new GridLayout();
	    // Two columns: labels on the left and text fields on the right, with the check box and an
	    // empty spacer sharing the first row.
	    httpGroupLayout.numColumns = 2;
	    httpGroup.setLayout(httpGroupLayout);
	    GridData httpGroupLayoutData = new GridData();
	    httpGroupLayoutData.grabExcessHorizontalSpace = true;
	    httpGroupLayoutData.grabExcessVerticalSpace = true;
	    httpGroupLayoutData.verticalAlignment = GridData.FILL;
	    httpGroupLayoutData.horizontalAlignment = GridData.FILL;
	    // Check box
	    this.usesHttpAuthBox = OMSWTFactory.OMButton(httpGroup, SWT.CHECK|SWT.LEFT);
		this.usesHttpAuthBox.setText(PreferencesMessages.kb_uses_http_auth_button);
		this.usesHttpAuthBox.setToolTipText(PreferencesMessages.kb_uses_http_auth_tooltip);
		// A programmatic setSelection sends no selection event in SWT, so the listener added next
		// does not run here and the start-up enablement of the HTTP fields is set by hand further
		// down.
		this.usesHttpAuthBox.setSelection(this.kb.getUsesHttpAuth());
		this.usesHttpAuthBox.addSelectionListener(
	    	new SelectionAdapter() 
	    	{
	    		// Runs on each user toggle. Both HTTP fields are enabled or disabled to match the
	    		// box. When checked, their current text is copied into kb; when unchecked, both kb
	    		// values become null and every error marker is cleared, so a disabled field never
	    		// stays flagged. No revalidation happens here; that waits for the next focus loss
	    		// on a field while is_dirty is set.
	    		public void widgetSelected(SelectionEvent e)
	    		{
	    			setDirty();
	    			
	    			httpAuthDir.setEnabled(usesHttpAuthBox.getSelection());
	    	        httpAuthURL.setEnabled(usesHttpAuthBox.getSelection());
	        		
	        		if(usesHttpAuthBox.getSelection())
	        		{
	        			// This copied text may be one that kb would reject; a later retestPanel
	        			// flags it, but does not undo this write.
	        			kb.setHttpAuthURL(httpAuthURL.getText());
	        			kb.setHttpAuthDir(httpAuthDir.getText());        			
	        		}
	        		else
	        		{
	        			kb.setHttpAuthURL(null);
	        			kb.setHttpAuthDir(null);
		                httpAuthDirLabel.clearError(PreferencesMessages.kb_http_auth_dir_tooltip);
		                setValid(httpAuthDir);
		                httpAuthURLLabel.clearError(PreferencesMessages.kb_http_auth_url_tooltip);
		                setValid(httpAuthURL);
	        		}
	    		}
	    	}
	    );
	    
	    // space on grid
	    Composite spacerComposite = new Composite(httpGroup, SWT.NONE);
	    GridData spacerLayoutData = new GridData();
	    spacerLayoutData.horizontalAlignment = GridData.CENTER;
	    spacerLayoutData.verticalAlignment = GridData.CENTER;
	    spacerLayoutData.widthHint = 0;
	    spacerLayoutData.heightHint = 0;
	    spacerComposite.setLayoutData(spacerLayoutData);
	    
	    // http auth dir text
	    httpAuthDirLabel = new OMLabel(httpGroup, SWT.NONE, false);
	    httpAuthDirLabel.setText(PreferencesMessages.kb_http_auth_dir_label);
	    httpAuthDirLabel.setToolTipText(PreferencesMessages.kb_http_auth_dir_tooltip);
	    
	    this.httpAuthDir = OMSWTFactory.OMText(httpGroup, SWT.BORDER);
	    // SWT's Text.setText throws on a null string, so this relies on kb returning a non-null
	    // value. The text is set before the modify listener is attached, so loading the stored
	    // value does not call setDirty.
	    httpAuthDir.setText(this.kb.getHttpAuthDir());
	    httpAuthDir.setToolTipText(PreferencesMessages.kb_http_auth_dir_tooltip);
	    // Flags a stored value that the model rejects as soon as the panel is built, but only
	    // while the box is checked. Unlike retestPanel, it does not call addError, so the panel's
	    // error list first gets this message on the first retest.
	    if(this.usesHttpAuthBox.getSelection() && !this.kb.isHttpAuthDirValid(this.httpAuthDir.getText()))
	    {
	    	httpAuthDir.setToolTipText(PreferencesMessages.kb_http_auth_dir_error_tooltip);
	    	httpAuthDirLabel.showError(PreferencesMessages.kb_http_auth_dir_error_tooltip);
	    	setInvalid(httpAuthDir);
	    }
	    // Enabled unconditionally here and disabled again below when the box is unchecked, so in
	    // the end the field's enabled state equals the box selection.
	    httpAuthDir.setEnabled(true);
	    httpAuthDir.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e) 
	    		{
	    			setDirty();
	    		}
	    	}
	    );
	    // Leaving the field revalidates the whole panel, not just this field, and only when the
	    // inherited is_dirty flag is true.
	    httpAuthDir.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    if(!this.usesHttpAuthBox.getSelection())
	    {
		    httpAuthDir.setEnabled(false);
	    }
	    // Sizing comes from the preference page's shared helper, so every text field in both
	    // groups is laid out the same way.
	    GridData httpAuthDirLayoutData = ElvilixMachinePreferencePage.textGridData(httpAuthDir);
	    httpAuthDir.setLayoutData(httpAuthDirLayoutData);
	    
	    // http auth url text
	    httpAuthURLLabel = new OMLabel(httpGroup, SWT.NONE, false);
	    httpAuthURLLabel.setText(PreferencesMessages.kb_http_auth_url_label);
	    httpAuthURLLabel.setToolTipText(PreferencesMessages.kb_http_auth_url_tooltip);
	    
	    this.httpAuthURL = OMSWTFactory.OMText(httpGroup, SWT.BORDER);
	    httpAuthURL.setText(this.kb.getHttpAuthURL());
	    httpAuthURL.setToolTipText(PreferencesMessages.kb_http_auth_url_tooltip);
	    if(this.usesHttpAuthBox.getSelection() && !this.kb.isHttpAuthURLValid(this.httpAuthURL.getText()))
	    {
	    	httpAuthURL.setToolTipText(PreferencesMessages.kb_http_auth_url_error_tooltip);
	    	httpAuthURLLabel.showError(PreferencesMessages.kb_http_auth_url_error_tooltip);
	    	setInvalid(httpAuthURL);
	    }
	    httpAuthURL.setEnabled(true);
	    httpAuthURL.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e) 
	    		{
	    			setDirty();
	    		}
	    	}
	    );
	    if(!this.usesHttpAuthBox.getSelection())
	    {
		    httpAuthURL.setEnabled(false);
	    }
	    GridData httpAuthURLLayoutData = ElvilixMachinePreferencePage.textGridData(httpAuthURL);
	    httpAuthURL.setLayoutData(httpAuthURLLayoutData);
	    httpAuthURL.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    // set data
	    httpGroup.setLayoutData(httpGroupLayoutData);
       
        
        // LDAP Authentication
        
        // group
	    Group ldapGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
	    ldapGroup.setFont(this.getFont());
	    GridLayout ldapGroupLayout = new GridLayout();
	    ldapGroupLayout.numColumns = 2;
	    ldapGroup.setLayout(ldapGroupLayout);
	    GridData ldapGroupLayoutData = new GridData();
	    ldapGroupLayoutData.grabExcessHorizontalSpace = true;
	    ldapGroupLayoutData.grabExcessVerticalSpace = true;
	    ldapGroupLayoutData.verticalAlignment = GridData.FILL;
	    ldapGroupLayoutData.horizontalAlignment = GridData.FILL;
        
	    // check box
	    this.usesLdapBox = OMSWTFactory.OMButton(ldapGroup, SWT.CHECK|SWT.LEFT);
		this.usesLdapBox.setText(PreferencesMessages.kb_uses_ldap_button);
		this.usesLdapBox.setToolTipText(PreferencesMessages.kb_uses_ldap_tooltip);
		// As with the HTTP box, setting the selection here sends no event, so each LDAP field's
		// enablement is set by hand after that field is built.
		this.usesLdapBox.setSelection(this.kb.getUsesLdap());
		this.usesLdapBox.addSelectionListener(
	    	new SelectionAdapter() 
	    	{
	    		// Toggles all six LDAP fields together. When checked, every field's current text
	    		// is copied into kb, the password included. When unchecked, all six kb values
	    		// become null and each field and label returns to its normal, valid look.
	    		public void widgetSelected(SelectionEvent e)
	    		{
	    			setDirty();
	    			
	    			ldapURL.setEnabled(usesLdapBox.getSelection());
	    			ldapAuthType.setEnabled(usesLdapBox.getSelection());
	    			ldapId.setEnabled(usesLdapBox.getSelection());
	    			ldapPassword.setEnabled(usesLdapBox.getSelection());
	    			ldapSync.setEnabled(usesLdapBox.getSelection());
	    			ldapAdminGroupDN.setEnabled(usesLdapBox.getSelection());
	        		
	        		if(usesLdapBox.getSelection())
	        		{
	        			// As in the HTTP listener, these writes skip validation, and a later
	        			// retestPanel that rejects a field leaves the value written here in kb.
	        			kb.setLdapURL(ldapURL.getText());
		                kb.setLdapAuthType(ldapAuthType.getText());
		                kb.setLdapId(ldapId.getText());
		                kb.setLdapPassword(ldapPassword.getText());
		                kb.setLdapSync(ldapSync.getText());
		                kb.setLdapAdminGroupDN(ldapAdminGroupDN.getText());
	        		}
	        		else
	        		{
	        			kb.setLdapURL(null);
		                kb.setLdapAuthType(null);
		                kb.setLdapId(null);
		                kb.setLdapPassword(null);
		                kb.setLdapSync(null);
		                kb.setLdapAdminGroupDN(null);
		 
		                setValid(ldapURL);
		                ldapURLLabel.clearError(PreferencesMessages.kb_ldap_url_tooltip);
		                setValid(ldapURL);
		                setValid(ldapAuthType);
		                ldapAuthTypeLabel.clearError(PreferencesMessages.kb_ldap_authtype_tooltip);
		                setValid(ldapAuthType);
		                setValid(ldapId);
		                ldapIdLabel.clearError(PreferencesMessages.kb_ldap_id_tooltip);
		                setValid(ldapId);
		                setValid(ldapPassword);
		                ldapPasswordLabel.clearError(PreferencesMessages.kb_ldap_password_tooltip);
		                setValid(ldapPassword);
		                setValid(ldapSync);
		                ldapSyncLabel.clearError(PreferencesMessages.kb_ldap_sync_tooltip);
		                setValid(ldapSync);
		                setValid(ldapAdminGroupDN);
		                ldapAdminGroupDNLabel.clearError(PreferencesMessages.kb_ldap_admingroupdn_tooltip);
		                setValid(ldapAdminGroupDN);	
	        		}
	    		}
	    	}
	    );
	    
	    // space on grid
	    Composite ldapSpacerComposite = new Composite(ldapGroup, SWT.NONE);
	    GridData ldapSpacerLayoutData = new GridData();
	    ldapSpacerLayoutData.horizontalAlignment = GridData.CENTER;
	    ldapSpacerLayoutData.verticalAlignment = GridData.CENTER;
	    ldapSpacerLayoutData.widthHint = 0;
	    ldapSpacerLayoutData.heightHint = 0;
	    ldapSpacerComposite.setLayoutData(ldapSpacerLayoutData);
	    
	    // ldap url text
	    ldapURLLabel = new OMLabel(ldapGroup, SWT.NONE, false);
	    ldapURLLabel.setText(PreferencesMessages.kb_ldap_url_label);
	    ldapURLLabel.setToolTipText(PreferencesMessages.kb_ldap_url_tooltip);
	    
	    this.ldapURL = OMSWTFactory.OMText(ldapGroup, SWT.BORDER);
	    ldapURL.setText(this.kb.getLdapURL());
	    ldapURL.setToolTipText(PreferencesMessages.kb_ldap_url_tooltip);
	    // The start-up check runs only while LDAP is in use; with the box unchecked, no stored
	    // LDAP value is flagged, whatever it holds.
	    if(this.usesLdapBox.getSelection() && !this.kb.isLdapURLValid(this.ldapURL.getText()))
	    {
	    	ldapURL.setToolTipText(PreferencesMessages.kb_ldap_url_error_tooltip);
	    	ldapURLLabel.showError(PreferencesMessages.kb_ldap_url_error_tooltip);
	    	setInvalid(ldapURL);
	    }
	    ldapURL.setEnabled(true);
	    ldapURL.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e) 
	    		{
	    			setDirty();
	    		}
	    	}
	    );
	    if(!this.usesLdapBox.getSelection())
	    {
		    ldapURL.setEnabled(false);
	    }
	    // The same focus-loss retest as the HTTP fields, tied to the shared is_dirty flag, so
	    // leaving any field in either group revalidates both groups.
	    ldapURL.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    GridData ldapURLLayoutData = ElvilixMachinePreferencePage.textGridData(ldapURL);
	    ldapURL.setLayoutData(ldapURLLayoutData);
	    
	    // ldap auth type text
	    ldapAuthTypeLabel = new OMLabel(ldapGroup, SWT.NONE, false);
	    ldapAuthTypeLabel.setText(PreferencesMessages.kb_ldap_authtype_label);
	    ldapAuthTypeLabel.setToolTipText(PreferencesMessages.kb_ldap_authtype_tooltip);
	    
	    this.ldapAuthType = OMSWTFactory.OMText(ldapGroup, SWT.BORDER);
	    ldapAuthType.setText(this.kb.getLdapAuthType());
	    ldapAuthType.setToolTipText(PreferencesMessages.kb_ldap_authtype_tooltip);
	    if(this.usesLdapBox.getSelection() && !this.kb.isLdapAuthTypeValid(this.ldapAuthType.getText()))
	    {
	    	ldapAuthType.setToolTipText(PreferencesMessages.kb_ldap_authtype_error_tooltip);
	    	ldapAuthTypeLabel.showError(PreferencesMessages.kb_ldap_authtype_error_tooltip);
	    	setInvalid(ldapAuthType);
	    }
	    ldapAuthType.setEnabled(true);
	    ldapAuthType.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e) 
	    		{
	    			setDirty();
	    		}
	    	}
	    );
	    if(!this.usesLdapBox.getSelection())
	    {
		    ldapAuthType.setEnabled(false);
	    }
	    ldapAuthType.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    GridData ldapAuthTypeLayoutData = ElvilixMachinePreferencePage.textGridData(ldapAuthType);
	    ldapAuthType.setLayoutData(ldapAuthTypeLayoutData);
    
	    // ldap id text
	    ldapIdLabel = new OMLabel(ldapGroup, SWT.NONE, false);
	    ldapIdLabel.setText(PreferencesMessages.kb_ldap_id_label);
	    ldapIdLabel.setToolTipText(PreferencesMessages.kb_ldap_id_tooltip);
	    
	    this.ldapId = OMSWTFactory.OMText(ldapGroup, SWT.BORDER);
	    ldapId.setText(this.kb.getLdapId());
	    ldapId.setToolTipText(PreferencesMessages.kb_ldap_id_tooltip);
	    if(this.usesLdapBox.getSelection() && !this.kb.isLdapIdValid(this.ldapId.getText()))
	    {
	    	ldapId.setToolTipText(PreferencesMessages.kb_ldap_id_error_tooltip);
	    	ldapIdLabel.showError(PreferencesMessages.kb_ldap_id_error_tooltip);
	    	setInvalid(ldapId);
	    }
	    ldapId.setEnabled(true);
	    ldapId.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e) 
	    		{
	    			setDirty();
	    		}
	    	}
	    );
	    if(!this.usesLdapBox.getSelection())
	    {
		    ldapId.setEnabled(false);
	    }
	    ldapId.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    GridData ldapIdLayoutData = ElvilixMachinePreferencePage.textGridData(ldapId);
	    ldapId.setLayoutData(ldapIdLayoutData);
	    
	 // ldap password text
	    ldapPasswordLabel = new OMLabel(ldapGroup, SWT.NONE, false);
	    ldapPasswordLabel.setText(PreferencesMessages.kb_ldap_password_label);
	    ldapPasswordLabel.setToolTipText(PreferencesMessages.kb_ldap_password_tooltip);
	    
	    this.ldapPassword = OMSWTFactory.OMText(ldapGroup, SWT.BORDER);
	    // Loaded as plain text from kb like the other fields; only the display is masked below.
	    ldapPassword.setText(this.kb.getLdapPassword());
	    ldapPassword.setToolTipText(PreferencesMessages.kb_ldap_password_tooltip);
	    if(this.usesLdapBox.getSelection() && !this.kb.isLdapPasswordValid(this.ldapPassword.getText()))
	    {
	    	ldapPassword.setToolTipText(PreferencesMessages.kb_ldap_password_error_tooltip);
	    	ldapPasswordLabel.showError(PreferencesMessages.kb_ldap_password_error_tooltip);
	    	setInvalid(ldapPassword);
	    }
	    // Typed characters are shown as '*'; getLdapPassword still returns the plain text, and
	    // both the check box listener and retestPanel pass that plain text to kb.
	    ldapPassword.setEchoChar('*');
	    ldapPassword.setEnabled(true);
	    ldapPassword.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e) 
	    		{
	    			setDirty();
	    		}
	    	}
	    );
	    if(!this.usesLdapBox.getSelection())
	    {
		    ldapPassword.setEnabled(false);
	    }
	    ldapPassword.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    GridData ldapPasswordLayoutData = ElvilixMachinePreferencePage.textGridData(ldapPassword);
	    ldapPassword.setLayoutData(ldapPasswordLayoutData);
	    
	    // ldap sync text
	    ldapSyncLabel = new OMLabel(ldapGroup, SWT.NONE, false);
	    ldapSyncLabel.setText(PreferencesMessages.kb_ldap_sync_label);
	    ldapSyncLabel.setToolTipText(PreferencesMessages.kb_ldap_sync_tooltip);
	    
	    this.ldapSync = OMSWTFactory.OMText(ldapGroup, SWT.BORDER);
	    ldapSync.setText(this.kb.getLdapSync());
	    ldapSync.setToolTipText(PreferencesMessages.kb_ldap_sync_tooltip);
	    if(this.usesLdapBox.getSelection() && !this.kb.isLdapSyncValid(this.ldapSync.getText()))
	    {
	    	ldapSync.setToolTipText(PreferencesMessages.kb_ldap_sync_error_tooltip);
	    	ldapSyncLabel.showError(PreferencesMessages.kb_ldap_sync_error_tooltip);
	    	setInvalid(ldapSync);
	    }
	    ldapSync.setEnabled(true);
	    ldapSync.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e) 
	    		{
	    			setDirty();
	    		}
	    	}
	    );
	    if(!this.usesLdapBox.getSelection())
	    {
		    ldapSync.setEnabled(false);
	    }
	    ldapSync.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    GridData ldapSyncLayoutData = ElvilixMachinePreferencePage.textGridData(ldapSync);
	    ldapSync.setLayoutData(ldapSyncLayoutData);
	    
	    // ldap admingroupdn text
	    ldapAdminGroupDNLabel = new OMLabel(ldapGroup, SWT.NONE, false);
	    ldapAdminGroupDNLabel.setText(PreferencesMessages.kb_ldap_admingroupdn_label);
	    ldapAdminGroupDNLabel.setToolTipText(PreferencesMessages.kb_ldap_admingroupdn_tooltip);
	    
	    this.ldapAdminGroupDN = OMSWTFactory.OMText(ldapGroup, SWT.BORDER);
	    ldapAdminGroupDN.setText(this.kb.getLdapAdminGroupDN());
	    ldapAdminGroupDN.setToolTipText(PreferencesMessages.kb_ldap_admingroupdn_tooltip);
	    if(this.usesLdapBox.getSelection() && !this.kb.isLdapAdminGroupDNValid(this.ldapAdminGroupDN.getText()))
	    {
	    	ldapAdminGroupDN.setToolTipText(PreferencesMessages.kb_ldap_admingroupdn_error_tooltip);
	    	ldapAdminGroupDNLabel.showError(PreferencesMessages.kb_ldap_admingroupdn_error_tooltip);
	    	setInvalid(ldapAdminGroupDN);
	    }
	    ldapAdminGroupDN.setEnabled(true);
	    ldapAdminGroupDN.addModifyListener(
    		new ModifyListener() 
	    	{
	    		public void modifyText(ModifyEvent e)
	    		{
	    			setDirty();
	    		}
	    	}
    	);
	    ldapAdminGroupDN.addModifyListener(
			new ModifyListener() 
			{
				public void modifyText(ModifyEvent e)
				{
					setDirty();
				}
			}
		);
	    if(!this.usesLdapBox.getSelection())
	    {
		    ldapAdminGroupDN.setEnabled(false);
	    }
	    ldapAdminGroupDN.addFocusListener(
        		new FocusListener() {
        				public void focusGained(FocusEvent e) {}
        				public void focusLost(FocusEvent e) 
        				{
        					if(is_dirty == true)
        					{
        						retestPanel();
        					}
        				}
    			});
	    GridData ldapAdminGroupDNLayoutData = ElvilixMachinePreferencePage.textGridData(ldapAdminGroupDN);
	    ldapAdminGroupDN.setLayoutData(ldapAdminGroupDNLayoutData);
	    
	    // set data
	    ldapGroup.setLayoutData(ldapGroupLayoutData);
       
    	// Applied last, once both groups are children, so the panel fills and grabs spare space in
    	// its parent; GridData takes effect only if the parent uses a GridLayout.
    	setLayoutData(layoutData);
    }
	
	public KBConfig getKb() {
		return kb;
	}

	/**
	 * Swaps the model reference only. The widgets keep showing the old values until init is
	 * called, and the listeners and retestPanel write to whichever kb is current when they run.
	 */
	public void setKb(KBConfig kb) {
		this.kb = kb;
	}
	
    /**
     * Reads the live widget text, which can differ from kb while the field holds a value that
     * retestPanel rejected. Like any SWT widget access, it must run on the UI thread.
     */
    public String getHttpAuthDir()
    {
        return this.httpAuthDir.getText();
    } 
    
    /**
     * Returns the widget itself, so a caller can read, restyle or attach listeners to it directly.
     */
    public Text getHttpAuthDirText()
    {
        return httpAuthDir;
    }
    
    public String getHttpAuthURL()
    {
        return this.httpAuthURL.getText();
    } 
    
    public Text getHttpAuthURLText()
    {
        return httpAuthURL;
    }
    
    /**
     * The LDAP getters follow the same pattern: each String form reads the current widget text,
     * and each Text form returns the widget.
     */
    public String getLdapAdminGroupDN()
    {
        return this.ldapAdminGroupDN.getText();
    } 
    
    public Text getLdapAdminGroupDNText()
    {
        return ldapAdminGroupDN;
    }
    
    public String getLdapAuthType()
    {
        return this.ldapAuthType.getText();
    } 
    
    public Text getLdapAuthTypeText()
    {
        return ldapAuthType;
    }
    
    public String getLdapId()
    {
        return this.ldapId.getText();
    } 
    
    public Text getLdapIdText()
    {
        return ldapId;
    }
    
    /**
     * Returns the unmasked password; the echo character affects only what is drawn on screen.
     */
    public String getLdapPassword()
    {
        return this.ldapPassword.getText();
    } 
    
    public Text getLdapPasswordText()
    {
        return ldapPassword;
    }
    
    public String getLdapSync()
    {
        return this.ldapSync.getText();
    } 
    
    public Text getLdapSyncText()
    {
        return ldapSync;
    }
    
    public String getLdapURL()
    {
        return this.ldapURL.getText();
    } 
    
    public Text getLdapURLText()
    {
        return ldapURL;
    }    

    /**
     * Reports the box as shown on screen, the same state retestPanel and the listeners use to
     * decide whether the HTTP fields are checked and stored.
     */
    public boolean isUsesHttpAuthBoxChecked()
	{
		return this.usesHttpAuthBox.getSelection();
	}
	
	public Button getUsesHttpAuthBox() 
	{
		return usesHttpAuthBox;
	}

	public boolean isUsesLdapBoxChecked()
	{
		return this.usesLdapBox.getSelection();
	}

	public Button getUsesLdapBox()
	{
		return usesLdapBox;
	}
	
	
	/**
	 * Saves each control's current enabled state into the inherited itemsEnabled map, keyed by the
	 * control, then disables it. The early return stops a second call from overwriting the saved
	 * states with false. Example: with HTTP checked and LDAP unchecked, the map records true for
	 * both boxes and both HTTP fields, and false for the six LDAP fields.
	 */
	@Override
	public void disableAll() 
    {
        if (!this.isPanelEnabled) return;
        
        isPanelEnabled = false;

        // The map is created on first use and reused afterwards, so each later call replaces the
        // entries key by key instead of starting from an empty map.
        if (this.itemsEnabled == null)
            itemsEnabled = new HashMap<>();
        
        itemsEnabled.put(usesHttpAuthBox, Boolean.valueOf(usesHttpAuthBox.getEnabled()));
		usesHttpAuthBox.setEnabled(false);
		
		itemsEnabled.put(usesLdapBox, Boolean.valueOf(usesLdapBox.getEnabled()));
		usesLdapBox.setEnabled(false);
		
		itemsEnabled.put(httpAuthDir, Boolean.valueOf(this.httpAuthDir.getEnabled()));
		this.httpAuthDir.setEnabled(false);
		
		itemsEnabled.put(httpAuthURL, Boolean.valueOf(this.httpAuthURL.getEnabled()));
		this.httpAuthURL.setEnabled(false);
		
		itemsEnabled.put(ldapURL, Boolean.valueOf(this.ldapURL.getEnabled()));
		this.ldapURL.setEnabled(false);
		
		itemsEnabled.put(ldapAuthType, Boolean.valueOf(this.ldapAuthType.getEnabled()));
		this.ldapAuthType.setEnabled(false);
		
		itemsEnabled.put(ldapId, Boolean.valueOf(this.ldapId.getEnabled()));
		this.ldapId.setEnabled(false);
		
		itemsEnabled.put(ldapPassword, Boolean.valueOf(this.ldapPassword.getEnabled()));
		this.ldapPassword.setEnabled(false);
		
		itemsEnabled.put(ldapSync, Boolean.valueOf(this.ldapSync.getEnabled()));
		this.ldapSync.setEnabled(false);
		
		itemsEnabled.put(ldapAdminGroupDN, Boolean.valueOf(this.ldapAdminGroupDN.getEnabled()));
		this.ldapAdminGroupDN.setEnabled(false);
		
        isPanelValid();
    }
	
    /**
     * Revalidates every field against the KBConfig rules and writes only passing values back into
     * kb. A field whose group check box is unchecked always takes the valid branch: its error is
     * removed, and its text is not written to kb. Invalid text is never copied into kb here, so kb
     * keeps its last accepted value.
     */
    @Override
    public void retestPanel() 
    {
    	// Both selections are read once, so every field in a group is judged against the same box
    	// state for the whole pass.
    	boolean usesHttp = this.usesHttpAuthBox.getSelection();
    	boolean usesLdap = this.usesLdapBox.getSelection();
    	
    	// Example: with HTTP checked and a directory text that kb rejects, this branch swaps in
    	// the error tooltip, marks the label, adds the error message and marks the field invalid,
    	// while kb keeps its previous directory. With HTTP unchecked, the condition is false
    	// whatever the text, so the else branch runs.
    	if(usesHttp && !this.kb.isHttpAuthDirValid(this.httpAuthDir.getText()))
		{
			httpAuthDir.setToolTipText(PreferencesMessages.kb_http_auth_dir_error_tooltip);
        	httpAuthDirLabel.showError(PreferencesMessages.kb_http_auth_dir_error_tooltip);
        	addError(PreferencesMessages.kb_http_auth_dir_error_tooltip);
		    setInvalid(httpAuthDir);
		}
		else
		{
			httpAuthDir.setToolTipText(PreferencesMessages.kb_http_auth_dir_tooltip);
            httpAuthDirLabel.clearError(PreferencesMessages.kb_http_auth_dir_tooltip);
			// removeError receives the same error-tooltip string that addError was given, so the
			// two calls stay paired by that message; changing one message means changing both.
			removeError(PreferencesMessages.kb_http_auth_dir_error_tooltip);
            if(usesHttp)
                kb.setHttpAuthDir(httpAuthDir.getText());
		    setValid(httpAuthDir);
		}
    	
    	// Each later field repeats this pattern with its own validator, setter and messages. Each
    	// field is checked on its own, so one pass can flag several fields at once and still store
    	// the ones that pass.
    	if(usesHttp && !this.kb.isHttpAuthURLValid(this.httpAuthURL.getText()))
		{
			httpAuthURL.setToolTipText(PreferencesMessages.kb_http_auth_url_error_tooltip);
        	httpAuthURLLabel.showError(PreferencesMessages.kb_http_auth_url_error_tooltip);
        	addError(PreferencesMessages.kb_http_auth_url_error_tooltip);
		    setInvalid(httpAuthURL);
		}
		else
		{
			httpAuthURL.setToolTipText(PreferencesMessages.kb_http_auth_url_tooltip);
            httpAuthURLLabel.clearError(PreferencesMessages.kb_http_auth_url_tooltip);
			removeError(PreferencesMessages.kb_http_auth_url_error_tooltip);
            if(usesHttp)
                kb.setHttpAuthURL(httpAuthURL.getText());
		    setValid(httpAuthURL);
		}
    	
    	// LDAP fields depend only on the LDAP box, so an HTTP error never affects their outcome.
    	if(usesLdap && !this.kb.isLdapURLValid(this.ldapURL.getText()))
		{
			ldapURL.setToolTipText(PreferencesMessages.kb_ldap_url_error_tooltip);
        	ldapURLLabel.showError(PreferencesMessages.kb_ldap_url_error_tooltip);
        	addError(PreferencesMessages.kb_ldap_url_error_tooltip);
		    setInvalid(ldapURL);
		}
		else
		{
			ldapURL.setToolTipText(PreferencesMessages.kb_ldap_url_tooltip);
            ldapURLLabel.clearError(PreferencesMessages.kb_ldap_url_tooltip);
			removeError(PreferencesMessages.kb_ldap_url_error_tooltip);
            if(usesLdap)
                kb.setLdapURL(ldapURL.getText());
		    setValid(ldapURL);
		}
    	
    	if(usesLdap && !this.kb.isLdapAuthTypeValid(this.ldapAuthType.getText()))
		{
			ldapAuthType.setToolTipText(PreferencesMessages.kb_ldap_authtype_error_tooltip);
        	ldapAuthTypeLabel.showError(PreferencesMessages.kb_ldap_authtype_error_tooltip);
        	addError(PreferencesMessages.kb_ldap_authtype_error_tooltip);
		    setInvalid(ldapAuthType);
		}
		else
		{
			ldapAuthType.setToolTipText(PreferencesMessages.kb_ldap_authtype_tooltip);
            ldapAuthTypeLabel.clearError(PreferencesMessages.kb_ldap_authtype_tooltip);
			removeError(PreferencesMessages.kb_ldap_authtype_error_tooltip);
            if(usesLdap)
                kb.setLdapAuthType(ldapAuthType.getText());
		    setValid(ldapAuthType);
		}
    	
    	if(usesLdap && !this.kb.isLdapIdValid(this.ldapId.getText()))
		{
			ldapId.setToolTipText(PreferencesMessages.kb_ldap_id_error_tooltip);
        	ldapIdLabel.showError(PreferencesMessages.kb_ldap_id_error_tooltip);
        	addError(PreferencesMessages.kb_ldap_id_error_tooltip);
		    setInvalid(ldapId);
		}
		else
		{
			ldapId.setToolTipText(PreferencesMessages.kb_ldap_id_tooltip);
            ldapIdLabel.clearError(PreferencesMessages.kb_ldap_id_tooltip);
			removeError(PreferencesMessages.kb_ldap_id_error_tooltip);
            if(usesLdap)
                kb.setLdapId(ldapId.getText());
		    setValid(ldapId);
		}
    	
    	// The password goes through the same check and is stored in kb as plain text, just like
    	// the other fields.
    	if(usesLdap && !this.kb.isLdapPasswordValid(this.ldapPassword.getText()))
		{
			ldapPassword.setToolTipText(PreferencesMessages.kb_ldap_password_error_tooltip);
        	ldapPasswordLabel.showError(PreferencesMessages.kb_ldap_password_error_tooltip);
        	addError(PreferencesMessages.kb_ldap_password_error_tooltip);
		    setInvalid(ldapPassword);
		}
		else
		{
			ldapPassword.setToolTipText(PreferencesMessages.kb_ldap_password_tooltip);
            ldapPasswordLabel.clearError(PreferencesMessages.kb_ldap_password_tooltip);
			removeError(PreferencesMessages.kb_ldap_password_error_tooltip);
            if(usesLdap)
                kb.setLdapPassword(ldapPassword.getText());
		    setValid(ldapPassword);
		}
    	
    	if(usesLdap && !this.kb.isLdapSyncValid(this.ldapSync.getText()))
		{
			ldapSync.setToolTipText(PreferencesMessages.kb_ldap_sync_error_tooltip);
        	ldapSyncLabel.showError(PreferencesMessages.kb_ldap_sync_error_tooltip);
        	addError(PreferencesMessages.kb_ldap_sync_error_tooltip);
		    setInvalid(ldapSync);
		}
		else
		{
			ldapSync.setToolTipText(PreferencesMessages.kb_ldap_sync_tooltip);
            ldapSyncLabel.clearError(PreferencesMessages.kb_ldap_sync_tooltip);
			removeError(PreferencesMessages.kb_ldap_sync_error_tooltip);
            if(usesLdap)
                kb.setLdapSync(ldapSync.getText());
		    setValid(ldapSync);
		}
    	
    	if(usesLdap && !this.kb.isLdapAdminGroupDNValid(this.ldapAdminGroupDN.getText()))
		{
			ldapAdminGroupDN.setToolTipText(PreferencesMessages.kb_ldap_admingroupdn_error_tooltip);
        	ldapAdminGroupDNLabel.showError(PreferencesMessages.kb_ldap_admingroupdn_error_tooltip);
        	addError(PreferencesMessages.kb_ldap_admingroupdn_error_tooltip);
		    setInvalid(ldapAdminGroupDN);
		}
		else
		{
			ldapAdminGroupDN.setToolTipText(PreferencesMessages.kb_ldap_admingroupdn_tooltip);
            ldapAdminGroupDNLabel.clearError(PreferencesMessages.kb_ldap_admingroupdn_tooltip);
			removeError(PreferencesMessages.kb_ldap_admingroupdn_error_tooltip);
            if(usesLdap)
                kb.setLdapAdminGroupDN(ldapAdminGroupDN.getText());
		    setValid(ldapAdminGroupDN);
		}
	}
    
    /**
     * Pushes kb back into the widgets: each box first, then its fields' text and enabled state. It
     * does not revalidate or clear error markers, so those stay as last set until retestPanel
     * runs.
     */
    @Override
    public void init()
	{
    	// The box is set before its fields so that the enable checks after it see the reloaded
    	// selection; setSelection sends no event, hence the manual enabling.
    	this.usesHttpAuthBox.setSelection((this.kb.getUsesHttpAuth()));
		// The modify listeners are attached by now, so setText here passes through them and can
		// call setDirty; as in the constructor, kb must return a non-null string.
		this.httpAuthDir.setText(this.kb.getHttpAuthDir());
		this.httpAuthDir.setEnabled(true);
		if(!usesHttpAuthBox.getSelection())
		{
		    this.httpAuthDir.setEnabled(false);
		}
		this.httpAuthURL.setText(this.kb.getHttpAuthURL());
		this.httpAuthURL.setEnabled(true);
		if(!usesHttpAuthBox.getSelection())
		{
		    this.httpAuthURL.setEnabled(false);
		}
		// The LDAP box and its six fields follow the same order: selection first, then each
		// field's text, then enabled only if the box is checked.
		this.usesLdapBox.setSelection((this.kb.getUsesLdap()));
		this.ldapURL.setText(this.kb.getLdapURL());
		this.ldapURL.setEnabled(true);
		if(!usesLdapBox.getSelection())
		{
		    this.ldapURL.setEnabled(false);
		}
		this.ldapAuthType.setText(this.kb.getLdapAuthType());
		this.ldapAuthType.setEnabled(true);
		if(!usesLdapBox.getSelection())
		{
		    this.ldapAuthType.setEnabled(false);
		}
		this.ldapId.setText(this.kb.getLdapId());
		this.ldapId.setEnabled(true);
		if(!usesLdapBox.getSelection())
		{
		    this.ldapId.setEnabled(false);
		}
		this.ldapPassword.setText(this.kb.getLdapPassword());
		this.ldapPassword.setEnabled(true);
		if(!usesLdapBox.getSelection())
		{
		    this.ldapPassword.setEnabled(false);
		}
		this.ldapSync.setText(this.kb.getLdapSync());
		this.ldapSync.setEnabled(true);
		if(!usesLdapBox.getSelection())
		{
		    this.ldapSync.setEnabled(false);
		}
		this.ldapAdminGroupDN.setText(this.kb.getLdapAdminGroupDN());
		this.ldapAdminGroupDN.setEnabled(true);
		if(!usesLdapBox.getSelection())
		{
		    this.ldapAdminGroupDN.setEnabled(false);
		}
	}
    
}
