package shared;

import Jama.Matrix;

/** Utility methods for 3d math. */
public class CustomMath {

	/** Vectors with a norm below this should be treated as zero vectors. */
	public static final double epsilon = 1e-6;

	/** Returns a column vector with 3 elements. */
	public static Matrix vector(double x, double y, double z) {
		return new Matrix(new double[]{x, y, z}, 3);
	}
	
	/** Returns true if the vector is a zero vector (by epsilon). */
	public static boolean isZero(Matrix v) {
		if(v.norm2() < epsilon)
			return true;
		return false;
	}
	
	/** Returns the dot product of two threedimensional vectors. */
	public static double dot(Matrix v1, Matrix v2) {
		// A 1x3 row times a 3x1 column gives a 1x1 matrix, so its only element is the dot product.
		return (v1.transpose().times(v2)).get(0, 0);
	}

	/** Returns the crossproduct of two threedimensional vectors. */
	public static Matrix cross(Matrix v1, Matrix v2) {
		double x1 = v1.get(0,0), y1 = v1.get(1,0), z1 = v1.get(2,0);
		double x2 = v2.get(0,0), y2 = v2.get(1,0), z2 = v2.get(2,0);
		return vector(y1 * z2 - z1 * y2,
					  z1 * x2 - x1 * z2,
					  x1 * y2 - y1 * x2);
	}
	
	/** Returns the angle between two threedimensional vectors. */
	public static double angle(Matrix v1, Matrix v2) {
		if(isZero(v1) || isZero(v2))
			return 0.0;
		
		// Clamp the cosine to [-1, 1] to avoid errors due to precision limits
		return Math.acos(Math.max(-1.0, Math.min(1.0, dot(v1, v2) / (v1.norm2() * v2.norm2()))));
	}

	/** Returns a normalized (unit length) version of the vector. */
	public static Matrix normalize(Matrix v) {
		if(CustomMath.isZero(v))
			return new Matrix(v.getRowDimension(), 1);
		return v.times(1 / v.norm2());
	}
	
	/** Returns v, subtracted by its projection on ref. */
	public static Matrix orthogonalize(Matrix v, Matrix ref) {
		// A reference shorter than epsilon is not rescaled, so its tiny projection leaves v nearly
		// unchanged rather than dividing by a near-zero norm.
		if(ref.norm2() > epsilon)
			ref = ref.times(1 / ref.norm2());
		v = v.minus(ref.times(dot(v, ref)));
		return v;
	}
	
	/** Returns the quaternion of a rotation around the cross product of v2 and v1, by the angle between them. */
	public static Matrix rotationToQuaternion(Matrix v1, Matrix v2) {
		// The axis is v2 x v1, so this rotation turns v2 onto v1. Parallel, antiparallel or zero
		// inputs give a zero cross product, which normalizes to zero and yields the identity
		// quaternion.
		return axisAngleToQuaternion(normalize(cross(v2, v1)).times(angle(v1, v2)));
	}
	
	/** Returns the quaternion product. */
	public static Matrix quatMul(Matrix q1, Matrix q2) {
		double w1 = q1.get(0,0), x1 = q1.get(1,0), y1 = q1.get(2,0), z1 = q1.get(3,0);
		double w2 = q2.get(0,0), x2 = q2.get(1,0), y2 = q2.get(2,0), z2 = q2.get(3,0);
		return new Matrix(new double[]{w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2,
									   w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
									   w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
									   w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2}, 4);
	}
	
	/** Returns a quaternion with its vector components inverted. */
	public static Matrix quatConjugate(Matrix q) {
		// Negating everything and then flipping w back leaves w unchanged and negates only x, y
		// and z.
		Matrix res = q.times(-1);
		res.set(0, 0, -res.get(0, 0));
		return res;
	}
	
	/** Returns a quaternion with the elements of the vector, and w=0. */
	public static Matrix vectorToQuaternion(Matrix vector) {
		Matrix res = new Matrix(4, 1);
		res.setMatrix(1, 3, 0, 0, vector);
		return res;
	}
	
	/** Returns a vector with the last 3 elements of a quaternion. */
	public static Matrix quaternionToVector(Matrix q) {
		return q.getMatrix(1, 3, 0, 0);
	}
	
