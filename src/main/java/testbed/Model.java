package testbed;

import Jama.Matrix;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import shared.CustomMath;

/** A graphics model: a list of triangles with an RGBA color at each vertex. */
public class Model {

	/** Vertex positions {x, y, z}, three consecutive ones making a triangle. */
	private final ArrayList<double[]> vertices = new ArrayList<double[]>();
	/** Vertex colors {r, g, b, a}, one for each vertex. */
	private final ArrayList<float[]> colors = new ArrayList<float[]>();
	/** The vertices and colors as drawn, or null after a change. */
	private FloatBuffer vertexBuffer = null, colorBuffer = null;

	/** Number of sides of the polygon that approximates a cylinder's circle. */
	private static final int cylinderSides = 16;

	/** Returns a cube of half side r in one color. */
	public static Model createUniformCube(double r, float[] rgba) {
		return createBox(r, r, r, new float[][] {rgba, rgba, rgba, rgba, rgba, rgba}, null);
	}

	/** Returns a cube of half side r whose faces share the hue and saturation, and differ in
	 * value, so that they stay apart. */
	public static Model createValuedCube(double r, double hue, double saturation) {
		float[][] faceColors = new float[6][];
		for (int face = 0; face < 6; face++) {
			faceColors[face] = new Color(Color.HSBtoRGB((float)hue, (float)saturation, 1f - face / 10f))
					.getRGBComponents(null);
		}
		return createBox(r, r, r, faceColors, null);
	}

	/** Returns a box of half side r, to be seen from inside. */
	public static Model createSkyBox(double r, float[] rgba) {
		return createUniformCube(r, rgba);
	}

	/** Returns flat ground in the plane y = 0 of n by n tiles of size tileSize, centered on the
	 * origin; each tile has color c1 and a border of width w in color c2. */
	public static Model createGround(int n, double tileSize, double w, float[] c1, float[] c2) {
		Model model = new Model();
		double r = n * tileSize / 2;
		// The borders of two neighbouring tiles make one line of width 2w. The lines and the
		// tiles' insides do not overlap, so that no two colors fight over the same depth.
		for (int i = 0; i <= n; i++) {
			double c = -r + i * tileSize;
			double lo = Math.max(-r, c - w), hi = Math.min(r, c + w);
			model.addQuad(new double[][] {{lo, 0, -r}, {hi, 0, -r}, {hi, 0, r}, {lo, 0, r}}, c2, null);
			model.addQuad(new double[][] {{-r, 0, lo}, {r, 0, lo}, {r, 0, hi}, {-r, 0, hi}}, c2, null);
			for (int j = 0; j < n && i < n; j++) {
				double x = c + w, z = -r + j * tileSize + w, d = tileSize - 2 * w;
				model.addQuad(new double[][] {{x, 0, z}, {x + d, 0, z}, {x + d, 0, z + d}, {x, 0, z + d}}, c1, null);
			}
		}
		return model;
	}

	/** Returns a cylinder with its axis along x, centered on the origin. */
	public static Model createCylinder(double radius, double width, float[] rgba) {
		Model model = new Model();
		double x = width / 2;
		for (int i = 0; i < cylinderSides; i++) {
			double a1 = 2 * Math.PI * i / cylinderSides, a2 = 2 * Math.PI * (i + 1) / cylinderSides;
			double y1 = radius * Math.cos(a1), z1 = radius * Math.sin(a1);
			double y2 = radius * Math.cos(a2), z2 = radius * Math.sin(a2);
			model.addQuad(new double[][] {{-x, y1, z1}, {x, y1, z1}, {x, y2, z2}, {-x, y2, z2}}, rgba, null);
			model.addTriangle(new double[] {-x, 0, 0}, new double[] {-x, y1, z1}, new double[] {-x, y2, z2}, rgba, rgba, rgba);
			model.addTriangle(new double[] {x, 0, 0}, new double[] {x, y2, z2}, new double[] {x, y1, z1}, rgba, rgba, rgba);
		}
		return model;
	}

	/** Returns a box of half sides rx, ry and rz, shaded from c1 at its bottom to c2 at its
	 * top. */
	public static Model createGradientBox(double rx, double ry, double rz, float[] c1, float[] c2) {
		return createBox(rx, ry, rz, new float[][] {c1, c1, c1, c1, c1, c1}, c2);
	}

	/** Returns an arrow from the origin to vector, or an empty model for a zero vector. */
	public static Model createArrow(Matrix vector, float[] rgba) {
		Model model = new Model();
		if (CustomMath.isZero(vector)) {
			return model;
		}
		double length = vector.norm2();
		double head = Math.min(1, length / 2);
		// Built along x, then turned onto the vector by the frame of its direction.
		model.addBox((length - head) / 2, 0.1, 0.1, new float[][] {rgba, rgba, rgba, rgba, rgba, rgba}, null);
		model.move((length - head) / 2, 0, 0);
		double[][] base = {{length - head, -0.3, -0.3}, {length - head, 0.3, -0.3},
				{length - head, 0.3, 0.3}, {length - head, -0.3, 0.3}};
		double[] tip = {length, 0, 0};
		model.addQuad(base, rgba, null);
		for (int i = 0; i < 4; i++) {
			model.addTriangle(base[i], base[(i + 1) % 4], tip, rgba, rgba, rgba);
		}
		Matrix x = CustomMath.normalize(vector);
		Matrix z = CustomMath.normalize(CustomMath.vector(x.get(1, 0), -x.get(0, 0), 0));
		if (CustomMath.isZero(z)) {
			z = CustomMath.vector(1, 0, 0);
		}
		model.transform(x, CustomMath.cross(z, x), z);
		return model;
	}

