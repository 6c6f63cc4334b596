package org.solrono.net.game;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Reads the public server list from the site: each line "address port name..." is a server,
 * other lines are skipped. Delivers ADDSERVERSINFO with a Vector of GameSettings (empty when the
 * site cannot be read) on the event thread.
 */
public class GetServersInfoThread extends Thread {
	protected String url;
	protected ActionListener actionListener;

	public GetServersInfoThread(String url) {
		this.url = url;
	}

	public void addActionListener(ActionListener listener) {
		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}

	public void run() {
		Vector servers = new Vector();

		try {
			URLConnection c = new URL(url).openConnection();

			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);

			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));

			for (String s; (s = in.readLine()) != null; ) {
				// The limit of 3 keeps the spaces inside the name, and trim keeps leading blanks
				// from making an empty first field.
				String[] t = s.trim().split("\\s+", 3);

				try {
					// A line with fewer than two fields or a port that is not a number throws and
					// is skipped.
					servers.add(new GameSettings(t[0], Integer.parseInt(t[1]), t.length > 2 ? t[2] : "", false));
				} catch (RuntimeException e) { }
			}
			in.close();
		} catch (Exception e) {
			// Servers read before the failure are still delivered.
			System.out.println(e + ": could not read the server list");
		}

		// The Vector of servers is the event source.
		if (actionListener != null)
			SwingUtilities.invokeLater(() -> actionListener.actionPerformed(new ActionEvent(servers, ActionEvent.ACTION_PERFORMED, "ADDSERVERSINFO")));
	}
}
