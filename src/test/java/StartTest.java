import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The first start and a second one on the same records. */
public class StartTest {
	@Test(timeout = 90000)
	public void firstStartAsksTheLanguageOnceThenSplashTitleAndMainMenu() throws Exception {
		java.io.File home = Emu.newHome();
		Emu e = Emu.start(home);
		boolean loading = false;
		long end = System.currentTimeMillis() + 20000;
		// This is a busy loop rather than await, so the loading state, which may last only
		// briefly, is seen.
		while (!(e.mode() == Emu.MENU && e.currentMenuId() == 372)) {
			assertTrue("no language menu 372; " + e, System.currentTimeMillis() < end);
			// A top nibble of 1 marks loading.
			loading |= (e.mode() & 0xF0000000) == 0x10000000;
			Thread.yield();
		}
		assertTrue("a loader ran before menu 372", loading);
		assertNull("no language saved yet", e.record(2));
		e.awaitShown(e.text(502));
		// the frames reach the buffer the canvas shows, not one the switch to full screen replaced
		int[] pixel = new int[1];
		e.await("the menu in the shown buffer", () -> {
			((Image) e.get("offscreenBuffer")).getRGB(pixel, 0, 1, 88, 100, 1, 1);
			return (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
		}, 2000);
		e.key(Emu.K6);
		assertEquals(1, e.i("menuCursor"));
		e.awaitShown(e.text(503));
		e.key(Emu.K4);
		e.key(Emu.K5);
		assertEquals("en", new String(e.record(2)));
		// splash, then the title: keys do nothing for 4 s, then any key opens the main menu
		e.await("title", () -> e.mode() == Emu.TITLE, 10000);
		assertTrue("the splash was loaded", (Boolean) e.utilGet("pastStartup"));
		e.key(Emu.K5);
		// A key before 4 s leaves the title as it is.
		assertEquals("a key before 4 s", Emu.TITLE, e.mode());
		e.await("4 s of title", () -> (Long) e.get("elapsedTime") > 4000, 10000);
		e.key('7');
		e.await("main menu", () -> e.mode() == Emu.MENU && e.currentMenuId() == 328, 2000);
		e.awaitShown(e.text(111));
		// the load screen's bar: red (0xff3333) from x 58 in row 186, as wide as the progress
		Image frame = Image.createImage(176, 204);
		int[] row = new int[60];
		// loadProgress is back at 101 before the lock is released.
		synchronized (e.screen) {
			e.set("loadProgress", 51);
			e.call("paintFrame", frame.getGraphics(), 0x10001000);
			e.set("loadProgress", 101);
		}
		frame.getRGB(row, 0, 60, 58, 186, 60, 1);
		assertEquals(0xFF3333, row[29] & 0xFFFFFF);
		assertNotEquals(0xFF3333, row[30] & 0xFFFFFF);
		e.stop();

		// a second start on the same records goes to the title without menu 372
		Emu f = Emu.start(home);
		f.await("title", () -> {
			assertFalse("menu 372 again", f.currentMenuId() == 372);
			return f.mode() == Emu.TITLE;
		}, 20000);
		f.toMainMenu();
		assertEquals("en", new String(f.record(2)));
		f.stop();
	}
}
