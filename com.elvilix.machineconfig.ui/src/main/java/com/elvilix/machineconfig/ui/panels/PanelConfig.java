/*
 * Adds dirty tracking, per-control validity and disable/re-enable bookkeeping to the error-list
 * panel base, leaving disableAll, retestPanel and init to subclasses. reenableAll replays whatever
 * enabled states have been put into itemsEnabled, but only while isPanelEnabled is false. Validity
 * is a map from control to flag, and the panel counts as valid only when every recorded flag is
 * true.
 */
package com.elvilix.machineconfig.ui.panels;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class PanelConfig extends BasePanelConfig
{

    protected boolean is_dirty = false;

    /**
     * Maps each item to the Boolean enabled state reenableAll gives back to it; null means there
     * is nothing to restore.
     */
    protected HashMap itemsEnabled = null;

    protected boolean isPanelEnabled = true;

    /**
     * Maps each Control to a Boolean validity flag; null means no control has been marked invalid
     * yet.
     */
    protected HashMap itemsValid = null;

    protected PreferencePage prefPage = null;


    public PanelConfig( Composite parent, int style )
    {
        super( parent, style );
        setFont( parent.getFont() );
    }


    public boolean isDirty()
    {
        return is_dirty;
    }


    public void setDirty()
    {
        setDirty( true );
    }


    /**
     * Any dirty change marks the preference page valid; the wizard's panels have no preference page.
     */
    public void setDirty( boolean dirty )
    {
        is_dirty = dirty;
        if ( prefPage != null ) prefPage.setValid( true );
    }


    public abstract void disableAll();


    // Restores each recorded item's enabled state by calling its setEnabled(boolean) reflectively
    public void reenableAll()
    {
        // Returns at once unless the panel is marked disabled, so after one successful pass a
        // second call restores nothing.
        if ( isPanelEnabled == true )
            return;
        if ( itemsEnabled == null )
            return;
        Iterator ieit = itemsEnabled.keySet().iterator();
        while ( ieit.hasNext() ) {
            Object item = ieit.next();
            Class itemClass = item.getClass();
            Boolean enabled = (Boolean) itemsEnabled.get( item );

            try {
                // Looking up setEnabled by reflection lets the map hold items of any class with
                // that method; an item without it is skipped after the exception is printed, and
                // the loop goes on.
                Method setEnabledMethod = itemClass.getMethod( "setEnabled", new Class[] { boolean.class } );
                setEnabledMethod.invoke( item, new Object[] { enabled } );
            }
            catch ( NoSuchMethodException e ) {
                System.out.println( e );
            }
            catch ( IllegalAccessException e ) {
                System.out.println( e );
            }
            catch ( InvocationTargetException e ) {
                System.out.println( e );
            }
        }

        // The flag is set even when some items failed, so a later call will not retry them.
        isPanelEnabled = true;

        isPanelValid();
    }


    public void setInvalid( Control control )
    {
        if ( itemsValid == null )
            itemsValid = new HashMap();
        // The first invalid mark creates the map and starts tracking; false is boxed to a Boolean.
        itemsValid.put( control, false );
    }


    public void setValid( Control control )
    {
        // Without a map no control was ever marked invalid, so a valid mark is dropped rather than
        // recorded.
        if ( itemsValid != null ) {
            itemsValid.put( control, true );
            isPanelValid();
        }
    }


    public boolean isPanelValid()
    {
        if ( itemsValid == null )
            return true;
        // ANDs every flag: one false among any number of true entries makes the panel invalid, and
        // an empty map yields true.
        boolean isValid = true;
        Iterator ivit = itemsValid.values().iterator();
        while ( ivit.hasNext() ) {
            Boolean valid = (Boolean) ivit.next();
            isValid = isValid && valid.booleanValue();
        }
        return isValid;
    }


    public abstract void retestPanel();


    public abstract void init();

}
