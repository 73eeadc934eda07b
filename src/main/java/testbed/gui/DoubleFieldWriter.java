package testbed.gui;

/** Receives the value of a DoubleField when Enter is pressed in it. */
public interface DoubleFieldWriter {

	/** Writes the field's value. */
	public void write(double value);

}
