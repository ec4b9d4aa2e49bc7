/*
 * Builds and drives the machine-configuration preference page, where one machine can be set up as
 * a KB server, a remote build agent (RBS) and/or a client. The constructor reads stored
 * directories and service names into the shared `KBConfig`, `RBSConfig` and `ClientConfig` models.
 * `createContents` lays out the host, install and JRE fields, the role checkboxes and the tabbed
 * `MachinePanelConfig`, and only then wires the listeners, because they need every widget to
 * exist. Listeners copy edits into the models and mark tabs dirty. `performApply` saves each
 * dirty, valid group of tabs and rewrites its configuration, and `performOk` keeps the page open
 * while a selected role's tab is still dirty.
 */
package com.elvilix.machineconfig.ui;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.controls.OMSWTFactory;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.core.models.RBSConfig;
import com.elvilix.machineconfig.ui.dialogs.Dialogs;
import com.elvilix.machineconfig.ui.dialogs.Messages;
import com.elvilix.machineconfig.ui.dialogs.SetInstallDirectoriesWizard;
import com.elvilix.machineconfig.ui.panels.ClientPanelConfig;
import com.elvilix.machineconfig.ui.panels.EmailPanelConfig;
import com.elvilix.machineconfig.ui.panels.KBPanelConfig;
import com.elvilix.machineconfig.ui.panels.MachinePanelConfig;
import com.elvilix.machineconfig.ui.panels.RBSPanelConfig;
import com.elvilix.machineconfig.ui.panels.SecurityPanelConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Preference page in the workbench Preferences dialog whose widget state, role flags and
 * configuration models are shared by its listeners and apply logic.
 */
