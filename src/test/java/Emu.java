import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test runner: starts GameMIDlet in MicroEmulator headless (once per JVM; surefire forks one JVM
 * per test class) and runs the test class through the MIDlet's own class loader, so the game's
 * String.class.getResourceAsStream calls read the MIDlet's resources and the test sees the running
 * game's statics. Use it as {@code @RunWith(Emu.class)}; the test then calls the game's classes
 * directly, presses keys with {@link #press} and waits with {@link #waitFor}.
 */
public class Emu extends BlockJUnit4ClassRunner {
	/** Key codes as the emulated phone sends them. */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * Set once per JVM and shared by every test class this runner loads in it.
	 */
	private static ClassLoader midletLoader;

	public Emu(Class testClass) throws Exception {
		// The test class is loaded again through the MIDlet's loader, so its references to game
		// classes resolve to the running game's classes and statics.
		super(loader().loadClass(testClass.getName()));
	}

	static synchronized ClassLoader loader() throws Exception {
		// Starts the emulator only when no MIDlet runs yet; a later test class in the same JVM
		// reuses the running one.
		if (midletLoader == null && MIDletBridge.getCurrentMIDlet() == null) {
			Headless.main(new String[] { "--appclasspath", "target/classes", "--appclasspath", "target/test-classes",
					"GameMIDlet", "--propertiesjad", "src/main/jad/game.jad" });
		}
		if (midletLoader == null) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			midletLoader = midlet.getClass().getClassLoader();
			// The test framework, the emulator and this runner stay the test JVM's own classes.
			Field names = midletLoader.getClass().getDeclaredField("noPreporcessingNames");
			names.setAccessible(true);
			// A prefix match on "Emu" also covers Emu$Condition, so the test's anonymous
			// conditions implement the same interface that waitFor takes.
			names.set(midletLoader, new java.util.HashSet() {
				public boolean contains(Object name) {
					String s = (String) name;
					return s.startsWith("org.junit.") || s.startsWith("org.hamcrest.") || s.startsWith("org.microemu.")
							|| s.startsWith("Emu") || super.contains(name);
				}
			});
		}
		return midletLoader;
	}

	/** The game's canvas (GameCanvas.instance), once the MIDlet has made it. */
	public static Canvas canvas() {
		try {
			Class c = Class.forName("GameCanvas", true, loader());
			return (Canvas) c.getField("instance").get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key as the phone would, holding it for a few frames. */
	public static void press(int keyCode) {
		key("keyPressed", keyCode);
		// The pauses keep the key down across frames so the game sees the press, then let it see
		// the release before the next key.
		pause(150);
		key("keyReleased", keyCode);
		pause(150);
	}

	/** Holds a key down for the given time, then lets it go. */
	public static void hold(int keyCode, long ms) {
		key("keyPressed", keyCode);
		pause(ms);
		key("keyReleased", keyCode);
		pause(100);
	}

	private static void key(String name, int keyCode) {
		try {
			// keyPressed and keyReleased are protected on Canvas, so they are reached by
			// reflection.
			Method m = Canvas.class.getDeclaredMethod(name, new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(canvas(), new Object[] { new Integer(keyCode) });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Something the test waits for; checked on the test's thread every few milliseconds. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails the test with the message after the time-out. */
	public static void waitFor(String what, long timeoutMs, Condition c) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!c.holds()) {
			// The time is checked only after a failing holds(), so a condition that already holds
			// passes even with a zero time-out.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	public static void pause(long ms) {
		try {
			// An interrupt ends the sleep early and is swallowed; the caller just gets a shorter
			// pause.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Writes what the screen shows (the canvas' back buffer) to a PNG file, to look at by hand. */
	public static void screenshot(String path) throws Exception {
		Field f = Class.forName("UiCanvas", true, loader()).getDeclaredField("buffer");
		f.setAccessible(true);
		Object image = f.get(canvas());
		java.awt.Image awt = (java.awt.Image) image.getClass().getMethod("getImage", new Class[0]).invoke(image, new Object[0]);
		// The copy is 176 by 220 pixels; any part of the buffer beyond that is cut off.
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(176, 220, java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(awt, 0, 0, null);
		javax.imageio.ImageIO.write(out, "png", new java.io.File(path));
	}
}
