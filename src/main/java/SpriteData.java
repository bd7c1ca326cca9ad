/*
 * Loads sprite sheets from a binary layout and draws their pieces. A sheet is a list of source
 * rectangles in one image, frames made of parts that each place a rectangle with flip flags at an
 * offset, and cells that list frame references and an anchor pair. Data comes either from a
 * separate '.bin' resource (the constructor) or from one record of the packed '/a' resource
 * (loadSprites, then readFromStream). Both paths run readRects, readFrames and readCells in that
 * order, then computeBounds, which needs all three. The image is loaded separately by preload or
 * loadImage, and drawCell needs it along with its width and height.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteData {

	public int index;
	public int palette; // 调色板编号

	public String imagePath;
	public Image image;
	public short width;
	public short height;

	public boolean recolored = false;
	public byte recolorMode = -1;
	public int recolorKey;
	public int[] recolorFrom;
	public int[] recolorTo;

	private short[] rects;
	private short[][] frameParts;
	public short[][] cellFrames;

	public short[] boundLeft;
	public short[] boundTop;
	public short[] boundRight;
	public short[] boundBottom;

	public byte[] anchors;

	public SpriteData(){}

	public SpriteData(String path, int palette, boolean preload) {
		try {
			StringBuffer sb = new StringBuffer();
			if (!path.startsWith("/")) sb.append("/");
			sb.append(path);
			sb.append(".bin");
			// Opens '<path>.bin', adding a leading slash if it is missing; its first field names
			// the image, which is stored as '<name>.png'.
			DataInputStream stream = new DataInputStream(sb.toString().getClass().getResourceAsStream(sb.toString()));
			String imageName = stream.readUTF();
			sb = new StringBuffer();
			sb.append(imageName);
			sb.append(".png");
			this.palette = palette;
			this.imagePath = sb.toString();
			// Without preload, image stays null and width and height stay 0 until loadImage runs.
			if (preload) {
				image = GameUtils.loadPaletteImage(imagePath, this.palette);
				width = (short)image.getWidth();
				height = (short)image.getHeight();
			}
			readRects(stream);
			readFrames(stream);
			readCells(stream);
			computeBounds();
			stream.close();
			stream = null;
		} catch (Throwable t) {
			throw SpriteData.<RuntimeException>rethrow(t);
		}
	}

	public static SpriteData[] loadSprites(long[] storageFlags) {
		SpriteData[] result = new SpriteData[0x38];
		try {
			DataInputStream input = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
			// The resource starts with 2 bytes that are skipped here, then holds 0x38 (56)
			// records, each led by a 16-bit length.
			input.skipBytes(2);
			for (int i = 0; i < 0x38; i++) {
				// Bit i % 64 of storageFlags[i / 64] selects record i; with 56 records only
				// storageFlags[0] is read, so record 5 loads when bit value 32 is set. Unselected
				// records are skipped by their length, so readFromStream must consume exactly that
				// length for the next length to line up.
				long flag = storageFlags[i / 64];
				int bitIndex = i % 64;
				short recordLength = input.readShort();
				long mask = 1L << bitIndex;
				if ((flag & mask) != 0) {
					result[i] = new SpriteData();
					result[i].index = i;
					result[i].readFromStream(input);
				} else {
					input.skipBytes(recordLength);
				}
			}
			input.close();
			input = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void readRects(DataInputStream input) {
		try {
			// Each rectangle is four ints stored as shorts in the order x, y, width, height, so
			// rectangle n starts at rects[n * 4].
			int count = input.readInt();
			rects = new short[count * 4];
			for (int i = 0; i < count; i++) {
				rects[i * 4 + 0] = (short)input.readInt();
				rects[i * 4 + 1] = (short)input.readInt();
				rects[i * 4 + 2] = (short)input.readInt();
				rects[i * 4 + 3] = (short)input.readInt();
			}
		} catch (Throwable t) {
			throw SpriteData.<RuntimeException>rethrow(t);
		}
	}

	public void readFrames(DataInputStream input) {
		try {
			int frameCount = input.readUnsignedByte();
			frameParts = new short[frameCount][];
			for (int i = 0; i < frameCount; i++) {
				// Each frame has 2 skipped bytes, a part count, and four unsigned 16-bit values
				// per part: rectangle index, flip flags (bit 1 horizontal, bit 2 vertical), x
				// offset and y offset. Stored as short, values over 32767 turn negative, which
				// makes offsets signed (0xFFF6 reads as -10), while readers mask the index with
				// 0xFFFF.
				input.skipBytes(2);
				int partCount = input.readUnsignedByte();
				frameParts[i] = new short[partCount * 4];
				for (int j = 0; j < partCount * 4; j++) {
					frameParts[i][j] = (short)input.readUnsignedShort();
				}
			}
		} catch (Throwable t) {
			throw SpriteData.<RuntimeException>rethrow(t);
		}
	}

	public void readCells(DataInputStream input) {
		try {
			int cellCount = input.readUnsignedByte();
			cellFrames = new short[cellCount][];
			boundLeft = new short[cellCount];
			boundRight = new short[cellCount];
			boundTop = new short[cellCount];
			boundBottom = new short[cellCount];
			anchors = new byte[cellCount * 2];
			for (int i = 0; i < cellCount; i++) {
				input.skipBytes(1);
				int frameCount = input.readUnsignedByte();
				cellFrames[i] = new short[frameCount];
				for (int j = 0; j < frameCount; j++) {
					// Frame references are little-endian: low 5 and high 4 give 0x0405, and
					// computeBounds keeps only the low 10 bits, which is frame 5.
					int low = input.readUnsignedByte();
					int high = input.readUnsignedByte();
					cellFrames[i][j] = (short)((high << 8) + low);
				}
				// Each anchor keeps only the high byte of a signed short, so 0x0300 gives 3 and
				// 0xFE00 gives -2.
				anchors[i * 2 + 0] = (byte)(input.readShort() >> 8);
				anchors[i * 2 + 1] = (byte)(input.readShort() >> 8);
			}
		} catch (Throwable t) {
			throw SpriteData.<RuntimeException>rethrow(t);
		}
	}

	public int getCellCount() {
		return cellFrames.length;
	}

	public void computeBounds() {
		for (int i = 0; i < cellFrames.length; i++) {
			// Bounds are the union of every visible part of every frame in the cell, measured from
			// the cell origin; a cell with no frames, or no part of positive size, keeps 9999 and
			// -9999.
			int left = 9999;
			int right = -9999;
			int top = 9999;
			int bottom = -9999;
			for (int j = 0; j < cellFrames[i].length; j++) {
				boundLeft[i] = 0;
				boundRight[i] = 0;
				boundTop[i] = 0;
				boundBottom[i] = 0;
				int frameIndex = cellFrames[i][j] & 0x3FF;
				try {
					short[] parts = frameParts[frameIndex];
					for (int k = 0; k < parts.length; k += 4) {
						int rectIndex = (parts[k] & 0xFFFF) << 2; // * 4
						int flags = parts[k + 1] & 0xFFFF;
						short sx = rects[rectIndex + 0];
						short sy = rects[rectIndex + 1];
						short sw = rects[rectIndex + 2];
						short sh = rects[rectIndex + 3];
						if (sw > 0 && sh > 0) {
							boolean flipX = false ^ ((flags & 0x1) != 0);
							boolean flipY = false ^ ((flags & 0x2) != 0);
							int anchorX = 0 - 0;
							int anchorY = 0 - 0;
							int px = anchorX + parts[k + 2];
							int py = anchorY + parts[k + 3];
							// A flipped part extends left or up from its offset: an x offset of 4
							// with width 10, flipped, spans -6 to 4.
							if (flipX) px -= sw;
							if (flipY) py -= sh;
							int l = px;
							int t = py;
							int r = px + sw;
							int b = py + sh;
							if (l < left) left = l;
							if (r > right) right = r;
							if (t < top) top = t;
							if (b > bottom) bottom = b;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			boundLeft[i] = (short)left;
			boundRight[i] = (short)right;
			boundTop[i] = (short)top;
			boundBottom[i] = (short)bottom;
		}
	}

	public void readFromStream(DataInputStream input) throws IOException {
		imagePath = input.readUTF();
		recolored = input.readBoolean();
		if (recolored) {
			recolorMode = input.readByte();
			recolorKey = input.readInt();
			// The stored count is halved: a value of 8 gives 4 source colours followed by 4 target
			// colours.
			int count = input.readShort() / 2;
			recolorFrom = new int[count];
			recolorTo = new int[count];
			for (int i = 0; i < count; i++) {
				recolorFrom[i] = input.readInt();
			}
			for (int i = 0; i < count; i++) {
				recolorTo[i] = input.readInt();
			}
		}
		readRects(input);
		readFrames(input);
		readCells(input);
		computeBounds();
	}

	public void loadImage() {
		// The same recolor fields, or the same path and palette, go to the matching remove call in
		// unloadImage.
		if (recolored) {
			image = GameUtils.loadRecoloredImage(imagePath, recolorMode, recolorKey, recolorFrom, recolorTo);
		} else {
			image = GameUtils.loadPaletteImage(imagePath, palette);
		}
		width = (short)image.getWidth();
		height = (short)image.getHeight();
	}

	public void unloadImage() {
		if (image == null) return;
		if (recolored) {
			GameUtils.removeRecoloredImage(imagePath, recolorMode, recolorKey, recolorFrom, recolorTo);
		} else {
			GameUtils.removePaletteImage(imagePath, palette);
		}
		image = null;
	}

	/**
	 * drawCell and computeBounds need the tables dropped here, so the object cannot draw after
	 * release.
	 */
	public void release() {
		unloadImage();
		imagePath = null;
		rects = null;
		if (frameParts != null) {
			for (int i = 0; i < frameParts.length; i++) {
				frameParts[i] = null;
			}
			frameParts = null;
		}
		if (cellFrames != null) {
			for (int i = 0; i < cellFrames.length; i++) {
				cellFrames[i] = null;
			}
			cellFrames = null;
		}
		anchors = null;
	}

	public void drawCell(Graphics g, int offsetX, int offsetY, boolean flipX, boolean flipY, int cellIndex) {
		// cellIndex selects a frame in frameParts directly, not a cell from cellFrames.
		short[] parts = frameParts[cellIndex];
		for (int i = 0; i < parts.length; i += 4) {
			int rectIndex = (parts[i] & 0xFFFF) << 2; // * 4
			int flags = parts[i + 1] & 0xFFFF;
			short sx = rects[rectIndex + 0];
			short sy = rects[rectIndex + 1];
			short sw = rects[rectIndex + 2];
			short sh = rects[rectIndex + 3];
			// Parts reaching past the image edge are trimmed to it, and parts left with no size
			// are skipped.
			if (sx + sw > width) sw = (short)(width - sx);
			if (sy + sh > height) sh = (short)(height - sy);
			if (sw <= 0 || sh <= 0) continue;
			// A part's own flip flag is combined with the whole-cell flip by XOR, and a cell flip
			// also mirrors the part's offset around offsetX or offsetY.
			boolean partFlipX = flipX ^ ((flags & 0x1) != 0);
			boolean partFlipY = flipY ^ ((flags & 0x2) != 0);
			int x = (flipX ? offsetX - parts[i + 2] : offsetX + parts[i + 2]);
			int y = (flipY ? offsetY - parts[i + 3] : offsetY + parts[i + 3]);
			if (partFlipX) x -= sw;
			if (partFlipY) y -= sh;
			int drawFlags = UiCanvas.boolsToBits(partFlipX, partFlipY);
			// Only parts overlapping the 176-pixel-wide screen are drawn, and the clip is then
			// narrowed to the part's on-screen area.
			if (x + sw >= 0 && x < 176) {
				int sdx = x;
				int sdy = y;
				int sdw = sw;
				int sdh = sh;
				// Rows above UiCanvas.screenOffset are cut off, shortening the part by the overlap.
				if (sdy < UiCanvas.screenOffset) {
					sdh += sdy - UiCanvas.screenOffset;
					sdy = UiCanvas.screenOffset;
				}
				if (sdy + sdh > UiCanvas.screenHeight) sdh = UiCanvas.screenHeight - sdy;
				if (sdx < 0) {
					sdw += sdx;
					sdx = 0;
				}
				if (sdx + sdw > 176) sdw = 176 - sdx;
				g.setClip(sdx, sdy, sdw, sdh);
				g.clipRect(sdx, sdy, sdw, sdh);
				// The whole image is drawn shifted so the source rectangle lands on the clip. When
				// flipped, the rectangle sits mirrored in the image: width 64, sx 10 and sw 16 put
				// it at 38, so the image is shifted by 38.
				x -= partFlipX ? width - sx - sw : sx;
				y -= partFlipY ? height - sy - sh : sy;
				// A non-zero value from UiCanvas.boolsToBits is passed to drawRegion as the
				// transform for the whole image.
				if (drawFlags != 0) {
					g.drawRegion(image, 0, 0, width, height, drawFlags, x, y, 0);
					continue;
				}
				g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Restores the full 176x220 clip for later drawing.
		g.setClip(0, 0, 176, 220);
		g.clipRect(0, 0, 176, 220);
	}

	// Rethrows any throwable without declaring it (callers name RuntimeException: Java 7 infers no T)
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
