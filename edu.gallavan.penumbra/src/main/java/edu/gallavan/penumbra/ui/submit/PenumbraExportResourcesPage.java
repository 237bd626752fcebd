/*
 * An abstract base that only adds two fields for subclasses. Neither field is set here, so project
 * and destinationProject stay null until a subclass assigns them.
 */
package edu.gallavan.penumbra.ui.submit;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.ui.dialogs.WizardExportResourcesPage;

/**
 * The workbench's export page (a checkbox tree of the workspace resources) with the project being
 * submitted and the combo of names to submit it under.
 */
public abstract class PenumbraExportResourcesPage extends WizardExportResourcesPage {
	protected IProject project;
	protected Combo destinationProject;

	protected PenumbraExportResourcesPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
	}
}
