package com.elvilix.application.mojo.branding;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Stand-in for the maker's host application: a plain workbench whose window has File > New
 * (wizards), Window > Preferences and the menus that action sets add.
 */
public class Application implements IApplication {

	public Object start( IApplicationContext context ) {
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench( display, new Advisor() );
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if ( PlatformUI.isWorkbenchRunning() ) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec( () -> PlatformUI.getWorkbench().close() );
		}
	}

	static class Advisor extends WorkbenchAdvisor {

		public String getInitialWindowPerspectiveId() {
			return "com.elvilix.application.mojo.branding.perspective";
		}

		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor( IWorkbenchWindowConfigurer configurer ) {
			configurer.setTitle( "Elvilix" );
			return new WorkbenchWindowAdvisor( configurer ) {
				public ActionBarAdvisor createActionBarAdvisor( IActionBarConfigurer bars ) {
					return new MenuAdvisor( bars );
				}
			};
		}
	}

	static class MenuAdvisor extends ActionBarAdvisor {

		MenuAdvisor( IActionBarConfigurer configurer ) {
			super( configurer );
		}

		protected void fillMenuBar( IMenuManager menuBar ) {
			IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
			IAction newWizard = ActionFactory.NEW.create( window );
			IAction quit = ActionFactory.QUIT.create( window );
			IAction preferences = ActionFactory.PREFERENCES.create( window );
			register( newWizard );
			register( quit );
			register( preferences );
			MenuManager file = new MenuManager( "&File", IWorkbenchActionConstants.M_FILE );
			file.add( newWizard );
			file.add( quit );
			MenuManager windowMenu = new MenuManager( "&Window", IWorkbenchActionConstants.M_WINDOW );
			windowMenu.add( preferences );
			menuBar.add( file );
			menuBar.add( new GroupMarker( IWorkbenchActionConstants.MB_ADDITIONS ) );
			menuBar.add( windowMenu );
		}
	}
}
