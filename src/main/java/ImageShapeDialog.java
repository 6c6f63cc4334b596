/*
 * Puts an ImageSettingsPanel for one shape above Cancel and OK buttons. OK writes the panel's
 * fields to the shape through the window, asks the window to repaint the game, and closes; Cancel
 * closes without changes.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.solrono.doc.StandardDialog;

/**
 * Dialog for an image shape's source, page and size.
 */
public class ImageShapeDialog extends StandardDialog {
	protected NetfittiWindow owner;
	protected JButton okButn, cancelButn;
	protected ImageSettingsPanel imagePanel;

	public ImageShapeDialog(ImageShape shape, NetfittiWindow owner) {
		super(340, 170, owner, "Image", false);
		this.owner = owner;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		// The panel weighs twice the button row, so it takes most of the spare height.
		c.weighty = 2;
		c.fill = GridBagConstraints.BOTH;
		imagePanel = new ImageSettingsPanel(shape, owner);
		gridBag.setConstraints(imagePanel, c);
		getContentPane().add(imagePanel);

		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.SOUTHWEST;
		c.weighty = 1;
		c.gridwidth = 1;
		cancelButn = createButton("Cancel");
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		okButn = createButton("  OK  ");
		// Pressing Enter acts as OK.
		getRootPane().setDefaultButton(okButn);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButn) {
			// The settings are applied before the repaint is requested.
			imagePanel.gatherSettingsInfo();
			owner.setGameRepaint(true);
			dispose();
		}
		else if (e.getSource() == cancelButn)
			dispose();
	}
}
