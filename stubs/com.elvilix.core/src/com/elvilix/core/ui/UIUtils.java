// Stand-in for the maker's com.elvilix.core.ui.UIUtils: static helpers for the workbench window,
// shell and display, the external browser, and closing editors.
package com.elvilix.core.ui;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class UIUtils {

	private UIUtils() {
	}

	/**
	 * The active workbench window; null when there is none or when not called on the UI thread.
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * The shell of the active workbench window, or null.
	 */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

	/**
	 * The display of the current thread, else the default display.
	 */
	public static Display getDisplay() {
		Display display = Display.getCurrent();
		return display == null ? Display.getDefault() : display;
	}

	/**
	 * Opens the URL with the program the desktop uses for it (the web browser).
	 */
	public static void launchExternalURL( String url ) {
		Program.launch( url );
	}

	/**
	 * Closes the editors of every workbench page, asking to save unsaved ones.
	 */
	public static void closeOMEditors() {
		for ( IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows() ) {
			for ( IWorkbenchPage page : window.getPages() ) {
				page.closeAllEditors( true );
			}
		}
	}
}
