package org.solrono.game;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.util.Arrays;

/**
 * The base of a game: its status, message, bounds and resources, plus the drawing helpers the
 * panels share. Status 2 is running; the subclass gives the others their meaning.
 */
public class Game {
	protected int status = 0;
	protected int maxX, maxY;
	protected Image[] imgs;
	protected Sound[] snds;
	protected String message = "";
	protected int prevX, prevY;

	/**
	 * Static, so alpha and background are shared by every game in the JVM; 128 is half
	 * transparent.
	 */
	private static int globalAlpha = 128;
	private static Color bgColor = null;

	// Share of the text box that lies left of (H) and above (V) the anchor, by align code: the
	// anchor goes clockwise round the box from top centre (0) to top left (7).
	private static final double[] H = {.5, 1, 1, 1, .5, 0, 0, 0}, V = {0, 0, .5, 1, 1, 1, .5, 0};

	public Game() {
	}

	public Game(int maxX, int maxY, Image[] imgs, Sound[] snds) {
		// fields set directly: subclasses' overrides would run before their own fields exist
		this.maxX = maxX;
		this.maxY = maxY;
		this.imgs = imgs;
		this.snds = snds;
	}

	/**
	 * Draws s centred on (x, y) in Serif bold 36.
	 */
	public static Rectangle2D drawMessage(Graphics g, String s, int x, int y) {
		return drawMessage(g, s, new Font("Serif", Font.BOLD, 36), x, y);
	}

	public static Rectangle2D drawMessage(Graphics g, String s, Font f, int x, int y) {
		return drawMessage(g, s, f, x, y, -1);
	}

	/**
	 * Draws s in g's colour with (x, y) at the point of the text box named by align (-1 = centre)
	 * and returns the box; a background colour, when set, is laid behind it at the global alpha.
	 */
	public static Rectangle2D drawMessage(Graphics g, String s, Font f, int x, int y, int align) {
		// null is drawn as empty text, with a box of width 0.
		if (s == null) {
			s = "";
		}
		FontMetrics fm = g.getFontMetrics(f);
		// The height leaves out leading, so boxes stacked one below the other touch.
		int w = fm.stringWidth(s), h = fm.getAscent() + fm.getDescent();
		// An align outside -1..7 other than a negative value throws. Text 100 x 30 at (200, 50)
		// with align 2 gives the box (100, 35).
		Rectangle r = new Rectangle(x - (int) (w * (align < 0 ? .5 : H[align])),
			y - (int) (h * (align < 0 ? .5 : V[align])), w, h);
		Color c = g.getColor();
		if (bgColor != null) {
			g.setColor(bgColor);
			drawTransparentRect(g, r.x, r.y, w, h);
			g.setColor(c);
		}
		Font old = g.getFont();
		g.setFont(f);
		// drawString takes the baseline: the top of the box plus the ascent.
		g.drawString(s, r.x, r.y + fm.getAscent());
		g.setFont(old);
		return r;
	}

	/**
	 * Returns the longest start of s that fits in width pixels.
	 */
	public static String trim(String s, Graphics g, Font f, int width) {
		FontMetrics fm = g.getFontMetrics(f);
		// Cuts one character at a time; the result is "" when not even one fits.
		while (s.length() > 0 && fm.stringWidth(s) > width) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public static void drawTransparentRect(Graphics g, int x, int y, int w, int h) {
		drawTransparentRect(g, globalAlpha, x, y, w, h);
	}

	/**
	 * Fills the rectangle in g's colour at the given alpha, kept within 0..255.
	 */
	public static void drawTransparentRect(Graphics g, int alpha, int x, int y, int w, int h) {
		Color c = g.getColor();
		// The alpha is clamped: 300 draws opaque, -5 draws nothing. The caller's colour is
		// restored after.
		g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha))));
		g.fillRect(x, y, w, h);
		g.setColor(c);
	}

	public static int getAlpha() {
		return globalAlpha;
	}

	public static void setAlpha(int alpha) {
		// Not clamped here; drawTransparentRect clamps when it draws.
		globalAlpha = alpha;
	}

	/**
	 * The colour drawn behind messages; null draws none.
	 */
	public static Color getBackgroundColor() {
		return bgColor;
	}

	public static void setBackgroundColor(Color c) {
		bgColor = c;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Starts running (status 2) unless the game is disabled (-1).
	 */
	public void run() {
		// Any status other than -1 becomes running, including completed (3) and paused (5).
		if (status != -1) {
			status = 2;
		}
	}

	public boolean step() {
		return true;
	}

	public boolean pause() {
		status = 5;
		return true;
	}

	public boolean resume() {
		// Sets running from any status, disabled (-1) included.
		status = 2;
		return true;
	}

	public void complete() {
		status = 3;
	}

	public boolean keyPressed(int keyCode) {
		return false;
	}

	public boolean keyReleased(int keyCode) {
		return false;
	}

	/**
	 * A click at canvas (x, y); button is the click count, so 2 is a double click.
	 */
	public boolean click(int x, int y, int button) {
		return false;
	}

	/** Mouse press. */
	public boolean select(int x, int y) {
		return false;
	}

	public boolean drag(int x, int y) {
		return false;
	}

	/** Mouse release. */
	public boolean deSelect(int x, int y) {
		return false;
	}

	public boolean acceptsInput() {
		// Only a disabled game (-1) refuses input.
		return status != -1;
	}

	/**
	 * Draws the game moved by (dx, dy).
	 */
	public void draw(Graphics g, ImageObserver io, int dx, int dy) {
	}

	public void draw(Graphics g, ImageObserver io) {
		draw(g, io, 0, 0);
	}

	public void setBounds(int w, int h) {
		maxX = w;
		maxY = h;
	}

	protected void setResources(Image[] imgs, Sound[] snds) {
		this.imgs = imgs;
		this.snds = snds;
	}

	/**
	 * The images from..to (inclusive) for an entity, or null when there are none.
	 */
	protected Image[] createEntityImgs(int from, int to) {
		// With 4 images, (1, 2) gives imgs[1] and imgs[2]; (3, 4) gives null, never a shorter
		// array.
		return imgs == null || to >= imgs.length ? null : Arrays.copyOfRange(imgs, from, to + 1);
	}

	protected Sound[] createEntitySounds(int from, int to) {
		return snds == null || to >= snds.length ? null : Arrays.copyOfRange(snds, from, to + 1);
	}
}
