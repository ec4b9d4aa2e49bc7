/*
 * Builds a wizard page that copies the files shipped in four platform bundles into an install
 * directory, first listing installed files changed since the install so the user can choose which
 * to overwrite. createControl takes the directory from the wizard's intro page and builds a
 * checkbox table over a shared list, which updateNewFiles refills by scanning each bundle; the
 * same scan also collects every bundle file URL to copy. The Migrate button runs moveFiles, which
 * copies each collected file except those whose rows are unchecked, then sets a completion
 * preference and tells the wizard. Only a successful run marks the page complete, so the next
 * page, chosen by server or client role, can be reached.
 */
package com.elvilix.machineconfig.ui.wizard;

import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.ui.ElvilixMachinePreferencePage;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.wizard.models.TableContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.osgi.framework.Bundle;

public class ElvilixPrefWizardMigratePage extends WizardPage {
	
	private String installDir = null;
	private Composite panel = null;
	/**
	 * Install time in milliseconds from getInstallTime; an installed file with a later
	 * modification time counts as changed. Zero makes every existing file count.
	 */
	private long lastModifiedTime = 0;
	/**
	 * Table input holding installed files newer than lastModifiedTime. It is refilled in place, so
	 * the viewer keeps the same instance.
	 */
	private Vector newerInstalledFiles = null;
   private Label installDirLabel = null;
   private Table fileTable = null;
   private Button migrate = null;
   private Button selectAll = null;
   private Button deselectAll = null;
   private CheckboxTableViewer fileTableViewer = null;
   /**
    * Bundle entry URLs to copy, gathered across scans and never cleared; the contains() check
    * keeps each URL only once.
    */
   private ArrayList filesToMove = null;	
   private IPreferenceStore prefStore;

