// Stand-in for the maker's com.elvilix.core.ui.actions.AbstractActionDelegate: an action whose
// work is run(); usable as the class of an org.eclipse.ui.actionSets action and as a JFace Action.
package com.elvilix.core.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class AbstractActionDelegate extends Action implements IWorkbenchWindowActionDelegate {

	public AbstractActionDelegate() {
	}

	/**
	 * For an action shown on a viewer; run() does not use the viewer.
	 */
	public AbstractActionDelegate( StructuredViewer viewer ) {
	}

	/**
	 * The work of the action.
	 */
	public abstract void run();

	/**
	 * Called by the workbench when the menu item is chosen.
	 */
	public void run( IAction action ) {
		run();
	}

	public void init( IWorkbenchWindow window ) {
	}

	public void selectionChanged( IAction action, ISelection selection ) {
	}

	public void dispose() {
	}
}
