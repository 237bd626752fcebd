package edu.gallavan.penumbra.ui.wizards;

import edu.gallavan.penumbra.ui.submit.PenumbraVerificationPage;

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
 * Export wizard with one PenumbraVerificationPage, used to confirm a project submission before it
 * is made.
 */
public class PenumbraConfirmWizard extends Wizard implements IExportWizard {
	private IWorkbench workbench;
	private PenumbraVerificationPage mainPage;
	
	/**
	 * Creates the confirmation wizard and restores its dialog settings section.
	 */
	public PenumbraConfirmWizard() {
		AbstractUIPlugin plugin = UIPlugin.getDefault();
		IDialogSettings workbenchSettings = plugin.getDialogSettings();
		IDialogSettings section = workbenchSettings
				.getSection("PenumbraConfirmWizard");
		
		// The section is created under this name the first time, so later openings reuse the
		// stored dialog settings.
		if (section == null) {
			section = workbenchSettings.addNewSection("PenumbraConfirmWizard");
		}
		setDialogSettings(section);
	}
	
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public void addPages() {
		super.addPages();
		mainPage = new PenumbraVerificationPage();
		addPage(mainPage);
	}
	
	/**
	 * Returns an image descriptor for the wizard logo.
	 */
	private ImageDescriptor getImageDescriptor(String relativePath) {
		// The path is resolved against the IDE workbench plugin's install URL. A malformed URL yields
		// null instead of an exception.
		String iconPath = "icons/full/";
		try {
			AbstractUIPlugin plugin = IDEWorkbenchPlugin.getDefault();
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
		setWindowTitle("Confirm Project Submission");
		setDefaultPageImageDescriptor(getImageDescriptor("wizban/exportzip_wiz.png"));
		setNeedsProgressMonitor(true);
	}
	
	/* (non-Javadoc)
	 * Method declared on IWizard.
	 */
	public boolean performFinish() {
		// Whether the wizard closes depends entirely on the verification page's finish result.
		return mainPage.finish();
	}
	
}
