/*
 * Shows the wizard's opening page: a single-column panel with small margins holding one wrapping
 * label with the splash text from PreferencesMessages.
 */
package com.elvilix.machineconfig.ui.wizard;

import com.elvilix.machineconfig.ui.ElvilixMachinePreferencePage;
import com.elvilix.machineconfig.ui.PreferencesMessages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class OMPrefWizardSplashPage extends WizardPage {
  public OMPrefWizardSplashPage(String pageName) {
    super(pageName);
  }

  public void createControl(Composite parent) {
    final Composite panel = new Composite(parent, SWT.NONE);
    final GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.verticalSpacing = 2;
    layout.marginWidth = 5;
    layout.marginHeight = 5;
    panel.setLayout(layout);

    Label description = new Label(panel, SWT.WRAP);

    // Layout data comes from the preference page's shared textGridData helper, passed the label
    // and 30.
    GridData descriptionData = ElvilixMachinePreferencePage.textGridData(description, 30);
    description.setLayoutData(descriptionData);
    description.setText(PreferencesMessages.wizard_splash_text);



    // WizardPage requires its control to be set in createControl; the panel becomes the page's
    // contents.
    setControl(panel);
  }

}
