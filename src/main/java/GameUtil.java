import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet that starts the game, and GameScreen's helper: the resources of the jar (images,
 * int tables, bytes, texts per language), the saved records with the settings and high scores,
 * the random numbers, the number formats and the bitmap font tables.
 */
public class GameUtil extends MIDlet {
	// Logical record n (0 achievements, 1 badges, 2 language code) is record id n + 1 of the store;
	// id 4 holds the settings, the play counters and the high-score tables (saveData).
	private static final String STORE = "game";
	/**
	 * Logical record 3, which store() and readRecord turn into record id 4.
	 */
	private static final int DATA_RECORD = 3;
	private static final int KEYS = 16;
	private static final int VOLUME = 4;
	private static final int COUNTERS = 4;
	private static final int TABLES = 4;
	private static final int ROWS = 5;
	private static final int MENU_TABLE = 128;
	/**
	 * Wrap width in pixels of the default font for splitLines.
	 */
	private static final int LINE_WIDTH = 160;

	private static final Random rng = new Random();

	static String[] fontChars;
	static int[][] fontWidths;
	static int[] fontHeights;
	static int[] fontBase;
	static int[] fontTable;
	static Image[][] glyphImages;
	static int[][] glyphOffsets;

	/** The language code read from record 2, and the one chosen on menu 372/280. */
	public String recordText;
	public String pendingText;

	/** The setting slots the menus edit (4 is the volume), each with its label once itemAt has looked it up. */
	public final int[] menuItems = {-1, -1, -1, -1, -1};

	private GameScreen screen;
	private RecordStore store;
	private String[] texts;
	private boolean pastStartup;
	private boolean loaded;
	private final int[] values = new int[KEYS];
	private final int[] counters = new int[COUNTERS];
	private final boolean[] counted = new boolean[COUNTERS];
	private final int[] scoreCount = new int[TABLES];
	private final String[][] scoreNames = new String[TABLES][ROWS];
	private final int[][][] scoreData = new int[TABLES][ROWS][];

	// ---- the MIDlet ----

