/*
 * Drives an Eclipse wizard that configures a KB server, an RBS server and a client, then applies
 * the chosen setup. The constructor seeds KBConfig, RBSConfig and ClientConfig from
 * configuration-scope preferences. addPages builds pages around those configs, and the intro
 * page's role choices decide both canFinish and which steps performFinish runs. performFinish
 * applies the setup on a forked thread, writes a manifest, marks the install up to date and
 * reconnects the session. updateInstallDir pushes intro values into every config and re-inits the
 * panels.
 */
package com.elvilix.machineconfig.ui.wizard;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.machineconfig.core.Activator;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.core.models.Config;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.core.models.RBSConfig;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.panels.ClientPanelConfig;
import com.elvilix.machineconfig.ui.panels.EmailPanelConfig;
import com.elvilix.machineconfig.ui.panels.KBPanelConfig;
import com.elvilix.machineconfig.ui.panels.RBSPanelConfig;
import com.elvilix.machineconfig.ui.panels.SecurityPanelConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ElvilixPrefWizard extends Wizard implements INewWizard {
  private OMPrefWizardSplashPage splashPage;

  private ElvilixPrefWizardIntroPage introPage;
  private ElvilixPrefWizardMigratePage migratePage;
  private ElvilixPrefWizardPage kbPage;
  private ElvilixPrefWizardPage emailPage;
  private ElvilixPrefWizardPage securityPage;
  private ElvilixPrefWizardPage rbsPage;
  private ElvilixPrefWizardPage clientPage;
  /**
   * These configs are created in the constructor and handed to the pages. updateInstallDir changes
   * these fields, while getKb and getRbs read through the panels instead.
   */
  private KBConfig kb;
  private RBSConfig rbs;
  private ClientConfig client;
  
  private IPreferenceStore prefStore;
  private ISelection selection;

  public ElvilixPrefWizard() {
    setNeedsProgressMonitor(true);
    this.setWindowTitle("KB Configuration");
    // Configuration scope keyed by this bundle's symbolic name, so the values belong to the
    // Eclipse configuration rather than to one workspace.
    prefStore = new ScopedPreferenceStore(new ConfigurationScope(),
        Activator.getDefault().getBundle().getSymbolicName());
    String installDir = prefStore.getString(PreferencesConstants.install_dir_pref);
    client = new ClientConfig(installDir);
    installDir = prefStore.getString(PreferencesConstants.install_dir_pref);
    if (installDir == null) {
      installDir = "";
    }
    String jreDir = prefStore.getString(PreferencesConstants.jre_pref);
    // With no saved JRE, the first entry from Config.getJres becomes the default.
    if (jreDir==null || "".equals(jreDir)) {
    	String[] jreLocs = Config.getJres();
    	jreDir = jreLocs[0];
    }
    kb = new KBConfig(installDir, jreDir);
    String serviceNameText = prefStore.getString(PreferencesConstants.kb_server_service_pref);
    // An unset service name falls back to a platform-specific default from PreferencesMessages,
    // chosen by Utils.isWin32. The RBS block below follows the same rule.
    if (serviceNameText.length()==0) {
      if (Utils.isWin32()) {
        serviceNameText = PreferencesMessages.kb_server_service_win32;
      } else {
        serviceNameText = PreferencesMessages.kb_server_service_unix;
      }
    }
    kb.setServiceName(serviceNameText);
    rbs = new RBSConfig(installDir, jreDir);
    serviceNameText = prefStore.getString(PreferencesConstants.rbs_server_service_pref);
    if (serviceNameText.length()==0) {
      if (Utils.isWin32()) {
        serviceNameText = PreferencesMessages.rbs_server_service_win32;
      } else {
        serviceNameText = PreferencesMessages.rbs_server_service_unix;
      }
    }
    rbs.setServiceName(serviceNameText);
  }
  /**
   * Pages appear in this order: splash, intro, migrate, KB, email, security, RBS, client. The KB,
   * email and security pages all receive the same kb object.
   */
  public void addPages() {
    splashPage = new OMPrefWizardSplashPage("omPrefWizardSplash");
    splashPage.setTitle(PreferencesMessages.wizard_splash_title);
    splashPage.setDescription(PreferencesMessages.wizard_splash_description);
    addPage(splashPage);
    introPage = new ElvilixPrefWizardIntroPage("omPrefWizardIntro", prefStore);
    introPage.setTitle(PreferencesMessages.wizard_title);
    introPage.setDescription(PreferencesMessages.wizard_description);
    addPage(introPage);
    migratePage = new ElvilixPrefWizardMigratePage("omPrefWizardMigrate", prefStore);
    migratePage.setTitle(PreferencesMessages.wizard_migrate_title);
    migratePage.setDescription(PreferencesMessages.wizard_migrate_description);
    addPage(migratePage);
    kbPage = new ElvilixPrefWizardPage("omPrefWizardKBPage", kb, prefStore);
    kbPage.setTitle(PreferencesMessages.wizard_kb_title);
    kbPage.setDescription(PreferencesMessages.wizard_kb_description);
    addPage(kbPage);
    emailPage = new ElvilixPrefWizardPage("omPrefWizardEmailPage", kb, prefStore);
    emailPage.setTitle(PreferencesMessages.wizard_email_title);
    emailPage.setDescription(PreferencesMessages.wizard_email_description);
    addPage(emailPage);
    securityPage = new ElvilixPrefWizardPage("omPrefWizardSecurityPage", kb, prefStore);
    securityPage.setTitle(PreferencesMessages.wizard_security_title);
    securityPage.setDescription(PreferencesMessages.wizard_security_description);
    addPage(securityPage);
    rbsPage = new ElvilixPrefWizardPage("omPrefWizardRBSPage", rbs, prefStore);
    rbsPage.setTitle(PreferencesMessages.wizard_rbs_title);
    rbsPage.setDescription(PreferencesMessages.wizard_rbs_description);
    addPage(rbsPage);
    clientPage = new ElvilixPrefWizardPage("omPrefWizardClientPage", client, prefStore);
    clientPage.setTitle(PreferencesMessages.wizard_client_title);
    clientPage.setDescription(PreferencesMessages.wizard_client_description);
    addPage(clientPage);
  }
  public boolean performFinish() {
    // Role choices are read once here, on the UI thread, and captured as finals for the forked
    // runnable, which runs off the UI thread and so cannot read widgets.
    final boolean finishKBServer = introPage.isKBServer();
    final boolean finishRBSServer = introPage.isRBSServer();
    final boolean finishClient = introPage.isClient();
    final KBConfig kbConfig = ((KBPanelConfig)kbPage.getElvilixPanel()).getKb();
    final RBSConfig rbsConfig = ((RBSPanelConfig)rbsPage.getElvilixPanel()).getRbs();
    final ClientPanelConfig clientPanel = (ClientPanelConfig)clientPage.getElvilixPanel();
    // The client fields are read here, on the UI thread, before the forked run applies them.
    if (finishClient) {
      clientPanel.configure();
    }
    IRunnableWithProgress op = new IRunnableWithProgress() {
      public void run(IProgressMonitor monitor) throws InterruptedException, InvocationTargetException {
        IProgressMonitor pm = monitor;
        // A null monitor is replaced so that the progress calls below need no null checks.
        if (monitor == null) {
          pm = new NullProgressMonitor();
        }
        FileWriter manifestWrite = null;
        // The manifest goes to install/elvilix_manifest.txt under the KB install directory,
        // whichever roles were chosen.
        File manifestFile = new File(kbConfig.getInstallDir(), 
            "install/elvilix_manifest.txt");
        try {
          // Parent directories are created first so that the FileWriter can open the file on a
          // fresh install.
          File maniFileDir = new File(manifestFile.getParent());
          if (maniFileDir != null) {
            maniFileDir.mkdirs();
          }
          manifestWrite = new FileWriter(manifestFile);
        } catch (IOException e) {
          // the manifest is optional; continue without it
        }
        // Six units in total: each of the three phases reports one unit before its work and one
        // after, so the bar advances the same way even when a role is skipped.
        pm.beginTask("Finish Install", 6);
        pm.subTask("KB Server");
        pm.worked(1);
        // KB steps run in this order: write web.xml, configure the service, and restart the
        // service last, after both configuration steps.
        if (finishKBServer) {
          kbConfig.writeWebXML();
          kbConfig.configureService();
          kbConfig.restartService();
          if (manifestWrite != null) {
            try {
              manifestWrite.write("Installed KB Server\n");
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        pm.worked(1);
        // Cancellation is checked only between phases. The writer is closed before throwing, so
        // the manifest keeps the lines written so far.
        if (pm.isCanceled()) {
          if (manifestWrite != null) {
            try {
              manifestWrite.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          throw new OperationCanceledException();
        }
        pm.subTask("RBS Server");
        pm.worked(1);
        if (finishRBSServer) {
          rbsConfig.writeWebXML();
          rbsConfig.configureService(false);
          rbsConfig.restartService();
          if (manifestWrite != null) {
            try {
              manifestWrite.write("Installed RBS Server\n");
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        pm.worked(1);
        if (pm.isCanceled()) {
          if (manifestWrite != null) {
            try {
              manifestWrite.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          throw new OperationCanceledException();
        }
        pm.subTask("Client");
        pm.worked(1);
        // Client setup writes the client environment, then a manifest line.
        if (finishClient) {
          clientPanel.getClient().writeEnvs();
          if (manifestWrite != null) {
            try {
              manifestWrite.write("Installed Client\n");
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        pm.worked(1);
        if (pm.isCanceled()) {
          if (manifestWrite != null) {
            try {
              manifestWrite.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          throw new OperationCanceledException();
        }
        // Close on the normal path; every earlier exit closes the writer itself before throwing.
        if (manifestWrite != null) {
          try {
            manifestWrite.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        // Now update the prefs file
        System.out.println("Updating pref");
        // Marks the install up to date in the core plugin's configuration preferences. flush
        // persists the change, and a storage failure is only printed.
        Preferences prefs = com.elvilix.core.Activator.getInstance().getPluginConfigurationPreferences();
        if (prefs != null) {
          System.out
              .println("Updating pref not null");
          System.out.println("pref value: " +
              prefs.getBoolean(com.elvilix.core.PreferencesMessages.install_up_to_date_pref, false));
          prefs.putBoolean(com.elvilix.core.PreferencesMessages.install_up_to_date_pref,
                           true);

          System.out.println("new pref value: " +
              prefs.getBoolean(com.elvilix.core.PreferencesMessages.install_up_to_date_pref, false));
          try {
            prefs.flush();
          } catch (BackingStoreException e) {
            e.printStackTrace();
          }
        }
        pm.done();
      }
    };
    try {
      // fork true runs op off the UI thread; cancelable is passed as false.
      getContainer().run(true, false, op);
    } catch (InterruptedException e) {
      // Returning false keeps the wizard open.
      return false;
    } catch (InvocationTargetException e) {
      // The runnable's own exception is unwrapped so the dialog shows its message rather than the
      // wrapper's.
      Throwable realException = e.getTargetException();
      MessageDialog.openError(getShell(), "Error", realException.getMessage());
      return false;
    }

    //Reconnect client to server
    SessionManager session = SessionManager.getSession();
    // Reads the server field from the client panel after the run. The session reconnects only when
    // overrideServerAddress reports true.
    String newKBServer = clientPanel.getElvilixServerText().getText();
    System.out.println("Reconnnection to : "+newKBServer);
    if (session.overrideServerAddress(newKBServer)) {
      session.reconnect();
    }
    
    return true;
  }
  public boolean canFinish() {
    // Roles are checked in priority order: client, then RBS, then KB (via the security page). With
    // client and KB both chosen, only clientPage's completion decides. With no role chosen, the
    // wizard can always finish.
    boolean isKB = introPage.isKBServer();
    boolean isRBS = introPage.isRBSServer();
    boolean isClient = introPage.isClient();
    if (isClient) {
      if (clientPage.isPageComplete()) {
        return true;
      } else {
        return false;
      }
    }
    if (isRBS) {
      if (rbsPage.isPageComplete()) {
        return true;
      } else {
        return false;
      }
    }
    if (isKB) {
      return securityPage.isPageComplete();
    }
    return true;
  }
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    this.selection = selection;
  }
  public ClientConfig getClient() {
    return client;
  }
  public void setClient(ClientConfig client) {
    this.client = client;
  }
  public ElvilixPrefWizardPage getClientPage() {
    return clientPage;
  }
  public ElvilixPrefWizardPage getEmailPage() {
    return emailPage;
  }
  public ElvilixPrefWizardIntroPage getIntroPage() {
    return introPage;
  }
  public KBConfig getKb() {
    // Goes through the KB page's panel rather than the kb field, so addPages must already have
    // run.
    return ((KBPanelConfig)kbPage.getElvilixPanel()).getKb();
  }
  /**
   * Sets the config on all three panels that take KB settings; the kb field itself is left
   * unchanged.
   */
  public void setKb(KBConfig kb) {
    ((KBPanelConfig)kbPage.getElvilixPanel()).setKb(kb);
    ((EmailPanelConfig)emailPage.getElvilixPanel()).setKb(kb);
    ((SecurityPanelConfig)securityPage.getElvilixPanel()).setKb(kb);
  }
  public ElvilixPrefWizardPage getKbPage() {
    return kbPage;
  }
  public ElvilixPrefWizardMigratePage getMigratePage() {
    return migratePage;
  }
  public void setMigratePage(ElvilixPrefWizardMigratePage migratePage) {
    this.migratePage = migratePage;
  }
  public IPreferenceStore getPrefStore() {
    return prefStore;
  }
  public RBSConfig getRbs() {
    return ((RBSPanelConfig)rbsPage.getElvilixPanel()).getRbs();
  }
  /**
   * Only the RBS panel is updated; the rbs field is left unchanged.
   */
  public void setRbs(RBSConfig rbs) {
    ((RBSPanelConfig)rbsPage.getElvilixPanel()).setRbs(rbs);
  }
  public ElvilixPrefWizardPage getRbsPage() {
    return rbsPage;
  }
  public ElvilixPrefWizardPage getSecurityPage() {
    return securityPage;
  }
  public void setSelection(ISelection selection) {
    this.selection = selection;
  }
  public ISelection getSelection() {
    return selection;
  }
  /**
   * Passes no page name, so this form never updates the migrate page.
   */
  public void updateInstallDir() {
    updateInstallDir(null);
  }
  public void updateInstallDir(String pageName) {
    // Before addPages there is no intro page, so there is nothing to read yet.
    if (introPage==null) {
      return;
    }
    String installDir = introPage.getInstallPath();
    String hostName = introPage.getHostName();
    String jreDir = introPage.getJrePath();
    // An empty install path leaves every config and panel as it was.
    if (installDir == null ||
        installDir.length() == 0) {
      return;
    }
    // Skipped when called without a page name, or from a page whose name contains Migrate, such as
    // omPrefWizardMigrate.
    if (pageName != null &&
        pageName.indexOf("Migrate") < 0) {
      migratePage.setInstallDir(installDir);
    }
    if (kb != null) {
      kb.setInstallDir(installDir);
      // An empty JRE or host value keeps the config's current setting; only the install directory
      // is always replaced.
      if (jreDir != null && jreDir.length() > 0) {
        kb.setJreDir(jreDir);
      }
      if (hostName != null && hostName.length() > 0) {
        kb.setHost(hostName);
      }
    }
    if (rbs != null) {
      rbs.setInstallDir(installDir);
      if (jreDir != null && jreDir.length() > 0) {
        rbs.setJreDir(jreDir);
      }
      if (hostName != null && hostName.length() > 0) {
        rbs.setHost(hostName);
      }
    }
    if (client != null) {
      client.setInstallDir(installDir);
      // Runs after kb's install dir and host are set, so the client's server is built from the
      // updated KB settings.
      if (kb != null) {
        client.setElvilixServer(kb.createElvilixServer());
      }
    }
    // Each panel is re-initialised from its config. The null checks allow calls made before the
    // pages have created their panels.
    if (rbsPage != null && rbsPage.getElvilixPanel() != null) {
      rbsPage.getElvilixPanel().init();
    }
    if (kbPage != null && kbPage.getElvilixPanel() != null) {
      kbPage.getElvilixPanel().init();
    }
    if (emailPage != null && emailPage.getElvilixPanel() != null) {
      emailPage.getElvilixPanel().init();
    }
    if (securityPage != null && securityPage.getElvilixPanel() != null) {
      securityPage.getElvilixPanel().init();
    }
    if (clientPage != null && clientPage.getElvilixPanel() != null) {
      clientPage.getElvilixPanel().init();
    }
  }
}
