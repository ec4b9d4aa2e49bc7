/*
 * Builds a tab folder holding five configuration panels, in the tab order KB, Email, Security, RBS
 * and Client, and exposes each panel and its tab item through getters. All the work happens in the
 * constructor: it sets a grid layout, then for each tab creates the TabItem, builds the matching
 * panel with the folder as its parent, attaches it and sets the tab label from
 * PreferencesMessages. The KB settings object is shared by the KB, Email and Security panels,
 * while the RBS and Client panels each get their own model. The preference store goes only to the
 * KB, RBS and Client panels, and the preference page goes to all five.
 */
package com.elvilix.machineconfig.ui.panels;

import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.core.models.RBSConfig;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class MachinePanelConfig extends Composite
{

    static String RESOURCE = "text.Panel.MachineConfig";
    private TabFolder machineConfigTabFolder;
    private KBPanelConfig kbPanel;
    private EmailPanelConfig emailPanel;
    private SecurityPanelConfig securityPanel;
    private RBSPanelConfig rbPanel;
    private ClientPanelConfig clientPanel;
    private TabItem kbTabItem;
    private TabItem emailTabItem;
    private TabItem securityTabItem;
    private TabItem rbTabItem;
    private TabItem clientTabItem;


    /**
     * The models, store and page are only passed on to the panels; this composite keeps no
     * reference to them itself.
     */
    public MachinePanelConfig( Composite parent, int style, KBConfig kb, RBSConfig rbs, ClientConfig client,
        IPreferenceStore prefStore, PreferencePage prefPage )
    {
        super( parent, style );

        // Set up the layout for this composite
        GridLayout layout = new GridLayout();
        // One column stacks the tab folder as the only child, and zero side margins let it reach
        // the composite's edges, with 2-pixel margins top and bottom.
        layout.numColumns = 1;
        layout.verticalSpacing = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 2;
        this.setLayout( layout );

        // Set up Layout data for this composite
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        // GridData takes effect only when the parent lays out with a GridLayout; with FILL and
        // both grab flags this composite takes all spare space in its cell.
        this.setLayoutData( layoutData );

        // set up machine config tab folder
        machineConfigTabFolder = new TabFolder( this, SWT.NULL );
        // The folder copies the parent's font so the tab labels match the surrounding page.
        machineConfigTabFolder.setFont( parent.getFont() );

        // Set up Layout data for the tab folder
        GridData tabFolderLayoutData = new GridData();
        tabFolderLayoutData.grabExcessHorizontalSpace = true;
        tabFolderLayoutData.grabExcessVerticalSpace = true;
        tabFolderLayoutData.horizontalAlignment = GridData.FILL;
        tabFolderLayoutData.verticalAlignment = GridData.FILL;
        machineConfigTabFolder.setLayoutData( tabFolderLayoutData );

        // Create KB Config panel
        kbTabItem = new TabItem( machineConfigTabFolder, SWT.NULL );
        // Each panel must have the tab folder as its parent, since SWT's TabItem.setControl
        // rejects a control whose parent is any other composite.
        kbPanel = new KBPanelConfig( machineConfigTabFolder, SWT.NULL, kb, prefStore, prefPage );
        // setup() is called here only for the KB and RBS panels, each right after construction and
        // before the panel is attached to its tab; the other three panels get no such call here.
        kbPanel.setup();
        kbTabItem.setControl( kbPanel );
        kbTabItem.setText( PreferencesMessages.kb_tab_name );

        // Create Email Config panel
        emailTabItem = new TabItem( machineConfigTabFolder, SWT.NULL );
        // Email and Security receive the same kb object as the KB panel, so all three work on one
        // KB model, and neither of them gets the preference store.
        emailPanel = new EmailPanelConfig( machineConfigTabFolder, SWT.NULL, kb, prefPage );
        emailTabItem.setControl( emailPanel );
        emailTabItem.setText( PreferencesMessages.email_tab_name );

        // Create Security Config panel
        securityTabItem = new TabItem( machineConfigTabFolder, SWT.NULL );
        securityPanel = new SecurityPanelConfig( machineConfigTabFolder, SWT.NULL, kb, prefPage );
        securityTabItem.setControl( securityPanel );
        securityTabItem.setText( PreferencesMessages.security_tab_name );

        // Create RBS Config panel
        rbTabItem = new TabItem( machineConfigTabFolder, SWT.NULL );
        rbPanel = new RBSPanelConfig( machineConfigTabFolder, SWT.NULL, rbs, prefStore, prefPage );
        rbPanel.setup();
        rbTabItem.setControl( rbPanel );
        rbTabItem.setText( PreferencesMessages.rbs_tab_name );

        // Create Client Config panel
        clientTabItem = new TabItem( machineConfigTabFolder, SWT.NULL );
        clientPanel = new ClientPanelConfig( machineConfigTabFolder, SWT.NULL, client, prefStore, prefPage );
        clientTabItem.setControl( clientPanel );
        clientTabItem.setText( PreferencesMessages.client_tab_name );

    }


    public EmailPanelConfig getEmailPanel()
    {
        return emailPanel;
    }


    public ClientPanelConfig getClientPanel()
    {
        return clientPanel;
    }


    public KBPanelConfig getKbPanel()
    {
        return kbPanel;
    }


    /**
     * The folder can be used to select or query tabs directly; it and every panel and tab-item
     * getter return the widgets created in the constructor, so none is null once construction has
     * finished.
     */
    public TabFolder getMachineConfigTabFolder()
    {
        return machineConfigTabFolder;
    }


    public RBSPanelConfig getRBSPanel()
    {
        return rbPanel;
    }


    public SecurityPanelConfig getSecurityPanel()
    {
        return securityPanel;
    }


    public TabItem getClientTabItem()
    {
        return clientTabItem;
    }


    public TabItem getEmailTabItem()
    {
        return emailTabItem;
    }


    public TabItem getKbTabItem()
    {
        return kbTabItem;
    }


    public TabItem getRbTabItem()
    {
        return rbTabItem;
    }


    public TabItem getSecurityTabItem()
    {
        return securityTabItem;
    }

}
