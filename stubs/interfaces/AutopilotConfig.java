// Stand-in: the autopilot contract is outside code that no registry serves. This file holds
// only the members that the testbed calls.
package interfaces;

/** The drone's configuration as the autopilot sees it. Angles are in radians. */
public interface AutopilotConfig {

	/** Returns the drone's identifier. */
	String getDroneID();

	/** Returns the gravitational acceleration. */
	float getGravity();

	/** Returns the distance from the centre of mass to each wing. */
	float getWingX();

	/** Returns the distance from the centre of mass to the tail. */
	float getTailSize();

	/** Returns the height of the wheel centres, negative. */
	float getWheelY();

	/** Returns the z position of the front wheel, negative. */
	float getFrontWheelZ();

	/** Returns the z position of the rear wheels. */
	float getRearWheelZ();

	/** Returns the x distance of each rear wheel from the centre. */
	float getRearWheelX();

	/** Returns the tyres' spring constant. */
	float getTyreSlope();

	/** Returns the tyres' damping constant. */
	float getDampSlope();

	/** Returns the tyre radius. */
	float getTyreRadius();

	/** Returns the maximal brake force. */
	float getRMax();

	/** Returns the maximal friction coefficient. */
	float getFcMax();

	/** Returns the engine mass. */
	float getEngineMass();

	/** Returns the mass of each wing. */
	float getWingMass();

	/** Returns the tail mass. */
	float getTailMass();

	/** Returns the maximal thrust. */
	float getMaxThrust();

	/** Returns the maximal angle of attack. */
	float getMaxAOA();

	/** Returns the lift slope of the wings. */
	float getWingLiftSlope();

	/** Returns the lift slope of the horizontal stabilizer. */
	float getHorStabLiftSlope();

	/** Returns the lift slope of the vertical stabilizer. */
	float getVerStabLiftSlope();

	/** Returns the camera's horizontal angle of view. */
	float getHorizontalAngleOfView();

	/** Returns the camera's vertical angle of view. */
	float getVerticalAngleOfView();

	/** Returns the width of the camera image in pixels. */
	int getNbColumns();

	/** Returns the height of the camera image in pixels. */
	int getNbRows();

}
