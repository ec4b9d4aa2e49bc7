package com.elvilix.machineconfig.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.elvilix.core.SessionManager;
import com.elvilix.integration.OMEnvironment;
import com.elvilix.machineconfig.core.MigrateResources;
import com.elvilix.machineconfig.core.models.Config;

/**
 * Test helper: answers dialogs as a user would, and records (and vetoes) attempts to close the
 * workbench.
 */
public class Ui {

	/** Set when the code under test asked the workbench to close. */
	public static boolean closeRequested;

	/**
	 * At most one listener is registered at a time; null when none is.
	 */
	private static IWorkbenchListener veto;

	/** The client environment variables (ClientConfig's allowed ones) the install writes. */
	private static final String[] ENVIRONMENT = { "ELVILIX_HOME", "PERLLIB", "JAVA_HOME", "ELVILIX_SERVER",
			"LD_LIBRARY_PATH", "DYLD_LIBRARY_PATH", "SHLIB_PATH", "LIBPATH", "REFDIR" };

	/** Key of the session's server in what saveEnvironment returns. */
	private static final String SESSION_SERVER = "session";

	// The workbench's handler of exceptions thrown by listeners, while recordListenerExceptions
	// records them
	private static Consumer<RuntimeException> exceptionHandler;

	/**
	 * Vetoes closing the test workbench, until allowClose(), and records the request instead.
	 */
	public static void vetoClose() {
		// Reset on every call, so a request left over from an earlier run is not counted.
		closeRequested = false;
		if ( veto == null ) {
			veto = new IWorkbenchListener() {
				public boolean preShutdown( IWorkbench workbench, boolean forced ) {
					closeRequested = true;
					// Returning false cancels the shutdown.
					return false;
				}

				public void postShutdown( IWorkbench workbench ) {
				}
			};
			PlatformUI.getWorkbench().addWorkbenchListener( veto );
		}
	}

	public static void allowClose() {
		if ( veto != null ) {
			PlatformUI.getWorkbench().removeWorkbenchListener( veto );
			veto = null;
		}
	}

	/**
	 * Once a shell titled title opens, hands it to answer (on the UI thread, while the dialog's
	 * own event loop runs).
	 */
	public static void whenOpen( String title, Consumer<Shell> answer ) {
		whenOpen( shell -> title.equals( shell.getText() ), answer );
	}

	/**
	 * Once a dialog of the given type opens, hands its shell to answer; for dialogs whose shell
	 * has no title of its own.
	 */
	public static void whenOpen( Class<? extends Window> type, Consumer<Shell> answer ) {
		whenOpen( shell -> type.isInstance( shell.getData() ), answer );
	}

	private static void whenOpen( Predicate<Shell> dialog, Consumer<Shell> answer ) {
		Display display = Display.getDefault();
		// Polls every 100 ms on the UI thread, so it runs only while some event loop runs. It
		// answers the first match once and then stops; if no matching shell ever opens, it keeps
		// polling.
		display.timerExec( 100, new Runnable() {
			public void run() {
				for ( Shell shell : display.getShells() ) {
					// A shell that exists but is not yet shown is not answered.
					if ( shell.isVisible() && dialog.test( shell ) ) {
						answer.accept( shell );
						return;
					}
				}
				display.timerExec( 100, this );
			}
		} );
	}

