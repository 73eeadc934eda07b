package testbed.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;

import testbed.Cube;
import testbed.TestbedGUI;

/** A box to select one of the world's cubes, or no cube. */
public class CubeComboBox extends JComboBox<String> implements UpdatingComponent {

	private static final long serialVersionUID = 2318734390612946263L;

	private final TestbedGUI gui;
	/** The cubes listed after the "No cube" entry. */
	private ArrayList<Cube> listed = new ArrayList<Cube>();
	/** True while update changes the box, so that its changes select nothing. */
	private boolean updating = false;

	/** Constructs a box that selects the cubes of gui's world. */
	public CubeComboBox(final TestbedGUI gui) {
		this.gui = gui;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!updating) {
					int index = getSelectedIndex();
					gui.setSelectedCube(index > 0 ? listed.get(index - 1) : null);
				}
			}
		});
		update();
	}

	@Override
	public void update() {
		updating = true;
		// The items are only rebuilt when the cubes changed, so that an open popup stays usable.
		if (getItemCount() == 0 || !listed.equals(gui.world.cubes)) {
			listed = new ArrayList<Cube>(gui.world.cubes);
			removeAllItems();
			addItem("No cube");
			for (Cube cube : listed) {
				addItem(cube.id);
			}
		}
		int index = listed.indexOf(gui.world.selectedCube) + 1;
		if (getSelectedIndex() != index) {
			setSelectedIndex(index);
		}
		updating = false;
	}

}
