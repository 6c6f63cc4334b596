/*
 * Shows a text area filled with a suggestion and, on Send, posts its text and the application
 * version as a form to feedbackPath. The site's first reply line is shown in a message and the
 * dialog closes. An IOException shows an error and leaves the dialog open, so the typed text is
 * kept. Cancel just closes it.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.solrono.application.Application;
import org.solrono.doc.ErrorDialog;
import org.solrono.doc.MessageDialog;
import org.solrono.doc.StandardDialog;

/**
 * Sends the user's feedback to the maker's site.
 */
public class FeedbackDialog extends StandardDialog {
	/**
	 * send opens a new connection to this address on each call.
	 */
	public static String feedbackPath = "http://drawing-host.example/netfitti/feedback.pl";

	protected JTextArea textArea;
	protected JButton sendButn, cancelButn;

	public FeedbackDialog(String suggestion) {
		this(null, suggestion);
	}

	public FeedbackDialog(JFrame owner, String suggestion) {
		super(340, 240, owner, "Send Feedback", false);
		createLabel("Please tell us what you think of " + Application.name + ":");
		textArea = new JTextArea(suggestion);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		JScrollPane pane = new JScrollPane(textArea);
		// The scroll pane takes all spare width and height; the button row below gets none.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = c.weighty = 1;
		gridBag.setConstraints(pane, c);
		getContentPane().add(pane);

		c.fill = GridBagConstraints.NONE;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		// Cancel sits at the west of the button row; Send, at the east, ends the row.
		c.gridwidth = 1;
		cancelButn = createButton("Cancel");
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		sendButn = createButton("Send");
		center();
	}

	/**
	 * Posts the text and the version; returns the site's one-line reply.
	 */
	protected String send(String text) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(feedbackPath).openConnection();
		// Five-second limits on connecting and reading turn a silent site into an IOException;
		// send runs on the event thread, which waits meanwhile.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		// Both values are URL-encoded as UTF-8, so a space becomes + and an & in the text cannot
		// split the fields.
		out.write(("text=" + URLEncoder.encode(text, StandardCharsets.UTF_8) + "&version="
			+ URLEncoder.encode(Application.version, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		out.close();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		// Only the first line is read; it is null when the reply body is empty.
		String reply = in.readLine();
		in.close();
		return reply;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == sendButn) {
			try {
				// send runs before the message is built, so a failure skips both the message and
				// dispose.
				MessageDialog.showMessage("Your feedback was sent.", send(textArea.getText()), this);
				dispose();
			}
			catch (IOException ex) {
				ErrorDialog.showError(ex, "Unable to send feedback!", this);
			}
		}
		else if (e.getSource() == cancelButn)
			dispose();
	}
}
