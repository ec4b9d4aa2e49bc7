/*
 * Keeps a properties file in the install folder under the install directory. The file records the
 * install date, the time of the last update, the version and date of each bundle, and which files
 * must not be overwritten. Callers first call manifestExists or loadManifest, which fix the file
 * location; setFirstManifest then builds a new store from the running OSGi bundles, or else the
 * loaded store is used. bundleNeedsUpdate compares running bundle versions with the recorded ones
 * and remembers the newer ones, addBundleEntry records them, and finalizeManifest stamps the
 * update time and writes the file. fileShouldBeUpdated uses that time and the protected-file keys
 * to decide whether an installed file may be replaced.
 */
package com.elvilix.machineconfig.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Handles the install manifest, for checking and writing install and update dates.
 */
public class OMManifest {

	public static final String MANIFEST_DIR="install";
	private static final String MANIFEST_FILE="elvilix_manifest.txt";
	private static final String MF_KEY_INSTALL="INSTALL";
	private static final String MF_KEY_UPDATE="CURRENT_UPDATE";
	private static final String MF_KEY_INSTALLED_BUNDLE_PREFIX="CURRENT_BUNDLE-";
	private static final String MF_KEY_UPDATED_BUNDLE_PREFIX="INSTALLED_BUNDLE-";
	private static final String MF_KEY_NO_OVERWRITE="OVERWRITE_PROTECTED-";
	private SortedProperties manifestStore;
	private File manifestFile;
	/**
	 * Install and bundle entry dates use this day-only pattern of eight digits (year, month, day);
	 * the last-update value is stored as epoch milliseconds instead.
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
	String installDir;
	/**
	 * Maps symbolic name to running version for each bundle that bundleNeedsUpdate found newer; it
	 * is created lazily, so it stays null until a newer bundle is found.
	 */
	private Hashtable bundleToVersionHash;
	
	public OMManifest(String installDir){
		this.installDir=installDir;
	}
	public boolean manifestExists(){
		if(installDir==null||installDir.equals(""))
			return false;
		manifestFile=new File(installDir+"/"+MANIFEST_DIR+"/"+MANIFEST_FILE);
		return manifestFile.exists();
	}
	public boolean loadManifest(){
		if(installDir==null||installDir.equals(""))
			return false;
		// The path is set even if reading fails, so a later setFirstManifest can still write a new
		// file at this location.
		manifestFile=new File(installDir+"/"+MANIFEST_DIR+"/"+MANIFEST_FILE);
		manifestStore=new SortedProperties();
		try (FileInputStream in = new FileInputStream(manifestFile)) {
			manifestStore.load(in);
		} catch (IOException ioe) {
			Activator.log("Caught IOException when reading installation manifest: \""+manifestFile.getAbsolutePath()+"\". The manifest will be created for future use.",IStatus.WARNING,ioe);
			return false;
		}
		return true;
	}
	/**
	 * Precondition: manifestFile must already be set by manifestExists or loadManifest; otherwise
	 * writeManifest returns false and nothing is saved. A bundle that cannot be found, or has an
	 * empty version, is recorded as 0.0.0.
	 */
	public boolean setFirstManifest(String [] bundleEntries){
		manifestStore=new SortedProperties();
		manifestStore.setProperty(MF_KEY_INSTALL, getFormattedString(InstallManifests.getDerivedInstallDate()));
		// The update time starts as the derived install date in milliseconds, so a file modified
		// after that date counts as changed by the user.
		manifestStore.setProperty(MF_KEY_UPDATE, String.valueOf(InstallManifests.getDerivedInstallDate().getTime()));
		String version;
		if(bundleEntries!=null){
			for(int i=0;i<bundleEntries.length;i++){
				version=getOsgiBundleVersion(bundleEntries[i]);
				//record these bundles at 1.0.1 as 1.0.0
				if((bundleEntries[i].equals(InstallManifests.KBS_META)||
					bundleEntries[i].equals(InstallManifests.CLC_MEISTER_CORE)||
					bundleEntries[i].equals(InstallManifests.CLC_WORKFLOW_CORE))
					&&version!=null&&version.equals("1.0.1"))
					version="1.0.0";
				if(version!=null&&!version.equals(""))
					addBundleEntry(bundleEntries[i],version);
				else
					addBundleEntry(bundleEntries[i],"0.0.0");
			}
		}
		
		//write the manifest
		return writeManifest();
	}
	
