import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Party inventory, gold and member roster; items and materials are kept as parallel id/count
 * arrays where index i of one matches index i of the other.
 */
public class Party extends Combatant {
    private int m_gold;
    
    public short[] itemIds;
    
    public short[] itemCounts;
    
    public short[] materialIds;
    
    public short[] materialCounts;
    
    public short pendingExp;
    public short pendingMoney;
    
    public short[] dropItems;
    public short[] dropCounts;
    public Hero[] members;
    
    public int memberCount;


    public Party() {
        m_gold = 0;
        materialIds = null;
        materialCounts = null;
        pendingMoney = 0;
    }

    @Override
    public void reset(int[][] is) {
        super.reset(is);
        pendingExp = 0;
        pendingMoney = 0;
        dropItems = null;
        dropCounts = null;
    }

    public void addGold(int amount) {
        setGold(m_gold + amount);
    }

    public boolean spendGold(int amount) {
        boolean success = false;
        if (m_gold < amount) {
            Ui.showMessage("您的金钱不足");
        } else {
            setGold(m_gold - amount);
            success = true;
        }
        Ui.visible = true;
        return success;
    }

    public int getGold() {
        return m_gold;
    }

    public void setGold(int value) {
        m_gold = value;
    }

    public void applyBattleReward(Hero2 battleUnit, Hero attackerHero) {
        if (dropItems == null) {
            dropItems = new short[0];
        }

        // The new buffer is sized for the worst case where every entry drops; only the first
        // dropItems.length + dropCount slots are filled, and the copy below trims the rest.
        short[] newDrops = new short[dropItems.length + battleUnit.skillIds2.length];
        Util.arrayCopy(dropItems, 0, newDrops, 0, dropItems.length);
        short dropCount = 0;

        for (int i = 0; i < battleUnit.skillIds2.length; i++) {
            // randomUpTo(99) is compared against durations[i] as a percent chance, so a value of 0
            // never drops and 100 or more always drops.
            if (Util.randomUpTo(99) < battleUnit.durations[i]) {
                newDrops[dropItems.length + dropCount] = battleUnit.skillIds2[i];
                dropCount++;
            }
        }

        int totalDrops = dropItems.length + dropCount;
        dropItems = new short[totalDrops];
        Util.arrayCopy(newDrops, 0, dropItems, 0, totalDrops);

        if (dropCounts == null) {
            dropCounts = new short[0];
        }

        // dropCounts holds the ids rolled from skillAmounts, not quantities; settleBattle counts
        // repeats of each id to get the quantities.
        short[] newCounts = new short[dropCounts.length + battleUnit.skillAmounts.length];
        Util.arrayCopy(dropCounts, 0, newCounts, 0, dropCounts.length);
        short countIdx = 0;

        for (int i = 0; i < battleUnit.skillAmounts.length; i++) {
            // Each entry rolls on its own against cooldowns[i], so this list and dropItems can
            // differ in length and are not index-aligned.
            if (Util.randomUpTo(99) < battleUnit.cooldowns[i]) {
                newCounts[dropCounts.length + countIdx] = battleUnit.skillAmounts[i];
                countIdx++;
            }
        }

        int totalCounts = dropCounts.length + countIdx;
        dropCounts = new short[totalCounts];
        Util.arrayCopy(newCounts, 0, dropCounts, 0, totalCounts);

        int expReward = battleUnit.level2;
        int moneyReward = battleUnit.power;

        // Rewards shrink by a percentage per level the party is above the enemy
        if (super.partyLevel > battleUnit.level) {
            int levelDiff = super.partyLevel - battleUnit.level;
            // Example: level2 = 100, two levels above, levelPenalty = 10 gives 100 - 100*2*10/100
            // = 80. A large gap can drive the reward to zero or below.
            expReward -= battleUnit.level2 * levelDiff * Game.levelPenalty / 100;
            moneyReward -= battleUnit.power * levelDiff * Game.levelPenalty / 100;
        }

        // The multiplier is applied after the level penalty, so the penalty scales with it.
        expReward *= Game.rewardRate;
        moneyReward *= Game.rewardRate;

        // pendingExp and pendingMoney are shorts, so the compound add narrows silently and wraps
        // past 32767.
        pendingExp += expReward;
        pendingMoney += moneyReward;

        Hero[] activeMembers = getActiveMembers(true);
        int unlockAmount = battleUnit.experience * Game.expRate;

        if (attackerHero != null) {
            // Example: unlockAmount = 50, killerBonus = 20 gives the attacker 10, and the other 40
            // is split among living active members, attacker included.
            int killerShare = unlockAmount * Game.killerBonus / 100;
            attackerHero.battleExp += killerShare;
            unlockAmount -= killerShare;
        }

        // Integer division drops the remainder, e.g. 40 across 3 gives 13 each. With no living
        // active member this divides by zero.
        int sharePerMember = unlockAmount / activeMembers.length;

        for (int i = 0; i < activeMembers.length; i++) {
            activeMembers[i].battleExp += sharePerMember;
        }
    }

