/*
 * Runs one host and one joiner for the whole class, set up once through their settings dialogs and
 * shared through static fields, and checks that shapes drawn, edited and typed on one canvas
 * become identical on the other. Mouse and key events are dispatched straight to the canvas panel,
 * with canvas coordinates converted to panel coordinates, and settle waits for a few game steps on
 * both sides between actions. Session tests begin with clear, so none depends on another's shapes.
 * The remaining tests need no session and check the shape list's text and binary forms, hit tests
 * and shape replacement on a bare game.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solrono.doc.Scanner;
import org.solrono.game.EntityVector;

/**
 * Drawing, editing and typing shapes between a host and a joiner on loopback, drawn with the mouse on the host's
 * canvas; then the rules of the shapes' text and binary forms, hit tests and received shapes.
 */
public class ShapesTest {
	/**
	 * Shared by every test; opened in session and closed in close after all tests.
	 */
	static NetfittiWindow host, join;

	@BeforeClass
	public static void session() throws Exception {
		NetfittiSettings.showMessageDialogs = false;
		int port;
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		// Public access is turned off so no firewall message interrupts the start.
		host = open(d -> {
			NetTest.find(d, JTextField.class, f -> "3690".equals(f.getText())).setText("" + port);
			NetTest.find(d, JCheckBox.class, b -> b.getText().startsWith("Publicly")).setSelected(false);
		}, "Start", "Ann");
		// The joiner connects to the port the host was just given.
		join = open(d -> {
			JTabbedPane tabs = NetTest.find(d, JTabbedPane.class, t -> true);
			tabs.setSelectedIndex(1);
			Container c = (Container) tabs.getComponentAt(1);
			NetTest.find(c, JTextField.class, f -> true).setText("127.0.0.1");
			NetTest.find(c, JTextField.class, f -> !f.getText().equals("127.0.0.1")).setText("" + port);
		}, "Connect", "Bob");
	}

	@AfterClass
	public static void close() throws Exception {
		for (NetfittiWindow w : new NetfittiWindow[] {join, host})
			if (w != null) NetTest.edt(() -> { s(w).disconnect(); w.dispose(); });
	}

	static NetfittiWindow open(Consumer<NetfittiGameSettingsDialog> setup, String button, String name) throws Exception {
		Image[] images = new Image[4];
		String[] n = {"arrow.gif", "arrowMask.gif", "chat.png", "background.png"};
		for (int i = 0; i < 4; i++) images[i] = Toolkit.getDefaultToolkit().getImage(ShapesTest.class.getResource("Resources/" + n[i]));
		NetfittiWindow[] w = new NetfittiWindow[1];
		NetTest.edt(() -> { w[0] = new NetfittiWindow(900, 700, images, null); w[0].init(); });
		// Only one settings dialog is expected to be showing at this point.
		NetfittiGameSettingsDialog d = window(NetfittiGameSettingsDialog.class);
		NetTest.edt(() -> setup.accept(d));
		click(d, button);
		NetTest.until("players view", () -> NetTest.button(d, "Enter") != null);
		NetTest.edt(() -> NetTest.find(d, JTextField.class, f -> true).setText(name));
		click(d, "Enter");
		click(d, "Draw");
		NetTest.until("running", () -> w[0].theGame != null && w[0].theGame.getStatus() == 2);
		return w[0];
	}

	static void click(Container c, String text) throws Exception {
		NetTest.until(text, () -> NetTest.button(c, text) != null && NetTest.button(c, text).isEnabled());
		// Unlike NetTest.click this waits until the click's listeners have run, so it suits
		// buttons that open no modal dialog.
		NetTest.edt(() -> NetTest.button(c, text).doClick());
	}

	static <T extends Window> T window(Class<T> k) throws Exception {
		Window[] found = new Window[1];
		NetTest.until(k.getName(), () -> {
			for (Window w : Window.getWindows())
				if (k.isInstance(w) && w.isShowing()) found[0] = w;
			return found[0] != null;
		});
		return k.cast(found[0]);
	}

	static NetfittiSettings s(NetfittiWindow w) {
		return (NetfittiSettings) w.settings;
	}

	static EntityVector shapes(NetfittiWindow w) {
		return w.theGame.getShapes();
	}

	static ShapeEntity shape(NetfittiWindow w, int i) {
		return (ShapeEntity) shapes(w).get(i);
	}

