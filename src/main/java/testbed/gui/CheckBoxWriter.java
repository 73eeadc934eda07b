package testbed.gui;

/** Receives the state of a checkbox when it is clicked. */
public interface CheckBoxWriter {

	/** Writes whether the checkbox is selected. */
	public void write(boolean value);

}
