package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.Utils;
import com.elvilix.core.ui.editors.OMDirectoryFieldEditor;
import com.elvilix.machineconfig.ui.ElvilixMachinePreferencePage;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page allowing the current component machine type to be selected, the directory and service name to be entered.
 * 
 */
public abstract class AbstractExistsPage extends WizardPage {

    /** Name of the preference for the current component. */
    protected String prefName;

    /** Indicates whether the corresponding component is enabled. */
    protected Button enabledButton;

    /** the current installation's path. */
    protected OMDirectoryFieldEditor installPath;

    /** Name of this machine type's service when it is registered. */
    protected String serviceName;

    /** The install directory for this component. */
    protected String installDir;

    /** Indicates whether the corresponding component is enabled. */
    protected boolean enabled = false;

    /** Label for the service name. */
    protected Label serviceLabel;

    /** Text box for the service name. */
    protected Text serviceText;

    /** Where the service name, and Path are.  Used for enable control. */
    protected Composite alGroup;

    /**
     * Construct the wizard page by setting initial defaults.
     * 
     * @param aPageName Name of the page.
     * @param aPrefName Name of the preference value
     */
    public AbstractExistsPage(String aPageName, String aPrefName, String aServiceName) {
        // Subclasses that use this constructor get a service name from the caller; the two-name
        // constructors below leave serviceName null until a subclass sets it.
        super(aPageName);
        prefName = aPrefName;
        serviceName = aServiceName;
    }

    /**
     * Construct the wizard page by setting initial defaults.
     * 
     * @param aPageName String Name of the page.
     * @param aTitle String Title for the page
     * @param aTitleImage Image for the page
     * @param aPrefName String preference name for the page
     */
    public AbstractExistsPage(String aPageName, String aTitle, ImageDescriptor aTitleImage, String aPrefName, String aServiceName) {
        super(aPageName, aTitle, aTitleImage);
        prefName = aPrefName;
        serviceName = aServiceName;
    }

    /**
     * Construct the wizard page by setting initial defaults.
     * 
     * @param aPageName String Name of the page.
     * @param aPrefName String preference name for the page
     */
    public AbstractExistsPage(String aPageName, String aPrefName) {
        // serviceName stays null here, and createControl passes it to setText on Windows, so a
        // subclass must assign it before the control is created.
        super(aPageName);
        prefName = aPrefName;
    }

    /**
     * Construct the wizard page by setting initial defaults.
     * 
     * @param aPageName String Name of the page.
     * @param aTitle String Title for the page
     * @param aTitleImage Image for the page
     * @param aPrefName String preference name for the page
     */
    public AbstractExistsPage(String aPageName, String aTitle, ImageDescriptor aTitleImage, String aPrefName) {
        super(aPageName, aTitle, aTitleImage);
        prefName = aPrefName;
    }

    /**
     * Return true if this component is to be installed/upgraded.
     * 
     * @return <code>true</code> if this component is to be installed/upgraded.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /** The install directory. */
    public String getInstallDir() {
        return installDir;
    }

