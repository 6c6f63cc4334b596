package org.solrono.application;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;

import org.solrono.doc.DocWindow;
import org.solrono.doc.MessageDialog;

/**
 * A document application. start() reads the preferences (a file ".<name>-prefs" in the user's
 * home) and runs the run loop on its own thread: it opens openFile or a new window, opens a new
 * window whenever launch is set, prunes hidden windows and stops the application when no window
 * is left. stop() writes the preferences, disposes the windows, waits exitDelay and exits.
 * Quit disposes the windows, each of which may refuse; the run loop stops when none is left.
 */
public abstract class Application implements ActionListener {
	public static final boolean MACOSX = System.getProperty("os.name").startsWith("Mac");
	public static final boolean WEBSTART = System.getProperty("javawebstart.version") != null;
	public static String version, name;
	/** The document to open at start instead of a new window. */
	public static File openFile;

	/** Milliseconds stop() waits before exiting, so network threads can finish. */
	public long exitDelay;
	/** Set to have the run loop open a new window. */
	public volatile boolean launch;

	public Application() {
		// The name must be set before getPrefFile builds the file name from it.
		setupVersion();
		setupAppName();
	}

	protected abstract void setupVersion();

	protected abstract void setupAppName();

	/** Registration is never accepted, so there is no registered name. */
	public static String getRegistrationName() {
		return "";
	}

	public static long getRegistrationNumber() {
		return 0;
	}

	protected void setupAppIcon(Image icon) {
		if(icon != null) MessageDialog.applicationIcon = new ImageIcon(icon);
	}

	/** Loads an image from the class path, relative to the application's class; null if missing. */
	public Image getImage(String path) {
		URL url = getClass().getResource(path);
		return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
	}

	public abstract void newWindow();

	public abstract void openWindow();

	public abstract void openWindow(File file);

	public abstract void removeHiddenWindows();

	public abstract void dispose();

	public abstract void handleAbout();

	/** Handles "Open..." and "Quit"; ignores everything else. */
	public void actionPerformed(ActionEvent e) {
		// Quit only disposes the windows. The run loop calls stop once none are left.
		if("Open...".equals(e.getActionCommand()))
			openWindow();
		else if("Quit".equals(e.getActionCommand()))
			dispose();
	}

	protected abstract void writeSettings(DataOutputStream dos) throws IOException;

	protected abstract void readSettings(DataInputStream dis) throws IOException;

	/** Called after the preferences file is written. */
	protected abstract void setPrefFileInfo(File file) throws IOException;

	protected File getPrefFile() {
		// For an application named Paint this is ".paint-prefs" in the home directory.
		return new File(System.getProperty("user.home"), "." + name.toLowerCase() + "-prefs");
	}

	protected void writePrefs() {
		try {
			File file = getPrefFile();
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
			writeSettings(dos);
			dos.close();
			setPrefFileInfo(file);
		} catch(IOException | SecurityException e) {
			// A failed write only logs, so the application still exits.
			System.err.println("Could not write the preferences: " + e);
		}
	}

	/** A missing or unreadable file (as on the first launch) leaves the defaults. */
	protected void readPrefs() {
		try(DataInputStream dis = new DataInputStream(new FileInputStream(getPrefFile()))) {
			readSettings(dis);
		} catch(Exception e) {}
	}

	public void start() {
		readPrefs();
		// The loop runs on its own thread, named after the application.
		new Thread(this::run, name).start();
	}

	public void run() {
		if(openFile != null)
			openWindow(openFile);
		else
			newWindow();
		while(true) {
			if(launch) {
				// Cleared before newWindow, so a request set while the window opens is kept for
				// the next pass.
				launch = false;
				newWindow();
			}
			removeHiddenWindows();
			// No window left, because each was closed or hidden and then pruned, ends the loop and
			// the application.
			if(DocWindow.wVector.isEmpty()) break;
			try {
				// Polls five times a second; an interrupt just shortens the wait.
				Thread.sleep(200);
			} catch(InterruptedException e) {}
		}
		stop();
	}

	public void stop() {
		writePrefs();
		dispose();
		try {
			Thread.sleep(exitDelay);
		} catch(InterruptedException e) {}
		// Exits even if threads are still running after the delay.
		System.exit(0);
	}
}
