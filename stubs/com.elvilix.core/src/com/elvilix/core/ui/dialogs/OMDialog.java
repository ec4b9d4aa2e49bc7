// Stand-in for the maker's com.elvilix.core.ui.dialogs.OMDialog: a title-area dialog whose rows
// (text fields, password fields, links) are declared before it opens. A field's label is also its
// key for getStringValue, which gives the live text while the dialog is open and the value
// committed by OK afterwards.
package com.elvilix.core.ui.dialogs;

import com.elvilix.core.ui.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OMDialog extends TitleAreaDialog {

	/** A declared row: a link (no value) or a text field, password or not. */
	private static class Row {
		String label;
		int style;
		boolean flag;
		int widthHint;
	}

	private static final int LINK = -1;

	private final String title;

	private final String message;

	private final List<Row> rows = new ArrayList<Row>();

	// Committed values and, while the dialog is open, the text widgets, by field label
	private final Map<String, String> values = new HashMap<String, String>();

	private final Map<String, Text> texts = new HashMap<String, Text>();

	public OMDialog( Shell parent, String title ) {
		this( parent, title, null );
	}

	public OMDialog( Shell parent, String title, String message ) {
		super( parent );
		this.title = title;
		this.message = message;
	}

	/**
	 * Declares a text field. The field whose flag is true takes the initial focus.
	 */
	protected void addTextField( String label, String initialValue, boolean flag, int widthHint ) {
		addRow( label, SWT.BORDER | SWT.SINGLE, flag, widthHint );
		values.put( label, initialValue );
	}

	/**
	 * Declares a text field that hides what is typed.
	 */
	protected void addPasswordField( String label, String initialValue, boolean flag, int widthHint ) {
		addRow( label, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD, flag, widthHint );
		values.put( label, initialValue );
	}

	/**
	 * Declares a row of text in SWT Link markup; a link in it opens in the external browser. The
	 * flag is false wherever it is used and has no effect here.
	 */
	protected void addLink( String text, boolean flag, int widthHint ) {
		addRow( text, LINK, flag, widthHint );
	}

	private void addRow( String label, int style, boolean flag, int widthHint ) {
		Row row = new Row();
		row.label = label;
		row.style = style;
		row.flag = flag;
		row.widthHint = widthHint;
		rows.add( row );
	}

	/**
	 * The text of the field while the dialog is open, else the value last committed.
	 */
	protected String getStringValue( String label ) {
		Text text = texts.get( label );
		if ( text != null && !text.isDisposed() ) {
			return text.getText();
		}
		return values.get( label );
	}

	/**
	 * Copies the texts of the open dialog into the committed values.
	 */
	protected void commitValues() {
		for ( Map.Entry<String, Text> entry : texts.entrySet() ) {
			if ( !entry.getValue().isDisposed() ) {
				values.put( entry.getKey(), entry.getValue().getText() );
			}
		}
	}

	protected void configureShell( Shell shell ) {
		super.configureShell( shell );
		shell.setText( title );
	}

	protected Control createContents( Composite parent ) {
		Control contents = super.createContents( parent );
		setTitle( title );
		if ( message != null ) {
			setMessage( message );
		}
		return contents;
	}

	protected Control createDialogArea( Composite parent ) {
		Composite area = (Composite) super.createDialogArea( parent );
		Composite fields = new Composite( area, SWT.NONE );
		fields.setLayout( new GridLayout( 2, false ) );
		fields.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		for ( Row row : rows ) {
			GridData data = new GridData( GridData.FILL_HORIZONTAL );
			data.widthHint = row.widthHint;
			if ( row.style == LINK ) {
				Link link = new Link( fields, SWT.WRAP );
				link.setText( row.label );
				link.addSelectionListener( new SelectionAdapter() {
					public void widgetSelected( SelectionEvent e ) {
						UIUtils.launchExternalURL( e.text );
					}
				} );
				data.horizontalSpan = 2;
				link.setLayoutData( data );
			} else {
				new Label( fields, SWT.NONE ).setText( row.label );
				Text text = new Text( fields, row.style );
				text.setText( values.get( row.label ) );
				text.setLayoutData( data );
				texts.put( row.label, text );
				if ( row.flag ) {
					text.setFocus();
				}
			}
		}
		return area;
	}

	/**
	 * Commits the values, then closes the dialog.
	 */
	protected void okPressed() {
		commitValues();
		super.okPressed();
	}
}
