// Stand-in: the autopilot contract is outside code that no registry serves. This file holds
// only the members that the testbed calls.
package interfaces;

/** Points for the autopilot to fly through, one coordinate array an axis. */
public interface Path {

	/** Returns the x coordinates. */
	float[] getX();

	/** Returns the y coordinates. */
	float[] getY();

	/** Returns the z coordinates. */
	float[] getZ();

}
