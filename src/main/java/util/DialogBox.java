/*
 * Asks for a password in a modal OK/Cancel dialog that shows the message above a masked field.
 */
package util;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class DialogBox {

	/**
	 * The typed password, or null on Cancel.
	 */
	public static char[] askPassword(Component parent, String message, boolean firstTry)
	{
		JPasswordField field = new JPasswordField(20);
		int answer = JOptionPane.showConfirmDialog(parent, new Object[] { message, field }, "Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the dialog also gives null, since only OK_OPTION returns the typed characters.
		return answer == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}
}
