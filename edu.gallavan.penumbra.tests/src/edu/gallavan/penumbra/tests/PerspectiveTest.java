package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.gallavan.penumbra.PenumbraPlugin;
import edu.gallavan.penumbra.ui.actions.PenumbraSwitchPerspectiveAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PerspectiveTest {

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	@Test
	void switchActionOpensPenumbraPerspectiveWithItsActionSets() {
		WorkbenchPage page = PenumbraPlugin.getWorkbenchPage();
		page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(JavaUI.ID_PERSPECTIVE));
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
	}
}
