package com.elvilix.machineconfig.ui.wizard;

import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.core.models.KBConfig;
import com.elvilix.machineconfig.core.models.RBSConfig;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.panels.ClientPanelConfig;
import com.elvilix.machineconfig.ui.panels.EmailPanelConfig;
import com.elvilix.machineconfig.ui.panels.KBPanelConfig;
import com.elvilix.machineconfig.ui.panels.PanelConfig;
import com.elvilix.machineconfig.ui.panels.RBSPanelConfig;
import com.elvilix.machineconfig.ui.panels.SecurityPanelConfig;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * ElvilixPrefWizardPage provides the wizard page for the given elvilix mvc panel  
 */
public class ElvilixPrefWizardPage extends WizardPage
{
  /**
   * backEnd must match the panel type implied by pageName: KBConfig for KB, Email or Security
   * pages, RBSConfig for RBS, ClientConfig for Client. A mismatch fails with a ClassCastException
   * once the panel is built.
   */
  public ElvilixPrefWizardPage(String pageName, Object backEnd, IPreferenceStore prefStore)
  {
    super(pageName);
    init(backEnd,prefStore);
  }

  public ElvilixPrefWizardPage(String pageName, String title, ImageDescriptor titleImage, Object backEnd, IPreferenceStore prefStore)
  {
    super(pageName, title, titleImage);
    init(backEnd,prefStore);  
  }

  //backend object is used to back each mvc page
  private Object backEnd = null;
  /**
   * In every call from the constructors elvilixPanel is still null, so the branch below is
   * skipped and only the two fields are set. Panel creation in createControl is what binds the
   * back end. The type-check order here must match createControl and getNextPage.
   */
  private void init(Object backEnd, IPreferenceStore prefStore)
  {
    this.prefStore=prefStore;
    this.backEnd=backEnd;    

    String name = getName();
    if(elvilixPanel != null)
    {
      // The page name selects the panel type by substring, so a name containing both "KB" and
      // "RBS" matches the KB branch first. Email and Security pages share a KBConfig back end, so
      // they are cast to KBPanelConfig here.
      if(name.indexOf("KB")  > -1 ||
         name.indexOf("Email")  > -1 ||
         name.indexOf("Security") > -1) 
        ((KBPanelConfig) elvilixPanel).setKb((KBConfig) backEnd);
      else if (getName().indexOf("RBS") > -1)
        ((RBSPanelConfig) elvilixPanel).setRbs((RBSConfig) backEnd);
      else if (getName().indexOf("Client") > -1)
        ((ClientPanelConfig) elvilixPanel).setClient((ClientConfig) backEnd);
    }
  }

  private PanelConfig elvilixPanel = null;

  private IPreferenceStore prefStore;