	/** Moves the model by (x, y, z) and returns it. */
	public Model move(double x, double y, double z) {
		vertexBuffer = null;
		for (double[] p : vertices) {
			p[0] += x;
			p[1] += y;
			p[2] += z;
		}
		return this;
	}

	/** Turns the model about the origin by the axis-angle vector (x, y, z), in radians. */
	public void rotate(double x, double y, double z) {
		rotate(CustomMath.axisAngleToQuaternion(CustomMath.vector(x, y, z)));
	}

	/** Turns the model about the origin by the unit quaternion q. */
	public void rotate(Matrix q) {
		transform(CustomMath.rotate(CustomMath.vector(1, 0, 0), q),
				CustomMath.rotate(CustomMath.vector(0, 1, 0), q),
				CustomMath.rotate(CustomMath.vector(0, 0, 1), q));
	}

	/** Scales the model about the origin by s. */
	public void scale(double s) {
		vertexBuffer = null;
		for (double[] p : vertices) {
			for (int i = 0; i < 3; i++) {
				p[i] *= s;
			}
		}
	}

	/** Adds the triangles of other to this model. */
	public void add(Model other) {
		vertexBuffer = null;
		vertices.addAll(other.vertices);
		colors.addAll(other.colors);
	}

	/** Returns a deep copy of the model. */
	public Model copy() {
		Model copy = new Model();
		for (double[] p : vertices) {
			copy.vertices.add(p.clone());
		}
		for (float[] c : colors) {
			copy.colors.add(c.clone());
		}
		return copy;
	}

	/** Sets the alpha of every vertex. */
	public void setAlpha(float alpha) {
		vertexBuffer = null;
		for (float[] c : colors) {
			c[3] = alpha;
		}
	}

	/** Draws the triangles in the current modelview frame. */
	public void draw(GL2 gl) {
		if (vertices.isEmpty()) {
			return;
		}
		// The arrays are filled on the first draw after a change, and kept while the model stays.
		if (vertexBuffer == null) {
			vertexBuffer = Buffers.newDirectFloatBuffer(3 * vertices.size());
			colorBuffer = Buffers.newDirectFloatBuffer(4 * vertices.size());
			for (int i = 0; i < vertices.size(); i++) {
				for (double coordinate : vertices.get(i)) {
					vertexBuffer.put((float)coordinate);
				}
				colorBuffer.put(colors.get(i));
			}
			vertexBuffer.rewind();
			colorBuffer.rewind();
		}
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL2.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL2.GL_FLOAT, 0, colorBuffer);
		gl.glDrawArrays(GL2.GL_TRIANGLES, 0, vertices.size());
		gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
	}

	/** Maps each vertex p to p.x * x + p.y * y + p.z * z. */
	private void transform(Matrix x, Matrix y, Matrix z) {
		vertexBuffer = null;
		for (double[] p : vertices) {
			double[] q = new double[3];
			for (int i = 0; i < 3; i++) {
				q[i] = p[0] * x.get(i, 0) + p[1] * y.get(i, 0) + p[2] * z.get(i, 0);
			}
			System.arraycopy(q, 0, p, 0, 3);
		}
	}

	private static Model createBox(double rx, double ry, double rz, float[][] faceColors, float[] top) {
		Model model = new Model();
		model.addBox(rx, ry, rz, faceColors, top);
		return model;
	}

	/** Adds a box of half sides rx, ry and rz centered on the origin. Each face has its own
	 * color, or, if top is not null, the vertices with positive y have color top. */
	private void addBox(double rx, double ry, double rz, float[][] faceColors, float[] top) {
		double[] radii = {rx, ry, rz};
		int face = 0;
		for (int axis = 0; axis < 3; axis++) {
			for (int sign = -1; sign <= 1; sign += 2) {
				// The four corners of the face, in order around it.
				double[][] corners = new double[4][3];
				for (int k = 0; k < 4; k++) {
					corners[k][axis] = sign * radii[axis];
					corners[k][(axis + 1) % 3] = (k == 1 || k == 2 ? 1 : -1) * radii[(axis + 1) % 3];
					corners[k][(axis + 2) % 3] = (k >= 2 ? 1 : -1) * radii[(axis + 2) % 3];
				}
				addQuad(corners, faceColors[face++], top);
			}
		}
	}

	/** Adds the quad with the corners in order around it. */
	private void addQuad(double[][] corners, float[] rgba, float[] top) {
		float[][] c = new float[4][];
		for (int k = 0; k < 4; k++) {
			c[k] = top != null && corners[k][1] > 0 ? top : rgba;
		}
		addTriangle(corners[0], corners[1], corners[2], c[0], c[1], c[2]);
		addTriangle(corners[0], corners[2], corners[3], c[0], c[2], c[3]);
	}

	private void addTriangle(double[] p1, double[] p2, double[] p3, float[] c1, float[] c2, float[] c3) {
		vertexBuffer = null;
		vertices.add(p1.clone());
		vertices.add(p2.clone());
		vertices.add(p3.clone());
		colors.add(c1.clone());
		colors.add(c2.clone());
		colors.add(c3.clone());
	}

}
