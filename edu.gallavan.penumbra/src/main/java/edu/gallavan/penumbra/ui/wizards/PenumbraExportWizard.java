/*
 * Submission wizard: the constructor restores or creates a dialog settings section named after the
 * wizard, and init stores the workbench selection. addPages then builds the single
 * PenumbraExportPage from that selection, so init must run first or the page gets a null
 * selection. The page also gets this wizard, which lets it turn Finish on through enableFinish.
 * performFinish hands the work to the page's finish.
 */
package edu.gallavan.penumbra.ui.wizards;

import edu.gallavan.penumbra.ui.submit.PenumbraExportPage;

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

public class PenumbraExportWizard extends Wizard implements IExportWizard {
	private IWorkbench workbench;
	private IStructuredSelection selection;
	private PenumbraExportPage mainPage;
	/**
	 * Finish starts disabled and changes only through enableFinish.
	 */
	private boolean finishEnable = false;
	
	/**
	 * Creates the submission wizard and restores its dialog settings section.
	 */
	public PenumbraExportWizard() {
		AbstractUIPlugin plugin = UIPlugin.getDefault();
		IDialogSettings workbenchSettings = plugin.getDialogSettings();
		IDialogSettings section = workbenchSettings
				.getSection("PenumbraExportWizard");
		
		// On first use no section exists yet, so one is created and later runs find it.
		if (section == null) {
			section = workbenchSettings.addNewSection("PenumbraExportWizard");
		}
		setDialogSettings(section);
	}
	
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public void addPages() {
		super.addPages();
		// Passing this wizard lets the page call enableFinish.
		mainPage = new PenumbraExportPage(selection, this);
		addPage(mainPage);
	}
	
	/**
	 * Returns an image descriptor for the wizard logo.
	 */
	private ImageDescriptor getImageDescriptor(String relativePath) {
		String iconPath = "icons/full/";
		try {
			AbstractUIPlugin plugin = IDEWorkbenchPlugin.getDefault();
			// The icon path is resolved against the IDE workbench plugin's install root, and a
			// malformed URL returns null.
			URL installURL = plugin.getBundle().getEntry("/");
			URL url = new URL(installURL, iconPath + relativePath);
			return ImageDescriptor.createFromURL(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * Method declared on IWorkbenchWizard.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.workbench = workbench;
		selection = currentSelection;
		setWindowTitle("Submit Project");
		setDefaultPageImageDescriptor(getImageDescriptor("wizban/exportzip_wiz.png"));
		setNeedsProgressMonitor(true);
	}
	
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public boolean performFinish() {
		return mainPage.finish();
	}
	
	/**
	 * Only this flag decides whether Finish is allowed.
	 */
	public boolean canFinish(){
	    return finishEnable;
	}
	
	public void enableFinish(boolean enable)
	{
		finishEnable = enable;
	}
}
