import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToolBar;

import org.solrono.doc.panel.StandardPanel;
import org.solrono.net.game.ChatPanel;

/**
 * The column beside the canvas: the drawing tools, the brush controls, the Palette button and
 * the chat. The chat takes the spare height by weight: it is built before the window's sizes
 * are set, so its own size is 0.
 */
public class InfoPanel extends StandardPanel implements ActionListener {
	protected NetfittiSettings settings;
	protected BrushPanel brush;

	public InfoPanel(NetfittiSettings settings, ChatPanel chat) {
		this.settings = settings;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		NetfittiToolBar tools = new NetfittiToolBar(settings, "Tools");
		tools.setOrientation(JToolBar.VERTICAL);
		gridBag.setConstraints(tools, c);
		add(tools);
		brush = new BrushPanel(settings);
		gridBag.setConstraints(brush, c);
		add(brush);
		createButton("Palette").addActionListener(e -> this.settings.showPalette());
		c.fill = GridBagConstraints.BOTH;
		// Only the chat has a height weight, so it takes all the spare height and the tools and
		// brush keep theirs.
		c.weighty = 1;
		gridBag.setConstraints(chat, c);
		add(chat);
		// Settings report brush changes as commands starting with "SETSHAPE".
		settings.addActionListener(this);
	}

	public void setGame(NetfittiGame game) {
		// With the game set, brush changes also reach the selected shapes.
		brush.game = game;
		brush.update();
	}

	/**
	 * Follows the brush when it changes, e.g. to that of a selected shape; so does the palette
	 * while this is the front window.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("SETSHAPE")) {
			brush.update();
			// The palette shows the brush of the front window only, so other windows' changes do
			// not move it.
			if (Netfitti.paletteDialog != null && NetfittiWindow.frontWindow != null
					&& NetfittiWindow.frontWindow.theInfoPanel == this)
				Netfitti.paletteDialog.brush.update();
		}
	}
}
