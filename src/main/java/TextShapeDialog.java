/*
 * Shows a settings panel for one Text shape above Cancel and OK buttons. OK hands the panel's
 * edits to the owning window, asks it to repaint, and closes the dialog, while Cancel only closes
 * it.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.solrono.doc.StandardDialog;

/**
Dialog used for editing Text shapes. */
public class TextShapeDialog extends StandardDialog {
	protected Text shape;

	protected NetfittiWindow owner;

	protected JButton okButn, cancelButn;

	protected TextShapeSettingsPanel textShapePanel;
	
	public TextShapeDialog(Text s, NetfittiWindow o) {
		super(300, 100, o, "Text", false);

		this.owner = o;
		this.shape = s;
		this.setupInterface(this.shape);
	}

	protected void setupInterface(Text s) {
		this.c.anchor = GridBagConstraints.WEST;
		this.c.weightx = c.weighty = 1;
		// The shared constraints end with weighty 2 for the panel, against 1 for the buttons, so
		// extra height goes mostly to the panel.
		this.c.weighty = 2;
		this.c.fill = GridBagConstraints.BOTH;
		this.textShapePanel = new TextShapeSettingsPanel(s, this.owner);
		this.gridBag.setConstraints(this.textShapePanel, c);
		this.getContentPane().add(this.textShapePanel);

		this.c.fill = GridBagConstraints.NONE;

		this.c.anchor = GridBagConstraints.SOUTHWEST;
		this.c.weightx = c.weighty = 1;
		this.c.gridwidth = 1;

		this.cancelButn = this.createButton("Cancel");

		this.c.anchor = GridBagConstraints.SOUTHEAST;
		// REMAINDER makes OK the last cell of the row, to the right of Cancel.
		this.c.gridwidth = GridBagConstraints.REMAINDER;
		this.okButn = this.createButton("  OK  ");

		// Pressing Enter triggers OK.
		this.getRootPane().setDefaultButton(this.okButn);
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == this.okButn) {
			this.textShapePanel.getTextFieldText();

			this.gatherSettingsInfo();
			this.owner.setGameRepaint(true);
			this.dispose();
		} else if(e.getSource() == this.cancelButn) {
			this.dispose();
		} else {
			super.actionPerformed(e);
		}
	}

	protected void gatherSettingsInfo() {
		this.textShapePanel.gatherSettingsInfo();
	}
}