	/**
	 * The first control under parent, itself included, that type and test accept, or null.
	 */
	public static <T extends Control> T find( Control parent, Class<T> type, Predicate<T> test ) {
		// Depth first, parent before children, so the first match is in child order.
		if ( type.isInstance( parent ) && test.test( type.cast( parent ) ) ) {
			return type.cast( parent );
		}
		if ( parent instanceof Composite ) {
			for ( Control child : ( ( Composite )parent ).getChildren() ) {
				T found = find( child, type, test );
				if ( found != null ) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Presses the push button or selects the radio button or check box labelled text.
	 */
	public static void press( Control parent, String text ) {
		// find returns null when no button carries the text, and the next line then throws a
		// NullPointerException.
		Button button = find( parent, Button.class, b -> text.equals( b.getText() ) );
		if ( ( button.getStyle() & ( SWT.RADIO | SWT.CHECK ) ) != 0 ) {
			// A check box flips its state and a radio button is always set to selected: a selected
			// check box becomes unselected, while a selected radio stays selected.
			button.setSelection( !button.getSelection() || ( button.getStyle() & SWT.RADIO ) != 0 );
		}
		// Unlike click, this does not check whether the button is enabled.
		button.notifyListeners( SWT.Selection, null );
	}

	/**
	 * Presses the push button labelled text as a user can, that is only while it is enabled.
	 */
	public static void click( Control parent, String text ) {
		Button button = find( parent, Button.class, b -> text.equals( b.getText() ) );
		if ( !button.isEnabled() ) {
			throw new IllegalStateException( "The button " + text + " is disabled" );
		}
		button.notifyListeners( SWT.Selection, null );
	}

	/**
	 * Types text into field as a user does: the text changes, then the focus leaves the field.
	 */
	public static void type( Text field, String text ) {
		field.setText( text );
		// Listeners that act when the field is left run, as they would after a user's edit.
		field.notifyListeners( SWT.FocusOut, new Event() );
	}

	/**
	 * Lays out a KB server install in dir from the payload bundles, the way the install copies it.
	 */
	public static String layOutKBServer( File dir ) throws IOException {
		// Filled with the URLs of the payload files, which layOut casts back.
		ArrayList files = new ArrayList();
		MigrateResources.getKBFiles( dir.getPath(), files );
		return layOut( dir, files );
	}

	/**
	 * Lays out a client install in dir from the payload bundles, the way the install copies it.
	 */
	public static String layOutClient( File dir ) throws IOException {
		ArrayList files = new ArrayList();
		MigrateResources.getClientFiles( dir.getPath(), files );
		return layOut( dir, files );
	}

	private static String layOut( File dir, ArrayList files ) throws IOException {
		for ( Object file : files ) {
			// Files that would be replaced are moved to dir/backup.
			MigrateResources.migrateFile( dir.getPath(), ( URL )file, dir.getPath() + "/backup" );
		}
		return dir.getPath();
	}

	public static String read( String path ) throws IOException {
		return new String( Files.readAllBytes( new File( path ).toPath() ), StandardCharsets.UTF_8 );
	}

	public static Properties load( String path ) throws IOException {
		Properties properties = new Properties();
		try ( FileInputStream in = new FileInputStream( path ) ) {
			properties.load( in );
		}
		return properties;
	}

	/**
	 * Stops the KB server of the install in kbDir (if it runs) with its own stop script, and waits
	 * until it is gone.
	 */
	public static void stopKBServer( String kbDir ) {
		Config.runLocalProcess( "perl " + kbDir + "/stopkb.pl", true );
	}

	/**
	 * The client environment and the server the session points at, for restoreEnvironment.
	 */
	public static Map<String, String> saveEnvironment() {
		Map<String, String> saved = new HashMap<String, String>();
		for ( String name : ENVIRONMENT ) {
			// an unset variable is put back as ""
			saved.put( name, Objects.toString( OMEnvironment.getOMProperty( name ), "" ) );
		}
		// The key "session" is not one of the ENVIRONMENT names, so it cannot overwrite a
		// variable.
		saved.put( SESSION_SERVER, SessionManager.getSession().getHtmlServer() );
		return saved;
	}

	/**
	 * Puts back (and stores) the client environment and the session's server that
	 * saveEnvironment returned, so that no ELVILIX_HOME of a deleted install is left behind.
	 */
	public static void restoreEnvironment( Map<String, String> saved ) {
		for ( String name : ENVIRONMENT ) {
			// A variable that was unset comes back as "", not removed.
			OMEnvironment.addProperty( name, saved.get( name ), false );
		}
		// Stored, so the environment file matches the restored values too.
		OMEnvironment.storeProperties();
		SessionManager.getSession().overrideServerAddress( saved.get( SESSION_SERVER ) );
	}

	/**
	 * Records into thrown every exception a listener throws from now on until
	 * stopRecordingListenerExceptions(), as well as handing it to the workbench, which only logs
	 * it ("Unhandled event loop exception") and carries on.
	 */
	public static void recordListenerExceptions( List<Throwable> thrown ) {
		Display display = Display.getDefault();
		// Kept, so stopRecordingListenerExceptions can put the workbench's handler back.
		Consumer<RuntimeException> workbench = display.getRuntimeExceptionHandler();
		exceptionHandler = workbench;
		display.setRuntimeExceptionHandler( e -> {
			thrown.add( e );
			workbench.accept( e );
		} );
	}

	public static void stopRecordingListenerExceptions() {
		// Does nothing when nothing is being recorded.
		if ( exceptionHandler != null ) {
			Display.getDefault().setRuntimeExceptionHandler( exceptionHandler );
			exceptionHandler = null;
		}
	}

	/**
	 * Runs the pending UI events.
	 */
	public static void flush() {
		Display display = Display.getDefault();
		// Returns as soon as no event is pending; it never sleeps waiting for one.
		while ( display.readAndDispatch() ) {
		}
	}

	/**
	 * The values of keys in the configuration preferences of pluginId (null when unset), for
	 * restorePreferences.
	 */
	public static Map<String, String> savePreferences( String pluginId, String... keys ) {
		Preferences node = ConfigurationScope.INSTANCE.getNode( pluginId );
		Map<String, String> saved = new HashMap<String, String>();
		for ( String key : keys ) {
			// Unset keys are kept as null, so restorePreferences removes them rather than writing
			// a value.
			saved.put( key, node.get( key, null ) );
		}
		return saved;
	}

	/**
	 * Puts back the configuration preferences of pluginId that savePreferences recorded.
	 */
	public static void restorePreferences( String pluginId, Map<String, String> saved ) throws BackingStoreException {
		Preferences node = ConfigurationScope.INSTANCE.getNode( pluginId );
		for ( Map.Entry<String, String> entry : saved.entrySet() ) {
			if ( entry.getValue() == null ) {
				node.remove( entry.getKey() );
			} else {
				node.put( entry.getKey(), entry.getValue() );
			}
		}
		// Written to the backing store, so the restored values persist.
		node.flush();
	}
}
