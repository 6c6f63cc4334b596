/*
 * Tests the drawing application end to end. Some tests build windows in this JVM, write a drawing
 * and reopen it. Others start Child in a separate JVM with a fresh temporary home, so preferences
 * and launch counts start empty, and check the one summary line each scenario prints. Child runs
 * main, waits for the first window's dialog, acts through fired menu commands, then ends by Close
 * or Quit; run asserts that the process exits with 0 within 60 seconds. The last tests pin how
 * Scanner reads integers, length-prefixed strings and tokens.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;
import org.solrono.application.Application;
import org.solrono.application.OnlineRegisterDialog;
import org.solrono.doc.DocWindow;
import org.solrono.doc.Scanner;


/** The application and its documents, and the Scanner rules. */
public class AppDocTest {
	/** The program in its own JVM: Netfitti.main, then what a user does (see the scenarios). */
	public static class Child {
		public static void main(String[] a) throws Exception {
			// copyOfRange drops a[0], the scenario name, so main gets only the rest; for "open
			// a.ftt b.ftt" it receives the two file paths.
			Netfitti.main(java.util.Arrays.copyOfRange(a, 1, a.length));
			NetfittiWindow w = window(0);
			// The restart test expects "launched 1 width 640" on the first run and "launched 2
			// width 480" on the second, because the first run's quit path sets width 480 as the
			// default.
			System.out.println("launched " + Netfitti.timesLaunched + " width " + ((NetfittiSettings)w.settings).width);
			if(a[0].equals("open")) {
				NetfittiWindow w2 = window(1);
				Thread.sleep(500);
				System.out.println("opened " + w.getTitle() + " " + w2.getTitle() + " " + DocWindow.wVector.size());
			}
			if(a[0].equals("new")) {
				EventQueue.invokeAndWait(w::start); // Draw
				fire(w, "New");
				NetfittiWindow w2 = window(1);
				EventQueue.invokeAndWait(w2::start);
				// the window on top shows its colour at the centre of the screen
				cover(w, Color.RED);
				cover(w2, Color.BLUE);
				Thread.sleep(1000);
				Point p = new Point(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
				// w2 opened after w and should cover it, so the centre is expected not to be red
				// yet.
				boolean before = new Robot().getPixelColor(p.x, p.y).equals(Color.RED);
				// The command names w by its index in w2's window menu list, so choosing that
				// entry should bring w to the front.
				fire(w2, "WINDOW " + ((NetfittiMenuBar)w2.getJMenuBar()).getWindows().indexOf(w));
				Thread.sleep(1000);
				// before and the new sample are printed with no space between them; the expected
				// "front falsetrue" means blue first, then red.
				System.out.println("windows " + DocWindow.wVector.size() + " front " + before + new Robot().getPixelColor(p.x, p.y).equals(Color.RED));
			}
			if(a[0].equals("close"))
				fire(w, "Close");
			else {
				NetfittiSettings s = new NetfittiSettings();
				s.width = 480; // Settings, Set as Default
				// invokeAndWait finishes setSettings before Quit is queued, so Quit runs with the
				// new default in place.
				EventQueue.invokeAndWait(() -> Netfitti.application.setSettings(s));
				fire(w, "Quit");
			}
		}

		static void cover(JFrame f, Color c) throws Exception {
			EventQueue.invokeAndWait(() -> {
				JPanel p = new JPanel();
				p.setBackground(c);
				f.setGlassPane(p);
				p.setVisible(true);
			});
		}

		/** Window i, once its connection dialog shows. */
		static NetfittiWindow window(int i) throws Exception {
			// Polls every 100 ms, 200 times, about 20 seconds; a window counts only once a window
			// it owns is showing.
			for(int t = 0; t < 200; t++, Thread.sleep(100))
				if(DocWindow.wVector.size() > i)
					for(Window d : ((Window)DocWindow.wVector.get(i)).getOwnedWindows())
						if(d.isShowing()) return (NetfittiWindow)DocWindow.wVector.get(i);
			// Exit code 2 makes run's exit-value assertion fail and print the child's output.
			System.exit(2);
			return null;
		}
	}

