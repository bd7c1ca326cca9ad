/*
 * Runs the mall as a player would on a fresh game and reads the text the payment screen shows. It
 * then fires the screen's cancel command through reflection and checks that the game canvas
 * returns unpaused, with nothing bought and the silver unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;

/** As a player: left soft key on the map opens the mall, an entry opens the payment screen, cancel comes back unbought. */
@RunWith(Emu.class)
public class MallMenuTest {
	static Display display() {
		return Display.getDisplay(GameMIDlet.instance);
	}

	@Test
	public void mallEntryOpensPaymentScreenAndCancelLeavesItUnbought() throws Exception {
		Play.newGame();
		int silver = GameCanvas.party.getGold();
		Emu.press(Emu.LEFT_SOFT);
		Emu.waitFor("mall listed", 10000, new Emu.Condition() {
			public boolean holds() {
				// A non-null description in slot 1 is taken as the sign that the mall list has
				// been built.
				return GameUi.menuDescriptions[1] != null;
			}
		});
		assertTrue(GameUi.menuDescriptions[1].startsWith("价格：2元|开启两倍经验"));
		Emu.press(Emu.FIRE);
		PaymentScreen screen = Play.paymentScreen();
		assertEquals("[多倍经验]", screen.getTitle());
		StringBuffer shown = new StringBuffer();
		// Every item on the screen is cast to StringItem; an item of any other type fails this
		// test with a ClassCastException.
		for (int i = 0; i < screen.size(); i++) {
			shown.append(((StringItem) screen.get(i)).getText());
		}
		assertTrue(shown.toString(), shown.indexOf("订单: TEST2086402013010") >= 0);
		assertTrue(shown.indexOf("信息费1元/条") >= 0);

		// cancelCommand is private, so it is fetched reflectively and passed to commandAction as
		// if it had been pressed.
		Field f = PaymentScreen.class.getDeclaredField("cancelCommand");
		f.setAccessible(true);
		screen.commandAction((Command) f.get(screen), screen);
		Emu.waitFor("game canvas back", 10000, new Emu.Condition() {
			public boolean holds() {
				return display().getCurrent() == GameCanvas.instance;
			}
		});
		assertFalse(UiCanvas.paused);
		// A cancelled payment leaves the purchase count of entry 1 at 0.
		assertEquals(0, GameCanvas.itemMenu.counts[1]);
		assertEquals(1, GameCanvas.menuItemSlot);
		assertEquals(silver, GameCanvas.party.getGold());
	}
}
