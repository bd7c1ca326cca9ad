import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's modal screens and the battle frame pump; UiPainter draws them, GameUi runs their
 * loops. Every loop is one frame per pass (GameConfig.beginFrame /
 * endFrame): 5 or the left soft key confirms, the right soft key goes back.
 */
public class GameUi {

    /**
     * Bit masks passed to UiCanvas.isKeyPressed. The handlers test directions in else-if order, so
     * only one direction acts per frame.
     */
    private static final int KEY_UP = 0x0001;
    private static final int KEY_DOWN = 0x0010;
    private static final int KEY_LEFT = 0x0040;
    private static final int KEY_RIGHT = 0x0004;
    /**
     * Default text colour of the message boxes and the dialogue bar, also entry 0 of tagColors.
     */
    private static final int INK = 3940623;

    /** The map may be painted (Window.repaintIfReady). */
    public static boolean visible = true;
    /** Set when OK was used on a chest or a giver on the map. */
    public static boolean pendingFlush = false;
    /** Set after Battle.refresh: the scene re-sorts its units before the next frame. */
    public static boolean animationResetRequested = false;
    /** Roaming enemies start no battle while set. */
    public static boolean flagged = false;
    /** Height of the text band of the dialogue bar (UiPainter.drawTitleBar). */
    public static int bodyHeight = 3 * UiCanvas.font.getHeight() + 4;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /** The heroes shown by the character, equipment and skill screens. */
    public static Hero[] partyMembers = new Hero[0];
    /** Equipment slot -> item type searched for it; slots 3 and 5 are both accessories. */
    public static byte[] slotItemTypes = {0, 1, 2, 3, 4, 3};
    /** Battle command names by action code (selectCommand, UiPainter.drawSideMenu). */
    public static String[] menuNames = {"\u53d6\u6d88", "\u666e\u901a\u653b\u51fb", "\u91ca\u653e\u6280\u80fd", "\u4f7f\u7528\u7269\u54c1", "\u5546\u5e97\u8d2d\u7269", "\u4e0a\u53e4\u795e\u529b", "\u9632\u5fa1"};
    /** Mall rows by entry id (1..15): icon in /u_38.png and description (runShopMenu). */
    public static short[] menuIcons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Indexed by mall entry id, not by row, and refilled by runShopMenu every frame, so entry ids
     * must stay within 0..15.
     */
    public static String[] menuDescriptions = new String[16];
    /** Loading tips, shown in the order of tipOrder. */
    public static String[] tips = {"\u53f3\u8f6f\u952e\uff1a\u89d2\u8272\u5c5e\u6027\u83dc\u5355", "\u5de6\u8f6f\u952e\uff1a\u5546\u57ce\u83dc\u5355", "7\u952e\uff1a\u5267\u60c5\u63d0\u793a", "9\u952e\uff1a\u5fa1\u5251\u98de\u884c", "5\u952e\uff1a\u5bf9\u8bdd\u3001\u5f00\u542f\u5b9d\u7bb1"};
    /**
     * Its length bounds GameCanvas.tipIndex in drawLoadingProgress, so a tip index of any size
     * wraps onto a valid position.
     */
    public static byte[] tipOrder = {0, 1, 2, 3, 4};

    /** Battle commands offered by selectCommand, in menu order. */
    private static final byte[] commandIds = {1, 2, 3, 6, 4, 5};
    /** Field menu entries: UiPainter.menuLabels ids with a screen (人物 行囊 技能 商店 系统). */
    private static final byte[] fieldMenuIds = {0, 1, 3, 6, 8};
    /**
     * runSystemMenu switches on the row index, not on systemIds. Reordering these labels changes
     * what each row does, and every row from 4 on returns to the title.
     */
    private static final String[] systemLabels = {"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u6807\u9898"};
    private static final byte[] systemIds = {0, 1, 2, 3, 4};
    /** #d tags in message text: #0 the box ink, #1 highlight, #2.. the quality colours. */
    private static final int[] tagColors = {INK, 13369344, 9600381, 1535497, 2188769, 12263905, 12934924};
    /** Hint texts of script op 103 (from the key help). */
    private static final String[] hints = {"\u65b9\u5411\u952e\uff1a\u89d2\u8272\u79fb\u52a8|5\u952e\uff1a\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1", "\u53f3\u8f6f\u952e\uff1a|\u8c03\u51fa\u89d2\u8272\u5c5e\u6027\u83dc\u5355", "\u5de6\u8f6f\u952e\uff1a|\u8c03\u51fa\u5546\u57ce\u83dc\u5355", "7\u952e\uff1a\u5267\u60c5\u63d0\u793a", "9\u952e\uff1a\u5fa1\u5251\u98de\u884c"};

    /**
     * Queue of battle popups. Only the head is shown, for 12 frames, before the next one is taken.
     */
    private static Vector messages = new Vector();
    private static int messageTimer = 0;
    /**
     * Counts twice the requested flash frames, and the flash is drawn only on even values (see
     * paintScene).
     */
    private static int flashTimer = 0;
    private static int flashColor = 0;
    private static boolean darkScreen = false;
    private static int effectX = 0;
    private static int effectY = 0;
    /**
     * Cached back-to-front order of the units. It is rebuilt only when null or when
     * animationResetRequested is set, so units added to a side later stay unpainted until a reset.
     */
    private static BattleUnit[] drawOrder = null;
    /**
     * While a picker runs, the hero shown in the bottom panel, ahead of the unit whose turn it is.
     */
    private static BattleUnit focusUnit = null;
    /**
     * Counts painted battle frames. The skill screen also advances it to drive its list animation.
     */
    private static int tick = 0;

    // ------------------------------------------------------------------ frame pump

    /** Ends a frame: keys released, buffer shown, 70 ms pacing. */
    public static void refreshFrame() {
        GameConfig.endFrame();
    }

    /** Runs n battle frames (none for n <= 0). */
    public static void waitFrames(int n) {
        for (int i = 0; i < n; i++) {
            Graphics g = GameConfig.beginFrame();
            paintScene(g);
            refreshFrame();
        }
    }

