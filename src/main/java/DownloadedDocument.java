import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A document that may come from a URL: it then downloads in the background and is read once there; its listeners
 * hear "BYTESDOWNLOADED" while bytes arrive and "DOWNLOADED" once it is read, with the document as source.
 *
 */
public abstract class DownloadedDocument implements DownloadListener
{
	protected DownloadDataThread downloader;
	protected volatile boolean downloading = false;
	protected ActionListener listener;

	/**
	 * Starts downloading url to a temporary file.
	 */
	protected void download(URL url, String suffix) throws IOException {
		// The file is removed when the VM exits, not when the document is done with it.
		File file = File.createTempFile("netfitti", suffix);
		file.deleteOnExit();
		downloader = new DownloadDataThread(url, file, this);
		// Set before the thread starts, so isDownloading is true as soon as this returns.
		downloading = true;
		downloader.start();
	}

	protected abstract void open(File file) throws Exception;

	public void addActionListener(ActionListener l) {
		listener = AWTEventMulticaster.add(listener, l);
	}

	public boolean isDownloading() {
		return downloading;
	}

	public double getFractionDownloaded() {
		// Counts as fully there when nothing was downloaded.
		return downloader == null ? 1 : downloader.fraction;
	}

	public void stopDownloading() {
		if (downloader != null) downloader.stopped = true;
	}

	public void downloadedBytes(int amt) {
		fire("BYTESDOWNLOADED");
	}

	/**
	 * Called on the download thread. A read failure is only printed; DOWNLOADED fires anyway, also
	 * for a failed copy.
	 */
	public void downloadCompleted(File file) {
		try {
			if (file != null) open(file);
		}
		catch (Exception e) {
			System.err.println("Unable to read " + getClass().getName() + ": " + e.getMessage());
		}
		// Cleared before firing, so listeners already see the download as over.
		downloading = false;
		fire("DOWNLOADED");
	}

	protected void fire(String command) {
		if (listener != null) listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
	}
}