    /**
     * Turns the battle totals into hero experience, gold and inventory, then shows the reward
     * screen. Hero battleExp is cleared here, but the drop lists and pending values are only
     * cleared by reset.
     */
    public void settleBattle() {
        if (dropCounts == null) {
            dropCounts = new short[0];
        }
        if (dropItems == null) {
            dropItems = new short[0];
        }

        Hero[] activeMembers = getActiveMembers(true);
        int[] expGains = new int[activeMembers.length];

        for (int i = 0; i < activeMembers.length; i++) {
            expGains[i] = activeMembers[i].battleExp;
            // Heroes at the highest level gain nothing
            if (activeMembers[i].level == Game.expTable.length - 1) {
                expGains[i] = 0;
            }
            activeMembers[i].gainExp(expGains[i], true);
            activeMembers[i].battleExp = 0;
        }

        // Guarantees at least 1, so the amount added below is never zero or negative. pendingExp,
        // not pendingMoney, is what gets added to gold.
        if (pendingExp <= 0) {
            pendingExp = 1;
        }

        if (pendingExp > 0) {
            addGold(pendingExp);
        }

        // With false, sortShorts is treated as returning every entry and with true one entry per
        // distinct value; the counting below relies on that.
        short[] allDrops = Util.sortShorts(dropCounts, false);
        short[] uniqueDrops = Util.sortShorts(dropCounts, true);
        short[] dropQuantities = new short[uniqueDrops.length];

        // Counts how often each distinct id occurs. Example: {5,5,7} gives unique {5,7} with
        // quantities {2,1}.
        for (int i = 0; i < allDrops.length; i++) {
            for (int j = 0; j < uniqueDrops.length; j++) {
                if (allDrops[i] == uniqueDrops[j]) {
                    dropQuantities[j]++;
                }
            }
        }

        for (int i = 0; i < uniqueDrops.length; i++) {
            addMaterial(uniqueDrops[i], dropQuantities[i]);
        }

        short[] allItems = Util.sortShorts(dropItems, false);
        short[] uniqueItems = Util.sortShorts(dropItems, true);
        short[] itemQuantities = new short[uniqueItems.length];

        for (int i = 0; i < allItems.length; i++) {
            for (int j = 0; j < uniqueItems.length; j++) {
                if (allItems[i] == uniqueItems[j]) {
                    itemQuantities[j]++;
                }
            }
        }

        Vector validDrops = new Vector();
        for (int i = 0; i < uniqueItems.length; i++) {
            // Negative ids and zero quantities are dropped so they are neither added nor shown.
            if (uniqueItems[i] >= 0 && itemQuantities[i] > 0) {
                validDrops.addElement(new Integer(i));
            }
        }

        short[] filteredDrops = new short[validDrops.size()];
        short[] filteredQuantities = new short[validDrops.size()];
        // count is never read; the loop writes by i.
        int count = 0;

        for (int i = 0; i < validDrops.size(); i++) {
            int idx = ((Integer) validDrops.elementAt(i)).intValue();
            filteredDrops[i] = uniqueItems[idx];
            filteredQuantities[i] = itemQuantities[idx];
        }

        uniqueItems = filteredDrops;
        itemQuantities = filteredQuantities;

        for (int i = 0; i < uniqueItems.length; i++) {
            addItem(uniqueItems[i], itemQuantities[i]);
        }

        Ui.showRewardScreen(Game.screen, uniqueDrops, dropQuantities, 
                           uniqueItems, itemQuantities, 
                           activeMembers, expGains);
    }

