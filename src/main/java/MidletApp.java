/*
 * Runs the game's MIDlet lifecycle and its score upload around the shared GameCanvas. The
 * constructor loads the string table that Utils.getString reads. The lifecycle methods pause,
 * resume and save the canvas. sendScore hands the upload to run on a new thread, which reports
 * back through GameCanvas.resultState (0 pending, 1 sent, -1 failed) and the canvas's screen and
 * redraw flags.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletApp extends MIDlet implements Runnable {
	public static MidletApp instance = null;
	public static boolean destroyed = false;
	public static String phone, baseUrl;

	public MidletApp() {
		instance = this;
		phone = getAppProperty("Phone");
		baseUrl = getAppProperty("BaseUrl");

		// The resource holds an unsigned 16-bit count followed by that many writeUTF strings, read
		// in order into TrackData.strings.
		InputStream in = getClass().getResourceAsStream("/text.str");
		try {
			DataInputStream dis = new DataInputStream(in);
			int num = dis.readUnsignedShort();
			System.out.println("num="+num);
			TrackData.strings = new String[num];
			for(int i = 0; i < num; ++i)
				TrackData.strings[i] = dis.readUTF();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final void startApp() {
		try {
			// On resume the existing player is released and SoundManager rebuilt; on first start
			// player is still null and this is skipped.
			if(SoundManager.player != null) {
				SoundManager.player.release();
				SoundManager.init();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Utils.loading is true only while fetchText is inside a request, so resumeGame runs here
		// only if that request is still running.
		if(Utils.loading)
			GameCanvas.instance.resumeGame();
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public final void pauseApp() {
		GameCanvas.instance.pauseGame();
		this.notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		GameCanvas.instance.pauseGame();
		GameCanvas.instance.saveSettings();
		destroyed = true;
		this.notifyDestroyed();
	}

	public final void sendScore() {
		GameCanvas.resultState = 0;
		if(GameCanvas.instance.challengeMode)
			GameCanvas.instance.savedState = 1;
		else
			GameCanvas.instance.savedState = 0;
		// The network call runs on its own thread so the UI thread is not blocked; resultState
		// stays 0 until run finishes.
		new Thread(this).start();
	}

	public void run() {
		String response = "";
		try {
			response = Utils.fetchText(GameCanvas.instance.buildScoreUrl());
			if(response.startsWith("OK")) {
				GameCanvas.resultState = 1;
				// The reply is "OK" plus one separator character, so the high-score data starts at
				// index 3.
				response = response.substring(3);
				try {
					GameCanvas.instance.parseHighScores(response);
					GameCanvas.instance.saveHighScores();
					GameCanvas.instance.nameSaved = false;
				} catch(Exception e) {
					e.printStackTrace();
				}
				if(GameCanvas.instance.challengeMode)
					GameCanvas.instance.screenState = 0;
				else
					GameCanvas.instance.screenState = 4;
			} else {
				GameCanvas.resultState = -1;
			}
			GameCanvas.instance.needsRedraw = true;
		} catch(Exception e) {
			e.printStackTrace();
			GameCanvas.resultState = -1;
		}
	}
}
