/*
 * Submits the selected workspace project in one of two ways, chosen by the "submitMode"
 * preference: a CVS commit run on the calling thread, or a turnin job that submits under a name
 * picked from a combo. finish disables the shell, records the checked resources, saves dirty
 * editors and widget state, and then dispatches to one of the two paths. Each failure path in
 * these methods shows a dialog and enables the shell again before returning false. The inherited
 * project and destinationProject fields are set here: project comes from the first selected
 * resource, and the combo is created only in turnin mode. run executes runnables through the CVS
 * repository manager, with either a progress dialog or a busy cursor; checkFiles uses it for a
 * revision check.
 */
package edu.gallavan.penumbra.ui.submit;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.ui.preferences.SubmitPreferencePage;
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

/**
 * Wizard page for submitting a project, either by committing it to CVS or
 * by running a turnin job, depending on the "submitMode" preference.
 */
public class PenumbraExportPage extends PenumbraExportResourcesPage {
    /**
     * Progress kind for run that shows a ProgressMonitorDialog; any kind value other than
     * PROGRESS_BUSYCURSOR also takes this path.
     */
    public static final int PROGRESS_DIALOG = 1;
    /**
     * Progress kind for run that runs the work synchronously under a busy cursor on the current
     * display.
     */
    public static final int PROGRESS_BUSYCURSOR = 2;
    /**
     * Trimmed and returned by getDestinationValue.
     */
    private String destinationNameField;
    /**
     * Number of submission names offered in the combo, read from the "numberOfProjects"
     * preference.
     */
    private int numberOfProjects;
    private IResource[] resourcesToCommit = new IResource[10];
    private final boolean DEBUG = true;
    /**
     * Owning wizard. Its Finish button is enabled from this page's constructor.
     */
    private PenumbraExportWizard myWizard;

    /**
     * Create an instance of this class.
     *
     * @param selection
     *                the current selection
     * @param wiz
     *                the owning export wizard
     */
    public PenumbraExportPage(IStructuredSelection selection,
                              PenumbraExportWizard wiz) {
        // Delegates with a fixed page name so the wizard can create the page from a selection
        // alone.
        this("PenumbraExportPage", selection);

        setTitle("Submit Project");
        setDescription("Please select the project to be submitted.");

        myWizard = wiz;
        // Finish is enabled only when the workspace holds at least one project. This is decided
        // once, at construction.
        myWizard.enableFinish(!isWorkspaceEmpty());
    }

    /**
     * True when the workspace root has no projects. That case also prints a line to standard
     * output.
     */
    private boolean isWorkspaceEmpty() {
        if (ResourcesPlugin.getWorkspace().getRoot().getProjects().length == 0) {
            System.out.println("workspace empty");
            return true;
        } else {

            return false;
        }
    }

    /**
     * Creates a new project export page.
     *
     * @param pageName
     *                the name of this page
     * @param selection
     */
    protected PenumbraExportPage(String pageName, IStructuredSelection selection) {
        super(pageName, selection);
    }

    /**
     * No destination group is shown on this page.
     */
    protected void createDestinationGroup(Composite parent) {
    }

    /**
     * Runs the checks in order: preferences set up, something selected, project shared with CVS.
     * Only then is the commit run. Returns true only when the commit job reports success.
     */
    protected boolean cvsExportOperation() {
        if (!checkCVS())
            return false;

        final List resourcesToExport = getSelectedResources();
        if (resourcesToExport.size() == 0) {
            MessageDialog.openError(getShell(),
                    "No Project Selected",
                    "You need to select the project you would like to submit!");
            getShell().setEnabled(true);
            return false;
        }
        // Only the project of the first selected resource is committed. If files from two projects
        // are selected, only the project of whichever comes first in the list is used.
        project = ((IResource) resourcesToExport.get(0)).getProject();
        if (!isShared())
            return false;

        // The job runs directly on this thread and is not scheduled, so the message below appears
        // only after the commit has completed. Only the Status.OK_STATUS object itself counts as
        // success; any other returned status takes the error branch, which shows its message.
        CommitJob commit = new CommitJob(project);
        commit.setSystem(false);
        IStatus status = commit.run(new NullProgressMonitor());
        if (status == Status.OK_STATUS) {
            MessageDialog
                    .openInformation(getShell(), "Submission Successful",
                            "The submission of your project was successful.");
            getShell().setEnabled(true);
            return true;
        }
        else {
            MessageDialog
                    .openError(
                            getShell(),
                            "Submission Error",
                            "An error occured while submitting your files. Please try again. If the problem persists, please contact your TA as soon as possible. If the deadline is close you should email your files to your TA. "
                                    + status.getMessage());
            getShell().setEnabled(true);
            return false;
        }
    }

