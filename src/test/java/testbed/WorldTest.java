/*
 * Checks World and Drone directly, without the window: reading config.txt, the colour sequence,
 * placing and removing cubes, crashes, thrust limits and camera angles. JUnit makes a new instance
 * for each test method by default, so each test starts from a fresh World and destroys it
 * afterwards. Printed messages are checked through Gui.printed, whose length is taken before
 * acting so that only text printed since then counts.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Jama.Matrix;

import interfaces.AutopilotOutputs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shared.CustomMath;

/** The rules of World and Drone that the features rest on. */
class WorldTest {

	private final World world = new World();

	@AfterEach
	void destroy() {
		world.destroy();
	}

	/** Prints what World() read from config.txt in the working directory; run in its own process. */
	public static class ConfigProbe {
		public static void main(String[] args) {
			World world = new World();
			System.out.println("read " + world.getDroneID() + " " + world.getGravity() + " " + world.getWingX() + " "
					+ world.getTailSize() + " " + world.getWheelY() + " " + world.getFrontWheelZ());
			System.exit(0);
		}
	}

	/** Runs ConfigProbe in dir with these config.txt lines, or none, and returns what it printed. */
	private static String probe(Path dir, String... lines) throws Exception {
		if (lines.length > 0) {
			List<String> config = new ArrayList<String>(Arrays.asList(lines));
			// Pads the file to 24 lines with "2" so that only the given lines decide the result;
			// with no lines, any file already in dir is used, or none.
			while (config.size() < 24) {
				config.add("2");
			}
			Files.write(dir.resolve("config.txt"), config);
		}
		// World reads config.txt from the working directory, which a running JVM cannot change, so
		// the probe runs in its own process with dir as working directory, using the same java and
		// class path; stderr is merged so the failure message is caught on either stream.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), ConfigProbe.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot block on a full pipe.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return printed;
	}

	@Test
	void configValuesKeepTheirSignsAndABadFileKeepsTheDefaults(@TempDir Path dir) throws Exception {
		// Against the defaults shown for a missing file (1.0 1.0 1.0 -1.0 -1.0), -9.81, NaN, 2 and
		// -Infinity each leave the default, while 0 for the tail size is kept.
		String signs = probe(dir, "d", "-9.81", "NaN", "0", "2", "-Infinity");
		assertTrue(signs.contains("read d 1.0 1.0 0.0 -1.0 -1.0"), signs);
		// "wide" as the wing X fails the read after gravity 3 was taken; the later values keep
		// their defaults.
		String bad = probe(dir, "d", "3", "wide");
		assertTrue(bad.contains("Failed to read configuration file config.txt!"), bad);
		assertTrue(bad.contains("read d 3.0 1.0 1.0 -1.0 -1.0"), bad);
		// Written without padding, two lines are too few; the ID and gravity read before the
		// failure are kept.
		Files.write(dir.resolve("config.txt"), Arrays.asList("short", "3"));
		String fewLines = probe(dir);
		assertTrue(fewLines.contains("Failed to read configuration file config.txt!"), fewLines);
		assertTrue(fewLines.contains("read short 3.0 1.0 1.0 -1.0 -1.0"), fewLines);
		Files.delete(dir.resolve("config.txt"));
		// With no file the ID is empty and every value is its default.
		String missing = probe(dir);
		assertTrue(missing.contains("Failed to read configuration file config.txt!"), missing);
		assertTrue(missing.contains("read  1.0 1.0 1.0 -1.0 -1.0"), missing);
	}

	@Test
	void nextColorHalvesTheHueStepsWithoutRepeating() {
		double[] hues = new double[8];
		for (int i = 0; i < hues.length; i++) {
			double[] color = world.nextColor();
			hues[i] = color[0];
			assertEquals(1.0, color[1]);
		}
		// Each hue halves the step: 1, then 0.5, then the quarters not yet used, then the eighths.
		assertArrayEquals(new double[] {1.0, 0.5, 0.25, 0.75, 0.125, 0.375, 0.625, 0.875}, hues);
	}

	@Test
	void cubesInASphereAreSpacedOutFromEachOtherAndTheDrone() {
		world.addDrone(false, 0);
		Matrix centre = CustomMath.vector(0, 10, 0);
		world.generateCubesInSphere(centre, 30, 40, true);
		assertEquals(40, world.cubes.size());
		for (Cube a : world.cubes) {
			assertTrue(a.pos.minus(centre).norm2() <= 30);
			assertTrue(a.pos.minus(world.drone.pos).norm2() >= 4);
			for (Cube b : world.cubes) {
				Matrix d = a.pos.minus(b.pos);
				double largest = Math.max(Math.abs(d.get(0, 0)), Math.max(Math.abs(d.get(1, 0)), Math.abs(d.get(2, 0))));
				// Any two different cubes differ by at least cubeSize along at least one axis.
				assertTrue(a == b || largest >= World.cubeSize);
			}
		}
	}

