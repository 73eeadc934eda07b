// Stand-in: the autopilot contract is outside code that no registry serves. This file holds
// only the members that the testbed calls.
package interfaces;

/** An autopilot that flies a drone from its inputs. */
public interface Autopilot {

	/** Called on the first step of a simulation; returns the first outputs. */
	AutopilotOutputs simulationStarted(AutopilotConfig config, AutopilotInputs inputs);

	/** Called on every step; returns the outputs for the next step. */
	AutopilotOutputs timePassed(AutopilotInputs inputs);

	/** Gives the autopilot the points it should fly through. */
	void setPath(Path path);

	/** Called once when the simulation ends. */
	void simulationEnded();

}