    /** One battle frame: backdrop, units, hp bars, status line, messages, effects, hero panel. */
    public static void paintScene(Graphics g) {
        // Backdrop first, then the map, the dim, the units and the overlays. Each later step
        // paints over the earlier ones.
        tick++;
        Battle battle = Battle.instance;
        Window w = GameCanvas.window;
        // Clears the whole screen each frame, since the map may be missing or not cover it.
        UiPainter.painter.drawRectFrame(g, 0, 0, 176, 220, 4875849, true);
        if (w != null && w.map != null) {
            w.map.drawLayers(g, 0, w.map.layerCount - 1);
        }
        // The dim lies over the map but under the units, so the fighters stay bright.
        if (darkScreen) {
            UiPainter.drawDimBackdrop(g, 0, 0, 176, 220, 0);
        }
        // Without a battle only the backdrop, the map and the dim are drawn.
        if (battle == null) {
            return;
        }
        if (drawOrder == null || animationResetRequested) {
            drawOrder = sortedUnits(battle);
            animationResetRequested = false;
        }
        // Bars are drawn in a second pass so that no unit's body covers another unit's hp bar.
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i].paint(g);
        }
        for (int i = 0; i < drawOrder.length; i++) {
            BattleUnit u = drawOrder[i];
            if (u.active && u.mainSprite != null && u.mainSprite.visible) {
                drawHpBar(g, u);
            }
        }
        if (UiPainter.statusText != null && UiPainter.statusText.length() > 0) {
            UiPainter.drawPanel(g, 0, 0, 0, 176, UiCanvas.fontHeight + 4);
            UiPainter.painter.drawStyledText(g, UiPainter.statusText, 88, 2, UiCanvas.anchorTopCenter, UiPainter.highlightColors);
        }
        // The hero panel goes before the caption, the popups and the flash so that they stand over
        // it.
        drawHeroPanel(g, battle);
        // op 63's intro: while the status shows the caption, the caption and its second line
        // stand at captionX, captionY.
        if (battle.caption != null && battle.caption.length() > 0 && battle.caption.equals(UiPainter.statusText)) {
            UiPainter.painter.drawStyledText(g, battle.caption, battle.captionX, battle.captionY, UiCanvas.anchorTopCenter, UiPainter.highlightColors);
            if (battle.subCaption != null) {
                UiPainter.painter.drawStyledText(g, battle.subCaption, battle.captionX, battle.captionY + UiCanvas.fontHeight + 2, UiCanvas.anchorTopCenter, UiPainter.whiteGradient);
            }
        }
        // A new message is taken only after the previous one has run out. Three queued messages
        // take 36 frames.
        if (messageTimer <= 0 && messages.size() > 0) {
            UiPainter.popupMessage = (String) messages.elementAt(0);
            messages.removeElementAt(0);
            messageTimer = 12;
        }
        if (messageTimer > 0) {
            messageTimer--;
            drawLinesBox(g, null, lines(UiPainter.popupMessage, 140), 80, false);
        }
        // The timer is decremented before the test. startFlash(3, c) sets 6, and the fill appears
        // at 4, 2 and 0: three flashed frames out of six, starting with a plain one.
        if (flashTimer > 0) {
            flashTimer--;
            if ((flashTimer & 1) == 0) {
                UiPainter.painter.drawRectFrame(g, 0, 0, 176, 220, flashColor, true);
            }
        }
    }

    /** The battle scene behind script text (Window ops 26, 27 during a battle). */
    public static void drawFrame(Graphics g) {
        paintScene(g);
    }

    /**
     * Enemies are collected before the player side. The insertion sort below is stable, so at
     * equal feet lines a player unit is painted over an enemy.
     */
    private static BattleUnit[] sortedUnits(Battle battle) {
        Vector v = new Vector();
        addUnits(v, battle.enemySide);
        addUnits(v, battle.playerSide);
        BattleUnit[] units = new BattleUnit[v.size()];
        v.copyInto(units);
        // Back to front by the feet line, so nearer units cover farther ones.
        for (int i = 1; i < units.length; i++) {
            // mainSprite is never null here because addUnits skips units without one.
            for (int j = i; j > 0 && units[j - 1].mainSprite.posY > units[j].mainSprite.posY; j--) {
                BattleUnit t = units[j];
                units[j] = units[j - 1];
                units[j - 1] = t;
            }
        }
        return units;
    }

    private static void addUnits(Vector v, Combatant side) {
        if (side == null) {
            return;
        }
        for (int i = 0; i < side.units.length; i++) {
            // Null slots and units without a sprite are left out of the draw order.
            if (side.units[i] != null && side.units[i].mainSprite != null) {
                v.addElement(side.units[i]);
            }
        }
    }

    private static void drawHpBar(Graphics g, BattleUnit u) {
        // A 24 px bar centred on the unit's x, 2 px below its feet line.
        int w = 24;
        int x = u.mainSprite.posX - w / 2;
        int y = u.mainSprite.posY + 2;
        UiPainter.painter.drawRectFrame(g, x, y, w, 4, 0, true);
        // maxHp 0 draws only the empty frame, and negative hp is clamped to 0. For example, hp 50
        // of 200 fills 22 * 50 / 200 = 5 px.
        if (u.maxHp > 0) {
            UiPainter.painter.drawRectFrame(g, x + 1, y + 1, (w - 2) * Math.max(0, u.hp) / u.maxHp, 2, 15859712, true);
        }
    }

    /** The bottom panel: name and level, hp, mp and rage bars and the status icons of one hero. */
    private static void drawHeroPanel(Graphics g, Battle battle) {
        // Which hero is shown: focusUnit first, then the current unit if it is a Hero, then the
        // first active unit of the player side.
        BattleUnit unit = focusUnit;
        if (unit == null && Battle.getCurrentUnit() instanceof Hero) {
            unit = Battle.getCurrentUnit();
        }
        if (unit == null && battle.playerSide != null) {
            for (int i = 0; i < battle.playerSide.units.length && unit == null; i++) {
                if (battle.playerSide.units[i].active) {
                    unit = battle.playerSide.units[i];
                }
            }
        }
        if (unit == null) {
            return;
        }
        UiPainter.drawFrameBlock(g, 0, 172, 176, 48);
        UiPainter.painter.drawStyledText(g, unit.name, 8, 180, UiCanvas.anchorTopLeft, UiPainter.inkLight);
        UiPainter.drawSmallDigits(g, (byte) 1, 0, String.valueOf(unit.level), 8, 198, UiCanvas.anchorTopLeft);
        // The bars divide by their maximum.
        if (unit.maxHp > 0 && unit.maxMp > 0 && unit.maxRage > 0) {
            UiPainter.drawCharacterSheet(g, unit);
        }
    }

    /** Shows the loading screen at once: cover, tip and progress; it does not wait. */
    public static void drawLoadingProgress(int percent) {
        Graphics g = GameCanvas.graphics;
        // The modulo keeps any tip index within tipOrder.
        UiPainter.drawTitleScreen(g, GameCanvas.tipIndex % tipOrder.length, null, -1);
        // Values above 100 are drawn as a full bar.
        UiPainter.drawRatioBar(g, (byte) 2, Math.min(100, percent), 100, 38, 198, 100);
        GameCanvas.canvas.repaintAndWait();
    }

    /** The party view of the menus follows the party after a level load. */
    public static void commitPartyChanges() {
        if (GameCanvas.party != null) {
            // Without a party the previous member array is kept.
            partyMembers = GameCanvas.party.getMemberArray();
        }
    }

    // ------------------------------------------------------------------ battle HUD state

    public static void setStatusText(String text) {
        // Null becomes the empty string, which paintScene treats as no status line.
        UiPainter.statusText = text == null ? "" : text;
    }

    /** Queues a message shown for a moment over the next battle frames. */
    public static void addMessage(String text) {
        // Null and empty texts are dropped, so they never occupy a 12-frame slot.
        if (text != null && text.length() > 0) {
            messages.addElement(text);
        }
    }

    /** Flashes the screen with color for the given number of frames. */
    public static void startFlash(int frames, int color) {
        // Doubled because only every second countdown value is drawn.
        flashTimer = frames * 2;
        flashColor = color;
    }

    public static void startQuake(boolean horizontal, boolean vertical) {
        UiCanvas.shakeX = horizontal;
        UiCanvas.shakeY = vertical;
        // The shake lasts 8 frames on the chosen axes.
        UiCanvas.shakeTimer = 8;
    }

    public static void setDarkScreen(boolean dark) {
        darkScreen = dark;
    }

    /** Script op 89: the pointer overlay is drawn at x, y while Window.overlayActive. */
    public static void setEffectPosition(int x, int y) {
        effectX = x;
        effectY = y;
    }

    public static void drawEffectImages() {
        UiPainter.drawCursor(GameCanvas.graphics, effectX, effectY, UiCanvas.anchorTopLeft);
    }

    /** Script op 88. What its twenty operands mean is not in the code; nothing is drawn. */
    public static void animateDualPanel(int a0, int a1, int a2, int a3, int a4, int a5, boolean b0, int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7, int c8, boolean b1, int d0, int d1, int d2) {
    }

    /** The level title sliding in from the top; pos 27 is fully shown. Not blocking. */
    public static void drawHeader(Graphics g, String title, int pos) {
        // pos 0 or below hides the header entirely.
        if (title == null || pos <= 0) {
            return;
        }
        int h = 27;
        // Slides down from above the screen. pos 10 gives top -17 (10 px showing), and any pos of
        // 27 or more gives top 0.
        int top = Math.min(pos, h) - h;
        UiPainter.painter.drawRectFrame(g, 0, top, 176, h, 7311022, true);
        UiPainter.painter.drawColoredLine(g, 0, top + h - 1, 176, top + h - 1, 5595538);
        UiPainter.painter.drawStyledText(g, title, 88, top + (h >> 1), UiCanvas.anchorCenter, UiPainter.highlightColors);
    }

    // ------------------------------------------------------------------ text

    /**
     * Story dialogue: the bottom bar with the speaker's tab and portrait, typed out page by page.
     * 5 shows the page at once, then turns it; time >= 0 also closes it that many frames after
     * the last page is out.
     */
    public static void typeText(Graphics g, String text, int portrait, int side, String speaker, int time) {
        // Dialogue wraps at 160 px, against 140 px for the message boxes.
        String[] all = lines(text, 160);
        // At least one line per page. With bodyHeight = 3 * font height + 4, a page holds 3 lines.
        int perPage = Math.max(1, (bodyHeight - 4) / UiCanvas.fontHeight);
        Image face = null;
        if (portrait >= 0) {
            // A negative portrait means no face. The image is loaded anew on each call.
            face = GameUtils.loadImage("/a_rolehead" + portrait + ".png");
        }
        // The bar is the text band plus 12 px, and the text starts 6 px below the bar's top.
        int bar = bodyHeight + 12;
        int textY = 220 - bar + 6;
        int page = 0;
        int shown = 0;
        int idle = 0;
        boolean done = false;
        UiCanvas.clearKeys();
        while (!done) {
            g = GameConfig.beginFrame();
            if (face != null) {
                // The portrait's bottom edge stands a line and 10 px above the text, over the
                // speaker tab.
                int faceBottom = textY - UiCanvas.fontHeight - 10;
                if (side == 0) {
                    g.drawImage(face, 2, faceBottom, UiCanvas.anchorBottomLeft);
                } else {
                    g.drawImage(face, 174, faceBottom, UiCanvas.anchorBottomRight);
                }
            }
            UiPainter.drawTitleBar(g, speaker == null ? "" : speaker, 0, 0);
            // chars counts only the current page's lines, so the reveal restarts on each page.
            int first = page * perPage;
            int chars = 0;
            for (int i = 0; i < perPage && first + i < all.length; i++) {
                chars += all[first + i].length();
            }
            // Two characters appear per frame. A page of 10, 12 and 8 characters is fully out
            // after 15 frames.
            shown = Math.min(chars, shown + 2);
            int left = shown;
            // The revealed count is spent line by line, so only the last partly shown line is cut.
            for (int i = 0; i < perPage && first + i < all.length && left > 0; i++) {
                String line = all[first + i];
                drawTaggedLine(g, line.substring(0, Math.min(line.length(), left)), 8, textY + 2 + i * UiCanvas.fontHeight, INK);
                left -= line.length();
            }
            boolean lastPage = first + perPage >= all.length;
            // idle is incremented only once the last page is fully out, so the time countdown
            // starts there. time 0 closes on that same frame.
            if (shown >= chars && lastPage && time >= 0 && ++idle >= time) {
                done = true;
            } else if (UiCanvas.isMenuPressed() || UiCanvas.isBackPressed()) {
                if (shown < chars) {
                    shown = chars;
                } else if (lastPage) {
                    done = true;
                } else {
                    page++;
                    // A new page starts typing from its first character.
                    shown = 0;
                }
            }
            GameConfig.endFrame();
        }
        // Cleared so the closing key is not read again by the caller's loop.
        UiCanvas.clearKeys();
    }

    /**
     * A short message box. time > 0 closes it by itself after that many frames; -1 waits for 5 or
     * a soft key. context is the screen it comes from: 0 menu or shop (centred), 1 map, 3 battle.
     */
    public static void drawTextBox(Graphics g, String text, int time, int context) {
        String[] ls = lines(text, 140);
        int h = ls.length * UiCanvas.fontHeight + 20;
        // Context 0 centres the box. Other contexts put its bottom at y 160, above the battle hero
        // panel at 172. For 2 lines of 16 px, h is 52 and y is 84 or 108.
        int y = context == 0 ? (220 - h) >> 1 : 160 - h;
        int frames = 0;
        UiCanvas.clearKeys();
        while (true) {
            g = GameConfig.beginFrame();
            drawLinesBox(g, null, ls, y, false);
            // A key closes the box even when it is timed. Frames are counted only when time > 0,
            // and any other time waits for a key.
            boolean close = UiCanvas.isMenuPressed() || UiCanvas.isBackPressed() || (time > 0 && ++frames >= time);
            // The frame is ended before leaving so the last picture is shown and the keys
            // released.
            GameConfig.endFrame();
            if (close) {
                break;
            }
        }
        UiCanvas.clearKeys();
    }

    /** A message box with the OK button; waits for 5 or a soft key. */
    public static void showMessage(String text) {
        showMessageBox(GameCanvas.graphics, null, text);
    }

    /** A titled message box (the level-up box); waits for 5 or a soft key. */
    public static void showMessageBox(Graphics g, String title, String body) {
        String[] ls = lines(body, 140);
        // 37 = the 20 px padding plus the 17 px button strip of drawLinesBox. It must stay in step
        // with drawLinesBox's height.
        int h = (ls.length + (title != null ? 1 : 0)) * UiCanvas.fontHeight + 37;
        int y = (220 - h) >> 1;
        UiCanvas.clearKeys();
        while (true) {
            g = GameConfig.beginFrame();
            drawLinesBox(g, title, ls, y, true);
            boolean close = UiCanvas.isMenuPressed() || UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (close) {
                break;
            }
        }
        UiCanvas.clearKeys();
    }

    /** Script ops 46/47: a full screen of text; op 47's text scrolls with up and down. */
    public static void showScrollableText(Graphics g, String text, boolean scrollable) {
        // A null split result is treated as an empty page.
        String[] ls = GameUtils.splitChar(text, '|', 150);
        if (ls == null) {
            ls = new String[0];
        }
        // Rows that fit between 13 px at the top and 20 px at the bottom. A 16 px font gives 11
        // rows.
        int rows = (220 - 13 - 20) / UiCanvas.fontHeight;
        int top = 0;
        UiCanvas.clearKeys();
        while (true) {
            g = GameConfig.beginFrame();
            if (scrollable) {
                // One step per frame, and top stays within 0..length - rows.
                if (UiCanvas.isKeyPressed(KEY_UP) && top > 0) {
                    top--;
                } else if (UiCanvas.isKeyPressed(KEY_DOWN) && top + rows < ls.length) {
                    top++;
                }
            }
            UiPainter.drawPagedList(g, ls, top, rows, !scrollable);
            boolean close = UiCanvas.isMenuPressed() || UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (close) {
                break;
            }
        }
        UiCanvas.clearKeys();
    }

    /** Script op 50: text on black, faded in from black (and out again) in color. */
    public static void fadeInText(Graphics g, String text, int color, boolean fadeIn, boolean fadeOut) {
        String[] ls = lines(text, 160);
        int steps = 16;
        // Without fade-in the text starts at full colour and waits for a key at once.
        int step = fadeIn ? 0 : steps;
        boolean leaving = false;
        UiCanvas.clearKeys();
        while (true) {
            g = GameConfig.beginFrame();
            UiPainter.painter.drawRectFrame(g, 0, 0, 176, 220, 0, true);
            // The colour is step/steps of the way from black to color, in 16 frames.
            int c = GameUtils.blendColors(step, steps, 0, color);
            // The block of lines is centred vertically on y 110.
            int y = 110 - ls.length * UiCanvas.fontHeight / 2;
            for (int i = 0; i < ls.length; i++) {
                UiPainter.painter.drawStringColor(g, ls[i], 88, y + i * UiCanvas.fontHeight, UiCanvas.anchorTopCenter, c);
            }
            boolean close = false;
            // Keys are read only once the fade-in has finished, so a press during it is ignored.
            if (leaving) {
                // The fade-out runs the 16 steps back to black, then closes.
                close = --step <= 0;
            } else if (step < steps) {
                step++;
            } else if (UiCanvas.isMenuPressed() || UiCanvas.isBackPressed()) {
                leaving = fadeOut;
                // Without fade-out the key closes the text at full colour.
                close = !fadeOut;
            }
            GameConfig.endFrame();
            if (close) {
                break;
            }
        }
        UiCanvas.clearKeys();
    }

    /** Script op 103: a hint page (提示) with the key help. */
    public static void showTutorialHint(Graphics g, int id) {
        // An id outside hints shows info text 0 instead.
        String text = id >= 0 && id < hints.length ? hints[id] : GameUtils.getInfoText((byte) 0);
        String[] ls = GameUtils.splitChar(text, '|', 140);
        int rows = 8;
        int top = 0;
        UiCanvas.clearKeys();
        while (true) {
            g = GameConfig.beginFrame();
            if (UiCanvas.isKeyPressed(KEY_UP) && top > 0) {
                top--;
            } else if (UiCanvas.isKeyPressed(KEY_DOWN) && top + rows < ls.length) {
                top++;
            }
            UiPainter.drawPagedListBox(g, 10, 30, 156, 160, ls, 18, 40, false, rows, top);
            boolean close = UiCanvas.isMenuPressed() || UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (close) {
                break;
            }
        }
        UiCanvas.clearKeys();
    }

    /** Script op 65: the stats of hero id in a panel, until a key. */
    public static void showCharacterDetail(Graphics g, int id) {
        // Unknown or empty hero ids show nothing.
        if (id < 0 || id >= GameCanvas.heroes.length || GameCanvas.heroes[id] == null) {
            return;
        }
        Hero hero = GameCanvas.heroes[id];
        int[] stats = hero.getStatValues();
        String[] values = new String[stats.length];
        for (int i = 0; i < stats.length; i++) {
            // Stats 5 and 7 are shown as percentages, the rest as plain numbers.
            values[i] = i == 5 || i == 7 ? GameUtils.formatPercent(stats[i]) : String.valueOf(stats[i]);
        }
        showStatsPanel(g, hero, values, false);
    }

    /** Script op 28: a text box over the map, until 5 or a soft key. */
    public static void drawDialogBox(Window window, Graphics g, String text, int alpha, int mode, int x, int y, int w, int h, int color, int borderColor) {
        UiCanvas.clearKeys();
        while (true) {
            g = GameConfig.beginFrame();
            // The map is redrawn each frame behind the box.
            window.drawFrame(g);
            UiPainter.drawFrameBlock(g, x, y, w, h);
            UiPainter.painter.drawFrame(g, x, y, w, h, borderColor);
            UiPainter.drawTextBlock(g, text, x + 10, y + 8, w - 20, h - 16, UiCanvas.anchorTopLeft, color);
            boolean close = UiCanvas.isMenuPressed() || UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (close) {
                break;
            }
        }
        UiCanvas.clearKeys();
    }

    // ------------------------------------------------------------------ choices

    /** Script op 37: a list of options at x, y; returns the chosen index (-1 when cancelled). */
    public static int showChoiceMenu(int selected, String[] options, int x, int y, int anchor, boolean cancelable, boolean flag) {
        // -2 means undecided, because -1 is the cancel answer.
        int result = -2;
        UiCanvas.clearKeys();
        while (result == -2) {
            Graphics g = GameConfig.beginFrame();
            selected = moveCursor(selected, options.length, KEY_UP, KEY_DOWN);
            UiPainter.drawMenuPopup(g, null, options, selected, flag, x, y, anchor, -1);
            if (UiCanvas.isMenuPressed()) {
                result = selected;
            } else if (cancelable && UiCanvas.isBackPressed()) {
                result = -1;
            }
            GameConfig.endFrame();
        }
        UiCanvas.clearKeys();
        return result;
    }

    /** Script op 38: the text with 确定/取消; 5 or left soft answers true, right soft false. */
    public static boolean showConfirmDialog(Graphics g, String text, boolean initial) {
        return ask(0, text, null, null);
    }

    /**
     * 确定/取消 over a panel (0 the text box, 1 a hero's stat changes, 2 the member cards): 5 or
     * the left soft key answers true, the right soft key false.
     */
    private static boolean ask(int panel, String text, Hero hero, Object data) {
        UiCanvas.clearKeys();
        while (true) {
            Graphics g = GameConfig.beginFrame();
            if (panel == 0) {
                UiPainter.drawStatusBox(g, text);
            } else if (panel == 1) {
                UiPainter.drawStatsPanel(g, hero, (String[]) data, true);
            } else {
                UiPainter.drawCharacterCards(g, (Hero[]) data);
            }
            boolean yes = UiCanvas.isMenuPressed();
            // If both keys arrive in one frame, the answer is yes.
            boolean no = !yes && UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (yes || no) {
                // Cleared before returning so the answering key does not carry into the caller.
                UiCanvas.clearKeys();
                return yes;
            }
        }
    }

    /** Battle command 4 (商店购物): the mall. */
    public static void openBattleShop() {
        runShopMenu();
    }

    // ------------------------------------------------------------------ the mall (left soft key)

    /**
     * The paid mall: GameCanvas.itemMenu's entries with price, offer and billing notice. A choice
     * goes through ItemMenu.purchase (the payment screen), which gives what a paid entry names.
     */
    public static void runShopMenu() {
        ItemMenu menu = GameCanvas.itemMenu;
        if (menu == null || menu.getEntryCount() == 0) {
            return;
        }
        // Entry ids are narrowed to bytes; they also index labels and menuDescriptions, so they
        // must be 0..15.
        byte[] ids = new byte[menu.getEntryCount()];
        String[] labels = new String[16];
        for (int r = 0; r < ids.length; r++) {
            ids[r] = (byte) menu.getEntryId(r);
        }
        AnimFrames anim = mallBadge();
        int rows = 4;
        int selected = 0;
        int top = 0;
        boolean leave = false;
        boolean wasVisible = visible;
        // The map is not repainted over the mall while it runs.
        visible = false;
        UiCanvas.clearKeys();
        while (!leave) {
            // Names, prices and texts are fetched anew each frame, so a purchase's effect shows on
            // the next frame.
            for (int r = 0; r < ids.length; r++) {
                int id = ids[r];
                labels[id] = menu.getItemName(id);
                menuDescriptions[id] = "\u4ef7\u683c\uff1a" + menu.getPrice(id) + "\u5143|" + menu.getDescription(id) + "|" + menu.getTip(id);
            }
            Graphics g = GameConfig.beginFrame();
            selected = moveCursor(selected, ids.length, KEY_UP, KEY_DOWN);
            // Keeps selected within the 4 visible rows. Moving to 5 with top 0 gives top 2.
            top = Math.max(Math.min(top, selected), selected - rows + 1);
            UiPainter.drawWorkshopMenu(g, anim, ids, labels, Math.min(rows, ids.length), top, selected, -1);
            boolean buy = UiCanvas.isMenuPressed();
            // Buy and back read in the same frame both take effect: the purchase runs first, then
            // the mall closes.
            leave = UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (buy) {
                int id = ids[selected];
                // A sold-out or blocked entry shows its unavailable text, and nothing when that
                // text is empty.
                if (menu.isSoldOut(id) || !canBuy(id)) {
                    String text = menu.getUnavailableText(id);
                    if (text != null && text.length() > 0) {
                        showMessage(text);
                    }
                } else if (menu.purchase(id)) {
                    showMessage(menu.getResult(id));
                } else {
                    showMessage("\u8d2d\u4e70\u672a\u5b8c\u6210");
                }
                // Cleared so a key that closed a message does not buy or leave on the next frame.
                UiCanvas.clearKeys();
            }
        }
        // The map's previous visibility is restored, whatever it was.
        visible = wasVisible;
        UiCanvas.clearKeys();
    }

    /**
     * The entries whose unavailable text names a condition: 4 (连升三级) not when every member is
     * at the level cap, 6 (瞬间秒杀) only in a battle.
     */
    private static boolean canBuy(int id) {
        if (id == 6) {
            // Entry 6 can be bought only while a battle runs.
            return Battle.busy;
        }
        if (id == 4) {
            Hero[] members = GameCanvas.party.getMemberArray();
            for (int i = 0; i < members.length; i++) {
                // A member qualifies while a level-up stays below maxLevel and its level has a
                // next exp table entry. With maxLevel 60, level 58 qualifies and 59 does not.
                if (members[i].level + 1 < GameCanvas.maxLevel && members[i].level < GameCanvas.expTable.length - 1) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** The animation drawn beside the two headline offers. */
    private static AnimFrames mallBadge() {
        AnimFrames anim = new AnimFrames(Battle.effectSprite, 0, false);
        // Without a sprite the badge stays inactive and invisible.
        if (anim.sprite != null) {
            anim.setAnimation(0, true);
            anim.visible = true;
            anim.active = true;
        }
        return anim;
    }

    // ------------------------------------------------------------------ the field menu (right soft key)

    /** The character menu over the map: 人物, 行囊, 技能, 商店, 系统; right soft goes back. */
    public static void runSettingsMenu() {
        Window w = GameCanvas.window;
        // Refreshes partyMembers before any screen reads it.
        commitPartyChanges();
        String[] labels = new String[fieldMenuIds.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = UiPainter.menuLabels[fieldMenuIds[i]];
        }
        int selected = 0;
        boolean leave = false;
        // The map is not repainted over the menus while they run.
        visible = false;
        UiCanvas.clearKeys();
        while (!leave) {
            Graphics g = GameConfig.beginFrame();
            if (w != null) {
                w.drawFrame(g);
            }
            selected = moveCursor(selected, labels.length, KEY_UP, KEY_DOWN);
            UiPainter.drawMenuPopup(g, null, labels, selected, false, 172, 200, UiCanvas.anchorBottomRight, -1);
            boolean open = UiCanvas.isMenuPressed();
            leave = UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (open) {
                UiCanvas.clearKeys();
                switch (fieldMenuIds[selected]) {
                    case 0:
                        runCharacterScreen();
                        break;
                    case 1:
                        runBagScreen();
                        break;
                    case 3:
                        runSkillScreen();
                        break;
                    case 6:
                        runSilverShop();
                        break;
                    case 8:
                        // true only when the level stopped, which ends this menu too.
                        leave = runSystemMenu();
                        break;
                }
                UiCanvas.clearKeys();
            }
        }
        // The map is always made visible on leaving, whatever it was on entry.
        visible = true;
        UiCanvas.clearKeys();
    }

    /** 人物: status and equipment. Left/right pick the hero; 5 picks a slot, then an item. */
    private static void runCharacterScreen() {
        if (partyMembers.length == 0) {
            return;
        }
        int slot = 0;
        int mode = 0; // 0 status, 1 slot, 2 item
        int equipSlot = 0;
        int[] cursor = {0, 0};
        int rows = 2;
        int cols = 7;
        Item[] items = new Item[0];
        UiCanvas.clearKeys();
        while (true) {
            // Read each frame so a hero change in status mode applies at once.
            Hero hero = partyMembers[slot];
            Graphics g = GameConfig.beginFrame();
            boolean ok = UiCanvas.isMenuPressed();
            boolean back = UiCanvas.isBackPressed();
            if (mode == 0) {
                // Left and right change the hero only in status mode, so the hero is fixed while a
                // slot or an item is chosen.
                slot = moveCursor(slot, partyMembers.length, KEY_LEFT, KEY_RIGHT);
            } else if (mode == 1) {
                // Six slots laid out in rows of two.
                equipSlot = moveGrid(equipSlot, 6, 2);
            } else {
                cursor[1] = moveGrid(cursor[1], items.length, cols);
                cursor[0] = Math.max(Math.min(cursor[0], cursor[1] / cols), cursor[1] / cols - rows + 1);
            }
            UiPainter.drawEquipmentGrid(g, slot, -1, mode == 0, mode == 2, (byte) equipSlot, -1, cursor, rows, cols, items, -1, -1, 0);
            GameConfig.endFrame();
            // The back key steps down one mode, and only status mode leaves the screen.
            if (back) {
                if (mode == 0) {
                    break;
                }
                mode--;
            } else if (ok) {
                if (mode == 0) {
                    mode = 1;
                } else if (mode == 1) {
                    // Candidates are searched once on entering item mode, with the cursor reset.
                    items = hero.findEquipCandidates(equipSlot);
                    cursor[0] = 0;
                    cursor[1] = 0;
                    mode = 2;
                } else if (cursor[1] < items.length) {
                    Item item = items[cursor[1]];
                    String[] diff = hero.previewEquip(item, equipSlot);
                    // A null preview means the item cannot go in this slot, and the hero's
                    // failReason says why.
                    if (diff == null) {
                        showMessage(hero.failReason);
                    } else if (ask(1, null, hero, diff)) {
                        hero.equip(equipSlot, item);
                        // After equipping, the screen returns to slot mode. The candidate list is
                        // searched again on the next entry.
                        mode = 1;
                    }
                }
            }
        }
    }

    /** The bag's three tabs: 装备 (set 0), 药品 (set 1 kind 0), 其他 (the rest of set 1). */
    private static Item[] bagItems(int tab) {
        Party party = GameCanvas.party;
        if (tab == 0) {
            return party.findMaterials(new byte[]{0, 1, 2, 3, 4, 5});
        } else if (tab == 1) {
            return party.findItems(new byte[]{0});
        }
        return party.findItems(new byte[]{1, 2, 3, 4, 5, 6});
    }

    /** 行囊: the bag. Left/right at the edge of the grid change the tab; 5 uses an item. */
    private static void runBagScreen() {
        int tab = 0;
        int top = 0;
        int selected = 0;
        int rows = 7;
        int cols = 7;
        Item[] items = bagItems(tab);
        UiCanvas.clearKeys();
        while (true) {
            Graphics g = GameConfig.beginFrame();
            // A page turn takes the frame's key, so the grid does not move as well.
            int newTab = pageByEdge(tab, 3, selected, cols, items.length);
            if (newTab != tab) {
                tab = newTab;
                items = bagItems(tab);
                selected = 0;
                top = 0;
            } else {
                selected = moveGrid(selected, items.length, cols);
            }
            // Scrolls by rows of 7 so the selected row stays among the 7 shown.
            top = Math.max(Math.min(top, selected / cols), selected / cols - rows + 1);
            Item item = selected < items.length ? items[selected] : null;
            UiPainter.drawSkillDetail(g, tab, items, rows, cols, top, selected, item, 0, -1, -1);
            boolean ok = UiCanvas.isMenuPressed();
            boolean back = UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (back) {
                break;
            }
            // Tab 0 (equipment) items cannot be used from the bag.
            if (ok && item != null && tab > 0) {
                useBagItem(item);
                // The bag is read again after use. An emptied tab leaves selected at 0.
                items = bagItems(tab);
                selected = Math.max(0, Math.min(selected, items.length - 1));
                UiCanvas.clearKeys();
            }
        }
    }

    /** Medicines go to a member, skill books teach the member picked, packs give their contents. */
    private static void useBagItem(Item item) {
        Party party = GameCanvas.party;
        if (item.type == 0) {
            party.useItemOnTarget(item);
        } else if (item.type == 1) {
            party.useItemOnPicked(item);
        } else if (item.rewardMoney > 0 || item.rewardItemIds != null || item.rewardEquipIds != null) {
            party.useConsumable(item);
        } else {
            showMessage("\u5f53\u524d\u65e0\u9700\u4f7f\u7528\u8be5\u7269\u54c1");
        }
    }

    private static Item[] learntSkills(Hero hero) {
        Item[] all = hero.getSkills();
        Vector v = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) {
                v.addElement(all[i]);
            }
        }
        return GameUtils.vectorToArray(v);
    }

    /** 技能: the learnt skills of each hero; 5 casts a healing skill on a member. */
    private static void runSkillScreen() {
        if (partyMembers.length == 0) {
            return;
        }
        int slot = 0;
        int top = 0;
        int selected = 0;
        int rows = 4;
        Item[] skills = learntSkills(partyMembers[slot]);
        UiCanvas.clearKeys();
        while (true) {
            Graphics g = GameConfig.beginFrame();
            // Left and right change the hero, and up and down move within the skill list.
            int newSlot = moveCursor(slot, partyMembers.length, KEY_LEFT, KEY_RIGHT);
            if (newSlot != slot) {
                slot = newSlot;
                skills = learntSkills(partyMembers[slot]);
                selected = 0;
                top = 0;
            }
            selected = moveCursor(selected, skills.length, KEY_UP, KEY_DOWN);
            top = Math.max(Math.min(top, selected), selected - rows + 1);
            // The list box is rows * 20 + 4 px high, and tick++ animates it.
            UiPainter.drawSkillListPanel(g, partyMembers, slot, skills, top, selected, rows * 20 + 4, 18, rows, -1, -1, tick++);
            boolean ok = UiCanvas.isMenuPressed();
            boolean back = UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (back) {
                break;
            }
            if (ok && selected < skills.length) {
                castSkill(partyMembers[slot], skills[selected]);
                UiCanvas.clearKeys();
            }
        }
    }

    /** A support skill restoring hp or mp, paid by the caster as in battle. */
    private static void castSkill(Hero caster, Item skill) {
        // Only type 1 skills that restore some hp or mp can be cast outside a battle.
        if (skill.type != 1 || (skill.hpRestorePercent <= 0 && skill.hpRestore <= 0 && skill.mpRestorePercent <= 0 && skill.mpRestore <= 0)) {
            showMessage("\u8be5\u6280\u80fd\u53ea\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528");
            return;
        }
        if (!caster.canAfford(skill)) {
            showMessage(caster.failReason);
            return;
        }
        Hero target = selectPartyMember();
        if (target == null) {
            return;
        }
        // The old values are kept for animateStatBars, since applyItem changes the target.
        int[] hp = {target.hp};
        int[] mp = {target.mp};
        if (target.applyItem(skill)) {
            // The cost is a percentage of the caster's current value plus the flat cost, read
            // after applyItem. With 10 %, mp 200 and cost 5, the amount is 25.
            caster.changeMp(skill.mpCostPercent * caster.mp / 100 + skill.mpCost);
            caster.addRage(skill.rageCostPercent * caster.rage / 100 + skill.rageCost, false);
            animateStatBars(new Hero[]{target}, hp, mp);
        } else {
            showMessage(target.failReason);
        }
    }

    /** The silver shop's goods: every item with a price, equipment first. */
    private static Item[][] shopStock() {
        Vector equipment = new Vector();
        Vector goods = new Vector();
        for (int id = 0; id < ItemTable.set0Count; id++) {
            Item item = ItemTable.loadItem(0, id);
            // Only priced items are stocked.
            if (item.price > 0) {
                equipment.addElement(item);
            }
        }
        for (int id = 0; id < ItemTable.set1Count; id++) {
            Item item = ItemTable.loadItem(1, id);
            if (item.price > 0) {
                goods.addElement(item);
            }
        }
        Vector pages = new Vector();
        if (equipment.size() > 0) {
            pages.addElement(GameUtils.vectorToArray(equipment));
        }
        if (goods.size() > 0) {
            pages.addElement(GameUtils.vectorToArray(goods));
        }
        // Empty categories get no page, so page 0 holds goods when no equipment is priced.
        Item[][] stock = new Item[pages.size()][];
        pages.copyInto(stock);
        return stock;
    }

    /** 商店: buy (the stock) or sell (the bag) for silver through Party.tradeItem. */
    private static void runSilverShop() {
        String[] modes = {UiPainter.menuLabels[6] + "\u8d2d\u4e70", UiPainter.menuLabels[6] + "\u51fa\u552e"};
        int choice = 0;
        while (true) {
            // The last choice stays selected, and the back key leaves the shop.
            choice = showChoiceMenu(choice, modes, 88, 110, UiCanvas.anchorCenter, true, false);
            if (choice < 0) {
                return;
            }
            if (choice == 0) {
                runBuyScreen();
            } else {
                runSellScreen();
            }
        }
    }

    private static void runBuyScreen() {
        Item[][] stock = shopStock();
        if (stock.length == 0) {
            return;
        }
        int page = 0;
        int[] cursor = {0, 0};
        int rows = 6;
        int cols = 7;
        UiCanvas.clearKeys();
        while (true) {
            Item[] items = stock[page];
            Graphics g = GameConfig.beginFrame();
            int newPage = pageByEdge(page, stock.length, cursor[1], cols, items.length);
            if (newPage != page) {
                page = newPage;
                cursor[0] = 0;
                cursor[1] = 0;
                items = stock[page];
            } else {
                cursor[1] = moveGrid(cursor[1], items.length, cols);
            }
            cursor[0] = Math.max(Math.min(cursor[0], cursor[1] / cols), cursor[1] / cols - rows + 1);
            // items is never empty here, since shopStock drops empty pages.
            UiPainter.drawShopGrid(g, items, rows, cols, cursor, items[cursor[1]], -1, 0);
            boolean ok = UiCanvas.isMenuPressed();
            boolean back = UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (back) {
                break;
            }
            if (ok) {
                Item item = items[cursor[1]];
                // Up to 99 can be bought at once, at the item's price each.
                int count = askQuantity(item.name, 99, item.price);
                if (count > 0) {
                    GameCanvas.party.tradeItem(item, false, count, item.price, false);
                }
                UiCanvas.clearKeys();
            }
        }
    }

    private static void runSellScreen() {
        String[] tabs = {"\u88c5\u5907", "\u836f\u54c1", "\u5176\u4ed6"};
        int tab = 0;
        int[] cursor = {0, 0};
        int rows = 6;
        int cols = 7;
        Item[] items = bagItems(tab);
        UiCanvas.clearKeys();
        while (true) {
            Graphics g = GameConfig.beginFrame();
            int newTab = pageByEdge(tab, tabs.length, cursor[1], cols, items.length);
            if (newTab != tab) {
                tab = newTab;
                items = bagItems(tab);
                cursor[0] = 0;
                cursor[1] = 0;
            } else {
                cursor[1] = moveGrid(cursor[1], items.length, cols);
            }
            cursor[0] = Math.max(Math.min(cursor[0], cursor[1] / cols), cursor[1] / cols - rows + 1);
            UiPainter.drawOptionList(g, tabs, tab, -1, items, cursor, rows, cols, -1, 0);
            boolean ok = UiCanvas.isMenuPressed();
            boolean back = UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (back) {
                break;
            }
            // Guards an empty tab, where cursor[1] is 0 but no item exists.
            if (ok && cursor[1] < items.length) {
                Item item = items[cursor[1]];
                // At most the count held can be sold, at sellPrice each.
                int count = askQuantity(item.name, item.count, item.sellPrice);
                if (count > 0) {
                    GameCanvas.party.tradeItem(item, true, count, item.sellPrice, false);
                    items = bagItems(tab);
                    // The tab is read again so sold-out items vanish, with the cursor clamped.
                    cursor[1] = Math.max(0, Math.min(cursor[1], items.length - 1));
                }
                UiCanvas.clearKeys();
            }
        }
    }

    /** The count dialog: left/right change it, 5 answers it, right soft answers 0. */
    private static int askQuantity(String title, int max, int price) {
        int count = 1;
        // -1 means undecided; the back key answers 0.
        int result = -1;
        UiCanvas.clearKeys();
        while (result < 0) {
            Graphics g = GameConfig.beginFrame();
            if (UiCanvas.isKeyPressed(KEY_LEFT) || UiCanvas.isKeyPressed(KEY_DOWN)) {
                // Wraps around: down from 1 gives max, and up from max gives 1.
                count = count > 1 ? count - 1 : max;
            } else if (UiCanvas.isKeyPressed(KEY_RIGHT) || UiCanvas.isKeyPressed(KEY_UP)) {
                count = count < max ? count + 1 : 1;
            }
            // The price shown is the total, count * price.
            UiPainter.drawQuantityDialog(g, title, count, max, count * price, -1);
            if (UiCanvas.isMenuPressed()) {
                result = count;
            } else if (UiCanvas.isBackPressed()) {
                result = 0;
            }
            GameConfig.endFrame();
        }
        UiCanvas.clearKeys();
        return result;
    }

    /** 系统: save, load, settings, help, title. Returns true when the menus must close. */
    private static boolean runSystemMenu() {
        int selected = 0;
        UiCanvas.clearKeys();
        while (true) {
            Graphics g = GameConfig.beginFrame();
            selected = moveCursor(selected, systemIds.length, KEY_UP, KEY_DOWN);
            UiPainter.drawSystemMenu(g, systemIds, systemLabels, selected, -1);
            boolean ok = UiCanvas.isMenuPressed();
            boolean back = UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (back) {
                return false;
            }
            if (ok) {
                UiCanvas.clearKeys();
                switch (selected) {
                    case 0:
                        GameCanvas.runSaveMenu(true);
                        break;
                    case 1:
                        GameCanvas.runSaveMenu(false);
                        break;
                    case 2:
                        GameCanvas.runSettings();
                        break;
                    case 3:
                        showScrollableText(g, GameUtils.getInfoText((byte) 0), true);
                        break;
                    default:
                        if (showConfirmDialog(g, systemLabels[4] + "\uff1f", false)) {
                            GameCanvas.returnToTitle();
                        }
                        break;
                }
                UiCanvas.clearKeys();
                // A load or the title stops the running level: the menus close.
                if (GameCanvas.window == null || !GameCanvas.window.running) {
                    return true;
                }
            }
        }
    }

    // ------------------------------------------------------------------ battle screens

    /** The command menu of a hero's turn; returns the action code, -1 when backed out. */
    public static byte selectCommand(Hero hero, byte current) {
        // A current code not in commandIds starts the cursor at the first command.
        int selected = Math.max(0, GameUtils.indexOfByte(current, commandIds));
        // 0 means undecided. It is not in commandIds, so the loop runs until a pick or the back
        // key.
        byte result = 0;
        focusUnit = hero;
        Window w = GameCanvas.window;
        if (w != null) {
            // Marks the command menu as open for the window while it is shown.
            w.menuVisible = true;
        }
        UiCanvas.clearKeys();
        while (result == 0) {
            Graphics g = GameConfig.beginFrame();
            selected = moveCursor(selected, commandIds.length, KEY_UP, KEY_DOWN);
            paintScene(g);
            UiPainter.drawSideMenu(g, commandIds, selected, null, -1);
            if (UiCanvas.isMenuPressed()) {
                result = commandIds[selected];
            } else if (UiCanvas.isBackPressed()) {
                result = -1;
            }
            GameConfig.endFrame();
        }
        if (w != null) {
            w.menuVisible = false;
        }
        focusUnit = null;
        UiCanvas.clearKeys();
        return result;
    }

    /** The skill picker of a hero's turn; null when backed out or when there is none. */
    public static Item selectItemFromList(Item[] skills, Hero hero) {
        if (skills == null || skills.length == 0) {
            // With no skills a 15-frame box explains it, and null is returned.
            drawTextBox(GameCanvas.graphics, "\u6ca1\u6709\u53ef\u7528\u7684\u6280\u80fd", 15, 3);
            return null;
        }
        // At most 3 rows of skills are shown at once.
        int rows = Math.min(3, skills.length);
        int[] cursor = {0, 0};
        Item result = null;
        boolean leave = false;
        focusUnit = hero;
        UiCanvas.clearKeys();
        while (!leave) {
            Graphics g = GameConfig.beginFrame();
            cursor[1] = moveCursor(cursor[1], skills.length, KEY_UP, KEY_DOWN);
            // Keeps cursor[1] within the 3 visible rows by moving cursor[0], the top row.
            cursor[0] = Math.max(Math.min(cursor[0], cursor[1]), cursor[1] - rows + 1);
            paintScene(g);
            UiPainter.drawTeamSummaryPanel(g, hero, skills, cursor, 64, rows, 18, 2, -1, tick);
            boolean ok = UiCanvas.isMenuPressed();
            if (UiCanvas.isBackPressed()) {
                leave = true;
            }
            GameConfig.endFrame();
            if (ok) {
                // The cost is checked here: 生命/精气/怒气不足 keeps the picker open.
                if (hero.canAfford(skills[cursor[1]])) {
                    result = skills[cursor[1]];
                    leave = true;
                } else {
                    drawTextBox(GameCanvas.graphics, hero.failReason, 15, 3);
                }
            }
        }
        focusUnit = null;
        UiCanvas.clearKeys();
        return result;
    }

    /** The item picker of a hero's turn; null when backed out. */
    public static Item selectItem(Item[] items) {
        int rows = 4;
        int cols = 5;
        int top = 0;
        int selected = 0;
        Item result = null;
        boolean leave = false;
        UiCanvas.clearKeys();
        while (!leave) {
            Graphics g = GameConfig.beginFrame();
            selected = moveGrid(selected, items.length, cols);
            top = Math.max(Math.min(top, selected / cols), selected / cols - rows + 1);
            paintScene(g);
            UiPainter.drawItemPickerPopup(g, items, top, selected, rows, cols, true, true, -1, 0);
            // The index test guards an empty list, where 5 does nothing.
            if (UiCanvas.isMenuPressed() && selected < items.length) {
                result = items[selected];
                leave = true;
            } else if (UiCanvas.isBackPressed()) {
                leave = true;
            }
            GameConfig.endFrame();
        }
        UiCanvas.clearKeys();
        return result;
    }

    /**
     * Picks count of the candidates in the battle scene: the cursor unit is highlighted, 5 takes
     * it. Returns null when backed out.
     */
    public static BattleUnit[] selectFromCandidates(BattleUnit[] candidates, int count, boolean reverse) {
        // Count is capped by the candidates. With none, an empty array returns at once.
        count = Math.min(count, candidates.length);
        BattleUnit[] picked = new BattleUnit[count];
        int n = 0;
        int cursor = 0;
        boolean cancelled = false;
        UiCanvas.clearKeys();
        while (n < count && !cancelled) {
            Graphics g = GameConfig.beginFrame();
            int move = 0;
            if (UiCanvas.isKeyPressed(KEY_UP) || UiCanvas.isKeyPressed(KEY_LEFT)) {
                move = -1;
            } else if (UiCanvas.isKeyPressed(KEY_DOWN) || UiCanvas.isKeyPressed(KEY_RIGHT)) {
                move = 1;
            }
            // Skips units already picked, for at most one lap. If every other unit is picked, the
            // cursor stays where it is.
            for (int step = 0; step < candidates.length && move != 0; step++) {
                cursor = (cursor + move + candidates.length) % candidates.length;
                if (!contains(picked, n, candidates[cursor])) {
                    break;
                }
            }
            for (int i = 0; i < candidates.length; i++) {
                // Marks the cursor unit and all picked units for the scene.
                candidates[i].hasTarget = i == cursor || contains(picked, n, candidates[i]);
            }
            if (candidates[cursor] instanceof Hero) {
                focusUnit = candidates[cursor];
            }
            paintScene(g);
            // A unit already picked cannot be taken twice.
            if (UiCanvas.isMenuPressed() && !contains(picked, n, candidates[cursor])) {
                picked[n++] = candidates[cursor];
            } else if (UiCanvas.isBackPressed()) {
                cancelled = true;
            }
            GameConfig.endFrame();
        }
        // The marks are cleared on every exit, including a cancel.
        for (int i = 0; i < candidates.length; i++) {
            candidates[i].hasTarget = false;
        }
        focusUnit = null;
        UiCanvas.clearKeys();
        return cancelled ? null : picked;
    }

    /**
     * Looks only at the first n entries, the ones picked so far.
     */
    private static boolean contains(BattleUnit[] units, int n, BattleUnit unit) {
        for (int i = 0; i < n; i++) {
            if (units[i] == unit) {
                return true;
            }
        }
        return false;
    }

    /** The member cards with 确定/取消: use the item on the whole party? */
    public static boolean confirm(Graphics g, Hero[] members) {
        return ask(2, null, null, members);
    }

    /** Chooses one member from the cards (up/down); null when backed out. */
    public static Hero pickPartyMember(boolean showBars) {
        Hero[] members = GameCanvas.party.getMemberArray();
        if (members.length == 0) {
            return null;
        }
        int selected = 0;
        Hero result = null;
        boolean leave = false;
        // Cards are 39 px apart, and the selection frame is 120 by 37 px around the chosen card.
        int x = UiPainter.centerX - 74 + 16;
        int y = UiPainter.centerY - ((members.length * 39 + 39) >> 1) + 14;
        UiCanvas.clearKeys();
        while (!leave) {
            Graphics g = GameConfig.beginFrame();
            selected = moveCursor(selected, members.length, KEY_UP, KEY_DOWN);
            UiPainter.drawCharacterCards(g, members);
            UiPainter.painter.drawRectFrame(g, x - 2, y + selected * 39 - 2, 120, 37, 16773662, false);
            UiPainter.drawCursor(g, x + 4, y + selected * 39 + 22, UiCanvas.anchorTopRight);
            if (UiCanvas.isMenuPressed()) {
                result = members[selected];
                leave = true;
            } else if (UiCanvas.isBackPressed()) {
                leave = true;
            }
            GameConfig.endFrame();
        }
        UiCanvas.clearKeys();
        return result;
    }

    public static Hero selectPartyMember() {
        return pickPartyMember(true);
    }

    /** The member cards with hp and mp bars running from the old values to the new ones. */
    public static void animateStatBars(Hero[] targets, int[] oldHp, int[] oldMp) {
        int steps = 8;
        int hold = 8;
        int[] hp = new int[targets.length];
        int[] mp = new int[targets.length];
        for (int i = 0; i < targets.length; i++) {
            hp[i] = targets[i].hp;
            mp[i] = targets[i].mp;
        }
        // 8 frames of motion, then 8 frames holding the new values: 16 frames in all.
        for (int s = 1; s <= steps + hold; s++) {
            Graphics g = GameConfig.beginFrame();
            for (int i = 0; i < targets.length; i++) {
                // Linear steps from old to new. Old 100, new 180 at step 3 gives 100 + 80 * 3 / 8
                // = 130.
                targets[i].hp = oldHp[i] + (hp[i] - oldHp[i]) * Math.min(s, steps) / steps;
                targets[i].mp = oldMp[i] + (mp[i] - oldMp[i]) * Math.min(s, steps) / steps;
            }
            UiPainter.drawCharacterCards(g, targets);
            GameConfig.endFrame();
        }
        // The true values are put back after the animation.
        for (int i = 0; i < targets.length; i++) {
            targets[i].hp = hp[i];
            targets[i].mp = mp[i];
        }
    }

    /** The stat panel (level-up differences, a hero's stats) until 5 or a soft key. */
    public static void showStatsPanel(Graphics g, Hero hero, String[] diff, boolean withButtons) {
        UiCanvas.clearKeys();
        while (true) {
            g = GameConfig.beginFrame();
            UiPainter.drawStatsPanel(g, hero, diff, withButtons);
            boolean close = UiCanvas.isMenuPressed() || UiCanvas.isBackPressed();
            GameConfig.endFrame();
            if (close) {
                break;
            }
        }
        UiCanvas.clearKeys();
    }

    /** The battle results: the exp each member gained, then the equipment and items won. */
    public static void showRewardScreen(Graphics g, short[] materialIds, short[] materialQty, short[] itemIds, short[] itemQty, Hero[] members, int[] expGains) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < members.length && i < expGains.length; i++) {
            // #1 highlights the exp number, and #0 returns to the box ink.
            text.append(members[i].name).append("\u83b7\u5f97\u7ecf\u9a8c#1").append(expGains[i]).append("#0|");
        }
        Vector won = new Vector();
        for (int i = 0; materialIds != null && i < materialIds.length; i++) {
            Item item = ItemTable.loadItem(0, materialIds[i]);
            // The quantity arrays must be at least as long as their id arrays.
            item.count = materialQty[i];
            won.addElement(item);
        }
        for (int i = 0; itemIds != null && i < itemIds.length; i++) {
            Item item = ItemTable.loadItem(1, itemIds[i]);
            item.count = itemQty[i];
            won.addElement(item);
        }
        for (int i = 0; i < won.size(); i++) {
            Item item = (Item) won.elementAt(i);
            // Set 0 items take their quality colour, and the others the highlight tag 1.
            text.append("\u83b7\u5f97#").append(item.category == 0 ? qualityTag(item.frameIndex) : 1).append(item.name).append("#0X").append(item.count).append('|');
        }
        showMessageBox(g, "\u6218\u6597\u80dc\u5229", text.toString());
    }

    // ------------------------------------------------------------------ helpers

    public static boolean isAlphaSupported() {
        return UiCanvas.alphaSupported;
    }

    /**
     * Cells of the digit strips (/u_5.png, /u_6.png, /u_44.png): 0-9 the digits, then / + - : .
     * % and a blank; any other character maps past the strip and is skipped.
     */
    public static byte[] toGlyphIndices(String text) {
        byte[] cells = new byte[text.length()];
        for (int i = 0; i < cells.length; i++) {
            char c = text.charAt(i);
            int k = "0123456789/+-:.% ".indexOf(c);
            // 127 marks a character with no cell in the strip.
            cells[i] = (byte) (k < 0 ? 127 : k);
        }
        return cells;
    }

    /** The #d colour tag of an item quality 0..4 (the quality colours start at tag 2). */
    public static int qualityTag(int frameIndex) {
        // Quality 0 gives tag 2, which is tagColors[2].
        return frameIndex + 2;
    }

    public static int getIndexOffset(int[] list, int pos) {
        // Needs pos + 1 within list. For an offset table, this is the length of entry pos.
        return list[pos + 1] - list[pos];
    }

    private static String[] lines(String text, int width) {
        String[] ls = GameUtils.wrapText(text, '|', width, true);
        // A null wrap result becomes no lines, so callers can size boxes from it.
        return ls == null ? new String[0] : ls;
    }

    /** Up/down (or left/right) move a list cursor, wrapping around. */
    private static int moveCursor(int selected, int count, int prevKey, int nextKey) {
        if (count <= 0) {
            return 0;
        }
        if (UiCanvas.isKeyPressed(prevKey)) {
            // Adding count - 1 avoids a negative modulo. Up from 0 in 5 entries gives 4.
            selected = (selected + count - 1) % count;
        } else if (UiCanvas.isKeyPressed(nextKey)) {
            selected = (selected + 1) % count;
        }
        // Clamps a cursor left past the end after the list shrank.
        return Math.min(selected, count - 1);
    }

    /** Arrow keys move a grid cursor of count cells, cols per row. */
    private static int moveGrid(int selected, int count, int cols) {
        if (count <= 0) {
            return 0;
        }
        // The grid does not wrap: moves stop at the first and last cell and at the top and bottom
        // rows.
        if (UiCanvas.isKeyPressed(KEY_LEFT) && selected > 0) {
            selected--;
        } else if (UiCanvas.isKeyPressed(KEY_RIGHT) && selected < count - 1) {
            selected++;
        } else if (UiCanvas.isKeyPressed(KEY_UP) && selected >= cols) {
            selected -= cols;
        } else if (UiCanvas.isKeyPressed(KEY_DOWN) && selected + cols < count) {
            selected += cols;
        }
        // Clamps a cursor left past the end after the grid shrank.
        return Math.min(selected, count - 1);
    }

    /** Left on the first cell (or an empty page) and right on the last cell turn the page. */
    private static int pageByEdge(int page, int pages, int selected, int cols, int count) {
        // Called before moveGrid, so left on cell 0 turns the page instead of doing nothing. pages
        // must be above 0.
        if (UiCanvas.isKeyPressed(KEY_LEFT) && (count == 0 || selected == 0)) {
            return (page + pages - 1) % pages;
        }
        if (UiCanvas.isKeyPressed(KEY_RIGHT) && (count == 0 || selected >= count - 1)) {
            return (page + 1) % pages;
        }
        return page;
    }

    /** A framed box of lines across the screen at y, with an optional title and 确定/取消. */
    private static void drawLinesBox(Graphics g, String title, String[] ls, int y, boolean buttons) {
        int rows = ls.length + (title != null ? 1 : 0);
        // The buttons sit inside the bottom 17 px of the panel.
        int h = rows * UiCanvas.fontHeight + 20 + (buttons ? 17 : 0);
        UiPainter.drawWindowFramedPanel(g, 8, y, 160, h, UiCanvas.anchorTopLeft, buttons);
        int ty = y + 10;
        if (title != null) {
            UiPainter.painter.drawStyledText(g, title, 88, ty, UiCanvas.anchorTopCenter, UiPainter.inkLight);
            ty += UiCanvas.fontHeight;
        }
        for (int i = 0; i < ls.length; i++) {
            // Centred on x 88 with the tag pairs left out of the width.
            drawTaggedLine(g, ls[i], 88 - textWidth(ls[i]) / 2, ty + i * UiCanvas.fontHeight, INK);
        }
    }

    private static int textWidth(String line) {
        int w = 0;
        for (int i = 0; i < line.length(); i++) {
            // Skips the '#' and the digit after it, which take no room.
            if (line.charAt(i) == '#') {
                i++;
            } else {
                w += UiCanvas.font.charWidth(line.charAt(i));
            }
        }
        return w;
    }

    /** A line in the system font; #d switches to colour d (#0 back to color). */
    private static void drawTaggedLine(Graphics g, String line, int x, int y, int color) {
        g.setFont(UiCanvas.font);
        g.setColor(color);
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '#') {
                if (i + 1 < line.length()) {
                    // A trailing '#' with no digit is dropped.
                    int d = line.charAt(++i) - '0';
                    // #0 and any digit outside tagColors return to color.
                    g.setColor(d > 0 && d < tagColors.length ? tagColors[d] : color);
                }
                continue;
            }
            // Moved up by glyphTop so the glyphs line up with the other text routines.
            g.drawChar(c, x, y - UiCanvas.glyphTop, Graphics.TOP | Graphics.LEFT);
            x += UiCanvas.font.charWidth(c);
        }
    }
}
