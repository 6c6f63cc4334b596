package quicktime.app.view;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. Shows a Movie's frame at its current time through a QTImageProducer.
 */
public class MoviePlayer
{
	private Movie movie;

	public MoviePlayer(Movie movie) throws QTException {
		this.movie = movie;
	}

	BufferedImage frame() {
		return movie.frames.get(movie.time);
	}
}
