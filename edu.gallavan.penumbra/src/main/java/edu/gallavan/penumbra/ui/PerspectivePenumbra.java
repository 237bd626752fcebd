package edu.gallavan.penumbra.ui;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The Penumbra perspective: the Penumbra package explorer and type hierarchy beside the editor.
 */
public class PerspectivePenumbra implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		// The perspective listener binds the Penumbra action sets when this perspective activates.
		PenumbraPlugin.getDefault().resetActionSets();
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.25f, layout.getEditorArea());
		left.addView("edu.gallavan.penumbra.editor.ui.PenumbraPackageExplorer");
		left.addView("edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyView");
	}
}