    /**
     * The project counts as shared when CVSWorkspaceRoot yields a remote resource for it. A null
     * result or a TeamException shows the check-in hint, enables the shell again and returns
     * false.
     */
    protected boolean isShared() {
        boolean error = false;
        try {
            ICVSRemoteResource remoteRoot = CVSWorkspaceRoot
                    .getRemoteResourceFor(project);
            if (remoteRoot == null)
                error = true;
        } catch (TeamException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            MessageDialog
                    .openInformation(getShell(),
                            "Error",
                            "The selected project cannot be checked-in."
                                    + "\nPlease make sure that you have checked out"
                                    + "\na project before checking-in! ");
            getShell().setEnabled(true);

            return false;
        } else
            return true;
    }

    /**
     * Submission requires the "CVSSetUp" flag in the workbench preference store. An unset flag
     * reads as false, so a fresh workspace is sent to the preferences first.
     */
    protected boolean checkCVS() {
        IPreferenceStore store = WorkbenchPlugin.getDefault()
                .getPreferenceStore();

        if (!store.getBoolean("CVSSetUp")) {
            MessageDialog
                    .openInformation(
                            getShell(),
                            "Error",
                            "Before you can submit a project you need to set up the Penumbra preferences correctly. To do so select Window > Preferences > Penumbra > Checkout/Submit. Type in your user name and select 'Finish' !");
            getShell().setEnabled(true);

            return false;
        }
        return true;
    }

