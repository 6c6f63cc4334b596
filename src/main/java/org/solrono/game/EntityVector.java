package org.solrono.game;

import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.solrono.doc.Scanner;

/**
 * A list of entities, written as one line of text ("count", then class name and fields of each)
 * or in binary form; both are rebuilt by class name.
 */
public class EntityVector extends Vector {
	/**
	 * One line: line breaks inside text become spaces, keeping the lengths written before it.
	 */
	public synchronized String toString() {
		// Synchronised, like write and drawBoundingBox, so a Vector method cannot change the list
		// in the middle of the loop.
		StringBuilder s = new StringBuilder().append(size());
		for (Object e : this) {
			s.append(' ').append(e.getClass().getName()).append(' ').append(e);
		}
		// Each break becomes exactly one space, so lengths written before it still match: "3 a\nb"
		// becomes "3 a b" and readString still takes 3 characters.
		return s.toString().replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Reads exactly the entities toString wrote; throws on anything else (a bad count, an unknown
	 * class, missing fields), so plain text is told apart from a list of shapes.
	 */
	public void fromString(Scanner s) {
		int n = s.readInt();
		// A negative count is refused, so text such as "-3 apples" is not read as an empty list.
		if (n < 0) {
			throw new NumberFormatException("count " + n);
		}
		for (int i = 0; i < n; i++) {
			// An unknown class name throws; entities added before the failure stay in the list.
			Entity e = create(s.readNextToken());
			e.fromString(s);
			add(e);
		}
	}

	public synchronized void write(DataOutputStream ds) throws IOException {
		ds.writeInt(size());
		for (Object e : this) {
			ds.writeUTF(e.getClass().getName());
			((Entity) e).write(ds);
		}
	}

	public void read(DataInputStream ds) throws IOException {
		// A count of 0 or below reads nothing more.
		for (int n = ds.readInt(); n > 0; n--) {
			Entity e;
			try {
				e = create(ds.readUTF());
			}
			catch (RuntimeException x) {
				// A bad class name, or a class that is not an Entity, is reported as a stream
				// error like any other bad format.
				throw new IOException(x);
			}
			e.read(ds);
			add(e);
		}
	}

	/**
	 * A new entity of the named class, which must be a public Entity with a public no-argument
	 * constructor.
	 */
	protected static Entity create(String name) {
		try {
			// Loaded without initialising, so a named class that is not an Entity fails before its
			// static code runs.
			return Class.forName(name, false, EntityVector.class.getClassLoader())
				.asSubclass(Entity.class).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("not an entity: " + name, e);
		}
	}

	/**
	 * The x to align to: 2 the leftmost left edge, 6 the rightmost right edge, otherwise (-1) the
	 * middle between them.
	 */
	public int getAlignXCoordinate(int align) {
		return getAlignCoordinate(align, 2, 6, true);
	}

	/**
	 * The y to align to: 0 the top, 4 the bottom, otherwise (-2) the middle.
	 */
	public int getAlignYCoordinate(int align) {
		return getAlignCoordinate(align, 0, 4, false);
	}

	protected int getAlignCoordinate(int align, int low, int high, boolean x) {
		// An empty list gives Integer.MAX_VALUE for the low edge, Integer.MIN_VALUE for the high
		// edge and 0 for the middle.
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Object o : this) {
			Entity e = (Entity) o;
			int a = (int) (x ? e.getLocX() : e.getLocY());
			min = Math.min(min, a);
			max = Math.max(max, a + (x ? e.getWidth() : e.getHeight()));
		}
		// Entities at x 10 (width 20) and x 50 (width 10): left 10, right 60, middle 35.
		return align == low ? min : align == high ? max : (min + max) / 2;
	}

	public synchronized void drawBoundingBox(Graphics g, int dx, int dy) {
		for (Object e : this) {
			((Entity) e).drawBoundingBox(g, dx, dy);
		}
	}

	/**
	 * Drops dead entities.
	 */
	public void trim() {
		removeIf(e -> !((Entity) e).isAlive());
	}
}
