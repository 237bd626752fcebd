/*
 * Checks the Penumbra package explorer's layout menu and drag and drop in the Penumbra type
 * hierarchy view. drop builds a fresh Java project from source declarations, shows the hierarchy,
 * sends the SWT events of a drop by hand to the tree's DropTarget and returns the dragged type's
 * saved declaration, which the tests compare with the expected header. Dropping a type onto a
 * class sets its extends, onto an interface adds it to implements (or to extends for an
 * interface), and onto empty space removes the clause.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gallavan.penumbra.editor.ui.PenumbraPackageExplorer;
import edu.gallavan.penumbra.ui.actions.LayoutAction;
import edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyDragAndDropAdapter;
import edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyView;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class HierarchyTest {
	/**
	 * Numbers the projects h1, h2, ... so every drop in a run gets a fresh one.
	 */
	static int projects;
	/**
	 * One-shot: drop reads it and clears it, so it affects only the next call.
	 */
	static boolean noEditor;

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	static IWorkbenchPage page() throws Exception {
		return PlatformUI.getWorkbench().showPerspective("edu.gallavan.penumbra.ui.PerspectivePenumbra",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}

	@Test
	void viewMenuLayoutActionsSwitchTheExplorer() throws Exception {
		PenumbraPackageExplorer explorer = (PenumbraPackageExplorer) page().showView("edu.gallavan.penumbra.editor.ui.PenumbraPackageExplorer");
		Map<String, IAction> actions = new HashMap<>();
		// Collects the LayoutAction entries of the view menu's Penumbra Layout submenu, keyed by
		// their text.
		for (IContributionItem menu : explorer.getViewSite().getActionBars().getMenuManager().getItems())
			if (menu instanceof MenuManager manager && "Penumbra Layout".equals(manager.getMenuText()))
				for (IContributionItem item : manager.getItems())
					if (item instanceof ActionContributionItem action && action.getAction() instanceof LayoutAction)
						actions.put(action.getAction().getText(), action.getAction());
		assertEquals(List.of("Flat", "Hierarchical"), actions.keySet().stream().sorted().toList());
		// Flat, Hierarchical, Hierarchical, Flat checks both switches and that running the current
		// layout again keeps it.
		for (boolean flat : new boolean[] { true, false, false, true }) {
			actions.get(flat ? "Flat" : "Hierarchical").run();
			assertEquals(flat, explorer.isFlatLayout());
		}
	}

	@Test
	void dropsRewriteTheDraggedTypesClause() throws Exception {
		assertEquals("class A extends B", drop("A", "B", "class A", "class B"));
		assertEquals("class A implements I", drop("A", "I", "class A", "interface I"));
		assertEquals("class A extends B implements I", drop("A", "I", "class A extends B", "class B", "interface I"));
		// The dropped interface goes before those already listed.
		assertEquals("class A implements I, J", drop("A", "I", "class A implements J", "interface I", "interface J"));
		assertEquals("class A extends B implements I, J",
				drop("A", "I", "class A extends B implements J", "class B", "interface I", "interface J"));
		assertEquals("interface J extends I", drop("J", "I", "interface J", "interface I"));
		// Dropping an interface that is already implemented leaves the header as it was.
		assertEquals("class A implements I", drop("A", "I", "class A implements I", "interface I"));
		// Headers over several lines, type parameters, qualified and generic supertypes, member types.
		assertEquals("class A\n    extends C", drop("A", "C", "class A\n    extends B", "class B", "class C"));
		assertEquals("class A<T extends Comparable<T>> extends B", drop("A", "B", "class A<T extends Comparable<T>>", "class B"));
		assertEquals("class A extends B", drop("A", "B", "class A extends java.util.ArrayList<String>", "class B"));
		assertEquals("class A extends java.util.ArrayList<String> implements I",
				drop("A", "I", "class A extends java.util.ArrayList<String>", "interface I"));
		assertEquals("class Outer { class Z {} class N extends B {} }", drop("Outer.N", "B", "class Outer { class Z {} class N {} }", "class B"));
		// java.lang.Object is binary: the hierarchy of A is shown instead, and the drop leaves the
		// source unchanged.
		assertEquals("class A extends B", drop("A", "java.lang.Object", "class A extends B", "class B"));
		// With no editor open, the drop opens the dragged type's own.
		noEditor = true;
		assertEquals("class A extends B", drop("A", "B", "class A", "class B"));
	}

	@Test
	void dropOnEmptySpaceRemovesTheClause() throws Exception {
		assertEquals("class A", drop("A", null, "class A extends B", "class B"));
		// Both extends and implements go when A is dropped on empty space.
		assertEquals("class A", drop("A", null, "class A extends B implements I", "class B", "interface I"));
		assertEquals("interface J", drop("J", null, "interface J extends I", "interface I"));
	}

	/**
	 * Writes each "class|interface Name ..." declaration (with a body unless it has one) into package p
	 * of a fresh project, opens the file of the last one in the Java editor (none when noEditor), shows
	 * the hierarchy of to (of from when to is null) and drags from onto the tree item of to, or onto
	 * empty space; returns the saved declaration of from, whose editor the drop leaves active.
	 */
	static String drop(String from, String to, String... declarations) throws Exception {
		// A Java project whose root is its only source folder, on the default JRE, with its output
		// in the project itself.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("h" + ++projects);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject java = JavaCore.create(project);
		java.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath()),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath(), null);
		IPackageFragment p = java.getPackageFragmentRoot(project).createPackageFragment("p", true, null);
		for (String declaration : declarations)
			p.createCompilationUnit(declaration.split("[\\s<]+")[1] + ".java",
					"package p;\npublic " + declaration + (declaration.contains("{") ? "" : " {}") + "\n", true, null);
		// from must be declared in the first declaration's file: its source before the drop is
		// what the saved text is compared with.
		String original = p.getCompilationUnit(declarations[0].split("[\\s<]+")[1] + ".java").getSource();
		// A to starting with java. is looked up as given; any other name is taken from package p.
		IType source = java.findType("p." + from), target = to == null ? null : java.findType(to.startsWith("java.") ? to : "p." + to);

		IWorkbenchPage page = page();
		page.closeAllEditors(false);
		if (!noEditor)
			JavaUI.openInEditor(p.getCompilationUnit(declarations[declarations.length - 1].split("[\\s<]+")[1] + ".java"));
		noEditor = false;
		PenumbraHierarchyView view = (PenumbraHierarchyView) page.showView("edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyView");
		// Lets the previous case's builds and hierarchy refreshes end before the input changes.
		Robot.waitFor(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0
				&& !view.getTypeHierarchyLifeCycle().isRefreshJobRunning() && !Display.getCurrent().readAndDispatch(), 30);
		// A binary target is reached through the dragged type's hierarchy instead of its own, e.g.
		// Object above A.
		IType shown = target == null || target.isBinary() ? source : target;
		view.setInputElement(shown);
		Tree[] tree = new Tree[1];
		TreeItem[] item = new TreeItem[1];
		assertTrue(Robot.waitFor(() -> {
			for (var control : Robot.all(page.getWorkbenchWindow().getShell()))
				if (control instanceof Tree t && t.isVisible() && t.getData(DND.DROP_TARGET_KEY) instanceof DropTarget d
						&& Arrays.stream(d.getDropListeners()).anyMatch(l -> l instanceof PenumbraHierarchyDragAndDropAdapter))
					for (TreeItem root : (tree[0] = t).getItems())
						if ((item[0] = find(root, target == null ? source : target)) != null && find(root, shown) != null)
							return true;
			return false;
		}, 30), "hierarchy tree shows " + to);

		// The dragged selection travels through LocalSelectionTransfer, as in drags between
		// viewers.
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(source));
		// DNDEvent is not public, so it is made and filled through reflection.
		var dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DND.class.getClassLoader()).getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event event = (Event) dndEvent.newInstance();
		set(event, "dataType", LocalSelectionTransfer.getTransfer().getSupportedTypes()[0]);
		set(event, "dataTypes", LocalSelectionTransfer.getTransfer().getSupportedTypes());
		// As from the package explorer: its drags allow move, copy and link; no key pressed.
		set(event, "operations", DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		set(event, "feedback", DND.FEEDBACK_SELECT);
		event.detail = DND.DROP_DEFAULT;
		// Empty space is a point 5 pixels in and 10 above the bottom of the client area, with no
		// item; a target is hit at the centre of its row, and toDisplay turns either into the
		// display coordinates drop events carry.
		Rectangle bounds = target == null ? new Rectangle(5, tree[0].getClientArea().height - 10, 0, 0) : item[0].getBounds();
		event.item = target == null ? null : item[0];
		Point at = tree[0].toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		event.x = at.x;
		event.y = at.y;
		DropTarget dropTarget = (DropTarget) tree[0].getData(DND.DROP_TARGET_KEY);
		// The events of one drop, in SWT's order; after DragOver a detail of DROP_NONE would mean
		// the adapter refused the drag.
		for (int type : new int[] { DND.DragEnter, DND.DragOver, DND.DropAccept, DND.Drop }) {
			dropTarget.notifyListeners(type, event);
			if (type == DND.DragOver)
				assertNotEquals(DND.DROP_NONE, event.detail, "drag of " + from + " over " + to + " accepted");
		}

		IEditorPart editor = page.getActiveEditor();
		// The drop must have saved its edit, leaving no dirty editor.
		assertFalse(editor.isDirty());
		page.closeAllEditors(false);
		String saved = Files.readString(source.getResource().getLocation().toPath());
		// When the source changed, the editor active after the drop must be the source's own,
		// whether the last declaration's editor or none was open before.
		if (!saved.equals(original))
			assertEquals(source.getResource(), editor.getEditorInput().getAdapter(IFile.class), "the edited type's editor is active");
		// Strips what the file adds: "package p;\npublic class A extends B {}\n" becomes "class A
		// extends B"; a declaration with its own body keeps it.
		return saved.replace("package p;\npublic ", "").replace(" {}\n", "").strip();
	}

	static TreeItem find(TreeItem item, IType type) {
		// Depth-first: the first item in tree order whose data is the type, or null.
		if (type.equals(item.getData()))
			return item;
		TreeItem found = null;
		for (TreeItem child : item.getItems())
			found = found != null ? found : find(child, type);
		return found;
	}

	static void set(Event event, String field, Object value) throws Exception {
		// getDeclaredField sees only fields DNDEvent itself declares, such as operations;
		// inherited ones like detail and item are set directly.
		var f = event.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(event, value);
	}
}
