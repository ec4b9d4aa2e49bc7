package com.elvilix.application.mojo.branding;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Stand-in for the maker's product perspective: an empty page with the editor area only.
 */
public class Perspective implements IPerspectiveFactory {

	public void createInitialLayout( IPageLayout layout ) {
	}
}
