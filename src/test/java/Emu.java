import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game MIDlet GameUtil running in MicroEmulator (headless) in this JVM, with its records in a
 * folder of the test's choosing. The game's classes come from MicroEmulator's MIDlet class loader,
 * so everything is reached by reflection on the running GameScreen.
 */
final class Emu {
	// key codes of GameScreen.keyCodes
	static final int K0 = '0', K2 = '2', K4 = '4', K5 = '5', K6 = '6', K8 = '8', SOFT_LEFT = 22;
	// modes
	static final int MENU = 0x20002000, TITLE = 0x20001004, STAGE = 0x20003000;

	final Object screen;
	final Object util;
	final File home;

	Emu(Object screen, File home) {
		this.screen = screen;
		this.util = get("dataStore");
		this.home = home;
	}

	/** A new, empty folder for the records, under target/. */
	static File newHome() throws Exception {
		File target = new File("target");
		target.mkdirs();
		return Files.createTempDirectory(target.toPath(), "records").toFile().getAbsoluteFile();
	}

	/** Starts the MIDlet with file records under home and waits until the GameScreen is shown. */
	static Emu start(File home) throws Exception {
		Object old = current();
		// Stops a game that an earlier start left showing, before its home folder is swapped.
		if (old != null && old.getClass().getName().equals("GameScreen"))
			new Emu(old, null).stop();
		// MicroEmulator's home folder is set by reflection before Headless starts, so the file
		// records land under home.
		Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
		meHome.setAccessible(true);
		meHome.set(null, home);
		// Read again after the stop, so the wait below needs a screen other than this one.
		old = current();
		Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "file", "GameUtil"}));
		// A daemon, so an emulator that hangs does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 20000;
		Object s;
		while ((s = current()) == null || s == old || !s.getClass().getName().equals("GameScreen")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("GameScreen not shown, current: " + s);
			Thread.sleep(2);
		}
		return new Emu(s, home);
	}

	/** The displayable MicroEmulator shows now, or null. */
	static Object current() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
		return da == null ? null : da.getCurrent();
	}

	/** Starts on fresh records and goes through the first-run language menu (English) to the main menu 328. */
	static Emu startToMenu() throws Exception {
		Emu e = start(newHome());
		// Fresh records show the language menu 372 first.
		e.await("menu 372", () -> e.mode() == MENU && e.currentMenuId() == 372, 20000);
		e.key(K5);
		e.toMainMenu();
		return e;
	}

	/** From the title: waits out its 4 s and presses 5 until the main menu 328 shows. */
	void toMainMenu() throws Exception {
		await("title", () -> mode() == TITLE, 20000);
		await("main menu", () -> {
			if (mode() == MENU && currentMenuId() == 328)
				return true;
			// Keys go in only after 4 s of title.
			if ((Long) get("elapsedTime") > 4000)
				key(K5);
			return false;
		}, 20000);
	}

	/** Back to the main menu 328 from a stage (the soft key pauses it) or a submenu ('0'). */
	void toMainMenuFromAnywhere() throws Exception {
		await("main menu", () -> {
			if (mode() == MENU && currentMenuId() == 328)
				return true;
			// 0x3000 in these bits is a stage, which the soft key pauses; in menus '0' goes back.
			key((mode() & 0xF000) == 0x3000 ? SOFT_LEFT : K0);
			return false;
		}, 20000);
	}

	/**
	 * Ends this MIDlet as its Exit does (GameScreen.destroy: save, destroyApp, notifyDestroyed), so
	 * the next start does not destroy it again (which would save its records into the new folder).
	 */
	void stop() {
		try {
			if (current() == screen) {
				call("destroy");
				await("the game ended", () -> current() != screen, 5000);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ---- state ----

	Object get(String name) {
		try {
			// field() also searches superclasses, and static fields are read with the same call.
			return field(screen.getClass(), name).get(screen);
		} catch (Exception e) {
			throw new AssertionError("GameScreen." + name, e);
		}
	}

	int i(String name) {
		return ((Number) get(name)).intValue();
	}

	boolean b(String name) {
		return (Boolean) get(name);
	}

	/** Element [a][b]... of an array field. */
	int at(String name, int... idx) {
		Object o = get(name);
		for (int k : idx)
			o = Array.get(o, k);
		return ((Number) o).intValue();
	}

	Object utilGet(String name) {
		try {
			return field(util.getClass(), name).get(util);
		} catch (Exception e) {
			throw new AssertionError("GameUtil." + name, e);
		}
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	int mode() {
		return i("mode");
	}

	int currentMenuId() {
		return i("currentMenuId");
	}

	int state() {
		return i("state");
	}

	void set(String name, int v) throws Exception {
		Field f = field(screen.getClass(), name);
		// Static fields are set with a null target.
		f.setInt(Modifier.isStatic(f.getModifiers()) ? null : screen, v);
	}

	Object call(String name, Object... args) throws Exception {
		return invoke(screen, name, args);
	}

	Object callUtil(String name, Object... args) throws Exception {
		return invoke(util, name, args);
	}

	static Object invoke(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : o, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** Logical record n of the game's store as GameUtil reads it. */
	byte[] record(int n) throws Exception {
		// Logical record n is record id n + 1 of the store.
		return (byte[]) callUtil("readRecord", n);
	}

	String text(int id) throws Exception {
		return (String) callUtil("getText", id);
	}

	// ---- input and time ----

	/** A press and release as a player makes them, 100 ms apart; then 100 ms for the game to see it. */
	void key(int code) throws Exception {
		press(code);
		Thread.sleep(100);
		release(code);
		Thread.sleep(100);
	}

	void keys(int... codes) throws Exception {
		for (int c : codes)
			key(c);
	}

	void press(int code) throws Exception {
		call("keyPressed", code);
	}

	void release(int code) throws Exception {
		call("keyReleased", code);
	}

	interface Cond {
		boolean ok() throws Exception;
	}

	/** Polls every 5 ms until the condition holds; fails after ms with what the screen state was. */
	void await(String what, Cond c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; " + this);
			Thread.sleep(5);
		}
	}

	public String toString() {
		return String.format("mode=%x currentMenuId=%d cursor=%d stageNumber=%d state=%d resultStep=%d player=%d/%d score=%d",
				mode(), currentMenuId(), i("menuCursor"), i("stageNumber"), state(), i("resultStep"), i("playerIndex"),
				i("playerCount"), i("scorePercent"));
	}

	// ---- menus ----

	/** The action word of menu entry n of the current menu. */
	int action(int n) {
		// A menu has 4 header words, then 4 words per entry with the action last: entry 2's action
		// is word 4 + 8 + 3 = 15.
		return at("currentMenu", 4 + n * 4 + 3);
	}

	/** The entry of the current menu whose action is a, or -1. */
	int entry(int a) {
		// Word 2 of the menu holds its entry count.
		for (int n = 0; n < at("currentMenu", 2); n++)
			if (action(n) == a)
				return n;
		return -1;
	}

	/** Selects the entry of the current menu whose action is a (Play 0x40060, Options 0x40018, ...). */
	void pick(int a) throws Exception {
		// The mask matches any menu mode, whatever its other bits.
		await("menu", () -> (mode() & 0xF000F000) == MENU, 5000);
		int n = entry(a);
		if (n < 0)
			throw new AssertionError("no entry " + Integer.toHexString(a) + " in menu " + currentMenuId());
		choose(n);
	}

	/** From the main menu: Play, level 1, then entry n of menu 120 (0 the full run, 1-4 a stage), confirming over a running game. */
	void startStage(int n) throws Exception {
		pick(0x40060);
		choose(0);
		choose(n);
		// Menu 52 is the confirmation shown when a game is already running.
		if (currentMenuId() == 52)
			pick(0x200000);
		await("stage", () -> (mode() & 0xF000) == 0x3000, 5000);
	}

	/** Moves the menu cursor with 4/6 to entry n and selects it with 5. */
	void choose(int n) throws Exception {
		cursorTo(n);
		key(K5);
	}

	void cursorTo(int n) throws Exception {
		await("menu", () -> (mode() & 0xF000F000) == MENU, 5000);
		// Gives up after 20 moves, then fails with the screen state.
		for (int k = 0; k < 20 && i("menuCursor") != n; k++)
			key(i("menuCursor") < n ? K6 : K4);
		if (i("menuCursor") != n)
			throw new AssertionError("cursor not at " + n + "; " + this);
	}

	// ---- the stages, played from state 1 or 2 of a stage to its end (state 4 or later) ----

	/** Waits for play (state 3); the first-play instructions (state 1), if shown, are dismissed with 5. */
	void toPlay() throws Exception {
		await("play", () -> {
			if (state() == 1 && (Integer) get("listState") != 0)
				key(K5);
			return state() == 3;
		}, 20000);
	}

	/** Stage 2's colour choice in the countdown: 6 moves times, then 5. */
	void chooseColour(int moves) throws Exception {
		await("colour choice", () -> {
			if (state() == 1 && (Integer) get("listState") != 0)
				key(K5);
			return state() == 2;
		}, 20000);
		Thread.sleep(600);
		for (int k = 0; k < moves; k++)
			key(K6);
		key(K5);
	}

	@SuppressWarnings("rawtypes")
	int target(int n) {
		return (Integer) ((java.util.Vector[]) get("targetPathPos"))[i("playerIndex")].elementAt(n);
	}

	/** Distance from the marker to the nearest standing target of stage 1. */
	int nearest() {
		int d = Integer.MAX_VALUE;
		for (int n = 0; n < i("remaining"); n++)
			d = Math.min(d, Math.abs(target(n) - i("pathProgress")));
		return d;
	}

	/** Stage 1: presses 5 as the marker reaches each target (within a tenth of the hit window), once the last press has cooled down. */
	void playStage1() throws Exception {
		int window = i("hitWindow") / 10;
		await("stage 1 over", () -> {
			if (state() != 3)
				return true;
			// one press counts until the 300 ms cooldown clears hitFlag
			if (i("remaining") > 0 && i("hitFlag") == 0 && nearest() < window) {
				int left = i("remaining");
				key(K5);
				// Waits for the count to drop, so the next press cannot fall on the target just
				// taken.
				await("a press on a target to take it", () -> i("remaining") != left || state() != 3, 2000);
			}
			return false;
		}, 45000);
	}

	/** Stage 2 after the colour choice: good strokes (5 held from the upper to the lower mark), then quick ones until the bar is full. */
	void playStage2(int good) throws Exception {
		int[] strokes = {0};
		boolean[] down = {false};
		await("stage 2 over", () -> {
			if (state() != 3)
				return true;
			int dir = at("arrowDir", i("playerIndex")), acc = at("traceHeight", i("playerIndex"));
			// The first good strokes turn only near contourHeight (within 1000); after them every
			// turn counts.
			boolean near = strokes[0] >= good || Math.abs(acc - i("contourHeight")) < 1000;
			if (dir == 0 && !down[0] && near) {
				press(K5);
				down[0] = true;
			} else if (dir == 1 && down[0] && near) {
				release(K5);
				down[0] = false;
				strokes[0]++;
			} else
				return false;
			// quick strokes at a player's pace, so their floating grades leave room for other texts
			if (strokes[0] >= good)
				Thread.sleep(150);
			return false;
		}, 60000);
		// Leaves 5 released in case the stage ended while it was held.
		release(K5);
	}

	static final int[] NOTE_KEYS = {K2, K6, K8, K4};

	/** Stage 3: repeats the tune right for rounds rounds, then plays one wrong note. */
	void playStage3(int rounds) throws Exception {
		for (int r = 0; ; r++) {
			await("input phase", () -> state() != 3 || i("tunePhase") == 1, 30000);
			if (state() != 3)
				return;
			int[] notes = (int[]) get("sequenceNotes");
			// Notes are read from index 1 to tuneLength.
			for (int k = 1; k <= i("tuneLength"); k++) {
				// The wrong note is the next of the four, and the round ends after it.
				int note = r < rounds ? notes[k] : (notes[k] + 1) % 4;
				key(NOTE_KEYS[note]);
				Thread.sleep(300);
				if (r >= rounds)
					break;
			}
			await("the notes checked", () -> state() != 3 || i("tunePhase") != 1, 5000);
		}
	}

	/** Stage 4: whether 5 now would stop the next column on the target colour of the round (not near the half-way switch). */
	boolean onTarget() {
		// columnY is in thousandths, so mid is too: columnMinY 10 and columnMaxY 50 give 30000.
		int c = i("cursorSlot"), y = at("columnY", c), mid = (i("columnMaxY") + i("columnMinY")) * 1000 >> 1;
		int tile = y >= mid ? at("topIndex", c) : at("bottomIndex", c);
		// The stop counts only when it is more than 3000, three units, from the switch.
		return at("reelTiles", c, tile) == at("targetTiles", c, i("currentRound")) && Math.abs(y - mid) > 3000;
	}

	/** Stage 4 as a quick player plays it: 5 about every 200 ms until the final spin, then 5 once as soon as it spins. */
	void playStage4() throws Exception {
		await("the final spin", () -> {
			if (state() != 3 || i("columnPhase") == 2)
				return true;
			key(K5);
			return false;
		}, 60000);
		// The second 5 goes in only once waitActive is false.
		await("the final spin running", () -> state() != 3 || !(Boolean) get("waitActive"), 5000);
		key(K5);
	}

	/** From the end of a stage (state 4 on) presses 5 through its result until the next stage or screen. */
	void leaveStage() throws Exception {
		int app = i("stageNumber"), m = mode();
		await("the stage result left", () -> {
			if (mode() != m || i("stageNumber") != app || state() < 4)
				return true;
			// Presses only when no wait is running, so a press is not lost on one.
			if (state() >= 4 && !(Boolean) get("waitActive"))
				key(K5);
			return false;
		}, 30000);
	}

	// ---- what is drawn ----

	/** Draws the current frame into a recording Graphics and returns the strings it drew. */
	List<String> drawn() throws Exception {
		return paint().strings;
	}

	/** All the strings of the current frame as one text. */
	String shown() throws Exception {
		return String.join(" ", drawn());
	}

	/** Waits up to 3 s for a frame that draws the text (menu labels wait for their panel, some texts blink). */
	void awaitShown(String text) throws Exception {
		awaitShown(text, 3000);
	}

	void awaitShown(String text, long ms) throws Exception {
		await("'" + text + "' drawn", () -> shown().contains(text), ms);
	}

	Rec paint() throws Exception {
		Rec g = new Rec();
		synchronized (screen) {
			call("paintFrame", g, mode());
		}
		return g;
	}

	/** A Graphics that keeps the strings and filled rectangles (colour x y w h) drawn, and draws nothing. */
	static final class Rec extends Graphics {
		final List<String> strings = new ArrayList<>();
		final List<int[]> fills = new ArrayList<>();
		final List<Object> images = new ArrayList<>();
		// for each image drawn: x, y and the clip's x, y at the time
		final List<int[]> at = new ArrayList<>();
		private int color, clipX, clipY;

		public void setColor(int c) {
			// The alpha bits are dropped, so fills hold 0xRRGGBB colours.
			color = c & 0xFFFFFF;
		}

		public int getColor() {
			return color;
		}

		public void drawString(String s, int x, int y, int a) {
			strings.add(s);
		}

		public void fillRect(int x, int y, int w, int h) {
			fills.add(new int[] {color, x, y, w, h});
		}

		public void setFont(javax.microedition.lcdui.Font f) {
		}

		public void setClip(int x, int y, int w, int h) {
			clipX = x;
			clipY = y;
		}

		public void clipRect(int x, int y, int w, int h) {
		}

		/**
		 * The clip always reads as 0, 0, 176 by 204; setClip only keeps x and y for the drawImage
		 * records.
		 */
		public int getClipX() {
			return 0;
		}

		public int getClipY() {
			return 0;
		}

		public int getClipWidth() {
			return 176;
		}

		public int getClipHeight() {
			return 204;
		}

		public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) {
			images.add(i);
			at.add(new int[] {x, y, clipX, clipY});
		}

		public void drawRegion(javax.microedition.lcdui.Image i, int a, int b, int c, int d, int e, int f, int g, int h) {
		}

		public void drawLine(int a, int b, int c, int d) {
		}

		public void drawRect(int a, int b, int c, int d) {
		}

		public void drawChar(char c, int x, int y, int a) {
		}

		public void drawRGB(int[] r, int o, int s, int x, int y, int w, int h, boolean a) {
		}
	}
}
