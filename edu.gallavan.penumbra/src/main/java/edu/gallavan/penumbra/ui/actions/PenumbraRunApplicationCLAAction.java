package edu.gallavan.penumbra.ui.actions;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * "Penumbra->Run Application with Command-line Arguments" action.
 * Asks for user-supplied command line arguments when running an
 * application.
 */

public class PenumbraRunApplicationCLAAction extends PenumbraRunAction {

  public void run(IAction action) {

    // Prompts for arguments first; a structured selection is launched, otherwise the active
    // editor.
    arguments = getArguments();

    if (getSelection() instanceof IStructuredSelection)
      launch(getSelection(), "run");
    else
      launch(PenumbraPlugin.getWorkbenchPage().getActiveEditor(),"run");
  }

}