public class ElvilixMachinePreferencePage
   extends
      PreferencePage
   implements
      IWorkbenchPreferencePage {

   /*
    * Top-level tabs
    */
   private MachinePanelConfig machinePanel;
   private GridData           machinePanelData;

   /*
    * Controls and values that always appear in Basic box
    */
   private StringFieldEditor     hostName;
   /**
    * Last host name the user accepted. The host listener compares new values against it and
    * restores it when a change is refused or empty.
    */
   private String                confirmedHostName;
   private DirectoryFieldEditor  installPath;
   private DirectoryFieldEditor  jrePath;
   private Composite             panel;
   private Label                 versionLabel;
   private Label                 version;
   private Label                 patchLabel;
   private Label                 patch;

   /*
    * Data objects that possibly need to be accessed by/updated by more than one
    * tab
    */
   private Button   kbServerButton;
   private Button   rbsServerButton;
   private Button   clientButton;
   private Link     kbInstallLink;
   private Link     rbsInstallLink;
   private Link     clientInstallLink;
   /**
    * These flags mirror the role checkboxes. The selection listeners keep them in step, and
    * performOk, canChangeInstallDir and the tab enabling all read them.
    */
   private boolean  isKBServer;
   private boolean  isRBSServer;
   private boolean  isClient;
   private KBConfig kb;
   private RBSConfig   rbs;
   private ClientConfig client;
   /*
    * Class variables
    */
   private IPreferenceStore prefStore;
   /**
    * Set only when the first run finds a server already configured. setValid then ORs it in, so a
    * preinstalled page cannot be marked invalid.
    */
   private boolean          elvilixPreInstalled = false;
   /**
    * Parent install directory. It stays null after construction when an install directory is
    * already stored, and createContents then sets it from the field's text.
    */
   private String           globalInstallDir;
   /**
    * Role directories proposed to the models. The install links read them, and changeInstallDir
    * rederives them from a new parent directory.
    */
   private String           kbInstallDir;
   private String           clientInstallDir;
   private String           rbsInstallDir;

   /**
    * Sentinel for textGridData(Control, int). Passing -1 skips measuring and keeps the 250-pixel
    * default.
    */
   private static int UNLIMITED_TEXT_WIDTH = -1;
   /**
    * Average field width in characters. textGridData(Control) widens it by 1.5 before converting
    * it to pixels.
    */
   private static int AVERAGE_TEXT_WIDTH   = 40;

   // Static so that the KB mapping is loaded behind a progress dialog only once
   private static int LOAD_KB_MAPPING = 0;

   /**
    * Reads the preference store in the configuration scope, detects a preinstalled first run,
    * works out each role directory with fallbacks, and builds the three models. The KB model is
    * loaded behind a progress dialog only the first time.
    */
   public ElvilixMachinePreferencePage() {
      ScopedPreferenceStore sPrefStore = new ScopedPreferenceStore(
	new ConfigurationScope(), com.elvilix.machineconfig.core.Activator
	   .getDefault().getBundle().getSymbolicName());
      setPreferenceStore(sPrefStore);
      prefStore = getPreferenceStore();

      /*
       * Set the variable to notify us that this is not the first time we have
       * come here. If this is the first run and ELVILIX_SERVER is already
       * set, treat it as a preinstalled configuration and bring up the dialog
       * asking for the install directories
       */
      Activator.log("Checking if this is the first time we are running GUI");
      // The already-run flag is set right after it is read, so only the first construction ever
      // sees firstRun as true. Later pages skip the preinstall check.
      boolean firstRun = !sPrefStore
	.getBoolean(PreferencesConstants.elvilix_already_run_pref);
      sPrefStore.putValue(PreferencesConstants.elvilix_already_run_pref,
	 "true");
      boolean elvilixServerSet = false;
      String  configuredElvilixServer = (new ClientConfig(null))
	 .getElvilixServer();
      if (configuredElvilixServer.startsWith("http://")) {
	 elvilixServerSet = true;
      }
      // The wizard dialog opens here, before the directory preferences are read below. Whatever it
      // leaves in the store is therefore what the rest of the constructor sees.
      if (firstRun && elvilixServerSet) {
	 sPrefStore.putValue(PreferencesConstants.elvilix_pre_installed_pref,
	    "true");
	 elvilixPreInstalled = true;
	 SetInstallDirectoriesWizard wizard = new SetInstallDirectoriesWizard();
	 Shell                       shell = PlatformUI.getWorkbench()
	    .getActiveWorkbenchWindow().getShell();
	 WizardDialog                wizardDialog = new WizardDialog(shell,
	    wizard);
	 wizardDialog.create();
	 wizardDialog.open();
      }

      // load initial values from preference store
      String installDir = getPreferenceStore().getString(
	 PreferencesConstants.install_dir_pref);
      if (installDir == null) {
	 installDir = "";
      }

      /*
       * Load all of the proposed directories into the pages
       */

      // Load the KB install directory, if it exists, if not use last
      // install directory.
      kbInstallDir = prefStore
	 .getString(PreferencesConstants.kb_install_dir_pref);
      // Each role falls back to the shared install directory when it has no stored directory of
      // its own.
      if ((kbInstallDir == null) || (kbInstallDir.length() == 0))
	 kbInstallDir = installDir;
      // Load the Client install directory, if it exists, if not use last
      // install directory
      clientInstallDir = prefStore
	 .getString(PreferencesConstants.client_install_dir_pref);
      if ((clientInstallDir == null) || (clientInstallDir.length() == 0))
	 clientInstallDir = installDir;

      // Load the RBS install directory, if it exists, if not use last install
      // directory
      rbsInstallDir = prefStore
	 .getString(PreferencesConstants.rbs_install_dir_pref);
      if ((rbsInstallDir == null) || (rbsInstallDir.length() == 0))
	 rbsInstallDir = installDir;

      // If there is no previous select target dir, use current executing
      // directory. This is because this is likely the packaged client
      // Look for one stored in the sub-preference pages
      if (installDir.length() == 0) {
	 if (rbsInstallDir.length() > 0)
	    installDir = rbsInstallDir;
	 if (clientInstallDir.length() > 0)
	    installDir = clientInstallDir;
	 if (kbInstallDir.length() > 0)
	    installDir = kbInstallDir;

	 /*
	  * If this is an elvilix application, we want to set the install
	  * target dir to the elvilix directory, which is the current
	  * directory.
	  */
	 if (Utils.isElvilixApplication())
	    globalInstallDir = System.getProperty("user.dir");
	 else
	    globalInstallDir = installDir;
      }

      // Load the JRE directory, if it exists
      String jreDir = getPreferenceStore()
	 .getString(PreferencesConstants.jre_pref);
      if (jreDir == null) {
	 jreDir = "";
      }

      /*
       * First time through, load the KB configuration behind a progress dialog
       */
      if (LOAD_KB_MAPPING == 0) {
	 LOAD_KB_MAPPING++;

	 // Final copies are needed so the anonymous runnable can capture these values.
	 final String fKbInstallDir = kbInstallDir;
	 final String fJreDir       = jreDir;

	 // Run xml file processing in separate thread so that it does not
	 // block main/UI thread
	 IRunnableWithProgress kbLoad = new IRunnableWithProgress() {

	    public void run(IProgressMonitor monitor) {
	       monitor.beginTask(PreferencesMessages.MARSHALL_KB_MSG, IProgressMonitor.UNKNOWN);
	       // The kb field is assigned on the worker thread. It is read only after update.run
	       // returns, once the runnable has finished.
	       kb = new KBConfig(fKbInstallDir, fJreDir);
	       monitor.done();
	    }
	 };

	 // This code sequence allows the xml loading to be in a separate
	 // thread but still block the parent thread until it is done
	 Shell shell = UIUtils.getActiveWorkbenchWindow().getShell();
	 ProgressMonitorDialog update = new ProgressMonitorDialog(shell);
	 try {
	    // The first argument forks the runnable onto a separate thread, the second makes the
	    // dialog non-cancelable; the kb field is assigned from that thread, and run returns once
	    // it is done.
	    update.run(true, false, kbLoad);
	 } catch (InvocationTargetException e1) {} catch (InterruptedException e) {}
      }
      // Otherwise just load the configuration without dialog
      else {
	 kb = new KBConfig(kbInstallDir, jreDir);
      }
      String serviceNameText = prefStore
	 .getString(PreferencesConstants.kb_server_service_pref);
      // A stored service name wins. Otherwise the platform-specific default is used, and the
      // unbraced else belongs to the inner isWin32 test.
      if (serviceNameText.length() == 0)
	 if (Utils.isWin32())
	    serviceNameText = PreferencesMessages.kb_server_service_win32;
	 else
	    serviceNameText = PreferencesMessages.kb_server_service_unix;
      kb.setServiceName(serviceNameText);
      // The RBS model gets the same stored-or-platform-default service name treatment as KB, but
      // it is built directly, without a progress dialog.
      rbs = new RBSConfig(rbsInstallDir, jreDir);
      serviceNameText = prefStore
	 .getString(PreferencesConstants.rbs_server_service_pref);
      if (serviceNameText.length() == 0)
	 if (Utils.isWin32())
	    serviceNameText = PreferencesMessages.rbs_server_service_win32;
	 else
	    serviceNameText = PreferencesMessages.rbs_server_service_unix;
      rbs.setServiceName(serviceNameText);
      client = new ClientConfig(clientInstallDir);
   }

   /**
    * Creates every control in display order and seeds fields from the store. It disables the tabs
    * of roles that are not selected, then attaches listeners last, because they reference widgets
    * created further down.
    */
   protected Control createContents(Composite parent) {
      panel = new Composite(parent, SWT.NONE);
      panel.setFont(JFaceResources.getDialogFont());

      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      layout.verticalSpacing = 2;
      layout.marginWidth = 5;
      layout.marginHeight = 5;
      panel.setLayout(layout);

      // Host name creation
      hostName = new StringFieldEditor(PreferencesConstants.host_name_pref,
	 PreferencesMessages.host_name_label, StringFieldEditor.UNLIMITED, 1,
	 panel);
      hostName.setPage(this);
      hostName.setPreferenceStore(getPreferenceStore());
      hostName.setEmptyStringAllowed(false);
      hostName.load();
      // Captured after load() so that the baseline equals the stored host name before any listener
      // is attached.
      confirmedHostName = hostName.getStringValue();

      // Zero-size spacer that only takes up a grid cell. The same layout data is reused after each
      // label/value pair below so the rows line up with the three-cell span used by the group and
      // the tabs.
      Composite   spacerComposite = new Composite(panel, SWT.NONE);
      GridData    spacerLayoutData;
      spacerLayoutData = new GridData();
      spacerLayoutData.grabExcessHorizontalSpace = false;
      spacerLayoutData.grabExcessVerticalSpace = false;
      spacerLayoutData.widthHint = 0;
      spacerLayoutData.heightHint = 0;
      spacerComposite.setLayoutData(spacerLayoutData);

      // Set the global installation, JRE and runs as directories.
      installPath = new DirectoryFieldEditor(
	 PreferencesConstants.install_dir_pref,
	 PreferencesMessages.install_dir_label, panel);
      installPath.setPage(this);
      installPath.setPreferenceStore(getPreferenceStore());
      installPath.load();

      /*
       * If no install dir is stored yet, default it to the global install dir
       */
      if (installPath.getTextControl(panel).getText().length() == 0)
      {
	 if ((globalInstallDir != null) && (globalInstallDir.length() != 0))
	 {
	    installPath.setStringValue(globalInstallDir);
	    installPath.store();
	 }
      }
      globalInstallDir = installPath.getTextControl(panel).getText();

      jrePath = new DirectoryFieldEditor(PreferencesConstants.jre_pref,
	 PreferencesMessages.jre_label, panel);
      jrePath.setPage(this);
      jrePath.setPreferenceStore(getPreferenceStore());
      jrePath.load();
      // With no stored JRE, the first entry from Config.getJres() becomes the field value and both
      // server models' JRE. The field is stored even when no JRE list is returned.
      if ((jrePath.getTextControl(panel).getText() == null)
      || (jrePath.getTextControl(panel).getText().length() == 0))
      {
	 String jreDirs[] = Config.getJres();
	 if (jreDirs != null)
	 {
	    jrePath.getTextControl(panel).setText(jreDirs[0]);
	 }
	 jrePath.store();
	 if (jreDirs != null)
	 {
	    kb.setJreDir(jreDirs[0]);
	    rbs.setJreDir(jreDirs[0]);
	 }
      }

      /*
       * Disable the JRE field for an elvilix preinstalled configuration
       */
      jrePath.setEnabled(!elvilixPreInstalled, panel);

      final Group runsAs = new Group(panel, SWT.SHADOW_ETCHED_IN);
      runsAs.setFont(panel.getFont());

      GridLayout runsAsLayout = new GridLayout();
      runsAsLayout.numColumns = 2;
      runsAs.setLayout(runsAsLayout);

      GridData runsAsLayoutData = new GridData();
      runsAsLayoutData.grabExcessHorizontalSpace = true;
      runsAsLayoutData.grabExcessVerticalSpace = true;
      runsAsLayoutData.verticalAlignment = GridData.FILL;
      runsAsLayoutData.horizontalAlignment = GridData.FILL;
      runsAsLayoutData.horizontalSpan = 3;

      // Check box for KB Server
      isKBServer = false;
      // Role flags are stored as strings, and anything other than exactly "true" counts as
      // unselected.
      if (prefStore.getString(PreferencesConstants.is_kbserver_pref).equals(
	 "true"))
	 isKBServer = true;
      kbServerButton = OMSWTFactory.OMButton(runsAs, SWT.CHECK | SWT.LEFT);
      kbServerButton.setText(PreferencesMessages.is_kbserver_label);
      kbServerButton.setSelection(isKBServer);
      kbInstallLink = new Link(runsAs, SWT.NONE);
      kbInstallLink.setText("<a>Install KB Server Files</a>");
      // Each install link is enabled only while its role checkbox is ticked. The selection
      // listeners keep that link in step afterwards.
      kbInstallLink.setEnabled(kbServerButton.getSelection());

      // Check box for RBS
      isRBSServer = false;
      if (prefStore.getString(PreferencesConstants.is_rbsserver_pref).equals(
	 "true"))
	 isRBSServer = true;
      rbsServerButton = OMSWTFactory.OMButton(runsAs, SWT.CHECK | SWT.LEFT);
      rbsServerButton.setText(PreferencesMessages.is_rbsserver_label);
      rbsServerButton.setSelection(isRBSServer);
      rbsInstallLink = new Link(runsAs, SWT.NONE);
      rbsInstallLink.setText("<a>Install Remote Build Agent Files</a>");
      rbsInstallLink.setEnabled(rbsServerButton.getSelection());

      // Check box for Client
      isClient = false;
      if (prefStore.getString(PreferencesConstants.is_client_pref).equals(
	 "true"))
	 isClient = true;
      clientButton = OMSWTFactory.OMButton(runsAs, SWT.CHECK | SWT.LEFT);
      clientButton.setText(PreferencesMessages.is_client_label);
      clientButton.setSelection(isClient);
      clientInstallLink = new Link(runsAs, SWT.NONE);
      clientInstallLink.setText("<a>Install Client Files</a>");
      clientInstallLink.setEnabled(clientButton.getSelection());
      runsAs.setText(PreferencesMessages.machine_runs_as_label);
      runsAs.setLayoutData(runsAsLayoutData);

      // The locals shadow the version and patch label fields, which is why the label assignments
      // below use this.
      String version = Utils.getVersion();
      String patch = Utils.getPatch();

      // Elvilix product version
      versionLabel = OMSWTFactory.OMLabel(panel, SWT.NONE);
      versionLabel.setText(PreferencesMessages.version_label);
      versionLabel.setToolTipText(PreferencesMessages.version_tooltip);
      this.version = OMSWTFactory.OMLabel(panel, SWT.NONE);
      this.version.setText(version);
      this.version.setToolTipText(PreferencesMessages.version_tooltip);

      spacerComposite = new Composite(panel, SWT.NONE);
      spacerComposite.setLayoutData(spacerLayoutData);

      // Elvilix product patch
      patchLabel = OMSWTFactory.OMLabel(panel, SWT.NONE);
      patchLabel.setText(PreferencesMessages.patch_label);
      patchLabel.setToolTipText(PreferencesMessages.patch_tooltip);
      this.patch = OMSWTFactory.OMLabel(panel, SWT.NONE);
      this.patch.setText(patch);
      this.patch.setToolTipText(PreferencesMessages.patch_tooltip);

      spacerComposite = new Composite(panel, SWT.NONE);
      spacerComposite.setLayoutData(spacerLayoutData);

      // Elvilix product build
      Label buildLabel;
      buildLabel = OMSWTFactory.OMLabel(panel, SWT.NONE);
      buildLabel.setText(PreferencesMessages.build_label);
      buildLabel.setToolTipText(PreferencesMessages.build_tooltip);

      Label build = OMSWTFactory.OMLabel(panel, SWT.NONE);
      build.setText(Utils.getBuildNumber());
      build.setToolTipText(PreferencesMessages.build_tooltip);

      spacerComposite = new Composite(panel, SWT.NONE);
      spacerComposite.setLayoutData(spacerLayoutData);

      // Create tabbed window pane
      machinePanel = new MachinePanelConfig(panel, SWT.NONE, kb, rbs,
	 client, prefStore, this);
      machinePanelData = new GridData();
      machinePanelData.horizontalSpan = 3;
      machinePanelData.grabExcessHorizontalSpace = true;
      machinePanelData.verticalAlignment = GridData.FILL;
      machinePanelData.horizontalAlignment = GridData.FILL;
      machinePanelData.grabExcessVerticalSpace = true;
      // The KB role owns three tabs (KB, email and security), so all three are disabled together.
      // The agent and client roles each own one tab.
      if (!isKBServer) {
	 machinePanel.getKbPanel().disableAll();
	 machinePanel.getEmailPanel().disableAll();
	 machinePanel.getSecurityPanel().disableAll();
      }
      if (!isRBSServer) {
	 machinePanel.getRBSPanel().disableAll();
      }
      if (!isClient) {
	 machinePanel.getClientPanel().disableAll();
      }
      machinePanel.setLayoutData(machinePanelData);

      GridData layoutData = new GridData();
      layoutData.grabExcessHorizontalSpace = true;
      layoutData.grabExcessVerticalSpace = true;
      layoutData.horizontalAlignment = GridData.FILL;
      layoutData.verticalAlignment = GridData.FILL;
      panel.setLayoutData(layoutData);

      initListeners();

      return panel;
   }

   /**
    * Initialize listeners for buttons
    */
   private void initListeners() {
      // Host name edits need confirmation. Boolean events (validity changes) are ignored, an
      // unchanged value returns early, an empty value shows an error and is restored, and a
      // refused change is restored too. A restore that fires this listener again meets the
      // equality check and returns.
      hostName.setPropertyChangeListener(new IPropertyChangeListener() {

	 public void propertyChange(PropertyChangeEvent e) {
	    if (e.getNewValue() instanceof Boolean)
	       return;

	    // Ensure the host name does not change without prompting the
	    // user
	    String  newHostName = e.getNewValue().toString();
	    if (confirmedHostName.compareTo(e.getNewValue().toString()) == 0)
	       return;
	    if (newHostName.length() == 0) {
	       MessageDialog.openError(getShell(),
		  PreferencesMessages.HOSTNAME_ERROR_TITLE,
		  PreferencesMessages.HOSTNAME_ERROR_MSG);
	       hostName.setStringValue(confirmedHostName);
	       return;
	    }
	    String changeHostMsg = NLS
	       .bind(PreferencesMessages.HOSTNAME_CHANGE_MSG, newHostName);
	    if (MessageDialog.openQuestion(getShell(),
	       PreferencesMessages.HOSTNAME_CHANGE_TITLE, changeHostMsg)) {
	       if ((newHostName != null) && (newHostName.length() > 0)) {
		  setValid(true);
		  changeHostName(newHostName);
	       }
	    } else {
	       hostName.setStringValue(confirmedHostName);
	    }
	 }
      });
      // For an elvilix application the install directory is fixed, so no listener reacts to edits
      // of that field.
      if (!Utils.isElvilixApplication()) {
	 // globalInstallDir is set to the old value before canChangeInstallDir runs. That check
	 // compares the role directories against the previous parent, and a refused change restores
	 // that old value in the field.
	 installPath.setPropertyChangeListener(new IPropertyChangeListener() {

	    public void propertyChange(PropertyChangeEvent e) {
	       if (e.getNewValue() instanceof Boolean)
		  return;

	       if (e.getNewValue().toString().equals(globalInstallDir))
		  return;
	       globalInstallDir = e.getOldValue().toString();
	       String newInstallDir = e.getNewValue().toString();
	       if (canChangeInstallDir()) {
		  changeInstallDir(newInstallDir);
		  setValid(true);
	       } else
		  installPath.setStringValue(globalInstallDir);
	    }
	 });
      }

      // Runs on any property change of the JRE field, including validity events, and always passes
      // the current text to changeJreDir.
      jrePath.setPropertyChangeListener(new IPropertyChangeListener() {

	 public void propertyChange(PropertyChangeEvent e) {
	    setValid(true);
	    String jreDir = jrePath.getTextControl(panel).getText();
	    changeJreDir(jreDir);
	 }
      });

      // The role preference is written to the store at once rather than on Apply, and the KB tab
      // is marked dirty so that performApply revisits it.
      kbServerButton.addSelectionListener(new SelectionAdapter() {

	 @Override
	 public void widgetSelected(final SelectionEvent e) {
	    // Notify the server panel that it is dirty
	    isKBServer = kbServerButton.getSelection();
	    machinePanel.getKbPanel().setDirty();
	    if (isKBServer) {
	       prefStore.setValue(PreferencesConstants.is_kbserver_pref,
		  "true");
	       kbInstallLink.setEnabled(true);
	    } else {
	       prefStore.setValue(PreferencesConstants.is_kbserver_pref,
		  "false");
	       kbInstallLink.setEnabled(false);
	    }
	    if (machinePanel != null) {
	       if (isKBServer) {
		  machinePanel.getKbPanel().reenableAll();
		  machinePanel.getEmailPanel().reenableAll();
		  machinePanel.getSecurityPanel().reenableAll();
	       } else {
		  machinePanel.getKbPanel().disableAll();
		  machinePanel.getEmailPanel().disableAll();
		  machinePanel.getSecurityPanel().disableAll();
	       }
	    }
	 }
      });
      // Ticking the agent also ticks the client, since an agent is always a client. The client tab
      // is marked dirty only if the client was previously off. Unticking the agent leaves the
      // client as it is and puts the RBS model into local mode.
      rbsServerButton.addSelectionListener(new SelectionAdapter() {

	 @Override
	 public void widgetSelected(final SelectionEvent e) {
	    isRBSServer = rbsServerButton.getSelection();
	    machinePanel.getRBSPanel().setDirty();
	    if (isRBSServer) {
	       prefStore.setValue(PreferencesConstants.is_rbsserver_pref,
		  "true");
	       if (!isClient) {
		  prefStore.setValue(PreferencesConstants.is_client_pref, "true");
		  machinePanel.getClientPanel().setDirty();
	       }
	       clientButton.setSelection(true);
	       isClient = true;
	       clientInstallLink.setEnabled(true);
	       rbsInstallLink.setEnabled(true);
	    } else {
	       prefStore.setValue(PreferencesConstants.is_rbsserver_pref,
		  "false");
	       rbs.setLocalMode(true);
	       rbsInstallLink.setEnabled(false);
	    }
	    if (machinePanel != null) {
	       if (isRBSServer)
		  machinePanel.getRBSPanel().reenableAll();
	       else
		  machinePanel.getRBSPanel().disableAll();
	       if (isClient)
		  machinePanel.getClientPanel().reenableAll();
	       else
		  machinePanel.getClientPanel().disableAll();
	    }
	 }
      });
      clientButton.addSelectionListener(new SelectionAdapter() {

	 @Override
	 public void widgetSelected(final SelectionEvent e) {
	    isClient = clientButton.getSelection();
	    machinePanel.getClientPanel().setDirty();
	    if (isClient) {
	       prefStore.setValue(PreferencesConstants.is_client_pref, "true");
	       clientInstallLink.setEnabled(true);
	    } else {
	       // Unticking the client also unticks the agent, keeping the rule that an agent is always
	       // a client; as unticking the agent itself does, that switches the RBS configuration
	       // to local mode.
	       prefStore.setValue(PreferencesConstants.is_client_pref, "false");
	       if (isRBSServer) {
		  prefStore.setValue(PreferencesConstants.is_rbsserver_pref, "false");
		  rbs.setLocalMode(true);
		  machinePanel.getRBSPanel().setDirty();
	       }
	       rbsServerButton.setSelection(false);
	       // Reads back the selection just cleared, so isRBSServer is always false here.
	       isRBSServer = rbsServerButton.getSelection();
	       rbsInstallLink.setEnabled(false);
	       clientInstallLink.setEnabled(false);
	    }
	    if (machinePanel != null) {
	       if (isClient)
		  machinePanel.getClientPanel().reenableAll();
	       else
		  machinePanel.getClientPanel().disableAll();
	       if (isRBSServer)
		  machinePanel.getRBSPanel().reenableAll();
	       else
		  machinePanel.getRBSPanel().disableAll();
	    }
	 }
      });

      // Action when installation link is pressed
      kbInstallLink.addListener(SWT.Selection, new Listener() {

	 public void handleEvent(final Event event) {
	    if (!(MessageDialog.openConfirm(getShell(),
	       Messages.CONFIRM_INSTALL_TITLE, NLS.bind(
		  Messages.CONFIRM_INSTALL_MSG, kbInstallDir))))
	       return;
	    // Write the KB web XML changes
	    kb.writeWebXML();
	    String                     jreLocs[] = Config.getJres();
	    String                     jreDir = jreLocs[0];
	    ScopedPreferenceStore      sPrefStore = new ScopedPreferenceStore(
	       new ConfigurationScope(), com.elvilix.machineconfig.core.Activator
		  .getDefault().getBundle().getSymbolicName());
	    Dialogs.ExpandKBServerProgress(getShell(), kbInstallDir, jreDir,
	       confirmedHostName, "", "", sPrefStore);
	 }
      });

      // Action when installation link is pressed
      rbsInstallLink.addListener(SWT.Selection, new Listener() {

	 public void handleEvent(final Event event) {
	    if (!(MessageDialog.openConfirm(getShell(),
	       Messages.CONFIRM_INSTALL_TITLE, NLS.bind(
		  Messages.CONFIRM_INSTALL_MSG, rbsInstallDir))))
	       return;
	    String                     elvilixServer = "http://"
	       + rbs.getKbHost() + ":" + rbs.getKbPort() + "/elvilix";
	    ScopedPreferenceStore      sPrefStore = new ScopedPreferenceStore(
	       new ConfigurationScope(), com.elvilix.machineconfig.core.Activator
		  .getDefault().getBundle().getSymbolicName());
	    // A port that does not parse as an integer is passed on as 0.
	    int                        nPortNo = 0;
	    try {
	       nPortNo = Integer.parseInt(rbs.getPort());
	    } catch (NumberFormatException e) {}

	    Dialogs.ExpandClientProgress(getShell(), rbsInstallDir,
	       rbs.getJreDir(), confirmedHostName, nPortNo, elvilixServer,
	       rbs.getServiceName(), sPrefStore);
	 }
      });

      // Action when installation link is pressed
      clientInstallLink.addListener(SWT.Selection, new Listener() {

	 public void handleEvent(final Event event) {
	    if (!(MessageDialog.openConfirm(getShell(),
	       Messages.CONFIRM_INSTALL_TITLE, NLS.bind(
		  Messages.CONFIRM_INSTALL_MSG, clientInstallDir))))
	       return;
	    ScopedPreferenceStore sPrefStore = new ScopedPreferenceStore(
	       new ConfigurationScope(), com.elvilix.machineconfig.core.Activator
		  .getDefault().getBundle().getSymbolicName());
	    // Client files need only the target directory and the preference store. No JRE, host or
	    // server values are passed.
	    Dialogs.ExpandClientProgress(getShell(), clientInstallDir, sPrefStore);
	 }
      });

   }

   /**
    * Nothing from the workbench is needed. All setup happens in the constructor and
    * createContents.
    */
   public void init(IWorkbench workbench) {}

   @Override
   protected void performDefaults() {
      hostName.loadDefault();
      installPath.loadDefault();
      jrePath.loadDefault();
      super.performDefaults();
   }

   @Override
   public boolean performOk() {
      // OK runs the same apply steps before the base class completes. A panel that failed
      // validation is still dirty afterwards; the page then stays open if the panel belongs to
      // a role this machine runs as.
      performApply();
      if ((isKBServer && (machinePanel.getKbPanel().isDirty()
      || machinePanel.getEmailPanel().isDirty() || machinePanel.getSecurityPanel().isDirty()))
      || (isRBSServer && machinePanel.getRBSPanel().isDirty())
      || (isClient && machinePanel.getClientPanel().isDirty()))
	 return false;
      return super.performOk();
   }

   /**
    * Called when hitting OK or Apply. Some of the subsections may be dirty and
    * others not, so each one is handled based on its dirty state.
    */
   @Override
   public void performApply() {
      hostName.store();
      installPath.store();
      jrePath.store();

      KBPanelConfig       kbPanel = machinePanel.getKbPanel();
      EmailPanelConfig    emailPanel = machinePanel.getEmailPanel();
      SecurityPanelConfig securityPanel = machinePanel.getSecurityPanel();

      if (kbPanel.isDirty() || emailPanel.isDirty()
      || securityPanel.isDirty()) {
	 // Errors from the three KB-role tabs are concatenated into one message. When none of them
	 // reports specific errors, the generic KB message is shown instead.
	 if ((!kbPanel.isPanelValid()) || (!emailPanel.isPanelValid())
	 || (!securityPanel.isPanelValid())) {
	    StringBuffer buffer = new StringBuffer();
	    if (kbPanel.hasErrors() || emailPanel.hasErrors()
	    || securityPanel.hasErrors()) {
	       buffer.append(kbPanel.getErrorMessagesAsString()).append(
		  emailPanel.getErrorMessagesAsString()).append(
		  securityPanel.getErrorMessagesAsString());
	       MessageDialog.openError(this.getShell(),
		  PreferencesMessages.KB_PANEL_ERROR_TITLE, buffer.toString());
	    } else {
	       MessageDialog.openError(this.getShell(),
		  PreferencesMessages.KB_PANEL_ERROR_TITLE,
		  PreferencesMessages.KB_PANEL_ERROR_MSG);
	    }
	 } else {
	    kbPanel.clearAllErrors();
	    emailPanel.clearAllErrors();
	    securityPanel.clearAllErrors();
	    // The preferences are saved before writeWebXML and configureService run, and the dirty
	    // flags are cleared only after those calls.
	    prefStore.setValue(PreferencesConstants.kb_install_dir_pref,
	       kb.getInstallDir());
	    String serverCmd = kbPanel.getServerStartCmd();
	    // A command holding more than one colon keeps only the text before the first colon and
	    // from the last colon onward. For example, "a:b:c" becomes "a:c". A command with zero or
	    // one colon is left as it is.
	    if (serverCmd.indexOf(':') != serverCmd.lastIndexOf(':')) {
	       String trimmedCmd = serverCmd.substring(0, serverCmd.indexOf(':'));
	       trimmedCmd += serverCmd.substring(serverCmd.lastIndexOf(':'));
	       serverCmd = trimmedCmd;
	    }
	    prefStore.setValue(PreferencesConstants.kb_server_start_pref,
	       serverCmd);
	    serverCmd = kbPanel.getServerStopCmd();
	    if (serverCmd.indexOf(':') != serverCmd.lastIndexOf(':')) {
	       String trimmedCmd = serverCmd.substring(0, serverCmd.indexOf(':'));
	       trimmedCmd += serverCmd.substring(serverCmd.lastIndexOf(':'));
	       serverCmd = trimmedCmd;
	    }
	    prefStore.setValue(PreferencesConstants.kb_server_stop_pref,
	       serverCmd);
	    serverCmd = kbPanel.getServerRestartCmd();
	    if (serverCmd.indexOf(':') != serverCmd.lastIndexOf(':')) {
	       String trimmedCmd = serverCmd.substring(0, serverCmd.indexOf(':'));
	       trimmedCmd += serverCmd.substring(serverCmd.lastIndexOf(':'));
	       serverCmd = trimmedCmd;
	    }
	    prefStore.setValue(PreferencesConstants.kb_server_restart_pref,
	       serverCmd);
	    kb.writeWebXML();
	    kb.configureService();
	    kbPanel.setDirty(false);
	    emailPanel.setDirty(false);
	    securityPanel.setDirty(false);
	 }
      }

      RBSPanelConfig RBSPanel = machinePanel.getRBSPanel();
      if (RBSPanel.isDirty()) {
	 if (!RBSPanel.isPanelValid()) {
	    if (RBSPanel.hasErrors()) {
	       MessageDialog.openError(this.getShell(),
		  PreferencesMessages.RBS_PANEL_ERROR_TITLE,
		  RBSPanel.getErrorMessagesAsString());
	    } else {
	       MessageDialog.openError(this.getShell(),
		  PreferencesMessages.RBS_PANEL_ERROR_TITLE,
		  PreferencesMessages.RBS_PANEL_ERROR_MSG);
	    }
	 } else {
	    RBSPanel.clearAllErrors();

	    // The RBS commands are stored without the colon trimming applied to KB commands.
	    prefStore.setValue(PreferencesConstants.rbs_install_dir_pref,
	       rbs.getInstallDir());
	    prefStore.setValue(PreferencesConstants.rbs_server_start_pref,
	       RBSPanel.getServerStartCmd());
	    prefStore.setValue(PreferencesConstants.rbs_server_stop_pref,
	       RBSPanel.getServerStopCmd());
	    prefStore.setValue(PreferencesConstants.rbs_server_restart_pref,
	       RBSPanel.getServerRestartCmd());
	    rbs.writeWebXML();
	    rbs.configureService(false);
	    RBSPanel.setDirty(false);
	 }
      }

      ClientPanelConfig clientPanel = machinePanel.getClientPanel();
      if (clientPanel.isDirty()) {
	 if (!clientPanel.isPanelValid()) {
	    if (clientPanel.hasErrors()) {
	       MessageDialog.openError(this.getShell(),
		  PreferencesMessages.CLIENT_PANEL_ERROR_TITLE,
		  clientPanel.getErrorMessagesAsString());
	    } else {
	       MessageDialog.openError(this.getShell(),
		  PreferencesMessages.CLIENT_PANEL_ERROR_TITLE,
		  PreferencesMessages.CLIENT_PANEL_ERROR_MSG);
	    }
	 } else {
	    clientPanel.clearAllErrors();
	    // The panel is configured and environment variables are written before the server address
	    // is compared. overrideServerAddress returning true triggers the restart prompt, closes
	    // the editors and restarts the workbench.
	    clientPanel.configure();
	    client.writeEnvs();

	    SessionManager session = SessionManager.getSession();
	    String         newKBServer = client.getElvilixServer();
	    Activator.log("Reconnnection to : " + newKBServer);
	    if (session.overrideServerAddress(newKBServer))
	    {
	       MessageDialog.openInformation(PlatformUI.getWorkbench()
		  .getActiveWorkbenchWindow().getShell(),
		  "Application Restart Required",
		  "Restart is required since ELVILIX_SERVER variable has changed.");
	       UIUtils.closeOMEditors();
	       PlatformUI.getWorkbench().restart();
	    }
	    clientPanel.setDirty(false);
	 }
      }
   }

   /**
    * Returns true when every selected role already sits in its default subdirectory of
    * globalInstallDir, or when the user agrees to the change anyway. Unselected roles are ignored.
    */
   private boolean canChangeInstallDir() {
      /*
       * See if we need to reset children objects install directories. This
       * happens if global install dir is not their parent
       */
      String  clientInstallDir = client.getInstallDir();
      String  kbInstallDir = kb.getInstallDir();
      String  rbsInstallDir = rbs.getInstallDir();
      boolean childrenSameAsParent = true;

      // Backslashes are turned into forward slashes on both sides, so "C:\x\kbserver" matches
      // "C:\x" + "/kbserver".
      clientInstallDir = clientInstallDir.replace('\\', '/');
      kbInstallDir = kbInstallDir.replace('\\', '/');
      rbsInstallDir = rbsInstallDir.replace('\\', '/');

      String testClientDir = globalInstallDir + "/client";
      String testKbDir = globalInstallDir + "/kbserver";
      // The agent is expected under "client" as well, matching changeInstallDir, which gives the
      // agent the client directory.
      String testRbsDir = globalInstallDir + "/client";

      testClientDir = testClientDir.replace('\\', '/');
      testKbDir = testKbDir.replace('\\', '/');
      testRbsDir = testRbsDir.replace('\\', '/');

      if (isKBServer && (kbInstallDir.compareTo(testKbDir) != 0))
      {
	 childrenSameAsParent = false;
      }
      if (isRBSServer && (rbsInstallDir.compareTo(testRbsDir) != 0))
      {
	 childrenSameAsParent = false;
      }
      if (isClient && (clientInstallDir.compareTo(testClientDir) != 0))
      {
	 childrenSameAsParent = false;
      }
      if (!childrenSameAsParent) {
	 if (MessageDialog
	    .openQuestion(getShell(),
	       PreferencesMessages.CHANGE_GLOBAL_INSTALL_TITLE,
	       PreferencesMessages.CHANGE_GLOBAL_INSTALL_MSG)) {
	    return true;
	 } else {
	    return false;
	 }
      } else {
	 return true;
      }
   }

   /**
    * For a valid absolute directory, the KB model moves to its "kbserver" child and the client and
    * agent models both move to its "client" child, and all three tabs are marked dirty. Canonical
    * paths are used where possible, and plain concatenation is the fallback when that throws.
    */
   private void changeInstallDir(String installDir) {
      // An invalid directory leaves kb, rbs and client as they are.
      if (Config.isAbsDirValid(installDir)) {
	 globalInstallDir = installDir;
	 try {
	    clientInstallDir = (new File(installDir, "client"))
	       .getCanonicalPath();
	    kbInstallDir = (new File(installDir, "kbserver")).getCanonicalPath();
	 } catch (IOException e) {
	    clientInstallDir = installDir + "/client";
	    kbInstallDir = installDir + "/kbserver";
	 }
	 kb.setInstallDir(kbInstallDir);
	 rbsInstallDir = clientInstallDir;
	 rbs.setInstallDir(clientInstallDir);
	 client.setInstallDir(clientInstallDir);
	 machinePanel.getKbPanel().setDirty(true);
	 machinePanel.getRBSPanel().setDirty(true);
	 machinePanel.getClientPanel().setDirty(true);
      }
      // init is called on all five tabs whether or not the directory was accepted.
      machinePanel.getKbPanel().init();
      machinePanel.getEmailPanel().init();
      machinePanel.getSecurityPanel().init();
      machinePanel.getRBSPanel().init();
      machinePanel.getClientPanel().init();
   }

   /**
    * An invalid directory restores the field text from the KB model's JRE. A valid one updates
    * only the KB and agent models and marks their tabs dirty. The client model is not changed.
    */
   private void changeJreDir(String jreDir) {
      if (!Config.isAbsDirValid(jreDir)) {
	 String oldJreDir = kb.getJreDir();
	 jrePath.getTextControl(panel).setText(oldJreDir);
      } else {
	 kb.setJreDir(jreDir);
	 rbs.setJreDir(jreDir);
	 machinePanel.getKbPanel().setDirty(true);
	 machinePanel.getRBSPanel().setDirty(true);
      }
   }

   /**
    * Moves the confirmed baseline and sets the host on the KB and agent models only. Null or empty
    * names are ignored.
    */
   private void changeHostName(String hostName) {
      if ((hostName == null) || (hostName.length() == 0)) {
	 return;
      }
      confirmedHostName = hostName;
      kb.setHost(hostName);
      rbs.setHost(hostName);
      machinePanel.getKbPanel().setDirty(true);
      machinePanel.getRBSPanel().setDirty(true);
   }

   /**
    * Convenience method to get text field grid data whose width is based on
    * the font of the given control.
    * 
    * @param parent
    * @return GridData
    */
   public static GridData textGridData(Control parent) {
      int width = 250;
      GC  gc = new GC(parent);
      try {
	 Point extent = gc.textExtent("X"); //$NON-NLS-1$
	 width = (int) (AVERAGE_TEXT_WIDTH * 1.5 * extent.x);
      } finally {
	 gc.dispose();
      }
      return textGridData(width);
   }

   /**
    * Convenience method to get text field grid data that is the given number
    * of characters wide.
    * 
    * @param parent
    * @param widthInChars
    * @return GridData
    */
   public static GridData textGridData(Control parent, int widthInChars) {
      int width = 250;
      if (widthInChars != UNLIMITED_TEXT_WIDTH) {
	 GC gc = new GC(parent);
	 try {
	    Point extent = gc.textExtent("X"); //$NON-NLS-1$
	    width = widthInChars * extent.x;
	 } finally {
	    gc.dispose();
	 }
      }
      return textGridData(width);

   }

   public static GridData textGridData() {
      return textGridData(250);
   }

   /**
    * Grid data that fills and grabs spare horizontal space but not vertical space. The width hint
    * sets the preferred width.
    */
   public static GridData textGridData(int width) {
      GridData gridData = new GridData();
      gridData.grabExcessHorizontalSpace = true;
      gridData.grabExcessVerticalSpace = false;
      gridData.horizontalAlignment = GridData.FILL;
      gridData.widthHint = width;
      return gridData;
   }
   
   @Override
   public void setValid(boolean b)
   {
      // OR-ing in elvilixPreInstalled means a preinstalled configuration can never be marked
      // invalid; setValid(false) from field editors is overridden to true, so OK and Apply stay
      // enabled.
      super.setValid(b | elvilixPreInstalled);
   }
}
