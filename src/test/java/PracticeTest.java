/*
 * Plays practice mode, menu item 1, through the key path. Three throws with longer and longer
 * speed-ups must each score, and SOFT2 afterward shows the high scores with the best of the three
 * in row 0. A second run presses only twice and expects the attempt marked as a foul.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PracticeTest {
	private static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
	}

	@Test
	public void threeThrowsEndOnTheHighScores() {
		Phone.choose(1);
		Phone.waitForState(2, 2000);
		for(int attempt = 0; attempt < 3; attempt++) {
			assertEquals(attempt, game.attempt);
			// Run-up 300 ms each time, speed-up 500, 900 and 1300 ms, so the three attempts
			// differ.
			Phone.throwOnce(300, 500 + 400 * attempt);
			assertTrue("scored " + game.attemptScores[attempt], game.attemptScores[attempt] > 0);
			if(attempt < 2)
				Phone.press(Phone.SELECT);
		}
		int best = Math.max(game.attemptScores[0], Math.max(game.attemptScores[1], game.attemptScores[2]));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(4, 2000);
		assertEquals(best, game.highScoreValues[0]);
		assertEquals(-1, game.highScoreRanks[0]);
	}

	@Test
	public void runningPastTheLineIsAFoul() {
		Phone.choose(1);
		Phone.waitForState(2, 2000);
		Phone.sleep(350);
		Phone.press(Phone.SELECT);
		Phone.sleep(300);
		Phone.press(Phone.SELECT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.lapCount == 4;
			}
		}, 5000);
		// With no third press the throw is never released: the run goes past distance 720 and the
		// attempt is scored -2.
		assertEquals(-2, game.attemptScores[0]);
		assertTrue(game.lapDistances[3] > 720);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}
}
