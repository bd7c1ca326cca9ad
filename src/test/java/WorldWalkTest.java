import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Scene 0 on foot: walls stop the hero and the camera follows, the villager talks, the chest gives once. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldWalkTest {
	static final int KEY_7 = 55, KEY_9 = 57;

	/** Title -> new game, then 5 through the opening dialogue until scene 0 runs. */
	static void newGame() throws Exception {
		Play.title();
		Emu.press(Emu.FIRE);
		Emu.waitFor("scene 0", 20000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.window != null && GameCanvas.window.heroSprite != null;
			}
		});
		for (int i = 0; i < 20 && (GameCanvas.globalVars[10] == 0 || inGameCall("GameUi")); i++) {
			Emu.press(Emu.FIRE);
		}
		final int frame = GameCanvas.window.frameCount;
		Emu.waitFor("scene 0 running", 5000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.window.frameCount > frame + 2;
			}
		});
	}

	static AnimFrames hero() {
		return GameCanvas.window.heroSprite;
	}

	/** Puts the hero at x, y on foot, as a scene change does. */
	static void place(int x, int y) {
		GameCanvas.window.activateSprite(hero(), 1, x, y);
		Emu.pause(300);
	}

	/** True while the game's thread is inside the named class or Class.method (a GameUi dialogue...). */
	static boolean inGameCall(String className) {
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

	static void closeDialogues() {
		for (int i = 0; i < 10 && inGameCall("GameUi"); i++) {
			Emu.press(Emu.FIRE);
		}
	}

	@Test
	public void a_heroStopsAtWallsAndCameraFollows() throws Exception {
		newGame();
		assertEquals(0, GameCanvas.mapIndex);
		assertEquals(56, hero().posX);
		Emu.hold(Emu.LEFT, 1200);
		assertEquals(24, hero().posX);
		Emu.hold(Emu.UP, 1200);
		assertEquals(28, hero().posY);
		assertEquals(0, GameCanvas.window.cameraY);
		place(56, 72);
		Emu.hold(Emu.DOWN, 1500);
		assertEquals(125, hero().posY);
		assertEquals(125 - 110, GameCanvas.window.cameraY);
		assertEquals(GameCanvas.window.cameraY, GameCanvas.window.map.offsetY);
	}

	@Test
	public void b_villagerTalksOnFive() throws Exception {
		place(136, 72);
		Emu.hold(Emu.UP, 800);
		assertEquals(60, hero().posY);
		Emu.press(Emu.FIRE);
		waitDialogue("the villager's words");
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
		assertEquals(1, GameCanvas.mapFlags[0] & 1);
		Emu.press(Emu.FIRE);
		Emu.pause(300);
		assertTrue(!inGameCall("GameUi"));
		assertEquals(silver + 50, GameCanvas.party.getGold());
	}

	@Test
	public void d_keySevenShowsTheHint() throws Exception {
		Emu.press(KEY_7);
		waitDialogue("the story hint");
		closeDialogues();
	}

	@Test
	public void e_flyingCrossesWallsAndLandsOnlyOnFloor() throws Exception {
		place(56, 72);
		Emu.press(KEY_9);
		assertEquals(2, AnimFrames.state);
		Emu.hold(Emu.LEFT, 1200);
		assertEquals(8, hero().posX);
		Emu.press(KEY_9);
		assertEquals(2, AnimFrames.state);
		Emu.hold(Emu.RIGHT, 300);
		Emu.press(KEY_9);
		assertEquals(0, AnimFrames.state);
		assertEquals(0, hero().offsetY);

		// Past the free part of the story flying is the paid entry 3: the mall is asked, no flight.
		GameCanvas.globalVars[0] = 14;
		Emu.press(KEY_9);
		Emu.waitFor("the purchase of flying", 5000, new Emu.Condition() {
			public boolean holds() {
				return inGameCall("GameCanvas.checkFeature");
			}
		});
		assertEquals(0, AnimFrames.state);
	}
}
