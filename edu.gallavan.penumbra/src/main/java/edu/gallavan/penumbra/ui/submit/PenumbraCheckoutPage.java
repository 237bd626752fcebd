/*
 * Lists the modules of the CVS repository named in the preferences and, on finish, checks the
 * selected one out as a workspace project. finish calls getStudentFolder to find the module's
 * skeleton folder and a folder for the current user. It then runs the nested jobs directly, one
 * after another: a basic checkout of the skeleton, a checkout of the user's folder, or a basic
 * checkout followed by a reshare under the user's path. The jobs share page state:
 * CheckoutProjectJob sets newProject and PROJECT and raises JOB_DONE, and ReshareProjectJob waits
 * on JOB_DONE and shares PROJECT.
 */
package edu.gallavan.penumbra.ui.submit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.ui.CVSUIPlugin;
import org.eclipse.team.internal.ccvs.ui.model.AllRootsElement;
import org.eclipse.team.internal.ccvs.ui.model.CVSModelElement;
import org.eclipse.team.internal.ccvs.ui.model.CVSTagElement;
import org.eclipse.team.internal.ccvs.ui.operations.DisconnectOperation;
import org.eclipse.team.internal.ccvs.ui.operations.ShareProjectOperation;
import org.eclipse.team.internal.ccvs.ui.repo.RepositoryManager;
import org.eclipse.team.internal.ccvs.ui.repo.RepositoryRoot;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.dialogs.DialogUtil;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class PenumbraCheckoutPage extends WizardPage {
	public static final int PROGRESS_DIALOG = 1;

	/**
	 * run has no branch of its own for this value, so it also gets the progress dialog.
	 */
	public static final int PROGRESS_BUSYCURSOR = 2;

	/*
	 * The folder names
	 */
	private final String SKELETON = "skeleton"; //$NON-NLS-1$

	private final String PROJECTFILE = ".project"; //$NON-NLS-1$

	private final String CHECKOUT_STR = "Fetching Project..."; //$NON-NLS-1$

	private final String RESHARE_STR = "Resharing Project..."; //$NON-NLS-1$

	/**
	 * Set false when a CheckoutProjectJob is built and true when its run ends, whether it
	 * succeeded or not; ReshareProjectJob spins until it is true.
	 */
	private boolean JOB_DONE = false;

	/**
	 * The project from the last successful checkout; ReshareProjectJob shares this project.
	 */
	private IProject PROJECT = null;

	private final boolean DEBUG = false;

	private PenumbraRemoteContentProvider contentProvider;

	/**
	 * Set by CheckoutProjectJob to the project named after the remote folder's parent;
	 * getSelectedResources returns it.
	 */
	private IProject newProject ;

	private AllRootsElement root;

	/**
	 * Name of the last module child whose name matched the user ID in getStudentFolder.
	 */
	private String MODULE_NAME;

	protected PenumbraResourceTreeGroup viewer;

	protected boolean IS_BASIC = false;

	/**
	 * Both are set by getStudentFolder and reset to null at its start; finish picks the checkout
	 * path from which of them are non-null.
	 */
	private ICVSRemoteFolder SKELETON_FOLDER;

	private ICVSRemoteFolder STUDENT_FOLDER;

	/**
	 * isBasic selects both the page wording and the checkout path in finish; the preference check
	 * runs here, and root becomes the tree input when no repository matches.
	 */
	public PenumbraCheckoutPage(boolean isBasic) {
		super ("PenumbraCheckoutPage");
		if (isBasic == false) {
			setTitle("Checkout Project"); //$NON-NLS-1$
			setDescription("Please select the project you would like to work on");
		} else {
			setTitle("Checkout Basic Project"); //$NON-NLS-1$
			setDescription("Please select the project you would like to work on.\n " //$NON-NLS-1$
					+ "WARNING: This will delete all files in your current project. "); //$NON-NLS-1$
		}
		IS_BASIC = isBasic;
		checkRepository();	
		root = new AllRootsElement();
	}

	/**
	 * Returns quietly when the CVSSetUp flag is true and penumbraPreferencesSet exists; otherwise
	 * it only shows a message and does not stop the page.
	 */
	public void checkRepository() {
		IPreferenceStore store = WorkbenchPlugin.getDefault()
				.getPreferenceStore();
		if (store.getBoolean("CVSSetUp") && store.contains("penumbraPreferencesSet")) //$NON-NLS-1$ //$NON-NLS-2$
			return;
		
		MessageDialog
				.openInformation(
						getShell(),
						"Error", //$NON-NLS-1$
						"Before you can check out a project you need to set up the Penumbra preferences correctly. To do so select Window > Preferences > Penumbra > Checkout/Submit. Type in your user name and click 'OK' !"); //$NON-NLS-1$
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200; 
		composite.setLayoutData(data);
		composite.setFont(parent.getFont());

		Label projectLabel = new Label(composite, SWT.NONE);
		projectLabel.setText("Available Projects"); //$NON-NLS-1$
		
		// If the tree group throws NegativeArraySizeException, the page returns before setControl,
		// which leaves viewer null so that finish returns false.
		try {
			viewer = new PenumbraResourceTreeGroup(composite, getTreeInput(),
					getContentProvider(), WorkbenchLabelProvider
							.getDecoratingWorkbenchLabelProvider(), null,
					WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(), SWT.NONE,
					DialogUtil.inRegularFontMode(parent));		
		} catch (NegativeArraySizeException ae) {
			return;
		}
		

		setControl(composite);

	}

	/**
	 * Returns false on any error after showing a message; returns true after the chosen jobs
	 * succeed, or when the user declines the basic-checkout warning.
	 */
	public boolean finish() {

		if (viewer == null)
			return false;

		if (IS_BASIC  && !MessageDialog.openConfirm(getShell(),
						"Warning", //$NON-NLS-1$
						"Checking out the basic project will delete all your personal " + //$NON-NLS-1$
						"local and remote resources for this project.\nAre you sure you want to continue?"))  //$NON-NLS-1$
				return true;
	
		// Only the first selected element is used, cast to a remote folder.
		Object[] result = viewer.getSelectedResources().toArray();

		if (result.length == 0) {
			MessageDialog
					.openError(getShell(), "No Project Selected", "You need to select the project you would like to check out!"); //$NON-NLS-1$ //$NON-NLS-2$
			getShell().setEnabled(true);
			return false;
		}

		// Determine what checkout to perform based upon the modules; a failed listing stops here
		try {
			getStudentFolder((ICVSRemoteFolder)result[0]);
		} catch (TeamException e) {
			MessageDialog.openError(this.getContainer().getShell(),
					"Checkout Error", //$NON-NLS-1$
					"An error occured during the checkout of the project.\n" + e.getMessage()); //$NON-NLS-1$
			getShell().setEnabled(true);
			return false;
		}
		
		// A missing skeleton stops all three paths, including the one that only checks out the
		// user's folder.
		if (SKELETON_FOLDER == null) {
			MessageDialog.openError(this.getContainer().getShell(),
					"Checkout Error", //$NON-NLS-1$
					"The project is not available for checkout yet!"); //$NON-NLS-1$
			getShell().setEnabled(true);
			return false;
		}

		CheckoutProjectJob checkout = null;
		
		// No user folder and basic gives a skeleton checkout; a user folder and not basic gives a
		// checkout of that folder; the other two combinations give a skeleton checkout and then a
		// reshare. For example, a basic checkout by a user who already has a folder gets a fresh
		// skeleton, reshared under module/userID.
		if (STUDENT_FOLDER == null && IS_BASIC) {
			// A skeleton project
			checkout = new CheckoutProjectJob(SKELETON_FOLDER, true);
			checkout.setSystem(false);
			// The job runs synchronously on this thread; the identity comparison with OK_STATUS
			// works because run returns that constant on success.
			if (checkout.run(new NullProgressMonitor()) != Status.OK_STATUS) {
				MessageDialog.openError(this.getContainer().getShell(),
						"Checkout Error", //$NON-NLS-1$
						"An error occured during the checkout of the project."); //$NON-NLS-1$
				getShell().setEnabled(true);
				return false;
			}
		} else if (STUDENT_FOLDER != null && !IS_BASIC) {
			// A reshared project
			checkout = new CheckoutProjectJob(STUDENT_FOLDER, false);
			checkout.setSystem(false);
			if ( checkout.run(new NullProgressMonitor()) != Status.OK_STATUS) {
				MessageDialog.openError(this.getContainer().getShell(),
						"Checkout Error", //$NON-NLS-1$
						"An error occured during the checkout of the project."); //$NON-NLS-1$
				getShell().setEnabled(true);
				return false;
			}
		} else {
			// Basic checkout from a reshare
			checkout = new CheckoutProjectJob(SKELETON_FOLDER, true);
			checkout.setSystem(false);
			if ( checkout.run(new NullProgressMonitor()) != Status.OK_STATUS ) {
				MessageDialog.openError(this.getContainer().getShell(),
						"Checkout Error", //$NON-NLS-1$
						"An error occured during the checkout of the project."); //$NON-NLS-1$
				getShell().setEnabled(true);
				return false;
			}
			// The skeleton's parent is the selected module, which ReshareProjectJob uses as its
			// base path; JOB_DONE is already true here because the checkout above has finished.
			ReshareProjectJob reshare = new ReshareProjectJob((ICVSRemoteFolder)SKELETON_FOLDER.getParent());
			reshare.setSystem(false);
			if ( reshare.run(new NullProgressMonitor()) != Status.OK_STATUS ) {
				MessageDialog.openError(this.getContainer().getShell(),
						"Checkout Error", //$NON-NLS-1$
						"An error occured during the checkout of the project."); //$NON-NLS-1$
				getShell().setEnabled(true);
				return false;	
			}
		}
		
		return true;

	}
	
	/**
	 * Returns null for an object that is not IAdaptable or that has no workbench adapter.
	 */
	protected IWorkbenchAdapter getAdapter(Object object) {
		if (!(object instanceof IAdaptable))
			return null;
		return (IWorkbenchAdapter) ((IAdaptable) object)
		.getAdapter(IWorkbenchAdapter.class);
	}
	
	protected PenumbraRemoteContentProvider getContentProvider() {
		if (contentProvider == null) {
			contentProvider = new PenumbraRemoteContentProvider();
		}
		return contentProvider;
	}
	
	/**
	 * Groups getSelectedResources, which is only the checked-out project, by provider.
	 */
	protected Hashtable getProviderMapping() {
		return getProviderMapping(getSelectedResources());
	}
	
	/**
	 * Maps the provider of each resource's project to a list of resources, kept in input order;
	 * for example, two files in one CVS project and one file in another project give two entries,
	 * with lists of two and one.
	 */
	protected Hashtable getProviderMapping(IResource[] resources) {
		Hashtable result = new Hashtable();
		
		for (int i = 0; i < resources.length; i++) {
			RepositoryProvider provider = RepositoryProvider.getProvider(resources[i].getProject());
			List list = (List)result.get(provider);
			if (list == null) {
				list = new ArrayList();
				result.put(provider, list);
			}
			list.add(resources[i]);
		}
		
		return result;
	}
	
	protected RepositoryManager getRepositoryManager() {
		return CVSUIPlugin.getPlugin().getRepositoryManager();
	}
	
	/**
	 * Wraps newProject, which is null until a CheckoutProjectJob has run.
	 */
	protected IResource[] getSelectedResources() {
		IResource[] newProjects = {newProject};
		return newProjects;
	}
	
	/**
	 * Get the folder under its top level folder in which the students files 
	 * are placed
	 * @param remoteFolder
	 */
	protected void getStudentFolder (ICVSRemoteFolder remoteFolder) throws TeamException {
		IPreferenceStore store = WorkbenchPlugin.getDefault()
					.getPreferenceStore();
		String userName = store.getString("userID"); //$NON-NLS-1$
		ICVSRemoteResource[] children;
		// Cleared first so that a module with no matches leaves both null, rather than keeping
		// values from an earlier selection.
		SKELETON_FOLDER = null;
		STUDENT_FOLDER = null;
	
		// A TeamException from listing the module's children propagates to finish.
		children = remoteFolder.members(new NullProgressMonitor());
		String str = ""; //$NON-NLS-1$
		// A child counts as the user's when NameReader, given its name, reports the userID
		// preference as a member; it becomes STUDENT_FOLDER only if it holds a .project file. The
		// child named skeleton, in any case, becomes SKELETON_FOLDER. Later matches overwrite
		// earlier ones.
		for (int i = 0; i< children.length; i++) {
			str = children[i].getName();
			NameReader nameReader = new NameReader();
			nameReader.processString(str);
			if (nameReader.hasMember(userName)) {
				MODULE_NAME = str;
				
				ICVSRemoteResource[] files = ((ICVSRemoteFolder)children[i]).members(new NullProgressMonitor()); 
				for (int j = 0; j< files.length; j++) {
					if (files[j].getName().equalsIgnoreCase(PROJECTFILE)) {
						STUDENT_FOLDER = (ICVSRemoteFolder)children[i];
					}
				}
			}
			// Find the SKELETON FOLDER project folder if we find skeleton
			if (children[i].getName().equalsIgnoreCase(SKELETON)){
				SKELETON_FOLDER = (ICVSRemoteFolder)children[i];
			}
		}	
	}
	
	/**
	 * Searches the known repository roots for the one whose host and root directory equal the host
	 * and root preferences, ignoring case, and returns its first CVSTagElement child; with no
	 * match, the AllRootsElement itself is the input.
	 */
	protected Object getTreeInput() {
		IPreferenceStore store = WorkbenchPlugin.getDefault()
				.getPreferenceStore();
		IWorkbenchAdapter adapter = this.getAdapter(root);
		Object[] rootChildren;
		if (adapter instanceof CVSModelElement) {
			rootChildren = ((CVSModelElement) adapter).getChildren(root);
			
			Object[] children;
			for (int i = 0; i < rootChildren.length; i++) {
				if (rootChildren[i] instanceof RepositoryRoot) {
					if (((RepositoryRoot) rootChildren[i]).getRoot().getHost()
							.equalsIgnoreCase(store.getString("host")) //$NON-NLS-1$
							&& ((RepositoryRoot) rootChildren[i]).getRoot()
									.getRootDirectory().equalsIgnoreCase(
											store.getString("root"))) { //$NON-NLS-1$
						IWorkbenchAdapter adapterRep = this
								.getAdapter(rootChildren[i]);
						children = ((CVSModelElement) adapterRep)
								.getChildren(rootChildren[i]);
				
						for (int j = 0; j < children.length; j++) {
							if (children[j] instanceof CVSTagElement) {
								return children[j];
							}
						}
					}
				}
			}
		}
		return root;
	}
	
	/**
	 * Runs the runnable through the repository manager inside a ProgressMonitorDialog; the dialog
	 * is always cancelable, and the cancelable argument is passed as its fork flag.
	 */
	protected final void run(final IRunnableWithProgress runnable, boolean cancelable, int progressKind) throws InvocationTargetException, InterruptedException {
		
		final Exception[] exceptions = new Exception[1];
		IRunnableWithProgress innerRunnable = new IRunnableWithProgress() { 
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				getRepositoryManager().run(runnable, monitor);
			}
		};
		
		switch(progressKind) {
			case PROGRESS_DIALOG:
			default:
				new ProgressMonitorDialog(getShell()).run(cancelable, true, innerRunnable);
				break;
		}
		if (exceptions[0] != null) {
			if (exceptions[0] instanceof InvocationTargetException)
				throw (InvocationTargetException)exceptions[0];
			else
				throw (InterruptedException)exceptions[0];
		}
	}
	
	/*
	 * Handles the checkout of a folder
	 */
	class CheckoutProjectJob extends Job {
		ICVSRemoteFolder remoteFolder;

		/**
		 * The job's own flag, separate from the page's IS_BASIC: the reshare path runs a basic
		 * checkout even when the page is not basic.
		 */
		boolean IS_BASIC;

		/**
		 * isBasic adds deletion and a commit before the checkout, and detachment from CVS after
		 * it; the constructor resets the page's JOB_DONE.
		 */
		public CheckoutProjectJob(ICVSRemoteFolder folder, boolean isBasic) {
			super(CHECKOUT_STR);
			this.remoteFolder = folder;
			JOB_DONE = false;
			this.IS_BASIC = isBasic;
		}

		protected IStatus run(IProgressMonitor monitor) {
			try {
				ICVSRemoteFolder[] folders = { this.remoteFolder };

				List targetProjects = new ArrayList();
				Map targetFolders = new HashMap();
			
				// The local project takes the name of the remote folder's parent, which is the
				// selected module; for example, checking out the skeleton folder of module hw1
				// yields project hw1.
				for (int i = 0; i < folders.length; i++) {
					String name = folders[i].getParent().getName();
					IProject project = ResourcesPlugin.getWorkspace().getRoot()
							.getProject(name);
					targetFolders.put(name, folders[i]);
					targetProjects.add(project);
					newProject = project;
				}
				
				IResource[] projects = (IResource[]) targetProjects
						.toArray(new IResource[targetProjects.size()]);

				monitor.beginTask(CHECKOUT_STR, 100);

				if (projects.length == 0)
					return Status.CANCEL_STATUS;

				IProject[] localFolders = new IProject[projects.length];
				ICVSRemoteFolder[] remoteFolders = new ICVSRemoteFolder[projects.length];

				for (int i = 0; i < projects.length; i++) {
					localFolders[i] = (IProject) projects[i];
					remoteFolders[i] = (ICVSRemoteFolder) targetFolders
							.get(projects[i].getName());
				}
				
				Shared sh = new Shared(localFolders[0]);
				
				// Delete resources if we are trying to do a basic checkout
				if (IS_BASIC) {
					// Deletes the project's local resources, then commits the workspace resources
					// that Shared lists, using CommitOp, which supplies the date as the message; a
					// failed commit cancels before the checkout.
					sh.deleteResources();
					IResource[] res = sh.getWorkspaceResources();
					RepositoryProvider.getProvider(res[0].getProject(), CVSProviderPlugin.getTypeId());
					if (res != null) {
						CommitOp commit = new CommitOp(PenumbraMapping.convertResourcesToMappings(res));
						try {
							commit.execute(monitor);
						} catch (CVSException e1) {
							return Status.CANCEL_STATUS;
						} catch (InterruptedException e1) {
							return Status.CANCEL_STATUS;
						} 
					}
				}
				// Perform cvs checkout operation
				try {
					// Checks the remote folder out into the project; on failure the job returns
					// CANCEL_STATUS and PROJECT is left unchanged.
					CheckoutOp chkOp = new CheckoutOp(localFolders[0], remoteFolder); 
					chkOp.execute(monitor);
				} catch (CVSException e) {
					return Status.CANCEL_STATUS;
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				}
			
				PROJECT = localFolders[0];
			
				// Remove cvs manipulation if we are doing a basic checkout
				if (IS_BASIC) {
					// Detaches the new basic project from CVS; a NullPointerException here is also
					// reported as a cancel.
					IProject[] projectsToUnmanage = new IProject[1];
					projectsToUnmanage[0] = PROJECT;
					try {
						new DisconnectOperation(null, projectsToUnmanage, true).run(monitor);
					} catch (InvocationTargetException e1) {
						return Status.CANCEL_STATUS;
					} catch (InterruptedException e1) {
						return Status.CANCEL_STATUS;
					} catch (NullPointerException e2) {
						return Status.CANCEL_STATUS;
					}
				} 
				
				return Status.OK_STATUS;
			} finally {
				// Raised on every exit, including cancels, which releases the wait in
				// ReshareProjectJob.
				JOB_DONE = true;
				monitor.done();
			}
		}
	}
	
	/**
	 * Shares PROJECT to the repository under the target folder's path plus the user ID, then adds
	 * the project's files with AddFilesJob.
	 */
	class ReshareProjectJob extends Job {
		ICVSRemoteFolder targetFolder;

		public ReshareProjectJob(ICVSRemoteFolder folder) {
			super(RESHARE_STR);
			this.targetFolder = folder;
		}

		protected IStatus run(IProgressMonitor monitor) {
			// Spins until the finally block of CheckoutProjectJob sets JOB_DONE.
			while (JOB_DONE == false) {}
				//delay
			try {
				monitor.beginTask(RESHARE_STR, 100);
				
				// Setup the remote folder for sharing 
				IPreferenceStore store = WorkbenchPlugin.getDefault()
									.getPreferenceStore();
				String userName = store.getString("userID");
			
				// For example, a target path hw1 and a user ID user1 give the module hw1/user1.
				String module = targetFolder.getRepositoryRelativePath() + "/"
						+ userName; 
				ICVSRepositoryLocation location = targetFolder.getRepository();
				ShareProjectOperation op = null;		
				try {
					op = new ShareProjectOperation(getShell(),
							location, PROJECT, module);
					// The add runs only after the share, so the project is already connected to
					// CVS when AddFilesJob adds its files.
					op.run(monitor);	
					AddFilesJob cvsAdd = new AddFilesJob (PROJECT);
					cvsAdd.setSystem(false);
					cvsAdd.run(monitor);		
					return Status.OK_STATUS;	
				} catch (InvocationTargetException ite) {		
					return Status.CANCEL_STATUS;
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				} 
			} finally {
				monitor.done();			
			}
		}
	}
}
