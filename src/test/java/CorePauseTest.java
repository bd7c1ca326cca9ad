import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Hiding the canvas shows the pause screen and holds the game; the right soft key resumes play and
 * goes no further (on the map it would otherwise open the field menu).
 */
@RunWith(Emu.class)
public class CorePauseTest {
	@Test
	public void pauseHoldsTheGameAndRightSoftResumes() throws Exception {
		Play.newGame();
		assertEquals(0, GameCanvas.mapIndex);
		final Window w = GameCanvas.window;

		GameCanvas.instance.hideNotify();
		assertTrue(UiCanvas.paused);
		// The first pause lets any frame already under way finish, so the count read next cannot
		// move while the game is held.
		Emu.pause(300);
		int frames = w.frameCount;
		Emu.pause(500);
		assertEquals(frames, w.frameCount);

		Emu.press(Emu.RIGHT_SOFT);
		assertFalse(UiCanvas.paused);
		final int resumedAt = w.frameCount;
		Emu.waitFor("the map running again", 15000, new Emu.Condition() {
			public boolean holds() {
				// More than three frames past the resume shows the loop is running again, not one
				// last frame completing.
				return w.frameCount > resumedAt + 3;
			}
		});
	}
}
