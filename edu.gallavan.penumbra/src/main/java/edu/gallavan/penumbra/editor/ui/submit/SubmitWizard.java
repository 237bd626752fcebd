/*
 * Collects every file that has an extension from a chosen project's folders, zips them with a
 * notes entry into the project's root folder, then uploads that zip over SFTP under a numbered
 * name. performFinish drives the whole path: it checks the page input, gathers files through
 * getFolderElements, builds the zip path in the filename field, calls exportToZipFile, then runs
 * submitZipViaSSH inside a progress dialog. The ID and password are copied from the page into
 * fields that the background runnable reads. A failing step shows a message dialog and returns
 * false, so the wizard stays open.
 */
package edu.gallavan.penumbra.editor.ui.submit;

import com.mindbright.jca.security.SecureRandom;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2SFTP;
import com.mindbright.ssh2.SSH2SFTPClient;
import com.mindbright.ssh2.SSH2SimpleClient;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.util.RandomSeed;
import com.mindbright.util.SecureRandomAndPad;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

public class SubmitWizard extends Wizard {
	private SubmitWizardPage exportPage;
	/**
	 * Set in performFinish before the upload runnable starts, which reads this field and the next
	 * two rather than the page.
	 */
	private String SUNetID;
	private String password;
	private String filename;
	private String slText;
	
	public SubmitWizard() {
		super();
		setWindowTitle("Stanford Submission Wizard");
	}
	
	@Override
	public void addPages() {
		exportPage = new SubmitWizardPage();
		addPage(exportPage);
	}

