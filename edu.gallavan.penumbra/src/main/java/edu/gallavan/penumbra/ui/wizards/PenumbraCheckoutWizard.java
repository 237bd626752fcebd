package edu.gallavan.penumbra.ui.wizards;

import edu.gallavan.penumbra.ui.submit.PenumbraCheckoutPage;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.UIPlugin;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Export wizard with a single PenumbraCheckoutPage. The basic flag picks both the page mode and
 * the window title.
 */
public class PenumbraCheckoutWizard extends Wizard implements IExportWizard {
	private IWorkbench workbench;
	private IStructuredSelection selection;
	private PenumbraCheckoutPage mainPage;
	private final boolean DEBUG = false;
	private boolean IS_BASIC = false;
	
	/**
	 * Creates the checkout wizard and restores its dialog settings section.
	 */
	public PenumbraCheckoutWizard(boolean isBasic) {
		AbstractUIPlugin plugin = UIPlugin.getDefault();
		IDialogSettings workbenchSettings = plugin.getDialogSettings();
		IDialogSettings section = workbenchSettings
				.getSection("PenumbraCheckoutWizard");
		// This must be stored here, because addPages builds the page from it.
		IS_BASIC = isBasic;
		
		// The section is created on first use, so later openings reuse the same stored settings.
		if (section == null) {
			section = workbenchSettings.addNewSection("PenumbraCheckoutWizard");
		}
		setDialogSettings(section);
	}
	
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public void addPages() {
		super.addPages();
		mainPage = new PenumbraCheckoutPage(IS_BASIC);
		addPage(mainPage);
	}
	
	/**
	 * Returns an image descriptor for the wizard logo.
	 */
	private ImageDescriptor getImageDescriptor(String relativePath) {
		// The path is resolved against the IDE workbench plugin's install URL. Returns null when the
		// URL cannot be formed.
		String iconPath = "icons/full/";
		try {
			AbstractUIPlugin plugin = IDEWorkbenchPlugin.getDefault();
			URL installURL = plugin.getBundle().getEntry("/");
			URL url = new URL(installURL, iconPath + relativePath);
			return ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException e) {
			if(DEBUG)
				e.printStackTrace();
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * Method declared on IWorkbenchWizard.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.workbench = workbench;
		this.selection = currentSelection;
		if(!IS_BASIC)
			setWindowTitle("Checking out Project");
		else
			setWindowTitle("Checking out Basic Project");
		setDefaultPageImageDescriptor(getImageDescriptor("wizban/exportzip_wiz.png"));
		setNeedsProgressMonitor(true);
	}
	
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public boolean performFinish() {
		// The page decides the result. In Eclipse, returning false keeps the wizard open.
		return mainPage.finish();
	}
	
}