	public ElvilixPrefWizardMigratePage(String pageName, IPreferenceStore prefStore) {
		super(pageName);
		this.prefStore = prefStore;
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
				
		
		// The path is read once, when the control is created; later changes arrive through
		// setInstallDir.
		installDir = ((com.elvilix.machineconfig.ui.wizard.ElvilixPrefWizard)getWizard()).getIntroPage().getInstallPath();
		panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;	
		layout.verticalSpacing = 2;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		panel.setLayout(layout);
				
		
      Label description = new Label(panel, SWT.WRAP);
      GridData descriptionData = ElvilixMachinePreferencePage.textGridData(description, 30);
      description.setLayoutData(descriptionData);
      description.setText(PreferencesMessages.wizard_migrate_text);
      
      installDirLabel = new Label(panel, SWT.NONE);
      GridData installDirData = ElvilixMachinePreferencePage.textGridData(installDirLabel, 30);
      installDirLabel.setLayoutData(installDirData);
      installDirLabel.setText("Install Dir: "+installDir);
					
		// SWT.CHECK gives each row a checkbox, which moveFiles reads to decide which listed files
		// to keep.
		fileTable = new Table(panel, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CHECK);
		fileTableViewer = new CheckboxTableViewer(fileTable);       
		GridData tableLayoutData = new GridData();
      tableLayoutData.grabExcessHorizontalSpace = true;
      tableLayoutData.grabExcessVerticalSpace = false; 
      tableLayoutData.horizontalAlignment = SWT.FILL;
      tableLayoutData.verticalAlignment = SWT.FILL;          
      tableLayoutData.heightHint = 150; 
      fileTableViewer.getTable().setLayoutData(tableLayoutData);
		TableLayout tableLayout = new TableLayout();
      fileTableViewer.getTable().setLayout(tableLayout);            
      fileTableViewer.getTable().setHeaderVisible(true);
      fileTableViewer.getTable().setLinesVisible(true);
		fileTableViewer.setContentProvider(new TableContentProvider());
		// The viewer holds this Vector as its input. Because it is no longer null, updateNewFiles
		// only clears and refills it from here on, so the table shows each new scan.
		newerInstalledFiles = new Vector();		
      fileTableViewer.setInput(newerInstalledFiles);
      updateNewFiles();      
		fileTableViewer.refresh();
		
      Composite buttonPanel = new Composite(panel, SWT.NONE);
      GridLayout buttonPanelLayout = new GridLayout();
      buttonPanelLayout.numColumns = 3;
      buttonPanel.setLayout(buttonPanelLayout);
      GridData buttonPanelLayoutData = new GridData();
      buttonPanelLayoutData.grabExcessHorizontalSpace = true;
      buttonPanelLayoutData.grabExcessVerticalSpace = true;
      buttonPanelLayoutData.verticalAlignment = 6;
      buttonPanelLayoutData.horizontalAlignment = 6;
      selectAll = new Button(buttonPanel, SWT.PUSH);
		selectAll.setText(PreferencesMessages.wizard_migrate_selectall_button);
		selectAll.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				fileTableViewer.setAllChecked(true);
				migrate.setEnabled(true);
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}	
		});
      deselectAll = new Button(buttonPanel, SWT.PUSH);
		deselectAll.setText(PreferencesMessages.wizard_migrate_deselectall_button);
		deselectAll.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				fileTableViewer.setAllChecked(false);			
				migrate.setEnabled(true);
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}	
		});
      migrate = new Button(buttonPanel, SWT.PUSH);
      migrate.setText(PreferencesMessages.wizard_migrate_button);
      migrate.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				// After a run that copied every file the button is disabled and the page is
				// complete; after a failed one the button stays enabled for another run. Select all
				// and Deselect all enable it again.
				boolean moved = moveFiles();
				migrate.setEnabled(!moved);
				setPageComplete(moved);
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}	
		});       
		buttonPanel.setLayoutData(buttonPanelLayoutData);
		
		setControl(panel);

		
	}
	
	/**
	 * Recomputes the install time and the list of changed files for the current installDir, adds
	 * any new bundle entries to filesToMove, and refreshes the table once it exists.
	 */
	public void updateNewFiles() {

		lastModifiedTime = getInstallTime();
		if (newerInstalledFiles == null)
			newerInstalledFiles = new Vector(50,10);
		else
			newerInstalledFiles.removeAllElements();
		// A bundle that is not installed comes back null and is skipped with a console message.
		updateBundleFiles(Platform.getBundle("com.elvilix.kbs.core.framework"));
		updateBundleFiles(Platform.getBundle("com.elvilix.kbs.core.business"));
      updateBundleFiles(Platform.getBundle("com.elvilix.kbs.core.meta"));
      updateBundleFiles(Platform.getBundle("com.elvilix.workflow.core"));

      if (fileTableViewer != null) {
         fileTableViewer.refresh();
      }
	}
				
	private void updateBundleFiles(Bundle bundle) {

		if (filesToMove==null)
			filesToMove = new ArrayList(50);			
		if (bundle == null) {
			System.out.println("Null bundle");			
			return;
		}
		Enumeration e = bundle.findEntries("/","*", true);
		while(e.hasMoreElements()) {
			URL bundleElement = (URL)e.nextElement();			
			
			// Skips directory entries, anything under /com/, folders starting /Meta- or /META-,
			// and CVS metadata. For example /config/app.xml passes, while /META-INF/MANIFEST.MF
			// does not.
			if (((bundleElement.getPath().endsWith("/"))||
				  (bundleElement.getPath().startsWith("/com/"))||
				  (bundleElement.getPath().startsWith("/Meta-"))||			
				  (bundleElement.getPath().startsWith("/META-"))||
				  (bundleElement.getPath().indexOf("/CVS/")>-1))
					) continue;
			if (!filesToMove.contains(bundleElement)){
				filesToMove.add(bundleElement);
			}
			// The bundle path is resolved under installDir, so /config/app.xml maps to
			// installDir/config/app.xml. moveFiles builds the same File, so table entries match
			// it.
			File installedFile = new File(installDir, bundleElement.getPath());
			if ((installedFile.isFile()) && (installedFile.exists())) {
				// A later modification time means the file changed after the install; only such
				// files are listed for the user to choose.
				if (installedFile.lastModified()> lastModifiedTime) {
					newerInstalledFiles.addElement(installedFile);
				}
			}	
		}
	}
	
	   /**
    * Returns the install time, or 0 if it cannot be determined.
    */
   private long getInstallTime() {
      // Stays 0 when the directory or the manifest is missing, which makes every existing
      // installed file count as newer.
      long installTime = 0l;
      File installFile = new File(installDir);
      if(!installFile.exists()) return installTime;
      
      // The manifest's modification time is taken as the install time
      String manifestPath = "install/elvilix_manifest.txt";
      File manifestFile = new File(installDir, manifestPath);
      if(manifestFile.exists()) {
         installTime = manifestFile.lastModified();
      }    
      
      return installTime;
   }

	/**
	 * @return Returns the installDir.
	 */
	public String getInstallDir() {
		return installDir;
	}
	/**
	 * @param installDir The installDir to set.
	 */
	public void setInstallDir(String installDir) {
		// Updates the label if the control exists, then rescans so the table follows the new
		// directory.
		this.installDir = installDir;
		if(installDirLabel != null) {
         installDirLabel.setText("Install Dir: "+installDir);
		}
		updateNewFiles();
	}
	
	public void init() {
		updateNewFiles();		
	}
	
	public void init(String installDir) {
		setInstallDir(installDir);
		updateNewFiles();
	}
	
	public boolean moveFiles() {
		
		HashMap dontMoveFiles = new HashMap();;		
		Object element = null;
		int i = 0;
		// Walks the table rows by index until getElementAt returns null past the last row.
		// Unchecked File rows go into a map that serves as the set of files not to overwrite.
		for (i=0; ;i++) {
			element  = fileTableViewer.getElementAt(i);
			if (element ==  null) break;
			if ((!fileTableViewer.getChecked(element))&&(element instanceof File)) {
				dontMoveFiles.put(element,true);
			}
		}
		

		// The iterator and map are captured as finals for the runnable. A new iterator is made on
		// each call, so a retry after a failure starts again from the first file.
		final Iterator it = filesToMove.iterator();
		// One work unit per collected URL, so progress advances once per file, whether it is
		// copied or kept.
		final int nFilesToMove = filesToMove.size();
		final HashMap dontMove = dontMoveFiles;
		IRunnableWithProgress mvFiles = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				monitor.beginTask(PreferencesMessages.wizard_migrate_progress, nFilesToMove);
				File installedFile;
				while (it.hasNext()) {
					URL bundleElement = (URL) it.next();
					if (bundleElement.getPath().endsWith("/"))
						continue;
					installedFile = new File(installDir, bundleElement.getPath());
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					}
					// File.equals compares paths, so a file built from the same installDir and
					// bundle path matches its unchecked table row. Files that are not in the table
					// are always copied.
					if (dontMove.get(installedFile) == null) {
						File dir = new File( installedFile.getParent());
						// Creates any missing parent folders so the output stream can be opened
						// for new files.
						dir.mkdirs();
						byte[] buffer = new byte[4096];
						int bytesRead;
						try {
							try (InputStream is = bundleElement.openStream();
									FileOutputStream fos = new FileOutputStream(installedFile)) {
								// read returns -1 at end of stream; each chunk of up to 4096 bytes
								// is written as it is read, replacing the installed file's
								// contents.
								while ((bytesRead = is.read(buffer)) >= 0) {
									fos.write(buffer, 0, bytesRead);
								}
							}
							// The canonical path resolves relative segments in installDir before
							// the suffix test. A match means the jar sits directly inside an
							// elvilix.war folder.
							if (installedFile.getCanonicalPath().endsWith("elvilix.war" + File.separator + "omint.jar")) {
								// Also copy omint.jar into elvilix.war/WEB-INF/lib
								File nextFile =
									new File(installedFile.getParent(), "WEB-INF/lib/omint.jar");
								new File(nextFile.getParent()).mkdirs();
								// The URL is opened a second time because the first stream has
								// already been read to its end.
								try (InputStream is = bundleElement.openStream();
										FileOutputStream fos = new FileOutputStream(nextFile)) {
									while ((bytesRead = is.read(buffer)) >= 0) {
										fos.write(buffer, 0, bytesRead);
									}
								}
							}
						} catch (MalformedURLException e) {
							// A malformed URL is only printed; the loop goes on with the next
							// file.
							System.err.println(e.toString());
						} catch (IOException e) {
							// a file that cannot be copied ends the migration as failed
							throw new InvocationTargetException(e);
						}
					}
					// Checked again after the copy, so a cancel made during a long copy stops
					// before the next file.
					if (monitor.isCanceled()) {
						throw new OperationCanceledException();
					}

					monitor.worked(1);
					monitor.subTask(PreferencesMessages.wizard_migrate_update_file + installedFile.getAbsolutePath());					
				}
            // This flag is set after the loop finishes. A failed copy or a cancel throws before it
            // is reached, so the flag stays unset in that case.
            prefStore.setValue(PreferencesConstants.kb_explode_complete_pref, true);
            monitor.done();
         }
      };

      try {
         // The copy runs forked and cancelable inside the wizard container. A cancel or a failed
         // copy is printed and reported as false, and the install dir is not updated.
         getWizard().getContainer().run(true, true, mvFiles);
      } catch(InvocationTargetException e) {
         e.printStackTrace();
         return false;
      } catch(InterruptedException e) {
         e.printStackTrace();
         return false;
      }
   		
		((ElvilixPrefWizard)getWizard()).updateInstallDir(getName());   
		return true;
	}
	
				
   /* (non-Javadoc)
    * @see org.eclipse.jface.wizard.IWizardPage#getNextPage()
    */
   @Override
   public IWizardPage getNextPage() {
     
      // The intro page's role flags are tested in the order KB server, RBS server, client. The
      // first that holds picks the page; if none holds, the result is null and there is no next
      // page.
      ElvilixPrefWizardPage nextPage = null;     
      // For a KB server, web.xml is read and the KB panel is initialised before that page is
      // returned.
      if(((ElvilixPrefWizard)getWizard()).getIntroPage().isKBServer()) {         
         ((ElvilixPrefWizard)getWizard()).getKb().readWebXML();
         ((ElvilixPrefWizard)getWizard()).getKbPage().getElvilixPanel().init();
         nextPage = ((ElvilixPrefWizard)getWizard()).getKbPage();
      } else if(((ElvilixPrefWizard)getWizard()).getIntroPage().isRBSServer()) {
         nextPage =  ((ElvilixPrefWizard)getWizard()).getRbsPage();
      } else if(((ElvilixPrefWizard)getWizard()).getIntroPage().isClient()) {
         nextPage =  ((ElvilixPrefWizard)getWizard()).getClientPage();
      }    
      // Validate the path to see if we can move to the next page
      if(nextPage != null) nextPage.validatePage();
        
      return nextPage;
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.wizard.IWizardPage#canFlipToNextPage()
    */
   public boolean canFlipToNextPage() {
      // Next is allowed only while the page is complete; the Migrate button sets this true after a
      // successful copy and false after a failed one.
      return this.isPageComplete();
   }

}