    /**
     * With justAdded true, only members that are both active and alive are returned; with false,
     * all active members. It reads Game.party, not this, and overwrites unitCount as a side
     * effect.
     */
    public Hero[] getActiveMembers(boolean justAdded) {
        Vector activeList = new Vector(4);

        for (int i = 0; i < memberCount; i++) {
            if (Game.party.members[i].active && (!justAdded || Game.party.members[i].alive)) {
                activeList.addElement(Game.party.members[i]);
            }
        }

        Hero[] result = new Hero[activeList.size()];

        for (int i = 0; i < activeList.size(); i++) {
            result[i] = (Hero) activeList.elementAt(i);
        }

        super.unitCount = (short) result.length;

        // The first two members trade places
        if (super.unitCount >= 2) {
            Hero temp = result[0];
            result[0] = result[1];
            result[1] = temp;
        }

        return result;
    }

    public void refreshMemberIds() {
        super.units = getActiveMembers(false);
        for (int i = 0; i < super.units.length; i++) {
            ((BattleUnit) super.units[i]).exp = i;
        }
        super.unitIds = new short[super.units.length];
        for (int i = 0; i < super.units.length; i++) {
            super.unitIds[i] = super.units[i].id;
        }
    }

    /**
     * The defaults are copied so later edits never change the Game tables. Only one member is
     * counted at the start.
     */
    public void loadDefaults() {
        itemIds = Util.copyShorts(Game.initialItemIds);
        itemCounts = Util.copyShorts(Game.initialItemCounts);
        materialIds = Util.copyShorts(Game.initialMaterialIds);
        materialCounts = Util.copyShorts(Game.initialMaterialCounts);
        memberCount = 1;
    }

    public BattleUnit selectMember(int method) {
        Vector availableMembers = new Vector(3);

        for (int i = 0; i < super.units.length; i++) {
            if (!super.units[i].finished && super.units[i].canPerform(method)) {
                availableMembers.addElement(super.units[i]);
            }
        }

        BattleUnit[] availableArray = new BattleUnit[availableMembers.size()];
        for (int i = 0; i < availableMembers.size(); i++) {
            availableArray[i] = (BattleUnit) availableMembers.elementAt(i);
        }

        // The array above is built even when empty; null means no member can act.
        if (availableMembers.size() <= 0) {
            return null;
        }

        Ui.setStatusText("选择出手人物");
        // The main screen is hidden while the picker runs and then shown again.
        MainScreen.visible = false;
        BattleUnit[] selected = Ui.selectFromCandidates(availableArray, 1, false);
        MainScreen.visible = true;

        if (selected == null) {
            return null;
        }

        return selected.length > 0 ? selected[0] : null;
    }

    public void addItem(int itemId, int count) {
        // Ids outside item set 1 and counts of zero or below are ignored without notice.
        if (itemId < 0 || itemId >= ItemTable.set1Count || count <= 0) {
            return;
        }

        if (itemIds == null) {
            itemIds = new short[0];
            itemCounts = new short[0];
        }

        int idx = Util.indexOfShort(itemId, itemIds);

        if (idx >= 0) {
            itemCounts[idx] += count;
            // Stacks are capped at 999, so anything above the cap is lost.
            itemCounts[idx] = (short) Util.clampValue(itemCounts[idx], 0, 999);
        } else {
            itemIds = Util.appendShort(itemIds, (short) itemId);
            count = Util.clampValue(count, 0, 999);
            itemCounts = Util.appendShort(itemCounts, (short) count);
        }
    }

    public void removeItem(int itemId, int count) {
        if (itemId < 0 || itemId >= ItemTable.set1Count || count <= 0) {
            return;
        }

        int idx = Util.indexOfShort(itemId, itemIds);

        if (idx < 0) {
            return;
        }

        // Clamping to 0 lets a removal larger than the stack empty it; an entry that reaches zero
        // is removed from both arrays together.
        itemCounts[idx] -= count;
        itemCounts[idx] = (short) Util.clampValue(itemCounts[idx], 0, 999);

        if (itemCounts[idx] <= 0) {
            itemIds = Util.removeShortAt(itemIds, idx);
            itemCounts = Util.removeShortAt(itemCounts, idx);
        }
    }

    /**
     * Unlike addItem, this does not bound-check against set0Count.
     */
    public void addMaterial(int materialId, int count) {
        addMaterialFiltered(materialId, null, count);
    }

