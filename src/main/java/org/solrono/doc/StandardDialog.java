package org.solrono.doc;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A dialog laid out with a GridBagLayout. The createX helpers add a component to the content
 * pane with the current constraints c, which start with gridwidth REMAINDER (one component a
 * row). Subclasses build their interface after the constructor.
 */
public class StandardDialog extends JDialog implements ActionListener {
	protected GridBagConstraints c = new GridBagConstraints();
	protected GridBagLayout gridBag = new GridBagLayout();
	protected int width, height;
	protected JFrame parent;

	/** @param owner may be null */
	public StandardDialog(int width, int height, JFrame owner, String title, boolean modal) {
		// A null owner leaves Swing to supply a hidden shared frame.
		super(owner, title, modal);
		this.width = width;
		this.height = height;
		parent = owner;
		// setSize, not pack: the dialog keeps the size passed in, whatever the content needs.
		setSize(width, height);
		getContentPane().setLayout(gridBag);
		// Each component takes its own row until a caller changes gridwidth.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(2, 2, 2, 2);
	}

	/** The flag has no meaning the callers rely on (they all pass false). */
	public StandardDialog(int width, int height, JFrame owner, boolean flag, String title, boolean modal) {
		this(width, height, owner, title, modal);
	}

	private <T extends Component> T place(T comp) {
		// GridBagLayout stores a copy of c, so changing c afterwards affects only components
		// placed later.
		gridBag.setConstraints(comp, c);
		getContentPane().add(comp);
		return comp;
	}

	/** A button with this dialog as its listener. */
	protected JButton createButton(String text) {
		JButton b = place(new JButton(text));
		// Clicks reach actionPerformed, which ignores them unless a subclass overrides it.
		b.addActionListener(this);
		return b;
	}

	protected JLabel createLabel(String text) {
		return place(new JLabel(text));
	}

	protected JLabel createLabel(String text, Font font) {
		JLabel l = new JLabel(text);
		l.setFont(font);
		return place(l);
	}

	/** A field of 0 columns fills its cell's width. */
	protected JTextField createTextField(int columns) {
		int fill = c.fill;
		// The override is undone below, so it applies to this field only.
		if(columns == 0) c.fill = GridBagConstraints.HORIZONTAL;
		JTextField f = place(new JTextField(columns));
		c.fill = fill;
		return f;
	}

	/** The field's number, or 0 when it holds none. */
	protected long longFromField(JTextField field) {
		try {
			// Surrounding spaces are allowed; empty text, decimals and values beyond the long
			// range all give 0.
			return Long.parseLong(field.getText().trim());
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	/** Centres the dialog on its owner, or on the screen. */
	public void center() {
		// A null parent centres the dialog on the screen.
		setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent e) {}
}
