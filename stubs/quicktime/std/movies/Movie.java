package quicktime.std.movies;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeInfo;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. A movie made of the images of a multi-image file (an animated GIF, a multi-page TIFF): image i is the video
 * frame at time i, lasting 1.
 */
public class Movie
{
	/** The frames and the current time (stand-in only). */
	public final Vector<BufferedImage> frames = new Vector<BufferedImage>();
	public int time = 0;

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		Movie movie = new Movie();
		try (ImageInputStream in = ImageIO.createImageInputStream(file.file)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (readers.hasNext()) {
				ImageReader reader = readers.next();
				reader.setInput(in);
				for (int i = 0, n = reader.getNumImages(true); i < n; i++)
					movie.frames.add(reader.read(i));
			}
		}
		catch (Exception e) {
		}
		if (movie.frames.isEmpty()) throw new QTException("Cannot read the movie " + file.file);
		return movie;
	}

	public QDRect getBox() throws QTException {
		return new QDRect(frames.get(0).getWidth(), frames.get(0).getHeight());
	}

	/**
	 * The next frame's time after time (or at it, with nextTimeEdgeOK); -1 past the last frame.
	 */
	public TimeInfo getNextInterestingTime(int flags, int[] mediaTypes, int time, float rate) throws QTException {
		int next = (flags & StdQTConstants.nextTimeEdgeOK) != 0 ? time : time + 1;
		return new TimeInfo(next < frames.size() ? next : -1, 1);
	}

	public void setTimeValue(int time) throws QTException {
		this.time = time;
	}
}
