/*
 * Walks the project once, in the constructor, and keeps the resources visited in the order
 * visited. getResources filters that list down to resources CVS does not manage,
 * getWorkspaceResources returns all of it, and deleteResources deletes its files. Every later call
 * works on that snapshot, so resources made or removed afterwards are never seen.
 */
package edu.gallavan.penumbra.ui.submit;

import edu.gallavan.penumbra.PenumbraPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;

/**
 * The resources of a project shared with CVS, taken when this object is made: the project first,
 * then its folders and files that CVS does not ignore, each folder before its members.
 */
public class Shared {
	/**
	 * When not empty, index 0 holds the project, which is why getResources and deleteResources
	 * start at 1.
	 */
	private List resources = new ArrayList();

	public Shared(IProject project) {
		try {
			// A project that is not accessible, such as a closed one, cannot be walked, so only
			// the project itself is kept.
			if (project.isAccessible())
				project.accept(resource -> {
					// What CVS ignores, such as the derived output folder, is no part of what is shared.
					if (CVSWorkspaceRoot.getCVSResourceFor(resource).isIgnored())
						return false;
					resources.add(resource);
					return true;
				});
			else
				resources.add(project);
		} catch (CoreException e) {
			// A walk that fails keeps the resources visited before the failure.
			PenumbraPlugin.log(e);
		}
	}

	/**
	 * The folders and files not yet under CVS: the ones to cvs-add.
	 */
	public IResource[] getResources() {
		List added = new ArrayList();
		for (int i = 1; i < resources.size(); i++) {
			IResource resource = (IResource) resources.get(i);
			ICVSResource cvsResource = CVSWorkspaceRoot.getCVSResourceFor(resource);
			try {
				// A resource whose CVS state cannot be read is logged and left out.
				if (!cvsResource.isManaged())
					added.add(resource);
			} catch (CVSException e) {
				PenumbraPlugin.log(e);
			}
		}
		return (IResource[]) added.toArray(new IResource[added.size()]);
	}

	/**
	 * Every resource taken, the project first: the ones to commit.
	 */
	public IResource[] getWorkspaceResources() {
		return (IResource[]) resources.toArray(new IResource[resources.size()]);
	}

	/**
	 * Deletes the project's files, so that committing getWorkspaceResources() removes them from
	 * the repository too.
	 */
	public void deleteResources() {
		for (int i = 1; i < resources.size(); i++) {
			IResource resource = (IResource) resources.get(i);
			// Folders are kept and only files are deleted; exists() skips files already gone since
			// the snapshot was taken.
			if (resource.getType() == IResource.FILE && resource.exists()) {
				try {
					// true forces the delete even when the file is out of sync with the file
					// system.
					resource.delete(true, null);
				} catch (CoreException e) {
					PenumbraPlugin.log(e);
				}
			}
		}
	}
}
