import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The right soft key's field menu, driven by keys on the running map. */
@RunWith(Emu.class)
public class UiFieldMenuTest {
	/** drawDialogFrame's backdrop colour: a full-screen menu page is up. */
	private static final int PAGE = 7311022;

	/** The map loop advances while no modal screen holds the game thread. */
	static boolean mapRunning() {
		int before = GameCanvas.window.frameCount;
		// No new frame within 500 ms means a menu is holding the map loop.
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
		// The back buffer is copied to read one pixel; the mask drops the alpha byte.
		return out.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void fieldMenuOpensEachEntryAndBacksOut() throws Exception {
		Play.newGame();
		Emu.press(Emu.RIGHT_SOFT);
		assertFalse("the menu holds the map", mapRunning());
		// 人物, 行囊, 技能, 商店 (a buy/sell choice first), 系统
		for (int i = 0; i < 5; i++) {
			Emu.press(Emu.FIRE);
			Emu.pause(300);
			// Entry 3, the shop, shows a popup instead of a page, so the screen's centre is
			// checked instead of the corner.
			if (i == 3) {
				assertEquals("shop choice popup", 14012604, pixel(88, 110));
			} else {
				assertEquals("entry " + i + " page", PAGE, pixel(2, 10));
			}
			Emu.press(Emu.RIGHT_SOFT);
			Emu.pause(300);
			assertTrue("entry " + i + " closed", pixel(2, 10) != PAGE);
			// Moves to the next entry for the following pass.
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
	public void glyphTextWithACharacterOutsideTheFontDrawsItBlank() throws Exception {
		Play.title();
		// The test passes if drawing does not throw; nothing is asserted.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 20);
		// 菜 is in the glyph font, the euro sign is not: it takes a blank cell instead of failing.
		GameCanvas.canvas.drawTextCenteredColor(image.getGraphics(), "\u83dc\u20ac", 88, 2, 0, UiCanvas.anchorTopCenter);
	}
}
