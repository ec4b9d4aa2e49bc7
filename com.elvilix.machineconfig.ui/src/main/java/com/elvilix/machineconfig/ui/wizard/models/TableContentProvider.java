/*
 * Feeds a JFace table viewer its rows from a Vector input, returning a fresh array copy of the
 * vector on each call, or an empty array for any other input.
 */
package com.elvilix.machineconfig.ui.wizard.models;

import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TableContentProvider implements IStructuredContentProvider
{
  private static Object[] EMPTY_ARRAY = new Object[0];
  
  protected Viewer tableViewer;
  Vector tableContents;

  public Object[] getElements(Object input)
  {
    if (input != null && input instanceof Vector)
    {
      Vector inputVector = (Vector) input;
      Object[] inputList = new Object[inputVector.size()];
      inputVector.copyInto(inputList);
      return inputList;
    }
    else
      return EMPTY_ARRAY;
  }
  
  public void dispose(){}
  
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
    this.tableViewer = viewer;
    // A non-null input that is not a Vector makes this cast throw ClassCastException, though
    // getElements would simply return no rows for it.
    tableContents = (Vector) newInput;
  }
}
