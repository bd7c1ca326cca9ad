/*
 * Keeps the party's inventory, gold and hero roster, and acts as the party's Combatant in battle.
 * Items and materials are each held as an id array and a count array kept index-aligned, and the
 * add and remove methods clamp held counts to 0..999. During a battle, applyBattleReward runs for
 * each defeated enemy and builds up rolled drops, pending gold and pending experience.
 * settleBattle then applies them and shows the reward screen, and reset clears the pending state
 * for the next fight. Roster changes through addMember, removeMember or load end in
 * refreshMemberIds, so the Combatant unit arrays match the lineup. save and load use the same
 * field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Party extends Combatant {
    /**
     * Stored as an int, unlike the short pending fields. setGold stores any value without a bound,
     * and save writes it as a full int.
     */
    private int m_gold;
    
    /**
     * Parallel to itemCounts: itemIds[i] is held itemCounts[i] times. addItem and removeItem keep
     * both arrays the same length by appending to both or removing the same index from both.
     */
    public short[] itemIds;
    
    public short[] itemCounts;
    
    /**
     * Parallel to materialCounts in the same way as the item arrays. consumeMaterialFiltered
     * removes an entry from both arrays when its count reaches zero.
     */
    public short[] materialIds;
    
    public short[] materialCounts;
    
    /**
     * Gold built up by applyBattleReward over one battle. settleBattle adds it to m_gold, and
     * reset sets it back to zero.
     */
    public short pendingGold;
    /**
     * Built up alongside pendingGold, but settleBattle does not add it to gold. reset zeroes it.
     */
    public short pendingMoney;
    
    /**
     * Item ids rolled as drops during the battle, one entry per drop, with repeats allowed. It is
     * null until the first reward, and reset sets it back to null.
     */
    public short[] dropItems;
    public short[] dropEquips;
    /**
     * Roster slots. The first memberCount entries are the joined heroes, which addMember keeps
     * sorted by side; the later entries are heroes not yet joined. load fills exactly four slots.
     */
    public Hero[] members;
    
    public int memberCount;


    /**
     * Leaves itemIds, itemCounts, members and the drop arrays null. members must be assigned, and
     * loadDefaults or load must run, before save, findItems or the member methods are used.
     */
    public Party() {
        m_gold = 0;
        materialIds = null;
        materialCounts = null;
        pendingMoney = 0;
    }

    @Override
    public void reset(int[][] positions) {
        // Runs before super.reset, so units and unitIds already match the current lineup when the
        // Combatant resets.
        refreshMemberIds();
        super.reset(positions);
        // Clearing the pending rewards and drops here makes applyBattleReward start each battle
        // from empty totals.
        pendingGold = 0;
        pendingMoney = 0;
        dropItems = null;
        dropEquips = null;
    }

    public void addGold(int amount) {
        // The int sum is stored as is, so a negative amount lowers gold.
        setGold(m_gold + amount);
    }

    public boolean spendGold(int amount) {
        // On a shortfall gold is left unchanged and a message is shown; GameUi.visible is set true
        // in both cases. Example: with gold 50, spending 80 returns false, and spending 50 leaves
        // 0 and returns true.
        boolean success = false;
        if (m_gold < amount) {
            GameUi.showMessage("您的金钱不足");
        } else {
            setGold(m_gold - amount);
            success = true;
        }
        GameUi.visible = true;
        return success;
    }

    public int getGold() {
        return m_gold;
    }

    public void setGold(int value) {
        m_gold = value;
    }

    /**
     * Called once for each defeated enemy. attackerHero may be null, and then the whole experience
     * pool is split evenly.
     */
    public void applyBattleReward(Enemy battleUnit, Hero attackerHero) {
        if (dropItems == null) {
            dropItems = new short[0];
        }

        // Sized for the case where every candidate drops, then cut down to the real count below.
        // Example: 2 earlier drops and 3 candidates give room for 5; if one roll succeeds,
        // dropItems becomes length 3.
        short[] newDrops = new short[dropItems.length + battleUnit.dropItemIds.length];
        GameUtils.arrayCopy(dropItems, 0, newDrops, 0, dropItems.length);
        short dropCount = 0;

        for (int i = 0; i < battleUnit.dropItemIds.length; i++) {
            // randomUpTo(99) is compared against dropItemChances[i] as a percent chance, so a value of 0
            // never drops and 100 or more always drops.
            if (GameUtils.randomUpTo(99) < battleUnit.dropItemChances[i]) {
                newDrops[dropItems.length + dropCount] = battleUnit.dropItemIds[i];
                dropCount++;
            }
        }

        // Only the filled front of newDrops is kept, so slots left for failed rolls never appear
        // as id 0 drops.
        int totalDrops = dropItems.length + dropCount;
        dropItems = new short[totalDrops];
        GameUtils.arrayCopy(newDrops, 0, dropItems, 0, totalDrops);

        if (dropEquips == null) {
            dropEquips = new short[0];
        }

        // dropEquips holds the ids rolled from dropEquipIds, not quantities; settleBattle counts
        // repeats of each id to get the quantities.
        short[] newCounts = new short[dropEquips.length + battleUnit.dropEquipIds.length];
        GameUtils.arrayCopy(dropEquips, 0, newCounts, 0, dropEquips.length);
        short countIdx = 0;

        for (int i = 0; i < battleUnit.dropEquipIds.length; i++) {
            // Each entry rolls on its own against dropEquipChances[i], so this list and dropItems can
            // differ in length and are not index-aligned.
            if (GameUtils.randomUpTo(99) < battleUnit.dropEquipChances[i]) {
                newCounts[dropEquips.length + countIdx] = battleUnit.dropEquipIds[i];
                countIdx++;
            }
        }

        int totalCounts = dropEquips.length + countIdx;
        dropEquips = new short[totalCounts];
        GameUtils.arrayCopy(newCounts, 0, dropEquips, 0, totalCounts);

        // Both rewards begin from the enemy's base values and are reduced by the level gap first,
        // then scaled.
        int goldReward = battleUnit.gold;
        int moneyReward = battleUnit.money;

        // Rewards shrink by a percentage per level the party is above the enemy
        if (super.partyLevel > battleUnit.level) {
            int levelDiff = super.partyLevel - battleUnit.level;
            // Example: gold = 100, two levels above, levelPenalty = 10 gives 100 - 100*2*10/100
            // = 80. A large gap can drive the reward to zero or below.
            goldReward -= battleUnit.gold * levelDiff * GameCanvas.levelPenalty / 100;
            moneyReward -= battleUnit.money * levelDiff * GameCanvas.levelPenalty / 100;
        }

        // Example: continuing from 80, a rewardRate of 2 gives 160. Scaling comes after the level
        // reduction, so a zero or negative reduced reward stays zero or negative.
        goldReward *= GameCanvas.rewardRate;
        moneyReward *= GameCanvas.rewardRate;

        // pendingGold and pendingMoney are shorts, so the compound add narrows silently and wraps
        // past 32767.
        pendingGold += goldReward;
        pendingMoney += moneyReward;

        // Only living lineup members share the experience. The division below needs at least one
        // of them; with none, it throws ArithmeticException.
        Hero[] activeMembers = getActiveMembers(true);
        // The enemy's score times GameCanvas.menuItemSlot sets this enemy's experience pool.
        int heroExp = battleUnit.score * GameCanvas.menuItemSlot;

        if (attackerHero != null) {
            // Example: heroExp = 50, killerBonus = 20 gives the attacker 10, and the other 40
            // is split among living active members, attacker included.
            int killerShare = heroExp * GameCanvas.killerBonus / 100;
            attackerHero.pendingExp += killerShare;
            heroExp -= killerShare;
        }

        // Integer division drops the remainder. Example: 40 shared among 3 gives 13 each, and 1
        // point goes to nobody.
        int sharePerMember = heroExp / activeMembers.length;

        for (int i = 0; i < activeMembers.length; i++) {
            activeMembers[i].pendingExp += sharePerMember;
        }
    }

    /**
     * Runs once after the battle's rewards are built up. It applies pending experience, gold,
     * materials and items, then shows the reward screen. It clears each hero's pendingExp, but not
     * dropItems, dropEquips or pendingGold; reset does that before the next battle.
     */
    public void settleBattle() {
        // The drop arrays are null when no enemy was rewarded, because only applyBattleReward
        // creates them. Empty arrays let the counting below run over no entries.
        if (dropEquips == null) {
            dropEquips = new short[0];
        }
        if (dropItems == null) {
            dropItems = new short[0];
        }

        Hero[] activeMembers = getActiveMembers(true);
        int[] expGains = new int[activeMembers.length];

        for (int i = 0; i < activeMembers.length; i++) {
            // expGains records what each hero actually received, so the reward screen shows 0 for
            // capped heroes.
            expGains[i] = activeMembers[i].pendingExp;
            // Heroes at the highest level gain nothing
            if (activeMembers[i].level == GameCanvas.expTable.length - 1) {
                expGains[i] = 0;
            }
            activeMembers[i].addExperienceWithLog(expGains[i], true);
            // Cleared after it is applied, so a second settle without new rewards gives no
            // experience again.
            activeMembers[i].pendingExp = 0;
        }

        // Guarantees at least 1, so the amount added below is never zero or negative. pendingGold,
        // not pendingMoney, is what gets added to gold.
        if (pendingGold <= 0) {
            pendingGold = 1;
        }

        if (pendingGold > 0) {
            addGold(pendingGold);
        }

        // The nested loop gives each uniqueDrops entry the number of equal entries in allDrops.
        // Example: if allDrops is 5,5,7 and uniqueDrops is 5,7, the quantities are 2 and 1.
        short[] allDrops = GameUtils.sortShorts(dropEquips, false);
        short[] uniqueDrops = GameUtils.sortShorts(dropEquips, true);
        short[] dropQuantities = new short[uniqueDrops.length];

        for (int i = 0; i < allDrops.length; i++) {
            for (int j = 0; j < uniqueDrops.length; j++) {
                if (allDrops[i] == uniqueDrops[j]) {
                    dropQuantities[j]++;
                }
            }
        }

        // Rolled equip drops go to the material arrays, not the item arrays.
        for (int i = 0; i < uniqueDrops.length; i++) {
            addMaterial(uniqueDrops[i], dropQuantities[i]);
        }

        short[] allItems = GameUtils.sortShorts(dropItems, false);
        short[] uniqueItems = GameUtils.sortShorts(dropItems, true);
        short[] itemQuantities = new short[uniqueItems.length];

        for (int i = 0; i < allItems.length; i++) {
            for (int j = 0; j < uniqueItems.length; j++) {
                if (allItems[i] == uniqueItems[j]) {
                    itemQuantities[j]++;
                }
            }
        }

        // Keeps only the indexes with a non-negative id and a positive count. addItem and the
        // reward screen then receive the same filtered lists.
        Vector validDrops = new Vector();
        for (int i = 0; i < uniqueItems.length; i++) {
            if (uniqueItems[i] >= 0 && itemQuantities[i] > 0) {
                validDrops.addElement(new Integer(i));
            }
        }

        short[] filteredDrops = new short[validDrops.size()];
        short[] filteredQuantities = new short[validDrops.size()];
        int count = 0;

        for (int i = 0; i < validDrops.size(); i++) {
            int idx = ((Integer) validDrops.elementAt(i)).intValue();
            filteredDrops[i] = uniqueItems[idx];
            filteredQuantities[i] = itemQuantities[idx];
        }

        // Both are replaced together, so ids and quantities stay aligned for addItem and the
        // reward screen.
        uniqueItems = filteredDrops;
        itemQuantities = filteredQuantities;

        for (int i = 0; i < uniqueItems.length; i++) {
            addItem(uniqueItems[i], itemQuantities[i]);
        }

        // Materials are shown with the unfiltered uniqueDrops and dropQuantities; items are shown
        // with the filtered lists.
        GameUi.showRewardScreen(GameCanvas.screenGraphics, uniqueDrops, dropQuantities, 
                           uniqueItems, itemQuantities, 
                           activeMembers, expGains);
    }

    /**
     * With aliveOnly true, only members that are both active and alive are returned; with false,
     * all active members. It reads GameCanvas.party, not this, and overwrites unitCount as a side
     * effect.
     */
    public Hero[] getActiveMembers(boolean aliveOnly) {
        Vector activeList = new Vector(4);

        // Only the first memberCount slots are scanned, so a hero that has not joined is never
        // returned, even when flagged.
        for (int i = 0; i < memberCount; i++) {
            if (GameCanvas.party.members[i].flagged && (!aliveOnly || GameCanvas.party.members[i].active)) {
                activeList.addElement(GameCanvas.party.members[i]);
            }
        }

        Hero[] result = new Hero[activeList.size()];

        for (int i = 0; i < activeList.size(); i++) {
            result[i] = (Hero) activeList.elementAt(i);
        }

        // unitCount follows the filter of the latest call, so a call with false also counts fallen
        // lineup members.
        super.unitCount = (short) result.length;

        // The first two members trade places
        if (super.unitCount >= 2) {
            // Callers receive the swapped order, and refreshMemberIds numbers group from it, so
            // group 0 is the second lineup member in roster order.
            Hero temp = result[0];
            result[0] = result[1];
            result[1] = temp;
        }

        return result;
    }

    /**
     * Rebuilds the Combatant's units and unitIds from the whole lineup, fallen members included.
     * Each hero's group becomes its index in units, and unitIds[i] is that hero's side, so both
     * arrays share one order. Run it after any roster change.
     */
    public void refreshMemberIds() {
        super.units = getActiveMembers(false);
        for (int i = 0; i < super.units.length; i++) {
            super.units[i].group = i;
        }
        super.unitIds = new short[super.units.length];
        for (int i = 0; i < super.units.length; i++) {
            super.unitIds[i] = super.units[i].side;
        }
    }

    /**
     * Resets the inventory from the GameCanvas initial tables and the roster to one joined member.
     * members must already be set, because members[0] is written.
     */
    public void loadDefaults() {
        itemIds = GameUtils.copyShorts(GameCanvas.initialItemIds);
        itemCounts = GameUtils.copyShorts(GameCanvas.initialItemCounts);
        materialIds = GameUtils.copyShorts(GameCanvas.initialMaterialIds);
        materialCounts = GameUtils.copyShorts(GameCanvas.initialMaterialCounts);
        memberCount = 1;
        // The first member starts in the lineup.
        members[0].flagged = true;
        refreshMemberIds();
    }

    /**
     * Offers the units that have not acted and that match filter. It returns null when there are
     * none, or when the picker returns null or an empty array; otherwise it returns the first unit
     * picked. MainScreen is hidden only while the picker runs.
     */
    public BattleUnit selectMember(int filter) {
        Vector availableMembers = new Vector(3);

        for (int i = 0; i < super.units.length; i++) {
            if (!super.units[i].acted && super.units[i].matchesFilter(filter)) {
                availableMembers.addElement(super.units[i]);
            }
        }

        BattleUnit[] availableArray = new BattleUnit[availableMembers.size()];
        for (int i = 0; i < availableMembers.size(); i++) {
            availableArray[i] = (BattleUnit) availableMembers.elementAt(i);
        }

        if (availableMembers.size() <= 0) {
            return null;
        }

        GameUi.setStatusText("选择出手人物");
        MainScreen.visible = false;
        BattleUnit[] selected = GameUi.selectFromCandidates(availableArray, 1, false);
        MainScreen.visible = true;

        if (selected == null) {
            return null;
        }

        return selected.length > 0 ? selected[0] : null;
    }

    public void addItem(int itemId, int count) {
        // Ids outside 0..set1Count-1 and non-positive counts are ignored.
        if (itemId < 0 || itemId >= ItemTable.set1Count || count <= 0) {
            return;
        }

        if (itemIds == null) {
            itemIds = new short[0];
            itemCounts = new short[0];
        }

        int idx = GameUtils.indexOfShort(itemId, itemIds);

        // A held id has its count raised and clamped; a new id is appended to both arrays with its
        // count clamped. Example: holding 995 and adding 10 leaves 999.
        if (idx >= 0) {
            itemCounts[idx] += count;
            itemCounts[idx] = (short) GameUtils.clampValue(itemCounts[idx], 0, 999);
        } else {
            itemIds = GameUtils.appendShort(itemIds, (short) itemId);
            count = GameUtils.clampValue(count, 0, 999);
            itemCounts = GameUtils.appendShort(itemCounts, (short) count);
        }
    }

    /**
     * Uses the same id and count checks as addItem, and an id not held is ignored. Example:
     * holding 3 and removing 5 clamps to 0, and the entry leaves both arrays.
     */
    public void removeItem(int itemId, int count) {
        if (itemId < 0 || itemId >= ItemTable.set1Count || count <= 0) {
            return;
        }

        int idx = GameUtils.indexOfShort(itemId, itemIds);

        if (idx < 0) {
            return;
        }

        itemCounts[idx] -= count;
        itemCounts[idx] = (short) GameUtils.clampValue(itemCounts[idx], 0, 999);

        if (itemCounts[idx] <= 0) {
            itemIds = GameUtils.removeShortAt(itemIds, idx);
            itemCounts = GameUtils.removeShortAt(itemCounts, idx);
        }
    }

    /**
     * Adds with no filter.
     */
    public void addMaterial(int materialId, int count) {
        addMaterialFiltered(materialId, null, count);
    }

    public void addMaterialFiltered(int materialId, short[] filterIds, int count) {
        // Skips non-positive counts and negative ids. There is no upper id bound here, unlike
        // consumeMaterialFiltered.
        if (count <= 0 || materialId < 0) {
            return;
        }

        // The filter is inspected but never applied
        if (filterIds != null) {
            boolean allNegative = true;
            for (int i = 0; i < filterIds.length; i++) {
                if (filterIds[i] >= 0) {
                    allNegative = false;
                    break;
                }
            }

            if (allNegative) {
                short[] emptyFilter = new short[0];
            }
        } else {
            short[] emptyFilter = new short[0];
        }

        // Only materialIds is replaced when null, so materialCounts must already be set for the
        // append below.
        if (materialIds == null) {
            materialIds = new short[0];
        }

        for (int i = 0; i < materialIds.length; i++) {
            // A held id is raised and clamped to 999 before returning. An id not held falls
            // through and is appended with count as given.
            if (materialId == materialIds[i]) {
                materialCounts[i] += count;
                materialCounts[i] = (short) GameUtils.clampValue(materialCounts[i], 0, 999);
                return;
            }
        }

        materialIds = GameUtils.appendShort(materialIds, (short) materialId);
        materialCounts = GameUtils.appendShort(materialCounts, (short) count);
    }

    public void consumeMaterial(short materialId, int count) {
        consumeMaterialFiltered(materialId, null, count);
    }

    public void consumeMaterialFiltered(short materialId, short[] filterIds, int count) {
        // Valid ids are 0..set0Count-1, and an id not held changes nothing.
        if (materialId < 0 || materialId >= ItemTable.set0Count || count <= 0) {
            return;
        }

        if (filterIds == null) {
            filterIds = new short[0];
        }

        for (int i = 0; i < materialIds.length; i++) {
            if (materialId == materialIds[i]) {
                materialCounts[i] -= count;
                materialCounts[i] = (short) GameUtils.clampValue(materialCounts[i], 0, 999);

                // An entry that reaches 0 leaves both arrays at the same index. Returning right
                // after means the shifted indexes are never visited.
                if (materialCounts[i] <= 0) {
                    materialIds = GameUtils.removeShortAt(materialIds, i);
                    materialCounts = GameUtils.removeShortAt(materialCounts, i);
                }
                return;
            }
        }
    }

    /**
     * Type 0 gives held materials plus one for each hero in GameCanvas.heroes whose equipIds
     * contain the id. Type 1 gives held items, and any other type gives 0. Example: 2 held and
     * worn by one hero gives 3.
     */
    public int getCountByType(int type, int itemId) {
        int idx = -1;
        int count = 0;

        switch (type) {
            case 0:
                idx = GameUtils.indexOfShort(itemId, materialIds);
                if (idx >= 0) {
                    count = materialCounts[idx];
                }
                for (int i = 0; i < GameCanvas.heroes.length; i++) {
                    if (GameUtils.containsShort(itemId, GameCanvas.heroes[i].equipIds)) {
                        count++;
                    }
                }
                break;

            case 1:
                idx = GameUtils.indexOfShort(itemId, itemIds);
                if (idx >= 0) {
                    count = itemCounts[idx];
                }
                break;
        }

        return count;
    }

    /**
     * Counts only the inventory arrays and ignores equipped copies. With absolute false it returns
     * the room left under the 999 cap. Example: holding 990 gives 9, and an unknown category gives
     * 999.
     */
    public int getStock(byte category, short itemId, boolean absolute) {
        short count = 0;
        int idx = -1;

        switch (category) {
            case 0:
                idx = GameUtils.indexOfShort(itemId, materialIds);
                if (idx >= 0) {
                    count = materialCounts[idx];
                }
                break;

            case 1:
                idx = GameUtils.indexOfShort(itemId, itemIds);
                if (idx >= 0) {
                    count = itemCounts[idx];
                }
                break;
        }

        return absolute ? count : 999 - count;
    }

    /**
     * Writes the item pairs, the material pairs, gold, memberCount, each slot's side byte, then
     * each slot's state. load reads in the same order, so the two must change together. An
     * IOException ends the write partway, with nothing reported to the caller.
     */
    public void save(DataOutputStream output) {
        try {
            output.writeShort(itemIds.length);
            for (int i = 0; i < itemIds.length; i++) {
                output.writeShort(itemIds[i]);
                output.writeShort(itemCounts[i]);
            }

            output.writeShort(materialIds.length);
            for (int i = 0; i < materialIds.length; i++) {
                output.writeShort(materialIds[i]);
                output.writeShort(materialCounts[i]);
            }

            output.writeInt(m_gold);
            output.writeByte(memberCount);

            // One side byte is written per slot in members, joined or not, and load reads back
            // exactly four.
            for (int i = 0; i < members.length; i++) {
                output.writeByte(members[i].side);
            }

            for (int i = 0; i < members.length; i++) {
                members[i].writeState(output);
            }
        } catch (IOException ex) {
        }
    }

    public void load(DataInputStream input) {
        try {
            itemIds = new short[input.readShort()];
            itemCounts = new short[itemIds.length];

            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = input.readShort();
                itemCounts[i] = input.readShort();
            }

            materialIds = new short[input.readShort()];
            materialCounts = new short[materialIds.length];

            for (int i = 0; i < materialIds.length; i++) {
                materialIds[i] = input.readShort();
                materialCounts[i] = input.readShort();
            }

            m_gold = input.readInt();
            memberCount = input.readByte();

            // Fixed at four, so the stream lines up only when members held four slots when saved.
            short[] memberIndices = new short[4];
            for (int i = 0; i < memberIndices.length; i++) {
                memberIndices[i] = input.readByte();
            }

            members = new Hero[4];
            for (int i = 0; i < members.length; i++) {
                // A saved id byte is used as an index into GameCanvas.heroes.
                members[i] = GameCanvas.heroes[memberIndices[i]];
                members[i].readStateCompact(input);
            }
            // Rebuilds units and unitIds from the loaded roster and the flags restored with each
            // hero.
            refreshMemberIds();
        } catch (IOException ex) {
        }
    }

    /**
     * Does nothing if the hero has already joined. The hero enters the lineup only while fewer
     * than three lineup members exist, and hero 3 never does. Its sprite is shown, it is moved
     * into slot memberCount, memberCount rises, and the joined slots are sorted by side.
     * memberCount must be below members.length.
     */
    public void addMember(short heroId) {
        for (int i = 0; i < memberCount; i++) {
            if (members[i].side == heroId) {
                return;
            }
        }

        if (getActiveMembers(false).length < 3) {
            GameCanvas.heroes[heroId].flagged = true;
        } else {
            GameCanvas.heroes[heroId].flagged = false;
        }

        if (heroId == 3) {
            GameCanvas.heroes[heroId].flagged = false;
        }

        GameCanvas.window.heroSprites[heroId].visible = true;

        // Move the joining hero into the first free slot
        if (heroId != members[memberCount].side) {
            int targetIdx = 0;
            for (int i = memberCount; i < members.length; i++) {
                if (heroId == members[i].side) {
                    targetIdx = i;
                    break;
                }
            }
            Hero temp = members[memberCount];
            members[memberCount] = members[targetIdx];
            members[targetIdx] = temp;
        }

        memberCount++;

        // Bubble sort over the joined slots only, by ascending side. Example: sides 2,0,1 become
        // 0,1,2.
        for (int i = 0; i < memberCount; i++) {
            for (int j = memberCount - 1; j > i; j--) {
                if (members[j].side < members[j - 1].side) {
                    Hero temp = members[j];
                    members[j] = members[j - 1];
                    members[j - 1] = temp;
                }
            }
        }
        refreshMemberIds();
    }

    /**
     * The sprite is hidden even when the hero has not joined. Otherwise the later joined slots
     * shift down one, and the removed hero moves to the last joined slot, which becomes the first
     * unjoined slot once memberCount drops. Example: sides 0,1,2 with 1 removed give 0,2 and then
     * 1.
     */
    public void removeMember(short heroId) {
        int idx = findMemberIndex(heroId);
        GameCanvas.window.heroSprites[heroId].visible = false;

        if (idx < 0) {
            return;
        }

        Hero temp = members[idx];
        for (int i = idx; i < memberCount - 1; i++) {
            members[i] = members[i + 1];
        }
        members[memberCount - 1] = temp;

        memberCount--;
        refreshMemberIds();
    }

    /**
     * Searches only the joined slots, matching on side.
     */
    public int findMemberIndex(short heroId) {
        for (int i = 0; i < memberCount; i++) {
            if (members[i].side == heroId) {
                return i;
            }
        }
        return -1;
    }

    public Item[] findMaterials(byte[] kinds) {
        return findMaterialsFiltered(kinds, true);
    }

    /**
     * Loads each held material by id and returns those whose type is listed in kinds, in inventory
     * order.
     */
    public Item[] findMaterialsFiltered(byte[] kinds, boolean sellable) {
        Vector results = new Vector();
        Item item = null;

        for (int i = 0; i < materialIds.length; i++) {
            item = ItemTable.loadItem(0, materialIds[i]);
            // item.count carries the held count for the caller.
            if (GameUtils.containsByte(item.type, kinds)) {
                item.count = materialCounts[i];
                results.addElement(item);
            }
        }

        return GameUtils.vectorToArray(results);
    }

    public Item[] findItems(byte[] kinds) {
        return findItemsFiltered(kinds, true);
    }

    public Item[] findItemsFiltered(byte[] kinds, boolean sellable) {
        return findItemsDetailed(kinds, true, sellable);
    }

    /**
     * Held items are first filtered by type in kinds. With discardable false, types 0 and 2 pass
     * only if consumed. With sellable false, type 0 passes only if not stackable. Example: a
     * stackable type 0 item is left out when sellable is false.
     */
    public Item[] findItemsDetailed(byte[] kinds, boolean discardable, boolean sellable) {
        Vector results = new Vector();

        for (int i = 0; i < itemIds.length; i++) {
            Item item = ItemTable.loadItem(1, itemIds[i]);

            if (GameUtils.containsByte(item.type, kinds)) {
                if (discardable || (item.type != 0 && item.type != 2) || item.consumed) {
                    if (sellable || item.type != 0 || !item.stackable) {
                        item.count = itemCounts[i];
                        results.addElement(item);
                    }
                }
            }
        }

        return GameUtils.vectorToArray(results);
    }

    /**
     * Works on GameCanvas.party rather than this. Selling adds price times count to gold, then
     * removes the stock without checking how much is held. Buying returns false when spendGold
     * fails. Category 0 goes to the material arrays and other categories to the item arrays.
     * Example: price 15 and count 4 move 60 gold.
     */
    public boolean tradeItem(Item item, boolean sell, int count, int price, boolean neutral) {
        byte category = item.category;
        Party party = GameCanvas.party;

        if (sell) {
            party.addGold(price * count);

            if (category == 0) {
                party.consumeMaterial(item.id, count);
            } else {
                party.removeItem(item.id, count);
            }

            GameUi.drawTextBox(GameCanvas.screenGraphics, "售出#1" + item.name + "#0" + count + "个!|获得#1" + (price * count) + "#0钱!", 20, 0);
        } else {
            if (!party.spendGold(price * count)) {
                return false;
            }

            if (category == 0) {
                party.addMaterial(item.id, count);
            } else {
                party.addItem(item.id, count);
            }

            GameUi.drawTextBox(GameCanvas.screenGraphics, "获得#1" + item.name + "#0" + count + "个!", 20, 0);
        }

        return true;
    }

    /**
     * Returns the joined heroes of GameCanvas.party in slot order, including fallen ones and those
     * outside the lineup.
     */
    public Hero[] getMemberArray() {
        Hero[] heroes = new Hero[GameCanvas.party.memberCount];

        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = GameCanvas.party.members[i];
        }

        return heroes;
    }

    public boolean useConsumable(Item item) {
        // Whether members[0] can afford the item decides the use. On failure its failReason is
        // shown and nothing changes.
        if (!members[0].canAfford(item)) {
            GameUi.showMessage(members[0].failReason);
            return false;
        }

        String result = "获得：|";

        if (item.rewardMoney > 0) {
            result += String.valueOf(item.rewardMoney) + "银两|";
            addGold(item.rewardMoney);
        }

        if (item.rewardItemCounts != null) {
            for (int i = 0; i < item.rewardItemCounts.length; i++) {
                // Entries with an invalid id or a non-positive count are skipped and left out of
                // the message.
                if (item.rewardItemIds[i] >= 0 && item.rewardItemIds[i] < ItemTable.set1Count && item.rewardItemCounts[i] > 0) {
                    Item tempItem = ItemTable.loadItem(1, item.rewardItemIds[i]);
                    result += tempItem.name + "X" + item.rewardItemCounts[i] + "|";
                    addItem(item.rewardItemIds[i], item.rewardItemCounts[i]);
                }
            }
        }

        if (item.rewardEquipIds != null) {
            for (int i = 0; i < item.rewardEquipIds.length; i++) {
                if (item.rewardEquipIds[i] >= 0 && item.rewardEquipIds[i] < ItemTable.set0Count) {
                    Item tempItem = ItemTable.loadItem(0, item.rewardEquipIds[i]);
                    // The quality tag from the item's frame goes into the message as a # code
                    // before the name. Each equip reward adds one material.
                    int frameIdx = GameUi.qualityTag(tempItem.frameIndex);
                    result += "#" + String.valueOf(frameIdx) + tempItem.name + "X1|";
                    addMaterial(item.rewardEquipIds[i], 1);
                }
            }
        }

        // Exactly one of the used item is removed after all rewards are granted.
        removeItem(item.id, 1);
        GameUi.showMessage(result);
        return true;
    }

    /**
     * targetMode 2 targets every joined member after a confirm; otherwise one member is picked.
     * Stackable items are applied to every target without the checks below and use up one. Other
     * items use up one only if at least one target accepts them.
     */
    public boolean useItemOnTarget(Item item) {
        Hero[] targets = null;

        if (item.targetMode == 2) {
            if (GameUi.confirm(GameCanvas.screenGraphics, GameUi.partyMembers)) {
                targets = GameCanvas.party.getMemberArray();
            } else {
                targets = null;
            }
        } else {
            // Passes true only for a category 1, type 0 item that restores hp, mp or rage.
            Hero target = GameUi.pickPartyMember(
                item.category == 1 && item.type == 0 && 
                (item.hpRestorePercent > 0 || item.hpRestore > 0 || 
                 item.mpRestorePercent > 0 || item.mpRestore > 0 || 
                 item.rageRestorePercent > 0 || item.rageRestore > 0)
            );

            // A fallen hero takes only a reviving item: the warning shows and nothing is used.
            if (target != null && !item.revives && !target.active) {
                GameUi.drawTextBox(GameCanvas.screenGraphics, target.name + "已经阵亡", 15, 0);
                target = null;
            }

            if (target != null) {
                targets = new Hero[] { target };
            }
        }

        if (targets == null || targets.length <= 0) {
            return false;
        }

        if (item.stackable) {
            String result = "";
            for (int i = 0; i < targets.length; i++) {
                targets[i].applyItem(GameCanvas.party, item);
                result += targets[i].failReason + "|";
            }
            GameCanvas.party.removeItem(item.id, 1);
            GameUi.showMessage(result);
            return true;
        }

        // hp and mp are recorded before any item is applied, so animateStatBars can animate from
        // the earlier values.
        int[] hps = new int[targets.length];
        int[] mps = new int[targets.length];
        boolean used = false;

        for (int i = 0; i < targets.length; i++) {
            hps[i] = targets[i].hp;
            mps[i] = targets[i].mp;

            // A fallen member takes only a reviving item, as a picked one does above.
            if ((item.revives || targets[i].active) && canUseItemOn(item, targets[i]) && targets[i].applyItem(GameCanvas.party, item)) {
                used = true;
            }
        }

        if (!used) {
            GameUi.showMessage("当前无需使用该物品");
            return false;
        }

        GameUi.animateStatBars(targets, hps, mps);
        GameCanvas.party.removeItem(item.id, 1);
        return true;
    }

    /**
     * The picked hero's canAfford decides the use. On success the item is applied with this as the
     * party, and one is removed from GameCanvas.party. failReason is shown whether or not the item
     * was used.
     */
    public boolean useItemOnPicked(Item item) {
        Hero target = GameUi.selectPartyMember();

        if (target == null) {
            return false;
        }

        boolean used = target.canAfford(item);

        if (used) {
            target.applyItem(this, item);
            GameCanvas.party.removeItem(item.id, 1);
        }

        GameUi.showMessage(target.failReason);
        return used;
    }

    /**
     * True when the item restores a stat that is below its maximum, or whenever revives is set.
     */
    private boolean canUseItemOn(Item item, Hero hero) {
        // Example: an hp-only item on a hero at full hp but below max mp gives false.
        boolean can = false;

        if ((item.hpRestorePercent > 0 || item.hpRestore > 0) && hero.hp < hero.maxHp) {
            can = true;
        }

        if ((item.mpRestorePercent > 0 || item.mpRestore > 0) && hero.mp < hero.maxMp) {
            can = true;
        }

        if ((item.rageRestorePercent > 0 || item.rageRestore > 0) && hero.rage < hero.maxRage) {
            can = true;
        }

        if (item.revives) {
            can = true;
        }

        return can;
    }
}
