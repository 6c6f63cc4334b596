/*
 * Exercises background images and image shapes loaded from local files, an HTTP URL, PDF pages and
 * multi-frame files, plus the PDF download events and a failed download. A one-time setup writes
 * the media into a temporary directory and starts a loopback HTTP server over that same directory,
 * so paths from f and URLs built from url name the same bytes. Scene tests drive a host and a
 * joiner through a NetTest instance, whose windows are closed after each test.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solrono.game.EntityVector;

import com.sun.net.httpserver.HttpServer;

/** Backgrounds and image shapes with every kind of source, on a host and a joiner on loopback; downloads. */
public class MediaTest {
	/**
	 * Bytes no image reader accepts; written over a file the host has already loaded, so any later
	 * reader of that path fails.
	 */
	static final byte[] JUNK = "not a picture".getBytes();
	static File dir;
	static String url;
	/**
	 * The HTTP handler waits on this latch for up to five seconds before answering; a count of 0
	 * lets requests through at once, and a test swaps in a latch of 1 to hold the reply.
	 */
	static CountDownLatch hold = new CountDownLatch(0);
	NetTest net = new NetTest();

	/** A PDF whose page i is 200 by 100+10i points. */
	static byte[] pdf(int pages) {
		// Objects are numbered by array position plus one: catalog 1, page tree 2, pages 3 to
		// pages+2, and the shared content stream pages+3; for pages = 3 the array holds 6 objects
		// and kids reads "3 0 R 4 0 R 5 0 R ".
		String kids = "", objs[] = new String[pages + 3];
		objs[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		for (int i = 0; i < pages; i++) {
			kids += (3 + i) + " 0 R ";
			// Page i is object 3+i with a MediaBox height of 100+10i, so three pages are 100, 110
			// and 120 points high.
			objs[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 " + (100 + 10 * i) + "] /Contents " + (3 + pages) + " 0 R >>";
		}
		objs[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
		// The stated Length of 23 is the character count of the single content line between stream
		// and endstream.
		objs[2 + pages] = "<< /Length 23 >>\nstream\n0 0 1 rg 9 9 50 50 re f\nendstream";
		StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
		for (int i = 0; i < objs.length; i++) {
			// The offset is taken before the object is appended, so each entry points at its
			// object's start; characters equal bytes because the text is ASCII encoded as
			// ISO-8859-1.
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = b.length();
		// The table has objs.length + 1 entries because it begins with the free entry for object
		// 0; startxref then points at this "xref" keyword through start.
		b.append("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n").append(xref);
		b.append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An image file of 30x20 pixels per colour: a GIF with several frames, or any format with one. */
	static File image(String name, String format, Color... frames) throws Exception {
		File f = new File(dir, name);
		ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
			w.setOutput(out);
			// Several colours are written as a frame sequence; a single colour uses a plain write.
			if (frames.length > 1) w.prepareWriteSequence(null);
			for (Color c : frames) {
				BufferedImage im = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
				Graphics g = im.getGraphics();
				g.setColor(c);
				g.fillRect(0, 0, 30, 20);
				if (frames.length > 1) w.writeToSequence(new IIOImage(im, null, null), null);
				else w.write(im);
			}
			if (frames.length > 1) w.endWriteSequence();
		}
		return f;
	}

	@BeforeClass
	public static void files() throws Exception {
		NetfittiSettings.showMessageDialogs = false;
		dir = Files.createTempDirectory("media").toFile();
		Files.write(new File(dir, "doc.pdf").toPath(), pdf(3));
		image("red.png", "png", Color.RED);
		image("web.png", "png", Color.YELLOW);
		image("green.tif", "tiff", Color.GREEN);
		// A three-frame GIF stored under a .mov name, used as the movie whose frames are red,
		// green and blue.
		image("anim.mov", "gif", Color.RED, Color.GREEN, Color.BLUE);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			try { hold.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			// A request for a missing file makes readAllBytes throw before any headers are sent,
			// so no 200 reply goes out.
			byte[] d = Files.readAllBytes(new File(dir, x.getRequestURI().getPath()).toPath());
			x.sendResponseHeaders(200, d.length);
			x.getResponseBody().write(d);
			x.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	@After
	public void close() throws Exception {
		net.close();
	}

	static String f(String name) {
		return new File(dir, name).getPath();
	}

	static NetfittiWindow draw(NetfittiGameSettingsDialog d) throws Exception {
		NetTest.click(d, "Draw");
		NetfittiWindow w = NetTest.w(d);
		NetTest.until("running", () -> w.theGame != null && w.theGame.getStatus() == 2);
		return w;
	}

	/** The Settings dialog's OK: the host's client sends the background to everyone. */
	static void background(NetfittiWindow w, int type, String location) throws Exception {
		NetfittiSettings s = new NetfittiSettings();
		s.showBackground = type;
		s.backgroundLocation = location;
		NetTest.edt(() -> w.setNetfittiSettings(s));
	}

	static BufferedImage bg(NetfittiWindow w) {
		return w.theFittiPanel.getLoadingBackgroundImage();
	}

	static void shows(NetfittiWindow w, String what, int x, int y, Color c) throws Exception {
		// The width check keeps getRGB in bounds while the image is still smaller than the probed
		// point.
		NetTest.until(what, () -> bg(w) != null && bg(w).getWidth() > x && bg(w).getRGB(x, y) == c.getRGB());
	}

	static void size(NetfittiWindow w, String what, int width, int height) throws Exception {
		NetTest.until(what, () -> bg(w) != null && bg(w).getWidth() == width && bg(w).getHeight() == height);
	}

	static void typed(NetfittiWindow w, char key) throws Exception {
		NetTest.edt(() -> w.theFittiPanel.typedKey(key));
	}

	static void pressed(NetfittiWindow w, int key) throws Exception {
		NetTest.edt(() -> w.theFittiPanel.pressedKey(key));
	}

	@Test
	public void backgroundsOfEveryKindShowAndAJoinerThatCannotLoadOneGetsItStreamed() throws Exception {
		NetfittiWindow h = draw(net.host("Ann"));
		// Probing (320,320) of a 30 by 20 file passes only once the shown image is at least 321
		// pixels wide.
		background(h, 1, f("red.png"));
		shows(h, "image", 320, 320, Color.RED);
		background(h, 2, f("red.png"));
		shows(h, "tiled image", 1, 1, Color.RED);
		background(h, 3, url + "doc.pdf");
		size(h, "pdf page 1", 200, 100);
		typed(h, '=');
		size(h, "pdf page 2", 200, 110);
		pressed(h, KeyEvent.VK_Z);
		// The expected zoom scales page 2 by 1.1: 200 × 1.1 = 220 and 110 × 1.1 = 121.
		size(h, "zoomed in", 220, 121);
		pressed(h, KeyEvent.VK_A);
		typed(h, '-');
		// After A and '-' the expected size is page 1 unzoomed again, 200 by 100.
		size(h, "page 1 again", 200, 100);
		background(h, 5, f("anim.mov"));
		shows(h, "movie frame 1", 5, 5, Color.RED);
		typed(h, '=');
		shows(h, "movie frame 2", 5, 5, Color.GREEN);
		File only = image("hostonly.tif", "tiff", Color.BLUE);
		background(h, 4, only.getPath());
		shows(h, "QuickTime image", 320, 320, Color.BLUE);
		// The joiner's own load of this path now fails, so its blue picture can only come from the
		// host.
		Files.write(only.toPath(), JUNK);
		NetfittiWindow j = draw(net.join("Bob"));
		shows(j, "streamed to the joiner", 320, 320, Color.BLUE);
	}

	static int rgb(Image i) {
		BufferedImage b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		// Drawing at (-5,-5) puts the source's pixel (5,5) on b's only pixel, so the result is the
		// colour at (5,5).
		b.getGraphics().drawImage(i, -5, -5, null);
		return b.getRGB(0, 0);
	}

	/** A new image shape, then the Image dialog's OK. */
	static Image shape(NetfittiWindow h, int type, int page, String location) throws Exception {
		EntityVector v = h.theGame.getShapes();
		int n = v.size();
		((NetfittiClient)NetTest.s(h).client).addShape(5, 0, 255, NetTest.s(h).thisPlayerIndex, 2);
		// The new shape appears in the list asynchronously, so the size is polled and the shape
		// taken at the old size n.
		NetTest.until("shape added", () -> v.size() > n);
		ImageShape s = (ImageShape)v.get(n);
		NetTest.edt(() -> h.setImageShapeSettings(s, type, page, 30, 20, location));
		// The image is read as soon as the dialog call returns, so the assertions rely on it being
		// set by then.
		return s.getImage();
	}

	@Test
	public void imageShapesFromEverySourceAndStreamedToAJoinerThatCannotReadOne() throws Exception {
		NetfittiWindow h = draw(net.host("Ann"));
		assertEquals(Color.RED.getRGB(), rgb(shape(h, 1, 0, f("red.png"))));
		assertEquals(Color.YELLOW.getRGB(), rgb(shape(h, 1, 0, url + "web.png")));
		// Page index 1 is the second page, 100 + 10 × 1 = 110 points high; index 2 of the movie
		// below is its third, blue frame.
		assertEquals(110, shape(h, 3, 1, f("doc.pdf")).getHeight(null));
		assertEquals(Color.GREEN.getRGB(), rgb(shape(h, 4, 0, f("green.tif"))));
		assertEquals(Color.BLUE.getRGB(), rgb(shape(h, 5, 2, f("anim.mov"))));
		File only = image("hostonly.tif", "tiff", Color.MAGENTA);
		assertEquals(Color.MAGENTA.getRGB(), rgb(shape(h, 4, 0, only.getPath())));
		Files.write(only.toPath(), JUNK);
		EntityVector v = draw(net.join("Bob")).theGame.getShapes();
		// Index 5 is the host-only file now holding junk, so magenta there proves it was streamed.
		NetTest.until("streamed", () -> v.size() == 6 && ((ImageShape)v.get(5)).getImage() != null
			&& rgb(((ImageShape)v.get(5)).getImage()) == Color.MAGENTA.getRGB());
	}

	@Test(timeout = 20000)
	public void aPdfByUrlReportsBytesThenItsPagesFrom0() throws Exception {
		hold = new CountDownLatch(1);
		Pdf pdf = new Pdf(new URL(url + "doc.pdf"), true);
		List<String> events = new Vector<>();
		// Each event is recorded as command, whether this Pdf is its source, and whether it is
		// still downloading, e.g. "DOWNLOADEDtruefalse".
		pdf.addActionListener(e -> events.add(e.getActionCommand() + (e.getSource() == pdf) + pdf.isDownloading()));
		hold.countDown();
		while (!events.contains("DOWNLOADEDtruefalse")) Thread.sleep(50);
		assertEquals("BYTESDOWNLOADEDtruetrue", events.get(0));
		assertEquals(1, pdf.getFractionDownloaded(), 0);
		assertEquals(3, pdf.getNumPages());
		// Page indices count from 0: page 0 is 100 points high and page 2 is 120.
		assertEquals(100, pdf.getPageSize(0).y, 0);
		assertEquals(120, pdf.getPageSize(2).y, 0);
	}

	@Test
	public void aFailedDownloadReportsNoFileAndLeavesNone() throws Exception {
		File target = File.createTempFile("media", null);
		File[] done = {target};
		DownloadDataThread t = new DownloadDataThread(new URL(url + "missing"), target, new DownloadListener() {
			public void downloadCompleted(File file) { done[0] = file; }
			public void downloadedBytes(int amt) {}
		});
		// The target already exists as an empty temp file, which counts as downloaded before the
		// run.
		assertTrue(t.alreadyDownloaded());
		t.run();
		assertNull(done[0]);
		assertFalse(t.alreadyDownloaded());
	}
}
