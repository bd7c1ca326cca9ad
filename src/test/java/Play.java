import static org.junit.Assert.assertTrue;

/** What several tests do as a player first: wait for the title, start a new game, read on to the map. */
public class Play {
	/** Waits until the title screen runs. */
	static void title() throws Exception {
		Emu.waitFor("title screen", 20000, new Emu.Condition() {
			public boolean holds() {
				// More than two frames drawn means the title loop runs, not just that the menu
				// object exists.
				return GameCanvas.itemMenu != null && UiCanvas.frames > 2;
			}
		});
	}

	/** Title, then 5 on 新游戏, then 5 through the opening script until scene 0's map runs. */
	static void newGame() throws Exception {
		title();
		Emu.press(Emu.FIRE);
		toTheMap();
	}

	/** Waits for a scene, then presses 5 through its script until the map runs. */
	static void toTheMap() throws Exception {
		Emu.waitFor("a scene", 20000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.window != null && GameCanvas.window.running;
			}
		});
		final Window w = GameCanvas.window;
		// Five map frames show the script has ended; 40 presses bound the wait.
		for (int i = 0; i < 40 && w.frameCount < 5; i++) {
			Emu.press(Emu.FIRE);
		}
		assertTrue(w.frameCount >= 5);
	}

	/** Waits for the billing stand-in's screen with its order built, and returns it. */
	static PaymentScreen paymentScreen() throws Exception {
		final java.lang.reflect.Field owner = PaymentScreen.class.getDeclaredField("owner");
		owner.setAccessible(true);
		Emu.waitFor("payment screen", 10000, new Emu.Condition() {
			public boolean holds() throws Exception {
				Object shown = javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).getCurrent();
				// The screen can be current before its owner is set; waiting for the owner means
				// the order is built.
				return shown instanceof PaymentScreen && owner.get(shown) != null;
			}
		});
		return (PaymentScreen) javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).getCurrent();
	}
}
