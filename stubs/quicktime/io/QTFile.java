package quicktime.io;

import java.io.File;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. A file for QuickTime.
 */
public class QTFile extends File
{
	public QTFile(File file) {
		super(file.getPath());
	}
}
