import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The billing stand-in: a gate's purchase shows the payment screen, stays unmade, the gate stays closed. */
@RunWith(Emu.class)
public class PayStandInTest {
	static boolean[] result = new boolean[2];

	static void startGate(final int entry) {
		result[0] = false;
		result[1] = false;
		new Thread() {
			public void run() {
				result[0] = GameCanvas.checkFeature(entry);
				result[1] = true;
			}
		}.start();
	}

	static void answer(PaymentScreen screen, String command) throws Exception {
		Field f = PaymentScreen.class.getDeclaredField(command);
		f.setAccessible(true);
		screen.commandAction((Command) f.get(screen), screen);
		Emu.waitFor("gate answered, game canvas back", 10000, new Emu.Condition() {
			public boolean holds() {
				return result[1] && Display.getDisplay(GameMIDlet.instance).getCurrent() == GameCanvas.instance;
			}
		});
	}

	@Test
	public void confirmLeavesTheFlyingGateClosed() throws Exception {
		Play.title();
		// Flying (entry 3), as Window.checkPlayerInZone asks it outside the free zone.
		startGate(3);
		answer(Play.paymentScreen(), "okCommand");
		assertFalse(result[0]);
		assertEquals(0, GameCanvas.itemMenu.counts[3]);
		assertFalse(GameCanvas.activated);
		assertFalse(UiCanvas.paused);
		// The order was built from /dcn.bin and kept, nothing was paid.
		PaymentInfo order = RecordStoreHelper.loadRecord("086", "402", "03", "301", 1);
		assertNotNull(order);
		assertEquals("TEST208640203301000", order.getCode());
		assertEquals("10660000", order.getLabel());
		assertFalse(order.isPaid());
	}
}
