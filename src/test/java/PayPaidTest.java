import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Only the test's own onPayResult(true) pays: the entry gives what its text names, the gate opens
 * through the real counts, which are saved.
 */
@RunWith(Emu.class)
public class PayPaidTest {
	static void startGame() throws Exception {
		if (GameCanvas.window == null || !GameCanvas.window.running) {
			Play.newGame();
		}
	}

	@Test
	public void paidLevelUpFromTheMallGivesThreeLevelsAndSilver() throws Exception {
		startGame();
		Hero[] members = GameCanvas.party.getMemberArray();
		int[] levels = new int[members.length];
		for (int i = 0; i < members.length; i++) {
			levels[i] = members[i].level;
		}
		int silver = GameCanvas.party.getGold();
		// The mall, 连升三级 (the second entry), paid.
		Emu.press(Emu.LEFT_SOFT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Play.paymentScreen();
		// Reports a successful payment directly; the screen's own commands are never used.
		GameCanvas.itemMenu.onPayResult(true);
		// 5 through the level-up boxes.
		for (int i = 0; i < 30 && (i < 3 || WorldWalkTest.inGameCall("GameConfig.givePurchase")); i++) {
			Emu.press(Emu.FIRE);
		}
		for (int i = 0; i < members.length; i++) {
			assertEquals(levels[i] + 3, members[i].level);
		}
		// Besides three levels per member, the entry adds 2000 silver.
		assertEquals(silver + 2000, GameCanvas.party.getGold());
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT_SOFT);
	}

	@Test
	public void paidEntryOpensTheGateAndIsSaved() throws Exception {
		startGame();
		final boolean[] result = new boolean[2];
		// isUnlocked waits on its payment screen, so it runs on its own thread; result[1] marks
		// that it returned.
		new Thread() {
			public void run() {
				result[0] = GameCanvas.isUnlocked(9);
				result[1] = true;
			}
		}.start();
		Play.paymentScreen();
		// The cap is 51 before paying and 101 after.
		assertEquals(51, GameCanvas.maxLevel);
		GameCanvas.itemMenu.onPayResult(true);
		Emu.waitFor("gate answered", 10000, new Emu.Condition() {
			public boolean holds() {
				return result[1];
			}
		});
		assertTrue(result[0]);
		assertEquals(1, GameCanvas.itemMenu.counts[9]);
		assertEquals(101, GameCanvas.maxLevel);
		// A fresh instance reading the counts from the store shows they were saved, not only held
		// in memory.
		ItemMenu saved = new GameBridge();
		saved.loadCounts();
		assertEquals(1, saved.counts[9]);
		// Owned now (limit 1): the gate opens at once, without a payment screen, and gives nothing.
		int silver = GameCanvas.party.getGold();
		assertTrue(GameCanvas.isUnlocked(9));
		assertEquals(silver, GameCanvas.party.getGold());
	}
}
