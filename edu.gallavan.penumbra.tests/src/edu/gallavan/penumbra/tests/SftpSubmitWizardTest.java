/*
 * Tests SubmitWizard against the local SSH server, whose SFTP root lies under the penumbra.state
 * directory. A Pong project with files both with and without extensions is created once. Each test
 * opens the wizard without blocking, fills the page's widgets by position, presses Finish through
 * Robot and reads the resulting message from Robot.seen. After each test the wizard is closed if
 * it is still open, and the log is checked.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gallavan.penumbra.editor.ui.submit.SubmitWizard;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SftpSubmitWizardTest {
	/**
	 * Matches the directory LocalSshServer creates under its state directory; penumbra.state must
	 * be set, or Path.of throws on the null.
	 */
	static final Path SUBMISSIONS = Path.of(System.getProperty("penumbra.state"), "sftp/usr/class/cs106a/submissions");
	/** New each run, so that the server's earlier submissions do not shift the numbering. */
	static final String ID = "s" + System.currentTimeMillis();
	/**
	 * Holds a newline, so the README check also covers multi-line comments kept byte for byte.
	 */
	static final String COMMENTS = "Extra: the paddle speeds up.\nThanks!";
	static IProject project;
	WizardDialog dialog;

	@BeforeAll
	static void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("Pong");
		project.create(null);
		project.open(null);
		project.getFolder("src").create(true, true, null);
		project.getFolder("src/util").create(true, true, null);
		// Files without an extension, Makefile and LICENSE, are expected to be left out of the
		// zip. Each file holds "// " plus its path, so Ball.java holds "// src/util/Ball.java".
		for (String path : List.of("Pong.java", "Makefile", "src/util/Ball.java", "src/util/LICENSE"))
			project.getFile(path).create(new ByteArrayInputStream(("// " + path).getBytes()), true, null);
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@AfterEach
	void closeAndCheckLog() throws Exception {
		// getShell is null once the wizard has closed, as it does after a successful submit.
		if (dialog.getShell() != null)
			dialog.close();
		assertEquals(List.of(), Robot.loggedErrors());
	}

	/** Opens the wizard as a caller does. */
	void open() {
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new SubmitWizard());
		// Not blocking lets open return, so the test goes on driving the wizard from the same UI
		// thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	/** Fills the page in as a user does; a null project leaves the combo unchosen. */
	void fill(String projectName, String id, String password) {
		// Relies on the page having one Combo, and Text fields ordered ID, password, comments.
		List<Control> controls = Robot.all((Control) dialog.getCurrentPage().getControl());
		Combo combo = (Combo) controls.stream().filter(Combo.class::isInstance).findFirst().get();
		if (projectName != null) {
			// Combo.select does not notify listeners, so Selection is sent by hand for the page to
			// see the choice.
			combo.select(combo.indexOf(projectName));
			combo.notifyListeners(SWT.Selection, new Event());
		}
		List<Text> texts = controls.stream().filter(Text.class::isInstance).map(Text.class::cast).toList();
		texts.get(0).setText(id);
		texts.get(1).setText(password);
		texts.get(2).setText(COMMENTS);
	}

	/** Presses Finish and OK in the message that follows; returns it as "title: text". */
	String finish() {
		// Finish is clicked inside Robot.run so the message it opens is answered with OK;
		// seen.get(0) is that message because run cleared seen first.
		Robot.run(() -> Robot.click(dialog.getShell(), "Finish"), Robot.press("OK"));
		return Robot.seen.get(0);
	}

	static List<String> submissions() throws Exception {
		try (Stream<Path> files = Files.list(SUBMISSIONS)) {
			// Sorted, so "-1.zip" comes before "-2.zip" for the comparison at the end.
			return files.map(file -> file.getFileName().toString()).filter(name -> name.startsWith(ID)).sorted().toList();
		}
	}

	@Test
	void finishUploadsNumberedZipsOfTheFilesWithAnExtensionAndTheComments() throws Exception {
		// Two rounds with the same ID expect numbering 1 then 2, so the server-side count is
		// checked too.
		for (int n = 1; n <= 2; n++) {
			open();
			fill("Pong", ID, "penumbra");
			assertEquals("Complete: Submission of project Pong successful!", finish());
			assertNull(dialog.getShell());
			// Zip name is ID, project, then submission number, e.g. "s…-Pong-1.zip".
			try (ZipFile zip = new ZipFile(SUBMISSIONS.resolve(ID + "-Pong-" + n + ".zip").toFile())) {
				// .settings holds the encoding that Eclipse records for a new project.
				assertEquals(List.of("Pong/.project", "Pong/.settings/org.eclipse.core.resources.prefs", "Pong/Pong.java",
						"Pong/SL-README", "Pong/src/util/Ball.java"),
						zip.stream().map(ZipEntry::getName).sorted().toList());
				// The comments travel as the SL-README entry, which is added to the project's own
				// files.
				assertEquals(COMMENTS, new String(zip.getInputStream(zip.getEntry("Pong/SL-README")).readAllBytes()));
				assertEquals("// src/util/Ball.java",
						new String(zip.getInputStream(zip.getEntry("Pong/src/util/Ball.java")).readAllBytes()));
			}
		}
		assertEquals(List.of(ID + "-Pong-1.zip", ID + "-Pong-2.zip"), submissions());
	}

	@Test
	void failuresShowTheirMessageKeepTheWizardOpenAndUploadNothing() throws Exception {
		// Snapshot taken first; the final assertion proves none of the failures below uploaded
		// anything.
		List<String> before = submissions();
		open();
		fill("Pong", ID, "wrong");
		// The server refuses the password, and the wizard shows the SSH exception's message under
		// an "SFTP Error!" title.
		assertEquals("SFTP Error!: Auth fail", finish());
		// The same open wizard is refilled for each following case.
		assertNotNull(dialog.getShell());

		// A server whose host key the user's known hosts do not hold is not given the password.
		String home = System.getProperty("user.home");
		// user.home points at an empty temp directory, so no known-hosts entry for the server is
		// found there; finally restores it for later tests.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		try {
			fill("Pong", ID, "penumbra");
			assertTrue(finish().equals("SFTP Error!: reject HostKey: login.campus.example"), Robot.seen.toString());
		} finally {
			System.setProperty("user.home", home);
		}

		// A file that cannot be read (gone from the disk) fails the zip instead of being left out.
		project.getFile("Gone.java").create(new ByteArrayInputStream("// gone".getBytes()), true, null);
		// Created through the workspace but deleted on disk, so the workspace still lists
		// Gone.java while reading it fails.
		Files.delete(project.getFile("Gone.java").getLocation().toPath());
		try {
			fill("Pong", ID, "penumbra");
			assertEquals("Error!: Could not create zip file to export", finish());
		} finally {
			// Refresh makes the workspace drop Gone.java, so later submissions are not affected.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		}
		assertNotNull(dialog.getShell());
		assertEquals(before, submissions());
	}

	@Test
	void missingProjectOrIdShowsItsMessageAndKeepsTheWizardOpen() {
		open();
		fill(null, ID, "penumbra");
		assertEquals("Error!: Please Select a Project", finish());
		assertNotNull(dialog.getShell());
		// Project chosen but ID empty, checking the second validation message.
		fill("Pong", "", "penumbra");
		assertEquals("Error!: Please Enter your SUNet ID", finish());
		assertNotNull(dialog.getShell());
	}
}
