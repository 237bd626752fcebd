/*
 * Checks the Penumbra confirm wizard, which tells whether a project's files match what the server
 * holds: tick selects the project in the wizard's tree and finishes, table copies the File / Date
 * rows of the verification dialog into rows, and confirm returns the dialog's text. One project
 * goes through a fresh checkout, a submit, a local edit, a second submit and a commit from another
 * working copy, and the verdict flips at each step.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gallavan.penumbra.ui.wizards.PenumbraConfirmWizard;
import edu.gallavan.penumbra.ui.wizards.PenumbraExportWizard;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ConfirmTest {
	/**
	 * Refilled by table on every confirm, so each assertion sees only the latest dialog; JUnit
	 * makes a new instance, and list, for each test.
	 */
	final List<String> rows = new ArrayList<>();

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	/** Reads the File / Date table of the verification dialog, its header first, then presses OK. */
	final Consumer<Shell> table = shell -> {
		rows.clear();
		for (Control control : Robot.all(shell))
			if (control instanceof Table files) {
				// The header row comes from the column titles, e.g. File and Date give "File
				// Date"; a dialog with no Table leaves rows empty.
				rows.add(files.getColumn(0).getText() + " " + files.getColumn(1).getText());
				for (TableItem item : files.getItems())
					rows.add(item.getText(0) + " " + item.getText(1));
			}
		Robot.click(shell, "OK");
	};

	/** Ticks the project in the page's resource tree, as the page starts with nothing ticked. */
	static Consumer<Shell> tick(IProject project, Consumer<Shell> then) {
		return shell -> {
			for (Control control : Robot.all(shell))
				if (control instanceof Tree tree)
					for (TreeItem item : tree.getItems())
						if (project.equals(item.getData())) {
							// setChecked sends no event, so a Selection event with detail CHECK is
							// sent the way a click on the box would send it.
							item.setChecked(true);
							Event event = new Event();
							event.item = item;
							event.detail = SWT.CHECK;
							tree.notifyListeners(SWT.Selection, event);
						}
			then.accept(shell);
		};
	}

	String confirm(IProject project) {
		SubmitTest.open(new PenumbraConfirmWizard(), null, tick(project, SubmitTest.finish), table);
		// The second entry Robot.seen recorded holds the verdict text.
		return Robot.seen.get(1);
	}

	@Test
	void tellsWhetherEverythingIsSubmitted() throws Exception {
		Cvs.setPreferences(Cvs.ROOT, false);
		String module = "confirm" + System.currentTimeMillis();
		Cvs.module(module, "skeleton/.project", CheckoutTest.PROJECT_FILE, "skeleton/Hello.java", "class Hello {}");
		CheckoutTest.checkout(false, CheckoutTest.choose(module));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(module);
		// A fresh checkout of the skeleton has its files only scheduled for add: nothing is submitted.
		assertTrue(confirm(project).contains("NOT been submitted"), Robot.seen.toString());
		// With nothing committed the table holds only its header.
		assertEquals(List.of("File Date"), rows);
		SubmitTest.open(new PenumbraExportWizard(), project, SubmitTest.finish, Robot.press("OK"));

		assertTrue(confirm(project).contains("has been submitted"), Robot.seen.toString());
		assertEquals(3, rows.size(), rows.toString());
		assertEquals("File Date", rows.get(0));
		// Each file row is its name followed by a date containing at least one digit.
		assertTrue(rows.get(1).matches("\\.project .*\\d.*") && rows.get(2).matches("Hello\\.java .*\\d.*"), rows.toString());

		project.getFile("Hello.java").setContents(new ByteArrayInputStream("class Hello { int x; }".getBytes()), true, false, null);
		// An unsubmitted local edit makes the project not submitted again.
		assertTrue(confirm(project).contains("NOT been submitted"), Robot.seen.toString());
		SubmitTest.open(new PenumbraExportWizard(), project, SubmitTest.finish, Robot.press("OK"));
		assertTrue(confirm(project).contains("has been submitted"), Robot.seen.toString());

		// Someone else submits a newer revision.
		Path other = Files.createTempDirectory("other");
		Cvs.cvs(other.toFile(), "-Q", "co", module + "/student");
		Files.writeString(other.resolve(module + "/student/Hello.java"), "class Hello { int y; }");
		Cvs.cvs(other.resolve(module + "/student").toFile(), "-Q", "ci", "-m", "newer");
		// The newer revision on the server counts against the project even though nothing changed
		// locally.
		assertTrue(confirm(project).contains("NOT been submitted"), Robot.seen.toString());
	}

	@Test
	void aProjectNotSharedWithCvsIsReported() throws Exception {
		IProject plain = SubmitTest.project("Unshared" + System.currentTimeMillis(), "A.java", "class A {}");
		// A project with no CVS provider makes Finish fail, and OK closes the message saying it
		// cannot be checked in.
		SubmitTest.open(new PenumbraConfirmWizard(), null, tick(plain, SubmitTest.failedFinish), Robot.press("OK"));
		assertTrue(Robot.seen.get(1).contains("cannot be checked-in"), Robot.seen.toString());
	}
}
