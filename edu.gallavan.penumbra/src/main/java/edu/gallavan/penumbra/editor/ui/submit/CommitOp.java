package edu.gallavan.penumbra.editor.ui.submit;

import java.util.Date;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Command.LocalOption;
import org.eclipse.team.internal.ccvs.core.client.Commit;
import org.eclipse.team.internal.ccvs.ui.operations.CommitOperation;

class CommitOp extends CommitOperation {

	/**
	 * Starts with no local options, so execute supplies the commit message itself.
	 */
	public CommitOp(ResourceMapping[] res) {
		// No menubaraction, no options, just the files...
		super(null, res, new LocalOption[]{}, null);

	}  

	/**
	 * Adds a commit message option, if none is set yet, before running the commit.
	 */
	@Override
	public void execute(IProgressMonitor monitor) throws CVSException,
			InterruptedException {

		
		// A message option is added only when none is present, so an existing message is kept.
		if(!Command.MESSAGE_OPTION.isElementOf(getLocalOptions(true))) {
			final String comment = promptForComment(getTraversalRoots());
		
			// The promptForComment below never returns null. This return is only reached when a
			// subclass overrides it.
			if (comment == null)
				// No comment, no commit
				return;
		
		// Set the commit comment
		addLocalOption(Commit.makeArgumentOption(Command.MESSAGE_OPTION, comment));
		}
		
		super.execute(monitor);
		
	}
	
	// Uses the current date as the commit comment instead of prompting
	protected String promptForComment(IResource[] resourcesToCommit) {
		
		// The comment is the date of the moment the commit runs, so no dialog is shown.
		Date date = new Date();
		return date.toString();

	}
	
}
