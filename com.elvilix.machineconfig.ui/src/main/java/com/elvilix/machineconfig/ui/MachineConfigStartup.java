package com.elvilix.machineconfig.ui;

import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.integration.CredentialsException;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.InstallManifests;
import com.elvilix.machineconfig.core.PreferencesConstants;
import com.elvilix.machineconfig.core.models.ClientConfig;
import com.elvilix.machineconfig.ui.dialogs.KBConfigDialog;
import com.elvilix.machineconfig.ui.dialogs.LicenseAgreementDialog;
import com.elvilix.machineconfig.ui.dialogs.LoginDialog;
import com.elvilix.machineconfig.ui.dialogs.NewInstallDialog;
import com.elvilix.machineconfig.ui.dialogs.RegistrationDialog;
import com.elvilix.machineconfig.ui.dialogs.SetInstallDirectoriesWizard;
import com.elvilix.machineconfig.ui.dialogs.UpdateInstallDialog;
import com.elvilix.machineconfig.ui.dialogs.UpdateRunningDialog;
import com.elvilix.machineconfig.ui.tests.PrereqTestRunner;
import com.elvilix.machineconfig.ui.tests.TestCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Startup UI logic
 * 
 */
public class MachineConfigStartup {
	/** boolean to indicate that no double-run is in progress **/
	private boolean alreadyRun = false;

	/** singleton of this MachineConfigStartup object */
	private static MachineConfigStartup MACHINE_CONFIG_STARTUP = null;

	/**
	 * private constructor
	 */
	private MachineConfigStartup() {
	}
	private String javaCmd;
	private String javaVersion;
	private static final String XML_APIS_COPIED = "COPIED";

	/** singleton access */
	public static MachineConfigStartup getInstance() {
		// Lazy creation is not synchronized, so the first call must come from one thread.
		if (MACHINE_CONFIG_STARTUP == null)
			MACHINE_CONFIG_STARTUP = new MachineConfigStartup();
		return MACHINE_CONFIG_STARTUP;
	}

	/** runs the startup UI once */
	public static void runStartupUI() {
		if (!MachineConfigStartup.getInstance().alreadyRun)
			MachineConfigStartup.getInstance().startInitialization();
	}

