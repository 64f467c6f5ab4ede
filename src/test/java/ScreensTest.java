/*
 * Drives the menu, options, high-score, name-entry and instructions screens by key presses and
 * reads GameCanvas's static cursor fields after each press. Every test returns to the menu with
 * SOFT2, because the next one starts with choose(), which waits for state 0. The last test shows
 * another Displayable to pause a throw in progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {
	private static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
	}

	@Test
	public void menuWrapsAround() {
		Phone.choose(0);
		Phone.waitForState(2, 2000);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
		// UP from item 0 wraps to the last item, 6, and DOWN wraps back to 0.
		Phone.press(Phone.UP);
		assertEquals(6, GameCanvas.menuItem);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameCanvas.menuItem);
	}

	@Test
	public void highScoresScrollBetweenTheirEnds() {
		Phone.choose(2);
		Phone.waitForState(4, 2000);
		// UP at the top stays at row 0; seven DOWNs stop at row 5, so the highlight is held at
		// both ends.
		Phone.press(Phone.UP);
		assertEquals(0, GameCanvas.highlightRow);
		for(int i = 0; i < 7; i++)
			Phone.press(Phone.DOWN);
		assertEquals(5, GameCanvas.highlightRow);
		Phone.press(Phone.UP);
		assertEquals(4, GameCanvas.highlightRow);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}

	@Test
	public void optionsSwitchTheSound() {
		Phone.choose(3);
		Phone.waitForState(5, 2000);
		// Options row 0 is the sound switch.
		while(GameCanvas.mode != 0)
			Phone.press(Phone.UP);
		boolean sound = SoundManager.enabled;
		Phone.press(Phone.SELECT);
		assertEquals(!sound, SoundManager.enabled);
		// A toggle less than 500 ms old shows the switch went through setEnabled.
		assertTrue(System.currentTimeMillis() - GameCanvas.lastClickTime < 500);
		Phone.press(Phone.SELECT);
		assertEquals(sound, SoundManager.enabled);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}

	@Test
	public void starSwitchesTheSoundOnAnyScreen() {
		Phone.choose(4);
		Phone.waitForState(6, 2000);
		boolean sound = SoundManager.enabled;
		// Key code 42 is the star key; it toggles sound here on the instructions screen, state 6.
		Phone.press(42);
		assertEquals(!sound, SoundManager.enabled);
		assertTrue(System.currentTimeMillis() - GameCanvas.lastClickTime < 500);
		Phone.press(42);
		assertEquals(sound, SoundManager.enabled);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}

	/** Name entry, opened from the options. */
	@Test
	public void nameEntryTypesErasesRepeatsAndKeepsTheName() {
		Phone.openNameEntry();
		// The last cell (column 6, row 4) erases.
		while(game.highScoreNames[0].length() > 0) {
			moveTo(6, 4);
			Phone.press(Phone.SELECT);
		}
		moveTo(1, 0);
		// Eight presses of B leave six letters, so a name holds at most six characters.
		for(int i = 0; i < 8; i++)
			Phone.press(Phone.SELECT);
		assertEquals("BBBBBB", game.highScoreNames[0]);
		moveTo(6, 4);
		// With the name full, one erase and the cell at column 2, row 3 replace only the last
		// letter.
		Phone.press(Phone.SELECT);
		moveTo(2, 3);
		Phone.press(Phone.SELECT);
		assertEquals("BBBBBX", game.highScoreNames[0]);
		// A held key moves on every 200 ms.
		moveTo(0, 0);
		// One move comes on the press and one every 200 ms after it, so 700 ms from column 0
		// reaches column 3 or more.
		Phone.hold(Phone.RIGHT);
		Phone.sleep(700);
		Phone.release(Phone.RIGHT);
		assertTrue("column " + GameCanvas.column, GameCanvas.column >= 3);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(5, 2000);
		assertEquals("BBBBBX", game.highScoreNames[0]);
		// Leaving with SOFT2 keeps the edited name and marks it saved.
		assertTrue(game.nameSaved);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}

	/**
	 * Moves only RIGHT and DOWN, relying on the grid wrapping to reach cells to the left or above.
	 */
	private static void moveTo(int column, int row) {
		while(GameCanvas.column != column)
			Phone.press(Phone.RIGHT);
		while(GameCanvas.row != row)
			Phone.press(Phone.DOWN);
	}

	@Test
	public void instructionsNameTheSelectKeyAndScroll() {
		Phone.choose(4);
		Phone.waitForState(6, 2000);
		// String 31 is the instruction text with its %s filled in by the name of the select key,
		// keyCodes[13].
		String text = Utils.getString(31);
		assertFalse(text.indexOf("%s") >= 0);
		assertTrue(text.indexOf(game.getKeyName(GameCanvas.keyCodes[13])) >= 0);
		// instructionsLayout[8] is the furthest scroll; above 0 means the text is taller than its
		// box.
		assertTrue(game.instructionsLayout[8] > 0);
		Phone.hold(Phone.DOWN);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// A held DOWN must bring the scroll position [7] exactly to the limit, and a held
				// UP back to 0.
				return game.instructionsLayout[7] == game.instructionsLayout[8];
			}
		}, 2000);
		Phone.release(Phone.DOWN);
		Phone.hold(Phone.UP);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.instructionsLayout[7] == 0;
			}
		}, 2000);
		Phone.release(Phone.UP);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}

	@Test
	public void hidingTheCanvasPausesTheThrowUntilAResumeKey() {
		Phone.choose(1);
		Phone.waitForState(2, 2000);
		Phone.sleep(350);
		Phone.press(Phone.SELECT);
		Phone.sleep(300);
		Display display = Display.getDisplay(MidletApp.instance);
		// Showing another Displayable hides the canvas, which pauses the run-up.
		display.setCurrent(new Form("Call"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.paused;
			}
		}, 2000);
		int distance = game.computeDistance(System.currentTimeMillis());
		Phone.sleep(300);
		// While paused the distance stays the same even though 300 ms of wall-clock time pass.
		assertEquals(distance, game.computeDistance(System.currentTimeMillis()));
		display.setCurrent(game);
		Phone.sleep(300);
		// Showing the canvas again does not resume, nor does LEFT; only SOFT1 does, and lapCount 1
		// shows the throw is still in its run-up.
		assertTrue(game.paused);
		Phone.press(Phone.LEFT);
		assertTrue(game.paused);
		Phone.press(Phone.SOFT1);
		assertFalse(game.paused);
		assertEquals(1, game.lapCount);
		Phone.sleep(200);
		assertTrue(game.computeDistance(System.currentTimeMillis()) > distance);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}
}
