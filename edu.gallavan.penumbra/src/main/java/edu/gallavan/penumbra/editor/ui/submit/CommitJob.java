/*
 * Runs as a background job that adds the project's eligible resources to CVS and then commits its
 * workspace resources, both through mappings built from Shared, and reports the outcome as a
 * status.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.ui.submit.Shared;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.internal.ccvs.ui.operations.AddOperation;

class CommitJob extends Job {

	private IProject project;
	private final boolean DEBUG = true;
	/**
	 * Used as both the job's name and the monitor's task name.
	 */
	final static String COMMIT_STR = "Committing...";
	
	public CommitJob(IProject proj)
	{
		super(CommitJob.COMMIT_STR);
		this.project = proj;
	}
	
	protected IStatus run(IProgressMonitor monitor) {
		
		try {
			monitor.beginTask(CommitJob.COMMIT_STR, 100);
			
			// Add any new resources before committing
			AddOperation addOp = new AddOperation(null,
					PenumbraMapping.convertResourcesToMappings(new Shared(project).getResources()));
			addOp.run(monitor);
			
			// The commit covers the workspace resources, a list that Shared builds apart from the
			// added resources, through a fresh Shared.
			CommitOp commit = new CommitOp(
					PenumbraMapping.convertResourcesToMappings(new Shared(project).getWorkspaceResources()));
			commit.run(monitor);
			
		} catch (InvocationTargetException e) {
			// Failures from the add and from the commit both return an ERROR status with their cause.
			return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, e.getTargetException().getMessage(), e.getTargetException());
		} catch (InterruptedException e) {
			// An interrupt is reported as cancelled, not as an error; done is called on the
			// monitor on every path.
			return Status.CANCEL_STATUS;
		} finally {
			monitor.done();
		}

		return Status.OK_STATUS;
	
	}

}
