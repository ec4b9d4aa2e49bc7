package com.elvilix.machineconfig.ui;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * Test helper: answers dialogs as a user would, and records (and vetoes) attempts to close the
 * workbench.
 */
public class Ui {

	/** Set when the code under test asked the workbench to close. */
	public static boolean closeRequested;

	private static IWorkbenchListener veto;

	/**
	 * Vetoes closing the test workbench, until allowClose(), and records the request instead.
	 */
	public static void vetoClose() {
		closeRequested = false;
		if ( veto == null ) {
			veto = new IWorkbenchListener() {
				public boolean preShutdown( IWorkbench workbench, boolean forced ) {
					closeRequested = true;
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
		Display display = Display.getDefault();
		display.timerExec( 100, new Runnable() {
			public void run() {
				for ( Shell shell : display.getShells() ) {
					if ( shell.isVisible() && title.equals( shell.getText() ) ) {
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
		Button button = find( parent, Button.class, b -> text.equals( b.getText() ) );
		if ( ( button.getStyle() & ( SWT.RADIO | SWT.CHECK ) ) != 0 ) {
			button.setSelection( !button.getSelection() || ( button.getStyle() & SWT.RADIO ) != 0 );
		}
		button.notifyListeners( SWT.Selection, null );
	}

	/**
	 * Runs the pending UI events.
	 */
	public static void flush() {
		Display display = Display.getDefault();
		while ( display.readAndDispatch() ) {
		}
	}
}
