/*
 * Supplies a tree of remote CVS repository elements, limiting which nodes can expand and hiding
 * the CVSROOT folder. hasChildren decides expandability by element type before falling back to the
 * workbench default. getChildren delegates to a CVS model element adapter when a working set has
 * been set, and otherwise takes the default children and filters them. The working set is the only
 * shared state, and it only gates that delegation.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import java.util.Arrays;

import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.resources.RemoteResource;
import org.eclipse.team.internal.ccvs.ui.model.BranchCategory;
import org.eclipse.team.internal.ccvs.ui.model.CVSModelElement;
import org.eclipse.team.internal.ccvs.ui.model.CVSResourceElement;
import org.eclipse.team.internal.ccvs.ui.model.CVSTagElement;
import org.eclipse.team.internal.ccvs.ui.model.RemoteModule;
import org.eclipse.team.internal.ccvs.ui.model.VersionCategory;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchContentProvider;

public class PenumbraRemoteContentProvider extends WorkbenchContentProvider {

	/**
	 * Null until setWorkingSet is called; when non-null, getChildren tries the CVS model adapter
	 * first.
	 */
	IWorkingSet workingSet;

	public boolean hasChildren(Object element) {
		if (element == null)
			return false;
		if (element instanceof ICVSRemoteResource) {
			// Remote folders are not expandable in the UI
			if (element instanceof ICVSRemoteFolder) {
				return false;
			}
			// A remote resource that is not a folder answers by its own container flag.
			return ((ICVSRemoteResource)element).isContainer();
		} else if (element instanceof CVSResourceElement) {
			// A wrapped resource that is not a RemoteResource falls through to the default answer
			// at the end.
			ICVSResource r = ((CVSResourceElement)element).getCVSResource();
			if (r instanceof RemoteResource) {
				return r.isFolder();
			}
		} else if (element instanceof VersionCategory) {
			// Versions are never shown
			return false;
		} else if (element instanceof BranchCategory) {
			// Branches are never shown
			return false;
		} else if (element instanceof CVSModelElement) {
			// These checks come after the category checks, so a category that is also a model
			// element is still refused.
			return true;
		} else if (element instanceof CVSTagElement) {
			return true;
		} else if (element instanceof RemoteModule) {
			return true;
		}
		return super.hasChildren(element);
	}

	public Object[] getChildren(Object parentElement) {
		if (workingSet != null) {
			// Let the CVS model element supply the children
			IWorkbenchAdapter adapter = getAdapter(parentElement);
			if (adapter instanceof CVSModelElement) {
				return ((CVSModelElement)adapter).getChildren(parentElement);
			}
		}
		// Reached when there is no working set or the adapter is not a model element.
		Object[] children = super.getChildren(parentElement);
		// Hide the CVSROOT folder, if it is there
		Object [] childrenFiltered = new Object[children.length];
		int position = 0;
		for (int i = 0; i < children.length; i++) {
			// Each default child must be an ICVSRemoteResource or the cast fails; names are
			// compared exactly, so "cvsroot" stays visible.
			if (!((ICVSRemoteResource)children[i]).getName().equals("CVSROOT")) {
				childrenFiltered[position++] = children[i];
			}
		}
		// Trims to the kept count, e.g. five children with one CVSROOT give position 4 and an
		// array of length 4.
		return Arrays.copyOf(childrenFiltered, position);
	}

	public void setWorkingSet(IWorkingSet workingSet) {
		this.workingSet = workingSet;
	}

	public IWorkingSet getWorkingSet() {
		return workingSet;
	}

}