	protected final void startApp() {
		// Only the first start builds the screen; after pauseApp the same screen is shown again.
		if (screen == null) {
			try {
				screen = new GameScreen(this);
			} catch (IOException e) {
				// startApp cannot throw IOException, so a failed load ends start-up with an
				// unchecked exception.
				throw new RuntimeException(e.toString());
			}
			// Full screen before the frame loop and the loader start: the change makes a new
			// GameCanvas buffer, and a Graphics either thread fetched before it draws unseen.
			screen.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(screen);
			// The state is set before startThread, so the frame loop's first pass already sees it.
			screen.setState(0x1000);
			screen.startThread();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	protected final void pauseApp() {
		if (screen != null)
			screen.pause();
	}

	/** Stops the frame loop and saves; GameScreen.destroy calls notifyDestroyed itself. */
	protected final void destroyApp(boolean unconditional) {
		if (screen != null)
			screen.stopThread();
		// Runs after the frame loop is told to stop; close saves record 4 and closes the store.
		close();
	}

	/** The splash has loaded: start-up is over, so reset() from here on is the "reset progress" action. */
	final void onSplashLoaded() {
		pastStartup = true;
	}

	// ---- resources: /<id>.png, /<id>.txt (ints), /<id>.bin, /lang_<code>.txt ----

	static final Image loadImage(int id) throws IOException {
		return Image.createImage("/" + id + ".png");
	}

	static final int[] loadInts(int id) {
		return loadIntArray(id);
	}

	/** Decimal or 0x hex ints, optionally negative, split by whitespace or commas; # comments to the end of the line. */
	static final int[] loadIntArray(int id) {
		byte[] s;
		try {
			s = readAll(id + ".txt");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		// Two numbers need at least one byte between them, so n numbers take at least 2n - 1
		// bytes: "1,2,3" is 5 bytes and 3 numbers.
		int[] ints = new int[(s.length + 1) / 2];
		int n = 0;
		for (int i = 0; i < s.length;) {
			if (s[i] == '#') {
				while (i < s.length && s[i] != '\n')
					i++;
			} else if (s[i] <= ' ' || s[i] == ',') {
				i++;
			} else {
				boolean negative = s[i] == '-';
				if (negative)
					i++;
				int radix = 10;
				// The | 0x20 folds case, so both 0x and 0X mark hex.
				if (i + 1 < s.length && s[i] == '0' && (s[i + 1] | 0x20) == 'x') {
					radix = 16;
					i += 2;
				}
				int v = 0;
				int start = i;
				// v is an int, so digits past its range wrap around.
				for (int d; i < s.length && (d = Character.digit((char) s[i], radix)) >= 0; i++)
					v = v * radix + d;
				// A lone '-' or "0x", or any other character such as a letter, has no digits and
				// throws.
				if (i == start)
					throw new RuntimeException("bad number at byte " + i + " of /" + id + ".txt");
				ints[n++] = negative ? -v : v;
			}
		}
		int[] result = new int[n];
		System.arraycopy(ints, 0, result, 0, n);
		return result;
	}

	static final byte[] loadBytes(int id) throws IOException {
		return readAll(id + ".bin");
	}

	private static byte[] readAll(String name) throws IOException {
		InputStream in = GameUtil.class.getResourceAsStream("/" + name);
		if (in == null)
			throw new IOException("no resource /" + name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ---- texts ----

	/** The text with that id in the current language ("" when it has none); English until one is chosen. */
	public final String getText(int id) {
		// The texts load on first use, from pendingText, recordText or en as flush picks.
		if (texts == null)
			flush();
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	/** Loads the texts of the chosen language: pendingText if set, else recordText, else en. */
	final void flush() {
		String code = pendingText != null ? pendingText : recordText;
		texts = readTexts(code != null ? code : "en");
	}

	/** Lines "id=text" of /lang_<code>.txt in UTF-8, "\n" standing for a line break; an unknown code reads en. */
	private static String[] readTexts(String code) {
		String all;
		try {
			all = new String(readAll("lang_" + code + ".txt"), "UTF-8");
		} catch (IOException e) {
			// A missing en file ends the recursion with an error; any other missing language falls
			// back to en once.
			if (code.equals("en"))
				throw new RuntimeException(e.toString());
			return readTexts("en");
		}
		String[] result = new String[0];
		// A UTF-8 byte order mark decodes as U+FEFF and is skipped.
		for (int from = all.startsWith("\uFEFF") ? 1 : 0, end; from < all.length(); from = end + 1) {
			end = all.indexOf('\n', from);
			if (end < 0)
				end = all.length();
			int eq = all.indexOf('=', from);
			// A line with no '=' is skipped; eq > end means the '=' found belongs to a later line.
			if (eq < 0 || eq > end)
				continue;
			int id;
			try {
				// Lines whose id is not a number are skipped; negative ids are skipped below.
				id = Integer.parseInt(all.substring(from, eq).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (id < 0)
				continue;
			StringBuffer text = new StringBuffer();
			// Drops the '\r' of a CRLF line ending, but only when it comes after the '='.
			int stop = end > eq + 1 && all.charAt(end - 1) == '\r' ? end - 1 : end;
			for (int i = eq + 1; i < stop; i++) {
				char c = all.charAt(i);
				// Only a backslash followed by 'n' is an escape; any other backslash is kept as it
				// is.
				if (c == '\\' && i + 1 < stop && all.charAt(i + 1) == 'n') {
					c = '\n';
					i++;
				}
				text.append(c);
			}
			if (id >= result.length) {
				// The 64 spare slots keep nearby ids from regrowing the array; ids never given
				// stay null, which getText reads as "". A later line with the same id replaces the
				// earlier one.
				String[] grown = new String[id + 64];
				System.arraycopy(result, 0, grown, 0, result.length);
				result = grown;
			}
			result[id] = text.toString();
		}
		return result;
	}

	/** The text's lines: split at '\n', each word-wrapped to 160 px of the default system font. */
	static final String[] splitLines(String text) {
		Font font = Font.getDefaultFont();
		Vector<String> lines = new Vector<>();
		// Every '\n' starts a new line, so "a\n" gives {"a", ""} and "" gives {""}.
		for (int from = 0, end; ; from = end + 1) {
			end = text.indexOf('\n', from);
			String line = text.substring(from, end < 0 ? text.length() : end);
			while (font.stringWidth(line) > LINE_WIDTH) {
				int cut = 0;
				// cut becomes the count of leading characters whose summed widths fit in 160 px.
				for (int w = 0; cut < line.length() && (w += font.charWidth(line.charAt(cut))) <= LINE_WIDTH;)
					cut++;
				cut = Math.min(cut, line.length() - 1);
				int space = line.lastIndexOf(' ', cut);
				// The line breaks at the last space at or before cut, and that space is dropped; a
				// space at index 0 does not count.
				if (space > 0)
					cut = space;
				else if (cut == 0)
					cut = 1;
				lines.addElement(line.substring(0, cut));
				line = line.substring(space > 0 ? cut + 1 : cut);
			}
			lines.addElement(line);
			if (end < 0)
				break;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Builds the bitmap font tables: each of the fonts is the default system font, one glyph image a character. */
	static final void setup(int fonts) {
		Font font = Font.getDefaultFont();
		int height = font.getHeight();
		StringBuffer chars = new StringBuffer();
		// Printable ASCII 32 to 126, 95 characters; character i has its width at widths[i + 1].
		for (char c = ' '; c < 127; c++)
			chars.append(c);
		int n = chars.length();
		// widths[0] is the advance of a character that has no glyph
		int[] widths = new int[n + 1];
		widths[0] = font.charWidth('?');
		Image[] glyphs = new Image[n];
		for (int i = 0; i < n; i++) {
			char c = chars.charAt(i);
			// Image.createImage needs a positive width, so a zero-width character gets 1 px.
			int w = Math.max(font.charWidth(c), 1);
			widths[i + 1] = w;
			Image image = Image.createImage(w, height);
			Graphics g = image.getGraphics();
			g.setFont(font);
			g.setColor(0);
			g.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The mutable image is white where nothing was drawn: that becomes transparent.
			int[] rgb = new int[w * height];
			image.getRGB(rgb, 0, w, 0, 0, w, height);
			for (int p = 0; p < rgb.length; p++)
				rgb[p] = (rgb[p] & 0xFFFFFF) == 0xFFFFFF ? 0 : 0xFF000000;
			glyphs[i] = Image.createRGBImage(rgb, w, height, true);
		}
		fontChars = new String[fonts];
		fontWidths = new int[fonts][];
		fontHeights = new int[fonts];
		// every font reads the same 8 words of fontTable, whose word 7 picks glyph set 0
		fontBase = new int[fonts];
		fontTable = new int[8];
		for (int f = 0; f < fonts; f++) {
			fontChars[f] = chars.toString();
			fontWidths[f] = widths;
			fontHeights[f] = height;
		}
		glyphImages = new Image[][] {glyphs};
		// Every glyph has an offset of 0, 0, two words per glyph.
		glyphOffsets = new int[][] {new int[2 * n]};
	}

	// ---- records ----

	private RecordStore store() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore(STORE, true);
			// ids are handed out from 1 in order, so the first open creates ids 1 to 4, empty
			while (store.getNextRecordID() <= DATA_RECORD + 1)
				store.addRecord(null, 0, 0);
		}
		return store;
	}

	/** Logical record n, or null when it is absent (never written, or unreadable). */
	final synchronized byte[] readRecord(int n) {
		try {
			// Records that store() added empty read as null here, the same as absent ones.
			return store().getRecord(n + 1);
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/** Replaces logical record n; with close set the store is closed after it, so the write is complete. */
	final synchronized void writeRecord(int n, byte[] b, boolean close) {
		try {
			store().setRecord(n + 1, b, 0, b.length);
		} catch (RecordStoreException e) {
			// a failed write leaves the record as it was; the game goes on
		}
		if (close)
			closeStore();
	}

	final void write(int n, byte[] b, boolean close) {
		writeRecord(n, b, close);
	}

	/** Saves the settings, counters and scores, and closes the store (the next access opens it again). */
	final synchronized void close() {
		try {
			saveData();
		} catch (IOException e) {
		}
		closeStore();
	}

	private void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			store = null;
		}
	}

	/** Record 4: 16 setting values, 4 counters, then per table its row count and rows (name, key, hits, time). */
	final synchronized void saveData() throws IOException {
		// Loads first, so a save before any read keeps the stored values instead of writing zeros
		// and empty tables over them.
		load();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int k = 0; k < KEYS; k++)
			out.writeInt(values[k]);
		for (int k = 0; k < COUNTERS; k++)
			out.writeInt(counters[k]);
		for (int t = 0; t < TABLES; t++) {
			out.writeInt(scoreCount[t]);
			for (int i = 0; i < scoreCount[t]; i++) {
				out.writeUTF(scoreNames[t][i]);
				for (int j = 0; j < 3; j++)
					out.writeInt(scoreData[t][i][j]);
			}
		}
		byte[] b = bytes.toByteArray();
		try {
			// The failure reaches the caller as an IOException; close, reset and recordAnswer
			// ignore it.
			store().setRecord(DATA_RECORD + 1, b, 0, b.length);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	/** Reads record 4 once; what it lacks (a first start, a short record) stays unset. */
	private void load() {
		if (loaded)
			return;
		// Set first, so a record that fails to read is not read again; all keys are -1 before
		// reading, so keys after a short record's end stay unset.
		loaded = true;
		for (int k = 0; k < KEYS; k++)
			values[k] = -1;
		byte[] b = readRecord(DATA_RECORD);
		if (b == null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		try {
			for (int k = 0; k < KEYS; k++)
				values[k] = in.readInt();
			for (int k = 0; k < COUNTERS; k++)
				counters[k] = in.readInt();
			for (int t = 0; t < TABLES; t++) {
				// At most 5 rows, and none for a negative count. scoreCount grows only after a
				// whole row is read, so a record that ends mid-row keeps only its complete rows.
				int rows = Math.min(in.readInt(), ROWS);
				for (int i = 0; i < rows; i++) {
					scoreNames[t][i] = in.readUTF();
					scoreData[t][i] = new int[] {in.readInt(), in.readInt(), in.readInt()};
					scoreCount[t] = i + 1;
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * At start-up (3:494, before the splash) nothing changes. Afterwards it is "reset progress"
	 * (2:162): the play counters and the high-score tables are cleared and saved.
	 */
	final synchronized void reset() {
		// Before onSplashLoaded nothing is loaded or changed.
		if (!pastStartup)
			return;
		load();
		for (int k = 0; k < COUNTERS; k++) {
			counters[k] = 0;
			// Cleared too, so the next readCounter counts this play again and returns 0.
			counted[k] = false;
		}
		for (int t = 0; t < TABLES; t++)
			scoreCount[t] = 0;
		try {
			saveData();
		} catch (IOException e) {
		}
	}

	// ---- settings: keys 0-15, -1 when unset; slots 0-4 of the menus, 4 the volume 0-100 ----

	final synchronized int readInt(int k) {
		load();
		// k must be 0 to 15, the KEYS values.
		return values[k];
	}

	final synchronized void setPair(int k, int v) {
		load();
		values[k] = v;
	}

	/** How many earlier plays (program starts, since the last reset) read counter k: 0 on the first. */
	final synchronized int readCounter(int k) {
		load();
		if (!counted[k]) {
			counted[k] = true;
			// Counted once per program run: a stored 2 becomes 3 on the first read, and every read
			// returns 2. The new count is kept only once saveData runs.
			counters[k]++;
		}
		return counters[k] - 1;
	}

	/** The slot's value; unset, the volume is 100 and an on/off slot is on (1). */
	final synchronized int getValue(int slot) {
		load();
		int v = values[slot];
		// Unset (-1): slot 4 gives 100 and every other slot gives 1; a stored 0 is returned as it
		// is.
		return v >= 0 ? v : slot == VOLUME ? 100 : 1;
	}

	/** The value that selecting the slot's entry gives: the next of arg values (0 or 1: on/off). */
	final int getValue(int slot, int arg) {
		// With arg 3, value 2 gives 0; with arg 0 or 1 it toggles, so 1 gives 0. An unset volume
		// gives 101 % arg.
		return (getValue(slot) + 1) % (arg > 1 ? arg : 2);
	}

	final void setValue(int slot, int v) {
		setPair(slot, v);
	}

	/** The label of a setting slot: that of the menu table entry whose action edits it (0x4000000 or 0x8000000 | slot << 8). */
	final int itemAt(int slot) {
		if (menuItems[slot] < 0) {
			int[] table = loadInts(MENU_TABLE);
			// Entries are 4 words with the label 3 words before the action; i >= 3 keeps i - 3 in
			// range. The scan runs backward, so the last matching entry in the table wins.
			for (int i = table.length - 1; i >= 3 && menuItems[slot] < 0; i--) {
				int action = table[i] & 0xFFFF0000;
				// The high half is the action and bits 8 to 15 the slot: 0x4000200 edits slot 2.
				if ((action == 0x4000000 || action == 0x8000000) && (table[i] >> 8 & 0xFF) == slot)
					menuItems[slot] = table[i - 3];
			}
		}
		return menuItems[slot];
	}

	// ---- high scores: a table per level, at most 5 rows, sorted by data[0] descending ----

	final synchronized int getScoreCount(int table) {
		load();
		return scoreCount[table];
	}

	final synchronized String getScoreName(int table, int i) {
		load();
		return scoreNames[table][i];
	}

	/** {key, hit total, time} of row i. */
	final synchronized int[] getScoreData(int table, int i) {
		load();
		return scoreData[table][i];
	}

	/** The row a result with this key would take (after equal keys), or -1 when it does not make the table. */
	final synchronized int findEntry(int table, int key) {
		load();
		for (int i = 0; i < scoreCount[table]; i++) {
			// Strictly greater, so a key equal to existing ones goes after them: keys {90, 80, 80}
			// and a new 80 give row 3.
			if (key > scoreData[table][i][0])
				return i;
		}
		// With room left, a smaller key goes at the end; in a full table it gives -1.
		return scoreCount[table] < ROWS ? scoreCount[table] : -1;
	}

	/** Inserts name with data[0..2] (key, hit total, time) in its place, drops a sixth row, and saves. */
	final synchronized void recordAnswer(int table, String name, int[] data) {
		int at = findEntry(table, data[0]);
		if (at < 0)
			return;
		// Starts at row 4 of a full table, so the old last row is dropped. With count 5 and at 1,
		// rows 3 to 4, 2 to 3, and 1 to 2 are moved.
		for (int i = Math.min(scoreCount[table], ROWS - 1); i > at; i--) {
			scoreNames[table][i] = scoreNames[table][i - 1];
			scoreData[table][i] = scoreData[table][i - 1];
		}
		scoreNames[table][at] = name;
		// The three values are copied, so later changes to data leave the table as it is.
		scoreData[table][at] = new int[] {data[0], data[1], data[2]};
		if (scoreCount[table] < ROWS)
			scoreCount[table]++;
		try {
			saveData();
		} catch (IOException e) {
		}
	}

	// ---- random numbers: one generator ----

	static final void setSeed(long seed) {
		rng.setSeed(seed);
	}

	/** 0 to n - 1; 0 when n is 0 or less. */
	static final int nextInt(int n) {
		// Random.nextInt throws for n of 0 or less, hence the guard.
		return n > 0 ? rng.nextInt(n) : 0;
	}

	static final int random(int n) {
		return nextInt(n);
	}

	static final int randomInt(int n) {
		return nextInt(n);
	}

	/** A colour 0 to n - 1 for buildColorPalette, drawn at random. */
	static final int resolveOption(int n) {
		return nextInt(n);
	}

	/** Before the results, a player's column 0 of stageScores and stageTimeLeft gets the total of the four stages. */
	static final void initSlot(int player) {
		GameScreen.stageScores[player][0] = 0;
		GameScreen.stageTimeLeft[player][0] = 0;
		// Stages are columns 1 to 4, so both arrays need at least 5 columns per player.
		for (int stage = 1; stage < 5; stage++) {
			GameScreen.stageScores[player][0] += GameScreen.stageScores[player][stage];
			GameScreen.stageTimeLeft[player][0] += GameScreen.stageTimeLeft[player][stage];
		}
	}

	// ---- numbers and formats ----

	static final int max(int a, int b) {
		return Math.max(a, b);
	}

	/** The whole percent of a value that is 4 times the percent (the sum of the 4 stages): 341 gives "85". */
	static final String formatPercent(int fourTimesPercent) {
		// Integer division truncates: 343 also gives "85".
		return "" + fourTimesPercent / 4;
	}

	/** Milliseconds left as points, one point a hundredth of a second: 45678 gives "4567". */
	static final String formatPoints(int ms) {
		return "" + ms / 10;
	}

	/** Milliseconds as seconds with tenths: 45678 gives "45.6". */
	static final String formatSeconds(int ms) {
		// Truncated, not rounded: 45699 gives "45.6" and 5 gives "0.0".
		return ms / 1000 + "." + ms % 1000 / 100;
	}

	/** The grade figure (image 118 + g) of a percent: 0 below 50, 1 below 80, 2 from 80 (the sound tiers). */
	static final int gradeIndex(int percent) {
		// 49 gives 0, 50 gives 1, 80 gives 2.
		return percent < 50 ? 0 : percent < 80 ? 1 : 2;
	}

	/** The rank figure (image 118 + r) of a final percent, on the grade tiers. */
	static final int getRankIndex(int percent) {
		return gradeIndex(percent);
	}

	/** 0 below 80, 1 from 80, 2 from 90, 3 from 98: the trophy cut-offs. */
	static final int rank(int percent) {
		// 79 gives 0, 89 gives 1, 97 gives 2, 98 gives 3.
		return percent >= 98 ? 3 : percent >= 90 ? 2 : percent >= 80 ? 1 : 0;
	}

	/** The final message (text 350 + offset) of a percent, on the trophy cut-offs. */
	static final int getRankMessageOffset(int percent) {
		return rank(percent);
	}
}
