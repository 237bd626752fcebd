/*
 * Wraps workspace resources in a resource mapping so that team operations can be handed each
 * resource on its own. convertResourcesToMappings builds one mapping per resource, and
 * getTraversals reports exactly the collected resources. The model-object, provider-id and project
 * queries assert false, so callers may only ask this mapping for traversals.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class PenumbraMapping extends ResourceMapping {

	/**
	 * Resources this mapping covers, in the order added; duplicates are kept.
	 */
	private ArrayList<IResource> resources = new ArrayList<IResource>();

	/**
	 * Keeps input order with one mapping per element, so an empty array gives an empty result.
	 */
	public static PenumbraMapping[] convertResourcesToMappings(IResource[] resources) {
		ArrayList<PenumbraMapping> mappings = new ArrayList<PenumbraMapping>();
		for (IResource r : resources) {
			PenumbraMapping p = new PenumbraMapping();
			p.addResource(r);
			mappings.add(p);
		}
		
		return mappings.toArray(new PenumbraMapping[mappings.size()]);
	}
	
	public void addResource(IResource resource) {
		this.resources.add(resource);
	}
	
	@Override
	public Object getModelObject() {
		// Assert.isTrue(false) always throws, so the null return is never reached.
		Assert.isTrue(false);
		return null;
	}

	@Override
	public String getModelProviderId() {
		Assert.isTrue(false);
		return null;
	}

	@Override
	public IProject[] getProjects() {
		Assert.isTrue(false);
		return null;
	}

	@Override
	public ResourceTraversal[] getTraversals(ResourceMappingContext context, IProgressMonitor monitor) throws CoreException {
		
		// Depth zero covers only the listed resources, not their members.
		ResourceTraversal t = new ResourceTraversal(resources.toArray(new IResource[resources.size()]), IResource.DEPTH_ZERO, IResource.NONE);
		ResourceTraversal[] toReturn = new ResourceTraversal[1];
		toReturn[0] = t;
		return toReturn;
	}

}
