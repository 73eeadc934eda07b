/*
 * Implements the autopilot interface by encoding each call as a one-byte opcode followed by its
 * arguments on the socket's buffered data streams, then reading the remote side's reply. Opcodes 0
 * and 1 send configuration and/or inputs and block until eight floats of outputs come back, opcode
 * 2 sends a path and waits for a one-byte acknowledgement, and opcode 3 signals the end and closes
 * the connection. All methods share the one socket and its two streams, so the remote reader must
 * decode fields in exactly the order they are written here.
 */
package testbed;

import interfaces.Autopilot;
import interfaces.AutopilotConfig;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;
import interfaces.Path;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** Autopilot implementation that forwards calls to a remote Autopilot over a socket. */
public class AutopilotStub implements Autopilot {
	
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	/** Constructs a stub that communicates over socket. */
	public AutopilotStub(Socket socket) {
		this.socket = socket;
		try {
			// Any read that blocks longer than ten seconds throws a SocketTimeoutException, an
			// IOException, so the calling method prints it and returns null instead of hanging.
			this.socket.setSoTimeout(10 * 1000);
			in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 200000));
			// Writes sit in the 200000-byte buffer until flushed, so every request must flush
			// before reading or the remote side never sees it.
			out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream(), 200000));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public AutopilotOutputs simulationStarted(AutopilotConfig config, AutopilotInputs inputs) {
		try {
			// Config goes before inputs, matching the order the remote side expects after opcode
			// 0.
			out.writeByte(0); writeConfig(config); writeInputs(inputs); out.flush();
			// A timeout or closed socket during this read ends in the catch below, so callers can
			// receive null outputs.
			return readOutputs();
		} catch(IOException e) { e.printStackTrace(); return null; }
	}

	@Override
	public AutopilotOutputs timePassed(AutopilotInputs inputs) {
		try {
			out.writeByte(1);
			writeInputs(inputs);
			out.flush();
			return readOutputs();
		} catch(IOException e) { e.printStackTrace(); return null; }
	}

	@Override
	public void setPath(Path path) {
		try {
			out.writeByte(2);
			writePath(path);
			out.flush();
			in.readByte(); // Wait with returning until the message has been received
		} catch(IOException e) { e.printStackTrace(); }
	}

	@Override
	public void simulationEnded() {
		try {
			// Opcode 3 gets no reply. The socket is closed right after sending it, or after the
			// sending failed.
			out.writeByte(3);
			out.flush();
			in.close();
			out.close();
		} catch(IOException e) { e.printStackTrace(); }
		finally {
			try { socket.close(); } catch(IOException e) { e.printStackTrace(); }
		}
	}
	
	private void writeByteArray(byte[] array) throws IOException {
		// Length prefix as a 4-byte big-endian int, then the raw bytes; an image of n bytes takes
		// 4 + n bytes.
		out.writeInt(array.length); out.write(array);
	}
	
	private void writeFloatArray(float[] array) throws IOException {
		// Same framing as byte arrays, but each element takes 4 bytes, so k floats take 4 + 4k
		// bytes.
		out.writeInt(array.length); for(float f : array) out.writeFloat(f);
	}
	
	private void writeConfig(AutopilotConfig config) throws IOException {
		// writeUTF adds its own 2-byte length before the modified UTF-8 text.
		out.writeUTF(config.getDroneID());
		out.writeFloat(config.getGravity());
		out.writeFloat(config.getWingX());
		out.writeFloat(config.getTailSize());
		out.writeFloat(config.getWheelY());
		out.writeFloat(config.getFrontWheelZ());
		out.writeFloat(config.getRearWheelZ());
		out.writeFloat(config.getRearWheelX());
		out.writeFloat(config.getTyreSlope());
		out.writeFloat(config.getDampSlope());
		out.writeFloat(config.getTyreRadius());
		out.writeFloat(config.getRMax());
		out.writeFloat(config.getFcMax());
		out.writeFloat(config.getEngineMass());
		out.writeFloat(config.getWingMass());
		out.writeFloat(config.getTailMass());
		out.writeFloat(config.getMaxThrust());
		out.writeFloat(config.getMaxAOA());
		out.writeFloat(config.getWingLiftSlope());
		out.writeFloat(config.getHorStabLiftSlope());
		out.writeFloat(config.getVerStabLiftSlope());
		out.writeFloat(config.getHorizontalAngleOfView());
		out.writeFloat(config.getVerticalAngleOfView());
		// Field order: one string, 22 floats, then columns before rows; reordering breaks the
		// remote decoder.
		out.writeInt(config.getNbColumns());
		out.writeInt(config.getNbRows());
	}
	
	private void writeInputs(AutopilotInputs inputs) throws IOException {
		// Inputs are the length-prefixed image followed by seven floats, 4 + n + 28 bytes for an
		// n-byte image.
		writeByteArray(inputs.getImage());
		out.writeFloat(inputs.getX());
		out.writeFloat(inputs.getY());
		out.writeFloat(inputs.getZ());
		out.writeFloat(inputs.getHeading());
		out.writeFloat(inputs.getPitch());
		out.writeFloat(inputs.getRoll());
		out.writeFloat(inputs.getElapsedTime());
	}
	
	private void writePath(Path path) throws IOException {
		// Each coordinate array carries its own length prefix, so the three lengths are sent
		// independently.
		writeFloatArray(path.getX());
		writeFloatArray(path.getY());
		writeFloatArray(path.getZ());
	}
	
	private AutopilotOutputs readOutputs() throws IOException {
		// Reads exactly 32 bytes as eight floats in this fixed order; a shorter reply blocks until
		// the timeout.
		final float thrust = in.readFloat();
		final float leftWingInclination = in.readFloat();
		final float rightWingInclination = in.readFloat();
		final float horStabInclination = in.readFloat();
		final float verStabInclination = in.readFloat();
		final float frontBrakeForce = in.readFloat();
		final float leftBrakeForce = in.readFloat();
		final float rightBrakeForce = in.readFloat();
		// The anonymous result holds the captured final values, so it no longer depends on the
		// stream once returned.
		return new AutopilotOutputs() {
			@Override
			public float getThrust() { return thrust; }
			@Override
			public float getLeftWingInclination() { return leftWingInclination; }
			@Override
			public float getRightWingInclination() { return rightWingInclination; }
			@Override
			public float getHorStabInclination() { return horStabInclination; }
			@Override
			public float getVerStabInclination() { return verStabInclination; }
			@Override
			public float getFrontBrakeForce() { return frontBrakeForce; }
			@Override
			public float getLeftBrakeForce() { return leftBrakeForce; }
			@Override
			public float getRightBrakeForce() { return rightBrakeForce; }
		};
	}
	
}
