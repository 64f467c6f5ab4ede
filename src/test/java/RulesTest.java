/*
 * Calls GameCanvas's rules directly on the live canvas while it shows the menu, with its timer
 * paused. Each test writes lap or high-score arrays by hand and checks the computed distances,
 * speeds, flight offsets, score URL and parsed high scores against worked numbers. Utils text
 * layout and hex encoding are checked the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
* The rules that the jobs rest on, on the running game while it shows its menu.
*/
public class RulesTest {
	private static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
		Phone.waitForState(0, 10000);
		game.timerPaused = true;
	}

	@Test
	public void runUpAndSpeedUp() {
		game.lapCount = 1;
		game.lapTimes[1] = 2000;
		// During the run-up the speed is a flat 150 a second, so 2000 ms gives distance 300.
		assertEquals(300, game.computeDistance(0));
		assertEquals(150, game.computeSpeed(0));

		// The speed-up goes on from where the run-up ended.
		game.lapCount = 2;
		game.lapTimes[1] = 1000;
		game.lapTimes[2] = 1000;
		assertEquals(150, game.computeDistance(0));
		// Speed-up times and the speeds they give: up 120 a second, then down 360, not below 150.
		int[] times = {0, 1000, 1500, 2000, 3000}, speeds = {150, 270, 330, 150, 150};
		int distance = -1;
		for(int i = 0; i < speeds.length; i++) {
			// lapTimes hold when each phase ends, so with the run-up ending at 1000 the speed-up
			// lasts times[i]; the distance must keep rising even after the speed falls back to
			// 150.
			game.lapTimes[2] = 1000 + times[i];
			assertEquals(speeds[i], game.computeSpeed(0));
			assertTrue(game.computeDistance(0) > distance);
			distance = game.computeDistance(0);
		}
	}

	@Test
	public void flightLandingAndScore() {
		game.attempt = 0;
		game.attemptScores[0] = -1;
		game.lapCount = 3;
		game.lapSpeeds[2] = 60;
		game.lapDistances[2] = 1000;
		game.lapTimes[2] = 1000;
		game.lapTimes[3] = 1204;
		// Flight starts at distance 1000 with speed 60 at 1000 ms: 204 ms later the offset is 12
		// and the distance 1048, and after 2000 ms it is on the ground (offset 0) at 1097.
		assertEquals(12, game.computeOffset(0));
		assertEquals(1048, game.computeDistance(0));
		game.lapTimes[3] = 3000;
		assertEquals(0, game.computeOffset(0));
		assertEquals(1097, game.computeDistance(0));

		game.attemptSnapshots[0] = 1020;
		// With the snapshot at 1020 and flight from 1000, recordLap moves to lap 4 and scores
		// 1000, while the landing distance stays 1097.
		game.recordLap(0);
		game.timerPaused = true;
		assertEquals(4, game.lapCount);
		assertEquals(1000, game.attemptScores[0]);
		assertEquals(1097, game.computeDistance(0));

		// A foul flies nowhere and keeps its -2.
		game.lapCount = 3;
		game.attemptScores[0] = -2;
		// With the -2 foul score the distance stays at the take-off value 1000 instead of 1097.
		assertEquals(1000, game.computeDistance(0));
		game.recordLap(0);
		game.timerPaused = true;
		assertEquals(-2, game.attemptScores[0]);
	}

	@Test
	public void scoreUrlFieldsAndChecksum() {
		game.challengeMode = false;
		game.nameSaved = false;
		game.highScoreValues[0] = 1234;
		String url = game.buildScoreUrl();
		String head = MidletApp.baseUrl + "phone=" + MidletApp.phone + "&game=2&score=1234&tms=";
		assertTrue(url, url.startsWith(head));
		int tms = Integer.parseInt(url.substring(head.length(), url.indexOf("&t=")));
		// The checksum covers the phone, the game number 2, the score and everything after &t=.
		// Each character is multiplied by its index and XORed with a byte of
		// TrackData.checksumKey, which repeats from its start when the text is longer.
		String text = MidletApp.phone + "2" + 1234 + url.substring(url.indexOf("&t=") + 3);
		int checksum = 0;
		for(int i = 0; i < text.length(); i++)
			checksum += (text.charAt(i) * i) ^ (TrackData.checksumKey[i % TrackData.checksumKey.length] & 0xFF);
		assertEquals(checksum, tms);

		game.challengeMode = true;
		game.nameSaved = true;
		game.bestScore = 777;
		game.highScoreNames[0] = "AB";
		// In challenge mode the URL carries bestScore instead of highScoreValues[0], the hex name
		// only because nameSaved is set, and c=1.
		url = game.buildScoreUrl();
		assertTrue(url, url.indexOf("&score=777&name=" + Utils.encodeHex("AB") + "&c=1&tms=") > 0);
		// The canvas is shared with the later tests, so the flags are put back.
		game.challengeMode = false;
		game.nameSaved = false;
	}

	@Test
	public void highScoreAnswersShortAndMalformed() {
		// Two full rank|name|score triples and a lone trailing 9: rows 0 and 1 are filled, the
		// incomplete third is dropped, and rows 2 to 10 are blanked to -1, "-" and 0.
		game.parseHighScores("3|" + Utils.encodeHex("Ann") + "|1500|1|" + Utils.encodeHex("Bo") + "|2000|9|");
		assertEquals(3, game.highScoreRanks[0]);
		assertEquals("Ann", game.highScoreNames[0]);
		assertEquals(1500, game.highScoreValues[0]);
		assertEquals("Bo", game.highScoreNames[1]);
		assertEquals(2000, game.highScoreValues[1]);
		for(int i = 2; i < 11; i++) {
			assertEquals(-1, game.highScoreRanks[i]);
			assertEquals("-", game.highScoreNames[i]);
			assertEquals(0, game.highScoreValues[i]);
		}
		try {
			// A rank that is not a number makes parseHighScores throw NumberFormatException.
			game.parseHighScores("first|00|1|");
			fail();
		} catch(NumberFormatException expected) {
		}
	}

	@Test
	public void textLayoutWrapsAndScrolls() {
		int height = GameCanvas.helpFont.getHeight();
		String text = "one two three four five six seven eight\nnine";
		short[] layout = Utils.layoutText(text, GameCanvas.helpFont, Utils.makeBounds(0, 0, 60, 2 * height));
		// layoutText packs its result in a short array: [1] is the line count, [8] the furthest
		// scroll, and line i has its start, end and width at 9+3i, 10+3i and 11+3i.
		int lines = layout[1];
		assertTrue(lines >= 4);
		for(int i = 0; i < lines; i++)
			assertTrue(layout[11 + 3 * i] <= 60);
		assertEquals("nine", text.substring(layout[9 + 3 * (lines - 1)], layout[10 + 3 * (lines - 1)]));
		// In a box two lines high the scroll limit is the total height minus two lines, e.g. 5
		// lines give 3*height.
		assertEquals(lines * height - 2 * height, layout[8]);

		// Many short lines outgrow the first buffer before the text is 82 characters long.
		text = "";
		for(int i = 0; i < 30; i++)
			text += "a\n";
		// The newline after the last a adds no empty line: 30 lines, not 31.
		assertEquals(30, Utils.layoutText(text, GameCanvas.helpFont, Utils.makeBounds(0, 0, 60, 20))[1]);

		// A line that breaks after a hyphen keeps the next character.
		text = "one-two";
		layout = Utils.layoutText(text, GameCanvas.helpFont, Utils.makeBounds(0, 0, GameCanvas.helpFont.stringWidth("one-tw"), 20));
		assertEquals(2, layout[1]);
		assertEquals("two", text.substring(layout[12], layout[13]));
	}

	@Test
	public void namesRoundTripThroughHex() {
		// The hex is the writeUTF form: the two-byte length 0001, then the byte 2d for the hyphen.
		assertEquals("00012d", Utils.encodeHex("-"));
		// A non-ASCII letter and a space survive the round trip.
		assertEquals("Zo\u00eb 9", Utils.decodeHex(Utils.encodeHex("Zo\u00eb 9")));
	}
}
