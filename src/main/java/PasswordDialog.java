/*
 * Asks for the session password and answers the server through NetfittiClient.send. The heading is
 * chosen from client.passwordAttemptsMade, so a repeated prompt says how many tries remain.
 * Pressing OK counts an attempt and sends the entered password, Disconnect sends a fixed reply,
 * and both close the dialog. Layout uses the inherited GridBag objects c and gridBag.
 */
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.solrono.doc.MessageDialog;
import org.solrono.doc.StandardDialog;
import org.solrono.doc.panel.StandardPanel;

/**
 * Dialog that prompts user for the server password required to access a session.
 *
 */
public class PasswordDialog extends StandardDialog
{
	protected JLabel messageLabel;
	protected JPasswordField passwordField;
	protected JButton okButn, cancelButn;
	/**
	 * Connection the reply goes over; it also holds the attempt counter shown in the heading.
	 */
	protected NetfittiClient client;
	
	/**
	 * Creates a new password dialog for the given client.
	 */
	public PasswordDialog(JFrame inFrame, NetfittiClient client) {
		super(450, 150, inFrame, "", true);
		this.client = client;
		// Must run after client is assigned, because the heading reads
		// client.passwordAttemptsMade.
		setupInterface(this.client);
	}
	
	/**
	 * Called within the constructor to create the interface.
	 */
	protected void setupInterface(NetfittiClient client) {
		c.insets = new Insets(4, 4, 4, 4);
		
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = c.weighty = .33;
		c.gridwidth = 1;
		// The icon spans four rows in the left column, matching the heading (two rows), the prompt
		// and the password field (one row each) to its right.
		c.gridheight = 4;
		if (MessageDialog.applicationIcon != null) {
			JLabel label = new JLabel(MessageDialog.applicationIcon);
			gridBag.setConstraints(label, c);
			getContentPane().add(label);
		}
		
		c.weightx = c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 2;
		c.anchor = GridBagConstraints.WEST;
		String heading = "";
		if (this.client.passwordAttemptsMade > 0) {
			// Remaining tries are the fixed limit minus attempts made; exactly one left gets the
			// singular wording.
			int attemptsLeft = NetfittiClientListenThread.MAXPASSWORDATTEMPTS-this.client.passwordAttemptsMade;
			if (attemptsLeft == 1) {
				heading = "Incorrect password (" + attemptsLeft + " attempt remaining)";
			} else {
				heading = "Incorrect password (" + attemptsLeft + " attempts remaining)";
			}
		} else {
			heading = "Password required for: " + client.getServer();
		}

		createLabel(heading, new Font("Dialog", Font.BOLD, 12));
		
		c.gridheight = 1;
		c.weighty = 0;
		
		c.anchor = GridBagConstraints.SOUTHWEST;
		messageLabel = createLabel("Please enter the password:",
														   new Font("Dialog", Font.PLAIN, 12));
		c.anchor = GridBagConstraints.NORTHWEST;
		passwordField = new JPasswordField();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(passwordField, c);
		getContentPane().add(passwordField);
		
		// Create the Disconnect and OK buttons
		cancelButn = new JButton("Disconnect");
		cancelButn.addActionListener(this);
		
		okButn = new JButton("  OK  ");
		okButn.addActionListener(this);
		StandardPanel buttonPanel = new StandardPanel();
		buttonPanel.defaultSetupInterface();
		buttonPanel.getConstraints().anchor = GridBagConstraints.CENTER;
		buttonPanel.getConstraints().gridwidth = 1;
		((GridBagLayout) buttonPanel.getLayout()).setConstraints(cancelButn, buttonPanel.getConstraints());
		buttonPanel.add(cancelButn);
		((GridBagLayout) buttonPanel.getLayout()).setConstraints(okButn, buttonPanel.getConstraints());
		buttonPanel.add(okButn);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;
		gridBag.setConstraints(buttonPanel, c);
		getContentPane().add(buttonPanel);
		
		// Set the button be the default button so it is always selected when the
		// user hits the enter key
		getRootPane().setDefaultButton(okButn);
		//Finally, center the frame on the screen
		center();
	}
	
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == okButn) {
			// Counted before sending, so a later dialog built for this client reports one fewer
			// remaining try.
			client.passwordAttemptsMade++;
			String password = new String(passwordField.getPassword());
			// The password goes out with its character count in front, e.g. "abc" becomes "201 3
			// abc".
			client.send("201 " + password.length() + " " + password);
			
			dispose();
		} else if (evt.getSource() == cancelButn) {
			// Disconnect sends the fixed message "0 0 0" in place of a password.
			client.send("0 0 0");
			dispose();
		} else {
			// Events from other sources are left to StandardDialog.
			super.actionPerformed(evt);
		}
	}
}
