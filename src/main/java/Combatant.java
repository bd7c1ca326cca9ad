/**
 * One side of a battle: the party (Party) or the enemy group (EnemyTeam). Holds the fighting
 * units and the per-battle team state.
 */
public class Combatant {
	/** Shared formation summary from computeLayout: the x of the leftmost and rightmost unit. */
	public static int[] layout;

	/**
	 * The array is empty until a subclass fills it; reset keeps existing units and builds only
	 * null slots.
	 */
	public BattleUnit[] units = new BattleUnit[0];
	public short[] unitIds;
	/** Number of units still standing (script op 33 reads the enemies'). */
	public short unitCount;
	/** Highest level of the team's units, set by reset. */
	public int partyLevel;
	/** Enemy group id = record index in /EnemyTeam.bin. */
	public short stageId;
	public short count;
	public short[] enemyIds;
	public boolean arranged;
	public int aliveCount;
	public int frontCount;
	/** Set when the team used an escape item: the battle ends as escaped. */
	public boolean skipTurn;
	/** Turns this team has taken in the battle. */
	public int turnIndex;
	public int mode;

	public Combatant() {
	}

	/** Start-of-battle init: clears the team state, builds the units and places them. */
	public void reset(int[][] positions) {
		this.skipTurn = false;
		this.turnIndex = 0;
		this.mode = 0;
		this.partyLevel = 0;
		for (int i = 0; i < this.units.length; ++i) {
			if (this.units[i] == null) {
				this.units[i] = this.createUnit(i);
			}
			if (this.units[i].level > this.partyLevel) {
				this.partyLevel = this.units[i].level;
			}
		}
		// This is counted after the build, so units made just above are included.
		this.unitCount = (short) this.countAlive();
		this.arrange(positions);
	}

	/** Puts unit i on positions[i]. */
	public void arrange(int[][] positions) {
		for (int i = 0; i < this.units.length; ++i) {
			BattleUnit unit = this.units[i];
			unit.setAnimation(0);
			// positions needs a row per unit; Battle passes 3 hero slots and 5 enemy slots.
			unit.mainSprite.targetX = positions[i][0];
			unit.mainSprite.targetY = positions[i][1];
			unit.posX = (short) positions[i][0];
			unit.posY = (short) positions[i][1];
			unit.highlightSprite.targetX = unit.posX;
			unit.highlightSprite.targetY = unit.posY - unit.highlightOffset;
			unit.setPosition(unit.posX, unit.posY);
			// Units right of x 88, the hero side, get their action sprite mirrored.
			if (unit.posX > 88) {
				unit.actionSprite.flipX = true;
			}
		}
		this.arranged = true;
		// layout is static and overwritten by each arrange; Battle.start arranges the enemies
		// last, so it ends with their range.
		Combatant.layout = this.computeLayout();
	}

	/** Builds unit i; the party's units exist already. */
	public BattleUnit createUnit(int i) {
		return this.units[i];
	}

	public int[] computeLayout() {
		// With no units the range stays {Integer.MAX_VALUE, Integer.MIN_VALUE}.
		int[] range = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
		for (int i = 0; i < this.units.length; ++i) {
			if (this.units[i].posX < range[0]) {
				range[0] = this.units[i].posX;
			}
			if (this.units[i].posX > range[1]) {
				range[1] = this.units[i].posX;
			}
		}
		return range;
	}

	public int countAlive() {
		int n = 0;
		for (int i = 0; i < this.units.length; ++i) {
			if (this.units[i] != null && this.units[i].active) {
				++n;
			}
		}
		return n;
	}

	/** Units passing filter (matchesFilter: 2 dead, 4 blind, 8 poisoned, 16 stunned). */
	private BattleUnit[] candidates(int filter) {
		int n = 0;
		for (int i = 0; i < this.units.length; ++i) {
			// Counting and filling are two passes, so matchesFilter must give the same answer both
			// times.
			if (this.units[i].matchesFilter(filter)) {
				++n;
			}
		}
		BattleUnit[] list = new BattleUnit[n];
		n = 0;
		for (int i = 0; i < this.units.length; ++i) {
			if (this.units[i].matchesFilter(filter)) {
				list[n++] = this.units[i];
			}
		}
		return list;
	}

	/**
	 * The player picks count targets among the units passing filter; all of them without asking
	 * when count covers every candidate. Returns null when cancelled.
	 */
	public BattleUnit[] pickTargets(int filter, BattleUnit attacker, int count) {
		BattleUnit[] list = this.candidates(filter);
		// No candidate gives null, the same as a cancel.
		if (list.length == 0) {
			return null;
		}
		BattleUnit[] picked;
		if (count >= list.length) {
			picked = list;
		} else {
			picked = GameUi.selectFromCandidates(list, count, false);
			if (picked == null || picked.length == 0) {
				return null;
			}
		}
		for (int i = 0; i < picked.length; ++i) {
			picked[i].hasTarget = true;
		}
		return picked;
	}

	/** Automatic target choice: count random units passing filter. */
	public BattleUnit[] pickRandomTargets(int filter, BattleUnit attacker, int count) {
		BattleUnit[] list = this.candidates(filter);
		if (list.length == 0) {
			return null;
		}
		// Example: count 3 with 2 candidates picks both, and count 0 gives an empty array, not
		// null.
		if (count > list.length) {
			count = list.length;
		}
		// This is a Fisher–Yates shuffle; the first count units are then taken.
		for (int i = list.length - 1; i > 0; --i) {
			int j = GameUtils.randomInRange(0, i);
			BattleUnit t = list[i];
			list[i] = list[j];
			list[j] = t;
		}
		BattleUnit[] picked = new BattleUnit[count];
		for (int i = 0; i < count; ++i) {
			picked[i] = list[i];
			picked[i].hasTarget = true;
		}
		return picked;
	}

	public void refresh() {
		this.unitCount = (short) this.countAlive();
	}

	public void reviveAll() {
		for (int i = 0; i < this.units.length; ++i) {
			this.units[i].revive();
		}
		this.refresh();
	}

	public void healAll() {
		for (int i = 0; i < this.units.length; ++i) {
			this.units[i].fullRestore();
		}
		this.refresh();
	}

	/** Wipes out the whole team, credited to attacker. */
	public void wipeOut(BattleUnit attacker) {
		for (int i = 0; i < this.units.length; ++i) {
			BattleUnit unit = this.units[i];
			if (unit.active) {
				// hp goes to exactly zero first, so reactToHit runs the defeat path; the party is
				// passed as the foe team, so Enemy units grant their rewards.
				unit.changeHp(-unit.hp);
				unit.reactToHit(this, GameCanvas.party, attacker);
			}
		}
	}
}
