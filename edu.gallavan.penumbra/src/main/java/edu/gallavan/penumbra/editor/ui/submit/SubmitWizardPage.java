/*
 * Builds a two-column page of label and field rows: a read-only combo of the workspace's projects,
 * an ID field, a masked password field and a multi-line comments field. The getters read the
 * widgets directly, so they can only be called after createControl has run, because before that
 * every widget field is null. The project array is kept beside the combo so that a selection index
 * maps back to its project.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of SubmitWizard: the workspace project to submit, the user's ID and password for the
 * submission server, and comments that go into the submission's SL-README.
 */
public class SubmitWizardPage extends WizardPage {
	/**
	 * Filled in the same order as the combo's items, so a combo index is also an index into this
	 * array.
	 */
	private IProject[] projects;
	private Combo projectCombo;
	private Text idText;
	private Text passwordText;
	private Text commentsText;

	public SubmitWizardPage() {
		super("SubmitWizardPage");
		setTitle("Submit Project");
		setDescription("Choose the project to submit and enter your ID, your password and any comments.");
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns, so each label is followed by its field on the same row.
		composite.setLayout(new GridLayout(2, false));

		new Label(composite, SWT.NONE).setText("Project:");
		// Read-only, so the combo can only show one of the listed project names or nothing.
		projectCombo = new Combo(composite, SWT.READ_ONLY);
		// The projects are read once, when the page is built, so projects made after that do not
		// appear on this page.
		projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i = 0; i < projects.length; i++)
			projectCombo.add(projects[i].getName());
		projectCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(composite, SWT.NONE).setText("ID:");
		idText = new Text(composite, SWT.BORDER);
		idText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(composite, SWT.NONE).setText("Password:");
		passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new Label(composite, SWT.NONE).setText("Comments:");
		commentsText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// FILL_BOTH lets the comments box take the space left over below the single-line fields.
		commentsText.setLayoutData(new GridData(GridData.FILL_BOTH));

		setControl(composite);
	}

	/**
	 * The chosen project, or null when none is chosen.
	 */
	public IProject getProject() {
		int index = projectCombo.getSelectionIndex();
		// getSelectionIndex gives -1 while nothing is chosen, which is the case right after
		// createControl because no item is selected there.
		return index == -1 ? null : projects[index];
	}

	public String getSUID() {
		return idText.getText();
	}

	public String getPassword() {
		return passwordText.getText();
	}

	public String getSLComments() {
		return commentsText.getText();
	}
}
