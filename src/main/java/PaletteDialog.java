/*
 * Shows one BrushPanel filling the dialog; activating the window updates the panel, and closing it
 * clears the window palette state in the menu bar.
 */
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.solrono.doc.StandardDialog;

/**
 * The brush controls in a window of their own, acting on the front window.
 */
public class PaletteDialog extends StandardDialog {
	protected BrushPanel brush;

	public PaletteDialog(String title, boolean modal) {
		super(220, 130, null, title, modal);
		brush = new BrushPanel(null);
		c.fill = GridBagConstraints.BOTH;
		// Full weights let the panel take any extra space when the dialog is resized.
		c.weightx = c.weighty = 1;
		gridBag.setConstraints(brush, c);
		getContentPane().add(brush);
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				brush.update();
			}

			public void windowClosing(WindowEvent e) {
				NetfittiMenuBar.setWindowPaletteState(false);
			}
		});
	}
}
