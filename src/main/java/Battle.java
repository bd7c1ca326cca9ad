/**
 * A battle between the party and an enemy group: started by a roaming enemy on the map or by
 * script op 63, it runs to its end inside start().
 */
public class Battle {
	/** The running battle, null when none. */
	public static Battle instance;
	/** true while the battle scene runs. */
	public static boolean busy;
	/** Option bits of start(): 4 no escape, 64 scripted loss, 512 loss not game over, 1024 heal after. */
	public static int battleFlags;
	/** Running outcome: 0 ongoing, 1 won, 2 lost, 3 escaped. */
	public static int outcome;
	/** Outcome of the last battle. */
	public static int result;
	/** Enemy-side slots {x, y}, left of x 88. */
	public static int[][] enemySlots = new int[][]{{24, 84}, {44, 104}, {64, 126}, {30, 148}, {58, 164}};
	/** Hero-side slots {x, y}, right of x 88. */
	public static int[][] heroSlots = new int[][]{{140, 100}, {122, 126}, {150, 152}};
	/** Sprite file of the hit, action, buff and status effects. */
	public static final String effectSprite = "bfx";

	private static int selection;
	private static BattleUnit currentUnit;

	public EnemyTeam enemySide;
	public Party playerSide;
	public String caption;
	public String subCaption;
	public int captionX;
	public int captionY;
	/** The third argument of start (op 63's battle parameter). */
	public int param;

	public Battle() {
	}

	/**
	 * caption becomes the status text when start begins, so set it before start.
	 */
	public void setTitle(String caption, int x, int y, String sub) {
		this.caption = caption;
		this.captionX = x;
		this.captionY = y;
		this.subCaption = sub;
	}

	/**
	 * Runs the battle against enemy group `group` (record of /EnemyTeam.bin) to its end and
	 * returns the outcome: 1 won, 2 lost, 3 escaped.
	 */
	public int start(short group, int options, int param) {
		instance = this;
		busy = true;
		// This is set before the enemy group loads, because Enemy.load reads flag 0x40.
		battleFlags = options;
		outcome = 0;
		selection = 0;
		this.param = param;
		// playerSide is the party object itself, so hp and sprites changed in battle stay on
		// GameCanvas.party.
		this.playerSide = GameCanvas.party;
		this.enemySide = new EnemyTeam(group);
		this.enemySide.loadEnemyTeam();

		this.playerSide.refreshMemberIds();
		for (int i = 0; i < this.playerSide.units.length; ++i) {
			BattleUnit hero = this.playerSide.units[i];
			// Sprites are built once per hero and kept for later battles.
			if (hero.mainSprite == null) {
				buildSprites(hero);
			}
			// Buffs are cleared here and again after the battle, so none carry into or out of it.
			hero.clearBuffs();
			hero.mainSprite.flipX = false;
		}
		this.playerSide.reset(heroSlots);
		this.enemySide.reset(enemySlots);
		// This must follow reset: arrange sets the cursor targets that placeHighlights copies.
		placeHighlights(this.playerSide);
		placeHighlights(this.enemySide);

		if (Duel.active) {
			for (int i = 0; i < this.playerSide.units.length; ++i) {
				// Values are saved before capping so the end of start can restore them; the
				// restore runs only if Duel.active is still set then.
				this.playerSide.units[i].saveDodgeAndCrit();
				this.playerSide.units[i].capDodgeAndCrit();
			}
		}

		GameUi.animationResetRequested = true;
		GameUi.setStatusText(this.caption);
		GameUi.waitFrames(10);

		// Only checkOutcome, called after each action, ends this loop.
		while (outcome == 0) {
			this.playRound();
		}

		if (outcome == 1) {
			GameUi.setStatusText("战斗胜利");
			GameUi.waitFrames(10);
			// Only a win settles the battle; any outcome other than 1 or 3 shows the loss text.
			this.playerSide.settleBattle();
		} else if (outcome == 3) {
			GameUi.setStatusText("成功逃跑");
			GameUi.waitFrames(10);
		} else {
			GameUi.setStatusText("战斗失败");
			GameUi.waitFrames(10);
		}

		for (int i = 0; i < this.playerSide.units.length; ++i) {
			BattleUnit hero = this.playerSide.units[i];
			hero.clearBuffs();
			if (Duel.active) {
				hero.restoreDodgeAndCrit();
			}
		}
		GameUi.setStatusText(null);
		// result keeps the outcome after the statics are cleared for the next battle.
		result = outcome;
		busy = false;
		instance = null;
		currentUnit = null;
		return result;
	}

