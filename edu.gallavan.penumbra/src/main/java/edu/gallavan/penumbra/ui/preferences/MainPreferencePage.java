/*
 * Builds a read-only preferences page that shows three lines of contact text in a two-column grid,
 * with the default and apply buttons removed. init does nothing, and the page neither reads nor
 * writes any preference store.
 */
package edu.gallavan.penumbra.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Main Preference Page used for Penumbra Projects.
 * 
 * General class that displays a blank page in the Preferences page. Also provides the contact information.
 */


public class MainPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage {

	public MainPreferencePage() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		Font font = parent.getFont();

		// This page shows no default or apply button.
		noDefaultAndApplyButton();

		// The grid has two columns and zero margins. Each text label takes the first cell of a
		// row, and a filler takes the second.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(data);
		composite.setFont(font);

		// The filler after each line fills the rest of its row, so the next label starts a new
		// row. line1 and a filler make row one, line2 and a filler make row two, and line3 starts
		// row three on its own.
		Label line1 = new Label(composite, SWT.NONE);
		line1.setText("provided by Example Institute");
		createSpace(composite);
		Label line2 = new Label(composite, SWT.NONE);
		line2.setText("http://www.project-site.example/s3/projects/eclipse");
		createSpace(composite);
		Label line3 = new Label(composite, SWT.NONE);
		line3.setText("Questions? support@project-site.example");

		return composite;
	}

	/**
	 * Adds an empty label that takes exactly one grid cell and does not grow. Its only use is to
	 * push the next widget onto a new row.
	 */
	protected static void createSpace(Composite parent) {
		Label vfiller = new Label(parent, SWT.LEFT);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		vfiller.setLayoutData(gridData);
	}

}
