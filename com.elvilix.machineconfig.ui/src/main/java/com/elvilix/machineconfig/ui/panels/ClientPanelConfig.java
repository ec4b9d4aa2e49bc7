/*
 * Shows a client's settings from a ClientConfig in two groups of a preference panel, checks each
 * editable value with the config's own validators, and writes the values back to the config. The
 * constructor builds every row, runs a first check on each field that marks bad ones with
 * setInvalid, and attaches listeners only at the end. After that, any edit calls setDirty, and
 * leaving a field or a change button calls retestPanel while the panel is dirty; retestPanel
 * re-checks all fields, adds or removes error messages and sets each field valid or invalid. init
 * copies config values into the widgets, configure copies widget text into the config, and
 * disableAll turns the controls off and keeps their earlier enabled states in itemsEnabled.
 */
package com.elvilix.machineconfig.ui.panels;

import com.elvilix.core.Utils;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.controls.OMSWTFactory;
import com.elvilix.core.ui.editors.OMDirectoryFieldEditor;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.ui.ElvilixMachinePreferencePage;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import java.util.HashMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Relies on state inherited from PanelConfig: itemsValid, itemsEnabled, isPanelEnabled and
 * prefPage, plus the dirty flag read through isDirty and set through setDirty.
 */
public class ClientPanelConfig extends PanelConfig {
    /**
     * Bound to the preference store key client_install_dir_pref and loaded from the store, unlike
     * the other fields, which take their first value from the ClientConfig.
     */
    private OMDirectoryFieldEditor installPath;
    private Group installGroup;
    private Group serviceGroup;
    private OMLabel omHomeLabel;
    /**
     * Created only when Utils.isUnix() is true in the constructor; the rest of the class guards it
     * either with a null check or with that same Utils.isUnix() test.
     */
    private OMLabel libPathLabel = null;
    /**
     * Its text is either empty or the download link message, and its selection handler opens
     * whatever target the clicked anchor carries.
     */
    private Link perlLink;
    private OMLabel perlVersionLabel;
    private OMLabel perlLibLabel;
    private OMLabel javaHomeLabel;
    private OMLabel javaVersionLabel;
    private OMLabel elvilixServerLabel;
    private Text omHome;
    private Text libPath = null;
    private Text perlVersion;
    private Text perlLib;
    /**
     * The three directory editors get an empty preference name, so they are tied to no store key;
     * their text is filled from the config and read back in configure.
     */
    private OMDirectoryFieldEditor perlLibPath;
    private Text javaHome;
    private OMDirectoryFieldEditor javaHomePath;
    private Text javaVersion;
    private Text elvilixServer;
    private OMDirectoryFieldEditor refdirPath;
    private Text refdir;
    /**
     * Both the source of the values shown and the target that configure and the install path focus
     * listener write into.
     */
    private ClientConfig client;

    /**
     * The four-argument constructor hands installPath the prefPage field before this constructor
     * has assigned it, so setPage is called again once the real page is known.
     */
    public ClientPanelConfig(Composite parent, int style, ClientConfig cl, IPreferenceStore prefStore, PreferencePage prefPage) {
        // The four-argument constructor builds every control and adds the listeners first, so
        // prefPage is assigned, and handed to the install path editor, only after the whole
        // widget tree exists.
        this(parent, style, cl, prefStore);
        this.prefPage = prefPage;
        installPath.setPage(prefPage);
        
        // If the client config is already dirty and the panel is enabled,
        // mark the panel dirty so all of its fields get tested and validated.
        if (client.isDirty() && isPanelEnabled) {
            // The constructor's first check only calls setInvalid and never addError, so this
            // retest is what puts the error messages in place for a config that is already dirty.
            setDirty();
            retestPanel();
        }
    }

