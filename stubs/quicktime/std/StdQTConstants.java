package quicktime.std;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. The constants for stepping through a movie's video frames.
 */
public interface StdQTConstants
{
	public static final int videoMediaType = 0x76696465; // 'vide'
	public static final int nextTimeMediaSample = 1;
	public static final int nextTimeEdgeOK = 1 << 14;
}
