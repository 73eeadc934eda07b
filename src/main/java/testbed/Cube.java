package testbed;

import Jama.Matrix;

import java.util.Random;

import shared.CustomMath;

/** Colored cube model for simulating objects in the Testbed. */
public class Cube {
	
	/** The cube position. */
	public Matrix pos = CustomMath.vector(0, 0, 0);
	/** The error vector of the approximate cube location. */
	public Matrix approximationError = CustomMath.vector(0, 0, 0);
	protected double hue = 0.5;
	protected double saturation = 0.5;
	/** Unique cube identifier. */
	public final String id;
	
	protected final Model model; 
	
	protected boolean dragging = false;
	
	/** Semi-transparent gray overlay shown when the cube is selected. */
	protected static final Model selectedOverlay
		= Model.createUniformCube(3, new float[]{0.5f, 0.5f, 0.5f, 0.25f});
	
	/** Constructs a cube at the position pos with the hue and saturation
	 * given in the color array and given id. */
	public Cube(Matrix pos, double[] color, String id) {
		// The position is copied so that later changes to the caller's matrix do not move the
		// cube.
		this.pos = pos.copy();
		this.hue = color[0];
		this.saturation = color[1];
		this.id = id;
		model = Model.createValuedCube(2.5, hue, saturation);
				
		// Generate a random approximation error,
		// such that its norm is always at most maxApproximationError
		Random rand = new Random();
		final double maxApproximationError = 5.0;
		// This is rejection sampling. Points are uniform in the cube [-5, 5]^3 and are kept only
		// inside the ball. About 52% of tries succeed, and the result is uniform in the ball.
		do {
			for(int i = 0; i < 3; i++)
				approximationError.set(i, 0, maxApproximationError * (2 * rand.nextDouble() - 1));
		} while (!(approximationError.norm2() <= maxApproximationError));
	}
	
	/** Sets the position of the cube. */
	public void setPos(Matrix pos) {
		this.pos = pos.copy();
	}
	
	/** Returns an approximate position for where the cube is believed to be. */
	public Matrix getApproximatePos() {
		// plus returns a new matrix, so pos is left unchanged.
		return pos.plus(approximationError);
	}
	
	/** Sets whether the cube is currently being dragged. */
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
	
}
