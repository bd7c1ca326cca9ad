import javax.microedition.lcdui.Graphics;

/**
 * One row of an item table (set 0 equipment, set 1 items, set 2 skills and buffs), built by
 * ItemTable.buildItem. Every call of ItemTable.loadItem gives a fresh Item, so callers may change
 * their copy (count, itemId, buffStacks). A new Item() has every field zero or null.
 */
public class Item {
	// identity
	public short id;
	/** The set index 0, 1 or 2; set-0 items keep 0. */
	public byte category;
	/** The kind within the set, e.g. set 0: 0 weapon .. 5 artifact; set 1: 0 medicine, 1 skill book. */
	public byte type;
	public String name;
	public String description;
	public String effectText;
	public short iconId;
	/** Required level (to equip, use or learn). */
	public byte tier;
	/** Equipment quality 0..4 (name colour). */
	public byte frameIndex;
	public short price;
	public short sellPrice;
	public short stackLimit;
	/** Held count, set by the party when it lists its bag. */
	public short count;

	// stat block: equipment, growth pills, passives and buffs
	public short attackMin;
	public short attackMax;
	public short hpBonus;
	/** Max spirit (mp) bonus. */
	public short spiritBonus;
	public short defenseBonus;
	public short critBonus;
	public short dodgeBonus;
	public short hitBonus;
	/** Resist bonuses: stun, poison, blind. */
	public short[] effectIds;
	public short[] effectValues;
	public short hpPercent;
	public short mpPercent;
	/** Attack percent. */
	public short statPercent;
	public short intervalPercent;
	/** Exclusive to the hero with side requiredClass - 1; 0 means anyone. */
	public byte requiredClass;
	public byte setId;

	// status effect of a weapon or an attack skill: 1 stun, 2 poison, 3 blind, 4 add buffs, 5 strip buffs
	public byte statusType;
	public short statusChance;
	public short statusTurns;

	// usable items (set 1)
	public boolean revives;
	public boolean stackable;
	public boolean consumed;
	public boolean curesStun;
	public boolean curesBlind;
	public boolean escapesBattle;
	/** Target mode: 0 one ally, 1 targetCount allies, 2 all allies, 3 one foe, 4 targetCount foes, 5/6 all foes. */
	public byte targetMode;
	public short targetCount;
	public short hpRestorePercent;
	public short hpRestore;
	public short mpRestorePercent;
	public short mpRestore;
	public short rageRestorePercent;
	public short rageRestore;
	public byte animationId;
	public short skillId;

	// quests and containers (set 1 kinds 4 to 6)
	public short targetId;
	public short rewardMoney;
	public short rewardExp;
	public short[] rewardItemIds;
	public short[] rewardItemCounts;
	public short[] rewardEquipIds;
	public int requiredMoney;
	public int requiredExp;
	public int timeLimit;
	public byte questKind;

	// skills (set 2); costs are negative amounts added to the pools
	public short hpCostPercent;
	public short hpCost;
	public short mpCostPercent;
	public short mpCost;
	public short rageCostPercent;
	public short rageCost;
	/** 0 shows the spirit cost, otherwise the rage cost. */
	public byte costType;
	public short baseDamage;
	public short scale;
	public byte hitCount;
	public byte castFrames;
	public short sureHit;
	public byte buffType;
	public short buffTurns;
	/** Buff ids (set 2) added by the skill. */
	public short[] buffIds;
	/** Buff strength: the buff counts 1 + buffStacks times. */
	public short buffStacks;
	/** Hero indices taking part in a combo skill. */
	public short[] itemIds;
	/** Skill series (upgrade chain). */
	public short[] skillSeries;
	public boolean combo;
	public boolean pinned;
	public boolean canSteal;
	public boolean isHiddenFlag;
	public boolean isBoss;
	public boolean canMove;
	public boolean hasBackdrop;
	public boolean ranged;
	public boolean enabled;
	public boolean beneficial;
	public byte hitEffect;
	public byte castEffect;
	public byte weaponType;
	public byte armorType;
	public byte helmType;
	public byte triggerType;
	public byte triggerChance;
	public byte triggerTarget;
	public short effectY;
	public short effectValue;
	public byte[] frameData;
	/** Runtime: turns left of a buff; below 0 it never runs out. */
	public int itemId;

	/**
	 * Draws the item's name and description in a box at the cursor point (x, y), kept on the
	 * screen, the name in its quality colour. Equipment shows its stat summary (the description
	 * ItemTable builds, which starts with the name). The mode is not used.
	 */
	public void drawDetail(Graphics g, int x, int y, int anchor, int mode) {
		String text = this.category == 0 ? this.description : this.name + "|" + this.description;
		// Commas break lines as well as '|'. The 104 is the 112-wide box less 4 pixels of margin
		// on each side. A null text becomes an empty one.
		String[] lines = GameUtils.splitChar(text == null ? "" : text.replace(',', '|'), '|', 104);
		// No lines means no box is drawn.
		if (lines == null) {
			return;
		}
		int w = 112;
		// Four pixels of padding above and below: 3 lines at a font height of 12 give 3 * 12 + 8 =
		// 44.
		int h = lines.length * UiCanvas.fontHeight + 8;
		// Shifted left so the whole box ends at the right edge rather than running past it.
		if (x + w > UiPainter.rightEdge) {
			x = UiPainter.rightEdge - w;
		}
		if (y + h > UiPainter.bottomEdge) {
			// Flipped above the point with an 18-pixel gap, but never above originY, so a tall box
			// may still pass the bottom.
			y = Math.max(UiPainter.originY, y - h - 18);
		}
		UiPainter.painter.drawBox(g, x, y, w, h, UiPainter.boxColors, true);
		for (int i = 0; i < lines.length; ++i) {
			// frameIndex indexes qualityColors, so it must stay within 0..4. Every line but the
			// name uses the one fixed colour.
			int color = i == 0 ? UiPainter.qualityColors[this.frameIndex] : 3940623;
			UiPainter.painter.drawStringColor(g, lines[i], x + 4, y + 4 + i * UiCanvas.fontHeight, anchor, color);
		}
	}
}
