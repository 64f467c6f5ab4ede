/*
 * Runs score submission end to end. The class starts stubs/ScoreServer.java as a child JVM on the
 * port of MidletApp.baseUrl, waits until it accepts connections, then drives the challenge and
 * high-score screens and reads the ranks and values the game parsed from each answer. Methods run
 * in name order, so the challenge fills the server before the submit test, and the last test stops
 * and restarts the server to reach the retry screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
* Score submission through the MIDlet against the score server's stand-in, which
* keeps each phone's best: the challenge runs first.
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {
	private static GameCanvas game;
	private static Process server;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.start();
		startServer();
	}

	@AfterClass
	public static void stop() {
		stopServer();
	}

	private static int port() throws Exception {
		// The server listens on whatever port baseUrl names; URL.getPort gives -1 if the URL has
		// none.
		return new URL(MidletApp.baseUrl).getPort();
	}

	private static void startServer() throws Exception {
		// A call while the server runs does nothing, so the finally block below can call it either
		// way.
		if(server != null)
			return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Launches the single .java file directly with the running JDK's java; inheritIO puts the
		// server's output in the test log.
		server = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port()).inheritIO().start();
		// Tries a plain TCP connect every 100 ms for up to 30 s and rethrows the last failure at
		// the deadline.
		long end = System.currentTimeMillis() + 30000;
		while(true) {
			try {
				new Socket("localhost", port()).close();
				return;
			} catch(Exception e) {
				if(System.currentTimeMillis() > end)
					throw e;
				Phone.sleep(100);
			}
		}
	}

	private static void stopServer() {
		if(server != null) {
			server.destroy();
			try {
				server.waitFor();
			} catch(InterruptedException e) {
				throw new RuntimeException(e);
			}
			server = null;
		}
	}

	/** Presses the key that sends the score and waits for the screen that the answer leads to. */
	private static void send(int key, final int screen) {
		// stateStartTime changes whenever a screen is entered, so requiring a new value keeps the
		// wait from passing on the screen already shown, as when the answer leads back to screen
		// 4; resultState must also have left 0.
		final long since = GameCanvas.stateStartTime;
		Phone.press(key);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.state == screen && game.screenState == -1
					&& GameCanvas.stateStartTime != since && GameCanvas.resultState != 0;
			}
		}, 5000);
	}

	@Test
	public void challengeSendsTheBestOfThreeAndReturnsToTheMenu() throws Exception {
		Phone.choose(0);
		Phone.waitForState(2, 2000);
		assertTrue(game.challengeMode);
		for(int attempt = 0; attempt < 3; attempt++) {
			Phone.throwOnce(200, 300 + 300 * attempt);
			if(attempt < 2)
				Phone.press(Phone.SELECT);
		}
		int best = game.bestScore;
		assertTrue(best > 0);
		send(Phone.SOFT2, 0);
		// resultState 1 follows an OK answer. Row 0 is this phone's own entry and row 1 the first
		// line of the top list, the same phone. Row 2 stays blank because the server knows only
		// one phone.
		assertEquals(1, GameCanvas.resultState);
		assertEquals(1, game.highScoreRanks[0]);
		assertEquals(best, game.highScoreValues[0]);
		assertEquals(best, game.highScoreValues[1]);
		assertEquals(-1, game.highScoreRanks[2]);
	}

	@Test
	public void submitSendsTheBestAndANewNameOnce() throws Exception {
		Phone.openNameEntry();
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(5, 2000);
		String name = game.highScoreNames[0];
		assertTrue(game.nameSaved);
		Phone.press(Phone.SOFT2);

		Phone.choose(2);
		Phone.waitForState(4, 2000);
		// A value set by hand above the server's best shows that the submit sends
		// highScoreValues[0]; the server keeps the maximum, so 12345 comes back.
		game.highScoreValues[0] = 12345;
		send(Phone.SOFT1, 4);
		assertEquals(name, game.highScoreNames[0]);
		assertEquals(12345, game.highScoreValues[0]);
		// A successful send clears nameSaved, so the name goes out in one request only.
		assertFalse(game.nameSaved);
		assertFalse(game.buildScoreUrl().indexOf("&name=") >= 0);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(0, 2000);
	}

	@Test
	public void withTheServerDownRetrySendsAgainAndBackLeaves() throws Exception {
		stopServer();
		try {
			Phone.choose(2);
			Phone.waitForState(4, 2000);
			// A failed send lands on screen 9 with resultState -1 and loading cleared.
			send(Phone.SOFT1, 9);
			assertEquals(-1, GameCanvas.resultState);
			assertFalse(Utils.loading);

			startServer();
			// SOFT1 on screen 9 sends again; with the server back, the answer leads to the high
			// scores, screen 4.
			send(Phone.SOFT1, 4);

			stopServer();
			send(Phone.SOFT1, 9);
			assertEquals(-1, GameCanvas.resultState);
			// SOFT2 backs out from screen 9 to the high scores and then to the menu.
			Phone.press(Phone.SOFT2);
			Phone.waitForState(4, 2000);
			Phone.press(Phone.SOFT2);
			Phone.waitForState(0, 2000);
		} finally {
			startServer();
		}
	}
}
