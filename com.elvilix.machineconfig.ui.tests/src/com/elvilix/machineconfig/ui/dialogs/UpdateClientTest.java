/*
 * Runs the client update dialog flow against a client install in a temporary folder, whose
 * manifest records an older bundle version and two files edited after the last update. The
 * overwrite dialog is answered by checking one of the two files. The test then checks the copied
 * and kept files, the rewritten manifest and the backup. The install dir and the InstallManifests
 * singleton are static state shared with other code, so the fields capture them when the test
 * object is built and restore() puts them back afterwards.
 */
package com.elvilix.machineconfig.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elvilix.machineconfig.core.InstallManifests;
import com.elvilix.machineconfig.core.MachineConfigStartup;
import com.elvilix.machineconfig.ui.Ui;

public class UpdateClientTest {

	private static final String OVERWRITTEN = "/perl/lib/Elvilix.pm";

	private static final String KEPT = "/examples/ref/README.txt";

	private static final String LOCAL_EDIT = "# edited on this machine\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Taken when the test instance is constructed, before the test changes the install dir.
	 */
	private final String savedInstallDir = MachineConfigStartup.getInstance().getInstallDir();

	/**
	 * Clears the singleton field for this run and keeps the previous value, so restore() can put
	 * it back.
	 */
	private final Object savedManifests = manifestsField( null );

	@After
	public void restore() throws Exception {
		MachineConfigStartup.getInstance().setInstallDir( savedInstallDir );
		manifestsField( savedManifests );
	}

	@Test
	public void aNewerBundleUpdatesTheFilesButOnlyTheChosenLocalEditIsOverwritten() throws Exception {
		// the program's install dir holds client/, and backups go below it
		String installDir = tmp.getRoot().getCanonicalPath();
		// Backups are placed under the install dir (see getBackupDirectory below), so it must
		// point into the temporary folder.
		MachineConfigStartup.getInstance().setInstallDir( installDir );
		String clientDir = installDir + "/client";
		Ui.layOutClient( new File( clientDir ) );
		// the manifest of an install made from an older bundle, after which two files were edited
		long lastUpdate = System.currentTimeMillis();
		Properties manifest = new Properties();
		manifest.setProperty( "CURRENT_UPDATE", String.valueOf( lastUpdate ) );
		// An older version than the bundle's, so clcBundlesNeedUpdate() below is expected to be
		// true.
		manifest.setProperty( "CURRENT_BUNDLE-" + InstallManifests.CLC_WORKFLOW_CORE, "0.9.0" );
		File manifestFile = new File( clientDir, "install/elvilix_manifest.txt" );
		manifestFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream( manifestFile );
		manifest.store( out, null );
		out.close();
		for ( String edited : new String[] { OVERWRITTEN, KEPT } ) {
			File file = new File( clientDir + edited );
			Files.write( file.toPath(), LOCAL_EDIT.getBytes( StandardCharsets.UTF_8 ) );
			// One minute after the recorded CURRENT_UPDATE time, so both files look changed
			// locally since the last update.
			file.setLastModified( lastUpdate + 60000 );
		}
		InstallManifests manifests = InstallManifests.getInstance( installDir + "/kbserver", clientDir );
		assertTrue( manifests.clcBundlesNeedUpdate() );

		// the user chooses to overwrite one of the two edited files
		Ui.whenOpen( OverwriteFilesDialog.class, shell -> {
			// The file list is the table with the SWT.CHECK style; only OVERWRITTEN is checked, so
			// chooseFilesToOverwrite adds it to the copy list and puts KEPT among the protected
			// files.
			for ( TableItem item : Ui.find( shell, Table.class, t -> ( t.getStyle() & SWT.CHECK ) != 0 ).getItems() ) {
				item.setChecked( OVERWRITTEN.equals( item.getText() ) );
			}
			Ui.press( shell, "OK" );
		} );
		// Runs the collect step, the overwrite dialog answered above, and the copy and
		// finalizeCLCUpdate step.
		Dialogs.UpdateClientProgress( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), clientDir,
			manifests );

		URL bundleEntry = Platform.getBundle( InstallManifests.CLC_WORKFLOW_CORE ).getEntry( OVERWRITTEN );
		// The overwritten file must now hold the bundle entry's bytes, read as UTF-8.
		assertEquals( new String( bundleEntry.openStream().readAllBytes(), StandardCharsets.UTF_8 ),
			Ui.read( clientDir + OVERWRITTEN ) );
		assertEquals( LOCAL_EDIT, Ui.read( clientDir + KEPT ) );
		Properties recorded = new Properties();
		FileInputStream in = new FileInputStream( manifestFile );
		recorded.load( in );
		in.close();
		assertEquals( Platform.getBundle( InstallManifests.CLC_WORKFLOW_CORE ).getHeaders().get( "Bundle-Version" ),
			recorded.getProperty( "CURRENT_BUNDLE-" + InstallManifests.CLC_WORKFLOW_CORE ) );
		// Only the unchecked file is recorded as protected.
		assertNotNull( recorded.getProperty( "OVERWRITE_PROTECTED-" + KEPT ) );
		assertFalse( recorded.containsKey( "OVERWRITE_PROTECTED-" + OVERWRITTEN ) );
		// The update time must move past the one written into the manifest above.
		assertTrue( Long.parseLong( recorded.getProperty( "CURRENT_UPDATE" ) ) > lastUpdate );
		// the replaced edit is kept as a backup
		assertEquals( LOCAL_EDIT, Ui.read( InstallManifests.getBackupDirectory( "client" ) + OVERWRITTEN ) );
	}

	/**
	 * Sets the InstallManifests singleton to value and returns the one it had.
	 */
	private static Object manifestsField( Object value ) {
		try {
			// Works on the static field directly; the lookup exceptions are wrapped unchecked so
			// the method can run in a field initializer.
			Field field = InstallManifests.class.getDeclaredField( "INSTALL_MANIFESTS" );
			field.setAccessible( true );
			Object old = field.get( null );
			field.set( null, value );
			return old;
		} catch( ReflectiveOperationException e ) {
			throw new IllegalStateException( e );
		}
	}
}
