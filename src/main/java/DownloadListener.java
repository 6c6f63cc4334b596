import java.io.File;

/**
 * Hears how a DownloadDataThread's copy goes.
 */
public interface DownloadListener
{
	/**
	 * The copy is over: the file written, or null when it failed.
	 */
	public void downloadCompleted(File file);

	/**
	 * More bytes have arrived; amt is how many so far.
	 */
	public void downloadedBytes(int amt);
}
