package org.solrono.game;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * A panel showing the visible rectangle of a game canvas drawn in an offscreen buffer. It scrolls
 * by the velocity (vx, vy) and hands the mouse and keys to the game in canvas coordinates: press
 * selects, drag drags, release deselects, a click carries its click count (2 = double click).
 */
public class ScrollingPanel extends JPanel {
	protected Game itsGame;
	protected int width, height;		// canvas size
	protected Rectangle visible;		// the part of the canvas shown
	protected Dimension offset = new Dimension();	// where it is shown on the panel
	protected Graphics offscreen;
	protected Image offscreenImg;
	protected RenderingHints renderHints = new RenderingHints(null);
	protected double vx, vy, vmag = 8;
	protected boolean scrolling, autoScroll,
		adjustGameBounds = true, propagateInputEvents = true;
	protected int prevX, prevY;
	protected Color backgroundColor = Color.white;
	// the game handled the last key press, so its typed key does not reach typedKey
	protected boolean keyHandledByGame;

	public ScrollingPanel(int visibleWidth, int visibleHeight, int width, int height) {
		this(visibleWidth, visibleHeight, width, height, null);
	}

	public ScrollingPanel(int visibleWidth, int visibleHeight, int width, int height, Game game) {
		visible = new Rectangle(0, 0, visibleWidth, visibleHeight);
		this.width = width;
		this.height = height;
		itsGame = game;
		setPreferredSize(new Dimension(visibleWidth, visibleHeight));
		// Focusable so the key listener can get events; the panel still has to hold the focus.
		setFocusable(true);
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Offset is removed so the hooks get coordinates relative to the view; the game
				// adds visible.x and visible.y later.
				pressedMouse(e.getX() - offset.width, e.getY() - offset.height);
			}
			public void mouseReleased(MouseEvent e) {
				releasedMouse(e.getX() - offset.width, e.getY() - offset.height);
			}
			public void mouseClicked(MouseEvent e) {
				clickedMouse(e.getX() - offset.width, e.getY() - offset.height, e.getClickCount());
			}
			public void mouseDragged(MouseEvent e) {
				draggedMouse(e.getX() - offset.width, e.getY() - offset.height);
			}
			public void mouseMoved(MouseEvent e) {
				movedMouse(e.getX() - offset.width, e.getY() - offset.height);
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Reset on every press, so a flag left by a press with no typed key cannot swallow
				// a later typed key.
				keyHandledByGame = false;
				// With no game, keys are dropped here, as pressedKey and releasedKey call the game
				// without checking for null.
				if (itsGame != null) pressedKey(e.getKeyCode());
			}
			public void keyReleased(KeyEvent e) {
				if (itsGame != null) releasedKey(e.getKeyCode());
			}
			public void keyTyped(KeyEvent e) {
				if (itsGame != null && !keyHandledByGame) typedKey(e.getKeyChar());
				keyHandledByGame = false;
			}
		});
	}

	public void setGame(Game game) {
		itsGame = game;
	}

	public void setAntiAliasing(boolean on) {
		renderHints.put(RenderingHints.KEY_ANTIALIASING,
			on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
			on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	}

	public void setRenderQuality(boolean on) {
		renderHints.put(RenderingHints.KEY_RENDERING,
			on ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
	}

	public Dimension getOffset() {
		return offset;
	}

	public Rectangle getVisible() {
		return visible;
	}

	/**
	 * The view is the panel's size, at most the canvas, centred on the panel; a layout after a
	 * canvas resize repaints even when the panel keeps its size.
	 */
	public void setBounds(int x, int y, int w, int h) {
		// Layout managers place the panel through this method.
		super.setBounds(x, y, w, h);
		visible.width = Math.min(w, width);
		visible.height = Math.min(h, height);
		// A 500 px wide panel on a 400 px canvas gives a 400 px view at offset 50.
		offset = new Dimension((w - visible.width) / 2, (h - visible.height) / 2);
		repaint();
	}

	/**
	 * Scrolls one step, draws background and game into the offscreen buffer and copies the visible
	 * part to the panel, then the text drawn over it.
	 */
	public synchronized void paintComponent(Graphics g) {
		super.paintComponent(g);
		((Graphics2D) g).setRenderingHints(renderHints);
		// The view moves one velocity step per repaint, so scroll speed follows the repaint rate.
		move(1.0);
		if (offscreen == null) {
			// createImage gives null until the panel is displayable, so the buffer is tried again
			// on the next paint.
			createOffscreen();
		}
		if (offscreen != null) {
			((Graphics2D) offscreen).setRenderingHints(renderHints);
			// Only the visible part is cleared; the rest of the buffer is never copied to the
			// panel.
			drawBackground(offscreen);
			if (itsGame != null) {
				itsGame.draw(offscreen, this);
			}
			// Copies the visible rectangle of the buffer one to one onto the panel at the offset.
			g.drawImage(offscreenImg, offset.width, offset.height, offset.width + visible.width,
				offset.height + visible.height, visible.x, visible.y, visible.x + visible.width,
				visible.y + visible.height, this);
		}
		drawTextInfo(g);
	}

	public void createOffscreen() {
		offscreenImg = createImage(width, height);
		if (offscreenImg != null) {
			offscreen = offscreenImg.getGraphics();
		}
	}

	/**
	 * Clears the visible part of the canvas.
	 */
	public void drawBackground(Graphics g) {
		Color c = g.getColor();
		g.setColor(backgroundColor);
		g.fillRect(visible.x, visible.y, visible.width, visible.height);
		g.setColor(c);
	}

	/**
	 * Drawn on the panel over the canvas.
	 */
	public void drawTextInfo(Graphics g) {
	}

	public void move(double t) {
		// The cast drops fractions toward zero: vx 2.7 moves 2, -2.7 moves -2, and 0.5 never
		// moves.
		visible.x += (int) (vx * t);
		visible.y += (int) (vy * t);
		fixToBounds();
	}

	/**
	 * Keeps the view inside the canvas; true when it had to be moved.
	 */
	public boolean fixToBounds() {
		Rectangle v = new Rectangle(visible);
		// On a 1000 px canvas with a 400 px view, x is held within 0..600; setBounds keeps the
		// view no larger than the canvas.
		visible.x = Math.max(0, Math.min(visible.x, width - visible.width));
		visible.y = Math.max(0, Math.min(visible.y, height - visible.height));
		return !v.equals(visible);
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
		if (!scrolling) {
			// Zero velocity stops the per-paint movement.
			vx = vy = 0;
		}
	}

	/*
	 * Mouse hooks get (x, y) relative to the view; the game gets canvas coordinates. While the game
	 * takes no input the events are still used up.
	 */
	public boolean pressedMouse(int x, int y) {
		if (itsGame == null || !propagateInputEvents) {
			return false;
		}
		// A game that takes no input still uses up the event (true), but is not given it.
		return !itsGame.acceptsInput() || itsGame.select(x + visible.x, y + visible.y);
	}

	public boolean draggedMouse(int x, int y) {
		if (itsGame == null || !propagateInputEvents) {
			return false;
		}
		return !itsGame.acceptsInput() || itsGame.drag(x + visible.x, y + visible.y);
	}

	/**
	 * Ends scrolling by a drag arrow, or else releases the mouse in the game.
	 */
	public boolean releasedMouse(int x, int y) {
		// A release that ends a scroll is not passed to the game as a deselect.
		if (scrolling) {
			setScrolling(false);
			return true;
		}
		if (itsGame == null || !propagateInputEvents) {
			return false;
		}
		return !itsGame.acceptsInput() || itsGame.deSelect(x + visible.x, y + visible.y);
	}

	public boolean clickedMouse(int x, int y, int numClicks) {
		if (itsGame == null || !propagateInputEvents) {
			return false;
		}
		return !itsGame.acceptsInput() || itsGame.click(x + visible.x, y + visible.y, numClicks);
	}

	public boolean movedMouse(int x, int y) {
		return false;
	}

	public boolean pressedKey(int key) {
		// Keeps the result, so a key the game handled does not also reach typedKey.
		return keyHandledByGame = propagateInputEvents && itsGame.keyPressed(key);
	}

	public boolean releasedKey(int key) {
		return propagateInputEvents && itsGame.keyReleased(key);
	}

	/**
	 * Typed keys are left to the subclass.
	 */
	public boolean typedKey(int key) {
		return false;
	}
}
