package quicktime.io;

import quicktime.QTException;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. A movie file opened for reading.
 */
public class OpenMovieFile
{
	/** The file (stand-in only). */
	public final QTFile file;

	private OpenMovieFile(QTFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		return new OpenMovieFile(file);
	}
}
