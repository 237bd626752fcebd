/*
 * Checks the four run and debug actions end to end. A Java project is built once with a Main that
 * writes its arguments, joined by "|", to a temporary file. launch drives an action the way the
 * menu does, answers its prompts through Robot, waits for the launch to end, and returns the
 * launch mode plus what the program wrote, such as "run:alpha|beta". After each test the Eclipse
 * log must hold no errors, and the project is deleted at the end.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.*;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.ui.actions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.*;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.*;

public class RunActionsTest {
	/**
	 * Shared by all tests and set once in the BeforeAll method.
	 */
	static IProject project;
	static ICompilationUnit unit;
	static Path out;

	@BeforeAll
	static void javaProjectWithMainWritingItsArguments() throws Exception {
		// Only the path is made here; Main creates the file when it runs.
		out = Files.createTempDirectory("runs").resolve("args.txt");
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("Runs");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The Java nature gives the project the Java builder and lets JavaCore.create treat it as
		// a Java project.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaRuntime.getDefaultJREContainerEntry() }, null);
		// Main lives in the default package and has out's absolute path built into its string
		// literal. With no arguments it writes an empty file, which gives results like "run:".
		unit = javaProject.getPackageFragmentRoot(src).getPackageFragment("").createCompilationUnit("Main.java",
				"public class Main { public static void main(String[] a) throws Exception {"
						+ " java.nio.file.Files.writeString(java.nio.file.Path.of(\"" + out + "\"), String.join(\"|\", a)); } }",
				true, null);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// Waiting for auto-build jobs ensures class files exist. The error-marker check makes a
		// bad setup fail here rather than inside an action.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		assertTrue(project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);
	}

	@AfterAll
	static void deleteProject() throws Exception {
		// Editors opened by the editor test are closed without saving before the project goes.
		PenumbraPlugin.getWorkbenchPage().closeAllEditors(false);
		project.delete(true, true, null);
	}

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	/** Runs the action as the menu does, on the selection, answering its dialogs; its mode and what the program wrote. */
	@SafeVarargs
	static String launch(PenumbraRunAction action, ISelection selection, Consumer<Shell>... answers) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Clearing old launches makes index 0 this call's launch and keeps finished ones from
		// satisfying the wait.
		manager.removeLaunches(manager.getLaunches());
		// With the file deleted, a program that never ran makes readString throw instead of
		// returning the previous run's output.
		Files.deleteIfExists(out);
		action.init(PenumbraPlugin.getActiveWorkbenchWindow());
		// Mirrors the workbench, which calls init and then reports the selection before run; the
		// IAction argument is null throughout.
		action.selectionChanged(null, selection);
		Robot.run(() -> action.run(null), answers);
		// Waits up to 60 s until at least one launch exists and all have terminated, by which
		// point Main has written the file.
		assertTrue(Robot.waitFor(() -> manager.getLaunches().length > 0
				&& Stream.of(manager.getLaunches()).allMatch(ILaunch::isTerminated), 60), "launch terminated");
		return manager.getLaunches()[0].getLaunchMode() + ":" + Files.readString(out);
	}

	@Test
	void selectedClassRunsAndDebugsWithAndWithoutArguments() throws Exception {
		ISelection selection = new StructuredSelection(unit);
		assertEquals("run:", launch(new PenumbraRunApplicationAction(), selection));
		// The prompt text "alpha beta" arrives as two arguments, which Main joins as "alpha|beta".
		assertEquals("run:alpha|beta", launch(new PenumbraRunApplicationCLAAction(), selection, Robot.type("alpha beta")));
		assertEquals("debug:", launch(new PenumbraDebugApplicationAction(), selection));
		assertEquals("debug:alpha|beta", launch(new PenumbraDebugApplicationCLAAction(), selection, Robot.type("alpha beta")));
	}

	@Test
	void classInEditorRunsAndCancelledPromptRunsWithoutArguments() throws Exception {
		IWorkbenchWindow window = PenumbraPlugin.getActiveWorkbenchWindow();
		JavaUI.openInEditor(unit);
		ISelection selection = window.getSelectionService().getSelection();
		// With an editor active, the selection is a text selection, so the action must find the
		// class from the editor.
		assertFalse(selection instanceof IStructuredSelection, String.valueOf(selection));
		assertEquals("run:alpha|beta", launch(new PenumbraRunApplicationCLAAction(), selection, Robot.type("alpha beta")));
		// Cancelling the argument prompt still launches, just with no arguments.
		assertEquals("run:", launch(new PenumbraRunApplicationCLAAction(), selection, Robot.press("Cancel")));
	}
}
