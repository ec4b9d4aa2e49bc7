/*
 * Shows the license text read from the first branding bundle that has one, with accept and decline
 * radio buttons and a single OK button. okPressed turns the radio choice into ACCEPTED or DECLINED
 * as the dialog's return code. If the text cannot be read or is empty, the return code is set to
 * ERROR_READING_LICENSE, an error box is shown and the workbench is closed.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.Utils;
import com.elvilix.core.ui.UIUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class LicenseAgreementDialog extends Dialog {	
	/**
	 * Custom return codes kept apart from the JFace OK (0) and CANCEL (1) ids, so callers must
	 * compare against these constants.
	 */
	public static final int ACCEPTED = 100;
	public static final int DECLINED = -100;
	public static final int ERROR_READING_LICENSE = -101;

	// Layout Declarations 
	Button accept;
	/**
	 * Radio pair; okPressed reads only accept's selection.
	 */
	Button decline;

	public LicenseAgreementDialog(Shell parentShell) {
		super(parentShell);		
		 // ON_TOP keeps the agreement above other windows; RESIZE lets the wrapped text grow.
		 setShellStyle(getShellStyle() | SWT.RESIZE | SWT.ON_TOP); 
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints for the whole area: 475 wide by 300 high before any user resize.
		gd.heightHint = 300;
		gd.widthHint = 475;
		container.setLayoutData(gd);
		
		Composite licenseComp = new Composite(container, SWT.NONE);		
		GridLayout layout = new GridLayout(1, false);
		licenseComp.setLayout(layout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);		
		licenseComp.setLayoutData(gd);		
				
		// build the fields
        Label lbl = new Label(licenseComp, SWT.WRAP);
        gd = new GridData(GridData.FILL_HORIZONTAL);        
        lbl.setLayoutData(gd);
        lbl.setText("Installation and use of this application requires the acceptance of the following License Agreement:");
        
        Label spacer = new Label(licenseComp, SWT.NONE);
        gd = new GridData();
        gd.heightHint = 5;
        spacer.setLayoutData(gd);
        spacer.setText("");        
        
        try {
	        Text licText = new Text(licenseComp, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
	        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
	        licText.setLayoutData(gd);
	        licText.setEditable(false);	        
	        
	        Color white = UIUtils.getDisplay().getSystemColor(SWT.COLOR_WHITE);
	        licText.setBackground(white);
	        
	        Color black = UIUtils.getDisplay().getSystemColor(SWT.COLOR_BLACK);
	        licText.setForeground(black);
	        
	        // When no bundle has the file, getLicensePath returns "", and opening that path throws
	        // FileNotFoundException, which lands in the IOException handler below.
	        String license = getLicenseText(getLicensePath());
	        if (license == null || license.equals("")) {
	        	showErrorMessageAndExit("The License Agreement could not be displayed. Therefore the application " +
	        			"will automatically exit. \n\n" +
	        			"ERROR: License text retrieval returned an empty value");
	        }
	        licText.setText(license);
        } catch (IOException e) {
        	showErrorMessageAndExit("The License Agreement could not be displayed. Therefore the application " +
        			"will automatically exit. \n\n" +
        			"ERROR: The License text could not be retrieved: " + e.getMessage());
        }
        
        spacer = new Label(licenseComp, SWT.NONE);
        gd = new GridData();
        gd.heightHint = 5;
        spacer.setLayoutData(gd);
        spacer.setText("");
        
        accept = new Button(licenseComp, SWT.RADIO);
        accept.setText("I accept the terms of the License Agreement");
        gd = new GridData(GridData.FILL_HORIZONTAL);        
        accept.setLayoutData(gd);
        // Decline is preselected, so pressing OK without touching the radios returns DECLINED.
        accept.setSelection(false);       
        
        decline = new Button(licenseComp, SWT.RADIO);
        decline.setText("I do NOT accept the terms of the License Agreement");
        gd = new GridData(GridData.FILL_HORIZONTAL);        
        decline.setLayoutData(gd);
        decline.setSelection(true);        
        
		return container;
	}

	
	@Override
    protected void createButtonsForButtonBar(Composite parent) {
    	// Only an OK button is created, so the radio selection alone decides between accept and
    	// decline.
    	createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
			true);
    }
	
	
    
    protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("License Agreement");		
	}
	    
    
    /**
     * Replaces the default OK handling so the return code is ACCEPTED or DECLINED rather than
     * Window.OK.
     */
    protected void okPressed() {
    	if (accept.getSelection()) {
    		setReturnCode(ACCEPTED);    		
    	} else {    	
    		setReturnCode(DECLINED);
    	}
    	
    	close();
    }
    
    
    /**
     * Partner branding is checked before regular branding within each of the two product families,
     * and the first bundle that has a license.txt resource supplies the path.
     */
    private String getLicensePath() {
    	//The order of checking plugins is important: the first license found wins
    	Bundle bundle = null;
		
		bundle = Platform.getBundle("com.elvilix.application.meister.partnerbranding");	
		if (bundle != null) {
			URL license = Utils.getPluginResource(bundle, "license.txt");
			if (license != null) {
				return license.getPath();
			}
		}
		
		bundle = Platform.getBundle("com.elvilix.application.meister.branding");
		if (bundle != null) {
			URL license = Utils.getPluginResource(bundle, "license.txt");
			if (license != null) {
				return license.getPath();
			}
		}
		
		bundle = Platform.getBundle("com.elvilix.application.mojo.partnerbranding");	
		if (bundle != null) {
			URL license = Utils.getPluginResource(bundle, "license.txt");
			if (license != null) {
				return license.getPath();
			}
		}
		
		bundle = Platform.getBundle("com.elvilix.application.mojo.branding");
		if (bundle != null) {
			URL license = Utils.getPluginResource(bundle, "license.txt");
			if (license != null) {
				return license.getPath();
			}
		}
		
		return "";				
    }
    
    /**
     * Each line is trimmed and joined with "\n", so indentation is lost and an empty file yields
     * "". The reader uses the platform default charset.
     */
    private String getLicenseText(String path) throws IOException {
    	FileInputStream in = new FileInputStream(path);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String license = "";
        String line;
        while ((line = br.readLine()) != null) {   
        	line = line.trim();
        	license += line + "\n";        	
        }
        
        in.close();
        br.close();
        return license;
    }
    
    
    private void showErrorMessageAndExit(String msg) {
    	// Set before the message box opens, so a caller that gets control back sees
    	// ERROR_READING_LICENSE rather than OK or CANCEL.
    	setReturnCode(ERROR_READING_LICENSE);
    	MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);    	
        messageBox.setMessage(msg);
        messageBox.setText("Exit");        
        messageBox.open();

    	PlatformUI.getWorkbench().close();
    }

}
