package testbed.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import testbed.TestbedGUI;

/** Advances the world on each tick of the world timer and shows its state. */
public class WorldTimerListener implements ActionListener {

	private final TestbedGUI gui;

	/** Constructs a listener that advances the world of gui. */
	public WorldTimerListener(TestbedGUI gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		gui.world.generateUpdates();
		for (UpdatingComponent component : gui.worldUpdatingComponents) {
			component.update();
		}
		if (gui.world.drone != null) {
			gui.autopilotView.setIcon(new ImageIcon(TestbedGUI.arrayToBufferedImage(
					gui.world.drone.getImage(), gui.world.getNbColumns(), true)));
		}
	}

}
