/*
 * Drives the whole testbed through the Gui helper: it starts the window, types into fields and
 * presses buttons found by tab title and label, sends key and mouse events, and reads labels back.
 * World state is always read through onEdt, and effects that show up later are awaited with
 * waitUntil. Checks on printed output look only at text after the length of Gui.printed() taken
 * before the start. Each test that starts a window keeps it in the field, so the after-each hook
 * quits it.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testbed.Gui.onEdt;
import static testbed.Gui.waitUntil;

import Jama.Matrix;

import com.jogamp.opengl.awt.GLCanvas;

import interfaces.AutopilotFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import remote.RemoteAutopilot;

import shared.CustomMath;

import testbed.gui.UpdatingLabel;

/** One test for each feature of the testbed, through the program as it joins itself. */
class FeaturesTest {

	/**
	 * Stays null in tests that build a World without a window.
	 */
	private Gui gui;

	@AfterEach
	void quit() throws Exception {
		if (gui != null) {
			gui.quit();
		}
	}

	/**
	 * The world is read on the event thread, where the GUI changes it, and not on the test thread.
	 */
	private World world() throws Exception {
		return onEdt(() -> gui.gui.world);
	}

	@Test
	void startOpensTheViewsAndTabsWithTheFactoryAutopilot() throws Exception {
		// Output before this point belongs to earlier tests.
		int from = Gui.printed().length();
		gui = Gui.start();
		for (String title : new String[] {"Custom", "Chase", "Orthographic", "Autopilot", "Controls", "Air physics",
				"Ground physics", "Structure", "Camera", "Drone", "Cubes", "Generate cubes", "Pre-sets"}) {
			assertNotNull(gui.panel(title), title);
		}
		assertEquals("drone", gui.label("Drone", "ID"));
		// With no port argument, the drone is flown by the factory's autopilot; the remote test
		// gets an AutopilotStub instead.
		assertEquals(AutopilotFactory.createAutopilot().getClass(), world().drone.autopilot.getClass());
		assertFalse(Gui.printed().substring(from).contains("Failed to read configuration file"));
	}

