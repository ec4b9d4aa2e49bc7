// Stand-in for the maker's com.elvilix.core.ui.controls.OMLabel: a label that can show an error
// state (red text with the error as tooltip). It is a Composite holding one SWT Label, so it takes
// one grid cell.
package com.elvilix.core.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class OMLabel extends Composite {

	private final Label label;

	/**
	 * The style goes to the label. The flag is false wherever it is used and its meaning is not
	 * known, so it has no effect here.
	 */
	public OMLabel( Composite parent, int style, boolean flag ) {
		super( parent, SWT.NONE );
		setLayout( new FillLayout() );
		label = new Label( this, style );
		label.setFont( parent.getFont() );
	}

	public void setText( String text ) {
		label.setText( text );
	}

	/**
	 * The tooltip is shown on the label, which covers this composite.
	 */
	public void setToolTipText( String text ) {
		super.setToolTipText( text );
		label.setToolTipText( text );
	}

	/**
	 * Shows the label in red with the error as its tooltip.
	 */
	public void showError( String errorTooltip ) {
		label.setForeground( getDisplay().getSystemColor( SWT.COLOR_RED ) );
		setToolTipText( errorTooltip );
	}

	/**
	 * Shows the label in its normal colour with the normal tooltip.
	 */
	public void clearError( String normalTooltip ) {
		label.setForeground( null );
		setToolTipText( normalTooltip );
	}
}
