/*
 * Renders a World through JOGL as a GLEventListener. init sets up depth testing and alpha
 * blending, reshape records the viewport size, and display builds a perspective or orthographic
 * projection, places the camera and draws the scene. The camera is held as eye, direction and up
 * vectors; in CHASE mode they are recomputed from the drone every frame. For AUTOPILOT, setWorld
 * calls setCanvas to create an offscreen drawable the size of the world's image, and takeImage
 * renders into it and returns packed RGB bytes. The world must be set before display runs, since
 * drawScene reads it directly.
 */
package testbed;

import Jama.Matrix;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import shared.CustomMath;

public class Renderer implements GLEventListener {
	/************************************
	* Renderer static data
	*************************************/

	protected enum RendererType{
		CUSTOM, AUTOPILOT, CHASE, ORTHOGRAPHIC
	} 

	private final RendererType type;
	private final TestbedGUI gui;
	protected World world;

	/**
	 * The sky box is drawn at the eye position, so it moves with the camera.
	 */
	private static final Model skyBox = Model.createSkyBox(500, new float[] {0.5f, 0.5f, 0.5f, 0.25f});

	private static final double groundTileSize = 10;
	/**
	 * The ground is drawn under the drone, snapped to whole tiles so the tile pattern stays fixed
	 * in the world.
	 */
	private static final Model ground = Model.createGround(100, groundTileSize, 0.5, new float[] {0.7f, 0.7f, 0.7f, 1},  new float[] {0.8f, 0.8f, 0.8f, 1});


	/************************************
	* Main camera variables
	*************************************/
	private GLU glu = new GLU();
	protected Matrix eye = CustomMath.vector(20, 5, 0);
	private Matrix dir = CustomMath.vector(-1, 0, 0);
	private Matrix up = CustomMath.vector(0, 1, 0);

	private int width = 1;
	private int height = 1;
	/**
	 * In radians; setFOVY keeps it between 1 and 179 degrees.
	 */
	protected double FOVY = Math.toRadians(45);
	/**
	 * World-unit width of the orthographic view; its height follows from the aspect ratio.
	 */
	private double FOVWidth = 1;
	private static final double minDistance = 0.01;
	private static final double maxDistance = 10000;


	/************************************
	* Off screen camera variables
	*************************************/
	protected GLOffscreenAutoDrawable cameraDrawable = null;
	private AWTGLReadBufferUtil readBufferUtil = null;


	/************************************
	* Core public functions
	*************************************/
	public Renderer(RendererType type, TestbedGUI gui) {
		this.type = type;
		this.gui = gui;
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();

		gl.glShadeModel(GL2.GL_SMOOTH);

		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);

