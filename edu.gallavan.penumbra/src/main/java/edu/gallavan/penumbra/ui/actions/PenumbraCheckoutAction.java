/*
 * An action delegate that builds a new PenumbraCheckoutWizard on every run and shows it in a
 * WizardDialog over the active workbench shell. One class serves both menu entries, which differ
 * only in the suffix of their action id.
 */
package edu.gallavan.penumbra.ui.actions;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.ui.wizards.PenumbraCheckoutWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * "Penumbra->Checkout Project" and "Penumbra->Checkout Basic Project": opens the checkout wizard,
 * in basic mode when the action's id ends with "Basic".
 */
public class PenumbraCheckoutAction implements IWorkbenchWindowActionDelegate {

  public void run(IAction action) {
    // For example, an id ending in "Basic" passes true and any other id passes false; the match is
    // case-sensitive.
    PenumbraCheckoutWizard wizard = new PenumbraCheckoutWizard(action.getId().endsWith("Basic"));
    // The wizard always gets an empty selection, so what is selected in the workbench never
    // reaches it.
    wizard.init(PenumbraPlugin.getDefault().getWorkbench(), StructuredSelection.EMPTY);
    // The dialog's return code is not used.
    new WizardDialog(PenumbraPlugin.getActiveWorkbenchShell(), wizard).open();
  }

  /**
   * The selection and window are not needed, so these callbacks do nothing.
   */
  public void selectionChanged(IAction action, ISelection selection) {
  }

  public void dispose() {
  }

  public void init(IWorkbenchWindow window) {
  }
}
