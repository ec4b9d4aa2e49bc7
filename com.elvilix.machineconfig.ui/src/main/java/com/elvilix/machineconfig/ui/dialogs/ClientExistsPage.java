/*
 * Wizard page that gathers a client install directory, a JDK directory, and whether this machine
 * gets a local build server or is a remote build agent, then starts the client expansion.
 * createControl builds the widgets, then calls initListeners, validatePage and setControl in that
 * order. The base class listener keeps installDir in step with the install path editor, and the
 * radio listeners switch the remote-agent fields on or off. validatePage checks both directories
 * and publishes JAVA_HOME. expandAction reads installDir, hostName, jreDir and the remote fields
 * and passes them to Dialogs.ExpandClientProgress.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.core.ui.editors.OMDirectoryFieldEditor;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.ui.ElvilixMachinePreferencePage;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import java.io.File;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Wizard page allowing the current component machine type to be selected, the directory and service name to be entered.
 * 
 * @see com.elvilix.machineconfig.ui.dialogs.AbstractExistsPage
 */
public class ClientExistsPage extends AbstractExistsPage {

    /**
     * Radio pair with isRemoteBuildServer; the local option is selected at creation, so the
     * remote-agent fields start disabled.
     */
    protected Button isLocalBuildServer;

    protected Button isRemoteBuildServer;

    protected Label javaHomeLabel;

    protected Text javaHome;

    protected OMDirectoryFieldEditor javaHomePath;

    protected Composite javaHomeGroup;

    protected Composite buttonGroup;

    protected Composite serviceGroup;

    /**
     * Host and port of the server that remote mode puts into the server URL.
     */
    private Text kbName;

    private Text kbPort;

    /**
     * Optional host name and port that replace hostName and the default port in remote mode.
     */
    private Text name;

    private Text portNo;

    private Label kbNameLabel;

    private Label nameLabel;

    private Label kbPortLabel;

    private Label portNoLabel;

    /**
     * Starts as the local host name; expandAction overwrites it only when remote mode has a
     * non-blank name.
     */
    private String hostName;

    /**
     * First entry of Config.getJres(), passed unchanged to the expansion.
     */
    private String jreDir;

    /**
     * Requires Config.getJres() to return at least one entry, because index 0 is read without a
     * check.
     */
    public ClientExistsPage(String aPageName, String aPrefName) {
        super(aPageName, aPrefName);
        serviceName = Messages.OLD_RBS_SERVICE_NAME;
        hostName = Utils.getLocalHostName();
        String[] jres = Config.getJres();
        jreDir = jres[0];
    }

    public ClientExistsPage() {
        super(Messages.CLIENT_TITLE, Messages.CLIENT_QUERY, null, PreferencesConstants.client_install_dir_pref);
        serviceName = Messages.OLD_RBS_SERVICE_NAME;
        hostName = Utils.getLocalHostName();
        String[] jres = Config.getJres();
        jreDir = jres[0];
    }

