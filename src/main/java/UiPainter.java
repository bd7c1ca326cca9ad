/*
 * Static drawing routines that lay out the game's dialogs, item grids, stat panels, tab strips,
 * bars, bitmap digits and scrolling text on a 176 by 220 screen. Every primitive goes through the
 * shared UiCanvas held in painter. A full screen is built from smaller helpers: drawDialogFrame
 * first, then a tab strip, a framed block and an item grid, each registering its touch areas on
 * UiCanvas as it draws. resolveAnchor returns its result in the shared drawX and drawY fields, so
 * callers read them at once, before the next anchored call overwrites them. Scrolling text keeps
 * its cache and position in static fields across frames, and drawMenuRow leaves the selected row's
 * cursor position in fields that the menu screens read after their row loops.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiPainter {

    /**
     * Every helper draws through this UiCanvas, set from GameCanvas.canvas when the class
     * initializes; drawTitleBar assigns it again from the same source before drawing its band.
     */
    public static UiCanvas painter = GameCanvas.canvas;
    /**
     * Both Math.min calls compare equal constants, so the screen is 176 by 220. The derived values
     * below come out as originX 0, originY 0, rightEdge 176, bottomEdge 220, centerX 88 and
     * centerY 110; layouts that add originX or originY therefore land on absolute screen
     * coordinates.
     */
    public static final int screenWidth = Math.min(176, 176);
    public static final int screenHeight = Math.min(220, 220);
    public static final int originX = (176 - screenWidth) >> 1;
    public static final int originY = (220 - screenHeight) >> 1;
    public static final int rightEdge = originX + screenWidth;
    public static final int bottomEdge = originY + screenHeight;
    public static final int centerX = originX + (screenWidth >> 1);
    public static final int centerY = originY + (screenHeight >> 1);
    private static AnimFrames[] panels = new AnimFrames[GameCanvas.panelSizes.length];
    public static int rowSpacing = 12;
    /**
     * lastText and lines are the split-text cache shared by drawScrollingText and drawTextBlock.
     * Either method re-splits on '|' when the incoming string differs from lastText, so drawing
     * two different strings in one frame re-splits and resets the scroll on every call.
     */
    public static String lastText;
    /**
     * Lines produced by GameUtils.splitChar for lastText at the last width used; index 0 is the
     * first visible line when scrolling starts.
     */
    public static String[] lines;
    /**
     * scrollPos is the pixel offset that drawScrollingText advances through a virtual column of
     * lines, each h pixels tall, and wraps modulo scrollRange.
     */
    public static int textPage = 0;
    public static int tickCounter = 0;
    public static int scrollRange = 0;
    public static int scrollPos = 0;
    /**
     * The fields from here to scrollOffset are used only by drawTextBlock: firstLine is the first
     * line of the current page, pauseTicks counts down the hold before a page scrolls, lastRows
     * and lastWidth detect a box size change, and scrollOffset is the upward pixel shift during a
     * page change.
     */
    private static int firstLine = 0;
    private static int pauseTicks = 0;
    private static int lastRows = 0;
    private static int lastWidth = 0;
    private static int scrollOffset = 0;
    public static String statusText = "";
    public static int pressedX = 0;
    public static int pressedY = 0;
    public static final String[] menuLabels = {"\u4eba\u7269", "\u884c\u56ca", "\u4fee\u70bc", "\u6280\u80fd", "\u4efb\u52a1", "\u6c5f\u6e56\u5fd7", "\u5546\u5e97", "\u5929\u5de5\u574a", "\u7cfb\u7edf", "\u9576\u5d4c", "\u5546\u5e97", "\u5929\u5de5\u574a", "\u63d0\u793a", "\u4e03\u5de7\u82b1", "\u4e5d\u547d\u76d8"};
    private static final String[] buttonLabels = {"\u786e\u5b9a", "\u53d6\u6d88", "\u8fd4\u56de", "\u67e5\u770b", "\u6280\u80fd", "\u88c5\u5907", "\u8d2d\u4e70", "\u5f00\u59cb", "\u9000\u51fa", "\u6311\u6218", "\u9009\u62e9", "\u57f9\u80b2", "\u6536\u83b7"};
    public static Item selectedItem = null;
    public static int listIndex = 0;
    public static int listTop = 0;
    public static int listSize = 0;
    /**
     * drawCornerIcons compares its index against KIND_ONE to choose the cursor image; these are
     * plain mutable bytes, so the comparison uses whatever value they hold at call time.
     */
    public static byte KIND_NONE = 0;
    public static byte KIND_ONE = 1;
    public static byte KIND_TWO = 2;
    public static byte KIND_THREE = 3;
    public static byte DEFAULT_ALIGN = 12;
    /**
     * digitImagePaths and digitSizes are indexed by the same font byte in drawSmallDigits: font 0
     * uses 5 by 7 cells, font 1 uses 6 by 7, and font 2 uses 6 by 8. A font value outside 0..2
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] digitImagePaths = {"/u_5.png", "/u_6.png", "/u_44.png"};
    public static final byte[][] digitSizes = {{5, 7}, {6, 7}, {6, 8}};
    /**
     * Output of resolveAnchor: the top-left corner of the box last resolved. Icon helpers such as
     * drawItemIconSmall also call resolveAnchor, so a caller has to copy these values into locals
     * before making any further drawing call.
     */
    public static int drawX = 0;
    public static int drawY = 0;
    public static final int[] whiteGradient = {16777215, 0};
    public static final int[] highlightColors = {16777215, 12274176};
    private static final int[] blueGradient = {1246977, 10577469};
    public static final int[] borderColors = {6635273, 13413416};
    public static final int[] inkLight = {0, 16777215};
    public static final int[] panelInk = {3940623, 12299405};
    /**
     * Static fields are initialized in textual order, so panelInk, frameColors and tripleColors
     * must stay declared above the arrays that read from them here and below; moved lower, they
     * would still be null at that point and class initialization would fail.
     */
    public static final int[] panelInkAlt = {0, panelInk[1]};
    public static final int[] frameColors = {9667177, 3940623};
    public static final int[] selectedColors = {16773662, 3940623};
    public static final int[] boxColors = {9535334, 11379076};
    private static final int[] warmColors = {16767317, 8263170};
    public static final int[] tripleColors = {4664860, 13413416, 4664860};
    private static final int[] coolColors = {0, 11379076};
    private static final int[] slotColors = {6635273, 13413416, 14472900};
    public static final int[] combinedColors = {frameColors[1], tripleColors[1]};
    /**
     * Indexed by Item.frameIndex in drawItemSlot and drawSkillPickerBox; with five entries,
     * frameIndex must lie in 0..4.
     */
    public static final int[] qualityColors = {9600381, 1535497, 2188769, 12263905, 12934924};
    public static final int[] headerColors = {8931074, 9990998};
    private static final int[] panelColors = {8931074, 6762516};
    public static final int[] statusColors = {1968897, 8931074};
    public static final int[] sceneColorsA = {2626562, 12886921, 8930594};
    public static final int[] sceneColorsB = {2626306, 16045244, 14139027};
    /**
     * Set by drawMenuRow for the selected row and read afterwards by drawSystemMenu and
     * drawWorkshopMenu to place the cursor. If no row is selected in a frame, the previous values
     * remain and the cursor is drawn where it last was.
     */
    private static int cursorIconX = 0;
    private static int cursorIconY = 0;
    public static final String[] bagTabs = {"\u88c5\u5907", "\u836f\u54c1", "\u6b66\u9b44", "\u5176\u4ed6"};
    /**
     * Indexed through each hero's side value when drawTitleBarAt builds the order for
     * drawItemStrip, so every side must be 0..2.
     */
    public static final String[] heroNames = {"\u4efb\u98de\u626c", "\u83ab\u95ee", "\u604b\u4e91\u88f3"};
    public static boolean popupVisible = false;
    public static boolean popupClosing = false;
    public static String popupTitle = "";
    public static int popupTimer = 0;
    public static String popupMessage = "";
    public static int popupState = 0;
    public static boolean redrawAll = false;
    public static boolean redrawMenu = false;
    public static boolean redrawHud = false;

    /**
     * Draws the current GameCanvas window with the camera update enabled.
     */
    public static void drawScreen(Graphics g) {
        drawWindow(g, GameCanvas.window);
    }

    public static void drawWindow(Graphics g, Window window) {
        drawWindowFramed(g, window, true);
    }

    /**
     * Draws nothing when the window or its resources or map is null. The boolean argument only
     * decides whether updateCamera runs before drawFrame; the frame itself is drawn either way.
     */
    public static void drawWindowFramed(Graphics g, Window window, boolean drawBorder) {
        if (window != null && window.resources != null && window.map != null) {
            if (drawBorder) {
                window.updateCamera();
            }
            window.drawFrame(g);
        }
    }

    /**
     * The band's position and height come from GameUi.bodyHeight, not from the y and h arguments.
     * It sits against the bottom of the screen and has a banner box above its left end that holds
     * the text.
     */
    public static void drawTitleBar(Graphics g, String text, int y, int h) {
        // The outer bar is the body height plus 6 pixels above and below. For bodyHeight 20: bar
        // is 32, top is 188, textY is 188 + (32 - 20) / 2 = 194 and bandBottom is 213.
        int bar = GameUi.bodyHeight + (6 << 1);
        int top = 220 - bar;
        painter.drawRectFrame(g, 0, top, 176, bar, 7311022, true);
        painter.drawColoredLine(g, 0, top, 0 + 176, top, 5595538);
        painter.drawColoredLine(g, 0, 219, 0 + 176, 219, 5595538);
        int bandH = GameUi.bodyHeight;
        int textY = top + ((bar - bandH) >> 1);
        int bandBottom = (textY + bandH) - 1;
        // The inner band and its double lines go to the canvas buffer graphics rather than to g,
        // while the outer bar above was drawn on g.
        Graphics g2 = GameCanvas.canvas.getBufferGraphics();
        painter = GameCanvas.canvas;
        painter.drawRectFrame(g2, 0, textY, 176, bandH, 14077884, true);
        painter.drawColoredLine(g2, 0, textY, 0 + 176, textY, 6634504);
        painter.drawColoredLine(g2, 0, textY + 1, 0 + 176, textY + 1, 13610536);
        painter.drawColoredLine(g2, 0, bandBottom, 0 + 176, bandBottom, 6634504);
        painter.drawColoredLine(g2, 0, bandBottom - 1, 0 + 176, bandBottom - 1, 13610536);
        // The banner is 30 pixels wider than the text and fontHeight + 10 tall. Its bottom edge
        // meets the top of the inner band because bannerY is textY - bannerH.
        int bannerW = UiCanvas.font.stringWidth(text) + 30;
        int bannerH = UiCanvas.fontHeight + 10;
        int bannerY = textY - bannerH;
        drawFrameColored(GameCanvas.gameGraphics, 0, bannerY, bannerW, bannerH, new int[]{5850624, 12561755, 14077884}, (byte) 1);
        // The label is centered in the banner using the first entry of GameCanvas.textColors.
        painter.drawStringColor(g2, text, bannerW / 2, bannerY + (bannerH / 2), UiCanvas.anchorCenter, GameCanvas.textColors[0]);
    }

    /**
     * On high-resolution screens with alpha support, a 32 by 32 solid image made from rgb is tiled
     * over the area. Otherwise the rectangle is filled directly, with rgb masked to its low 24
     * bits so that the top byte is dropped.
     */
    public static void drawPanel(Graphics g, int rgb, int x, int y, int w, int h) {
        if (UiCanvas.isHighRes && GameUi.isAlphaSupported()) {
            tileImage(g, GameUtils.createSolidImageSafe(rgb, 32, 32), x, y, w, h);
        } else {
            painter.drawRectFrame(g, x, y, w, h, rgb & 16777215, true);
        }
    }

    /**
     * Tiles img across the rectangle under a clip. The extra column and row from the +1 cover the
     * partial tile at the edges; for example w = 100 with 32-pixel tiles draws 4 columns covering
     * 128 pixels, and the clip trims them back to 100.
     */
    private static void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
        int tw = img.getWidth();
        int th = img.getHeight();
        int cols = (w / tw) + 1;
        int rows = (h / th) + 1;
        UiCanvas.setClipRect(g, x, y, w, h);
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                g.drawImage(img, x + (col * tw), y + (row * th), 0);
            }
        }
        // Restores the clip that setClipRect replaced, so that later drawing is not confined to
        // this rectangle.
        UiCanvas.restoreClip(g);
    }

    /**
     * Each entry of party is cast to BattleUnit, so every member must be one or the cast throws
     * ClassCastException.
     */
    public static void drawCharacterCards(Graphics g, Hero[] party) {
        int padTop = 8;
        int cardH = 33;
        int padBottom = 6;
        int w = 148;
        // Each card takes 39 pixels (a 33-pixel card plus a 6-pixel gap), and 39 more pixels go to
        // padding and the button row. With three heroes panelH is 156, which centers the panel at
        // startY 110 - 78 = 32, and startX is 88 - 74 = 14.
        int panelH = party.length * 39 + 6 + 17 + 16;
        int startX = centerX - 74;
        int startY = centerY - (panelH >> 1);
        drawWindowFramedPanel(g, startX, startY, 148, panelH, UiCanvas.anchorTopLeft, true);
        int margin = 16;
        int x = startX + 16;
        int y = startY + 8 + 6;
        int cardW = 116;
        int nameX = x + 7;
        int rowY = y;
        int unused = 0;
        int barW = 56;
        // The bars are right-aligned inside the 116-pixel card with a 4-pixel margin: with x = 30,
        // barX is 30 + 116 - 56 - 4 = 86. The hp bar sits near the card top and the mp bar just
        // below mid-card.
        int barX = x + 116 - barW - 4;
        for (int i = 0; i < party.length; i++) {
            painter.drawBox(g, x, rowY, 116, 33, boxColors, true);
            BattleUnit unit = (BattleUnit) party[i];
            painter.drawOutlinedText(g, unit.name, nameX, rowY + 16, UiCanvas.anchorLeftMiddle, inkLight, false);
            drawRatioBar(g, (byte) 0, unit.hp, unit.maxHp, barX, rowY + 3, barW);
            drawRatioBar(g, (byte) 1, unit.mp, unit.maxMp, barX, rowY + 16 + 2, barW);
            rowY += 39;
        }
    }

    /**
     * Shows one line at a time, centered in the box. After a hold it rolls each line upward into
     * the next and wraps after the last. A null message draws nothing.
     */
    public static void drawScrollingText(Graphics g, String message, int x, int y, int w, int h, int color) {
        if (message == null) {
            return;
        }
        // scrollPos moves in steps of 2, so h is made even; only then does scrollPos land exactly
        // on multiples of h, which is where a line is held. For example, h = 15 becomes 14, so the
        // line boundaries fall at 0, 14, 28 and so on.
        if (h % 2 == 1) {
            h--;
        }
        int pageTicks = 15;
        int scrollSpeed = 2;
        UiCanvas.setClipRect(g, x, y, w, h);
        // The text is re-split only when the message changes. scrollRange is h times the line
        // count, so the modulo below wraps from the last line back to the first.
        if (!message.equals(lastText)) {
            lastText = new String(message);
            lines = GameUtils.splitChar(lastText, '|', w);
            scrollPos = 0;
            tickCounter = 0;
            scrollRange = h * lines.length;
        }
        // At an exact multiple of h, a single line is drawn still. tickCounter counts frames, and
        // after 15 of them the roll starts with a 2-pixel step; a text with only one line never
        // moves.
        if (scrollPos % h == 0) {
            g.setColor(color);
            int line = scrollPos / h;
            painter.drawStringAligned(g, lines[line], x + (w / 2), y + (h / 2), 3);
            tickCounter++;
            if (tickCounter >= pageTicks && lines.length > 1) {
                scrollPos += scrollSpeed;
                scrollPos %= scrollRange;
                tickCounter = 0;
            }
        } else {
            int offset = scrollPos % h;
            int line = scrollPos / h;
            int nextLine = line >= lines.length - 1 ? 0 : line + 1;
            g.setColor(color);
            painter.drawStringAligned(g, lines[line], x + (w / 2), (y + (h / 2)) - offset, 3);
            painter.drawStringAligned(g, lines[nextLine], x + (w / 2), ((y + (h / 2)) - offset) + h, 3);
            scrollPos += scrollSpeed;
            scrollPos %= scrollRange;
        }
        UiCanvas.resetClip(g);
    }

    /**
     * Shows '|'-separated text a page at a time in a clipped box. A page holds for 15 calls and
     * then scrolls up 2 pixels per call to the next page. A null or empty text draws nothing and
     * leaves the scroll state alone.
     */
    public static void drawTextBlock(Graphics g, String text, int x, int y, int w, int h, int anchor, int color) {
        if (text != null && text.length() != 0) {
            int pageTicks = 15;
            int scrollSpeed = 2;
            // rows counts only the whole lines that fit in h, while visibleRows also counts a
            // partial line; with h = 40 and fontHeight 12, rows is 3 and visibleRows is 4. Paging
            // jumps by rows, so the partial line is shown again at the top of the next page.
            int rows = h / UiCanvas.fontHeight;
            int visibleRows = GameUtils.ceilDiv(h, UiCanvas.fontHeight);
            // A change of text, of box width or of whole-row count re-splits the text and restarts
            // at its first line with a full pause.
            if (lastRows != rows || lastWidth != w || !text.equals(lastText)) {
                lastText = text;
                lines = GameUtils.splitChar(lastText, '|', w);
                lastRows = rows;
                lastWidth = w;
                firstLine = 0;
                scrollOffset = 0;
                pauseTicks = pageTicks;
            }
            resolveAnchor(x, y, w, h, anchor);
            int left = drawX;
            int top = drawY;
            UiCanvas.setClipRect(g, left, top, w, h);
            int textH = lines.length * UiCanvas.fontHeight;
            // Text shorter than the box is centered vertically; two 12-pixel lines in a 40-pixel
            // box move down 20 - 12 = 8 pixels.
            if (textH < h) {
                top = top + h / 2 - textH / 2;
            }
            // When every line fits in the box, the text never scrolls. Each line is nudged down by
            // half the gap between fontHeight and glyphHeight.
            if (rows >= lines.length) {
                for (int i = 0; i < visibleRows && i + firstLine < lines.length; i++) {
                    painter.drawStringColor(g, lines[i + firstLine], left, top + (UiCanvas.fontHeight - UiCanvas.glyphHeight) / 2 + i * UiCanvas.fontHeight, 0, color);
                }
            } else if (pauseTicks > 0) {
                for (int i = 0; i < visibleRows && i + firstLine < lines.length; i++) {
                    painter.drawStringColor(g, lines[i + firstLine], left, top + i * UiCanvas.fontHeight, 0, color);
                }
                pauseTicks--;
            } else {
                // While scrolling, up to two screenfuls are drawn so that the next page rises into
                // view from below. Once the offset reaches a full page (fontHeight 12 and 3 rows
                // give 36, after 18 calls), firstLine jumps by rows, wraps to 0 past the end, and
                // the pause restarts.
                for (int i = 0; i < visibleRows * 2 && i + firstLine < lines.length; i++) {
                    painter.drawStringColor(g, lines[i + firstLine], left, top - scrollOffset + i * UiCanvas.fontHeight, 0, color);
                }
                scrollOffset += scrollSpeed;
                if (scrollOffset >= UiCanvas.fontHeight * rows) {
                    firstLine += rows;
                    if (firstLine >= lines.length) {
                        firstLine = 0;
                    }
                    pauseTicks = pageTicks;
                    scrollOffset = 0;
                }
            }
            UiCanvas.resetClip(g);
        }
    }

    /**
     * Fills the whole screen, then a body band between a 20-pixel header and a 17-pixel footer.
     * The body is 183 pixels tall, from y 20 to 203, and double rules are drawn at its top and
     * bottom edges. The outline is drawn last so that it lies over the title and the buttons.
     */
    public static void drawDialogFrame(Graphics g, byte titleId, byte leftButton, byte rightButton) {
        painter.drawRectFrame(g, originX, originY, screenWidth, screenHeight, 7311022, true);
        painter.drawRectFrame(g, originX, originY + 20, screenWidth, screenHeight - 20 - 17, 14012604, true);
        int right = rightEdge - 1;
        painter.drawColoredLine(g, originX, originY + 20, right, originY + 20, borderColors[0]);
        painter.drawColoredLine(g, originX, originY + 20 + 1, right, originY + 20 + 1, borderColors[1]);
        painter.drawColoredLine(g, originX, (bottomEdge - 17) - 1, right, (bottomEdge - 17) - 1, borderColors[0]);
        painter.drawColoredLine(g, originX, (bottomEdge - 17) - 2, right, (bottomEdge - 17) - 2, borderColors[1]);
        drawTitleLabel(g, titleId);
        drawTabRow(g, leftButton, rightButton);
        painter.drawFrame(g, originX, originY, screenWidth, screenHeight, 5530256);
    }

    /**
     * An id outside menuLabels, negative ones included, leaves the header without a title.
     */
    public static void drawTitleLabel(Graphics g, byte tabId) {
        if (tabId >= 0 && tabId < menuLabels.length) {
            painter.drawOutlinedText(g, menuLabels[tabId], originX + (screenWidth >> 1), originY + 10, UiCanvas.anchorCenter, whiteGradient, true);
        }
    }

    /**
     * Before drawing, stores x, x + width - 50 and y - 30 into UiCanvas.touchX, touchY and
     * touchState. The left button is anchored at its bottom-left to (x, y) and the right button at
     * its bottom-right to (x + width, y), so both sit just above y.
     */
    public static void drawTabButtons(Graphics g, byte leftId, byte rightId, int x, int y, int width) {
        UiCanvas.touchX = x;
        UiCanvas.touchY = x + width - 50;
        UiCanvas.touchState = y - 30;
        drawTabButton(g, leftId, x, y, UiCanvas.anchorBottomLeft);
        drawTabButton(g, rightId, x + width, y, UiCanvas.anchorBottomRight);
    }

    /**
     * A negative id draws no button; any other id must index buttonLabels (0..12). The button is a
     * 44 by 17 beveled box with its label centered at 22, 9 from its top-left.
     */
    public static void drawTabButton(Graphics g, byte buttonId, int x, int y, int anchor) {
        if (buttonId < 0) {
            return;
        }
        String label = buttonLabels[buttonId];
        resolveAnchor(x, y, 44, 17, anchor);
        int left = drawX;
        int top = drawY;
        int[] colors = {4929034, 13479317, 9985331};
        painter.drawBeveledBox(g, left, top, 44, 17, true, colors);
        painter.drawStringImage(g, 1, label, left + 22, top + 8 + 1, UiCanvas.anchorCenter, inkLight);
    }

    public static void drawTabRow(Graphics g, byte left, byte right) {
        // The buttons are anchored to y = 220, the bottom edge of the screen, so they fill the
        // 17-pixel footer band that drawDialogFrame leaves.
        drawTabButtons(g, left, right, originX, originY + screenHeight, screenWidth);
    }

    /**
     * With alpha support, a 16 by 16 translucent image is tiled over the whole screen and x, y, w
     * and h are ignored. Without it, the given rectangle is filled with 0. The color argument is
     * read in neither branch.
     */
    public static void drawDimBackdrop(Graphics g, int x, int y, int w, int h, int color) {
        if (GameUi.isAlphaSupported()) {
            Image img = GameUtils.createSolidImage(1711276032, 16, 16);
            painter.tileImage(g, img, 0, 0, 176, 220);
        } else {
            painter.drawRectFrame(g, x, y, w, h, 0, true);
        }
    }

    /**
     * steps is the number of values the top index can take; 10 items with 4 visible give 7. When
     * everything fits (steps at most 1), nothing is drawn and no touch event is recorded.
     */
    public static void drawScrollbar(Graphics g, int index, int total, int visible, int x, int y, int h, int touchId) {
        Graphics g2 = GameCanvas.canvas.getBufferGraphics();
        int steps = Math.max(1, total - visible + 1);
        if (steps <= 1) {
            return;
        }
        int position = GameUtils.clampValue(index, 0, steps - 1);
        Image img = GameUtils.loadImageAlt("/u_15.png");
        // The image holds three equal columns: column 1 is tiled down the track, column 0 is the
        // end cap drawn at the top and flipped at the bottom, and column 2 is the thumb. The clip
        // for the track is set on the canvas buffer graphics, not on g.
        int iconWidth = img.getWidth() / 3;
        int iconHeight = img.getHeight();
        UiCanvas.setClipRect(g2, x - iconWidth / 2, y, iconWidth, h);
        for (int tileY = y; tileY < y + h; tileY += iconHeight) {
            painter.drawImageRegion(img, iconWidth, 0, iconWidth, iconHeight, UiCanvas.boolsToBits(false, false), x, tileY, UiCanvas.anchorTopCenter);
        }
        painter.drawImageRegion(img, 0, 0, iconWidth, iconHeight, UiCanvas.boolsToBits(false, false), x, y, UiCanvas.anchorTopCenter);
        painter.drawImageRegion(img, 0, 0, iconWidth, iconHeight, UiCanvas.boolsToBits(false, true), x, y + h, UiCanvas.anchorBottomCenter);
        UiCanvas.resetClip(g2);
        int margin = 5;
        int trackTop = y + 5;
        // The thumb moves linearly between trackTop and the last position where it still fits
        // above the bottom margin. For y 50, h 100, iconHeight 10, 7 steps and position 3:
        // trackTop is 55, the span is 150 - 5 - 10 - 55 = 80, and thumbY is 55 + 80 * 3 / 6 = 95.
        int thumbY = trackTop + (y + h - 5 - iconHeight - trackTop) * position / (steps - 1);
        painter.drawImageRegion(img, iconWidth << 1, 0, iconWidth, iconHeight, UiCanvas.boolsToBits(false, false), x, thumbY, UiCanvas.anchorTopCenter);
        // Records the track rectangle, thumb y, thumb height and step count under touchId.
        UiCanvas.recordEvent(touchId, x - iconWidth / 2, y + 5 + (iconHeight >> 1), iconWidth, h - 10 - iconHeight + 1, thumbY, iconHeight, steps);
    }

    /**
     * The text is inset 12 pixels on each side and 2 pixels top and bottom, and is paged by
     * drawTextBlock. A null or empty text draws only the frame.
     */
    public static void drawTitledBox(Graphics g, String text, int x, int y, int w, int h) {
        drawFrameBlock(g, x, y, w, h);
        if (text != null && text.length() != 0) {
            int padding = 12;
            int textW = w - 24;
            int textX = x + 12;
            int padTop = 2;
            drawTextBlock(g, text, textX, y + 2, textW, h - 4, UiCanvas.anchorTopLeft, 3940623);
        }
    }

    public static void drawFrameBlock(Graphics g, int x, int y, int w, int h) {
        drawFrameColored(g, x, y, w, h, boxColors, (byte) 0);
    }

    /**
     * The style argument is not read; only colors decide how the box looks.
     */
    public static void drawFrameColored(Graphics g, int x, int y, int w, int h, int[] colors, byte style) {
        painter.drawBox(g, x, y, w, h, colors, true);
    }

    /**
     * The image holds two corner variants stacked vertically: style 0 takes the top half and any
     * other style the bottom half. Mirrored copies of the corner are anchored at each of the four
     * corners of the rectangle.
     */
    private static void drawCorners(Graphics g, byte style, int x, int y, int w, int h) {
        Image img = GameUtils.loadImageAlt("/ui_43.png");
        int width = img.getWidth();
        int half = img.getHeight() >> 1;
        int srcY = (style == 0 ? 0 : 1) * half;
        painter.drawImageRegion(img, 0, srcY, width, half, UiCanvas.boolsToBits(false, false), x, y, UiCanvas.anchorTopLeft);
        painter.drawImageRegion(img, 0, srcY, width, half, UiCanvas.boolsToBits(true, false), x + w, y, UiCanvas.anchorTopRight);
        painter.drawImageRegion(img, 0, srcY, width, half, UiCanvas.boolsToBits(false, true), x, y + h, UiCanvas.anchorBottomLeft);
        painter.drawImageRegion(img, 0, srcY, width, half, UiCanvas.boolsToBits(true, true), x + w, y + h, UiCanvas.anchorBottomRight);
    }

    /**
     * compact is true only when neither the description nor the item picker is shown, and it is
     * passed as showCursor. The cursor therefore appears on the equipment grid only in plain
     * browsing mode.
     */
    public static void drawEquipmentGrid(Graphics g, int slot, int tabTouchId, boolean showDescription, boolean pickingItem, byte equipSlot, int statTouchId, int[] cursor, int rows, int cols, Item[] items, int gridTouchId, int scrollTouchId, int detailMode) {
        drawDialogFrame(g, (byte) 0, (byte) 0, (byte) 2);
        drawTitleBarAt(g, slot, originY + 20, tabTouchId);
        boolean compact = !showDescription && !pickingItem;
        drawCombatStats(g, GameUi.partyMembers, slot, compact, equipSlot, statTouchId);
        int boxX = originX + 4;
        int boxY = originY + 159;
        int boxW = 168;
        // With screenHeight 220 the lower box is 28 + 12 = 40 pixels tall and starts at y 159.
        int boxH = 28 + screenHeight - 208;
        drawFrameBlock(g, boxX, boxY, 168, boxH);
        // Indexed by equipSlot, so equipSlot must be 0..5.
        String[] slotNames = {"\u6b66\u5668", "\u5934\u76d4", "\u94e0\u7532", "\u9970\u54c1", "\u978b\u5b50", "\u9970\u54c1"};
        if (!pickingItem) {
            int indent = 14;
            int textX = boxX + 14;
            int textW = 140;
            int padding = 2;
            int textH = boxH - 4;
            // textY is the vertical middle of the box, matching the left-middle anchor passed to
            // drawTextBlock.
            int textY = boxY + (boxH >> 1);
            String text = "";
            String description;
            if (showDescription) {
                description = ((BattleUnit) GameUi.partyMembers[slot]).description;
            } else {
                Item cur = GameUi.partyMembers[slot].getEquipment(equipSlot);
                if (cur != null) {
                    description = cur.description;
                } else {
                    // An empty slot shows a fixed prefix followed by the slot's name.
                    description = "\u53ef\u88c5\u5907" + slotNames[equipSlot];
                }
            }
            drawTextBlock(g, description, textX, textY, 140, textH, UiCanvas.anchorLeftMiddle, 3940623);
        } else {
            painter.drawStringImageEx(g, 0, slotNames[equipSlot], boxX + 14, boxY + (boxH >> 1), UiCanvas.anchorLeftMiddle, new int[]{3940623}, true);
            int gridX = boxX + 31;
            int gapX = 0;
            int gapY = 0;
            // The shift binds after the subtraction, so the grid is centered in the box: with 2
            // rows and no gaps the grid is 36 tall and sits (40 - 36) / 2 = 2 pixels below the box
            // top.
            drawItemGrid(g, gridX, boxY + (boxH - ((18 + gapY) * rows - gapY) >> 1), items, true, cursor[0], cursor[1], true, 9, rows, cols, gapX, gapY, true, true, gridTouchId, scrollTouchId, detailMode);
        }
    }

    /**
     * Draws a dialog with tab strip, framed grid and gold amount. The item and the
     * rows/top/selected arguments go straight to drawItemGrid.
     */
    public static void drawSkillDetail(Graphics g, int tab, Item[] items, int rows, int cols, int top, int selected, Item item, int detailMode, int tabTouchId, int gridTouchId) {
        drawDialogFrame(g, (byte) 1, (byte) 0, (byte) 2);
        drawBagTabs(g, tab, tabTouchId);
        int margin = 5;
        int boxX = originX + 5;
        int boxW = screenWidth - 10;
        int boxY = originY + 43;
        int boxH = screenHeight >= 220 ? 138 : 126;
        drawFrameBlock(g, boxX, boxY, boxW, boxH);
        // Addition binds before the shift, so this is the midpoint between the box bottom and the
        // footer: (43 + 138 + 220 - 17) >> 1 = 192.
        int goldY = boxY + boxH + bottomEdge - 17 >> 1;
        drawNumberText(g, GameCanvas.party.getGold(), centerX, goldY, UiCanvas.anchorCenter);
        int indent = 10;
        int gridX = boxX + 10;
        int gap = 1;
        // rows * 19 - 1 is the grid height with 18-pixel cells and 1-pixel gaps, centered
        // vertically in the box in the same way as above.
        drawItemGrid(g, gridX, boxY + (boxH - (rows * 19 - 1) >> 1), items, true, top, selected, true, 10, rows, cols, 1, 1, true, true, gridTouchId, -1, detailMode);
    }

    public static void drawOptionList(Graphics g, String[] tabs, int tab, int tabTouchId, Item[] items, int[] cursor, int rows, int cols, int gridTouchId, int detailMode) {
        drawDialogFrame(g, (byte) 10, (byte) 0, (byte) 1);
        drawItemStripAll(g, tabs, tab, originX + 1, originY + 20, screenWidth - 2, tabTouchId);
        int boxX = originX + 5;
        int boxY = originY + 43;
        int boxW = 165;
        // boxH is 126 + 12 = 138, so the gold box is anchored at its top-center 3 pixels below the
        // frame, at y 184.
        int boxH = 126 + screenHeight - 208;
        drawFrameBlock(g, boxX, boxY, boxW, boxH);
        int goldX = centerX;
        drawNumberText(g, GameCanvas.party.getGold(), goldX, boxY + boxH + 3, UiCanvas.anchorTopCenter);
        int gapX = 1;
        int gapY = 1;
        // The grid is centered horizontally: with 8 columns it is 8 * 19 - 1 = 151 wide and starts
        // at 88 - 75 - 1 = 12.
        drawItemGrid(g, centerX - (cols * (18 + gapX) - gapX) / 2 - 1, boxY + (boxH - (rows * (18 + gapY) - gapY)) / 2, items, false, cursor[0], cursor[1], true, 10, rows, cols, gapX, gapY, true, true, gridTouchId, -1, detailMode);
    }

    /**
     * The same grid without a scrollbar and with no scroll touch id.
     */
    public static void drawSkillList(Graphics g, int x, int y, Item[] items, boolean showCount, int top, int selected, int rows, int cols, int gapX, int gapY, boolean showDetail, boolean showCursor, int touchId, int detailMode) {
        drawItemGrid(g, x, y, items, showCount, top, selected, false, 0, rows, cols, gapX, gapY, showDetail, showCursor, touchId, -1, detailMode);
    }

    /**
     * Draws rows by cols slots of 18 pixels plus gaps, starting from row top of items, then
     * optionally a scrollbar, a cursor and the selected item's detail. selected is an absolute
     * index into items. A null items array gives count -1, so every slot is drawn empty.
     */
    public static void drawItemGrid(Graphics g, int x, int y, Item[] items, boolean showCount, int top, int selected, boolean showScrollbar, int scrollGap, int rows, int cols, int gapX, int gapY, boolean showDetail, boolean showCursor, int touchId, int scrollTouchId, int detailMode) {
        int count = -1;
        if (items != null) {
            count = items.length;
        }
        int cellW = 18 + gapX;
        int cellH = 18 + gapY;
        int gridW = cellW * cols - gapX;
        int gridH = cellH * rows - gapY;
        int gridRight = x + gridW;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int cell = row * cols + col;
                // top counts rows scrolled, so with 5 columns and top 2 the first cell shows
                // items[10].
                int index = cell + top * cols;
                Item item;
                if (!(index >= 0 && index < count && items != null && items[index] != null)) {
                    item = null;
                } else {
                    item = items[index];
                }
                int cellX = x + col * cellW;
                int cellY = y + row * cellH;
                // The slot is highlighted when the absolute selected index, moved into view
                // coordinates, equals this cell.
                drawItemSlot(g, cellX, cellY, item, selected >= 0 && selected - top * cols == cell, cell, touchId);
                // Since the first clause is always true for a non-null item, the count appears
                // exactly when showCount is set and the slot holds an item.
                if (!(items != null && index < items.length && item == null) && showCount && item != null) {
                    drawLargeDigits(g, String.valueOf(item.count), cellX + 18, cellY + 18, UiCanvas.anchorBottomRight);
                }
            }
        }
        if (showScrollbar) {
            // The scrollbar's total is the larger of the visible rows and the rows needed for
            // count; 23 items in 5 columns need 5 rows, which with 4 visible rows gives 2 steps.
            drawScrollbar(g, top, Math.max(rows, GameUtils.ceilDiv(count, cols)), rows, gridRight + scrollGap, y, gridH, -1);
        }
        if (selected >= 0 && showCursor) {
            int inset = 11;
            // The cursor point is 11 pixels into the selected cell horizontally and 7 down from
            // its top, with the row taken relative to top; it is also stored in GameUi.cursorX and
            // cursorY. With selected 7, 5 columns, top 1 and cellW 19, it lands at x + 49, y + 7.
            GameUi.cursorX = x + selected % cols * cellW + 11;
            GameUi.cursorY = y + (selected / cols - top) * cellH + 18 - 11;
            drawCursor(g, GameUi.cursorX, GameUi.cursorY, UiCanvas.anchorTopRight);
        }
        // The detail view is anchored top-left at the same point as the cursor and is shown only
        // when selected refers to a real, non-null item.
        if (showDetail && items != null && items.length > 0 && selected >= 0 && selected < items.length && items[selected] != null) {
            int inset = 11;
            int detailX = x + selected % cols * cellW + 11;
            int detailY = y + (selected / cols - top) * cellH + 18 - 11;
            items[selected].drawDetail(g, detailX, detailY, UiCanvas.anchorTopLeft, detailMode);
        }
    }

    /**
     * KIND_ONE draws a separate whole image and ignores transform. Indices 0, 2 and 3 draw one
     * frame of a four-frame strip, each frame width / 4 + 1 pixels wide. Any other value draws
     * nothing.
     */
    public static void drawCornerIcons(Graphics g, byte index, int x, int y, int transform, int anchor) {
        if (index == KIND_ONE) {
            Image img = GameUtils.loadImageAlt("/u_11.png");
            painter.drawWholeImage(img, UiCanvas.boolsToBits(false, false), x, y, anchor);
            return;
        }
        if (index >= 0 && index <= 3) {
            Image img = GameUtils.loadImageAlt("/u_4.png");
            int frames = 4;
            int cellW = (img.getWidth() / 4) + 1;
            int height = img.getHeight();
            painter.drawImageRegion(img, cellW * index, 0, cellW, height, transform, x, y, anchor);
        }
    }

    /**
     * The selection cursor is the KIND_ONE icon, drawn untransformed.
     */
    public static void drawCursor(Graphics g, int x, int y, int anchor) {
        drawCornerIcons(g, KIND_ONE, x, y, UiCanvas.boolsToBits(false, false), anchor);
    }

    public static void drawItemSlot(Graphics g, int x, int y, Item item, int index, int touchId) {
        drawItemSlot(g, x, y, item, false, index, touchId);
    }

    public static void drawItemSlot(Graphics g, int x, int y, Item item, boolean selected, int index, int touchId) {
        drawItemSlot(g, x, y, item, selected, false, index, touchId);
    }

    /**
     * A copy of frameColors is taken so that overwriting its first entry does not change the
     * shared array. Selection overrides the quality color. The 18 by 18 touch area is registered
     * even for an empty slot, and the icon is inset by 1 pixel.
     */
    public static void drawItemSlot(Graphics g, int x, int y, Item item, boolean selected, boolean alternate, int index, int touchId) {
        int[] colors = GameUtils.copyInts(frameColors);
        if (selected) {
            colors[0] = 15713303;
        } else if (item != null && item.category == 0) {
            // Only equipment (category 0) gets a quality colour. frameIndex indexes
            // qualityColors and must be in 0..4.
            colors[0] = qualityColors[item.frameIndex];
        }
        painter.drawNestedFrames(g, x, y, 18, 18, colors, true);
        UiCanvas.addTouchArea(touchId, index, x, y, 18, 18);
        if (item != null) {
            drawItemIcon(item, x + 1, y + 1, UiCanvas.anchorTopLeft, alternate);
        }
    }

    /**
     * A null item draws nothing; otherwise its iconId is drawn from the 16-pixel icon sheet.
     */
    public static void drawItemIcon(Item item, int x, int y, int anchor, boolean alternate) {
        if (item == null) {
            return;
        }
        drawItemIconSmall(item.iconId, x, y, anchor, alternate);
    }

    public static void drawItemIcon(Item item, int x, int y, int anchor) {
        drawItemIcon(item, x, y, anchor, false);
    }

    public static void drawItemIconSmall(int iconId, int x, int y, int anchor) {
        drawItemIconSmall(iconId, x, y, anchor, false);
    }

    /**
     * variant is fixed at 0, so the first branch is the one taken and alternate does not change
     * the image. A negative id draws nothing.
     */
    public static void drawItemIconSmall(int iconId, int x, int y, int anchor, boolean alternate) {
        if (iconId < 0) {
            return;
        }
        int variant = 0;
        resolveAnchor(x, y, 16, 16, anchor);
        int left = drawX;
        int top = drawY;
        Image img;
        if (variant == 0) {
            img = GameUtils.loadImageAlt("/u_38.png");
        } else {
            img = GameUtils.loadImageAltPalette("/u_38.png", 1);
        }
        // The sheet is 10 icons wide in 16-pixel cells: id 23 is row 2, column 3, taken from
        // source (48, 32).
        int row = iconId / 10;
        int col = iconId % 10;
        painter.drawImageRegion(img, col * 16, row * 16, 16, 16, UiCanvas.boolsToBits(false, false), left, top, UiCanvas.anchorTopLeft);
    }

    public static void drawSmallItemIcon(Item item, int x, int y, int anchor) {
        drawSmallItemIcon(item, x, y, anchor, false);
    }

    public static void drawSmallItemIcon(Item item, int x, int y, int anchor, boolean alternate) {
        if (item == null) {
            return;
        }
        drawSmallIcon(item.iconId, x, y, anchor, alternate);
    }

    public static void drawSmallIcon(int iconId, int x, int y, int anchor) {
        drawSmallIcon(iconId, x, y, anchor, false);
    }

    /**
     * The 10-pixel counterpart of drawItemIconSmall; a negative id draws nothing.
     */
    public static void drawSmallIcon(int iconId, int x, int y, int anchor, boolean alternate) {
        if (iconId < 0) {
            return;
        }
        int variant = 0;
        Image img;
        if (variant == 0) {
            img = GameUtils.loadImageAlt("/u_32.png");
        } else {
            img = GameUtils.loadImageAltPalette("/u_32.png", 1);
        }
        // The sheet is 10 icons wide in 10-pixel cells: id 23 is taken from source (30, 20).
        int srcY = iconId / 10 * 10;
        int srcX = iconId % 10 * 10;
        resolveAnchor(x, y, 10, 10, anchor);
        painter.drawImageRegion(img, srcX, srcY, 10, 10, UiCanvas.boolsToBits(false, false), drawX, drawY, UiCanvas.anchorTopLeft);
    }

    /**
     * The string is turned into glyph indices by GameUi.toGlyphIndices; a null or empty value
     * draws nothing.
     */
    public static void drawSmallDigits(Graphics g, byte font, int spacing, String value, int x, int y, int anchor) {
        if (value != null && value.length() > 0) {
            drawSmallDigits(g, font, spacing, GameUi.toGlyphIndices(value), x, y, anchor);
        }
    }

    public static void drawSmallDigits(Graphics g, byte font, int spacing, byte[] glyphs, int x, int y, int anchor) {
        if (glyphs != null && glyphs.length != 0) {
            byte cellW = digitSizes[font][0];
            byte cellH = digitSizes[font][1];
            // The string's total width is (cellW + spacing) * n - spacing; four glyphs of font 1
            // with spacing 0 make a 24 by 7 box for resolveAnchor.
            resolveAnchor(x, y, (cellW + spacing) * glyphs.length - spacing, cellH, anchor);
            int left = drawX;
            int top = drawY;
            Image img = GameUtils.loadImageAlt(digitImagePaths[font]);
            for (int i = 0; i < glyphs.length; i++) {
                // A glyph whose cell would run past the image width is skipped, but later glyphs
                // keep their positions because x is worked out from i.
                if (glyphs[i] * cellW + cellW <= img.getWidth()) {
                    painter.drawImageRegion(img, glyphs[i] * cellW, 0, cellW, cellH, 0, left + i * cellW + spacing * i, top, 0);
                }
            }
        }
    }

    /**
     * Digits map to cells 0..9 and '/' to cell 10 of a strip whose cell width is the image width /
     * 11. The text is placed as one box of length * cellW, and a space advances the pen without
     * drawing.
     */
    public static void drawLargeDigits(Graphics g, String text, int x, int y, int anchor) {
        Image img = GameUtils.loadImageAlt("/ui_117.png");
        int height = img.getHeight();
        int glyphCount = 11;
        int cellW = img.getWidth() / 11;
        resolveAnchor(x, y, text.length() * cellW, height, anchor);
        int left = drawX;
        int top = drawY;
        int penX = left;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            if (glyph < 0 || glyph > 9) {
                if (ch == '/') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == '-') {
                    glyph = 12;
                } else if (ch == ':') {
                    glyph = 13;
                }
            }
            if (ch != ' ') {
                painter.drawImageRegion(img, cellW * glyph, 0, cellW, height, 0, penX, top, 0);
            }
            penX += cellW;
        }
    }

    /**
     * Cells are 5 pixels wide, with the digits shifted up by one, so '0' draws cell 1 and '9'
     * draws cell 10. The pen advances 5 pixels per character, spaces included.
     */
    public static void drawTinyDigits(Graphics g, String text, int x, int y, int anchor) {
        Image img = GameUtils.loadImageAlt("/u_5.png");
        int height = img.getHeight();
        int cellW = 5;
        resolveAnchor(x, y, text.length() * 5, height, anchor);
        int left = drawX;
        int top = drawY;
        int penX = left;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            if (glyph >= 0 && glyph <= 9) {
                glyph++;
            } else if (ch == '/') {
                glyph = 11;
            } else if (ch == '+') {
                glyph = 11;
            } else if (ch == '-') {
                glyph = 12;
            } else if (ch == ':') {
                glyph = 13;
            }
            if (ch != ' ') {
                painter.drawImageRegion(img, 5 * glyph, 0, 5, height, 0, penX, top, 0);
            }
            penX += 5;
        }
    }

    // Resolves the top-left corner of a w x h box from the anchor flags into drawX/drawY.
    public static void resolveAnchor(int x, int y, int w, int h, int anchor) {
        // The bits are those of Graphics.RIGHT, HCENTER, BOTTOM and VCENTER, and RIGHT wins over
        // HCENTER. For x 100 and w 40, RIGHT gives 60 and HCENTER gives 80; an anchor with neither
        // bit keeps x as the left edge.
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h >> 1;
        }
        drawX = x;
        drawY = y;
    }

    /**
     * Draws a value/max label in font 1 centered over the bar, then a 4-pixel framed bar 8 pixels
     * below y. max must be nonzero, and kind selects one of the three fill colors (0..2).
     */
    public static void drawRatioBar(Graphics g, byte kind, int value, int max, int x, int y, int width) {
        drawSmallDigits(g, (byte) 1, 0, String.valueOf(value) + '/' + String.valueOf(max), x + (width >> 1), y, UiCanvas.anchorTopCenter);
        int barY = y + (digitSizes[1][1] + 1);
        int barH = 4;
        painter.drawNestedFrames(g, x, barY, width, barH, frameColors, true);
        int[] fillColors = {15859712, 754139, 2156190};
        // The fill spans the inside of the frame in proportion to the ratio: width 56 with 30 of
        // 120 gives 54 * 30 / 120 = 13 pixels.
        int fillW = (width - 2) * value / max;
        painter.drawRectFrame(g, x + 1, barY + 1, fillW, barH - 2, fillColors[kind], true);
    }

    public static void drawCombatStats(Graphics g, Hero[] party, int slot, boolean showCursor, byte selected, int touchId) {
        drawLeftStatBlock(g, party, slot, showCursor, selected, touchId);
        drawDetailBlock(g, party, slot);
        drawAttributeBlock(g, party, slot);
    }

    /**
     * Draws the right-hand column at x 85: a 19-pixel header box at y 42, a 73-pixel box of five
     * label/value rows 14 pixels apart starting at y 63, and a 55-pixel level box at x 115, y 138.
     * The values are paired with the labels by position.
     */
    public static void drawAttributeBlock(Graphics g, Hero[] party, int slot) {
        BattleUnit unit = (BattleUnit) party[slot];
        int boxX = originX + 85;
        int boxW = 85;
        int boxY = originY + 20 + 20 + 2;
        int boxH = 19;
        painter.drawBox(g, boxX, boxY, 85, 19, boxColors, true);
        int labelX = boxX + 3;
        int columnX = labelX + 31;
        int valueW = 48;
        int valueX = columnX + 24;
        int headerY = boxY + 9;
        int statsY = boxY + 21;
        int statsH = 73;
        painter.drawBox(g, boxX, statsY, 85, 73, boxColors, true);
        String[] labels = {"\u4f4e\u653b", "\u9ad8\u653b", "\u9632\u5fa1", "\u95ea\u907f", "\u66b4\u51fb"};
        String[] values = {String.valueOf(unit.attack), String.valueOf(unit.defense), String.valueOf(unit.speed), GameUtils.formatPercent(unit.dodge), GameUtils.formatPercent(unit.critRate)};
        int rowY = statsY + 2;
        int rowStep = 14;
        for (int i = 0; i < labels.length; i++) {
            painter.drawStringImage(g, 1, labels[i], labelX, rowY, UiCanvas.anchorTopLeft, inkLight);
            drawSmallDigits(g, (byte) 1, 0, values[i], valueX, rowY + 2, UiCanvas.anchorTopCenter);
            rowY += 14;
        }
        int levelX = boxX + 30;
        int levelY = statsY + 73 + 2;
        painter.drawBox(g, levelX, levelY, 55, 19, boxColors, true);
        int levelMid = levelY + 9;
        int levelLabelX = levelX + 3;
        int levelValueX = levelX + 31 + (18 >> 1);
        painter.drawStringImage(g, 1, "\u7b49\u7ea7", levelLabelX, levelMid, UiCanvas.anchorLeftMiddle, inkLight);
        drawSmallDigits(g, (byte) 1, 0, String.valueOf(unit.level), levelValueX, levelMid, UiCanvas.anchorCenter);
    }

    /**
     * Three label and bar rows from y 111. Two 47-pixel bars step 17 pixels apart, and a third,
     * 75-pixel bar shows score against GameCanvas.expTable[level], so the table must have an entry
     * for the unit's level.
     */
    public static void drawDetailBlock(Graphics g, Hero[] party, int slot) {
        int labelX = originX + 4;
        int rowOffset = originY + 20 + 20 + 71;
        BattleUnit unit = (BattleUnit) party[slot];
        int[] currents = {unit.hp, unit.mp, unit.score};
        int[] maxes = {unit.maxHp, unit.maxMp, GameCanvas.expTable[unit.level]};
        String[] labels = {"\u4f53", "\u7cbe", "\u7ecf\u9a8c"};
        byte[] kinds = {0, 1, 2};
        int[] barWidths = {47, 47, 75};
        int[] rowSteps = {17, 17, 0};
        int[] labelGaps = {9, 9, 0};
        int startY = rowOffset;
        int unused = 0;
        for (int i = 0; i < labels.length; i++) {
            painter.drawStringImage(g, 1, labels[i], labelX, startY, UiCanvas.anchorTopLeft, inkLight);
            // Each bar starts after its label's measured width plus a gap; a one-character font-1
            // label gives 14 + 9, so barX is 4 + 23 = 27.
            int barX = labelX + textWidth(1, labels[i]) + labelGaps[i];
            drawRatioBar(g, kinds[i], currents[i], maxes[i], barX, startY, barWidths[i]);
            startY += rowSteps[i];
        }
    }

    /**
     * A 3 by 2 equipment grid at (8, 42) with 30-pixel column gaps and no scroll offset, read from
     * GameCanvas.party.members[slot] rather than from the party argument; selected is the
     * equipment slot to highlight.
     */
    public static void drawLeftStatBlock(Graphics g, Hero[] party, int slot, boolean showCursor, byte selected, int touchId) {
        int gridX = originX + 8;
        int gridY = originY + 20 + 20 + 2;
        int gapX = 30;
        int gapY = 4;
        int rows = 3;
        int cols = 2;
        drawSkillList(g, gridX, gridY, GameCanvas.party.members[slot].getEquipments(), false, 0, selected, rows, cols, gapX, gapY, false, showCursor, touchId, 0);
    }

    public static void drawStatusBox(Graphics g, String text) {
        int w = screenWidth;
        int h = 88;
        int x = originX;
        // The 88-pixel box is centered vertically at y 66. Its buttons are bottom-anchored at y
        // 154, so they sit inside the box's lower edge.
        int y = originY + ((screenHeight - 88) >> 1);
        drawCheckedBox(g, x, y, w, 88);
        UiCanvas.flashRect(x, y, w, 88);
        drawTabButtons(g, (byte) 0, (byte) 1, x, y + 88, w);
        int margin = 5;
        int textX = x + 5;
        int textW = w - 10;
        int padTop = 10;
        int textY = y + 10;
        int textH = 51;
        drawTextBlock(g, text, textX, textY, textW, 51, UiCanvas.anchorTopLeft, 3940623);
    }

    /**
     * Draws rowCount labels starting at topIndex, one fontHeight apart, and stops early once the
     * labels run out.
     */
    public static void drawPagedListBox(Graphics g, int x, int y, int width, int height, String[] labels, int textX, int textY, boolean centered, int rowCount, int topIndex) {
        drawDialogFrame(g, (byte) 12, (byte) 0, (byte) 1);
        drawFrameBlock(g, x, y, width, height);
        for (int i = 0; i < rowCount; i++) {
            int index = i + topIndex;
            if (index >= labels.length) {
                return;
            }
            int px = centered ? centerX : textX;
            byte anchor = centered ? UiCanvas.anchorTopCenter : UiCanvas.anchorTopLeft;
            painter.drawStringColor(g, labels[index], px, textY, anchor, 3940623);
            textY += UiCanvas.fontHeight;
        }
    }

    /**
     * Moves text left 4 pixels per tick. While the shift is less than w the text holds at the left
     * edge; after that it re-enters from the right, one cycle every w + text width pixels. For w
     * 100, text width 150 and tick 30, the shift is 120 and textX is x + 100 - 120 = x - 20.
     */
    public static void drawMarquee(Graphics g, String text, int x, int y, int w, int h, int tick) {
        int shift = tick * 4;
        UiCanvas.setClipRect(g, x, y, w, h);
        int right = x + w;
        int textX;
        if (shift < w) {
            textX = x;
        } else {
            textX = right - shift % (w + UiCanvas.font.stringWidth(text));
        }
        painter.drawStringAligned(g, text, textX, y + (h >> 1), UiCanvas.anchorLeftMiddle);
        UiCanvas.restoreClip(g);
    }

    /**
     * Same scrolling as the other overload (tick << 2 is tick * 4), drawn as styled text in the
     * given colors.
     */
    public static void drawMarquee(Graphics g, String text, int x, int y, int w, int h, int[] colors, int tick) {
        int shift = tick << 2;
        UiCanvas.setClipRect(g, x, y, w, h);
        int right = x + w;
        int textX;
        if (shift < w) {
            textX = x;
        } else {
            textX = right - shift % (w + UiCanvas.font.stringWidth(text));
        }
        painter.drawStyledText(g, text, textX, y + (h >> 1), UiCanvas.anchorLeftMiddle, colors);
        UiCanvas.restoreClip(g);
    }

    /**
     * Has no initial hold: at tick 0 the text starts at the right edge. It is anchored at the top,
     * not the middle.
     */
    public static void drawMarqueeTop(Graphics g, String text, int[] colors, int x, int y, int w, int h, int tick, boolean flag) {
        int shift = tick * 4;
        UiCanvas.setClipRect(g, x, y, w, h);
        int textX = x + w - shift % (w + UiCanvas.font.stringWidth(text));
        painter.drawStyledText(g, text, textX, y, UiCanvas.anchorTopLeft, colors);
        UiCanvas.restoreClip(g);
    }

    /**
     * fixedSize is false, so the measured character width and glyph height from UiCanvas are used
     * and the label loop always runs. The box is sized to the longest label by character count.
     */
    public static void drawMenuPopup(Graphics g, AnimFrames anim, String[] labels, int selected, boolean flag, int x, int y, int anchor, int touchId) {
        boolean fixedSize = false;
        int padTop = 20;
        int lineHeight = 20;
        int longest = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].length() > longest) {
                longest = labels[i].length();
            }
        }
        int charWidth = fixedSize ? 12 : UiCanvas.charWidth;
        int lineGap = 10;
        int rowH = (fixedSize ? 12 : UiCanvas.glyphHeight) + 10;
        // The text area is 40 pixels wider than the longest label, at least 66 and at most
        // screenWidth. Three labels with a longest of 4 characters at width 12 give 88 and bw 104,
        // and a glyph height of 12 gives rowH 22 and bh 96.
        int textW = Math.min(Math.max(66, charWidth * longest + 40), screenWidth);
        int bh = 40 + rowH * labels.length - 10;
        int bw = textW + (8 << 1);
        drawWindowFramedPanel(g, x, y, bw, bh, anchor, false);
        int unused = 0;
        resolveAnchor(x, y, bw, bh, anchor);
        int left = drawX;
        int py = drawY + 20;
        int px = left + bw / 2;
        if (!fixedSize) {
            for (int i = 0; i < labels.length; i++) {
                int[] colors = i == selected ? inkLight : panelInk;
                painter.drawStyledText(g, labels[i], px, py, UiCanvas.anchorTopCenter, colors);
                py += rowH;
            }
        }
    }

    /**
     * Resolves the anchor, draws the box, and optionally puts the confirm/cancel buttons
     * bottom-anchored to its lower edge, which places them inside the box.
     */
    public static void drawWindowFramedPanel(Graphics g, int x, int y, int w, int h, int anchor, boolean withButtons) {
        resolveAnchor(x, y, w, h, anchor);
        int left = drawX;
        int top = drawY;
        int[] colors = {9601384, 14012604};
        painter.drawBox(g, left, top, w, h, colors, true);
        if (withButtons) {
            drawTabButtons(g, (byte) 0, (byte) 1, left, top + h, w);
        }
    }

    /**
     * The panel is at least 140 pixels wide and is centered on screen. The count/max box sits
     * below the title, an arrow pair on its sides registers touch indices 0 (left) and 1 (right),
     * and the cost is drawn under the box.
     */
    public static void drawQuantityDialog(Graphics g, String title, int count, int max, int cost, int touchId) {
        int w = Math.max(UiCanvas.font.stringWidth(title), 120) + 20;
        int padTop = 16;
        int h = 16 + UiCanvas.fontHeight + 57 + 17;
        int x = (176 - w) >> 1;
        int y = (220 - h) >> 1;
        drawWindowFramedPanel(g, x, y, w, h, UiCanvas.anchorTopLeft, true);
        UiCanvas.flashRect(x, y, w, h);
        int midX = x + (w >> 1);
        int titleY = y + 16;
        painter.drawOutlinedText(g, title, midX, titleY, UiCanvas.anchorTopCenter, panelInk, false);
        int boxW = 55;
        int boxH = 16;
        int boxX = midX - 27;
        int boxY = titleY + UiCanvas.fontHeight + 6;
        painter.drawBox(g, boxX, boxY, 55, 16, boxColors, true);
        drawSmallDigits(g, (byte) 1, 0, count + "/" + max, midX, boxY + 8, UiCanvas.anchorCenter);
        Image img = GameUtils.loadImageAlt("/u_25.png");
        // The image holds the arrow graphics in its left half. Both arrows use that half, the
        // right one mirrored horizontally and anchored by its right edge.
        int arrowW = img.getWidth() >> 1;
        int arrowH = img.getHeight();
        int inset = 14;
        int leftArrowX = x + 14;
        int rightArrowX = x + w - 14;
        int arrowY = boxY + 8 - (arrowH >> 1);
        painter.drawImageRegion(img, 0, 0, arrowW, arrowH, UiCanvas.boolsToBits(false, false), leftArrowX, arrowY, UiCanvas.anchorTopLeft);
        UiCanvas.addTouchArea(touchId, 0, leftArrowX, arrowY, arrowW, arrowH);
        painter.drawImageRegion(img, 0, 0, arrowW, arrowH, UiCanvas.boolsToBits(true, false), rightArrowX, arrowY, UiCanvas.anchorTopRight);
        UiCanvas.addTouchArea(touchId, 1, rightArrowX - arrowW, arrowY, arrowW, arrowH);
        drawNumberText(g, cost, midX, boxY + 16 + 6, UiCanvas.anchorTopCenter);
    }

    public static void drawMoneyBox(Graphics g, byte style, String text, int[] colors, int x, int y, int anchor) {
        Image img = GameUtils.loadImageAlt("/u_18.png");
        // Width is 5 pixels per character plus 40 for the icon and margins. Style 1 skips the
        // background box; the icon sits 4 pixels in and the digits 23 pixels to its right.
        int w = text.length() * 5 + 40;
        int h = 14;
        resolveAnchor(x, y, w, 14, anchor);
        int left = drawX;
        int top = drawY;
        if (style != 1) {
            painter.drawBox(g, left, top, w, 14, colors, true);
        }
        int padding = 4;
        int iconX = left + 4;
        int midY = top + 7;
        painter.drawWholeImage(img, UiCanvas.boolsToBits(false, false), iconX, midY, UiCanvas.anchorLeftMiddle);
        drawSmallDigits(g, (byte) 1, 0, text, iconX + 23, midY, UiCanvas.anchorLeftMiddle);
    }

    public static void drawNumberText(Graphics g, int value, int x, int y, int anchor) {
        drawMoneyText(g, String.valueOf(value), x, y, anchor);
    }

    public static void drawMoneyText(Graphics g, String text, int x, int y, int anchor) {
        drawMoneyBox(g, (byte) 0, text, boxColors, x, y, anchor);
    }

    /**
     * Rows whose value is "0" or "0.00%" are hidden and the panel shrinks 16 pixels for each one;
     * four shown rows with buttons give h = 38 + 64 + 17 = 119. The second loop indexes values by
     * label, so values needs all nine entries.
     */
    public static void drawStatsPanel(Graphics g, Hero hero, String[] values, boolean withButtons) {
        String[] labels = {"\u4f4e\u653b", "\u9ad8\u653b", "\u751f\u547d", "\u7cbe\u6c14", "\u9632\u5fa1", "\u66b4\u51fb", "\u547d\u4e2d", "\u95ea\u907f", "\u6297\u6027"};
        int shown = 0;
        for (int i = 0; i < values.length; i++) {
            if (!values[i].equals("0") && !values[i].equals("0.00%")) {
                shown++;
            }
        }
        int padTop = 19;
        int rowStep = 16;
        int w = 120;
        int h = 38 + shown * 16 + (withButtons ? 17 : 0);
        int x = centerX - 60;
        int y = centerY - (h >> 1);
        drawWindowFramedPanel(g, x, y, 120, h, UiCanvas.anchorTopLeft, withButtons);
        int inset = 18;
        int labelX = x + 18;
        int valueX = x + 120 - 18;
        int rowY = y + 19;
        for (int i = 0; i < labels.length; i++) {
            if (!values[i].equals("0") && !values[i].equals("0.00%")) {
                painter.drawStringImage(g, 1, labels[i], labelX, rowY, UiCanvas.anchorTopLeft, whiteGradient);
                drawSmallDigits(g, (byte) 1, 0, values[i], valueX, rowY + 6, UiCanvas.anchorRightMiddle);
                rowY += 16;
            }
        }
    }

    /**
     * The box is 161 pixels tall and centered in the body at y 31. The gap between rows is at most
     * 12: five rows give (161 - 90) / 6 = 11, and the 134-pixel block starts at 31 + 13 = 44.
     */
    public static void drawSystemMenu(Graphics g, byte[] ids, String[] labels, int selected, int touchId) {
        drawDialogFrame(g, (byte) 8, (byte) 0, (byte) 1);
        int boxW = 146;
        int boxX = centerX - (boxW >> 1);
        int boxH = 149 + screenHeight - 208;
        int boxY = originY + 20 + (screenHeight - 20 - 17 - boxH >> 1);
        drawFrameBlock(g, boxX, boxY, boxW, boxH);
        int rowW = 114;
        int rowH = 18;
        int rowX = centerX - (rowW >> 1);
        int gap = Math.min(12, (boxH - ids.length * rowH) / (ids.length + 1));
        int rowY = boxY + (boxH - (ids.length * (rowH + gap) - gap) >> 1);
        for (int i = 0; i < ids.length; i++) {
            drawMenuRow(g, labels[ids[i]], i, i == selected, rowX, rowY, rowW, touchId);
            rowY += rowH + gap;
        }
        // Drawn after the loop because drawMenuRow sets cursorIconX and cursorIconY only when it
        // reaches the selected row.
        drawCornerIcons(g, KIND_ONE, cursorIconX, cursorIconY, UiCanvas.boolsToBits(false, false), UiCanvas.anchorTopRight);
    }

    public static void drawSaveSlots(Graphics g, String title, int selected, boolean[] flags, String[] times, String[] names, int touchId, int tick) {
        drawDialogFrame(g, (byte) 8, (byte) 0, (byte) 2);
        int titleW = 68;
        int titleX = centerX - (titleW >> 1);
        int titleY = originY + 20;
        drawItemStripAll(g, new String[]{title}, 0, titleX, titleY, titleW, -1);
        int boxW = 146;
        int boxX = centerX - (boxW >> 1);
        // The box is 145 pixels tall, so the slot gap is (145 - 102) / 4 = 10 and the three
        // 34-pixel slots are evenly spaced. names and times must both have three entries.
        int boxH = 133 + screenHeight - 208;
        int boxY = originY + 20 + 20 + (screenHeight - 20 - 20 - 17 - boxH >> 1);
        drawFrameBlock(g, boxX, boxY, boxW, boxH);
        int slotCount = 3;
        int slotH = 34;
        int gap = (boxH - 102) / 4;
        int slotW = 106;
        int slotX = centerX - 53;
        int slotY = boxY + gap;
        int cursorX = slotX + 10;
        int midX = slotX + 53;
        int shadowColor = 14341570;
        for (int i = 0; i < 3; i++) {
            painter.drawBoxColor(g, slotX + 1, slotY + 1, 104, 32, shadowColor, true);
            boolean isSelected = i == selected;
            int borderColor = isSelected ? 16773662 : 9732970;
            painter.drawBoxColor(g, slotX, slotY, 106, 34, borderColor, false);
            UiCanvas.addTouchArea(touchId, i, slotX, slotY, 106, 34);
            if (isSelected) {
                drawCornerIcons(g, KIND_ONE, cursorX, slotY + 11, UiCanvas.boolsToBits(false, false), UiCanvas.anchorTopRight);
            }
            int[] colors = isSelected ? inkLight : panelInk;
            // A name equal to this literal is drawn centered alone, with no time line under it.
            if (names[i].equals("\u65e0\u8bb0\u5f55")) {
                painter.drawStyledText(g, names[i], midX, slotY + 17, UiCanvas.anchorCenter, colors);
            } else {
                int bottomY = slotY + 34 - 1;
                // The name is centered in the part of the slot above the time digits: with slotY
                // 59 and bottomY 92, (59 + 85) / 2 - 6 = 66 for a glyph height of 12.
                int nameY = (slotY + (bottomY - digitSizes[1][1])) / 2 - UiCanvas.glyphHeight / 2;
                // In the selected slot, a name wider than the slot scrolls with drawMarqueeTop; in
                // other slots it is clipped to the slot width.
                boolean tooWide = UiCanvas.font.stringWidth(names[i]) > 106;
                if (isSelected) {
                    if (tooWide) {
                        drawMarqueeTop(g, names[i], colors, slotX, nameY, 106, UiCanvas.fontHeight, tick, true);
                    } else {
                        UiCanvas.setClipRect(g, slotX, nameY, 106, UiCanvas.fontHeight);
                        painter.drawStyledText(g, names[i], midX, nameY, UiCanvas.anchorTopCenter, colors);
                        UiCanvas.resetClip(g);
                    }
                } else if (tooWide) {
                    g.setColor(16777215);
                    UiCanvas.setClipRect(g, slotX, nameY, 106, UiCanvas.fontHeight);
                    painter.drawStyledText(g, names[i], midX, nameY, UiCanvas.anchorTopCenter, colors);
                    UiCanvas.resetClip(g);
                } else {
                    UiCanvas.setClipRect(g, slotX, nameY, 106, UiCanvas.fontHeight);
                    painter.drawStyledText(g, names[i], midX, nameY, UiCanvas.anchorTopCenter, colors);
                    UiCanvas.resetClip(g);
                }
                drawSmallDigits(g, (byte) 1, 0, times[i], midX, bottomY, UiCanvas.anchorBottomCenter);
            }
            slotY += 34 + gap;
        }
    }

    /**
     * A full-screen frame with the button of id 2 in the bottom-right corner and rowCount labels
     * from topIndex; indices past the end are skipped.
     */
    public static void drawPagedList(Graphics g, String[] labels, int topIndex, int rowCount, boolean centered) {
        drawFrameBlock(g, 0, 0, 176, 220);
        drawTabButton(g, (byte) 2, 176, 220, UiCanvas.anchorBottomRight);
        int textX = 13;
        int y = 13;
        for (int i = 0; i < rowCount; i++) {
            int index = topIndex + i;
            if (index < labels.length) {
                if (centered) {
                    painter.drawStringColor(g, labels[index], centerX, y, UiCanvas.anchorTopCenter, 3940623);
                } else {
                    painter.drawStringColor(g, labels[index], textX, y, UiCanvas.anchorTopLeft, 3940623);
                }
                y += UiCanvas.fontHeight;
            }
        }
    }

    public static void drawTeamSummaryPanel(Graphics g, Hero hero, Item[] skills, int[] cursor, int listH, int rows, int rowH, int rowGap, int touchId, int tick) {
        int w = 170;
        int h = 145;
        int x = centerX - (w >> 1);
        // The 170 by 145 panel is centered at (3, 37).
        int y = centerY - (h >> 1);
        drawWindowFramedPanel(g, x, y, w, h, UiCanvas.anchorTopLeft, true);
        int listW = w - 26;
        int listBoxH = listH;
        int listX = centerX - (listW >> 1);
        int listY = y + 11;
        painter.drawBox(g, listX, listY, listW, listBoxH, boxColors, true);
        int contentH = rows * (rowH + rowGap) - rowGap;
        int contentY = listY + (listH - contentH) / 2;
        int rowY = contentY;
        int iconX = listX + 2;
        int nameX = iconX + 16 + 2;
        int nameW = 106;
        // These start off-screen, so the cursor stays hidden when the selected index is not among
        // the visible rows.
        int markX = -200;
        int markY = -200;
        for (int i = 0; i < rows; i++) {
            // Rows start at the scroll index cursor[0], and each skills entry read here must exist
            // and be non-null, because its name is read directly.
            int index = cursor[0] + i;
            Item skill = skills[index];
            drawItemIcon(skill, iconX, rowY + (rowH - 16 >> 1), UiCanvas.anchorTopLeft);
            String name = skill.name;
            boolean isSelected = index == cursor[1];
            drawSkillRowText(g, name, i, isSelected, nameX, rowY, nameW, rowH, touchId, tick);
            if (isSelected) {
                int inset = 8;
                markX = nameX + inset;
                markY = rowY + rowH - inset;
            }
            rowY += rowH + rowGap;
        }
        drawCornerIcons(g, KIND_ONE, markX, markY, UiCanvas.boolsToBits(false, false), UiCanvas.anchorTopRight);
        drawScrollbar(g, cursor[0], skills.length, rows, nameX + nameW + 8, contentY, contentH, -1);
        int descH = 33;
        int descY = listY + listBoxH + 2;
        painter.drawBox(g, listX, descY, listW, descH, boxColors, true);
        Item skill = skills[cursor[1]];
        String description = skill.description;
        int padX = 5;
        int descW = listW - padX * 2;
        int descX = listX + padX;
        int padY = 2;
        drawTextBlock(g, description, descX, descY + padY, descW, descH - padY * 2, UiCanvas.anchorTopLeft, 3940623);
        int costW = 104;
        int costH = 17;
        int costX = centerX - (costW >> 1);
        int costY = y + h - 12 - costH;
        painter.drawBox(g, costX, costY, costW, costH, boxColors, true);
        if (skill != null) {
            StringBuffer buffer = new StringBuffer();
            String label;
            // Cost type 0 shows the negated percent of max mp plus the fixed mp cost over the
            // hero's current mp; any other type shows the negated rage cost over current rage.
            if (skill.costType == 0) {
                label = "\u8017\u7cbe";
                buffer.append(-1 * hero.maxMp * skill.mpCostPercent / 100 - skill.mpCost).append('/').append(hero.mp);
            } else {
                label = "\u8017\u6012";
                buffer.append(-1 * skill.rageCost).append('/').append(hero.rage);
            }
            // The text is centered by estimating 26 pixels for the label and 6 per digit
            // character, which matches font 1 digit cells.
            int textW = 26 + buffer.length() * 6;
            int textX = centerX - textW / 2;
            int midY = costY + (costH >> 1);
            painter.drawStringImage(g, 1, label, textX, midY, UiCanvas.anchorLeftMiddle, inkLight);
            drawSmallDigits(g, (byte) 1, 0, buffer.toString(), textX + 26, midY, UiCanvas.anchorLeftMiddle);
        }
    }

    public static void drawItemPickerPopup(Graphics g, Item[] items, int top, int selected, int rows, int cols, boolean showDetail, boolean showCount, int touchId, int detailMode) {
        int w = 135;
        int h = 126;
        // The 135 by 126 panel is centered at (21, 47), with the gold at the bottom and a 111 by
        // 85 grid box inset 11 pixels from the top.
        int x = centerX - 67;
        int y = centerY - 63;
        drawWindowFramedPanel(g, x, y, 135, 126, UiCanvas.anchorTopLeft, false);
        UiCanvas.flashRect(x, y, 135, 126);
        drawNumberText(g, GameCanvas.party.getGold(), centerX, y + 126 - 11, UiCanvas.anchorBottomCenter);
        int boxW = 111;
        int boxH = 85;
        int boxX = centerX - (boxW >> 1);
        int boxY = y + 11;
        painter.drawBox(g, boxX, boxY, boxW, boxH, boxColors, true);
        drawItemGrid(g, boxX + 3, boxY + 3, items, showCount, top, selected, true, 8, rows, cols, 0, 0, showDetail, true, -1, -1, detailMode);
    }

    public static void drawCharacterSheet(Graphics g, BattleUnit unit) {
        drawCharacterStats(g, unit);
        drawCharacterTags(g, unit);
    }

    /**
     * Stacks three bars at x 70 from y 177, 15 pixels apart: hp, mp and rage.
     */
    private static void drawCharacterStats(Graphics g, BattleUnit unit) {
        byte[] kinds = {0, 1, 2};
        int[] currents = {unit.hp, unit.mp, unit.rage};
        int[] maxes = {unit.maxHp, unit.maxMp, unit.maxRage};
        int x = 70;
        int y = 177;
        int step = 15;
        int width = 52;
        for (int i = 0; i < kinds.length; i++) {
            drawRatioBar(g, kinds[i], currents[i], maxes[i], x, y, width);
            y += step;
        }
    }

    private static void drawCharacterTags(Graphics g, BattleUnit unit) {
        int count = 0;
        if (unit.blindTurns > 0) {
            count++;
        }
        if (unit.stunTurns > 0) {
            count++;
        }
        if (unit.poisonTurns > 0) {
            count++;
        }
        // One slot per active timed effect plus one per buff.
        int slots = count + unit.buffCount;
        int step = 11;
        // The icon row is right-aligned and at least 58 pixels wide: five icons take 55, giving x
        // 118, and seven take 77, giving x 99. Icons appear blind, stun, poison, then buffs, using
        // icon ids 2, 0 and 1 for the three effects.
        int x = 176 - Math.max(58, slots * step);
        int y = 209;
        int firstIcon = 0;
        int secondIcon = 1;
        int thirdIcon = 2;
        if (unit.blindTurns > 0) {
            drawStatusIcon(g, x, y, thirdIcon, unit.blindTurns);
            x += step;
        }
        if (unit.stunTurns > 0) {
            drawStatusIcon(g, x, y, firstIcon, unit.stunTurns);
            x += step;
        }
        if (unit.poisonTurns > 0) {
            drawStatusIcon(g, x, y, secondIcon, unit.poisonTurns);
            x += step;
        }
        for (int i = 0; i < unit.buffCount; i++) {
            // The number shown under each buff icon is the buff's itemId, passed as turns.
            drawBuffIcon(g, x, y, unit.buffs[i], unit.buffs[i].itemId);
            x += step;
        }
    }

    /**
     * Draws a 10-pixel filled square, then both the 16-pixel and the 10-pixel icons at the same
     * corner, then the number bottom-right. A negative turns value draws no number.
     */
    public static void drawBuffIcon(Graphics g, int x, int y, Item buff, int turns) {
        int size = 10;
        int[] colors = {8865282, 592930};
        painter.drawRectFrame(g, x, y, size, size, colors[0], true);
        drawItemIcon(buff, x, y, 0, false);
        drawSmallItemIcon(buff, x, y, UiCanvas.anchorTopLeft);
        if (turns >= 0) {
            drawLargeDigits(g, String.valueOf(turns), x + size, y + size, UiCanvas.anchorBottomRight);
        }
    }

    /**
     * Same layout as drawBuffIcon, using a 10-pixel icon id directly.
     */
    public static void drawStatusIcon(Graphics g, int x, int y, int iconId, int turns) {
        int size = 10;
        int[] colors = {8865282, 592930};
        painter.drawRectFrame(g, x, y, size, size, colors[0], true);
        drawSmallIcon(iconId, x, y, UiCanvas.anchorTopLeft);
        if (turns >= 0) {
            drawLargeDigits(g, String.valueOf(turns), x + size, y + size, UiCanvas.anchorBottomRight);
        }
    }

    public static void drawCheckedBox(Graphics g, int x, int y, int w, int h) {
        painter.drawBox(g, x, y, w, h, slotColors, true);
    }

    public static void drawShopGrid(Graphics g, Item[] items, int rows, int cols, int[] cursor, Item item, int touchId, int detailMode) {
        drawDialogFrame(g, (byte) 10, (byte) 6, (byte) 2);
        // The tab label is taken from the first item's category, so items[0] must be non-null.
        byte kind = items[0].category;
        String[] tabs = {kind == 0 ? "\u88c5\u5907" : "\u7269\u54c1"};
        int tabW = 80;
        int tabX = centerX - tabW / 2;
        int tabY = originY + 20;
        drawItemStripAll(g, tabs, 0, tabX, tabY, tabW, -1);
        int boxW = 165;
        int boxX = centerX - boxW / 2;
        int boxY = tabY + 20 + 3;
        int boxH = 126 + screenHeight - 208;
        drawFrameBlock(g, boxX, boxY, boxW, boxH);
        int gapX = 1;
        int gapY = 1;
        int gridH = rows * (18 + gapY) - gapY;
        int gridW = cols * (18 + gapX) - gapX;
        int gridY = boxY + (boxH - gridH) / 2;
        drawItemGrid(g, centerX - gridW / 2 - 1, gridY, items, false, cursor[0], cursor[1], true, 10, rows, cols, gapX, gapY, true, true, touchId, -1, detailMode);
        // The gold amount is centered between the box bottom and the footer: (43 + 138 + 203) / 2
        // = 192.
        int goldY = (boxY + boxH + bottomEdge - 17) / 2;
        drawNumberText(g, GameCanvas.party.getGold(), centerX, goldY, UiCanvas.anchorCenter);
    }

    /**
     * Tiles the background over the screen, places the cover image at (54, 21), outlines the
     * screen, adds the style-1 corners, and shows the tip chosen through GameUi.tipOrder
     * bottom-centered at y 194.
     */
    public static void drawTitleScreen(Graphics g, int tipIndex, AnimFrames anim, int touchId) {
        Image img = GameUtils.loadImageAlt("/c_di.png");
        painter.tileImage(g, img, 0, 0, 176, 220);
        g.drawImage(GameUtils.loadImageAlt("/c_fengmian.png"), 54, 21, UiCanvas.anchorTopLeft);
        int[] colors = {6635273, 13675305};
        painter.drawBox(g, 0, 0, 176, 220, colors, false);
        drawCorners(g, (byte) 1, 0, 0, 176, 220);
        painter.drawStringColor(g, GameUi.tips[GameUi.tipOrder[tipIndex]], centerX, 194, UiCanvas.anchorBottomCenter, 0);
    }

    public static void drawWorkshopMenu(Graphics g, AnimFrames anim, byte[] ids, String[] labels, int rowCount, int top, int selected, int touchId) {
        // Every primitive on this screen goes to the canvas buffer graphics; the g argument is not
        // used.
        Graphics g2 = GameCanvas.canvas.getBufferGraphics();
        drawDialogFrame(g2, (byte) 11, (byte) 0, (byte) 1);
        int boxX = originX + 7;
        int boxY = originY + 20 + 7;
        int boxW = 140;
        int boxH = 114;
        drawFrameBlock(g2, boxX, boxY, boxW, boxH);
        int labelX = boxX + 36;
        int firstY = boxY + 7;
        int labelW = 91;
        int rowH = 20;
        int rowGap = 6;
        int rowY = firstY;
        int iconX = boxX + 12;
        int unused = 0;
        for (int i = 0; i < rowCount; i++) {
            int index = i + top;
            boolean isSelected = index == selected;
            int[] colors = isSelected ? selectedColors : frameColors;
            painter.drawNestedFrames(g2, iconX, rowY + 1, 18, 18, colors, true);
            // Rows are 26 pixels apart (20-pixel rows and 6-pixel gaps). Each row has an 18-pixel
            // framed icon from GameUi.menuIcons and a label tab, and ids[index] must be valid for
            // the labels and the icon table.
            drawItemIconSmall(GameUi.menuIcons[ids[index]], iconX + 1, rowY + 2, UiCanvas.anchorTopLeft);
            drawMenuRow(g2, labels[ids[index]], i, isSelected, labelX, rowY, 91, touchId);
            // The animation is drawn next to the rows whose id is 6 or 1. It advances once per
            // call, whether or not it was drawn.
            if (ids[index] == 6 || ids[index] == 1) {
                anim.posX = labelX + 91;
                anim.posY = rowY + 10 + anim.currentHeight() / 2;
                anim.draw(g2);
            }
            rowY += 26;
        }
        anim.advanceFrame();
        drawCornerIcons(g2, KIND_ONE, cursorIconX, cursorIconY, UiCanvas.boolsToBits(false, false), UiCanvas.anchorTopRight);
        drawScrollbar(g2, top, ids.length, rowCount, boxX + 152, boxY, boxH, -1);
        int descX = boxX;
        int descY = boxY + boxH + 6;
        int descW = 160;
        // The description box fills what is left below the list: 269 - 220 = 49 pixels, starting
        // at y 27 + 114 + 6 = 147. selected is an absolute index into ids.
        int descH = 269 - screenHeight;
        drawFrameBlock(g2, descX, descY, descW, descH);
        String description = GameUi.menuDescriptions[ids[selected]];
        int padX = 13;
        int padY = 5;
        drawTextBlock(g2, description, descX + padX, descY + padY, descW - (padX << 1), descH - (padY << 1), UiCanvas.anchorTopLeft, 3940623);
    }

    public static void drawSideMenu(Graphics g, byte[] ids, int selected, AnimFrames anim, int touchId) {
        drawSideMenu(g, ids, selected, anim, 70, touchId);
    }

    /**
     * Draws only while the window's menu is visible: a panel 100 pixels tall in the bottom-right
     * corner with evenly spaced names; four names give a gap of (100 - 48) / 5 = 10. The selected
     * row gets a different color.
     */
    public static void drawSideMenu(Graphics g, byte[] ids, int selected, AnimFrames anim, int width, int touchId) {
        if (!GameCanvas.window.menuVisible) {
            return;
        }
        int h = 100;
        int y = 220 - 100;
        int x = 176 - width;
        painter.drawRectFrame(g, x, y, width, 100, 14603974, true);
        int lineH = 12;
        int textX = x + 35;
        int gap = (100 - 12 * ids.length) / (ids.length + 1);
        int rowY = y + gap;
        int unused = 0;
        for (int i = 0; i < ids.length; i++) {
            int color = i == selected ? 16711680 : 0;
            painter.drawTextCenteredColor(g, GameUi.menuNames[ids[i]], textX, rowY, color, UiCanvas.anchorTopCenter);
            rowY += 12 + gap;
        }
    }

    /**
     * Fills a 16-pixel strip 2 pixels below y, lays the tab over it, outlines it 18 pixels tall,
     * and registers a 20-pixel touch row under index. The selected row stores the cursor point (x
     * + 5, y + 15) for the caller to draw later.
     */
    private static void drawMenuRow(Graphics g, String label, int index, boolean selected, int x, int y, int w, int touchId) {
        int fillColor = selected ? 16446951 : 13354415;
        painter.drawBoxColor(g, x, y + 2, w, 16, fillColor, true);
        drawTab(g, label, index, selected, x, y + 2, w, touchId);
        painter.drawRectFrame(g, x - 1, y + 1, w + 2, 18, 16644851, false);
        UiCanvas.addTouchArea(touchId, index, x, y, w, 20);
        if (selected) {
            int inset = 5;
            cursorIconY = y + 20 - inset;
            cursorIconX = x + inset;
        }
    }

    private static void drawSkillRowText(Graphics g, String text, int index, boolean selected, int x, int y, int w, int h, int touchId, int tick) {
        drawSkillRowText(g, text, index, selected, x, y, w, h, 20, touchId, tick);
    }

    /**
     * Background first, then the label, so the text is drawn over the box.
     */
    private static void drawSkillRowText(Graphics g, String text, int index, boolean selected, int x, int y, int w, int h, int padding, int touchId, int tick) {
        drawRowBackground(g, index, selected, x, y, w, h, touchId);
        drawRowLabel(g, text, selected, x, y, w, h, padding, tick);
    }

    /**
     * Only w and h affect the drawing; a zero or negative size draws nothing.
     */
    public static void drawRowBackground(Graphics g, int index, boolean selected, int x, int y, int w, int h, int touchId) {
        if (w > 0 && h > 0) {
            int[] colors = {16644851, 13749173};
            painter.drawBox(g, x, y, w, h, colors, true);
        }
    }

    /**
     * Text that fits in w minus the padding on both sides is centered. Otherwise it is clipped
     * left-aligned, or scrolled as a marquee when the row is selected. A 111-pixel row with
     * 20-pixel padding leaves 71 pixels.
     */
    private static void drawRowLabel(Graphics g, String text, boolean selected, int x, int y, int w, int h, int padding, int tick) {
        int textW = w - (padding << 1);
        int[] colors = selected ? inkLight : panelInk;
        int textX = x + padding;
        int midY = y + (h >> 1);
        if (UiCanvas.font.stringWidth(text) < textW) {
            painter.drawStyledText(g, text, x + (w >> 1), midY, UiCanvas.anchorCenter, colors);
        } else if (!selected) {
            UiCanvas.setClipRect(g, textX, y, textW, h);
            painter.drawStyledText(g, text, textX, midY, UiCanvas.anchorLeftMiddle, colors);
            UiCanvas.resetClip(g);
        } else {
            drawMarquee(g, text, textX, y, textW, h, colors, tick);
        }
    }

    /**
     * The image holds two tab ends side by side: selected uses the left half and unselected the
     * right. The end is drawn at the left edge and mirrored at the right edge. The touch area
     * starts 2 pixels above y and is 20 tall.
     */
    private static void drawTabBackground(Graphics g, int index, boolean selected, int x, int y, int w, int touchId) {
        Image img = GameUtils.loadImageAlt("/u_12.png");
        int halfW = img.getWidth() >> 1;
        int height = img.getHeight();
        int srcX = selected ? 0 : halfW;
        painter.drawImageRegion(img, srcX, 0, halfW, height, UiCanvas.boolsToBits(false, false), x, y, UiCanvas.anchorTopLeft);
        painter.drawImageRegion(img, srcX, 0, halfW, height, UiCanvas.boolsToBits(true, false), x + w, y, UiCanvas.anchorTopRight);
        UiCanvas.addTouchArea(touchId, index, x, y - 2, w, 20);
    }

    private static void drawTabLabel(Graphics g, String label, int x, int y, int w, boolean selected) {
        int[] colors = selected ? inkLight : panelInk;
        painter.drawStringImage(g, 1, label, x + (w >> 1), y + 8, UiCanvas.anchorCenter, colors);
    }

    public static void drawTab(Graphics g, String label, int index, boolean selected, int x, int y, int w, int touchId) {
        drawTabBackground(g, index, selected, x, y, w, touchId);
        drawTabLabel(g, label, x, y, w, selected);
    }

    /**
     * The strip's rules span the whole dialog width whatever x and width are. selected and the
     * touch index are positions in order, not label indices.
     */
    public static void drawItemStrip(Graphics g, String[] labels, int[] order, int selected, int x, int y, int width, int touchId) {
        int bottomY = y + 20 - 1;
        int left = originX + 1;
        int right = rightEdge - 2;
        painter.drawColoredLine(g, left, y, right, y, borderColors[0]);
        painter.drawColoredLine(g, left, bottomY, right, bottomY, borderColors[0]);
        painter.drawColoredLine(g, left, y + 1, right, y + 1, borderColors[1]);
        painter.drawColoredLine(g, left, bottomY - 1, right, bottomY - 1, borderColors[1]);
        // Each tab but the last is its label width plus the same padding on both sides, and the
        // last takes whatever width remains. Three 2-character labels in 174 pixels use 84, so
        // padding is 90 / 6 = 15 and every tab is 58 wide.
        int padding = tabPadding(width, labels, order);
        int tabX = x;
        for (int i = 0; i < order.length; i++) {
            String label = labels[order[i]];
            boolean isSelected = i == selected;
            int tabW;
            if (i != order.length - 1) {
                tabW = textWidth(1, label) + (padding << 1);
            } else {
                tabW = x + width - tabX;
            }
            drawTab(g, label, i, isSelected, tabX, y + 2, tabW, touchId);
            tabX += tabW;
        }
    }

    public static void drawItemStripAll(Graphics g, String[] labels, int selected, int x, int y, int width, int touchId) {
        // An identity order shows the labels in their own order.
        int[] order = new int[labels.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        drawItemStrip(g, labels, order, selected, x, y, width, touchId);
    }

    public static void drawTitleBarAt(Graphics g, int selected, int y, int touchId) {
        // The order is each member's side, used as an index into heroNames, and the strip width is
        // the sum of fixed widths per side; sides 0 and 1 give 110 pixels.
        int[] roles = new int[GameUi.partyMembers.length];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = GameUi.partyMembers[i].side;
        }
        int width = totalTabWidth(GameUi.partyMembers, roles);
        drawItemStrip(g, heroNames, roles, selected, originX + 1, y, width, touchId);
    }

    public static void drawBagTabs(Graphics g, int selected, int touchId) {
        // Fixed three-label strip across the body width, 174 pixels.
        drawItemStripAll(g, new String[]{"\u88c5\u5907", "\u836f\u54c1", "\u5176\u4ed6"}, selected, originX + 1, originY + 20, screenWidth - 2, touchId);
    }

    private static int totalTabWidth(Hero[] party, int[] roles) {
        int[] widths = {62, 48, 62};
        int total = 0;
        for (int i = 0; i < roles.length; i++) {
            total += widths[roles[i]];
        }
        return total;
    }

    public static void drawSkillPickerBox(Graphics g, Item a, Item b, Vector items, int index, int viewCount) {
        int boxW = 156;
        int boxH = 176;
        // The 156 by 176 box is centered in the body at (10, 23). Both names share a box sized to
        // the longer one, colored by quality, with an arrow between them.
        int boxX = originX + (screenWidth - 156 >> 1);
        int boxY = originY + 20 + (screenHeight - 20 - 17 - 176 >> 1);
        painter.drawBox(g, boxX, boxY, 156, 176, sceneColorsB, true);
        drawTabButtons(g, (byte) 0, (byte) 1, boxX, boxY + 176, 156);
        String text = a.name.length() > b.name.length() ? a.name : b.name;
        int padding = 10;
        int nameW = UiCanvas.font.stringWidth(text) + 20;
        int nameGap = 4;
        int nameH = UiCanvas.glyphHeight + 8;
        int nameX = boxX + (156 - nameW) / 2;
        int midX = nameX + (nameW >> 1);
        int firstY = boxY + 11;
        int secondY = firstY + nameH + 10;
        painter.drawBox(g, nameX, firstY, nameW, nameH, panelColors, true);
        int unused = 0;
        int firstColor = qualityColors[a.frameIndex];
        painter.drawStringColor(g, a.name, midX, firstY + nameH / 2, UiCanvas.anchorCenter, firstColor);
        painter.drawBox(g, nameX, secondY, nameW, nameH, panelColors, true);
        int secondColor = qualityColors[b.frameIndex];
        painter.drawStringColor(g, b.name, midX, secondY + nameH / 2, UiCanvas.anchorCenter, secondColor);
        int arrowY = (firstY + nameH + secondY) / 2;
        painter.drawTextCenteredColor(g, "\u2193", midX, arrowY, 16711680, UiCanvas.anchorCenter);
        int listW = 150;
        int listH = 74;
        int listX = boxX + 3;
        int listY = secondY + nameH + 10;
        painter.drawBeveledBox(g, listX, listY, 150, 74, true, panelColors);
        int textY = listY + 5;
        int textX = listX + 5;
        int priceX = textX + UiCanvas.font.stringWidth("\u9700\u94f6\u4e24\uff1a");
        int priceY = textY;
        // Rows index through index + viewCount - 1 must exist in items, and each must be a String.
        // The price of a is drawn after a fixed prefix width on the list's first line.
        for (int i = 0; i < viewCount; i++) {
            int line = i + index;
            String row = (String) items.elementAt(line);
            int rowX = textX;
            byte anchor = UiCanvas.anchorTopLeft;
            painter.drawStringColor(g, row, rowX, textY + i * UiCanvas.fontHeight, anchor, 16777215);
            if (line == 0) {
                painter.drawStringColor(g, String.valueOf(a.price), priceX, priceY, UiCanvas.anchorTopLeft, 14877957);
            }
            priceY += UiCanvas.fontHeight;
        }
        // steps is passed as the total with one row visible, so drawScrollbar sees the same number
        // of positions and draws nothing when there is only one.
        int steps = items.size() - viewCount + 1;
        if (steps > 0) {
            int barX = listX + 150 - 5;
            int barH = 64;
            drawScrollbar(g, index, steps, 1, barX, listY + 5, 64, -1);
        }
        drawMoneyText(g, String.valueOf(GameCanvas.party.getGold()), midX, listY + 74 + 8, UiCanvas.anchorTopCenter);
    }

    /**
     * Fonts 0 and 1 measure 14 pixels per character (a 12-pixel glyph plus 2 spacing), and any
     * other font measures 0; "abc" in font 1 gives 42.
     */
    public static int textWidth(int font, String text) {
        int glyphW = 0;
        int spacing = 0;
        switch (font) {
            case 0:
            case 1:
                glyphW = 12;
                spacing = 2;
                break;
            default:
                break;
        }
        return text.length() * (glyphW + spacing);
    }

    /**
     * Padding per tab side is the width left after the labels divided by twice the tab count,
     * rounded toward zero. order must not be empty, because a zero divisor throws
     * ArithmeticException.
     */
    private static int tabPadding(int width, String[] labels, int[] order) {
        int used = 0;
        for (int i = 0; i < order.length; i++) {
            used += textWidth(1, labels[order[i]]);
        }
        return (width - used) / (order.length << 1);
    }

    public static void drawSkillListPanel(Graphics g, Hero[] party, int slot, Item[] skills, int top, int selected, int listH, int rowH, int rows, int touchId, int unusedId, int tick) {
        drawDialogFrame(g, (byte) 3, (byte) 0, (byte) 2);
        drawTitleBarAt(g, slot, originY + 20, 0);
        int margin = 6;
        int boxW = screenWidth - 12;
        int boxY = originY + 20 + 20 + 6 - 1;
        int boxX = centerX - (boxW >> 1);
        drawFrameBlock(g, boxX, boxY, boxW, listH);
        int nameX = boxX + 32;
        int rowGap = 2;
        // Rows are centered in the list box: listH 100, rowH 20 and 4 rows give (100 - 88 + 2) >>
        // 1 = 7.
        int padTop = listH - (rowH + rowGap) * rows + rowGap >> 1;
        int rowY = boxY + padTop;
        int nameW = 111;
        for (int i = 0; i < rows; i++) {
            int index = i + top;
            boolean isSelected = index == selected;
            // Rows past the end of skills show this placeholder name with icon id -1, which draws
            // no icon.
            String name = "\uff1f\uff1f\uff1f";
            if (index < skills.length) {
                name = skills[index].name;
            }
            drawSkillRowText(g, name, i, isSelected, nameX, rowY, 111, rowH, touchId, tick);
            if (isSelected) {
                int inset = 10;
                drawCornerIcons(g, KIND_ONE, nameX + inset, rowY + rowH - inset, UiCanvas.boolsToBits(false, false), UiCanvas.anchorTopRight);
            }
            short iconId = index < skills.length ? skills[index].iconId : (short) -1;
            int iconX = boxX + 10;
            int iconY = rowY + (rowH - 18 >> 1);
            int[] colors = isSelected ? selectedColors : frameColors;
            painter.drawNestedFrames(g, iconX, iconY, 18, 18, colors, true);
            drawItemIconSmall(iconId, iconX + 1, iconY + 1, UiCanvas.anchorTopLeft);
            rowY += rowH + rowGap;
        }
        drawScrollbar(g, top, Math.max(rows, skills.length), rows, boxX + boxW - 9, boxY + padTop, rows * (rowH + rowGap) - rowGap, -1);
        int descY = boxY + listH + 6 - 1;
        // The description box runs from 6 pixels below the list down to 6 pixels above the footer,
        // and is empty when selected is out of range.
        int descH = bottomEdge - 17 - 6 - descY;
        String description = null;
        if (selected >= 0 && selected < skills.length) {
            description = skills[selected].description;
        }
        drawTitledBox(g, description, boxX, descY, boxW, descH);
        if (selected >= 0 && selected < skills.length) {
            int costX = originX + 56;
            String label = skills[selected].costType == 0 ? "\u8017\u7cbe" : "\u8017\u6012";
            painter.drawStringImage(g, 1, label, costX, bottomEdge - 2, UiCanvas.anchorBottomLeft, inkLight);
            String cost;
            if (skills[selected].costType == 0) {
                // The cost text is built from the hero's current mp, or current rage for the other
                // cost type, times the skill's percent plus its fixed cost, shown negated.
                cost = String.valueOf(-party[slot].mp * skills[selected].mpCostPercent / 100 - skills[selected].mpCost);
            } else {
                cost = String.valueOf(-party[slot].rage * skills[selected].rageCostPercent / 100 - skills[selected].rageCost);
            }
            // The cost is drawn in font 2 just right of the label and 4 pixels above the screen
            // bottom.
            drawSmallDigits(g, (byte) 2, 0, cost, costX + textWidth(1, label) + 2, bottomEdge - 4, UiCanvas.anchorBottomLeft);
        }
    }
}
