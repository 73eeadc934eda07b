/*
 * A text field for a double that opens with a shortened form of its default value and filters
 * typed keys to digits, one decimal point and, if allowed, a leading minus. Pressing Enter parses
 * the text and hands the number to the writer; text that does not parse is ignored. When positive
 * values are not allowed, every typed key first forces a leading minus.
 */
package testbed.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

public class DoubleField extends JTextField {
	
	private static final long serialVersionUID = 3973539469639631085L;
	
	/**
	 * Receives each value that parses when Enter is pressed.
	 */
	private final DoubleFieldWriter writer;

	public DoubleField(double defaultValue, boolean allowNegative, DoubleFieldWriter writer) {
		this(defaultValue, true, allowNegative, writer);
	}
	
	public DoubleField(double defaultValue, boolean allowPositive, boolean allowNegative, DoubleFieldWriter writer) {
		super(valueToString(defaultValue));
		// At least one sign must be allowed; this is checked only when assertions are enabled.
		assert(allowPositive | allowNegative);
		this.writer = writer;
		this.addKeyListener(new DoubleFieldKeyListener(this, allowPositive, allowNegative));
	}
	
	/**
	 * Example: 0.1000000001 is clipped to "0.10000000" and then stripped to "0.1". For 1.0E10, the
	 * seven characters left for "1.0" leave it unchanged, giving "1.0E10".
	 */
	private static String valueToString(double value) {
		String valueString = String.valueOf(value);
		// An exponent, such as the E10 of 1.0E10, is kept whole; only the digits before it are clipped
		int exponentIndex = valueString.indexOf('E');
		String exponent = exponentIndex < 0 ? "" : valueString.substring(exponentIndex);
		valueString = valueString.substring(0, valueString.length() - exponent.length());
		// Clip to at most 10 characters
		valueString = valueString.substring(0, Math.min(valueString.length(), 10 - exponent.length()));
		// Clip trailing zeroes
		while ((valueString.length() - valueString.indexOf('.')) > 2
				&& (valueString.charAt(valueString.length()-1) == '0')) {
			valueString = valueString.substring(0, valueString.length()-1);
		}
		return valueString + exponent;
	}
	
	/**
	 * Text such as "", "-" or "." fails to parse, so the writer is not called.
	 */
	private void write() {
		double value;
		try {
			value = Double.parseDouble(getText());
		}
		catch (Exception e) {
			return;
		}
		writer.write(value);
	}
	
	private class DoubleFieldKeyListener implements KeyListener {
		
		private final DoubleField field;
		private final char[] numbers = new char[] {'0','1','2','3','4','5','6','7','8','9'};
		private boolean allowPositive;
		private boolean allowNegative;
		
		private DoubleFieldKeyListener(DoubleField field, boolean allowPositive, boolean allowNegative) {
			this.field = field;
			this.allowPositive = allowPositive;
			this.allowNegative = allowNegative;
		}
		
		@Override
		public void keyPressed(KeyEvent e) {}

		@Override
		public void keyReleased(KeyEvent e) {}

		@Override
		public void keyTyped(KeyEvent e) {
			// This runs before the typed character is inserted, so a field limited to negatives
			// cannot lose its minus by typing.
			if (!allowPositive) {
				if (field.getText().length() == 0 || field.getText().charAt(0) != '-') {
					field.setText("-" + field.getText());
				}
			}
			// Returning without consuming lets the field insert the point; a second point is
			// swallowed.
			if (e.getKeyChar() == '.') {
				if (field.getText().indexOf('.') >= 0) {
					e.consume();
				}
				return;
			}
			for (char character : numbers) {
				if (character == e.getKeyChar()) return;
			}
			// Enter commits the value, then falls through so the Enter character itself is
			// consumed.
			if (KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar()) == KeyEvent.VK_ENTER) {
				field.write();
			}
			// A minus is kept only at the start of the text.
			if (allowNegative && e.getKeyChar() == '-' && field.getCaretPosition() == 0) return;
			e.consume();
		}
		
	}

}
