import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a URL to a file in the background, telling its listener the bytes as they arrive and the file at the end.
 *
 */
public class DownloadDataThread extends Thread
{
	protected URLConnection connection;
	protected File file;
	protected DownloadListener listener;
	/** Set to end the copy early; the listener then hears no completion. */
	public volatile boolean stopped = false;
	/** The part of the data arrived so far, 0 to 1 (0 while the size is unknown). */
	public volatile double fraction = 0;

	public DownloadDataThread(URL url, File file, DownloadListener listener) throws IOException {
		connection = url.openConnection();
		this.file = file;
		this.listener = listener;
	}

	/**
	 * Whether the target file is already there.
	 */
	public boolean alreadyDownloaded() {
		return file.exists();
	}

	public void run() {
		File done = null;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			// The length is -1 when the server does not send it; fraction then stays 0.
			int length = connection.getContentLength(), total = 0, n;
			byte[] buffer = new byte[8192];
			// stopped is checked before every read, so a stop ends the copy within one buffer.
			while (!stopped && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				total += n;
				if (length > 0) fraction = (double) total / length;
				listener.downloadedBytes(total);
			}
			done = file;
		}
		catch (IOException e) {
			// A failed copy leaves no partial file, and done stays null.
			file.delete();
		}
		// Runs on this thread. A stopped copy is never reported, finished or not.
		if (!stopped) listener.downloadCompleted(done);
	}
}
