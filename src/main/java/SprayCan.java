import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.solrono.doc.Scanner;

/**
 * A freehand stroke through points in canvas coordinates, drawn in the brush size. Its box is the
 * painted area of the points; placing it moves every point.
 */
public class SprayCan extends ShapeEntity {
	protected ArrayList<Point> points = new ArrayList<Point>();

	public SprayCan() {
	}

	public SprayCan(int size, int color, int alpha) {
		super(size, color, alpha);
	}

	public int getNumPoints() {
		return points.size();
	}

	/**
	 * The point at i, or null when there is none.
	 */
	public Point getPoint(int i) {
		return i < 0 || i >= points.size() ? null : points.get(i);
	}

	public void addPoint(int x, int y) {
		points.add(new Point(x, y));
		bound();
	}

	public boolean removePoint(int i) {
		if (getPoint(i) == null) {
			return false;
		}
		points.remove(i);
		bound();
		return true;
	}

	public void place(double x, double y) {
		for (Point p : points) {
			// Each point moves by the change from the current location. The casts truncate, so
			// fractional moves are lost.
			p.translate((int) (x - locX), (int) (y - locY));
		}
		// The points move first, while locX and locY still hold the old location.
		super.place(x, y);
		// The box is rebuilt from the moved points, so the location ends at the box corner, not at
		// x, y.
		bound();
	}

	public void setSize(double size) {
		super.setSize(size);
		bound();
	}

	/**
	 * Sets the box round the points, grown by the brush radius; no points leave it 0x0.
	 */
	protected void bound() {
		if (points.isEmpty()) {
			width = height = 0;
			return;
		}
		// Starts as a 0x0 box at the first point; add then widens it to take in each point.
		Rectangle r = new Rectangle(points.get(0));
		for (Point p : points) {
			r.add(p);
		}
		// The cast applies to size before halving. Size 5 gives a margin of 3, and size 1 gives 1.
		int b = (int) size / 2 + 1;
		r.grow(b, b);
		locX = r.x;
		locY = r.y;
		width = r.width;
		height = r.height;
	}

	/**
	 * Near the stroke itself, not just inside its box.
	 */
	public boolean clickedInside(int x, int y) {
		for (int i = 0; i < points.size(); i++) {
			// b is the previous point. For i = 0 it is the point itself, so a single point is
			// tested as a dot.
			Point a = points.get(i), b = points.get(Math.max(0, i - 1));
			// Allows half the brush plus 2 pixels. A dead stroke never counts as clicked.
			if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, x, y) <= size / 2 + 2) {
				return alive;
			}
		}
		return false;
	}

	/**
	 * One path, so crossings of the stroke do not darken where the alpha is low.
	 */
	public void draw(Graphics g, ImageObserver io, int dx, int dy) {
		if (points.isEmpty()) {
			return;
		}
		Path2D.Double path = new Path2D.Double();
		// The loop draws to point 0 again, a zero-length first segment.
		path.moveTo(points.get(0).x + dx, points.get(0).y + dy);
		for (Point p : points) {
			path.lineTo(p.x + dx, p.y + dy);
		}
		Graphics2D g2 = brush(g);
		g2.draw(path);
		g2.dispose();
	}

	/**
	 * The ShapeEntity fields, then "n x1 y1 ... xn yn".
	 */
	public String toString() {
		StringBuilder s = new StringBuilder(super.toString()).append(' ').append(points.size());
		for (Point p : points) {
			s.append(' ').append(p.x).append(' ').append(p.y);
		}
		return s.toString();
	}

	public void fromString(Scanner s) {
		super.fromString(s);
		// Points are appended to any already held. A count of 0 or less reads none.
		for (int n = s.readInt(); n > 0; n--) {
			points.add(new Point(s.readInt(), s.readInt()));
		}
		// The box is recomputed from the points read, replacing what super.fromString set.
		bound();
	}

	public void write(DataOutputStream ds) throws IOException {
		super.write(ds);
		ds.writeInt(points.size());
		for (Point p : points) {
			ds.writeInt(p.x);
			ds.writeInt(p.y);
		}
	}

	public void read(DataInputStream ds) throws IOException {
		super.read(ds);
		// As in fromString, points are appended and the box is rebuilt afterwards.
		for (int n = ds.readInt(); n > 0; n--) {
			points.add(new Point(ds.readInt(), ds.readInt()));
		}
		bound();
	}
}
