/*
 * Models a player-side battle unit on top of BattleUnit, adding level growth, equipment slots and
 * skill lists. Experience flows through addExperienceWithLog, which walks GameCanvas.expTable,
 * applies per-level growth, restores the hero and learns skills from skillGrowth. resetBuffedStats
 * rebuilds combat stats from base values, permanent bonuses, equipped table-0 items and passive
 * table-2 skills, so growth, equip and skill changes are followed by refreshStats. load reads the
 * hero definition and must run before readStateCompact, which rebuilds the progress that
 * writeState wrote in the same field order. Many methods report their outcome as text in
 * failReason, which callers such as the level-up log read afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero extends BattleUnit
{
	/**
	 * Saved by writeState and restored by readStateCompact; nothing else in this class reads it.
	 */
	boolean flagged;
	public short bonusSpeed;
	/**
	 * Per-level increments read by load. applyLevelGrowth adds them once per level, and
	 * applyGrowth adds them times a level count.
	 */
	private short hpGrowth;
	private short mpGrowth;
	private short rageGrowth;
	private short attackGrowth;
	private short defenseGrowth;
	private short speedGrowth;
	private short dodgeGrowth;
	private short critGrowth;
	/**
	 * Permanent additions kept apart from base stats. resetBuffedStats adds them on every rebuild,
	 * and writeState saves them. applyAttributeGrowth raises all of them except bonusRage.
	 */
	public short bonusHp = 0,
        bonusMp = 0,
        bonusRage = 0,
        bonusAttackMin = 0,
        bonusAttackMax = 0,
        bonusDefense = 0,
        bonusDodge = 0,
        bonusCrit = 0;
	/**
	 * Reset to 0 by fullRestore and revive.
	 */
	public int turnCount = 0;    
	/**
	 * One item id per slot, where a negative id marks an empty slot. The array stays null until
	 * load or readStateCompact sizes it, and resetBuffedStats iterates it directly.
	 */
	public short[] equipIds = null;    
	public boolean alive = true;     
	public boolean needsRefresh = false;   
	public int totalExp = 0;      
	public int lastRoll = 0; 
	public int pendingExp = 0;
	/**
	 * Snapshot of the skills as loaded; rollbackLevels restores skillIds from it.
	 */
	private short[] baseSkillIds = null; 
	/**
	 * Last command chosen. It is passed back to selectCommand as the starting choice, and 5 is
	 * turned back into 1 first.
	 */
	private byte actionState = 1; 

	public void reactToHit(Combatant ownTeam, Combatant foeTeam, BattleUnit attacker)
	{
		// Hits only have an effect once hp has reached zero or below; then the hero switches to
		// animation 6 and the battle view refreshes.
		if (super.hp > 0)
		{
			return;
		}
		setAnimation(6);
		Battle.instance.refresh();
		GameUi.animationResetRequested = true;
	}

	public void addExperience(int xp)
	{
		addExperienceWithLog(xp, false);
	}

	public void addExperienceWithLog(int xp, boolean silent)
	{
		// Heroes whose side is 3 never gain experience. Inactive heroes, and heroes already at the
		// last expTable index, are also skipped.
		if (side == 3)
		{
			return;
		}
		if (!active || level >= (GameCanvas.expTable.length - 1))
		{
			return;
		}

		StringBuffer skillLog = new StringBuffer();
		String[] diff = null;

		score += xp;
		int previousLevel = level;
		// Snapshot of stats before leveling, used for the stat-change panel.
		int[] before = getStatValues();

		// score holds progress toward the next level. E.g. 30 points plus 150 gained against
		// a threshold of 100 give one level with 80 left over; the loop repeats while enough
		// remains.
		while (score >= GameCanvas.expTable[level])
		{
			// Levels advance only while level + 1 stays below GameCanvas.maxLevel. Otherwise, when
			// isUnlocked(9) is false, score is set one below the threshold, which ends the loop.
			if ((level + 1) < GameCanvas.maxLevel)
			{
				score -= GameCanvas.expTable[level];

				level++;
				// Reaching the last expTable index pins score to the final entry and leaves the
				// loop. That final level gets no growth, restore or learned skill.
				if (level >= (GameCanvas.expTable.length - 1))
				{
					score = GameCanvas.expTable[GameCanvas.expTable.length - 1];
					break;
				}

				// Growth comes before refreshStats so the derived stats include it. fullRestore
				// then refills the hero to the new maxima.
				applyLevelGrowth();
				refreshStats();
				fullRestore();

				// Skill learned at the new level for this side, where a negative id means none.
				// learnSkill's message from failReason is collected into skillLog with '|'
				// separators.
				short learnedSkillId = (short)GameCanvas.skillGrowth[side][level];
				if (learnedSkillId >= 0)
				{
					learnSkill(learnedSkillId);
					skillLog.append(failReason).append('|');
				}

			}
			else
			{
				if (!GameCanvas.isUnlocked(9))
				{
					score = GameCanvas.expTable[level] - 1;
				}
			}
		}

		if (level > previousLevel)
		{
			// The body shows the old and new level followed by every skill message collected
			// during the loop.
			GameUi.showMessageBox(GameCanvas.graphics, new StringBuffer().append(super.name).append("升级了").toString(), 
				new StringBuffer().append("").append(previousLevel).append("级->").append(level).append("级|").append(skillLog.toString()).toString());
			// During a busy battle the game only waits a frame; otherwise it redraws the full
			// screen before continuing.
			if (Battle.busy)
			{
				GameUi.waitFrames(1);
			}
			else
			{
				UiPainter.drawScreen(GameCanvas.graphics);
				GameUi.refreshFrame();
			}

			// With silent set, the level-up message still shows, but the stat-change panel is
			// skipped.
			if (!silent)
			{
				int[] after = getStatValues();
				diff = new String[after.length];
				for (int i = 0; i < after.length; i++)
				{
					after[i] -= before[i];
					// Indices 5 and 7 are crit and dodge, so they are formatted as percentages.
					// Every positive delta gets a leading '+'.
					if ((i == 5) || (i == 7))
					{
						diff[i] = new StringBuffer().append(after[i] > 0 ? "+" : "").append(GameUtils.formatPercent(after[i])).toString();
					}
					else
					{
						diff[i] = new StringBuffer().append(after[i] > 0 ? "+" : "").append(after[i]).toString();
					}
				}
				GameUi.showStatsPanel(GameCanvas.graphics, this, diff, false);
			}
		}
	}

	public void applyLevelGrowth()
	{
		// Only hp gets a random offset from randomInRange(-1, 1); the other stats grow by their
		// fixed increments.
		super.baseHp += (int)hpGrowth + GameUtils.randomInRange(-1, 1);
		super.baseMp += (int)mpGrowth;
		baseRage += (int)rageGrowth;
		baseAttack += (int)attackGrowth;
		baseDefense += (int)defenseGrowth;
		baseSpeed += (int)speedGrowth;
		baseDodge += (int)dodgeGrowth;
		baseCrit += (int)critGrowth;
	}

	public void applyGrowth(int levels)
	{
		// No random offset is added here. A negative level count subtracts growth, for example
		// attackGrowth 3 with levels -2 removes 6; rollbackLevels relies on this.
		super.baseHp += (int)hpGrowth * levels;
		super.baseMp += (int)mpGrowth * levels;
		baseRage += (int)rageGrowth * levels;
		baseAttack += (int)attackGrowth * levels;
		baseDefense += (int)defenseGrowth * levels;
		baseSpeed += (int)speedGrowth * levels;
		baseDodge += (int)dodgeGrowth * levels;
		baseCrit += (int)critGrowth * levels;
	}

	public void applyItemBonus(Item item)
	{
		// Flat amount plus a percentage of the base stat, multiplied before dividing. E.g. hpBonus 20,
		// hpPercent 10 and baseHp 300 add 20 + 30 = 50.
		maxHp += item.hpBonus + item.hpPercent * super.baseHp / 100;
		maxMp += item.spiritBonus + item.mpPercent * super.baseMp / 100;
		attackMinBuffed += item.attackMin + item.statPercent * baseAttack / 100;
		attackMaxBuffed += item.attackMax + item.statPercent * baseDefense / 100;
		defenseBuffed += item.defenseBonus;
		dodgeBuffed += item.dodgeBonus;
		critBuffed += item.critBonus;
		accuracyBuffed += item.hitBonus;
		// Resist bonuses need at least three effectIds entries: stun, poison, blind.
		if (item.effectIds != null && item.effectIds.length >= 3)
		{
			stunResistBuffed += item.effectIds[0];
			poisonResistBuffed += item.effectIds[1];
			blindResistBuffed += item.effectIds[2];
		}

		// For category 0, type 0 items, statusType selects stun (1), poison (2) or blind (3). The
		// chance is added, but the duration is replaced, so the last such item applied sets the
		// duration.
		if (item.category == 0 && item.type == 0)
		{
			if (item.statusType == 1)
			{
				stunRateBuffed += item.statusChance;
				stunDurationBuffed = item.statusTurns;
			}
			else if (item.statusType == 2)
			{
				poisonRateBuffed += item.statusChance;
				poisonDurationBuffed = item.statusTurns;
			}
			else if (item.statusType == 3)
			{
				blindRateBuffed += item.statusChance;
				blindDurationBuffed = item.statusTurns;
			}
		}
	}

	public void resetBuffedStats()
	{
		// Rebuild order: the base reset, then the permanent bonuses, then each equipped item, then
		// each skill whose table-2 type is 2. equipIds and skillIds must both be loaded first.
		super.resetBuffedStats();

		maxHp += bonusHp;
		maxMp += bonusMp;
		maxRage += bonusRage;
		attackMinBuffed += bonusAttackMin;
		attackMaxBuffed += bonusAttackMax;
		defenseBuffed += bonusDefense;
		dodgeBuffed += bonusDodge;
		critBuffed += bonusCrit;

		for (int i = 0; i < equipIds.length; i++)
		{
			if (equipIds[i] > -1)
			{
				Item equipItem = ItemTable.loadItem(0, equipIds[i]);
				applyItemBonus(equipItem);
			}
		}

		for (int i = 0; i < skillIds.length; i++)
		{
			if (skillIds[i] > -1)
			{
				Item skillItem = ItemTable.loadItem(2, skillIds[i]);
				if (skillItem.type == 2)
				{
					applyItemBonus(skillItem);
				}
			}
		}
	}

	public void recalcStats()
	{
		// The reset must come before applyBuffedStats so that the applied values reflect the
		// rebuilt totals.
		resetBuffedStats();
		applyBuffedStats();
	}

	public void fullRestore()
	{
		super.fullRestore();
		turnCount = 0;
	}

	public void revive()
	{
		super.revive();
		turnCount = 0;
	}

	public void load(DataInputStream in)
	{
		try
		{
			// Field order defines the definition format. If an IOException occurs, reading stops
			// and the remaining fields keep their earlier values. Array lengths are single bytes,
			// and baseHp is read as an int here, while the state format stores it as a short.
			super.name = in.readUTF();
			super.title = in.readUTF();
			side = in.readShort();
			level = in.readShort();
			attackGrowth = in.readShort();
			defenseGrowth = in.readShort();
			hpGrowth = in.readShort();
			mpGrowth = in.readShort();
			speedGrowth = in.readShort();
			critGrowth = in.readShort();
			dodgeGrowth = in.readShort();
			baseAttack = in.readShort();
			baseDefense = in.readShort();
			super.baseHp = in.readInt();
			super.baseMp = in.readShort();
			baseSpeed = in.readShort();
			baseCrit = in.readShort();
			baseDodge = in.readShort();
			baseRage = in.readShort();
			baseAccuracy = in.readShort();
			baseReduction = in.readShort();
			defenseScale = in.readShort();
			baseStunResist = in.readShort();
			basePoisonResist = in.readShort();
			baseBlindResist = in.readShort();
			baseStunRate = in.readShort();
			baseStunDuration = in.readShort();
			baseBlindDuration = in.readShort();
			basePoisonDuration = in.readShort();
			baseInterval = in.readShort();

			skillIds = new short[in.readByte()];
			for (int i = 0; i < skillIds.length; i++)
			{
				skillIds[i] = in.readShort();
			}

			equipIds = new short[in.readByte()];
			for (int i = 0; i < equipIds.length; i++)
			{
				equipIds[i] = in.readShort();
			}

			super.iconPath = in.readUTF();
			highlightOffset = (short)in.readByte();
		}
		catch (IOException e)
		{
		}

		// Copy of the loaded skills, so that later learning does not change the snapshot
		// rollbackLevels returns to.
		baseSkillIds = new short[skillIds.length];
		System.arraycopy(skillIds, 0, baseSkillIds, 0, skillIds.length);
	}

	public void writeState(DataOutputStream out)
	{
		try
		{
			// The write order must match readStateCompact field for field: equipment, skills,
			// level, score, bonuses, baseHp, then current hp, mp, rage and the flag.
			out.writeByte(equipIds.length);
			for (int i = 0; i < equipIds.length; i++)
			{
				out.writeShort(equipIds[i]);
			}

			out.writeByte(skillIds.length);
			GameUtils.writeShorts(out, skillIds);

			out.writeByte(level);
			out.writeInt(score);

			out.writeShort(bonusAttackMin);
			out.writeShort(bonusAttackMax);
			out.writeShort(bonusDefense);
			out.writeShort(bonusCrit);
			out.writeShort(bonusDodge);
			out.writeShort(bonusHp);
			out.writeShort(bonusMp);
			out.writeShort(bonusRage);
			out.writeShort(super.baseHp);

			out.writeShort(super.hp);
			out.writeShort(mp);
			out.writeShort(rage);
			out.writeBoolean(flagged);
		}
		catch (IOException e)
		{
		}
	}

	public void readStateCompact(DataInputStream in)
	{
		try
		{
			equipIds = new short[in.readByte()];
			for (int i = 0; i < equipIds.length; i++)
			{
				equipIds[i] = in.readShort();
			}

			skillIds = new short[in.readByte()];
			for (int i = 0; i < skillIds.length; i++)
			{
				skillIds[i] = in.readShort();
			}

			level = (short)in.readByte();

			// Growth for the saved level is applied before score and the bonuses are read. The
			// method depends on the growth fields that load already set.
			applyGrowth(level - initiative);
			score = in.readInt();

			bonusAttackMin = in.readShort();
			bonusAttackMax = in.readShort();
			bonusDefense = in.readShort();
			bonusCrit = in.readShort();
			bonusDodge = in.readShort();
			bonusHp = in.readShort();
			bonusMp = in.readShort();
			bonusRage = in.readShort();

			// The saved baseHp replaces the value applyGrowth just produced, so the random hp
			// growth from earlier level-ups is kept exactly.
			super.baseHp = in.readShort();
			refreshStats();
			fullRestore();

			// Current hp, mp and rage are restored only after refreshStats and fullRestore, so the
			// saved values are what remain.
			super.hp = in.readShort();

			mp = in.readShort();
			rage = in.readShort();
			// A saved hp of 0 restores the hero as inactive.
			if (super.hp == 0)
			{
				active = false;
			}

			flagged = in.readBoolean();
		}
		catch (IOException e)
		{
		}
	}

	public byte chooseAction(boolean autoPlay)
	{
		GameUi.setStatusText(super.name);
		// Auto play always answers command 1. Otherwise the player chooses, starting from the
		// previous command.
		if (autoPlay)
		{
			actionState = 1;
		}
		else
		{
			if (actionState == 5)
			{
				actionState = 1;
			}

			actionState = GameUi.selectCommand(this, actionState);
		}

		return actionState;
	}

	public void setAnimation(int anim)
	{
		// Inactive heroes always show animation 6, the one reactToHit sets when hp reaches zero.
		if (!active)
		{
			anim = 6;
		}

		switch (anim)
		{
			case 0:
				// Animation 0 passes true as the last argument to set, while every other animation
				// passes false.
				mainSprite.set(anim, false, false, true);
				if (super.hp < maxHp / 3)
				{
				}
				break;
			default:
				mainSprite.set(anim, false, false, false);
				break;
		}
	}

	public void faceTarget(BattleUnit target)
	{
		if (target != null)
		{
			// Sequence: play animation 3 and wait its full duration, move next to the target, then
			// play animation 4 and wait again.
			setAnimation(3);
			GameUi.waitFrames(mainSprite.totalDuration());

			int targetX;

			// For a non-Hero target the hero stands past the target's right edge. For a Hero
			// target it stands left of the target's left edge, facing flipped. Both offsets use
			// the width of this hero's frame 1 left extent.
			if (!(target instanceof Hero))
			{
				targetX = target.posX + Math.abs(target.mainSprite.currentRight()) + Math.abs(mainSprite.getFrameLeft(1)) - Math.abs(mainSprite.getFrameLeft(1)) / 2;
			}
			else
			{
				targetX = target.posX - Math.abs(target.mainSprite.currentLeft()) - Math.abs(mainSprite.getFrameLeft(1)) + Math.abs(mainSprite.getFrameLeft(1)) / 3;
				mainSprite.flipX = true;
			}

			setPosition(targetX, target.posY + 1);
			
			setAnimation(4);
			GameUi.waitFrames(mainSprite.totalDuration());
		}
	}

	public boolean learnSkill(short skillId)
	{
		Item newSkill = ItemTable.loadItem(2, skillId);
		// Already known skills are refused, and failReason says so. Every outcome of this method
		// leaves a message in failReason.
		if (GameUtils.containsShort(skillId, skillIds))
		{
			failReason = new StringBuffer().append("已经领悟").append(newSkill.name).toString();
			return false;
		}

		// An owned skill is upgraded in place when both sit in the same series (a table-2 item's
		// skillSeries) and the new one comes later. E.g. series {10,11,12}, owning 10 and learning
		// 12 swaps the slot and reports level 3.
		for (int i = 0; i < skillIds.length; i++)
		{
			short existingSkillId = skillIds[i];
			// Every table-2 item is scanned for a series, and the first series that places the new
			// skill after an owned one wins.
			for (int j = 0; j < ItemTable.set2Count; j++)
			{
				Item candidateSkill = ItemTable.loadItem(2, j);
				short[] skillSeries = candidateSkill.skillSeries;
				if (skillSeries != null)
				{
					int currentIndex = GameUtils.indexOfShort(existingSkillId, skillSeries);
					int newIndex = GameUtils.indexOfShort(skillId, skillSeries);
					if (currentIndex >= 0 && newIndex > currentIndex)
					{
						failReason = new StringBuffer().append(newSkill.name).append("等级提升至").append(newIndex + 1).append("重").toString();
						skillIds[i] = skillId;
						// Stats are refreshed because skills of type 2 add bonuses in
						// resetBuffedStats.
						refreshStats();
						return true;
					}
				}
			}
		}

		failReason = new StringBuffer().append("习得").append(newSkill.name).toString();

		// A new skill grows the array by exactly one slot at the end.
		short[] expandedSkillIds = new short[skillIds.length + 1];
		GameUtils.arrayCopy(skillIds, 0, expandedSkillIds, 0, skillIds.length);
		expandedSkillIds[skillIds.length] = skillId;
		skillIds = expandedSkillIds;
		refreshStats();
		return true;
	}

	public boolean hasSkill(int skillId)
	{
		for (int i = 0; i < skillIds.length; i++)
		{
			if (skillIds[i] == skillId)
			{
				return true;
			}
		}
		return false;
	}

	public Item[] getSkills()
	{
		Item[] skillItems = new Item[skillIds.length];
		for (int i = 0; i < skillIds.length; i++)
		{
			// Slots holding -1 stay null in the returned array.
			if (skillIds[i] != -1)
			{
				skillItems[i] = ItemTable.loadItem(2, skillIds[i]);
			}
		}
		return skillItems;
	}

	public Item chooseSkill(boolean autoPlay)
	{
		// Only the skills that loadItemsMatching accepts for mask 0xC00000 are offered. Auto play
		// picks one of them at random.
		Item[] skillItems = ItemTable.loadItemsMatching(2, skillIds, 0xC00000);
		if (autoPlay)
		{
			return skillItems[GameUtils.randomUpTo(skillItems.length)];
		}

		GameUi.setStatusText(null);
		return GameUi.selectItemFromList(skillItems, this);
	}

	public Item chooseItem(Combatant team, boolean autoPlay)
	{
		byte[] categoryFilter = new byte[]{0, 2};
		Item[] items = GameCanvas.party.findItemsFiltered(categoryFilter, false);
		// Auto play picks a random item from categories 0 and 2 only when the party has some. With
		// an empty list it falls through to the selection screen.
		if (autoPlay && items.length > 0)
		{
			return items[GameUtils.randomInRange(0, items.length - 1)];
		}

		return GameUi.selectItem(items);
	}

	public boolean applyItem(Combatant party, Item item)
	{
		boolean result = false;
		// Kind 1 items teach the skill whose id is in skillId; stackable kind 0 items try
		// attribute growth.
		if (item.type != 1)
		{
			if (item.type == 0 && item.stackable)
			{
				result = applyAttributeGrowth(item);
			}
			else
			{
				result = super.applyItem(party, item);
			}
		}
		else
		{
			result = learnSkill(item.skillId);
		}
		// Stats are refreshed on every path, including failed ones.
		refreshStats();
		return result;
	}

	public boolean canUseItem(Item item)
	{
		boolean canUse = false;
		// Either the hp check or the mp check passing is enough. failReason keeps the message from
		// whichever check failed last, even when the result is true.
		failReason = "";
		// A flat hp restore (hpRestore) also applies at zero hp; a percentage restore (hpRestorePercent)
		// needs hp above zero. The mp check follows the same rule with mpRestore and mpRestorePercent.
		if (super.hp < maxHp && (item.hpRestore > 0 || (super.hp > 0 && super.hp < maxHp && item.hpRestorePercent > 0)))
		{
			canUse = true;
		}
		else
		{
			failReason = "无需使用该技能";
		}

		if (mp < maxMp && (item.mpRestore > 0 || (mp > 0 && mp < maxMp && item.mpRestorePercent > 0)))
		{
			canUse = true;
		}
		else
		{
			failReason = "无需使用该技能";
		}

		return canUse;
	}

	public boolean applyItem(Item item)
	{
		boolean success = false;
		if (canUseItem(item))
		{
			// Percentage of maxHp plus a flat amount, e.g. hpRestorePercent 20, maxHp 500 and hpRestore 50
			// restore 150. Positive hp reactivates the hero.
			changeHp(item.hpRestorePercent * maxHp / 100 + item.hpRestore);
			if (super.hp > 0)
			{
				active = true;
			}
			// Mp follows the same formula, for example mpRestorePercent 10, maxMp 200 and
			// mpRestore 5 give 25.
			changeMp(item.mpRestorePercent * maxMp / 100 + item.mpRestore);
			refreshStats();
			success = true;
		}
		return success;
	}

	public void applyPassive(Item passiveItem)
	{
		// Hp changes only when one of its cost fields is non-zero, while mp and rage are always
		// passed through. Percentages apply to current values, for example mpCostPercent -10 with
		// mp 80 and mpCost -5 gives changeMp(-13).
		if (passiveItem.hpCostPercent != 0 || passiveItem.hpCost != 0)
		{
			changeHp(passiveItem.hpCostPercent * super.hp / 100 + passiveItem.hpCost);
		}
		changeMp(passiveItem.mpCostPercent * mp / 100 + passiveItem.mpCost);
		changeRage(passiveItem.rageCostPercent * rage / 100 + passiveItem.rageCost);
	}

	private boolean applyAttributeGrowth(Item item)
	{
		boolean changed;

		// Only category 1, type 0, stackable items grow attributes. applyItem routes every
		// stackable type 0 item here, so other categories return false.
		if (item.category != 1 || item.type != 0 || !item.stackable)
		{
			changed = false;
		}
		else
		{
			boolean changedAny = false;

			// Values are added whatever their sign, but only positive values appear in the summary
			// message.
			bonusAttackMin += item.attackMin;
			bonusAttackMax += item.attackMax;
			bonusHp += item.hpBonus;
			bonusMp += item.spiritBonus;
			bonusDefense += item.defenseBonus;
			bonusCrit += item.critBonus;
			bonusDodge += item.dodgeBonus;

			failReason = new StringBuffer().append(super.name).append("属性成长").toString();
			if (item.attackMin > 0)
			{
				changedAny = true;
				failReason = new StringBuffer().append(failReason).append("|最小攻击+").append(item.attackMin).toString();
			}

			if (item.attackMax > 0)
			{
				changedAny = true;
				failReason = new StringBuffer().append(failReason).append("|最大攻击+").append(item.attackMax).toString();
			}

			if (item.hpBonus > 0)
			{
				changedAny = true;
				failReason = new StringBuffer().append(failReason).append("|生命+").append(item.hpBonus).toString();
			}

			if (item.spiritBonus > 0)
			{
				changedAny = true;
				failReason = new StringBuffer().append(failReason).append("|精气+").append(item.spiritBonus).toString();
			}

			if (item.defenseBonus > 0)
			{
				changedAny = true;
				failReason = new StringBuffer().append(failReason).append("|防御+").append(item.defenseBonus).toString();
			}

			if (item.critBonus > 0)
			{
				changedAny = true;
				failReason = new StringBuffer().append(failReason).append("|暴击+").append(GameUtils.formatPercent(item.critBonus)).toString();
			}

			if (item.dodgeBonus > 0)
			{
				changedAny = true;
				failReason = new StringBuffer().append(failReason).append("|闪避+").append(GameUtils.formatPercent(item.dodgeBonus)).toString();
			}

			// The result is true even when nothing positive was added; in that case the message is
			// empty.
			if (!changedAny)
			{
				failReason = "";
			}

			changed = true;
		}

		return changed;
	}

	public int[] getStatValues()
	{
		// Nine slots to line up with diffStats, where index 8 is left 0. Index 5 is crit and index
		// 7 is dodge.
		int[] stats = new int[9];
		stats[0] = attackMinBuffed;
		stats[1] = attackMaxBuffed;
		stats[2] = maxHp;
		stats[3] = maxMp;
		stats[4] = defenseBuffed;
		stats[5] = critBuffed;
		stats[6] = accuracyBuffed;
		stats[7] = dodgeBuffed;
		return stats;
	}

	public Item[] getEquipments()
	{
		Item[] equipItems = new Item[equipIds.length];
		for (int i = 0; i < equipIds.length; i++)
		{
			equipItems[i] = getEquipment(i);
		}
		return equipItems;
	}

	public Item getEquipment(int index)
	{
		// Any negative id is an empty slot and yields null.
		if (equipIds[index] < 0)
		{
			return null;
		}

		return ItemTable.loadItem(0, equipIds[index]);
	}

	public String[] previewEquip(Item equipment, int slotIndex)
	{
		// If the item is rejected, the result is null and canAfford's reason stays in failReason.
		if (!canAfford(equipment))
		{
			return null;
		}
		else
		{
			return diffStats(getEquipment(slotIndex), equipment);
		}
	}

	/**
	 * Compares two items stat by stat, after minus before. For example, attackMin 10 to 15 gives
	 * "+5". Zero and negative deltas get no sign, and indices 5 and 7 are formatted as
	 * percentages.
	 */
	public static String[] diffStats(Item before, Item after)
	{
		// Null substitution: before = new Item() if null
		if (before == null)
		{
			before = new Item();
		}

		// Null substitution: after = new Item() if null
		if (after == null)
		{
			after = new Item();
		}

		// Index 8 compares the first effectIds entry, the stun resist bonus; 5 and 7 are crit and
		// dodge and shown as percentages.
		int[] beforeStats = new int[]
		{
			before.attackMin,
			before.attackMax,
			before.hpBonus,
			before.spiritBonus,
			before.defenseBonus,
			before.critBonus,
			before.hitBonus,
			before.dodgeBonus,
			before.effectIds != null && before.effectIds.length != 0 ? before.effectIds[0] : 0
		};

		int[] afterStats = new int[]
		{
			after.attackMin,
			after.attackMax,
			after.hpBonus,
			after.spiritBonus,
			after.defenseBonus,
			after.critBonus,
			after.hitBonus,
			after.dodgeBonus,
			after.effectIds != null && after.effectIds.length != 0 ? after.effectIds[0] : 0
		};

		int[] deltas = new int[afterStats.length];
		for (int i = 0; i < deltas.length; i++)
		{
			deltas[i] = afterStats[i] - beforeStats[i];
		}

		String[] result = new String[deltas.length];
		for (int i = 0; i < result.length; i++)
		{
			if (i != 5 && i != 7)
			{
				result[i] = new StringBuffer().append(deltas[i] > 0 ? "+" : "").append(deltas[i]).toString();
			}
			else
			{
				result[i] = new StringBuffer().append(deltas[i] > 0 ? "+" : "").append(GameUtils.formatPercent(deltas[i])).toString();
			}
		}
		return result;
	}

	public Item[] findEquipCandidates(int slotIndex)
	{
		Item currentEquip;

		// Slot index selects the item type through GameUi.slotItemTypes, and party materials of
		// that type are the candidates.
		byte slotType = GameUi.slotItemTypes[slotIndex];

		byte[] slotTypes = new byte[]{slotType};

		Item[] materials = GameCanvas.party.findMaterials(slotTypes);
		Vector candidates = new Vector();

		currentEquip = getEquipment(slotIndex);

		for (int j = 0; j < materials.length; j++)
		{
			Item candidate = materials[j];
			// Skips the item with the same id as the one already in the slot, and any item
			// canAfford rejects.
			if ((currentEquip != null && currentEquip.id == candidate.id) || (!canAfford(candidate)))
			{
				// skip
			}
			else
			{
				candidates.addElement(candidate);
			}
		}

		return GameUtils.vectorToArray(candidates);
	}

	public int[] unequip(int slotIndex)
	{
		int[] before = getStatValues();
		short previousId = equipIds[slotIndex];
		// The old item goes back to the party materials. The result is the stat change, after
		// minus before, per getStatValues index.
		equipIds[slotIndex] = -1;
		if (previousId > -1)
		{
			GameCanvas.party.addMaterial(previousId, 1);
		}
		refreshStats();
		int[] after = getStatValues();
		for (int i = 0; i < before.length; i++)
		{
			after[i] -= before[i];
		}
		return after;
	}

	public int[] equip(int slotIndex, Item equipment)
	{
		int[] before = getStatValues();

		// The old item returns to the party before the new one is checked. A null equipment simply
		// empties the slot.
		short previousId = equipIds[slotIndex];
		if (previousId > -1)
		{
			GameCanvas.party.addMaterial(previousId, 1);
		}

		if (equipment == null)
		{
			equipIds[slotIndex] = -1;
		}
		else
		{
			if (!canAfford(equipment))
			{
				return null;
			}

			equipIds[slotIndex] = equipment.id;
			// An accepted item is taken out of the party materials, one unit per equip.
			GameCanvas.party.consumeMaterial(equipment.id, 1);
		}

		refreshStats();

		int[] after = getStatValues();
		for (int i = 0; i < before.length; i++)
		{
			after[i] -= before[i];
		}

		return after;
	}

	public boolean canAfford(Item item)
	{
		if (item == null)
		{
			// A null item clears failReason and is refused. The other refusals leave a reason
			// text.
			failReason = null;
			return false;
		}

		byte category = item.category;
		// The base class check runs first; its refusal returns before any hero-specific rule.
		if (!super.canAfford(item))
		{
			return false;
		}

		if (category == 0)
		{
			// A non-zero requiredClass makes the item exclusive to the hero whose side is requiredClass -
			// 1.
			if (item.requiredClass != 0 && item.requiredClass - 1 != side)
			{
				failReason = new StringBuffer().append(GameCanvas.heroes[item.requiredClass - 1].name).append("专属装备").toString();
				return false;
			}
		}
		else if (category == 1)
		{
			// Category 1 type 1 is a skill book, and type 5 opens only at its tier level.
			if (item.type == 1)
			{
				// For a skill book the level requirement comes from the taught skill's tier.
				Item candidate = ItemTable.loadItem(2, item.skillId);

				if (candidate.tier > level)
				{
					failReason = "使用级别不够";
					return false;
				}

				if (GameUtils.containsShort(item.skillId, skillIds))
				{
					failReason = "已领悟此技能";
					return false;
				}
			}
			else if (item.type == 5 && level < item.tier)
			{
				failReason = new StringBuffer().append("到达").append(item.tier).append("级才可开启").toString();
				return false;
			}
		}

		// Inactive heroes may use only items with revives set.
		if (!active && !item.revives)
		{
			failReason = "已经死亡";
			return false;
		}
		else if (level < item.tier)
		{
			failReason = "使用级别不够";
			return false;
		}
		else
		{
			return true;
		}
	}

	public boolean gainExpOverLevels(int count)
	{
		boolean result = false;
		// Sums the thresholds of the next count levels from the current level, for example level 3
		// and count 2 give expTable[3] + expTable[4]. Indices past the table are skipped, and the
		// method always returns false.
		int totalExp = 0;

		for (int i = 0; i < count; i++)
		{
			int requiredLevel = level + i;
			if (requiredLevel < GameCanvas.expTable.length)
			{
				totalExp += GameCanvas.expTable[requiredLevel];
			}
		}

		addExperience(totalExp);
		return result;
	}

	public void advanceLevels(int count)
	{
		// Clamped to the last index of expTable, e.g. 51 entries, level 48 and count 5 gain 2.
		// score is left unchanged.
		int gain = Math.min(count, GameCanvas.expTable.length - 1 - level);
		level += gain;

		// Every id in passiveSkillIds is offered; ids already known just fail inside learnSkill.
		for (int i = 0; i < GameCanvas.passiveSkillIds.length; i++)
		{
			learnSkill((short)GameCanvas.passiveSkillIds[i]);
		}

		// Growth is applied for the actual gain without random hp. After the rebuild, fullRestore
		// refills the hero.
		applyGrowth(gain);
		resetBuffedStats();
		fullRestore();
	}

	public void rollbackLevels(int count)
	{
		// count is expected to be negative. Math.max stops the level at 1, for example level 5 and
		// count -10 give rollback -4 and level 1.
		int rollback = Math.max(count, -(level - 1));
		level += rollback;
		// Skills return to the loaded set, dropping every skill learned since load.
		skillIds = new short[baseSkillIds.length];
		System.arraycopy(baseSkillIds, 0, skillIds, 0, baseSkillIds.length);

		// The last two slots are not checked. Any other slot whose item's tier exceeds the new
		// level is emptied through equip, which returns the item to the party.
		for (int i = 0; i < equipIds.length - 2; i++)
		{
			if (equipIds[i] >= 0 && equipIds[i] < ItemTable.set0Count)
			{
				Item equipment = ItemTable.loadItem(0, equipIds[i]);
				if (equipment.tier > level)
				{
					equip(i, null);
				}
			}
		}

		// The negative rollback makes applyGrowth subtract growth for the levels removed.
		applyGrowth(rollback);
		resetBuffedStats();
		fullRestore();
	}
}
