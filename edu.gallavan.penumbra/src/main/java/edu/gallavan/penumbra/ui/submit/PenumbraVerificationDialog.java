/*
 * Message dialog that reports whether a project has unsubmitted changes and lists files with their
 * last submission time in a two-column table under the message. openInformation builds the message
 * text and picks a warning or information icon from the dirty flag. The table is built in
 * createCustomArea from the rows passed in. The date column header is looked up in the CVS UI
 * message bundle through bind, which falls back to the key itself.
 */
package edu.gallavan.penumbra.ui.submit;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PenumbraVerificationDialog extends MessageDialog {

	/**
	 * One row per file. Entry 0 fills the File column and entry 1 fills the date column.
	 */
	private String[][] verifyInfo;
	private Table fileTable;

	public PenumbraVerificationDialog(Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage, int dialogImageType,
			String[] dialogButtonLabels, int defaultIndex, String[][] info) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
				dialogImageType, dialogButtonLabels, defaultIndex);
		this.verifyInfo = info;
	}

	public void createTable(Composite parent) {
		fileTable = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		fileTable.setLayoutData(data);
		// set up table layout
		TableLayout layout = new TableLayout();
		fileTable.setLayout(layout);
		createColumns(fileTable, layout);

 
		// Each row array gives one cell per column and is also kept as the item's data.
		for (int i = 0; i < verifyInfo.length; ++i) {
			TableItem item = new TableItem(fileTable, SWT.NONE);
			item.setText(verifyInfo[i]);
			item.setData(verifyInfo[i]);
		}
	}

	private void createColumns(Table table, TableLayout layout) {
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText("File");
		// Both columns get weight 20, so they share the table width evenly and stay resizable.
		layout.addColumnData(new ColumnWeightData(20, true));
		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText(bind("HistoryView_date"));
		layout.addColumnData(new ColumnWeightData(20, true));
	}
	
	protected Control createCustomArea(Composite parent) {
		createTable(parent);
		return parent;
	}
	

	/**
	 * A dirty project gets the warning icon and the not-submitted text; otherwise it gets the
	 * information icon. The only button is OK.
	 */
	public static void openInformation(Shell parent, String title, boolean isDirty, String[][] info) {
		String message = isDirty ? 
				"The project contains changes that have NOT been submitted for grading." 
						: "The project has been submitted to the server for grading.";
		message += "\n\nFiles have been last submitted at the following dates and time.";
				
		PenumbraVerificationDialog dialog = new PenumbraVerificationDialog(parent, title, null,
				message, isDirty ? MessageDialog.WARNING : MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0, info);
		dialog.open();
	}

	/**
	 * Loaded once when the class initializes and shared by every dialog.
	 */
	protected static ResourceBundle bundle = ResourceBundle.getBundle(
		"org.eclipse.team.internal.ccvs.ui.messages");
	
	/**
	 * A missing key returns the key itself, so "HistoryView_date" shows as is if absent. A
	 * NullPointerException, such as for a null key, returns the key between exclamation marks.
	 */
	public static String bind(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		} catch (NullPointerException e) {
			return "!" + key + "!";
		}
	}
}
