/*
 * Builds a bordered, single-selection tree viewer in the parent, fed by the given tree content and
 * label providers. Its selection is tracked through an anonymous PenumbraCheckboxTreeAdapter whose
 * selectionChanged override replaces the stored list, which getSelectedResources returns later.
 */
package edu.gallavan.penumbra.ui.submit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A tree of the elements below rootObject from which the user selects the resources to work on.
 * The list providers are kept for the caller's signature; this group shows the tree alone.
 */
public class PenumbraResourceTreeGroup {
	private TreeViewer treeViewer;
	/**
	 * Starts empty, so callers see no selection until the user picks an element; after that, each
	 * change replaces the list instead of adding to it.
	 */
	private List selectedResources = new ArrayList();

	public PenumbraResourceTreeGroup(Composite parent, Object rootObject,
			ITreeContentProvider treeContentProvider, ILabelProvider treeLabelProvider,
			IStructuredContentProvider listContentProvider, ILabelProvider listLabelProvider,
			int style, boolean useHeightHint) {
		// SWT.SINGLE is added to the caller's style, so at most one element is selected and the
		// list holds zero or one entries.
		treeViewer = new TreeViewer(parent, style | SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		// With the hint, the tree asks for 150 pixels of height instead of sizing itself to its
		// content.
		if (useHeightHint)
			data.heightHint = 150;
		treeViewer.getControl().setLayoutData(data);
		treeViewer.setContentProvider(treeContentProvider);
		treeViewer.setLabelProvider(treeLabelProvider);
		treeViewer.addSelectionChangedListener(new PenumbraCheckboxTreeAdapter() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A cleared selection gives an empty list.
				selectedResources = ((IStructuredSelection) event.getSelection()).toList();
			}
		});
		// setInput needs a content provider, so it comes after setContentProvider.
		treeViewer.setInput(rootObject);
	}

	public List getSelectedResources() {
		return selectedResources;
	}
}
