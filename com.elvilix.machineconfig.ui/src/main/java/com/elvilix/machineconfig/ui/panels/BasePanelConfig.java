/*
 * Keeps a per-panel list of error messages for an SWT composite, created lazily on first access so
 * a panel that never reports an error holds no list. Messages are added without duplicates,
 * removed or cleared, and joined into one newline-terminated string for display.
 */
package com.elvilix.machineconfig.ui.panels;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class BasePanelConfig extends Composite
{

    /**
     * Stays null until getErrorMessages first runs; hasErrors treats null the same as an empty
     * list.
     */
    private List errorMessages;


    public BasePanelConfig( Composite parent, int style )
    {
        super( parent, style );
        setFont( parent.getFont() );
    }


    public boolean hasErrors()
    {
        if ( errorMessages != null && errorMessages.size() > 0 ) {
            return true;
        }
        else {
            return false;
        }

    }


    public List getErrorMessages()
    {
        if ( errorMessages == null ) {
            errorMessages = new ArrayList();
        }
        return errorMessages;
    }


    public void addError( String errorMsg )
    {
        if ( !getErrorMessages().contains( errorMsg ) ) {
            getErrorMessages().add( errorMsg );
        }
    }


    public void removeError( String errorMsg )
    {
        getErrorMessages().remove( errorMsg );
    }


    public void clearAllErrors()
    {
        getErrorMessages().clear();
    }


    public String getErrorMessagesAsString()
    {
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0; i < getErrorMessages().size(); i++ ) {
            // Each message is followed by a newline, so errors "a" and "b" give "a\nb\n" and a
            // panel without errors gives no text.
            buffer.append( getErrorMessages().get( i ) + "\n" );
        }
        return buffer.toString();
    }

}
