/*
 * Drives the menus of the shared game by key and checks menu ids, the menu stack and the cursor.
 * It also covers the options' volume slider and on/off entry, and checks that the icon sheet is
 * drawn inside one-cell clips. The last two tests cover the language switch with its saved record
 * and a cheat typed on the keypad.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menus, the language and the cheats on one running game. */
public class MenuTest extends OnOneGame {
	@Test(timeout = 60000)
	public void submenuCursorBackAndTheSettingEntries() throws Exception {
		// The main menu sits alone at the bottom of the stack, so Back from it has nowhere to go.
		assertEquals(1, e.i("menuDepth"));
		assertEquals(328, e.at("menuStack", 0));
		e.key(Emu.K0);
		assertEquals("Back on the main menu stays", 328, e.currentMenuId());
		e.pick(0x400fc);
		assertEquals(252, e.currentMenuId());
		assertEquals(2, e.i("menuDepth"));
		assertEquals(252, e.at("menuStack", 1));
		int n = e.at("currentMenu", 2);
		// From entry 0: right twice reaches 2, left once returns to 1.
		e.keys(Emu.K6, Emu.K6, Emu.K4);
		assertEquals(1, e.i("menuCursor"));
		// From 1, two lefts reach 0 and then wrap to the last entry, n - 1.
		e.keys(Emu.K4, Emu.K4);
		assertEquals("left from the first entry wraps", n - 1, e.i("menuCursor"));
		e.choose(2);
		assertEquals(44, e.currentMenuId());
		e.awaitShown(e.text(312).substring(0, 8));
		e.key(Emu.K0);
		assertEquals(252, e.currentMenuId());
		assertEquals("the cursor comes back", 2, e.i("menuCursor"));
		e.key(Emu.K0);
		assertEquals(328, e.currentMenuId());
		assertEquals(1, e.i("menuDepth"));

		// options: the volume slider (0x8000000 | slot << 8) steps 10 within 0..100, and an on/off entry (0x4000000 | slot << 8) flips its setting
		e.pick(0x40018);
		assertEquals(24, e.currentMenuId());
		int slider = -1, toggle = -1;
		for (int k = 0; k < e.at("currentMenu", 2); k++) {
			// The high 16 bits of an entry's action give its type; bits 8 to 15 give the setting
			// slot, e.g. 0x8000400 gives slot 4.
			int type = e.action(k) & 0xFFFF0000;
			if (type == 0x8000000)
				slider = k;
			if (type == 0x4000000)
				toggle = k;
		}
		assertTrue("options has the volume slider", slider >= 0);
		int slot = e.action(slider) >> 8 & 0xFF;
		assertEquals(4, slot);
		e.choose(slider);
		assertEquals(84, e.currentMenuId());
		assertEquals("volume unset is 100", 100, e.callUtil("getValue", 4));
		// Trace: 100 stays 100 at the top, two lefts give 80, the nine lefts reach 0 after eight
		// and the ninth is clamped, three rights give 30.
		e.key(Emu.K6);
		assertEquals(100, e.callUtil("getValue", 4));
		e.keys(Emu.K4, Emu.K4);
		assertEquals(80, e.callUtil("getValue", 4));
		for (int k = 0; k < 9; k++)
			e.key(Emu.K4);
		assertEquals(0, e.callUtil("getValue", 4));
		e.keys(Emu.K6, Emu.K6, Emu.K6);
		assertEquals(30, e.callUtil("getValue", 4));
		e.key(Emu.K5);
		assertEquals(24, e.currentMenuId());
		e.cursorTo(slider);
		// The options entry shows the stored value, so ": 30" appears once the cursor is on the
		// slider.
		e.awaitShown(": 30");
		assertTrue("options has the sound on/off entry (action 0x4000000 | slot << 8)", toggle >= 0);
		slot = e.action(toggle) >> 8 & 0xFF;
		int before = (Integer) e.callUtil("getValue", slot);
		e.choose(toggle);
		// The on/off setting holds 0 or 1, so one choice turns before into 1 - before.
		assertEquals(1 - before, e.callUtil("getValue", slot));
	}

	/** Waits for a frame that draws the 5x5 icon sheet; each draw lies under its one-cell clip, shifted left and up by whole cells. */
	static void iconsInTheirClips() throws Exception {
		// In each recorded draw, d[0],d[1] is where the image went and d[2],d[3] is its clip; with
		// a cell width of 16, a clip at x 40 over a sheet at x 8 gives dx 32, the third column.
		Object sheet = e.get("cellImage");
		int w = e.i("cellWidth"), h = e.i("cellHeight");
		e.await("the icon sheet drawn", () -> e.paint().images.contains(sheet), 3000);
		Emu.Rec g = e.paint();
		for (int k = 0; k < g.images.size(); k++) {
			int[] d = g.at.get(k);
			int dx = d[2] - d[0], dy = d[3] - d[1];
			// Only draws of the sheet are checked; other images in the frame are ignored.
			if (g.images.get(k) == sheet)
				assertTrue("sheet at " + d[0] + "," + d[1] + ", clip at " + d[2] + "," + d[3],
						dx >= 0 && dx < 5 * w && dx % w == 0 && dy >= 0 && dy < 5 * h && dy % h == 0);
		}
	}

	@Test(timeout = 60000)
	public void theIconsShowTheirCellOfTheSheet() throws Exception {
		iconsInTheirClips();
		// the options' title icon and its entries
		e.pick(0x40018);
		iconsInTheirClips();
		e.key(Emu.K0);
		// the exit question's icon under the cursor on "yes"
		e.pick(0x40040);
		assertEquals(64, e.currentMenuId());
		// Right moves the cursor of the exit question onto the second entry, so the icon under it
		// is drawn.
		e.key(Emu.K6);
		assertEquals(1, e.i("menuCursor"));
		iconsInTheirClips();
		e.key(Emu.K0);
		assertEquals(328, e.currentMenuId());
	}

	@Test(timeout = 60000)
	public void optionsLanguageIsSavedAndTheTextsChange() throws Exception {
		// Read before the switch, so it holds the English text to compare with after switching
		// back.
		String menuEn = e.text(111);
		e.pick(0x40118);
		assertEquals(280, e.currentMenuId());
		e.awaitShown("English");
		e.key(Emu.K6);
		e.awaitShown("Deutsch");
		e.key(Emu.K5);
		assertEquals(328, e.currentMenuId());
		assertEquals("de", new String(e.record(2)));
		// The same text id read after the switch must now give a different, German string.
		String menuDe = e.text(111);
		assertNotEquals(menuEn, menuDe);
		e.awaitShown(menuDe);
		// and back
		e.pick(0x40118);
		e.choose(0);
		assertEquals("en", new String(e.record(2)));
		e.awaitShown(menuEn);
	}

	@Test(timeout = 30000)
	public void aCheatTypedOnTheKeypadSetsItsBit() throws Exception {
		// The test types the digits of 0x112233 one per key, so the bit to expect is the index of
		// that code.
		int[] codes = (int[]) e.get("cheatCodes");
		int bit = -1;
		for (int k = 0; k < codes.length; k++)
			if (codes[k] == 0x112233)
				bit = k;
		assertTrue(bit >= 0);
		int before = e.i("cheatFlags");
		e.keys('1', '1', '2', '2', '3');
		// Five keys match only part of the code, so no flag may change until the sixth.
		assertEquals("not before the sixth key", before, e.i("cheatFlags"));
		e.key('3');
		assertEquals(before | 1 << bit, e.i("cheatFlags"));
		// The keypad digits typed for the cheat must not move off the main menu.
		assertEquals(328, e.currentMenuId());
	}
}