	@Test
	void cubesWithinThreeOfTheDroneAreRemoved() {
		world.addDrone(false, 0);
		Matrix pos = world.drone.pos;
		// Two cubes 2.5 away, along -z and along x, and one 4 away along -z; one update leaves
		// only the last.
		world.addCube(pos.plus(CustomMath.vector(0, 0, -2.5)));
		world.addCube(pos.plus(CustomMath.vector(2.5, 0, 0)));
		world.addCube(pos.plus(CustomMath.vector(0, 0, -4)));
		Cube far = world.cubes.get(2);
		world.update();
		assertEquals(Arrays.asList(far), world.cubes);
	}

	@Test
	void droneCrashesByAWheelBelowGroundOrAStalledAirfoil() {
		// Using Gui also installs its capture of System.out, so the crash messages below are
		// recorded.
		int from = Gui.printed().length();
		world.addDrone(false, 0);
		// The wheels' centres 0.1 below the ground, the point masses above it.
		world.drone.pos = CustomMath.vector(0, -world.getWheelY() - 0.1, 0);
		world.update();
		assertNull(world.drone);
		assertTrue(Gui.printed().substring(from).contains("touched ground! Removed drone."));

		world.addDrone(false, 0);
		// Falling at 30 while moving only 10 along z, the drone is removed by one update, and the
		// message reports an angle and a force.
		world.drone.pos = CustomMath.vector(0, 50, 0);
		world.drone.v = CustomMath.vector(0, -30, -10);
		world.update();
		assertNull(world.drone);
		assertTrue(Gui.printed().substring(from).contains("degrees and a force of magitude"));
	}

	@Test
	void droneClampsThrustAndReplacesIllegalOutputsByZero() {
		int from = Gui.printed().length();
		world.addDrone(false, 0);
		Drone drone = world.drone;
		// 1e6 is clamped to the maximum thrust, which pushes along -z; a negative or NaN thrust
		// gives no force, and NaN prints a message without removing the drone.
		assertEquals(-world.getMaxThrust(), thrustForce(drone, 1e6f), 1);
		assertEquals(0, thrustForce(drone, -100), 1);
		assertEquals(0, thrustForce(drone, Float.NaN), 1);
		assertTrue(Gui.printed().substring(from).contains("Thrust was set to illegal value of NaN!"));
		assertNotNull(world.drone);
	}

	/** Sets the thrust on the drone at rest and returns the forward force after one step. */
	private double thrustForce(Drone drone, float thrust) {
		// The wheel centres end up at wheelY + (-wheelY + tyreRadius) = tyreRadius above the
		// ground, so the tyres just touch it, and the drone starts from rest.
		drone.pos = CustomMath.vector(0, -world.getWheelY() + world.getTyreRadius(), 0);
		drone.v = CustomMath.vector(0, 0, 0);
		drone.updateOutputs(new AutopilotOutputs() {
			@Override
			public float getThrust() { return thrust; }
			@Override
			public float getLeftWingInclination() { return 0; }
			@Override
			public float getRightWingInclination() { return 0; }
			@Override
			public float getHorStabInclination() { return 0; }
			@Override
			public float getVerStabInclination() { return 0; }
			@Override
			public float getFrontBrakeForce() { return 0; }
			@Override
			public float getLeftBrakeForce() { return 0; }
			@Override
			public float getRightBrakeForce() { return 0; }
		});
		drone.advanceTime(World.updatePeriod);
		return drone.totalForce.get(2, 0);
	}

	@Test
	void cameraAnglesAreRadiansAndKeepTheRowsWithinTheMaximum() {
		// config.txt: 90 and 60 degrees, 200 columns.
		assertEquals(115, world.getNbRows());
		world.setCameraVerAngle(Math.toRadians(45));
		assertEquals(Math.toRadians(45), world.getVerticalAngleOfView(), 1e-6);
		// The rows match 200·tan(v/2)/tan(h/2), rounded: 200·tan 30°/tan 45° ≈ 115.5 gives 115,
		// and 200·tan 22.5° ≈ 82.8 gives 83.
		assertEquals(83, world.getNbRows());
		world.setCameraVerAngle(Math.toRadians(60));
		world.setCameraHorAngle(Math.toRadians(1));
		// A 1° horizontal angle would give about 13200 rows, so they are held at the maximum of
		// 1000.
		assertEquals(1000, world.getNbRows());
		world.setCameraHorAngle(Math.toRadians(90));
		world.setCameraWidth(5000);
		// 5000 columns would need more than 1000 rows, so the columns shrink to 1000·tan 45°/tan
		// 30° ≈ 1732 instead.
		assertEquals(1732, world.getNbColumns());
		assertEquals(1000, world.getNbRows());
	}

}
