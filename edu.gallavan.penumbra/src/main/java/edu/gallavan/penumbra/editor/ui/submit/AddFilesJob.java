/*
 * Runs as a background job that puts a project's resources, as chosen by Shared, under CVS version
 * control through an AddOperation, reporting on the given monitor.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import edu.gallavan.penumbra.ui.submit.Shared;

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

	private static final String ADD_STR = "Adding your files...";
	
	public AddFilesJob(IProject proj)
	{
		super(AddFilesJob.ADD_STR);
		this.project = proj;
	}
	
	protected IStatus run(IProgressMonitor monitor) {

		try {
			monitor.beginTask(AddFilesJob.ADD_STR, 100);
						
			// Shared decides which of the project's resources are eligible; they are turned into
			// resource mappings for the operation.
			IResource[] resources = new Shared(project).getResources();
			
			// Initialize the CVS workspace subscriber; the result is not used here
			CVSProviderPlugin.getPlugin().getCVSWorkspaceSubscriber();
			
			AddOperation addOp = new AddOperation(null,
					PenumbraMapping.convertResourcesToMappings(resources));
			// Either failure is printed and reported as cancelled rather than as an error; done is
			// called on the monitor whatever happens.
			addOp.run(monitor);
		} catch (InvocationTargetException e) {
				e.printStackTrace();
				return Status.CANCEL_STATUS;
		} catch (InterruptedException e) {
				e.printStackTrace();
				return Status.CANCEL_STATUS;
		} finally {
			monitor.done();
		}

		return Status.OK_STATUS;
		
	}

}
