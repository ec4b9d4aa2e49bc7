/*
 * Builds and runs an SWT panel that edits one KBConfig. setup lays out three groups: the install
 * directory, the web and database settings, and the service commands. It fills every control from
 * the KBConfig and marks any port the KBConfig rejects. initListeners then wires the controls.
 * Edits mark the panel dirty, and losing focus while dirty calls retestPanel, which revalidates
 * both ports and copies valid ports and the database fields back into the KBConfig. The
 * constructors create no controls, so setup must run before init, retestPanel, disableAll or any
 * getter that reads a widget.
 */
package com.elvilix.machineconfig.ui.panels;

import com.elvilix.core.Utils;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.controls.OMSWTFactory;
import com.elvilix.core.ui.editors.OMDirectoryFieldEditor;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.KBConfig;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class KBPanelConfig extends PanelConfig {
	private OMDirectoryFieldEditor installPath;
	private Group installGroup;
	private OMLabel portLabel;
	private Text port;
	private OMLabel bmPortLabel;
	private Text bmPort;
	private Button debugCheckBox;
	/**
	 * Mirrors the debug checkbox selection. setup, init and the checkbox selection listener update
	 * it, so isDebugChecked can answer without touching the widget.
	 */
	private boolean debugChecked = false;
	private OMLabel serverFormatLabel;
	private Combo serverFormatComboBox;
	private OMLabel dbNameLabel;
	private Text dbName;
	private OMLabel dbDriverLabel;
	private Text dbDriver;
	private OMLabel dbUserIdLabel;
	private Text dbUserId;
	private OMLabel dbPasswordLabel;
	private Text dbPassword;
	private OMLabel dbJarLabel;
	private Text dbJar;
	private OMLabel serverStartCmdLabel;
	private Text serverStartCmd;
	private OMLabel serverStopCmdLabel;
	private Text serverStopCmd;
	private Label serverRestartCmdLabel;
	private Label serverRestartCmd;
	/**
	 * The model the panel reads in setup and init and writes in retestPanel and the listeners;
	 * every validation rule for ports comes from its isPortValid.
	 */
	private KBConfig kb;
	private IPreferenceStore prefStore;

	/**
	 * Read only by setup, so it must be set before setup runs; the constructors that take it
	 * assign it after the delegated constructor call returns, which is early enough because no
	 * constructor calls setup.
	 */
	private boolean showButtons = true;
	/**
	 * Stays null when showButtons is false, because setup only creates it inside that branch;
	 * disableAll checks for null for this reason.
	 */
	private Button restartServer;

	/**
	 * Delegates to the four-argument constructor and then overrides the default of showing the
	 * restart button.
	 */
	public KBPanelConfig(final Composite parent, final int style, final KBConfig kb_in, final IPreferenceStore prefStore, final boolean showButtons) {
		this(parent, style, kb_in, prefStore);
		this.showButtons = showButtons;
	}

	/**
	 * Stores both the preference page, which setup hands to the install-directory editor, and the
	 * button flag.
	 */
	public KBPanelConfig(final Composite parent, final int style, final KBConfig kb_in, final IPreferenceStore prefStore,
			final PreferencePage prefPage, final boolean showButtons) {
		this(parent, style, kb_in, prefStore);
		this.prefPage = prefPage;
		this.showButtons = showButtons;

	}

	public KBPanelConfig(final Composite parent, final int style, final KBConfig kb_in, final IPreferenceStore prefStore,
			final PreferencePage prefPage) {
		this(parent, style, kb_in, prefStore);
		this.prefPage = prefPage;
	}

	/**
	 * Every other constructor ends here; it only creates the composite through the superclass and
	 * keeps the model and the preference store.
	 */
	public KBPanelConfig(final Composite parent, final int style, final KBConfig kb_in, final IPreferenceStore prefStore) {
		super(parent, style);
		kb = kb_in;
		this.prefStore = prefStore;
	}

	/**
	 * Must be called once after construction; it creates every control, then attaches the
	 * listeners last.
	 */
	public void setup() {
		GridData spacerLayoutData;
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 2;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		this.setLayout(layout);

		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.verticalAlignment = SWT.FILL;

		installGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		installGroup.setFont(getFont());
		GridLayout installGroupLayout = new GridLayout();
		installGroupLayout.numColumns = 3;
		installGroup.setLayout(installGroupLayout);
		GridData installGroupLayoutData = new GridData();
		installGroupLayoutData.grabExcessHorizontalSpace = true;
		installGroupLayoutData.grabExcessVerticalSpace = false;
		installGroupLayoutData.verticalAlignment = GridData.FILL;
		installGroupLayoutData.horizontalAlignment = GridData.FILL;
		installGroupLayoutData.horizontalSpan = 2;
		// The editor is given its page and store before load, because a JFace field editor's load
		// reads its initial value from the preference store it was given.
		installPath = new OMDirectoryFieldEditor(PreferencesConstants.kb_install_dir_pref, PreferencesMessages.kb_install_dir_label, installGroup);
		installPath.setPage(prefPage);
		installPath.setPreferenceStore(prefStore);
		installPath.load();
		installGroup.setLayoutData(installGroupLayoutData);

		Group webXMLGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		webXMLGroup.setFont(getFont());
		GridLayout webXMLGroupLayout = new GridLayout();
		// Four columns hold two label-and-field pairs per row: port and BM port, driver and
		// database name, user id and password, then the debug checkbox with a spacer, and the
		// format label with its combo.
		webXMLGroupLayout.numColumns = 4;
		webXMLGroup.setLayout(webXMLGroupLayout);
		GridData webXMLGroupLayoutData = new GridData();
		webXMLGroupLayoutData.grabExcessHorizontalSpace = true;
		webXMLGroupLayoutData.grabExcessVerticalSpace = true;
		webXMLGroupLayoutData.verticalAlignment = GridData.FILL;
		webXMLGroupLayoutData.horizontalAlignment = GridData.FILL;
		webXMLGroupLayoutData.horizontalSpan = 4;

		portLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		port = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		portLabel.setText(PreferencesMessages.kb_port_label);
		portLabel.setToolTipText(PreferencesMessages.kb_port_tooltip);
		port.setText(kb.getPort());
		port.setToolTipText(PreferencesMessages.kb_port_tooltip);

		// At setup an invalid stored port is only flagged on its label, tooltip and field; unlike
		// retestPanel, no error is added to the panel's error list here.
		if (!kb.isPortValid(port.getText())) {
			portLabel.showError(PreferencesMessages.kb_port_error_tooltip);
			port.setToolTipText(PreferencesMessages.kb_port_error_tooltip);
			setInvalid(port);
		}

		GridData portTextLayoutData = ElvilixMachinePreferencePage.textGridData(port, 5);
		port.setLayoutData(portTextLayoutData);

		bmPortLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		bmPort = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		bmPortLabel.setText(PreferencesMessages.bm_port_label);
		bmPortLabel.setToolTipText(PreferencesMessages.bm_port_tooltip);
		bmPort.setText(kb.getBMPort());
		bmPort.setToolTipText(PreferencesMessages.bm_port_tooltip);

		// Same check for the BM port, using the same isPortValid rule as the main port.
		if (!kb.isPortValid(bmPort.getText())) {
			bmPort.setToolTipText(PreferencesMessages.bm_port_error_tooltip);
			bmPortLabel.showError(PreferencesMessages.bm_port_error_tooltip);
			setInvalid(bmPort);
		}
		GridData bmPortTextLayoutData = ElvilixMachinePreferencePage.textGridData(bmPort, 5);
		bmPort.setLayoutData(bmPortTextLayoutData);
		dbDriverLabel = new OMLabel(webXMLGroup, 8, false);
		dbDriver = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		dbDriverLabel.setText(PreferencesMessages.dbdriver_label);
		dbDriverLabel.setToolTipText(PreferencesMessages.dbdriver_tooltip);
		dbDriver.setText(kb.getDBDriver());
		dbDriver.setToolTipText(PreferencesMessages.dbdriver_tooltip);
		GridData dbDriverTextLayoutData = ElvilixMachinePreferencePage.textGridData(dbDriver, 5);
		dbDriver.setLayoutData(dbDriverTextLayoutData);

		dbNameLabel = new OMLabel(webXMLGroup, 8, false);
		dbName = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		dbNameLabel.setText(PreferencesMessages.dbname_label);
		dbNameLabel.setToolTipText(PreferencesMessages.dbname_tooltip);
		dbName.setText(kb.getDBName());
		dbName.setToolTipText(PreferencesMessages.dbname_tooltip);
		GridData dbNameTextLayoutData = ElvilixMachinePreferencePage.textGridData(dbName, 5);
		dbName.setLayoutData(dbNameTextLayoutData);

		dbUserIdLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		dbUserId = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		dbUserIdLabel.setText(PreferencesMessages.dbuserid_label);
		dbUserIdLabel.setToolTipText(PreferencesMessages.dbuserid_tooltip);
		dbUserId.setText(kb.getDBUserId());
		dbUserId.setToolTipText(PreferencesMessages.dbuserid_tooltip);
		GridData dbUserIdTextLayoutData = ElvilixMachinePreferencePage.textGridData(dbUserId, 5);
		dbUserId.setLayoutData(dbUserIdTextLayoutData);

		dbPasswordLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		dbPassword = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		dbPasswordLabel.setText(PreferencesMessages.dbpassword_label);
		dbPasswordLabel.setToolTipText(PreferencesMessages.dbpassword_tooltip);
		dbPassword.setText(kb.getDBPassword());
		// Masks the password on screen; getDBPasswordText still returns the plain text.
		dbPassword.setEchoChar('*');
		dbPassword.setToolTipText(PreferencesMessages.dbpassword_tooltip);
		GridData dbPasswordTextLayoutData = ElvilixMachinePreferencePage.textGridData(dbPassword, 5);
		dbPassword.setLayoutData(dbPasswordTextLayoutData);

		debugCheckBox = OMSWTFactory.OMButton(webXMLGroup, SWT.CHECK | SWT.LEFT);
		debugCheckBox.setText(PreferencesMessages.kb_debug_label);
		debugCheckBox.setToolTipText(PreferencesMessages.kb_debug_tooltip);
		debugCheckBox.setSelection(kb.getDebug());
		debugChecked = kb.getDebug();

		// fill spacer
		Composite spacerComposite = new Composite(webXMLGroup, SWT.NONE);
		spacerLayoutData = new GridData();
		spacerLayoutData.horizontalAlignment = GridData.CENTER;
		spacerLayoutData.verticalAlignment = GridData.CENTER;
		spacerLayoutData.widthHint = 0;
		spacerLayoutData.heightHint = 0;
		spacerComposite.setLayoutData(spacerLayoutData);

		serverFormatLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		serverFormatLabel.setText(PreferencesMessages.kb_server_format_label);
		serverFormatLabel.setToolTipText(PreferencesMessages.kb_server_format_tooltip);

		// READ_ONLY keeps the user to the three listed formats; the selection listener below is
		// the only place the choice reaches the model.
		serverFormatComboBox = new Combo(webXMLGroup, SWT.BORDER | SWT.READ_ONLY);
		serverFormatComboBox.setFont(getFont());
		serverFormatComboBox.setItems(new String[] { "STANDARD", "WebSphere", "OC4J" });
		// The first item is the default; a stored format that is one of the items is selected.
		serverFormatComboBox.select(0);
		serverFormatComboBox.setText(kb.getServerFormat());

		webXMLGroup.setText(PreferencesMessages.kb_webxml_label);
		webXMLGroup.setLayoutData(webXMLGroupLayoutData);

		Group serviceGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		serviceGroup.setFont(getFont());
		GridLayout serviceGroupLayout = new GridLayout();
		// Two columns give each start and stop label its text field, the restart label its command
		// label, and leave the restart button in a cell of its own.
		serviceGroupLayout.numColumns = 2;
		serviceGroup.setLayout(serviceGroupLayout);
		GridData serviceGroupLayoutData = new GridData();
		serviceGroupLayoutData.grabExcessHorizontalSpace = true;
		serviceGroupLayoutData.grabExcessVerticalSpace = true;
		serviceGroupLayoutData.verticalAlignment = GridData.FILL;
		serviceGroupLayoutData.horizontalAlignment = GridData.FILL;
		serviceGroupLayoutData.horizontalSpan = 2;

		serverStartCmdLabel = new OMLabel(serviceGroup, SWT.NONE, false);
		serverStartCmdLabel.setText(PreferencesMessages.kb_server_start_label);
		serverStartCmdLabel.setToolTipText(PreferencesMessages.kb_server_start_tooltip);
		serverStartCmd = OMSWTFactory.OMText(serviceGroup, SWT.BORDER);
		serverStartCmd.setText(kb.getServiceStartScriptName());
		serverStartCmd.setToolTipText(PreferencesMessages.kb_server_start_tooltip);
		GridData serverStartCmdLayoutData = ElvilixMachinePreferencePage.textGridData(serverStartCmd);
		serverStartCmd.setLayoutData(serverStartCmdLayoutData);

		serverStopCmdLabel = new OMLabel(serviceGroup, SWT.NONE, false);
		serverStopCmdLabel.setText(PreferencesMessages.kb_server_stop_label);
		serverStopCmdLabel.setToolTipText(PreferencesMessages.kb_server_stop_tooltip);
		serverStopCmd = OMSWTFactory.OMText(serviceGroup, SWT.BORDER);
		serverStopCmd.setText(kb.getServiceStopScriptName());
		serverStopCmd.setToolTipText(PreferencesMessages.kb_server_stop_tooltip);
		GridData serverStopCmdLayoutData = ElvilixMachinePreferencePage.textGridData(serverStopCmd);
		serverStopCmd.setLayoutData(serverStopCmdLayoutData);

		// A plain label with no error display, unlike the OMLabel instances used for the editable
		// fields.
		serverRestartCmdLabel = OMSWTFactory.OMLabel(serviceGroup, SWT.NONE);
		serverRestartCmdLabel.setText(PreferencesMessages.kb_server_restart_label);
		serverRestartCmdLabel.setToolTipText(PreferencesMessages.kb_server_restart_tooltip);

		// read-only label showing the stop command followed by the start command
		serverRestartCmd = OMSWTFactory.OMLabel(serviceGroup, 1);
		// The restart text is built once, from whatever start and stop commands the fields hold
		// right now; later edits to either field do not rebuild it.
		String serverRestartText = null;
		// On Unix ";" lets start run even if stop fails, e.g. "stopKB ;\n startKB"; otherwise "&&"
		// runs start only after stop succeeds, e.g. "stopKB &&\n startKB".
		if (Utils.isUnix())
			serverRestartText = getServerStopCmd() + " ;\n " + getServerStartCmd();
		else
			serverRestartText = getServerStopCmd() + " &&\n " + getServerStartCmd();

		serverRestartCmd.setText(serverRestartText);
		serverRestartCmd.setToolTipText(PreferencesMessages.kb_server_restart_tooltip);

		// The restart button exists only when showButtons is true, and clicking it hands the
		// restart to the model.
		if (showButtons) {
			GridData restartButtonLayoutData = new GridData();
			restartButtonLayoutData.grabExcessHorizontalSpace = false;
			restartButtonLayoutData.grabExcessVerticalSpace = false;
			restartButtonLayoutData.horizontalAlignment = GridData.CENTER;
			restartButtonLayoutData.verticalAlignment = GridData.CENTER;
			restartServer = OMSWTFactory.OMButton(serviceGroup, SWT.PUSH);
			restartServer.setText(PreferencesMessages.kb_restart_button);
			restartServer.setLayoutData(restartButtonLayoutData);
			restartServer.addSelectionListener(new RestartServerButtonSelectionListener());

			GridData updateButtonLayoutData = new GridData();
			updateButtonLayoutData.grabExcessHorizontalSpace = false;
			updateButtonLayoutData.grabExcessVerticalSpace = false;
			updateButtonLayoutData.horizontalAlignment = GridData.CENTER;
			updateButtonLayoutData.verticalAlignment = GridData.CENTER;
		}

		serviceGroup.setText(PreferencesMessages.kb_service_label);
		serviceGroup.setLayoutData(serviceGroupLayoutData);

		// Make the contained components take the full area
		setLayoutData(layoutData);

		// Listeners are attached after all setText calls above, so filling the fields from the
		// model during setup does not mark the panel dirty.
		initListeners();
	}

	/**
	 * Reads the directory editor's current value, which can differ from the model until the field
	 * loses focus.
	 */
	public String getInstallPath() {
		return installPath.getStringValue();
	}

	/**
	 * @return the kb
	 */
	public KBConfig getKb() {
		return kb;
	}

	/**
	 * @param kb the kb to set
	 */
	public void setKb(final KBConfig kb) {
		this.kb = kb;
	}

	/**
	 * Returns the live text, which may be a port the model rejected and so never received.
	 */
	public String getBmPortText() {
		return bmPort.getText();
	}

	/**
	 * @return the bmPort
	 */
	public Text getBmPort() {
		return bmPort;
	}

	/**
	 * @return the port
	 */
	public Text getPort() {
		return port;
	}

	/**
	 * @return the dbDriver
	 */
	public Text getDBDriver() {
		return dbDriver;
	}

	/**
	 * @return the dbName
	 */
	public Text getDBName() {
		return dbName;
	}

	/**
	 * @return the dbUserId
	 */
	public Text getDBUserId() {
		return dbUserId;
	}

	/**
	 * @return the dbPassword
	 */
	public Text getDBPassword() {
		return dbPassword;
	}

	/**
	 * @return the debugChecked
	 */
	public boolean isDebugChecked() {
		// Returns the cached selection kept in step by setup, init and the checkbox listener.
		return debugChecked;
	}

	public String getPortText() {
		return port.getText();
	}

	public String getDBDriverText() {
		return dbDriver.getText();
	}

	public String getDBUserIdText() {
		return dbUserId.getText();
	}

	public String getDBPasswordText() {
		return dbPassword.getText();
	}

	/**
	 * Returns the combo's displayed text, which is one of the three items.
	 */
	public String getServerFormatComboBox() {
		return serverFormatComboBox.getText();
	}

	/**
	 * Returns the restart text composed in setup, not one rebuilt from the current start and stop
	 * fields.
	 */
	public String getServerRestartCmd() {
		return serverRestartCmd.getText();
	}

	/**
	 * Used by setup to compose the restart text, so it must be called only after serverStartCmd
	 * exists.
	 */
	public String getServerStartCmd() {
		return serverStartCmd.getText();
	}

	public String getServerStopCmd() {
		return serverStopCmd.getText();
	}

	@Override
	public void disableAll() {
		// The guard makes a second call a no-op; without it the saved states would be overwritten
		// with the false values the first call set.
		if (!isPanelEnabled)
			return;
		isPanelEnabled = false;
		// The map is created on first use and keyed by control, so repeated disabling replaces
		// entries instead of adding duplicates.
		if (itemsEnabled == null) {
			itemsEnabled = new HashMap<Control, Boolean>();
		}

		// Each control's current enabled state is saved before it is disabled, so a control that
		// was already disabled is recorded as false and can be restored as such.
		itemsEnabled.put(installPath.getTextControl(installGroup), installPath.getTextControl(installGroup).getEnabled());
		installPath.getTextControl(installGroup).setEnabled(false);
		itemsEnabled.put(installPath.getChangeControl(installGroup), installPath.getChangeControl(installGroup).getEnabled());
		installPath.getChangeControl(installGroup).setEnabled(false);
		itemsEnabled.put(port, port.getEnabled());
		port.setEnabled(false);
		itemsEnabled.put(dbDriver, dbDriver.getEnabled());
		dbDriver.setEnabled(false);
		itemsEnabled.put(dbUserId, dbUserId.getEnabled());
		dbUserId.setEnabled(false);
		itemsEnabled.put(dbPassword, dbPassword.getEnabled());
		dbPassword.setEnabled(false);
		itemsEnabled.put(dbName, dbName.getEnabled());
		dbName.setEnabled(false);
		itemsEnabled.put(bmPort, bmPort.getEnabled());
		bmPort.setEnabled(false);
		itemsEnabled.put(debugCheckBox, debugCheckBox.getEnabled());
		debugCheckBox.setEnabled(false);
		itemsEnabled.put(serverFormatComboBox, serverFormatComboBox.getEnabled());
		serverFormatComboBox.setEnabled(false);
		itemsEnabled.put(serverStartCmd, serverStartCmd.getEnabled());
		serverStartCmd.setEnabled(false);
		itemsEnabled.put(serverStopCmd, serverStopCmd.getEnabled());
		serverStopCmd.setEnabled(false);
		itemsEnabled.put(serverRestartCmd, serverRestartCmd.getEnabled());
		serverRestartCmd.setEnabled(false);
		// the restart button only exists when buttons are shown
		if (restartServer != null) {
			itemsEnabled.put(restartServer, restartServer.getEnabled());
			restartServer.setEnabled(false);
		}
		this.isPanelValid();
	}

	/**
	 * Called from the focus-lost listeners. An invalid port shows an error and is added to the
	 * error list, and the model keeps its last valid value. A valid port clears that error and is
	 * copied into the model. For example, if the user types a port the model rejects, the label
	 * shows the error and kb.getPort() still returns the earlier port.
	 */
	@Override
	public void retestPanel() {

		if (!kb.isPortValid(port.getText())) {
			portLabel.showError(PreferencesMessages.kb_port_error_tooltip);
			port.setToolTipText(PreferencesMessages.kb_port_error_tooltip);
			addError(PreferencesMessages.kb_port_error_tooltip);
			setInvalid(port);
		} else {
			portLabel.clearError(PreferencesMessages.kb_port_tooltip);
			port.setToolTipText(PreferencesMessages.kb_port_tooltip);
			removeError(PreferencesMessages.kb_port_error_tooltip);
			kb.setPort(port.getText());
			setValid(port);
		}

		if (!kb.isPortValid(bmPort.getText())) {
			bmPort.setToolTipText(PreferencesMessages.bm_port_error_tooltip);
			bmPortLabel.showError(PreferencesMessages.bm_port_error_tooltip);
			addError(PreferencesMessages.bm_port_error_tooltip);
			setInvalid(bmPort);
		} else {
			bmPort.setToolTipText(PreferencesMessages.bm_port_tooltip);
			bmPortLabel.clearError(PreferencesMessages.bm_port_tooltip);
			removeError(PreferencesMessages.bm_port_error_tooltip);
			kb.setBMPort(bmPort.getText());
			setValid(bmPort);
		}

		// The database fields have no validation and are always copied, including empty strings.
		kb.setDBDriver(dbDriver.getText());
		kb.setDBUserId(dbUserId.getText());
		kb.setDBPassword(dbPassword.getText());
		kb.setDBName(dbName.getText());

	}

	/**
	 * Pushes the model values back into the widgets; it does not touch the format combo or the
	 * service command fields. Because SWT's setText fires modify events, a call made after
	 * initListeners marks the panel dirty.
	 */
	@Override
	public void init() {
		installPath.getTextControl(installGroup).setText(kb.getInstallDir());
		port.setText(kb.getPort());
		dbDriver.setText(kb.getDBDriver());
		dbUserId.setText(kb.getDBUserId());
		dbPassword.setText(kb.getDBPassword());
		dbName.setText(kb.getDBName());
		bmPort.setText(kb.getBMPort());
		debugChecked = kb.getDebug();
		debugCheckBox.setSelection(debugChecked);
	}

	/**
	 * Every editable text gets a modify listener that marks the panel dirty and a focus listener
	 * that calls retestPanel only while the panel is dirty, so leaving an untouched field does no
	 * work.
	 */
	private void initListeners() {
		installPath.getTextControl(installGroup).addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();
			}
		});

		installPath.getTextControl(installGroup).addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {

			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					kb.setInstallDir(installPath.getStringValue());
					init();
					retestPanel();
				}
			}
		});

		port.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();
			}
		});

		port.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {

			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}
		});

		dbDriver.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();

			}
		});
		dbDriver.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}

		});
		dbName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();

			}
		});
		dbName.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {

			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}
		});
		dbUserId.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();
			}
		});
		dbUserId.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}
		});
		dbPassword.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();
			}
		});
		dbPassword.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {

			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}
		});
		bmPort.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();
			}
		});
		bmPort.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {

			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}
		});
		serverStartCmd.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {

			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}
		});
		serverStartCmd.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();

			}
		});
		serverStopCmd.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {

			}

			@Override
			public void focusLost(final FocusEvent e) {
				if (isDirty()) {
					retestPanel();
				}
			}
		});
		serverStopCmd.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();

			}
		});

		serverStopCmd.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();

			}
		});
		serverStartCmd.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				setDirty();

			}
		});

		debugCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				debugChecked = debugCheckBox.getSelection();
				setDirty();
				kb.setDebug(debugCheckBox.getSelection());
			}
		});

		serverFormatComboBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				setDirty();
				kb.setServerFormat(serverFormatComboBox.getText());
			}
		});

	}

	/**
	 * Handles the restart button added in setup; a default selection is ignored, and a normal
	 * click asks the model to restart the service.
	 */
	class RestartServerButtonSelectionListener implements SelectionListener {
		@Override
		public void widgetDefaultSelected(final SelectionEvent event) {

		}

		@Override
		public void widgetSelected(final SelectionEvent event) {
			// Uses the panel's current model, so a model swapped in through setKb is the one
			// restarted.
			kb.restartService();
		}
	}

}
