// Stand-in: the autopilot contract is outside code that no registry serves. This file holds
// only the members that the testbed calls.
package interfaces;

/** What the autopilot gets from the drone on every step. Angles are in radians. */
public interface AutopilotInputs {

	/** Returns the camera image, three bytes (red, green, blue) a pixel, row by row. */
	byte[] getImage();

	/** Returns the x position. */
	float getX();

	/** Returns the y position. */
	float getY();

	/** Returns the z position. */
	float getZ();

	/** Returns the heading. */
	float getHeading();

	/** Returns the pitch. */
	float getPitch();

	/** Returns the roll. */
	float getRoll();

	/** Returns the simulated time. */
	float getElapsedTime();

}
