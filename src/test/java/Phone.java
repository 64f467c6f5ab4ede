/*
 * Drives the game from JUnit. start() boots MicroEmulator headless once per JVM with an in-memory
 * record store and waits for GameCanvas to initialize; press, hold and release send key events
 * through MIDletBridge. Every wait polls a Condition every 5 ms and fails with an AssertionError
 * at its timeout, and choose, openNameEntry and throwOnce chain these into menu moves and a whole
 * throw.
 */
import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
* Starts the MIDlet in MicroEmulator in this JVM, presses its keys and
* waits for its state.
*/
public final class Phone {
	public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT1 = 21, SOFT2 = 22;

	private static boolean started = false;

	public static synchronized GameCanvas start() throws Exception {
		// The flag makes calls from later test classes in the same JVM skip booting and just wait
		// for the running canvas.
		if(!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--device", "device/javelin/device.xml", "--rms", "memory",
				"--appclassloader", "system", "--propertiesjad", new File("target/javelin.jad").getAbsolutePath(),
				"MidletApp"});
		}
		waitFor(new Condition() {
			public boolean holds() {
				return MidletApp.instance != null && GameCanvas.instance.initialized;
			}
		}, 10000);
		return GameCanvas.instance;
	}

	public static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		// Two frames, 40 ms, give the game loop time to react before the caller reads its state.
		frames(2);
	}

	public static void hold(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	public static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Picks a menu item (0 Challenge to 6 Exit) from the menu. */
	public static void choose(int item) {
		waitForState(0, 5000);
		// Steps one item at a time toward the target, re-reading menuItem after every press.
		while(GameCanvas.menuItem != item)
			press(GameCanvas.menuItem < item ? DOWN : UP);
		press(SELECT);
	}

	/** Opens the name entry screen from the menu through the options. */
	public static void openNameEntry() {
		choose(3);
		waitForState(5, 2000);
		// Options row 1 is the one that opens name entry, state 10.
		while(GameCanvas.mode != 1)
			press(DOWN);
		press(SELECT);
		waitForState(10, 2000);
	}

	/** One attempt: run-up, speed-up for the given time, throw, and the landing. */
	public static void throwOnce(long runUp, long speedUp) {
		final GameCanvas game = GameCanvas.instance;
		sleep(350);
		press(SELECT);
		sleep(runUp);
		press(SELECT);
		sleep(speedUp);
		press(SELECT);
		// lapCount reaching 4 marks the landing; the 600 ms after it gives the game time before
		// the caller presses again.
		waitFor(new Condition() {
			public boolean holds() {
				return game.lapCount == 4;
			}
		}, 5000);
		sleep(600);
	}

	/** Waits until the game's state is the given one and no change is pending. */
	public static void waitForState(final int state, long timeout) {
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.instance.state == state && GameCanvas.instance.screenState == -1;
			}
		}, timeout);
		frames(2);
	}

	public static void waitFor(Condition condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while(!condition.holds()) {
			// The deadline is checked only after holds() fails, so a condition that turns true
			// right at the timeout still passes.
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(5);
		}
	}

	/** Lets the game paint a few more frames. */
	public static void frames(int count) {
		// 20 ms a frame, so frames(2) waits 40 ms.
		sleep(20L * count);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}
}