	/** Returns a rotated version of the vector. */
	public static Matrix rotate(Matrix vector, Matrix q) {
		// Computes q v q*. The vector's length is kept only when q has unit length.
		return quaternionToVector(quatMul(quatMul(q, vectorToQuaternion(vector)), quatConjugate(q)));
	}

	/** Returns the axis-angle rotation of the frame with the given x and z axes,
	 * orthogonalizing the axis that is not prioritized. */
	public static Matrix axisAngle(Matrix newx, Matrix newz, boolean prioritizeX) {
		// Only the axis that is not prioritized is changed, so the prioritized axis keeps its
		// direction.
		if(prioritizeX)
			newz = orthogonalize(newz, newx);
		else
			newx = orthogonalize(newx, newz);

		// If the two axes were parallel, the orthogonalized one is now zero and is rebuilt from
		// the other, by the rotation that turns the default axis onto it. This assumes at least
		// one input axis is nonzero.
		if(isZero(newx)) {
			newx = rotate(vector(1, 0, 0), rotationToQuaternion(newz, vector(0, 0, 1)));
		} else if(isZero(newz)) {
			newz = rotate(vector(0, 0, 1), rotationToQuaternion(newx, vector(1, 0, 0)));
		}

		newx = newx.times(1 / newx.norm2());
		newz = newz.times(1 / newz.norm2());
		// The order z x x makes the frame right-handed, so that x x y = z.
		Matrix newy = cross(newz, newx);

		Matrix rot1 = matrixToAxisAngle(newx, newy, newz);
		if(prioritizeX) {
			// The same x axis with y and z flipped is the first frame turned 180 degrees about x.
			// The smaller of the two rotations is returned.
			Matrix rot2 = matrixToAxisAngle(newx, newy.times(-1), newz.times(-1));
			if(rot2.norm2() < rot1.norm2())
				return rot2;
		}
		return rot1;
	}
	
	/** Converts a 3d rotation matrix to axis-angle form. */
	public static Matrix matrixToAxisAngle(Matrix newx, Matrix newy, Matrix newz) {
		return quaternionToAxisAngle(matrixToQuaternion(newx, newy, newz));
	}

	/** Converts a 3d rotation matrix to a quaternion. */
	public static Matrix matrixToQuaternion(Matrix newx, Matrix newy, Matrix newz) {
		double m11 = newx.get(0, 0), m21 = newx.get(1, 0), m31 = newx.get(2, 0);
		double m12 = newy.get(0, 0), m22 = newy.get(1, 0), m32 = newy.get(2, 0);
		double m13 = newz.get(0, 0), m23 = newz.get(1, 0), m33 = newz.get(2, 0);

		// 1 + dw = 4qw^2, and likewise for dx, dy and dz. For the identity frame, dw = 3 gives qw
		// = 1.
		double dw = m11 + m22 + m33, dx = m11 - m22 - m33,
			   dy = m22 - m33 - m11, dz = m33 - m11 - m22;
		double qw = 0, qx = 0, qy = 0, qz = 0;

		double mwx; int iwx;
		if(dw >= dx) { mwx = dw; iwx = 0; }
		else { mwx = dx; iwx = 1; }
		double myz; int iyz;
		if(dy >= dz) { myz = dy; iyz = 2; }
		else { myz = dz; iyz = 3 ; }
		int iwxyz;
		if(mwx >= myz) iwxyz = iwx;
		else iwxyz = iyz;

		// The largest of the four terms is used as the divisor, which keeps it far from zero.
		switch(iwxyz) {
			case 0:
				// The max guards against small negative rounding errors before the square root.
				qw = Math.sqrt(Math.max(0, 1 + dw)) / 2;
				qx = (m32 - m23) / (4 * qw);
				qy = (m13 - m31) / (4 * qw);
				qz = (m21 - m12) / (4 * qw);
				break;
			case 1:
				qx = Math.sqrt(Math.max(0, 1 + dx)) / 2;
				qw = (m32 - m23) / (4 * qx);
				qy = (m21 + m12) / (4 * qx);
				qz = (m13 + m31) / (4 * qx);
				break;
			case 2:
				qy = Math.sqrt(Math.max(0, 1 + dy)) / 2;
				qw = (m13 - m31) / (4 * qy);
				qx = (m21 + m12) / (4 * qy);
				qz = (m32 + m23) / (4 * qy);
				break;
			case 3:
				qz = Math.sqrt(Math.max(0, 1 + dz)) / 2;
				qw = (m21 - m12) / (4 * qz);
				qy = (m32 + m23) / (4 * qz);
				qx = (m13 + m31) / (4 * qz);
				break;
		}
		return new Matrix(new double[]{qw, qx, qy, qz}, 4);
	}

