/*
 * Background job for the turnin route: with compression on it first zips the given resources into
 * an archive named after the target slot, then runs a TurninOp from the source project to that
 * slot. The page waits for the job and shows its status message as the submission output.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.ui.submit.PenumbraZipExportOperation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class TurninJob extends Job {
	private List resourcesToExport;
	private boolean compressFiles;
	private String project;
	private String source;
	private final boolean DEBUG = true;
	/**
	 * Used both as the job name and as the monitor's task name.
	 */
	static final String COMMIT_STR = "Committing...";
	static final String FAILED_STR = "Submission failed, please try again: ";
	
	public TurninJob(List resources, boolean compress, String project, String source) {
		super(COMMIT_STR);
		this.resourcesToExport = resources;
		this.compressFiles = compress;
		this.project = project;
		this.source = source;
	}
		
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(COMMIT_STR, 100);
			
			try {
				if (compressFiles) {
					// The archive name is the slot name plus ".zip"; for slot "hw2" it is
					// "hw2.zip".
					new PenumbraZipExportOperation(resourcesToExport, project + ".zip").run(monitor);
				}
				// The OK status carries whatever text TurninOp.run returns as its message.
				return new Status(IStatus.OK, "org.eclipse.core.runtime", IStatus.OK, 
								new TurninOp(source, project, compressFiles).run(monitor), null);
			} catch (InvocationTargetException e) {
				// The wrapped cause's message is used, so the user sees the underlying failure
				// rather than the wrapper's.
				return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, FAILED_STR + e.getTargetException().getMessage(), e.getTargetException());
			} catch (CoreException e) {
				return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, FAILED_STR + e.getMessage(), e);
			} catch (IOException e) {
				return new Status(IStatus.ERROR, PenumbraPlugin.PLUGIN_ID, FAILED_STR + e.getMessage(), e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// A failure ends as an ERROR status whose message tells it; an interruption is reported
			// as cancel.
			return Status.CANCEL_STATUS;
		} finally {
			// Runs on every exit, including each early return of a status.
			monitor.done();
		}
	}
}
