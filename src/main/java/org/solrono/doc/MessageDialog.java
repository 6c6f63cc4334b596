package org.solrono.doc;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Modal message and confirm boxes in the house style: a bold heading over a small detail line
 * (both may hold HTML), with the application icon and no title. Callable from any thread.
 */
public class MessageDialog {
	/** The application icon, set by Application.setupAppIcon; may be null. */
	public static Icon applicationIcon;

	/**
	 * The fixed 256 px table makes long text wrap. Heading and detail are inserted as they are, so
	 * '<' and '&' are read as markup.
	 */
	static String toHTML(String heading, String detail) {
		return "<html><b><table style=\"width: 256px\" border=\"0\"><tbody><tr><td><b>" + heading
			+ "</b></td></tr><tr><td><small>" + detail + "</small></td></tr></tbody></table></html>";
	}

	public static void showMessage(String message) {
		// A heading with an empty detail line.
		showMessage(message, "");
	}

	public static void showMessage(String heading, String detail) {
		showMessage(heading, detail, null);
	}

	public static void showMessage(String heading, String detail, Component parent) {
		showMessage(JOptionPane.INFORMATION_MESSAGE, heading, detail, parent);
	}

	/** @param type a JOptionPane message type */
	public static void showMessage(int type, String heading, String detail, Component parent) {
		// No title; a null parent centres the box on the screen, and a null icon lets the look and
		// feel show its icon for the type.
		JOptionPane.showMessageDialog(parent, toHTML(heading, detail), "", type, applicationIcon);
	}

	/**
	 * @param option a JOptionPane option type (0 = yes/no)
	 * @param type a JOptionPane message type
	 * @return 0 when the user says yes
	 */
	public static int showConfirm(int option, int type, String heading, String detail, Component parent) {
		// The index of the chosen option, or JOptionPane.CLOSED_OPTION (-1) when the box is
		// closed.
		return JOptionPane.showConfirmDialog(parent, toHTML(heading, detail), "", option, type, applicationIcon);
	}
}
