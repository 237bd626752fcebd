/*
 * Wizard page that submits one workspace project by one of two routes, chosen by the workbench
 * preference "submitMode": when false, cvsExportOperation checks setup and sharing and runs a
 * CommitJob on the project of the first selected resource; when true, turninExportOperation
 * schedules a TurninJob for the checked resources under a numbered slot picked from a combo and
 * shows its output in a ResultDialog. finish() disables the wizard shell, saves dirty editors and
 * widget values, then dispatches, and every path that returns false re-enables the shell after its
 * message. The slot combo exists only if createOptionsGroupButtons ran in turnin mode, and project
 * and destinationProject are inherited fields that each route assigns or reads. run() executes a
 * repository-manager operation under a progress dialog or a busy cursor.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.editor.ui.preferences.SubmitPreferencePage;
import edu.gallavan.penumbra.ui.submit.PenumbraExportResourcesPage;
import edu.gallavan.penumbra.ui.wizards.PenumbraExportWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFile;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.ILogEntry;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.team.internal.ccvs.ui.CVSUIPlugin;
import org.eclipse.team.internal.ccvs.ui.repo.RepositoryManager;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class PenumbraExportPage extends PenumbraExportResourcesPage {

	private String destinationNameField;

	private IResource[] resourcesToCommit = new IResource[10];

	private final boolean DEBUG = true;

	/**
	 * Progress kinds for run(); any value other than PROGRESS_BUSYCURSOR, this one included, uses
	 * the modal progress dialog.
	 */
	public static final int PROGRESS_DIALOG = 1;

	public static final int PROGRESS_BUSYCURSOR = 2;

	private PenumbraExportWizard myWizard;

	/**
	 * Slot count read from the "numberOfProjects" preference when the combo is built.
	 */
	private int numberOfProjects;

	/**
	 * Finish starts disabled when the workspace has no projects, since both routes need a selected
	 * resource.
	 */
	public PenumbraExportPage(IStructuredSelection selection, PenumbraExportWizard wiz) {
		this("PenumbraExportPage", selection); //$NON-NLS-1$
		setTitle("Submit Project");
		setDescription("Please select the project to be submitted.");
		myWizard = wiz;
		myWizard.enableFinish(!isWorkspaceEmpty());
	}

	private boolean isWorkspaceEmpty() {
		if (ResourcesPlugin.getWorkspace().getRoot().getProjects().length == 0) {
			System.out.println("workspace empty");
			return true;
		} else {
			return false;
		}
	}

	protected PenumbraExportPage(String pageName, IStructuredSelection selection) {
		super(pageName, selection);
	}
	
	
	// Overridden the destination group to be empty.
	@Override
	protected void createDestinationGroup(Composite parent) {
	}

	/**
	 * Returns true only when the CommitJob yields OK; each earlier check that fails has already
	 * shown its own dialog and re-enabled the shell. The job's run is called directly on the
	 * calling thread with a NullProgressMonitor rather than scheduled, so the UI blocks until the
	 * commit ends.
	 */
	protected boolean cvsExportOperation() {
		
		if (!checkCVS())
			return false;
		
		List resourcesToExport = getSelectedResources();
		if (resourcesToExport.size() == 0) {
			MessageDialog.openError(getShell(),"No Project Selected", "You need to select the project you would like to submit!");
			getShell().setEnabled(true);
			return false;
		}
		
		// Only the first selected resource's project is committed, whatever else is selected.
		project = ((IResource)resourcesToExport.get(0)).getProject();
		if (!isShared())
			return false;

		CommitJob commit = new CommitJob(project);
		commit.setSystem(false);
		
		IStatus status = commit.run(new NullProgressMonitor());
		// Only the shared OK_STATUS instance counts as success; any other status object shows the
		// error dialog with its message.
		if(status	 == Status.OK_STATUS) {
			MessageDialog.openInformation(getShell(), "Submission Successful", "The submission of your project was successful.");
			getShell().setEnabled(true);
			return true;
		} else {
			MessageDialog.openError(getShell(), "Submission Error", "An error occured while submitting your files. Please try again. If the problem persists, please contact your TA as soon as possible. If the deadline is close you should email your files to your TA. " + status.getMessage());
			getShell().setEnabled(true);
			return false;
		}
	}

	/**
	 * Returns false if any file's revision differs from the revision in its first log entry. The
	 * flag is passed out through a one-element array because the anonymous operation cannot assign
	 * a local. A lookup failure is thrown as an InvocationTargetException.
	 */
	protected boolean checkFiles(final IResource[]  resourcesToConfirm) throws InvocationTargetException, InterruptedException {
		final boolean [] checkFiles = new boolean[]{true};
		run(new WorkspaceModifyOperation() {
				public void execute(IProgressMonitor monitor) throws InvocationTargetException {
					monitor.beginTask(null, 100);
					String result = "";
					for (int i =0; i < resourcesToConfirm.length; i++) {
						ICVSRemoteResource cvsResource;
						try {
							cvsResource = CVSWorkspaceRoot.getRemoteResourceFor(resourcesToConfirm[i]);
						} catch (CVSException e1) {
							throw new InvocationTargetException(e1);
						}
						ICVSRemoteFile remoteFile = (ICVSRemoteFile)cvsResource;
						monitor.setTaskName(remoteFile.getName());
						ILogEntry[] log;
						String remoteVersion, localVersion;
						try {
							log = remoteFile.getLogEntries(new NullProgressMonitor());
							remoteVersion = "";
							localVersion = "";
						} catch (TeamException e2) {
							throw new InvocationTargetException(e2);
						}
						try {
							localVersion = remoteFile.getRevision();
						} catch (TeamException e4) {
							throw new InvocationTargetException(e4);
						}
						if (log[0] != null) {
							remoteVersion = log[0].getRevision();
						}
						if (remoteVersion.compareTo(localVersion) != 0) {
							checkFiles[0] = false;
						}
						monitor.worked(100 * (i+1)/resourcesToConfirm.length);
					}
					monitor.done();
				}
			}, true, PROGRESS_DIALOG);
		return checkFiles[0];
	}
	
	/**
	 * A project counts as shared only when CVS maps it to a remote resource; a null mapping and a
	 * TeamException both end in the same dialog and false.
	 */
	protected boolean isShared() {
		boolean error= false;
		try {
			ICVSRemoteResource remoteRoot= CVSWorkspaceRoot.getRemoteResourceFor(project);
			if (remoteRoot == null) {
				error= true;
			}
		} catch (TeamException e) {
			e.printStackTrace();
			error= true;
		}
		if (error) {
			MessageDialog.openInformation(getShell(), "Error", "The selected project cannot be checked-in.\nPlease make sure that you have checked out\na project before checking-in! ");
			getShell().setEnabled(true);
			return false;
		}
		return true;
	}

	/**
	 * The "CVSSetUp" flag is read with getBoolean, so an absent key with no default reads as false
	 * and stops the CVS route.
	 */
	protected boolean checkCVS() {
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		if (!store.getBoolean("CVSSetUp")) {
			MessageDialog.openInformation(getShell(), "Error", "Before you can submit a project you need to set up the Penumbra preferences correctly. To do so select Window > Preferences > Penumbra > Checkout/Submit. Type in your user name and select 'Finish' !");
			getShell().setEnabled(true);
			return false;
		}
		return true;
	}

	/**
	 * The result of getWhiteCheckedResources is discarded here and turninExportOperation asks
	 * again. A true return from the turnin route leaves the shell disabled.
	 */
	public boolean finish() {
		getShell().setEnabled(false);
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		getWhiteCheckedResources();

		saveDirtyEditors();
		saveWidgetValues();

		// An absent "submitMode" reads as false, so CVS is the route unless turnin mode was set.
		if (!store.getBoolean("submitMode")) {
			// cvs export
			return cvsExportOperation();
		} else {
			// turnin export
			return turninExportOperation();
		}
	}

	/**
	 * Needs at least one checked resource and a slot picked from the list; then runs the job,
	 * waits for it and shows its output.
	 */
	protected boolean turninExportOperation() {
		if (getWhiteCheckedResources().size() <= 0) {
			MessageDialog.openError(getContainer()
					.getShell(), "No project selected",
			"Please select a project you would like to submit.");
			getShell().setEnabled(true);
			return false;
		}

		// Text typed into the editable combo without choosing an item gives index -1 and is
		// refused, so only listed slots can be used.
		if ((destinationProject.getSelectionIndex() == -1) || ("".equals(destinationProject.getText()))) {
			MessageDialog.openError(getContainer()
					.getShell(), "No name specified",
			"Please specify the name you would to submit the project under");
			getShell().setEnabled(true);
			return false;
		} else {
			List resourcesToExport = getSelectedResources();
			project = ((IResource)resourcesToExport.get(0)).getProject();
			IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
			// The slot name rebuilds the combo item: with prefix "hw" and the second item selected
			// (index 1) the job submits to "hw2"; the project's name is passed as the source.
			TurninJob turnin = new TurninJob(this.getWhiteCheckedResources(),
					store.getBoolean("compress"),
					store.getString("projectNamePrefix")+(destinationProject.getSelectionIndex() + 1), project.getName());
			turnin.setSystem(false);
			turnin.schedule();
			while (turnin.getState()!=Job.NONE) {} // return only when job is finished
			String result = "no output";
			// A job that has not set a result leaves getResult null, shown as "no output".
			if (turnin.getResult()!=null)
				result = turnin.getResult().getMessage();
			ResultDialog dialog = new ResultDialog(PenumbraPlugin.getActiveWorkbenchShell(), "Turnin Protocol", null, "Output of the submission process :", MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0, result);
			dialog.open();
			// Returns true once the protocol dialog closes; a failed submission, whose reason the
			// dialog shows, keeps the wizard open to try again.
			if (turnin.getResult() != null && !turnin.getResult().isOK()) {
				getShell().setEnabled(true);
				return false;
			}
			return true;
		}
	}

	/**
	 * Message dialog with one extra label under the fixed message for the submission output,
	 * styled like the message label.
	 */
	public class ResultDialog extends MessageDialog {
		private Label resultLabel;

		private String resultLabelText;

		public ResultDialog(Shell parentShell,
				String dialogTitle,
				Image dialogTitleImage,
				String dialogMessage,
				int dialogImageType,
				String[] dialogButtonLabels,
				int defaultIndex,
				String result) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
			resultLabelText = result;
		}

		protected Control createCustomArea(Composite parent) {
			resultLabel = new Label(parent, getMessageLabelStyle());
			resultLabel.setText(resultLabelText);
			GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
			// A width of 300 dialog units fixes the preferred width, so long output wraps instead
			// of widening the dialog.
			data.widthHint = convertHorizontalDLUsToPixels(300);
			resultLabel.setLayoutData(data);
			return parent;
		}
	}


	protected String getDestinationValue() {
		return destinationNameField.trim();
	}

	protected RepositoryManager getRepositoryManager() {
		return CVSUIPlugin.getPlugin().getRepositoryManager();
	}

	protected void giveFocusToDestination() {
	}

	public void handleEvent(Event event) {
	}

	/**
	 * Wraps the operation so it runs through the CVS repository manager. Any kind other than
	 * PROGRESS_BUSYCURSOR goes to a ProgressMonitorDialog, whose run takes cancelable as its fork
	 * flag and is always cancelable, and its exceptions propagate directly. The busy-cursor branch
	 * runs on the calling thread with a NullProgressMonitor; that must be the UI thread, as
	 * Display.getCurrent() is used.
	 */
	protected final void run(final IRunnableWithProgress runnable, boolean cancelable,  int progressKind) throws InvocationTargetException, InterruptedException {
		// Runnable.run cannot throw checked exceptions, so the busy-cursor branch stores the one
		// it catches here and it is rethrown after showWhile returns.
		final Exception[] exceptions = new Exception[1];
		IRunnableWithProgress innerRunnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				getRepositoryManager().run(runnable, monitor);
			};
		};
		switch (progressKind) {
		default:
			new ProgressMonitorDialog(getShell()).run(cancelable, true, innerRunnable);
			break;
		case PROGRESS_BUSYCURSOR:
			BusyIndicator.showWhile(Display.getCurrent(),
				new Runnable() {
					public void run() {
						try {
							innerRunnable.run(new NullProgressMonitor());
						} catch (InvocationTargetException e) {
							exceptions[0] = e;
						} catch (InterruptedException e) {
							exceptions[0] = e;
						}
					}
			});
			break;
		}
		if (exceptions[0] != null) {
			if (exceptions[0] instanceof InvocationTargetException) {
				throw (InvocationTargetException) exceptions[0];
			} else {
				throw (InterruptedException) exceptions[0];
			}
		}
	}

	/**
	 * The first call seeds defaults through SubmitPreferencePage.initSettings, detected by the
	 * missing "penumbraPreferencesSet" key. In CVS mode the group gets only the label; the combo
	 * is built only in turnin mode.
	 */
	protected void createOptionsGroupButtons(Group optionsGroup) {
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		Font font = optionsGroup.getFont();
		Label destinationLabel = new Label(optionsGroup, SWT.NONE);
		destinationLabel.setText("Choose the project you want to submit. You are allowed to submit multiple times.");
		if (!store.contains("penumbraPreferencesSet")) {
			SubmitPreferencePage.initSettings(store);
		}
		if (!store.getBoolean("submitMode")) {
			return;
		} else {
			numberOfProjects =store.getInt("numberOfProjects");
			destinationProject = new Combo(optionsGroup, SWT.DROP_DOWN);
			destinationProject.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL| GridData.FILL_HORIZONTAL));
			for (int i=0;i<numberOfProjects;i++)	{
				// Item i is the prefix plus i+1, so 3 slots with prefix "hw" give hw1, hw2, hw3,
				// and turninExportOperation adds 1 to the index to get the same name back.
				destinationProject.add(store.getString("projectNamePrefix")+(i+1), i);
			}
			destinationProject.setFont(font);
			setControl(destinationProject);
		}
	}

}
