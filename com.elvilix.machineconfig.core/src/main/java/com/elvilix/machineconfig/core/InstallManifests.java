package com.elvilix.machineconfig.core;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Singleton holding the KBS and CLC manifests and the per-bundle update flags, all derived once
 * when the instance is built.
 */
public class InstallManifests {

	// KBS Components Constants
	public static final String KBS_FRAMEWORK = "com.elvilix.kbs.core.framework";
	public static final String KBS_BUSINESS = "com.elvilix.kbs.core.business";
	public static final String KBS_META = "com.elvilix.kbs.core.meta";
	public static final String KBS_MEISTER_META = "com.elvilix.kbs.core.meta.meister";

	// CLC Components Constants
	public static final String CLC_WORKFLOW_CORE = "com.elvilix.workflow.core";
	public static final String CLC_MEISTER_CORE = "com.elvilix.meister.core";

	// The manifest objects are handled as a singleton.
	private static InstallManifests INSTALL_MANIFESTS;

	// Used to derive an approximate date of when the original install was performed.
	private static final String KB_START_FILE = "startkb.pl";
	
	// File System Elements.
	private static String kbInstallDir;
	private static String clcInstallDir;
	private OMManifest kbManifest;
	private OMManifest clcManifest;
	protected static Date originalInstallDate;

	// Boolean flags indicating whether the kbs and clc manifest were initialized properly ( i.e. installation dir. not
	// empty, etc.)
	private boolean canUpdateKB;
	private boolean canUpdateCLC;

	// Boolean flags indicating if an update component (bundle ) can be updated by the CLC installer.
	private boolean updateFramework;
	private boolean updateBusiness;
	private boolean updateMeta;
	private boolean updateMeisterMeta;
	private boolean updateMeisterCore;
	private boolean updateWorkflowCore;

	private static Date now;
	
	/**
	 * Backup folder names contain this timestamp, for example backup_Mon_Jan_05_2009_14_03_22; it
	 * has no separators that are illegal in paths.
	 */
	private static SimpleDateFormat backupDateFormat = new SimpleDateFormat("EEE_MMM_dd_yyyy_HH_mm_ss");

	/**
	 * Private constructor that consumes the String paths for current working folders and initializes or creates the
	 * KBS and CLC manifests.
	 * 
	 * @param kbInstallDir
	 * @param clcInstallDir
	 */
	private InstallManifests( String kbInstallDir, String clcInstallDir ) {
		
		// Ensure that the path strings do not end with "/" to assist in other operations.
		InstallManifests.kbInstallDir = ( ( kbInstallDir.endsWith( "/" ) ) ? kbInstallDir.substring( 0, kbInstallDir.length() - 1 )
						: kbInstallDir );
		// Trailing "/" is removed once so later code can always join paths with "/" + name.
		InstallManifests.clcInstallDir = ( ( clcInstallDir.endsWith( "/" ) ) ? clcInstallDir.substring( 0, clcInstallDir.length() - 1 )
						: clcInstallDir );

		// Create the KB Manifest file.
		
		if ( new File( InstallManifests.kbInstallDir ).exists() ) {
			// A manifest is built only when the directory exists; otherwise kbManifest stays null
			// and the finalize methods return early.
			this.kbManifest = new OMManifest( InstallManifests.kbInstallDir );
			if ( kbManifest.manifestExists() ) {
				// If the manifest exists, load it from disk.
				this.canUpdateKB = this.kbManifest.loadManifest();
			} else {
				// If the manifest does not exist, create a new empty in memory manifest with all of the components we
				// manage for KBS Core.
				String[] bundleEntries = {
					KBS_FRAMEWORK,
					KBS_BUSINESS,
					KBS_META,
					KBS_MEISTER_META
				};
				// A new manifest lists every KBS component, so the first check compares all four
				// bundles.
				this.canUpdateKB = kbManifest.setFirstManifest( bundleEntries );
			}
			// Must come after canUpdateKB is set, because the check reads it.
			checkKBUpdate( false );
		} else {
			this.canUpdateKB = false;
		}		
		
		if ( new File( InstallManifests.clcInstallDir ).exists() ) {
			this.clcManifest = new OMManifest( InstallManifests.clcInstallDir );
			if ( clcManifest.manifestExists() ) {
				this.canUpdateCLC = this.clcManifest.loadManifest();
			} else {
				String[] bundleEntries = {
					CLC_WORKFLOW_CORE,
					CLC_MEISTER_CORE
				};
				this.canUpdateCLC = this.clcManifest.setFirstManifest( bundleEntries );
			}
			// Same order as for KBS: the check reads canUpdateCLC, which is set just above.
			checkCLCUpdate( false );
		} else {
			this.canUpdateCLC = false;
		}

	}

