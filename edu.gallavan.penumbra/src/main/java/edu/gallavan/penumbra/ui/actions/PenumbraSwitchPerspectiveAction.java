/*
 * Workbench action delegate that switches the active page to the Penumbra perspective; one shared
 * instance sits in a static field, and the selection, init and dispose callbacks do nothing.
 */
package edu.gallavan.penumbra.ui.actions;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.WorkbenchPage;

public class PenumbraSwitchPerspectiveAction implements IWorkbenchWindowActionDelegate {

  static public PenumbraSwitchPerspectiveAction staticInstance = new PenumbraSwitchPerspectiveAction();
  
  public PenumbraSwitchPerspectiveAction() {
  }

  /**
   * Ignores the action and selection and always switches the current page to the perspective with
   * id edu.gallavan.penumbra.ui.PerspectivePenumbra.
   */
  public void run(IAction action) {
    // Typed as the internal WorkbenchPage class rather than a public page interface.
    WorkbenchPage page = PenumbraPlugin.getWorkbenchPage();
    // Finds the perspective descriptor by id in the perspective registry of the plug-in's
    // workbench.
    IPerspectiveDescriptor desc = PenumbraPlugin.
      getDefault().getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("edu.gallavan.penumbra.ui.PerspectivePenumbra");

    page.setPerspective(desc);
  }
  
  public void selectionChanged(IAction action, ISelection selection) {
  }

  public void dispose() {
  }

  public void init(IWorkbenchWindow window) {
  }

}
