package testbed.gui;

import Jama.Matrix;

import javax.swing.JLabel;

import shared.CustomMath;

/** A label that shows what its reader returns. */
public class UpdatingLabel extends JLabel implements UpdatingComponent {

	private static final long serialVersionUID = -3398470328440917476L;

	private final UpdatingLabelReader reader;

	/** Constructs a label showing what reader returns. */
	public UpdatingLabel(UpdatingLabelReader reader) {
		this.reader = reader;
		update();
	}

	@Override
	public void update() {
		setText(reader.read());
	}

	/** Returns the vector as a string, with two digits after the dot. */
	public static String vectorToString(Matrix vector) {
		return CustomMath.vectorToString(vector, 2);
	}

}
