package edu.gallavan.penumbra.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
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

	private Robot() {
	}

	/**
	 * Runs action on the UI thread and hands each dialog that opens meanwhile, in order, to the
	 * next answer; fails unless every answer was used.
	 */
	@SafeVarargs
	static void run(Runnable action, Consumer<Shell>... answers) {
		Display display = Display.getCurrent();
		Set<Shell> known = new HashSet<>(Arrays.asList(display.getShells()));
		int[] next = { 0 };
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && !known.contains(shell) && shell.getData() instanceof Window && next[0] < answers.length) {
					known.add(shell);
					seen.add(shell.getText() + ": " + String.join(" ", texts(shell)));
					answers[next[0]++].accept(shell);
				}
			}
			if (next[0] < answers.length)
				display.timerExec(100, poll[0]);
		};
		display.timerExec(100, poll[0]);
		seen.clear();
		action.run();
		waitFor(() -> next[0] == answers.length, 60);
		assertEquals(answers.length, next[0], "dialogs answered; seen: " + seen);
	}

	/** An answer that presses the button with this label. */
	static Consumer<Shell> press(String label) {
		return shell -> click(shell, label);
	}

	/** Presses the button with this label (mnemonics left out) in the shell. */
	static void click(Shell shell, String label) {
		for (Control control : all(shell)) {
			if (control instanceof Button button && button.getText().replace("&", "").equals(label)) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label + " in " + shell.getText());
	}

	/** Types into the first text field of the shell, then presses OK. */
	static Consumer<Shell> type(String value) {
		return shell -> {
			for (Control control : all(shell)) {
				if (control instanceof Text text) {
					text.setText(value);
					break;
				}
			}
			click(shell, "OK");
		};
	}

	static List<Control> all(Control control) {
		List<Control> result = new ArrayList<>();
		result.add(control);
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren())
				result.addAll(all(child));
		return result;
	}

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
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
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
		if (log.exists())
			for (String line : Files.readAllLines(log.toPath()))
				if (line.startsWith("!ENTRY ") && line.split(" ").length > 2 && line.split(" ")[2].equals("4"))
					errors.add(line);
		return errors;
	}
}
