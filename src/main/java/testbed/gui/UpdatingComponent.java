package testbed.gui;

/** A component that shows the state of the world. */
public interface UpdatingComponent {

	/** Shows the current state of the world. */
	public void update();

}
