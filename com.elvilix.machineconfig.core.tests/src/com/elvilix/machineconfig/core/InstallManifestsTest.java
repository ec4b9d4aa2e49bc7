/*
 * Tests the install manifests, which record for each install tree the version of each payload
 * bundle and which files must not be overwritten. Real trees are laid out in temporary folders
 * through Installs. The helper manifestRecording writes a manifest by hand, so that a single
 * recorded version can be compared with the running framework bundle. The tests cover writing the
 * first manifest, the version comparison rule, and the per-file update decision by protection and
 * by time.
 */
package com.elvilix.machineconfig.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class InstallManifestsTest {

	/**
	 * Manifest key that holds the recorded version of the framework bundle; manifestRecording
	 * writes it and the first test reads it back.
	 */
	private static final String RECORDED = "CURRENT_BUNDLE-" + InstallManifests.KBS_FRAMEWORK;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstManifestRecordsTheBundleVersionsAndANewerBundleIsAnUpdate() throws Exception {
		String kbDir = Installs.kbServer( tmp.newFolder( "kbserver" ) );
		String clcDir = Installs.client( tmp.newFolder( "client" ) );
		Bundle framework = Platform.getBundle( InstallManifests.KBS_FRAMEWORK );

		// After this call each tree must hold install/elvilix_manifest.txt with the current bundle
		// versions, and since these were just recorded, neither tree needs an update.
		InstallManifests manifests = InstallManifests.getInstance( kbDir, clcDir );

		String manifestFile = kbDir + "/install/elvilix_manifest.txt";
		assertEquals( framework.getHeaders().get( "Bundle-Version" ), Installs.load( manifestFile ).getProperty( RECORDED ) );
		assertEquals( Platform.getBundle( InstallManifests.CLC_WORKFLOW_CORE ).getHeaders().get( "Bundle-Version" ),
			Installs.load( clcDir + "/install/elvilix_manifest.txt" ).getProperty( "CURRENT_BUNDLE-" + InstallManifests.CLC_WORKFLOW_CORE ) );
		assertFalse( manifests.kbBundlesNeedUpdate() );
		assertFalse( manifests.clcBundlesNeedUpdate() );

		// A recorded 0.9.0 is lower than the running 1.0.0 bundle, so the bundle counts as newer.
		assertTrue( manifestRecording( "0.9.0" ).bundleNeedsUpdate( framework ) );
	}

	@Test
	public void onlyAHigherMajorMinorOrRevisionCountsAsNewer() throws Exception {
		// the payload bundle is 1.0.0.<qualifier>; the qualifier is not compared
		Bundle framework = Platform.getBundle( InstallManifests.KBS_FRAMEWORK );

		// Traced field by field against the running 1.0.0: for 0.9.9 the major parts differ first,
		// 0 < 1, so it updates. With no recorded entry it also updates. 1.0.0 is equal and 1.0.1
		// and 2.0.0 are ahead of the bundle, so none of these update.
		assertTrue( manifestRecording( "0.9.9" ).bundleNeedsUpdate( framework ) );
		assertTrue( manifestRecording( null ).bundleNeedsUpdate( framework ) );
		assertFalse( manifestRecording( "1.0.0" ).bundleNeedsUpdate( framework ) );
		assertFalse( manifestRecording( "1.0.1" ).bundleNeedsUpdate( framework ) );
		assertFalse( manifestRecording( "2.0.0" ).bundleNeedsUpdate( framework ) );
		// unreadable recorded versions never trigger an update
		assertFalse( manifestRecording( "1.0" ).bundleNeedsUpdate( framework ) );
		assertFalse( manifestRecording( "0.x.0" ).bundleNeedsUpdate( framework ) );
	}

	@Test
	public void protectedAndLocallyChangedFilesAreNotUpdated() throws Exception {
		String dir = tmp.getRoot().getPath();
		OMManifest manifest = new OMManifest( dir );
		assertFalse( manifest.manifestExists() );
		manifest.setFirstManifest( new String[] { InstallManifests.KBS_FRAMEWORK } );
		manifest.addProtectedFileEntry( "/startkb.pl" );
		// Passed as the file's time, a value after the last update marks the file as changed since
		// then, so it is kept; 0 is older than any update.
		long afterLastUpdate = manifest.getLastUpdateTime() + 1;

		// stopkb.pl is neither protected nor newer, so it is updated; startkb.pl is protected by
		// its path relative to the install dir.
		assertTrue( manifest.fileShouldBeUpdated( dir + "/stopkb.pl", 0 ) );
		assertFalse( manifest.fileShouldBeUpdated( dir + "/startkb.pl", 0 ) );
		assertFalse( manifest.fileShouldBeUpdated( dir + "/stopkb.pl", afterLastUpdate ) );

		// Removing the entry makes the file updatable again.
		manifest.removeProtectedFileEntry( "/startkb.pl" );
		assertTrue( manifest.fileShouldBeUpdated( dir + "/startkb.pl", 0 ) );

		// an install dir written with backslashes, as on Windows (no manifest file is written)
		OMManifest windows = new OMManifest( "C:\\elvilix\\kbserver" );
		// No manifest can be written under this path, so setFirstManifest reports false, yet the
		// protected entries added afterwards still take effect.
		assertFalse( windows.setFirstManifest( null ) );
		windows.addProtectedFileEntry( "/startkb.pl" );
		// The protected entry is written with a forward slash, yet it still matches a full path
		// with backslashes under the backslash install dir.
		assertFalse( windows.fileShouldBeUpdated( "C:\\elvilix\\kbserver\\startkb.pl", 0 ) );
		assertTrue( windows.fileShouldBeUpdated( "C:\\elvilix\\kbserver\\stopkb.pl", 0 ) );
	}

	/**
	 * Writes CURRENT_UPDATE 0 and, unless version is null, the framework version into a fresh
	 * folder, then asserts that OMManifest loads it.
	 */
	private OMManifest manifestRecording( String version ) throws Exception {
		File dir = tmp.newFolder();
		// The manifest lives in install/, which must exist before the stream is opened, or
		// FileOutputStream throws.
		new File( dir, "install" ).mkdirs();
		Properties properties = new Properties();
		properties.setProperty( "CURRENT_UPDATE", "0" );
		if ( version != null ) {
			properties.setProperty( RECORDED, version );
		}
		FileOutputStream out = new FileOutputStream( new File( dir, "install/elvilix_manifest.txt" ) );
		properties.store( out, null );
		out.close();
		OMManifest manifest = new OMManifest( dir.getPath() );
		assertTrue( manifest.loadManifest() );
		return manifest;
	}
}
