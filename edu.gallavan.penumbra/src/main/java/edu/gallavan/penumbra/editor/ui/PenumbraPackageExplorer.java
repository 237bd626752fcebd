/*
 * Adds a submenu named "Penumbra Layout" to the view menu of JDT's package explorer, holding two
 * LayoutAction entries that are bound to this explorer. toggleLayout flips the layout through the
 * inherited isFlatLayout and setFlatLayout.
 */
package edu.gallavan.penumbra.editor.ui;

import edu.gallavan.penumbra.ui.actions.LayoutAction;

import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;

/**
 * The Penumbra package explorer: JDT's package explorer whose view menu switches between the flat
 * and the hierarchical layout with LayoutAction.
 */
public class PenumbraPackageExplorer extends PackageExplorerPart {

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		IMenuManager layout = new MenuManager("Penumbra Layout");
		// Each entry is an anonymous LayoutAction subclass whose instance initializer sets its
		// menu label; true goes with Flat and false with Hierarchical.
		layout.add(new LayoutAction(this, true) {{ setText("Flat"); }});
		layout.add(new LayoutAction(this, false) {{ setText("Hierarchical"); }});
		getViewSite().getActionBars().getMenuManager().add(layout);
	}

	/**
	 * Switches between the flat and the hierarchical layout.
	 */
	public void toggleLayout() {
		// Reads the current layout and sets the opposite, so two calls in a row bring back the
		// starting layout.
		setFlatLayout(!isFlatLayout());
	}
}
