package org.solrono.application;

import java.awt.Desktop;
import java.net.URI;

/** Opens a page in the system browser. Never throws: a failure is only logged. */
public class LaunchURL {
	public void launchURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch(Exception e) {
			try {
				// Falls back to xdg-open when Desktop browsing is unsupported or fails.
				Runtime.getRuntime().exec(new String[] {"xdg-open", url});
			} catch(Exception e2) {
				System.err.println("Could not open " + url + ": " + e2);
			}
		}
	}
}