    public void addMaterialFiltered(int materialId, short[] filterIds, int count) {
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

        if (materialIds == null) {
            materialIds = new short[0];
        }

        for (int i = 0; i < materialIds.length; i++) {
            if (materialId == materialIds[i]) {
                // The sum is clamped to 999, but a new entry appended below keeps count unclamped.
                materialCounts[i] += count;
                materialCounts[i] = (short) Util.clampValue(materialCounts[i], 0, 999);
                return;
            }
        }

        materialIds = Util.appendShort(materialIds, (short) materialId);
        materialCounts = Util.appendShort(materialCounts, (short) count);
    }

    public void consumeMaterial(short materialId, int count) {
        consumeMaterialFiltered(materialId, null, count);
    }

    public void consumeMaterialFiltered(short materialId, short[] filterIds, int count) {
        // Ids outside material set 0 and counts of zero or below are ignored.
        if (materialId < 0 || materialId >= ItemTable.set0Count || count <= 0) {
            return;
        }

        if (filterIds == null) {
            filterIds = new short[0];
        }

        // Assumes materialIds is non-null; loadDefaults or load sets it.
        for (int i = 0; i < materialIds.length; i++) {
            if (materialId == materialIds[i]) {
                materialCounts[i] -= count;
                materialCounts[i] = (short) Util.clampValue(materialCounts[i], 0, 999);

                if (materialCounts[i] <= 0) {
                    // Both arrays shrink together, and the method returns straight away so the
                    // index shift cannot skip an entry.
                    materialIds = Util.removeShortAt(materialIds, i);
                    materialCounts = Util.removeShortAt(materialCounts, i);
                }
                return;
            }
        }
    }

    /**
     * For type 0 each hero that has the id in its equipment adds one to the stored count; type 1
     * counts the bag only. Other types give 0.
     */
    public int getCountByType(int type, int itemId) {
        int idx = -1;
        int count = 0;

        switch (type) {
            case 0:
                idx = Util.indexOfShort(itemId, materialIds);
                if (idx >= 0) {
                    count = materialCounts[idx];
                }
                for (int i = 0; i < Game.heroes.length; i++) {
                    if (Util.containsShort(itemId, Game.heroes[i].equipment)) {
                        count++;
                    }
                }
                break;

            case 1:
                idx = Util.indexOfShort(itemId, itemIds);
                if (idx >= 0) {
                    count = itemCounts[idx];
                }
                break;
        }

        return count;
    }

    public int getStock(byte category, short itemId, boolean absolute) {
        short count = 0;
        int idx = -1;

        switch (category) {
            case 0:
                idx = Util.indexOfShort(itemId, materialIds);
                if (idx >= 0) {
                    count = materialCounts[idx];
                }
                break;

            case 1:
                idx = Util.indexOfShort(itemId, itemIds);
                if (idx >= 0) {
                    count = itemCounts[idx];
                }
                break;
        }

        // With absolute false this returns the free room left under the 999 cap, e.g. 999 - 12 =
        // 987.
        return absolute ? count : 999 - count;
    }

    /**
     * Format: item count and pairs, material count and pairs, gold as an int, memberCount as a
     * byte, one id byte per slot, then each hero's own data. load must read in the same order.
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

            for (int i = 0; i < members.length; i++) {
                output.writeByte(members[i].id);
            }

            for (int i = 0; i < members.length; i++) {
                members[i].save(output);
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

            // Four slots are assumed here, so the saved members array must hold exactly four
            // heroes or the stream gets out of step.
            short[] memberIndices = new short[4];
            for (int i = 0; i < memberIndices.length; i++) {
                memberIndices[i] = (short) input.readByte();
            }

            members = new Hero[4];
            for (int i = 0; i < members.length; i++) {
                // A saved id byte is used as an index into Game.heroes.
                members[i] = Game.heroes[memberIndices[i]];
                members[i].load(input);
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Returns early if the hero already joined. Heroes join as active only while fewer than three
     * are active; hero 3 always joins inactive.
     */
    public void addMember(short memberIdx) {
        for (int i = 0; i < memberCount; i++) {
            if (members[i].id == memberIdx) {
                return;
            }
        }

        if (getActiveMembers(false).length < 3) {
            Game.heroes[memberIdx].active = true;
        } else {
            Game.heroes[memberIdx].active = false;
        }

        if (memberIdx == 3) {
            Game.heroes[memberIdx].active = false;
        }

        Game.world.actors[memberIdx].joined = true;

        // Move the joining hero into the first free slot
        if (memberIdx != members[memberCount].id) {
            int targetIdx = 0;
            for (int i = memberCount; i < members.length; i++) {
                if (memberIdx == members[i].id) {
                    targetIdx = i;
                    break;
                }
            }
            Hero temp = members[memberCount];
            members[memberCount] = members[targetIdx];
            members[targetIdx] = temp;
        }

        memberCount++;

        // A bubble sort keeps the joined members ordered by ascending id.
        for (int i = 0; i < memberCount; i++) {
            for (int j = memberCount - 1; j > i; j--) {
                if (members[j].id < members[j - 1].id) {
                    Hero temp = members[j];
                    members[j] = members[j - 1];
                    members[j - 1] = temp;
                }
            }
        }
    }

