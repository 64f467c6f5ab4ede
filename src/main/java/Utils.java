/*
 * Shared static helpers for drawing, text layout, numbers, record stores and networking. Images
 * are loaded lazily into a cache by index. Clip arrays are bounds {x1, y1, x2, y2} that setClip
 * turns into a width and height. Sprite frames come from TrackData as four shorts each (sx, sy, w,
 * h) plus a sheet index, and are cut out of that sheet by clipping. layoutText builds a short
 * array that drawTextBox later consumes together with the same string. fetchText raises the
 * loading flag that MidletApp.startApp checks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Utils {
	/**
	 * Fixed at class load so randomBelow gives repeatable values for the same offset within one
	 * run.
	 */
	private static final long seed = currentTime();
	private static final Random random = new Random(seed),
		timeRandom = new Random(currentTime());
	public static final Image images[] = new Image[25];
	public static boolean loading = false;

	public static int randomBelow(int offset, int range) {
		// Reseeding on every call makes the result depend only on offset: the same offset always
		// gives the same number until the app restarts. Masking off the sign bit keeps the result
		// in 0..range-1.
		random.setSeed(seed + offset);
		return (random.nextInt() & 0x7FFFFFFF) % range;
	}

	/**
	 * Loads "/<index>.png" on first use and keeps it; a failed load is logged and leaves the slot
	 * null, so it is retried next time.
	 */
	public static final Image getImage(int index) {
		if(images[index] == null) {
			try {
				String path = "/" + index + ".png";
				images[index] = Image.createImage(path);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return images[index];
	}

	public static final void drawImage(Graphics g, int index, int x, int y, int anchor, int clip[]) {
		if(index == -1)
			return;
		Image image = getImage(index);
		setClip(g, clip);
		int w = image.getWidth();
		int h = image.getHeight();
		x += alignOffsetX(w, anchor);
		y += alignOffsetY(h, anchor);
		// Intersecting with the image's own rectangle keeps the draw inside both the caller's clip
		// and the image.
		g.clipRect(x, y, w, h);
		if((g.getClipWidth() | g.getClipWidth()) > 0)
			g.drawImage(image, x, y, 0);
	}

	public static final short frameWidth(int index) {
		return TrackData.frameRects[(index << 2) + 2];
	}

	public static final short frameHeight(int index) {
		return TrackData.frameRects[(index << 2) + 3];
	}

	public static final void drawFrame(Graphics g, int index, int x, int y, int anchor, int clip[]) {
		if(index == -1)
			return;
		// Each frame owns four consecutive shorts in frameRects, so frame 5 starts at offset 20.
		int offset = index << 2;
		drawImageAligned(g, TrackData.frameImages[index],
			TrackData.frameRects[offset + 0],
			TrackData.frameRects[offset + 1],
			TrackData.frameRects[offset + 2],
			TrackData.frameRects[offset + 3], x, y, anchor, clip);
	}

	/**
	 * Draws only the w x h region at (sx, sy) of the sheet: the whole image is shifted by -sx, -sy
	 * and the clip hides everything else.
	 */
	public static final void drawImageAligned(Graphics g, int index, int sx, int sy, int w, int h, int x, int y, int anchor, int clip[]) {
		if(index == -1)
			return;
		Image image = getImage(index);
		setClip(g, clip);
		x += alignOffsetX(w, anchor);
		y += alignOffsetY(h, anchor);
		g.clipRect(x, y, w, h);
		if((g.getClipWidth() | g.getClipWidth()) > 0)
			g.drawImage(image, x - sx, y - sy, 0);
	}

	/**
	 * HCENTER wins over RIGHT; with neither set the position is the left edge. Example: w 30 with
	 * HCENTER gives -15.
	 */
	public static final int alignOffsetX(int w, int anchor) {
		if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			return -(w >>> 1);
		if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			return -w;
		return 0;
	}

	public static final int alignOffsetY(int h, int anchor) {
		if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			return -(h >>> 1);
		if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			return -h;
		return 0;
	}

	public static final void setClip(Graphics g, int clip[]) {
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
	}

	public static final int[] makeBounds(int x1, int y1, int x2, int y2) {
		return new int[] {x1, y1, x2, y2};
	}

	/**
	 * Example: (10, 20, 30, 40) gives bounds {10, 20, 40, 60}.
	 */
	public static final int[] makeRectFromSize(int x1, int y1, int w, int h) {
		return makeBounds(x1, y1, x1 + w, y1 + h);
	}

	/**
	 * Example: byte -1 gives 255.
	 */
	public static final int unsignedByte(byte value) {
		return value >= 0 ? value : 256 + value;
	}

	/**
	 * Result always lies in 0..b-1 for positive b. Example: wrap(-1, 5) gives 5 - 1 = 4, and
	 * wrap(-5, 5) gives 5, which is folded to 0.
	 */
	public static final int wrap(int a, int b) {
		int result;
		if(a >= 0)
			result = a % b;
		else {
			result =b - -a % b;
			if(result == b)
				result = 0;
		}
		return result;
	}

	public static final String getString(int index) {
		return TrackData.strings[index];
	}

	public static final void drawString(Graphics g, int index, int x, int y, int anchor, int clip[], Font font, int fgcolor, int bgcolor) {
		if(index == -1)
			return;
		drawText(g, getString(index), x, y, anchor, clip, font, fgcolor, bgcolor);
	}

	public static final String padNumber(int n, int width) {
		return padLeft("" + n, width);
	}

	/**
	 * Zero-fills on the left up to width; longer strings are returned unchanged. padNumber(7, 3)
	 * gives "007".
	 */
	public static final String padLeft(String s, int width) {
		String result = "" + s;
		while(result.length() < width)
			result = "0" + result;
		return result;
	}

	public static final void drawText(Graphics g, String s, int x, int y, int anchor, int clip[], Font font, int fgcolor, int bgcolor) {
		setClip(g, clip);
		x += alignOffsetX(font.stringWidth(s), anchor);
		y += alignOffsetY(font.getHeight(), anchor);
		g.setFont(font);
		// A shadow copy is drawn 2 pixels right and down in bgcolor first, then the text on top in
		// fgcolor.
		g.setColor(bgcolor);
		g.drawString(s, x + 2, y + 2, 0);
		g.setColor(fgcolor);
		g.drawString(s, x, y, 0);
	}

	public static final long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Integer Newton iteration: each step averages guess and x/guess and stops once the change is
	 * below 2. Example: 100 goes 50, 26, 14, 10, 10. Zero gives 0.
	 */
	public static final long sqrt(long x) {
		return sqrtIter(x, Math.max(1, x / 2));
	}

	public static final long sqrtIter(long x, long guess) {
		while(guess > 0) {
			long fg = x / guess;
			long newGuess = (guess + fg) / 2;
			long diff = Math.abs(newGuess - guess);
			guess = newGuess;
			if(diff >= 2)
				continue;
			break;
		}
		return guess;
	}

	/**
	 * The last step is reached at total-1, so b is hit exactly. Example: a 0, b 100, total 10, t 5
	 * gives 50.
	 */
	public static final int interpolate(int a, int b, long t, long total) {
		if(t <= 0)
			return a;
		else if(t >= total - 1)
			return b;
		else
			return (int)((a * (total - t) + b * t) / total);
	}

	public static final int blendColor(int a, int b, int t, int total) {
		if(t <= 0)
			return a;
		else if(t >= total - 1)
			return b;
		else {
			// Each channel is mixed as in interpolate. Example: black to 0xFF0000 with t 1 of 4
			// gives red 255/4 = 63, so 0x3F0000.
			int rb = total - t,
			r = ((a & 0xFF0000) >>> 16) * rb + ((b & 0xFF0000) >>> 16) * t,
			g = ((a & 0xFF00) >>> 8) * rb + ((b & 0xFF00) >>> 8) * t,
			blue = (a & 0xFF) * rb + (b & 0xFF) * t;
			return  (r / total << 16) | (g / total << 8) | (blue / total);
		}
	}

	public static final void deleteRecordStore(String name) {
		try {
			// Checking first means a missing store is silently skipped.
			if(recordStoreExists(name))
				RecordStore.deleteRecordStore(name);
		} catch(RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public static final boolean recordStoreExists(String name) {
		boolean exists = false;
		try {
			// listRecordStores returns null when the suite has no stores, hence the null test.
			String names[] = RecordStore.listRecordStores();
			if(names != null) {
				for(int i = 0; i < names.length; ++i) {
					if(names[i].equals(name)) {
						exists = true;
						break;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	public static final String fetchText(String url) throws IOException, NumberFormatException {
		// MidletApp.startApp reads this flag; finally clears it even when the request throws.
		loading = true;
		StreamConnection conn = null;
		InputStream is = null;
		try {
			conn = (StreamConnection)Connector.open(url, Connector.READ_WRITE);
			is = conn.openInputStream();
			StringBuffer text = new StringBuffer();
			int c;
			// Each byte becomes one char, so the reply is treated as single-byte text.
			while((c = is.read()) != -1)
				text.append((char)c);
			return text.toString();
		} finally {
			loading = false;
			if(is != null)
				is.close();
			if(conn != null)
				conn.close();
		}
	}

	public static final String encodeHex(String s) {
		String result = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// writeUTF prepends a two-byte length, so "A" becomes bytes 00 01 41 and the string
			// "000141".
			dos.writeUTF(s);
		} catch(IOException ignored) {}
		byte data[] = baos.toByteArray();
		for(int i = 0; i < data.length; ++i)
			result += padLeft(Integer.toHexString(unsignedByte(data[i])), 2);
		return result;
	}

	/**
	 * Reverses encodeHex: hex pairs become bytes, which readUTF decodes with their length prefix;
	 * on an IOException the result is "".
	 */
	public static final String decodeHex(String s) {
		String result = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			int len = s.length() / 2;
			for(int j = 0, i = 0; i < len; ++i) {
				int o = Integer.parseInt("" + s.charAt(j++) + s.charAt(j++), 16);
				dos.writeByte(o);
			}
			DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(baos.toByteArray()));
			result = dis.readUTF();
		} catch(IOException ignored) {}
		return result;
	}

	public static Vector split(String s, char separator) {
		Vector parts = new Vector();
		int start = 0, i = -1;
		// Adjacent separators yield "" entries, while a trailing separator adds none. Example:
		// "a,,b," gives ["a", "", "b"], and "" gives an empty Vector.
		while(++i < s.length()) {
			if(s.charAt(i) == separator) {
				if(i - start > 0)
					parts.addElement(s.substring(start, i));
				else
					parts.addElement("");
				start = i + 1;
			}
		}
		if(start < i) {
			if(i - start > 0)
				parts.addElement(s.substring(start, i));
			else
				parts.addElement("");
		}
		return parts;
	}

	public static final Font makeFont(int flags) {
		// The masks match the MIDP bit layout: face values are 0, 32 or 64, style bits fit in 7,
		// size values are 0, 8 or 16, so fontFlags and makeFont round-trip in one byte.
		return Font.getFont(flags & 0x60,
			flags & 7,
			flags & 24);
	}

	public static final byte fontFlags(Font f) {
		return (byte)(f.getFace() |
			f.getStyle() |
			f.getSize());
	}

	// Layout header: font flags, line count, widest line, clip rect (4), scroll offset, max scroll;
	// followed by (start, end, width) for every line.
	public static final short[] layoutText(String s, Font font, int clip[]) {
		int width = clip[2] - clip[0];
		int height = clip[3] - clip[1];
		short layout[] = new short[84];
		layout[0] = fontFlags(font);
		layout[1] = 0;
		layout[2] = 0;
		layout[3] = (short)clip[0];
		layout[4] = (short)clip[1];
		layout[5] = (short)clip[2];
		layout[6] = (short)clip[3];
		layout[7] = 0;
		// j is the next write slot in the line triples. startIndex is where the current line
		// begins and lastBreak is the latest allowed break point.
		int j = 9,
			startIndex = 0,
			lineWidth = 0,
			lastBreak = 0,
			i = 0;
		while(i < s.length()) {
			// Makes room for one more triple by doubling the line area: 84 shorts become 9 + 75 *
			// 2 = 159.
			if(j >= layout.length - 2) {
				short newLayout[] = layout;
				layout = new short[9 + (layout.length - 9) * 2];
				System.arraycopy(newLayout, 0, layout, 0, newLayout.length);
			}
			char ch = s.charAt(i);
			// A newline ends the line without being included and starts the next one after it, so
			// a trailing newline adds no empty line.
			if(ch == '\n') {
				layout[j++] = (short)startIndex;
				layout[j++] = (short)i;
				layout[j++] = (short)lineWidth;
				layout[1] += 1;
				layout[2] = (short)Math.max(layout[2], lineWidth);
				lineWidth = 0;
				startIndex = ++i;
				lastBreak = i;
				continue;
			}
			else if(ch == ' ') {
				lastBreak = i;
			}
			int advance = font.charWidth(ch);
			// On overflow the line breaks at the last space or punctuation. If there is none, it
			// breaks hard before the current character. A space at the break is skipped on the
			// next line; the stored width is what was summed before this character.
			if(lineWidth + advance > width) {
				layout[j++] = (short)startIndex;
				if(lastBreak == startIndex)
					layout[j++] = (short)i;
				else {
					layout[j++] = (short)lastBreak;
					i = s.charAt(lastBreak) == ' ' ? lastBreak + 1 : lastBreak;
				}
				layout[j++] = (short)lineWidth;
				layout[1] += 1;
				layout[2] = (short)Math.max(layout[2], lineWidth);
				lineWidth = 0;
				startIndex = i;
				lastBreak = i;
				continue;
			}
			lineWidth += advance;
			// The final character closes the last line here, so an empty string yields zero lines.
			if(++i == s.length()) {
				layout[j++] = (short)startIndex;
				layout[j++] = (short)i;
				layout[j++] = (short)lineWidth;
				layout[1] += 1;
				layout[2] = (short)Math.max(layout[2], lineWidth);
				break;
			}
			switch(ch) {
				case ',':
				case '.':
				case '!':
				case '?':
				case ':':
				case ';':
				case '-':
					// i already points past the punctuation, so a break here keeps the mark on the
					// current line.
					lastBreak = i;
					break;
			}
		}
		// Maximum scroll is total text height minus box height, never negative. Example: 10 lines
		// of 14 pixels in a 100-pixel box gives 40.
		layout[8] = (short)Math.max(0, layout[1] * font.getHeight() - height);
		return layout;
	}

	public static final void drawTextBox(Graphics g, int x, int y, String s, short[] layout, int color, int anchor) {
		Font font = makeFont(layout[0]);
		// layout[7] is the scroll offset, so raising it moves every line up.
		int lineHeight = font.getHeight(),
			left = layout[3] + x,
			top = (y - layout[7]) + layout[4],
			cursor = top,
			k = 9,
			w = layout[5] - layout[3],
			h = layout[6] - layout[4];
		g.setClip(left, layout[4], w, h);
		g.setFont(font);
		g.setColor(color);
		for(int j = 0; j < layout[1]; ++j) {
			int start = layout[k++];
			int end = layout[k++];
			int lineWidth = layout[k++];
			// Subtracting the offset for the free space aligns each line in the box: HCENTER adds
			// half of w - lineWidth, RIGHT adds all of it.
			g.drawString(s.substring(start, end), left - alignOffsetX(w - lineWidth, anchor),
				cursor, 0);
			cursor += lineHeight;
		}
		// A scroll bar appears only when the text is taller than the box. Its track sits right of
		// the box between the up and down arrow frames.
		if(layout[8] > 0) {
			int barWidth = frameWidth(42) - 2,
				indH = frameHeight(42),
				track[] = {
					layout[5] + 2, layout[4] + indH + 2,
					layout[5] + barWidth, layout[6] - indH - 2
				};
			setClip(g, track);
			g.setColor(0x202040);
			// The fill is limited by the track clip set just above, so only the track is painted.
			g.fillRect(0, 0, 176, 208);
			// The thumb is sized by the visible share of the text and placed by the scroll ratio.
			// Example: slider 80, 10 lines of 14 gives 6400 / 140 = 45, and scroll 20 of 40 puts
			// it at 35 * 20 / 40 = 17.
			int sliderH = h - 2 * indH - 4,
				thumbH = sliderH * sliderH / (lineHeight * layout[1]),
				thumbOffset = (sliderH - thumbH) * layout[7] / layout[8];
			g.setColor(0x404080);
			g.fillRect(track[0], track[1] + thumbOffset,
				barWidth, thumbH);
			// dotPhase flips every 100 ms, bobbing the arrows by one pixel; it freezes while the
			// game is paused.
			if(!GameCanvas.instance.paused)
				GameCanvas.dotPhase = (int)(System.currentTimeMillis() / 100) & 1;
			// The up arrow shows only when scrolled down, and the down arrow only before the end.
			if(layout[7] > 0)
				drawFrame(g, 42, layout[5], layout[4] + 1 - GameCanvas.dotPhase,
					0, GameCanvas.screenBounds);
			if(layout[7] < layout[8] - 1)
				drawFrame(g, 43, layout[5], layout[6] - 1 + GameCanvas.dotPhase,
					Graphics.BOTTOM, GameCanvas.screenBounds);
		}
	}

	public static final String replaceAll(String s, String find, String replace) {
		String result = "";
		int index = 0, offset = 0;
		while(true) {
			// Matches are replaced left to right without overlap, and the search resumes after
			// each replaced match.
			index = s.indexOf(find, offset);
			if(index < 0) {
				result += s.substring(offset);
				break;
			}
			result += s.substring(offset, index) + replace;
			offset = index + find.length();
		}
		return result;
	}
}