	/** One round: buffs tick, then every hero the player picks acts, then every enemy. */
	private void playRound() {
		BattleUnit[][] sides = new BattleUnit[][]{this.playerSide.units, this.enemySide.units};
		for (int s = 0; s < sides.length; ++s) {
			for (int i = 0; i < sides[s].length; ++i) {
				// Only living units tick buffs, but every unit begins the round.
				if (sides[s][i].active) {
					sides[s][i].tickBuffs();
				}
				sides[s][i].beginRound();
			}
		}

		while (outcome == 0 && this.hasToAct(this.playerSide)) {
			// null means no hero is picked yet; the loop waits a frame and asks again.
			BattleUnit hero = this.playerSide.selectMember(2);
			if (hero == null) {
				GameUi.waitFrames(1);
				continue;
			}
			currentUnit = hero;
			hero.performTurn(this.playerSide, this.enemySide, false);
			this.checkOutcome();
		}
		// This counts even when the battle ended mid-round. In a duel Enemy.chooseAction reads
		// enemySide.turnIndex, which is 0 in the first round.
		++this.playerSide.turnIndex;

		// Enemies act in slot order, and the rest are skipped once an outcome is set.
		for (int i = 0; i < this.enemySide.units.length && outcome == 0; ++i) {
			BattleUnit enemy = this.enemySide.units[i];
			if (enemy.active && !enemy.acted) {
				currentUnit = enemy;
				enemy.performTurn(this.enemySide, this.playerSide, true);
				this.checkOutcome();
			}
		}
		++this.enemySide.turnIndex;
		currentUnit = null;
	}

	/** true while a living unit of the team has not acted this round. */
	private boolean hasToAct(Combatant team) {
		for (int i = 0; i < team.units.length; ++i) {
			if (team.units[i].active && !team.units[i].acted) {
				return true;
			}
		}
		return false;
	}

	/** Builds the battle sprites of a unit: its own (iconPath) and the shared effect sprite. */
	public static void buildSprites(BattleUnit unit) {
		unit.mainSprite = new AnimFrames(unit.iconPath, 0, true);
		AnimFrames effects = new AnimFrames(effectSprite, 0, true);
		unit.actionSprite = effects;
		// One effect sprite is loaded; actionSprite holds it and every other effect slot takes a
		// copy.
		unit.hitEffectSprite = effects.copy();
		unit.highlightSprite = effects.copy();
		unit.buffSprite = effects.copy();
		unit.poisonSprite = effects.copy();
		unit.stunSprite = effects.copy();
		unit.blindSprite = effects.copy();
		unit.highlightSprite.setAnimation(0, true);
	}

	/** The target cursor sits above each unit, at the spot arrange chose for it. */
	private static void placeHighlights(Combatant team) {
		for (int i = 0; i < team.units.length; ++i) {
			AnimFrames cursor = team.units[i].highlightSprite;
			cursor.posX = cursor.targetX;
			cursor.posY = cursor.targetY;
		}
	}

	/** After every action: counts the living units and sets outcome (2 lost, 1 won, 3 escaped). */
	public void checkOutcome() {
		this.playerSide.refresh();
		this.enemySide.refresh();
		// Loss is tested first, so if both sides fall to one action the battle is lost; escape
		// counts only while both sides stand.
		if (this.playerSide.unitCount == 0) {
			outcome = 2;
		} else if (this.enemySide.unitCount == 0) {
			outcome = 1;
		} else if (this.playerSide.skipTurn) {
			outcome = 3;
		}
	}

	/** A unit died, revived or changed speed: recount both teams; fallen enemies leave the field. */
	public void refresh() {
		this.playerSide.refresh();
		this.enemySide.refresh();
		for (int i = 0; i < this.enemySide.units.length; ++i) {
			// Fallen enemies are hidden, not removed, and keep their slots in units.
			if (this.enemySide.units[i] != null && !this.enemySide.units[i].active) {
				this.enemySide.units[i].mainSprite.visible = false;
			}
		}
	}

	/** After a skill: ends the staging (focus, positions). */
	public void updateUnits() {
		BattleUnit[][] sides = new BattleUnit[][]{this.playerSide.units, this.enemySide.units};
		for (int s = 0; s < sides.length; ++s) {
			for (int i = 0; i < sides[s].length; ++i) {
				sides[s][i].mainSprite.setFocused(true);
				sides[s][i].resetPosition();
			}
		}
		GameUi.setDarkScreen(false);
		this.refresh();
	}

	/** Resumes the battle after the free revive. */
	public void setEnabled(boolean enabled) {
		busy = enabled;
		this.refresh();
		GameUi.animationResetRequested = true;
	}

	public static int getSelection() {
		return selection;
	}

	public static void setSelection(int index) {
		selection = index;
	}

	public static BattleUnit getCurrentUnit() {
		return currentUnit;
	}

	public static void setCurrentUnit(Hero hero) {
		currentUnit = hero;
	}
}
