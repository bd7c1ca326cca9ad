/*
 * Loads binary item tables into three static sets (0, 1 and 2) and turns their rows into Item
 * objects. loadTable reads a row count and parses each row into staging arrays with readRow.
 * activateSet then hands those arrays to the chosen set's tables, and clearStaging drops the
 * staging references. loadItem points the shared cur fields at one row, and buildItem maps them
 * onto Item fields by set and layout; every call overwrites the cur fields, so buildItem reads
 * whichever row was selected last. Reward filtering for set 1 bounds ids by the row counts of sets
 * 1 and 0, so those tables should be loaded first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemTable {
	/**
	 * These point at the row most recently selected by loadItem; buildItem reads only these, never
	 * the set tables directly.
	 */
	public static short[] curShorts;
	public static int[] curInts;
	public static boolean[] curFlags;
	public static short[][] curShortGroups;
	public static byte[] curBytes;
	public static String[] curStrings;
	public static byte[][] curByteGroups;
	/**
	 * Element 0 is stored as the item type in every layout. For sets 1 and 2 loadItem also passes
	 * it as the layout.
	 */
	public static byte[] curTypeBytes;
	/**
	 * Row count of set 1; it stays 0 until that table is loaded and is the upper bound
	 * filterTargets uses for reward item ids.
	 */
	public static int set1Count;
	/**
	 * Each set's tables are parallel arrays indexed by row, and each entry holds the matching
	 * section of that row.
	 */
	public static short[][] tableShorts1;
	public static int[][] tableInts1;
	public static boolean[][] tableFlags1;
	public static short[][][] tableShortGrids1;
	public static byte[][] tableBytes1;
	public static String[][] tableStrings1;
	public static byte[][][] tableByteGrids1;
	public static byte[][] tableTailBytes1;
	/**
	 * Row count of set 0; filterTargets uses it to bound reward equipment ids.
	 */
	public static int set0Count;
	public static short[][] tableShorts0;
	public static int[][] tableInts0;
	public static boolean[][] tableFlags0;
	public static short[][][] tableShortGrids0;
	public static byte[][] tableBytes0;
	public static String[][] tableStrings0;
	public static byte[][][] tableByteGrids0;
	public static byte[][] tableTailBytes0;
	public static int set2Count;
	public static short[][] tableShorts2;
	public static int[][] tableInts2;
	public static boolean[][] tableFlags2;
	public static short[][][] tableShortGrids2;
	public static byte[][] tableBytes2;
	public static String[][] tableStrings2;
	public static byte[][][] tableByteGrids2;
	public static byte[][] tableTailBytes2;
	public static String[][] stagedStringsUnused;
	/**
	 * Filled by readRow during loadTable, then handed over whole to one set by activateSet.
	 */
	public static short[][] stagedShortRows;
	public static int[][] stagedIntRows;
	public static boolean[][] stagedFlagRows;
	public static short[][][] stagedShortGrids;
	public static byte[][] stagedLeadBytes;
	public static String[][] stagedStrings;
	public static byte[][][] stagedByteGrids;
	public static byte[][] stagedTailBytes;
	public static byte[] scratchBytes;
	/**
	 * Three rows of label strings padded with empty entries; the first two rows hold 12 entries
	 * and the third holds 10.
	 */
	public static final String[][] categoryNames = new String[][] { 
		{ "\u6b66\u5668", "\u5934\u76d4", "\u94e0\u7532", "\u9970\u54c1", "\u978b\u5b50", "\u795e\u5668", "", "", "", "", "", "" }, 
		{ "\u6062\u590d\u7269\u54c1", "\u79d8\u7c4d", "\u8f85\u52a9\u7269\u54c1", "\u4efb\u52a1\u7269\u54c1", "\u6c5f\u6e56\u5fd7", "\u4efb\u52a1", "", "", "", "", "", "" }, 
		{ "\u653b\u51fb\u6280\u80fd", "\u8f85\u52a9\u6280\u80fd", "\u88ab\u52a8\u6280\u80fd", "\u7279\u6b8a\u6280\u80fd", "", "", "", "", "", "" } 
		};

	public static void loadTable(final String path, final int set) {
		final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		int n = 0;
		try {
			// The file starts with a signed short row count, followed by that many rows in
			// readRow's format.
			n = stream.readShort();
			// A set other than 0, 1 or 2 stores no count, and activateSet ignores it too, so its
			// parsed rows are discarded.
			switch (set) {
				case 1: {
					ItemTable.set1Count = n;
					break;
				}
				case 0: {
					ItemTable.set0Count = n;
					break;
				}
				case 2: {
					ItemTable.set2Count = n;
					break;
				}
			}
			allocateStaging(n);
			for (int i = 0; i < n; ++i) {
				readRow(i, stream, set);
			}
			// Activation runs only after every row has parsed. A failed read jumps to the catch,
			// so the set keeps whatever tables it had before.
			activateSet(set);
			clearStaging();
		} catch (IOException ex) {
		} finally {
			try {
				stream.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Reads one row in a fixed section order that must match the file: lead byte, flags, bytes,
	 * shorts, ints, byte grid, short grid, UTF strings, tail bytes. Each section and each grid row
	 * is preceded by a signed byte count, so each holds at most 127 entries. A count of zero gives
	 * an empty array.
	 */
	private static void readRow(final int index, final DataInputStream stream, final int set) throws IOException {
		final byte leadByte = stream.readByte();
		ItemTable.stagedFlagRows[index] = new boolean[stream.readByte()];
		for (int i = 0; i < ItemTable.stagedFlagRows[index].length; ++i) {
			ItemTable.stagedFlagRows[index][i] = stream.readBoolean();
		}
		// One extra slot is reserved so that the lead byte, read first, sits at index 0 and the
		// counted bytes start at index 1.
		ItemTable.stagedLeadBytes[index] = new byte[stream.readByte() + 1];
		for (int j = 1; j < ItemTable.stagedLeadBytes[index].length; ++j) {
			ItemTable.stagedLeadBytes[index][j] = stream.readByte();
		}
		ItemTable.stagedLeadBytes[index][0] = leadByte;
		ItemTable.stagedShortRows[index] = new short[stream.readByte()];
		for (int k = 0; k < ItemTable.stagedShortRows[index].length; ++k) {
			ItemTable.stagedShortRows[index][k] = stream.readShort();
		}
		ItemTable.stagedIntRows[index] = new int[stream.readByte()];
		for (int l = 0; l < ItemTable.stagedIntRows[index].length; ++l) {
			ItemTable.stagedIntRows[index][l] = stream.readInt();
		}
		ItemTable.stagedByteGrids[index] = new byte[stream.readByte()][];
		for (int n2 = 0; n2 < ItemTable.stagedByteGrids[index].length; ++n2) {
			ItemTable.stagedByteGrids[index][n2] = new byte[stream.readByte()];
			for (int n3 = 0; n3 < ItemTable.stagedByteGrids[index][n2].length; ++n3) {
				ItemTable.stagedByteGrids[index][n2][n3] = stream.readByte();
			}
		}
		ItemTable.stagedShortGrids[index] = new short[stream.readByte()][];
		for (int n4 = 0; n4 < ItemTable.stagedShortGrids[index].length; ++n4) {
			ItemTable.stagedShortGrids[index][n4] = new short[stream.readByte()];
			for (int n5 = 0; n5 < ItemTable.stagedShortGrids[index][n4].length; ++n5) {
				ItemTable.stagedShortGrids[index][n4][n5] = stream.readShort();
			}
		}
		ItemTable.stagedStrings[index] = new String[stream.readByte()];
		for (int n6 = 0; n6 < ItemTable.stagedStrings[index].length; ++n6) {
			// readUTF reads a two-byte length followed by modified UTF-8 data.
			ItemTable.stagedStrings[index][n6] = stream.readUTF();
		}
		ItemTable.stagedTailBytes[index] = new byte[stream.readByte()];
		for (int n7 = 0; n7 < ItemTable.stagedTailBytes[index].length; ++n7) {
			ItemTable.stagedTailBytes[index][n7] = stream.readByte();
		}
	}

	/**
	 * Assigns references rather than copying, so once clearStaging runs, the set's tables are the
	 * only holders of the parsed rows. Unknown set values change nothing.
	 */
	public static void activateSet(final int set) {
		switch (set) {
			case 1: {
				ItemTable.tableShorts1 = ItemTable.stagedShortRows;
				ItemTable.tableInts1 = ItemTable.stagedIntRows;
				ItemTable.tableFlags1 = ItemTable.stagedFlagRows;
				ItemTable.tableShortGrids1 = ItemTable.stagedShortGrids;
				ItemTable.tableBytes1 = ItemTable.stagedLeadBytes;
				ItemTable.tableStrings1 = ItemTable.stagedStrings;
				ItemTable.tableByteGrids1 = ItemTable.stagedByteGrids;
				ItemTable.tableTailBytes1 = ItemTable.stagedTailBytes;
				break;
			}
			case 0: {
				ItemTable.tableShorts0 = ItemTable.stagedShortRows;
				ItemTable.tableInts0 = ItemTable.stagedIntRows;
				ItemTable.tableFlags0 = ItemTable.stagedFlagRows;
				ItemTable.tableShortGrids0 = ItemTable.stagedShortGrids;
				ItemTable.tableBytes0 = ItemTable.stagedLeadBytes;
				ItemTable.tableStrings0 = ItemTable.stagedStrings;
				ItemTable.tableByteGrids0 = ItemTable.stagedByteGrids;
				ItemTable.tableTailBytes0 = ItemTable.stagedTailBytes;
				break;
			}
			case 2: {
				ItemTable.tableShorts2 = ItemTable.stagedShortRows;
				ItemTable.tableInts2 = ItemTable.stagedIntRows;
				ItemTable.tableFlags2 = ItemTable.stagedFlagRows;
				ItemTable.tableShortGrids2 = ItemTable.stagedShortGrids;
				ItemTable.tableBytes2 = ItemTable.stagedLeadBytes;
				ItemTable.tableStrings2 = ItemTable.stagedStrings;
				ItemTable.tableByteGrids2 = ItemTable.stagedByteGrids;
				ItemTable.tableTailBytes2 = ItemTable.stagedTailBytes;
				break;
			}
		}
	}

	/**
	 * An index outside the set's table throws ArrayIndexOutOfBoundsException when the cur fields
	 * are selected.
	 */
	public static Item loadItem(final int set, final int index) {
		switch (set) {
			case 1: {
				ItemTable.curShorts = ItemTable.tableShorts1[index];
				ItemTable.curInts = ItemTable.tableInts1[index];
				ItemTable.curFlags = ItemTable.tableFlags1[index];
				ItemTable.curShortGroups = ItemTable.tableShortGrids1[index];
				ItemTable.curBytes = ItemTable.tableBytes1[index];
				ItemTable.curStrings = ItemTable.tableStrings1[index];
				ItemTable.curByteGroups = ItemTable.tableByteGrids1[index];
				ItemTable.curTypeBytes = ItemTable.tableTailBytes1[index];
				break;
			}
			case 0: {
				ItemTable.curShorts = ItemTable.tableShorts0[index];
				ItemTable.curInts = ItemTable.tableInts0[index];
				ItemTable.curFlags = ItemTable.tableFlags0[index];
				ItemTable.curShortGroups = ItemTable.tableShortGrids0[index];
				ItemTable.curBytes = ItemTable.tableBytes0[index];
				ItemTable.curStrings = ItemTable.tableStrings0[index];
				ItemTable.curByteGroups = ItemTable.tableByteGrids0[index];
				ItemTable.curTypeBytes = ItemTable.tableTailBytes0[index];
				break;
			}
			case 2: {
				ItemTable.curShorts = ItemTable.tableShorts2[index];
				ItemTable.curInts = ItemTable.tableInts2[index];
				ItemTable.curFlags = ItemTable.tableFlags2[index];
				ItemTable.curShortGroups = ItemTable.tableShortGrids2[index];
				ItemTable.curBytes = ItemTable.tableBytes2[index];
				ItemTable.curStrings = ItemTable.tableStrings2[index];
				ItemTable.curByteGroups = ItemTable.tableByteGrids2[index];
				ItemTable.curTypeBytes = ItemTable.tableTailBytes2[index];
				break;
			}
		}
		if (set == 0) {
			// Set 0 passes the lead byte as the layout, which buildItem ignores for this set.
			final Item item = buildItem(set, ItemTable.curBytes[0]);
			// Negative status turns from the table are clamped to zero.
			item.statusTurns = (short) Math.max(0, item.statusTurns);
			// Builds a comma-separated summary. It holds the name, the description if non-empty
			// and the tier unless the type is 7 or 8. Then come only the non-zero stats, with crit
			// and dodge formatted by formatPercent.
			final StringBuffer sb = new StringBuffer();
			sb.append(item.name).append(',');
			if (item.description != null && item.description.length() != 0) {
				sb.append(item.description);
				sb.append(',');
			}
			if (item.type != 7 && item.type != 8) {
				sb.append("\u7b49\u7ea7:");
				sb.append(item.tier);
				sb.append(',');
			}
			if (item.attackMax != 0 || item.attackMin != 0) {
				sb.append("\u653b\u51fb");
				sb.append(item.attackMin);
				sb.append('-');
				sb.append(item.attackMax);
				sb.append(',');
			}
			if (item.hpBonus != 0) {
				sb.append("\u751f\u547d+");
				sb.append(item.hpBonus);
				sb.append(',');
			}
			if (item.defenseBonus != 0) {
				sb.append("\u9632\u5fa1+");
				sb.append(item.defenseBonus);
				sb.append(',');
			}
			if (item.critBonus != 0) {
				sb.append("\u66b4\u51fb+");
				sb.append(GameUtils.formatPercent(item.critBonus));
				sb.append(',');
			}
			if (item.dodgeBonus != 0) {
				sb.append("\u95ea\u907f+");
				sb.append(GameUtils.formatPercent(item.dodgeBonus));
				sb.append(',');
			}
			if (item.spiritBonus != 0) {
				sb.append("\u7cbe\u6c14+");
				sb.append(item.spiritBonus);
				sb.append(',');
			}
			String s = new String(sb);
			// Every part ends with a comma, so only the last one is cut. Name A, empty
			// description, type 0, tier 3 and attack 5 to 9 give A, then the tier label with 3,
			// then the attack label with 5-9, joined by commas with none at the end.
			if (s.length() > 0 && s.charAt(s.length() - 1) == ',') {
				s = s.substring(0, s.length() - 1);
			}
			// Type 5 gets its name, a bar and its own description instead of the summary. Type 6
			// keeps its table description, and all other types take the summary.
			if (item.type == 5) {
				item.description = new StringBuffer().append(item.name).append('|').append(item.description).toString();
			} else if (item.type != 6) {
				item.description = s;
			}
			return item;
		}
		// For sets 1 and 2 the layout is the first tail byte, the same byte buildItem stores as
		// type, so an item's type selects its field layout.
		final Item item = buildItem(set, ItemTable.curTypeBytes[0]);
		// Only sets 1 and 2 set category here; set 0 items keep Item's default.
		item.category = (byte) set;
		// Layouts 4 and 5 fill the reward arrays, so their ids are bounded before the item is
		// returned.
		if (item.category == 1 && (item.type == 4 || item.type == 5)) {
			filterTargets(item);
		}
		return item;
	}

	/**
	 * Rebuilds the reward arrays, keeping valid entries in their order. Item ids and counts are
	 * filtered as pairs: an id must lie in [0, set1Count) and its count must be positive.
	 * Equipment ids must lie in [0, set0Count). Ids {3, -1, 7} with counts {2, 5, 0} and set1Count
	 * 10 keep only id 3 with count 2. If set 0 is not loaded yet, its count is 0 and every
	 * equipment id is dropped.
	 */
	private static void filterTargets(final Item item) {
		if (item.category != 1 || (item.type != 4 && item.type != 5)) {
			return;
		}
		if (item.rewardItemIds == null) {
			item.rewardItemIds = new short[0];
		}
		if (item.rewardEquipIds == null) {
			item.rewardEquipIds = new short[0];
		}
		// Scratch arrays are sized to the input; n counts the kept pairs, and only that prefix is
		// copied out.
		final short[] array = new short[item.rewardItemIds.length];
		final short[] array2 = new short[item.rewardItemCounts.length];
		int n = 0;
		for (int i = 0; i < item.rewardItemIds.length; ++i) {
			if (item.rewardItemIds[i] >= 0 && item.rewardItemIds[i] < ItemTable.set1Count && item.rewardItemCounts[i] > 0) {
				array[n] = item.rewardItemIds[i];
				array2[n] = item.rewardItemCounts[i];
				++n;
			}
		}
		item.rewardItemIds = new short[n];
		GameUtils.arrayCopy(array, 0, item.rewardItemIds, 0, n);
		item.rewardItemCounts = new short[n];
		GameUtils.arrayCopy(array2, 0, item.rewardItemCounts, 0, n);
		final short[] array3 = new short[item.rewardEquipIds.length];
		int n2 = 0;
		for (int j = 0; j < item.rewardEquipIds.length; ++j) {
			if (item.rewardEquipIds[j] >= 0 && item.rewardEquipIds[j] < ItemTable.set0Count) {
				array3[n2] = item.rewardEquipIds[j];
				++n2;
			}
		}
		item.rewardEquipIds = new short[n2];
		GameUtils.arrayCopy(array3, 0, item.rewardEquipIds, 0, n2);
	}

	/**
	 * Each call replaces every staging array with n null rows, discarding any previous staging.
	 */
	public static void allocateStaging(final int n) {
		ItemTable.stagedLeadBytes = new byte[n][];
		ItemTable.stagedShortRows = new short[n][];
		ItemTable.stagedIntRows = new int[n][];
		ItemTable.stagedFlagRows = new boolean[n][];
		ItemTable.stagedShortGrids = new short[n][][];
		ItemTable.stagedTailBytes = new byte[n][];
		ItemTable.stagedStrings = new String[n][];
		ItemTable.stagedByteGrids = new byte[n][][];
	}

	public static void clearStaging() {
		ItemTable.stagedLeadBytes = null;
		ItemTable.stagedShortRows = null;
		ItemTable.stagedIntRows = null;
		ItemTable.stagedFlagRows = null;
		ItemTable.stagedShortGrids = null;
		ItemTable.stagedTailBytes = null;
		ItemTable.stagedStrings = null;
		ItemTable.stagedByteGrids = null;
	}

	/**
	 * Bounds every id against the requested set's row count. Negative or too-large ids are
	 * skipped silently, so the result can be shorter than the input.
	 */
	public static Item[] loadItems(final int set, final short[] ids) {
		final Vector vector = new Vector();
		// Sets other than 1 and 2 fall back to set 0's count.
		final int count = set == 1 ? ItemTable.set1Count : set == 2 ? ItemTable.set2Count : ItemTable.set0Count;
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i] >= 0 && ids[i] < count) {
				vector.addElement(loadItem(set, ids[i]));
			}
		}
		return GameUtils.vectorToArray(vector);
	}

	/**
	 * Maps each type to the bits that accept it. Type 0 takes 0x1, 0x800 or 0x400000, type 1 takes
	 * 0x2 or 0x800000, and type 2 takes 0x4 or 0x1000000. Type 3 takes only 0x8, and other types
	 * never match. Flags 0x5 accept types 0 and 2.
	 */
	private static boolean matchesFlags(final Item item, final int n) {
		if (item.type == 0 && (n & 0x1) != 0x0) {
			return true;
		}
		if (item.type == 1 && (n & 0x2) != 0x0) {
			return true;
		}
		if (item.type == 2 && (n & 0x4) != 0x0) {
			return true;
		}
		if (item.type == 3 && (n & 0x8) != 0x0) {
			return true;
		}
		if (item.type == 0 && (n & 0x800) != 0x0) {
			return true;
		}
		if (item.type == 0 && (n & 0x400000) != 0x0) {
			return true;
		}
		if (item.type == 1 && (n & 0x800000) != 0x0) {
			return true;
		}
		return item.type == 2 && (n & 0x1000000) != 0x0;
	}

	/**
	 * Keeps items whose type passes matchesFlags, in input order. Negative ids are skipped before
	 * loading; every other id is loaded before its type is tested.
	 */
	public static Item[] loadItemsMatching(final int set, final short[] ids, final int typeFlags) {
		final Vector vector = new Vector(ids.length);
		Item item = null;
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i] >= 0) {
				item = loadItem(set, ids[i]);
				if (matchesFlags(item, typeFlags)) {
					vector.addElement(item);
				}
			}
		}
		return GameUtils.vectorToArray(vector);
	}

	/**
	 * The layout selector is ignored for set 0. Index 0 of curBytes is the layout byte, which
	 * is why field reads start at index 1. An unknown set or layout returns an Item with default
	 * fields.
	 */
	public static Item buildItem(final int set, final int layout) {
		final Item item = new Item();
		switch (set) {
			// Set 0 has one fixed layout: bytes 1 and 2, shorts 0 to 17, short groups 0 and 1,
			// strings 0 and 1, and tail bytes 0 to 3. A row with fewer entries throws
			// ArrayIndexOutOfBoundsException.
			case 0: {
				item.tier = ItemTable.curBytes[1];
				item.frameIndex = ItemTable.curBytes[2];
				item.id = ItemTable.curShorts[0];
				item.price = ItemTable.curShorts[1];
				item.sellPrice = ItemTable.curShorts[2];
				item.iconId = ItemTable.curShorts[3];
				item.attackMin = ItemTable.curShorts[4];
				item.attackMax = ItemTable.curShorts[5];
				item.hpBonus = ItemTable.curShorts[6];
				item.spiritBonus = ItemTable.curShorts[7];
				item.defenseBonus = ItemTable.curShorts[8];
				item.critBonus = ItemTable.curShorts[9];
				item.dodgeBonus = ItemTable.curShorts[10];
				item.hitBonus = ItemTable.curShorts[11];
				item.hpPercent = ItemTable.curShorts[12];
				item.mpPercent = ItemTable.curShorts[13];
				item.statPercent = ItemTable.curShorts[14];
				item.statusChance = ItemTable.curShorts[15];
				item.statusTurns = ItemTable.curShorts[16];
				item.stackLimit = ItemTable.curShorts[17];
				item.effectIds = ItemTable.curShortGroups[0];
				item.effectValues = ItemTable.curShortGroups[1];
				item.name = ItemTable.curStrings[0];
				item.description = ItemTable.curStrings[1];
				item.type = ItemTable.curTypeBytes[0];
				item.statusType = ItemTable.curTypeBytes[1];
				item.requiredClass = ItemTable.curTypeBytes[2];
				item.setId = ItemTable.curTypeBytes[3];
				break;
			}
			case 1: {
				switch (layout) {
					// Restore percentages come from the byte section here and absolute restore
					// values from the shorts.
					case 0: {
						item.revives = ItemTable.curFlags[0];
						item.stackable = ItemTable.curFlags[1];
						item.consumed = ItemTable.curFlags[2];
						item.tier = ItemTable.curBytes[1];
						item.targetMode = ItemTable.curBytes[2];
						item.hpRestorePercent = ItemTable.curBytes[3];
						item.mpRestorePercent = ItemTable.curBytes[4];
						item.rageRestorePercent = ItemTable.curBytes[5];
						item.id = ItemTable.curShorts[0];
						item.price = ItemTable.curShorts[1];
						item.sellPrice = ItemTable.curShorts[2];
						item.iconId = ItemTable.curShorts[3];
						item.hpRestore = ItemTable.curShorts[4];
						item.mpRestore = ItemTable.curShorts[5];
						item.rageRestore = ItemTable.curShorts[6];
						item.attackMin = ItemTable.curShorts[7];
						item.attackMax = ItemTable.curShorts[8];
						item.hpBonus = ItemTable.curShorts[9];
						item.spiritBonus = ItemTable.curShorts[10];
						item.defenseBonus = ItemTable.curShorts[11];
						item.critBonus = ItemTable.curShorts[12];
						item.dodgeBonus = ItemTable.curShorts[13];
						item.stackLimit = ItemTable.curShorts[14];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						item.animationId = ItemTable.curTypeBytes[1];
						break;
					}
					case 1: {
						item.tier = ItemTable.curBytes[1];
						item.id = ItemTable.curShorts[0];
						item.price = ItemTable.curShorts[1];
						item.sellPrice = ItemTable.curShorts[2];
						item.iconId = ItemTable.curShorts[3];
						item.skillId = ItemTable.curShorts[4];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						break;
					}
					case 2: {
						item.consumed = ItemTable.curFlags[0];
						item.curesStun = ItemTable.curFlags[1];
						item.stackable = ItemTable.curFlags[2];
						item.escapesBattle = ItemTable.curFlags[3];
						item.curesBlind = ItemTable.curFlags[4];
						item.tier = ItemTable.curBytes[1];
						item.targetMode = ItemTable.curBytes[2];
						item.id = ItemTable.curShorts[0];
						item.price = ItemTable.curShorts[1];
						item.sellPrice = ItemTable.curShorts[2];
						item.iconId = ItemTable.curShorts[3];
						item.stackLimit = ItemTable.curShorts[4];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						item.animationId = ItemTable.curTypeBytes[1];
						break;
					}
					case 3: {
						item.tier = ItemTable.curBytes[1];
						item.id = ItemTable.curShorts[0];
						item.price = ItemTable.curShorts[1];
						item.sellPrice = ItemTable.curShorts[2];
						item.iconId = ItemTable.curShorts[3];
						item.stackLimit = ItemTable.curShorts[4];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						break;
					}
					// Layout 4 reads nothing from the byte section. Its reward arrays come from
					// short groups 0 to 2 and pass through filterTargets in loadItem.
					case 4: {
						item.id = ItemTable.curShorts[0];
						item.targetId = ItemTable.curShorts[1];
						item.targetCount = ItemTable.curShorts[2];
						item.rewardMoney = ItemTable.curShorts[3];
						item.rewardExp = ItemTable.curShorts[4];
						item.rewardItemIds = ItemTable.curShortGroups[0];
						item.rewardItemCounts = ItemTable.curShortGroups[1];
						item.rewardEquipIds = ItemTable.curShortGroups[2];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						break;
					}
					case 5: {
						item.tier = ItemTable.curBytes[1];
						item.id = ItemTable.curShorts[0];
						item.iconId = ItemTable.curShorts[1];
						item.targetId = ItemTable.curShorts[2];
						item.rewardItemIds = ItemTable.curShortGroups[0];
						item.rewardItemCounts = ItemTable.curShortGroups[1];
						item.rewardEquipIds = ItemTable.curShortGroups[2];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						break;
					}
					// Layout 6 is the only set 1 layout that reads the int section, taking three
					// ints.
					case 6: {
						item.id = ItemTable.curShorts[0];
						item.targetId = ItemTable.curShorts[1];
						item.rewardMoney = ItemTable.curShorts[2];
						item.requiredMoney = ItemTable.curInts[0];
						item.requiredExp = ItemTable.curInts[1];
						item.timeLimit = ItemTable.curInts[2];
						item.rewardItemIds = ItemTable.curShortGroups[0];
						item.rewardItemCounts = ItemTable.curShortGroups[1];
						item.rewardEquipIds = ItemTable.curShortGroups[2];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						item.questKind = ItemTable.curTypeBytes[1];
						break;
					}
				}
				break;
			}
			case 2: {
				switch (layout) {
					// Layouts 0 and 1 both read byte group 0, short groups 0 and 1 and three
					// strings, but give different meanings to the same positions. Short 6, for
					// example, is hpCostPercent here and hpRestorePercent in layout 1.
					case 0: {
						item.pinned = ItemTable.curFlags[0];
						item.canSteal = ItemTable.curFlags[1];
						item.isHiddenFlag = ItemTable.curFlags[2];
						item.isBoss = ItemTable.curFlags[3];
						item.canMove = ItemTable.curFlags[4];
						item.hasBackdrop = ItemTable.curFlags[5];
						item.ranged = ItemTable.curFlags[6];
						item.combo = ItemTable.curFlags[7];
						item.tier = ItemTable.curBytes[1];
						item.targetMode = ItemTable.curBytes[2];
						item.hitCount = ItemTable.curBytes[3];
						item.castFrames = ItemTable.curBytes[4];
						item.targetCount = ItemTable.curBytes[5];
						// statusType comes from byte 6 here, whereas set 0 reads it from tail byte
						// 1.
						item.statusType = ItemTable.curBytes[6];
						item.id = ItemTable.curShorts[0];
						item.iconId = ItemTable.curShorts[1];
						item.mpCost = ItemTable.curShorts[2];
						item.mpCostPercent = ItemTable.curShorts[3];
						item.baseDamage = ItemTable.curShorts[4];
						item.scale = ItemTable.curShorts[5];
						item.hpCostPercent = ItemTable.curShorts[6];
						item.hpCost = ItemTable.curShorts[7];
						item.statusChance = ItemTable.curShorts[8];
						item.statusTurns = ItemTable.curShorts[9];
						item.rageCostPercent = ItemTable.curShorts[10];
						item.rageCost = ItemTable.curShorts[11];
						item.buffStacks = ItemTable.curShorts[12];
						item.sureHit = ItemTable.curShorts[13];
						item.effectY = ItemTable.curShorts[14];
						item.effectValue = ItemTable.curShorts[15];
						item.frameData = ItemTable.curByteGroups[0];
						item.buffIds = ItemTable.curShortGroups[0];
						item.itemIds = ItemTable.curShortGroups[1];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.effectText = ItemTable.curStrings[2];
						item.type = ItemTable.curTypeBytes[0];
						item.costType = ItemTable.curTypeBytes[1];
						item.weaponType = ItemTable.curTypeBytes[2];
						item.armorType = ItemTable.curTypeBytes[3];
						item.hitEffect = ItemTable.curTypeBytes[4];
						item.castEffect = ItemTable.curTypeBytes[5];
						item.helmType = ItemTable.curTypeBytes[6];
						break;
					}
					case 1: {
						item.revives = ItemTable.curFlags[0];
						item.pinned = ItemTable.curFlags[1];
						item.canSteal = ItemTable.curFlags[2];
						item.isHiddenFlag = ItemTable.curFlags[3];
						item.isBoss = ItemTable.curFlags[4];
						item.canMove = ItemTable.curFlags[5];
						item.hasBackdrop = ItemTable.curFlags[6];
						item.tier = ItemTable.curBytes[1];
						item.targetMode = ItemTable.curBytes[2];
						item.hitCount = ItemTable.curBytes[3];
						item.castFrames = ItemTable.curBytes[4];
						item.targetCount = ItemTable.curBytes[5];
						item.buffType = ItemTable.curBytes[6];
						item.buffTurns = ItemTable.curBytes[7];
						item.id = ItemTable.curShorts[0];
						item.iconId = ItemTable.curShorts[1];
						item.mpCost = ItemTable.curShorts[2];
						item.mpCostPercent = ItemTable.curShorts[3];
						item.baseDamage = ItemTable.curShorts[4];
						item.scale = ItemTable.curShorts[5];
						// Unlike set 1 layout 0, restore percentages here come from the shorts
						// section, not the bytes.
						item.hpRestorePercent = ItemTable.curShorts[6];
						item.hpRestore = ItemTable.curShorts[7];
						item.mpRestorePercent = ItemTable.curShorts[8];
						item.mpRestore = ItemTable.curShorts[9];
						item.rageCostPercent = ItemTable.curShorts[10];
						item.rageCost = ItemTable.curShorts[11];
						item.buffStacks = ItemTable.curShorts[12];
						item.hpCostPercent = ItemTable.curShorts[13];
						item.hpCost = ItemTable.curShorts[14];
						item.effectValue = ItemTable.curShorts[15];
						item.frameData = ItemTable.curByteGroups[0];
						item.buffIds = ItemTable.curShortGroups[0];
						item.itemIds = ItemTable.curShortGroups[1];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.effectText = ItemTable.curStrings[2];
						item.type = ItemTable.curTypeBytes[0];
						item.costType = ItemTable.curTypeBytes[1];
						item.weaponType = ItemTable.curTypeBytes[2];
						item.armorType = ItemTable.curTypeBytes[3];
						item.hitEffect = ItemTable.curTypeBytes[4];
						item.castEffect = ItemTable.curTypeBytes[5];
						item.helmType = ItemTable.curTypeBytes[6];
						break;
					}
					// Layout 2 reads hpPercent and mpPercent at shorts 11 and 12, which pushes
					// statPercent and intervalPercent to 13 and 14. Layout 3 skips those two and
					// reads statPercent and intervalPercent at 11 and 12.
					case 2: {
						item.beneficial = ItemTable.curFlags[0];
						item.tier = ItemTable.curBytes[1];
						item.triggerType = ItemTable.curBytes[2];
						item.triggerChance = ItemTable.curBytes[3];
						item.triggerTarget = ItemTable.curBytes[4];
						item.id = ItemTable.curShorts[0];
						item.iconId = ItemTable.curShorts[1];
						item.mpCost = ItemTable.curShorts[2];
						item.attackMin = ItemTable.curShorts[3];
						item.attackMax = ItemTable.curShorts[4];
						item.hpBonus = ItemTable.curShorts[5];
						item.spiritBonus = ItemTable.curShorts[6];
						item.defenseBonus = ItemTable.curShorts[7];
						item.critBonus = ItemTable.curShorts[8];
						item.dodgeBonus = ItemTable.curShorts[9];
						item.hitBonus = ItemTable.curShorts[10];
						item.hpPercent = ItemTable.curShorts[11];
						item.mpPercent = ItemTable.curShorts[12];
						item.statPercent = ItemTable.curShorts[13];
						item.intervalPercent = ItemTable.curShorts[14];
						item.effectIds = ItemTable.curShortGroups[0];
						item.skillSeries = ItemTable.curShortGroups[1];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.effectText = ItemTable.curStrings[2];
						item.type = ItemTable.curTypeBytes[0];
						break;
					}
					case 3: {
						item.beneficial = ItemTable.curFlags[0];
						item.enabled = ItemTable.curFlags[1];
						item.tier = ItemTable.curBytes[1];
						item.triggerType = ItemTable.curBytes[2];
						item.triggerChance = ItemTable.curBytes[3];
						item.triggerTarget = ItemTable.curBytes[4];
						item.id = ItemTable.curShorts[0];
						item.iconId = ItemTable.curShorts[1];
						item.mpCost = ItemTable.curShorts[2];
						item.attackMin = ItemTable.curShorts[3];
						item.attackMax = ItemTable.curShorts[4];
						item.hpBonus = ItemTable.curShorts[5];
						item.spiritBonus = ItemTable.curShorts[6];
						item.defenseBonus = ItemTable.curShorts[7];
						item.critBonus = ItemTable.curShorts[8];
						item.dodgeBonus = ItemTable.curShorts[9];
						item.hitBonus = ItemTable.curShorts[10];
						item.statPercent = ItemTable.curShorts[11];
						item.intervalPercent = ItemTable.curShorts[12];
						item.effectIds = ItemTable.curShortGroups[0];
						item.name = ItemTable.curStrings[0];
						item.description = ItemTable.curStrings[1];
						item.type = ItemTable.curTypeBytes[0];
						break;
					}
				}
				break;
			}
		}
		return item;
	}
}
