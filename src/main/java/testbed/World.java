package testbed;

import Jama.Matrix;

import interfaces.AutopilotConfig;
import interfaces.AutopilotFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import shared.CustomMath;

public class World implements AutopilotConfig{
	
	protected Renderer renderer;
	
	private int idCounter = 1;
	
	// Things inside the world
	public Drone drone = null;
	public ArrayList<Cube> cubes = new ArrayList<Cube>();
	public Cube selectedCube = null;

	// Constants
	protected static final double cubeSize = 5.0;
	private static final int maxCameraHeight = 1000;
	
	// Time stuff
	public double timeRate = 0.0;
	protected double time = 0.0;
	private double realTime = 0.0;
	private double timeUntilUpdate;
	protected static final double updatePeriod = 1e-2;
	private static final int maxPeriodsPerUpdate = 10;
	public int displayUPS = -1;
	private double displayUPSStart = -1;
	private int displayUPSUpdates = 0;
	
	// Color stuff
	
	private int granularity = 0;
	private int hueIndex = 1;
	
	// Configuration settings
	private String droneID = "";
	private double gravity = 1.0, wingX = 1.0, tailSize = 1.0, wheelY = -1.0, 
			frontWheelZ = -1.0, rearWheelZ = 1.0, rearWheelX = 1.0, tyreSlope = 1.0, 
			dampSlope = 1.0, tyreRadius = 1.0, rMax = 1.0, fcMax = 1.0, engineMass = 1.0, 
			wingMass = 1.0, tailMass = 1.0, maxThrust = 1.0, maxAOA = 1.0, wingLiftSlope = 1.0, 
			horStabLiftSlope = 1.0, verStabLiftSlope = 1.0;
	private float cameraHorAngle = 1.0F, cameraVerAngle = 1.0F;  
	private int cameraWidth = 1;
	
	// Settings that cannot be configured in the configuration file
	protected boolean useNewEulerAngles = true;
	
	protected double droneMass;
	protected Matrix inertiaMatrix, inertiaMatrixInv;

	/**
	 * Creates a world based on the configuration file config.txt, but does not yet start it.
	 * 
	 */
	public World() {
		try {
			// Open the configuration file
			List<String> lines = Files.readAllLines(Paths.get("config.txt"), Charset.defaultCharset());
			
			// Parsing the configuration file
			int i = 0;
			// The file is positional: each line maps to one setting in this fixed order. If
			// parsing stops early, settings already read keep their parsed values and the rest
			// keep their defaults.
			droneID = lines.get(i++); 							// line 0
			gravity = toPositiveDouble(lines.get(i++)); 		// line 1
			wingX = toPositiveDouble(lines.get(i++)); 			// line 2
			tailSize = toPositiveDouble(lines.get(i++)); 		// line 3
			wheelY = toNegativeDouble(lines.get(i++)); 			// line 4
			frontWheelZ = toNegativeDouble(lines.get(i++)); 	// line 5
			rearWheelZ = toPositiveDouble(lines.get(i++)); 		// line 6
			rearWheelX = toPositiveDouble(lines.get(i++)); 		// line 7
			tyreSlope = toPositiveDouble(lines.get(i++)); 		// line 8
			dampSlope = toPositiveDouble(lines.get(i++)); 		// line 9
			tyreRadius = toPositiveDouble(lines.get(i++)); 		// line 10
			rMax = toPositiveDouble(lines.get(i++)); 			// line 11
			fcMax = toPositiveDouble(lines.get(i++)); 			// line 12
			engineMass = toPositiveDouble(lines.get(i++)); 		// line 13
			wingMass = toPositiveDouble(lines.get(i++)); 		// line 14
			tailMass = toPositiveDouble(lines.get(i++)); 		// line 15
			maxThrust = toPositiveDouble(lines.get(i++)); 		// line 16
			// Angles are given in degrees in the file and stored in radians.
			maxAOA = Math.toRadians(toPositiveDouble(lines.get(i++))); 				// line 17
			wingLiftSlope = toPositiveDouble(lines.get(i++)); 	// line 18
			horStabLiftSlope = toPositiveDouble(lines.get(i++)); // line 19
			verStabLiftSlope = toPositiveDouble(lines.get(i++)); // line 20
			cameraHorAngle = (float)Math.toRadians(toPositiveDouble(lines.get(i++)));	// line 21
			cameraVerAngle = (float)Math.toRadians(toPositiveDouble(lines.get(i++)));	// line 22
			cameraWidth = (int)Math.round(toPositiveDouble(lines.get(i++)));			// line 23
			
		} catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
			// Show the error if there is one
			System.out.println("Failed to read configuration file config.txt! Continuing using some default settings.");
		}

