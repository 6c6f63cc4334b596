package quicktime.std.clocks;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. A time and a duration; a time of -1 means none.
 */
public class TimeInfo
{
	public final int time;
	public final int duration;

	public TimeInfo(int time, int duration) {
		this.time = time;
		this.duration = duration;
	}
}
