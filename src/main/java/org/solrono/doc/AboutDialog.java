package org.solrono.doc;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.solrono.application.Application;

/** The About box: icon, name, version, a registration line and the copyright. Hides on close. */
public class AboutDialog extends JDialog {
	public AboutDialog(String auxText, String copyright) {
		setTitle("About " + Application.name);
		JLabel label = new JLabel("<html><center><b>" + Application.name + "</b><br>Version " + Application.version
			+ "<br><br>" + auxText + "<br><br>" + copyright + "</center></html>", MessageDialog.applicationIcon, SwingConstants.CENTER);
		// The text sits centred under the icon.
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setBorder(new EmptyBorder(16, 24, 16, 24));
		add(label);
		pack();
		setLocationRelativeTo(null);
	}
}
