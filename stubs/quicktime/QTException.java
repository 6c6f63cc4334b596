package quicktime;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. Raised for a file the stand-in cannot read.
 */
public class QTException extends Exception
{
	public QTException(String message) {
		super(message);
	}
}
