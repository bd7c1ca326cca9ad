/*
 * Loads a level's tile map from a binary resource and draws the part of it that falls inside a
 * view window scrolled by offsetX and offsetY. load fills in the grid size, the layers and the
 * collision cells, but reads no images. reloadImages must therefore run before anything shows, and
 * releaseImages or dispose drop the images again. drawLayers draws layers in index order, so later
 * layers paint over earlier ones, and each tile layer is clipped to the visible columns and rows.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map of a level, read from the resource "/m" + mapId:
 * s16 columns, rows, tileWidth, tileHeight; u8 layer count; per layer u8 kind, UTF image path,
 * then s16 x, y (kind 0, picture) or s16 tile ids row-major, -1 empty (kind 2/3, tiles);
 * then s8 collision cells row-major (-1 free, 0 wall, 4..9 height levels).
 */
public class TileMap {
	public int columns;
	public int rows;
	public int tileWidth;
	public int tileHeight;
	public Layer[] layers;
	public int layerCount;
	public Collision collision;
	public int offsetX;
	public int offsetY;
	public boolean drawAllLayers;
	public boolean forceRedraw;
	public int viewWidth;
	public int viewHeight;

	public static TileMap load(int mapId, int viewWidth, int viewHeight) throws Exception {
		String path = "/m" + mapId;
		// The path is absolute, so it resolves from the root of the resources. A missing resource
		// gives null, and the first readShort then fails with a NullPointerException.
		DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
		TileMap map = new TileMap();
		map.viewWidth = viewWidth;
		map.viewHeight = viewHeight;
		map.columns = in.readShort();
		map.rows = in.readShort();
		map.tileWidth = in.readShort();
		map.tileHeight = in.readShort();
		map.layerCount = in.readUnsignedByte();
		map.layers = new Layer[map.layerCount];
		// One entry per grid cell. For example, a 20×15 map reads 300 tile ids per tile layer and
		// 300 collision bytes.
		int cellCount = map.columns * map.rows;
		for (int i = 0; i < map.layerCount; i++) {
			Layer layer = new Layer();
			layer.kind = in.readUnsignedByte();
			layer.imagePath = in.readUTF();
			layer.tileWidth = map.tileWidth;
			layer.tileHeight = map.tileHeight;
			// Only kind 0 is treated as a picture. Every other kind reads a full tile grid.
			if (layer.kind == 0) {
				layer.x = in.readShort();
				layer.y = in.readShort();
			} else {
				layer.tiles = new short[cellCount];
				for (int c = 0; c < cellCount; c++) {
					layer.tiles[c] = in.readShort();
				}
			}
			map.layers[i] = layer;
		}
		map.collision = new Collision();
		map.collision.cells = new byte[cellCount];
		// Needs exactly cellCount bytes left in the resource; a shorter resource throws
		// EOFException.
		in.readFully(map.collision.cells);
		in.close();
		return map;
	}

	public void drawLayers(Graphics g, int from, int to) {
		for (int i = from; i <= to; i++) {
			this.drawLayer(g, i);
		}
	}

	/** Draws the visible part of one layer; nothing while its image is not loaded. */
	public void drawLayer(Graphics g, int index) {
		Layer layer = this.layers[index];
		if (layer == null || layer.image == null) {
			return;
		}
		if (layer.kind == 0) {
			g.drawImage(layer.image, layer.x - this.offsetX, layer.y - this.offsetY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Column and row range covered by the view. For example, with 16-pixel tiles, offsetX 40
		// and viewWidth 176, the columns run from 40/16 = 2 to 215/16 = 13, clamped to columns -
		// 1.
		int firstCol = Math.max(0, this.offsetX / this.tileWidth);
		int firstRow = Math.max(0, this.offsetY / this.tileHeight);
		int lastCol = Math.min(this.columns - 1, (this.offsetX + this.viewWidth - 1) / this.tileWidth);
		int lastRow = Math.min(this.rows - 1, (this.offsetY + this.viewHeight - 1) / this.tileHeight);
		for (int y = firstRow; y <= lastRow; y++) {
			for (int x = firstCol; x <= lastCol; x++) {
				short tileId = layer.tiles[y * this.columns + x];
				// Negative ids, such as -1, mark empty cells and draw nothing.
				if (tileId >= 0) {
					layer.drawTile(g, x * this.tileWidth - this.offsetX, y * this.tileHeight - this.offsetY, tileId);
				}
			}
		}
	}

	/**
	 * Stores the offsets without clamping. drawLayer's max/min keeps the tile loops inside the
	 * grid.
	 */
	public void scrollTo(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/** Per-frame hook; the tiles are not animated. */
	public void tick() {
	}

	public void reloadImages() {
		for (int i = 0; i < this.layerCount; i++) {
			// Layers with an empty image path are skipped and keep a null image, so they stay
			// undrawn.
			if (this.layers[i] != null && this.layers[i].imagePath.length() > 0) {
				this.layers[i].image = GameUtils.loadImage(this.layers[i].imagePath);
			}
		}
	}

	public void releaseImages() {
		for (int i = 0; i < this.layerCount; i++) {
			if (this.layers[i] != null && this.layers[i].image != null) {
				this.layers[i].image = null;
				GameUtils.removeCachedImage(this.layers[i].imagePath);
			}
		}
	}

	public void dispose() {
		this.releaseImages();
		// layers is null afterwards, so any later drawLayer or reloadImages call on this map would
		// throw.
		this.layers = null;
		this.collision = null;
	}

	public static class Layer {
		public int kind;
		public String imagePath;
		public Image image;
		public int x;
		public int y;
		public short[] tiles;
		public int tileWidth;
		public int tileHeight;

		/** Draws tile tileId of the tileset at screen position sx, sy. */
		public void drawTile(Graphics g, int sx, int sy, int tileId) {
			if (this.image == null) {
				return;
			}
			// Tiles are numbered row by row across the tileset image. A 128-pixel-wide tileset of
			// 16×16 tiles holds 8 per row, so tile 19 is cut from (48, 32).
			int perRow = this.image.getWidth() / this.tileWidth;
			g.drawRegion(this.image, tileId % perRow * this.tileWidth, tileId / perRow * this.tileHeight, this.tileWidth, this.tileHeight, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static class Collision {
		/**
		 * One byte per map cell, indexed like the tile grids as y * columns + x.
		 */
		public byte[] cells;
	}
}
