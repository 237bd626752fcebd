/*
 * Content provider for a tree of remote CVS repository elements. hasChildren decides by element
 * type before falling back to the workbench default. getChildren removes any child named CVSROOT.
 * When a working set is set, children of CVSModelElement adapters come straight from the adapter,
 * without that filter.
 */
package edu.gallavan.penumbra.ui.submit;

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

/**
 * Content provider for remote CVS resources that hides the CVSROOT folder.
 */
public class PenumbraRemoteContentProvider extends
		WorkbenchContentProvider {
	/**
	 * When non-null, getChildren asks a CVSModelElement adapter for the children instead of
	 * filtering the default ones.
	 */
	IWorkingSet workingSet;

	/**
	 * The checks run in order: remote resources answer by isContainer, and folders are given false
	 * before that. A CVSResourceElement wrapping a RemoteResource answers by isFolder. The two
	 * categories are tested before the broader CVSModelElement case. Anything unmatched goes to
	 * the superclass.
	 */
	public boolean hasChildren(Object element) {
	    if (element == null) return false;
	    if (element instanceof ICVSRemoteResource) {
	        // Handle IRemoteResource
			if (element instanceof ICVSRemoteFolder) return false;
		    return ((ICVSRemoteResource)element).isContainer();
	    }
		if (element instanceof CVSResourceElement) {
		    ICVSResource r = ((CVSResourceElement)element).getCVSResource();
		    if ( r instanceof RemoteResource) return r.isFolder();
		}
		else if (element instanceof VersionCategory) return false;
		else if (element instanceof BranchCategory) return false;
	    else if (element instanceof CVSModelElement) return true;
	    else if (element instanceof CVSTagElement) return true;
		else if (element instanceof RemoteModule) return true;
		return super.hasChildren(element);
	}
	
	public Object[] getChildren(Object parentElement) {
		if (workingSet != null) {
			IWorkbenchAdapter adapter = getAdapter(parentElement);
			if (adapter instanceof CVSModelElement) {
				return ((CVSModelElement)adapter).getChildren(parentElement);
			}
		}
		// Each child is cast to ICVSRemoteResource, so this path assumes the default children are
		// remote resources. Children [CVSROOT, app, lib] leave position at 2, and copyOf trims the
		// result to [app, lib].
		Object[] children = super.getChildren(parentElement);
		Object[] childrenFiltered = new Object[children.length];
		int position = 0;
		for (int i = 0; i < children.length; ++i) {
			if(!((ICVSRemoteResource)children[i]).getName().equals("CVSROOT"))
				childrenFiltered[position++] = children[i];
		}
		return Arrays.copyOf(childrenFiltered, position);
	}

	public void setWorkingSet(IWorkingSet workingSet) {
		this.workingSet = workingSet;
	}

	public IWorkingSet getWorkingSet() {
		return workingSet;
	}
}
