package org.solrono.game;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.solrono.doc.Scanner;

/**
 * Something placed on a game's canvas. Width and height may be negative while a shape is being
 * dragged out from its anchor (locX, locY); the bounding box is always normalised. Subclasses that
 * are saved or sent need a public no-argument constructor, as they are rebuilt by class name.
 */
public class Entity {
	protected double locX, locY;
	protected int width, height;
	protected boolean alive = true, visible = true, enabled = true;
	protected Image[] imgs;

	public Entity() {
	}

	/**
	 * A sprite drawn from imgs[0], which gives it its size; its location is its centre.
	 */
	public Entity(int maxX, int maxY, Image[] imgs, Sound[] snds) {
		// The location stays (0, 0) until place is called.
		setResources(imgs, snds);
	}

	public void setResources(Image[] imgs, Sound[] snds) {
		this.imgs = imgs;
		// Without a usable first image the size stays as it was, 0 on a new entity.
		if (imgs != null && imgs.length > 0 && imgs[0] != null) {
			// ImageIcon waits for the image, so a filtered image has its size too
			ImageIcon icon = new ImageIcon(imgs[0]);
			width = icon.getIconWidth();
			height = icon.getIconHeight();
		}
	}

	public double getLocX() {
		return locX;
	}

	public double getLocY() {
		return locY;
	}

	public void place(double x, double y) {
		locX = x;
		locY = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setHeight(int h) {
		height = h;
	}

	/**
	 * The box from the anchor by width and height, turned round where they are negative.
	 */
	public Rectangle getBoundingBox() {
		// Anchor (100, 50), width -30, height 20 gives the box (70, 50) of 30 x 20.
		return new Rectangle((int) Math.min(locX, locX + width), (int) Math.min(locY, locY + height),
			Math.abs(width), Math.abs(height));
	}

	public boolean clickedInside(int x, int y) {
		// Dead entities take no clicks; collide does not look at alive.
		return alive && getBoundingBox().contains(x, y);
	}

	public boolean collide(Entity e) {
		// Boxes that only touch at an edge do not intersect, nor does a box of zero width or
		// height.
		return getBoundingBox().intersects(e.getBoundingBox());
	}

	public void kill() {
		alive = false;
	}

	public boolean isAlive() {
		return alive;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * A sprite is drawn at full strength when enabled (highlighted), dimmed otherwise.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public boolean getSelectable() {
		return true;
	}

	/**
	 * Draws imgs[0] centred on the location moved by (dx, dy).
	 */
	public void draw(Graphics g, ImageObserver io, int dx, int dy) {
		if (!visible || imgs == null || imgs.length == 0 || imgs[0] == null) {
			return;
		}
		// Drawing on a copy keeps the half-transparent composite out of the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		if (!enabled) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
		}
		// Location (100, 80) with a 40 x 20 image puts its top left corner at (80, 70).
		g2.drawImage(imgs[0], (int) locX + dx - width / 2, (int) locY + dy - height / 2, io);
		g2.dispose();
	}

	public void draw(Graphics g, ImageObserver io) {
		draw(g, io, 0, 0);
	}

	public void drawHint(Graphics g, int dx, int dy) {
		drawBoundingBox(g, dx, dy);
	}

	/**
	 * A dashed grey frame just outside the bounding box.
	 */
	public void drawBoundingBox(Graphics g, int dx, int dy) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.gray);
		// A 1 px line, 3 px on, 3 px off.
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {3, 3}, 0));
		Rectangle r = getBoundingBox();
		// A 10 x 10 box at (5, 5) covers pixels 5..14; the frame runs from 4 to 15, one pixel
		// outside on every side.
		g2.drawRect(r.x + dx - 1, r.y + dy - 1, r.width + 1, r.height + 1);
		g2.dispose();
	}

	/**
	 * "locX locY width height"; subclasses append their own fields.
	 */
	public String toString() {
		// The location is cut to whole pixels here, while write keeps the full double.
		return (int) locX + " " + (int) locY + " " + width + " " + height;
	}

	public void fromString(Scanner s) {
		// Read in the order toString writes; subclasses read their fields after these.
		locX = s.readInt();
		locY = s.readInt();
		width = s.readInt();
		height = s.readInt();
	}

	public void write(DataOutputStream ds) throws IOException {
		// Field order is the format; read must mirror it and subclasses add their fields after
		// these.
		ds.writeDouble(locX);
		ds.writeDouble(locY);
		ds.writeInt(width);
		ds.writeInt(height);
	}

	public void read(DataInputStream ds) throws IOException {
		locX = ds.readDouble();
		locY = ds.readDouble();
		width = ds.readInt();
		height = ds.readInt();
	}
}
