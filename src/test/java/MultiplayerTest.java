/*
 * Starts a two-player game through menus 148 and 172 and plays stage 1, where player 1 hits the
 * targets and player 2 lets the time run out. It then checks the scores and the winner's name, and
 * that stage 2 begins with player 1 again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Two players (menu 172) take stage 1 in turn, the stage winner is named, stage 2 starts with player 1. */
public class MultiplayerTest extends OnOneGame {
	@Test(timeout = 180000)
	public void playersTakeTurnsAndTheStageWinnerIsNamed() throws Exception {
		e.pick(0x40094);
		assertEquals(148, e.currentMenuId());
		e.choose(0);
		assertEquals(172, e.currentMenuId());
		e.choose(0);
		e.await("stage 1", () -> e.mode() == (Emu.STAGE | 1), 10000);
		assertEquals(2, e.i("playerCount"));
		assertEquals(0, e.i("playerIndex"));
		// player 1 hits the targets
		e.toPlay();
		e.key(Emu.K5);
		e.playStage1();
		e.leaveStage();
		assertEquals("player 2's turn", 1, e.i("playerIndex"));
		assertEquals(1, e.i("stageNumber"));
		// player 2 lets the time run out
		e.toPlay();
		// A state of 4 or more means player 2's play is over.
		e.await("time up", () -> e.state() >= 4, 45000);
		e.await("the players' results", () -> {
			// State 8 with roundState 1 is where the players' results and the winner are shown.
			if (e.state() == 8 && e.i("roundState") == 1)
				return true;
			if (!e.b("waitActive") && e.state() >= 4)
				e.key(Emu.K5);
			return false;
		}, 30000);
		assertTrue(e.at("stageScores", 0, 1) > e.at("stageScores", 1, 1));
		assertEquals(0, e.i("winnerIndex"));
		// The winner line is text 375, then winnerIndex + 1, then text 416.
		String winner = e.text(375) + " 1 " + e.text(416);
		e.awaitShown(winner);
		e.await("stage 2", () -> {
			if (e.i("stageNumber") == 2)
				return true;
			if (!e.b("waitActive"))
				e.key(Emu.K5);
			return false;
		}, 10000);
		assertEquals("stage 2 starts with player 1", 0, e.i("playerIndex"));
		e.await("stage 2 loaded", () -> e.mode() == (Emu.STAGE | 2), 10000);
	}
}
