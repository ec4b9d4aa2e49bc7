/*
 * Runs the registration action, answers its dialog with a code that is not valid, and checks that
 * registration stays invalid and that nothing persistent changed. recorded() takes a snapshot of
 * the preferences of three plug-ins in both the configuration and instance scopes, walking each
 * node tree recursively, together with the text of the client environment file. The snapshots
 * taken before and after the dialog must be equal.
 */
package com.elvilix.machineconfig.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.elvilix.core.Utils;
import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.Ui;

public class LaunchRegistrationActionTest {

	private static final String[] PLUGINS = { "com.elvilix.core", "com.elvilix.machineconfig.core",
			"com.elvilix.machineconfig.ui" };

	@Test
	public void aCodeAnsweredWithOkIsRefusedAndNothingIsRecorded() throws Exception {
		Map<String, String> before = recorded();
		// A one-element array lets the lambda, which runs on the UI thread, record that the dialog
		// was found and answered.
		boolean[] answered = { false };
		Ui.whenOpen( PreferencesMessages.REGISTRATION_TITLE, shell -> {
			// The first editable Text in the dialog is taken as the code field.
			Ui.find( shell, Text.class, Text::getEditable ).setText( "NOT-A-CODE-0000" );
			answered[ 0 ] = true;
			Ui.press( shell, IDialogConstants.OK_LABEL );
		} );
		new LaunchRegistrationAction().run();

		assertTrue( answered[ 0 ] );
		assertFalse( Utils.isValidRegistration() );
		assertEquals( before, recorded() );
	}

	/**
	 * The preferences of the plug-ins involved, in both scopes, and the client environment file.
	 */
	private static Map<String, String> recorded() throws Exception {
		// A TreeMap keeps the keys sorted, so a failing assertEquals shows both snapshots in the
		// same order.
		Map<String, String> all = new TreeMap<String, String>();
		for ( IScopeContext scope : new IScopeContext[] { ConfigurationScope.INSTANCE, InstanceScope.INSTANCE } ) {
			for ( String plugin : PLUGINS ) {
				collect( scope.getNode( plugin ), all );
			}
		}
		File env = new File( System.getProperty( "omenvironment.file" ) );
		// A missing file is recorded as "", so a file created by the action shows up as a
		// difference.
		all.put( env.getPath(), env.exists() ? new String( Files.readAllBytes( env.toPath() ) ) : "" );
		return all;
	}

	private static void collect( Preferences node, Map<String, String> all ) throws BackingStoreException {
		for ( String key : node.keys() ) {
			// Keys carry the node's absolute path, so equal key names in different nodes do not
			// overwrite each other.
			all.put( node.absolutePath() + "/" + key, node.get( key, null ) );
		}
		// Recurses into child nodes, so nested preferences count as well.
		for ( String child : node.childrenNames() ) {
			collect( node.node( child ), all );
		}
	}
}
