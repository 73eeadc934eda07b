// Stand-in: the autopilot contract is outside code that no registry serves. This file holds
// only the members that the testbed calls.
package interfaces;

/** What the autopilot sets on the drone. Inclinations are in radians, forces in newton. */
public interface AutopilotOutputs {

	/** Returns the engine's thrust. */
	float getThrust();

	/** Returns the left wing's inclination. */
	float getLeftWingInclination();

	/** Returns the right wing's inclination. */
	float getRightWingInclination();

	/** Returns the horizontal stabilizer's inclination. */
	float getHorStabInclination();

	/** Returns the vertical stabilizer's inclination. */
	float getVerStabInclination();

	/** Returns the front wheel's brake force. */
	float getFrontBrakeForce();

	/** Returns the left wheel's brake force. */
	float getLeftBrakeForce();

	/** Returns the right wheel's brake force. */
	float getRightBrakeForce();

}
