package testbed.gui;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import testbed.Cube;
import testbed.Renderer;
import testbed.TestbedGUI;

/** Mouse input of the Custom view: selects and drags cubes, or turns the view. */
public class MouseState extends MouseAdapter {

	/** Whether a cube is being dragged. */
	public enum State {
		IDLE, DRAGGING
	}

	private final TestbedGUI gui;
	private final GLCanvas canvas;

	/** The current state. */
	public State state = State.IDLE;
	/** Pixels moved by a drag that grabbed no cube, since they were last read and zeroed. */
	public int horPixelsMoved = 0, verPixelsMoved = 0;

	private int lastX, lastY;
	/** The dragged cube and its distance from the eye. */
	private Cube cube;
	private double depth;

	/** Constructs the mouse state of the Custom view's canvas of gui. */
	public MouseState(TestbedGUI gui, GLCanvas canvas) {
		this.gui = gui;
		this.canvas = canvas;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		canvas.requestFocusInWindow();
		lastX = e.getX();
		lastY = e.getY();
		gui.selectClickedCube(lastX, lastY);
		cube = gui.world.selectedCube;
		if (cube != null) {
			state = State.DRAGGING;
			cube.setDragging(true);
			depth = gui.getCustomRenderer().worldToOnScreen(cube.pos).get(2, 0);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (state != State.DRAGGING) {
			horPixelsMoved += e.getX() - lastX;
			verPixelsMoved += e.getY() - lastY;
		}
		lastX = e.getX();
		lastY = e.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (state == State.DRAGGING) {
			cube.setDragging(false);
			state = State.IDLE;
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Each notch away from the user takes the dragged cube a tenth farther.
		depth *= Math.pow(1.1, e.getPreciseWheelRotation());
	}

	/** Moves the dragged cube to the mouse, at its distance from the eye. */
	public void updateDrag() {
		Renderer renderer = gui.getCustomRenderer();
		cube.setPos(renderer.getEye().plus(renderer.onScreenToWorld(lastX, lastY, depth)));
	}

}