	/**
	 * Creates the singleton Manifest objects.  This also ensures that the Manifests have been updated and are
	 * available by the time that detection of the each manifest is needed.
	 * 
	 * @param kbInstallDir
	 * @param clcInstallDir
	 * @return
	 */
	public static InstallManifests getInstance( String kbInstallDir, String clcInstallDir ) {
		if ( INSTALL_MANIFESTS == null) {
			// Only the arguments of the first call are used; later calls return the existing
			// instance whatever paths they pass.
			INSTALL_MANIFESTS = new InstallManifests( kbInstallDir, clcInstallDir );
		}
		return INSTALL_MANIFESTS;
	}

	/**
	 * May return null if the public getInstance has not yet been called.
	 */
	private static InstallManifests getInstance() {
		return INSTALL_MANIFESTS;
	}

	/**
	 * Method to finalize the KBS manifest to disk.
	 * 
	 * @param updatedFiles
	 * @param protectedFiles
	 */
	public void finalizeKBUpdate( ArrayList updatedFiles, ArrayList protectedFiles ) {
		finalizeKBUpdate( updatedFiles, protectedFiles, false );
	}
	
	/**
	 * Internally called method to finalize the KBS manifest to disk.  This method performs the actual work.
	 * 
	 * @param updatedFiles
	 * @param protectedFiles
	 */
	private void finalizeKBUpdate( ArrayList updatedFiles, ArrayList protectedFiles, boolean forceBundles ) {

		// forceBundles lets the private variant write the manifest even when it failed to
		// initialize, but never when no manifest object exists.
		if ( this.kbManifest == null || ( !canUpdateKB && !forceBundles ) ) {
			return;
		}

		// Files that were distributed during he update that can have custom changes must be transferred over to the
		// protected list.  This ensures that future updates will not remove the installed version of these files prior
		// to updating.
		if (updateKBSFramework() || forceBundles)
			kbManifest.addBundleEntry( KBS_FRAMEWORK );
		if (updateKBSBusiness() || forceBundles)
			kbManifest.addBundleEntry( KBS_BUSINESS );
		if (updateKBSMeta() || forceBundles)
			kbManifest.addBundleEntry( KBS_META );
		if (updateKBSMeisterMeta() || forceBundles)
			kbManifest.addBundleEntry( KBS_MEISTER_META );
		// Updated files are unprotected first, then protectedFiles are added, so a file in both
		// lists ends up protected.
		if (updatedFiles != null && updatedFiles.size() > 0) {
			for ( int i = 0; i < updatedFiles.size(); i++ ) {
				// Both lists must hold URL objects; entries are keyed by URL path.
				kbManifest.removeProtectedFileEntry( ( ( URL )updatedFiles.get( i ) ).getPath() );
			}
		}
		
		if (protectedFiles != null && protectedFiles.size() > 0) {
			for ( int i = 0; i < protectedFiles.size(); i++ ) {
				kbManifest.addProtectedFileEntry( ( ( URL )protectedFiles.get( i ) ).getPath() );
			}			
		}		
		kbManifest.finalizeManifest();
	}

