package edu.gallavan.penumbra;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class PenumbraPlugin extends AbstractUIPlugin {
	
	public final static String PLUGIN_ID = "edu.gallavan.penumbra";
	// the shared instance.
	private static PenumbraPlugin plugin;
	//Resource bundle.
	private ResourceBundle resourceBundle;
	//resets action sets of the workbench for an editor
	private boolean resetActions;
	//Makes sure an editor has actually opened
	private boolean editorOpened;
	
	/**
	 * The constructor.
	 */
	public PenumbraPlugin() {
		super();
		// This shared instance is what getDefault and all the static helpers use. It is null until
		// the constructor runs.
		plugin = this;
		// Both flags start false, so nothing is rebound until resetActionSets() is called, except
		// when a reset of the perspective completes.
		resetActions = false;
		editorOpened = false;
		
		try {
			resourceBundle = ResourceBundle.getBundle("edu.gallavan.penumbra.PenumbraPluginResources");
		} catch (MissingResourceException x) {
			// A null bundle makes getResourceString hand back every key unchanged.
			resourceBundle = null;
		}
	}
	
	/**
	 * @see AbstractUIPlugin#start
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The listener is attached only to the window that is active at this moment; off the UI
		// thread, or before any window is active, to the one active once the workbench runs its
		// queued work. Windows opened later get no listener.
		super.start(context);
		//Create the perspective listener that listens for the
		//activation of the Penumbra Perspective
		IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		if (window != null)
			window.addPerspectiveListener(new PenumbraPerspectiveListener());
		else
			getWorkbench().getDisplay().asyncExec(() ->
			getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(new PenumbraPerspectiveListener()));
		
	}//end start
	
	/**
	 * @see AbstractUIPlugin#stop
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}
  
	/**
	 * 
	 * @return Plugin
	 */
	public static PenumbraPlugin getDefault() {
		return plugin;
	}
  
	/**
	 *
	 * @return Workspace
	 */
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * 
	 * @return Active workbench window
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * 
	 * @param key
	 * @return String
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = getDefault().getResourceBundle();
		
		try {
			// Without a bundle, or when the key is absent, the key itself is returned as the text.
			return (bundle != null) ? bundle.getString(key) : key;
		} catch (MissingResourceException x) {
			return key;
		}
	}
  
	/**
	 * 
	 * @return Resource bundle
	 */
	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
  
	/**
	 * Logs a status
	 * @param status
	 */
	public static void log(IStatus status) {
		PenumbraPlugin.getDefault().getLog().log(status);
	}
	
	/**
	 * Logs a throwable
	 * @param throwable
	 */
	public static void log(Throwable throwable) {
		// Every logged throwable gets ERROR as both its severity and its code.
		PenumbraPlugin.log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Penumbra Error", throwable));
	}
	
	/**
	 * 
	 * @return Active Shell
	 */
	public static Shell getActiveWorkbenchShell() {
		return getActiveWorkbenchWindow().getShell();
	}
  
  
	/**
	 * 
	 * @return Workbench page
	 */
	public static WorkbenchPage getWorkbenchPage() {
		// The cast is needed because getActionSets is only on WorkbenchPage.
		return (WorkbenchPage) getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}
	
	/**
	 * The following function causes the PerspectiveListener to reset
	 * the actionSets of the current perspective of the Active Workspace
	 * to those specified in this method.
	 */
	public void resetActionSets() {
		// perspectiveActivated acts only while resetActions is true, and the editor branches only
		// while editorOpened is true. The private overload clears resetActions after binding.
		resetActions = true;
		editorOpened = true;
	}
	
	/**
	 * 
	 * @param path
	 * @return Path
	 */
	public Path findPath(IPath path) {
		// This assumes the path resolves inside this plugin, since the returned URL is read
		// without a check.
		URL pathUrl = find(path);
		return new Path(pathUrl.getPath());
	}
	
	/**
	 * Sets the actionSets of the Perspective that has been passed in
	 * @param page
	 * @param perspective_desc
	 */
	private void resetActionSets(IWorkbenchPage page, IPerspectiveDescriptor perspective_desc) {
		// Set required action sets
		ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
		// Only descriptors the registry finds are added. If none are registered, an empty array is
		// bound.
		ArrayList actionList = new ArrayList();
		
		IActionSetDescriptor editorActionSet = reg.findActionSet("org.eclipse.help.internal.ui.HelpActionSet");				
		if (editorActionSet != null) actionList.add(editorActionSet);
		editorActionSet = reg.findActionSet("edu.gallavan.penumbra.actionSet1");
		if (editorActionSet != null) {
		    actionList.add(editorActionSet);
		}
	    editorActionSet = reg.findActionSet("edu.gallavan.penumbra.ui.Toolbar");
	    if (editorActionSet != null) {
	    	actionList.add(editorActionSet);
	    }
		// Convert ArrayList to Array
		IActionSetDescriptor[] actionSets = new IActionSetDescriptor[actionList.size()];
		// The array is presized to the list, so toArray fills it in place in list order.
		actionSets = (IActionSetDescriptor[])actionList.toArray(actionSets);
		// Bind Penumbra related actionsets to the page's perspective. Showing one fires
		// "actionSetShow", so only those not yet shown are shown.
		for (IActionSetDescriptor actionSet : actionSets)
			if (!Arrays.asList(((WorkbenchPage)page).getActionSets()).contains(actionSet))
				page.showActionSet(actionSet.getId());

		// Set "reset action set" flag to false
		resetActions = false;
	}
	
	/**
	 * This is the listener that listens for the changing of perspectives.
	 * After it changes to the appropriate perspective (no longer just switching
	 * to it), the actionsets are set by calling resetActionSets.  Otherwise it will
	 * do nothing.
	 */
	class PenumbraPerspectiveListener implements IPerspectiveListener{

				/*
				 * (non-Javadoc)
				 * @see org.eclipse.ui.IPerspectiveListener#perspectiveActivated(org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor)
				 */
				public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective_desc) {
					//Check if the active perspective is that of Penumbra
					if (("edu.gallavan.penumbra.ui.PerspectivePenumbra").equals(perspective_desc.getId()) && resetActions) {
						//reset the actionsets to just those added as a part of Penumbra
						resetActionSets(page, perspective_desc);
					}
				}//end perspectiveActivated()
				
				/*
				 * (non-Javadoc)
				 * @see org.eclipse.ui.IPerspectiveListener#perspectiveChanged(org.eclipse.ui.IWorkbenchPage, org.eclipse.ui.IPerspectiveDescriptor, java.lang.String)
				 */
				public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective_desc, String choice) {
					// A "resetComplete" change on the Penumbra perspective, fired once Reset Perspective
					// has rebuilt it, rebinds the action sets without checking either flag.
					// The other two branches run only after
					// resetActionSets() has set editorOpened, and each clears it so the window
					// updates once per call.
					if (choice.equals("resetComplete") && ("edu.gallavan.penumbra.ui.PerspectivePenumbra").equals(perspective_desc.getId())) {
						resetActionSets(page, perspective_desc);						
					} else if(choice.equals("editorOpen") && editorOpened && ("edu.gallavan.penumbra.ui.PerspectivePenumbra").equals(perspective_desc.getId())) {
						resetActionSets(page, perspective_desc);
						// The window is refreshed after binding so the newly turned-on action sets
						// appear at once.
						WorkbenchWindow wbw = (WorkbenchWindow)page.getWorkbenchWindow();
						wbw.updateActionSets();
						//only want the update to happen on the opening of the editor
						editorOpened = false;
					} else if (choice.equals("actionSetShow") && editorOpened && ("edu.gallavan.penumbra.ui.PerspectivePenumbra").equals(perspective_desc.getId())) {
						resetActionSets(page, perspective_desc);
						WorkbenchWindow wbw = (WorkbenchWindow)page.getWorkbenchWindow();
						wbw.updateActionSets();
						//only want the update to happen on the opening of the editor
						editorOpened = false;
					}
				}
				
	}//end PenumbraPerspectiveListener
}
