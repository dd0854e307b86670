/*
 * Plays each of the four stages alone on the shared game through the Emu helpers and checks what
 * each stage tracks during play. Through result, every test also checks that the percent score is
 * stored for player 1 at index n, shown after text 371, and followed by the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Each stage played alone (menu 120, entries 1-4) to its result and back to the main menu. */
public class StageTest extends OnOneGame {
	/** From the end of play: the result of stage n is stored for player 1, shown, and 5 leads back to the main menu. */
	static void result(int n) throws Exception {
		// State 7 is the stage's result screen.
		e.await("result", () -> e.state() == 7, 20000);
		assertEquals(e.i("scorePercent"), e.at("stageScores", 0, n));
		e.awaitShown(e.text(371) + " " + e.i("scorePercent") + "%", 10000);
		e.leaveStage();
		e.await("main menu", () -> e.mode() == Emu.MENU && e.currentMenuId() == 328, 5000);
	}

	@Test(timeout = 90000)
	public void stage1MarkerPathTargetsAndAMiss() throws Exception {
		e.startStage(1);
		assertEquals(1, e.i("stageNumber"));
		assertFalse("practice", e.b("careerMode"));
		e.toPlay();
		int targets = e.i("remaining");
		assertTrue(targets > 0);
		Thread.sleep(300);
		// Sampled before any key is pressed, to show the marker moves on its own; asserted only at
		// the end.
		boolean runs = e.i("pathProgress") > 0;
		// a press away from every target adds a miss and a mark where the marker is
		int window = e.i("hitWindow");
		// Waiting until the nearest target is more than hitWindow + 500 away ensures the press
		// counts as a miss.
		e.await("away from the targets", () -> e.nearest() > window + 500, 10000);
		e.key(Emu.K5);
		assertEquals(1, e.i("missCount"));
		// The miss adds a mark to be dealt with, so remaining rises by one.
		assertEquals(targets + 1, e.i("remaining"));
		e.awaitShown(e.text(385));
		e.playStage1();
		int hits = targets + 1 - e.i("remaining");
		assertTrue("targets hit: " + hits, hits >= 4);
		result(1);
		// Integer arithmetic, e.g. pointsSum 500 over 5 targets and 1 miss gives 83, less 1 gives
		// 82.
		assertEquals("the score: 25 a grade over targets and misses, less 1 a miss",
				e.i("pointsSum") / (e.i("targetCount") + e.i("missCount")) - e.i("missCount"), e.at("stageScores", 0, 1));
		assertTrue("the marker runs along the path from the start, before any press", runs);
	}

	@Test(timeout = 90000)
	public void stage2ColourThenStrokesUntilTheBarIsFull() throws Exception {
		e.startStage(2);
		e.chooseColour(1);
		assertTrue("the colour is chosen", e.b("colorChosen"));
		assertEquals(0, e.at("choiceIndex", 0));
		// With colour 1 chosen, choice index 0 and grade shade 4 both take palette entry 0.
		assertEquals(e.at("palette", 0), e.at("gradeShades", 4));
		e.toPlay();
		e.playStage2(2);
		assertEquals(100000, e.at("barLength", 0));
		e.awaitShown(e.text(392));
		@SuppressWarnings("rawtypes")
		java.util.Vector strokes = ((java.util.Vector[]) e.get("strokeGrades"))[0];
		// A stroke on the marks is graded 4.
		assertEquals("two strokes on the marks", 4, strokes.elementAt(0));
		assertEquals(4, strokes.elementAt(1));
		result(2);
		assertTrue(e.at("stageScores", 0, 2) > 0);
	}

	@Test(timeout = 90000)
	public void stage3RepeatTheNotesUntilAWrongOne() throws Exception {
		e.startStage(3);
		e.toPlay();
		// The tune starts with two notes; after one correct repeat it grows to three, and the
		// wrong note ends play in state 4 with a score of 1.
		assertEquals(2, e.i("tuneLength"));
		e.playStage3(1);
		assertEquals("one tune repeated, the next one longer", 3, e.i("tuneLength"));
		assertEquals(4, e.state());
		e.awaitShown(e.text(413));
		result(3);
		assertEquals(1, e.at("stageScores", 0, 3));
	}

	@Test(timeout = 90000)
	public void stage4StopTheColumns() throws Exception {
		e.startStage(4);
		e.toPlay();
		assertEquals(0, e.i("currentRound"));
		assertEquals(0, e.i("cursorSlot"));
		// 5 must come while the first column is on the round's colour, or it would not score the
		// 25 checked below.
		e.await("the first column on the round's colour", e::onTarget, 20000);
		e.key(Emu.K5);
		assertEquals("5 stops the first column", 1, e.i("cursorSlot"));
		e.playStage4();
		assertEquals("four rounds, then the final spin", 4, e.i("currentRound"));
		assertTrue("the column stopped on its colour scores 25", e.at("roundPoints", 0) >= 25);
		e.awaitShown(e.text(400));
		e.await("the stage over within seconds of the final press", () -> e.state() != 3, 5000);
		result(4);
	}
}
