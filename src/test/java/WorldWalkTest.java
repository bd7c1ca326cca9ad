import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Scene 0 on foot: walls stop the hero and the camera follows, the villager talks, the chest gives once. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldWalkTest {
	/**
	 * Key codes of 7 and 9. Tests run in name order, a_ to f_, and each goes on from the map the
	 * previous one left.
	 */
	static final int KEY_7 = 55, KEY_9 = 57;

	static AnimFrames hero() {
		return GameCanvas.window.heroSprite;
	}

	/** Puts the hero at x, y on foot, as a scene change does. */
	static void place(int x, int y) {
		GameCanvas.window.activateSprite(hero(), 1, x, y);
		// Gives the game time to take the new place before the next key.
		Emu.pause(300);
	}

	/** True while the game's thread is inside the named class or Class.method (a GameUi dialogue...). */
	static boolean inGameCall(String className) {
		// Scans every thread: a match needs a stack that runs through Window and also through the
		// named class or method, which picks out the game's thread.
		java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
		while (it.hasNext()) {
			StackTraceElement[] stack = (StackTraceElement[]) it.next();
			boolean game = false;
			boolean call = false;
			for (int i = 0; i < stack.length; i++) {
				game |= stack[i].getClassName().equals("Window");
				call |= stack[i].getClassName().equals(className)
						|| (stack[i].getClassName() + "." + stack[i].getMethodName()).equals(className);
			}
			if (game && call) {
				return true;
			}
		}
		return false;
	}

	static void waitDialogue(String what) throws Exception {
		Emu.waitFor(what, 5000, new Emu.Condition() {
			public boolean holds() {
				return inGameCall("GameUi");
			}
		});
	}

	/** Waits until the unpaid flight's "脚踏实地也很好" box has gone and the map runs. */
	static void waitRefusalClosed() throws Exception {
		Emu.waitFor("the refusal's box closed", 5000, new Emu.Condition() {
			public boolean holds() {
				// Also waits out checkFeature, which keeps the thread after the box until the
				// refusal ends.
				return !inGameCall("GameUi") && !inGameCall("GameCanvas.checkFeature");
			}
		});
	}

	static void closeDialogues() {
		// Ten presses at most, so a dialogue that never closes cannot hang the test.
		for (int i = 0; i < 10 && inGameCall("GameUi"); i++) {
			Emu.press(Emu.FIRE);
		}
	}

	@Test
	public void a_heroStopsAtWallsAndCameraFollows() throws Exception {
		Play.newGame();
		assertEquals(0, GameCanvas.mapIndex);
		assertEquals(56, hero().posX);
		Emu.hold(Emu.LEFT, 1200);
		// Walking left from 56 stops at 24, against the wall.
		assertEquals(24, hero().posX);
		Emu.hold(Emu.UP, 1200);
		assertEquals(28, hero().posY);
		assertEquals(0, GameCanvas.window.cameraY);
		place(56, 72);
		Emu.hold(Emu.DOWN, 1500);
		assertEquals(125, hero().posY);
		// The camera trails the hero by 110: at y 125 it sits at 15.
		assertEquals(125 - 110, GameCanvas.window.cameraY);
		// The map's drawing offset must follow the camera.
		assertEquals(GameCanvas.window.cameraY, GameCanvas.window.map.offsetY);
	}

	@Test
	public void b_villagerTalksOnFive() throws Exception {
		place(136, 72);
		Emu.hold(Emu.UP, 800);
		// Walking up stops at 60, in front of the villager; 5 then talks.
		assertEquals(60, hero().posY);
		Emu.press(Emu.FIRE);
		waitDialogue("the villager's words");
		// The running script must be label 1's.
		assertTrue(GameCanvas.window.currentBytecode == GameCanvas.window.labelCodes[1]);
		closeDialogues();
		assertTrue(!inGameCall("GameUi"));
	}

	@Test
	public void c_chestGivesOnce() throws Exception {
		place(56, 72);
		Emu.hold(Emu.DOWN, 1500);
		int silver = GameCanvas.party.getGold();
		int items = GameCanvas.party.getCountByType(1, 0);
		Emu.press(Emu.FIRE);
		waitDialogue("the chest's message");
		closeDialogues();
		assertEquals(silver + 50, GameCanvas.party.getGold());
		assertEquals(items + 1, GameCanvas.party.getCountByType(1, 0));
		// Bit 0 of scene 0's flags marks the chest as opened, so the second 5 gives nothing.
		assertEquals(1, GameCanvas.mapFlags[0] & 1);
		Emu.press(Emu.FIRE);
		Emu.pause(300);
		assertTrue(!inGameCall("GameUi"));
		assertEquals(silver + 50, GameCanvas.party.getGold());
	}

	@Test
	public void d_keySevenShowsTheHint() throws Exception {
		// The hint that scene 0's opening script (op 67) set, shown by key 7.
		assertEquals("村长说山贼在东边山道出没，去看看吧。", GameCanvas.promptText);
		Emu.press(KEY_7);
		waitDialogue("the story hint");
		assertTrue(inGameCall("Window.showDialog"));
		closeDialogues();
	}

	@Test
	public void e_flyingCrossesWallsAndLandsOnlyOnFloor() throws Exception {
		place(56, 72);
		Emu.press(KEY_9);
		assertEquals(2, AnimFrames.state);
		Emu.hold(Emu.LEFT, 1200);
		// At x 8 the flying hero has passed the wall that stopped it at 24.
		assertEquals(8, hero().posX);
		Emu.press(KEY_9);
		// 9 over a wall does not land: the hero is still flying.
		assertEquals(2, AnimFrames.state);
		Emu.hold(Emu.RIGHT, 300);
		Emu.press(KEY_9);
		// After moving right onto floor, 9 lands the hero and the height offset is back to 0.
		assertEquals(0, AnimFrames.state);
		assertEquals(0, hero().offsetY);

		// Past the free part of the story flying is the paid entry 3: confirmed on the billing
		// stand-in, it stays unpaid, no flight starts and the gate stays closed.
		GameCanvas.globalVars[0] = 14;
		Emu.press(KEY_9);
		PaymentScreen screen = Play.paymentScreen();
		Field ok = PaymentScreen.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		screen.commandAction((Command) ok.get(screen), screen);
		Emu.waitFor("the game canvas back", 10000, new Emu.Condition() {
			public boolean holds() {
				return Display.getDisplay(GameMIDlet.instance).getCurrent() == GameCanvas.instance && !inGameCall("GameCanvas.checkFeature");
			}
		});
		Emu.pause(300);
		assertEquals(0, AnimFrames.state);
		assertEquals(0, GameCanvas.itemMenu.counts[3]);
		assertFalse(GameCanvas.activated);
		assertFalse(UiCanvas.paused);
		// The order was built from /dcn.bin and kept, nothing was paid.
		PaymentInfo order = RecordStoreHelper.loadRecord("086", "402", "03", "301", 1);
		assertEquals("TEST208640203301000", order.getCode());
		assertEquals("10660000", order.getLabel());
		assertFalse(order.isPaid());
	}

	@Test
	public void f_sixteenNewSpritesOnScreenAllDraw() throws Exception {
		// e_ ends with the refusal's box up; the map must run again before placing the hero.
		waitRefusalClosed();
		place(56, 72);
		// Flying's payment screen holds the game's thread while the level spawns sixteen villagers,
		// more than the ten spare slots its sprite lists start with.
		Emu.press(KEY_9);
		PaymentScreen screen = Play.paymentScreen();
		Window w = GameCanvas.window;
		for (int i = 0; i < 16; i++) {
			// Spaced 9 pixels from x 20, so the sixteenth is at 155, all within the screen's 176
			// width.
			w.spawnSprite(w.sprites[1], 0, 20 + i * 9, 110);
		}
		Field cancel = PaymentScreen.class.getDeclaredField("cancelCommand");
		cancel.setAccessible(true);
		screen.commandAction((Command) cancel.get(screen), screen);
		Emu.waitFor("the game canvas back", 10000, new Emu.Condition() {
			public boolean holds() {
				return Display.getDisplay(GameMIDlet.instance).getCurrent() == GameCanvas.instance;
			}
		});
		waitRefusalClosed();
		int frame = w.frameCount;
		Emu.pause(1000);
		assertTrue("the map runs", w.frameCount > frame);
		// Sixteen villagers plus at least the hero make 17 draws.
		assertTrue(w.drawCount >= 17);
	}
}
