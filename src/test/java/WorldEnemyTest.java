/*
 * Starts a new game, puts the hero 24 pixels left of scene 0's roaming bandit and holds right
 * until a battle runs. The bandit's sprite must then be inactive and the battle flags exactly 1.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Walking into the roaming bandit on scene 0 starts a battle. */
@RunWith(Emu.class)
public class WorldEnemyTest {
	@Test
	public void touchingTheBanditStartsBattle() throws Exception {
		Play.newGame();
		final AnimFrames bandit = GameCanvas.window.sprites[3];
		assertTrue(Battle.instance == null && bandit.active);
		WorldWalkTest.place(bandit.posX - 24, bandit.posY);
		Emu.hold(Emu.RIGHT, 400);
		Emu.waitFor("the battle", 5000, new Emu.Condition() {
			public boolean holds() {
				return Battle.instance != null && Battle.busy;
			}
		});
		assertTrue(!bandit.active);
		assertTrue(Battle.battleFlags == 1);
	}
}