	/**
	 * Method to finalize the CLC manifest to disk.
	 * 
	 * @param updatedFiles
	 * @param protectedFiles
	 */
	public void finalizeCLCUpdate( ArrayList updatedFiles, ArrayList protectedFiles ) {
		finalizeCLCUpdate( updatedFiles, protectedFiles, false );
	}

	/**
	 * Internal method that causes the actual CLC manifest update to be written to disk.  See the finalizeKBUpdate
	 * method for a description.
	 * 
	 * @param updatedFiles
	 * @param protectedFiles
	 */
	private void finalizeCLCUpdate( ArrayList updatedFiles, ArrayList protectedFiles, boolean forceBundles ) {

		// Same guard and order as the KBS version; only the component set differs.
		if ( this.clcManifest == null || ( !canUpdateCLC && !forceBundles )) {
			return;
		}

		// Files that were distributed during he update that can have custom changes must be transferred over to the
		// protected list.  This ensures that future updates will not remove the installed version of these files.

		if (updateMeisterCore() || forceBundles)
			clcManifest.addBundleEntry( CLC_MEISTER_CORE );
		if (updateWorkflowCore() || forceBundles)
			clcManifest.addBundleEntry( CLC_WORKFLOW_CORE );
		if (updatedFiles != null && updatedFiles.size() > 0) {
			for ( int i = 0; i < updatedFiles.size(); i++ ) {
				clcManifest.removeProtectedFileEntry( ( ( URL )updatedFiles.get( i ) ).getPath() );
			}
		}
		
		if (protectedFiles != null && protectedFiles.size() > 0) {
			for ( int i = 0; i < protectedFiles.size(); i++ ) {
				clcManifest.addProtectedFileEntry( ( ( URL )protectedFiles.get( i ) ).getPath() );
			}			
		}		
		clcManifest.finalizeManifest();
	}

	/**
	 * This method checks the available/installed KB bundles against the information contained in the manifest to
	 * determine if the bundle needs to be updated by the CLC.
	 * 
	 * @param forceCheck
	 *            - If TRUE, the bundles are checked even when the KB manifest could not be initialized.
	 */
	private void checkKBUpdate( boolean forceCheck ) {
		
		// When the manifest could not be initialized, every flag is forced false so no bundle is
		// reported for update.
		if (!canUpdateKB && !forceCheck) {
			updateFramework = false;
			updateBusiness = false;
			updateMeta = false;
			updateMeisterMeta = false;
		} else {
			// Platform.getBundle returns null for a bundle that is not installed;
			// bundleNeedsUpdate receives that null as is.
			updateFramework = this.kbManifest.bundleNeedsUpdate( Platform.getBundle( KBS_FRAMEWORK ) );
			updateBusiness = this.kbManifest.bundleNeedsUpdate( Platform.getBundle( KBS_BUSINESS ) );
			updateMeta = this.kbManifest.bundleNeedsUpdate( Platform.getBundle( KBS_META ) );
			updateMeisterMeta = this.kbManifest.bundleNeedsUpdate( Platform.getBundle( KBS_MEISTER_META ) );
		}

	}

	/**
	 * This method checks the available/installed CLC bundles against the information contained in the manifest to
	 * determine if the bundle needs to be updated by the CLC.
	 * 
	 * @param forceCheck
	 *            - If TRUE, the bundles are checked even when the CLC manifest could not be initialized.
	 */
	private void checkCLCUpdate( boolean forceCheck ) {

		if (!canUpdateCLC && !forceCheck) {
			updateWorkflowCore = false;
			updateMeisterCore = false;
		} else {
			updateWorkflowCore = this.clcManifest.bundleNeedsUpdate( Platform.getBundle( CLC_WORKFLOW_CORE ) );
			updateMeisterCore = this.clcManifest.bundleNeedsUpdate( Platform.getBundle( CLC_MEISTER_CORE ) );
		}

	}