		// Create the renderer for this world, but without a camera drawable yet
		renderer = new Renderer(Renderer.RendererType.AUTOPILOT, null);
		// The drone mass must be computed after all masses and sizes are read.
		renderer.setWorld(this);
		
		// Make sure the drone mass and inertia matrix are calculated
		updateDroneMass();
	}
	
	/**
	 * 
	 * @param s the String to be converted
	 * @return a double as it would result from the String, or 1 if it is 
	 * not a number or a negative number.
	 * @throws NumberFormatException if there is an error converting to double
	 */
	private static double toPositiveDouble(String s) throws NumberFormatException {
		return toDouble(s, true, false);
	}
	
	/**
	 * 
	 * @param s the String to be converted
	 * @return a double as it would result from the String, or -1 if it is 
	 * not a number or a positive number.
	 * @throws NumberFormatException if there is an error converting to double
	 */
	private static double toNegativeDouble(String s) throws NumberFormatException {
		return toDouble(s, false, true);
	}
	
	/**
	 * 
	 * @param s the String to be converted
	 * @param allowPositive true if the String is allowed to result in
	 * a positive number, false otherwise
	 * @param allowNegative true if the String is allowed to result in
	 * a negative number, false otherwise
	 * @return a double as it would result from the String, -1 if it is
	 * positive and not allowed to be, 1 if it is negative and not allowed to be,
	 * or 1 (-1 if positive numbers are not allowed) if it is not a finite number.
	 * @throws NumberFormatException if there is an error converting to double
	 */
	private static double toDouble(String s, boolean allowPositive, boolean allowNegative) throws NumberFormatException {
		assert allowPositive | allowNegative;
		// Zero passes both sign checks. Examples: toPositiveDouble("-3") gives 1.0,
		// toNegativeDouble("2") gives -1.0, and "NaN" gives 1.0 or -1.0.
		double d = Double.parseDouble(s);
		if (Double.isNaN(d) || Double.isInfinite(d)) return allowPositive ? 1 : -1;
		if (!allowPositive && d > 0) return -1.0;
		if (!allowNegative && d < 0) return 1.0;
		return d;
	}
	
	/**
	 * Destroys the world by dropping the drone and destroying the camera drawable.
	 */
	public void destroy() {

		removeDrone();
		
		if (renderer != null && renderer.cameraDrawable != null) {
			renderer.cameraDrawable.destroy();
		}
	}
	
	/**
	 * Update the world outside of the rendering.
	 */
	public void generateUpdates() {
		/* Initialise the realTime if it's the first time
		 * running this function.
		 */
		if (realTime < 1.0e-6) {
			realTime = System.nanoTime() / 1e9;	
			timeUntilUpdate = updatePeriod;
		}
		
		double newRealTime = System.nanoTime() / 1e9;
		// With timeRate 0 the step is 0 and no updates run, which pauses the world.
		double timeStep = (newRealTime - realTime) * timeRate;
		realTime = newRealTime;
		// Clamping to -0.1 (ten periods) caps the catch-up at roughly ten updates per call.
		// Simulated time beyond that is dropped rather than replayed.
		timeUntilUpdate = Math.max(timeUntilUpdate - timeStep, -updatePeriod * maxPeriodsPerUpdate);
		
		// Called before the loop as well, so displayUPS still refreshes (to 0) when no updates
		// run.
		updateDisplayUPS();
		
		while (timeUntilUpdate <= 0.0) {
			updateDisplayUPS();
			displayUPSUpdates++;
			
			update();
			timeUntilUpdate += updatePeriod;
		}
	}
	
	private void updateDisplayUPS() {
		/* Update the display UPS */
		if (displayUPSStart < 0.0 || displayUPSStart < System.nanoTime() / 1e9 - 1.0) {
			displayUPSStart = System.nanoTime() / 1e9;
			displayUPS = displayUPSUpdates;
			displayUPSUpdates = 0;
		}
	}

	/**
	 * Updates the world from one time increment to the next.
	 */
	public void update() {
		// On the very first tick the autopilot gets simulationStarted before any time passes. The
		// image is refreshed first so those outputs see the current view.
		if (drone != null && time < 1.0e-6) {
			drone.updateImage();
			drone.updateOutputs(drone.autopilot.simulationStarted(this, drone));
		}

		time += updatePeriod;

		// Update the drone from one time to the next
		if (drone != null) {
			try {
				drone.advanceTime(updatePeriod);
			} catch (Drone.DroneCrashException e) {
				// A crash removes the drone, so every later step re-checks for null.
				removeDrone();
			}
		}
		
		// Check whether there is a collision
		if (drone != null) {
			for (int i = 0; i < cubes.size(); i++) {
				// Any cube whose centre is closer than 3 to the drone is removed.
				if (cubes.get(i).pos.minus(drone.pos).norm2() < 3.0) {
					removeCube(cubes.get(i));
					// Removal shifts later cubes left, so the same index is checked again.
					i--;
				}
			}
		}
		
		if (drone != null) {
			drone.updateImage();
			drone.updateOutputs(drone.autopilot.timePassed(drone));
		}
	}
	
	protected void addDrone(boolean useSocketAutopilot, int socketPort) {
		if (useSocketAutopilot) {
			// Wait for a socket to get established
			try {
				ServerSocket ss = new ServerSocket(socketPort);
				// Blocks until one client connects. The server socket is closed right after, so
				// only that one connection is served. On IOException the drone field keeps its
				// previous value.
				Socket s = ss.accept();
				ss.close();
				drone = new Drone(this, new AutopilotStub(s));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			drone = new Drone(this, AutopilotFactory.createAutopilot());
		}
	}
	
	protected void removeDrone() {
		if (drone != null) {
			if (drone.autopilot != null) drone.autopilot.simulationEnded();
			drone.setWorld(null);
			drone = null;
		}
	}
	
	protected void generateCubesInSphere(Matrix center, double radius, int nbCubes, boolean spaceOut) {
		Random rand = new Random();
		int i = nbCubes, tries = 0;
		// tries resets after each placed cube, so the limit is 10000 failed candidates in a row
		// per cube, not in total.
		while (tries++ < 10000 && i > 0) {
			// Rejection sampling: points in the unit box around the origin are kept only if within
			// 0.5 of it. After scaling by 2*radius they lie uniformly in the sphere.
			Matrix a = CustomMath.vector(0.5 - rand.nextDouble(), 0.5 - rand.nextDouble(), 0.5 - rand.nextDouble());
			if (a.norm2() > 0.5) {
				continue;
			}
			
			a = center.plus(a.times(2 * radius));
			
			if (spaceOut) {
				// hit stays true only if no existing cube overlaps. For example, a cube at (0,0,0)
				// blocks a candidate at (4,4,0) (largest offset 4 < 5) but not one at (4,6,0).
				boolean hit = true;
				for (Cube c : cubes) {
					Matrix v = c.pos.minus(a);
					double maxCoord = 0.0;
					for (int j = 0; j < 3; j++) {
						maxCoord = Math.max(maxCoord, Math.abs(v.get(j, 0)));
					}
					if (maxCoord < cubeSize) {
						hit = false;
						break;
					}
				}
				
				// Candidates within cubeSize - 1 = 4 of the drone are also rejected.
				if (!hit || (drone != null && a.minus(drone.pos).norm2() < cubeSize - 1.0)) {
					continue;
				}
			}
			
			// Found a position for a cube
			tries = 0;
			i--;
			addCube(a);
		}
		if (i > 0) System.out.println("Could not find a suitable cube position, only generated " + (nbCubes - i) + " cubes.");
	}
	
	
	protected void generateCubesInCylinder() {
		
		Random rand = new Random();
		
		// Five cubes at z = -40, -80, ..., -200, each within radius 10 of the z-axis.
		for (int i = 1; i <= 5; i++) {
			double x, y;
			
			// find an x and y for the position of the cube that lies in a circle
			do {
				x = rand.nextDouble() * 20 - 10;
				y = rand.nextDouble() * 20 - 10;
			} while (CustomMath.vector(x, y, 0.0).norm2() > 10.0);
			
			addCube(CustomMath.vector(x, y, -40 * i));
		}
		
	}
	
	/**
	 * Loads cube positions from the given relative path
	 * @param relPath the relative path of the file
	 */
	protected void loadCubes(String relPath) {
	
		try {
			List<String> lines = Files.readAllLines(Paths.get(relPath), Charset.defaultCharset());
			for (String s : lines) {
				// Split the line by spaces
				double[] nums = Arrays.stream(s.split(" ")).mapToDouble(Double::parseDouble).toArray();
				if (nums.length >= 3) {
					addCube(CustomMath.vector(nums[0], nums[1], nums[2]));
				}
			}
		} catch (IOException e) {
			System.out.println("Something went wrong loading file at relative path " + relPath + "!");
		}
	}
	
	/**
	 * Saves the current cubes in the world to a file at relPath
	 * @param relPath the relative path where this file is saved
	 */
	protected void saveCubes(String relPath) {
		
		PrintWriter writer = null;
		
		try {
		
			writer = new PrintWriter(relPath, "UTF-8");
			
			for (Cube c : cubes) {
				// Same "x y z" per-line format that loadCubes reads back.
				writer.println(c.pos.get(0, 0) + " " + c.pos.get(1, 0) + " " + c.pos.get(2, 0));
			}
			writer.close();
			
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			System.out.println("Something went wrong writing to file at relative path " + relPath + "!");
		}
		
		if (writer != null) writer.close();
		
	}
	
	/**
	 * Adds a cube to the world with the given settings and a new color.
	 * @param startPosition the position of the cube
	 */
	protected void addCube(Matrix startPosition) {
		cubes.add(new Cube(startPosition, nextColor(), "Cube "+idCounter++));
	}
	
	/**
	 * Removes the given cube from the world.
	 * @param c the cube to remove
	 */
	protected void removeCube(Cube c) {
		cubes.remove(c);
	}
	
	/**
	 * Generates a new color that has not been used before.
	 * The hue component of the color lies between 0 and 1, where hue 0
	 * represents red, 0.5 cyan, and everything in between. The saturation lies
	 * between 0 and 1, where 0 means no saturaton, and 1 means full saturation.
	 * @return a list of 2 numbers: the hue and the saturation of the new color. 
	 */
	public double[] nextColor() {
		// Hues come out as 1.0, 0.5, 0.25, 0.75, 0.125, 0.375, ... Each round halves the step and
		// keeps only odd indices, so no hue repeats and hue 0 is never returned.
		double hue;
		boolean hueUsed;
		do {
			double c = Math.pow(2, -granularity);
			hue = hueIndex * c;
			
			// The loop ends only when hueUsed is true, which happens at odd indices; even indices
			// repeat a hue from a coarser granularity.
			hueUsed = (hueIndex % 2 != 0); // Even hueIndices have been used before
			
			hueIndex++;
			if (hueIndex > (1 << granularity)) {
				/* We have gone through all hues with this granularity,
				 * so now we increase granularity.
				 */
				hueIndex = 0; // reset hue index, resulting in hue=0 first
				granularity++; // increase granularity
			}
		} while (!hueUsed);
		
		return new double[] {hue, 1.0};
	}
	
	/**
	 * Sets the time rate as a multiple of real time. For example, a rate of
	 * 2.0 will let the world evolve twice as fast as it normally would.
	 * @param timeRate the new time rate as a multiple of real time
	 */
	public void setTimeRate(double timeRate) {
		this.timeRate = timeRate;
	}

	/**
	 * Lets the renderer update the the number of rows and columns
	 * of the camera canvas
	 */
	private void updateCameraCanvas() {
		renderer.setCanvas(getNbColumns(), getNbRows(), getVerticalAngleOfView());
	}
	
	/**
	 * Sets the renderer
	 * @param renderer the new renderer
	 */
	protected void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}
	
	// Configuration Settings
	
	protected double getEngineZ() {
		// Places the engine so that it balances the tail about the origin: engineMass * engineZ +
		// tailMass * tailSize = 0. For example, tailMass 1, tailSize 4 and engineMass 2 give -2.
		return -tailMass * tailSize / engineMass;
	}
	
	/**
	 * Inertia depends on the masses through getEngineZ, so it is recomputed here too.
	 */
	private void updateDroneMass() {
		// Takes into account that there are 2 wings
		droneMass = getEngineMass() + 2 * getWingMass() + getTailMass();
		updateInertiaMatrix();
	}
	
	private void updateInertiaMatrix() {
		// Calculate the drone's moment of inertia
		double Ixx = (Math.pow(getEngineZ(), 2.0)*getEngineMass()) 	// engine 
				+ (Math.pow(getTailSize(), 2.0)*getTailMass());	// tail
		
		// takes into account 2 wings
		double Izz = 2.0 * Math.pow(getWingX(), 2.0)*getWingMass();
		
		// Moment of inertia around y-axis
		double Iyy = Ixx + Izz;
		
		// The matrix is diagonal, so its inverse is just the reciprocals, which requires every
		// diagonal entry to be nonzero.
		inertiaMatrix = new Matrix(new double[][] {
			{ Ixx, 0.0, 0.0 },
			{ 0.0, Iyy, 0.0 },
			{ 0.0, 0.0, Izz },
		});
		
		// Create the inverse matrix
		inertiaMatrixInv = new Matrix(new double[][] {
			{ 1.0/Ixx, 0.0, 0.0 },
			{ 0.0, 1.0/Iyy, 0.0 },
			{ 0.0, 0.0, 1.0/Izz },
		});
		
		if (drone != null) {
			drone.updateAngularMomentum();
		}
	}
	
	protected void setGravity(double gravity) {
		this.gravity = gravity;
	}
	
	protected void setWingX(double wingX) {
		// Values of 1e-6 or less are ignored, but inertia is still recomputed.
		if (wingX > 1e-6) {
			this.wingX = wingX;
		}
		updateInertiaMatrix();
	}

	protected void setTailSize(double tSize) {
		if (tSize > 1e-6) {
			this.tailSize = tSize;
		}
		updateInertiaMatrix();
	}
	
	protected void setWheelY(double wY) {
		wheelY = wY;
	}
	
	protected void setFrontWheelZ(double fwZ) {
		frontWheelZ = fwZ;
	}
	
	protected void setRearWheelZ(double rwZ) {
		rearWheelZ = rwZ;
	}
	
	protected void setRearWheelX(double rwX) {
		rearWheelX = rwX;
	}
	
	protected void setTyreSlope(double tS) {
		tyreSlope = tS;
	}
	
	protected void setDampSlope(double dS) {
		dampSlope = dS;
	}
	
	protected void setTyreRadius(double tR) {
		tyreRadius = tR;
	}
	
	protected void setRMax(double rm) {
		rMax = rm;
	}
	
	protected void setFcMax(double fc) {
		fcMax = fc;
	}
	
	protected void setEngineMass(double em) {
		// Masses of 1e-6 or less are ignored, which keeps the engine mass used as a divisor in
		// getEngineZ above that.
		if (em > 1e-6) {
			engineMass = em;	
		}
		updateDroneMass();
	}
	
	protected void setWingMass(double wm) {
		if (wm > 1e-6) {
			wingMass = wm;
		}
		updateDroneMass();
	}
	
	protected void setTailMass(double tm) {
		if (tm > 1e-6) {
			tailMass = tm;
		}
		updateDroneMass();
	}
	
	protected void setMaxThrust(double MT) {
		maxThrust = MT;
	}
	
	protected void setMaxAOA(double ma) {
		maxAOA = ma;
	}
	
	protected void setWingLiftSlope(double wls) {
		wingLiftSlope = wls;
	}
	
	protected void setHorStabLiftSlope(double hsls) {
		horStabLiftSlope = hsls;
	}
	
	protected void setVerStabLiftSlope(double vsls) {
		verStabLiftSlope = vsls;
	}
	
	protected void setCameraHorAngle(double cha) {
		// Angles are in radians. The lower bound keeps getNbRows within maxCameraHeight.
		cameraHorAngle = (float)Math.max(2 * Math.atan(getNbColumns() / (double)maxCameraHeight * Math.tan(getVerticalAngleOfView()/2)), Math.min(Math.toRadians(179), cha));
		updateCameraCanvas();
	}
	
	protected void setCameraVerAngle(double cva) {
		// Angles are in radians. The upper bound keeps getNbRows within maxCameraHeight.
		cameraVerAngle = (float)Math.max(Math.toRadians(1), Math.min(2 * Math.atan(maxCameraHeight / (double)getNbColumns() * Math.tan(getHorizontalAngleOfView()/2)), cva));
		updateCameraCanvas();
	}
	
	protected void setCameraWidth(int w) {
		// The width is clamped to at least 1 and small enough that getNbRows stays within
		// maxCameraHeight.
		cameraWidth = (int)Math.floor(Math.max(1.0, Math.min(maxCameraHeight * Math.tan(getHorizontalAngleOfView()/2) / Math.tan(getVerticalAngleOfView()/2), w)));
		updateCameraCanvas();
	}
	
	protected void setUseNewEulerAngles(boolean b) {
		// The drone's Euler angles are recomputed at once so they match the new setting.
		useNewEulerAngles = b;
		if (drone != null) {
			drone.updateEulerAngles();
		}
	}
	
	public String getDroneID() {
		return droneID;
	}
	
	public float getGravity() {
		return (float)gravity;
	}
	
	public float getWingX() {
		return (float)wingX;
	}
	
	public float getTailSize() {
		return (float)tailSize;
	}
	
	public float getWheelY() {
		return (float)wheelY;
	}
	
	public float getFrontWheelZ() {
		return (float)frontWheelZ;
	}
	
	public float getRearWheelZ() {
		return (float)rearWheelZ;
	}
	
	public float getRearWheelX() {
		return (float)rearWheelX;
	}
	
	public float getTyreSlope() {
		return (float)tyreSlope;
	}
	
	public float getDampSlope() {
		return (float)dampSlope;
	}
	
	public float getTyreRadius() {
		return (float)tyreRadius;
	}
	
	public float getRMax() {
		return (float)rMax;
	}
	
	public float getFcMax() {
		return (float)fcMax;
	}
	
	public float getEngineMass() {
		return (float)engineMass;
	}
	
	public float getWingMass() {
		return (float)wingMass;
	}
	
	public float getTailMass() {
		return (float)tailMass;
	}
	
	public float getMaxThrust() {
		return (float)maxThrust;
	}

	public float getMaxAOA() {
		return (float)maxAOA;
	}
	
	public float getWingLiftSlope() {
		return (float)wingLiftSlope;
	}
	
	public float getHorStabLiftSlope() {
		return (float)horStabLiftSlope;
	}
	
	public float getVerStabLiftSlope() {
		return (float)verStabLiftSlope;
	}
	
	public float getHorizontalAngleOfView() {
		return cameraHorAngle;
	}
	
	public float getVerticalAngleOfView() {
		return cameraVerAngle;
	}
	
	public int getNbColumns() {
		return cameraWidth;
	}
	
	public int getNbRows() {
		// Rows follow the aspect ratio of the view angles, with a minimum of 1. For example, 200
		// columns with angles of 90 and 60 give 200 * tan30 / tan45 ≈ 115 rows.
		return (int)Math.max(1, Math.round(getNbColumns() * Math.tan(getVerticalAngleOfView()/2) / Math.tan(getHorizontalAngleOfView()/2)));
	}
	
}
