import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the game rests on. GameScreen's methods are called by reflection on the game's own
 * class (MicroEmulator's class loader): on the running screen, or on a second, idle GameScreen of
 * that class built on the running GameUtil, so the running game's frame loop is not disturbed.
 */
public class RulesTest extends OnOneGame {
	/** A second GameScreen of the game's class on the running GameUtil, with no frame loop. */
	static Emu idle() throws Exception {
		// A copy built on the running GameUtil. It is given the running screen's menuTable so its
		// menus are the same.
		Object s = e.screen.getClass().getConstructor(e.util.getClass()).newInstance(e.util);
		Emu.field(s.getClass(), "menuTable").set(s, e.get("menuTable"));
		return new Emu(s, e.home);
	}

	@Test
	public void keyCodesGiveTheirMasks() throws Exception {
		Emu s = idle();
		// A key code maps to a bit mask; '5' gives 0x20.
		assertEquals(0x20, s.call("keyToMask", (int) '5'));
		assertEquals(0x4000, s.call("keyToMask", 22));
		assertEquals(0x100000, s.call("keyToMask", 20));
		// a code listed twice sets both bits
		assertEquals(0x1 | 0x800000, s.call("keyToMask", (int) '0'));
		assertEquals(0x400 | 0x400000, s.call("keyToMask", (int) '*'));
		assertEquals(0x800 | 0x1000000, s.call("keyToMask", (int) '#'));
		assertEquals(0x1000 | 0x2000000, s.call("keyToMask", 0));
		// A code that is not listed gives no bit.
		assertEquals(0, s.call("keyToMask", 99));
		// a press sets held and pressed (a negative code counts as its absolute value); a release is kept for the next frame
		s.press(-22);
		assertEquals(0x4000L, s.get("keysPressed"));
		assertEquals(0x4000L, s.get("keysHeld"));
		s.release(22);
		assertEquals(0x4000L, s.get("keysReleased"));
	}

	@Test
	public void setStateSavesAndRestoresTheStageSubState() throws Exception {
		Emu s = idle();
		// setStateFlag sets low bits on the current state: 0x3000 with flag 2 gives 0x3002.
		s.call("setState", 0x3000);
		s.call("setStateFlag", 2);
		assertEquals(0x3002, s.mode());
		assertTrue("entering 0x3000 marks the game resumed", s.b("resumed"));
		// leaving 0x3000 keeps its low 12 bits, coming back restores them whatever low bits are asked
		s.call("setState", 0x2000);
		assertEquals(0x2000, s.mode());
		assertEquals(2, s.i("savedSubState"));
		assertEquals(0x3002, s.i("previousState"));
		s.call("setState", 0x3000);
		assertEquals(0x3002, s.mode());
		// the class nibble is always cleared
		s.call("setState", 0x20002000);
		assertEquals(0x2000, s.mode());
		assertEquals(2, s.i("savedSubState"));
	}

	@Test
	public void changeModePushesMenusWithout0x1000AndUndoGoesBack() throws Exception {
		Emu s = idle();
		// A menu id gives the menu state 0x2000.
		s.call("changeMode", 328);
		assertEquals(0x2000, s.mode());
		assertEquals(1, s.i("menuDepth"));
		s.call("undo");
		assertEquals("undo on the first menu does nothing", 328, s.currentMenuId());
		// 372 has 0x1000 in its header: it is shown but not pushed, so Back skips it
		s.call("changeMode", 372);
		assertEquals(372, s.currentMenuId());
		assertEquals(1, s.i("menuDepth"));
		s.call("changeMode", 96);
		assertEquals(2, s.i("menuDepth"));
		assertEquals(96, s.at("menuStack", 1));
		s.call("undo");
		assertEquals(328, s.currentMenuId());
		assertEquals(1, s.i("menuDepth"));
		// selecting an entry keeps the cursor for the way back
		s.call("changeMode", 252);
		// Entry 3 of menu 252 opens 44. The stack is now 328, 252, 44, so the depth is 3.
		s.call("selectItem", 3);
		assertEquals(44, s.currentMenuId());
		assertEquals(3, s.i("menuDepth"));
		s.call("undo");
		assertEquals(252, s.currentMenuId());
		assertEquals(3, s.i("menuCursor"));
	}

	@Test
	public void startSetsTheLoadingClassAndRunLoadsThenReturnsToTheScreen() throws Exception {
		Emu s = idle();
		s.call("setState", 0x1004);
		// the loader of step -2 reads records, so holding GameUtil's lock stops it inside the load
		synchronized (e.util) {
			s.call("start", -2);
			// The top nibble 1 marks loading, on top of the state 0x1004.
			assertEquals(0x10001004, s.mode());
			assertEquals(-2, s.i("loadStep"));
			assertTrue(s.i("loadProgress") <= 10);
		}
		s.await("load done", () -> s.i("loadProgress") == 101, 5000);
		assertEquals(0, s.i("loadStep"));
		// When the load is done, loadProgress is 101 and the top nibble is 2.
		assertEquals(0x20001004, s.mode());
		assertNotNull("step -2 loads the title image", s.get("titleScreenImage"));
	}

	@Test
	public void spriteWaitsSlidesArrivesAndLeaves() {
		// By the numbers below, update takes elapsed ms. The sprite waits 200 ms and then slides
		// for 1000 ms, so 100 ms into the slide x is 10 of 100 and y is 5 of 50.
		Sprite p = new Sprite(0, 0, 100, 50, 1000, 200, 20);
		p.update(100);
		assertEquals(0, p.state);
		assertEquals(0, p.x);
		p.update(200);
		assertEquals(1, p.state);
		assertEquals(10, p.x);
		assertEquals(5, p.y);
		assertFalse(p.arrived);
		p.update(900);
		assertEquals(2, p.state);
		assertEquals(100, p.x);
		assertEquals(50, p.y);
		assertTrue(p.arrived);
		p.update(5000);
		assertEquals("at the target it rests", 100, p.x);
		// The move back to 0,0 waits 100 ms and takes 400 ms. 300 ms in, it is halfway at x 50;
		// after 200 ms more it is back at 0.
		p.startMove(400, 100);
		assertEquals(3, p.state);
		assertFalse(p.arrived);
		p.update(300);
		assertEquals(4, p.state);
		assertEquals(50, p.x);
		p.update(200);
		assertEquals(5, p.state);
		assertEquals(0, p.x);
		assertTrue(p.arrived);
		Sprite q = new Sprite(0, 0, 30, 40, 0, 0, 20);
		q.update(1);
		assertEquals("a duration of 0 arrives at once", 2, q.state);
		assertEquals(40, q.y);
		q = new Sprite(0, 0, 30, 40, 500, 0, 20);
		q.update();
		assertEquals(2, q.state);
		assertEquals(30, q.x);
	}

	@Test
	public void highScoresGoInOrderOfKeyAndALowScoreDoesNotQualify() throws Exception {
		// Score table 3 is empty on fresh records.
		int t = 3;
		assertEquals(0, e.callUtil("getScoreCount", t));
		int[] keys = {50, 80, 60, 80, 10};
		for (int k = 0; k < keys.length; k++)
			e.callUtil("recordAnswer", t, "P" + k, new int[] {keys[k], k, k});
		assertEquals(5, e.callUtil("getScoreCount", t));
		assertEquals(Arrays.asList("P1", "P3", "P2", "P0", "P4"), names(t));
		// a sixth better result pushes the last one out
		e.callUtil("recordAnswer", t, "P5", new int[] {70, 5, 5});
		assertEquals(Arrays.asList("P1", "P3", "P5", "P2", "P0"), names(t));
		// a result below the five does not qualify and changes nothing
		assertEquals(-1, e.callUtil("findEntry", t, 40));
		e.callUtil("recordAnswer", t, "P6", new int[] {40, 6, 6});
		assertEquals(Arrays.asList("P1", "P3", "P5", "P2", "P0"), names(t));
		assertArrayEquals(new int[] {70, 5, 5}, (int[]) e.callUtil("getScoreData", t, 2));
	}

	static java.util.List<String> names(int t) throws Exception {
		java.util.List<String> l = new java.util.ArrayList<>();
		for (int i = 0; i < (Integer) e.callUtil("getScoreCount", t); i++)
			l.add((String) e.callUtil("getScoreName", t, i));
		return l;
	}

	@Test
	public void aMissingOrShortRecordLoadsWhatItHas() throws Exception {
		assertNull("a record never written reads as absent", e.record(9));
		// The game is stopped first so that it cannot save over the records written here.
		e.stop();
		// record 0 (achievements) cut after one int and a half, record 1 (badges) empty,
		// record 3 (settings, counters, scores) cut after the settings
		e.callUtil("writeRecord", 0, new byte[] {0, 0, 0, 7, 0, 0}, true);
		e.callUtil("writeRecord", 1, new byte[0], true);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		// Record 3 gets 16 setting ints, all -1 except slot 4, which is 40. The trailing 3 is the
		// start of a score table with no rows. That makes 17 ints, or 68 bytes.
		for (int k = 0; k < 16; k++)
			out.writeInt(k == 4 ? 40 : -1);
		out.writeInt(3);
		e.callUtil("writeRecord", 3, b.toByteArray(), true);
		// a restart reads them
		e = Emu.start(e.home);
		e.toMainMenu();
		assertEquals("record 3 as written (nothing saved over it)", 68, e.record(3).length);
		assertEquals("settings before the cut are read", 40, e.callUtil("getValue", 4));
		assertEquals("an unset setting keeps its default", 1, e.callUtil("getValue", 1));
		assertEquals("no score table in a short record", 0, e.callUtil("getScoreCount", 0));
		assertEquals(7, e.at("achievements", 0));
		assertEquals("what the short record lacks keeps its value", 0, e.at("achievements", 1));
		assertEquals(0, e.at("badges", 0));
	}

	@Test
	public void countBestCountsThePlayersTiedOnResultAndTimeLeft() throws Exception {
		// These are the running game's own arrays, changed in place. The finally block puts back
		// playerCount and clears stage 1 for players 0 to 2.
		int[][] hits = (int[][]) e.get("stageScores"), times = (int[][]) e.get("stageTimeLeft");
		int players = e.i("playerCount");
		try {
			e.set("playerCount", 3);
			int[] h = {80, 80, 70}, t = {1234, 1234, 5000};
			for (int p = 0; p < 3; p++) {
				hits[p][1] = h[p];
				times[p][1] = t[p];
			}
			// Players 0 and 1 tie on 80 with 1234 ms left each.
			assertEquals(2, e.call("countBest", 1));
			// Player 0 now has more time left (1234 against 1000), so player 0 is the only best.
			times[1][1] = 1000;
			assertEquals("more time left breaks the tie", 1, e.call("countBest", 1));
		} finally {
			e.set("playerCount", players);
			for (int p = 0; p < 3; p++)
				hits[p][1] = times[p][1] = 0;
		}
	}

	@Test
	public void formatTimeClampsSecondsAndHundredths() throws Exception {
		// The time shows as seconds:hundredths, each part clamped to 0 to 99. For example, 12345
		// ms shows as 12:34 and 123456 ms as 99:45; negative times show as 00:00.
		int[] ms = {12345, 123456, 0, -500, 5, 9999, 100000, 99990};
		String[] shown = {"12:34", "99:45", "00:00", "00:00", "00:00", "09:99", "99:00", "99:99"};
		for (int k = 0; k < ms.length; k++) {
			assertEquals(shown[k], e.call("formatTime", ms[k]));
		}
	}
}
