/*
 * Provides the full-screen 176×220 canvas: drawing goes into an off-screen image through
 * bufferGraphics and the helper methods, and paint copies that image to the screen, jittered
 * during a shake or replaced by a pause screen while paused. Key events update static bit masks
 * that per-frame polling reads between updateKeys and releaseKeys. Text is drawn either with the
 * device font, aligned using the ink extent measured by initGlyphs, or with bitmap glyph sets read
 * from the /ui.x6f resource, decoded per character into coloured images and kept in a static
 * cache. A box rectangle can be set and then restored one level deep.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiCanvas extends Canvas {

    /**
     * Set by the constructor, so it refers to the most recently built canvas.
     */
    public static UiCanvas instance;
    public static int screenOffset = 0;
    public static int screenHeight = 0;
    public static int fontHeight;
    /**
     * Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Off-screen frame that every draw helper writes into; paint only copies it to the screen.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Evaluated once when the class loads, so GameMIDlet.instance must already be set by then.
     */
    public static final boolean alphaSupported = Display.getDisplay(GameMIDlet.instance).numAlphaLevels() > 2;

    /**
     * Counts down by one on each paint while positive; while it is positive paint draws the buffer
     * displaced instead of in place.
     */
    public static int shakeTimer = 0;
    public static int shakeOffset = 0;
    // Directions of the shake (GameUi.startQuake); back to horizontal when it ends.
    public static boolean shakeX = true;
    public static boolean shakeY = false;

    private int screenWidth = 320;
    /**
     * Clip saved by setClipRect and reapplied by restoreClip; only one clip is held, so a second
     * setClipRect before restoring overwrites the first.
     */
    public static int clipX, clipY, clipWidth, clipHeight;
	public static boolean initialized = false;
	
	public static boolean paused = false;
	public static boolean connecting = false;
	public static boolean ready = false;
	public static int frames = 0;
	/**
	 * Bit mask of keys currently held, built from keyCodeToMask values.
	 */
	public static int keyState = 0;
	/**
	 * Keys that became held since the previous updateKeys, i.e. the rising edges for this frame.
	 */
	public static int keyPressed = 0;
	/**
	 * Snapshot of keyState at the last updateKeys, used both for edge detection and to decide
	 * whether a release can be applied at once.
	 */
	public static int keyPrevState = 0;
	/**
	 * Releases that arrived before any frame saw the key held; releaseKeys applies them later.
	 */
	public static int keyReleased = 0;
	public static long timestamp = 0;
	/**
	 * Shared counter behind isKeyRepeat; it is not kept per key.
	 */
	public static int repeatCount = 0;

    public static int[] values = new int[14];
    public static boolean[] flags = new boolean[14];
    public static int[] levels = new int[14];
    /**
     * Until this time in milliseconds isKeyPressed ignores mask 256 and isMenuPressed ignores
     * everything.
     */
    public static long ignoreKeysUntil = 0;

    public static byte anchorTopLeft = 20; //左上
    public static byte anchorTopRight = 24; //右上
    public static byte anchorBottomLeft = 36; //左下
    public static byte anchorLeftMiddle = 6; //左中
    public static byte anchorBottomRight = 40; //右下
    public static byte anchorRightMiddle = 10; //右中
	/**
	 * 3 is HCENTER | VCENTER in the MIDP Graphics anchor bits.
	 */
	public static int anchorCenter = 3;
	public static int anchorChoiceMenu = 3; // anchor of the script choice menu (centre)
	public static int defaultColor = 3940623; // ink of the script dialog box
	public static boolean isHighRes = false;
    public static byte anchorTopCenter = 17; //中上
    public static byte anchorBottomCenter = 33; //中下
    /**
     * Rows of the first and last inked pixel of a sample string; these defaults stand until
     * initGlyphs measures the real font.
     */
    public static int glyphTop = 0;
    public static int glyphBottom = 11;
    public static int glyphHeight = glyphBottom - glyphTop + 1;
    public static int charWidth = font.charWidth('\u54c8');
    /**
     * Computed once at class load from the default glyphHeight (12 + 2 = 14); initGlyphs does not
     * update it.
     */
    public static int paddedGlyphHeight = glyphHeight + 2;
    /**
     * Background pixel and last inked pixel seen by initGlyphs.
     */
    public static int transparentColor = 0;
    public static int fillColor = 0;
    /**
     * Per glyph set, indexed by set number: names[i] lists the characters in the order their
     * bitmaps are stored, widths/heights give the cell size, glyphData holds the packed bits or
     * null when not loaded.
     */
    private String[] names;
	public int[] widths;
	public int[] heights;
	private byte[][] glyphData;
	/**
	 * Static, so glyph images are shared by all canvases and kept until invalidateGlyph clears the
	 * whole table.
	 */
	private static Hashtable imageCache = new Hashtable();
	
	/**
	 * Box geometry saved by the last setBox for restoreBox.
	 */
	int savedLeft;
	int savedRight;
	int savedTop;
	int savedWidth;
	int savedHeight;
	
	/**
	 * Defaults give boxRight = 176 - 50 = 126 and boxTop = 220 - 30 = 190.
	 */
	int boxWidth = 50;
	int boxHeight = 30;
	int boxLeft = 0;
	int boxRight = 176 - boxWidth;
	int boxTop = 220 - boxHeight;

	/**
	 * The buffer is always 176×220 regardless of the real screen size; paint, resetClip and the
	 * pause screen use the same fixed size.
	 */
	public UiCanvas() {
		super.setFullScreenMode(true);
		screenHeight = 220;
		fontHeight = font.getHeight();
		buffer = Image.createImage(176, screenHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setFont(font);
		instance = this;
	}

	public Graphics getBufferGraphics() {
		return bufferGraphics;
	}

    public void paint(Graphics g) {
        // The pause screen is drawn straight to the screen and the buffer is left untouched, so
        // the game frame reappears unchanged on resume.
        if (paused) {
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16777215);
            if (connecting) {
                g.drawString("\u6b63\u5728\u8fde\u63a5...", 88, 110, anchorTopCenter);
            } else {
                g.drawString("\u6309\u4e0b\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", 88, 110, anchorTopCenter);
                g.drawString("\u8fd4\u56de\u6e38\u620f", 176, 194, anchorTopRight);
            }
            return;
        }
		// ── SHAKE LOGIC ─────────────────────────────────────
        if (shakeTimer > 0) {
            // The decrement comes before the sign test, so a timer of 4 yields offsets -3, +3, -3,
            // +3 over four paints, and the fourth paint, reaching zero, restores the default
            // direction.
            shakeTimer--;
            // The sign flips each frame as the timer counts down, giving a ±3 pixel jitter
            // (horizontal unless shakeX/shakeY say otherwise).
            shakeOffset = ((shakeTimer & 1) == 0) ? 3 : -3;

            // SHOW the current buffer with shake
            g.drawImage(buffer, shakeX ? shakeOffset : 0, shakeY ? shakeOffset : 0, 0);
            if (shakeTimer == 0) {
                shakeX = true;
                shakeY = false;
            }
            return;                 // ← stop here, don't draw twice
        }

        // NORMAL DRAW (no shake)
        g.drawImage(buffer, 0, 0, 0);
    }
	
	/**
	 * Saves the current clip before replacing it so restoreClip can bring it back.
	 */
	public static void setClipRect(Graphics g, int x, int y, int width, int height) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		g.clipRect(x, y, width, height);
	}

	public static void resetClip(Graphics g) {
		// Goes back to the full screen, not to the clip saved by setClipRect.
		g.setClip(0, 0, 176, 220);
	}

	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.clipRect(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * serviceRepaints makes the pending paint run before returning, so the frame is on screen
	 * before the 20 ms sleep that paces the loop.
	 */
	public void repaintAndWait() {
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(20);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Edges are inclusive: rectangles (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) that only touch, e.g. x2
	 * == x3, still count as overlapping.
	 */
	public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3;
	}

	/**
	 * flipX gives bit value 2 and flipY bit value 1, so both set gives 3.
	 */
	public static int boolsToBits(boolean flipX, boolean flipY) {
		if (flipX) {
			return flipY ? 3 : 2;
		} else {
			return flipY ? 1 : 0;
		}
	}

	protected void sizeChanged(int w, int h) {
	}

	/**
	 * Copies start at (x, y) and step by the image size; the clip trims the last row and column to
	 * the requested area. The clip is reset to full screen afterwards, not restored.
	 */
	public void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
		if (img == null) {
			return;
		}
		int x2 = x + w;
		int y2 = y + h;
		int iw = img.getWidth();
		int ih = img.getHeight();
		setClipRect(g, x, y, w, h);
		for (int tx = x; tx < x2; tx += iw) {
			for (int ty = y; ty < y2; ty += ih) {
				g.drawImage(img, tx, ty, anchorTopLeft);
			}
		}
		resetClip(g);
	}

	public void drawWholeImage(Image img, int transform, int x, int y, int anchor) {
		drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Trims the source region at the image's right and bottom edges, since drawRegion rejects a
	 * region outside the image; e.g. sx 10, sw 30 on a 32-wide image becomes sw 22. It always
	 * draws into the buffer, never onto a passed Graphics.
	 */
	public void drawImageRegion(Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
		if (sx + sw > img.getWidth()) {
			sw = img.getWidth() - sx;
		}
		if (sy + sh > img.getHeight()) {
			sh = img.getHeight() - sy;
		}
		bufferGraphics.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
	}

	/* === stop sound on hide === */
    protected void hideNotify() {
        // Setting paused makes the next paint show the pause screen; play resumes only when the
        // right soft key is pressed.
        paused = true;
        GameUtils.stopSound();
        repaint();
    }

    /* === play sound on show === */
    protected void showNotify() {
        // Sound restarts on show although paused stays true until the right soft key is pressed.
        GameUtils.playSound(GameUtils.soundId, GameUtils.soundLoop);
    }

	public static void clearKeys() {
		// Clears every key mask and the frame counter so no press carries over.
		frames = 0;
		keyState = 0;
		keyPressed = 0;
		keyPrevState = 0;
		keyReleased = 0;
		repeatCount = 0;
	}

	public static void updateKeys() {
		// A key counts as pressed for exactly one updateKeys call: held now but not in the
		// previous snapshot.
		keyPressed = ~keyPrevState & keyState;
		keyPrevState = keyState;
        frames++;
	}

	public static void releaseKeys() {
		// Applies releases deferred by keyReleased after the frame has seen the key, so a tap
		// shorter than one frame still shows up once in keyPressed.
		keyState &= ~keyReleased;
		keyReleased = 0;
        onIdle();
	}

    /* === PAUSE / RESUME (RIGHT SOFT KEY = BACK) === */
    protected void keyPressed(int key) {
        // Unmapped codes give mask 0 and add nothing to keyState.
        int mask = keyCodeToMask(key);
        keyState |= mask;

        if (paused) {
            // While paused only the right soft key resumes; any key clears all state afterwards so
            // the press is never seen by the game.
            if (mask == 0x2000) { // Right Soft Key
                paused = false;
                GameUtils.playSound(GameUtils.soundId, true);
            }
            clearKeys();
            return;
        }
	}

	protected void keyReleased(int key) {
		int mask = keyCodeToMask(key);
		// If a frame has already seen the key, the release is applied at once; otherwise it is
		// deferred so the press is not lost.
		if ((keyPrevState & mask) != 0) {
			keyState &= ~mask;
			repeatCount = 0;
		} else {
			keyReleased |= mask;
		}
	}

	public static boolean isKeyDown(int mask) {
		return (keyState & mask) != 0;
	}

	public static boolean isKeyPressed(int mask) {
		// Only a mask of exactly 256 is blocked by setKeyBlock; combined masks such as
		// isOkPressed's 0x3FFF are not.
		if (mask == 256 && System.currentTimeMillis() < ignoreKeysUntil) {
			return false;
		}
		return (keyPressed & mask) != 0;
	}

	/**
	 * First call with the key held returns true, the next ten calls return false, then every call
	 * returns whether the key is held; e.g. holding for 15 polls gives true, ten false, then four
	 * true. The counter resets only on an immediate release or clearKeys.
	 */
	public static boolean isKeyRepeat(int mask) {
		if (repeatCount == 0) {
			if ((keyState & mask) == 0) {
				return false;
			}
			repeatCount++;
			return true;
		}
		if (repeatCount > 10) {
			return (keyState & mask) != 0;
		}
		repeatCount++;
		return false;
	}

    /* === ANY KEY = OK === */
    public static boolean isOkPressed() {
        // 0x3FFF covers bits 0x0001 through 0x2000, every mask keyCodeToMask can return, soft keys
        // included.
        return isKeyPressed(0x3FFF); // Any mapped key
    }

    private static int keyCodeToMask(int code) {
        // Negative key codes are folded to positive, so game codes and character codes share one
        // table; each mask collects several codes, e.g. 1, 50 ('2') and 116 ('t') all map to
        // 0x0001.
        if (code < 0) code = -code;
        if (code == 6) return 0x1000;  // Left Soft
        if (code == 7) return 0x2000;  // Right Soft (Back)
        switch (code) {
            case 1: case 50: case 116: return 0x0001;
            case 2: case 56: case 98:  return 0x0010;
            case 3: case 52: case 102: return 0x0040;
            case 4: case 54: case 104: return 0x0004;
            case 5: case 53: case 103: return 0x0100;
            case 42: case 51: case 121: return 0x0002;
            case 35: case 49: case 114: return 0x0080;
            case 48: case 109:          return 0x0400;
            case 57: case 110:          return 0x0008;
            case 55: case 118:          return 0x0020;
            default:                    return 0x0000;
        }
    }

    /* Right soft key (back) */
    public static boolean isBackPressed() {
        return isKeyPressed(0x2000);
    }

	public static void setKeyBlock() {
		// Blocks the keys listed at ignoreKeysUntil for one second from now.
		ignoreKeysUntil = System.currentTimeMillis() + 1000;
	}

	public static boolean isMenuPressed() {
		if (System.currentTimeMillis() < ignoreKeysUntil) {
			return false;
		}
		// Either the 0x100 key or the left soft key counts as the menu key.
		int menuMask = 0x100 | 0x1000;
		return isKeyPressed(menuMask);
	}

	/**
	 * Measures where the font actually puts ink: draws a sample string on a fresh 50×30 image,
	 * compares every pixel with the top-left background pixel and records the first and last rows
	 * that differ.
	 */
	public void initGlyphs(Font font) {
		final int h = 30;
		final int w = 50;
		int top = h;
		int bottom = 0;
		int[] pixels = new int[w * h];
		Image img = Image.createImage(w, h);
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		int bgColor = pixels[0];
		transparentColor = bgColor;
		Graphics g = img.getGraphics();
		g.setFont(font);
		g.setColor(0xff0000);
		g.drawString("\u9ad8\u5f6c", 0, 0, 0);
		img.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (pixels[y * w + x] != bgColor) {
					fillColor = pixels[y * w + x];
					if (y < top) top = y;
					if (y > bottom) bottom = y;
				}
			}
		}
		// No ink, or ink in a single row, falls back to rows 0..17.
		if (top >= bottom) {
			top = 0;
			bottom = 17;
		}
		glyphTop = top;
		glyphBottom = bottom;
		// E.g. ink in rows 2..13 gives glyphTop 2 and glyphHeight 12.
		glyphHeight = glyphBottom - glyphTop + 1;
		charWidth = font.charWidth('\u9ad8');
	}

	/**
	 * Lays the string out one cell at a time, either across or down, using a fixed cell width
	 * rather than each character's own width.
	 */
	public void drawText(Graphics g, String text, int x, int y, int anchor, boolean useGlyph, boolean vertical, int spacing) {
		int charW = useGlyph ? widths[0] : charWidth;
		int stepX = vertical ? 0 : charW + spacing;
		int stepY = vertical ? charW + spacing : 0;
		// Spacing sits only between characters; e.g. charW 12, spacing 1, three characters give 13
		// × 3 - 1 = 38, and HCENTER moves the start left by 19.
		int totalW = (charW + spacing) * text.length() - spacing;
		int glyphH = useGlyph ? heights[0] : glyphHeight;
		int px = x;
		if ((anchor & 8) != 0) {
			px -= totalW;
		} else if ((anchor & 1) != 0) {
			px -= totalW >> 1;
		}
		// For font text, drawChar moves y up by glyphTop so the top inked row lands on y. Bitmap
		// glyphs have no such margin.
		int py = y;
		if ((anchor & 32) != 0) {
			py -= glyphH;
		} else if ((anchor & 2) != 0) {
			py -= glyphH >> 1;
		}
		for (int i = 0; i < text.length(); i++) {
			// Each character is drawn with anchor 0, so drawChar applies no further alignment.
			drawChar(g, text.charAt(i), px + i * stepX, py + i * stepY, 0, useGlyph);
		}
	}

	/**
	 * Bitmap glyphs always use set 0's cell size; the font path uses the real width of c, and
	 * draws at TOP|LEFT (20) after the anchor offsets.
	 */
	public void drawChar(Graphics g, char c, int x, int y, int anchor, boolean useGlyph) {
		int charW = useGlyph ? widths[0] : g.getFont().charWidth(c);
		int glyphH = useGlyph ? heights[0] : glyphHeight;
		int px = x;
		if ((anchor & 8) != 0) {
			px -= charW;
		} else if ((anchor & 1) != 0) {
			px -= charW >> 1;
		}
		int py = useGlyph ? y : y - glyphTop;
		if ((anchor & 32) != 0) {
			py -= glyphH;
		} else if ((anchor & 2) != 0) {
			py -= glyphH >> 1;
		}
		if (useGlyph) {
			drawCharWithColor(g, c, px, py, 0);
		} else {
			g.drawChar(c, px, py, 20);
		}
	}

	/**
	 * Draws back to front: a 2-pixel ring in colors[2], then a 1-pixel diagonal ring in colors[1],
	 * then the text in colors[0]. The bitmap path hands the colours to glyph set 0's bordered
	 * mode.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int[] colors, boolean useGlyph) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (useGlyph) {
			drawTextBordered(g, text, x, y, anchor, colors);
		} else {
			if (colors.length >= 3) {
				g.setColor(colors[2]);
				// Each i draws one position on all four sides of the square at distance 2, so the
				// loop covers that square's whole outline.
				for (int i = -2; i <= 2; i++) {
					drawStringAligned(g, text, x + i, y - 2, anchor);
					drawStringAligned(g, text, x + i, y + 2, anchor);
					drawStringAligned(g, text, x - 2, y + i, anchor);
					drawStringAligned(g, text, x + 2, y + i, anchor);
				}
			}
			// When fill and outline colours match, the inner ring is skipped.
			if (colors[0] != colors[1]) {
				g.setColor(colors[1]);
				drawStringAligned(g, text, x - 1, y - 1, anchor);
				drawStringAligned(g, text, x + 1, y - 1, anchor);
				drawStringAligned(g, text, x - 1, y + 1, anchor);
				drawStringAligned(g, text, x + 1, y + 1, anchor);
			}
			g.setColor(colors[0]);
			drawStringAligned(g, text, x, y, anchor);
		}
	}

	public void drawStyledText(Graphics g, String text, int x, int y, int anchor, int[] colors) {
		drawOutlinedText(g, text, x, y, anchor, colors, false);
	}

	/**
	 * Same anchor bits as drawChar but measured on the whole string with the font's stringWidth;
	 * vertical alignment uses the measured glyph height, not the font height.
	 */
	public void drawStringAligned(Graphics g, String text, int x, int y, int anchor) {
		int px = x;
		if ((anchor & 8) != 0) {
			px -= g.getFont().stringWidth(text);
		} else if ((anchor & 1) != 0) {
			px -= g.getFont().stringWidth(text) >> 1;
		}
		int py = y - glyphTop;
		if ((anchor & 32) != 0) {
			py -= glyphHeight;
		} else if ((anchor & 2) != 0) {
			py -= glyphHeight >> 1;
		}
		g.drawString(text, px, py, 20);
	}

	public void drawStringColor(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		drawStringAligned(g, text, x, y, anchor);
	}

	public void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawNestedFrames(Graphics g, int x, int y, int w, int h, int[] colors, boolean fillCenter) {
		for (int i = 0; i < colors.length; i++) {
			boolean doFill = (i == colors.length - 1) && fillCenter;
			// Each colour is inset one more pixel on every side, e.g. x 0 and w 10 with three
			// colours give frames 10, 8 and 6 wide; only the innermost can be filled.
			drawRectFrame(g, x + i, y + i, w - (i << 1), h - (i << 1), colors[i], doFill);
		}
	}

	public void drawRectFrame(Graphics g, int x, int y, int w, int h, int color, boolean fill) {
		g.setColor(color);
		if (fill) {
			g.fillRect(x, y, w, h);
		} else {
			// MIDP drawRect covers width + 1 pixels, so passing w - 1 makes the outline span
			// exactly w × h like fillRect.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	public void drawPixel(Graphics g, int x, int y, int color) {
		g.setColor(color);
		g.drawLine(x, y, x, y);
	}

	public void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		drawBeveledBox(g, x, y, w, h, false, new int[]{color});
	}

	/**
	 * The four extra pixels sit diagonally inside each corner of the outline. colors[1] is read
	 * only when fill is true.
	 */
	public void drawBeveledBox(Graphics g, int x, int y, int w, int h, boolean fill, int[] colors) {
		drawRectFrame(g, x, y, w, h, colors[0], false);
		if (fill) {
			drawRectFrame(g, x + 1, y + 1, w - 2, h - 2, colors[1], true);
		}
		drawPixel(g, x + 1, y + 1, colors[0]);
		drawPixel(g, x + w - 2, y + 1, colors[0]);
		drawPixel(g, x + 1, y + h - 2, colors[0]);
		drawPixel(g, x + w - 2, y + h - 2, colors[0]);
	}

	public void drawBox(Graphics g, int x, int y, int w, int h, int[] colors, boolean fillCenter) {
		drawBorderedBox(g, x, y, w, h, colors, fillCenter, false);
	}

	public void drawBorderedBox(Graphics g, int x, int y, int w, int h, int[] colors, boolean fillCenter, boolean gray) {
		// Drawn from the innermost ring outward, each inset by its index; a colour value of 1
		// leaves that ring undrawn.
		for (int i = colors.length - 1; i >= 0; i--) {
			if (colors[i] != 1) {
				drawRoundRect(g, x + i, y + i, w - i * 2, h - i * 2, colors[i]);
			}
		}
		if (fillCenter) {
			// Fills the area inside all rings with the last colour, using an image from
			// GameUtils.createColorImage only when gray is set and GameUi reports alpha support.
			if (gray && GameUi.isAlphaSupported()) {
				g.drawImage(GameUtils.createColorImage(-218103808, colors[colors.length - 1], w - colors.length * 2, h - colors.length * 2), x + colors.length, y + colors.length, anchorTopLeft);
			} else {
				drawRectFrame(g, x + colors.length, y + colors.length, w - (colors.length << 1), h - (colors.length << 1), colors[colors.length - 1], true);
			}
		}
	}

	public void drawBoxColor(Graphics g, int x, int y, int w, int h, int color, boolean fill) {
		drawBox(g, x, y, w, h, new int[]{color}, fill);
	}

	public void drawRoundRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		int rw = w - 1;
		int rh = h - 1;

		// Each edge stops one pixel short of the corners, and the four single points then sit
		// diagonally inside them, giving a rounded box that spans exactly w × h.
		g.drawLine(x + 1, y, x + rw - 1, y);
		g.drawLine(x + rw, y + 1, x + rw, y + rh - 1);
		g.drawLine(x + rw - 1, y + rh, x + 1, y + rh);
		g.drawLine(x, y + rh - 1, x, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + 1);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
		g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
	}

	public void drawGlyph(Graphics g, int idx, char c, int[] colors, int mode, int x, int y, int anchor) {
		g.drawImage(getGlyphImage(idx, c, colors, mode), x, y, anchor);
	}

	public void drawTextCentered(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor, true, false, 1);
	}

	public void drawTextCenteredColor(Graphics g, String text, int x, int y, int color, int anchor) {
		g.setColor(color);
		drawTextCentered(g, text, x, y, anchor);
	}

	public void drawCharWithColor(Graphics g, char c, int x, int y, int anchor) {
		// Uses the Graphics' current colour as a single-colour, mode 0 glyph from set 0.
		drawGlyph(g, 0, c, new int[]{g.getColor()}, 0, x, y, anchor);
	}

	public void loadGlyphSet(int idx) {
		loadFontData(new int[]{idx});
	}

	public void drawTextBordered(Graphics g, String text, int x, int y, int anchor, int[] colors) {
		drawStringImageEx(g, 0, text, x, y, anchor, colors, false);
	}

	public void drawStringImage(Graphics g, int idx, String s, int x, int y, int anchor, int[] colors) {
		drawStringImageEx(g, idx, s, x, y, anchor, colors, false);
	}

	public void drawStringImageEx(Graphics g, int idx, String s, int x, int y, int anchor, int[] colors, boolean vertical) {
		// Bordered mode grows each cell by 2 pixels per extra colour; e.g. a 12-wide set with
		// three colours gives 16-pixel cells.
		drawStringBitmap(g, idx, widths[idx] + (colors.length - 1) * 2, heights[idx] + (colors.length - 1) * 2, s, x, y, anchor, colors, vertical);
	}

	public void drawStringBitmap(Graphics g, int idx, int charW, int charH, String s, int x, int y, int anchor, int[] colors, boolean vertical) {
		int totalW = 0;
		int totalH = 0;
		if (vertical) {
			totalW = charW;
			totalH = s.length() * charH;
		} else {
			totalW = charW * s.length();
			totalH = charH;
		}
		// UiPainter.resolveAnchor turns the anchor and total block size into a top-left corner
		// left in its static drawX and drawY.
		UiPainter.resolveAnchor(x, y, totalW, totalH, anchor);
		int px = UiPainter.drawX;
		int py = UiPainter.drawY;
		for (int i = 0; i < s.length(); i++) {
			Image img = getGlyphImage(idx, s.charAt(i), colors, 2);
			if (vertical) {
				g.drawImage(img, px, py + i * charH, anchorTopLeft);
			} else {
				g.drawImage(img, px + i * charW, py, anchorTopLeft);
			}
		}
	}

	public void loadFontData(int[] indices) {
		try {
			// Reads the resource as: a UTF header (ignored), the set count, then per set its
			// character list, width, height, data length and data bytes.
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/ui.x6f"));
			dis.readUTF();
			int count = dis.readInt();
			// Every call allocates fresh arrays, so afterwards only the sets in indices hold data;
			// an IOException ends reading silently and leaves unread sets null.
			names = new String[count];
			widths = new int[count];
			heights = new int[count];
			glyphData = new byte[count][];
			for (int i = 0; i < count; i++) {
				names[i] = dis.readUTF();
				widths[i] = dis.readInt();
				heights[i] = dis.readInt();
				int dataLen = dis.readInt();
				// only the glyph sets listed in indices are kept in memory
				if (glyphData[i] != null && glyphData.length != 0 || !GameUtils.containsInt(i, indices)) {
					// Skipping still advances the stream, keeping later sets aligned.
					dis.skipBytes(dataLen);
				} else {
					glyphData[i] = new byte[dataLen];
					dis.readFully(glyphData[i]);
				}
			}
			dis.close();
		} catch (IOException e) {
		}
	}

	public void invalidateGlyph(int idx) {
		// The image cache is cleared as a whole, so images of every set are rebuilt on next use.
		glyphData[idx] = null;
		imageCache.clear();
		GameUtils.gcAndSleep(0);
	}

	/**
	 * Returns ARGB pixels for one character, charW × charH, with 0 where the bit is clear and
	 * color where it is set; an unloaded set is read first.
	 */
	public int[] decodeGlyph(int idx, char c, int color) {
		if (glyphData[idx] == null || glyphData[idx].length == 0) {
			loadGlyphSet(idx);
		}
		int charW = widths[idx];
		int charH = heights[idx];
		// Rows are padded to whole bytes: width 12 gives 1 + 1 = 2 bytes per row.
		int bytesPerRow = charW / 8 + (charW % 8 == 0 ? 0 : 1);
		// A character's position in the set's name string is its glyph index. A character not in
		// that string decodes to a blank (fully transparent) glyph.
		int charIdx = names[idx].indexOf(c);
		if (charIdx < 0) {
			return new int[charW * charH];
		}
		byte[] charBits = new byte[bytesPerRow * charH];
		for (int i = 0; i < charBits.length; i++) {
			// Characters are stored back to back, each bytesPerRow × charH bytes long, in the
			// order of the set's character list.
			charBits[i] = glyphData[idx][charIdx * bytesPerRow * charH + i];
		}
		int[] rgba = new int[charW * charH];
		for (int y = 0; y < charH; y++) {
			for (int x = 0; x < charW; x++) {
				// Bits are least significant first within each byte: x = 9 reads byte 1 of the
				// row, bit 1.
				rgba[y * charW + x] = ((charBits[y * bytesPerRow + x / 8] & 1 << x % 8) == 0) ? 0 : color;
			}
		}
		return rgba;
	}

	public Image getGlyphImage(int idx, char c, int[] colors, int mode) {
		return buildGlyphImage(idx, c, colors, mode, 100);
	}

	/**
	 * Builds, or fetches from the cache, an image of one character in a given colour mode, then
	 * applies the alpha through GameUtils.setImageAlpha.
	 */
	public Image buildGlyphImage(int idx, char c, int[] colors, int mode, int alpha) {
		StringBuffer key = new StringBuffer();
		key.append(idx);
		key.append(c);
		key.append(mode);
		key.append(alpha);
		for (int i = 0; i < colors.length; i++) {
			// A colour whose top byte is 0 is made opaque, e.g. 0xFF0000 becomes 0xFFFF0000; the
			// caller's array is changed in place and the key uses the adjusted value.
			colors[i] = colors[i] >> 24 == 0 ? (colors[i] | 0xff000000) : colors[i];
			key.append(colors[i]);
		}
		String keyStr = key.toString();
		if (imageCache.containsKey(keyStr)) {
			return (Image) imageCache.get(keyStr);
		}
		int charW = widths[idx];
		int charH = heights[idx];
		int[] rgba = null;
		switch (mode) {
			case 0: // solid color
				charW = widths[idx];
				charH = heights[idx];
				rgba = decodeGlyph(idx, c, colors[0]);
				break;
			case 1: // layered
				// Layered mode grows the cell by one pixel per extra colour and stamps colors[n-1]
				// at (0,0) up to colors[0] at (n-1, n-1), the last and front layer.
				charW += colors.length - 1;
				charH += colors.length - 1;
				rgba = new int[charW * charH];
				int[][] layers = new int[colors.length][];
				for (int i = 0; i < layers.length; i++) {
					layers[i] = decodeGlyph(idx, c, colors[i]);
				}
				for (int i = 0; i < layers.length; i++) {
					GameUtils.copyRegion(rgba, charW, layers[layers.length - i - 1], widths[idx], i, i, true);
				}
				break;
			case 2: // bordered
				// Bordered mode: each colour is stamped over a (2i + 1)-pixel square of offsets
				// starting at pad. With two colours, colors[1] is stamped 3×3 from (0,0) and
				// colors[0] once at (1,1), leaving a 1-pixel ring round the face.
				charW += (colors.length - 1) * 2;
				charH += (colors.length - 1) * 2;
				rgba = new int[charW * charH];
				int offset = 0;
				for (int i = colors.length - 1; i >= 0; i--) {
					int[] layer = decodeGlyph(idx, c, colors[i]);
					int pad = colors.length - i - 1;
					for (int y = 0; y < i * 2 + 1; y++) {
						for (int x = 0; x < i * 2 + 1; x++) {
							GameUtils.copyRegion(rgba, charW, layer, widths[idx], pad + x, pad + y, true);
						}
					}
				}
				break;
			case 3: // horizontal gradient
			case 4: // vertical gradient
				// The glyph is decoded in the last colour; with three or more colours it is first
				// stamped 3×3 into a cell 2 pixels larger to form a 1-pixel outline in that
				// colour.
				int[] baseRgba = decodeGlyph(idx, c, colors[colors.length - 1]);
				charW = charW + (colors.length >= 3 ? 2 : 0);
				charH = charH + (colors.length >= 3 ? 2 : 0);
				rgba = new int[charW * charH];
				int gradOffset = 0;
				if (colors.length >= 3) {
					for (int y = 0; y < 3; y++) {
						for (int x = 0; x < 3; x++) {
							GameUtils.copyRegion(rgba, charW, baseRgba, widths[idx], x, y, true);
						}
					}
					gradOffset = 1;
				}
				// Only inked pixels are recoloured, by GameUtils.blendColors across x for mode 3
				// or down y for mode 4, between colors[0] and colors[1]; the outline keeps the
				// last colour because it was stamped first.
				for (int x = 0; x < widths[idx]; x++) {
					for (int y = 0; y < heights[idx]; y++) {
						int pixelIdx = x + y * widths[idx];
						if (baseRgba[pixelIdx] != 0) {
							baseRgba[pixelIdx] = mode == 3 ? GameUtils.blendColors(x, widths[idx], colors[0], colors[1]) : GameUtils.blendColors(y, heights[idx], colors[0], colors[1]);
						}
					}
				}
				// The gradient face goes at offset 1 when an outline surrounds it, otherwise at 0.
				GameUtils.copyRegion(rgba, charW, baseRgba, widths[idx], gradOffset, gradOffset, true);
				break;
		}
		Image img = Image.createRGBImage(rgba, charW, charH, true);
		img = GameUtils.setImageAlpha(img, alpha);
		imageCache.put(keyStr, img);
		return img;
	}

	public void resetBox() {
		// Traced through setBox: x, y become -10, w 196, h 240, box 52×37, so boxLeft -11,
		// boxRight -10 + 196 - 52 + 1 = 135 and boxTop -10 + 240 - 35 - 1 = 194.
		setBox(0, 0, 176, 220, 30, 15);
	}

	/**
	 * Widens the area by 10 pixels on each side and grows the box by 20 plus 2, then places it at
	 * the left, right and bottom edges of the widened area. boxTop subtracts the grown boxH, not
	 * boxHeight.
	 */
	public void setBox(int x, int y, int w, int h, int boxW, int boxH) {
		int pad = 20 / 2;
		int margin = 20;
		x -= pad;
		w += margin;
		y -= pad;
		h += margin;
		boxW += margin;
		boxH += margin;
		// Saves only one level; a second setBox before restoreBox loses the first saved geometry.
		savedLeft = boxLeft;
		savedRight = boxRight;
		savedTop = boxTop;
		savedWidth = boxWidth;
		savedHeight = boxHeight;
		boxWidth = boxW + 2;
		boxHeight = boxH + 2;
		boxLeft = x - 1;
		boxRight = x + w - boxWidth + 1;
		boxTop = y + h - boxH - 1;
	}

	public void restoreBox() {
		boxWidth = savedWidth;
		boxHeight = savedHeight;
		boxLeft = savedLeft;
		boxRight = savedRight;
		boxTop = savedTop;
	}
	
	public static void onIdle() {
	}

	public static void onFrameHook(int a, int b, int c, int d, int e, int f) {
	}

	public static void flashRect(int a, int b, int c, int d) {
		onFrameHook(0, 0, a, b, c, d);
	}

	public static boolean isActiveItem(int index) {
		// activeItem starts at -1, and a negative index never matches.
		return index >= 0 && index == activeItem;
	}

	public static boolean isItemSelected(int index, int state) {
		// Only index 0 can ever be reported as selected.
		if (index >= 0 && index < 1) {
			return isActiveItem(index) && state == getSelectedItem();
		} else {
			return false;
		}
	}

	public static boolean isInRangeAt(int index, int[] list, int pos) {
		return isItemSelected(index, GameUi.getIndexOffset(list, pos));
	}

	public static boolean isInRange(int index, int[] list) {
		// Compares the selection with the span list[1] - list[0].
		return isItemSelected(index, list[1] - list[0]);
	}

	public static boolean isLocked() {
		return locked;
	}

	public static boolean isActive() {
		return active;
	}

	public static short getSelectedItem() {
		return selectedItem;
	}

    /* === Pointer Overrides === */
	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	private static boolean isDisabled(int index) {
		return false;
	}

	public static void recordEvent(int a, int b, int c, int d, int e, int f, int g, int h) {
	}

	public static void addTouchArea(int touchId, int index, int x, int y, int w, int h) {
	}

	public static boolean isEnabled(int index) {
		return isDisabled(index);
	}

	public static int getLastIndex(int index) {
		return -1;
	}

	/* === FIELD DEFINITIONS === */
	public static int touchX = 0;
	public static int touchY = 0;
	public static int touchState = 0;
	private static short[][][] tileMap = new short[1][1][4];
	private static short activeItem = -1;
	private static short selectedItem = -1;
	private static int lastIndex = -1;
	private static int lastCount = -1;
	private static boolean locked = false;
	public static boolean visible = true;
	private static boolean active = false;
	private static int[] minX = new int[2];
	private static int[] minY = new int[2];
	private static int[] maxX = new int[2];
	private static int[] maxY = new int[2];
	private static int[] rangeA = new int[2];
	private static int[] rangeB = new int[2];
}