  // Set once the page has been shown; the pages before it fill in its fields only until then
  private boolean shown = false;

  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    shown |= visible;
  }

  public void createControl(Composite parent)
  {
    // Main
    Composite panel = new Composite(parent, SWT.NONE);

    // Main Panel Layout
    GridLayout layout = new GridLayout();
    layout.numColumns             = 1;
    layout.verticalSpacing        = 2;
    layout.marginWidth            = 0;
    layout.marginHeight           = 2;
    panel.setLayout(layout);

    // Main Panel Layout Data 
    GridData layoutData = new GridData();
    layoutData.grabExcessHorizontalSpace = true;
    layoutData.grabExcessVerticalSpace = true;
    layoutData.horizontalAlignment = GridData.FILL;
    layoutData.verticalAlignment = GridData.FILL;
    panel.setLayoutData(layoutData);

    // Branch order matters because matching is by substring. "KB" is tested before "RBS", so an
    // RBS page name must not contain "KB". If no name matches, elvilixPanel stays null and
    // validatePage throws a NullPointerException.
    if(getName().indexOf("KB") > -1)
    {
      elvilixPanel = new KBPanelConfig(panel,SWT.NONE,(KBConfig) backEnd, prefStore,false);
      ((KBPanelConfig) elvilixPanel).setup();  
      
      //add listeners to text widgets on a KB panel
      ((KBPanelConfig) elvilixPanel).getPort().
         addFocusListener(new ElvilixPrefFocusListener());
      ((KBPanelConfig) elvilixPanel).getBmPort().
         addFocusListener(new ElvilixPrefFocusListener());
    }
    else if(getName().indexOf("Email") > -1)
    {
      elvilixPanel = new EmailPanelConfig(panel, SWT.NONE,(KBConfig) backEnd);

      //add listeners to text widgets on a Email panel
      ((EmailPanelConfig) elvilixPanel).getSmtpPortText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((EmailPanelConfig) elvilixPanel).getSmtpHostText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((EmailPanelConfig) elvilixPanel).getEmailLoginText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((EmailPanelConfig) elvilixPanel).getEmailPasswordText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((EmailPanelConfig) elvilixPanel).getEmailReturnAddressText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((EmailPanelConfig) elvilixPanel).getEmailDisplayAddressText().
        addFocusListener(new ElvilixPrefFocusListener());
    }
    else if(getName().indexOf("Security") > -1)
    {
      elvilixPanel = new SecurityPanelConfig(panel, SWT.NONE,(KBConfig) backEnd);
      
      //add listeners to the widgets on a Security panel
      ((SecurityPanelConfig) elvilixPanel).getUsesHttpAuthBox().
         addSelectionListener(new ElvilixPrefSelectionListener());
      ((SecurityPanelConfig) elvilixPanel).getHttpAuthDirText().
         addFocusListener(new ElvilixPrefFocusListener());
      ((SecurityPanelConfig) elvilixPanel).getHttpAuthURLText(). 
         addFocusListener(new ElvilixPrefFocusListener());
      ((SecurityPanelConfig) elvilixPanel).getUsesLdapBox().
         addSelectionListener(new ElvilixPrefSelectionListener());
      ((SecurityPanelConfig) elvilixPanel).getLdapAuthTypeText().
         addFocusListener(new ElvilixPrefFocusListener());
      ((SecurityPanelConfig) elvilixPanel).getLdapIdText().
         addFocusListener(new ElvilixPrefFocusListener());
      ((SecurityPanelConfig) elvilixPanel).getLdapURLText().
         addFocusListener(new ElvilixPrefFocusListener());
      ((SecurityPanelConfig) elvilixPanel).getLdapPasswordText().
         addFocusListener(new ElvilixPrefFocusListener());
      ((SecurityPanelConfig) elvilixPanel).getLdapSyncText().
         addFocusListener(new ElvilixPrefFocusListener());
      ((SecurityPanelConfig) elvilixPanel).getLdapAdminGroupDNText(). 
         addFocusListener(new ElvilixPrefFocusListener());
    }
    else if(getName().indexOf("RBS") > -1)
    {
      elvilixPanel = new RBSPanelConfig(  panel, SWT.NONE,(RBSConfig) backEnd, prefStore,false);
      ((RBSPanelConfig) elvilixPanel).setup(); 

      //add listeners to text widgets on a RBS panel
      ((RBSPanelConfig) elvilixPanel).getPortText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((RBSPanelConfig) elvilixPanel).getKbPortText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((RBSPanelConfig) elvilixPanel).getKbServerText().
        addFocusListener(new ElvilixPrefFocusListener());
      ((RBSPanelConfig) elvilixPanel).getHostAliasText().
        addFocusListener(new ElvilixPrefFocusListener());
    }
    else if(getName().indexOf("Client") > -1)
    {
      // The Client panel gets no listeners here, so its page is only revalidated through calls
      // made from other pages.
      elvilixPanel = new ClientPanelConfig(   panel, SWT.NONE,(ClientConfig) backEnd, prefStore);
    }

    //validate the initial state of the page
    validatePage();
    
    setControl(panel);
  }

  /**
   * consult the page to return the next appropriate Wizard page.
   */
  public IWizardPage getNextPage()
  {
    ElvilixPrefWizardPage nextPage = null;
    // This walks the order KB, Email, Security, then RBS or Client depending on the intro page.
    // Client is checked after RBS, so a machine that is both visits RBS and then Client.
    if(getName().indexOf("KB") > -1)
    {
      nextPage = ((ElvilixPrefWizard) getWizard()).getEmailPage();
    }
    else if(getName().indexOf("Email") > -1)
    {
      nextPage = ((ElvilixPrefWizard) getWizard()).getSecurityPage();
    }
    else if(getName().indexOf("Security") > -1)
    {
      if( ((ElvilixPrefWizard) getWizard()).getIntroPage().isRBSServer())
      {
        // These values are copied into the RBS fields each time Next is evaluated until the RBS
        // page is first shown, so the user's own edits there are kept. The KB and RBS pages must
        // already have had createControl run, or getElvilixPanel returns null.
        RBSPanelConfig rbsPanel = (RBSPanelConfig) ((ElvilixPrefWizard) getWizard()).getRbsPage().getElvilixPanel();
        KBPanelConfig kbPanel = (KBPanelConfig) ((ElvilixPrefWizard) getWizard()).getKbPage().getElvilixPanel();
        ElvilixPrefWizardIntroPage introPage = ((ElvilixPrefWizard) getWizard()).getIntroPage();
        if (!((ElvilixPrefWizard) getWizard()).getRbsPage().shown) {
          rbsPanel.getKbServerText().setText(introPage.getHostName());
          rbsPanel.getKbPortText().setText(kbPanel.getPortText());
          rbsPanel.getHostAliasText().setText(introPage.getHostName());
        }
        nextPage = ((ElvilixPrefWizard) getWizard()).getRbsPage();
      }
      else if( ((ElvilixPrefWizard) getWizard()).getIntroPage().isClient())
      {
        KBPanelConfig kbPanel = (KBPanelConfig) ((ElvilixPrefWizard) getWizard()).getKbPage().getElvilixPanel();
        ElvilixPrefWizardIntroPage introPage = ((ElvilixPrefWizard) getWizard()).getIntroPage();
        // The typed KB port and the intro host are written into the KB model first, because
        // createElvilixServer builds its value from them. Both the Client text field and the
        // Client model are set so they agree.
        kbPanel.getKb().setPort(kbPanel.getPortText());
        kbPanel.getKb().setHost(introPage.getHostName());

        // Like the RBS fields, the server is filled in until the Client page is first shown.
        if (!((ElvilixPrefWizard) getWizard()).getClientPage().shown) {
          ((ClientPanelConfig) ((ElvilixPrefWizard) getWizard()).getClientPage().getElvilixPanel()).
            getElvilixServerText().setText(kbPanel.getKb().createElvilixServer());
          ((ClientPanelConfig) ((ElvilixPrefWizard) getWizard()).getClientPage().getElvilixPanel()).
            getClient().setElvilixServer(kbPanel.getKb().createElvilixServer());
        }

        nextPage = ((ElvilixPrefWizard) getWizard()).getClientPage();
      }
    }
    else if(getName().indexOf("RBS") > -1)
    {
      if( ((ElvilixPrefWizard) getWizard()).getIntroPage().isClient())
      {
        KBPanelConfig kbPanel = (KBPanelConfig) ((ElvilixPrefWizard) getWizard()).getKbPage().getElvilixPanel();
        ElvilixPrefWizardIntroPage introPage = ((ElvilixPrefWizard) getWizard()).getIntroPage();
        kbPanel.getKb().setPort(kbPanel.getPortText());
        kbPanel.getKb().setHost(introPage.getHostName());

        // Like the RBS fields, the server is filled in until the Client page is first shown.
        if (!((ElvilixPrefWizard) getWizard()).getClientPage().shown) {
          ((ClientPanelConfig) ((ElvilixPrefWizard) getWizard()).getClientPage().getElvilixPanel()).
            getElvilixServerText().setText(kbPanel.getKb().createElvilixServer());
          ((ClientPanelConfig) ((ElvilixPrefWizard) getWizard()).getClientPage().getElvilixPanel()).
            getClient().setElvilixServer(kbPanel.getKb().createElvilixServer());
        }

        nextPage = ((ElvilixPrefWizard) getWizard()).getClientPage();
      }
    }
    // The target page is revalidated so that its completion state is current before the wizard
    // shows it.
    if(nextPage != null)
      nextPage.validatePage();
    return nextPage;
  }

  public PanelConfig getElvilixPanel() { return elvilixPanel; }
  public void setElvilixPanel(PanelConfig elvilixPanel) { this.elvilixPanel = elvilixPanel; }

  /**
   * The page is complete only while it is the current page
   * and its panel is valid.
   */

  public boolean isPageComplete()
  {
    //checks to see if the panel itself is valid
    if (  isCurrentPage() && 
          elvilixPanel.isPanelValid() &&
          super.isPageComplete()
       )
    {
      return true;
    }

    return false;
  }

  /**
   * validates the page
   *
   */
  public void validatePage()
  {
      //check if the panel itself is in a valid state      
      elvilixPanel.retestPanel();
      if( elvilixPanel.isPanelValid())
      {
        setPageComplete(true);
        setErrorMessage(null);
      }
      else
      {
        setPageComplete(false);
        setErrorMessage(PreferencesMessages.wizard_page_error);
      }
  }

  /**
   * This listener is not attached in this class. Text fields are revalidated on focus loss instead
   * of on every keystroke.
   */
  class ElvilixPrefModifyListener implements ModifyListener
  {
    public ElvilixPrefModifyListener()
    {
    }

    public void modifyText(ModifyEvent e)
    {
      validatePage();
    }
  }

   class ElvilixPrefFocusListener implements FocusListener
   {
     public ElvilixPrefFocusListener() {}

     public void focusGained(FocusEvent e) {}

     public void focusLost(FocusEvent e)
     { 
       validatePage();
     }
   }

   class ElvilixPrefSelectionListener implements SelectionListener
   {
     public ElvilixPrefSelectionListener()
     {
     }

     /**
      * Both selection callbacks revalidate, because checkbox toggles can change which fields are
      * required.
      */
     public void widgetDefaultSelected(SelectionEvent e)
     {
       validatePage();
     }

     public void widgetSelected(SelectionEvent e) 
     {
       validatePage();      
     }
   }
}
