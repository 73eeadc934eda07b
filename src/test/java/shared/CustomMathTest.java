/*
 * Checks the shared 3D math: quaternion turns of vectors, conversions between quaternions, frames
 * and axis-angle vectors, vector formatting, and packing of RGB colors into one int. Rotations are
 * built with axisAngleToQuaternion, which takes radians, and the readers are checked against them,
 * so one test usually covers a conversion and its inverse.
 */
package shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Jama.Matrix;

import org.junit.jupiter.api.Test;

/** The 3D math that the testbed and the autopilot side share. */
class CustomMathTest {

	/**
	 * Compares by the Frobenius norm of the difference, so a tolerance of 1e-9 covers rounding,
	 * and the message prints both vectors.
	 */
	private static void assertClose(Matrix expected, Matrix actual) {
		assertTrue(expected.minus(actual).normF() < 1e-9,
				CustomMath.vectorToString(expected) + " != " + CustomMath.vectorToString(actual));
	}

	@Test
	void vectorsTurnByQuaternionsAndCombine() {
		Matrix x = CustomMath.vector(1, 0, 0), y = CustomMath.vector(0, 1, 0);
		Matrix quarterTurnAboutZ = CustomMath.axisAngleToQuaternion(CustomMath.vector(0, 0, Math.PI / 2));
		assertClose(y, CustomMath.rotate(x, quarterTurnAboutZ));
		assertClose(x, CustomMath.rotate(y, CustomMath.quatConjugate(quarterTurnAboutZ)));
		assertClose(CustomMath.vector(0, 0, 1), CustomMath.cross(x, y));
		assertEquals(0, CustomMath.dot(x, y));
		assertEquals(Math.PI / 2, CustomMath.angle(x, y), 1e-12);
		assertClose(CustomMath.vector(0.6, 0.8, 0), CustomMath.normalize(CustomMath.vector(3, 4, 0)));
		// The turn for two opposite vectors still leaves y where it was.
		assertClose(y, CustomMath.rotate(y, CustomMath.rotationToQuaternion(x, x.times(-1))));
	}

	@Test
	void rotationsSurviveTheRoundTripThroughQuaternionsFramesAndAxisAngles() {
		Matrix axisAngle = CustomMath.vector(0.3, -0.2, 0.5);
		Matrix q = CustomMath.axisAngleToQuaternion(axisAngle);
		// quaternionToAxisAngle and axisAngle give degrees.
		assertClose(axisAngle.times(180 / Math.PI), CustomMath.quaternionToAxisAngle(q));
		Matrix newx = CustomMath.rotate(CustomMath.vector(1, 0, 0), q);
		Matrix newz = CustomMath.rotate(CustomMath.vector(0, 0, 1), q);
		assertClose(axisAngle.times(180 / Math.PI), CustomMath.axisAngle(newx, newz.times(3), false));
		assertClose(axisAngle.times(180 / Math.PI), CustomMath.axisAngle(newx.times(2), newz, true));
		// The turn returned for x and -z carries -z onto x.
		assertClose(CustomMath.vector(1, 0, 0), CustomMath.rotate(CustomMath.vector(0, 0, -1),
				CustomMath.rotationToQuaternion(CustomMath.vector(1, 0, 0), CustomMath.vector(0, 0, -1))));
	}

	/**
	 * The flag picks which axis is kept: a turn of +45 degrees about y takes z onto (1, 0, 1)/√2,
	 * so false keeps the second argument, and a turn of -45 degrees takes x there, so true keeps
	 * the first.
	 */
	@Test
	void parallelAxesKeepThePrioritizedOneAndRebuildTheOther() {
		// Both axes tilted 45 degrees from x towards z: a turn of 45 degrees about y or -y.
		Matrix tilted = CustomMath.vector(1, 0, 1);
		assertClose(CustomMath.vector(0, 45, 0), CustomMath.axisAngle(tilted, tilted, false));
		assertClose(CustomMath.vector(0, -45, 0), CustomMath.axisAngle(tilted, tilted, true));
	}

	/**
	 * The second and third arguments to axisAngle are scaled by 3 and 2 in the round trip test, so
	 * only their directions count.
	 */
	@Test
	void matrixToQuaternionTakesEachLargestTerm() {
		// A small turn has the largest w; turns near half a circle about x, y or z the largest x, y or z.
		Matrix[] axisAngles = {CustomMath.vector(0.1, 0.2, 0.3), CustomMath.vector(3, 0.4, 0.2),
				CustomMath.vector(0.2, 3, 0.4), CustomMath.vector(0.4, 0.2, 3)};
		// Each case turns the three unit axes by q and reads the quaternion back from the turned
		// frame.
		for (Matrix axisAngle : axisAngles) {
			Matrix q = CustomMath.axisAngleToQuaternion(axisAngle);
			Matrix found = CustomMath.matrixToQuaternion(CustomMath.rotate(CustomMath.vector(1, 0, 0), q),
					CustomMath.rotate(CustomMath.vector(0, 1, 0), q), CustomMath.rotate(CustomMath.vector(0, 0, 1), q));
			// q and -q are the same rotation.
			assertClose(q, found.times(Math.signum(CustomMath.dot(found, q) / found.norm2())));
		}
	}

	@Test
	void quaternionToAxisAngleWrapsToTheShorterTurn() {
		// 270 degrees about z is -90 degrees about z.
		Matrix q = CustomMath.axisAngleToQuaternion(CustomMath.vector(0, 0, Math.toRadians(270)));
		assertClose(CustomMath.vector(0, 0, -90), CustomMath.quaternionToAxisAngle(q));
	}

	@Test
	void vectorsAreFormattedPlainLargeOrNaN() {
		assertEquals("(1.50, 0.00, -2.25)", CustomMath.vectorToString(CustomMath.vector(1.5, 0, -2.25), 2));
		assertEquals("(1.23E6, 1.90, NaN)",
				CustomMath.vectorToString(CustomMath.vector(1234567, 1.9, Double.POSITIVE_INFINITY), 2));
		// With no digits, 1.9 and -2.7 show as 1 and -2, cut toward zero rather than rounded, and
		// a vector of two entries is accepted.
		assertEquals("(1, -2)", CustomMath.vectorToString(new Matrix(new double[] {1.9, -2.7}, 2), 0));
	}

	@Test
	void colorsPackRedInTheLowestByte() {
		// 197121 = 1 + 2 × 256 + 3 × 65536, so red sits in the lowest byte and blue in the third.
		assertEquals(197121, CustomMath.getColorValue(1, 2, 3));
		assertArrayEquals(new int[] {1, 2, 3}, CustomMath.getRGBValues(197121));
		// For (100, 200, 150) the largest channel 200 is the value, and (200 - 100) / 200 = 0.5 is
		// the saturation.
		assertArrayEquals(new double[] {0.5, 200}, CustomMath.getSaturationAndValue(CustomMath.getColorValue(100, 200, 150)));
	}

}