	@Test
	void remoteAutopilotFliesTheDroneThroughTheSocket() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port, which is released when the try block
		// ends so that the remote side can use it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		int from = Gui.printed().length();
		// RemoteAutopilot.main runs until the simulation ends, as the join after quit checks, so
		// it needs its own thread.
		Thread remote = new Thread(() -> {
			try {
				RemoteAutopilot.main(new String[] {Integer.toString(port)});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		remote.start();
		gui = Gui.start(Integer.toString(port));
		assertTrue(world().drone.autopilot instanceof AutopilotStub);
		// The cube at z = -50 lies ahead of the drone, and a time rate of 1 starts the world, so
		// the drone's z drops.
		gui.type("Generate cubes", "Center Z", "-50");
		gui.press("Generate cubes", "Add cube");
		gui.type("Controls", "Time rate", "1");
		waitUntil(() -> onEdt(() -> world().drone.pos.get(2, 0) < -1), "the drone flies forward");
		gui.press("Cubes", "Set path");
		assertTrue(Gui.printed().substring(from).contains("path of 1 points"));
		// Quitting here, before the after-each hook, lets the test see the remote thread end
		// within ten seconds.
		gui.quit();
		remote.join(10000);
		assertFalse(remote.isAlive());
		assertTrue(Gui.printed().substring(from).contains("simulation ended"));
	}

	@Test
	void configFileSetsTheWorldInItsOrder() throws Exception {
		// The file holds the drone ID and then 23 numbers in the order of read; angles are written
		// in degrees, while the world keeps radians.
		List<String> lines = Files.readAllLines(Paths.get("config.txt"));
		assertEquals(24, lines.size());
		World world = new World();
		float[] read = {world.getGravity(), world.getWingX(), world.getTailSize(), world.getWheelY(),
				world.getFrontWheelZ(), world.getRearWheelZ(), world.getRearWheelX(), world.getTyreSlope(),
				world.getDampSlope(), world.getTyreRadius(), world.getRMax(), world.getFcMax(), world.getEngineMass(),
				world.getWingMass(), world.getTailMass(), world.getMaxThrust(),
				(float)Math.toDegrees(world.getMaxAOA()), world.getWingLiftSlope(), world.getHorStabLiftSlope(),
				world.getVerStabLiftSlope(), (float)Math.toDegrees(world.getHorizontalAngleOfView()),
				(float)Math.toDegrees(world.getVerticalAngleOfView()), world.getNbColumns()};
		assertEquals(lines.get(0), world.getDroneID());
		for (int i = 0; i < read.length; i++) {
			assertEquals(Float.parseFloat(lines.get(i + 1)), read[i], 1e-4, "line " + (i + 2));
		}
		world.destroy();
	}

	@Test
	void timeRateRunsTheWorldAndTheDroneTabFollows() throws Exception {
		int from = Gui.printed().length();
		gui = Gui.start();
		// The world starts paused, so no updates are counted until the time rate is set.
		assertEquals("0", gui.label("Controls", "Updates/second"));
		String position = gui.label("Drone", "Position");
		gui.type("Controls", "Time rate", "1");
		waitUntil(() -> Integer.parseInt(gui.label("Controls", "Updates/second")) > 50, "the world updates");
		waitUntil(() -> !gui.label("Drone", "Position").equals(position), "the position label follows");
		assertTrue(Gui.printed().substring(from).contains("simulation started for drone drone with a 200 x 115 image"));
		// Three values for each of the 200 × 115 pixels.
		assertEquals(3 * 200 * 115, onEdt(() -> world().drone.getImage().length));
	}

	@Test
	void viewsMoveWithKeysAndMouseAndShowTheDrone() throws Exception {
		gui = Gui.start();
		Renderer custom = onEdt(() -> gui.gui.getCustomRenderer());
		double x = onEdt(() -> custom.getEye().get(0, 0));
		gui.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
		// From the Custom view's starting direction, W lowers the eye's x.
		waitUntil(() -> onEdt(() -> custom.getEye().get(0, 0)) < x - 1, "W moves the camera forward");
		gui.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_W);
		Matrix direction = onEdt(() -> custom.getDirection());
		// A press at (10, 10) is expected to hit no cube, so the 50 pixels of the drag turn the
		// view instead of moving a cube.
		gui.mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
		gui.mouse(MouseEvent.MOUSE_DRAGGED, 60, 10);
		gui.mouse(MouseEvent.MOUSE_RELEASED, 60, 10);
		waitUntil(() -> onEdt(() -> custom.getDirection().minus(direction).norm2()) > 0.01, "a drag turns the view");

		onEdt(() -> {
			// Index 1 is the Chase tab, following the order of titles checked at start.
			gui.gui.viewTabs.setSelectedIndex(1);
			return null;
		});
		Renderer chase = (Renderer)onEdt(() -> gui.gui.canvases.get(1).getGLEventListener(0));
		// The chase eye sits at the drone's position plus (0, 0, 10).
		waitUntil(() -> onEdt(() -> chase.getEye().minus(world().drone.pos)
				.minus(CustomMath.vector(0, 0, 10)).norm2()) < 1e-9, "the chase view is behind the drone");
		assertEquals(2, onEdt(() -> countCanvases(gui.panel("Orthographic"))));

		gui.type("Controls", "Time rate", "1");
		waitUntil(() -> onEdt(() -> {
			Icon icon = gui.gui.autopilotView.getIcon();
			// 202 × 117 is the 200 × 115 image with one pixel of border on each side.
			return icon != null && icon.getIconWidth() == 202 && icon.getIconHeight() == 117;
		}), "the Autopilot tab shows the 200 x 115 image in its border");
	}

	/**
	 * Recurses into nested containers and counts each GLCanvas it finds.
	 */
	private static int countCanvases(Container container) {
		int count = 0;
		for (Component c : container.getComponents()) {
			count += c instanceof GLCanvas ? 1 : c instanceof Container ? countCanvases((Container)c) : 0;
		}
		return count;
	}

	@Test
	void configurationFieldsSetTheWorldAndResizeTheCamera() throws Exception {
		gui = Gui.start();
		gui.type("Air physics", "Gravity", "5");
		assertEquals(5f, world().getGravity());
		gui.type("Camera", "Camera width", "100");
		// The height is recomputed from the new width, and then again from the new vertical angle.
		waitUntil(() -> gui.label("Camera", "Camera height").equals("58"), "the camera height follows");
		gui.type("Camera", "Vertical FOV", "45");
		assertEquals(Math.toRadians(45), world().getVerticalAngleOfView(), 1e-6);
		waitUntil(() -> gui.label("Camera", "Camera height").equals("41"), "the camera height follows");
		gui.type("Controls", "Time rate", "1");
		// The image takes the new size only once the world runs again.
		waitUntil(() -> onEdt(() -> world().drone.getImage().length == 3 * 100 * 41), "the image is resized");
		// The world is paused so that physics does not overwrite the orientation set next.
		gui.type("Controls", "Time rate", "0");
		onEdt(() -> {
			// The private orientation is set by reflection to a turn of 45 degrees about x.
			Field orientation = Drone.class.getDeclaredField("orientation");
			orientation.setAccessible(true);
			orientation.set(world().drone, CustomMath.axisAngleToQuaternion(CustomMath.vector(Math.toRadians(45), 0, 0)));
			((JCheckBox)gui.beside("Air physics", "Use new Euler angles")).doClick();
			return null;
		});
		waitUntil(() -> gui.label("Drone", "Heading, pitch, roll").contains(", 45.00, "),
				"the old Euler angles read a drone pitched up 45 degrees as 45");
	}

	@Test
	void droneTabShowsVectorsAndRemovesTheDrone() throws Exception {
		int from = Gui.printed().length();
		gui = Gui.start();
		// The checkbox is the component at offset 2 beside the Velocity label, and flag 0 of
		// showDisplayVectors belongs to it.
		JCheckBox velocity = (JCheckBox)gui.beside("Drone", "Velocity", 2);
		onEdt(() -> {
			velocity.doClick();
			return null;
		});
		assertTrue(gui.gui.showDisplayVectors[0]);
		// A few frames draw the drone at rest, with its zero velocity.
		Thread.sleep(200);
		gui.press("Drone", "Remove");
		assertNull(world().drone);
		assertTrue(Gui.printed().substring(from).contains("simulation ended"));
		// With no drone, the Position label falls back to zeros.
		assertEquals("(0.00, 0.00, 0.00)", gui.label("Drone", "Position"));
	}

	@Test
	void cubesAreSelectedDraggedAndRemoved() throws Exception {
		gui = Gui.start();
		gui.type("Generate cubes", "Center X", "5");
		gui.type("Generate cubes", "Center Y", "5");
		gui.press("Generate cubes", "Add cube");
		@SuppressWarnings("unchecked")
		JComboBox<String> box = (JComboBox<String>)gui.beside("Cubes", "Select cube");
		// "No cube" and the one cube.
		assertEquals(2, onEdt(box::getItemCount));
		onEdt(() -> {
			// Index 1 is listed cube 0, since the box puts "No cube" first.
			box.setSelectedIndex(1);
			return null;
		});
		Cube cube = world().cubes.get(0);
		assertEquals(cube, world().selectedCube);
		assertEquals("(5.00, 5.00, 0.00)", gui.label("Cubes", "Position"));
		assertEquals("1.00", gui.label("Cubes", "Hue"));
		assertEquals(UpdatingLabel.vectorToString(cube.getApproximatePos()), gui.label("Cubes", "Approximate position"));
		gui.press("Cubes", "Deselect");
		assertEquals("No cube", onEdt(box::getSelectedItem));

		// The cube stands in the middle of the Custom view.
		GLCanvas canvas = Gui.customCanvas(gui.frame);
		// The cube at (5, 5, 0) is expected under the canvas centre.
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		gui.mouse(MouseEvent.MOUSE_PRESSED, x, y);
		assertEquals(cube, world().selectedCube);
		assertTrue(cube.dragging);
		gui.mouse(MouseEvent.MOUSE_DRAGGED, x - 100, y - 50);
		// The drag is applied by updateDrag on later frames, so the test waits for the cube's z to
		// rise.
		waitUntil(() -> onEdt(() -> cube.pos.get(2, 0)) > 1, "the dragged cube follows the mouse");
		gui.mouse(MouseEvent.MOUSE_RELEASED, x - 100, y - 50);
		assertFalse(cube.dragging);

		// While Delete is held, the selected cube is removed; the release afterwards puts the
		// key's field back to false.
		gui.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE);
		waitUntil(() -> onEdt(() -> world().cubes.isEmpty()), "Delete removes the cube");
		gui.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_DELETE);
		assertNull(world().selectedCube);
		assertEquals("(0.00, 0.00, 0.00)", gui.label("Cubes", "Position"));

