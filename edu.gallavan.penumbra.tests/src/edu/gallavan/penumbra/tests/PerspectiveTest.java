/*
 * Restarts the Penumbra bundle from a background thread, then checks that the switch action, run
 * from the Java perspective with the Penumbra one closed, opens the Penumbra perspective with its
 * action sets and package explorer, and that the Penumbra menu keeps its entries after a
 * perspective reset.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.ui.actions.PenumbraSwitchPerspectiveAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class PerspectiveTest {

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	@Test
	void switchActionOpensPenumbraPerspectiveWithItsActionSets() throws Exception {
		// The plug-in started off the UI thread, as a lazy activation from a background job does.
		Bundle bundle = FrameworkUtil.getBundle(PenumbraPlugin.class);
		// Stopping first makes the start below a real activation.
		bundle.stop();
		// Carries any failure of the start out of the thread to the assertion below.
		Throwable[] failed = new Throwable[1];
		Thread start = new Thread(() -> {
			try {
				bundle.start();
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		start.start();
		// The test runs on the UI thread, so events are dispatched while waiting, letting any UI
		// work the start posted run before the checks.
		Robot.waitFor(() -> !start.isAlive() && !Display.getCurrent().readAndDispatch(), 30);
		assertNull(failed[0]);
		WorkbenchPage page = PenumbraPlugin.getWorkbenchPage();
		// Leaving for the Java perspective and closing Penumbra's makes the action open it anew.
		page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(JavaUI.ID_PERSPECTIVE));
		page.closePerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(
				"edu.gallavan.penumbra.ui.PerspectivePenumbra"), false, false);
		assertTrue(Arrays.stream(page.getActionSets()).anyMatch(set -> set.getId().equals("edu.gallavan.penumbra.ui.Toolbar")),
				"the toolbar button is there outside Penumbra");

		new PenumbraSwitchPerspectiveAction().run(null);

		assertEquals("edu.gallavan.penumbra.ui.PerspectivePenumbra", page.getPerspective().getId());
		List<String> shown = new ArrayList<>();
		for (IActionSetDescriptor actionSet : page.getActionSets())
			shown.add(actionSet.getId());
		assertTrue(shown.contains("edu.gallavan.penumbra.actionSet1"), shown.toString());
		assertTrue(shown.contains("edu.gallavan.penumbra.ui.Toolbar"), shown.toString());
		assertTrue(page.findView("edu.gallavan.penumbra.editor.ui.PenumbraPackageExplorer") != null);

		// Window > Perspective > Reset Perspective, once confirmed, keeps the Penumbra menu's six entries.
		page.resetPerspective();
		// The contribution is a SubContributionItem wrapping the menu's IMenuManager.
		IContributionItem menu = ((WorkbenchWindow) page.getWorkbenchWindow()).getMenuManager().find("penumbraMenu");
		assertTrue(menu.isVisible(), "the Penumbra menu is there after Reset Perspective");
		// Only visible entries count; separators and group markers are left out.
		assertEquals(6, Arrays.stream(((IMenuManager) ((SubContributionItem) menu).getInnerItem()).getItems())
				.filter(item -> item.isVisible() && !item.isSeparator() && !item.isGroupMarker()).count());
	}
}
