/*
 * Shows one text field filled with a Text shape's current string and, when asked, hands its
 * contents to the owning window.
 */
import java.awt.GridBagConstraints;

import javax.swing.JTextField;

import org.solrono.doc.panel.StandardPanel;

/**
A panel for editing Text shapes. */
public class TextShapeSettingsPanel extends StandardPanel {
	protected NetfittiWindow owner;

	protected JTextField textField;

	protected Text shape;
	
	public TextShapeSettingsPanel(Text s, NetfittiWindow o) {
		this.shape = s;
		this.owner = o;

		this.setupInterface(this.shape);
	}

	protected void setupInterface(Text s) {
		this.defaultSetupInterface();

		this.c.anchor = GridBagConstraints.WEST;
		c.weighty = 1;
		this.textField = this.createTextField(s.getText(), 0, 10);
	}

	protected void gatherSettingsInfo() {
		String s = this.textField.getText();

		// Empty input is ignored, leaving the shape's text unchanged.
		if(s != null && s.length() > 0) {
			this.owner.setTextShapeSettings(this.shape, s);
		}
	}

	/**
	 * Returns the field's current contents without applying them.
	 */
	public String getTextFieldText() {
		return this.textField.getText();
	}
}
