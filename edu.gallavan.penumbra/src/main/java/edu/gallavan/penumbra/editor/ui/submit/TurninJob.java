package edu.gallavan.penumbra.editor.ui.submit;

import edu.gallavan.penumbra.ui.submit.PenumbraZipExportOperation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job that optionally zips the resources to "<project>.zip" and then runs the turnin
 * command. The command's output becomes the status message.
 */
class TurninJob extends Job {
	private List resourcesToExport;
	private boolean compressFiles;
	private String project;
	private String source;
	private final boolean DEBUG = true;
	static final String COMMIT_STR = "Committing...";
	
	public TurninJob(List resources, boolean compress, String p, String s) {
		super(COMMIT_STR);
		this.resourcesToExport = resources;
		this.compressFiles = compress;
		this.project = p;
		this.source = s;
	}
		
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(COMMIT_STR, 100);
			
			try {
				if (compressFiles) {
					new PenumbraZipExportOperation(resourcesToExport, project + ".zip").run(monitor);
				}
				return new Status(IStatus.OK, "org.eclipse.core.runtime", IStatus.OK, 
								new TurninOp(source, project, compressFiles).run(monitor), null);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Every caught failure is printed and reported as cancel, so this job never returns an
			// error status.
			return Status.CANCEL_STATUS;
		} finally {
			// Runs on every path, so the monitor is always ended.
			monitor.done();
		}
	}
}
