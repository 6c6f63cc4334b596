import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The menu bar of a Netfitti window (or of the Mac window shown with no document). Paste, the
 * Palette check and the window list are shared by every menu bar. Commands are matched by
 * prefix, so no command starts with another.
 */
public class NetfittiMenuBar extends JMenuBar {
	/**
	 * Shared by every menu bar; Vector is synchronized, and the loops below walk snapshots taken
	 * with toArray.
	 */
	protected static Vector menuBars = new Vector();
	protected static Vector windows = new Vector();
	/**
	 * Kept so a menu bar made later starts with the current Paste and Palette states.
	 */
	protected static boolean pasteEnabled = true, paletteState;

	protected ActionListener listener;
	protected JMenu viewMenu, windowMenu, alignMenu;
	protected JMenuItem cutItem, copyItem, pasteItem, clearItem, selectAllItem, bringForwardItem,
		sendBackwardItem, bringToFrontItem, sendToBackItem, endMatchItem;
	protected JCheckBoxMenuItem paletteItem, repaintItem;

	public NetfittiMenuBar(ActionListener listener, boolean standalone) {
		this(listener, standalone, false);
	}

	/**
	 * standalone adds what an applet cannot do (Open, Save, Save As, Quit); appOnly leaves out
	 * everything that needs a document.
	 */
	public NetfittiMenuBar(ActionListener listener, boolean standalone, boolean appOnly) {
		this.listener = listener;
		JMenu menu = add(new JMenu("File"));
		createItem(menu, "New", KeyEvent.VK_N);
		if (standalone) createItem(menu, "Open...", KeyEvent.VK_O);
		if (!appOnly) {
			createItem(menu, "Close", KeyEvent.VK_W);
			if (standalone) {
				createItem(menu, "Save", KeyEvent.VK_S);
				createItem(menu, "Save As...", 0);
			}
			menu.addSeparator();
			createItem(menu, "Capture Screen", 0);
			createItem(menu, "Print", KeyEvent.VK_P);
		}
		if (standalone) {
			menu.addSeparator();
			createItem(menu, "Quit", KeyEvent.VK_Q);
		}
		if (!appOnly) {
			menu = add(new JMenu("Edit"));
			cutItem = createItem(menu, "Cut", KeyEvent.VK_X);
			copyItem = createItem(menu, "Copy", KeyEvent.VK_C);
			pasteItem = createItem(menu, "Paste", KeyEvent.VK_V);
			pasteItem.setEnabled(pasteEnabled);
			clearItem = createItem(menu, "Clear", 0);
			selectAllItem = createItem(menu, "Select All", 0);
			menu.addSeparator();
			createItem(menu, "Settings", 0);

			menu = add(new JMenu("Arrange"));
			bringForwardItem = createItem(menu, "Bring Forward", 0);
			sendBackwardItem = createItem(menu, "Send Backward", 0);
			bringToFrontItem = createItem(menu, "Bring to Front", 0);
			sendToBackItem = createItem(menu, "Send to Back", 0);
			alignMenu = new JMenu("Align");
			menu.add(alignMenu);
			String[] aligns = {"Left", "Right", "Top", "Bottom", "Horizontal", "Vertical", "Both"};
			for (int i = 0; i < aligns.length; i++)
				createItem(alignMenu, aligns[i], 0);

			// Nothing to edit until the game runs and the window enables these each frame
			JMenuItem[] items = {cutItem, copyItem, clearItem, selectAllItem, bringForwardItem,
				sendBackwardItem, bringToFrontItem, sendToBackItem, alignMenu};
			for (int i = 0; i < items.length; i++)
				items[i].setEnabled(false);

			viewMenu = add(new JMenu("View"));
			createItem(viewMenu, "Full Screen", 0);

			menu = add(new JMenu("Server"));
			endMatchItem = createItem(menu, "End match", 0);
			endMatchItem.setEnabled(false);
		}
		windowMenu = add(new JMenu("Window"));
		// The Palette check follows paletteState rather than createItem, so every bar shows the
		// same state.
		paletteItem = new JCheckBoxMenuItem("Palette", paletteState);
		paletteItem.addActionListener(listener);
		windowMenu.add(paletteItem);
		// Palette and this separator are the menu's first two entries; updateWindowMenus replaces
		// everything from index 2 on.
		windowMenu.addSeparator();

		menu = add(new JMenu("Help"));
		createItem(menu, "About Netfitti", 0);
		createItem(menu, "Send Feedback", 0);
		createItem(menu, "Enter Registration...", 0);

		// Registered first, so the update below also fills this bar's window list.
		menuBars.add(this);
		updateWindowMenus();
	}

