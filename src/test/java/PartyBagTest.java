/*
 * Plays a new game through the party's real code and simulated key presses, checking the bag,
 * equipping, the silver shop and a save/load round trip. Every test starts with startGame, which
 * begins a game only when no running window exists and then presses fire until map frames advance.
 * Later tests can therefore reuse a game already running in the same JVM. The key-driven tests
 * press right soft at the end so the next one starts back on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The bag, medicines, equipment and the silver shop on a new game, through the party's own code and keys. */
@RunWith(Emu.class)
public class PartyBagTest {
	static void startGame() throws Exception {
		// A window that exists and is running is reused as it stands, so the state left by an
		// earlier test carries over.
		if (GameCanvas.window == null || !GameCanvas.window.running) {
			Play.newGame();
		}
		// 5 closes the opening dialogue until the map runs
		for (int i = 0; i < 20 && !mapRunning(); i++) {
			// At most 20 rounds. Each round costs about 300 ms of frame checking plus a 300 ms key
			// press, so a map that never runs gives up after roughly 12 seconds and leaves the
			// later assertions to fail.
			Emu.press(Emu.FIRE);
		}
	}

	static boolean mapRunning() {
		// The map counts as running only if frameCount grows within 300 ms; a game held on another
		// screen shows no change.
		int before = GameCanvas.window.frameCount;
		Emu.pause(300);
		return GameCanvas.window.frameCount > before;
	}

	@Test
	public void medicineFromTheBagHealsAndIsUsedUp() throws Exception {
		startGame();
		Hero hero = GameCanvas.party.members[0];
		hero.hp = 1;
		// Stock before use, so the test can check that exactly one is consumed.
		int before = GameCanvas.party.getStock((byte) 1, (short) 0, true);
		// menu -> 行囊 (tab 装备) -> left twice: 其他, 药品 -> 5 on 金创药 (+100 hp) -> 5 on the first member
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.waitFor("healed", 5000, new Emu.Condition() {
			public boolean holds() {
				return GameCanvas.party.members[0].hp > 1;
			}
		});
		Emu.pause(1000);
		// Starting hp 1 plus 100, capped at maxHp. For example, with a maxHp of 80 the expected hp
		// is 80, not 101.
		assertEquals(Math.min(101, hero.maxHp), hero.hp);
		assertEquals("one used up", before - 1, GameCanvas.party.getStock((byte) 1, (short) 0, true));
		// Backs out of the bag and the menu so the next test finds the map.
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.RIGHT_SOFT);
	}

	@Test
	public void equipChangesStatsAndUnequipRestoresThem() throws Exception {
		startGame();
		Hero hero = GameCanvas.party.members[0];
		// Empties slot 2 first so the baseline stats and bag count are taken without any armour
		// worn.
		hero.unequip(2);
		GameCanvas.party.addMaterial(3, 1);
		int bag = GameCanvas.party.getStock((byte) 0, (short) 3, true);
		int maxHp = hero.maxHp;
		int defence = hero.speed;
		// 皮甲: hp +40, defence +6; it leaves the bag while worn
		assertNotNull(hero.equip(2, ItemTable.loadItem(0, 3)));
		assertEquals(maxHp + 40, hero.maxHp);
		assertEquals(defence + 6, hero.speed);
		// While worn, the piece counts one fewer in the bag.
		assertEquals(bag - 1, GameCanvas.party.getStock((byte) 0, (short) 3, true));
		hero.unequip(2);
		assertEquals(maxHp, hero.maxHp);
		assertEquals(defence, hero.speed);
		assertEquals("back in the bag", bag, GameCanvas.party.getStock((byte) 0, (short) 3, true));
	}

	@Test
	public void shopBuysAndSellsForSilverAndRefusesWhenShort() throws Exception {
		startGame();
		Party party = GameCanvas.party;
		// 150 silver buys one 100-silver sword and leaves 50. A second sword then costs more than
		// is left and must be refused.
		party.setGold(150);
		int swords = party.getStock((byte) 0, (short) 0, true);
		// menu -> 商店 -> 购买 -> 木剑 (100) x1
		Emu.press(Emu.RIGHT_SOFT);
		for (int i = 0; i < 3; i++) {
			Emu.press(Emu.DOWN);
		}
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.pause(1500);
		assertEquals(50, party.getGold());
		assertEquals(swords + 1, party.getStock((byte) 0, (short) 0, true));
		// a second one costs more than is left: refused, nothing changes
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.pause(500);
		Emu.press(Emu.FIRE);
		Emu.pause(300);
		assertEquals(50, party.getGold());
		assertEquals(swords + 1, party.getStock((byte) 0, (short) 0, true));
		// back -> 出售 -> tab 装备, the first entry
		Emu.press(Emu.RIGHT_SOFT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		// The first of these materials is taken as the entry the sell list puts first. Its held
		// count and sellPrice set the expected results.
		Item first = party.findMaterials(new byte[] { 0, 1, 2, 3, 4, 5 })[0];
		int held = party.getStock((byte) 0, first.id, true);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.pause(1500);
		// After the sale, silver is the 50 left from buying plus that item's sellPrice.
		assertEquals(50 + first.sellPrice, party.getGold());
		assertEquals(held - 1, party.getStock((byte) 0, first.id, true));
		for (int i = 0; i < 3; i++) {
			Emu.press(Emu.RIGHT_SOFT);
		}
	}

	@Test
	public void savedPartyLoadsBackWithBagSilverEquipmentAndHp() throws Exception {
		startGame();
		Party party = GameCanvas.party;
		Hero hero = party.members[0];
		party.addMaterial(3, 1);
		hero.equip(2, ItemTable.loadItem(0, 3));
		party.addItem(15, 2);
		int herbs = party.getStock((byte) 1, (short) 15, true);
		party.setGold(777);
		hero.hp = 5;
		int maxHp = hero.maxHp;
		// Saves into memory and reads back from the same bytes, so no record store is involved.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		party.save(new DataOutputStream(bytes));
		// as a continue does: fresh hero definitions, a new party, then Party.load
		Method fresh = GameCanvas.class.getDeclaredMethod("loadHeroes", new Class[0]);
		fresh.setAccessible(true);
		fresh.invoke(null, new Object[0]);
		Party loaded = new Party();
		GameCanvas.party = loaded;
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(777, loaded.getGold());
		assertEquals(herbs, loaded.getStock((byte) 1, (short) 15, true));
		assertEquals(party.memberCount, loaded.memberCount);
		Hero back = loaded.members[0];
		assertEquals(3, back.equipIds[2]);
		// maxHp was recorded with the armour worn, so equality shows the equipment's bonus is
		// restored by load.
		assertEquals(maxHp, back.maxHp);
		assertEquals(5, back.hp);
		// Exactly one member, as in a new game, must come back in the active lineup.
		assertEquals("in the lineup", 1, loaded.getActiveMembers(false).length);
	}
}