	/** Mouse event at canvas (x, y) on the window's canvas panel. */
	static void mouse(NetfittiWindow w, int id, int x, int y, int n) throws Exception {
		FittiPanel p = w.theFittiPanel;
		// Canvas to panel: add the offset and subtract the visible origin, so canvas (20,20) with
		// offset (10,5) and origin (0,0) lands at (30,25). Drags carry the button-1 down mask;
		// other events no modifiers.
		NetTest.edt(() -> p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
			x + p.getOffset().width - p.getVisible().x, y + p.getOffset().height - p.getVisible().y, n, false, MouseEvent.BUTTON1)));
	}

	static void key(NetfittiWindow w, int id, int code, char c) throws Exception {
		FittiPanel p = w.theFittiPanel;
		NetTest.edt(() -> p.dispatchEvent(new KeyEvent(p, id, System.currentTimeMillis(), 0, code, c)));
	}

	/** With the tool, press at the first point, drag through the others, release, at a user's pace. */
	static void draw(NetfittiWindow w, int tool, int... p) throws Exception {
		// The tool is chosen through settings before the press.
		NetTest.edt(() -> s(w).setShapeType(tool));
		mouse(w, MouseEvent.MOUSE_PRESSED, p[0], p[1], 1);
		// Settling after the press, the drags and the release keeps the three phases in order on
		// both games.
		settle();
		for (int i = 2; i < p.length; i += 2) mouse(w, MouseEvent.MOUSE_DRAGGED, p[i], p[i + 1], 0);
		settle();
		mouse(w, MouseEvent.MOUSE_RELEASED, p[p.length - 2], p[p.length - 1], 1);
		settle();
	}

	/** Waits for a few steps of both games, so every command sent before has been applied on both. */
	static void settle() throws Exception {
		int a = host.theGame.getIterations(), b = join.theGame.getIterations();
		// More than two steps each, that is at least three, on both games.
		NetTest.until("steps", () -> host.theGame.getIterations() > a + 2 && join.theGame.getIterations() > b + 2);
	}

	static void menu(String command) throws Exception {
		NetTest.edt(() -> host.actionPerformed(new ActionEvent(host, ActionEvent.ACTION_PERFORMED, command)));
		settle();
	}

	/** Both canvases hold the same shapes, of these classes. */
	static void same(String classes) throws Exception {
		// Polls up to 15 seconds for equal text forms, then asserts so a mismatch reports both.
		for (int i = 0; i < 150 && !shapes(host).toString().equals(shapes(join).toString()); i++) Thread.sleep(100);
		assertEquals(shapes(host).toString(), shapes(join).toString());
		String c = "";
		// Class names joined by spaces; an empty canvas gives "".
		for (Object e : shapes(join)) c += " " + e.getClass().getName();
		assertEquals(classes, c.trim());
	}

	/** Edit, Clear on the host with nothing selected: it asks first. */
	static void clear() throws Exception {
		// With nothing selected Clear acts on the whole canvas and asks for confirmation.
		NetTest.edt(() -> host.theGame.deSelectAll());
		// invokeLater because the confirmation is modal.
		EventQueue.invokeLater(host::clear);
		Window[] ask = new Window[1];
		NetTest.until("asked", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && NetTest.button(w, "Clear") != null) ask[0] = w;
			return ask[0] != null;
		});
		click(ask[0], "Clear");
		settle();
		same("");
	}

	@Test
	public void everyKindOfShapeReachesTheOtherCanvas() throws Exception {
		clear();
		// Red, size 9 and alpha 100 for the host's next shapes, checked on the joiner's first
		// shape below.
		NetTest.edt(() -> { s(host).setShapeColor(0xff0000); s(host).setShapeSize(9); s(host).setShapeAlpha(100); });
		// By the expected class list, tools 0, 4, 5, 6, 7 and 2 give SprayCan, RectangleShape,
		// OvalShape, RectangleOutlineShape, OvalOutlineShape and ImageShape.
		draw(host, 0, 20, 20, 60, 50, 90, 30);
		draw(host, 4, 100, 20, 150, 60);
		draw(host, 5, 200, 60, 250, 20);
		draw(host, 6, 300, 20, 350, 60);
		draw(host, 7, 400, 20, 450, 60);
		draw(host, 2, 500, 20, 550, 60);
		draw(join, 0, 20, 100, 80, 120);
		same("SprayCan RectangleShape OvalShape RectangleOutlineShape OvalOutlineShape ImageShape SprayCan");
		ShapeEntity e = shape(join, 0);
		// Masking with 0xffffff drops alpha from getRGB.
		assertEquals(0xff0000, e.getColor().getRGB() & 0xffffff);
		assertEquals(100, e.getAlpha());
		assertEquals(9, e.getSize(), 0);
		// The oval was dragged from y 60 up to y 20, so its height is 20 - 60 = -40.
		assertEquals(-40, shape(join, 2).getHeight());
	}

	@Test
	public void shapesAreEditedOnEveryCanvas() throws Exception {
		clear();
		draw(host, 4, 100, 100, 150, 140);
		draw(host, 5, 300, 200, 340, 260);
		draw(host, 3, 110, 110, 130, 120);		// selector tool on the rectangle: moves it
		// The selector dragged 20 to the right moves the rectangle from 100 to 120.
		assertEquals(120, (int) shape(join, 0).getLocX());
		draw(host, 3, 90, 90, 400, 300);		// rubber band round both
		menu("Left");
		// Left aligns the oval to the rectangle's left edge, now 120.
		NetTest.until("aligned", () -> shape(join, 1).getLocX() == 120);
		((NetfittiClient) s(host).client).changeColor(0x00ff00);
		settle();
		assertEquals(0x00ff00, shape(join, 1).getColor().getRGB() & 0xffffff);
		draw(host, 3, 130, 220, 130, 220);	// select only the oval
		menu("Send to Back");
		// Sending the oval back puts it first.
		same("OvalShape RectangleShape");
		menu("Copy");
		menu("Paste");
		// The pasted copy goes on top.
		same("OvalShape RectangleShape OvalShape");
		NetTest.edt(() -> NetfittiWindow.clipboard.setContents(new StringSelection("plain text"), null));
		NetTest.edt(join::paste);	// by the joiner, on whose canvas the text is then selected
		settle();
		same("OvalShape RectangleShape OvalShape Text");
		assertEquals("plain text", ((Text) shape(join, 3)).getText());
		// A fifth shape, so that four remain once the text is deleted.
		draw(host, 4, 300, 300, 340, 340);
		FittiPanel p = join.theFittiPanel;	// the joiner's Backspace: its press, then its typed character
		NetTest.edt(() -> {
			synchronized (join.theGame) {	// the joiner's canvas waits until the host has deleted the text
				p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
				// Up to 200 × 50 ms, about 10 seconds, for the host's count to fall to four.
				for (int i = 0; i < 200 && shapes(host).size() > 4; i++) LockSupport.parkNanos(50000000);
				p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\b'));
			}
		});
		settle();
		same("OvalShape RectangleShape OvalShape RectangleShape");
		// Bring Forward and Bring to Front from a joiner whose selection the host has just changed:
		// the top shape one forward, and two shapes since deleted (index -1) to the front
		((NetfittiClient) s(join).client).moveShape(1, 3);
		((NetfittiClient) s(join).client).bringShapesToFront(new int[] {-1, -1});
		// The new oval forces a fresh exchange; the expected list shows the two requests above
		// left the four shapes in their order.
		draw(host, 5, 20, 20, 40, 40);
		same("OvalShape RectangleShape OvalShape RectangleShape OvalShape");
	}

	@Test
	public void textIsTypedInPlaceAndChangedInItsDialog() throws Exception {
		clear();
		NetTest.edt(() -> { s(host).setShapeType(1); s(host).setShapeSize(24); });
		// A zero-length drag with tool 1 places a text shape at (100,300) that the key events
		// below type into.
		draw(host, 1, 100, 300, 100, 300);
		for (char c : "Hi you".toCharArray()) key(host, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
		NetTest.until("typed", () -> text(join).equals("Hi you") && text(host).equals("Hi you") && shape(host, 0).getWidth() > 20);	// and drawn
		// Two press, release and click rounds with click counts 1 and 2 make a double click on the
		// text, which opens its dialog.
		for (int n = 1; n <= 2; n++) {
			mouse(host, MouseEvent.MOUSE_PRESSED, 110, 305, n);
			mouse(host, MouseEvent.MOUSE_RELEASED, 110, 305, n);
			mouse(host, MouseEvent.MOUSE_CLICKED, 110, 305, n);
		}
		TextShapeDialog d = window(TextShapeDialog.class);
		JTextField field = NetTest.find(d, JTextField.class, f -> true);
		assertTrue(field.getWidth() >= 10 * field.getFontMetrics(field.getFont()).charWidth('m'));	// ten columns
		NetTest.edt(() -> field.setText("Hello there"));
		click(d, "OK");
		NetTest.until("changed", () -> text(host).equals("Hello there") && text(join).equals("Hello there"));
	}

	/** The text of the only shape; the box a Text measures when drawn may differ between canvases. */
	static String text(NetfittiWindow w) {
		return shapes(w).size() == 1 ? ((Text) shape(w, 0)).getText() : "";
	}

	static EntityVector everyKind() {
		EntityVector v = new EntityVector();
		// A two-point spray can, an image with a space in its path and page 2, a negative-width
		// rectangle and an empty Text, so unusual values pass through both forms.
		SprayCan sc = new SprayCan(6, 0xff0000, 200);
		sc.addPoint(10, 10);
		sc.addPoint(30, 40);
		ImageShape is = new ImageShape(1, 2, 3);
		is.setSourceLocation("/tmp/a picture.png");
		is.pageNum = 2;
		RectangleShape r = new RectangleShape(3, 5, 6);
		r.setWidth(-20);
		v.add(sc);
		v.add(new Text(14, 0xff00, 100, "two\nlines"));
		v.add(new Text(12, 0, 255, ""));
		v.add(r);
		v.add(new RectangleOutlineShape(3, 5, 6));
		v.add(new OvalShape(7, 8));
		v.add(new OvalOutlineShape(9, 10));
		v.add(is);
		return v;
	}

	@Test
	public void everyKindOfShapeComesBackFromItsTextAndBinaryForms() throws Exception {
		String s = everyKind().toString();
		// A Text's form gives its colour 65280 (0xff00), alpha, then the length 9 of "two\nlines"
		// before the text, whose newline prints as a space.
		assertTrue(s.contains(" Text 0 0 0 0 14.0 65280 100 9 two lines "));
		EntityVector t = new EntityVector();
		// The trailing 7 checks that reading stops at the list's end and leaves that token for the
		// next read.
		Scanner sc = new Scanner(s + " 7", " \n", true);
		t.fromString(sc);
		assertEquals(s, t.toString());
		assertEquals("7", sc.readNextToken());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		everyKind().write(new DataOutputStream(out));
		EntityVector b = new EntityVector();
		b.read(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		// Both sides have "two lines" turned into "two\nlines", so the text's separator does not
		// affect the comparison.
		assertEquals(s.replace("two lines", "two\nlines"), b.toString().replace("two lines", "two\nlines"));
	}

	@Test
	public void textThatIsNoShapeListIsRefused() {
		// Plain words, a class that is no shape, and a cut-off Text: each must throw a
		// RuntimeException.
		for (String s : new String[] {"hello world", "1 java.lang.String", "2 Text 0 0"}) {
			try {
				new EntityVector().fromString(new Scanner(s, " \n", true));
				fail(s);
			}
			catch (RuntimeException e) {
			}
		}
	}

	@Test
	public void shapesDraggedUpAndLeftAreHitWhereTheyAreDrawn() {
		RectangleShape r = new RectangleShape(1, 0, 255);
		r.place(100, 100);
		r.setWidth(-40);
		r.setHeight(-30);
		// Negative width and height make the rectangle span x 60 to 100 and y 70 to 100, so
		// (70,80) is inside and (110,110) is not.
		assertTrue(r.clickedInside(70, 80));
		assertFalse(r.clickedInside(110, 110));
		Selector band = new Selector(50, 50);
		band.setWidth(30);
		band.setHeight(30);
		// The 30 by 30 band from (50,50) reaches (80,80), overlapping the rectangle's corner.
		assertTrue(r.collide(band));
	}

	@Test
	public void receivedShapesReplaceTheOldOnesOnTheCanvas() {
		NetfittiGame g = new NetfittiGame();
		EntityVector old = new EntityVector(), fresh = new EntityVector();
		old.add(new RectangleShape(1, 0, 255));
		fresh.add(new OvalShape(0, 255));
		g.setShapes(old);
		g.setShapes(fresh);
		// The second list replaces the first rather than being merged into it, and the game ends
		// in status 2.
		assertEquals(fresh, g.entities);
		assertEquals(2, g.getStatus());
	}
}
