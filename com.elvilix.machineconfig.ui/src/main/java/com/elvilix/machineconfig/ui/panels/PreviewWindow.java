/*
 * Shows text in a modal, read-only JFace window with an OK button that closes it. The constructor
 * makes open() block until the window closes; configureShell titles the shell, and createContents
 * builds a wrapping, scrolling text viewer, a fixed spacer and the button. Because open() blocks,
 * a caller has to set the text after create() has built the contents and before open(), since
 * setText writes to a viewer that exists only once createContents has run.
 */
package com.elvilix.machineconfig.ui.panels;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PreviewWindow extends Window
{

    static String RESOURCE = "text.Panel.BuildConfig.Preview";

    /**
     * Assigned only in createContents and null before that, which is why setText needs the
     * contents to exist.
     */
    TextViewer scriptText;

    Button okButton;


    public PreviewWindow( Shell parentShell )
    {
        super( parentShell );
        // With blocking on, open() runs the event loop and returns only after the window is
        // closed, here from the OK button.
        setBlockOnOpen( true );
    }


    /**
     * Returns a fixed 400 by 300 point, the same size that createContents gives as hints to the
     * contents.
     */
    public Point getIntialSize()
    {
        return new Point( 400, 300 );
    }


    @Override
    public void configureShell( Shell newShell )
    {
        super.configureShell( newShell );
        newShell.setText( "Preview Window" );
    }


    /**
     * Create contents of the window
     */
    public Control createContents( Composite parent )
    {
        Composite windowContents = new Composite( parent, SWT.NULL );

        // set up the layout for this composite
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.verticalSpacing = 2;
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        windowContents.setLayout( layout );

        // set the layout data for windowContents
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        // JFace's default initial size is the shell's computed size, so these hints set the
        // starting 400 by 300 content area.
        layoutData.widthHint = 400;
        layoutData.heightHint = 300;
        windowContents.setLayoutData( layoutData );

        scriptText = new TextViewer( windowContents, SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL );
        GridData textLayoutData = new GridData();
        textLayoutData.grabExcessHorizontalSpace = true;
        textLayoutData.grabExcessVerticalSpace = true;
        textLayoutData.horizontalAlignment = GridData.FILL;
        textLayoutData.verticalAlignment = GridData.FILL;
        scriptText.setDocument( new Document() );
        // A TextViewer is not itself a Control, so the layout data goes on its underlying text
        // widget.
        scriptText.getTextWidget().setLayoutData( textLayoutData );
        // Read-only: the user can scroll the previewed text but cannot change it.
        scriptText.setEditable( false );

        // add a spacer
        Composite spacer = new Composite( windowContents, SWT.NULL );
        GridData spacerLayoutData = new GridData();
        spacerLayoutData.grabExcessHorizontalSpace = true;
        spacerLayoutData.grabExcessVerticalSpace = false;
        spacerLayoutData.horizontalAlignment = GridData.CENTER;
        spacerLayoutData.verticalAlignment = GridData.CENTER;
        // A 10-pixel-high empty composite separates the text from the button.
        spacerLayoutData.heightHint = 10;
        spacer.setLayoutData( spacerLayoutData );

        // add ok button
        okButton = new Button( windowContents, SWT.PUSH );
        okButton.setText( "OK" );
        GridData buttonLayoutData = new GridData();
        buttonLayoutData.grabExcessHorizontalSpace = false;
        buttonLayoutData.grabExcessVerticalSpace = false;
        // END alignment without grabbing puts the 50-pixel-wide button at the right edge of the
        // single column.
        buttonLayoutData.horizontalAlignment = GridData.END;
        buttonLayoutData.verticalAlignment = GridData.CENTER;
        buttonLayoutData.widthHint = 50;
        okButton.setLayoutData( buttonLayoutData );
        okButton.addSelectionListener( new WindowButtonSelectionListener() );

        return windowContents;
    }


    /**
     * Sets the text of the window. The contents must have been created before invoking.
     */
    public void setText( String text )
    {
        // Replaces all previous text rather than appending to it.
        scriptText.getTextWidget().setText( text );
    }

    /**
     * Closes the preview on a normal selection of OK; default selection does nothing.
     */
    class WindowButtonSelectionListener implements SelectionListener
    {
        public void widgetDefaultSelected( SelectionEvent event )
        {
        }


        public void widgetSelected( SelectionEvent event )
        {
            // close() disposes the shell, which lets the blocked open() return.
            PreviewWindow.this.close();
        }
    }
}
