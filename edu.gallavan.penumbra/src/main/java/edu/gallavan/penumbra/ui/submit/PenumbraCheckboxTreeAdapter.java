/*
 * Supplies an empty selectionChanged, so a subclass reacts to selection events only by overriding
 * it.
 */
package edu.gallavan.penumbra.ui.submit;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * All subclasses should override selectionChanged
 */
public abstract class PenumbraCheckboxTreeAdapter implements
		ISelectionChangedListener {

	public void selectionChanged(SelectionChangedEvent event) {
	}
}
