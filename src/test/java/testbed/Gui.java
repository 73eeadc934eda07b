package testbed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import testbed.gui.MouseState;

/** The testbed's window, started by TestbedGUI.main and driven as a user does. */
class Gui {

	/** What the program prints, kept from the first use of this class on. */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** Exceptions that no one caught, on any thread. */
	private static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());

	static {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			uncaught.add(e);
			e.printStackTrace();
		});
		PrintStream out = System.out;
		// Printed as before, and kept.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
	}

	final JFrame frame;
	final TestbedGUI gui;

	private Gui(JFrame frame, TestbedGUI gui) {
		this.frame = frame;
		this.gui = gui;
	}

	/** Runs TestbedGUI.main(args) and waits for its window. */
	static Gui start(String... args) throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		TestbedGUI.main(args);
		waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> !before.contains(f) && f.isShowing()),
				"the window opens");
		JFrame frame = onEdt(() -> (JFrame)Arrays.stream(Frame.getFrames())
				.filter(f -> !before.contains(f)).findFirst().get());
		// The program hands its TestbedGUI to the Custom view's mouse listener.
		Field field = MouseState.class.getDeclaredField("gui");
		field.setAccessible(true);
		MouseState mouse = (MouseState)onEdt(() -> customCanvas(frame).getMouseListeners()[0]);
		return new Gui(frame, (TestbedGUI)field.get(mouse));
	}

	/** Presses Quit, and fails if anything threw an exception that no one caught. */
	void quit() throws Exception {
		onEdt(() -> {
			if (frame.isDisplayable()) {
				button("Controls", "Quit").doClick();
			}
			return null;
		});
		List<Throwable> thrown = new ArrayList<Throwable>(uncaught);
		uncaught.clear();
		assertTrue(thrown.isEmpty(), "uncaught: " + thrown);
	}

	/** Returns the panel with this border title, or the tab with this title. */
	Container panel(String title) throws Exception {
		return onEdt(() -> (Container)find(frame, c -> {
			if (c instanceof JComponent && ((JComponent)c).getBorder() instanceof TitledBorder
					&& ((TitledBorder)((JComponent)c).getBorder()).getTitle().equals(title)) {
				return c;
			}
			if (c instanceof JTabbedPane && ((JTabbedPane)c).indexOfTab(title) >= 0) {
				// The user opens the tab.
				((JTabbedPane)c).setSelectedIndex(((JTabbedPane)c).indexOfTab(title));
				return ((JTabbedPane)c).getSelectedComponent();
			}
			return null;
		}));
	}

	/** Returns the component beside the label in that panel or tab. */
	Component beside(String panel, String label) throws Exception {
		return beside(panel, label, 1);
	}

	/** Returns the component that many places after the label in that panel or tab. */
	Component beside(String panel, String label, int places) throws Exception {
		Container container = panel(panel);
		return onEdt(() -> {
			List<Component> components = Arrays.asList(container.getComponents());
			for (int i = 0; i < components.size(); i++) {
				if (components.get(i) instanceof JLabel && ((JLabel)components.get(i)).getText().equals(label)) {
					return components.get(i + places);
				}
			}
			throw new AssertionError("no " + label + " in " + panel);
		});
	}

	/** Returns the text of the label beside the name. */
	String label(String panel, String name) throws Exception {
		JLabel label = (JLabel)beside(panel, name);
		return onEdt(label::getText);
	}

	/** Types the value into the field beside the label, then Enter. */
	void type(String panel, String label, String value) throws Exception {
		JTextField field = (JTextField)beside(panel, label);
		onEdt(() -> {
			field.setText("");
			for (char c : (value + "\n").toCharArray()) {
				send(field, new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
			}
			return null;
		});
	}

	/** Returns the button with that text in the panel or tab. */
	AbstractButton button(String panel, String text) throws Exception {
		Container container = panel(panel);
		return onEdt(() -> (AbstractButton)find(container, c -> c instanceof AbstractButton
				&& text.equals(((AbstractButton)c).getText()) ? c : null));
	}

	/** Presses the button with that text in the panel or tab. */
	void press(String panel, String text) throws Exception {
		AbstractButton button = button(panel, text);
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/** Sends a mouse event with the first button to the Custom view. */
	void mouse(int id, int x, int y) throws Exception {
		GLCanvas canvas = customCanvas(frame);
		onEdt(() -> {
			canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
					id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
					MouseEvent.BUTTON1));
			return null;
		});
	}

	/** Sends a key press or release to the Custom view. */
	void key(int id, int keyCode) throws Exception {
		GLCanvas canvas = customCanvas(frame);
		onEdt(() -> {
			send(canvas, new KeyEvent(canvas, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/** Sends the key event to the component, as if it had the keyboard focus. */
	private static void send(Component component, KeyEvent e) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(component, e);
	}

	/** Returns the Custom view's canvas. */
	static GLCanvas customCanvas(Container frame) throws Exception {
		return onEdt(() -> (GLCanvas)find(frame, c -> c instanceof GLCanvas ? c : null));
	}

	/** Returns what find gives for the first component, depth first, for which it is not null. */
	static Component find(Container container, java.util.function.Function<Component, Component> find) {
		for (Component c : container.getComponents()) {
			Component found = find.apply(c);
			if (found == null && c instanceof Container) {
				found = find((Container)c, find);
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the call on the event dispatch thread and returns its result. */
	static <T> T onEdt(Callable<T> call) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return call.call();
		}
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/** Waits at most 30 seconds until the condition, checked on this thread, holds. */
	static void waitUntil(Callable<Boolean> condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting until " + what);
			Thread.sleep(50);
		}
	}

	/** Returns what was printed so far. */
	static String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

}
