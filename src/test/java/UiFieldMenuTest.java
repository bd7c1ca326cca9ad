import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The right soft key's field menu and the dialogue, driven by keys on the running map. */
@RunWith(Emu.class)
public class UiFieldMenuTest {
	/** drawDialogFrame's backdrop colour: a full-screen menu page is up. */
	private static final int PAGE = 7311022;

	static void startGame() throws Exception {
		if (GameCanvas.window != null && GameCanvas.window.running) {
			return;
		}
		Play.newGame();
	}

	/** The map loop advances while no modal screen holds the game thread. */
	static boolean mapRunning() {
		int before = GameCanvas.window.frameCount;
		Emu.pause(500);
		return GameCanvas.window.frameCount > before;
	}

	static int pixel(int x, int y) throws Exception {
		Field f = UiCanvas.class.getDeclaredField("buffer");
		f.setAccessible(true);
		Object image = f.get(Emu.canvas());
		java.awt.Image awt = (java.awt.Image) image.getClass().getMethod("getImage", new Class[0]).invoke(image, new Object[0]);
		BufferedImage out = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
		out.getGraphics().drawImage(awt, 0, 0, null);
		return out.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void fieldMenuOpensEachEntryAndBacksOut() throws Exception {
		startGame();
		Emu.press(Emu.RIGHT_SOFT);
		assertFalse("the menu holds the map", mapRunning());
		// 人物, 行囊, 技能, 商店 (a buy/sell choice first), 系统
		for (int i = 0; i < 5; i++) {
			Emu.press(Emu.FIRE);
			Emu.pause(300);
			if (i == 3) {
				assertEquals("shop choice popup", 14012604, pixel(88, 110));
			} else {
				assertEquals("entry " + i + " page", PAGE, pixel(2, 10));
			}
			Emu.press(Emu.RIGHT_SOFT);
			Emu.pause(300);
			assertTrue("entry " + i + " closed", pixel(2, 10) != PAGE);
			Emu.press(Emu.DOWN);
		}
		// 系统 -> 返回标题: the confirm answers "no" on the right soft key and the game stays.
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		for (int i = 0; i < 4; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE);
		Emu.pause(300);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.pause(300);
		assertEquals("back on the system page", PAGE, pixel(2, 10));
		assertTrue(GameCanvas.window.running);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.RIGHT_SOFT);
		assertTrue("the map runs again", mapRunning());
	}

	@Test
	public void storyHintDialogueClosesOnFive() throws Exception {
		startGame();
		GameCanvas.hintText = "\u65c1\u767d";
		GameCanvas.promptText = "\u7b2c\u4e00\u9875|\u7b2c\u4e8c\u884c";
		GameCanvas.promptValue = -1;
		Emu.press(55);
		Emu.pause(300);
		assertFalse("the dialogue holds the map", mapRunning());
		assertEquals("dialogue band", 14077884, pixel(170, 200));
		// 5 shows the page at once, then closes it: a few presses, long before its 100 frames.
		boolean closed = false;
		for (int i = 0; i < 3 && !closed; i++) {
			Emu.press(Emu.FIRE);
			closed = mapRunning();
		}
		assertTrue("closed on 5", closed);
	}

	@Test
	public void silverShopRefusesWhenShortAndSellsWhenPaid() throws Exception {
		startGame();
		// The first goods of the shop: equipment with a price, else an item with a price.
		Item goods = null;
		for (int id = 0; id < ItemTable.set0Count && goods == null; id++) {
			Item item = ItemTable.loadItem(0, id);
			goods = item.price > 0 ? item : null;
		}
		for (int id = 0; id < ItemTable.set1Count && goods == null; id++) {
			Item item = ItemTable.loadItem(1, id);
			goods = item.price > 0 ? item : null;
		}
		assertTrue("the shop has goods", goods != null);
		int held = GameCanvas.party.getStock(goods.category, goods.id, true);
		GameCanvas.party.setGold(goods.price - 1);
		Emu.press(Emu.RIGHT_SOFT);
		for (int i = 0; i < 3; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE); // 商店: buy or sell
		Emu.press(Emu.FIRE); // buy: the goods
		Emu.press(Emu.FIRE); // count 1
		Emu.press(Emu.FIRE); // short of silver: 您的金钱不足
		Emu.press(Emu.FIRE);
		assertEquals(held, GameCanvas.party.getStock(goods.category, goods.id, true));
		assertEquals(goods.price - 1, GameCanvas.party.getGold());
		GameCanvas.party.setGold(goods.price + 5);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.pause(2000); // the notice closes by itself
		assertEquals(held + 1, GameCanvas.party.getStock(goods.category, goods.id, true));
		assertEquals(5, GameCanvas.party.getGold());
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.RIGHT_SOFT);
		assertTrue("the map runs again", mapRunning());
	}
}
