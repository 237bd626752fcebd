package edu.gallavan.penumbra.ui.actions;

import edu.gallavan.penumbra.editor.ui.PenumbraPackageExplorer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.PlatformUI;

/**
 * Action used to toggle between flat and hierarchical layout in the
 * package explorer.
 */
public class LayoutAction extends Action implements IAction {
	private boolean fIsFlatLayout;
	private PenumbraPackageExplorer fPackageExplorer;

	/**
	 * Constructs a new action.
	 */
	public LayoutAction(PenumbraPackageExplorer packageExplorer, boolean flat) {
		fIsFlatLayout= flat;
		fPackageExplorer= packageExplorer;
		// The help context follows the layout this action selects.
		if (fIsFlatLayout)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.jdt.ui.layout_flat_action"); //$NON-NLS-1$
		else
			PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "org.eclipse.jdt.ui.layout_hierarchical_action"); //$NON-NLS-1$
	}
	
	/**
	 * Switches only when the explorer's layout differs from this action's, so choosing the layout
	 * already shown leaves the explorer unchanged.
	 */
	public void run() {
		if (fPackageExplorer.isFlatLayout() != fIsFlatLayout)
			fPackageExplorer.toggleLayout();
	}
}
