/*
 * Drives one shared window of the program through Gui, as a user would, and checks how its text
 * fields filter input, how camera bytes are unpacked into an image and how a click picks a cube.
 * The window opens once before all tests and closes once after them, so the tests share its World
 * and field contents, and the closing quit fails the run if any thread threw an uncaught
 * exception.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testbed.Gui.onEdt;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the window's fields, images and cube picking. */
class TestbedGUITest {

	private static Gui gui;

	@BeforeAll
	static void start() throws Exception {
		gui = Gui.start();
	}

	@AfterAll
	static void quit() throws Exception {
		gui.quit();
	}

	/**
	 * Types the value followed by Enter, then reads back, on the event dispatch thread, the text
	 * that the field kept.
	 */
	private static String typed(String panel, String label, String value) throws Exception {
		gui.type(panel, label, value);
		return onEdt(((JTextField)gui.beside(panel, label))::getText);
	}

	@Test
	void fieldsTakeOnlyNumbersInTheirSigns() throws Exception {
		World world = onEdt(() -> gui.gui.world);
		// Time rate keeps "0.25" from "0.x2-.5": the letter, the minus sign and the second point
		// are dropped.
		assertEquals("0.25", typed("Controls", "Time rate", "0.x2-.5"));
		assertEquals(0.25, world.timeRate);
		// Wheel Y shows a minus sign although only "0.5" was typed, and the World gets -0.5.
		assertEquals("-0.5", typed("Structure", "Wheel Y", "0.5"));
		assertEquals(-0.5f, world.getWheelY());
		assertEquals("-3", typed("Generate cubes", "Center X", "-3"));
		assertEquals("35", typed("Generate cubes", "Center Y", "3-5"));
		// A lone point stays in the field but is not a number, so the rate keeps 0.25.
		assertEquals(".", typed("Controls", "Time rate", "."));
		assertEquals(0.25, world.timeRate);
	}

	@Test
	void imagesAreUnpackedFromRgbBytesInsideABorder() {
		byte[] image = {(byte)0xC8, 0x10, 0x01, 0x00, (byte)0xFF, 0x7F, 0x05, 0x06};
		// A two-pixel-wide image comes out one pixel larger on every side, and the border stays
		// black at its corners.
		BufferedImage buffered = TestbedGUI.arrayToBufferedImage(image, 2, true);
		assertEquals(4, buffered.getWidth());
		assertEquals(3, buffered.getHeight());
		assertEquals(0xC81001, buffered.getRGB(1, 1) & 0xFFFFFF);
		assertEquals(0x00FF7F, buffered.getRGB(2, 1) & 0xFFFFFF);
		assertEquals(0, buffered.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0, buffered.getRGB(3, 2) & 0xFFFFFF);
	}

	@Test
	void aClickSelectsTheNearestCubeAlongItOrNone() throws Exception {
		World world = onEdt(() -> gui.gui.world);
		gui.press("Cubes", "Remove all");
		gui.type("Generate cubes", "Center Y", "5");
		gui.type("Generate cubes", "Center X", "-10");
		gui.press("Generate cubes", "Add cube");
		gui.type("Generate cubes", "Center X", "5");
		gui.press("Generate cubes", "Add cube");
		GLCanvas canvas = Gui.customCanvas(gui.frame);
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		gui.mouse(MouseEvent.MOUSE_PRESSED, x, y);
		gui.mouse(MouseEvent.MOUSE_RELEASED, x, y);
		// Both cubes are at y 5, at x -10 and x 5; the click at the canvas centre picks the second
		// one added.
		assertEquals(world.cubes.get(1), world.selectedCube);
		// A click five pixels below the top edge hits no cube and clears the selection.
		gui.mouse(MouseEvent.MOUSE_PRESSED, x, 5);
		gui.mouse(MouseEvent.MOUSE_RELEASED, x, 5);
		assertNull(world.selectedCube);
	}

}
