/*
 * Collects the host name, install directory, JRE directory and machine roles on the first page of
 * the ElvilixPrefWizard, reading from and writing back to the shared IPreferenceStore.
 * createControl must run before any getter or checkPageComplete, because they all read the field
 * editors and buttons it builds. Leaving the install field, or asking for the next page, pushes
 * the install directory into the wizard's kb, rbs and client models and re-initialises the
 * migrate, KB, email, security, RBS and client pages. checkPageComplete gates navigation on a
 * non-empty host name and valid absolute install and JRE directories.
 */
package com.elvilix.machineconfig.ui.wizard;

import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import java.io.File;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ElvilixPrefWizardIntroPage extends WizardPage {
	
	private StringFieldEditor hostName;
	private DirectoryFieldEditor installPath;
	private DirectoryFieldEditor jrePath;
	
	private Composite panel;
	
	private Button kbServerButton;
	private Button rbsServerButton;
	private Button clientButton;
	
	private boolean isKBServer;
	private boolean isRBSServer;
	private boolean isClient;
	
	/**
	 * Store shared by the field editors, which load() from it and store() into it, and by the role
	 * check boxes, which write "true" or "false" strings.
	 */
	private IPreferenceStore prefStore;

	public ElvilixPrefWizardIntroPage(String pageName, IPreferenceStore prefStore) {
		super(pageName);
		this.prefStore = prefStore;
	}
	public ElvilixPrefWizardIntroPage(String pageName, String title,
			ImageDescriptor titleImage, IPreferenceStore prefStore) {
		super(pageName, title, titleImage);
		this.prefStore = prefStore;
	}

	/**
	 * Field editors reset the panel's grid layout when they are built, so this starting layout is
	 * replaced. A directory editor uses three columns: label, text and browse button.
	 */
	public void createControl(Composite parent) {
		panel = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout();
	    layout.numColumns = 1;
	    layout.verticalSpacing = 2;
	    layout.marginWidth = 5;
	    layout.marginHeight = 5;
	    panel.setLayout(layout);
	    
	    hostName = new StringFieldEditor(PreferencesConstants.host_name_pref, PreferencesMessages.host_name_label, panel);
		hostName.setPage(this);
		hostName.setPreferenceStore(prefStore);
		hostName.load();
		
		hostName.getTextControl(panel).addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				checkPageComplete();
			}
		});
		
		// Zero-sized cell that takes a grid slot without showing anything.
		Composite spacerComposite = new Composite(panel, SWT.NONE);
		GridData spacerLayoutData = new GridData();
		spacerLayoutData.grabExcessHorizontalSpace = false;
		spacerLayoutData.grabExcessVerticalSpace = false;
		spacerLayoutData.widthHint = 0;
		spacerLayoutData.heightHint = 0;
		spacerComposite.setLayoutData(spacerLayoutData);
		
		
		installPath = new DirectoryFieldEditor(PreferencesConstants.install_dir_pref, PreferencesMessages.install_dir_label, panel);
		installPath.setPage(this);
		installPath.setPreferenceStore(prefStore);
		installPath.load();
		// Inside the Elvilix application the install path cannot be edited, but its loaded value
		// still drives completion and navigation.
		if (Utils.isElvilixApplication()) {
			installPath.setEnabled(false, panel);
		}
		installPath.getTextControl(panel).addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				// Reads the raw text rather than getStringValue. mkdir creates only the last path
				// element, so a path whose parent is missing stays absent.
				File installDir = new File(installPath.getTextControl(panel).getText());
				if (!installDir.exists())
					installDir.mkdir();
				// An invalid directory clears all three models; a valid one sets each model's
				// install dir and only then persists the field.
				if (!Config.isAbsDirValid(installDir.toString())) {
					((ElvilixPrefWizard)getWizard()).setKb(null);
					((ElvilixPrefWizard)getWizard()).setRbs(null);
					((ElvilixPrefWizard)getWizard()).setClient(null);
				}
				else {
					((ElvilixPrefWizard)getWizard()).getKb().setInstallDir(installDir.toString());
					((ElvilixPrefWizard)getWizard()).getRbs().setInstallDir(installDir.toString());
					((ElvilixPrefWizard)getWizard()).getClient().setInstallDir(installDir.toString());
					installPath.store();
				}

				((ElvilixPrefWizard)getWizard()).getMigratePage().init(installDir.toString());
				((ElvilixPrefWizard)getWizard()).getKbPage().getElvilixPanel().init();
				((ElvilixPrefWizard)getWizard()).getEmailPage().getElvilixPanel().init();
				((ElvilixPrefWizard)getWizard()).getSecurityPage().getElvilixPanel().init();
				((ElvilixPrefWizard)getWizard()).getRbsPage().getElvilixPanel().init();
				((ElvilixPrefWizard)getWizard()).getClientPage().getElvilixPanel().init();

				// The page re-inits above run for valid and invalid paths alike, before completion
				// is rechecked.
				checkPageComplete();
			}
		});
		
		jrePath = new DirectoryFieldEditor(PreferencesConstants.jre_pref, PreferencesMessages.jre_label, panel);
		jrePath.setPage(this);
		jrePath.setPreferenceStore(prefStore);
		jrePath.load();
		// With no stored JRE, the first directory from Config.getJres() fills the field. store()
		// runs even when getJres returns null, writing the still-empty value.
		if (jrePath.getTextControl(panel).getText() == null || jrePath.getTextControl(panel).getText().length() == 0) {
			String[] jreDirs = Config.getJres();
			if (jreDirs != null) {
				jrePath.getTextControl(panel).setText(jreDirs[0]);
			}
			jrePath.store();
		}
		jrePath.getTextControl(panel).addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				// Any edit is persisted as soon as focus leaves, before validity is checked.
				jrePath.store();
				checkPageComplete();
			}
		});
		
		Group runsAs = new Group(panel, SWT.SHADOW_ETCHED_IN);
	    GridLayout runsAsLayout = new GridLayout();
	    runsAsLayout.numColumns = 1;
	    runsAs.setLayout(runsAsLayout);
	    GridData runsAsLayoutData = new GridData();
	    runsAsLayoutData.grabExcessHorizontalSpace = true;
		runsAsLayoutData.grabExcessVerticalSpace = true;
		runsAsLayoutData.verticalAlignment = GridData.FILL;
		runsAsLayoutData.horizontalAlignment = GridData.FILL;
		// Spans the three columns used by the directory editors, so the group covers a full row.
		runsAsLayoutData.horizontalSpan = 3;
		    
		isKBServer = false;
	    // Only the exact string "true" selects the box; a missing or other value reads as false.
	    // The RBS and client boxes below follow the same rule.
	    if (prefStore.getString(PreferencesConstants.is_kbserver_pref).equals("true"))
	    	isKBServer = true;
	    kbServerButton = new Button(runsAs, SWT.CHECK | SWT.LEFT);
	    kbServerButton.setText(PreferencesMessages.is_kbserver_label);
	    kbServerButton.setSelection(isKBServer);
	    kbServerButton.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	isKBServer = kbServerButton.getSelection();
	        	if (isKBServer) {
	        		prefStore.setValue(PreferencesConstants.is_kbserver_pref, "true");
	        	}
		        else {
		        	prefStore.setValue(PreferencesConstants.is_kbserver_pref, "false");
		        }
        	}
	    });
	    
	    isRBSServer = false;
	    if (prefStore.getString(PreferencesConstants.is_rbsserver_pref).equals("true"))
	    	isRBSServer = true;
	    rbsServerButton = new Button(runsAs, SWT.CHECK | SWT.LEFT);
	    rbsServerButton.setText(PreferencesMessages.is_rbsserver_label);
	    rbsServerButton.setSelection(isRBSServer);
	    // Starts disabled, so the user cannot toggle it directly; it shows the stored value and is
	    // cleared from the client box's listener.
	    rbsServerButton.setEnabled(false);
	    rbsServerButton.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	isRBSServer = rbsServerButton.getSelection();
	        	if (isRBSServer) {
	        		// an RBS server is always a client as well
	        		prefStore.setValue(PreferencesConstants.is_rbsserver_pref, "true");
	        		prefStore.setValue(PreferencesConstants.is_client_pref, "true");
	        		clientButton.setSelection(true);
	        		isClient = true;
	        	}
		        else
		        	prefStore.setValue(PreferencesConstants.is_rbsserver_pref, "false");
        	}
	    });
	    
	    isClient = false;
	    if (prefStore.getString(PreferencesConstants.is_client_pref).equals("true"))
	    	isClient = true;
	    clientButton = new Button(runsAs, SWT.CHECK | SWT.LEFT);
	    clientButton.setText(PreferencesMessages.is_client_label);
	    clientButton.setSelection(isClient);
	    clientButton.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent e) {
	        	isClient = clientButton.getSelection();
	        	if (isClient)
	        		prefStore.setValue(PreferencesConstants.is_client_pref, "true");
		        else {
		        	prefStore.setValue(PreferencesConstants.is_client_pref, "false");
		        	// The reverse side of that rule: clearing the client box clears the RBS box and
		        	// its stored value.
		        	rbsServerButton.setSelection(false);
	        		// Re-read from the button, so the field matches the cleared selection.
	        		isRBSServer = rbsServerButton.getSelection();
		        	prefStore.setValue(PreferencesConstants.is_rbsserver_pref, "false");
		        }
        	}
	    });
	    
		runsAs.setText(PreferencesMessages.machine_runs_as_label);
	    runsAs.setLayoutData(runsAsLayoutData);
	    
		// Sets the initial completion state from the loaded values before the page is shown.
		checkPageComplete();
		
		setControl(panel);
	}
	
	/**
	 * This getter and the five below read live widgets, so they are only valid between
	 * createControl and disposal.
	 */
	public String getHostName() {
		return hostName.getStringValue();
	}
	
	public String getInstallPath() {
		return installPath.getStringValue();
	}
	
	/**
	 * Returns the button state, not the isClient field. The field is kept in step by the
	 * listeners.
	 */
	public boolean isClient() {
		return clientButton.getSelection();
	}
	
	public boolean isKBServer() {
		return kbServerButton.getSelection();
	}
	
	public boolean isRBSServer() {
		return rbsServerButton.getSelection();
	}
	
	public String getJrePath() {
		return jrePath.getStringValue();
	}
	
	/**
	 * Any null or empty value makes the page incomplete. Otherwise both directories must pass
	 * Config.isAbsDirValid, and the wizard's install dir is updated before completion is set.
	 * Example: host "srv1", install "/opt/x" valid, JRE "" → incomplete at the empty-string check.
	 */
	public void checkPageComplete() {
		String installDir, hostNameStr, jreDir;
		installDir = installPath.getStringValue();
		hostNameStr = hostName.getStringValue();
		jreDir = jrePath.getStringValue();
		if (installDir == null || hostNameStr == null || jreDir == null) {
			setPageComplete(false);
			return;
		}
		if (hostNameStr.length() == 0 || installDir.length() == 0 || jreDir.length() == 0) {
			setPageComplete(false);
			return;
		}
		if (Config.isAbsDirValid(installDir) && Config.isAbsDirValid(jreDir)) {
			((ElvilixPrefWizard)getWizard()).updateInstallDir();
			setPageComplete(true);
			return;
		}
		setPageComplete(false);
	}
	
	/**
	 * Repeats the install-path sync done on focus loss. This matters when the field never had
	 * focus, for instance when it is disabled inside the Elvilix application, so the later pages
	 * are still set up from the loaded path.
	 */
	public IWizardPage getNextPage() {
		File installDir = new File(installPath.getTextControl(panel).getText());
		if (!installDir.exists())
			installDir.mkdir();
		if (!Config.isAbsDirValid(installDir.toString())) {
			((ElvilixPrefWizard)getWizard()).setKb(null);
			((ElvilixPrefWizard)getWizard()).setRbs(null);
			((ElvilixPrefWizard)getWizard()).setClient(null);
		}
		else {
			((ElvilixPrefWizard)getWizard()).getKb().setInstallDir(installDir.toString());
			((ElvilixPrefWizard)getWizard()).getRbs().setInstallDir(installDir.toString());
			((ElvilixPrefWizard)getWizard()).getClient().setInstallDir(installDir.toString());
			installPath.store();
		}
		
		((ElvilixPrefWizard)getWizard()).getMigratePage().init(installDir.toString());
		((ElvilixPrefWizard)getWizard()).getKbPage().getElvilixPanel().init();
		((ElvilixPrefWizard)getWizard()).getEmailPage().getElvilixPanel().init();
		((ElvilixPrefWizard)getWizard()).getSecurityPage().getElvilixPanel().init();
		((ElvilixPrefWizard)getWizard()).getRbsPage().getElvilixPanel().init();
		((ElvilixPrefWizard)getWizard()).getClientPage().getElvilixPanel().init();

		// Navigation itself is left to WizardPage once the side effects above have run.
		return super.getNextPage();
	}
	/**
	 * Delegates unchanged. Completion is set only through setPageComplete in checkPageComplete.
	 */
	public boolean isPageComplete() {
		return super.isPageComplete();
	}
}
