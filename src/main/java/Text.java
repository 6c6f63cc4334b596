/*
 * Holds an editable string as a drawable shape: each edit sets a flag, and the next draw or cursor
 * draw re-measures width and height with the current font. Both draws restore the graphics color
 * they change. The string is saved after the parent's fields, as text or as binary length plus
 * chars.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solrono.doc.Scanner;
import org.solrono.game.Game;

public class Text extends ShapeEntity {
	protected String textString = "";

	/**
	 * Set by every size or text change; cleared only by refreshDimensions.
	 */
	protected boolean refreshDimensions = false;	//refresh the width and height?

	public int cursorLocation = 0;

	public Text() {
		this.setSize(12);
		this.setColor(Color.black);
		this.alpha = 255;
	}

	public Text(int size, Color c, int a) {
		this.setSize(size);
		this.setColor(c);
		this.alpha = a;
	}

	public Text(int size, int c, int a) {
		this.setSize(size);
		this.setColor(c);
		this.alpha = a;
	}

	public Text(int size, Color c, int a, String s) {
		this(size, c, a);
		this.textString = s;
	}

	public Text(int size, int c, int a, String s) {
		this(size, c, a);
		this.textString = s;
	}

	public void setSize(double s) {
		super.setSize(s);
		this.refreshDimensions = true;
	}

	public String getText() {
		return this.textString;
	}

	public void setText(String s) {
		this.textString = s;
		this.refreshDimensions = true;
	}

	// a keyChar of -1 removes the last character
	public void addPoint(int keyChar, int pt) {
		if(keyChar == -1) {
			this.removeLastCharacter();
		} else {
			this.addCharacter((char)keyChar, pt);
		}
	}

	/**
	 * Removes the last character whatever pt is, and always reports success.
	 */
	public boolean removePoint(int pt) {
		this.removeLastCharacter();
		return true;
	}

	public void addCharacter(char c, int pt) {
		// Inserts before index pt when pt lies inside the string; -1 or an index at or past the
		// end appends. For example, 'x' at pt 1 in "abc" gives "axbc", and at pt 3 gives "abcx".
		if(pt < this.textString.length() && pt != -1) {
			this.textString = this.textString.substring(0, pt) + c + this.textString.substring(pt);
		} else {
			this.textString = this.textString + c;
		}

		this.refreshDimensions = true;
	}

	public void removeLastCharacter() {
		// A single character or an empty string both end up empty, so removing from empty text
		// does nothing.
		if(this.textString.length() > 1) {
			this.textString = this.textString.substring(0, this.textString.length() - 1);
		} else {
			this.textString = "";
		}

		this.refreshDimensions = true;
	}

	public void draw(Graphics g, ImageObserver imgObs, int x, int y) {
		Font f = new Font("Serif", Font.BOLD, (int)this.size);

		// Width and height start unset or go stale after edits, so they are measured before
		// drawing.
		if(this.width <= 0 || this.height <= 0 || this.refreshDimensions) {
			this.refreshDimensions(g, f);
		}

		Color storedColor = g.getColor();

		// Keeps the shape color's RGB but applies this shape's own alpha.
		g.setColor(new Color(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), this.alpha));
		Game.drawMessage(g, this.textString, f, (int)this.locX + x, (int)this.locY + y, 7);		

		g.setColor(storedColor);
	}

	public void drawHint(Graphics g, int x, int y) {
		if(this.activated) {
			this.drawCursor(g, x, y);
		} else {
			this.drawBoundingBox(g, x, y);
		}
	}

	public void drawCursor(Graphics g, int x, int y) {
		Font f = new Font("Serif", Font.BOLD, (int)this.size);

		Color storedColor = g.getColor();

		g.setColor(this.color);

		if(this.width <= 0 || this.height <= 0 || this.refreshDimensions) {
			this.refreshDimensions(g, f);
		}

		int cursorPos = 0;

		// The offset is the rendered width of the text from cursorLocation to the end; for "hello"
		// with cursorLocation 3 it measures "lo". Outside 0 to length minus one, the line sits at
		// the left edge.
		if(this.cursorLocation >= 0 && this.cursorLocation < this.textString.length()) {
			Graphics2D g2 = (Graphics2D)g;

			Rectangle2D bounds = f.getStringBounds(this.textString.substring(this.cursorLocation), g2.getFontRenderContext());

			cursorPos = (int)bounds.getWidth();
		}

		// A vertical line as tall as the font size, starting at locY plus y.
		g.drawLine((int)this.locX + x + cursorPos, (int)this.locY + y, (int)this.locX + x + cursorPos, (int)(this.locY + y + this.size));

		g.setColor(storedColor);
	}

	public void refreshDimensions(Graphics g, Font f) {
		Graphics2D g2 = (Graphics2D)g;

		Rectangle2D bounds = f.getStringBounds(this.textString, g2.getFontRenderContext());

		this.width = (int)bounds.getWidth();
		this.height = (int)bounds.getHeight();

		this.refreshDimensions = false;
	}
	public String toString() {
		return super.toString() + " " + this.textString.length() + " " + this.textString;
	}

	public void fromString(Scanner s) {
		super.fromString(s);

		this.textString = s.readString();
	}

	/**
	 * Writes the length as a four-byte int, then each char as two bytes; "hi" takes eight bytes.
	 */
	public static void writeString(DataOutputStream ds, String s) throws IOException {
		ds.writeInt(s.length());
		ds.writeChars(s);
	}

	public static String readString(DataInputStream ds) throws IOException {
		int length = ds.readInt();
		StringBuilder s = new StringBuilder();

		// Reads exactly the count written by writeString; a length of zero gives an empty string.
		for(int i = 0; i < length; ++i) {
			s.append(ds.readChar());
		}

		return s.toString();
	}

	public void write(DataOutputStream ds) throws IOException {
		super.write(ds);

		// Parent fields come first, so read must consume them in the same order.
		Text.writeString(ds, this.textString);
	}

	public void read(DataInputStream ds) throws IOException {
		super.read(ds);

		this.textString = Text.readString(ds);
	}
}
