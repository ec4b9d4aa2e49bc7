// Stand-in for the maker's com.elvilix.core.ui.editors.OMDirectoryFieldEditor: a JFace
// DirectoryFieldEditor whose label is an OMLabel, so it can show an error state, and whose
// "Browse..." button is public.
package com.elvilix.core.ui.editors;

import com.elvilix.core.ui.controls.OMLabel;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class OMDirectoryFieldEditor extends DirectoryFieldEditor {

	private OMLabel omLabel;

	public OMDirectoryFieldEditor( String name, String labelText, Composite parent ) {
		super( name, labelText, parent );
	}

	/**
	 * The int is taken as the validate strategy of StringFieldEditor (it is always 1,
	 * VALIDATE_ON_FOCUS_LOST, the strategy the 3-argument constructor uses too). The steps are those
	 * of the DirectoryFieldEditor constructor, because the strategy must be set before the text
	 * field is made.
	 */
	public OMDirectoryFieldEditor( String name, String labelText, int validateStrategy, Composite parent ) {
		init( name, labelText );
		setErrorMessage( JFaceResources.getString( "DirectoryFieldEditor.errorMessage" ) );
		setChangeButtonText( JFaceResources.getString( "openBrowse" ) );
		setValidateStrategy( validateStrategy );
		createControl( parent );
	}

	public Button getChangeControl( Composite parent ) {
		return super.getChangeControl( parent );
	}

	/**
	 * The label cell of the editor: an OMLabel, made in place of the plain label when the editor
	 * fills its grid row.
	 */
	public OMLabel getOMLabelControl( Composite parent ) {
		if ( omLabel == null ) {
			omLabel = new OMLabel( parent, SWT.LEFT, false );
			omLabel.setText( getLabelText() );
		}
		return omLabel;
	}

	/**
	 * The label the field editor works on (enabling) is the SWT Label inside the OMLabel, its only
	 * child.
	 */
	public Label getLabelControl( Composite parent ) {
		return (Label) getOMLabelControl( parent ).getChildren()[0];
	}
}
