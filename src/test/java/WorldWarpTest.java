/*
 * Walks the hero through scene 0's east door to scene 1 and back, lets the carter's script return
 * the hero to scene 0, and has the chief start a battle. The tests run in name order and share one
 * game. Only a_ starts it, and b_ and c_ each depend on the test before them ending on scene 0,
 * where eastDoor's place at 280, 72 leads to the door.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Doors and a script (op 25) change scene and place the hero; the chief on scene 1 starts the scripted battle (op 63). */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldWarpTest {
	/** Waits for the scene with the hero at x, y, then closes its opening text. */
	static void waitScene(final int scene, final int x, final int y) throws Exception {
		Emu.waitFor("scene " + scene, 10000, new Emu.Condition() {
			public boolean holds() {
				Window w = GameCanvas.window;
				// Scene and position alone are not enough: the map must have drawn a frame, or the
				// opening text must be holding the game thread for closeDialogues to clear.
				return GameCanvas.mapIndex == scene && w != null && w.running && w.heroSprite != null
						&& w.heroSprite.posX == x && w.heroSprite.posY == y
						&& (w.frameCount > 0 || WorldWalkTest.inGameCall("GameUi"));
			}
		});
		WorldWalkTest.closeDialogues();
	}

	static void eastDoor() throws Exception {
		WorldWalkTest.place(280, 72);
		Emu.hold(Emu.RIGHT, 600);
		waitScene(1, 40, 88);
	}

	@Test
	public void a_doorsLoadTheOtherScene() throws Exception {
		Play.newGame();
		eastDoor();
		assertEquals("东山道", GameCanvas.window.title);
		Emu.hold(Emu.LEFT, 800);
		waitScene(0, 288, 72);
		assertEquals(2, WorldWalkTest.hero().animIndex);
	}

	@Test
	public void b_carterTakesTheHeroBackByScript() throws Exception {
		eastDoor();
		WorldWalkTest.place(40, 120);
		Emu.hold(Emu.DOWN, 600);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the carter's question", 5000, new Emu.Condition() {
			public boolean holds() {
				return WorldWalkTest.inGameCall("GameUi.showConfirmDialog");
			}
		});
		Emu.press(Emu.FIRE);
		waitScene(0, 136, 72);
		assertEquals(0, WorldWalkTest.hero().animIndex);
	}

	@Test
	public void c_chiefStartsTheScriptedBattle() throws Exception {
		eastDoor();
		WorldWalkTest.place(136, 150);
		// Up to ten presses of 5 step through the chief's talk until the battle exists.
		for (int i = 0; i < 10 && Battle.instance == null; i++) {
			Emu.press(Emu.FIRE);
		}
		assertTrue(Battle.instance != null);
		assertEquals(4 | 1024, Battle.battleFlags);
		assertEquals(0, GameCanvas.globalVars[11]);
	}
}
