import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The MIDlet starts on the title screen, and "new game" (5 on the first entry) loads scene 0. */
@RunWith(Emu.class)
public class GameStartTest {
	@Test
	public void newGameFromTheTitleLoadsTheFirstScene() throws Exception {
		Emu.waitFor("the game canvas", 10000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && GameCanvas.itemMenu != null;
			}
		});
		Emu.pause(500);
		Emu.press(Emu.FIRE);
		Emu.waitFor("scene 0", 10000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.window != null && GameCanvas.window.heroSprite != null;
			}
		});
		assertEquals(0, GameCanvas.mapIndex);
		assertNotNull(GameCanvas.party);
	}
}
