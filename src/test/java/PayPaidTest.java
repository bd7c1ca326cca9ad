import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

/** Only the test's own onPayResult(true) pays: the gate opens through the real counts, which are saved. */
@RunWith(Emu.class)
public class PayPaidTest {
	@Test
	public void paidEntryOpensTheGateAndIsSaved() throws Exception {
		Play.title();
		final boolean[] result = new boolean[2];
		new Thread() {
			public void run() {
				result[0] = GameCanvas.isUnlocked(9);
				result[1] = true;
			}
		}.start();
		Play.paymentScreen();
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
		ItemMenu saved = new GameBridge();
		saved.loadCounts();
		assertEquals(1, saved.counts[9]);
		// Owned now (limit 1): the gate opens at once, without a payment screen.
		assertTrue(GameCanvas.isUnlocked(9));
	}
}
