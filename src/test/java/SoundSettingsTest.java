import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Sound off in the title's settings: kept over a restart, and a scene then plays nothing. */
@RunWith(Emu.class)
public class SoundSettingsTest {
	private static void call(String name) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		m.invoke(null, new Object[0]);
	}

	@Test
	public void soundOffSurvivesRestartAndPlaysNothing() throws Exception {
		Play.title();
		// Sound on to begin with (the store may keep an earlier run's setting).
		GameSettings.configLevels[0] = 1;
		// Applies the level so the live sound state agrees with it before the menu turns it off.
		GameCanvas.applySettings();
		// 游戏设置 -> 声音 off -> back.
		Emu.press(Emu.DOWN);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT_SOFT);
		assertFalse(GameUtils.soundEnabled);

		// What a restart reads back.
		GameSettings.configLevels[0] = 1;
		call("loadSettings");
		assertEquals(0, GameSettings.configLevels[0]);

		Emu.press(Emu.UP);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		Emu.waitFor("scene 0 started", 20000, new Emu.Condition() {
			public boolean holds() {
				// Waits until scene 0 has set its sound id; with sound off, no player may be made
				// for it.
				return GameCanvas.window != null && GameUtils.soundId == 0;
			}
		});
		assertNull(GameUtils.player);
	}
}