    /**
     * Builds a one-column panel holding the install group above the service group; no listeners
     * exist until initListeners runs last.
     */
    public ClientPanelConfig(Composite parent, int style, ClientConfig cl, IPreferenceStore prefStore) {
        super(parent, style);
        // Created before the field checks below, which call setInvalid during construction.
        itemsValid = new HashMap<Object, Boolean>();
        client = cl;
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 2;
        this.setLayout(layout);
        
        //
        // Install Group
        //
        installGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
        installGroup.setFont(this.getFont());
        GridLayout installGroupLayout = new GridLayout();
        installGroupLayout.numColumns = 3;
        installGroup.setLayout(installGroupLayout);
        GridData installGroupLayoutData = new GridData();
        installGroupLayoutData.grabExcessHorizontalSpace = true;
        installGroupLayoutData.grabExcessVerticalSpace = false;
        installGroupLayoutData.verticalAlignment = GridData.FILL;
        installGroupLayoutData.horizontalAlignment = GridData.FILL;
        installGroupLayoutData.horizontalSpan = 2;
        // Its value here comes from the preference store; init later replaces the text with
        // client.getInstallDir().
        installPath = new OMDirectoryFieldEditor(PreferencesConstants.client_install_dir_pref, PreferencesMessages.client_install_dir_label, installGroup);
        installPath.setPage(prefPage);
        installPath.setPreferenceStore(prefStore);
        installPath.load();
        installGroup.setLayoutData(installGroupLayoutData);
        
        //
        // Services Group
        //
        
		serviceGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		serviceGroup.setFont(this.getFont());
        // Every row must fill exactly three cells: a single text row ends with a zero-size spacer,
        // a directory editor supplies its label, text and change button, and the download link
        // spans all three.
        GridLayout serviceGroupLayout = new GridLayout();
        serviceGroupLayout.numColumns = 3;
        serviceGroup.setLayout(serviceGroupLayout);
        GridData serviceGroupLayoutData = new GridData();
        serviceGroupLayoutData.grabExcessHorizontalSpace = true;
        // Lets the service group take the panel's leftover height, while the install group keeps
        // only its natural height.
        serviceGroupLayoutData.grabExcessVerticalSpace = true;
        serviceGroupLayoutData.verticalAlignment = GridData.FILL;
        serviceGroupLayoutData.horizontalAlignment = GridData.FILL;
        
        // OM_HOME
        omHomeLabel = new OMLabel(serviceGroup, SWT.NONE, false);
        omHomeLabel.setText(PreferencesMessages.client_omhome_label);
        omHomeLabel.setToolTipText(PreferencesMessages.client_omhome_tooltip);
        omHome = OMSWTFactory.OMText(serviceGroup, SWT.BORDER);
        omHome.setText(client.getElvilixHome());
        omHome.setToolTipText(PreferencesMessages.client_omhome_tooltip);
        // On failure the label shows the error and the tooltip switches to the error text, so the
        // user sees the problem before editing anything.
        if (!client.isElvilixHomeValid(omHome.getText())) {
            omHomeLabel.showError(PreferencesMessages.client_omhome_error_tooltip);
            omHome.setToolTipText(PreferencesMessages.client_omhome_error_tooltip);
            this.setInvalid(omHome);
        }
        GridData omHomeLayoutData = ElvilixMachinePreferencePage.textGridData(omHome);
        omHome.setLayoutData(omHomeLayoutData);
        // Zero width and height: it only occupies the third column so the next label starts a new
        // row.
        Composite omHomeSpacer = new Composite(serviceGroup, SWT.NONE);
        GridData omHomeSpacerLD = new GridData();
        omHomeSpacerLD.widthHint = 0;
        omHomeSpacerLD.heightHint = 0;
        omHomeSpacer.setLayoutData(omHomeSpacerLD);
        
        // LibPath is only shown on Unix
        if (Utils.isUnix()) {
            libPathLabel = new OMLabel(this.serviceGroup, SWT.NONE, false);
            libPathLabel.setText(PreferencesMessages.client_libpath_label);
            libPathLabel.setToolTipText(PreferencesMessages.client_libpath_tooltip);
            libPath = OMSWTFactory.OMText(serviceGroup, SWT.BORDER);
            libPath.setText(client.getLibraryPath());
            libPath.setToolTipText(PreferencesMessages.client_libpath_tooltip);
            if (!client.isLibraryPathValid(libPath.getText())) {
                libPathLabel.showError(PreferencesMessages.client_libpath_error_tooltip);
                libPath.setToolTipText(PreferencesMessages.client_libpath_error_tooltip);
                this.setInvalid(libPath);
            }
            
            GridData libPathLayoutData = ElvilixMachinePreferencePage.textGridData(libPath);
            libPath.setLayoutData(libPathLayoutData);
            Composite libPathSpacer = new Composite(serviceGroup, SWT.NONE);
            GridData libPathSpacerLD = new GridData();
            libPathSpacerLD.widthHint = 0;
            libPathSpacerLD.heightHint = 0;
            libPathSpacer.setLayoutData(libPathSpacerLD);
        }
        
        // ElvilixServer 
        elvilixServerLabel = new OMLabel(serviceGroup, SWT.NONE, false);
        elvilixServerLabel.setText(PreferencesMessages.client_elvilix_server_label);
        elvilixServerLabel.setToolTipText(PreferencesMessages.client_elvilix_server_tooltip);
        elvilixServer = OMSWTFactory.OMText(serviceGroup, SWT.BORDER);
        elvilixServer.setText(client.getElvilixServer());
        elvilixServer.setToolTipText(PreferencesMessages.client_elvilix_server_tooltip);
        if (!client.isElvilixServerValid(elvilixServer.getText())) {
            elvilixServerLabel.showError(PreferencesMessages.client_elvilix_server_error_tooltip);
            elvilixServer.setToolTipText(PreferencesMessages.client_elvilix_server_error_tooltip);
            this.setInvalid(elvilixServer);
        }
        GridData elvilixServerLayoutData = ElvilixMachinePreferencePage.textGridData(elvilixServer);
        elvilixServer.setLayoutData(elvilixServerLayoutData);
        Composite elvilixServerSpacer = new Composite(serviceGroup, SWT.NONE);
        GridData elvilixServerSpacerLD = new GridData();
        elvilixServerSpacerLD.widthHint = 0;
        elvilixServerSpacerLD.heightHint = 0;
        elvilixServerSpacer.setLayoutData(elvilixServerSpacerLD);
        
        // Perl Version
        perlVersionLabel = new OMLabel(serviceGroup, SWT.NONE, false);
        perlVersionLabel.setText(PreferencesMessages.client_perl_version_label);
        perlVersionLabel.setToolTipText(PreferencesMessages.client_perl_version_tooltip);
        // Read-only: the perl version is reported by the config and can't be typed in.
        perlVersion = OMSWTFactory.OMText(serviceGroup, SWT.BORDER | SWT.READ_ONLY);
        perlVersion.setText(client.getPerlVersion());
        perlVersion.setToolTipText(PreferencesMessages.client_perl_version_tooltip);
        if (!client.isPerlVersionValid(client.getPerlVersion())) {
            perlVersionLabel.showError(PreferencesMessages.client_perl_version_error_tooltip);
            perlVersion.setToolTipText(PreferencesMessages.client_perl_version_error_tooltip);
            this.setInvalid(perlVersion);
        }
        GridData perlVersionLayoutData = ElvilixMachinePreferencePage.textGridData(perlVersion);
        // Turning off horizontal grab keeps the version box at its natural width instead of
        // stretching across the group.
        perlVersionLayoutData.grabExcessHorizontalSpace = false;
        perlVersion.setLayoutData(perlVersionLayoutData);
        Composite perlVersionSpacer = new Composite(serviceGroup, SWT.NONE);
        GridData perlVersionSpacerLD = new GridData();
        perlVersionSpacerLD.widthHint = 0;
        perlVersionSpacerLD.heightHint = 0;
        perlVersionSpacer.setLayoutData(perlVersionSpacerLD);
 
        // Perl Download Link
        perlLink = new Link(serviceGroup, SWT.NONE);
        perlLink.setFont(this.getFont());
        GridData perlLinkLayoutData = ElvilixMachinePreferencePage.textGridData(perlLink);
        // Spanning all three columns gives the link a row of its own, so it needs no spacer.
        perlLinkLayoutData.horizontalSpan = 3;
        perlLink.setLayoutData(perlLinkLayoutData);
 
        // Make the link bold and one point larger
        Font initialFont = perlLink.getFont();
        FontData[] fontData = initialFont.getFontData();
        for (int i = 0; i < fontData.length; i++) {
            fontData[i].setStyle(SWT.BOLD);
            fontData[i].setHeight(fontData[i].getHeight() + 1);
        }
        // A font built by the panel holds a system resource that SWT does not free by itself; the
        // dispose listener releases it together with the link.
        Font newFont = new Font(this.getDisplay(), fontData);
        perlLink.setFont(newFont);
        perlLink.addDisposeListener(e -> newFont.dispose());
        
        // Show the download link if the perl version is missing or the perl library is invalid
        if ((client.getPerlVersion() == null || client.getPerlVersion().length() == 0) || !client.isPerllibValid(client.getPerllib())) {
            perlLink.setText(PreferencesMessages.client_perl_download_link);
        }
        
        perlLibPath = new OMDirectoryFieldEditor("", PreferencesMessages.client_perllib_label, serviceGroup);
        perlLib = perlLibPath.getTextControl(serviceGroup);
        perlLib.setText(client.getPerllib());
        perlLib.setToolTipText(PreferencesMessages.client_perllib_tooltip);
        perlLibLabel = perlLibPath.getOMLabelControl(serviceGroup);
        if (!client.isPerllibValid(perlLib.getText())) {
            perlLibLabel.showError(PreferencesMessages.client_perllib_error_tooltip);
            // The directory editor also gets the error message, which the plain text rows have no
            // place for.
            perlLibPath.setErrorMessage(PreferencesMessages.client_perllib_error_tooltip);
            perlLib.setToolTipText(PreferencesMessages.client_perllib_error_tooltip);
            this.setInvalid(perlLib);
        }
        javaHomePath = new OMDirectoryFieldEditor("", PreferencesMessages.client_java_home_label, serviceGroup);
        javaHome = javaHomePath.getTextControl(serviceGroup);
        javaHome.setText(client.getJavaHome());
        javaHome.setToolTipText(PreferencesMessages.client_java_home_tooltip);
        javaHomeLabel = javaHomePath.getOMLabelControl(serviceGroup);
        if (!client.isJavaHomeValid(javaHome.getText())) {
            javaHomeLabel.showError(PreferencesMessages.client_java_home_error_tooltip);
            javaHomePath.setErrorMessage(PreferencesMessages.client_java_home_error_tooltip);
            javaHome.setToolTipText(PreferencesMessages.client_java_home_error_tooltip);
            this.setInvalid(javaHome);
        }
        // The Java version row is read-only and is never validated, in the constructor or in
        // retestPanel.
        javaVersionLabel = new OMLabel(serviceGroup, SWT.NONE, false);
        javaVersionLabel.setText(PreferencesMessages.client_java_version_label);
        javaVersionLabel.setToolTipText(PreferencesMessages.client_java_version_tooltip);
        javaVersion = OMSWTFactory.OMText(serviceGroup, SWT.BORDER | SWT.READ_ONLY);
        GridData javaVersionLayoutData = ElvilixMachinePreferencePage.textGridData(javaVersion);
        javaVersionLayoutData.grabExcessHorizontalSpace = false;
        javaVersion.setLayoutData(javaVersionLayoutData);
        javaVersion.setText(client.getJavaVersion());
        javaVersion.setToolTipText(PreferencesMessages.client_java_version_tooltip);
        Composite javaVersionSpacer = new Composite(serviceGroup, SWT.NONE);
        GridData javaVersionSpacerLD = new GridData();
        javaVersionSpacerLD.widthHint = 0;
        javaVersionSpacerLD.heightHint = 0;
        javaVersionSpacer.setLayoutData(javaVersionSpacerLD);
        // REFDIR
        
        // if there is no reference directory, then make one so it always points somewhere
        String refdirValue = client.getRefdir();
        if (refdirValue.length() == 0) {
            client.setRefdir(new StringBuilder(String.valueOf(installPath.getStringValue())).append("/examples/ref").toString());
        }
        refdirPath = new OMDirectoryFieldEditor("", PreferencesMessages.client_refdir_label, serviceGroup);
        refdir = refdirPath.getTextControl(serviceGroup);
        refdir.setText(client.getRefdir());
        refdir.setToolTipText(PreferencesMessages.client_refdir_tooltip);
        serviceGroup.setLayoutData(serviceGroupLayoutData);
        
        // Makes the whole panel fill the space its parent gives it in both directions.
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.verticalAlignment = SWT.FILL;
        this.setLayoutData(layoutData);
        
        // Attached last, so the setText calls above run with no listener in place and loading the
        // values does not mark the panel dirty.
        this.initListeners();
    }

