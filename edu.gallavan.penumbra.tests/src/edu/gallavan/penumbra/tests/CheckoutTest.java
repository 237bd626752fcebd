/*
 * Drives the Penumbra checkout action against the local CVS repository: each test makes a uniquely
 * named module with Cvs.module, runs checkout with Shell consumers that answer the wizard and then
 * each later dialog in order, and checks the workspace project, its CVS sync info and the server.
 * An existing student folder is checked out as it is; otherwise the skeleton is checked out and
 * reshared under module/student, and a basic checkout puts local changes back to the skeleton.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gallavan.penumbra.ui.actions.PenumbraCheckoutAction;
import edu.gallavan.penumbra.ui.wizards.PenumbraExportWizard;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.ccvs.core.ICVSFolder;
import org.eclipse.team.internal.ccvs.core.resources.CVSWorkspaceRoot;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CheckoutTest {
	/**
	 * Minimal project description with the Java nature and builder, written as .project into the
	 * fixture folders.
	 */
	static final String PROJECT_FILE = "<?xml version=\"1.0\"?><projectDescription><name>p</name><comment></comment>"
			+ "<projects></projects><buildSpec><buildCommand><name>org.eclipse.jdt.core.javabuilder</name></buildCommand></buildSpec><natures><nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>";

	@BeforeEach
	void preferences() {
		// Runs before every test, so the CVSSetUp flag that errorsTheCodeChecks clears is set
		// again for the next one.
		Cvs.setPreferences(Cvs.ROOT, false);
	}

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	/** Opens Penumbra > Checkout (Basic) Project as its menu does; the wizard goes to wizard. */
	static void checkout(boolean basic, Consumer<Shell> wizard, Consumer<Shell>... more) {
		// The Action carries only the id of the full or basic checkout entry, which is all that
		// run receives here.
		Action menu = new Action() {
		};
		menu.setId(basic ? "edu.gallavan.penumbra.ui.actions.CheckoutBasic" : "edu.gallavan.penumbra.ui.actions.Checkout");
		// The wizard's answer goes first: checkout(true, choose(m), press(OK), press(Yes)) gives
		// [choose, OK, Yes].
		Consumer<Shell>[] answers = new Consumer[more.length + 1];
		answers[0] = wizard;
		System.arraycopy(more, 0, answers, 1, more.length);
		Robot.run(() -> new PenumbraCheckoutAction().run(menu), answers);
	}

	/** Selects the module in the "Available Projects" tree, then presses Finish. */
	static Consumer<Shell> choose(String module) {
		// Every item of every tree whose text equals the module is selected; Finish is pressed
		// even when none matched.
		return shell -> {
			for (Control control : Robot.all(shell)) {
				if (control instanceof Tree tree) {
					for (TreeItem item : tree.getItems()) {
						if (item.getText().equals(module)) {
							tree.setSelection(item);
							// setSelection sends no event, so the Selection listeners are called
							// by hand for the wizard to see the choice.
							tree.notifyListeners(SWT.Selection, null);
						}
					}
				}
			}
			Robot.click(shell, "Finish");
		};
	}

	static String text(IFile file) throws Exception {
		return new String(file.getContents().readAllBytes());
	}

	@Test
	void checksOutTheUsersOwnFolder() throws Exception {
		// The time suffix keeps each module name new, so no test meets a module left by another
		// test or run.
		String module = "own" + System.currentTimeMillis();
		Cvs.module(module, "student/.project", PROJECT_FILE, "student/Hello.java", "class Hello {}",
				"skeleton/.project", PROJECT_FILE, "skeleton/Hello.java", "class Skeleton {}");

		checkout(false, choose(module));

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(module);
		assertEquals("class Hello {}", text(project.getFile("Hello.java")));
		ICVSFolder folder = CVSWorkspaceRoot.getCVSFolderFor(project);
		// With both folders present the project is bound to module/student, and its Hello.java is
		// the student's, not the skeleton's.
		assertEquals(module + "/student", folder.getFolderSyncInfo().getRepository());
	}

	@Test
	void checksOutTheSkeletonResharesItThenBasicModeWipesIt() throws Exception {
		String module = "new" + System.currentTimeMillis();
		Cvs.module(module, "skeleton/.project", PROJECT_FILE, "skeleton/Hello.java", "class Skeleton {}");

		checkout(false, choose(module));

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(module);
		assertEquals("class Skeleton {}", text(project.getFile("Hello.java")));
		assertEquals(module + "/student", CVSWorkspaceRoot.getCVSFolderFor(project).getFolderSyncInfo().getRepository());
		// The reshared skeleton files are scheduled for add, not yet committed.
		assertTrue(CVSWorkspaceRoot.getCVSFileFor(project.getFile("Hello.java")).getSyncInfo().isAdded());
		assertTrue(new File(Cvs.ROOT, module + "/student").isDirectory(), "the server holds the reshared folder");

		project.getFile("Mine.java").create(new java.io.ByteArrayInputStream("class Mine {}".getBytes()), true, null);
		project.getFile("Hello.java").setContents(new java.io.ByteArrayInputStream("class Changed {}".getBytes()), true, false, null);
		// OK and Yes answer the two dialogs after the wizard; the second recorded entry must be
		// the Warning.
		checkout(true, choose(module), Robot.press("OK"), Robot.press("Yes"));

		assertTrue(Robot.seen.get(1).startsWith("Warning"), Robot.seen.toString());
		assertFalse(project.getFile("Mine.java").exists());
		assertEquals("class Skeleton {}", text(project.getFile("Hello.java")));
		assertNull(RepositoryProvider.getProvider(project));
	}

	/** Adds the class name and submits the project with Submit Project, which reports success. */
	static void submit(IProject project, String name) throws Exception {
		project.getFile(name + ".java").create(new java.io.ByteArrayInputStream(("class " + name + " {}").getBytes()), true, null);
		SubmitTest.open(new PenumbraExportWizard(), project, SubmitTest.finish, Robot.press("OK"));
		assertTrue(Robot.seen.get(1).startsWith("Submission Successful"), Robot.seen.toString());
	}

	@Test
	void aSecondCheckoutAndABasicCheckoutOverASubmissionLeaveTheProjectToSubmit() throws Exception {
		String module = "again" + System.currentTimeMillis();
		Cvs.module(module, "skeleton/.project", PROJECT_FILE, "skeleton/Hello.java", "class Skeleton {}");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(module);

		checkout(false, choose(module));
		// A second checkout over the existing project opens one more dialog, answered Yes.
		checkout(false, choose(module), Robot.press("Yes"));
		submit(project, "One");
		assertEquals("class One {}", Cvs.head(module + "/student/One.java"));

		checkout(true, choose(module), Robot.press("OK"), Robot.press("Yes"));
		assertFalse(project.getFile("One.java").exists());
		// The basic checkout removed One.java but left the project bound to module/student, so the
		// next Submit commits Two.java beside the skeleton's Hello.java.
		assertEquals(module + "/student", CVSWorkspaceRoot.getCVSFolderFor(project).getFolderSyncInfo().getRepository());
		submit(project, "Two");
		assertEquals("class Two {}", Cvs.head(module + "/student/Two.java"));
		assertEquals("class Skeleton {}", Cvs.head(module + "/student/Hello.java"));
	}

	@Test
	void errorsTheCodeChecks() throws Exception {
		String module = "later" + System.currentTimeMillis();
		Cvs.module(module, "README", "not yet");

		// One wizard visit makes two errors: Finish with nothing selected, then Finish on a module
		// with no skeleton or student folder; each message takes one OK answer before Cancel
		// closes the wizard.
		checkout(false, shell -> {
			Robot.click(shell, "Finish");
			choose(module).accept(shell);
			Robot.click(shell, "Cancel");
		}, Robot.press("OK"), Robot.press("OK"));
		assertTrue(Robot.seen.get(1).startsWith("No Project Selected"), Robot.seen.toString());
		assertTrue(Robot.seen.get(2).contains("not available for checkout yet"), Robot.seen.toString());

		// The server cannot read the student's folder: nothing is checked out over it.
		String broken = "broken" + System.currentTimeMillis();
		Cvs.module(broken, "skeleton/.project", PROJECT_FILE, "student/.project", PROJECT_FILE);
		// Overwriting the RCS file of student/.project makes the server fail on it during the
		// checkout.
		java.nio.file.Files.writeString(java.nio.file.Path.of(Cvs.ROOT, broken, "student/.project,v"), "unreadable");
		checkout(false, shell -> {
			choose(broken).accept(shell);
			Robot.click(shell, "Cancel");
		}, Robot.press("OK"));
		assertTrue(Robot.seen.get(1).startsWith("Checkout Error: An error occured during the checkout"), Robot.seen.toString());
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject(broken).exists());

		WorkbenchPlugin.getDefault().getPreferenceStore().setValue("CVSSetUp", false);
		// With CVSSetUp off a message comes first, before any wizard, so OK is the first answer
		// and the next shell is cancelled.
		checkout(false, Robot.press("OK"), shell -> Robot.click(shell, "Cancel"));
		assertTrue(Robot.seen.get(0).contains("set up the Penumbra preferences"), Robot.seen.toString());
	}
}