		gui.press("Generate cubes", "Add cube");
		gui.press("Generate cubes", "Add cube");
		onEdt(() -> {
			// Index 2 selects the second of the two new cubes; Remove takes only that cube and
			// clears the selection.
			box.setSelectedIndex(2);
			return null;
		});
		gui.press("Cubes", "Remove");
		assertEquals(1, world().cubes.size());
		assertNull(world().selectedCube);
		gui.press("Cubes", "Remove all");
		assertTrue(world().cubes.isEmpty());
		// Only "No cube" is left.
		assertEquals(1, onEdt(box::getItemCount));
	}

	@Test
	void setPathSendsTheApproximatePositions() throws Exception {
		int from = Gui.printed().length();
		gui = Gui.start();
		gui.type("Generate cubes", "Center Z", "-30");
		gui.press("Generate cubes", "Add cube");
		// Center Z keeps -30 between presses, so the second cube goes to (20, 0, -30).
		gui.type("Generate cubes", "Center X", "20");
		gui.press("Generate cubes", "Add cube");
		gui.press("Cubes", "Set path");
		String printed = Gui.printed().substring(from);
		assertTrue(printed.contains("path of 2 points"));
		for (Cube cube : world().cubes) {
			Matrix p = cube.getApproximatePos();
			// Each point is printed as a float triple in parentheses.
			assertTrue(printed.contains("(" + (float)p.get(0, 0) + ", " + (float)p.get(1, 0) + ", "
					+ (float)p.get(2, 0) + ")"));
		}
	}

	@Test
	void generateCubesAddsAtTheCentreAndInASphere() throws Exception {
		gui = Gui.start();
		gui.type("Generate cubes", "Center Y", "50");
		gui.type("Generate cubes", "Radius", "20");
		gui.type("Generate cubes", "Amount", "10");
		gui.press("Generate cubes", "Generate cubes");
		assertEquals(10, world().cubes.size());
		Matrix centre = CustomMath.vector(0, 50, 0);
		for (Cube cube : world().cubes) {
			assertTrue(cube.pos.minus(centre).norm2() <= 20);
		}
		gui.press("Generate cubes", "Add cube");
		// Index 10 is the eleventh cube, the one from Add cube, placed exactly at the centre.
		assertEquals(0, world().cubes.get(10).pos.minus(centre).norm2());
	}

	@Test
	void preSetsGenerateSaveAndLoadCubes(@TempDir Path dir) throws Exception {
		gui = Gui.start();
		gui.press("Pre-sets", "Generate cubes in cylinder");
		List<Matrix> positions = new ArrayList<Matrix>();
		for (Cube cube : world().cubes) {
			// The Matrix objects are kept; the cubes that own them are removed afterwards, so the
			// values stay as they were.
			positions.add(cube.pos);
		}
		assertEquals(5, positions.size());
		File file = dir.resolve("cubes.txt").toFile();
		choose("Save pre-set", file);
		// One line for each cube.
		assertEquals(5, Files.readAllLines(file.toPath()).size());
		gui.press("Cubes", "Remove all");
		choose("Load pre-set", file);
		assertEquals(5, world().cubes.size());
		for (int i = 0; i < 5; i++) {
			// Loaded cubes come back in the order they were saved.
			assertEquals(0, world().cubes.get(i).pos.minus(positions.get(i)).norm2(), 1e-9);
		}
	}

	/** Presses the Pre-sets button and chooses the file in its dialog. */
	private void choose(String button, File file) throws Exception {
		AbstractButton pressed = gui.button("Pre-sets", button);
		// The click is queued on the event thread and not run inside onEdt, because it does not
		// return while the chooser is open; this leaves the test thread free to find and approve
		// it.
		SwingUtilities.invokeLater(pressed::doClick);
		waitUntil(() -> onEdt(() -> chooser() != null), "the file chooser opens");
		onEdt(() -> {
			JFileChooser chooser = chooser();
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
		waitUntil(() -> onEdt(() -> chooser() == null), "the file chooser closes");
	}

	private static JFileChooser chooser() {
		for (Window window : Window.getWindows()) {
			// Only the first showing dialog is searched, and null means no chooser is showing.
			if (window instanceof JDialog && window.isShowing()) {
				return (JFileChooser)Gui.find((JDialog)window, c -> c instanceof JFileChooser ? c : null);
			}
		}
		return null;
	}

	@Test
	void closingTheWindowEndsTheWorldAndStopsTheTimers() throws Exception {
		int from = Gui.printed().length();
		gui = Gui.start();
		gui.type("Controls", "Time rate", "1");
		World world = world();
		// World time over 0.1 shows that the timers are running before the close.
		waitUntil(() -> onEdt(() -> world.time) > 0.1, "the world runs");
		onEdt(() -> {
			// The same event as a user closing the frame.
			gui.frame.dispatchEvent(new WindowEvent(gui.frame, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertFalse(gui.frame.isDisplayable());
		assertTrue(Gui.printed().substring(from).contains("simulation ended"));
		double time = onEdt(() -> world.time);
		Thread.sleep(300);
		// The time stays the same over 300 ms, so the timers have stopped; a nonzero time shows
		// that the world had run.
		assertEquals(time, onEdt(() -> world.time));
		assertNotEquals(0, time);
	}

}
