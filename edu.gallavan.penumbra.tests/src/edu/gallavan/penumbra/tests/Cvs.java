/*
 * Test helpers around the cvs command and the Penumbra preference page: cvs runs the command on
 * the repository at ROOT, module and head build and read fixtures through it, and setPreferences
 * fills the page found by field and button, then applies it.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The CVS repository of the local SSH server (sshd/setup.sh), its fixtures made with the cvs
 * command, and the Checkout/Submit preferences set through their page.
 */
final class Cvs {
	static final String ROOT = System.getProperty("penumbra.state") + "/cvsroot";
	static final String USER = "student";

	private Cvs() {
	}

	/** Runs the cvs command on the repository in dir and returns its output; fails on an error. */
	static String cvs(File dir, String... args) throws Exception {
		// The repository comes before the args: cvs(dir, "-Q", "co", x) runs cvs -d ROOT -Q co x
		// in dir.
		String[] command = new String[args.length + 3];
		command[0] = "cvs";
		command[1] = "-d";
		command[2] = ROOT;
		System.arraycopy(args, 0, command, 3, args.length);
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Output, stderr included, is read to the end before waitFor, so the process never blocks
		// on a full pipe; a nonzero exit fails with that output as the message.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	/** Makes a module whose files, given as path, content, path, content..., are committed on its trunk. */
	static void module(String name, String... files) throws Exception {
		Path dir = Files.createTempDirectory(name);
		// Importing the empty temporary directory creates the module on the server; the checkout
		// then gives a working copy to add files in.
		cvs(dir.toFile(), "-Q", "import", "-m", "fixture", name, "penumbra", "start");
		cvs(dir.toFile(), "-Q", "co", name);
		Set<String> added = new HashSet<>();
		// Files come as path, content pairs; an odd count throws on files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			Path file = dir.resolve(name).resolve(files[i]);
			Files.createDirectories(file.getParent());
			Files.writeString(file, files[i + 1]);
			String[] parts = files[i].split("/");
			// Each path prefix is added once, parents first: "student/Hello.java" adds "student"
			// then "student/Hello.java", and a second student file adds only itself.
			for (int j = 1; j <= parts.length; j++) {
				String path = String.join("/", Arrays.copyOf(parts, j));
				if (added.add(path))
					cvs(dir.resolve(name).toFile(), "-Q", "add", path);
			}
		}
		cvs(dir.resolve(name).toFile(), "-Q", "ci", "-m", "fixture");
	}

	/** The text of a file at the head of the repository. */
	static String head(String path) throws Exception {
		// -p prints the file to standard output instead of writing it, and -Q keeps other messages
		// out, so the output is the content alone.
		return cvs(new File("/"), "-Q", "co", "-p", path);
	}

	/** Opens Window > Preferences > Penumbra > Checkout/Submit, without blocking. */
	static Shell openPreferences() {
		Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(parent,
				"edu.gallavan.penumbra.ui.preferences.SubmitPreferencePage", null, null);
		// Not blocking lets open return, so the test can fill the shell on its own thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	/** The text field after the label with this text. */
	static Text field(Shell shell, String label) {
		boolean found = false;
		// Controls are taken in Robot.all's order; the first Text after the matching Label is
		// returned.
		for (Control control : Robot.all(shell)) {
			if (control instanceof Label l && l.getText().equals(label))
				found = true;
			else if (found && control instanceof Text text)
				return text;
		}
		throw new AssertionError("no field " + label);
	}

	static Button button(Shell shell, String label) {
		for (Control control : Robot.all(shell))
			if (control instanceof Button button && button.getText().replace("&", "").equals(label))
				return button;
		throw new AssertionError("no button " + label);
	}

	/** Sets the CVS preferences to the local server with this root, in CVS or turnin mode, and presses OK. */
	static void setPreferences(String root, boolean turnin) {
		Shell shell = openPreferences();
		field(shell, "CVS Host").setText("localhost");
		field(shell, "CVS Root").setText(root);
		field(shell, "User Name").setText(USER);
		// Both radio buttons are set, since setSelection on one does not clear the other.
		button(shell, "using CVS").setSelection(!turnin);
		button(shell, "using turnin (turnin must be installed)").setSelection(turnin);
		Robot.click(shell, "Apply and Close");
		// A page that rejects the values keeps the dialog open, which this check catches.
		assertEquals(true, shell.isDisposed(), "preferences closed");
	}
}
