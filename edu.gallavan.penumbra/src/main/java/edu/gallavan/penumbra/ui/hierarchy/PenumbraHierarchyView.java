/*
 * After the JDT type hierarchy view builds its trees, this replaces the drop handling of each
 * tree: every drop listener already on the tree's DropTarget is removed, and a
 * PenumbraHierarchyDragAndDropAdapter for this view and that tree is added. The trees are read by
 * reflection from the JDT field fAllViewers, so the replacement depends on that field's name.
 */
package edu.gallavan.penumbra.ui.hierarchy;

import edu.gallavan.penumbra.PenumbraPlugin;

import java.lang.reflect.Field;

import org.eclipse.jdt.internal.ui.typehierarchy.TypeHierarchyViewPart;
import org.eclipse.jdt.internal.ui.typehierarchy.TypeHierarchyViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Composite;

/**
 * The Penumbra type hierarchy: JDT's type hierarchy whose trees take drops through
 * PenumbraHierarchyDragAndDropAdapter, which rewrites the dropped type's extends/implements clause.
 */
public class PenumbraHierarchyView extends TypeHierarchyViewPart {

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		try {
			// The hierarchy trees are private to the JDT view.
			Field viewers = TypeHierarchyViewPart.class.getDeclaredField("fAllViewers");
			viewers.setAccessible(true);
			for (TypeHierarchyViewer viewer : (TypeHierarchyViewer[]) viewers.get(this)) {
				// SWT stores a control's DropTarget in the control's data under
				// DND.DROP_TARGET_KEY.
				DropTarget target = (DropTarget) viewer.getControl().getData(DND.DROP_TARGET_KEY);
				// The old listeners are removed first, so a drop reaches only the Penumbra adapter
				// and not JDT's handling as well.
				for (DropTargetListener listener : target.getDropListeners())
					target.removeDropListener(listener);
				target.addDropListener(new PenumbraHierarchyDragAndDropAdapter(this, viewer));
			}
		} catch (ReflectiveOperationException e) {
			// If the field cannot be found or read, the trees not yet handled keep JDT's own drop
			// handling.
			PenumbraPlugin.log(e);
		}
	}
}
