/*
 * Holds fixed game settings and links the game loop, the shop menu and the canvas. initGame resets
 * the screen state and fills GameCanvas.itemMenu with the paid entries. loadPlayerState later
 * copies those entries' stored states into GameCanvas flags, and givePurchase hands out what a
 * bought entry grants. beginFrame and endFrame bracket each frame: the first records the start
 * time and polls keys, and the second releases keys, repaints and sleeps so a frame lasts at least
 * 70 ms. The other methods return constants or pass through to UiCanvas, GameUtils and GameCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameConfig {
	public static int currentScreen = 1;
	public static int currentSubScreen = 2;

	static long lastFrameTime = 0;
	/**
	 * Parallel tables of nine entries read by the same index, so both must keep the same length;
	 * index 0 holds -1 in both.
	 */
	static int[] shopEntryTypes = {-1, 4, 4, 2, 2, 1, 4, 3, 3};
	static int[] shopEntryCodes = {-1, 13, 15, 10, 10, 1, 15, 3, 3};

	static String getSaveKey() {
		return "Save65smv_SMS_RS";
	}
	
	static int getPackFlag() {
		return GameUtils.fontSizeSmall;
	}

	static int getChannelId() {
		return 301;
	}

	static int getMaxLevel() {
		return 100;
	}

	/**
	 * Sets currentScreen to 2 (it starts at 1) before the shop menu is filled, so resetState has
	 * to run first.
	 */
	static void initGame() {
		resetState();
		buildShopMenu();
	}

	private static void resetState() {
		currentScreen = 2;
		currentSubScreen = 2;
	}

	private static void buildShopMenu() {
		ItemMenu menu = GameCanvas.itemMenu;
		String shopText1 = "破杀八方，瞬间秒杀全部敌人！仅限本次，推荐对强力怪使用。赠送2000银两。";	
		String shopText2 = "破杀千军，敌灭飞烟！获得2000银两。请及时存档。";
		// The first argument of each addEntry call is the same id that loadPlayerState indexes in
		// entryStates and that givePurchase tests. This first entry carries two offer texts and
		// two result texts, in matching order.
		menu.addEntry(1, 13, new String[] { "开启两倍经验。赠送万能钥匙，赠送2000银两。", "开启三倍经验。赠送万能钥匙，赠送2000银两。" }, new String[] { "获取两倍经验成功，获得万能钥匙，该功能已储存。获得2000银两。请及时存档。", "获取三倍经验成功，获得万能钥匙，该功能已储存。获得2000银两。请及时存档。" }, 2, 2, 2, "已经达到上限|不能重复购买");
		
		menu.addEntry(4, 15, new String[] { "立刻让全体成员连升三级。赠送2000银两。" }, new String[] { "全体成员已升三级,请到状态菜单中查看。获得2000银两。请及时存档。" }, 0, 2, 2, "角色均升级封顶|不必购买");
		
		menu.addEntry(3, 10, new String[] { "呼唤水龙吟，御剑飞行无视一切障碍物。赠送2000银两。" }, new String[] { "成功御剑飞行。该功能已储存，重新游戏时无需再次购买。获得2000银两。请及时存档。" }, 1, 2, 2, "功能已开启");
		
		menu.addEntry(6, 10, new String[] { shopText1 }, new String[] { shopText2 }, 0, 2, 2, "当前操作不可用");
		
		menu.addEntry(5, 1, new String[] { "决心洗刷冤屈，为兄弟报仇雪恨，回归呼风唤雨的大侠之位，揭露一段惊天的武林阴谋。 " }, new String[] { "后续剧情全部开启，决意洗刷冤屈！" }, 1, 4, 4, "");
		menu.addEntry(10, 15, new String[] { "使用直升满级功能，突破技能等级限制，将斩龙诀修炼至顶级（总需消耗379真元），返还之前修炼该技能消费的0真元，赠送1000银两，超值体验。" }, new String[] { "XX技能升至最高级，返还真元XX，获得银两1000。请及时存档。" }, 0, 2, 2, "");
		menu.addEntry(2, 5, new String[] { "购买真元礼包，获600真元。赠送2000银两，3个复活药剂。" }, new String[] { "获600真元，2000银两，3个复活药剂。请及时存档。" }, 0, 2, 2, "");
		menu.addEntry(8, 3, new String[] { "购买宝石礼包。获得二级力魄，血魄，气魄，防魄，闪魄，暴魄各一颗。赠送1000银两。" }, new String[] { "获得二级武魄各一，获得1000银两。请及时存档。" }, 0, 2, 2, "");
		menu.addEntry(9, 4, new String[] { "修行遭遇瓶颈，需打通任督二脉突破五十级上限。赠送2000银两。" }, new String[] { "突破等级上线,获得2000银两。" }, 1, 2, 2, "");
	}

	static String[] splitTextIndexed(String str, char delim, int index) {
		return GameUtils.splitChar(str, delim, index);
	}

	static int getDefaultLevel() {
		return 1;
	}

	static int getDefaultSlot() {
		return 2;
	}

	static int getMaxItems() {
		return 16;
	}

	static void loadPlayerState() {
		// Reads entryStates at 1, 3, 5 and 9, the ids of the matching addEntry calls, and any
		// state above 0 counts as on. The level cap is looked up one slot past state 9, so state 0
		// reads shopLabels[1].
		GameCanvas.menuItemSlot = GameCanvas.itemMenu.entryStates[1] + 1;
		GameCanvas.activated = GameCanvas.itemMenu.entryStates[3] > 0;
		GameCanvas.registered = GameCanvas.itemMenu.entryStates[5] > 0;
		GameCanvas.maxLevel = GameCanvas.shopLabels[GameCanvas.itemMenu.entryStates[9] + 1];
	}

	/**
	 * What a paid entry's result text names, from what the game holds: silver (1000 for 8 and 10,
	 * none for 5), three levels for every member (4), three 还魂丹 (2), the key (1), and in a battle
	 * the enemy side beaten (6), as 上古神力 does. 真元, the 武魄 gems and skill levels have no place
	 * in the game.
	 */
	static void givePurchase(int id) {
		Party party = GameCanvas.party;
		if (id != 5) {
			party.addGold(id == 8 || id == 10 ? 1000 : 2000);
		}
		if (id == 4) {
			Hero[] members = party.getMemberArray();
			for (int i = 0; i < members.length; i++) {
				members[i].gainExpOverLevels(3);
			}
		} else if (id == 2) {
			party.addItem(3, 3);
		} else if (id == 1) {
			party.addItem(24, 1);
		} else if (id == 6 && Battle.busy) {
			Battle.instance.enemySide.wipeOut(Battle.getCurrentUnit());
		}
	}

	static int getDefaultCount() {
		return 0;
	}

	static int getSeed() {
		return 3940623;
	}

	static boolean isReady() {
		return UiCanvas.isMenuPressed();
	}

	static void setFullScreen(boolean full) {
		((Canvas)GameCanvas.canvas).setFullScreenMode(full);
	}

	static int getScreenWidth() {
		return 176;
	}

	static int getScreenHeight() {
		return 220;
	}

	static Graphics getGraphics() {
		return GameCanvas.graphics;
	}

	static Graphics beginFrame() {
		// Must run before endFrame in each frame, since endFrame measures elapsed time from the
		// lastFrameTime set here.
		lastFrameTime = System.currentTimeMillis();
		UiCanvas.updateKeys();
		Graphics g = getGraphics();
		return g;
	}

	static void endFrame() {
		UiCanvas.releaseKeys();
		GameCanvas.canvas.repaintAndWait();
		long now = System.currentTimeMillis();
		// Pads each frame to at least 70 ms: a frame that took 30 ms sleeps 40 ms, and one that
		// took 80 ms does not sleep.
		if (now - lastFrameTime < 70) {
			GameCanvas.sleep(70 + lastFrameTime - now);
		}
	}

	static boolean isDebug() {
		return false;
	}

	static int getFrameCounter() {
		return UiCanvas.charWidth;
	}

	static boolean isPaused() {
		return UiCanvas.isBackPressed();
	}

	static boolean isFlagSet() {
		return UiCanvas.isKeyPressed(4096);
	}

	static boolean isKeyDown(int key) {
		return UiCanvas.isKeyDown(key);
	}




    public static int getOriginY() {
        return 0;
    }

    public static int getPanelHeight() {
        return 190;
    }

    public static int getPanelBottom() {
        // With the current values this is 0 + 190 = 190.
        return getOriginY() + getPanelHeight();
    }

    public static int getButtonWidth() {
        return 146;
    }

    public static void clearScreen() {
        // Paints a frame block over the full 176x220 screen, then resets the clip to that same
        // area so an earlier clip does not limit later drawing.
        UiPainter.drawFrameBlock(getGraphics(), 0, 0, getScreenWidth(), getScreenHeight());
        GameCanvas.graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    public static boolean isSupported() {
        return true;
    }




    public static int getProductId() {
        return 1586213;
    }

    public static int getProductCode() {
        return 1586213;
    }

    public static String[] splitText(String source, char delim) {
        return GameUtils.wrapText(source, delim, 0, false);
    }

    public static String[] getOptionList() {
        return null;
    }

    public static MIDlet getMidlet() {
        return GameMIDlet.instance;
    }

    public static Displayable getDisplay() {
        return GameCanvas.canvas;
    }

    public static String getServicePhone() {
        return "010-00000000-000";
    }

	public static String getChannelCode() {
		return "301";
	}
}