	/**
	 * Returning false keeps the wizard open so the user can correct input and press Finish again.
	 */
	public boolean performFinish() {
		IResource[] children;
		IProject ip = exportPage.getProject();
		SUNetID = exportPage.getSUID();
		password = exportPage.getPassword();
		//*****************
		//Check the cases of Submit
		//*****************
		//If Project is not selected
		if (ip == null) {
			MessageDialog.openInformation(null, "Error!", "Please Select a Project");
			return false;
		}
		//If SUNet ID is empty
		if ("".equals(SUNetID)) {
			MessageDialog.openInformation(null, "Error!", "Please Enter your SUNet ID");
			return false;
		}
		//*****************
		//Find all files that have an extension
		//*****************
		try {
			children = ip.members();
		} catch (CoreException e) {
			MessageDialog.openInformation(null, "Error getting all resources in project!", "Please Try Again");
			return false;
		}
		// Holds only FILE resources: top-level files with an extension here, and nested ones
		// appended by getFolderElements.
		ArrayList elementChildren = new ArrayList();
		for (int i = 0; i < children.length; i++) {
			// IFile
			if ((children[i]).getType() == IResource.FILE
					&& children[i].getFileExtension() != null) {
				elementChildren.add(children[i]);
			}
			// IFolder
			if ((children[i]).getType() == IResource.FOLDER) {
				getFolderElements(elementChildren, children[i]);
			}
		}
		
		//*****************
		//Turn the list of valid files to zip 
		//and save it to the Project Root Folder
		//*****************
		try {
			// For a project at /home/u/ws/Proj with ID abc, the zip becomes
			// /home/u/ws/Proj/abc-Proj.zip; the resource name replaces the description name if
			// reading the description fails.
			filename = ip.getLocation().toString() + "/" + SUNetID + "-" + ip.getDescription().getName() + ".zip";
		} catch (CoreException e) {
			//Just in case the Project Name is not found
			filename = ip.getLocation().toString() + "/" + SUNetID + "-" + ip.getName() + ".zip";
		}
		
		if (!exportToZipFile(elementChildren, filename, ip)) {
			MessageDialog.openInformation(null, "Error!", "Could not create zip file to export");
			return false;
		}
		//*****************
		//Sftp submission of the zip file
		//*****************
		
		final ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
		
		// Every exception from the upload is wrapped in InvocationTargetException, so the catch
		// below can unwrap it with getCause.
		IRunnableWithProgress irp = new IRunnableWithProgress() {			
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					submitZipViaSSH(filename, SUNetID, password, monitor);
				} catch (Exception fe) {
					throw new InvocationTargetException(fe);
				}
			}
		};
		
		try {				
			// Forks off the UI thread and lets the user cancel; run blocks until the runnable
			// finishes or throws.
			pmd.run(true, true, irp);
		} catch (Exception e) {
			// The cause is matched in the order listed and the first match picks the message; a
			// cause matching none, or no cause at all, gets the generic message.
			Throwable cause = e.getCause();
			
			if (cause instanceof IOException) {
				MessageDialog.openInformation(null, "SFTP Error!", cause.getMessage());
			} else if (cause instanceof UnknownHostException) {
				MessageDialog.openInformation(null, "SFTP Error!", "Unknown server.  Please try again.");
			} else if (cause instanceof SSH2SFTP.SFTPException) {
				MessageDialog.openInformation(null, "SFTP Error!", cause.getMessage());
			} else if (cause instanceof SSH2Exception) {
				MessageDialog.openInformation(null, "SFTP Error!", cause.getMessage());
			} else {
				MessageDialog.openInformation(null, "Error!", "Unable to submit via SFTP: Please Try Submission Again");
			}
			
			return false;
		}
		
		MessageDialog.openInformation(null, "Complete", "Submission of project " + ip.getName() + " successful!");
		return true;
	}
	
	
	protected void submitZipViaSSH(String filename, String sunetID, String password, IProgressMonitor monitor) throws IOException, UnknownHostException, SSH2SFTP.SFTPException, SSH2Exception {
		monitor.beginTask("SSH Submission", 0);
		SSH2SFTPClient client = getSFTPConnection(sunetID, password);
		
		//Get list of files at path...
		SSH2SFTP.FileHandle submitDir = client.opendir("/usr/class/cs106a/submissions/");
		// The listing is used only to count earlier submissions when naming the new upload.
		SSH2SFTP.FileAttributes[] submittedFiles = client.readdir(submitDir);
		
		client.close(submitDir);
		// get file name to submit
		String submitFilename = getSubmissionName(submittedFiles, filename);
		monitor.worked(50);
		
		//Upload the File (open for writing, creating and truncating)
		SSH2SFTP.FileHandle uploadHandle = client.open("/usr/class/cs106a/submissions/" + submitFilename, 26, new SSH2SFTP.FileAttributes());
		// The local zip built by exportToZipFile is streamed whole into the remote handle.
		FileInputStream data = new FileInputStream(filename);
		client.writeFully(uploadHandle, data);
		data.close();
		
		monitor.done();
		// Ends the SFTP session once the upload has been written.
		client.terminate();
		monitor.done();
	}
	
	/**
	 * Opens a socket on port 22, wraps it in a transport, authenticates by password through the
	 * simple client, and layers SFTP on that client's connection.
	 */
	private SSH2SFTPClient getSFTPConnection(String sunetID, String password) throws IOException, UnknownHostException, SSH2SFTP.SFTPException, SSH2Exception {	
		//Establish a connection to the submission server
		SSH2Preferences prefs = new SSH2Preferences();
		// The password goes only to a server whose host key the user's known hosts hold for it.
		prefs.setPreference("known-hosts", System.getProperty("user.home") + "/.ssh/known_hosts");
		RandomSeed seed = new RandomSeed();
		// Seeds the generator with 20 bytes from RandomSeed's blocking call; the padded generator
		// is handed to the transport.
		SecureRandomAndPad secureRandom = new SecureRandomAndPad(new SecureRandom(seed.getBytesBlocking(20, false)));
		SSH2Transport transport = new SSH2Transport(new Socket("login.campus.example", 22), prefs, secureRandom);
		SSH2SimpleClient sshClient = new SSH2SimpleClient(transport, sunetID, password);
		
		//Pipe the connection to allow sftp connections
		SSH2SFTPClient sftpClient = new SSH2SFTPClient(sshClient.getConnection(), false);
		
		return sftpClient;
	}
	
	/**
	 * Counts existing names that contain the prefix and adds one; for abc-Proj.zip with
	 * abc-Proj-1.zip and abc-Proj-2.zip present, the result is abc-Proj-3.zip.
	 */
	private String getSubmissionName(SSH2SFTP.FileAttributes[] submittedFiles, String submitName) {
		int count = 1;
		// Strips the directory and the .zip suffix, so /home/u/ws/Proj/abc-Proj.zip gives
		// abc-Proj.
		String prefix = submitName.substring(submitName.lastIndexOf("/") + 1, submitName.lastIndexOf(".zip"));
		for (int i = 0; i < submittedFiles.length; i++) {
			// The match is a substring anywhere in the name, not just a leading prefix.
			if (submittedFiles[i].name.indexOf(prefix) != -1) {
				count++;
			}
		}
		
		return prefix + "-" + count + ".zip";
	}
	
	/**
	 * Returns false if the zip cannot be created, a file cannot be read into it, or the final
	 * notes entry or close fails.
	 */
	protected boolean exportToZipFile(ArrayList elementChildren, String filename, IProject ip) {
		// A project at /Proj gives Proj, so the notes entry becomes Proj/SL-README, beside file
		// entries such as Proj/src/A.java.
		String relProjPath = ip.getFullPath().makeRelative().toString();
		ZipOutputStream output;
		try {
			output = new ZipOutputStream(new FileOutputStream(filename));
		} catch (Exception e) {
			return false;
		}
		
		for (int i = 0; i < elementChildren.size(); i++) {
			//***********
			//Must make sure to not zip the zip file...
			//***********
			if (filename.equals(((IResource) elementChildren.get(i)).getLocation().toString()))
				continue;
			// Entry names are workspace-relative paths, keeping the project folder as the top
			// level inside the zip.
			ZipEntry zipEntry = new ZipEntry(((IResource) elementChildren.get(i)).getFullPath().makeRelative().toString());
			try {	
				// The list holds only FILE resources, so each item is an IFile.
				IFile resourceFile = (IFile) elementChildren.get(i);
				output.putNextEntry(zipEntry);
				output.write(getOutputData(resourceFile));
				output.closeEntry();
			} catch (IOException e) {
				System.out.println("IOExeption");
				return false;
			} catch (CoreException e) {
				System.out.println("Core Exception" + e.getStatus());
				return false;
			}
		}
		
		try {
			ZipEntry zipEntry = new ZipEntry(relProjPath + "/SL-README");
			output.putNextEntry(zipEntry);
			// The notes text comes from the wizard page and is encoded with the platform default
			// charset.
			output.write(exportPage.getSLComments().getBytes());
			output.closeEntry();
			output.close();
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the whole file into memory and closes both streams in the finally block, whether or
	 * not reading throws.
	 */
	private byte[] getOutputData(IFile resourceFile) throws IOException, CoreException {
		InputStream contentStream = null;
		ByteArrayOutputStream output = null;
		try {
			output = new ByteArrayOutputStream();
			// Read in chunks from the file
			contentStream = resourceFile.getContents(false);
			// The buffer is sized by what the stream reports as available at once; the loop below
			// keeps reading into it until read returns no bytes.
			int chunkSize = contentStream.available();
			byte[] readBuffer = new byte[chunkSize];
			int byteCount = contentStream.read(readBuffer);
			while (byteCount > 0) {
				output.write(readBuffer, 0, byteCount);
				byteCount = contentStream.read(readBuffer);
			}
		} finally {
			if (output != null)
				output.close();
			if (contentStream != null)
				contentStream.close();
		}
		return output.toByteArray();
	}
			
	/**
	 * Walks the folder tree depth first, appending into the caller's list in place rather than
	 * returning a new one.
	 */
	protected void getFolderElements(List javaChildren, IResource element) {
		IResource[] children = new IResource[1];
		try {
			children = ((IFolder) element).members();
		} catch (CoreException e) {
		
		}
		for (int i = 0; i < children.length; i++) {
			// IFile
			if ((children[i]).getType() == IResource.FILE
					&& children[i].getFileExtension() != null) {
				javaChildren.add(children[i]);
			}
			// IFolder
			if ((children[i]).getType() == IResource.FOLDER) {
				// Recursion depth equals folder nesting depth.
				getFolderElements(javaChildren, children[i]);
			}
		}
	}
	
	
}
