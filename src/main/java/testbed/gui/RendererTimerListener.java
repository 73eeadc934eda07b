/*
 * Handles each timer tick of a first-person camera. Mouse motion gathered in MouseState turns into
 * yaw and pitch, and the counters are cleared. The renderer then gets direction and up vectors,
 * and the held keys in KeyboardState become a movement step. The step is flattened, normalized and
 * scaled by speed over FPS. Delete removes the selected cube, an ongoing drag is updated, and only
 * the canvases on the visible tab are repainted.
 */
package testbed.gui;

import Jama.Matrix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import shared.CustomMath;

import testbed.TestbedGUI;

public class RendererTimerListener implements ActionListener {

	private final TestbedGUI gui;
	private final KeyboardState keys;
	private final MouseState mouse;

	// Yaw & pitch for direction
	public double yaw;
	public double pitch;

	// Constants
	public static final double defaultSpeed = 50;
	/**
	 * Angular speed is in radians per pixel of mouse movement.
	 */
	public static final double defaultAngularSpeed = Math.toRadians(0.18);
	protected double speed, angularSpeed;

	public RendererTimerListener(TestbedGUI gui, KeyboardState keys, MouseState mouse) {
		this.gui = gui;
		this.keys = keys;
		this.mouse = mouse;
		initializeDirection();
		speed = defaultSpeed;
		angularSpeed = defaultAngularSpeed;
	}
	
	/**
	 * Yaw is atan2(x, z), so yaw 0 faces +z. For example, a direction of (1,0,0) gives yaw π/2 and
	 * pitch 0, which matches the vector that actionPerformed builds.
	 */
	public void initializeDirection() {
		Matrix dir = gui.getCustomRenderer().getDirection();
		yaw = Math.atan2(dir.get(0,0), dir.get(2,0));
		pitch = Math.atan2(dir.get(1,0), Math.sqrt(Math.pow(dir.get(0,0),2)+Math.pow(dir.get(2,0),2)));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Mouse look
		yaw = (yaw - mouse.horPixelsMoved*angularSpeed) % (Math.PI * 2);
		// Pitch is clamped to straight up or down, so the camera never flips over.
		pitch = Math.max(-Math.PI/2, Math.min(Math.PI/2, pitch - mouse.verPixelsMoved*angularSpeed));
		mouse.horPixelsMoved = 0;
		mouse.verPixelsMoved = 0;
		// Set camera
		Matrix dir = CustomMath.vector(
				Math.cos(pitch) * Math.sin(yaw),
				Math.sin(pitch),
				Math.cos(pitch) * Math.cos(yaw)
		);
		// A copy is passed because dir is flattened below to drive movement.
		gui.getCustomRenderer().setDirection(dir.copy());
		// Raising the pitch by a further quarter turn at the same yaw gives an up vector
		// perpendicular to the direction.
		final double upPitch = pitch + Math.PI/2;
		gui.getCustomRenderer().setUp(CustomMath.vector(
				Math.cos(upPitch) * Math.sin(yaw),
				Math.sin(upPitch),
				Math.cos(upPitch) * Math.cos(yaw)
		));
		// Keys
		Matrix movement = CustomMath.vector(0, 0, 0);
		// Zeroing y keeps walking horizontal regardless of pitch.
		dir.set(1, 0, 0.0);
		dir = dir.times(1 / dir.norm2());
		if (keys.w || keys.z) movement = movement.plus(dir);
		if (keys.a || keys.q) movement = movement.plus(CustomMath.vector(dir.get(2,0), 0, -dir.get(0,0)));
		if (keys.s) movement = movement.minus(dir);
		if (keys.d) movement = movement.plus(CustomMath.vector(-dir.get(2,0), 0, dir.get(0,0)));
		if (keys.space) movement = movement.plus(CustomMath.vector(0, 1, 0));
		if (keys.shift) movement = movement.plus(CustomMath.vector(0, -1, 0));
		if (keys.delete) gui.removeSelectedCube();
		// Normalizing only a non-zero vector avoids dividing by zero. It also stops diagonals such
		// as W+D, of length √2, from moving faster.
		if (movement.norm2() > 0) {
			movement = movement.times(1 / movement.norm2());
		}
		movement = movement.times(speed / TestbedGUI.FPS);
		gui.getCustomRenderer().moveCamera(movement);
		if (mouse.state == MouseState.State.DRAGGING) {
			mouse.updateDrag();
		}
		// Tab 2 shows two canvases; any other index repaints nothing.
		switch (gui.viewTabs.getSelectedIndex()) {
			case 0:
				gui.canvases.get(0).repaint();
				break;
			case 1:
				gui.canvases.get(1).repaint();
				break;
			case 2:
				gui.canvases.get(2).repaint();
				gui.canvases.get(3).repaint();
				break;
		}
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setAngularSpeed(double angularSpeed) {
		this.angularSpeed = angularSpeed;
	}

}
