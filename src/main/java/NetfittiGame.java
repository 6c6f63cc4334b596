/*
 * Keeps a shared drawing board of shape entities and turns local keyboard and mouse input into
 * index-based requests sent through the NetfittiClient. A second group of methods (addShape,
 * placeShape, moveShape, setShapeColor and the like) changes the local lists directly by shape
 * index. Three lists hold the state. shapes is the ordered set of drawn shapes. entities holds
 * those same shapes plus a temporary selector rectangle and sets the draw order. selections holds
 * the shapes currently picked. Removal takes two steps: a shape is killed first, and a later
 * step() calls cleanup, which drops dead entries from all three lists.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solrono.doc.Scanner;
import org.solrono.game.Entity;
import org.solrono.game.EntityVector;
import org.solrono.game.Game;
import org.solrono.game.Sound;
import org.solrono.net.game.GameServer;
import org.solrono.net.game.Player;
import org.solrono.net.game.PlayerVector;

public class NetfittiGame extends Game {
	/**
	 * stepped is set by step(). repaint is raised after every change that affects drawing.
	 * updateImageShapes is raised whenever an ImageShape has been read, added or given a new
	 * source.
	 */
	public boolean stepped = false,
		repaint = true,
		updateImageShapes = false;
	/**
	 * Set while Shift is held and cleared on its release. While it is set, keyPressed and keyTyped
	 * return false at once.
	 */
	protected boolean ignoreInput = false;
	/**
	 * Location of the current selection at the moment select(x, y) picked it. deSelect(x, y) sends
	 * the selections back here if any of them ends up off the board.
	 */
	protected int curSelOLocX,
		curSelOLocY;
	/**
	 * True only while D is held down. getCanDisconnectPlayer also requires this instance to be the
	 * server.
	 */
	protected boolean canDisconnectPlayer = false;
	protected NetfittiSettings settings;
	protected GameServer server;
	protected NetfittiClient client;
	/**
	 * currentSelection is the entity last picked by select(Entity, boolean). selector is a
	 * Selector rectangle dragged out with the selector tool; it lives in entities but never in
	 * shapes.
	 */
	protected Entity currentSelection, selector;
	/**
	 * The shape that drag() grows or resizes. It is set to a shape this player just added, to an
	 * activated rectangle, oval or image that was picked, or to the single activated spray can.
	 */
	protected ShapeEntity currentShape;
	protected EntityVector entities = new EntityVector();
	protected EntityVector shapes = new EntityVector(),
		selections = new EntityVector();
	protected PageVector pages = new PageVector();
	/**
	 * addSelection mirrors the Shift key. deSelect decides whether a mouse release changes the
	 * selection. select(Entity, boolean) sets it false for a newly added shape and true for one
	 * already selected, and drag clears it.
	 */
	protected boolean addSelection = false,
		deSelect = true;
	/**
	 * Static, so every instance shares one pair of timestamps. run() and resume() reset them.
	 */
	protected static long lastStepTime, startTime;
	protected boolean stop = false;
	protected int iterations = 0;
	protected float g = 0.5f;
	protected boolean checkForCompletion = true;
	
	public NetfittiGame() {
		super();
	}
	
	/**
	 * Status 0 makes select, drag and deSelect return early and makes draw paint nothing until the
	 * status changes. settings.client must be a NetfittiClient, or the cast throws
	 * ClassCastException.
	 */
	public NetfittiGame(int maxX, int maxY, Image[] imgs, Sound[] snds, NetfittiSettings settings) {
		super(maxX, maxY, imgs, snds);
		this.status = 0;
		this.settings = settings;
		this.server = settings.server;
		this.client = (NetfittiClient) settings.client;
	}
	
	/**
	 * Only class IDs 0 and 1 build an entity here; any other ID returns null.
	 */
	public Entity create(int classID) {
		switch (classID) {
			case 0:
				return new Arrow(maxX, maxY, createEntityImgs(0, 0),
					createEntitySounds(0));
			case 1:
				return new Chat(maxX, maxY, createEntityImgs(1, 1),
					createEntitySounds(1));
		}
		return null;
	}
	
	public Sound[] createEntitySounds(int classIndex) {
		return null;
	}
	
	/**
	 * After storing the new arrays, resources are applied again to every current shape.
	 */
	protected void setResources(Image[] imgs, Sound[] snds) {
		this.imgs = imgs;
		this.snds = snds;
		setResources(shapes);
	}
	
	/**
	 * getResIndex returns -1 in this class, so unless a subclass overrides it, the only effect
	 * here is raising updateImageShapes when an ImageShape is present.
	 */
	protected void setResources(EntityVector ents) {
		for (int i = 0; i < ents.size(); i++) {
			Entity ne = (Entity) ents.get(i);
			int index = getResIndex(ne);
			if (ne instanceof ImageShape) {
				updateImageShapes = true;
			}
			if (index != -1) {
				ne.setResources(createEntityImgs(index, index),
					createEntitySounds(index, index));
			}
		}
	}
	
	/**
	 * Replaces the shapes and rebuilds entities from them, then runs the game.
	 */
	public void setShapes(EntityVector s) {
		this.shapes = s;
		combineEntities();
		run();
	}
	
	/**
	 * The new shapes go to the end of both lists, so they draw on top. With select set, the old
	 * selection is cleared first. Each new shape is then added with addSel false, so each one
	 * joins the selection instead of replacing the one before.
	 */
	public void addShapes(EntityVector s, boolean select) {
		if (shapes == null) {
			shapes = new EntityVector();
		}
		shapes.addAll(s);
		if (entities == null) {
			entities = new EntityVector();
		}
		entities.addAll(s);
		if (select) {
			deSelectAll();
			for (int i = 0; i < s.size(); i++) {
				((ShapeEntity) s.get(i)).setSelected(true);
				select(((ShapeEntity) s.get(i)), false);
			}
		}
		this.repaint = true;
	}
	
	public ShapeEntity getShape(int index) {
		if (index < 0 || index >= shapes.size()) {
			return null;
		}
		return (ShapeEntity) shapes.get(index);
	}
	
	/**
	 * An empty list gives -1, the same result as indexOf on a shape that is not present.
	 */
	public int getShapeIndex(ShapeEntity e) {
		if (shapes == null || shapes.size() <= 0) {
			return -1;
		}
		return shapes.indexOf(e);
	}
	
	public EntityVector getShapes() {
		return shapes;
	}
	
	public boolean hasShapes() {
		return (shapes != null && shapes.size() > 0);
	}
	
	/**
	 * The player list is created lazily on first use. Duplicate name and location pairs are not
	 * checked.
	 */
	public void addPlayer(String name, String location) {
		if (settings.players == null) {
			settings.players = new PlayerVector();
		}
		Player p = new Player(name, location);
		settings.players.add(p);
		repaint = true;
	}
	
	/**
	 * Nothing is removed locally; the request is only sent. Both strings are length-prefixed, so
	 * "abc" at "h1" becomes "18 3 abc 2 h1". settings.players must already exist, because indexOf
	 * is called on it.
	 */
	public void removePlayer(String name, String location) {
		if (settings.players.indexOf(name, location) != -1) {
			settings.client.send("18 "+
				name.length()+" "+name+" "+location.length()+" "+location);
		}
	}
	
	/**
	 * Rebuilding from shapes drops any selector rectangle left in entities.
	 */
	protected void combineEntities() {
		entities = new EntityVector();
		entities.addAll(shapes);
	}
	
	public int getResIndex(Entity ne) {
		return -1;
	}
	
	public NetfittiSettings getSettings() {
		return settings;
	}
	
	public int getIterations() {
		return this.iterations;
	}
	
	public int getLevel() {
		return 1;
	}
	
	public PlayerVector getPlayers() {
		return settings.players;
	}
	
	public static long getLastStepTime() {
		return lastStepTime;
	}
	
	public boolean getCanDisconnectPlayer() {
		return canDisconnectPlayer && settings.isServer;
	}
	
	/**
	 * A server with a GameServer broadcasts every shape as one string prefixed with "103 ". A
	 * server without one moves to status 2 unless the status is -1. A client does nothing here.
	 */
	public void start() {
		if (settings.isServer) {
			if (this.server != null) {
				settings.server.broadcast(NetfittiProtocol.SHAPESVECTOR,
					"103 "+this.shapes.toString());
			}
			else {
				if (status != -1) {
					status = 2;
				}
			}
			repaint = true;
		}
	}
	
	/**
	 * Returns true when the bounding box pokes out of 0..maxX by 0..maxY. With maxX 800, a box at
	 * x 790 that is 20 wide collides, because 790 > 800 - 20.
	 */
	public boolean collides(Entity e) {
		boolean collide = false;
		if (!collide) {
			Rectangle r = e.getBoundingBox();
			if (r.x < 0 || r.x > maxX-r.width || r.y < 0 || r.y > maxY-r.height) {
				collide = true;
			}
		}
		return collide;
	}
	
	/**
	 * The timestamps are taken after super.run() returns, so both start at the same moment.
	 */
	@Override
	public void run() {
		super.run();
		lastStepTime = System.currentTimeMillis();
		startTime = lastStepTime;
		repaint = true;
	}
	
	public void setAddSelection(boolean addSelection) {
		this.addSelection = addSelection;
	}
	
	/**
	 * One offset is computed from the current selection and then applied to every other selection.
	 * Current at (100,50) with target (80,40) gives (-20,-10), so a shape at (200,200) is sent to
	 * (180,190). Only requests are sent; local locations are not changed here.
	 */
	protected synchronized void placeSelections(int moveToX, int moveToY) {
		if (currentSelection == null) {
			return;
		}
		int diffX = (int) (moveToX - currentSelection.getLocX()),
			diffY = (int) (moveToY - currentSelection.getLocY());
		((NetfittiClient) settings.client).placeShape(moveToX, moveToY,
			shapes.indexOf(currentSelection));
		for (int i = 0; i < selections.size(); i++) {
			Entity e = (Entity) selections.get(i);
			if (e != currentSelection) {
				((NetfittiClient) settings.client).placeShape((int) e.getLocX()+diffX,
						(int) e.getLocY()+diffY, shapes.indexOf(e));
			}
		}
	}
	
	/**
	 * The same delta is sent for each selected shape. The current selection goes first.
	 */
	protected synchronized void translocateSelections(int diffX, int diffY) {
		if (currentSelection == null) {
			return;
		}
		((NetfittiClient) settings.client).translocateShape(diffX, diffY,
			shapes.indexOf(currentSelection));
		for (int i = 0; i < selections.size(); i++) {
			Entity e = (Entity) selections.get(i);
			if (e != currentSelection) {
				((NetfittiClient) settings.client).translocateShape(diffX, diffY,
						shapes.indexOf(e));
			}
		}
	}
	
	public void bringSelectionsToFront() {
		((NetfittiClient) settings.client).bringShapesToFront(getSelectionsShapeIndicies());
	}
	
	public void sendSelectionsToBack() {
		((NetfittiClient) settings.client).sendShapesToBack(getSelectionsShapeIndicies());
	}
	
	/**
	 * Any alignment code not listed is ignored. The target coordinate comes from the selection set
	 * as a whole.
	 */
	public void alignSelections(int alignment) {
		// 2 = left, 6 = right, -1 = horizontal center
		if (alignment == 2 || alignment == 6
				|| alignment == -1) {
			((NetfittiClient) settings.client).alignShapes(alignment,
				selections.getAlignXCoordinate(alignment), getSelectionsShapeIndicies());
		}
		// 0 = top, 4 = bottom, -2 = vertical center
		else if (alignment == 0 || alignment == 4
				|| alignment == -2) {		
			((NetfittiClient) settings.client).alignShapes(alignment,
				selections.getAlignYCoordinate(alignment), getSelectionsShapeIndicies());
		}
	}
	
	/**
	 * Returns null when nothing is selected, and every caller's receiving method treats null as a
	 * no-op. A selected entity that is not in shapes gives -1.
	 */
	protected int[] getSelectionsShapeIndicies() {
		int[] indicies = null;
		if (selections != null && selections.size() > 0) {
			indicies = new int[selections.size()];
			for (int i = 0; i < selections.size(); i++) {
				Entity e = (Entity) selections.get(i);
				indicies[i] = shapes.indexOf(e);
			}
		}
		return indicies;
	}
	
	/**
	 * The current selection is sent first. The rest follow from the end of the selection list
	 * backwards.
	 */
	public void moveSelections(int posChange) {
		if (currentSelection != null) {
			((NetfittiClient) settings.client).moveShape(posChange,
				shapes.indexOf(currentSelection));
		}
		for (int i = selections.size()-1; i >= 0; i--) {
			Entity e = (Entity) selections.get(i);
			if (e != currentSelection) {
				((NetfittiClient) settings.client).moveShape(posChange, shapes.indexOf(e));
			}
		}
	}

	/**
	 * Removal requests only. selections is left unchanged until cleanup drops the killed shapes.
	 */
	public void removeSelections() {
		if (selections.size() > 0) {
			for (int i = 0; i < selections.size(); i++) {
				((NetfittiClient) settings.client).removeShape(shapes.indexOf(selections.get(i)));
			}
		}
	}

	public EntityVector getSelections() {
		return selections;
	}
	
	/**
	 * With nothing selected, index -1 is sent, which removeShape treats as remove every shape.
	 */
	public void clear() {
		if (hasSelections()) {
			removeSelections();
		}
		else {
			((NetfittiClient) settings.client).removeShape(-1);
		}
	}
	
	/**
	 * Shapes are added to selections without their selected flag being set, and duplicates are
	 * skipped.
	 */
	public void selectAll() {
		for (int i = 0; i < shapes.size(); i++) {
			if (!selections.contains(shapes.get(i))) {
				selections.add(shapes.get(i));
			}
		}
		repaint = true;
	}
	
	public boolean hasSelections() {
		return (selections != null && selections.size() > 0);
	}
	
	/**
	 * Returns -1 only when the list is null, so it is distinct from an empty selection, which
	 * gives 0.
	 */
	public int numSelections() {
		if (selections == null) {
			return -1;
		}
		return selections.size();
	}
	
	/**
	 * The colour is sent for each selection and is also stored as this player's score, whenever
	 * thisPlayerIndex is a valid player index.
	 */
	public void setSelectionsColor(int rgb) {
		if (selections.size() > 0) {
			for (int i = 0; i < selections.size(); i++) {
				((NetfittiClient) settings.client).setShapeColor(rgb, shapes.indexOf(
					selections.get(i)));
			}
		}
		if (settings.thisPlayerIndex >= 0 && settings.thisPlayerIndex < settings.players.size()) {
			settings.setPlayerScore(settings.thisPlayerIndex, rgb);
		}
	}
	
	public void setSelectionsRadius(int radius) {
		if (selections.size() > 0) {
			for (int i = 0; i < selections.size(); i++) {
				((NetfittiClient) settings.client).setShapeRadius(radius,
					shapes.indexOf(selections.get(i)));
			}
		}
	}
	
	public void setSelectionsAlpha(int alpha) {
		if (selections.size() > 0) {
			for (int i = 0; i < selections.size(); i++) {
				((NetfittiClient) settings.client).setShapeAlpha(alpha, shapes.indexOf(
					selections.get(i)));
			}
		}
	}
	
	/**
	 * Returns true only when the key was handled. A Shift press sets addSelection before any other
	 * check, and then sets ignoreInput, so later keys are ignored until Shift is released.
	 */
	@Override
	public synchronized boolean keyPressed(int keycode) {
		if (ignoreInput || status == -1) {
			return false;
		}
		repaint = true;
		if (keycode == KeyEvent.VK_SHIFT) {
			setAddSelection(true);
		}
		// A single activated Text takes its keys through keyTyped, so key presses stop here.
		if (selections != null && selections.size() == 1 && selections.get(0) instanceof Text
				&& ((Text) selections.get(0)).activated) {
			return false;
		}
		switch (keycode) {
			case KeyEvent.VK_SPACE:
				// While paused, a server broadcasts "3 "; in every other case "2 " is sent through
				// the client.
				if (status == 5 && settings.isServer) {
					settings.server.broadcastWithBuffer(3,
						"3 ");
				}
				else {
					settings.client.send("2 ");
				}
				return true;
			case KeyEvent.VK_BACK_SPACE:
				if (selections != null && selections.size() == 1
						&& selections.get(0) instanceof SprayCan
						&& ((SprayCan) selections.get(0)).activated) {
					return false;
				}
				removeSelections();
				// The list still holds the shapes at this point, because removeSelections only
				// sends requests.
				return (selections.size() > 0);
			case KeyEvent.VK_SHIFT:
				ignoreInput = true;
				return true;
			case KeyEvent.VK_D:
				canDisconnectPlayer = true;
				return false;
		}
		return false;
	}
	
	/**
	 * Acts only when exactly one shape is selected. Enter is turned into a space character before
	 * it is appended to an activated Text.
	 */
	public synchronized boolean keyTyped(int keychar) {
		if (ignoreInput || status == -1) {
			return false;
		}
		repaint = true;
		if (selections != null && selections.size() == 1) {
			if (selections.get(0) instanceof Text) {
				Text t = (Text) selections.get(0);
				switch (keychar) {
					case KeyEvent.VK_ENTER:
						keychar = KeyEvent.VK_SPACE;
						break;
					// Backspace removes the whole shape when it is not activated. When it is
					// activated, data point 0 is removed.
					case KeyEvent.VK_BACK_SPACE:
						if (!t.activated) {
							removeSelections();
						}
						else {
							((NetfittiClient) settings.client).removeDataPointFromShape(
								0, shapes.indexOf(t));
						}
						return true;
				}
				// Every defined character goes to an activated Text. Index -1 is passed as the
				// point position.
				if (keychar != KeyEvent.CHAR_UNDEFINED && t.activated) {
					((NetfittiClient) settings.client).addDataPointToShape(keychar, -1,
						shapes.indexOf(t));
					return true;
				}
			}
			else if (selections.get(0) instanceof SprayCan) {
				SprayCan sc = (SprayCan) selections.get(0);
				// For an activated spray can, backspace removes its last point.
				switch (keychar) {
					case KeyEvent.VK_BACK_SPACE:
						if (!sc.activated) {
							removeSelections();
						}
						else {
							((NetfittiClient) settings.client).removeDataPointFromShape(
								sc.getNumPoints()-1, shapes.indexOf(sc));
						}
						return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public synchronized boolean keyReleased(int keycode) {
		if (status == -1) {
			return false;
		}
		repaint = true;
		switch (keycode) {
			case KeyEvent.VK_D:
				canDisconnectPlayer = false;
				return true;
			case KeyEvent.VK_SHIFT:
				setAddSelection(false);
				ignoreInput = false;
				return true;
		}
		return false;
	}
	
	public void setBrushColor(int rgb) {
		settings.setShapeColor(rgb);
	}
	
	public void setBrushSize(double size) {
		settings.setShapeSize(size);
	}
	
	public void setBrushAlpha(int alpha) {
		settings.setShapeAlpha(alpha);
	}
	
	/**
	 * A spray can skips a point equal to its last one, so a mouse that drags without moving adds
	 * no duplicates. Other shapes always take the point.
	 */
	public void addDataPointToShape(int shapeIndex, int x, int y) {
		if (shapeIndex < 0 || shapeIndex >= shapes.size()) {
			return;
		}
		ShapeEntity se = (ShapeEntity) shapes.get(shapeIndex);
		if (se instanceof SprayCan) {
			Point lastPoint = ((SprayCan) se).getPoint(((SprayCan) se).getNumPoints()-1);
			if (lastPoint == null || lastPoint.x != x || lastPoint.y != y) {
				se.addPoint(x, y);
			}
		}
		else {
			se.addPoint(x, y);
		}
		repaint = true;
	}
	
	public void removeDataPointFromShape(int shapeIndex, int pointIndex) {
		if (shapeIndex < 0 || shapeIndex >= shapes.size()) {
			return;
		}
		((ShapeEntity) shapes.get(shapeIndex)).removePoint(pointIndex);
		repaint = true;
	}
	
	public void placeShape(int index, int x, int y) {
		if (index < 0 || index >= shapes.size()) {
			return;
		}
		((Entity) shapes.get(index)).place(x, y);
		repaint = true;
	}
	
	/**
	 * Adds the offset to the current location and truncates the result to int before placing. An
	 * index out of range is ignored.
	 */
	public synchronized void translocateShape(int index, int x, int y) {
		if (index < 0 || index >= shapes.size()) {
			return;
		}
		Entity e = (Entity) shapes.get(index);
		e.place((int) (e.getLocX()+x), (int) (e.getLocY()+y));
		repaint = true;
	}
	
	/**
	 * An unknown classID falls back to a SprayCan. The new shape is appended to both lists, so its
	 * index is the old shapes.size().
	 */
	public synchronized void addShape(int playerIndex, int size, int color, int alpha, int classID) {
		ShapeEntity e;
		switch (classID) {
			case NetfittiProtocol.TEXT:
				e = new Text(size, color, alpha);
				break;
			case NetfittiProtocol.SPRAYCAN:
				e = new SprayCan(size, color, alpha);
				break;
			case NetfittiProtocol.RECTANGLESHAPE:
				e = new RectangleShape(size, color, alpha);
				break;
			case NetfittiProtocol.OVALSHAPE:
				e = new OvalShape(color, alpha);
				break;
			case NetfittiProtocol.RECTANGLEOUTLINESHAPE:
				e = new RectangleOutlineShape(size, color, alpha);
				break;
			case NetfittiProtocol.OVALOUTLINESHAPE:
				e = new OvalOutlineShape(color, alpha);
				break;
			case NetfittiProtocol.IMAGESHAPE:
				e = new ImageShape(size, color, alpha);
				break;
			default:
				e = new SprayCan(size, color, alpha);
		}
		if (playerIndex >= 0 && playerIndex < settings.players.size()) {
			settings.setPlayerScore(playerIndex, color);
		}
		shapes.add(shapes.size(), e);
		entities.add(entities.size(), e);
		// Only this player's own shape becomes currentShape, so the next drag grows it. Without
		// Shift the other selections are cleared first.
		if (playerIndex == settings.thisPlayerIndex) {
			this.currentShape = e;
			if (!addSelection) {
				deSelectAll();
			}
			this.currentShape.setSelected(true);
			this.currentShape.setActivated(true);
			selections.add(selections.size(), this.currentShape);
		}
		// image shapes need their images loaded
		if (classID == NetfittiProtocol.IMAGESHAPE) {
			updateImageShapes = true;
		}
		repaint = true;
	}
	
	/**
	 * Out-of-range indices are ignored, except -1, which clears the board. The shape is only
	 * killed; cleanup removes it later.
	 */
	public void removeShape(int index) {
		if (index < 0 || index >= shapes.size()) {
			if (index == -1) {
				removeAllShapes();
			}
			return;
		}
		((Entity) shapes.get(index)).kill();
		repaint = true;
	}
	
	public void removeAllShapes() {
		for (int i = shapes.size()-1; i >= 0; i--) {
			((Entity) shapes.get(i)).kill();
		}
		repaint = true;
	}
	
	/**
	 * Every selected shape must be in shapes and must land inside the list. With 5 shapes, a
	 * selection at index 4 and a delta of 1 gives 5, which is not below 5, so the result is false.
	 */
	public boolean canMoveSelections(int delta) {
		if (selections == null || selections.size() <= 0) {
			return false;
		}
		boolean canMove = true;
		for (int i = 0; i < selections.size() && canMove; i++) {
			ShapeEntity e = (ShapeEntity) selections.get(i);
			int index = shapes.indexOf(e);
			if (index < 0) {
				canMove = false;
			}
			else {
				int newIndex = index + delta;
				if (newIndex < 0 || newIndex >= shapes.size()) {
					canMove = false;
				}
			}
		}
		return canMove;
	}
	
	/**
	 * Moves one shape by delta positions; toIndex must be a position in shapes, since the shape is
	 * removed before it is inserted again.
	 */
	public boolean moveShape(int fromIndex, int delta) {
		if (fromIndex < 0 || fromIndex >= shapes.size()) {
			return false;
		}
		// Removing from [A,B,C] with delta 2 gives [B,C], and inserting at index 2 gives [B,C,A].
		// The position in entities is worked out from its own index, because entities can also
		// hold the selector.
		int toIndex = fromIndex + delta;
		if (toIndex < 0 || toIndex >= shapes.size()) {
			return false;
		}
		Entity e = (Entity) shapes.remove(fromIndex);
		if (entities.contains(e)) {
			int newIndex = entities.indexOf(e) + delta;
			entities.remove(e);
			entities.insertElementAt(e, newIndex);
		}
		shapes.insertElementAt(e, toIndex);
		this.repaint = true;
		return true;
	}
	
	/**
	 * The indices are sorted ascending and removed from the highest down, so each removal leaves
	 * the lower indices valid. Shapes [A,B,C,D] with indices {2,0} remove C and then A. toFront
	 * becomes [A,C] and the result is [B,D,A,C]. Duplicate and out-of-range indices are skipped.
	 */
	public void bringShapesToFront(int[] indicies) {
		if (indicies == null) {
			return;
		}
		quickSort(indicies);
		EntityVector toFront = new EntityVector();
		for (int i = indicies.length-1; i >= 0; i--) {
			if (!isRemovableIndex(indicies, i)) {
				continue;
			}
			Entity e = (Entity) shapes.remove(indicies[i]);
			toFront.insertElementAt(e, 0);
			entities.remove(e);
		}
		for (int i = 0; i < toFront.size(); i++) {
			Entity e = (Entity) toFront.get(i);
			shapes.insertElementAt(e, shapes.size());
			entities.insertElementAt(e, entities.size());
		}
		repaint = true;
	}
	
	public void sendShapesToBack(int[] indicies) {
		if (indicies == null) {
			return;
		}
		quickSort(indicies);
		EntityVector toBack = new EntityVector();
		for (int i = indicies.length-1; i >= 0; i--) {
			if (!isRemovableIndex(indicies, i)) {
				continue;
			}
			Entity e = (Entity) shapes.remove(indicies[i]);
			toBack.insertElementAt(e, 0);
			entities.remove(e);
		}
		// Inserting at 0 from the last entry backwards keeps the moved shapes in their old order.
		// Shapes [A,B,C,D] with indices {0,2} give [A,C,B,D].
		for (int i = toBack.size()-1; i >= 0; i--) {
			Entity e = (Entity) toBack.get(i);
			shapes.insertElementAt(e, 0);
			entities.insertElementAt(e, 0);
		}
		repaint = true;
	}
	
	/**
	 * In a sorted array only the last copy of a repeated index counts. For {1,1,3}, position 0 is
	 * rejected and position 1 is accepted.
	 */
	private boolean isRemovableIndex(int[] sorted, int pos) {
		int index = sorted[pos];
		if (index < 0 || index >= shapes.size()) {
			return false;
		}
		return pos == sorted.length-1 || sorted[pos+1] != index;
	}
	
	/**
	 * coordinate is the target edge or centre line. Centre modes subtract half the size: alignment
	 * -1 with coordinate 100 and width 40 places x at 80. Invalid indices and unknown alignments
	 * are skipped.
	 */
	public void alignShapes(int alignment, int coordinate, int[] indicies) {
		if (indicies == null) {
			return;
		}
		for (int i = 0; i < indicies.length; i++) {
			if (indicies[i] < 0 || indicies[i] >= shapes.size()) {
				continue;
			}
			Entity e = (Entity) shapes.get(indicies[i]);
			switch (alignment) {
				case 0:
					e.place(e.getLocX(), coordinate);
					break;
				case -2:
					e.place(e.getLocX(), coordinate-(e.getHeight()/2));
					break;
				case 4:
					e.place(e.getLocX(), coordinate-e.getHeight());
					break;
				case 2:
					e.place(coordinate, e.getLocY());
					break;
				case -1:
					e.place(coordinate-(e.getWidth()/2), e.getLocY());
					break;
				case 6:
					e.place(coordinate-e.getWidth(), e.getLocY());
					break;
			}
		}
		repaint = true;
	}
	
	/**
	 * Sorts the array in place, ascending. For an empty array hi is -1, so the range check returns
	 * at once.
	 */
	public static void quickSort(int[] indicies) {
		quickSort(indicies, 0, indicies.length-1);
	}
	
	public static void quickSort(int[] indicies, int lo, int hi) {
		int i = lo, j = hi;
		if (i >= hi) {
			return;
		}
		int pivot = indicies[(lo+hi)/2];
		while (i < j) {
			while (i < j && indicies[i] < pivot) i++;
			while (i < j && indicies[j] > pivot) j--;
			if (i < j) {
				int temp = indicies[i];
				indicies[i] = indicies[j];
				indicies[j] = temp;
				// Two values equal to the pivot would be swapped for ever, so the right scan moves on.
				if (temp == indicies[i]) j--;
			}
		}
		if (j < i) {
			int temp = j;
			j = i;
			i = temp;
		}
		quickSort(indicies, lo, i);
		// When i equals lo, the right call starts at i+1, so it covers fewer elements than lo..hi.
		quickSort(indicies, (i == lo) ? i+1 : i, hi);
	}
	
	public void setShapeColor(int index, int rgb) {
		if (index >= 0 && index < shapes.size()) {
			((ShapeEntity) shapes.get(index)).setColor(rgb);
			repaint = true;
		}			
	}
	
	public void setShapeSize(int index, int size) {
		if (index >= 0 && index < shapes.size()) {
			((ShapeEntity) shapes.get(index)).setSize(size);
			repaint = true;
		}
	}
	
	public void setShapeAlpha(int index, int alpha) {
		if (index >= 0 && index < shapes.size()) {
			((ShapeEntity) shapes.get(index)).setAlpha(alpha);
			repaint = true;
		}			
	}
	
	/**
	 * drag passes signed sizes, pointer minus location, so width and height can be negative.
	 */
	public void setShapeDimensions(int index, int width, int height) {
		if (index >= 0 && index < shapes.size()) {
			ShapeEntity e = (ShapeEntity) shapes.get(index);
			e.setWidth(width);
			e.setHeight(height);
			repaint = true;
		}			
	}
	
	/**
	 * Also stores w and h as the image's defaultWidth and defaultHeight. Shapes that are not
	 * images are ignored.
	 */
	public void setImageShapeDimensions(int index, int width, int height, int w, int h) {
		if (index >= 0 && index < shapes.size()) {
			ShapeEntity se = (ShapeEntity) shapes.get(index);
			if (!(se instanceof ImageShape)) {
				return;
			}
			se.setWidth(width);
			se.setHeight(height);
			((ImageShape) se).defaultWidth = w;
			((ImageShape) se).defaultHeight = h;
			repaint = true;
		}			
	}
	
	/**
	 * sourceLocation must not be null, because equals is called on it. For an image, a new source
	 * marks it loading and drops the old image. updateImageShapes is raised even when the source
	 * is unchanged. For a Text the string becomes its text. Other shapes are ignored.
	 */
	public void setShapeSource(int index, String sourceLocation) {
		if (index < 0 || index >= shapes.size()) {
			return;
		}
		ShapeEntity se = (ShapeEntity) shapes.get(index);
		if (se instanceof ImageShape) {
			if (!sourceLocation.equals(((ImageShape) se).getSourceLocation())) {
				((ImageShape) se).setLoading(true);
				((ImageShape) se).setSourceLocation(sourceLocation);
				((ImageShape) se).setImage(null);
			}
			updateImageShapes = true;
		}
		else if (se instanceof Text) {
			if (!sourceLocation.equals(((Text) se).getText())) {
				((Text) se).setText(sourceLocation);
			}
			repaint = true;
		}
	}
	
	public void setImageShape(int index, BufferedImage image) {
		if (index < 0 || index >= shapes.size()) {
			return;
		}
		ShapeEntity se = (ShapeEntity) shapes.get(index);
		if (!(se instanceof ImageShape)) {
			return;
		}
		((ImageShape) se).setLoading(true);
		((ImageShape) se).setImage(image);
	}
	
	/**
	 * Writes one run of pixels into the row starting at x, clipped to the image width. Only a
	 * BufferedImage image can take the pixels.
	 */
	public void setImageShapeBlock(int index, int row, int x, int[] rgb) {
		if (index < 0 || index >= shapes.size()) {
			return;
		}
		ShapeEntity se = (ShapeEntity) shapes.get(index);
		if (!(se instanceof ImageShape)) {
			return;
		}
		Image image = ((ImageShape) se).getImage();
		if (image == null || !(image instanceof BufferedImage) || rgb == null) {
			return;
		}
		int width = image.getWidth(null), height = image.getHeight(null);
		if (row < 0 || row >= height || x < 0 || x >= width) {
			return;
		}
		int count = Math.min(rgb.length, width - x);
		for (int j = 0; j < count; j++) {
			((BufferedImage) image).setRGB(x+j, row, rgb[j]);
		}
		((ImageShape) se).addPixelsReceived(rgb.length);
		// Loading ends when the run reaches the last pixel of the last row, or when the count
		// reaches width*height. For a 10x4 image, row 3 with x 5 and 5 values gives 5+5-1 = 9,
		// which is at least 9. The counter is then reset for the next transfer.
		boolean finishLoading = false;
		if ((row == height-1 && (x+rgb.length-1) >= (width-1))
				|| ((ImageShape) se).getPixelsReceived() >= (width*height)) {
			finishLoading = true;
		}
		if (finishLoading) {
			((ImageShape) se).setLoading(false);
			((ImageShape) se).pixelsReceived = 0;
		}
		repaint = true;
	}
	
	@Override
	public synchronized boolean click(int x, int y, int button) {
		if (button == MouseEvent.BUTTON2) {
			int found = 0;
			Entity c = null;
			for (int j = shapes.size()-1; j >= 0 && found == 0; j--) {
				if (((Entity) shapes.get(j)).clickedInside(x, y)) {
					found = 1;
					c = (Entity) shapes.get(j);
				}
			}
			if (c != null) {
				if (c instanceof ImageShape) {
					settings.setupImageShape((ImageShape) c);
				}
				else if (c instanceof Text) {
					settings.setupTextShape((Text) c);
				}
				select(c, !addSelection);
				((ShapeEntity) c).setActivated(false);
			}
			return true;
		}
		return super.click(x, y, button);
	}
	
	@Override
	public synchronized boolean select(int x, int y) {
		if (x < 0 || y < 0 || x > maxX || y > maxY) {
			return false;
		}
		if (status == -1 || status == 0) {
			return false;
		}
		boolean success = false;
		// shape types: 0 spray can, 1 text, 2 image, 3 selector, 4 rectangle,
		// 5 oval, 6 rectangle outline, 7 oval outline
		for (int i = shapes.size()-1; i >= 0 && !success; i--) {
			if (((Entity) shapes.get(i)).clickedInside(x, y)) {
				if ((settings.curShapeType != NetfittiProtocol.SPRAYCAN && settings.curShapeType != NetfittiProtocol.TEXT)
					|| ((settings.curShapeType == NetfittiProtocol.SPRAYCAN)
							&& shapes.get(i) instanceof SprayCan)
					|| ((settings.curShapeType == NetfittiProtocol.TEXT)
							&& shapes.get(i) instanceof Text)) {
					success = select((Entity) shapes.get(i), !addSelection);
				}
			}
		}
		// The start location and pointer are recorded so that drag can move the selection and
		// deSelect can undo the move. Brush settings are copied from the picked shape only when
		// its type matches the current tool.
		if (success) {
			curSelOLocX = (int) currentSelection.getLocX();
			curSelOLocY = (int) currentSelection.getLocY();
			prevX = x;
			prevY = y;
			if (this.currentSelection != null && currentSelection instanceof ShapeEntity) {
				if ((this.currentSelection instanceof SprayCan && settings.curShapeType == NetfittiProtocol.SPRAYCAN)
					|| (this.currentSelection instanceof Text && settings.curShapeType == NetfittiProtocol.TEXT)
					|| (this.currentSelection instanceof RectangleShape && settings.curShapeType == NetfittiProtocol.RECTANGLESHAPE)
					|| (this.currentSelection instanceof OvalShape && settings.curShapeType == NetfittiProtocol.OVALSHAPE)
					|| (this.currentSelection instanceof ImageShape && settings.curShapeType == NetfittiProtocol.IMAGESHAPE)) {
					setBrushSize(((ShapeEntity) this.currentSelection).getSize());
					setBrushAlpha(((ShapeEntity) this.currentSelection).getAlpha());
					setBrushColor(((ShapeEntity) this.currentSelection).getColor().getRGB());
				}
			}
			// Only an activated rectangle, oval or image becomes currentShape, so drag resizes it
			// instead of moving it.
			if (this.currentSelection instanceof RectangleShape && ((ShapeEntity) this.currentSelection).activated) {
				this.currentShape = (ShapeEntity) this.currentSelection;
			}
			else if (this.currentSelection instanceof OvalShape && ((ShapeEntity) this.currentSelection).activated) {
				this.currentShape = (ShapeEntity) this.currentSelection;
			}
			else if (this.currentSelection instanceof ImageShape && ((ShapeEntity) this.currentSelection).activated) {
				this.currentShape = (ShapeEntity) this.currentSelection;
			}
			else {
				this.currentShape = null;
			}
			repaint = true;
		}
		else if (selections.size() == 1 && (selections.get(0) instanceof SprayCan)
				&& ((ShapeEntity) selections.get(0)).activated) {
			this.currentShape = (ShapeEntity) selections.get(0);
			((NetfittiClient) settings.client).addDataPointToShape(x, y,
				shapes.indexOf(this.currentShape));
		}
		else {
			this.currentShape = null;
			// Shift keeps the existing selection only with the selector tool.
			if (settings.curShapeType != NetfittiProtocol.SELECTOR || !addSelection) {
				deSelectAll();
			}
			// addShape appends at the end, so the old size is the index the new shape will get.
			// The first point or placement is sent with that index.
			int shapeID = shapes.size();
			if (settings.client == null) {
				return true;
			}
			switch (settings.curShapeType) {
				case NetfittiProtocol.SPRAYCAN:
					((NetfittiClient) settings.client).addShape((int) settings.shapeSize,
						settings.shapeColor, settings.shapeAlpha, settings.thisPlayerIndex,
						settings.curShapeType);						
					((NetfittiClient) settings.client).addDataPointToShape(x, y, shapeID);
					break;
				case NetfittiProtocol.SELECTOR:
					selector = new Selector(x, y);
					entities.add(entities.size(), selector);
					break;
				case NetfittiProtocol.TEXT:
				case NetfittiProtocol.RECTANGLESHAPE:
				case NetfittiProtocol.OVALSHAPE:
				case NetfittiProtocol.RECTANGLEOUTLINESHAPE:
				case NetfittiProtocol.OVALOUTLINESHAPE:
				case NetfittiProtocol.IMAGESHAPE:
					((NetfittiClient) settings.client).addShape((int) settings.shapeSize,
						settings.shapeColor, settings.shapeAlpha, settings.thisPlayerIndex,
						settings.curShapeType);						
					((NetfittiClient) settings.client).placeShape(x, y, shapeID);
					break;
			}
		}
		return true;
	}
	
	/**
	 * addSel true replaces the selection; false adds to it. An entity already in selections is
	 * only made current, and the deSelect flag is set so the coming release can toggle it.
	 * Entities that are not selectable are ignored.
	 */
	public boolean select(Entity newSel, boolean addSel) {
		boolean success = false;
		if (newSel.getSelectable()) {
			currentSelection = newSel;
			success = true;
			if (!selections.contains(currentSelection)) {
				if (addSel) {
					deSelectAll();
				}
				// A single activated shape is deactivated before a second shape joins it.
				if (selections.size() == 1 && ((ShapeEntity) selections.get(0)).activated) {
					((ShapeEntity) selections.get(0)).setActivated(false);
				}
				selections.add(selections.size(), currentSelection);
				deSelect = false;
			}
			else {
				deSelect = true;
			}
		}
		return success;
	}
	
	@Override
	public synchronized boolean drag(int x, int y) {
		if (status == 0) {
			return false;
		}
		if (this.currentShape != null) {
			if (currentShape instanceof SprayCan) {
				if (settings.client != null) {
					((NetfittiClient) settings.client).addDataPointToShape(x, y,
						shapes.indexOf(currentShape));
				}
			}
			else if (currentShape instanceof ImageShape || currentShape instanceof RectangleShape
					|| currentShape instanceof OvalShape) {
				int w = (int) (x - this.currentShape.getLocX()),
					h = (int) (y - this.currentShape.getLocY());
				// keep the aspect ratio while adding to the selection
				if (this.addSelection) {
					if (Math.abs(w) > Math.abs(h)) {
						if (this.currentShape.getWidth() == 0) {
							h = 0;
						}
						else {
							h = (int) ((double) Math.abs(w) / Math.abs(this.currentShape.getWidth())
								* this.currentShape.getHeight());
						}
					}
					else {
						if (this.currentShape.getHeight() == 0) {
							w = 0;
						}
						else {
							w = (int) ((double) Math.abs(h) / Math.abs(this.currentShape.getHeight())
								* this.currentShape .getWidth());
						}
					}
				}
				((NetfittiClient) settings.client).setShapeDimensions(w, h,
					shapes.indexOf(currentShape));
				deSelect = false;
			}
		}
		else if (this.selector != null) {
			selector.setWidth((int) (x - selector.getLocX()));
			selector.setHeight((int) (y - selector.getLocY()));
			repaint = true;
		}
		else if (settings.client != null && currentSelection != null) {
			translocateSelections(x-prevX, y-prevY);
			deSelect = false;
			prevX = x;
			prevY = y;
		}
		return false;
	}
	
	@Override
	public synchronized boolean deSelect(int x, int y) {
		if (status == 0) {
			return false;
		}
		if (selector != null) {
			return deSelector();
		}
		if (this.currentSelection != null) {
			boolean collide = false;
			for (int i = 0; i < selections.size() && !collide; i++) {
				collide = collides((Entity) selections.get(i));
			}
			if (collide) {
				placeSelections(curSelOLocX, curSelOLocY);
			}
			else if (deSelect) {
				// With Shift held, the clicked shape leaves the selection. Without Shift, a lone
				// activated shape is dropped. Otherwise the clicked shape toggles activation when
				// it is alone, or is deactivated when others are selected, and it becomes the only
				// selection.
				if (addSelection) {
					deSelect((ShapeEntity) this.currentSelection);
					selections.remove(this.currentSelection);
				}
				else if (selections.size() == 1 && ((ShapeEntity) selections.get(0)).activated) {
					deSelect((ShapeEntity) selections.get(0));
					selections.removeElementAt(0);
				}
				else {
					if (this.currentSelection instanceof ShapeEntity) {
						if (selections.size() == 1) {
							((ShapeEntity) this.currentSelection).setActivated(!((ShapeEntity) this.currentSelection).activated);
						}
						else if (selections.size() > 1) {
							((ShapeEntity) this.currentSelection).setActivated(false);
						}
					}
					for (int i = selections.size()-1; i >= 0; i--) {
						if (selections.get(i) != this.currentSelection) {
							deSelect((ShapeEntity) selections.get(i));
							selections.removeElementAt(i);
						}
					}
				}
			}
			this.currentSelection = null;
			repaint = true;
			return true;
		}
		else if (this.currentShape instanceof SprayCan) {
			deSelect(this.currentShape);
			selections.remove(this.currentShape);
			repaint = true;
		}
		this.currentShape = null;
		return false;
	}
	
	/**
	 * Text with no characters and shapes with zero width and height are removed by a request once
	 * deselected; the local lists change only after cleanup. Shapes not in shapes are never
	 * removed.
	 */
	protected synchronized void deSelect(ShapeEntity s) {
		s.setSelected(false);
		s.setActivated(false);
		int index = shapes.indexOf(s);
		// empty shapes are removed once deselected
		if (s instanceof Text && ((Text) s).getText().equals("") && index != -1) {
			((NetfittiClient) settings.client).removeShape(index);
		}
		else if (s instanceof ShapeEntity && s.getWidth() == 0 && s.getHeight() == 0 && index != -1) {
			((NetfittiClient) settings.client).removeShape(index);
		}
	}
	
	/**
	 * Each shape is deselected while the list is still intact, and the list is emptied only
	 * afterwards.
	 */
	public synchronized void deSelectAll() {
		for (int i = 0; i < selections.size(); i++) {
			deSelect((ShapeEntity) selections.get(i));
		}
		this.selections.removeAllElements();
		repaint = true;
	}
	
	/**
	 * Every shape that overlaps the selector rectangle is added with addSel false, so the earlier
	 * selections stay. Returns false only when no selector exists.
	 */
	public boolean deSelector() {
		if (selector == null) {
			return false;
		}
		entities.remove(selector);
		for (int i = 0; i < shapes.size(); i++) {
			Entity e = (Entity) shapes.get(i);
			if (e.collide(selector)) {
				select(e, false);
			}
		}
		selector = null;
		repaint = true;
		return true;
	}
	
	public void stop() {
		stop = true;
	}
	
	public boolean isStopped() {
		return stop;
	}
	
	@Override
	public synchronized boolean pause() { 
		if (status == 5 || status == -1) {
			return false;
		}
		status = 5;
		this.message = "Paused";
		repaint = true;
		return true;
	}
	
	@Override
	public synchronized boolean resume() { 
		// lastStepTime is reset so that the paused interval is not counted as one long step.
		if (status == 2 || status == -1) {
			return false;
		}
		status = 2;
		this.message = "Resumed";
		lastStepTime = System.currentTimeMillis();
		repaint = true;
		return true;
	}
	
	@Override
	public boolean step() {
		if (stop || status == 3 || status == 6
			|| status == -1) {
			return true;
		}
		long currentTime = System.currentTimeMillis();
		iterations++;
		cleanup();
		lastStepTime = currentTime;
		stepped = true;
		return true;
	}
	
	public synchronized void complete() {
		// gameLoaded is cleared even when status is -1, which leaves the status unchanged.
		settings.gameLoaded = false;
		if (status == -1) {
			return;
		}
		status = 3;
		repaint = true;
	}
	
	public synchronized void allComplete() {
		status = 6;
		settings.gameLoaded = false;
		repaint = true;
	}
	
	/**
	 * Walks entities backwards so that removing an element does not skip its neighbour. Each dead
	 * entity is taken out of shapes, out of selections (with its selected flag cleared) and out of
	 * entities.
	 */
	public synchronized void cleanup() {		
		for (int i = entities.size()-1; i >= 0; i--) {
			if (!((Entity) entities.get(i)).isAlive()) {
				int index = shapes.indexOf(entities.get(i));
				if (index != -1) {
					shapes.removeElementAt(index);
				}
				index = selections.indexOf(entities.get(i));
				if (index != -1) {
					((ShapeEntity) selections.get(index)).setSelected(false);
					selections.removeElementAt(index);
				}
				entities.removeElementAt(i);
			}
		}
	}
	
	@Override
	public void draw(Graphics g, ImageObserver io, int dx, int dy) {
		// Nothing is drawn for status 0, 1, 5 or -1. Entities are drawn in list order, so the end
		// of the list appears in front. A single selection draws its hint; any other selection
		// draws one bounding box around them all.
		if (status == 0 || status == 1
			|| status == 5 || status == -1) {
			// do nothing
		}
		else {
			//draw shapes
			for (int i = 0; i < entities.size(); i++) {
				((Entity) entities.get(i)).draw(g, io, dx, dy);
			}
			if (selections.size() == 1) {
				((Entity) selections.get(0)).drawHint(g, dx, dy);
			}
			else {
				selections.drawBoundingBox(g, dx, dy);
			}
		}
	}
	
	/**
	 * Only shapes are written; the selector and selections are not part of the stream.
	 */
	public void write(DataOutputStream dos) throws IOException {
		shapes.write(dos); 
	}
	
	public void read(DataInputStream dis) throws IOException {
		// Status returns to 0, which blocks input and drawing. entities is rebuilt from the shapes
		// read, after resources have been set on them.
		status = 0;
		shapes = readEntityVector(dis);
		combineEntities();
	}
	
	protected EntityVector readEntityVector(DataInputStream dis) throws IOException {
		EntityVector ents = new EntityVector();
		ents.read(dis);
		// allow classes to set their own resources
		setResources(ents);
		return ents;		
	}
	
	/**
	 * Parses a whole entity vector and returns only its first element.
	 */
	protected Entity fromStringEntity(Scanner s) {
		return (Entity) fromStringEntityVector(s).get(0);
	}
	
	protected EntityVector fromStringEntityVector(Scanner s) {
		EntityVector ents = new EntityVector();
		ents.fromString(s);
		setResources(ents);
		return ents;
	}
}
