// Stand-in: the autopilot is another program that can't be had. createAutopilot returns a plain
// autopilot that lets the testbed's code run: it flies toward level flight by a few proportional
// terms on the pitch and roll it is given, and prints what it is told.
package interfaces;

/** Makes the autopilot that a drone gets when no remote autopilot is used. */
public class AutopilotFactory {

	/** Returns a new stand-in autopilot. */
	public static Autopilot createAutopilot() {
		return new StandInAutopilot();
	}

	private static class StandInAutopilot implements Autopilot {

		private AutopilotConfig config;
		private Path path;

		@Override
		public AutopilotOutputs simulationStarted(AutopilotConfig config, AutopilotInputs inputs) {
			this.config = config;
			System.out.println("Stand-in autopilot: simulation started for drone " + config.getDroneID()
					+ " with a " + config.getNbColumns() + " x " + config.getNbRows() + " image.");
			return timePassed(inputs);
		}

		@Override
		public AutopilotOutputs timePassed(AutopilotInputs inputs) {
			// A positive pitch is nose up and a positive roll is the right wing up. The wings lift
			// the low side, the horizontal stabilizer lifts the tail while the nose is up.
			final float thrust = config.getMaxThrust() / 2;
			final float wing = 0.1f - 0.5f * inputs.getPitch();
			final float roll = 0.2f * inputs.getRoll();
			final float horStab = 0.5f * inputs.getPitch();
			return new AutopilotOutputs() {
				@Override
				public float getThrust() { return thrust; }
				@Override
				public float getLeftWingInclination() { return wing + roll; }
				@Override
				public float getRightWingInclination() { return wing - roll; }
				@Override
				public float getHorStabInclination() { return horStab; }
				@Override
				public float getVerStabInclination() { return 0; }
				@Override
				public float getFrontBrakeForce() { return 0; }
				@Override
				public float getLeftBrakeForce() { return 0; }
				@Override
				public float getRightBrakeForce() { return 0; }
			};
		}

		@Override
		public void setPath(Path path) {
			this.path = path;
			System.out.println("Stand-in autopilot: path of " + path.getX().length + " points");
			for (int i = 0; i < path.getX().length; i++) {
				System.out.println("  (" + path.getX()[i] + ", " + path.getY()[i] + ", " + path.getZ()[i] + ")");
			}
		}

		@Override
		public void simulationEnded() {
			System.out.println("Stand-in autopilot: simulation ended.");
		}

	}

}
