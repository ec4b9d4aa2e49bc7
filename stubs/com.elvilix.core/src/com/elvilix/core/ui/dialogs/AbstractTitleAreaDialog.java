// Stand-in for the maker's com.elvilix.core.ui.dialogs.AbstractTitleAreaDialog: a JFace
// TitleAreaDialog whose title is the description a subclass sets before the contents are made.
package com.elvilix.core.ui.dialogs;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractTitleAreaDialog extends TitleAreaDialog {

	/** Shown as the title of the title area. */
	protected String description;

	public AbstractTitleAreaDialog( Shell parentShell ) {
		super( parentShell );
	}

	protected Control createContents( Composite parent ) {
		Control contents = super.createContents( parent );
		setTitle( description );
		return contents;
	}
}
