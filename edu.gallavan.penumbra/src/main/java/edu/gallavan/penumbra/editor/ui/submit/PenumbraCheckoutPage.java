/*
 * Shows a wizard page listing the CVS modules of the repository named in the preferences and, on
 * finish, checks out the one chosen. finish looks in the chosen folder for a skeleton module and a
 * module matching the user ID, runs CheckoutProjectJob on its own thread and, for some cases,
 * ReshareProjectJob, which shares the checked-out project under a folder named for the user and
 * adds its files. The two jobs share JOB_DONE, PROJECT and newProject: the checkout sets them and
 * the reshare waits on the flag. With its basic flag the checkout first deletes and commits the
 * project's resources, and disconnects the project afterwards.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import edu.gallavan.penumbra.ui.submit.CheckoutOp;
import edu.gallavan.penumbra.ui.submit.NameReader;
import edu.gallavan.penumbra.ui.submit.PenumbraResourceTreeGroup;
import edu.gallavan.penumbra.ui.submit.Shared;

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
	public static final int PROGRESS_BUSYCURSOR = 2;
	/**
	 * Name of the template module, matched in any case by getStudentFolder.
	 */
	private final String SKELETON = "skeleton";
	/**
	 * A member with this name, in any case, marks a folder as the user's module.
	 */
	private final String PROJECTFILE = ".project";
	private final String CHECKOUT_STR = "Fetching Project...";
	private final String RESHARE_STR = "Resharing Project...";
	/**
	 * Set false by each new CheckoutProjectJob and true when its run ends by any path;
	 * ReshareProjectJob spins until it is true.
	 */
	private boolean JOB_DONE = false;
	/**
	 * The project the last successful checkout wrote into; ReshareProjectJob shares it.
	 */
	private IProject PROJECT = null;
	
	private final boolean DEBUG = false;
	
	// Define content nodes
	private PenumbraRemoteContentProvider contentProvider;
	/**
	 * Set by CheckoutProjectJob to the workspace project named after the remote folder's parent;
	 * getSelectedResources returns it.
	 */
	private IProject newProject;
	/**
	 * Root of every CVS repository location; getTreeInput narrows it when the configured
	 * repository is found.
	 */
	private AllRootsElement root;
	private String MODULE_NAME;
	
	protected PenumbraResourceTreeGroup viewer;
	/**
	 * Chooses the page wording, the confirmation in finish and which checkout branch runs.
	 */
	protected boolean IS_BASIC = false;
	
	/**
	 * Filled by getStudentFolder with the skeleton module and the user's module in the chosen
	 * folder, each null when absent.
	 */
	private ICVSRemoteFolder SKELETON_FOLDER;
	private ICVSRemoteFolder STUDENT_FOLDER;
	
	/**
	 * The repository check runs at once, before any control of this page exists.
	 */
	public PenumbraCheckoutPage(boolean isBasic) {
		super("PenumbraCheckoutPage");

		if(!isBasic) {
			setTitle("Checkout Project");
			setDescription("Please select the project you would like to work on");
		}
		else {
			setTitle("Checkout Basic Project");
			setDescription("Please select the project you would like to work on.\n WARNING: This will delete all files in your current project. ");
		}
		IS_BASIC = isBasic;
		
		// Check repository, see if cvs preferences are set up correctly
		checkRepository();
		
		root = new AllRootsElement();
		
	}
	
	public void checkRepository() {
		//checks if user has valid cvs, userid in preferences
		//if not, this pops up a dialog
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		// Both a true "CVSSetUp" value and any stored "penumbraPreferencesSet" key are needed; the
		// dialog only informs and does not stop the wizard.
		if(! store.getBoolean("CVSSetUp") || ! store.contains("penumbraPreferencesSet"))
			MessageDialog.openInformation(this.getShell(), "Error", "Before you can check out a project you need to set up the Penumbra preferences correctly. To do so select Window > Preferences > Penumbra > Checkout/Submit. Type in your user name and click 'OK' !");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout());
 	    GridData data = new GridData(GridData.FILL_BOTH);
 	    data.heightHint = 200;
 	    composite.setLayoutData(data);
		composite.setFont(parent.getFont());		
		Label projectLabel = new Label (composite, SWT.NONE);
		projectLabel.setText("Available Projects");	
		
		
			// If building the tree group throws NegativeArraySizeException the method returns
			// before setControl and viewer stays unset, so finish returns false.
			try {
				viewer = new PenumbraResourceTreeGroup(
				composite,
				getTreeInput(),
				getContentProvider(),                                               
				WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(),
				null,                                                          
				WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(),
				SWT.NULL,
				DialogUtil.inRegularFontMode(parent));
			}catch (NegativeArraySizeException e) {
				return;
			}
		
		
		setControl(composite);

	}

	/**
	 * Returns true when the wizard may close. Each failure shows a dialog, re-enables the shell
	 * and returns false; declining the basic warning returns true without checking anything out.
	 */
	public boolean finish(){
		
		if(viewer == null)
			return false;
		
		if(IS_BASIC && ! MessageDialog.openConfirm(this.getShell(), "Warning", "Checking out the basic project will delete all your personal local and remote resources for this project.\nAre you sure you want to continue?"))
			return true;
		
		Object[] selectedProject = viewer.getSelectedResources().toArray();
		if(selectedProject.length == 0) {
			MessageDialog.openError(this.getShell(), "No Project Selected", "You need to select the project you would like to check out!");
			this.getShell().setEnabled(true);
			return false;
		}
		
		// Get the student's available assignments; a failed listing stops here
		try {
			// Only the first selected item is used, and it must be a remote folder.
			getStudentFolder((ICVSRemoteFolder) selectedProject[0]);
		} catch (TeamException e) {
			MessageDialog.openError(getContainer().getShell(), "Checkout Error", "An error occured during the checkout of the project.\n" + e.getMessage());
			this.getShell().setEnabled(true);
			return false;
		}
		
		if(SKELETON_FOLDER == null) {
			MessageDialog.openError(getContainer().getShell(), "Checkout Error", "The project is not available for checkout yet!");
			this.getShell().setEnabled(true);
			return false;
		}

		CheckoutProjectJob checkout = null;

		// A basic checkout with no user module fetches the skeleton; a normal one with a user
		// module fetches that module; any other mix, a first normal checkout or a basic one when a
		// user module exists, fetches the skeleton and reshares it under the user's name.
		if(STUDENT_FOLDER == null && IS_BASIC) {
			// Checkout a basic project
			checkout = new CheckoutProjectJob(SKELETON_FOLDER, true);
			checkout.setSystem(false);
			// The job runs on this thread rather than being scheduled, so its status is ready
			// here; success returns the shared OK_STATUS constant, so a reference comparison
			// suffices.
			if(checkout.run(new NullProgressMonitor()) != Status.OK_STATUS) {
				MessageDialog.openError(getContainer().getShell(), "Checkout Error", "An error occured during the checkout of the project.");
				this.getShell().setEnabled(true);
				return false;
			}
		} else if(STUDENT_FOLDER != null && ! IS_BASIC) {
			// Checkout student's personal project
			checkout = new CheckoutProjectJob(STUDENT_FOLDER, false);
			checkout.setSystem(false);
			if(checkout.run(new NullProgressMonitor()) != Status.OK_STATUS) {
				MessageDialog.openError(getContainer().getShell(), "Checkout Error", "An error occured during the checkout of the project.");
				this.getShell().setEnabled(true);
				return false;
			}

		} else {
			// Checkout a personal skeleton for the first time
			
			// Checkout the remote template
			checkout = new CheckoutProjectJob(SKELETON_FOLDER, true);
			checkout.setSystem(false);
			if(checkout.run(new NullProgressMonitor()) != Status.OK_STATUS) {
				MessageDialog.openError(getContainer().getShell(), "Checkout Error", "An error occured during the checkout of the project.");
				this.getShell().setEnabled(true);
				return false;
			}
			
			
			// The checkout has already returned, so JOB_DONE is true and the reshare's wait ends
			// at once.
			ReshareProjectJob reshare = new ReshareProjectJob((ICVSRemoteFolder) SKELETON_FOLDER.getParent());
			reshare.setSystem(false);
			if(reshare.run(new NullProgressMonitor()) != Status.OK_STATUS) {
				MessageDialog.openError(getContainer().getShell(), "Checkout Error", "An error occured during the checkout of the project.");
				this.getShell().setEnabled(true);
				return false;
			}

		}
		
		return true;
		
	}
	/**
	 * Returns null for objects that aren't IAdaptable, otherwise whatever adapter they give, which
	 * may be null.
	 */
	protected IWorkbenchAdapter getAdapter(Object o) {
		if (!(o instanceof IAdaptable))
			return null;
		return (IWorkbenchAdapter) ((IAdaptable) o).getAdapter(IWorkbenchAdapter.class);
	}
	/**
	 * Created on first use and reused afterwards.
	 */
	protected PenumbraRemoteContentProvider getContentProvider() {
		if(contentProvider == null)
			contentProvider = new PenumbraRemoteContentProvider();
		return contentProvider;
	}
	protected Hashtable getProviderMapping() {
		return getProviderMapping(getSelectedResources());
	}
	/**
	 * Groups resources into lists keyed by the RepositoryProvider of each one's project, keeping
	 * input order within each list.
	 */
	protected Hashtable getProviderMapping(IResource[] resources) {
		Hashtable result = new Hashtable();
		for (int i = 0; i < resources.length; i++) {
			RepositoryProvider provider = RepositoryProvider.getProvider(resources[i].getProject());
			List list = (List) result.get(provider);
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
	// Define the resources target to be shared with CVS.  The Shared class
	// determines which resources are eligible for adding so this is really
	// just the staring point.
	protected IResource[] getSelectedResources() {
		// Holds null until a CheckoutProjectJob has run.
		IResource[] newProjects = {newProject};
		return newProjects;
	}
	
	// Get the student's remote folders.
	// Either the reference module (skeleton) and the student's module 
	// or just the student's module.
	protected void getStudentFolder(ICVSRemoteFolder remoteFolder) throws TeamException {
		
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		String userName = store.getString("userID");
		
		// Both folders are reset so that results from an earlier selection don't carry over. If
		// the listing throws TeamException, it goes to the caller, which checks nothing out.
		SKELETON_FOLDER = null;
		STUDENT_FOLDER = null;
		
		ICVSRemoteResource[] children;

		children = remoteFolder.members(new NullProgressMonitor());
		String folderName = "";
		NameReader nameReader;
		
		for(int i = 0; i < children.length; i++) {
			folderName = children[i].getName();
			
			nameReader = new NameReader();
			nameReader.processString(folderName);
			
			// If several children match the user, the last one examined sets MODULE_NAME, and the
			// last with a project file sets STUDENT_FOLDER.
			if(nameReader.hasMember(userName)) {
				MODULE_NAME = folderName;
				ICVSRemoteResource[] files = ((ICVSRemoteFolder) children[i]).members(new NullProgressMonitor());
				
				// only a folder that contains a .project file counts as the student's module folder
				for(int j = 0; j < files.length; j++) {
					if (files[j].getName().equalsIgnoreCase(PROJECTFILE)) { //PROJECT FILE
						STUDENT_FOLDER = (ICVSRemoteFolder) children[i];
					}
				}		
			}
			// This check is independent of the user match, so one child can be both.
			if(children[i].getName().equalsIgnoreCase(SKELETON)) {
				SKELETON_FOLDER = (ICVSRemoteFolder) children[i];
			}
		}
	}
	
	// Construct a content tree with the remote folders and files
	protected Object getTreeInput() {
		
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		IWorkbenchAdapter adapter = getAdapter(root);
		
		if (adapter instanceof CVSModelElement) {
			Object[] children = ((CVSModelElement) adapter).getChildren(root);
			for(int i = 0; i < children.length; i++) {
				if(children[i] instanceof RepositoryRoot && 
					((RepositoryRoot) children[i]).getRoot().getHost().equalsIgnoreCase(store.getString("host")) &&
					((RepositoryRoot) children[i]).getRoot().getRootDirectory().equalsIgnoreCase(store.getString("root"))) {
		
					IWorkbenchAdapter adapterRep = getAdapter(children[i]);
					Object[] grandChildren = ((CVSModelElement) adapterRep).getChildren(children[i]);
					
					for(int j = 0; j < grandChildren.length; j++) {
						if(grandChildren[j] instanceof CVSTagElement) {
							return grandChildren[j];
						}
					}
				}
			}
		}

		return root;
	}

	/**
	 * Runs runnable through the repository manager under a ProgressMonitorDialog; the dialog's own
	 * exceptions propagate to the caller.
	 */
	protected final void run(final IRunnableWithProgress runnable, boolean cancelable, int progressKind) throws InvocationTargetException, InterruptedException {

		final Exception[] exceptions = new Exception[1];
		
		IRunnableWithProgress innerRunnable = new IRunnableWithProgress() {
					
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						RepositoryManager manager = getRepositoryManager();
						manager.run(runnable, monitor);	
				}
		};
	
		switch(progressKind) {
			default:
				new ProgressMonitorDialog(getShell()).run(cancelable, true, innerRunnable);
		}	
		if(exceptions[0] != null) {
			if(exceptions[0] instanceof InvocationTargetException) {
				throw (InvocationTargetException)exceptions[0];
			} else {
				throw (InterruptedException)exceptions[0];
			}
		}		
	}
	
	
	//
	//	Jobs
	//
	
	class ReshareProjectJob extends Job {

		ICVSRemoteFolder targetFolder;
		/**
		 * folder is the parent of the skeleton module; the user's module path is built under it.
		 */
		public ReshareProjectJob(ICVSRemoteFolder folder) {
			super(RESHARE_STR);
				targetFolder = folder;
		}

		
		/**
		 * Shares PROJECT in the folder's repository as module path plus user ID, so path
		 * "course/hw1" and ID "u1" give "course/hw1/u1", then runs AddFilesJob on this thread.
		 * Either share failure returns CANCEL.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			// Wait for the checkout job to finish
			while(!JOB_DONE){}
			
			try {

				monitor.beginTask(RESHARE_STR, 100);
				
				IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
				String userName = store.getString("userID");

				String module = targetFolder.getRepositoryRelativePath() + "/" + userName;
				ICVSRepositoryLocation location = targetFolder.getRepository();
				ShareProjectOperation op;

				try {
					op = new ShareProjectOperation(getShell(), location, PROJECT, module);
					op.run(monitor);
				
					AddFilesJob cvsAdd = new AddFilesJob(PROJECT);
					cvsAdd.setSystem(false);
					// AddFilesJob's own status is not checked, so its failures leave this job's
					// result at OK.
					cvsAdd.run(monitor);
					
				} catch (InvocationTargetException e) {
					return Status.CANCEL_STATUS;
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				}

			} finally {
				monitor.done();
			}

			return Status.OK_STATUS;
			
		}
		
	}
	
	/**
	 * Checks out remoteFolder into the workspace project named after the folder's parent and
	 * records it in newProject and PROJECT. Any failure returns CANCEL, and JOB_DONE is set true
	 * on every exit.
	 */
	class CheckoutProjectJob extends Job {

		ICVSRemoteFolder remoteFolder;
		/**
		 * Shadows the page's IS_BASIC; finish passes true for every skeleton checkout, even when
		 * the page is not basic.
		 */
		boolean IS_BASIC;
		
		public CheckoutProjectJob(ICVSRemoteFolder folder, boolean is_basic) {
			super(CHECKOUT_STR);
				remoteFolder = folder;
				// Clearing the flag here, before run, makes a waiting ReshareProjectJob block
				// until this job ends.
				JOB_DONE = false;
				IS_BASIC = is_basic;
		}

		protected IStatus run(IProgressMonitor monitor) {

			try{
				ICVSRemoteFolder[] folders = {remoteFolder};
			
				List targetProjects = new ArrayList();
				Map targetFolders = new HashMap();
				for (int i = 0; i < folders.length; i++) {
					IProject project = null;
					
					// For example, a remote folder course/hw1/skeleton gives the project hw1.
					String name = (folders[i].getParent()).getName();  // name of the parent remote folder
					project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
					
					targetFolders.put(name, folders[i]); //either the module (skeleton or student's repository)
					targetProjects.add(project);
					
					newProject = project; //the eclipse project
				}
				IResource[] projects = (IResource[]) targetProjects.toArray(new IResource[targetProjects.size()]);
				
				monitor.beginTask(CHECKOUT_STR, 100);

				if(projects.length != 0){
					IProject[] localFolders = new IProject[projects.length];
					ICVSRemoteFolder[] remoteFolders = new ICVSRemoteFolder[projects.length];
					for (int i = 0; i < projects.length; i++) {
						localFolders[i] = (IProject) projects[i];
						remoteFolders[i] = (ICVSRemoteFolder) targetFolders.get(projects[i].getName());
					}

					Shared sh = new Shared(localFolders[0]);
					// Need to delete this resource so that it can be checked out.
					if(IS_BASIC) {
						sh.deleteResources();

						IResource[] res = sh.getWorkspaceResources();
						RepositoryProvider.getProvider(res[0].getProject(), CVSProviderPlugin.getTypeId());
						
						if(res != null) {
							CommitOp commit = new CommitOp(
									PenumbraMapping.convertResourcesToMappings(res));
			
							try {
								// A failed commit or an interrupt cancels before anything is
								// checked out.
								commit.execute(monitor);
							} catch (CVSException e) {
								// FATAL ERROR EXIT
								return Status.CANCEL_STATUS;
							} catch (InterruptedException e) {
								// FATAL ERROR EXIT
								return Status.CANCEL_STATUS;
							}
						}
					}
				
					// Run a simple operation to check out an eclipse project
					try {
						new CheckoutOp(localFolders[0], remoteFolder).execute(monitor);
					} catch (CVSException e) {
						// FATAL ERROR EXIT
						return Status.CANCEL_STATUS;

					} catch (InterruptedException e) {
						// FATAL ERROR EXIT
						return Status.CANCEL_STATUS;

					}
					
					// Set only after a successful checkout; ReshareProjectJob shares this project.
					PROJECT = localFolders[0];
					if(IS_BASIC) {
						// The true argument asks the operation to unmanage the project as it
						// disconnects it from CVS.
						DisconnectOperation disconn = new DisconnectOperation(null, new IProject[]{PROJECT}, true);
						try {
							disconn.run(monitor);
						} catch (InvocationTargetException e) {
							// FATAL ERROR EXIT
							return Status.CANCEL_STATUS;
						} catch (InterruptedException e) {
							// FATAL ERROR EXIT
							return Status.CANCEL_STATUS;
						} catch (NullPointerException e) {
							// FATAL ERROR EXIT
							return Status.CANCEL_STATUS;
						}

					}
					
					return Status.OK_STATUS;
				}
				
			} finally {
				JOB_DONE = true;
				monitor.done();
			}
			
			return Status.CANCEL_STATUS;
		}

	}
}
