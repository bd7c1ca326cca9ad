/*
 * Uses keys on the title and field menus to save the running game in slot 2, then changes the live
 * state and returns to the title. It continues from slot 2 and checks that gold, a global
 * variable, a map flag bit, the hero's position and the hint come back as saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Save in slot 2 from the field menu, back to the title, continue from slot 2. */
@RunWith(Emu.class)
public class SaveSlotTest {
	@Test
	public void saveInSlotTwoThenContinue() throws Exception {
		Play.title();
		// Empty slots (无记录) cannot be loaded.
		try {
			// Deleting the whole "save" store empties every slot, so the continue attempt below
			// fails whatever an earlier run left behind.
			javax.microedition.rms.RecordStore.deleteRecordStore("save");
		} catch (javax.microedition.rms.RecordStoreNotFoundException e) {
			// no saves yet
		}
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.pause(500);
		// Continue on an empty slot starts no scene, so there is still no window half a second
		// later.
		assertTrue(GameCanvas.window == null);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		Play.toTheMap();
		// Each value set here differs from a new game's start, so a load that ignored the save
		// would fail the asserts below.
		GameCanvas.party.addGold(321);
		final int gold = GameCanvas.party.getGold();
		GameCanvas.globalVars[9] = 77;
		GameCanvas.mapFlags[0] |= 4;
		GameCanvas.window.heroSprite.posX += 16;
		int x = GameCanvas.window.heroSprite.posX;
		int y = GameCanvas.window.heroSprite.posY;

		// Field menu -> 系统 (last entry) -> 保存游戏 -> slot 2.
		Emu.press(Emu.RIGHT_SOFT);
		// UP from the first field-menu entry reaches 系统, the last one.
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.RIGHT_SOFT);

		// The live state is changed after saving, so the asserts pass only if the load restores
		// the saved values.
		GameCanvas.party.addGold(1000);
		GameCanvas.globalVars[9] = 0;
		GameCanvas.mapFlags[0] = 0;
		GameCanvas.returnToTitle();
		Emu.waitFor("title again", 20000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.window == null;
			}
		});

		// Title: 继续游戏 -> slot 2.
		Emu.pause(300);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the saved scene", 20000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.window != null && GameCanvas.window.running;
			}
		});
		assertEquals(0, GameCanvas.mapIndex);
		assertEquals(gold, GameCanvas.party.getGold());
		assertEquals(77, GameCanvas.globalVars[9]);
		assertEquals(4, GameCanvas.mapFlags[0] & 4);
		assertEquals(x, GameCanvas.window.heroSprite.posX);
		assertEquals(y, GameCanvas.window.heroSprite.posY);
		// The chief's hint is kept: key 7 shows it.
		assertEquals("村长说山贼在东边山道出没，去看看吧。", GameCanvas.promptText);
		// 55 is the key code of 7.
		Emu.press(55);
		WorldWalkTest.waitDialogue("the story hint");
		assertTrue(WorldWalkTest.inGameCall("Window.showDialog"));
	}
}
