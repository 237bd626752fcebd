/*
 * Runs a CVS add, as an Eclipse job, of the resources that Shared lists for one project; the add
 * does not consult models, so only those resources are added. run returns OK after the add, and
 * returns CANCEL_STATUS after printing the stack trace of an InvocationTargetException or
 * InterruptedException.
 */
package edu.gallavan.penumbra.ui.submit;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.ui.operations.AddOperation;

public class AddFilesJob extends Job {
	IProject project;
	private final boolean DEBUG = true;
	private final static String ADD_STR = "Adding your files..."; //$NON-NLS-1$

	public AddFilesJob (IProject proj) {
		super(ADD_STR);
		this.project = proj;
	}

	/**
	 * The monitor is closed in the finally block on every path, including the failure return.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(ADD_STR, 100);

			try {
				Shared sh = new Shared(this.project);
				IResource[] res = sh.getResources();
				
				CVSProviderPlugin.getPlugin().getCVSWorkspaceSubscriber();
				AddOperation add = new AddOperation(null, PenumbraMapping.convertResourcesToMappings(res)) {
					// Adds just the given resources: no model widens the selection, so nothing is asked.
					public boolean consultModelsForMappings() {
						return false;
					}
				};
				add.run(monitor);
				
				return Status.OK_STATUS;
				
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			monitor.done();
		}
		// Reached only after one of the caught exceptions.
		return Status.CANCEL_STATUS; 
	}
}
