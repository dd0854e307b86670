/*
 * Plays one career run from stage 1 to the results and name entry, then checks what the run left
 * behind. The three tests must run in name order: they share the one running game from OnOneGame
 * and the static fields filled by the first test. The first test keeps the average of the four
 * stage scores in total and a copy of badges. The second exits, restarts on the same home and
 * compares the restored language, volume, awards, score row and open levels. The third walks the
 * awards menu, resets progress and checks that every part of it is zeroed.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A full run for one player (its results, name and high score), then on what it left:
 * exit saves and a restart restores; the awards it earned; reset progress.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FullRunTest extends OnOneGame {
	/**
	 * Copy of the badge levels taken by the first test; the restart test compares the restored
	 * array against it.
	 */
	static int[] badges;
	/**
	 * Average percent of stages 1 to 4, or -1 until the first test has computed it.
	 */
	static int total = -1;

	@Test(timeout = 240000)
	public void a_fullRunResultsNameAndHighScore() throws Exception {
		// Stage 0 starts career mode at stage 1, as the next two asserts check.
		e.startStage(0);
		assertTrue(e.b("careerMode"));
		assertEquals(1, e.i("stageNumber"));
		e.toPlay();
		e.key(Emu.K5);
		e.playStage1();
		e.leaveStage();
		assertEquals(2, e.i("stageNumber"));
		e.chooseColour(1);
		e.toPlay();
		e.playStage2(100);
		e.leaveStage();
		assertEquals(3, e.i("stageNumber"));
		e.toPlay();
		e.playStage3(1);
		e.leaveStage();
		assertEquals(4, e.i("stageNumber"));
		e.toPlay();
		e.playStage4();
		// Stage 4 keeps running after the last press, so the state must leave 3 before the stage
		// is left.
		e.await("stage 4 over", () -> e.state() != 3, 5000);
		e.leaveStage();
		assertEquals(5, e.i("stageNumber"));
		e.await("results", () -> e.mode() == (Emu.STAGE | 5), 20000);
		int sum = 0;
		// Index 0 is not summed; integer division truncates, e.g. 90+95+100+99 = 384 gives total
		// 96.
		for (int s = 1; s < 5; s++)
			sum += e.at("stageScores", 0, s);
		total = sum / 4;
		assertTrue("stage 2 played on the marks", e.at("stageScores", 0, 2) >= 80);

		// the results: 5 steps through them up to the name entry
		Set<String> seen = new LinkedHashSet<>();
		// Every drawn text is collected while stepping through the results; 5 is pressed only
		// while waitActive is false, and the loop stops at resultStep 15.
		e.await("name entry", () -> {
			seen.addAll(e.drawn());
			if (e.i("resultStep") == 15)
				return true;
			if (!e.b("waitActive"))
				e.key(Emu.K5);
			return false;
		}, 60000);
		String all = String.join(" ", seen);
		assertTrue(all, all.contains(e.text(373) + " " + total + "%"));
		// Thresholds 98/90/80 pick rank 3/2/1, else 0, and the message is text 350 + rank; e.g.
		// total 96 gives rank 2 and text 352.
		int rank = total >= 98 ? 3 : total >= 90 ? 2 : total >= 80 ? 1 : 0;
		assertTrue("rank message " + rank + ": " + all, all.contains(e.text(350 + rank)));
		assertTrue("a new award announced: " + all, all.contains(e.text(443)));
		badges = ((int[]) e.get("badges")).clone();
		assertTrue(badges[1] > 0);

		// name entry: 2/8 pick the letter, 5 or 6 add it, 4 deletes
		e.awaitShown(e.text(421));
		// Two presses of 8 reach C and 5 adds it; 2 steps back to B and 6 adds it; 4 deletes it;
		// then 8 and 5 add C, and 2 and 5 add B, giving CCB.
		e.keys(Emu.K8, Emu.K8, Emu.K5);
		assertEquals("C", e.get("enteredName"));
		e.keys(Emu.K2, Emu.K6);
		assertEquals("CB", e.get("enteredName"));
		e.key(Emu.K4);
		assertEquals("C", e.get("enteredName"));
		e.keys(Emu.K8, Emu.K5, Emu.K2, Emu.K5);
		// resultStep 16 follows the name being stored, so the score name can be read back next.
		e.await("name saved", () -> e.i("resultStep") == 16, 2000);
		assertEquals("CCB", e.callUtil("getScoreName", 0, 0));
		// the end of the run shows the level's table, as High scores (304) -> level 1 (76) does
		e.await("table", () -> {
			if (e.mode() == Emu.MENU && e.currentMenuId() == 76)
				return true;
			if (!e.b("waitActive"))
				e.key(Emu.K5);
			return false;
		}, 10000);
		String row = "1. CCB " + total + "%";
		e.awaitShown(row);
		e.key(Emu.K5);
		e.await("main menu", () -> e.currentMenuId() == 328, 3000);
		e.pick(0x40130);
		assertEquals(304, e.currentMenuId());
		e.choose(0);
		assertEquals(76, e.currentMenuId());
		e.awaitShown(row);
		e.toMainMenuFromAnywhere();
	}

	@Test(timeout = 120000)
	public void b_exitSavesAndARestartRestores() throws Exception {
		// Three steps of 10 down from the unset volume of 100 give the 70 checked after the
		// restart; 5 confirms and 0 goes back.
		e.pick(0x40018);
		e.pick(0x8000400);
		e.keys(Emu.K4, Emu.K4, Emu.K4, Emu.K5, Emu.K0);
		// Choosing entry 1 of the language menu stores "de" in record 2, which the restart must
		// bring back.
		e.pick(0x40118);
		e.choose(1);
		assertEquals("de", new String(e.record(2)));
		e.pick(0x40060);
		// The entry count of this menu is kept to check that the same levels are open after the
		// restart.
		int levels = e.at("currentMenu", 2);
		e.key(Emu.K0);
		int[] achievements = ((int[]) e.get("achievements")).clone();
		int[] row = (int[]) e.callUtil("getScoreData", 0, 0);
		e.pick(0x40040);
		assertEquals(64, e.currentMenuId());
		e.pick(0x800000);
		// The game counts as ended once the current screen is no longer the one this test drove.
		e.await("the game ended", () -> Emu.current() != e.screen, 5000);

		e = Emu.start(e.home);
		e.await("title", () -> {
			// Menu 372 is the language question of a first start; with record 2 saved it must not
			// come up.
			assertNotEquals(372, e.currentMenuId());
			return e.mode() == Emu.TITLE;
		}, 20000);
		e.toMainMenu();
		assertEquals("de", new String(e.record(2)));
		e.awaitShown(e.text(111));
		assertEquals(70, e.callUtil("getValue", 4));
		assertArrayEquals(badges, (int[]) e.get("badges"));
		assertArrayEquals(achievements, (int[]) e.get("achievements"));
		assertEquals(1, e.callUtil("getScoreCount", 0));
		assertEquals("CCB", e.callUtil("getScoreName", 0, 0));
		assertArrayEquals(row, (int[]) e.callUtil("getScoreData", 0, 0));
		e.pick(0x40060);
		assertEquals("the levels open", levels, e.at("currentMenu", 2));
		e.key(Emu.K0);
	}

	@Test(timeout = 60000)
	public void c_awardsShowTheRunAndResetClearsThem() throws Exception {
		int[] now = (int[]) e.get("badges");
		assertTrue("the run earned an award: " + Arrays.toString(now), Arrays.stream(now).anyMatch(b -> b > 0));
		e.pick(0x400c8);
		assertEquals(200, e.currentMenuId());
		Object[] frames = (Object[]) e.get("awardImages");
		for (int i = 0; i < now.length; i++) {
			if (now[i] == 0)
				continue;
			e.cursorTo(i);
			// Each entry takes four ints after the menu's header; the first int of entry i is
			// looked up in menuTextIds for its label.
			String label = e.text(e.at("menuTextIds", e.at("currentMenu", 4 + i * 4)));
			e.await("award " + i + " shown", () -> e.shown().contains(label), 3000);
			// awardImages is indexed by award level, so the frame drawn must match the level
			// earned.
			assertTrue("award " + i + " drawn at level " + now[i], e.paint().images.contains(frames[now[i]]));
		}
		// reset progress: the last entry, then Yes
		e.pick(0x4000c);
		assertEquals(12, e.currentMenuId());
		e.pick(0x2000000);
		e.await("main menu", () -> e.currentMenuId() == 328, 3000);
		assertTrue(Arrays.stream((int[]) e.get("badges")).allMatch(b -> b == 0));
		assertTrue(Arrays.stream((int[]) e.get("achievements")).allMatch(b -> b == 0));
		// Records 0 and 1 must hold only zero bytes after the reset.
		for (int r = 0; r < 2; r++)
			for (byte b : e.record(r))
				assertEquals("record " + r + " cleared", 0, b);
		assertEquals("the high scores cleared", 0, e.callUtil("getScoreCount", 0));
		e.pick(0x400c8);
		// After the reset, the awards menu draws the level 0 frame.
		e.await("award 1 shown", () -> e.paint().images.contains(frames[0]), 3000);
	}
}
