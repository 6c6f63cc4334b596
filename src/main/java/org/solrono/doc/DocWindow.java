package org.solrono.doc;

import java.awt.AWTEventMulticaster;
import java.awt.FileDialog;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.solrono.net.game.GameSettings;

/**
 * The window a document lives in. The constructor adds it to wVector and calls setupSettings,
 * setupMenuBar, setupInterface and setupTitle; it sizes the window but does not show it. Closing
 * goes through dispose(). The window handles "Close", "Save", "Save As..." and "Full Screen" and
 * passes every other command on, as the same event, to its action listener (the application).
 */
public abstract class DocWindow extends JFrame implements ActionListener {
	/** All document windows (and any other frame the application keeps open). */
	public static Vector wVector = new Vector();

	public GameSettings settings;
	public boolean fullscreen;

	protected String name;
	protected File directory;
	protected boolean saved, dirty, inApplet, switchingScreen;
	protected JMenuBar mb;
	protected GridBagConstraints c = new GridBagConstraints();
	protected GridBagLayout gridBag = new GridBagLayout();
	protected ActionListener actionListener;
	protected GraphicsDevice device;
	protected JFrame fullscreenFrame;

	public DocWindow(int width, int height) {
		// Added before the setup hooks run, so the window is in wVector from the start.
		wVector.add(this);
		setSize(width, height);
		// Closing does nothing by itself; the listener routes every close through dispose(), which
		// subclasses may override.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		getContentPane().setLayout(gridBag);
		// These hooks run inside the superclass constructor, so a subclass's field initialisers
		// have not yet run when they are called.
		setupSettings();
		setupMenuBar();
		setupInterface();
		setupTitle();
	}

	public void addActionListener(ActionListener l) {
		// Listeners are chained; each one gets every forwarded command, and adding null changes
		// nothing.
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public void removeActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	protected void setupSettings() {}

	protected void setupMenuBar() {}

	protected void setupInterface() {}

	protected void setupTitle() {
		// name stays null until a hook or Save As sets it.
		setTitle(name);
	}

	public void center() {
		setLocationRelativeTo(null);
	}

	/** Writes the document; called by Save and Save As. */
	public void writeFile(File file) {}

	public void readFile(File file) {}

	/** The path Save As writes to, for the path the user chose. */
	protected String appendExtension(String path) {
		return path;
	}

	protected void saveAs() {
		FileDialog fd = new FileDialog(this, "Save As:", FileDialog.SAVE);
		fd.setFile(name);
		fd.setVisible(true);
		// A cancelled dialog gives no file, and nothing changes.
		if(fd.getFile() == null) return;
		File file = new File(appendExtension(fd.getDirectory() + fd.getFile()));
		writeFile(file);
		// Later Saves write to the same name and folder; saved makes Save skip the dialog from now
		// on.
		name = file.getName();
		directory = file.getParentFile();
		saved = true;
		dirty = false;
		setupTitle();
	}

	/**
	 * Shows the document full screen in a new undecorated frame that setupFullScreenInterface
	 * fills; this window is hidden until restoreScreen.
	 */
	public void setupFullScreen() {
		device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		fullscreenFrame = new JFrame();
		fullscreenFrame.setUndecorated(true);
		setupFullScreenInterface(fullscreenFrame);
		device.setFullScreenWindow(fullscreenFrame);
		// Created after the frame is made full screen, as a buffer strategy needs a displayable
		// frame.
		fullscreenFrame.createBufferStrategy(2);
		setVisible(false);
		fullscreen = true;
	}

	public void setupFullScreenInterface(JFrame frame) {}

	/** Leaves full screen; false when the window was not full screen. */
	public boolean restoreScreen() {
		// Cleared first, so the flag is false even when there is no device.
		fullscreen = false;
		if(device == null) return false;
		device.setFullScreenWindow(null);
		fullscreenFrame.dispose();
		setVisible(true);
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if("Close".equals(command))
			dispose();
		else if("Save As...".equals(command) || "Save".equals(command) && !saved)
			saveAs();
		else if("Save".equals(command)) {
			writeFile(new File(directory, name));
			dirty = false;
		}
		else if("Full Screen".equals(command))
			setupFullScreen();
		else if(actionListener != null)
			actionListener.actionPerformed(e);
	}
}
