/*
 * Both launch methods go through one anonymous JavaApplicationLaunchShortcut whose overridden
 * launch reuses or creates the type's launch configuration, writes arguments into it, saves it and
 * launches it in the given mode. arguments is read at that moment, so it has to be set before
 * launch is called. The window from init is used only as the parent of the argument prompt, and
 * dispose clears it.
 */
package edu.gallavan.penumbra.ui.actions;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaApplicationLaunchShortcut;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Base of the "Penumbra->Run/Debug Application" actions: launches the selected Java class, or the
 * one in the active editor, as a Java application with the program arguments held in arguments.
 */
public abstract class PenumbraRunAction extends PenumbraSelectionAction {

  // Program arguments of the next launch; null launches without arguments.
  protected String arguments;

  /**
   * Set by init and cleared by dispose; while it is null, the prompt uses the active workbench
   * shell instead.
   */
  private IWorkbenchWindow window;

  // JDT's Java application shortcut finds the main type; its launch configuration is given the
  // current arguments before it is launched.
  private final JavaApplicationLaunchShortcut shortcut = new JavaApplicationLaunchShortcut() {
    protected void launch(IType type, String mode) {
      // An existing configuration for the type is reused, so the arguments saved in it are
      // replaced by the current ones on every launch.
      ILaunchConfiguration config = findLaunchConfiguration(type, getConfigurationType());
      if (config == null)
        config = createConfiguration(type);
      // When no configuration can be found or made, nothing is launched.
      if (config == null)
        return;
      try {
        ILaunchConfigurationWorkingCopy copy = config.getWorkingCopy();
        // A null value removes the attribute, so the program then runs with no arguments.
        copy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, arguments);
        // doSave returns the saved configuration, which replaces config so that the launch uses
        // the new arguments.
        config = copy.doSave();
      } catch (CoreException e) {
        // When saving fails, the error is logged and the unchanged configuration is still launched
        // with its old arguments.
        PenumbraPlugin.log(e);
      }
      DebugUITools.launch(config, mode);
    }
  };

  /**
   * Asks the user for the command-line arguments; null when the prompt is cancelled.
   */
  protected String getArguments() {
    InputDialog dialog = new InputDialog(window != null ? window.getShell() : PenumbraPlugin.getActiveWorkbenchShell(),
        "Command-line Arguments", "Enter the command-line arguments:", "", null);
    // Cancel gives null; OK gives the text entered, which may be the empty string.
    return dialog.open() == Window.OK ? dialog.getValue() : null;
  }

  public void launch(ISelection selection, String mode) {
    // The shortcut resolves the selection to a type and then calls the overridden launch above.
    shortcut.launch(selection, mode);
  }

  public void launch(IEditorPart editor, String mode) {
    shortcut.launch(editor, mode);
  }

  public void init(IWorkbenchWindow window) {
    this.window = window;
  }

  public void dispose() {
    window = null;
  }
}
