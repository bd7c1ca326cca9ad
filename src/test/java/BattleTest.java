import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Battles as a roaming enemy starts them (new Battle().start(group, 1, 0)), driven with the keys:
 * the member picker, the command menu (attack, skill, item, defend, ...), the pickers, the boxes.
 * The game thread is stopped first so that only the battle reads the keys.
 */
@RunWith(Emu.class)
public class BattleTest {
	private static boolean gameThreadStopped;
	private int result;
	private Thread battle;

	@Before
	public void newGame() throws Exception {
		// Static, so the game thread is stopped once and later tests reuse the stopped state.
		if (!gameThreadStopped) {
			Emu.waitFor("the game's data", 30000, new Emu.Condition() {
				public boolean holds() {
					// Waits until the heroes are loaded, with hero 3 having a max hp, before
					// stopping the thread.
					return GameCanvas.instance != null && GameCanvas.heroes[3] != null && GameCanvas.heroes[3].maxHp > 0;
				}
			});
			Field canvas = GameMIDlet.class.getDeclaredField("gameCanvas");
			canvas.setAccessible(true);
			// The field is cleared only for the join, which waits at most 10 s. It is set back so
			// later code still finds the canvas.
			canvas.set(null, null);
			GameMIDlet.thread.join(10000);
			canvas.set(null, GameCanvas.instance);
			// An empty level: the battle screens draw over the level a battle starts on.
			GameCanvas.window = new Window();
			gameThreadStopped = true;
		}
		// newGame is private and is called through reflection, so each test starts from a fresh
		// game.
		Method m = GameCanvas.class.getDeclaredMethod("newGame", new Class[0]);
		m.setAccessible(true);
		m.invoke(null, new Object[0]);
	}

	/** Ends a battle the test left running: it stops at the next picker backed out of. */
	@After
	public void endBattle() throws Exception {
		while (battle != null && battle.isAlive()) {
			// outcome is set again on every pass, because each soft-key press backs out of only
			// one picker.
			Battle.outcome = 3;
			Emu.press(Emu.RIGHT_SOFT);
		}
	}

	/** Starts enemy group `group` on its own thread, as a map enemy does, and waits for the member picker. */
	private void startBattle(final int group) throws Exception {
		startBattle(group, 1);
	}

	private void startBattle(final int group, final int options) throws Exception {
		result = -1;
		battle = new Thread() {
			public void run() {
				// result stays -1 until start returns.
				result = new Battle().start((short) group, options, 0);
			}
		};
		battle.start();
		// The member picker's status text shows the battle is ready for keys.
		waitStatus("选择出手人物");
	}

	private static void waitStatus(final String text) throws Exception {
		Emu.waitFor("status " + text, 20000, new Emu.Condition() {
			public boolean holds() {
				return text.equals(UiPainter.statusText);
			}
		});
		// A short settle after the status shows, before the next key press.
		Emu.pause(300);
	}

	/** Picks the first hero and runs command `index` of the menu (0 attack, 1 skill, 2 item, 3 defend). */
	private static void command(Hero hero, int index) throws Exception {
		Emu.press(Emu.FIRE);
		waitStatus(hero.name);
		for (int i = 0; i < index; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE);
	}

	private void waitEnd() throws Exception {
		battle.join(30000);
		assertTrue("battle still running", !battle.isAlive());
	}

	private static BattleUnit enemy() {
		return Battle.instance.enemySide.units[0];
	}

	@Test
	public void attackLowersTheEnemysHp() throws Exception {
		startBattle(0);
		Hero hero = GameCanvas.heroes[0];
		assertEquals(1, Battle.instance.playerSide.units.length);
		assertEquals("山贼", enemy().name);
		assertEquals(60, enemy().hp);
		// The raised accuracy makes the attack land, and the 1000 hp keep the enemy alive so the
		// battle returns to the picker.
		hero.accuracyBuffed = 999;
		enemy().maxHp = enemy().hp = 1000;
		command(hero, 0);
		waitStatus("选择出手人物");
		assertTrue("enemy hp " + enemy().hp, enemy().hp < 1000);
	}

	@Test
	public void skillCostsItsMp() throws Exception {
		startBattle(0);
		Hero hero = GameCanvas.heroes[0];
		int mp = hero.mp;
		enemy().maxHp = enemy().hp = 1000;
		command(hero, 1);
		Emu.pause(300);
		Emu.press(Emu.FIRE); // the first skill, 横扫千军: 20 mp, all enemies
		waitStatus("选择出手人物");
		assertEquals(mp - 20, hero.mp);
		assertTrue(enemy().hp < 1000);
	}

