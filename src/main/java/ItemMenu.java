import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The mall: catalogue entries (added by GameConfig.buildShopMenu) and their purchase counts,
 * kept in the record store named by getGameName(). BaseScreen adds the purchase states,
 * GameBridge the game's answers to the hooks.
 */
public abstract class ItemMenu {
	/** Purchase count per entry id (1..15); entryStates is the same array. */
	public int[] counts;
	public int[] entryStates;
	/** Purchase cap per entry id; 0 means no cap. */
	public int[] limits;
	/** Entry id of the open payment screen (set by BaseScreen), for its order. */
	public int orderEntry;

	private int entryCount;
	private int[] entryIds;
	private int[] codes;
	private String[][] offers;
	private String[][] results;
	private String[] unavailableTexts;

	public ItemMenu() {
		// Every entry id given to addEntry must be below this size.
		int size = getLevel();
		counts = new int[size];
		// Both names point to one array, so writing through either changes the other.
		entryStates = counts;
		limits = new int[size];
		entryIds = new int[size];
		codes = new int[size];
		offers = new String[size][];
		results = new String[size][];
		unavailableTexts = new String[size];
	}

	/** Builds the catalogue, reads the saved counts and applies them to the game. */
	public void init() {
		startGame();
		loadCounts();
		resetGame();
	}

	/**
	 * Adds one entry. price and fee are the same as getPrice(id), which the game answers.
	 */
	public void addEntry(int id, int code, String[] offerTexts, String[] resultTexts, int limit, int price, int fee, String unavailableText) {
		// Rows keep the order the entries were added in, while every other table is indexed by
		// entry id. More than size entries overflow entryIds.
		entryIds[entryCount++] = id;
		codes[id] = code;
		offers[id] = offerTexts;
		results[id] = resultTexts;
		limits[id] = limit;
		unavailableTexts[id] = unavailableText;
	}

	public int getEntryCount() {
		return entryCount;
	}

	/** Entry id of the row-th entry, in catalogue order. */
	public int getEntryId(int row) {
		return entryIds[row];
	}

	/** Offer text for the next purchase of the entry; '|' breaks lines. */
	public String getOffer(int id) {
		String[] texts = offers[id];
		// Clamped to the last text: with 3 offers and a count of 5 the index is 2.
		return texts[Math.min(counts[id], texts.length - 1)];
	}

	/** Text after the last purchase of the entry. */
	public String getResult(int id) {
		String[] texts = results[id];
		// Before any purchase (count 0) this gives the first text, not index -1.
		return texts[Math.min(Math.max(counts[id] - 1, 0), texts.length - 1)];
	}

	/** Text shown instead of the offer when the entry cannot be bought ("" for none). */
	public String getUnavailableText(int id) {
		return unavailableTexts[id];
	}

	/** True when the entry has a cap and has reached it. */
	public boolean isSoldOut(int id) {
		// A limit of 0 never reads as sold out, whatever the count.
		return limits[id] != 0 && counts[id] >= limits[id];
	}

	/**
	 * Buys one entry on the game thread: opens the payment screen and waits for its answer, then
	 * the game canvas comes back. True when paid; the counts are then applied to the game again
	 * and what the entry's result text names is given. An entry at its cap answers true at once
	 * without a payment screen, and gives nothing.
	 */
	public boolean purchase(int id) {
		// Read before paying, so a capped entry gives nothing even when the payment succeeds.
		boolean owned = isSoldOut(id);
		tryPurchase(id);
		// Polls every 100 ms on the caller's thread and only returns once one of the two flags is
		// set.
		while (!isPaid() && !isFailed()) {
			GameCanvas.sleep(100);
		}
		GameCanvas.restoreCanvas();
		if (isPaid()) {
			// The counts are applied before the gift, so the gift sees the new state.
			resetGame();
			if (!owned) {
				GameConfig.givePurchase(id);
			}
			return true;
		}
		return false;
	}

	public void persistCounts() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < counts.length; i++) {
				out.writeInt(counts[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(getGameName(), true);
			// Everything lives in record 1. The first save adds it and later saves overwrite it,
			// always one int per entry.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the saved counts; with no saved record they stay 0. */
	public void loadCounts() {
		try {
			RecordStore store = RecordStore.openRecordStore(getGameName(), true);
			if (store.getNumRecords() > 0) {
				// The record must hold counts.length ints in the order persistCounts writes them.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < counts.length; i++) {
					counts[i] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Orders sent but not yet confirmed; the billing stand-in leaves none. */
	public int countPending() {
		return 0;
	}

	/** The billing code given to addEntry for the entry. */
	public String lookupProductCode(int index) {
		// codes is indexed by entry id, not by catalogue row.
		return String.valueOf(codes[index]);
	}

	public abstract MIDlet getMidlet();
	public abstract String getGameName();
	public abstract int getLevel();
	public abstract void startGame();
	public abstract void resetGame();
	public abstract boolean tryPurchase(int index);
	public abstract boolean isPaid();
	public abstract boolean isFailed();
	public abstract String getItemName(int index);
	public abstract int getPrice(int index);
	public abstract String getDescription(int index);
	public abstract String getTip(int index);
	public abstract String getOperatorCode();
	public abstract String getChannelCode();
	public abstract String getItemCode(int index);
	public abstract String getVersionName();
}