    /**
     * Most text fields follow one pattern: a modify listener calls setDirty and a focus-lost
     * listener calls retestPanel only while the panel is dirty, so moving through unchanged fields
     * triggers no check.
     */
    protected void initListeners() {
        installPath.getTextControl(installGroup).addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // The install directory is copied into the config here, on focus loss, rather than
                // in configure, and it is never validated.
                if (isDirty())
                    client.setInstallDir(installPath.getStringValue());
            }

        });
        installPath.getTextControl(installGroup).addModifyListener(new ModifyListener(){
            //when the install dir is modified, the panel is dirty
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty();
            }
        });

        omHome.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty();  
            }
        });
        // retestPanel checks every field, not just this one, so leaving any field refreshes all
        // error marks at once.
        omHome.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });

        // Matches the Unix-only creation of libPath; off Unix there is nothing to listen to.
        if (libPath != null) {
            libPath.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    setDirty();  
                }
            });
            libPath.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    if (isDirty())
                        retestPanel();
                }
            });
        }

        elvilixServer.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty();
            }
        });
        elvilixServer.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });
        perlLib.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty();
            }
        });
        perlLib.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });

        javaHome.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty();
            }
        });
        javaHome.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });
        // A directory picked with the change button is checked when focus leaves the button, as
        // happens for typed text.
        Button javaHomeButton = javaHomePath.getChangeControl(serviceGroup);
        javaHomeButton.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });
        // handle the Links
        perlLink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                UIUtils.launchExternalURL(event.text);
            }
        });
        // Unlike the other change buttons, the perl library button retests on selection rather
        // than on focus loss.
        Button perlLibButton = perlLibPath.getChangeControl(serviceGroup);
        perlLibButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });
        // Edits to the reference directory mark the panel dirty and trigger a retest, though
        // retestPanel itself never checks refdir.
        refdir.addModifyListener(new ModifyListener(){
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty();
            }
        });
        refdir.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });
        Button refdirButton = refdirPath.getChangeControl(serviceGroup);
        refdirButton.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (isDirty())
                    retestPanel();
            }
        });
    }

    /**
     * Reads the editor's current value, which can differ from the install directory stored in the
     * config.
     */
    public String getInstallPath() {
        return installPath.getStringValue();
    }

    public ClientConfig getClient() {
        return client;
    }

    /**
     * Only swaps the model; the widgets keep showing the old values until init is called, while
     * listeners, retestPanel and configure use the new object from then on.
     */
    public void setClient(ClientConfig client) {
        this.client = client;
    }

    /**
     * These getters return what the widgets currently show, which may include edits not yet
     * written to the config by configure.
     */
    public String getJavaVersion() {
        return javaVersion.getText();
    }

    public String getElvilixHome() {
        return omHome.getText();
    }

    public String getPerlLib() {
        return perlLib.getText();
    }

    public String getPerlVersion() {
        return perlVersion.getText();
    }

    /**
     * Returns the Library Path from the config page
     */
    public String getLibPath() {
        // Off Unix there is no library path widget, so an empty string stands in for its value.
        if (Utils.isUnix()) {
            return libPath.getText();
        }
        return "";
    }

    /**
     * Returns the control itself rather than its text, so callers can read it or attach listeners.
     */
    public Text getElvilixServerText() {
        return elvilixServer;
    }

    @Override
    public void disableAll() {
        // The early return keeps a second call from overwriting the saved states with false, since
        // by then every control would already be disabled.
        if (!isPanelEnabled)
            return;
        
        if (itemsEnabled == null)
            itemsEnabled = new HashMap<Object, Boolean>();
        
        isPanelEnabled = false;
        // Each control's enabled state is stored in itemsEnabled under the control as key just
        // before it is disabled; for the directory editors both the text and the change button are
        // recorded.
        itemsEnabled.put(installPath.getTextControl(installGroup), 
                         installPath.getTextControl(installGroup).getEnabled());
        installPath.getTextControl(installGroup).setEnabled(false);
        itemsEnabled.put(installPath.getChangeControl(installGroup), 
                 installPath.getChangeControl(installGroup).getEnabled());
        installPath.getChangeControl(installGroup).setEnabled(false);
        
        itemsEnabled.put(omHome, omHome.getEnabled());
        omHome.setEnabled(false);
        
        // The same Unix test that decided whether libPath was created guards its use here.
        if(Utils.isUnix()) {
            itemsEnabled.put(libPath, libPath.getEnabled());
            libPath.setEnabled(false);
        }
        
        itemsEnabled.put(perlLibPath.getTextControl(serviceGroup), 
                perlLibPath.getTextControl(serviceGroup).getEnabled());
        perlLibPath.getTextControl(serviceGroup).setEnabled(false);
        itemsEnabled.put(perlLibPath.getChangeControl(serviceGroup), 
                perlLibPath.getChangeControl(serviceGroup).getEnabled());
        perlLibPath.getChangeControl(serviceGroup).setEnabled(false);
        
        itemsEnabled.put(javaHomePath.getTextControl(serviceGroup), 
                javaHomePath.getTextControl(serviceGroup).getEnabled());
        javaHomePath.getTextControl(serviceGroup).setEnabled(false);
        itemsEnabled.put(javaHomePath.getChangeControl(serviceGroup), 
                javaHomePath.getChangeControl(serviceGroup).getEnabled());
        javaHomePath.getChangeControl(serviceGroup).setEnabled(false);
        
        itemsEnabled.put(refdir, refdir.getEnabled());
        refdir.setEnabled(false);
        itemsEnabled.put(elvilixServer, elvilixServer.getEnabled());
        elvilixServer.setEnabled(false);
        
        isPanelValid();
    }
    
    /**
     * For every checked field a failure shows the error on the label and tooltip, adds the error
     * message and calls setInvalid, and a pass reverses all four; the messages are added and
     * removed by their text, so each field's error comes and goes on its own.
     */
    @Override
    public void retestPanel() {
        //
        // Re-test the panel fields for error conditions.
        // 
        if (!client.isElvilixHomeValid(omHome.getText())) {
            omHomeLabel.showError(PreferencesMessages.client_omhome_error_tooltip);
            omHome.setToolTipText(PreferencesMessages.client_omhome_error_tooltip);
            this.addError(PreferencesMessages.client_omhome_error_tooltip);
            this.setInvalid(omHome);
        } else {
            omHomeLabel.clearError(PreferencesMessages.client_omhome_tooltip);
            omHome.setToolTipText(PreferencesMessages.client_omhome_tooltip);
            this.removeError(PreferencesMessages.client_omhome_error_tooltip);
            this.setValid(omHome);
            
            //Only set the config if the omhome is valid.
            client.setElvilixHome(omHome.getText());
            // If there is a valid perl version, then the download link is empty.
            String perlVer = client.getPerlVersion();
            // The link is cleared only for a non-empty version that passes isPerlVersionValid; an
            // empty or failing version brings the download link back.
            if ((perlVer != null && perlVer.length() != 0) && client.isPerlVersionValid(perlVer)) {
                perlLink.setText("");
            } else {
                perlLink.setText(PreferencesMessages.client_perl_download_link);
            }
            perlVersion.setText(perlVer);
        }
        if (libPath != null) {
            if (!client.isLibraryPathValid(libPath.getText())) {
                libPathLabel.showError(PreferencesMessages.client_libpath_error_tooltip);
                libPath.setToolTipText(PreferencesMessages.client_libpath_error_tooltip);
                this.addError(PreferencesMessages.client_libpath_error_tooltip);
                this.setInvalid(libPath);
            } else {
                libPathLabel.clearError(PreferencesMessages.client_libpath_tooltip);
                libPath.setToolTipText(PreferencesMessages.client_libpath_tooltip);
                this.removeError(PreferencesMessages.client_libpath_error_tooltip);
                this.setValid(libPath);
            }
        }
        if (!client.isElvilixServerValid(elvilixServer.getText())) {
            elvilixServerLabel.showError(PreferencesMessages.client_elvilix_server_error_tooltip);
            elvilixServer.setToolTipText(PreferencesMessages.client_elvilix_server_error_tooltip);
            this.addError(PreferencesMessages.client_elvilix_server_error_tooltip);
            this.setInvalid(elvilixServer);
        } else {
            elvilixServerLabel.clearError(PreferencesMessages.client_elvilix_server_tooltip);
            elvilixServer.setToolTipText(PreferencesMessages.client_elvilix_server_tooltip);
            this.removeError(PreferencesMessages.client_elvilix_server_error_tooltip);
            this.setValid(elvilixServer);
        }
        if (!client.isPerllibValid(perlLib.getText())) {
            perlLibLabel.showError(PreferencesMessages.client_perllib_error_tooltip);
            perlLib.setToolTipText(PreferencesMessages.client_perllib_error_tooltip);
            this.addError(PreferencesMessages.client_perllib_error_tooltip);
            this.setInvalid(perlLib);
        } else {
            perlLibLabel.clearError(PreferencesMessages.client_perllib_tooltip);
            perlLib.setToolTipText(PreferencesMessages.client_perllib_tooltip);
            this.removeError(PreferencesMessages.client_perllib_error_tooltip);
            this.setValid(perlLib);
        }
        // An empty Java home skips the check and counts as valid, and any earlier Java home error
        // is cleared.
        if (javaHome.getText().length() != 0) {
            if (!client.isJavaHomeValid(javaHome.getText())) {
                javaHomeLabel.showError(PreferencesMessages.client_java_home_error_tooltip);
                javaHome.setToolTipText(PreferencesMessages.client_java_home_error_tooltip);
                this.addError(PreferencesMessages.client_java_home_error_tooltip);
                this.setInvalid(javaHome);
            } else {
                javaHomeLabel.clearError(PreferencesMessages.client_java_home_tooltip);
                javaHome.setToolTipText(PreferencesMessages.client_java_home_tooltip);
                this.removeError(PreferencesMessages.client_java_home_error_tooltip);
                this.setValid(javaHome);
            }
        } else {
            //an empty java home is treated as valid
            javaHomeLabel.clearError(PreferencesMessages.client_java_home_tooltip);
            javaHome.setToolTipText(PreferencesMessages.client_java_home_tooltip);
            this.removeError(PreferencesMessages.client_java_home_error_tooltip);
            this.setValid(javaHome);
        }    
    }

    /**
     * Restores the editable fields from the config, with the install directory taken from the
     * config rather than the preference store; refdir and the two version boxes are not restored
     * here.
     */
    @Override
    public void init() {
        // restore the config values
        installPath.getTextControl(installGroup).setText(client.getInstallDir());
        omHome.setText(client.getElvilixHome());
        elvilixServer.setText(client.getElvilixServer());
        perlLib.setText(client.getPerllib());
        javaHome.setText(client.getJavaHome());
        
        // LibPath only shown on Unix
        if (Utils.isUnix())
            libPath.setText(client.getLibraryPath());
    }

    /**
     * Copies every editable text into the config without checking validity first; the install
     * directory is not written here because its focus listener already does that, and the
     * read-only version fields are never written back.
     */
    public void configure() {
        // store the config values
        client.setElvilixHome(omHome.getText());
        client.setPerllib(perlLib.getText());
        if (libPath != null) {
            // LibPath only shown on Unix
            client.setLibraryPath(libPath.getText());
        }
        client.setJavaHome(javaHome.getText());
        client.setElvilixServer(elvilixServer.getText());
        client.setRefdir(refdir.getText());
    }
}