    public void removeMember(short memberIdx) {
        int idx = findMemberIndex(memberIdx);
        // joined is cleared even when the hero is not in the party.
        Game.world.actors[memberIdx].joined = false;

        if (idx < 0) {
            return;
        }

        // The removed hero is rotated to just past the new memberCount, not dropped, so members
        // keeps every hero.
        Hero temp = members[idx];
        for (int i = idx; i < memberCount - 1; i++) {
            members[i] = members[i + 1];
        }
        members[memberCount - 1] = temp;

        memberCount--;
        refresh();
    }

    public int findMemberIndex(short memberIdx) {
        for (int i = 0; i < memberCount; i++) {
            if (members[i].id == memberIdx) {
                return i;
            }
        }
        return -1;
    }

    public Item[] findMaterials(byte[] kinds) {
        return findMaterialsFiltered(kinds, true);
    }

    public Item[] findMaterialsFiltered(byte[] kinds, boolean sellable) {
        Vector results = new Vector();
        Item item = null;

        for (int i = 0; i < materialIds.length; i++) {
            item = ItemTable.loadItem(0, materialIds[i]);
            // item.rank is reused to carry the held count for the caller.
            if (Util.containsByte(item.kind, kinds)) {
                item.rank = materialCounts[i];
                results.addElement(item);
            }
        }

        return Util.vectorToArray(results);
    }

    public Item[] findItems(byte[] kinds) {
        return findItemsFiltered(kinds, true);
    }

    public Item[] findItemsFiltered(byte[] kinds, boolean sellable) {
        return findItemsDetailed(kinds, true, sellable);
    }

    public Item[] findItemsDetailed(byte[] kinds, boolean discardable, boolean sellable) {
        Vector results = new Vector();

        for (int i = 0; i < itemIds.length; i++) {
            Item item = ItemTable.loadItem(1, itemIds[i]);

            if (Util.containsByte(item.kind, kinds)) {
                // discardable is always true through findItemsFiltered, so this filter only
                // matters for direct calls.
                if (discardable || (item.kind != 0 && item.kind != 2) || item.consumed) {
                    if (sellable || item.kind != 0 || !item.stackable) {
                        item.rank = itemCounts[i];
                        results.addElement(item);
                    }
                }
            }
        }

        return Util.vectorToArray(results);
    }

    public boolean tradeItem(Item item, boolean sell, int count, int price, boolean neutral) {
        byte category = item.category;
        Party party = Game.party;

        if (sell) {
            // Gold is added before the goods are removed, and the removal clamps at zero, so
            // selling more than is held still pays the full price.
            party.addGold(price * count);

            if (category == 0) {
                party.consumeMaterial(item.iconIndex, count);
            } else {
                party.removeItem(item.iconIndex, count);
            }

            Ui.drawTextBox(Game.screen, "售出#1" + item.name + "#0" + count + "个!|获得#1" + (price * count) + "#0钱!", 20, 0);
        } else {
            // spendGold shows its own message on failure, and nothing is granted then.
            if (!party.spendGold(price * count)) {
                return false;
            }

            if (category == 0) {
                party.addMaterial(item.iconIndex, count);
            } else {
                party.addItem(item.iconIndex, count);
            }

            Ui.drawTextBox(Game.screen, "获得#1" + item.name + "#0" + count + "个!", 20, 0);
        }

        return true;
    }

    public Hero[] getMemberArray() {
        Hero[] heroes = new Hero[Game.party.memberCount];

        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = Game.party.members[i];
        }