    /** The name of the service. */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Create the wizard page control.
     * 
     * @param parent The parent Container.
     */
    public void createControl( Composite parent ) {
        // The layout is a single column: the enable checkbox above a group holding the optional
        // service fields and the install path.
        Composite panel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 2;
        panel.setLayout(layout);

        enabledButton = new Button(panel, SWT.CHECK | SWT.LEFT);
        // The checkbox label is built from the page name, so the page name doubles as the visible
        // component name.
        enabledButton.setText(Messages.MACHINE_TYPE_PREFIX + getName());

        // The group is kept in alGroup so the enable handler can toggle the directory editor,
        // which needs its parent composite.
        alGroup = new Composite(panel, SWT.SHADOW_ETCHED_IN);
        GridData alGroupLayoutData = new GridData();
        alGroupLayoutData.grabExcessHorizontalSpace = true;
        alGroupLayoutData.horizontalAlignment = GridData.FILL;
        alGroup.setLayoutData(alGroupLayoutData);

        GridLayout alLayout = new GridLayout();
        alLayout.numColumns = 1;
        alLayout.verticalSpacing = 2;
        alLayout.marginWidth = 0;
        alLayout.marginHeight = 2;
        alGroup.setLayout(alLayout);
        if (Utils.isWin32()) {
            // by pass this on none windows systems

            serviceLabel = new Label(alGroup, SWT.NONE);
            serviceLabel.setText(Messages.SERVICE_NAME);
            // The second argument is a width hint in characters for textGridData; the label gets
            // 12 and the text box 25.
            GridData serviceLabelLayoutData = ElvilixMachinePreferencePage.textGridData(serviceLabel, 12);
            serviceLabelLayoutData.horizontalAlignment = SWT.LEFT;
            serviceLabelLayoutData.grabExcessHorizontalSpace = false;
            serviceLabel.setLayoutData(serviceLabelLayoutData);

            serviceText = new Text(alGroup, SWT.BORDER);
            serviceText.setText(serviceName);
            GridData serviceTextLayoutData = ElvilixMachinePreferencePage.textGridData(serviceText, 25);
            serviceText.setLayoutData(serviceTextLayoutData);
            // The service name starts disabled and is enabled only together with the checkbox,
            // because enabled starts false.
            serviceText.setEnabled(false);

            // The zero-sized spacer is an empty third child of the single-column group, placed
            // between the service fields and the install path.
            Composite serviceSpacer = new Composite(alGroup, SWT.NONE);
            GridData serviceSpacerLD = new GridData();
            serviceSpacerLD.widthHint = 0;
            serviceSpacerLD.heightHint = 0;
            serviceSpacer.setLayoutData(serviceSpacerLD);
        }

        installPath = new OMDirectoryFieldEditor(prefName, "Install Directory", 1, alGroup); //$NON-NLS-1$
        // The editor starts in the same state as enabled, which is false, until the checkbox is
        // ticked.
        installPath.setEnabled(enabled, alGroup);

        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        panel.setLayoutData(layoutData);

        // Listeners must be attached after every widget they reference exists; serviceText is
        // still null here on non-Windows systems.
        initListeners();

        // The page is validated once before setControl, so its initial completion state reflects
        // the empty fields.
        validatePage();
        setControl(panel);

    } // End of createControl.

    /** Perform up the validation on this page of data. */
    protected abstract void validatePage();

    /** Execute the expansion action for the installation. */
    protected abstract void expandAction();

    /** Set up the listeners on the SWT widgets so button pushes are caught. */
    protected void initListeners() {
        // Add Selection Listener
        if (enabledButton != null) {
            enabledButton.addSelectionListener(new SelectionAdapter() {

                public void widgetSelected( SelectionEvent e ) {
                    // The field mirrors the checkbox so isEnabled can be read after the widget is
                    // disposed.
                    enabled = enabledButton.getSelection();
                    installPath.setEnabled(enabled, alGroup);
                    if (serviceText != null) {
                        serviceText.setEnabled(enabled);
                    }
                    validatePage();
                }
            });
        }

        // installPath has no null check, so every createControl that calls this must create the
        // directory editor first.
        if (Utils.isWin32() && serviceText != null) {
            serviceText.addFocusListener(new FocusListener() {

                public void focusGained( FocusEvent e ) {
                }

                public void focusLost( FocusEvent e ) {
                    // The service name is committed only when focus leaves the text box, so text
                    // typed without a focus change is not picked up.
                    serviceName = serviceText.getText();
                    validatePage();
                }
            });
        }

        installPath.setPropertyChangeListener(new IPropertyChangeListener() {

            public void propertyChange( PropertyChangeEvent e ) {
                // Non-string values are ignored, which leaves installDir at its previous value,
                // null at first.
                if (e.getNewValue() instanceof String) {
                    installDir = e.getNewValue().toString();
                    validatePage();
                }
            }
        });
    }
}
