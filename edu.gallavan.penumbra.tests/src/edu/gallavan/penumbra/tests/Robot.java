/*
 * Drives SWT dialogs from the test thread, which is also the UI thread. run starts a repeating
 * timer that picks up each new JFace window shell and hands it to the next answer, while waitFor
 * spins the event loop so that the timer and any posted work get dispatched. The answers, press
 * and type, find their widgets by walking the widget tree with all. The static seen list is shared
 * state: run clears it and tests read it afterwards. loggedErrors scans the platform log so tests
 * can assert that no error was written.
 */
package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Plays the user in the real workbench: answers the dialogs that an action opens, and waits for
 * background work while the event loop runs.
 */
final class Robot {
	/** Title and text of each dialog answered, as "title: text". */
	static final List<String> seen = new ArrayList<>();

	/**
	 * No instances; every member is static.
	 */
	private Robot() {
	}

	/**
	 * Runs action on the UI thread and hands each dialog that opens meanwhile, in order, to the
	 * next answer; fails unless every answer was used.
	 */
	@SafeVarargs
	static void run(Runnable action, Consumer<Shell>... answers) {
		// Display.getCurrent is null off the UI thread, so run must be called on it.
		Display display = Display.getCurrent();
		// Shells open before the action, such as the workbench window, are never answered and
		// never closed by the one-minute timeout.
		Set<Shell> initial = new HashSet<>(Arrays.asList(display.getShells()));
		Set<Shell> known = new HashSet<>(initial);
		List<String> unexpected = new ArrayList<>();
		// One-element arrays let the poll lambda change these values, since lambdas may only
		// capture effectively final locals.
		int[] next = { 0 };
		boolean[] done = { false };
		long[] last = { System.currentTimeMillis() };
		// Held in an array so that the lambda can schedule itself again by name.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			if (done[0])
				return;
			// Rearms first, so polling keeps going every 100 ms until done is set, which is the
			// only thing that stops it.
			display.timerExec(100, poll[0]);
			// last is reset each time a new dialog is found, so this fires only after 60 000 ms
			// with no new dialog.
			if (System.currentTimeMillis() - last[0] > 60_000) {
				// Nothing happened for a minute: the dialogs still open are closed so that the test
				// cannot hang on them.
				for (Shell shell : display.getShells())
					if (!shell.isDisposed() && !initial.contains(shell)) {
						unexpected.add("left open: " + shell.getText());
						shell.close();
					}
			}
			for (Shell shell : display.getShells()) {
				// Progress dialogs are skipped so that they never take an answer meant for a real
				// prompt.
				if (shell.isVisible() && !known.contains(shell) && shell.getData() instanceof Window
						&& !(shell.getData() instanceof ProgressMonitorDialog)) {
					// Recorded as known so that a dialog still open on later polls is answered
					// only once.
					known.add(shell);
					last[0] = System.currentTimeMillis();
					// For a shell titled "Confirm" holding the labels "Delete?" and "Sure", the
					// text is "Confirm: Delete? Sure".
					String text = shell.getText() + ": " + String.join(" ", texts(shell));
					seen.add(text);
					if (next[0] < answers.length) {
						// Answers are used strictly in order; next is advanced before the answer
						// runs, so a dialog the answer opens gets the following one.
						answers[next[0]++].accept(shell);
					} else {
						// A dialog nobody expected is closed so that the test cannot hang on it.
						unexpected.add(text);
						shell.close();
					}
				}
			}
		};
		// Cleared first, so afterwards seen holds only this call's dialogs, in the order they
		// appeared.
		seen.clear();
		// Scheduled before the action, so a modal dialog whose nested event loop runs inside
		// action.run is still polled.
		display.timerExec(100, poll[0]);
		try {
			action.run();
			// The result is ignored; if answers are left over, the assertion below reports it
			// along with seen.
			waitFor(() -> next[0] == answers.length, 60);
		} finally {
			// Stopping the timer in finally keeps it from firing into later tests when the action
			// throws.
			done[0] = true;
		}
		assertEquals(List.of(), unexpected, "unexpected dialogs; seen: " + seen);
		assertEquals(answers.length, next[0], "dialogs answered; seen: " + seen);
	}

	/** An answer that presses the button with this label. */
	static Consumer<Shell> press(String label) {
		return shell -> click(shell, label);
	}

	/** Presses the button with this label (mnemonics left out) in the shell. */
	static void click(Shell shell, String label) {
		for (Control control : all(shell)) {
			// Mnemonic ampersands are stripped, so "&OK" matches "OK". The first match in tree
			// order wins, and its Selection listeners get an empty Event.
			if (control instanceof Button button && button.getText().replace("&", "").equals(label)) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// Thrown from inside a poll, this propagates out of the event loop to the test.
		throw new AssertionError("no button " + label + " in " + shell.getText());
	}

	/** Types into the first text field of the shell, then presses OK. */
	static Consumer<Shell> type(String value) {
		return shell -> {
			for (Control control : all(shell)) {
				// Only the first Text in tree order is filled; with none, OK is still pressed.
				if (control instanceof Text text) {
					text.setText(value);
					break;
				}
			}
			click(shell, "OK");
		};
	}

	/**
	 * Pre-order, depth-first list starting with control itself, so "first" and "last" match
	 * on-screen nesting order.
	 */
	static List<Control> all(Control control) {
		List<Control> result = new ArrayList<>();
		result.add(control);
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren())
				result.addAll(all(child));
		return result;
	}

	/**
	 * Empty labels are skipped so the joined dialog text has no doubled spaces.
	 */
	static List<String> texts(Shell shell) {
		List<String> result = new ArrayList<>();
		for (Control control : all(shell))
			if (control instanceof Label label && !label.getText().isEmpty())
				result.add(label.getText());
		return result;
	}

	/** Runs the event loop until condition holds or the seconds are up. */
	static boolean waitFor(BooleanSupplier condition, int seconds) {
		Display display = Display.getCurrent();
		// Multiplying by 1000L keeps the product in long arithmetic.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			// When no event is pending it sleeps 20 ms instead of blocking in the display, so the
			// deadline and condition are checked again even when no event arrives.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the wait with false, the same as a timeout.
					return false;
				}
			}
		}
		return true;
	}

	/** The ERROR entries of the Eclipse log, which a working workbench does not write. */
	static List<String> loggedErrors() throws Exception {
		File log = Platform.getLogFileLocation().toFile();
		List<String> errors = new ArrayList<>();
		// A missing log yields an empty list. Entry headers read "!ENTRY <plugin> <severity> ...",
		// and severity 4 is IStatus.ERROR, so "!ENTRY some.plugin 4 0 ..." is kept.
		if (log.exists())
			for (String line : Files.readAllLines(log.toPath()))
				if (line.startsWith("!ENTRY ") && line.split(" ").length > 2 && line.split(" ")[2].equals("4"))
					errors.add(line);
		return errors;
	}
}
