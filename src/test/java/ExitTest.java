/*
 * Checks that choosing Exit keeps state for the next start. The star key (42) turns sound off and
 * a name is saved through name entry before Exit, then the fields in memory are overwritten and
 * loadSettings and loadHighScores must bring back the sound setting, the saved-name flag, the name
 * and rank -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitSavesWhatTheNextStartReadsBack() throws Exception {
		final GameCanvas game = Phone.start();
		Phone.choose(5);
		Phone.waitForState(7, 2000);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);

		Phone.press(42);
		// Sound has to be on before the star key, so this assertion expects it to start enabled.
		assertFalse(SoundManager.enabled);
		Phone.openNameEntry();
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(5, 2000);
		Phone.press(Phone.SOFT2);
		String name = game.highScoreNames[0];

		Phone.choose(6);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MidletApp.destroyed;
			}
		}, 2000);

		// What the next start reads: the settings, then the high scores.
		SoundManager.enabled = true;
		game.nameSaved = false;
		game.highScoreNames[0] = "";
		// Rank 5 is a value loadHighScores must overwrite, so the -1 check below shows the stored
		// rank was read.
		game.highScoreRanks[0] = 5;
		game.loadSettings();
		game.loadHighScores();
		assertFalse(SoundManager.enabled);
		assertTrue(game.nameSaved);
		assertEquals(name, game.highScoreNames[0]);
		assertEquals(-1, game.highScoreRanks[0]);
	}
}
