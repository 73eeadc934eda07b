// Stand-in: the remote autopilot is another program that can't be had. This one connects to the
// testbed started with a port, reads what testbed.AutopilotStub writes and hands every call to
// the stand-in autopilot of interfaces.AutopilotFactory.
package remote;

import interfaces.Autopilot;
import interfaces.AutopilotConfig;
import interfaces.AutopilotFactory;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;
import interfaces.Path;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;

/** A remote autopilot program that talks to the testbed over a socket on this machine. */
public class RemoteAutopilot {

	private final DataInputStream in;
	private final DataOutputStream out;
	private final Autopilot autopilot = AutopilotFactory.createAutopilot();

	private RemoteAutopilot(Socket socket) throws IOException {
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** Connects to the testbed on localhost at the port in args[0] and serves it until it ends. */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = Integer.parseInt(args[0]);
		// The testbed may not listen yet, so the connection is tried for at most a minute.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				new RemoteAutopilot(socket).serve();
				return;
			} catch (ConnectException e) {
				if (tries >= 600) throw e;
				Thread.sleep(100);
			}
		}
	}

	private void serve() throws IOException {
		while (true) {
			switch (in.readByte()) {
				case 0:
					AutopilotConfig config = readConfig();
					writeOutputs(autopilot.simulationStarted(config, readInputs()));
					break;
				case 1:
					writeOutputs(autopilot.timePassed(readInputs()));
					break;
				case 2:
					autopilot.setPath(readPath());
					out.writeByte(0);
					out.flush();
					break;
				case 3:
					autopilot.simulationEnded();
					return;
				default:
					throw new IOException("Unknown opcode");
			}
		}
	}

	private float[] readFloatArray() throws IOException {
		float[] array = new float[in.readInt()];
		for (int i = 0; i < array.length; i++) array[i] = in.readFloat();
		return array;
	}

	private AutopilotConfig readConfig() throws IOException {
		final String droneID = in.readUTF();
		// The 22 floats from gravity to the vertical angle of view, in the order they are written.
		final float[] f = new float[22];
		for (int i = 0; i < f.length; i++) f[i] = in.readFloat();
		final int nbColumns = in.readInt();
		final int nbRows = in.readInt();
		return new AutopilotConfig() {
			@Override
			public String getDroneID() { return droneID; }
			@Override
			public float getGravity() { return f[0]; }
			@Override
			public float getWingX() { return f[1]; }
			@Override
			public float getTailSize() { return f[2]; }
			@Override
			public float getWheelY() { return f[3]; }
			@Override
			public float getFrontWheelZ() { return f[4]; }
			@Override
			public float getRearWheelZ() { return f[5]; }
			@Override
			public float getRearWheelX() { return f[6]; }
			@Override
			public float getTyreSlope() { return f[7]; }
			@Override
			public float getDampSlope() { return f[8]; }
			@Override
			public float getTyreRadius() { return f[9]; }
			@Override
			public float getRMax() { return f[10]; }
			@Override
			public float getFcMax() { return f[11]; }
			@Override
			public float getEngineMass() { return f[12]; }
			@Override
			public float getWingMass() { return f[13]; }
			@Override
			public float getTailMass() { return f[14]; }
			@Override
			public float getMaxThrust() { return f[15]; }
			@Override
			public float getMaxAOA() { return f[16]; }
			@Override
			public float getWingLiftSlope() { return f[17]; }
			@Override
			public float getHorStabLiftSlope() { return f[18]; }
			@Override
			public float getVerStabLiftSlope() { return f[19]; }
			@Override
			public float getHorizontalAngleOfView() { return f[20]; }
			@Override
			public float getVerticalAngleOfView() { return f[21]; }
			@Override
			public int getNbColumns() { return nbColumns; }
			@Override
			public int getNbRows() { return nbRows; }
		};
	}

	private AutopilotInputs readInputs() throws IOException {
		final byte[] image = new byte[in.readInt()];
		in.readFully(image);
		// x, y, z, heading, pitch, roll and elapsed time, in the order they are written.
		final float[] f = new float[7];
		for (int i = 0; i < f.length; i++) f[i] = in.readFloat();
		return new AutopilotInputs() {
			@Override
			public byte[] getImage() { return image; }
			@Override
			public float getX() { return f[0]; }
			@Override
			public float getY() { return f[1]; }
			@Override
			public float getZ() { return f[2]; }
			@Override
			public float getHeading() { return f[3]; }
			@Override
			public float getPitch() { return f[4]; }
			@Override
			public float getRoll() { return f[5]; }
			@Override
			public float getElapsedTime() { return f[6]; }
		};
	}

	private Path readPath() throws IOException {
		final float[] x = readFloatArray(), y = readFloatArray(), z = readFloatArray();
		return new Path() {
			@Override
			public float[] getX() { return x; }
			@Override
			public float[] getY() { return y; }
			@Override
			public float[] getZ() { return z; }
		};
	}

	private void writeOutputs(AutopilotOutputs outputs) throws IOException {
		// The same order in which AutopilotStub.readOutputs reads them.
		out.writeFloat(outputs.getThrust());
		out.writeFloat(outputs.getLeftWingInclination());
		out.writeFloat(outputs.getRightWingInclination());
		out.writeFloat(outputs.getHorStabInclination());
		out.writeFloat(outputs.getVerStabInclination());
		out.writeFloat(outputs.getFrontBrakeForce());
		out.writeFloat(outputs.getLeftBrakeForce());
		out.writeFloat(outputs.getRightBrakeForce());
		out.flush();
	}

}
