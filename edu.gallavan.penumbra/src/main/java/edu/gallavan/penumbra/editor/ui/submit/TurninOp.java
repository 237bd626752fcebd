package edu.gallavan.penumbra.editor.ui.submit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Runs the externally configured turnin command and returns its standard output as text.
 */
class TurninOp {
	private String project;
	private String source;
	private boolean compressFiles;
	
	public TurninOp(String source, String project, boolean compress) {
		this.source = source;
		this.project = project;
		this.compressFiles = compress;
	}
	
	public String run(IProgressMonitor monitor) throws CoreException, InterruptedException, IOException {
		 
		// Command, class ID and project option come from workbench preferences. An unset key
		// yields an empty string.
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		// turnin command, class, project option, project and the file or folder to turn in
		String[] cmd = {
				store.getString("turninCommand"), 
				store.getString("classID"),
				store.getString("projectOption"),
				project,
				(compressFiles ? project + ".zip" :  "workspace/" + source)};
		
		// Argument order is command, class ID, project option, project name, then either the zip
		// or "workspace/<source>". The error output is merged into the output, which is read
		// while the command runs, so a full pipe never blocks it.
		Process pr = DebugPlugin.exec(cmd,null, null, true);
		if (pr == null) return "Submission failed, please try again";
		InputStream is = pr.getInputStream();
		
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line;
	
		// Each output line is appended, followed by a newline.
		String messageStr = "";
		try {
			while ((line=br.readLine()) != null)  {
				messageStr = messageStr + line + "\n";
			}
		} finally {
			is.close();
		}
		pr.waitFor();
		return messageStr;
	}
	
}