    /**
     * Create the wizard page control.
     * 
     * @param parent The parent Container.
     */
    public void createControl( Composite parent ) {
        // Replaces the base layout: there is no enable checkbox, so enabledButton stays null and
        // installPath is never disabled.
        Composite panel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 2;
        panel.setLayout(layout);

        alGroup = new Composite(panel, SWT.NONE);
        GridData alGroupLayoutData = new GridData();
        alGroupLayoutData.grabExcessHorizontalSpace = true;
        alGroupLayoutData.horizontalAlignment = GridData.FILL;
        alGroup.setLayoutData(alGroupLayoutData);

        installPath = new OMDirectoryFieldEditor(prefName, "Install Directory", 1, alGroup); //$NON-NLS-1$

        // Prefills the install directory in the application build; for example, a user.dir of
        // /opt/app gives /opt/app/client.
        if (Utils.isElvilixApplication()) {
            String defaultClientLocation = new File(System.getProperty("user.dir"), "/client").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$
            installPath.getTextControl(alGroup).setText(defaultClientLocation);
        }

        // The empty preference name is fine here, because the JDK path is read from the text
        // control and not from a preference.
        javaHomePath = new OMDirectoryFieldEditor("", Messages.CONFIRM_JAVAHOME_HEADER, 1, alGroup); //$NON-NLS-1$ 
        javaHomePath.setEnabled(true, alGroup);
        javaHome = javaHomePath.getTextControl(alGroup);
        // Prefilled from Config.findJDKDir; the value is checked again each time the field loses
        // focus.
        javaHome.setText(Config.findJDKDir());

        buttonGroup = new Composite(panel, SWT.NONE);
        GridLayout buttonGroupLayout = new GridLayout();
        buttonGroupLayout.numColumns = 1;
        buttonGroup.setLayout(buttonGroupLayout);
        GridData buttonGroupLayoutData = new GridData();
        buttonGroupLayoutData.grabExcessHorizontalSpace = true;
        buttonGroupLayoutData.horizontalAlignment = GridData.FILL;
        buttonGroup.setLayoutData(buttonGroupLayoutData);

        isLocalBuildServer = new Button(buttonGroup, SWT.RADIO | SWT.LEFT);
        isLocalBuildServer.setText("add a local Build Server"); //$NON-NLS-1$
        isLocalBuildServer.setEnabled(true);
        isLocalBuildServer.setSelection(true);

        isRemoteBuildServer = new Button(buttonGroup, SWT.RADIO | SWT.LEFT);
        isRemoteBuildServer.setText("This machine is an installed Remote Build Agent"); //$NON-NLS-1$

        serviceGroup = new Composite(panel, SWT.NONE);
        GridLayout serviceGroupLayout = new GridLayout();
        serviceGroupLayout.numColumns = 2;
        serviceGroup.setLayout(serviceGroupLayout);
        GridData serviceGroupLayoutData = new GridData();
        serviceGroupLayoutData.grabExcessHorizontalSpace = true;
        serviceGroupLayoutData.horizontalAlignment = GridData.FILL;
        serviceGroup.setLayoutData(serviceGroupLayoutData);

        // The service name row exists only on Windows, so serviceLabel and serviceText stay null
        // elsewhere; every listener checks serviceText first.
        if (Utils.isWin32()) {
            serviceLabel = new Label(serviceGroup, SWT.NONE);
            serviceLabel.setText(Messages.SERVICE_NAME);
            GridData serviceLabelLayoutData = ElvilixMachinePreferencePage.textGridData(serviceLabel, 12);
            serviceLabelLayoutData.horizontalAlignment = SWT.LEFT;
            serviceLabelLayoutData.grabExcessHorizontalSpace = false;
            serviceLabel.setLayoutData(serviceLabelLayoutData);
            serviceLabel.setEnabled(false);

            serviceText = new Text(serviceGroup, SWT.BORDER);
            serviceText.setText(serviceName);
            GridData serviceTextLayoutData = ElvilixMachinePreferencePage.textGridData(serviceText, 25);
            serviceText.setLayoutData(serviceTextLayoutData);
            serviceText.setEnabled(false);
        }

        // Each label and its text box fill one row of the two-column serviceGroup grid, and all
        // start disabled to match the local selection.
        kbNameLabel = new Label(serviceGroup, SWT.NONE);
        kbNameLabel.setText(Messages.CONFIRM_RBSKBHOST_HEADER);
        kbNameLabel.setEnabled(false);
        kbName = new Text(serviceGroup, SWT.BORDER);
        kbName.setEnabled(false);

        kbPortLabel = new Label(serviceGroup, SWT.NONE);
        kbPortLabel.setText(Messages.CONFIRM_RBSKBPORTNO_HEADER);
        kbPortLabel.setEnabled(false);
        kbPort = new Text(serviceGroup, SWT.BORDER);
        kbPort.setEnabled(false);

        nameLabel = new Label(serviceGroup, SWT.NONE);
        nameLabel.setText(Messages.CONFIRM_HOSTNAME_HEADER);
        nameLabel.setEnabled(false);
        name = new Text(serviceGroup, SWT.BORDER);
        name.setEnabled(false);

        portNoLabel = new Label(serviceGroup, SWT.NONE);
        portNoLabel.setText(Messages.CONFIRM_PORTNO_HEADER);
        portNoLabel.setEnabled(false);
        portNo = new Text(serviceGroup, SWT.BORDER);
        portNo.setEnabled(false);

        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        panel.setLayoutData(layoutData);
        // initListeners must run after every widget exists, since it attaches to them;
        // validatePage sets the initial completion state before the control is handed to the
        // wizard.
        initListeners();
        validatePage();
        setControl(panel);
    }

    /** The java home directory. */
    public String getJavaHome() {
        return javaHome.getText();
    }

    /**
     * The page is reset to complete, then each check can clear that. An empty JDK field returns
     * early, so only the install-directory result counts. A JDK error replaces an
     * install-directory message. A valid JDK is registered as JAVA_HOME in OMEnvironment on every
     * call.
     */
    public void validatePage() {
        setPageComplete(true);
        setErrorMessage(null);
        if (installPath.getStringValue().length() == 0) {
            setPageComplete(false);
            setErrorMessage("Need an install directory"); //$NON-NLS-1$
        }

        if (javaHome.getText().length() == 0) {
            return;
        }

        if (Config.isValidJDK(javaHome.getText())) {
            OMEnvironment.addProperty("JAVA_HOME", javaHome.getText(), true); //$NON-NLS-1$ 
        } else {
            setPageComplete(false);
            setErrorMessage(PreferencesMessages.jre_error_tooltip);
        }
    }