        return heroes;
    }

    public boolean useConsumable(Item item) {
        // Only the first member's ability to use the item is checked.
        if (!members[0].canUse(item)) {
            Ui.showMessage(members[0].message);
            return false;
        }

        String result = "获得：|";

        if (item.gold > 0) {
            result += String.valueOf(item.gold) + "银两|";
            addGold(item.gold);
        }

        if (item.itemCounts != null) {
            for (int i = 0; i < item.itemCounts.length; i++) {
                if (item.itemIds[i] >= 0 && item.itemIds[i] < ItemTable.set1Count && item.itemCounts[i] > 0) {
                    Item tempItem = ItemTable.loadItem(1, item.itemIds[i]);
                    result += tempItem.name + "X" + item.itemCounts[i] + "|";
                    addItem(item.itemIds[i], item.itemCounts[i]);
                }
            }
        }

        if (item.relicIds != null) {
            for (int i = 0; i < item.relicIds.length; i++) {
                if (item.relicIds[i] >= 0 && item.relicIds[i] < ItemTable.set0Count) {
                    Item tempItem = ItemTable.loadItem(0, item.relicIds[i]);
                    // The name gets a frame-colour tag from nextIndex before it is shown.
                    int frameIdx = Ui.nextIndex(tempItem.frameIndex);
                    result += "#" + String.valueOf(frameIdx) + tempItem.name + "X1|";
                    addMaterial(item.relicIds[i], 1);
                }
            }
        }

        // One unit of the used item is removed only after all its contents have been granted.
        removeItem(item.iconIndex, 1);
        Ui.showMessage(result);
        return true;
    }

    public boolean useItemOnTarget(Item item) {
        Hero[] targets = null;

        if (item.element == 2) {
            if (Ui.confirm(Game.screen, Ui.partyMembers)) {
                targets = Game.party.getMemberArray();
            } else {
                targets = null;
            }
        } else {
            Hero target = Ui.pickPartyMember(
                item.category == 1 && item.kind == 0 && 
                (item.speed > 0 || item.hitPoints > 0 || 
                 item.stamina > 0 || item.magic > 0 || 
                 item.luck > 0 || item.agility > 0)
            );

            // This only warns; the fallen hero is still targeted.
            if (target != null && !item.equipped && !target.alive) {
                Ui.drawTextBox(Game.screen, ((BattleUnit)target).name + "已经阵亡", 15, 0);
            }

            if (target != null) {
                targets = new Hero[] { target };
            }
        }

        if (targets == null || targets.length <= 0) {
            return false;
        }

        // Stackable items always apply and use one unit, even when nothing changes.
        if (item.stackable) {
            String result = "";
            for (int i = 0; i < targets.length; i++) {
                targets[i].applyItem(Game.party, item);
                result += targets[i].message + "|";
            }
            Game.party.removeItem(item.iconIndex, 1);
            Ui.showMessage(result);
            return true;
        }

        // HP and MP are captured before applying so the bars can animate from the old values.
        int[] hps = new int[targets.length];
        int[] mps = new int[targets.length];
        boolean used = false;

        for (int i = 0; i < targets.length; i++) {
            hps[i] = ((BattleUnit)targets[i]).hp;
            mps[i] = targets[i].mp;

            if (canUseItemOn(item, targets[i]) && targets[i].applyItem(Game.party, item)) {
                used = true;
            }
        }

        if (!used) {
            Ui.showMessage("当前无需使用该物品");
            return false;
        }

        Ui.animateStatBars(targets, hps, mps);
        Game.party.removeItem(item.iconIndex, 1);
        return true;
    }

    public boolean useItemOnPicked(Item item) {
        Hero target = Ui.selectPartyMember();

        if (target == null) {
            return false;
        }

        boolean used = target.canUse(item);

        if (used) {
            target.applyItem(this, item);
            Game.party.removeItem(item.iconIndex, 1);
        }

        Ui.showMessage(target.message);
        return used;
    }

    /**
     * True when the item restores a stat that is below its maximum, or whenever equipped is set.
     */
    private boolean canUseItemOn(Item item, Hero hero) {
        boolean can = false;

        if ((item.speed > 0 || item.hitPoints > 0) && ((BattleUnit)hero).hp < hero.maxHp) {
            can = true;
        }

        if ((item.stamina > 0 || item.magic > 0) && hero.mp < hero.maxMp) {
            can = true;
        }

        if ((item.luck > 0 || item.agility > 0) && hero.sp < hero.maxSp) {
            can = true;
        }

        if (item.equipped) {
            can = true;
        }

        return can;
    }
}