	/** Converts an axis-angle rotation to a quaternion. */
	public static Matrix axisAngleToQuaternion(Matrix axisAngle) {
		// The vector's length is the angle in radians.
		double angle = axisAngle.norm2();
		if(angle < epsilon)
			return new Matrix(new double[]{1, 0, 0, 0}, 4);
		// Dividing by the angle gives a unit axis, which is then scaled by sin(angle/2).
		Matrix res = vectorToQuaternion(axisAngle).times(Math.sin(angle / 2) / angle);
		res.set(0, 0, Math.cos(angle / 2));
		return res;
	}

	/** Converts a quaternion to axis-angle form. */
	public static Matrix quaternionToAxisAngle(Matrix q) {
		// The result's length is in degrees, wrapped to [-180, 180). For example, w = cos(135 deg)
		// gives 270, which becomes -90.
		return CustomMath.normalize(CustomMath.quaternionToVector(q)).times(
			(2 * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, q.get(0,0))))) + 180) % 360 - 180);
	}
	
	/** Returns the elements of a vector as a string. */
	public static String vectorToString(Matrix vector) {
		return vectorToString(vector, 9);
	}
	
	/** Returns the elements of a vector as a string. */
	public static String vectorToString(Matrix vector, int digitsAfterDot) {
		String res = "(";
		for(int i = 0; i < vector.getRowDimension(); i++) {
			if(i > 0) res = res.concat(", ");
			double value = vector.get(i, 0);
			// A value of 0 gives log10 = -infinity, which casts to Integer.MIN_VALUE and prints
			// normally. Infinity casts to Integer.MAX_VALUE. NaN casts to 0.
			int power = (int)Math.log10(Math.abs(value));
			if(power > 308)
				res = res.concat("NaN");
			else if(power >= 6) {
				// For example, 1234567.0 becomes 1.234567 followed by "E6".
				value = value / Math.pow(10, power);
				res = res.concat(valueToString(value, digitsAfterDot));
				res = res.concat("E".concat(String.valueOf(power)));
			} else {
				res = res.concat(valueToString(value, digitsAfterDot));
			}
		}
		return res.concat(")");
	}
	
	/** Returns a decimal string representation of a value. */
	public static String valueToString(double value, int digitsAfterDot) {
		if(digitsAfterDot == 0) {
			// The int cast truncates toward zero and does not round.
			return String.valueOf((int)value);
		} else {
			return String.format("%." + digitsAfterDot + "f", value);
		}
	}
	
	/** Splits a packed color into its red, green and blue components. */
	public static int[] getRGBValues(int col) {
		// Red is the lowest byte. A negative col gives negative components, because % keeps the
		// sign.
		return new int[]{col%256, (col >> 8)%256, (col >> 16)%256};
	}
	
	/** Packs red, green and blue components into a single color value. */
	public static int getColorValue(int r, int g, int b) {
		// Components are expected in 0..255. Larger values spill into the next byte. For example,
		// (1, 2, 3) packs to 197121.
		int color = b;
		color = (color << 8) + g;
		color = (color << 8) + r;
		return color;
	}
	
	protected static double[] getSaturationAndValue(int color) {
		double[] result = new double[2];
		int[] RGB = getRGBValues(color);
		int MAX = -1, MIN= 256;
		for(int i : RGB){
			if(i > MAX){
				MAX = i;
			}
			if(i < MIN){
				MIN = i;
			}
		}
		// Saturation is (max - min) / max. Black makes this 0.0/0.0, which is NaN. The value is
		// left on the 0..255 scale.
		result[0] = (((double)MAX - MIN)/ MAX);
		result[1] = MAX;
		return result;
	}
	
}
