/*
 * Tests PenumbraExportWizard in both modes chosen by the workbench preference "submitMode": false
 * commits a checked-out project to CVS, true runs a configured turnin command. open initialises
 * the wizard as File > Export does and hands every dialog to Robot answers. The first answer gets
 * the wizard itself and later ones get the messages it shows, so seen.get(1) is usually the
 * message under test. Preferences are global, so turnin tests set submitMode back to false in
 * finally, and after each test the log must hold no errors.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gallavan.penumbra.ui.wizards.PenumbraExportWizard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SubmitTest {

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	/** Opens the wizard as File > Export does, on the selected resources, and answers its dialogs. */
	@SafeVarargs
	static void open(IWizard wizard, Object selected, Consumer<Shell>... answers) {
		((org.eclipse.ui.IWorkbenchWizard) wizard).init(PlatformUI.getWorkbench(),
				selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
		// WizardDialog.open blocks in its own event loop; Robot's timer keeps firing there, so the
		// wizard shell is seen first and goes to the first answer.
		Robot.run(() -> new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard).open(), answers);
	}

	/**
	 * files come as name and content pairs, so project("P", "A.java", "class A {}") creates one
	 * file; an odd count throws on files[i + 1].
	 */
	static IProject project(String name, String... files) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		for (int i = 0; i < files.length; i += 2)
			project.getFile(files[i]).create(new ByteArrayInputStream(files[i + 1].getBytes()), true, null);
		return project;
	}

	static Consumer<Shell> finish = shell -> Robot.click(shell, "Finish");

	/** Finish, whose error message the next answer reads, then Cancel. */
	static Consumer<Shell> failedFinish = shell -> {
		// If Finish shows a blocking message, that message's own event loop keeps Robot polling,
		// so the next answer closes it before Cancel closes the wizard, which failures leave open.
		Robot.click(shell, "Finish");
		Robot.click(shell, "Cancel");
	};

	@Test
	void cvsModeAddsNewFilesAndCommitsChanges() throws Exception {
		Cvs.setPreferences(Cvs.ROOT, false);
		// The millisecond suffix gives a fresh module each run, so earlier runs' repository
		// contents do not interfere.
		String module = "submit" + System.currentTimeMillis();
		Cvs.module(module, "student/.project", CheckoutTest.PROJECT_FILE, "student/Hello.java", "class Hello {}",
				"skeleton/.project", CheckoutTest.PROJECT_FILE);
		CheckoutTest.checkout(false, CheckoutTest.choose(module));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(module);
		// One changed file and one new file cover both committing a change and adding a file.
		project.getFile("Hello.java").setContents(new ByteArrayInputStream("class Hello { int x; }".getBytes()), true, false, null);
		project.getFile("New.java").create(new ByteArrayInputStream("class New {}".getBytes()), true, null);

		open(new PenumbraExportWizard(), project, finish, Robot.press("OK"));

		// Index 1 is the message that follows the wizard at index 0.
		assertTrue(Robot.seen.get(1).startsWith("Submission Successful"), Robot.seen.toString());
		assertEquals("class Hello { int x; }", Cvs.head(module + "/student/Hello.java"));
		assertEquals("class New {}", Cvs.head(module + "/student/New.java"));
		String log = Cvs.cvs(new File("/"), "-Q", "rlog", "-r1.2", module + "/student/Hello.java");
		// The line after "date:" must be a Date.toString-style timestamp (day, month,
		// day-of-month, time, zone, year) followed by the "=" separator line.
		assertTrue(log.matches("(?s).*\ndate: [^\n]*\n\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\w+ \\d{4}\n=.*"), "the date is the log message: " + log);
	}

	@Test
	void cvsModeCommitsTheFilesAddedWhenTheSkeletonWasReshared() throws Exception {
		Cvs.setPreferences(Cvs.ROOT, false);
		String module = "reshared" + System.currentTimeMillis();
		Cvs.module(module, "skeleton/.project", CheckoutTest.PROJECT_FILE, "skeleton/src/Hello.java", "class Hello {}",
				"skeleton/.classpath", "<classpath><classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>");
		CheckoutTest.checkout(false, CheckoutTest.choose(module));

		open(new PenumbraExportWizard(), ResourcesPlugin.getWorkspace().getRoot().getProject(module), finish, Robot.press("OK"));

		assertEquals("class Hello {}", Cvs.head(module + "/student/src/Hello.java"));
	}

	@Test
	void cvsModeShowsWhyTheCommitFailed() throws Exception {
		Cvs.setPreferences(Cvs.ROOT, false);
		String module = "refused" + System.currentTimeMillis();
		Cvs.module(module, "student/.project", CheckoutTest.PROJECT_FILE, "skeleton/.project", CheckoutTest.PROJECT_FILE);
		CheckoutTest.checkout(false, CheckoutTest.choose(module));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(module);
		project.getFile("New.java").create(new ByteArrayInputStream("class New {}".getBytes()), true, null);
		// The server's commit check refuses this module.
		Path commitinfo = Path.of(Cvs.ROOT, "CVSROOT/commitinfo");
		String checks = Files.readString(commitinfo);
		// A commitinfo line "^module /bin/false" makes the server run false before any commit
		// under the module, refusing it; finally restores the file so other tests can commit.
		Files.writeString(commitinfo, checks + "^" + module + " /bin/false\n");
		try {
			open(new PenumbraExportWizard(), project, failedFinish, Robot.press("OK"));
		} finally {
			Files.writeString(commitinfo, checks);
		}
		// The message must carry the CVS failure text, not only a generic title.
		assertTrue(Robot.seen.get(1).startsWith("Submission Error") && Robot.seen.get(1).contains("error while performing the \"cvs commit\" command"), Robot.seen.toString());
	}

	@Test
	void cvsModeErrors() throws Exception {
		// A plain project not checked out from CVS.
		IProject plain = project("Plain" + System.currentTimeMillis(), "A.java", "class A {}");
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		store.setValue("submitMode", false);
		// With CVSSetUp false, the setup message comes before any other check.
		store.setValue("CVSSetUp", false);
		open(new PenumbraExportWizard(), plain, failedFinish, Robot.press("OK"));
		assertTrue(Robot.seen.get(1).contains("Before you can submit a project"), Robot.seen.toString());

		store.setValue("CVSSetUp", true);
		// With setup done, a null selection and then a non-CVS project each give their own
		// message.
		open(new PenumbraExportWizard(), null, failedFinish, Robot.press("OK"));
		assertTrue(Robot.seen.get(1).startsWith("No Project Selected"), Robot.seen.toString());
		open(new PenumbraExportWizard(), plain, failedFinish, Robot.press("OK"));
		assertTrue(Robot.seen.get(1).contains("cannot be checked-in"), Robot.seen.toString());
	}

	/** Picks the project name at index in the wizard's list of hw1..hw3, then Finish. */
	static Consumer<Shell> name(int index) {
		return shell -> {
			// Reducing to the last Combo in tree order picks the project-name list.
			Combo names = (Combo) Robot.all(shell).stream().filter(c -> c instanceof Combo).reduce((a, b) -> b).get();
			assertEquals(List.of("hw1", "hw2", "hw3"), List.of(names.getItems()));
			names.select(index);
			// select does not notify, so Selection is sent for the wizard to record the choice.
			names.notifyListeners(SWT.Selection, null);
			Robot.click(shell, "Finish");
		};
	}

	/** Turnin mode with this command, projects hw1..hw3 of class cs180. */
	static IPreferenceStore turnin(String command, boolean compress) {
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		store.setValue("submitMode", true);
		store.setValue("compress", compress);
		store.setValue("turninCommand", command);
		store.setValue("classID", "-c cs180");
		store.setValue("projectOption", "-p");
		store.setValue("projectNamePrefix", "hw");
		// Prefix "hw" and count 3 give the names hw1, hw2, hw3 checked in name.
		store.setValue("numberOfProjects", 3);
		return store;
	}

	@Test
	void turninModeShowsAllTheCommandsOutputAndWhyItFailed() throws Exception {
		Path command = Files.createTempFile("turnin", ".sh");
		// More error output than a pipe holds, written while nobody reads the output.
		Files.writeString(command, "#!/bin/sh\nfor i in $(seq 1700); do echo \"line $i of what turnin says\"; done >&2\n");
		// Made executable so the wizard can run it directly through its shebang line.
		command.toFile().setExecutable(true);
		IPreferenceStore store = turnin(command.toString(), false);
		IProject project = project("Loud" + System.currentTimeMillis(), "A.java", "class A {}");
		try {
			open(new PenumbraExportWizard(), project, name(0), Robot.press("OK"));
			// Passes only if every stderr line, up to the 1700th, was read and shown.
			assertTrue(Robot.seen.get(1).startsWith("Turnin Protocol") && Robot.seen.get(1).endsWith("line 1699 of what turnin says\nline 1700 of what turnin says\n"), "all the output");
			// A command that does not exist, to reach the failure path.
			store.setValue("turninCommand", command + ".missing");
			File log = Platform.getLogFileLocation().toFile();
			// The log's length is recorded so only entries written after this point are inspected,
			// and then cut off.
			long logged = log.length();
			// The failure leaves the wizard open, so Cancel follows the Finish from name(0).
			open(new PenumbraExportWizard(), project, shell -> {
				name(0).accept(shell);
				Robot.click(shell, "Cancel");
			}, Robot.press("OK"));
			assertTrue(Robot.seen.get(1).contains("Submission failed, please try again"), Robot.seen.toString());
			// The failed job's status is logged too, by the job's own thread once it ends; that entry is
			// taken out again once seen.
			assertTrue(Robot.waitFor(() -> log.length() > logged, 30));
			assertTrue(Files.readString(log.toPath()).substring((int) logged).contains("!MESSAGE Submission failed, please try again"));
			try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
				// Truncating back to the recorded length removes the expected entry before
				// noErrorsLogged checks the log.
				file.setLength(logged);
			}
		} finally {
			// Back to CVS mode so other tests see their expected mode.
			store.setValue("submitMode", false);
		}
	}

	@Test
	void turninModeZipsTheProjectAndRunsTurnin() throws Exception {
		// The command comes from the penumbra.turnin system property; compress is on for the hw2
		// submission.
		IPreferenceStore store = turnin(System.getProperty("penumbra.turnin"), true);
		IProject project = project("Turn" + System.currentTimeMillis(), "A.java", "class A {}", "notes.txt", "hi");
		try {
			// No selection, then no project name chosen, each give their message and keep the
			// wizard open.
			open(new PenumbraExportWizard(), null, failedFinish, Robot.press("OK"));
			assertTrue(Robot.seen.get(1).startsWith("No project selected"), Robot.seen.toString());
			open(new PenumbraExportWizard(), project, failedFinish, Robot.press("OK"));
			assertTrue(Robot.seen.get(1).startsWith("No name specified"), Robot.seen.toString());

			// Index 1 picks hw2 and, compressed, hands turnin hw2.zip.
			open(new PenumbraExportWizard(), project, name(1), Robot.press("OK"));
			assertTrue(Robot.seen.get(1).startsWith("Turnin Protocol") && Robot.seen.get(1).contains("Turned in hw2.zip for cs180, project hw2"),
					Robot.seen.toString());
			// Uncompressed, turnin is given the project folder under the workspace, relative to where the IDE runs.
			store.setValue("compress", false);
			// Index 2 picks hw3 and, uncompressed, hands turnin the project folder.
			open(new PenumbraExportWizard(), project, name(2), Robot.press("OK"));
		} finally {
			store.setValue("submitMode", false);
			new File("hw2.zip").delete(); // written where the workbench runs, as turnin is given it
		}
		// The turnin command used drops submissions under state/turnin/cs180, one directory per
		// project name.
		File drop = new File(System.getProperty("penumbra.state"), "turnin/cs180");
		assertEquals("class A {}", Files.readString(new File(drop, "hw3/" + project.getName() + "/A.java").toPath()));
		List<String> entries = new ArrayList<>();
		try (ZipFile file = new ZipFile(new File(drop, "hw2/hw2.zip"))) {
			file.stream().forEach(entry -> entries.add(entry.getName()));
		}
		// Zip entries are prefixed with the project name, and both the Java and the text file are
		// included.
		assertTrue(entries.contains(project.getName() + "/A.java") && entries.contains(project.getName() + "/notes.txt"), entries.toString());
	}
}
