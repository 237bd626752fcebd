/*
 * Launches the current structured selection, or else the active editor, in run mode.
 */
package edu.gallavan.penumbra.ui.actions;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * "Penumbra->Run Application" action.
 */

public class PenumbraRunApplicationAction extends PenumbraRunAction {
  
  public void run(IAction action) {

    // Set to null here, while the CLA variant fills it from a prompt.
    arguments = null;
    
    if (getSelection() instanceof IStructuredSelection)
      launch(getSelection(),"run");
    else
      launch(PenumbraPlugin.getWorkbenchPage().getActiveEditor(),"run");
  }

}
