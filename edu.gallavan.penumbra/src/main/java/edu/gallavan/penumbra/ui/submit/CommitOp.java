package edu.gallavan.penumbra.ui.submit;

import java.util.Date;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.client.Command;
import org.eclipse.team.internal.ccvs.core.client.Commit;
import org.eclipse.team.internal.ccvs.ui.operations.CommitOperation;

/**
 * Implements the logic for committing one or more resources to the repository.
 * It is implemented using the <code>Commit</code> command.
 * @see org.eclipse.team.internal.ccvs.core.client.Commit
 */
class CommitOp extends CommitOperation {
	
	/**
	 * Creates a new commit operation. The commit operation will commit each of the given resources.
	 * 
	 * @param resources  resources to be committed
	 */
	public CommitOp(ResourceMapping[] resources) {
		// The served constructor adds a message option from the comment even when it is null, so
		// the options are cleared and execute supplies the date as the message itself.
		super(null, resources, new Command.LocalOption[0], null);
		setLocalOptions(new Command.LocalOption[0]);
	}
	
	/*
	 * @see org.eclipse.team.internal.ccvs.ui.operations.CommitOperation#execute(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void execute(IProgressMonitor monitor) throws CVSException, InterruptedException {
		// Prompt for a comment if the message option wasn't set
		if (!Command.MESSAGE_OPTION.isElementOf(getLocalOptions(true))) {
			// A null comment ends execute without committing. The override below never returns
			// null. The traversal roots are read from the scope, so it is built first.
			buildScope(monitor);
			String comment = promptForComment(getTraversalRoots());
			if (comment == null) return;
			addLocalOption(Commit.makeArgumentOption(Command.MESSAGE_OPTION, comment));
		}
		super.execute(monitor);
	}
	
	/**
	 * Prompt for the commit comment. Override this so that it does not prompt
	 * the user. Instead, the date is added for the comment.
	 */
	protected String promptForComment(IResource[] resourcesToCommit) {
		return (new Date()).toString();
	}

	/**
	 * Commits just the given resources: no model widens the selection, so nothing is asked.
	 */
	public boolean consultModelsForMappings() {
		return false;
	}
	
}
