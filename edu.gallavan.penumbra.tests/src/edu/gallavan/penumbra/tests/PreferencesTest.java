/*
 * Checks the Penumbra Checkout/Submit preference page through Cvs: Apply and Close stores host,
 * root and user, marks CVS as set up and registers an extssh location for the local server,
 * replacing the one an earlier apply registered. The page's turnin example follows the fields as
 * typed, and Number of Projects must be an integer from 1 to 99.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.internal.ccvs.core.CVSTag;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteResource;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.util.KnownRepositories;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PreferencesTest {

	@AfterEach
	void noErrorsLogged() throws Exception {
		assertEquals(List.of(), Robot.loggedErrors());
	}

	private static List<String> known() {
		List<String> locations = new ArrayList<>();
		for (ICVSRepositoryLocation location : KnownRepositories.getInstance().getRepositories())
			locations.add(location.getLocation(false));
		return locations;
	}

	@Test
	void okStoresTheValuesAndRegistersTheRepository() throws Exception {
		String other = Cvs.ROOT + "-old";
		// The second root gets the CVSROOT directory a repository has.
		new File(other, "CVSROOT").mkdirs();
		String module = "listed" + System.currentTimeMillis();
		// The module gives the remote listing at the end something to find.
		Cvs.module(module, "skeleton/.project", "<projectDescription/>");

		// A repository the user added in CVS Repositories stays; the one an earlier OK set up goes.
		ICVSRepositoryLocation users = KnownRepositories.getInstance().addRepository(
				CVSRepositoryLocation.fromString(":pserver:anonymous@cvs.example:/cvs"), false);
		Cvs.setPreferences(other, false);
		assertTrue(known().contains(":extssh:student@localhost:" + other), known().toString());

		Cvs.setPreferences(Cvs.ROOT, false);
		// The location string is built from the page's values: extssh, then user, host and root.
		assertEquals(List.of(":extssh:student@localhost:" + Cvs.ROOT, ":pserver:anonymous@cvs.example:/cvs"), known().stream().sorted().toList());
		KnownRepositories.getInstance().disposeRepository(users);
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		assertEquals("localhost", store.getString("host"));
		assertEquals(Cvs.ROOT, store.getString("root"));
		assertEquals("student", store.getString("userID"));
		assertTrue(store.getBoolean("CVSSetUp"));

		// The remote listing goes through the extssh connection to the local server.
		List<String> modules = new ArrayList<>();
		// With the hand-added location disposed, the one registered by the page is the only one
		// left, hence index 0.
		ICVSRepositoryLocation location = KnownRepositories.getInstance().getRepositories()[0];
		// CVSTag.DEFAULT lists the modules at the head of the trunk.
		for (ICVSRemoteResource remote : location.members(CVSTag.DEFAULT, false, new NullProgressMonitor()))
			modules.add(remote.getName());
		assertTrue(modules.contains(module), modules.toString());
	}

	@Test
	void defaultsAndTurninExampleAndProjectCountValidation() {
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		store.setToDefault("penumbraPreferencesSet");
		Shell shell = Cvs.openPreferences();
		try {
			assertEquals("project", Cvs.field(shell, "Project Name Prefix").getText());
			// The example is the prefix followed by the Number of Projects text: "project" + "8"
			// gives project8, and "hw2" + "ab" below gives hw2ab.
			assertTrue(Robot.texts(shell).contains("Turnin command: turnin -c cs180 -p project8 project8.zip"), Robot.texts(shell).toString());
			type(Cvs.field(shell, "Project Name Prefix"), "hw");
			assertTrue(Robot.texts(shell).contains("Turnin command: turnin -c cs180 -p hw8 hw8.zip"), Robot.texts(shell).toString());

			Text count = Cvs.field(shell, "Number of Projects");
			// 0 is out of range and ab is not a number; both disable Apply and Close.
			for (String invalid : new String[] { "0", "ab" }) {
				type(count, invalid);
				assertFalse(Cvs.button(shell, "Apply and Close").isEnabled(), invalid);
			}
			assertEquals("Value must be an Integer between 1 and 99",
					((IDialogPage) ((PreferenceDialog) shell.getData()).getSelectedPage()).getErrorMessage());
			// The example shows the count as typed when another field changes; the page stays invalid.
			type(Cvs.field(shell, "Project Name Prefix"), "hw2");
			assertTrue(Robot.texts(shell).contains("Turnin command: turnin -c cs180 -p hw2ab hw2ab.zip"), Robot.texts(shell).toString());
			assertFalse(Cvs.button(shell, "Apply and Close").isEnabled());
			type(count, "12");
			assertTrue(Cvs.button(shell, "Apply and Close").isEnabled());
		} finally {
			// Closing in finally keeps a failed assertion from leaving the dialog open for later
			// tests.
			shell.close();
		}
	}

	/** Types as a user does: the text changes, then the key comes up. */
	private static void type(Text text, String value) {
		text.setText(value);
		// Empty key events follow setText so that listeners acting on keys, not only on text
		// changes, run as well.
		text.notifyListeners(SWT.KeyDown, new Event());
		text.notifyListeners(SWT.KeyUp, new Event());
	}
}
