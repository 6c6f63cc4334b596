package org.solrono.doc.panel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel laid out with its GridBagLayout. The createX helpers add a component with the current
 * constraints c (gridwidth REMAINDER after setupConstraints) and register no listeners.
 */
public class StandardPanel extends JPanel {
	protected GridBagConstraints c;
	protected GridBagLayout gridBag = new GridBagLayout();
	protected Dimension minSize;

	public StandardPanel() {
		// setupConstraints is overridable and runs here, before a subclass's own fields are
		// initialised.
		defaultSetupInterface();
	}

	public StandardPanel(int width, int height) {
		this();
		minSize = new Dimension(width, height);
	}

	/** Sets the layout and resets the constraints; a border set before stays. */
	public void defaultSetupInterface() {
		// The same GridBagLayout is kept, so components already added keep their constraints.
		setLayout(gridBag);
		setupConstraints();
	}

	public void setupInterface() {
		defaultSetupInterface();
	}

	protected void setupConstraints() {
		// A new object: a reference taken earlier from getConstraints still points to the old one.
		c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(2, 2, 2, 2);
	}

	public GridBagConstraints getConstraints() {
		// The live object: changes to it apply to the next component placed.
		return c;
	}

	/** A text field of some columns keeps their width, which GridBag would take away in a row short of room. */
	protected void addImpl(Component comp, Object constraints, int index) {
		// Every add passes through here. The minimum is the preferred size at add time; fields
		// with 0 columns are left free to shrink or stretch.
		if(comp instanceof JTextField && ((JTextField)comp).getColumns() > 0) comp.setMinimumSize(comp.getPreferredSize());
		super.addImpl(comp, constraints, index);
	}

	private <T extends Component> T place(T comp) {
		// GridBagLayout stores a copy of c, so later changes to c do not move this component.
		gridBag.setConstraints(comp, c);
		add(comp);
		return comp;
	}

	public JLabel createLabel(String text) {
		return place(new JLabel(text));
	}

	public JLabel createLabel(String text, Font font) {
		JLabel l = new JLabel(text);
		l.setFont(font);
		return place(l);
	}

	public JTextField createTextField(int columns) {
		return createTextField("", columns);
	}

	/** A field of 0 columns fills its cell's width. */
	public JTextField createTextField(String text, int columns) {
		int fill = c.fill;
		if(columns == 0) c.fill = GridBagConstraints.HORIZONTAL;
		JTextField f = place(new JTextField(text, columns));
		c.fill = fill;
		return f;
	}

	/** A field of 0 columns fills its cell's width and is given width columns. */
	public JTextField createTextField(String text, int columns, int width) {
		JTextField f = createTextField(text, columns);
		// Set after placing: the field still fills its cell, but its preferred width comes from
		// width columns.
		if(columns == 0) f.setColumns(width);
		return f;
	}

	public JCheckBox createCheckBox(String text, boolean selected) {
		return place(new JCheckBox(text, selected));
	}

	public JButton createButton(String text) {
		return place(new JButton(text));
	}

	public JComboBox createComboBox(String[] items) {
		return place(new JComboBox(items));
	}

	/** An empty width x height panel that ends its row and takes the spare height. */
	public JPanel createSpacerPanel(int width, int height) {
		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(width, height));
		// A clone, so the spacer's REMAINDER and weighty do not carry over to the components
		// placed after it.
		GridBagConstraints s = (GridBagConstraints)c.clone();
		s.gridwidth = GridBagConstraints.REMAINDER;
		// The spacer takes the spare height, so the rows above keep their natural height.
		s.weighty = 1;
		gridBag.setConstraints(p, s);
		add(p);
		return p;
	}
}