    /**
     * For each resource, compares the revision of its first log entry with the revision held
     * locally. A single difference, or a file with no remote counterpart, makes the result false;
     * a failed lookup is thrown as an InvocationTargetException. The one-element array lets the
     * anonymous operation write a result that this method can read. Each resource is cast to
     * ICVSRemoteFile, so only files may be passed in.
     */
    protected boolean checkFiles(final IResource[] resourcesToConfirm)
            throws InvocationTargetException, InterruptedException {
        final boolean checkFiles[] = new boolean[1];
        checkFiles[0] = true;
        // Cancelable, and shown in a progress dialog, so the per-file log lookups run off the UI
        // thread.
        run(new WorkspaceModifyOperation() {
            public void execute(IProgressMonitor monitor) throws InvocationTargetException {
                // The task is sized at 100 units, and the loop reports progress in proportion to
                // the files handled.
                monitor.beginTask(null, 100);
                String result = "";

                for (int i = 0; i < resourcesToConfirm.length; ++i) {

                    ICVSRemoteResource cvsResource = null;
                    ICVSRemoteFile remoteFile;
                    try {
                        cvsResource = CVSWorkspaceRoot
                                .getRemoteResourceFor(resourcesToConfirm[i]);
                    } catch (CVSException e) {
                        throw new InvocationTargetException(e);
                    }
                    if (cvsResource == null) {
                        checkFiles[0] = false;
                        continue;
                    }
                    remoteFile = (ICVSRemoteFile) cvsResource;
                    monitor.setTaskName(remoteFile.getName());
                    ILogEntry log[];
                    try {
                        log = remoteFile.getLogEntries(new NullProgressMonitor());
                    } catch (TeamException logException) {
                        throw new InvocationTargetException(logException);
                    }
                    String remoteVersion = "";
                    String localVersion = "";
                    try {
                        localVersion = remoteFile.getRevision();
                    } catch (TeamException revisionException) {
                        throw new InvocationTargetException(revisionException);
                    }

                    // The revision of the first log entry stands for the remote version. If that
                    // entry is null, remoteVersion stays empty, and an empty string differs from
                    // any non-empty local revision, so the file counts as out of date.
                    if (log[0] != null)
                        remoteVersion = log[0].getRevision();

                    // This is an exact string comparison: "1.10" and "1.9" count as different, and
                    // only identical revisions keep the result true.
                    if (remoteVersion.compareTo(localVersion) != 0) {
                        checkFiles[0] = false;
                    }

                    // With four files, the values passed are 25, 50, 75 and 100.
                    monitor.worked(100 * (i + 1) / resourcesToConfirm.length);
                }
                monitor.done();
            }
        }, true, PROGRESS_DIALOG);

        return checkFiles[0];
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard.
     */
    public boolean finish() {
        // The shell stays disabled while the submission runs. The failure paths below enable it
        // again so the user can retry.
        getShell().setEnabled(false);
        IPreferenceStore store = WorkbenchPlugin.getDefault()
                .getPreferenceStore();
        // The returned list is not used here; turninExportOperation asks for it again.
        getWhiteCheckedResources();
        saveDirtyEditors();
        // about to invoke the operation so save our state
        saveWidgetValues();

        // False, which is also the value when the preference is unset, selects the CVS commit.
        // True selects the turnin job.
        if (!store.getBoolean("submitMode")) {
            return cvsExportOperation();
        } else
            return turninExportOperation();

    }

    /**
     * Needs at least one checked resource and a name chosen from the combo. The submission name is
     * projectNamePrefix followed by the chosen index plus one; with prefix "proj" and the third
     * entry chosen, the name is "proj3".
     */
    protected boolean turninExportOperation() {
        if (getWhiteCheckedResources().size() <= 0) {
            MessageDialog.openError(getContainer().getShell(),
                    "No project selected",
                    "Please select a project you would like to submit.");
            getShell().setEnabled(true);
            return false;
        }
        // The name must come from an item chosen in the combo. An index of -1, or empty text,
        // stops here with an error.
        if (destinationProject.getSelectionIndex() == -1
                || "".equals(destinationProject.getText())) {
            MessageDialog.openError(getContainer().getShell(),
                    "No name specified",
                    "Please specify the name you would to submit the project under");
            getShell().setEnabled(true);
            return false;
        } else {
            final List resourcesToExport = getSelectedResources();
            // The project name, the checked resources and the "compress" preference are all handed
            // to the job.
            project = ((IResource) resourcesToExport.get(0)).getProject();
            IPreferenceStore store = WorkbenchPlugin.getDefault()
                    .getPreferenceStore();
            TurninJob turnin = new TurninJob(getWhiteCheckedResources(),
                    store.getBoolean("compress"),
                    store.getString("projectNamePrefix")
                            + (destinationProject.getSelectionIndex() + 1),
                    project.getName());

            turnin.setSystem(false);
            // The job is scheduled asynchronously, so the loop below waits for its state to return
            // to NONE before the result is read.
            turnin.schedule();

            // wait until the turnin job has finished
            while (turnin.getState() != Job.NONE) {
            }

            // Shown when the job left no result status; otherwise the status message is the text
            // of the protocol dialog.
            String result = "no output";

            if (turnin.getResult() != null)
                result = (turnin.getResult().getMessage());
            ResultDialog dialog = new ResultDialog(PenumbraPlugin
                    .getActiveWorkbenchShell(), "Turnin Protocol", null,
                    "Output of the submission process :",
                    MessageDialog.INFORMATION, new String[] {
                        IDialogConstants.OK_LABEL
                    }, 0, result);
            dialog.open();

            // A failed submission, whose reason the dialog shows, keeps the wizard open to try
            // again.
            if (turnin.getResult() != null && !turnin.getResult().isOK()) {
                getShell().setEnabled(true);
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the value of the destination specification widget. This value
     * may not be absolute as no validation is done.
     */
    protected String getDestinationValue() {
        return destinationNameField.trim();
    }

    /**
     * Used by run to execute every runnable under the CVS UI plugin's repository manager.
     */
    protected RepositoryManager getRepositoryManager() {
        return CVSUIPlugin.getPlugin().getRepositoryManager();
    }

    protected void giveFocusToDestination() {
    }

    public void handleEvent(Event event) {
    }

    /**
     * Wraps the runnable so the repository manager executes it with the given monitor. The
     * busy-cursor path runs synchronously with a NullProgressMonitor. The dialog path forks the
     * work and lets ProgressMonitorDialog throw any failure directly.
     */
    protected final void run(IRunnableWithProgress runnable,
                             boolean cancelable, int progressKind)
            throws InvocationTargetException, InterruptedException {

        // A Runnable cannot throw checked exceptions, so the busy-cursor path stores the failure
        // here and rethrows it after showWhile returns.
        final Exception[] exceptions = new Exception[1];
        final IRunnableWithProgress innerRunnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                getRepositoryManager().run(runnable, monitor);
            }
        };

        switch (progressKind) {
            case PROGRESS_BUSYCURSOR :
                BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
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
            case PROGRESS_DIALOG :
            default :
                new ProgressMonitorDialog(getShell()).run(cancelable, true, innerRunnable);
        }

        // Only the busy-cursor path ever fills the array, so the dialog path never reaches these
        // throws.
        if (exceptions[0] != null) {
            if (exceptions[0] instanceof InvocationTargetException)
                throw (InvocationTargetException) exceptions[0];
            else
                throw (InterruptedException) exceptions[0];
        }
    }

    /**
     * Adds the label and, in turnin mode, the combo for choosing the
     * project name to submit under.
     */
    protected void createOptionsGroupButtons(Group optionsGroup) {
        IPreferenceStore store = WorkbenchPlugin.getDefault()
                .getPreferenceStore();
        // destination specification group
        Font font = optionsGroup.getFont();

        // destination label
        Label destinationLabel = new Label(optionsGroup, SWT.NONE);
        destinationLabel
                .setText("Choose the project you want to submit. You are allowed to submit multiple times.");

        // init default preference values
        if (!store.contains("penumbraPreferencesSet"))
            SubmitPreferencePage.initSettings(store);

        // Defaults are written just above when the "penumbraPreferencesSet" key is absent, so this
        // read and the ones below see initial values on first use. In CVS mode, only the label is
        // shown and no combo is created.
        if (!store.getBoolean("submitMode")) {
            return;
        }

        numberOfProjects = store.getInt("numberOfProjects");
        // destination name entry field
        destinationProject = new Combo(optionsGroup, SWT.DROP_DOWN);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        destinationProject.setLayoutData(data);
        // Combo index i holds the name with suffix i+1. With numberOfProjects 3, the entries are
        // prefix1, prefix2 and prefix3, matching the name that turninExportOperation rebuilds from
        // the selection index.
        for (int i = 0; i < numberOfProjects; ++i) {
            destinationProject.add(store.getString("projectNamePrefix")+(i+1), i);
        }
        destinationProject.setFont(font);

        // The combo becomes the page's control.
        setControl(destinationProject);
    }

    /**
     * Message dialog with an extra label below the message that shows the full turnin output.
     */
    public class ResultDialog extends MessageDialog {
        private Label resultLabel;
        private String resultLabelText;

        public ResultDialog(Shell parentShell, String dialogTitle,
                            Image dialogTitleImage, String dialogMessage,
                            int dialogImageType, String[] dialogButtonLabels,
                            int defaultIndex, String resultText) {
            super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
                    dialogImageType, dialogButtonLabels, defaultIndex);
            resultLabelText = resultText;
        }

        protected Control createCustomArea(Composite parent) {
            resultLabel = new Label(parent, getMessageLabelStyle());
            resultLabel.setText(resultLabelText);
            GridData data = new GridData(GridData.FILL_HORIZONTAL
                    | GridData.VERTICAL_ALIGN_BEGINNING);

            // Fixes the label at 300 dialog units wide, so long output is laid out within that
            // width instead of widening the dialog.
            data.widthHint = convertHorizontalDLUsToPixels(300);

            resultLabel.setLayoutData(data);
            return parent;
        }
    }

}
