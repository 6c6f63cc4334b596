package org.solrono.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Error messages: the static helpers log to stderr and show a modal error box (callable from any
 * thread); an instance is a plain modal box that hides itself when dismissed.
 */
public class ErrorDialog extends JDialog {
	public ErrorDialog(String message) {
		// The cast picks the Frame constructor; null means the dialog has no owner.
		super((Frame)null, "Error", true);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		add(new JLabel(message), BorderLayout.CENTER);
		add(ok, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public static void showError(String message, String hint) {
		// Logged before the box appears, as the box blocks until it is dismissed.
		System.err.println(message + " " + hint);
		MessageDialog.showMessage(JOptionPane.ERROR_MESSAGE, message, hint, null);
	}

	public static void showError(Throwable e, String message) {
		// The cast selects the Component overload rather than the one taking a hint String.
		showError(e, message, (Component)null);
	}

	public static void showError(Throwable e, String message, String hint) {
		e.printStackTrace();
		showError(message, hint);
	}

	public static void showError(Throwable e, String message, Component parent) {
		e.printStackTrace();
		// The detail line is the throwable's toString: its class name and message.
		MessageDialog.showMessage(JOptionPane.ERROR_MESSAGE, message, e.toString(), parent);
	}
}
