/*
 * Lays out a prompt, Name and Code rows and a Cancel/OK button row through StandardDialog's shared
 * constraints c, then centres itself. Either button closes the dialog, and OK first passes both
 * fields' text to register, which subclasses can override.
 */
package org.solrono.application;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.solrono.doc.MessageDialog;
import org.solrono.doc.StandardDialog;

/**
 * Asks for a registration name and code. No code is accepted: OK tells the user so, and nothing
 * is stored, so the application stays unregistered.
 */
public class RegisterDialog extends StandardDialog {
	protected JTextField nameField, codeField;
	protected JButton okButn, cancelButn;

	public RegisterDialog(String prompt, JFrame owner, Application app, boolean modal) {
		super(360, 170, owner, "Registration", modal);
		createLabel(prompt);
		// The horizontal fill stretches the text fields, and it is reset to NONE below so the
		// buttons keep their own size.
		c.fill = GridBagConstraints.HORIZONTAL;
		nameField = createRow("Name:");
		codeField = createRow("Code:");
		c.fill = GridBagConstraints.NONE;
		// Cancel takes one cell, so OK shares its row and ends it.
		c.gridwidth = 1;
		cancelButn = createButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER;
		okButn = createButton("OK");
		getRootPane().setDefaultButton(okButn);
		center();
	}

	private JTextField createRow(String label) {
		c.gridwidth = 1;
		c.weightx = 0;
		createLabel(label);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		return createTextField(20);
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == okButn)
			register(nameField.getText(), codeField.getText());
		// This runs after register's modal message has been closed.
		dispose();
	}

	protected void register(String name, String code) {
		MessageDialog.showMessage("Registration not accepted!", "The code you entered is not a valid registration code.", this);
	}
}
