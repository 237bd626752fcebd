package edu.gallavan.penumbra.ui.submit;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Mapping that presents its collected resources as a single traversal. Model-related queries are
 * not supported.
 */
public class PenumbraMapping extends ResourceMapping {

    private ArrayList<IResource> resources = new ArrayList<IResource>();

    /**
     * Builds one mapping per resource, in input order. An empty array gives an empty result.
     */
    public static PenumbraMapping[] convertResourcesToMappings(IResource[] aResources) {
        ArrayList<PenumbraMapping> mappings = new ArrayList<PenumbraMapping>();
        for(IResource r : aResources) {
            PenumbraMapping p = new PenumbraMapping();
            p.addResource(r);
            mappings.add(p);
        }

        return mappings.toArray(new PenumbraMapping[0]);
    }

    public void addResource(IResource aResource) {
        resources.add(aResource);
    }

    /**
     * Assert.isTrue(false) always throws, so the null return is never reached and callers must not
     * invoke this.
     */
    public Object getModelObject() {
        Assert.isTrue(false);
        return null;
    }

    public String getModelProviderId() {
        Assert.isTrue(false);
        return null;
    }

    public IProject[] getProjects() {
        Assert.isTrue(false);
        return null;
    }

    public ResourceTraversal[] getTraversals(ResourceMappingContext aResourceMappingContext, IProgressMonitor aMonitor) throws CoreException {
        // Depth 0 is IResource.DEPTH_ZERO, so only the listed resources themselves are covered and
        // none of their members. The flags are also 0.
        ResourceTraversal t = new ResourceTraversal(resources.toArray(new IResource[0]), 0, 0);
        ResourceTraversal[] traversals = new ResourceTraversal[1];
        traversals[0] = t;
        return traversals;
    }
}
