/*
 * Builds and runs an SWT settings panel for an RBS server: an install-directory editor, a group of
 * connection fields, and a group of service start, stop and restart commands. Each field is filled
 * from the RBSConfig model, and its initial value is checked with that model's validators. Edits
 * call setDirty. When a text field loses focus while dirty, retestPanel validates the four
 * connection fields and copies valid values back into the model. The debug checkbox and local-mode
 * combo write to the model as soon as they are selected. Callers construct the panel, call setup()
 * to build the controls, and only then use init(), retestPanel(), disableAll() or the getters, all
 * of which read those controls.
 */
package com.elvilix.machineconfig.ui.panels;

import com.elvilix.core.Utils;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.controls.OMSWTFactory;
import com.elvilix.core.ui.editors.OMDirectoryFieldEditor;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.RBSConfig;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RBSPanelConfig extends PanelConfig
{
	private OMDirectoryFieldEditor installPath;
	private Group installGroup;
	
	private OMLabel portLabel;
	private Text port;
	private Button debugCheckBox;
	private OMLabel kbServerLabel;
	private Text kbServer;
	private OMLabel kbPortLabel;
	private Text kbPort;
	private OMLabel hostAliasLabel;
	private Text hostAlias;
	private OMLabel localModeLabel;
	private Combo localModeComboBox;

	private OMLabel serverStartCmdLabel;
	private Text serverStartCmd;
	private OMLabel serverStopCmdLabel;
	private Text serverStopCmd;
	private Label serverRestartCmdLabel;
	private Label serverRestartCmd;
	
	private RBSConfig rbs;
	private IPreferenceStore prefStore;
	private boolean showButtons=true;

	private Button restartServer;

	/**
	 * Chains to the five-argument constructor and then sets showButtons. setup() reads showButtons
	 * and prefPage, so both must be in place before setup() is called.
	 */
	public RBSPanelConfig(Composite parent, int style, RBSConfig rb, IPreferenceStore prefStore, PreferencePage prefPage, boolean showButtons)
	{
		this(parent, style, rb, prefStore, prefPage);
		this.showButtons = showButtons;
	}

	public RBSPanelConfig(Composite parent, int style, RBSConfig rb, IPreferenceStore prefStore, PreferencePage prefPage)
	{
		this(parent, style, rb, prefStore);
		this.prefPage = prefPage;
	}
	
	public RBSPanelConfig(Composite parent, int style, RBSConfig rb, IPreferenceStore prefStore, boolean showButtons)
	{
		this(parent, style, rb, prefStore);
		this.showButtons = showButtons;
	}

	/**
	 * Base constructor that every other constructor reaches. It stores the model and the
	 * preference store but creates no controls; those only exist after setup() runs.
	 */
	public RBSPanelConfig(Composite parent, int style, RBSConfig rb, IPreferenceStore prefStore)
	{
		super(parent, style);
		rbs = rb;
		this.prefStore = prefStore;
	}

	/**
	 * Lays out the three groups top to bottom in a single column. Each control starts from the
	 * model's current value and gets its listeners. The child creation order matters because
	 * GridLayout places children in the order they are created.
	 */
	public void setup()
	{
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		this.setLayout(layout);

		//install group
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
		
		installPath = new OMDirectoryFieldEditor(PreferencesConstants.rbs_install_dir_pref, PreferencesMessages.rbs_install_dir_label, installGroup);
		installPath.setPage(prefPage);
		installPath.setPreferenceStore(prefStore);
		// load() runs before the modify and focus listeners below are attached, so filling in the
		// stored value does not reach those listeners.
		installPath.load();
		installPath.getTextControl(installGroup).addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		installPath.getTextControl(installGroup).addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			// The install directory is not checked in retestPanel. It is written to the model here
			// directly, and only while the panel reports dirty, before the other fields are
			// rechecked.
			public void focusLost(FocusEvent e)
			{
				if(isDirty())
				{
					rbs.setInstallDir(installPath.getStringValue());
					retestPanel();
				}
			}
		});
		installGroup.setLayoutData(installGroupLayoutData);

		//web.xml group
		Group webXMLGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		webXMLGroup.setFont(this.getFont());
		GridLayout webXMLGroupLayout = new GridLayout();
		webXMLGroupLayout.numColumns = 2;
		webXMLGroup.setLayout(webXMLGroupLayout);

		GridData webXMLGroupLayoutData = new GridData();
		webXMLGroupLayoutData.grabExcessHorizontalSpace = true;
		webXMLGroupLayoutData.grabExcessVerticalSpace = true;
		webXMLGroupLayoutData.verticalAlignment = GridData.FILL;
		webXMLGroupLayoutData.horizontalAlignment = GridData.FILL;

		portLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		port = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		portLabel.setText(PreferencesMessages.rbs_port_label);
		portLabel.setToolTipText(PreferencesMessages.rbs_port_tooltip);
		port.setText(rbs.getPort());
		port.setToolTipText(PreferencesMessages.rbs_port_tooltip);
		// Checks the starting value so a bad stored port is flagged as soon as the panel opens.
		// This only marks the label and the control; error messages are added to the panel only by
		// retestPanel.
		if(!rbs.isPortValid(port.getText()))
		{
			portLabel.showError(PreferencesMessages.rbs_port_error_tooltip);
			port.setToolTipText(PreferencesMessages.rbs_port_error_tooltip);
			setInvalid(port);
		}
		port.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		port.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e)
			{
				// Validation is delayed until focus leaves the field, rather than run on every
				// keystroke, and only happens if something changed since the panel was last
				// marked.
				if(is_dirty) { retestPanel(); }
			}
		});
		GridData portLayoutData = ElvilixMachinePreferencePage.textGridData(port, 5);
		port.setLayoutData(portLayoutData);
		
		debugCheckBox = OMSWTFactory.OMButton(webXMLGroup, SWT.LEFT | SWT.CHECK);
		debugCheckBox.setText(PreferencesMessages.rbs_debug_label);
		debugCheckBox.setToolTipText(PreferencesMessages.rbs_debug_tooltip);
		debugCheckBox.setSelection(rbs.getDebug());
		debugCheckBox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Unlike the text fields, the checkbox writes to the model at once and does not go
				// through retestPanel.
				setDirty();
				rbs.setDebug(debugCheckBox.getSelection());
			}
		});
		
		// The web.xml group has two columns. The port label and port field fill the first row, and
		// the debug checkbox takes column one of the second row. This zero-size composite fills
		// column two, so the KB server label starts a new row at column one.
		Composite spacerComposite = new Composite(webXMLGroup, SWT.NONE);
		GridData spacerLayoutData = new GridData();
		spacerLayoutData.horizontalAlignment = GridData.CENTER;
		spacerLayoutData.verticalAlignment = GridData.CENTER;
		spacerLayoutData.widthHint = 0;
		spacerLayoutData.heightHint = 0;
		spacerComposite.setLayoutData(spacerLayoutData);
		
		kbServerLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		kbServerLabel.setText(PreferencesMessages.rbs_kb_server_label);
		kbServerLabel.setToolTipText(PreferencesMessages.rbs_kb_server_tooltip);
		kbServer = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		kbServer.setText(rbs.getKbHost());
		kbServer.setToolTipText(PreferencesMessages.rbs_kb_server_tooltip);
		// Same initial check as the port: an invalid stored host shows its error on the label and
		// tooltip and marks the field invalid.
		if(!rbs.isKbHostValid(kbServer.getText()))
		{
			kbServerLabel.showError(PreferencesMessages.rbs_kb_server_error_tooltip);
			kbServer.setToolTipText(PreferencesMessages.rbs_kb_server_error_tooltip);
			setInvalid(kbServer);
		}
		kbServer.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		kbServer.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e)
			{
				if(is_dirty) { retestPanel(); }
			}
		});
		GridData kbServerLayoutData = ElvilixMachinePreferencePage.textGridData(kbServer, 10);
		kbServer.setLayoutData(kbServerLayoutData);

		kbPortLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		kbPortLabel.setText(PreferencesMessages.rbs_kb_port_label);
		kbPortLabel.setToolTipText(PreferencesMessages.rbs_kb_port_tooltip);
		kbPort = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		kbPort.setText(rbs.getKbPort());
		kbPort.setToolTipText(PreferencesMessages.rbs_kb_port_tooltip);
		// Initial KB port check, using the same show-error and setInvalid steps as the other
		// connection fields.
		if(!rbs.isKbPortValid(kbPort.getText()))
		{
			kbPortLabel.showError(PreferencesMessages.rbs_kb_port_error_tooltip);
			kbPort.setToolTipText(PreferencesMessages.rbs_kb_port_error_tooltip);
			setInvalid(kbPort);
		}
		kbPort.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		kbPort.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e)
			{
				if(is_dirty) { retestPanel(); }
			}
		});
		GridData kbPortLayoutData = ElvilixMachinePreferencePage.textGridData(kbPort, 5);
		kbPort.setLayoutData(kbPortLayoutData);

		hostAliasLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		hostAliasLabel.setText(PreferencesMessages.rbs_host_alias_label);
		hostAliasLabel.setToolTipText(PreferencesMessages.rbs_host_alias_tooltip);
		hostAlias = OMSWTFactory.OMText(webXMLGroup, SWT.BORDER);
		hostAlias.setText(rbs.getHostAlias());
		hostAlias.setToolTipText(PreferencesMessages.rbs_host_alias_tooltip);
		// Initial host alias check, handled the same way as the port and KB server.
		if(!rbs.isHostAliasValid(hostAlias.getText()))
		{
			hostAliasLabel.showError(PreferencesMessages.rbs_host_alias_error_tooltip);
			hostAlias.setToolTipText(PreferencesMessages.rbs_host_alias_error_tooltip);
			setInvalid(hostAlias);
		}
		hostAlias.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		hostAlias.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e)
			{
				if(is_dirty) { retestPanel(); }
			}
		});
		GridData hostAliasLayoutData = ElvilixMachinePreferencePage.textGridData(hostAlias);
		hostAlias.setLayoutData(hostAliasLayoutData);

		//local mode combo
		localModeLabel = new OMLabel(webXMLGroup, SWT.NONE, false);
		localModeLabel.setText(PreferencesMessages.rbs_localmode_label);
		localModeLabel.setToolTipText(PreferencesMessages.rbs_localmode_tooltip);
		localModeComboBox = new Combo(webXMLGroup, SWT.BORDER | SWT.READ_ONLY);
		localModeComboBox.setFont(this.getFont());
		// Item order matters: index 0 is "true" and index 1 is "false". The select calls below and
		// the one in init() rely on that order.
		localModeComboBox.setItems(new String[]
		{ "true", "false" });
		
		// Maps the model's boolean to an index, for example getLocalMode() returning false selects
		// index 1, which shows "false".
		if(rbs.getLocalMode())
		{
			localModeComboBox.select(0);
		}
		else
		{
			localModeComboBox.select(1);
		}
		localModeComboBox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setDirty();
				// Converts the selected text back to a boolean, so only the item "true" gives
				// true; the read-only combo allows no other typed value.
				rbs.setLocalMode(localModeComboBox.getText().equals("true"));
			}
		});

		webXMLGroup.setText(PreferencesMessages.kb_webxml_label);
		webXMLGroup.setLayoutData(webXMLGroupLayoutData);

		//service group
		Group serviceGroup = new Group(this, SWT.SHADOW_ETCHED_IN);
		serviceGroup.setFont(this.getFont());
		GridLayout serviceGroupLayout = new GridLayout();
		serviceGroupLayout.numColumns = 2;
		serviceGroup.setLayout(serviceGroupLayout);

		GridData serviceGroupLayoutData = new GridData();
		serviceGroupLayoutData.grabExcessHorizontalSpace = true;
		serviceGroupLayoutData.grabExcessVerticalSpace = true;
		serviceGroupLayoutData.verticalAlignment = GridData.FILL;
		serviceGroupLayoutData.horizontalAlignment = GridData.FILL;
		serviceGroupLayoutData.horizontalSpan = 2;

		serverStartCmdLabel = new OMLabel(serviceGroup, SWT.NONE, false);
		serverStartCmdLabel.setText(PreferencesMessages.rbs_server_start_label);
		serverStartCmdLabel.setToolTipText(PreferencesMessages.rbs_server_start_tooltip);
		serverStartCmd = OMSWTFactory.OMText(serviceGroup, SWT.BORDER);
		// The start and stop script fields only call setDirty. Their text is not copied into the
		// model anywhere in this class; callers read it through getServerStartCmd and
		// getServerStopCmd.
		serverStartCmd.setText(rbs.getServiceStartScriptName());
		serverStartCmd.setToolTipText(PreferencesMessages.rbs_server_start_tooltip);
		serverStartCmd.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		GridData serverStartCmdLayoutData = ElvilixMachinePreferencePage.textGridData(serverStartCmd);
		serverStartCmd.setLayoutData(serverStartCmdLayoutData);

		serverStopCmdLabel = new OMLabel(serviceGroup, SWT.NONE, false);
		serverStopCmdLabel.setText(PreferencesMessages.rbs_server_stop_label);
		serverStopCmdLabel.setToolTipText(PreferencesMessages.rbs_server_stop_tooltip);
		serverStopCmd = OMSWTFactory.OMText(serviceGroup, SWT.BORDER);
		serverStopCmd.setText(rbs.getServiceStopScriptName());
		serverStopCmd.setToolTipText(PreferencesMessages.rbs_server_stop_tooltip);
		serverStopCmd.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				setDirty();
			}
		});
		GridData serverStopCmdLayoutData = ElvilixMachinePreferencePage.textGridData(serverStopCmd);
		serverStopCmd.setLayoutData(serverStopCmdLayoutData);

		serverRestartCmdLabel = OMSWTFactory.OMLabel(serviceGroup, SWT.NONE);
		serverRestartCmdLabel.setText(PreferencesMessages.rbs_server_restart_label);
		serverRestartCmdLabel.setToolTipText(PreferencesMessages.rbs_server_restart_tooltip);
		serverRestartCmd = OMSWTFactory.OMLabel(serviceGroup, SWT.NONE);
		// The restart text is built once, from the start and stop fields as they stand at this
		// point in setup. Editing those fields later does not change the label in the code shown.
		String serverRestartText = "";
		if(Utils.isUnix())
		{
			// On Unix the commands are joined with ";", so start runs after stop whatever stop's
			// result. For example, stop "stop.sh" and start "start.sh" give "stop.sh ;\nstart.sh".
			serverRestartText = getServerStopCmd() + " ;\n";
			serverRestartText += getServerStartCmd();
		}
		else
		{
			// Elsewhere they are joined with "&&", which runs the start command only if the stop
			// command succeeds. The same example gives "stop.sh &&\nstart.sh".
			serverRestartText = getServerStopCmd() + " &&\n" + getServerStartCmd();
		}
		serverRestartCmd.setText(serverRestartText);
		serverRestartCmd.setToolTipText(PreferencesMessages.rbs_server_restart_tooltip);

		// When showButtons is false, restartServer stays null. disableAll checks for this before
		// touching the button.
		if(showButtons)
		{
			GridData restartButtonLayoutData = new GridData();
			restartButtonLayoutData.grabExcessHorizontalSpace = false;
			restartButtonLayoutData.grabExcessVerticalSpace = false;
			restartButtonLayoutData.horizontalAlignment = GridData.CENTER;
			restartButtonLayoutData.verticalAlignment = GridData.CENTER;
			restartServer = OMSWTFactory.OMButton(serviceGroup, SWT.PUSH);
			restartServer.setText(PreferencesMessages.rbs_restart_button);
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

		// Sets how this panel fills its own parent. Its parent's layout has to be a GridLayout for
		// this GridData to apply.
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		this.setLayoutData(layoutData);
	}

	/**
	 * Returns the editor's current text, which can differ from the model's install directory until
	 * the field loses focus while dirty.
	 */
	public String getInstallPath()
	{
		return installPath.getStringValue();
	}

	public RBSConfig getRbs()
	{
		return rbs;
	}

	/**
	 * Swaps the model only. Existing controls keep showing the old values until init() is called.
	 * The listeners read the rbs field each time they run, so later writes go to the new model.
	 */
	public void setRbs(RBSConfig rbs)
	{
		this.rbs = rbs;
	}

	public Button getDebugCheckBox()
	{
		return debugCheckBox;
	}

	/**
	 * Returns the raw field text, which may be invalid. The model keeps the last value that passed
	 * retestPanel.
	 */
	public String getKbPort()
	{
		return kbPort.getText();
	}

	public Text getKbPortText()
	{
		return kbPort;
	}
	
	public String getKbServer()
	{
		return kbServer.getText();
	}
	
	public Text getKbServerText()
	{
		return kbServer;
	}

	/**
	 * Raw port text, which may not have passed validation yet. getRbs().getPort() holds the last
	 * accepted value.
	 */
	public String getPort()
	{
		return port.getText();
	}

	public Text getPortText()
	{
		return port;
	}
	
	public Text getHostAliasText()
	{
		return hostAlias;
	}
	
	public boolean isDebugChecked()
	{
		return debugCheckBox.getSelection();
	}

	/**
	 * Returns the label text joined in setup(), not a value recomputed from the current start and
	 * stop fields.
	 */
	public String getServerRestartCmd()
	{
		return  serverRestartCmd.getText();
	}
	
	public String getServerStartCmd()
	{
		return  serverStartCmd.getText();
	}

	public String getServerStopCmd()
	{
		return  serverStopCmd.getText();
	}

	class RestartServerButtonSelectionListener implements SelectionListener
	{
		public void widgetDefaultSelected(SelectionEvent event) { }

		/**
		 * Creates a preview window on this panel's shell and then asks the model to restart the
		 * service. Both steps run on the UI thread inside the click handler.
		 */
		public void widgetSelected(SelectionEvent event)
		{
			//restartButton pressed
			PreviewWindow previewWindow = new PreviewWindow(getShell());
            previewWindow.create();

            rbs.restartService();
		}
	}
	
	class UpdateServerButtonSelectionListener implements SelectionListener
	{
		public void widgetDefaultSelected(SelectionEvent event) { }

		public void widgetSelected(SelectionEvent event)
		{
			//updateButton pressed
			rbs.configureService(false);
		}
	}
	
	@Override
	public void disableAll()
	{
		// Returns early if the panel is already disabled. A second pass would otherwise record
		// every control's state as false, overwriting the states saved by the first call.
		if(!isPanelEnabled) return;
		
		// The map of saved states is created lazily on first use and is then shared with the base
		// class through the inherited field.
		if(itemsEnabled == null)
		{
			itemsEnabled = new HashMap<>();
		}

		isPanelEnabled=false;
		// For each control, its current enabled state is saved under the control itself before the
		// control is turned off. Controls that were already disabled are therefore stored as false
		// rather than true.
		itemsEnabled.put(installPath.getTextControl(installGroup), installPath.getTextControl(installGroup).getEnabled());
		installPath.getTextControl(installGroup).setEnabled(false);
		itemsEnabled.put(installPath.getChangeControl(installGroup),installPath.getChangeControl(installGroup).getEnabled());
		installPath.getChangeControl(installGroup).setEnabled(false);

		itemsEnabled.put(port, port.getEnabled());
		port.setEnabled(false);
		itemsEnabled.put(debugCheckBox, debugCheckBox.getEnabled());
		debugCheckBox.setEnabled(false);
		itemsEnabled.put(kbServer, kbServer.getEnabled());
		kbServer.setEnabled(false);
		itemsEnabled.put(kbPort, kbPort.getEnabled());
		kbPort.setEnabled(false);
		itemsEnabled.put(hostAlias, hostAlias.getEnabled());
		hostAlias.setEnabled(false);
		itemsEnabled.put(localModeComboBox, localModeComboBox.getEnabled());
		localModeComboBox.setEnabled(false);

		itemsEnabled.put(serverStartCmd, serverStartCmd.getEnabled());
		serverStartCmd.setEnabled(false);
		itemsEnabled.put(serverStopCmd, serverStopCmd.getEnabled());
		serverStopCmd.setEnabled(false);
		itemsEnabled.put(serverRestartCmd, serverRestartCmd.getEnabled());
		serverRestartCmd.setEnabled(false);
		
		// the restart button only exists when buttons are shown
		if(restartServer != null)
		{
			itemsEnabled.put(restartServer, restartServer.getEnabled());
			restartServer.setEnabled(false);
		}
		
		// Re-evaluates panel validity now that every control has been turned off; the result is
		// not used here.
		isPanelValid();
	}
	
	/**
	 * Checks the four connection fields in turn, always all four, with no early exit. A failing
	 * field gets its error shown on the label, its error tooltip, its message added to the panel,
	 * and an invalid mark. A passing field has its error cleared, its message removed, its value
	 * copied into the model and is marked valid. So if the port fails and the KB server passes,
	 * the model keeps its old port but receives the new KB host.
	 */
	@Override
	public void retestPanel()
	{
		//web.xml
		if(!rbs.isPortValid(port.getText()))
		{
			portLabel.showError(PreferencesMessages.rbs_port_error_tooltip);
			port.setToolTipText(PreferencesMessages.rbs_port_error_tooltip);
			addError(PreferencesMessages.rbs_port_error_tooltip);
			setInvalid(port);
		}
		else
		{
			portLabel.clearError(PreferencesMessages.rbs_port_tooltip);
			port.setToolTipText(PreferencesMessages.rbs_port_tooltip);
			removeError(PreferencesMessages.rbs_port_error_tooltip);
			// The model is updated only after validation passes, so it never holds a port that
			// failed isPortValid.
			rbs.setPort(port.getText());
			setValid(port);
		}
		if(!rbs.isKbHostValid(kbServer.getText()))
		{
			kbServerLabel.showError(PreferencesMessages.rbs_kb_server_error_tooltip);
			kbServer.setToolTipText(PreferencesMessages.rbs_kb_server_error_tooltip);
			addError(PreferencesMessages.rbs_kb_server_error_tooltip);
			setInvalid(kbServer);
		}
		else
		{
			kbServerLabel.clearError(PreferencesMessages.rbs_kb_server_tooltip);
			kbServer.setToolTipText(PreferencesMessages.rbs_kb_server_tooltip);
			removeError(PreferencesMessages.rbs_kb_server_error_tooltip);
			// The KB host is copied into the model only on success, the same pattern as the port.
			rbs.setKbHost(kbServer.getText());
			setValid(kbServer);
		}
		if(!rbs.isKbPortValid(kbPort.getText()))
		{
			kbPortLabel.showError(PreferencesMessages.rbs_kb_port_error_tooltip);
			kbPort.setToolTipText(PreferencesMessages.rbs_kb_port_error_tooltip);
			addError(PreferencesMessages.rbs_kb_port_error_tooltip);
			setInvalid(kbPort);
		}
		else
		{
			kbPortLabel.clearError(PreferencesMessages.rbs_kb_port_tooltip);
			kbPort.setToolTipText(PreferencesMessages.rbs_kb_port_tooltip);
			removeError(PreferencesMessages.rbs_kb_port_error_tooltip);
			// The KB port is stored only after isKbPortValid accepts it.
			rbs.setKbPort(kbPort.getText());
			setValid(kbPort);
		}
		if(!rbs.isHostAliasValid(hostAlias.getText()))
		{
			hostAliasLabel.showError(PreferencesMessages.rbs_host_alias_error_tooltip);
			hostAlias.setToolTipText(PreferencesMessages.rbs_host_alias_error_tooltip);
			addError(PreferencesMessages.rbs_host_alias_error_tooltip);
			setInvalid(hostAlias);
		}
		else
		{
			hostAliasLabel.clearError(PreferencesMessages.rbs_host_alias_tooltip);
			hostAlias.setToolTipText(PreferencesMessages.rbs_host_alias_tooltip);
			removeError(PreferencesMessages.rbs_host_alias_error_tooltip);
			// The host alias reaches the model only when valid. The script fields and install path
			// are not checked in this method.
			rbs.setHostAlias(hostAlias.getText());
			setValid(hostAlias);
		}
	}
	
	/**
	 * Reloads every control in the web.xml group and the install path from the model. It needs
	 * setup() to have run first, since every control it touches is created there. In SWT, setting
	 * a Text's content sends a modify event, so the setText calls here reach the modify listeners
	 * and call setDirty. Combo.select does not fire the selection listener, so the local-mode
	 * choice does not write back to the model.
	 */
	@Override
	public void init()
	{
		installPath.getTextControl(installGroup).setText(rbs.getInstallDir());
		port.setText(rbs.getPort());
		debugCheckBox.setText(PreferencesMessages.rbs_debug_label);
		debugCheckBox.setToolTipText(PreferencesMessages.rbs_debug_tooltip);
		debugCheckBox.setSelection(rbs.getDebug());
		kbServer.setText(rbs.getKbHost());
		kbPort.setText(rbs.getKbPort());
		hostAlias.setText(rbs.getHostAlias());
		localModeComboBox.select(rbs.getLocalMode() ? 0 : 1);
	}
}
