import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The battle's skill picker: a skill the hero cannot pay is refused and the picker stays open. */
@RunWith(Emu.class)
public class UiBattleTest {
	private static void waitStatus(final String text) throws Exception {
		Emu.waitFor("status " + text, 20000, new Emu.Condition() {
			public boolean holds() {
				return text.equals(UiPainter.statusText);
			}
		});
		Emu.pause(300);
	}

	@Test
	public void skillPickerRefusesASkillWithoutMp() throws Exception {
		Emu.waitFor("the game's data", 30000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.instance != null && GameCanvas.heroes[3] != null && GameCanvas.heroes[3].maxHp > 0;
			}
		});
		// Only the battle's thread reads the keys: the game thread is stopped first.
		Field canvas = GameMIDlet.class.getDeclaredField("gameCanvas");
		canvas.setAccessible(true);
		canvas.set(null, null);
		GameMIDlet.thread.join(10000);
		canvas.set(null, GameCanvas.instance);
		Method newGame = GameCanvas.class.getDeclaredMethod("newGame", new Class[0]);
		newGame.setAccessible(true);
		newGame.invoke(null, new Object[0]);
		GameCanvas.mapIndex = 0;
		GameCanvas.window = Window.loadLevel(0, 176, 220);
		new Thread() {
			public void run() {
				new Battle().start((short) 0, 1, 0);
			}
		}.start();
		waitStatus("\u9009\u62e9\u51fa\u624b\u4eba\u7269");
		Hero hero = GameCanvas.heroes[0];
		Emu.press(Emu.FIRE); // the hero
		waitStatus(hero.name);
		hero.mp = 0;
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE); // 释放技能
		Emu.pause(300);
		Emu.press(Emu.FIRE); // the first skill costs mp: 精气不足
		Emu.pause(1500); // the notice closes by itself
		assertEquals(0, hero.mp);
		assertEquals("still choosing the skill", "", UiPainter.statusText);
		Emu.press(Emu.RIGHT_SOFT); // back to the command menu
		waitStatus(hero.name);
		assertTrue(Battle.busy);
	}
}
