import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;

import quicktime.QTSession;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTImageProducer;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeInfo;
import quicktime.std.movies.Movie;

/**
 * A movie read by QuickTime for Java; its pages are its video frames, counted from 0. A movie given by URL downloads
 * in the background; its listeners hear "BYTESDOWNLOADED" while bytes arrive and "DOWNLOADED" once it is read, with
 * the QTMovie as source.
 *
 */
public class QTMovie extends DownloadedDocument
{
	/**
	 * Set last in open, so a non-null movie means times and producer are ready.
	 */
	protected volatile Movie movie;
	protected QTImageProducer producer;
	/** The start time of each frame. */
	protected Vector<Integer> times = new Vector<Integer>();

	public QTMovie(File file) throws Exception {
		open(file);
	}

	/**
	 * Starts downloading the movie; blocking is not used, the download always runs in the background.
	 */
	public QTMovie(URL url, boolean blocking) throws Exception {
		download(url, null);
	}

	protected void open(File file) throws Exception {
		if (!Netfitti.QUICKTIME) {
			QTSession.open();
			Netfitti.QUICKTIME = true;
		}
		Movie m = Movie.fromFile(OpenMovieFile.asRead(new QTFile(file)));
		// Only video samples count as frames.
		int[] video = {StdQTConstants.videoMediaType};
		// The first call also accepts a sample that starts exactly at time 0. Later calls look
		// strictly after the previous time. A negative time ends the list.
		for (TimeInfo t = m.getNextInterestingTime(StdQTConstants.nextTimeMediaSample | StdQTConstants.nextTimeEdgeOK, video, 0, 1);
				t.time >= 0; t = m.getNextInterestingTime(StdQTConstants.nextTimeMediaSample, video, t.time, 1))
			times.add(t.time);
		QDRect box = m.getBox();
		// The producer renders at the movie's natural size; drawPage scales it afterwards.
		producer = new QTImageProducer(new MoviePlayer(m), new Dimension(box.getWidth(), box.getHeight()));
		// Assigned only after times and producer are filled, because getNumPages takes a non-null
		// movie to mean the movie is ready.
		movie = m;
	}

	/**
	 * The number of frames, 0 while downloading.
	 */
	public int getNumPages() {
		return movie == null ? 0 : times.size();
	}

	public Dimension getSize() throws Exception {
		QDRect box = movie.getBox();
		return new Dimension(box.getWidth(), box.getHeight());
	}

	/**
	 * Draws frame page into dst, scaled to w by h.
	 */
	public void drawPage(int page, Image dst, int w, int h, ImageObserver observer) throws Exception {
		// A page outside 0 to getNumPages()-1 throws from Vector.get.
		movie.setTimeValue(times.get(page));
		// Seeks to the frame's start time, then redraws so the next image taken from the producer
		// shows that frame.
		producer.redraw(null);
		// ImageIcon waits for the frame image to load; it is scaled to w by h as it is drawn.
		dst.getGraphics().drawImage(new ImageIcon(Toolkit.getDefaultToolkit().createImage(producer)).getImage(), 0, 0, w, h, observer);
	}
}