	/**
	 * Runs the startup checks and dialogs
	 */
	private void startInitialization() {
		// Set first so a second call to runStartupUI does not repeat the dialogs. The flag is not
		// synchronized, so callers are expected to invoke it from a single thread.
		alreadyRun = true;
		boolean runningWizard = false;

		// Get the MachineConfigStartup instance
		com.elvilix.machineconfig.core.MachineConfigStartup coreConfigStartup = 
			com.elvilix.machineconfig.core.MachineConfigStartup.getInstance();
		
		Activator.log("Validating pre-requisites...");
		// syncExec blocks this thread until the prerequisite tests finish on the UI thread, so the
		// later checks never run ahead of the result.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {			
			public void run()
			{
				PrereqTestRunner prereqTests = new PrereqTestRunner();
				prereqTests.startTests();			
				if (! prereqTests.getTestsResult())
				{
					//shutdown the app	
					Activator.log("Failed Prerequisite Validation. Application will be shutdown.");
					Activator.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {			
						public void run()
						{
							Activator.getDefault().getWorkbench().close();	
						}
					});									
				}			
			}
		});	
		// A failed prerequisite check has closed the workbench; nothing more is shown.
		if (PlatformUI.getWorkbench().isClosing())
			return;
		
		Activator.log("Validating License Agreement accepted...");
		// Check if license agreement has been accepted
		if ( ! coreConfigStartup.isAcceptedLicenseAgreement()) {
			
			Activator.log("Launching license agreement");
			Display display = PlatformUI.getWorkbench().getDisplay();
			// Blocks until the license is accepted or declined, so no configuration dialog can
			// appear before acceptance.
			display.syncExec(new Runnable(){
				
				public void run() {
					LicenseAgreementDialog licenseDialog = 
						new LicenseAgreementDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					licenseDialog.setBlockOnOpen(true);

					int rc = licenseDialog.open();
					// Anything but ACCEPTED is a decline, Esc and closing the window included
					if ( rc != LicenseAgreementDialog.ACCEPTED && rc != -101 ) {
						Activator.log("The License Agreement was declined. Exiting application");
						PlatformUI.getWorkbench().close();
						return;
					}
					// -101: license content could not be read
					else if ( rc == -101) {
						Activator.log("An error was encountered when reading the License Agreement content. Exiting application");
						// shutdown due to invalid license file
						PlatformUI.getWorkbench().close();
						return;
					}
					// Set it to be accepted and store it in preferences
					coreConfigStartup.licenseHasBeenAccepted();
				}
			});
		}
		
		
		// If ELVILIX_HOME is set (there is already a command line client install)
		// and it points to a non existent directory, delete the omenvironment.properties file
		String omHome = OMEnvironment.getOMProperty( "ELVILIX_HOME" );
		// Only a non-empty ELVILIX_HOME is checked. An empty value is treated as no existing
		// install.
		if(omHome != null && !omHome.equals("") )
		{
			File omHomeDir = new File( omHome );
			if( ! omHomeDir.exists() )
			{
				Activator.log("Discovered an invalid omenvironment.properties file that points to a non-existent Command Line Client install. The file will be removed...");
				OMEnvironment.removeInvalidOMProperties();
			}
		}
        
		Activator.log("Checking for 1.4.* runtime environment...");
		// Check for 1.4.* and copy xml-apis.jar file
		if ( javaVersion != null
				&& javaVersion.indexOf( "1.4" ) >= 0 ) {
			Activator.log("Runtime environment is 1.4.*");
			String errorMsg = copyParserToJavaExtDir();
			// Null or XML_APIS_COPIED means no error occurred; any other value is a message that is
			// shown before the workbench closes.
			if ( ! ( errorMsg == null || errorMsg .equals( XML_APIS_COPIED ) ) ) {
				
				Activator.log("Copy of xml-apis.jar into JRE extension directory failed. Displaying error message and restarting application...");
				// We were unable to extract the xml contents, display message and exit
				Display display = PlatformUI.getWorkbench().getDisplay();
				final String fErrorMsg = errorMsg;
				display.syncExec(new Runnable(){					
					public void run() {
						// Display warning
							MessageDialog.openError(PlatformUI.getWorkbench().
													getActiveWorkbenchWindow().getShell(), 
							"Application Load Error", fErrorMsg );
						PlatformUI.getWorkbench().close();
					}
				});
			}
			else if (errorMsg != null && errorMsg .equals( XML_APIS_COPIED )) {
				
				Activator.log("Copy of xml-apis.jar into JRE extension succeeded. Displaying restart message...");
				// Display a message to the user 
				Display display = PlatformUI.getWorkbench().getDisplay();
				display.syncExec(new Runnable(){					
					
					public void run() {
						// Display a message
						MessageDialog.openInformation(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Application Restart Required", 
							"Additional runtime configuration was performed because JRE version 1.4.x is being used." 
							+ " The application will automatically restart." 
							+ " \n\nIf there is a pending update process, it will continue after the restart.");
						// shutdown to reload
						PlatformUI.getWorkbench().restart();
					}
				});				
			}
		}
		else
			Activator.log("Runtime environment is not 1.4.*");

		Activator.log("Validating install configuration up to date...");
		// Check if this installation has been configured
		if ( ! coreConfigStartup.isInstallAlreadyConfigured() ) {
			Activator.log("Install configuration is not up to date. Run configuration wizard...");

			runningWizard = true;			
			Activator.log("Starting update wizard from com.elvilix.machineconfig.ui.Activator");
			Display display = PlatformUI.getWorkbench().getDisplay();
			// asyncExec queues the wizard and returns at once; runningWizard records this so that
			// registration and login are skipped on this run.
			display.asyncExec(new Runnable () {
				public void run() {
					IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
					if (window != null) {
						try {
							NewInstallDialog installDialog =
								new NewInstallDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
							Activator.log("Checking if the install wizard should run based on ELVILIX_SERVER");
							// Should the dialog be run
							if ( ! installDialog.shouldRun() ) {
								// Set it to be configured and store it in preferences
								coreConfigStartup.installHasBeenConfigured();
								return;
							}
							else {
								Activator.log("Running install wizard");
								installDialog.setBlockOnOpen(true);

								int rc = installDialog.open();
								if ( rc == NewInstallDialog.OK ) {
									// Show the KBConfig Dialog here
									KBConfigDialog kbConfig =
										new KBConfigDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
												installDialog.getInstallDir(),
												installDialog.getJreDir() , installDialog.getHostName(),
												"", "", installDialog.getPrefStore());
									// Non-blocking, so the KB configuration dialog stays open
									// while this runnable returns.
									kbConfig.setBlockOnOpen(false);
									kbConfig.open();
								}
								else {
									// shutdown and quit out of here
									Activator.log("User cancelled initial install. Application will be shutdown.");
									Activator.getDefault().getWorkbench().getDisplay().syncExec(new Runnable() {			
										public void run()
										{
											Activator.getDefault().getWorkbench().close();	
										}
									});									
								}
							}
						}
						catch (RuntimeException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}

		Activator.log("Checking if this is the first time we are running GUI");
		ScopedPreferenceStore sPrefStore = 
			new ScopedPreferenceStore(new ConfigurationScope(),
				com.elvilix.machineconfig.core.Activator.getDefault().getBundle().getSymbolicName());
		
		// Check if this is the first run for the GUI
		boolean firstRun = 
			! sPrefStore.getBoolean(PreferencesConstants.elvilix_already_run_pref);
		
		// Mark the GUI as having run
		sPrefStore.putValue(PreferencesConstants.elvilix_already_run_pref, "true");
		
		// Check if ELVILIX_SERVER is set
		boolean elvilixServerSet = false;
		String elvilixServer = new ClientConfig(null).getElvilixServer();
		if( elvilixServer.startsWith( "http://" )){
			elvilixServerSet = true;
		}
		
		// A server already configured on the first run means settings were supplied before this
		// GUI ever ran, so the user is asked for install directories.
		if ( firstRun && elvilixServerSet ) {
			
			// A pre-install must have been done, set the user preference that this is the case
			sPrefStore.putValue(PreferencesConstants.elvilix_pre_installed_pref, "true");
										
			// Launch the install directories wizard
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable () {
				public void run() {
					IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
					if (window != null) {
						SetInstallDirectoriesWizard wizard = new SetInstallDirectoriesWizard();
		                WizardDialog wizardDialog = new WizardDialog(UIUtils.
		                                	getActiveWorkbenchShell(), wizard);
		                wizardDialog.create();
		                wizardDialog.open();
					}
				}
			});
		}
		
		// Check if the Knowledge Base Server or client bundles need updates
		String installDir = coreConfigStartup.getInstallDir();
		final InstallManifests manifests = InstallManifests.getInstance(
			installDir + "/kbserver",
			installDir + "/client" );
		// Both manifests are read from subdirectories of the configured install directory.
		if ( manifests.kbBundlesNeedUpdate() || manifests.clcBundlesNeedUpdate() ) {
			Activator.log("KBS or CLC updates are needed. Starting update wizard from com.elvilix.machineconfig.ui.Activator");
			// Updates are needed, display dialog
			runningWizard = true;				
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable () {
				public void run() {
					IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
					if (window != null) {
						UpdateInstallDialog updateDialog =
							new UpdateInstallDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
									manifests);
						Activator.log("Running update wizard");
						updateDialog.setBlockOnOpen(true);
						int rc = updateDialog.open();
						if (rc == UpdateInstallDialog.OK) {
							// Show the run update dialog next
							UpdateRunningDialog runUpdateDialog =
								new UpdateRunningDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
										updateDialog.getManifests(),
										updateDialog.getInstallDir(),
										updateDialog.getJreDir() , updateDialog.getHostName(),
										updateDialog.getPrefStore());
							runUpdateDialog.setBlockOnOpen(false);
							runUpdateDialog.open();
						}
						else
							Activator.log("User cancelled update process. Application will be out of date.");
					}
				}
				
			});
		}
		
		//Check the registration code
		if (! Utils.isValidRegistration() && ! runningWizard)
		{
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.asyncExec(new Runnable () {
				public void run() {
					IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
					if (window != null) {
						String registrationCode = "";
						RegistrationDialog registrationDialog =
							new RegistrationDialog(UIUtils.getActiveWorkbenchShell(),
									PreferencesMessages.REGISTRATION_TITLE,
									PreferencesMessages.REGISTRATION_MESSAGE);
						if (registrationDialog.open() == Window.OK) {
							registrationCode = registrationDialog.getRegistrationCode();
						}
						// An empty code means the dialog was cancelled or left blank, so
						// validation is skipped.
						if (registrationCode.length() > 0)
						{
							Utils.isValidRegistration(registrationCode);
						}
					}
				}
				
			});			
		}

		// Login is deferred while a wizard runs, because the wizards may change the server that
		// the login checks against.
		if ( ! runningWizard ) {
			performLogin();
		}
		
	}
	
	/**
	 * Performs the login logic for validating the user
	 */
	private void performLogin() {
		
		// Check if a login is required based on a JSP existing on the KBS
		boolean login = SessionManager.getSession().getCredentialsManager().requiresLogin();
		
		if (login) {
	
			// Login JSP exists on the Knowledge Base Server
			Activator.log("Login Required.  Login JSP exists on Knowledge Base Server...");
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(new Runnable () {
				public void run() {
					IWorkbenchWindow window = UIUtils.getActiveWorkbenchWindow();
					if (window != null) {
						boolean foundUser = true;
						try {
							String userName = SessionManager.getSession().getUserName();
							// Falls back to the operating system account name when the session has
							// no user yet.
							if (userName == null)
							{
								userName = System.getProperty("user.name");
							}	
							// request 0: check whether the user exists
							SessionManager.getSession().getCredentialsManager().processRequest(
										0, userName,""); 
						} catch (CredentialsException ce) {
							// code 1: the user does not exist
							if (ce.getCode() == 1)
							{
								foundUser = false;
							}
						} catch (Exception e) {
							System.out.println(e.getMessage());
							e.printStackTrace();
						}						
						LoginDialog loginDialog = null;
						// mode 0 validates an existing user, mode 1 adds a new user
						if (foundUser)
						{
							loginDialog = new LoginDialog(window.getShell(),
									SessionManager.getSession().getHtmlServer(),LoginDialog.LOGIN_MODE);
						}
						else
						{
							loginDialog = new LoginDialog(window.getShell(),
									SessionManager.getSession().getHtmlServer(),LoginDialog.ADD_MODE);	
						}
						
						Activator.log("Running login dialog...");
						loginDialog.setBlockOnOpen(true);					
						loginDialog.open();
						// A user who asks to register from the validation dialog without valid
						// credentials gets a second dialog in add-user mode.
						if ( (! loginDialog.hasValidCreds() && (loginDialog.isNewUser()))) {
							loginDialog = new LoginDialog(
									window.getShell(),
									SessionManager.getSession().getHtmlServer(),LoginDialog.ADD_MODE);	
							Activator.log("Running login dialog to add new user...");
							loginDialog.setBlockOnOpen(true);					
							loginDialog.open();						
						}
						// Checks whichever dialog was shown last, so a failed add-user attempt
						// also closes the application.
						if ( ! loginDialog.hasValidCreds() ) {
							//shutdown the app	
							Activator.log("User login failed credentials validation. Application will shutdown.");
							// asyncExec is needed because this code is already inside syncExec on
							// the UI thread, so the close runs after the current runnable returns.
							Activator.getDefault().getWorkbench().getDisplay().asyncExec(new Runnable() {			
								public void run()
								{
									Activator.getDefault().getWorkbench().close();	
								}
							});										
						}
						else
						{
							Activator.log("User login passed credentials validation. Setting SessionManager to User: " + loginDialog.getUserName());
							SessionManager.getSession().setUserName(loginDialog.getUserName());							
						}
						
					}
				}
				
			});				
			
		}		
	}
	
	/**
	 * Stores the java command and version used for the runtime checks
	 */
	public void setJavaInfo( String javaCmd, String javaVersion ) {
		this.javaCmd =                   javaCmd;
		this.javaVersion =           javaVersion;
	}

	/**
	 * Returns null when xml-apis.jar is already in the JRE extension directory, XML_APIS_COPIED
	 * when it was just copied there, and otherwise a message to show the user before closing. The
	 * caller restarts only on XML_APIS_COPIED, since the extension directory is read at JVM start.
	 */
	private String copyParserToJavaExtDir() {

		String installDir =                
			com.elvilix.machineconfig.core.MachineConfigStartup.getInstance()
			.getInstallDir();
		String failMsg = "Failed to find Java Runtime Environment 1.4.x extension directory." +
			" Please manually copy " + installDir +
			"/plugins/com.elvilix.libraries_x.x.x/xml-apis.jar to the <jre_1.4.x_install_dir>/lib/ext directory and restart the application.\n\n" +
			" Or, alternatively, restart the application using a 1.5.x or higher Java Runtime Environment.";
		
		// Without a java command the extension directory cannot be discovered, so the user gets
		// the manual-copy message.
		if ( javaCmd == null ) {
			return failMsg;
		}
		// Runs the configured java command with -verbose so the class-loading trace reveals where
		// the runtime's lib directory is.
		TestCommand libDirTest = new TestCommand( "Java Lib Directory", "", javaCmd + " -verbose", null, 0 );
		libDirTest.performTest();
		String output = libDirTest.getOutput();
		if ( output == null || output.equals( "" ) )
		{
			Activator.log( "Failed to find runtime environment extension directory from \"" + javaCmd +
				" -verbose\" command. No output returned." );
			return failMsg;
		}
		// The first class file that "-verbose" reports opening is rt.jar on most JREs and core.jar
		// on AIX. The marker locates the end of the lib path, so it must match the jar that JRE
		// opens.
		String END =                            "rt.jar]";
		if ( System.getProperty( "os.name" ).indexOf( "AIX" ) >= 0 )
			END =                       "core.jar";
		int startIdx = output.indexOf( "[Opened " );
		int endIdx =   output.indexOf( END );
		// Some JREs write the verbose output to standard error
		if ( startIdx < 0 && endIdx < 0 ) {
			output = libDirTest.getErrorOutput();
			startIdx = output.indexOf( "[Opened " );
			endIdx =   output.indexOf( END );
		}
		// Both indexes are needed for the substring. A missing marker would otherwise give a
		// negative index or a reversed range.
		if ( startIdx < 0 || endIdx < 0 ) {
			Activator.log( "Failed to find runtime environment extension directory from \"" + javaCmd +
				" -verbose\" command. Could not locate " + END + " loading." );
			Activator.log( "startIdx=" + startIdx + " endIdx=" + endIdx );
			Activator.log( output );
			return failMsg;
		}
		// The text between "[Opened " and the end marker is the JRE lib directory including its
		// trailing separator, so appending "ext" gives the extension path. For example "[Opened
		// /opt/jre/lib/rt.jar]" yields "/opt/jre/lib/" and then "/opt/jre/lib/ext".
		String libPath = output.substring( startIdx + "[Opened ".length(), endIdx );
		if ( libPath == null || libPath.equals( "" ) ) {
			Activator.log( "Failed to find runtime environment extension directory." );
			return failMsg;
		}
		String extPath = libPath + "ext";
		
		// Create the extension directory if it does not exist
		Activator.log( "Found runtime environment extension directory at: " + extPath );
		File extFile = new File( extPath );
		if ( ! extFile.exists() )
			extFile.mkdirs();
		// Replaces the earlier message now that the real extension path is known, so later
		// failures name the exact target directory.
		failMsg =                     "Failed to find Java Runtime Environment 1.4.x extension directory." +
			" Please manually copy " + installDir +
			"/plugins/com.elvilix.libraries_x.x.x/xml-apis.jar to the " + extFile.getAbsolutePath() +
			" directory and restart the application.\n\n"
			+            " Or, alternatively, restart the application using a 1.5.x or higher Java Runtime Environment."
	        + "\n\n Or, alternatively, restart the application using a 1.5.x or higher Java Runtime Environment.";
		// Check the extension dir for the xml-apis.jar
		File xmlApisFile =            new File( extPath + "/xml-apis.jar" );
		// A jar that is already present needs no copy and no restart, so null is returned and the
		// caller carries on.
		if ( xmlApisFile.exists() ) {
			Activator.log( "Found xml parser at: " + xmlApisFile.getAbsolutePath() );
			return null;
		}
		else {
			// Copy xml-apis.jar to the extension dir
			Activator.log( "No xml parser found in extension directory. Attempt copy..." );
			URL parserUrl =               Utils.getLibraryResource( "/xml-apis.jar" );
			if ( parserUrl == null ) {
				Activator.log( "Copy failed. No xml parser found in libraries bundle." );
				return failMsg;
			}
			InputStream in =              null;
			OutputStream out =            null;
			try {
				in =                      parserUrl.openStream();
				out =                     new FileOutputStream( xmlApisFile );
				Utils.bufStreamCopy( in, out );
				out.flush();
				out.close();
				in.close();
				Activator.log( "Copy succeeded." );
				return XML_APIS_COPIED;
			}
			catch( IOException ioe ) {
				Activator.log( "Copy failed. Caught IOException while copying xml parser: " + ioe.getMessage() );
				// ignore, try to install in the install dir below
				try {
					if ( out != null ) {
						out.flush();
						out.close();
					}
					if ( in != null )
						in.close();
				}
				catch ( IOException e ) { }
				// Failed to copy - try to copy it to the root of the install dir
				xmlApisFile = new File( installDir + "/xml-apis.jar" );
				if ( ! xmlApisFile.exists() ) {
					try {
						in =        parserUrl.openStream();
						out =       new FileOutputStream( xmlApisFile );
						Utils.bufStreamCopy( in, out );
						out.flush();
						out.close();
						in.close();
						Activator.log( "Copy to install directory succeeded." );
					}
					catch ( IOException e ) { // ignore, print error message below, show msg to user							
						try {
							if ( out != null ) {
								out.flush();
								out.close();
							}
							if ( in != null )
								in.close();
						}
						catch ( IOException e2 ) { }														
						Activator.log( "Copy failed. Caught IOException while copying xml parser into install root: " + e.getMessage() );
						return failMsg;
					}
				}
				return "Failed to find Java Runtime Environment extension directory." +
					" Please manually copy " + installDir +
					"/xml-apis.jar to the " + extFile.getAbsolutePath() +
					" directory and restart the application.\n\n Or, alternatively," +
					" restart the application using a 1.5.x or higher Java Runtime Environment.";
			}
		}
	}	
}
