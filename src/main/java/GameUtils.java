/*
 * Provides static helpers for a MIDP game. The main ones are an image cache made of two hashtables
 * chosen by a mode, PNG palette recoloring, a blocking error screen, MIDI playback from a packed
 * resource, and small text, math, array and formatting helpers. Recoloring edits the palette chunk
 * bytes, recomputes that chunk's CRC and then decodes the bytes. Loader methods switch the shared
 * activeCache through setCacheMode and leave it switched; only clearCache and removeCachedImage
 * restore the earlier mode. The palette steps share pixelDataLength, which findMarkerOffset sets,
 * so the order is: read bytes, find chunk, edit, CRC, write CRC, decode. The sound methods share
 * player, volumeControl, soundId and soundEnabled, and each call changes what the next one sees.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// 游戏工具类，该类包含所有关于渲染和加载图片相关的方法，以及其他不同分类的功能
public class GameUtils {

	// 缓存1，这里大多数用的是这个缓存
	public static Hashtable cacheOne = new Hashtable();
	// 缓存2
	public static Hashtable cacheTwo = new Hashtable();

	// 当前的缓存
	public static Hashtable activeCache;
	// 当前的模式
	public static int cacheMode;
	// 上一个模式
	public static int previousCacheMode;

	/**
	 * 该函数的主要作用是把指定的整数值加到每个非透明像素上，透明像素保持不变。
	 * 不支持透明时返回null。
	 */
	public static Image offsetPixels(int offset, Image image) {
		// Returns null instead of an image when alpha is unsupported, and createColorImage and
		// createSolidImage pass that null straight back to their callers.
		if (!UiCanvas.alphaSupported)
			return null;
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		int[] result = new int[width * height];
		try {
			// If getRGB throws, the exception is only printed and pixels stay all zero, so every
			// pixel counts as transparent and the result is fully transparent.
			image.getRGB(pixels, 0, width, 0, 0, width, height);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		// Only the exact value 0 counts as transparent. The offset is added as a whole int, so
		// carries cross channel borders: adding 0x10 to 0xFF0000F8 gives 0xFF000108.
		for (int k = 0; k < pixels.length; ++k)
			result[k] = pixels[k] + (pixels[k] == 0 ? 0 : offset);
		// The true flag makes the alpha byte of each result int count when the image is drawn.
		return Image.createRGBImage(result, width, height, true);
	}

	/**
	 * 创建指定颜色、大小的图片
	 * 
	 * @param alpha
	 *            透明度
	 * @param color
	 *            颜色
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 */
	public static Image createColorImage(int alpha, int color, int width, int height) {
		// A new mutable image starts opaque white. Filling it gives one opaque color, which
		// offsetPixels then shifts by alpha as a plain integer.
		Image localImage = Image.createImage(width, height);
		Graphics localGraphics = localImage.getGraphics();
		localGraphics.setColor(color);
		localGraphics.fillRect(0, 0, width, height);
		// May return null when alpha is unsupported.
		return offsetPixels(alpha, localImage);
	}

	// 创建了一个名为setCacheMode的静态方法，用于设置缓存模式。
	// 如果传入的模式是1，则选择缓存1；如果传入的模式是2，则选择缓存2；否则不做任何改变。
	public static void setCacheMode(int mode) {
		// 保存先前的缓存模式，并更新为当前模式
		previousCacheMode = cacheMode;
		cacheMode = mode;
		// Any mode other than 1 or 2 is still stored in cacheMode and previousCacheMode, but
		// activeCache keeps its old table. It stays null until a 1 or 2 arrives, so a clear or
		// lookup before that throws NullPointerException.
		switch (mode) {
			case 1:
				// 如果当前模式为1，则选择缓存1
				activeCache = cacheOne;
				break;
			case 2:
				// 如果当前模式为2，则选择缓存2
				activeCache = cacheTwo;
				break;
		}
	}

	/**
	 * clearCache方法主要用于清除指定模式的缓存，恢复之前的缓存模式，并清理内存以释放内存空间。
	 */
	public static void clearCache(int mode) {
		// Only one level of history exists. With mode 2 active, clearCache(1) sets previous 2 and
		// selects cache 1, empties it, then restorePreviousCache switches back to 2.
		setCacheMode(mode);
		activeCache.clear();
		// With 0 the sleep is skipped and only a collection is requested, so the cleared images
		// can be reclaimed.
		gcAndSleep(0);
		restorePreviousCache();
	}

	// 用于恢复上一次缓存模式的操作
	public static void restorePreviousCache() {
		// setCacheMode saves the current mode first, so calling this twice swaps between two modes
		// instead of walking further back.
		setCacheMode(previousCacheMode);
	}

	/**
	 * 创建纯色图片
	 */
	public static Image createSolidImageSafe(int color, int width, int height) {
		// Returns null when alpha is unsupported or when creation throws.
		return createSolidImageChecked(color, width, height);
	}

	/**
	 * 重新着色处理
	 */
	public static Image loadRecoloredImage(String path, int mode, int value, int[] oldColors, int[] newColors) {
		Image image = null;
		// Cache 1 stays active after return; unlike clearCache, no earlier mode is restored.
		GameUtils.setCacheMode(1);
		image = GameUtils.cacheRecoloredImage(path, mode, value, oldColors, newColors);
		return image;
	}

	/**
	 * 这是一个用于缓存重新着色的图像的私有方法。它接受以下参数：
	 * <p>
	 * path：图像文件的路径。
	 * <p>
	 * mode：色调处理模式，小于0时按颜色数组替换颜色。
	 * <p>
	 * value：色调处理的参数。
	 * <p>
	 * oldColors：需要被替换的颜色数组。
	 * <p>
	 * newColors：替换后的颜色数组。
	 */
	private static Image cacheRecoloredImage(String path, int mode, int value, int[] oldColors, int[] newColors) {
		Image image = null;
		StringBuffer sb = new StringBuffer();
		sb.append(path);
		sb.append(mode);
		sb.append(value);
		// The key is the path followed by the plain concatenation of the numbers without
		// separators, so different argument sets for one path can build the same string.
		for (int j = 0; j < oldColors.length; ++j)
			sb.append(oldColors[j]);
		for (int k = 0; k < newColors.length; ++k)
			sb.append(newColors[k]);
		String key = sb.toString();
		// A hit returns the same Image object already handed to earlier callers.
		if (activeCache.containsKey(key))
			return (Image) activeCache.get(key);
		try {
			// Mode 0 or more selects an applyPixelFilter case with divisor fixed at 10 and value
			// passed as both amount and color. A negative mode swaps exact colors from oldColors
			// to newColors by index.
			if (mode >= 0)
				image = loadToneFromResource(path, mode, value, 10, value);
			else
				image = loadRecoloredFromResource(path, oldColors, newColors);
		} catch (Exception localException) {
			// Any failure, including a missing resource, is only printed and leaves image null for
			// the caller.
			localException.printStackTrace();
		}
		// A failed load is not cached: Hashtable.put throws NullPointerException for a null value.
		if (image != null)
			activeCache.put(key, image);
		return image;
	}

	public static Image loadImage(String path) {
		// Every path that begins with /a_rolehead is served from /a_script.png, so all of them
		// share one cache entry under that path.
		if (path.startsWith("/a_rolehead")) {
			path = "/a_script.png";
		}
		// Cache 1 stays active after return.
		GameUtils.setCacheMode(1);
		Image localImage = null;
		localImage = GameUtils.getCachedImage(path);
		return localImage;
	}

	public static Image loadPaletteImage(String path, int palette) {
		Image image = null;
		// Cache 1 stays active. The palette number only changes the cache key, because
		// loadImageByPath does not use it when decoding.
		GameUtils.setCacheMode(1);
		image = GameUtils.loadScaledImageCached(path, palette);
		return image;
	}

	public static Image loadImageKeyed(String path, int paramInt, byte[] paramArrayOfByte) {
		Image localImage = null;
		// The byte array must hold at least 4 bytes, because its last four bytes become part of
		// the cache key.
		GameUtils.setCacheMode(1);
		localImage = GameUtils.loadImageKeyedCached(path, paramInt, paramArrayOfByte);
		return localImage;
	}

	/**
	 * 使用缓存2加载图片
	 */
	public static Image loadImageAlt(String path) {
		Image localImage = null;
		// Cache 2 stays active after return, so a later cache-1 load must select cache 1 itself,
		// as each cache-1 loader here does.
		GameUtils.setCacheMode(2);
		localImage = GameUtils.getCachedImage(path);
		return localImage;
	}

	/**
	 * 使用缓存2加载图片
	 */
	public static Image loadImageAltPalette(String path, int palette) {
		Image image = null;
		// Cache 2 stays active after return; the palette number only enters the key.
		GameUtils.setCacheMode(2);
		image = GameUtils.loadScaledImageCached(path, palette);
		return image;
	}

	/**
	 * 处理图片透明度，图片透明度0-100
	 */
	public static Image setImageAlpha(Image image, int alpha) {
		// Only 0 to 99 are applied; 100 or more and negatives return the same image unchanged. For
		// 50 the new alpha is 50 * 255 / 100 = 127, that is 0x7F.
		if ((alpha < 0) || (alpha >= 100))
			return image;
		alpha = alpha * 255 / 100;
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int j = 0; j < pixels.length; ++j) {
			// Only pixels whose alpha byte is 0 are skipped. Every other alpha, partial or full,
			// is replaced, so half-transparent pixels end with the same alpha as opaque ones.
			if (pixels[j] >> 24 == 0)
				continue;
			pixels[j] = ((alpha << 24) & 0xFF000000 | (pixels[j] & 0xFFFFFF));
		}
		return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
	}

	/**
	 * 从缓存1中移除图片
	 */
	public static void removeCachedImage(String path) {
		if (path == null)
			return;
		// Always removes from cache 1, whatever mode is active, and then restores the mode that
		// was active before this call.
		GameUtils.setCacheMode(1);
		activeCache.remove(path);
		GameUtils.restorePreviousCache();
		// Requests a collection so the memory of the removed image can be reused.
		System.gc();
	}

	public static void removePaletteImage(String path, int palette) {
		// Builds the same path-plus-number key as loadScaledImageCached, with no separator.
		GameUtils.removeCachedImage(path + palette);
	}

	public static void removeKeyedImage(String path, int paramInt, byte[] paramArrayOfByte) {
		// Needs the same byte array as the load, or one with the same last four bytes, to rebuild
		// its key; fewer than 4 bytes throws.
		int k = paramArrayOfByte.length;
		GameUtils
				.removeCachedImage(path + GameUtils.bytesToInt4(paramArrayOfByte[(k - 4)], paramArrayOfByte[(k - 3)], paramArrayOfByte[(k - 2)], paramArrayOfByte[(k - 1)]));
	}

	public static void removeRecoloredImage(String path, int mode, int value, int[] oldColors, int[] newColors) {
		// loadRecoloredImage always caches in cache 1, and removeCachedImage also looks there, so
		// the two calls match.
		StringBuffer sb = new StringBuffer();
		sb.append(path);
		sb.append(mode);
		sb.append(value);
		for (int j = 0; j < oldColors.length; ++j)
			sb.append(oldColors[j]);
		for (int k = 0; k < newColors.length; ++k)
			sb.append(newColors[k]);
		String key = sb.toString();
		// This key is built the same way as in cacheRecoloredImage, path first.
		GameUtils.removeCachedImage(key);
	}

	private static Image getCachedImage(String path) {
		// The leading slash makes a.png and /a.png one cache key and one resource path.
		if (!path.startsWith("/")) {
			path = '/' + path;
		}
		if (activeCache.containsKey(path)) {
			return (Image) activeCache.get(path);
		}
		Image image = createImageFromPath(path);
		// A missing image returns null and is not cached, as Hashtable.put refuses null.
		if (image != null)
			activeCache.put(path, image);
		return image;
	}

	public static Image createImageFromPath(String imagePath) {
		Image image = null;

		try {
			// On an IOException the error screen appears first; the finally block then shows a
			// second one because image is still null. Each screen blocks until it is dismissed.
			image = Image.createImage(imagePath);
		} catch (IOException e) {
			GameUtils.showErrorScreen("CreatImage error!|path = " + imagePath, e);
		} finally {
			// The finally block also runs for unchecked exceptions, which propagate after the
			// screen is dismissed.
			if (image == null) {
				GameUtils.logError("CreatImage error!|path = " + imagePath);
			}
		}

		return image;
	}

	public static void logError(String errorMessage) {
		showErrorScreen(errorMessage, null);
	}

	// 用于显示错误屏幕
	public static void showErrorScreen(String errorMessage, Throwable throwable) {
		// The throwable text is appended right after the message with no separator. The whole text
		// is then split at '|' and wrapped to 166 pixels of the UI font.
		String errorText = errorMessage;
		// 如果有异常对象，将异常信息添加到错误文本中
		if (throwable != null) {
			errorText += throwable.toString();
		}
		// 根据竖线将错误文本分割成多行
		String[] errorLines = splitChar(errorText, '|', 166);

		boolean isExit = false;
		Graphics canvasGraphics = GameCanvas.graphics;

		// Blocks the caller in its own loop: it polls keys, draws, repaints and sleeps 60 ms per
		// frame until isKeyPressed reports the exit key. The frame in which that key is seen is
		// still drawn.
		while (!isExit) {
			UiCanvas.updateKeys();
			// 按下该按键后退出屏幕
			if (UiCanvas.isKeyPressed(4096)) {
				isExit = true;
			}

			UiCanvas.releaseKeys();
			drawErrorLines(canvasGraphics, errorLines);

			GameCanvas.ui.repaintAndWait();
			GameCanvas.sleep(60L);
		}
	}

	// 用于在画布上绘制错误信息
	private static void drawErrorLines(Graphics canvasGraphics, String[] errorLines) {

		// The background is never cleared here, so whatever was on screen stays under the text.
		// Lines start 10 pixels down and step 20 pixels each.
		canvasGraphics.setColor(0xFFFF);
		for (int i = 0; i < errorLines.length; i++) {
			canvasGraphics.drawString(errorLines[i], 5, 10 + i * 20, Graphics.TOP | Graphics.LEFT);
		}
		canvasGraphics.drawString("返回", 5, 215, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static Image loadScaledImageCached(String path, int palette) {
		Image image = null;
		// The key is the path followed by the number, with no separator. removePaletteImage must
		// build exactly the same string.
		String key = path + palette;
		if (activeCache.containsKey(key))
			return (Image) activeCache.get(key);
		try {
			// The palette number is passed on but not used by loadImageByPath, so two palettes of
			// one path are decoded twice and kept as separate entries.
			image = loadImageByPath(palette, path);
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
		// A failed load is not cached: Hashtable.put throws NullPointerException for a null value.
		if (image != null)
			activeCache.put(key, image);
		return image;
	}

	/**
	 * 以路径加字节数组末尾4个字节的值作为缓存键
	 */
	private static Image loadImageKeyedCached(String path, int paramInt, byte[] paramArrayOfByte) {
		Image localImage = null;
		// Fewer than 4 bytes throws ArrayIndexOutOfBoundsException before any lookup. The key
		// joins the path with the last four bytes read big-endian: bytes 0, 0, 1, 2 give 258.
		int j = paramArrayOfByte.length;
		String str = path
				+ GameUtils.bytesToInt4(paramArrayOfByte[(j - 4)], paramArrayOfByte[(j - 3)], paramArrayOfByte[(j - 2)], paramArrayOfByte[(j - 1)]);
		if (activeCache.containsKey(str))
			return (Image) activeCache.get(str);
		try {
			// loadImageFromResource decodes only the path; paramInt and the bytes do not affect
			// the image.
			localImage = loadImageFromResource(path, paramInt, paramArrayOfByte);
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
		// A failed load is not cached: Hashtable.put throws NullPointerException for a null value.
		if (localImage != null)
			activeCache.put(str, localImage);
		return localImage;
	}

	/**
	 * 创建带透明通道的纯色背景图片
	 */
	private static Image createSolidImageChecked(int color, int width, int height) {
		if (!UiCanvas.alphaSupported)
			return null;
		Image image = null;
		try {
			image = createSolidImage(color, width, height);
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
		return image;
	}

	public static Image createSolidImage(int color, int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// The color is split in two. The low 24 bits fill the image, and the top byte goes to
		// offsetPixels, which adds it to every nonzero pixel.
		int rgb = color & 0xFFFFFF;
		int alpha = color & 0xFF000000;
		g.setColor(rgb);
		g.fillRect(0, 0, width, height);
		// Returns null when alpha is unsupported.
		return offsetPixels(alpha, image);
	}

	/**
	 * 在PNG字节数据中查找PLTE数据块，记录其长度并返回调色板数据的起始偏移，找不到时返回0
	 */
	private static int findMarkerOffset(byte[] paramArrayOfByte) {
		// Scanning starts at 33, which is the 8-byte PNG signature plus the 25-byte header chunk
		// (4 length, 4 type, 13 data, 4 CRC). So i always sits on a chunk's length field.
		for (int i = 33; i < paramArrayOfByte.length;) {
			// Bytes i+4 to i+7 hold the chunk type, compared as one big-endian number.
			if ((GameUtils.bytesToInt4(paramArrayOfByte[(i + 4)], paramArrayOfByte[(i + 5)], paramArrayOfByte[(i + 6)], paramArrayOfByte[(i + 7)])
					& 0xFFFFFFFF) == 1347179589L) {
				// Stores the chunk's data length in the shared pixelDataLength. replaceColors,
				// applyPixelFilter and the CRC step read it next, so this call must come before
				// them.
				pixelDataLength = (int) GameUtils.bytesToInt4(paramArrayOfByte[i], paramArrayOfByte[(i + 1)], paramArrayOfByte[(i + 2)], paramArrayOfByte[(i + 3)]);
				// i + 8 skips the length and type fields and lands on the first data byte.
				return i + 8;
			}
			// Each chunk takes 12 bytes of length, type and CRC plus its data, so this jumps to
			// the next chunk's length field.
			i += (int) (12L + GameUtils.bytesToInt4(paramArrayOfByte[i], paramArrayOfByte[(i + 1)], paramArrayOfByte[(i + 2)], paramArrayOfByte[(i + 3)]));
		}
		// 0 means no matching chunk was found, and pixelDataLength then keeps the value from an
		// earlier call.
		return 0;
	}

	public static long bytesToInt4(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4) {
		// Joins four bytes big-endian, masking each with 0xFF so negative bytes count as 128 to
		// 255: 0x00, 0x00, 0x01, 0x2C gives 300.
		return ((paramByte1 & 0xFF) << 24) + ((paramByte2 & 0xFF) << 16) + ((paramByte3 & 0xFF) << 8) + ((paramByte4 & 0xFF) << 0);
	}

	public static long bytesToRgb(byte paramByte1, byte paramByte2, byte paramByte3) {
		// Joins three bytes into 0xRRGGBB, the layout the palette code uses when it compares with
		// color ints.
		return ((paramByte1 & 0xFF) << 16) + ((paramByte2 & 0xFF) << 8) + ((paramByte3 & 0xFF) << 0);
	}

	/**
	 * Byte length of the chunk data found by the last findMarkerOffset call. It is shared static
	 * state read by the palette edit and CRC steps.
	 */
	public static int pixelDataLength = 0;

	/**
	 * 从资源文件中读取字节数据
	 */
	public static byte[] readResourceBytes(String resourcePath) {
		// An IOException is printed and null is returned. A missing resource gives a null stream,
		// and the first read then throws NullPointerException, which this catch does not handle.
		byte[] resourceBytes = null;
		// Copies one byte at a time into a growing buffer until read returns -1.
		try {
			// 创建字节输出流
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// 获取资源的输入流
			InputStream inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
			// 读取字节并写入输出流
			int data = 0;
			while ((data = inputStream.read()) > -1) {
				outputStream.write(data);
			}
			// 获取资源字节数组
			resourceBytes = outputStream.toByteArray();
			// 关闭输入流和输出流
			inputStream.close();
			inputStream = null;
			outputStream.close();
			outputStream = null;
		} catch (IOException localIOException) {
			// 捕获 IO 异常并打印异常信息
			localIOException.printStackTrace();
		}
		// 返回读取到的资源字节数组
		return resourceBytes;
	}

	/**
	 * 将指定路径的图像资源中指定颜色替换为新的颜色
	 */
	private static Image loadRecoloredFromResource(String resourcePath, int[] oldColors, int[] newColors) {
		// The palette chunk is edited in place in the raw PNG bytes. Its CRC covers type plus data
		// (from markerOffset - 4, for length + 4 bytes) and is written right after the data before
		// the bytes are decoded.
		Image image = null;
		// 读取资源字节数据
		byte[] resourceBytes = readResourceBytes(resourcePath);
		// 查找调色板数据块的偏移
		int markerOffset = findMarkerOffset(resourceBytes);
		// 替换图像中旧颜色为新颜色
		replaceColors(resourceBytes, markerOffset, oldColors, newColors);
		// 计算新数据块的 CRC32 校验值
		long newCrc = computeCrc(resourceBytes, markerOffset - 4, pixelDataLength + 4);
		// 将新 CRC32 校验值写回数据块中
		writeInt4(resourceBytes, markerOffset + pixelDataLength, newCrc);
		// 根据更新后的资源字节数据创建图像对象
		image = Image.createImage(resourceBytes, 0, resourceBytes.length);
		return image;
	}

	/**
	 * 这是使用RGB与tone对应的对该图片进行色调变化
	 */
	private static Image loadToneFromResource(String resourcePath, int operation, int value, int minValue, int maxValue) {
		Image image = null;
		// Runs the same steps as loadRecoloredFromResource with applyPixelFilter as the edit.
		// minValue becomes its divisor and maxValue its color.
		byte[] resourceBytes = readResourceBytes(resourcePath);// 读取字节数据流
		int startIndex = findMarkerOffset(resourceBytes);
		applyPixelFilter(resourceBytes, startIndex, operation, value, minValue, maxValue);

		long crc = computeCrc(resourceBytes, startIndex - 4, pixelDataLength + 4);
		writeInt4(resourceBytes, startIndex + pixelDataLength, crc);
		image = Image.createImage(resourceBytes, 0, resourceBytes.length);
		return image;
	}

	/**
	 * 按路径加载图片
	 */
	public static Image loadImageFromResource(String resourcePath, int alpha, byte[] carvedBytes) {
		Image image = null;
		// alpha and carvedBytes are not used. Only the path is decoded, with 0 passed as the
		// palette.
		image = loadImageByPath(0, resourcePath);
		return image;
	}

	/**
	 * 生成CRC32查找表
	 */
	private static long[] buildCrcTable() {
		// Builds the standard reflected CRC-32 table. Each index is shifted right 8 times, and the
		// polynomial 0xEDB88320 is XORed in whenever the bit shifted out is 1.
		long[] table = new long[256];
		for (int n = 0; n < 256; ++n) {
			int c = n;
			for (int k = 0; k < 8; ++k) {
				if ((c & 1) == 1)
					c = 0xEDB88320 ^ (c >>> 1);
				else
					c >>>= 1;
			}
			// The mask keeps a negative int result as its unsigned 32-bit value inside the long.
			table[n] = c & 0xFFFFFFFFL;
		}
		return table;
	}

	/**
	 * 计算字节数组指定区间的CRC32校验值
	 */
	private static long computeCrc(byte[] data, int offset, int length) {
		// Starts from all ones, and the final XOR inverts the result, as the PNG CRC requires.
		// Callers pass the chunk type and data only, not the length field.
		long crc = 4294967295L;
		// The 256-entry table is rebuilt on every call.
		long[] table = buildCrcTable();
		// Each byte is XORed into the low 8 bits to pick a table entry, and the register shifts
		// right 8. The & 0xFF also drops the sign extension of negative bytes.
		for (int i = offset; i < offset + length; ++i)
			crc = table[(int) ((crc ^ data[i]) & 0xFFL)] ^ (crc >> 8);
		return crc ^ 0xFFFFFFFFL;
	}

	/**
	 * 将调色板中与旧颜色相同的颜色替换为对应的新颜色
	 */
	private static void replaceColors(byte[] data, int offset, int[] oldColors, int[] newColors) {
		// Each palette entry's original color is compared against every old color, and newColors
		// must be at least as long as oldColors. If a color appears twice in oldColors, the later
		// pair wins. A color just written is not compared again, so old {A, B} and new {B, C} map
		// A to B and B to C.
		for (int i = 0; i < pixelDataLength; i += 3) {
			int color = (int) bytesToRgb(data[offset + i], data[offset + i + 1], data[offset + i + 2]);
			for (int j = 0; j < oldColors.length; ++j) {
				if (color == oldColors[j]) {
					data[offset + i] = (byte) (newColors[j] >> 16 & 0xFF);
					data[offset + i + 1] = (byte) (newColors[j] >> 8 & 0xFF);
					data[offset + i + 2] = (byte) (newColors[j] & 0xFF);
				}
			}
		}
	}

	public static Image loadImageByPath(int palette, String path) {
		// The palette argument does not affect the result.
		return createImageFromPath(path);
	}

	/**
	 * 按指定模式处理调色板中的颜色，每3个字节为一个RGB颜色
	 */
	private static void applyPixelFilter(byte[] data, int offset, int mode, int value, int divisor, int color) {
		// Every case edits pixelDataLength bytes from offset, three at a time, as R, G, B palette
		// entries; an unknown mode leaves the data unchanged. Results are stored as bytes, so
		// cases without clampValue keep only the low 8 bits.
		switch (mode) {
			case 0: // 按灰度向指定颜色着色
				for (int i = 0; i < pixelDataLength; i += 3) {
					int gray = ((data[offset + i] & 0xFF) + (data[offset + i + 1] & 0xFF) + (data[offset + i + 2] & 0xFF)) / 3;
					int r = value >> 16 & 0xFF;
					int g = value >> 8 & 0xFF;
					int b = value & 0xFF;
					// Gray 0 gives the target color and gray 255 gives white. With value 0xFF0000
					// and gray 128, R stays 255 and G and B become 255 * 128 / 255 = 128.
					data[offset + i] = (byte) ((255 - r) * gray / 255 + r);
					data[offset + i + 1] = (byte) ((255 - g) * gray / 255 + g);
					data[offset + i + 2] = (byte) ((255 - b) * gray / 255 + b);
				}
				break;
			case 1: { // 按value/divisor的比例向color混合
				int r = color >> 16 & 0xFF;
				int g = color >> 8 & 0xFF;
				int b = color & 0xFF;
				for (int i = 0; i < pixelDataLength; i += 3) {
					int oldR = data[offset + i] & 0xFF;
					int oldG = data[offset + i + 1] & 0xFF;
					int oldB = data[offset + i + 2] & 0xFF;
					// Moves each channel value/divisor of the way toward color: old 100, color 200
					// and 5/10 give 150. Weights outside 0 to divisor overshoot and are cut to 8
					// bits.
					data[offset + i] = (byte) ((r - oldR) * value / divisor + oldR);
					data[offset + i + 1] = (byte) ((g - oldG) * value / divisor + oldG);
					data[offset + i + 2] = (byte) ((b - oldB) * value / divisor + oldB);
				}
				break;
			}
			case 2: // 对比度
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					// Scales each channel's distance from 128 by (256 + value)^2 / 65536. Value 0
					// leaves colors unchanged; with value 64, channel 200 becomes (320 * 320 * 72
					// >> 16) + 128 = 240.
					int newR = (((256 + value) * (256 + value) * (r - 128)) >> 16) + 128;
					int newG = (((256 + value) * (256 + value) * (g - 128)) >> 16) + 128;
					int newB = (((256 + value) * (256 + value) * (b - 128)) >> 16) + 128;
					data[offset + i] = (byte) clampValue(newR, 0, 255);
					data[offset + i + 1] = (byte) clampValue(newG, 0, 255);
					data[offset + i + 2] = (byte) clampValue(newB, 0, 255);
				}
				break;
			case 3: // 反色
				for (int i = 0; i < pixelDataLength; i += 3) {
					data[offset + i] = (byte) (data[offset + i] ^ 0xFF);
					data[offset + i + 1] = (byte) (data[offset + i + 1] ^ 0xFF);
					data[offset + i + 2] = (byte) (data[offset + i + 2] ^ 0xFF);
				}
				break;
			case 4: // 灰度
				for (int i = 0; i < pixelDataLength; i += 3) {
					int gray = ((data[offset + i] & 0xFF) + (data[offset + i + 1] & 0xFF) + (data[offset + i + 2] & 0xFF)) / 3;
					data[offset + i] = (byte) gray;
					data[offset + i + 1] = (byte) gray;
					data[offset + i + 2] = (byte) gray;
				}
				break;
			case 5: // 按亮度阈值二值化
				for (int i = 0; i < pixelDataLength; i += 3) {
					// The threshold is compared with the channel sum, which runs from 0 to 765.
					// Sums at or below value become black and the rest white, since byte -1 is
					// 0xFF.
					if ((data[offset + i] & 0xFF) + (data[offset + i + 1] & 0xFF) + (data[offset + i + 2] & 0xFF) <= value) {
						data[offset + i] = 0;
						data[offset + i + 1] = 0;
						data[offset + i + 2] = 0;
					} else {
						data[offset + i] = -1;
						data[offset + i + 1] = -1;
						data[offset + i + 2] = -1;
					}
				}
				break;
			case 6: // 亮度超过阈值的颜色变为灰度
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					// Only entries whose channel sum is above value turn gray; darker entries keep
					// their color.
					if (r + g + b > value) {
						int gray = (r + g + b) / 3;
						data[offset + i] = (byte) gray;
						data[offset + i + 1] = (byte) gray;
						data[offset + i + 2] = (byte) gray;
					}
				}
				break;
			case 7: // 加上指定颜色
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					int addR = value >> 16 & 0xFF;
					int addG = value >> 8 & 0xFF;
					int addB = value & 0xFF;
					// Adds value's R, G and B bytes channel by channel and clamps at 255, so no
					// carry reaches the next channel.
					data[offset + i] = (byte) clampValue(r + addR, 0, 255);
					data[offset + i + 1] = (byte) clampValue(g + addG, 0, 255);
					data[offset + i + 2] = (byte) clampValue(b + addB, 0, 255);
				}
				break;
			case 8: // 非指定颜色替换为color
				for (int i = 0; i < pixelDataLength; i += 3) {
					// Compares the whole 0xRRGGBB entry with value. Only an exact match is kept;
					// every other entry becomes color.
					if (bytesToRgb(data[offset + i], data[offset + i + 1], data[offset + i + 2]) != value) {
						data[offset + i] = (byte) (color >> 16 & 0xFF);
						data[offset + i + 1] = (byte) (color >> 8 & 0xFF);
						data[offset + i + 2] = (byte) (color & 0xFF);
					}
				}
				break;
			case 9: // 非指定颜色变为灰度
				for (int i = 0; i < pixelDataLength; i += 3) {
					if (bytesToRgb(data[offset + i], data[offset + i + 1], data[offset + i + 2]) != value) {
						int gray = ((data[offset + i] & 0xFF) + (data[offset + i + 1] & 0xFF) + (data[offset + i + 2] & 0xFF)) / 3;
						data[offset + i] = (byte) gray;
						data[offset + i + 1] = (byte) gray;
						data[offset + i + 2] = (byte) gray;
					}
				}
				break;
			case 10: // 非指定颜色清除低位
				for (int i = 0; i < pixelDataLength; i += 3) {
					if (bytesToRgb(data[offset + i], data[offset + i + 1], data[offset + i + 2]) != value) {
						int r = data[offset + i] & 0xFF;
						int g = data[offset + i + 1] & 0xFF;
						int b = data[offset + i + 2] & 0xFF;
						// Shifting right and then left by value clears the low value bits: with
						// value 4, 0xAB becomes 0xA0. The same value is also the color that is
						// kept, so it serves as both a shift count and a 0xRRGGBB.
						data[offset + i] = (byte) (r >> value << value);
						data[offset + i + 1] = (byte) (g >> value << value);
						data[offset + i + 2] = (byte) (b >> value << value);
					}
				}
				break;
			case 11: // 减去指定颜色
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					int subR = value >> 16 & 0xFF;
					int subG = value >> 8 & 0xFF;
					int subB = value & 0xFF;
					// Subtracts value's bytes channel by channel, with a floor of 0.
					data[offset + i] = (byte) clampValue(r - subR, 0, 255);
					data[offset + i + 1] = (byte) clampValue(g - subG, 0, 255);
					data[offset + i + 2] = (byte) clampValue(b - subB, 0, 255);
				}
				break;
			case 12: // 怀旧色
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					// Each output channel is a weighted sum of R, G and B whose weights are scaled
					// by 65536, so >> 16 brings the sum back down before clamping.
					data[offset + i] = (byte) clampValue((25756 * r + 50397 * g + 12386 * b) >> 16, 0, 255);
					data[offset + i + 1] = (byte) clampValue((22872 * r + 44958 * g + 11010 * b) >> 16, 0, 255);
					data[offset + i + 2] = (byte) clampValue((17826 * r + 34996 * g + 8585 * b) >> 16, 0, 255);
				}
				break;
			case 13: // 各通道平方变暗
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					// Squares each channel and divides by 256, so 255 becomes 254 and 128 becomes
					// 64; darker channels drop faster.
					data[offset + i] = (byte) (r * r / 256);
					data[offset + i + 1] = (byte) (g * g / 256);
					data[offset + i + 2] = (byte) (b * b / 256);
				}
				break;
			case 14:
				for (int i = 0; i < pixelDataLength; i += 3) {
					int gray = ((data[offset + i] & 0xFF) + (data[offset + i + 1] & 0xFF) + (data[offset + i + 2] & 0xFF)) / 3;
					data[offset + i] = (byte) clampValue(gray, 0, 255);
					data[offset + i + 1] = (byte) clampValue(gray, 0, 255);
					data[offset + i + 2] = (byte) clampValue(255, 0, 255);
				}
			case 15:
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					// Each channel becomes the product of the other two divided by 256: R 0, G
					// 128, B 255 gives R 127, G 0, B 0.
					data[offset + i] = (byte) clampValue(g * b / 256, 0, 255);
					data[offset + i + 1] = (byte) clampValue(r * b / 256, 0, 255);
					data[offset + i + 2] = (byte) clampValue(r * g / 256, 0, 255);
				}
				break;
			case 16:
				for (int i = 0; i < pixelDataLength; i += 3) {
					int r = data[offset + i] & 0xFF;
					int g = data[offset + i + 1] & 0xFF;
					int b = data[offset + i + 2] & 0xFF;
					// Each channel becomes the signed square of the difference of the other two,
					// divided by 128, so a negative difference clamps to 0. G 200 and B 100 give R
					// = 100 * 100 / 128 = 78.
					data[offset + i] = (byte) clampValue(Math.abs(g - b) * (g - b) / 128, 0, 255);
					data[offset + i + 1] = (byte) clampValue(Math.abs(r - b) * (r - b) / 128, 0, 255);
					data[offset + i + 2] = (byte) clampValue(Math.abs(r - g) * (r - g) / 128, 0, 255);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 以大端序把4字节整数写入字节数组
	 */
	private static void writeInt4(byte[] data, int offset, long value) {
		// Writes the most significant byte first, as PNG stores its CRC field: 0x12345678 becomes
		// 12 34 56 78.
		for (int i = 0; i < 4; ++i)
			data[offset + i] = (byte) (int) ((value >> (24 - 8 * i)) & 0xFFL);
	}

	public static int ceilDiv(int dividend, int divisor) {
		// Rounds up for positive operands: ceilDiv(7, 2) is 3 + 1 = 4, and an exact division adds
		// nothing. A zero divisor throws ArithmeticException.
		return dividend / divisor + (dividend % divisor == 0 ? 0 : 1);
	}

	public static int sinTable(int paramInt) {
		// A full turn is 72 steps of 5 degrees, and sine holds 0 to 90 degrees scaled by 256, so
		// the other quadrants mirror or negate it. Step 30 (150 degrees) reads sine[6] = 127.
		// Expects a step count of zero or more, since % keeps the sign.
		paramInt %= 72;
		if (paramInt <= 18)
			return sine[paramInt];
		if (paramInt <= 36)
			return sine[(36 - paramInt)];
		if (paramInt <= 54)
			return -sine[(paramInt - 36)];
		return -sine[(72 - paramInt)];
	}

	public static int cosTable(int paramInt) {
		// Adding 18 steps is a 90° shift. For example, cosTable(0) = sinTable(18) = 256.
		return sinTable(paramInt + 18);
	}

	public static int clampValue(int value, int min, int max) {
		// Bounds in either order are accepted: clampValue(5, 10, 0) returns 5 and clampValue(-3,
		// 10, 0) returns 0.
		if (min > max) {
			int i = max;
			max = min;
			min = i;
		}
		if (value > max)
			return max;
		if (value < min)
			return min;
		return value;
	}

	public static int wrapValue(int value, int min, int max) {
		// Shifts by one span of max - min + 1 only. In 0 to 9, 12 becomes 2, but 25 becomes 15,
		// which is still outside the range.
		if (min > max) {
			int i = max;
			max = min;
			min = i;
		}
		if (value > max)
			return value - (max - min + 1);
		if (value < min)
			return value + (max - min + 1);
		return value;
	}

	/**
	 * Seeded from the clock when the class loads, so each run gets a different sequence.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	private static Hashtable spareCache = new Hashtable();

	public static int randomInRange(int min, int max) {
		// Bounds may come in either order and both are inclusive: randomInRange(3, 1) picks 1, 2
		// or 3.
		if (max < min) {
			int i = max;
			max = min;
			min = i;
		}
		// Math.abs(Integer.MIN_VALUE) stays negative, so in that one case the result can fall
		// below min.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	public static int randomUpTo(int max) {
		// Returns 0 to max inclusive. max = -1 makes the modulus zero and throws
		// ArithmeticException.
		return Math.abs(random.nextInt()) % (max + 1);
	}

	public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges are inclusive, so rectangles that only share a border line count as overlapping.
		return (left1 <= right2) && (right1 >= left2) && (top1 <= bottom2) && (bottom1 >= top2);
	}

	/**
	 * 按半角或全角逗号将给定的字符串分割成若干个子字符串，并返回一个字符串数组。paramChar和paramChar2用于统计分段数量。
	 */
	private static String[] splitTokens(String paramString, char paramChar, char paramChar2) {
		if (paramString == null)
			return null;
		// One trailing comma, half or full width, is dropped first, so 1,2, gives two tokens.
		if ((paramString.endsWith("，")) || (paramString.endsWith(",")))
			paramString = paramString.substring(0, paramString.length() - 1);
		// A leading single quote removes both the first and the last character, whatever the last
		// character is.
		if (paramString.startsWith("'"))
			paramString = paramString.substring(1, paramString.length() - 1);
		int k = 0;
		String str = paramString;
		int j = 1;
		int i = 0;
		// The array is sized by counting paramChar and paramChar2, but the split below always cuts
		// at ',' and '，'.
		for (i = 0; i < str.length(); ++i) {
			if ((str.charAt(i) == paramChar) || (str.charAt(i) == paramChar2))
				j++;
		}
		String[] arrayOfString = new String[j];
		// An empty string yields one empty token.
		arrayOfString[0] = "";
		i = 0;
		j = 0;
		while (i < str.length()) {
			for (; (i < str.length()) && (str.charAt(i) != '，') && (str.charAt(i) != ','); ++i)
				;
			arrayOfString[(j++)] = str.substring(k, i);
			if ((i < str.length()) && ((str.charAt(i) == ',') || (str.charAt(i) == '，')))
				++i;
			k = i;
		}
		// Slots left null when the text ends in a separator are cut off. For 1,2,, the first trim
		// gives 1,2, and the array is sized 3. Only 1 and 2 are filled, so the array shrinks to
		// two entries.
		while (arrayOfString[(arrayOfString.length - 1)] == null) {
			String[] arrayOfString1 = new String[arrayOfString.length - 1];
			System.arraycopy(arrayOfString, 0, arrayOfString1, 0, arrayOfString1.length);
			arrayOfString = arrayOfString1;
		}
		return arrayOfString;
	}

	/**
	 * 把逗号分隔的字符串解析为整数数组
	 */
	public static int[] parseIntArray(String text) {
		// Null text throws NullPointerException when tokens.length is read. An empty or
		// non-numeric token throws NumberFormatException, and spaces are not trimmed.
		String[] tokens = splitTokens(text, ',', '，');
		int[] values = new int[tokens.length];
		for (int i = 0; i < values.length; ++i)
			values[i] = Integer.parseInt(tokens[i]);
		return values;
	}

	/**
	 * 用于将字符串根据指定的分隔符进行分割，并根据最大行长度进行换行。这段代码涉及到了字符串处理、动态数组和换行等功能。
	 */
	public static String[] wrapText(String text, char separator, int maxWidth, boolean keepColorTags) {
		// Returns null, not an empty array, for null or empty text, so callers that index the
		// result must check it.
		if ((text == null) || (text.length() <= 0))
			return null;
		Vector lines = new Vector();
		Font font = UiCanvas.font;
		int lineWidth = 0;
		StringBuffer line = new StringBuffer();
		for (int k = 0; k < text.length(); ++k) {
			char c = text.charAt(k);
			// Both the separator and the newline character end a line, so two separators in a row
			// give an empty line.
			if ((c == separator) || (c == 10)) {
				lines.addElement(line.toString());
				line.delete(0, line.length());
				lineWidth = 0;
			} else if (c == 35) {
				// '#' starts a two-character color tag. It takes no width, is dropped unless
				// keepColorTags is set, and the character after it is skipped as well. With tags
				// kept, a '#' as the last character makes substring throw.
				if (keepColorTags)
					line.append(text.substring(k, k + 2));
				++k;
			} else if ((maxWidth > 0) && (lineWidth + font.charWidth(c) > maxWidth)) {
				// Reached only when maxWidth is positive; with 0 or less, lines break only at
				// separators.
				lines.addElement(line.toString());
				line.delete(0, line.length());
				lineWidth = 0;
				// This steps back so the character that overflowed starts the next line. A single
				// character wider than maxWidth would loop forever.
				--k;
			} else {
				lineWidth += font.charWidth(c);
				line.append(c);
			}
		}
		// A trailing partial line is added, but a text that ends in a separator gets no empty last
		// line.
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static String[] splitBarDefault(String text) {
		// Width 0 means lines break only at '|'.
		return splitBar(text, 0);
	}

	public static String[] splitBar(String text, int maxWidth) {
		return splitChar(text, '|', maxWidth);
	}

	public static String[] splitChar(String text, char separator, int maxWidth) {
		return GameUtils.wrapText(text, separator, maxWidth, false);
	}

	public static void gcAndSleep(int delay) {
		try {
			System.gc();
			// The sleep lasts twice delay milliseconds. For example, 0 only triggers a gc.
			Thread.sleep(2 * delay);
		} catch (InterruptedException localInterruptedException) {
		}
	}

	public static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	public static short[] copyShorts(short[] paramArrayOfShort) {
		// Null gives an empty array, never null, so callers can read length directly.
		if (paramArrayOfShort == null)
			return new short[0];
		short[] arrayOfShort = new short[paramArrayOfShort.length];
		GameUtils.arrayCopy(paramArrayOfShort, 0, arrayOfShort, 0, paramArrayOfShort.length);
		return arrayOfShort;
	}

	public static int[] copyInts(int[] paramArrayOfInt) {
		if (paramArrayOfInt == null)
			return new int[0];
		int[] arrayOfInt = new int[paramArrayOfInt.length];
		GameUtils.arrayCopy(paramArrayOfInt, 0, arrayOfInt, 0, paramArrayOfInt.length);
		return arrayOfInt;
	}

	/**
	 * 清空数组
	 */
	public static void clearArray(Object[] paramArrayOfObject) {
		// Sets every element to null so the referenced objects can be collected; the array keeps
		// its length.
		if (paramArrayOfObject != null) {
			for (int i = 0; i < paramArrayOfObject.length; ++i)
				paramArrayOfObject[i] = null;
			paramArrayOfObject = null;
		}
	}

	public static short[] appendShort(short[] paramArrayOfShort, short paramShort) {
		// Always returns a new array one element longer and leaves the input as it was, so callers
		// must keep the returned reference.
		if (paramArrayOfShort == null)
			return new short[] { paramShort };
		short[] arrayOfShort = new short[paramArrayOfShort.length + 1];
		System.arraycopy(paramArrayOfShort, 0, arrayOfShort, 0, paramArrayOfShort.length);
		arrayOfShort[paramArrayOfShort.length] = paramShort;
		return arrayOfShort;
	}

	public static short[] removeShortAt(short[] values, int index) {
		// Returns null for a null or empty array or an out-of-range index instead of throwing. For
		// {5, 6, 7} and index 1 it copies 5, then 7, giving {5, 7}.
		if ((values == null) || (values.length == 0) || (index < 0) || (index >= values.length))
			return null;
		short[] result = new short[values.length - 1];
		System.arraycopy(values, 0, result, 0, index);
		if (index < values.length - 1)
			System.arraycopy(values, index + 1, result, index, result.length - index);
		return result;
	}

	public static int indexOfInt(int paramInt, int[] paramArrayOfInt) {
		// Returns the index of the first match, or -1 for no match or a null array.
		if (paramArrayOfInt == null)
			return -1;
		for (int i = 0; i < paramArrayOfInt.length; ++i)
			if (paramInt == paramArrayOfInt[i])
				return i;
		return -1;
	}

	public static boolean containsInt(int paramInt, int[] paramArrayOfInt) {
		return GameUtils.indexOfInt(paramInt, paramArrayOfInt) >= 0;
	}

	public static boolean containsByte(byte paramByte, byte[] paramArrayOfByte) {
		return GameUtils.indexOfByte(paramByte, paramArrayOfByte) >= 0;
	}

	public static int indexOfShort(int paramInt, short[] paramArrayOfShort) {
		// The int is compared with each short widened to int, so a value outside the short range
		// never matches.
		if (paramArrayOfShort == null)
			return -1;
		for (int i = 0; i < paramArrayOfShort.length; ++i)
			if (paramInt == paramArrayOfShort[i])
				return i;
		return -1;
	}

	public static int indexOfByte(byte paramByte, byte[] paramArrayOfByte) {
		if (paramArrayOfByte == null)
			return -1;
		for (int i = 0; i < paramArrayOfByte.length; ++i)
			if (paramByte == paramArrayOfByte[i])
				return i;
		return -1;
	}

	public static boolean containsShort(int value, short[] values) {
		return GameUtils.indexOfShort(value, values) >= 0;
	}

	public static short[] sortShorts(short[] values, boolean distinct) {
		if (values == null)
			return new short[0];
		// Sorts a copy and leaves the input unchanged. Each position in turn takes any later
		// smaller value by swapping, which costs n * (n - 1) / 2 comparisons.
		short[] sorted = new short[values.length];
		System.arraycopy(values, 0, sorted, 0, values.length);
		for (int i = 0; i < sorted.length; ++i)
			for (int k = i + 1; k < sorted.length; ++k)
				if (sorted[i] > sorted[k]) {
					short s = sorted[i];
					sorted[i] = sorted[k];
					sorted[k] = s;
				}
		// When distinct is true, duplicates are removed after sorting by a linear check
		// against the values already kept.
		if (distinct) {
			short[] kept = new short[values.length];
			int i = 0;
			for (int k = 0; k < sorted.length; ++k) {
				boolean isNew = true;
				for (int j = 0; j < i; ++j)
					if (sorted[k] == kept[j]) {
						isNew = false;
						break;
					}
				if (isNew == true)
					kept[(i++)] = sorted[k];
			}
			// {3, 1, 3} sorts to {1, 3, 3} and, with distinct, ends as {1, 3}.
			sorted = new short[i];
			System.arraycopy(kept, 0, sorted, 0, i);
			kept = null;
		}
		return sorted;
	}

	public static String formatPercent(int value) {
		// The input is in hundredths of a percent, so 1234 prints as 12.34%. The cap of 10000
		// prints as 100.00%.
		value = Math.min(value, 10000);
		return formatDecimal(value, 100, 2) + '%';
	}

	public static String formatDecimal(int value, int divisor, int places) {
		// Returns null for a zero divisor.
		if (divisor == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		int digit = value / divisor;
		value %= divisor;
		sb.append(digit).append('.');
		// Digits come from long division, so they are cut, not rounded: formatDecimal(2, 3, 2)
		// gives 0.66.
		while (places > 0) {
			digit = value * 10 / divisor;
			value = value * 10 % divisor;
			sb.append(digit);
			--places;
		}
		return sb.toString();
	}

	public static Item[] vectorToArray(Vector vector) {
		// Null gives an empty array; an element that is not an Item throws ClassCastException.
		if (vector == null) {
			return new Item[0];
		}
		Item[] items = new Item[vector.size()];
		for (int i = 0; i < vector.size(); ++i) {
			items[i] = (Item) vector.elementAt(i);
		}

		return items;
	}

	/**
	 * 检查坐标[x, y]是否在矩形区域内。
	 * 
	 * @param x
	 *            坐标点的横坐标
	 * @param y
	 *            坐标点的纵坐标
	 * @param left
	 *            矩形区域的左上角横坐标
	 * @param top
	 *            矩形区域的左上角纵坐标
	 * @param right
	 *            矩形区域的右下角横坐标
	 * @param bottom
	 *            矩形区域的右下角纵坐标
	 * @return 如果坐标点在矩形区域内返回true，否则返回false
	 */
	public static boolean inRange(int x, int y, int left, int top, int right, int bottom) {
		// All four edges are inclusive.
		return (x <= right) && (x >= left) && (y <= bottom) && (y >= top);
	}

	public static void writeShorts(DataOutputStream paramDataOutputStream, short[] paramArrayOfShort) throws IOException {
		// No count is written, so the reader must already know the length; readShorts fills
		// exactly the array it is given. A null stream or array writes nothing.
		if ((paramDataOutputStream == null) || (paramArrayOfShort == null))
			return;
		for (int i = 0; i < paramArrayOfShort.length; ++i)
			paramDataOutputStream.writeShort(paramArrayOfShort[i]);
	}

	public static void writeInts(DataOutputStream paramDataOutputStream, int[] paramArrayOfInt) throws IOException {
		if ((paramDataOutputStream == null) || (paramArrayOfInt == null))
			return;
		for (int i = 0; i < paramArrayOfInt.length; ++i)
			paramDataOutputStream.writeInt(paramArrayOfInt[i]);
	}

	public static void readShorts(DataInputStream paramDataInputStream, short[] paramArrayOfShort) throws IOException {
		// Reads array.length values into the given array in place. A stream that ends early throws
		// EOFException, leaving earlier slots already overwritten.
		if ((paramDataInputStream == null) || (paramArrayOfShort == null))
			return;
		for (int i = 0; i < paramArrayOfShort.length; ++i)
			paramArrayOfShort[i] = paramDataInputStream.readShort();
	}

	public static void readInts(DataInputStream paramDataInputStream, int[] paramArrayOfInt) throws IOException {
		if ((paramDataInputStream == null) || (paramArrayOfInt == null))
			return;
		for (int i = 0; i < paramArrayOfInt.length; ++i)
			paramArrayOfInt[i] = paramDataInputStream.readInt();
	}

	public static String currentTimeString() {
		Date date = new Date();
		StringBuffer localStringBuffer = new StringBuffer();
		// Calendar fields 2, 5, 11 and 12 are month, day of month, 24-hour hour and minute. Months
		// start at zero, hence the + 1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Produces M/dd HH:mm: the month is not padded, and the other three fields get a leading
		// zero below 10.
		localStringBuffer.append(calendar.get(2) + 1);
		localStringBuffer.append("/");

		if (calendar.get(5) <= 9)
			localStringBuffer.append("0");
		localStringBuffer.append(calendar.get(5));

		localStringBuffer.append(" ");

		if (calendar.get(11) <= 9) // Hour
			localStringBuffer.append("0");
		localStringBuffer.append(calendar.get(11));
		localStringBuffer.append(":");

		if (calendar.get(12) <= 9) // Minute
			localStringBuffer.append("0");
		localStringBuffer.append(calendar.get(12));

		return localStringBuffer.toString();
	}

	/**
	 * 根据进度进行颜色的渐变
	 */
	public static int blendColors(int progress, int totalSteps, int startColor, int endColor) {
		// Progress at or below 0 returns startColor, and progress at or above totalSteps returns
		// endColor, so a totalSteps of 0 never reaches the division.
		if (progress <= 0) {
			return startColor;
		}

		if (progress >= totalSteps) {
			return endColor;
		}

		int startAlpha = startColor >> 24 & 0xFF;
		int startRed = startColor >> 16 & 0xFF;
		int startGreen = startColor >> 8 & 0xFF;
		int startBlue = startColor & 0xFF;

		int endAlpha = endColor >> 24 & 0xFF;
		int endRed = endColor >> 16 & 0xFF;
		int endGreen = endColor >> 8 & 0xFF;
		int endBlue = endColor & 0xFF;

		// Each channel moves linearly and is truncated. Halfway from 0xFF000000 to 0xFFFFFFFF,
		// alpha stays 255 and each color gives 0 + 255 * 5 / 10 = 127, so the result is
		// 0xFF7F7F7F.
		int currentAlpha = (startAlpha + (endAlpha - startAlpha) * progress / totalSteps) << 24;
		int currentRed = (startRed + (endRed - startRed) * progress / totalSteps) << 16;
		int currentGreen = (startGreen + (endGreen - startGreen) * progress / totalSteps) << 8;
		int currentBlue = startBlue + (endBlue - startBlue) * progress / totalSteps;

		return currentAlpha + currentRed + currentGreen + currentBlue;
	}

	// 设置中开启震动时才震动
	public static void vibrate2(int duration) {
		if (GameSettings.configLevels[1] == 1) {
			Display.getDisplay(GameMIDlet.instance).vibrate(duration);
		}
	}

	/**
	 * True only while the last setVolume level was above 0; playSoundWithVolume will not start
	 * playback while it is false.
	 */
	public static boolean soundEnabled = false;
	/**
	 * -1 means no sound has been requested yet, and stopSound then does nothing.
	 */
	public static int soundId = -1;
	public static boolean soundLoop = true;

	/**
	 * The current MIDI player. It is null until loadSound succeeds, and again after stopSound
	 * closes it.
	 */
	public static Player player;
	public static VolumeControl volumeControl;

	/**
	 * Volume used by playSound and by loadSound right after it creates a player.
	 */
	public static int defaultVolume = 50;

	public static String defaultSuffix = "888";

	public static int fontSizeSmall = 65;
	public static int fontSizeLarge = 101;

	public static int cursorOffset = 0;
	public static boolean menuOpen = false;
	public static boolean useUcWap = true;
	public static boolean featureEnabled = true;

	// 从/s.bin中读取第paramInt段MIDI数据并创建播放器
	private static void loadSound(int paramInt) {
		// Any failure, including a missing resource or an index beyond the count, is swallowed and
		// leaves player as it was.
		try {
			InputStream localInputStream = null;
			int j = 0;

			// /s.bin starts with a count, then that many ints whose differences give each
			// segment's length, then the segment bytes in order.
			localInputStream = "/s.bin".getClass().getResourceAsStream("/s.bin");
			DataInputStream localDataInputStream = new DataInputStream(localInputStream);
			j = localDataInputStream.readInt();

			int[] arrayOfInt = new int[j];
			for (int k = 0; k < j; ++k)
				arrayOfInt[k] = localDataInputStream.readInt();
			// If paramInt is not below the count, the loop ends without creating a player.
			for (int k = 0; k < j;) {
				int i = 0;
				// The last index has no following offset, so its length is taken as 0.
				if (k < j - 1)
					i = arrayOfInt[(k + 1)] - arrayOfInt[k];
				// Segments before the wanted one are skipped by their length. The wanted segment
				// is read whole and handed to a new player as MIDI.
				if (k < paramInt) {
					localDataInputStream.skipBytes(i);
					++k;
				} else {
					byte[] arrayOfByte = new byte[i];
					localDataInputStream.readFully(arrayOfByte);
					localInputStream = new ByteArrayInputStream(arrayOfByte);
					player = Manager.createPlayer(localInputStream, "audio/midi");
					localInputStream.close();
					localInputStream = null;
					// realize and prefetch run before getControl, so the VolumeControl can be
					// looked up on a realized player.
					player.realize();
					player.prefetch();
					localInputStream = null;
					localDataInputStream.close();
					localDataInputStream = null;
					volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
					setVolume(defaultVolume);
					break;
				}
			}
		} catch (Throwable localThrowable) {
		}
	}

	public static void setVolume(int level) {
		// A level of 0 or less clears soundEnabled and stops the current sound. A positive level
		// only reaches the control if a player already exists.
		soundEnabled = level > 0;
		if (soundEnabled) {
			if ((player != null) && (volumeControl != null))
				volumeControl.setLevel(level);
		} else
			stopSound();
	}

	public static void playSound(int id, boolean loop) {
		GameUtils.playSoundWithVolume(id, loop, defaultVolume);
	}

	private static void playSoundWithVolume(int id, boolean loop, int volume) {
		// Any id of 0 or more becomes 0, so only the first segment of /s.bin is ever loaded; any
		// positive volume becomes 100.
		if (id >= 0)
			id = 0;
		if (volume > 0)
			volume = 100;
		// A negative id or a volume of 0 or less only records soundId and soundLoop without
		// playing.
		if ((id < 0) || (volume <= 0)) {
			soundId = id;
			soundLoop = loop;
		} else {
			if (UiCanvas.paused)
				return;
			// State 400 is Player.STARTED. Requesting the sound that is already playing only
			// resets the volume and does not restart it.
			if ((soundId == id) && (player != null) && (player.getState() == 400)) {
				setVolume(volume);
				return;
			}
			try {
				// A different id closes the old player through stopSound, so the null check below
				// loads the new segment.
				if (soundId != id)
					stopSound();
				soundId = id;
				soundLoop = loop;
				// soundEnabled reflects the last setVolume call. Until some call has passed a
				// positive level, nothing starts here, even though soundId and soundLoop are
				// already updated.
				if (!(soundEnabled)) {
					return;
				}
				if (player == null)
					loadSound(soundId);
				// loadSound leaves player null when the clip cannot be loaded; nothing plays then.
				if (player == null)
					return;
				if (player.getState() == 400)
					player.stop();
				// A loop count of -1 repeats without end; 1 plays once.
				if (loop)
					player.setLoopCount(-1);
				else
					player.setLoopCount(1);
				player.start();
				setVolume(volume);
			} catch (MediaException localMediaException) {
			}
		}
	}

	public static void stopSound() {
		// Does nothing before any sound has been requested.
		if (soundId == -1)
			return;
		if (player != null)
			try {
				// Stops a started player, releases a prefetched one (state 300) and closes it.
				// player is then cleared so the next play loads again.
				if (player.getState() == 400)
					player.stop();
				if (player.getState() == 300)
					player.deallocate();
				player.close();
				player = null;
			} catch (Throwable localThrowable) {
				// A failure while stopping opens the blocking error screen.
				showErrorScreen("loadsound ", localThrowable);
			}
	}

	public static void idle() {
	}

	public static String getInfoText(byte paramByte) {
		// Ids with no case return ERROR.
		String str = "ERROR";
		switch (paramByte) {
			case 0: // 操作说明
				str = "【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|左软键：确定/游戏中调出商城菜单|右软键：返回/游戏中调出角色属性菜单|7键：剧情提示|9键：御剑飞行|";

				// 客服电话和邮箱
				str = str + "|客服电话:|010-55501234-100|Email:|support@nova-games.example";

				break;
			case 1: // 版权信息
				str = "《东风破-啸傲江湖》|版本：1.0.0|星河互娱工作室|客服电话:|010-55501234-100|Email:|support@nova-games.example";
				break;
			case 2: // 计费信息
			{
				int i = 5;
				switch (i) {
					case 0:
						break;
					case 5:
						// A sentCount of 0 selects the two-message text; any other count selects
						// the text for one remaining message.
						if (GameCanvas.sentCount == 0)
							str = "信息费1元/条(共2条，合计2元)，不含通信费,客服电话:010-55505678";
						else
							str = "信息费1元/条(共1条，合计1元，您已经发送过1条了)，不含通信费,客服电话:010-55505678";
						break;
					case 10:
						str = "需支付信息费2元，需发送2条短信，1元/条（不含通信费）";
						break;
					case 12:
						if (GameCanvas.consumedCount < 10)
							str = "需支付信息费2元，需发送1条短信，2元/条（不含通信费,10条封顶）";
						else
							str = "你已消费10条，此功能免费。";
						break;
					default:
						str = "需支付信息费2元，需发送1条短信，2元/条（不含通信费）";
						break;
				}
			}
				break;
			case 3: // 厂商
				str = "Sony-Ericsson";
				break;
			case 4:
				str = "NV";
				break;
			case 5: // 通道号
				// getAppProperty returns null when the property is not defined, so ids 5, 10 and
				// 20 can return null.
				str = ((MIDlet) GameMIDlet.instance).getAppProperty("Channel-ID");
				break;
			case 6: // 开启全部
				str = "（此处购买将开启所有剧情）。需支付信息费4元，需发送2条短信，2元/条（不含通信费）";
				break;
			case 7:
				str = "需花费8000银。";
				break;
			case 100:
				str = new String(new byte[] { 106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116 });
				break;
			case 101:
				str = new String(new byte[] { 101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114 });
				break;
			case 102:
				str = new String(new byte[] { 88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110 });
				break;
			case 103:
				str = new String(new byte[] { 88, 77, 101, 115, 115, 97, 103, 101 });
				break;
			case 10: // 版本号
				str = ((MIDlet) GameMIDlet.instance).getAppProperty("MIDlet-Version");
				break;
			case 20: // 游戏中心Url
				str = ((MIDlet) GameMIDlet.instance).getAppProperty("GameCenterUrl");
				break;
			case 21: // 渠道url
				// The useUcWap flag chooses between the two address strings.
				if (GameUtils.useUcWap) {
					str = "http://g2.ucweb.com/ucgame/wap/provider?id=APP_ID&ch=CHANNEL_ID";
				} else {
					str = "http://wap.nova-games.example";
				}
				break;
			case 22: // 渠道url
				str = "http://yx.d.cn/wml/pdcs.jw?act=index&id=APP_ID";
				break;
			case 25: // 渠道url
				str = "http://portal-one.example/com.php?id=APP_ID";
				break;
			case 26: // 渠道url
				str = "http://wap.portal-two.example/changshang/vendor.asp";
				break;
			case 27: // 渠道url
				str = "http://portal-three.example/?cid=APP_ID";
				break;
			case 29: // UC
				str = "http://g.uc.cn/ucgame/wap/provider?id=APP_ID&ch=CHANNEL_ID";
				break;
		}
		return str;
	}

	/**
	 * Sine of 0 to 90 degrees in 5-degree steps, scaled by 256 and read by sinTable and cosTable.
	 */
	public static final int[] sine = { 0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256 };

	public static void copyRegion(int[] dest, int destWidth, int[] src, int srcWidth, int x, int y, boolean skipZero) {
		// Row counts round up like ceilDiv, so a partial last row still counts.
		int destRows = dest.length / destWidth + (dest.length % destWidth == 0 ? 0 : 1);
		int srcRows = src.length / srcWidth + (src.length % srcWidth == 0 ? 0 : 1);
		// Copying is clipped at the destination's right and bottom edges, so a source that reaches
		// past them is cut off. x and y are expected to be 0 or more.
		for (int row = y; row < Math.min(destRows, y + srcRows); ++row)
			for (int col = x; col < Math.min(destWidth, x + srcWidth); ++col) {
				int destIndex = col + row * destWidth;
				// srcIndex is the same pixel measured from the source's top-left corner.
				int srcIndex = col - x + (row - y) * srcWidth;
				// When skipZero is true, source pixels equal to 0 are skipped so the
				// destination shows through.
				if ((skipZero) && (src[srcIndex] == 0))
					continue;
				dest[destIndex] = src[srcIndex];
			}
	}

}