		gl.glEnable(GL2.GL_BLEND);
		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);

		gl.glClearColor(1f, 1f, 1f, 1f);
		gl.glClearDepth(1.0f);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		GL2 gl = drawable.getGL().getGL2();

		// Forcing at least 1 keeps the aspect-ratio division in display finite.
		if (width <= 0) width = 1;
		if (height <= 0) height = 1;

		gl.glViewport(x, y, width, height);
		this.width = width;
		this.height = height;
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		// For AUTOPILOT, display runs on the offscreen drawable from takeImage, so that context is
		// made current first.
		if (type == RendererType.AUTOPILOT) {
			drawable.getContext().makeCurrent();
		}

		GL2 gl = drawable.getGL().getGL2();

		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();

		float aspectRatio = (float) width / height;

		if (type == RendererType.ORTHOGRAPHIC) {
			// With FOVWidth 1 and aspect 2, x spans -0.5 to 0.5 and y spans -0.25 to 0.25.
			gl.glOrtho(-FOVWidth/2, FOVWidth/2, -FOVWidth/2 / aspectRatio, FOVWidth/2 / aspectRatio, -10000, 10000);
		}
		else {
			glu.gluPerspective(Math.toDegrees(FOVY), aspectRatio, minDistance, maxDistance);
		}

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();


		if (type == RendererType.CHASE && world.drone != null) {
			// Takes the drone's z axis in world space and zeroes its y component, so the camera
			// sits level, 10 units behind the drone and looking at it. If that axis is vertical
			// the flattened vector is zero, so the drone's -y axis is used instead.
			Matrix offset = world.drone.rotateToGlobal(CustomMath.vector(0,0,1));
			offset.set(1, 0, 0);

			if (CustomMath.isZero(offset)) {
				offset = world.drone.rotateToGlobal(CustomMath.vector(0, -1, 0));
			}
			else {
				offset = CustomMath.normalize(offset);
			}

			offset = offset.times(10);
			eye = world.drone.pos.plus(offset);
			dir = offset.times(-1);
			up = CustomMath.vector(0, 1, 0);
		}

		// gluLookAt needs a target point, so one is taken one direction-length ahead of the eye.
		Matrix ref = eye.plus(dir);
		glu.gluLookAt(eye.get(0,0), eye.get(1,0), eye.get(2,0), ref.get(0,0), ref.get(1,0), ref.get(2,0), up.get(0,0), up.get(1,0), up.get(2,0));

		drawScene(gl);
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
	}

	/************************************
	* Drawing functions
	*************************************/
	private void drawScene(GL2 gl) {
		// Cubes being dragged are skipped here and drawn translucent further down.
		for (Cube cube : world.cubes) {
			if (!cube.dragging) {
				drawObject(gl, cube.model, cube.pos);
			}
		}

		Matrix groundPos = CustomMath.vector(0, 0, 0);
		if (world.drone != null) {
			double x = world.drone.pos.get(0, 0);
			double z = world.drone.pos.get(2,0);
			// A drone at x=23 and z=-17 gives round(2.3)*10=20 and round(-1.7)*10=-20.
			groundPos = CustomMath.vector(Math.round(x/groundTileSize) * groundTileSize, 0, Math.round(z/groundTileSize) * groundTileSize);
		}
		drawObject(gl, ground, groundPos);

		// AUTOPILOT images contain only the cubes and the ground.
		if (type != RendererType.AUTOPILOT) {
			Drone drone = world.drone;
			if (drone != null) {
				drawObject(gl, drone.getModel(type == RendererType.ORTHOGRAPHIC), drone.pos);

				Matrix[] vectors = gui.getDisplayVectors();
				float[][] colors = TestbedGUI.displayVectorColors;
				for (int i=0; i<vectors.length; ++i) {
					if (gui.showDisplayVectors[i]) {
						// With normalized display, each vector is drawn with length 10 from the
						// drone's position.
						drawObject(gl, Model.createArrow(gui.showNormalizedVectors ? CustomMath.normalize(vectors[i]).times(10) : vectors[i], colors[i]), world.drone.pos);
					}
				}
			}

			if(world.selectedCube != null){
				Cube cube = world.selectedCube;
				if (cube.dragging) {
					// The model is shared with the cube loop above, so alpha is set back to 1
					// after drawing.
					cube.model.setAlpha(0.5f);
					drawObject(gl, cube.model, cube.pos);
					cube.model.setAlpha(1);
				}

				drawObject(gl, Cube.selectedOverlay, cube.pos);
			}

			if (gui.showSkyBox) {
				drawObject(gl, skyBox, eye);
			}
		}
	}

	private static void drawObject(GL2 gl, Model model,  Matrix pos) {
		drawObject(gl, model, pos, CustomMath.vector(0, 0, 0));
	}

	private static void drawObject(GL2 gl, Model model,  Matrix pos, Matrix axisAngle) {
		gl.glPushMatrix();
			gl.glTranslated(pos.get(0,0), pos.get(1,0), pos.get(2,0));
			// glRotated takes the angle in degrees plus an axis; the angle is the vector's length,
			// so a zero vector gives no rotation.
			gl.glRotated(axisAngle.norm2(), axisAngle.get(0,0), axisAngle.get(1,0), axisAngle.get(2,0));
			model.draw(gl);
		gl.glPopMatrix();
	}

	protected byte[] takeImage(Matrix eye, Matrix dir, Matrix up) {
		setCamera(eye, dir, up);
		cameraDrawable.display();

		// The last flag asks for AWT top-down row order; with no alpha, each pixel comes back as
		// an int 0xRRGGBB.
		BufferedImage image = readBufferUtil.readPixelsToBufferedImage(cameraDrawable.getGL(), 0, 0, width, height, true);
		int[] data = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();

		byte[] imageBytes = new byte[3*width*height];
		// Splits each pixel row by row into R, G and B bytes. For example, 0x336699 becomes 0x33,
		// 0x66, 0x99.
		for (int i=0; i<width*height; ++i) {
			imageBytes[3*i] = (byte)((data[i] & 0xFF0000) >> 16);
			imageBytes[3*i+1] = (byte)((data[i] & 0xFF00) >> 8);
			imageBytes[3*i+2] = (byte)(data[i] & 0xFF);
		}

		return imageBytes;
	}

	public static void checkGLError(GL2 gl, GLU glu, String at) {
		int i = gl.glGetError();
		if (i != GL2.GL_NO_ERROR) {
			System.out.println("Warning: OpenGL error in "+at+": "+glu.gluErrorString(i));
		}
	}


	/************************************
	* Camera functions
	*************************************/
	protected void setCamera(Matrix eye, Matrix dir, Matrix up) {
		this.eye = eye;
		this.dir = dir;
		this.up = up;
	}

	public void moveCamera(Matrix movement) {
		eye = eye.plus(movement);
	}

	public Matrix getEye() {
		return eye;
	}

	public Matrix getDirection() {
		return dir;
	}

	public void setDirection(Matrix dir) {
		this.dir = dir;
	} 

	public Matrix getUp() {
		return up;
	} 

	public void setUp(Matrix up) {
		this.up = up;
	}

	public int getWidth(){
		return width;
	}

	public int getHeight(){
		return height;
	}

	protected void setCanvas(int width, int height, double FOVY) {
		this.width = width;
		this.height = height;
		setFOVY(FOVY);

		if (type == RendererType.AUTOPILOT) {
			// Any previous offscreen drawable is destroyed before one of the new size is created.
			if (cameraDrawable != null) cameraDrawable.destroy();

			GLProfile glp = GLProfile.get(GLProfile.GL2);
			GLDrawableFactory fac = GLDrawableFactory.getFactory(glp);
			GLCapabilities caps = new GLCapabilities(glp);
			cameraDrawable = fac.createOffscreenAutoDrawable(null, caps, null, this.width, this.height);
			// The same listener is attached, so the offscreen drawable's init and display run this
			// AUTOPILOT renderer.
			cameraDrawable.addGLEventListener(this);
			readBufferUtil = new AWTGLReadBufferUtil(cameraDrawable.getGLProfile(), false);
		}
	}

	protected void setFOVY(double FOVY) {
		// A request of 200 degrees becomes 179 degrees, and 0 becomes 1.
		this.FOVY = Math.max(Math.toRadians(1), Math.min(Math.toRadians(179), FOVY));
	}

	protected void setFOVWidth(double FOVWidth) {
		this.FOVWidth = FOVWidth;
	}


	public Matrix onScreenToWorld(double x, double y, double depth) {
		// Builds the ray from the eye through pixel (x,y). It adds dir scaled by the focal length
		// in pixels, f = height/(2 tan(FOVY/2)), to up offset by the pixel's distance from the
		// centre row and cross(up,dir) offset by its distance from the centre column. The ray is
		// then normalized and scaled to depth, so the centre pixel returns dir's unit vector times
		// depth.
		return CustomMath.normalize(dir.times(height / (2*Math.tan(FOVY/2))).plus(up.times(height/2.0 - y)).plus(CustomMath.cross(up, dir).times(width/2.0 - x))).times(depth);
	}

	public Matrix worldToOnScreen(Matrix pos) {
		// Expresses pos relative to the eye in the camera frame, whose axes are dir, cross(up,dir)
		// and up.
		Matrix relpos = CustomMath.rotate(pos.minus(eye), CustomMath.quatConjugate(CustomMath.matrixToQuaternion(dir, CustomMath.cross(up, dir), up)));
		double depth = relpos.norm2();
		// For a point almost in the camera plane, the forward distance is replaced to avoid
		// dividing by nearly zero.
		if (Math.abs(relpos.get(0, 0)) < 0.000001) {
			relpos = CustomMath.vector(1,0,0);
		}
		// Perspective divide by the forward distance, times f; the result holds pixel x, pixel y
		// and the straight-line distance.
		relpos = relpos.times(height / (2*Math.tan(FOVY/2)*relpos.get(0,0)));
		return CustomMath.vector(width/2.0 - relpos.get(1,0), height/2.0 - relpos.get(2,0), depth);
	}


	/************************************
	* World functions
	*************************************/
	protected void setWorld(World world) {
		assert(world != null);
		this.world = world;

		if (type == RendererType.AUTOPILOT) {
			// The AUTOPILOT canvas takes the world's image width, height and vertical view angle.
			setCanvas(this.world.getNbColumns(), this.world.getNbRows(), this.world.getVerticalAngleOfView());
		}
	}
}
