/*
 * Posts the entered name and code as a URL-encoded form to registerURL on a new thread, so the
 * dialog does not wait on the network. The first line of the reply is shown in a message dialog;
 * an I/O failure, a timeout included, shows an error dialog instead.
 */
package org.solrono.application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import org.solrono.doc.ErrorDialog;
import org.solrono.doc.MessageDialog;

/**
 * The online form of RegisterDialog: OK posts name and code to the registration site in the
 * background and shows the site's one-line reply. Nothing is stored.
 */
public class OnlineRegisterDialog extends RegisterDialog {
	protected String registerURL;

	public OnlineRegisterDialog(String registerURL, String prompt, JFrame owner, Application app, boolean modal) {
		super(prompt, owner, app, modal);
		this.registerURL = registerURL;
	}

	protected void register(String name, String code) {
		new Thread(() -> {
			try {
				HttpURLConnection con = (HttpURLConnection)new URL(registerURL).openConnection();
				// Five-second limits on connecting and reading stop the thread hanging on an
				// unreachable site.
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.getOutputStream().write(("name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
					+ "&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
				// An HTTP error status makes getInputStream throw, so it also ends in the error
				// dialog.
				MessageDialog.showMessage(new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)).readLine());
			} catch(IOException e) {
				ErrorDialog.showError(e, "Could not reach the registration site!");
			}
		}).start();
	}
}
