package edu.gallavan.penumbra.ui.submit;

import edu.gallavan.penumbra.PenumbraPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.team.internal.ccvs.ui.operations.AddOperation;

/**
 * Adds new local files first, then commits the workspace resources.
 */
class CommitJob extends Job {
	private IProject project;
	private final boolean DEBUG = true;
	static final String COMMIT_STR = "Committing..."; //$NON-NLS-1$

	public CommitJob(IProject proj) {
		super(COMMIT_STR);
		this.project = proj;
	}

	/**
	 * A failure in either step returns an ERROR status carrying its cause; an interruption returns
	 * CANCEL_STATUS. If the add fails, the commit is never attempted.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(COMMIT_STR, 100);

			try {
				// Add locally added files
				Shared sh = new Shared(this.project);
				AddOperation add = new AddOperation(null, PenumbraMapping.convertResourcesToMappings(sh.getResources())) {
					// Adds just the given resources: no model widens the selection, so nothing is asked.
					public boolean consultModelsForMappings() {
						return false;
					}
				};
				add.run(monitor);

				// Commit modified files
				sh = new Shared(this.project);
				// The add uses getResources, but the commit uses getWorkspaceResources from a
				// Shared built after the add.
				CommitOp commit = new CommitOp(PenumbraMapping.convertResourcesToMappings(sh.getWorkspaceResources()));
				commit.run(monitor);

				return Status.OK_STATUS;

			} catch (InvocationTargetException e) {
				return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, e.getTargetException().getMessage(), e.getTargetException());
			} catch (InterruptedException e) {
				return Status.CANCEL_STATUS;
			}
		} finally {
			monitor.done();
		}
	}
}
