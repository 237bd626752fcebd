/*
 * The ratios are fractions of the area being split: 0.25 gives the explorer a quarter of the space
 * beside the editor area, and 0.5 then splits the explorer's column in half with the hierarchy
 * view.
 */
package edu.gallavan.penumbra.ui;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The Penumbra perspective: the Penumbra package explorer above the Penumbra type hierarchy,
 * beside the editor.
 */
public class PerspectivePenumbra implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		// The perspective listener binds the Penumbra action sets when this perspective activates.
		PenumbraPlugin.getDefault().resetActionSets();
		// The hierarchy sits below the explorer, so that types can be dragged from one to the other.
		layout.addView("edu.gallavan.penumbra.editor.ui.PenumbraPackageExplorer", IPageLayout.LEFT, 0.25f, layout.getEditorArea());
		// The hierarchy view is placed relative to the explorer's id, so the explorer has to be
		// added first.
		layout.addView("edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyView", IPageLayout.BOTTOM, 0.5f,
				"edu.gallavan.penumbra.editor.ui.PenumbraPackageExplorer");
	}
}
