/*
 * Resource mapping in the plain resource model that covers a list of resources at depth zero, so
 * each resource is included without its members. The static converter builds one mapping per
 * resource. getProjects reports the owning projects without duplicates, in order of first
 * appearance.
 */
package edu.gallavan.penumbra.ui.submit;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ModelProvider;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Mapping that presents its collected resources as a single traversal, in the resource model.
 */
public class PenumbraMapping extends ResourceMapping {

    private ArrayList<IResource> resources = new ArrayList<IResource>();

    /**
     * Builds one single-resource mapping per input element, in input order. An empty array gives
     * an empty result.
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
     * The collected resources themselves are the model object.
     */
    public Object getModelObject() {
        return resources;
    }

    public String getModelProviderId() {
        return ModelProvider.RESOURCE_MODEL_PROVIDER_ID;
    }

    /**
     * The LinkedHashSet drops repeated projects but keeps first-seen order. Resources in projects
     * A, B and A give [A, B].
     */
    public IProject[] getProjects() {
        LinkedHashSet<IProject> projects = new LinkedHashSet<IProject>();
        for (IResource r : resources) {
            projects.add(r.getProject());
        }
        return projects.toArray(new IProject[0]);
    }

    public ResourceTraversal[] getTraversals(ResourceMappingContext aResourceMappingContext, IProgressMonitor aMonitor) throws CoreException {
        // Only the listed resources themselves are covered, none of their members.
        ResourceTraversal t = new ResourceTraversal(resources.toArray(new IResource[0]), IResource.DEPTH_ZERO, IResource.NONE);
        ResourceTraversal[] traversals = new ResourceTraversal[1];
        traversals[0] = t;
        return traversals;
    }
}
