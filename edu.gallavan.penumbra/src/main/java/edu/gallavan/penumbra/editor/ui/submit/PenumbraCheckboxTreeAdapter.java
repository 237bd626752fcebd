package edu.gallavan.penumbra.editor.ui.submit;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Implements the <code>ISelectionChangedListener</code> interface with an empty
 * <code>selectionChanged()</code> method, so subclasses override only what they need.
 */
public abstract class PenumbraCheckboxTreeAdapter implements ISelectionChangedListener {
	/**
	 * The empty body lets subclasses that ignore selection changes skip overriding this method.
	 */
	public void selectionChanged(SelectionChangedEvent event){
	}
}
