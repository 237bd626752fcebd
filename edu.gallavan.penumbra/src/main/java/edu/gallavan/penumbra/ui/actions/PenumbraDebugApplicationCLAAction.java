package edu.gallavan.penumbra.ui.actions;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * "Penumbra->Debug Application with Command-line Arguments" action.
 * Asks for user-supplied command line arguments when debugging an
 * application.
 */

public class PenumbraDebugApplicationCLAAction extends PenumbraRunAction {

  public void run(IAction action) {
    
    // Prompts for arguments first; a structured selection is launched, otherwise the active
    // editor.
    arguments = getArguments();

    if (getSelection() instanceof IStructuredSelection)
      launch(getSelection(),"debug");
    else
      launch(PenumbraPlugin.getWorkbenchPage().getActiveEditor(),"debug");
  }

}
