package edu.gallavan.penumbra.ui.submit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.internal.WorkbenchPlugin;

class TurninOp  {
	
	private String project;
	private String source;
	private boolean compressFiles;
	
	public TurninOp(String source, String project, boolean compress)
	{
		this.source = source;
		this.project = project;
		compressFiles = compress;
	}
	
	public String run(IProgressMonitor monitor) throws CoreException, InterruptedException, IOException
	{
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		
		// The argument order is command, class ID, project option, project, then the target: the
		// zip name when compressing, otherwise "workspace/" + source.
		String[] cmd = {store.getString("turninCommand"), 
				store.getString("classID"), store.getString("projectOption"), project,
				compressFiles ? project + ".zip" : ("workspace/" + source)};
		// The error output is merged into the output, so the command never blocks on a full pipe
		// that nobody reads.
		Process pr = DebugPlugin.exec(cmd, null, null, true);
		
		// A null process gives a fixed retry message instead of an exception.
		if(pr == null)
			return "Submission failed, please try again";
		// The output is read while the process runs, then its exit is awaited. Each line keeps a
		// trailing "\n", and no output gives an empty string.
		InputStream is = pr.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String str, messageStr = "";
		try {
			while ((str = br.readLine()) != null)
			{
				messageStr += str + "\n";
			}
		} finally {
			is.close();
		}
		pr.waitFor();
		return messageStr;
	}
	
}
