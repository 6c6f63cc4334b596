package quicktime;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. Opening and closing the session do nothing.
 */
public class QTSession
{
	/**
	 * Does nothing here, unlike QuickTime, which starts its session.
	 */
	public static void open() throws QTException {
	}

	public static void close() {
	}
}
