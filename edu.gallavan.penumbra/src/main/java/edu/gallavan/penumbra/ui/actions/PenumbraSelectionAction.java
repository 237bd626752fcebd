/*
 * Abstract window action base that keeps the latest selection the workbench reports and hands it
 * to subclasses through getSelection.
 */
package edu.gallavan.penumbra.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class PenumbraSelectionAction extends Action implements IWorkbenchWindowActionDelegate
{
  protected ISelection fSelection;

  public PenumbraSelectionAction()
  {
    // Starts as the empty structured selection, so getSelection never returns null before the
    // first selectionChanged call.
    fSelection= StructuredSelection.EMPTY;
  }

  /**
   * @see IActionDelegate
   */
  public void selectionChanged(IAction action, ISelection selection)
  {
    fSelection= selection;
  }

  public ISelection getSelection()
  {
    return fSelection;
  }

}
