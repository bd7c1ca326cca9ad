/*
 * Models one battle enemy: load fills its stats, skill, drop and steal tables from a binary
 * stream, and the copy constructor clones a loaded enemy. In a fight chooseAction decides between
 * a plain attack and a skill, and stores the skill in selectedSkill. chooseSkill turns that id
 * into an Item, so chooseAction must come first. setAnimation and faceTarget drive mainSprite and
 * the hit-effect sprite, and reactToHit handles defeat once hp is at or below zero.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Enemy extends BattleUnit {

    public int gold;
    public int money;

    public short[] dropItemIds;
    public short[] dropEquipIds;
    public short[] dropItemChances;
    public short[] dropEquipChances;
    /**
     * Percent chance for the skill at the same index of skillIds. chooseAction reads both arrays
     * with one index, so skillIds needs at least as many entries as this array.
     */
    public short[] chances; // [%]

    /**
     * Set by chooseAction just before it returns 2 and read by chooseSkill; it keeps its last
     * value between turns.
     */
    public short selectedSkill = 0;

    public Enemy() {
    }

    /**
     * The skill and drop arrays are copied through GameUtils.copyShorts rather than shared, so
     * changing the copy's arrays should not touch the source enemy.
     */
    public Enemy(Enemy enemy) {
        super(enemy);
        this.gold = enemy.gold;
        this.money = enemy.money;

        this.dropItemIds = GameUtils.copyShorts(enemy.dropItemIds);
        this.dropItemChances = GameUtils.copyShorts(enemy.dropItemChances);
        this.dropEquipIds = GameUtils.copyShorts(enemy.dropEquipIds);
        this.dropEquipChances = GameUtils.copyShorts(enemy.dropEquipChances);
        this.chances = GameUtils.copyShorts(enemy.chances);
        
        this.stealItemIds = GameUtils.copyShorts(enemy.stealItemIds);
        this.stealEquipIds = GameUtils.copyShorts(enemy.stealEquipIds);
        this.stealItemCount = enemy.stealItemCount;
		this.stealEquipCount = enemy.stealEquipCount;
    }


    /**
     * Returns at once while hp is above zero, so it can be called after every hit; the defeat
     * steps run on each call that finds hp at zero or below.
     */
    public void reactToHit(Combatant ownTeam, Combatant foeTeam, BattleUnit attacker) {
        if (hp > 0) {
            return;
        }
        mainSprite.setFlashing(false);
        mainSprite.setShaking(false);

        //hit effect
        playHitEffect(9);


        // The main combatant is told of the defeat only when it dealt the blow, and attacker is passed
        // on only when it is a Hero.
        if (foeTeam == GameCanvas.party) {
            // A null attacker fails instanceof and takes the null branch; the reward is applied
            // for any attacker as long as the foe team is GameCanvas.party.
            if (attacker instanceof Hero) {
                GameCanvas.party.applyBattleReward(this, (Hero) attacker);
            } else {
                GameCanvas.party.applyBattleReward(this, null);
            }
        }
        Battle.instance.refresh();

        GameUi.animationResetRequested = true;
    }

    /**
     * Fields are read in one fixed order that must match the stream exactly. An IOException ends
     * reading silently and leaves the later fields unchanged, and the scaling and overrides after
     * the catch still run.
     */
    public void load(DataInputStream dis) {
        try {
        	
            super.name = dis.readUTF();
            super.title = dis.readUTF();

            side = dis.readShort();
            level = dis.readShort();
            baseAttack = dis.readShort();
            baseDefense = dis.readShort();
            baseHp = dis.readInt();
            baseMp = dis.readShort();
            baseSpeed = dis.readShort();
            baseCrit = dis.readShort();
            baseDodge = dis.readShort();
            baseRage = dis.readShort();
            baseAccuracy = dis.readShort();
            baseReduction = dis.readShort();
            defenseScale = dis.readShort();
            baseStunResist = dis.readShort();
            basePoisonResist = dis.readShort();
            baseBlindResist = dis.readShort();
            baseStunRate = dis.readShort();
            baseStunDuration = dis.readShort();
            basePoisonRate = dis.readShort();
            basePoisonDuration = dis.readShort();
            baseBlindRate = dis.readShort();
            baseBlindDuration = dis.readShort();
            baseInterval = dis.readShort();

            // Each list is a signed count byte followed by that many shorts, so counts must lie in
            // 0..127. A negative count throws NegativeArraySizeException, which the IOException
            // catch does not take.
            skillIds = new short[dis.readByte()];
            for (int j = 0; j < skillIds.length; j++) {
                skillIds[j] = dis.readShort();
            }
            chances = new short[dis.readByte()];
            for (int j = 0; j < chances.length; j++) {
                chances[j] = dis.readShort();
            }

            score = dis.readInt();

            gold = dis.readShort();
            money = dis.readShort();

            dropItemIds = new short[dis.readByte()];
            for (int j = 0; j < dropItemIds.length; j++) {
                dropItemIds[j] = dis.readShort();
            }
            dropItemChances = new short[dis.readByte()];
            for (int j = 0; j < dropItemChances.length; j++) {
                dropItemChances[j] = dis.readShort();
            }
            dropEquipIds = new short[dis.readByte()];
            for (int j = 0; j < dropEquipIds.length; j++) {
                dropEquipIds[j] = dis.readShort();
            }
            dropEquipChances = new short[dis.readByte()];
            for (int j = 0; j < dropEquipChances.length; j++) {
                dropEquipChances[j] = dis.readShort();
            }

            super.iconPath = dis.readUTF();
            highlightOffset = (short) dis.readByte();

            stealItemIds = new short[dis.readByte()];
            for (int i = 0; i < stealItemIds.length; i++) {
                stealItemIds[i] = dis.readShort();
            }
            stealEquipIds = new short[dis.readByte()];
            for (int i = 0; i < stealEquipIds.length; i++) {
                stealEquipIds[i] = dis.readShort();
            }
            super.dead = dis.readBoolean();
        } catch (IOException e) {
        }

        // battle flag 0x40 multiplies attack and defense by ten
        if ((Battle.battleFlags & 0x40) != 0) {
            baseDefense *= 10;
            baseAttack *= 10;
        }

        // Replaces the stored mp and rage: mp comes from level alone, e.g. level 5 gives 140 + 20
        // * 5 = 240, and rage is always 100.
        baseMp = 140 + 20 * level;
        baseRage = 100;

        // A null steal array, as on a fresh Enemy whose reading stopped early, gives a count of 0.
        stealItemCount = stealItemIds == null ? 0 : stealItemIds.length;
        stealEquipCount = stealEquipIds == null ? 0 : stealEquipIds.length;
    }

    /**
     * The parent call runs first, so the refill below uses the maxMp and maxRage that call leaves.
     */
    public void applyBuffedStats() {
        super.applyBuffedStats();

        // refill mp and rage
        mp = maxMp;
        rage = maxRage;
    }

    // Returns 0 when not attacking, 1 for a plain attack and 2 to use selectedSkill.
    public byte chooseAction(boolean autoPlay) {
        if (!autoPlay) {
            return 0;
        }
        
        // With an empty chances array the loop never runs, so no blind or duel check happens and
        // the enemy makes a plain attack.
        for (int i = 0; i < chances.length; i++) {
            if (blindTurns > 0) {
                return 1;
            } else if (Duel.active) {
                // In a duel the turn counter picks the skill instead of a roll, e.g. turnIndex 5
                // with three skills gives skillIds[2]; a negative id means a plain attack.
                short id = this.skillIds[Battle.instance.enemySide.turnIndex % skillIds.length];
                if (id >= 0) {
                    selectedSkill = id;
                    return 2;
                }
                return 1;
            }

            // Rolls against the percent in chances[i]. Battle flag 0x40 skips the roll, so each
            // entry is tried in order until one passes the checks below.
            if (GameUtils.randomUpTo(99) < chances[i] || (Battle.battleFlags & 0x40) != 0) {
                // Ids outside table 2 and skills the enemy cannot afford are passed over, and the
                // next entry is tried.
                boolean inSkillTable = skillIds[i] >= 0 && skillIds[i] < ItemTable.set2Count;
                if (inSkillTable && canAfford(ItemTable.loadItem(2, skillIds[i]))) {
                    selectedSkill = skillIds[i];
                    return 2;
                }
            }
        }
        return 1;
    }

    /**
     * Switches the main sprite to the animation with the given id.
     */
    public void setAnimation(int animId) {

        if (!active) {
            return;
        }

        // In mode 1 the sprite plays animId itself, and the id also picks the offset table to move
        // along; unlisted ids keep moveOffsets and remainingMoves as they were.
        if (mainSprite.getAnimationMode() == 1) {

            mainSprite.set(animId, false, false, true);

            switch (animId) {

                case 0:
                    remainingMoves = Integer.MIN_VALUE;
                    break;

                case 8:
                case 10:
                case 9:
                case 1:
                    moveOffsets = attackOffsets;
                    // Moves count down from the last index, e.g. a five-entry table starts
                    // remainingMoves at 4.
                    remainingMoves = moveOffsets.length - 1;
                    break;

                case 2:
                    moveOffsets = hitOffsets;
                    remainingMoves = moveOffsets.length - 1;
                    break;

                case 5:
                    moveOffsets = dodgeOffsets;
                    remainingMoves = moveOffsets.length - 1;
                    break;
            }


            return;
        }

        // Other modes fold ids onto two base animations: 1 and 8 play 1, while 9, 10 and 3 play 0
        // with the second flag set. Id 7 re-enters as 0, and any other id is restored at the
        // current position.
        switch (animId) {

            case 0:
                mainSprite.set(animId, false, false, true);
                return;

            case 8:
            case 1:
                mainSprite.set(1, false, false, false);
                return;

            case 2:
                mainSprite.set(animId, true, false, false);
                return;

            case 9:
            case 10:
            case 3:
                mainSprite.set(0, true, false, false);
                return;

            case 7:
                setAnimation(0);
                return;
        }

        mainSprite.restore(animId, false, false, false, false,
                mainSprite.posX, mainSprite.posY);
    }

    /**
     * Ignores autoPlay and loads the table-2 entry for selectedSkill, which is 0 until
     * chooseAction first picks a skill.
     */
    public Item chooseSkill(boolean autoPlay) {
        return ItemTable.loadItem(2, selectedSkill);
    }

    public Item chooseItem(Combatant team, boolean autoPlay) {
        return null;
    }

    /**
     * Hides the enemy, plays effect 22 and waits out its frames, then moves beside the defender.
     * It then plays effect 23, waits again and shows the enemy; a null defender does nothing.
     */
    public void faceTarget(BattleUnit defender) {

        if (defender != null) {
            mainSprite.visible = false;
            playHitEffect(22);

            GameUi.waitFrames(hitEffectSprite.getFrameCount());

            // The enemy lands one unit below the defender and, using absolute widths, a quarter of
            // its own width closer than side by side: a Hero at posX 100 with width 20 and an
            // enemy of width 24 give 100 - 20 - 24 + 6 = 62.
            int dx = 0, dy = defender.posY + 1;
            if (defender instanceof Hero) {
                dx = defender.posX;
                dx -= Math.abs(defender.mainSprite.currentWidth());
                dx -= Math.abs(mainSprite.currentWidth());
                // move closer as a start
                dx += Math.abs(mainSprite.currentWidth()) / 4;

            } else {
                // Beside a non-Hero the same sums are mirrored to the right, and flipX is set.
                dx = defender.posX;
                dx += Math.abs(defender.mainSprite.currentWidth());
                dx += Math.abs(mainSprite.currentWidth());
                // move closer as a start
                dx -= Math.abs(mainSprite.currentWidth()) / 4;

                mainSprite.flipX = true;
            }

            setPosition(dx, dy);
            playHitEffect(23);

            GameUi.waitFrames(hitEffectSprite.getFrameCount());
            mainSprite.visible = true;
        }
    }
}