	private boolean writeManifest(){
		if(manifestStore==null||manifestFile==null)
			return false;
		try {
			// Creating the install folder first lets the first write succeed on a fresh
			// installation.
			manifestFile.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(manifestFile)) {
				manifestStore.store(out, null);
			}
		} catch (java.io.IOException ioe) {
			Activator.log("Caught IOException when writing install manifest: \""+manifestFile.getAbsolutePath()+" \". This problem may cause problems during the automated update process. Exception Message: "+ioe.getMessage(),IStatus.ERROR,ioe);
			return false;
		}
		return true;
	}
	public void finalizeManifest(){
		if(manifestStore==null)
			return;
		//set the update date to now
		Date now=new Date();
		manifestStore.setProperty(MF_KEY_UPDATE, String.valueOf(now.getTime()));
		//write manifest
		writeManifest();		
	}
	
	/**
	 * Records only bundles that bundleNeedsUpdate already flagged, using the running version it
	 * captured; any other name is ignored.
	 */
	public void addBundleEntry(String bundleName){
		if(bundleToVersionHash==null||!bundleToVersionHash.containsKey(bundleName))
			return;
		String version=(String)bundleToVersionHash.get(bundleName);
		addBundleEntry(bundleName,version);
	}
	/**
	 * Writes two keys. The prefix plus the name holds the current version. A second key made of
	 * the name, an underscore and the version holds today's date, so each version keeps its own
	 * date; for example, name_2.1.0 stays when name_2.2.0 is added.
	 */
	private void addBundleEntry(String bundleName,String version){
		manifestStore.setProperty(MF_KEY_INSTALLED_BUNDLE_PREFIX+bundleName, version);
		Date now=new Date();
		manifestStore.setProperty(MF_KEY_UPDATED_BUNDLE_PREFIX+bundleName+"_"+version, getFormattedString(now));
	}
	
	/**
	 * Needs a loaded or new store. fileIsProtected matches this key after turning backslashes into
	 * slashes and cutting off the install directory, so only paths in that relative forward-slash
	 * form will match.
	 */
	public void addProtectedFileEntry(String fileName){
		manifestStore.setProperty(MF_KEY_NO_OVERWRITE+fileName, "");
	}
	public void removeProtectedFileEntry(String fileName){
		manifestStore.remove(MF_KEY_NO_OVERWRITE+fileName);
	}
	
	public String getOsgiBundleVersion(String bundleName){
		Bundle bundle=Platform.getBundle(bundleName);
		if(bundle==null)
			return null;
		// A bundle without a Bundle-Version header has version 0.0.0.
		return bundle.getVersion().toString();
	}
	
	public boolean bundleNeedsUpdate(Bundle bundle){
		if(bundle==null)
			return false;
		String osgiVersion=bundle.getVersion().toString();
		// A bundle with no recorded version always counts as needing an update.
		String mfVersion=manifestStore.getProperty(MF_KEY_INSTALLED_BUNDLE_PREFIX+bundle.getSymbolicName());
		boolean needsUpdate=false;
		if(mfVersion==null)
			needsUpdate=true;
		else
			needsUpdate=osgiVersionIsNewer(osgiVersion,mfVersion);
		if(needsUpdate){
			if(bundleToVersionHash==null)
				bundleToVersionHash=new Hashtable();
			bundleToVersionHash.put(bundle.getSymbolicName(),osgiVersion);
		}
		return needsUpdate;
	}
	/**
	 * Compares only the first three dot-separated parts, so anything after a third dot is ignored.
	 * A suffix after an underscore in the revision is compared numerically: running 1.2.3_5
	 * against recorded 1.2.3_4 gives true, but 1.2.3_5 against 1.2.3 gives false because one side
	 * has no suffix. Fewer than three parts, or a non-numeric part, returns false.
	 */
	private boolean osgiVersionIsNewer(String osgi, String installed){
		String [] osgiVersion=new String[3];
		try{
			StringTokenizer st=new StringTokenizer(osgi,".");
			osgiVersion[0]=st.nextToken(); //major
			osgiVersion[1]=st.nextToken(); //minor
			osgiVersion[2]=st.nextToken(); //revision
		}
		catch(Exception e){
			Activator.log("Unable to parse OSGI Version number: "+osgi);
			return false;
		}
		String [] installedVersion=new String[3];
		try{
			StringTokenizer st=new StringTokenizer(installed,".");
			installedVersion[0]=st.nextToken(); //major
			installedVersion[1]=st.nextToken(); //minor
			installedVersion[2]=st.nextToken(); //revision
		}
		catch(Exception e){
			Activator.log("Unable to parse installed Version number: "+installed);
			return false;
		}
		String osgiMajorStr=osgiVersion[0];
		String osgiMinorStr=osgiVersion[1];
		String osgiRevisionStr=osgiVersion[2];
		String osgiSubStr=null;
		int idx;
		// idx greater than zero means the underscore follows at least one character; the kept
		// suffix still begins with the underscore, which is stripped before parsing.
		if((idx=osgiRevisionStr.indexOf("_"))>0){			
			osgiSubStr=osgiRevisionStr.substring(idx,osgiRevisionStr.length());
			osgiRevisionStr=osgiRevisionStr.substring(0,idx);
		}
		
		String installedMajorStr=installedVersion[0];
		String installedMinorStr=installedVersion[1];
		String installedRevisionStr=installedVersion[2];
		String installedSubStr=null;
		if((idx=installedRevisionStr.indexOf("_"))>0){
			installedSubStr=installedRevisionStr.substring(idx,installedRevisionStr.length());
			installedRevisionStr=installedRevisionStr.substring(0,idx);
		}
		
		try{
			int osgiMajor=Integer.parseInt(osgiMajorStr);
			int osgiMinor=Integer.parseInt(osgiMinorStr);
			int osgiRevision=Integer.parseInt(osgiRevisionStr);
			
			int installedMajor=Integer.parseInt(installedMajorStr);
			int installedMinor=Integer.parseInt(installedMinorStr);
			int installedRevision=Integer.parseInt(installedRevisionStr);
			
			if(installedMajor<osgiMajor)
				return true;
			else if(installedMajor==osgiMajor){
				if(installedMinor<osgiMinor)
					return true;
				else if(installedMinor==osgiMinor){
					if(installedRevision<osgiRevision)
						return true;
					else if(installedRevision==osgiRevision){
						if(installedSubStr==null||osgiSubStr==null)
							return false;
						else{
							if(installedSubStr.startsWith("_"))
								installedSubStr=installedSubStr.substring(1);
							if(osgiSubStr.startsWith("_"))
								osgiSubStr=osgiSubStr.substring(1);
							int installedSub=Integer.parseInt(installedSubStr);
							int osgiSub=Integer.parseInt(osgiSubStr);
							if(installedSub<osgiSub)
								return true;
							else
								return false;
						}
					}
					else
						return false;
				}
				else
					return false;				
			}
			else
				return false;
		}
		catch(NumberFormatException e){
			return false;
		}
	}
	
	private String getFormattedString(Date date){
		return dateFormat.format(date);
	}
	
	/**
	 * Returns -1 when no store is loaded, the key is missing or empty, or its value is not a
	 * number.
	 */
	public long getLastUpdateTime(){
		if(manifestStore==null)
			return -1;
		String updated=manifestStore.getProperty(MF_KEY_UPDATE);
		if(updated==null||updated.equals(""))
			return -1;
		long time;
		try{
			time=Long.parseLong(updated.trim());
		}
		catch(NumberFormatException e){
			time=-1;
		}
		return time;
	}
	/**
	 * A file may be replaced only if it was not modified after the last update and is not
	 * protected. When no update time is usable, the -1 makes every file with a non-negative
	 * modification time count as modified, so none is replaced.
	 */
	public boolean fileShouldBeUpdated(String file,long fileModTime){
		long lastUpdateTime=getLastUpdateTime();
		if(fileModTime>lastUpdateTime||fileIsProtected(file))
			return false;
		return true;
	}
	private boolean fileIsProtected(String file){
		if(manifestStore==null)
			return false;
		if(file.indexOf("\\")>=0)
			file=file.replace('\\', '/');
		// Example: install dir C:\app and file C:\app\conf\a.txt give /conf/a.txt, which is then
		// looked up after the protection prefix; the cut uses the original length, which the
		// character replacement does not change.
		if(file.startsWith(installDir.replace('\\', '/')))
			file=file.substring(installDir.length());
		return manifestStore.containsKey(MF_KEY_NO_OVERWRITE+file);
	}
	
	/**
	 * Overrides keys so that they are returned in natural sort order; Collections.sort needs every
	 * key to be comparable with the others, which holds for the String keys this class sets.
	 */
	public class SortedProperties extends Properties {
		   /**
		     * Returns the keys in sorted order.
		     */
		    @SuppressWarnings("unchecked")
			public synchronized Enumeration keys() {
		       Enumeration keysEnum = super.keys();
		       Vector keyList = new Vector();
		       while(keysEnum.hasMoreElements()){
		         keyList.add(keysEnum.nextElement());       
		       }
		       Collections.sort(keyList);
		       return keyList.elements();
		   }
		}

}
