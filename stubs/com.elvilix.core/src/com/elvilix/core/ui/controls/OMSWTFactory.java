// Stand-in for the maker's com.elvilix.core.ui.controls.OMSWTFactory: creates plain SWT widgets
// with the style given and the font of their parent.
package com.elvilix.core.ui.controls;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class OMSWTFactory {

	private OMSWTFactory() {
	}

	public static Button OMButton( Composite parent, int style ) {
		Button button = new Button( parent, style );
		button.setFont( parent.getFont() );
		return button;
	}

	public static Label OMLabel( Composite parent, int style ) {
		Label label = new Label( parent, style );
		label.setFont( parent.getFont() );
		return label;
	}

	public static Text OMText( Composite parent, int style ) {
		Text text = new Text( parent, style );
		text.setFont( parent.getFont() );
		return text;
	}
}