	/**
	 * Method to determine if bundles need to be placed on the system.
	 * 
	 * @return
	 */
	public boolean kbBundlesNeedUpdate() {

		// canUpdateKB is checked again here because the flags could be set by a forced check
		// without initialization.
		if ( !canUpdateKB ) {
			return false;
		}
		
		if ( !updateFramework && !updateBusiness && !updateMeta && !updateMeisterMeta ) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Method to determine if bundles need to be placed on the system.
	 * 
	 * @return
	 */
	public boolean clcBundlesNeedUpdate() {

		if ( !canUpdateCLC ) {
			return false;
		}
		
		if ( !updateMeisterCore && !updateWorkflowCore ) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Accessor method to determine if the KBS Business bundle needs to be updated by the CLC installer.
	 * 
	 * @return
	 */
	public boolean updateKBSBusiness() {
		return updateBusiness;
	}
	
	/**
	 * Accessor method to determine if the KBS Framework bundle needs to be updated by the CLC installer.
	 * 
	 * @return
	 */
	public boolean updateKBSFramework() {
		return updateFramework;
	}
	
	/**
	 * Accessor method to determine if the KBS Meister Meta bundle needs to be updated by the CLC installer.
	 * 
	 * @return
	 */
	public boolean updateKBSMeisterMeta() {
		return updateMeisterMeta;
	}
	
	/**
	 * Accessor method to determine if the KBS Meta bundle needs to be updated by the CLC installer.
	 * 
	 * @return
	 */
	public boolean updateKBSMeta() {
		return updateMeta;
	}
	
	/**
	 * Accessor method to determine if the CLC Workflow Core bundle needs to be updated by the CLC installer.
	 * 
	 * @return
	 */
	public boolean updateWorkflowCore() {
		return updateWorkflowCore;
	}
	
	/**
	 * Accessor method to determine if the CLC Meister Core bundle needs to be updated by the CLC installer.
	 * 
	 * @return
	 */
	public boolean updateMeisterCore() {
		return updateMeisterCore;
	}
	
	/**
	 * Used to identify the earliest possible install date for the Elvilix Components;  we use the startkb.pl script
	 * in the KBS Server install directory as the reference point.
	 * 
	 * @return The earliest possible install date of the ElviLix Meister Clieng and KBS Server 
	 */
	public static Date getDerivedInstallDate( ) {

		// The cached date is returned only once the singleton exists; before that the date is
		// derived again on every call.
		if ( getInstance() != null && originalInstallDate != null ) {
			return originalInstallDate;
		}

		// kbInstallDir is static and has no trailing "/", so it is set only after the constructor
		// has run.
		File kbStartScript = new File( kbInstallDir + "/" + KB_START_FILE );

		// If the file we normally rely upon for the date could not be found, warn the operator and fall back
		// to a fixed early date.
		if ( kbStartScript.exists() ) {
			originalInstallDate = new Date( kbStartScript.lastModified() );
		} else {
			Activator
					.log(
							"Unable to determine original install date from Knowledge Base Server start script. Update of the Elvilix components will be forced.",
							IStatus.WARNING );
			// The argument is milliseconds since the epoch.
			originalInstallDate = new Date( 1164992400000L );
		}
		return originalInstallDate;
	}
	
	/**
	 * Helper method to get the name of the CLC backup directory.
	 * 
	 * @param componentName
	 * @return
	 */
	public static String getBackupDirectory( String componentName ) {

		// The first call fixes the timestamp, so all backup directories created in one session
		// share one folder name.
		if ( now == null ) {
			now = new Date();
		}
		// Relies on Activator.start having called setInstallDir first; until then the path starts
		// with "null".
		String backup = MachineConfigStartup.getInstance().getInstallDir();
		backup += "/" + componentName;
		backup += "/" + "install";
		backup += "/backup_" + backupDateFormat.format( now );
		return backup;
	}

	/**
	 * Accessor method for the CLC manifest object
	 * 
	 * @return
	 */
	public OMManifest getClcManifest() {
		return this.clcManifest;
	}

	/**
	 * Accessor method for the KBS manifest object
	 * 
	 * @return
	 */
	public OMManifest getKbManifest() {
		return this.kbManifest;
	}	
}