    /** Execute the expansion action for the installation. */
    public void expandAction() {
        // The confirmation shows installDir; on cancel the method returns before any preference
        // store is built or expansion is started.
        if (!MessageDialog.openConfirm(getShell(), Messages.CONFIRM_INSTALL_TITLE, NLS.bind(Messages.CONFIRM_INSTALL_MSG, installDir))) {
            return;
        }

        // Configuration-scoped store under the core bundle's symbolic name, passed to the
        // expansion in both branches.
        ScopedPreferenceStore sPrefStore = new ScopedPreferenceStore(new ConfigurationScope(), Activator.getDefault().getBundle().getSymbolicName());
        // default port, used unless the user supplies a valid one

        int nPortNo = 59090;

        // In local mode the server URL comes from the current session, the port stays at 59090,
        // the host stays the local one, and the service name is the fixed rbs_server_service with
        // the final flag true.
        if (isLocalBuildServer.getSelection()) {
            // use the server of the current session
            String elvilixServer = SessionManager.getSession().getHtmlServer();
            Dialogs.ExpandClientProgress(getShell(),installDir, jreDir, hostName, nPortNo, elvilixServer, PreferencesMessages.rbs_server_service, sPrefStore, true);
        } else {
            // get host name + port supplied by user; a blank host name keeps the local one
            if (name.getText().length() > 0) {
                hostName = name.getText();
            }
            // Entering "8080" gives 8080; entering "" or "abc" throws NumberFormatException and
            // leaves 59090.
            try {
                nPortNo = Integer.parseInt(portNo.getText());
            } catch (NumberFormatException nfe) {
                // Nothing to do here, continue with default value
            }

            String elvilixServer = "http://" + kbName.getText() + ":" + kbPort.getText() + "/elvilix"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Remote mode passes the user-editable serviceName and false as the final flag.
            Dialogs.ExpandClientProgress(getShell(),installDir, jreDir, hostName, nPortNo, elvilixServer, serviceName, sPrefStore, false);
        }
    }

    /**
     * Set up the listeners on the SWT widgets so button pushes are caught.
     * 
     * @see com.elvilix.machineconfig.ui.dialogs.AbstractExistsPage#initListeners()
     */
    protected void initListeners() {

        // Calling super first registers the installPath listener that updates installDir and, on
        // Windows, a serviceText focus listener; the enabledButton branch is skipped because that
        // button is null here.
        super.initListeners();

        isLocalBuildServer.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected( SelectionEvent e ) { /*
                                                                     * Don't use
                                                                     */
            }

            // Selecting local disables every remote-agent field, including the Windows-only
            // service row when present.
            public void widgetSelected( SelectionEvent e ) {
                if (serviceText != null) {
                    serviceLabel.setEnabled(false);
                    serviceText.setEnabled(false);
                }
                kbNameLabel.setEnabled(false);
                kbName.setEnabled(false);
                kbPortLabel.setEnabled(false);
                kbPort.setEnabled(false);
                nameLabel.setEnabled(false);
                name.setEnabled(false);
                portNoLabel.setEnabled(false);
                portNo.setEnabled(false);
            }
        });

        // Add Selection Listener
        isRemoteBuildServer.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected( SelectionEvent e ) { /*
                                                                     * Don't use
                                                                     */
            }

            // Selecting remote enables the same set of fields that the local listener disables.
            public void widgetSelected( SelectionEvent e ) {
                if (serviceText != null) {
                    serviceLabel.setEnabled(true);
                    serviceText.setEnabled(true);
                }
                kbNameLabel.setEnabled(true);
                kbName.setEnabled(true);
                kbPortLabel.setEnabled(true);
                kbPort.setEnabled(true);
                nameLabel.setEnabled(true);
                name.setEnabled(true);
                portNoLabel.setEnabled(true);
                portNo.setEnabled(true);
            }
        });

        if (serviceText != null) {
            serviceText.addFocusListener(new FocusListener() {

                public void focusGained( FocusEvent e ) {
                }

                // The base class listener also sets serviceName on focus loss and then
                // revalidates; this listener only repeats the assignment.
                public void focusLost( FocusEvent e ) {
                    serviceName = serviceText.getText();
                }
            });
        }

        javaHome.addFocusListener(new FocusListener() {

            public void focusGained( FocusEvent e ) {
            }

            // Revalidating on focus loss checks the edited JDK path again and, if it is valid,
            // registers it as JAVA_HOME once more.
            public void focusLost( FocusEvent e ) {
                validatePage();
            }
        });

    }
}
