/*
 * Plays short WAV resources through MMAPI, one at a time. play() closes the Player still held by
 * the last sound, records itself in the shared static player and opens a new Player from its own
 * resource. The static enabled switch gates play(), and stop() halts only the most recent sound
 * without closing it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
* The game's sounds, each one a resource played through MMAPI, with the
* sound switch and the sound that was played last.
*/
public final class SoundManager {
	public static boolean enabled = true;
	public static SoundManager selectSound, titleMusic, startSound, recordSound, missSound;
	/**
	 * Last sound that play() ran on while enabled; release() closes its media but leaves this
	 * field set.
	 */
	public static SoundManager player = null;

	private final String path;
	private Player media = null;

	static {
		init();
	}

	private SoundManager(String path) {
		this.path = path;
	}

	public static final void init() {
		selectSound = new SoundManager("/select.wav");
		titleMusic = new SoundManager("/title.wav");
		startSound = new SoundManager("/start.wav");
		recordSound = new SoundManager("/record.wav");
		missSound = new SoundManager("/miss.wav");
	}

	public static final void setEnabled(boolean on) {
		enabled = on;
		// Stamping lastClickTime here is what lets ScreensTest check that a toggle happened within
		// the last 500 ms.
		GameCanvas.lastClickTime = Utils.currentTime();
	}

	public static final void stop() {
		if(player != null && player.media != null) {
			try {
				player.media.stop();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void play() {
		if(!enabled)
			return;
		// Closing the previous Player first keeps at most one open; replaying the same sound
		// closes its own media before reopening it.
		if(player != null)
			player.release();
		player = this;
		try {
			// A fresh Player is created on every call; any failure is only printed, and play()
			// returns normally.
			InputStream in = getClass().getResourceAsStream(path);
			media = Manager.createPlayer(in, "audio/x-wav");
			media.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final void release() {
		if(media != null) {
			media.close();
			media = null;
		}
	}
}
