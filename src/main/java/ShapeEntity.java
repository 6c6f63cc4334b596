import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solrono.doc.Scanner;
import org.solrono.game.Entity;

/**
 * A shape drawn by a participant: brush size, colour and alpha, plus its selection state. The
 * shape classes are public with public no-argument constructors, as shapes are rebuilt by name.
 */
public class ShapeEntity extends Entity {
	protected double size = 1;
	protected Color color = Color.black;
	protected int alpha = 255;
	protected boolean activated = false,	// being edited: text typed, stroke extended, box resized
		selected = false;

	public ShapeEntity() {
	}

	public ShapeEntity(double size, int rgb, int alpha) {
		this.size = size;
		this.color = new Color(rgb);
		this.alpha = alpha;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public double getSize() {
		return size;
	}

	public void setColor(Color c) {
		this.color = c;
	}

	/**
	 * The alpha bits of rgb are ignored; alpha is kept apart.
	 */
	public void setColor(int rgb) {
		this.color = new Color(rgb);
	}

	public Color getColor() {
		return color;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * A plain shape keeps no points; adding a point does nothing.
	 */
	public void addPoint(int x, int y) {
	}

	/**
	 * Always false, as there is never a point to remove.
	 */
	public boolean removePoint(int index) {
		return false;
	}

	/**
	 * A copy of g painting in the colour at the alpha, with a round stroke of the brush size.
	 */
	protected Graphics2D brush(Graphics g) {
		// Works on a copy so the colour and stroke do not stay on the caller's graphics. Callers
		// dispose it after drawing.
		Graphics2D g2 = (Graphics2D) g.create();
		// The opaque colour is combined with the separately kept alpha.
		g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
		// Sizes below 1 still draw a stroke 1 pixel wide.
		g2.setStroke(new BasicStroke((float) Math.max(1, size), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		return g2;
	}

	public void draw(Graphics g, ImageObserver io, int dx, int dy) {
		Graphics2D g2 = brush(g);
		Rectangle r = getBoundingBox();
		r.translate(dx, dy);
		drawShape(g2, r, io);
		g2.dispose();
	}

	/**
	 * Draws the shape in r, its bounding box already moved to where it is drawn.
	 */
	protected void drawShape(Graphics2D g2, Rectangle r, ImageObserver io) {
	}

	/**
	 * The Entity fields, then "size rgb alpha".
	 */
	public String toString() {
		// Only the 24 RGB bits are written, because alpha travels as its own field. For example,
		// colour 0xFF102030 is written as 1056816.
		return super.toString() + " " + size + " " + (color.getRGB() & 0xFFFFFF) + " " + alpha;
	}

	public void fromString(Scanner s) {
		super.fromString(s);
		// Parsed as a double, since toString writes the size in Double's form, such as "2.0".
		size = Double.parseDouble(s.readNextToken());
		// new Color(int) ignores any top byte, so the colour read back is opaque.
		color = new Color(s.readInt());
		alpha = s.readInt();
	}

	public void write(DataOutputStream ds) throws IOException {
		super.write(ds);
		ds.writeDouble(size);
		// The binary form writes the full ARGB value, but read drops the alpha byte again.
		ds.writeInt(color.getRGB());
		ds.writeInt(alpha);
	}

	public void read(DataInputStream ds) throws IOException {
		super.read(ds);
		size = ds.readDouble();
		color = new Color(ds.readInt());
		alpha = ds.readInt();
	}
}