	@Test
	public void skillsWithoutMpOrComboPartnerAreRefusedAndThePickerStaysOpen() throws Exception {
		Hero hero = GameCanvas.heroes[0];
		// Level 5 teaches 游鱼戏凤, the combo with 莫问, who never fights beside him here.
		hero.level = 5;
		hero.skillIds = new short[] {0, 6};
		startBattle(0);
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
		hero.mp = hero.maxMp;
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE); // 游鱼戏凤: 合击同伴未出战
		Emu.pause(1500);
		assertEquals(hero.maxMp, hero.mp);
		assertEquals("still choosing the skill", "", UiPainter.statusText);
		Emu.press(Emu.RIGHT_SOFT); // back to the command menu
		waitStatus(hero.name);
		assertTrue(battle.isAlive());
	}

	@Test
	public void defendRaisesDefenceForTheRoundAndAFullBuffListStillExpires() throws Exception {
		startBattle(0);
		final Hero hero = GameCanvas.heroes[0];
		// speed is the field the defend buff raises.
		final int defence = hero.speed;
		command(hero, 3); // defend: buff 80, defence +20 until the next round's buffs tick
		Emu.waitFor("defence raised", 10000, new Emu.Condition() {
			public boolean holds() {
				return hero.speed == defence + 20;
			}
		});
		waitStatus("选择出手人物");
		assertEquals(defence, hero.speed);
		// 24 buffs, as many as a unit holds; the first runs out and the other 23 stay.
		for (int i = 0; i < 24; i++) {
			hero.addBuff(56 + i, i == 0 ? 1 : 2, (short) 0);
		}
		hero.tickBuffs();
		assertEquals(23, hero.buffCount);
		assertEquals(57, hero.buffs[0].id);
	}

	@Test
	public void escapeItemEndsTheBattleAndIsUsedUp() throws Exception {
		// With the bag emptied, item 12 is the only item and therefore the first one picked.
		GameCanvas.party.itemIds = new short[0];
		GameCanvas.party.itemCounts = new short[0];
		GameCanvas.party.addItem(12, 1);
		startBattle(0);
		command(GameCanvas.heroes[0], 2);
		Emu.pause(300);
		Emu.press(Emu.FIRE);
		waitEnd();
		// Result 3 is the escape.
		assertEquals(3, result);
		assertEquals(0, GameCanvas.party.getStock((byte) 1, (short) 12, true));
	}

	@Test
	public void noEscapeUnderOption4() throws Exception {
		GameCanvas.party.itemIds = new short[0];
		GameCanvas.party.itemCounts = new short[0];
		GameCanvas.party.addItem(12, 1);
		// Option 4 forbids escape, so the item is refused and stays in the bag.
		startBattle(0, 1 | 4);
		Hero hero = GameCanvas.heroes[0];
		command(hero, 2);
		Emu.pause(300);
		Emu.press(Emu.FIRE); // 遁地符
		Emu.pause(500);
		Emu.press(Emu.FIRE); // 不允许逃跑
		waitStatus(hero.name); // the command menu again
		assertTrue(battle.isAlive());
		assertEquals(1, GameCanvas.party.getStock((byte) 1, (short) 12, true));
	}

	@Test
	public void paidInstantKillFromTheMallWinsTheBattle() throws Exception {
		startBattle(0);
		// Command index 4 is the mall, and three presses down reach its fourth entry.
		command(GameCanvas.heroes[0], 4); // 商店购物
		for (int i = 0; i < 3; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE); // 瞬间秒杀
		Play.paymentScreen();
		// The payment is answered directly instead of through a payment screen.
		GameCanvas.itemMenu.onPayResult(true);
		Emu.pause(1000);
		assertEquals(0, enemy().hp);
		Emu.press(Emu.FIRE); // the result text
		Emu.press(Emu.RIGHT_SOFT); // out of the mall: the turn ends, the battle is won
		waitStatus("战斗胜利");
		for (int i = 0; i < 5 && battle.isAlive(); i++) {
			Emu.press(Emu.FIRE);
			Emu.pause(500);
		}
		waitEnd();
		assertEquals(1, result);
	}

	@Test
	public void winGivesRewardsAndALevelUp() throws Exception {
		startBattle(0);
		Hero hero = GameCanvas.heroes[0];
		int gold = GameCanvas.party.getGold();
		hero.accuracyBuffed = 999;
		enemy().hp = 1;
		command(hero, 0);
		waitStatus("战斗胜利");
		Emu.waitFor("level-up box", 10000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.heroes[0].level == 2;
			}
		});
		Emu.pause(500);
		Emu.press(Emu.FIRE); // the level-up box
		Emu.pause(500);
		Emu.press(Emu.FIRE); // the rewards
		waitEnd();
		assertEquals(1, result);
		// Group 0 pays 20 gold.
		assertEquals(gold + 20, GameCanvas.party.getGold());
		assertEquals(40 - 30, hero.score);
	}

	@Test
	public void trialRevivesTheFallenPartyForFree() throws Exception {
		startBattle(0);
		final Hero hero = GameCanvas.heroes[0];
		hero.hp = 1;
		enemy().accuracyBuffed = 999;
		command(hero, 3); // defend
		Emu.waitFor("the free revive", 20000, new Emu.Condition() {
			public boolean holds() {
				return !hero.active;
			}
		});
		Emu.pause(2500); // the blow ends, then the box comes up
		Emu.press(Emu.FIRE); // 试玩阶段免费复活
		waitStatus("选择出手人物");
		assertTrue(hero.active);
		// The free revive gives a tenth of max hp and full rage.
		assertEquals(hero.maxHp / 10, hero.hp);
		assertEquals(hero.maxRage, hero.rage);
		assertEquals(0, Battle.outcome);
	}

	@Test
	public void lossEndsWithResultTwo() throws Exception {
		GameCanvas.globalVars[0] = 14; // past the trial's free revive
		startBattle(0);
		Hero hero = GameCanvas.heroes[0];
		hero.hp = 1;
		enemy().accuracyBuffed = 999;
		command(hero, 3); // defend
		waitEnd();
		assertEquals(2, result);
		assertEquals(2, Battle.result);
		// A lost battle still clears the static battle state.
		assertTrue(Battle.instance == null && !Battle.busy);
	}
}