	protected JMenuItem createItem(JMenu menu, String command, int key) {
		JMenuItem item = new JMenuItem(command);
		if (key != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	/**
	 * The window calls the setters every frame from its own thread: change only what differs,
	 * on the event thread.
	 */
	protected static void setItemEnabled(JMenuItem item, boolean state) {
		// Menu bars made with appOnly have no edit items, hence the null check. Comparing first
		// avoids queuing a task every frame when nothing changes.
		if (item != null && item.isEnabled() != state)
			SwingUtilities.invokeLater(() -> item.setEnabled(state));
	}

	public void setCutEnabled(boolean state) { setItemEnabled(cutItem, state); }
	public void setCopyEnabled(boolean state) { setItemEnabled(copyItem, state); }
	public void setClearEnabled(boolean state) { setItemEnabled(clearItem, state); }
	public void setSelectAllEnabled(boolean state) { setItemEnabled(selectAllItem, state); }
	public void setBringForwardEnabled(boolean state) { setItemEnabled(bringForwardItem, state); }
	public void setSendBackwardEnabled(boolean state) { setItemEnabled(sendBackwardItem, state); }
	public void setBringToFrontEnabled(boolean state) { setItemEnabled(bringToFrontItem, state); }
	public void setSendToBackEnabled(boolean state) { setItemEnabled(sendToBackItem, state); }
	public void setAlignEnabled(boolean state) { setItemEnabled(alignMenu, state); }

	public void setServerOptionsEnabled(boolean isServer) {
		setItemEnabled(endMatchItem, isServer);
	}

	/**
	 * Adds the Repaint toggle once, although every new match sets the game up again.
	 */
	public void addViewRepaint() {
		// viewMenu exists only in bars made without appOnly.
		if (repaintItem != null) return;
		repaintItem = new JCheckBoxMenuItem("Repaint", true);
		repaintItem.addActionListener(listener);
		viewMenu.add(repaintItem);
	}

	public static void setPasteEnabled(boolean state) {
		pasteEnabled = state;
		Object[] bars = menuBars.toArray();
		for (int i = 0; i < bars.length; i++)
			setItemEnabled(((NetfittiMenuBar)bars[i]).pasteItem, state);
	}

	public static void setWindowPaletteState(boolean state) {
		paletteState = state;
		Object[] bars = menuBars.toArray();
		for (int i = 0; i < bars.length; i++)
			((NetfittiMenuBar)bars[i]).paletteItem.setSelected(state);
	}

	/**
	 * The windows in the order of their "WINDOW i" commands, the same in every menu bar.
	 */
	public Vector getWindows() {
		// The same static list for every bar, so the index j of "WINDOW j" points to the same
		// window in all.
		return windows;
	}

	public static void addWindowToMenubars(NetfittiWindow window) {
		updateWindowsState(window);
	}

	public static void removeWindowFromMenubars(NetfittiWindow window) {
		windows.remove(window);
		// The window's bar is dropped too, so it is no longer updated.
		menuBars.remove(window.getJMenuBar());
		updateWindowMenus();
	}

	/**
	 * Lists the window if it is not listed yet and marks the front window in every Window menu.
	 */
	public static void updateWindowsState(NetfittiWindow window) {
		// A window is listed once, in the order it was first added.
		if (!windows.contains(window)) windows.add(window);
		updateWindowMenus();
	}

	protected static void updateWindowMenus() {
		// Runs later on the event thread and works on the lists as they are then.
		SwingUtilities.invokeLater(() -> {
			Object[] list = windows.toArray(), bars = menuBars.toArray();
			for (int i = 0; i < bars.length; i++) {
				NetfittiMenuBar menuBar = (NetfittiMenuBar)bars[i];
				// Removes the old window entries but keeps Palette and its separator.
				while (menuBar.windowMenu.getItemCount() > 2)
					menuBar.windowMenu.remove(2);
				// One group per bar, so only the front window is checked.
				ButtonGroup group = new ButtonGroup();
				for (int j = 0; j < list.length; j++) {
					JMenuItem item = new JRadioButtonMenuItem(((JFrame)list[j]).getTitle(), list[j] == NetfittiWindow.frontWindow);
					// Commands are by position: removing a window renumbers the ones after it,
					// which this rebuild takes care of.
					item.setActionCommand("WINDOW " + j);
					item.addActionListener(menuBar.listener);
					group.add(item);
					menuBar.windowMenu.add(item);
				}
			}
		});
	}
}