	static void fire(DocWindow w, String command) {
		// Returns at once; commands fired in sequence run in that order on the event thread.
		EventQueue.invokeLater(() -> w.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** Runs Child in home; asserts that the program ended by itself with 0 and returns its output. */
	static String run(File home, String... scenario) throws Exception {
		File out = new File(home, "out.txt");
		// user.home points at the temporary directory, so each child reads and writes its own
		// preferences; the class path comes from surefire's property under Maven, else from
		// java.class.path.
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			"-Duser.home=" + home, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9", Child.class.getName()));
		cmd.addAll(java.util.List.of(scenario));
		Process p = new ProcessBuilder(cmd)
			.redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// Kills a child that is still running after the timeout; when it has already ended, this
		// does nothing.
		p.destroyForcibly();
		String s = new String(Files.readAllBytes(out.toPath()));
		assertTrue("the program did not end: " + s, ended);
		assertEquals(s, 0, p.exitValue());
		return s;
	}

	static File home() throws Exception {
		return Files.createTempDirectory("appdoc").toFile();
	}

	static String text(Component c) {
		return c instanceof JLabel ? ((JLabel)c).getText() : c instanceof AbstractButton ? ((AbstractButton)c).getText() : null;
	}

	/** The first component of class k inside c whose text contains s (any text when s is null). */
	static <T extends Component> T find(Container c, Class<T> k, String s) {
		for(Component x : c.getComponents()) {
			// Searches depth first, so the first match in component order wins, nested matches
			// included.
			if(k.isInstance(x) && (s == null || text(x) != null && text(x).contains(s))) return k.cast(x);
			if(x instanceof Container && find((Container)x, k, s) != null) return find((Container)x, k, s);
		}
		return null;
	}

	/** Waits for a showing window holding a label or button with text s. */
	static Window shown(String s) throws Exception {
		// Retries every 100 ms, about 10 seconds in all, before failing.
		for(int t = 0; t < 100; t++, Thread.sleep(100))
			for(Window w : Window.getWindows())
				if(w.isShowing() && find(w, Component.class, s) != null) return w;
		throw new AssertionError("no window shows " + s);
	}

	static NetfittiWindow open(Netfitti app, File f) throws Exception {
		EventQueue.invokeAndWait(() -> app.openWindow(f));
		// Relies on openWindow appending the new window as the last element of wVector.
		return (NetfittiWindow)DocWindow.wVector.lastElement();
	}

	@Test(timeout = 60000)
	public void saveAndOpenKeepShapesAndSettings() throws Exception {
		File f = new File(home(), "drawing.ftt");
		Netfitti app = new Netfitti();
		NetfittiWindow w = new NetfittiWindow(768, 670, app.images, null);
		((NetfittiSettings)w.settings).width = 500;
		w.theGame = w.createGame(null);
		w.theGame.addShape(9, 10, 0xff0000, 200, 4);
		w.theGame.addShape(9, 8, 0x00ff00, 255, 7);
		// Calling writeFile directly skips the file chooser that Save As would show.
		w.writeFile(f); // what Save As writes once the file is chosen
		NetfittiWindow o = open(app, f);
		assertEquals(2, o.theGame.getShapes().size());
		// Shape classes are checked by position: index 1 must come back as OvalOutlineShape, and
		// after the added shape, index 2 as OvalShape.
		assertEquals(OvalOutlineShape.class, o.theGame.getShapes().get(1).getClass());
		assertEquals(500, ((NetfittiSettings)o.settings).width);
		o.theGame.addShape(9, 5, 0, 255, 5);
		// Save writes back to the file o was opened from, so reopening f must show three shapes.
		EventQueue.invokeAndWait(() -> o.actionPerformed(new ActionEvent(o, 0, "Save")));
		NetfittiWindow o2 = open(app, f);
		assertEquals(3, o2.theGame.getShapes().size());
		assertEquals(OvalShape.class, o2.theGame.getShapes().get(2).getClass());
		for(DocWindow x : new DocWindow[] {w, o, o2}) EventQueue.invokeAndWait(x::dispose);
	}

	@Test(timeout = 90000)
	public void filesNamedOnTheCommandLineOpenAsDrawings() throws Exception {
		File home = home();
		Netfitti app = new Netfitti();
		NetfittiWindow w = new NetfittiWindow(768, 670, app.images, null);
		w.theGame = w.createGame(null);
		w.theGame.addShape(9, 10, 0xff0000, 200, 4);
		w.writeFile(new File(home, "a.ftt"));
		w.writeFile(new File(home, "b.ftt"));
		String out = run(home, "open", home + "/a.ftt", home + "/b.ftt");
		// Both orders are accepted because the two files may open in either order; the trailing 2
		// is the window count.
		assertTrue(out, out.contains("opened a.ftt b.ftt 2") || out.contains("opened b.ftt a.ftt 2"));
	}

	@Test(timeout = 90000)
	public void newOpensAWindowAndTheWindowMenuBringsOneToTheFront() throws Exception {
		assertTrue(run(home(), "new").contains("windows 2 front falsetrue"));
	}

	@Test(timeout = 150000)
	public void launchCountAndDefaultSettingsSurviveARestart() throws Exception {
		File home = home();
		assertTrue(run(home, "quit").contains("launched 1 width 640"));
		assertTrue(run(home, "quit").contains("launched 2 width 480"));
	}

	@Test(timeout = 60000)
	public void aboutAndRegistrationStayUnregistered() throws Exception {
		Netfitti app = new Netfitti();
		// A name with no valid code is refused, and the registration name must stay empty.
		EventQueue.invokeLater(() -> app.actionPerformed(new ActionEvent(this, 0, "Enter Registration...")));
		Window d = shown("Please enter your registration for Netfitti:");
		EventQueue.invokeLater(() -> {
			find(d, JTextField.class, null).setText("Ann");
			find(d, AbstractButton.class, "OK").doClick();
		});
		shown("not a valid registration code").dispose();
		assertEquals("", Application.getRegistrationName());
		EventQueue.invokeAndWait(app::handleAbout);
		shown("Unregistered Version. Please register!").dispose();

		// online (Web Start): name and code go to the site (its stand-in), which refuses them
		site.SiteStandIn site = new site.SiteStandIn(0, null);
		// Repoints the proxy port at the local site server so the dialog's request reaches it;
		// finally restores 9 for later tests in this JVM.
		System.setProperty("http.proxyPort", "" + site.getPort());
		try {
			EventQueue.invokeLater(() -> new OnlineRegisterDialog(Netfitti.registerPath, "Online:", null, app, true).setVisible(true));
			Window o = shown("Online:");
			EventQueue.invokeLater(() -> {
				find(o, JTextField.class, null).setText("Ann B");
				find(o, AbstractButton.class, "OK").doClick();
			});
			shown("not accepted").dispose();
			assertEquals("", Application.getRegistrationName());
		} finally {
			site.stop();
			System.setProperty("http.proxyPort", "9");
		}
	}

	@Test(timeout = 90000)
	public void closeTheLastWindowEndsTheProgram() throws Exception {
		File home = home();
		assertTrue(run(home, "close").contains("launched 1"));
		assertTrue(new File(home, ".netfitti-prefs").exists());
	}

	@Test
	public void scannerReadsLengthPrefixedStringsAndTokens() {
		// Trace: 14 is read as an integer; 11 is a length giving "hello world"; 0 gives ""; the
		// double space is skipped before -5; getInput returns the rest "7 x" without consuming it;
		// then 7, "x", and "" at the end.
		Scanner s = new Scanner("14 11 hello world 0  -5\n7 x", " \n", true);
		assertEquals(14, s.readInteger());
		assertEquals("hello world", s.readString());
		assertEquals("", s.readString());
		assertEquals(-5, s.readInt());
		assertEquals("7 x", s.getInput());
		assertEquals(7L, s.readLong());
		assertEquals("x", s.readNextToken());
		assertEquals("", s.readNextToken());
	}

	@Test(expected = NumberFormatException.class)
	public void scannerRejectsANonNumber() {
		// "WINDOW" is not a number, so readInteger throws.
		new Scanner("WINDOW 2", " ", true).readInteger();
	}

	@Test(expected = StringIndexOutOfBoundsException.class)
	public void scannerStringLongerThanTheInputThrows() {
		// The length 5 asks for more characters than the three left in "abc".
		new Scanner("5 abc", " ", true).readString();
	}
}
