import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.solrono.doc.panel.StandardPanel;

/**
 * Brush controls: colour swatches, a chooser for any colour, size and alpha. A change sets the
 * brush for new shapes and changes the selected shapes with it. Without settings of its own (the
 * palette) it acts on the front window, through that window's controls.
 */
public class BrushPanel extends StandardPanel implements ActionListener, ChangeListener {
	/**
	 * Twelve colours in a two-row grid, so six swatches a row.
	 */
	protected static final Color[] colors = {Color.black, Color.gray, Color.white, Color.red,
		Color.orange, Color.yellow, Color.green, Color.cyan, Color.blue, Color.magenta,
		Color.pink, new Color(128, 64, 0)};

	protected NetfittiSettings settings;
	protected NetfittiGame game;
	protected JButton colorButn;
	protected JSlider sizeSlider, alphaSlider;
	/**
	 * Set while update() moves the sliders, whose change events would otherwise be taken as the
	 * user's and written back.
	 */
	protected boolean updating;

	public BrushPanel(NetfittiSettings settings) {
		this.settings = settings;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		createLabel("Color:");
		// The larger swatch shows the current colour; clicking it opens the chooser instead of
		// picking its own colour.
		colorButn = createSwatch(this, Color.black, 20);
		colorButn.setToolTipText("Other color...");
		c.gridwidth = GridBagConstraints.REMAINDER;
		JPanel swatches = new JPanel(new GridLayout(2, 0, 1, 1));
		for (int i = 0; i < colors.length; i++)
			createSwatch(swatches, colors[i], 10);
		gridBag.setConstraints(swatches, c);
		add(swatches);
		sizeSlider = createSlider("Size:", 1, 64, 5);
		alphaSlider = createSlider("Alpha:", 0, 255, 255);
	}

	protected JButton createSwatch(JPanel panel, Color color, int size) {
		JButton b = new JButton(new Swatch(color, size));
		b.setMargin(new Insets(1, 1, 1, 1));
		b.addActionListener(this);
		// Only swatches placed in this panel take the grid-bag constraints; those in the swatch
		// grid are placed by its GridLayout.
		if (panel == this) gridBag.setConstraints(b, c);
		panel.add(b);
		return b;
	}

	protected JSlider createSlider(String label, int min, int max, int value) {
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		createLabel(label);
		JSlider slider = new JSlider(min, max, value);
		slider.setPreferredSize(new Dimension(100, 20));
		slider.addChangeListener(this);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		gridBag.setConstraints(slider, c);
		add(slider);
		return slider;
	}

	/**
	 * The controls that own the settings changed: these, or for the palette the front window's.
	 */
	protected BrushPanel target() {
		// The palette has no settings, so it follows the front window and does nothing while there
		// is none.
		if (settings != null) return this;
		return NetfittiWindow.frontWindow == null ? null : NetfittiWindow.frontWindow.theInfoPanel.brush;
	}

	/**
	 * Shows the brush of the settings acted on; the widgets' own events are ignored meanwhile.
	 */
	public void update() {
		// Runs on the event thread and looks up the target only then. JSlider.setValue fires its
		// change events at once, so the flag is still set when stateChanged sees them.
		SwingUtilities.invokeLater(() -> {
			BrushPanel t = target();
			if (t == null) return;
			updating = true;
			((Swatch)colorButn.getIcon()).color = new Color(t.settings.shapeColor);
			colorButn.repaint();
			sizeSlider.setValue((int)t.settings.shapeSize);
			alphaSlider.setValue(t.settings.shapeAlpha);
			updating = false;
		});
	}

	protected void change(Object source, int value) {
		BrushPanel t = target();
		if (t == null) return;
		// The client changes the selections through its game, which exists once the game is set
		NetfittiClient client = t.game == null ? null : (NetfittiClient)t.settings.client;
		if (source == sizeSlider) {
			t.settings.setShapeSize(value);
			if (client != null) client.changeRadius(value);
		}
		else if (source == alphaSlider) {
			t.settings.setShapeAlpha(value);
			if (client != null) client.changeAlpha(value);
		}
		else {
			t.settings.setShapeColor(value);
			if (client != null) client.changeColor(value);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Every colour button's face is a Swatch. The chooser starts at the current colour and
		// gives null on cancel, which changes nothing.
		Color color = ((Swatch)((JButton)e.getSource()).getIcon()).color;
		if (e.getSource() == colorButn)
			color = JColorChooser.showDialog(this, "Color", color);
		if (color != null) change(e.getSource(), color.getRGB());
	}

	public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider)e.getSource();
		// Only the released value counts, so one drag makes one change instead of one per step.
		if (!updating && !slider.getValueIsAdjusting()) change(slider, slider.getValue());
	}

	/**
	 * A square of one colour, the face of a colour button.
	 */
	static class Swatch implements Icon {
		Color color;
		int size;

		Swatch(Color color, int size) {
			this.color = color;
			this.size = size;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y, size, size);
			g.setColor(Color.gray);
			// Drawn one pixel short so the outline stays inside the size square.
			g.drawRect(x, y, size - 1, size - 1);
		}

		public int getIconWidth() { return size; }
		public int getIconHeight() { return size; }
	}
}
