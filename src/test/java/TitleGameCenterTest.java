import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** 游戏中心 on the title menu hands the descriptor's GameCenterUrl to platformRequest; the title menu stays. */
@RunWith(Emu.class)
public class TitleGameCenterTest {
	@Test
	public void gameCenterRequestsTheDescriptorsUrl() throws Exception {
		final Vector shown = new Vector();
		// The emulator reports platformRequest as a message, so each listener call records one
		// request.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				shown.addElement(text);
			}
		});
		Play.title();
		// 新游戏 -> up twice: 退出游戏, 游戏中心.
		Emu.press(Emu.UP);
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		Emu.waitFor("the platform request", 5000, new Emu.Condition() {
			public boolean holds() {
				return shown.size() == 1;
			}
		});
		assertEquals("MIDlet requests that the device handle the following URL: http://localhost:8080/", shown.elementAt(0));
		// Back on the title menu, which still answers: 5 asks again.
		Emu.pause(1000);
		// 5 on the same entry again; a second message shows the menu still takes keys.
		Emu.press(Emu.FIRE);
		Emu.waitFor("a second request", 5000, new Emu.Condition() {
			public boolean holds() {
				return shown.size() == 2;
			}
		});
	}
}
