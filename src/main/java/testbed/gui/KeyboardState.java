/*
 * Turns AWT key presses and releases into boolean fields, set true on press and false on release,
 * which other code polls between events.
 */
package testbed.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Keeps which of the Custom view's keys are held. */
public class KeyboardState extends KeyAdapter {

	/** True while that key is held. */
	public boolean w, z, a, q, s, d, space, shift, delete;

	@Override
	public void keyPressed(KeyEvent e) {
		setKey(e.getKeyCode(), true);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		setKey(e.getKeyCode(), false);
	}

	private void setKey(int keyCode, boolean held) {
		// Key codes other than these nine change nothing; a press whose release never arrives
		// leaves its field true.
		switch (keyCode) {
			case KeyEvent.VK_W: w = held; break;
			case KeyEvent.VK_Z: z = held; break;
			case KeyEvent.VK_A: a = held; break;
			case KeyEvent.VK_Q: q = held; break;
			case KeyEvent.VK_S: s = held; break;
			case KeyEvent.VK_D: d = held; break;
			case KeyEvent.VK_SPACE: space = held; break;
			case KeyEvent.VK_SHIFT: shift = held; break;
			case KeyEvent.VK_DELETE: delete = held; break;
		}
	}

}
