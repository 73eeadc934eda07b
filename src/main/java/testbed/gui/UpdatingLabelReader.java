package testbed.gui;

/** Gives the text of an UpdatingLabel. */
public interface UpdatingLabelReader {

	/** Returns the text to show. */
	public String read();

}
