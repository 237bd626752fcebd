/*
 * Runs a submission in the background: when compression is on it first zips the given resources
 * into the project name plus ".zip", then runs the turnin command through TurninOp. The command's
 * output text becomes the message of an OK status. Each failure becomes an ERROR status whose
 * message starts with the retry prompt. An interruption ends as the cancel status, and the monitor
 * is closed in every case.
 */
package edu.gallavan.penumbra.ui.submit;

import edu.gallavan.penumbra.PenumbraPlugin;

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
	static final String FAILED_STR = "Submission failed, please try again: ";
	/**
	 * Because this is true, an interruption prints its stack trace.
	 */
	private final boolean DEBUG = true;
	
	
	public TurninJob(List resources, boolean compress, String project, String source)
	{
		super(COMMIT_STR);
		resourcesToExport = resources;
		compressFiles = compress;
		this.project = project;
		this.source = source;
	}
	
	/**
	 * Runs the zip step (when compressing) and the turnin command in order. A failure of either
	 * ends as an ERROR status whose message tells it; an interruption ends as CANCEL_STATUS.
	 */
	protected IStatus run(IProgressMonitor monitor)
	{			
		try {
			// The zip step and the command both report against these 100 units of work.
			monitor.beginTask(COMMIT_STR, 100);
			if(compressFiles)
				new PenumbraZipExportOperation(resourcesToExport, project + ".zip").run(monitor);
			// The status message is the full output text that TurninOp returns.
			return new Status(IStatus.OK, "org.eclipse.core.runtime",  IStatus.OK, new TurninOp(source, project, compressFiles).run(monitor), null);
		} catch (InterruptedException e) {
			if(DEBUG)
				e.printStackTrace();
		} catch (InvocationTargetException e) {
			// The wrapped exception carries the real cause, so its message is the one shown.
			return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, FAILED_STR + e.getTargetException().getMessage(), e.getTargetException());
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, FAILED_STR + e.getMessage(), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, FAILED_STR + e.getMessage(), e);
		} finally {
			monitor.done();
		}
		// Reached only after an InterruptedException, since every other path returns inside the
		// try.
		return Status.CANCEL_STATUS;
	}
}
