/*
 * finish takes the project of the first selected resource and gathers its CVS-shared resources
 * through Shared. It works out one dirty flag from four sources: unmanaged resources, files
 * scheduled for add, locally modified files, and checkFiles. It then reads the first log entry of
 * each remaining file inside run to build path and date rows, and shows the flag and the rows in
 * PenumbraVerificationDialog. Any CVS or run failure ends in one error message and a false return.
 */
package edu.gallavan.penumbra.ui.submit;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.internal.ccvs.core.ICVSFile;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFile;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;

/**
 * Wizard page that tells whether the checked project's files are all submitted: every file is on
 * the server, unchanged, at its newest revision. It lists each file with the date of its last
 * submission.
 */
public class PenumbraVerificationPage extends PenumbraExportPage {

	public PenumbraVerificationPage() {
		super("PenumbraVerificationPage", null);
		setTitle("Confirm Project Submission");
		setDescription("Please select the project whose submission you would like to confirm.");
	}

	public boolean finish() {
		List selected = getSelectedResources();
		if (selected.size() == 0) {
			MessageDialog.openError(getShell(), "No Project Selected",
					"You need to select the project you would like to confirm!");
			return false;
		}
		// Only the first selected element counts, and its project is the one checked, whichever
		// element inside it was picked.
		project = ((IResource) selected.get(0)).getProject();
		// When isShared is false, finish returns false without building any rows.
		if (!isShared())
			return false;

		Shared shared = new Shared(project);
		// Files not yet added are changes that have not been submitted.
		boolean isDirty = shared.getResources().length > 0;
		final List files = new ArrayList();
		// Index 0 is the project itself, which the file check below skips along with every folder.
		IResource[] resources = shared.getWorkspaceResources();
		try {
			for (int i = 0; i < resources.length; i++) {
				if (resources[i].getType() != IResource.FILE)
					continue;
				ICVSFile cvsFile = CVSWorkspaceRoot.getCVSFileFor((IFile) resources[i]);
				// Files that CVS does not manage were already counted through getResources above.
				if (!cvsFile.isManaged())
					continue;
				// A file only scheduled for add has no submission yet: it is a change not submitted
				// and gets no row.
				if (cvsFile.getSyncInfo().isAdded()) {
					isDirty = true;
					continue;
				}
				files.add(resources[i]);
				// isDirty only ever goes from false to true, because |= keeps any earlier finding.
				isDirty |= cvsFile.isModified(null);
			}
			final IResource[] managed = (IResource[]) files.toArray(new IResource[files.size()]);
			// A false result from checkFiles marks the project dirty.
			isDirty |= !checkFiles(managed);

			final String[][] rows = new String[managed.length][];
			// The lambda rethrows TeamException as InvocationTargetException, which the outer
			// catch then handles like any other failure.
			run(monitor -> {
				try {
					for (int i = 0; i < managed.length; i++) {
						ICVSRemoteFile remoteFile = (ICVSRemoteFile) CVSWorkspaceRoot.getRemoteResourceFor(managed[i]);
						// Rows keep the order of managed; the second column is the date of the
						// first log entry, in the default locale's date and time format.
						rows[i] = new String[] {
								managed[i].getProjectRelativePath().toString(),
								DateFormat.getDateTimeInstance().format(remoteFile.getLogEntries(monitor)[0].getDate()) };
					}
				} catch (TeamException e) {
					throw new InvocationTargetException(e);
				}
			}, true, PROGRESS_DIALOG);
			// Reached only after every row has been filled.
			PenumbraVerificationDialog.openInformation(getShell(), "Confirm Project Submission", isDirty, rows);
			return true;
		} catch (TeamException | InvocationTargetException | InterruptedException e) {
			MessageDialog.openError(getShell(), "Confirmation Error",
					"The submission of your project could not be checked. Please try again.");
			return false;
		}
	}
}
