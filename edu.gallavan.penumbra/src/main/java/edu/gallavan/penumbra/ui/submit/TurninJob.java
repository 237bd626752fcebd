package edu.gallavan.penumbra.ui.submit;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class TurninJob extends Job
{
	private List resourcesToExport;
	private boolean compressFiles;
	private String project;
	private String source;
	static final String COMMIT_STR = "Committing...";
	private final boolean DEBUG = true;
	
	
	public TurninJob(List resources, boolean compress, String p, String s)
	{
		super(COMMIT_STR);
		resourcesToExport = resources;
		compressFiles = compress;
		project = p;
		source = s;
	}
	
	/**
	 * Runs the zip step (when compressing) and the turnin command in order. Any caught failure
	 * ends as CANCEL_STATUS, so errors look the same as a cancel.
	 */
	protected IStatus run(IProgressMonitor monitor)
	{			
		try {
			// The task is begun with 100 units, and the finally block always closes it, even after
			// an exception.
			monitor.beginTask(COMMIT_STR, 100);
			if(compressFiles)
				new PenumbraZipExportOperation(resourcesToExport, project + ".zip").run(monitor);
			// The command's output text becomes the message of the OK status.
			return new Status(IStatus.OK, "org.eclipse.core.runtime",  IStatus.OK, new TurninOp(source, project, compressFiles).run(monitor), null);
		} catch (InterruptedException e) {
			if(DEBUG)
				e.printStackTrace();
		} catch (InvocationTargetException e) {
			if(DEBUG)
				e.printStackTrace();
		} catch (CoreException e) {
			if(DEBUG)
				e.printStackTrace();
		} catch (IOException e) {
			if(DEBUG)
				e.printStackTrace();
		} finally {
			monitor.done();
		}
		return Status.CANCEL_STATUS;
	}
}
