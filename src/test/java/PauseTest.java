import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause and continue, and the system pause; the instructions on first play and the help text. */
public class PauseTest extends OnOneGame {
	@Test(timeout = 90000)
	public void softKeyPausesToTheMenuAndContinueResumesTheStage() throws Exception {
		e.startStage(3);
		e.toPlay();
		// This gives the tune time to start before the pause.
		Thread.sleep(1500);
		// A copy of the notes, to show after the pause that the same tune carries on and is not a
		// new one.
		int[] tune = ((int[]) e.get("sequenceNotes")).clone();
		e.key(Emu.SOFT_LEFT);
		e.await("pause menu", () -> e.mode() == Emu.MENU && e.currentMenuId() == 328, 3000);
		// Leaving the stage keeps its sub-state, play (3), for the way back.
		assertEquals(3, e.i("savedSubState"));
		assertTrue("the pause menu offers Continue", e.entry(0x400000) >= 0);
		e.pick(0x400000);
		e.await("stage 3 again", () -> e.mode() == (Emu.STAGE | 3), 10000);
		assertEquals(3, e.state());
		assertArrayEquals(tune, (int[]) e.get("sequenceNotes"));
		e.await("the tune played on", () -> e.i("tunePhase") == 1, 15000);

		// a system pause stops the frames; resumed, the pause menu leads back to the stage
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		// A system pause hides the game and leaves it on the pause menu.
		ma.pauseApp();
		e.await("paused", () -> e.b("hidden"), 2000);
		e.await("pause menu", () -> e.currentMenuId() == 328, 2000);
		ma.startApp();
		e.await("shown again", () -> !e.b("hidden"), 2000);
		e.await("pause menu", () -> e.mode() == Emu.MENU, 2000);
		e.pick(0x400000);
		e.await("stage 3 again", () -> e.mode() == (Emu.STAGE | 3) && e.state() == 3, 10000);
		assertArrayEquals(tune, (int[]) e.get("sequenceNotes"));
	}

	@Test(timeout = 90000)
	public void textScreensInstructionsOnceAndHelpScrolls() throws Exception {
		// a stage's instructions show on its first play only
		e.startStage(4);
		e.await("instructions", () -> e.state() == 1, 15000);
		String start = e.text(314).substring(0, 12);
		e.awaitShown(start);
		e.key(Emu.K5);
		e.await("countdown", () -> e.state() >= 2, 3000);
		e.toMainMenuFromAnywhere();
		e.startStage(4);
		e.await("countdown", () -> {
			// The assertion sits inside the wait, so even a brief state 1 fails the test.
			assertNotEquals("instructions a second time", 1, e.state());
			return e.state() >= 2;
		}, 15000);
		// Help -> How to play: 8 held scrolls the text down, 2 held back up
		e.toMainMenuFromAnywhere();
		e.pick(0x400fc);
		e.pick(0x40024);
		assertEquals(36, e.currentMenuId());
		// The sleeps let frames be drawn before the shown text is read.
		Thread.sleep(400);
		String top = e.shown();
		assertTrue(top.contains(e.text(42).substring(0, 10)));
		e.press(Emu.K8);
		Thread.sleep(800);
		e.release(Emu.K8);
		Thread.sleep(300);
		assertNotEquals("8 held scrolls the text down", top, e.shown());
		e.press(Emu.K2);
		// 2 is held longer than 8 was, so the text reaches the top. It must stop there to equal
		// the first view.
		Thread.sleep(1500);
		e.release(Emu.K2);
		Thread.sleep(300);
		assertEquals("2 held scrolls back to the top", top, e.shown());
	}
}
