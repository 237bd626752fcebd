/*
 * Builds the CVS single-project checkout with no workbench part, no target location and false as
 * the last flag.
 */
package edu.gallavan.penumbra.ui.submit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.ui.operations.CheckoutSingleProjectOperation;

/**
 * Checks a remote folder out into the given workspace project, at its default location.
 */
public class CheckoutOp extends CheckoutSingleProjectOperation {

	public CheckoutOp(IProject project, ICVSRemoteFolder remoteFolder) {
		super(null, remoteFolder, project, null, false);
	}

	@Override
	public void execute(IProgressMonitor monitor) throws CVSException, InterruptedException {
		// Only calls the inherited execute; because it is public, callers can run the checkout
		// directly with their own progress monitor.
		super.execute(monitor);
	}
}
