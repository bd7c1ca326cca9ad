/*
 * Holds the shared state and turn logic of a battle participant, leaving action choice, skill and
 * item choice, hit reactions, animation switching and facing to subclasses. Each unit keeps three
 * layers of stats: base values, buffed scratch values rebuilt by resetBuffedStats plus applyBuff
 * over the buff list, and live values copied from them by applyBuffedStats, which combat reads. A
 * turn runs performTurn, then takeTurn, which loops on chooseAction until attack, useSkill,
 * useItem, openShop, useUltimate or defend reports the turn done. Damage lands through hitTarget
 * or skillHitTarget into the per-unit hitValues and hitFlags arrays and the static pendingHits
 * count, while advanceFrames and paint drive the sprites as the battle waits.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

///abstract unit class
public abstract class BattleUnit {

    /**
     * Checked against the party's unit ids in canAfford for combo partners, and the hero with side
     * 0 decides when playComboAnimation ends.
     */
    public short side;
    public String name;
    public String title;
    public int score;
    public int baseHp;
    public int hp;
    public int maxHp;
    public int baseMp;
    public int mp;
    public int maxMp;
    public int baseRage;
    public int rage;
    public int maxRage;
    public int baseAttack;
    /**
     * attack and defense are the low and high ends of the damage roll in attack and useSkill;
     * resetBuffedStats seeds attackMinBuffed from baseAttack and attackMaxBuffed from baseDefense.
     */
    public int attack;
    public int attackMinBuffed;
    public int baseDefense;
    public int defense;
    public int attackMaxBuffed;
    public int baseSpeed;
    /**
     * speed comes from defenseBuffed, which is seeded from baseSpeed, and calcDamage divides it by
     * the target's defenseScale to cut incoming damage.
     */
    public int speed;
    public int defenseBuffed;
    public int baseDodge;
    /**
     * Subtracted from the attacker's accuracy * 100 in the hit roll, so 1000 dodge cancels 10
     * points of accuracy.
     */
    public int dodge;
    public int dodgeBuffed;
    public int baseCrit;
    /**
     * Compared against a roll of randomUpTo(9999), so a critRate of 1500 gives roughly a 15% crit
     * chance.
     */
    public int critRate;
    public int critBuffed;
    public short baseAccuracy;
    /**
     * Multiplied by 100 before the target's dodge is subtracted in the miss roll; hitTarget
     * recomputes it from accuracyBuffed and the level gap.
     */
    public short accuracy;
    public short accuracyBuffed;
    public short baseReduction;
    public short reduction;
    public short reductionBuffed;
    /**
     * Divisor for speed in calcDamage, so a unit that can be hit must not have 0 here or the
     * division throws ArithmeticException.
     */
    public short defenseScale;
    /**
     * applyBuff divides intervalBuffed by the buff's percent, and refreshStats asks the battle to
     * refresh whenever the rebuilt value differs from the live one.
     */
    public short baseInterval;
    public short interval;
    public short intervalBuffed;
    public short baseBonusStat;
    public short bonusStatBuffed;
    public short baseStunRate;
    public short stunRate;
    public short stunRateBuffed;
    public short baseStunDuration;
    public short stunDuration;
    public short stunDurationBuffed;
    public short baseStunResist;
    public short stunResist;
    public short stunResistBuffed;
    public short basePoisonRate;
    public short poisonRate;
    public short poisonRateBuffed;
    public short basePoisonDuration;
    public short poisonDuration;
    public short poisonDurationBuffed;
    public short basePoisonResist;
    public short poisonResist;
    public short poisonResistBuffed;
    public short baseBlindRate;
    public short blindRate;
    public short blindRateBuffed;
    public short baseBlindDuration;
    public short blindDuration;
    public short blindDurationBuffed;
    public short baseBlindResist;
    public short blindResist;
    public short blindResistBuffed;
    public short initiative;
    public short level;
    public int group = 0;
    public short[] skillIds = new short[0];
    public boolean dead = false;
    /**
     * Loot lists for dropLoot: each index walks its own list once and stops at the matching count,
     * so a count must not exceed its array's length.
     */
    public short[] stealItemIds = new short[0];
    public short[] stealEquipIds = new short[0];
    public int stealItemIndex = 0;
    public int stealEquipIndex = 0;
    public int stealItemCount = 0;
    public int stealEquipCount = 0;
    public String iconPath;
    public short highlightOffset = -1;
    public short homeX;
    public short homeY;
    /**
     * Resting position; setPosition moves only the sprites, and resetPosition returns them here.
     */
    public short posX = 20;
    public short posY = 20;
    public String description;
    public short powerLevel;
    public short defenseLevel;
    public boolean visible;
    public AnimFrames mainSprite;
    public AnimFrames actionSprite;
    public AnimFrames hitEffectSprite;
    public AnimFrames highlightSprite;
    public AnimFrames buffSprite;
    public AnimFrames poisonSprite;
    public AnimFrames stunSprite;
    public AnimFrames blindSprite;
    public AnimFrames overlaySprite = null;
    /**
     * Cleared by beginRound and set at the end of performTurn.
     */
    public boolean acted;
    /**
     * While true, paint draws the highlight sprite over the unit; each action clears it on its
     * targets.
     */
    public boolean hasTarget;
    /**
     * Turned false when hp reaches 0 in applyHpChange; filter bit 2 in matchesFilter leaves such
     * units out of target picks.
     */
    public boolean active = true;
    /**
     * Set during field initialisation, but instanceof checks the runtime class, so it already
     * reflects the subclass being built.
     */
    public boolean isHero = this instanceof Hero;
    /**
     * Status turn counters: performTurn counts each down after the unit acts, and paint draws an
     * icon while one is above zero.
     */
    public short blindTurns;
    public short poisonTurns;
    public short stunTurns;
    /**
     * Reset to -1 on restore and revive, and set to buffTurns by a support skill that adds buffs.
     */
    public short actionIndex;
    /**
     * Size of hitFlags and hitValues, so a skill's hitCount above 10 would index past the arrays.
     */
    private final int maxHits;
    /**
     * Set on a unit when it is hit, to whether that hit was a crit; useSkill reads it later to
     * size rage gains.
     */
    public boolean heavyAttack;
    /**
     * One slot per hit: a slot stays true when its hit missed or changed nothing, and
     * applyHpChange clears it once a nonzero amount lands.
     */
    public boolean[] hitFlags;
    /**
     * Signed hp change per hit slot; changeMp and changeRage also write gains into slot 0.
     */
    public int[] hitValues;
    /**
     * Extra frames advanceFrames waits after its loop, taken from the first target; hits set it to
     * frameDelays.length, 13.
     */
    public int frameCount;
    /**
     * Shared by all units: the count of hit slots in use, set to a skill's hitCount by
     * skillHitTarget and back to 1 by hitTarget, changeHp and applyItem, so applyPendingHits must
     * run before any of those touch another unit.
     */
    public static int pendingHits = 0;
    /**
     * Only its length, 13, is read in this class, as a wait in frames.
     */
    public static final int[] frameDelays = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16, 17,
        18, 19, 20};
    public int animCounter;
    public int animStep;
    /**
     * Snapshot slots for restoreDodgeAndCrit; they start at 0, so restoring without a prior save
     * zeroes dodge and crit.
     */
    private int savedBaseDodge;
    private int savedDodge;
    private int savedDodgeBuffed;
    private int savedBaseCrit;
    private int savedCrit;
    private int savedCritBuffed;
    /**
     * Message left by canAfford and dropLoot when they return false, for the caller to show.
     */
    public String failReason;
    /**
     * hp lost per poison tick in performTurn; applyAttackEffects and applySkillEffects recompute
     * it when poison is applied.
     */
    public int poisonDamage;
    /**
     * Set per hero by playComboAnimation: the frame the run-up starts, the frame the hero jumps to
     * targetX/targetY, and the frame it switches to animId; useSkill also waits on endFrame / 2.
     */
    public int startFrame;
    public int hitFrame;
    public int endFrame;
    public int animId;
    public int targetX;
    public int targetY;
    /**
     * Indexed by combo table, then by the hero index taken from skill.itemIds, so combo heroes
     * must have ids 0 to 2.
     */
    public static final int[][][] animTable = new int[][][]{{{0, 8, 1, -1, 0, 0}, {1, 8, 1, -1, 0, -1},
        {0, 0, 0, 0, 0, 0}}, {{0, 8, 1, -1, 0, 0}, {0, 0, 0, -1, 0, 0},
        {5, 8, 0, -1, 0, 0}}, {{0, 8, 1, -1, 0, 0}, {1, 8, 1, -1, 0, -1},
        {1, 8, 1, -1, 32, 56}}};
    /**
     * False while the unit is carrying out an attack or skill; paint draws status icons only while
     * it is true.
     */
    private boolean busy;
    /**
     * Picks which of the poison and blind icons paint shows when both statuses are up.
     */
    private boolean blinkToggle;
    /**
     * Action animations that a Hero plays mirrored in playAction.
     */
    private static int[] effectSkillIds = new int[]{13, 19, 20};
    /**
     * Per-step x offsets walked by advanceFrames; remainingMoves counts the steps left, and its
     * start value Integer.MIN_VALUE means no walk is under way.
     */
    public int[] moveOffsets;
    public int remainingMoves;
    public final int[] attackOffsets;
    public final int[] hitOffsets;
    public final int[] dodgeOffsets;
    /**
     * Packed from index 0 to buffCount - 1, since removeBuff shifts later entries down and addBuff
     * appends at buffCount.
     */
    public Item[] buffs;
    public int buffCount;

    /**
     * Must run before capDodgeAndCrit, since restoreDodgeAndCrit puts back whatever was saved
     * last.
     */
    public void saveDodgeAndCrit() {
        this.savedBaseDodge = this.baseDodge;
        this.savedDodge = this.dodge;
        this.savedDodgeBuffed = this.dodgeBuffed;
        this.savedBaseCrit = this.baseCrit;
        this.savedCrit = this.critRate;
        this.savedCritBuffed = this.critBuffed;
    }

    public void capDodgeAndCrit() {
        // Against the 9999 crit roll this holds crit chance near 30%, and in the miss roll dodge
        // can take at most 3000 off the attacker's accuracy * 100.
        int cap = 3000;
        this.baseDodge = Math.min(this.baseDodge, cap);
        this.dodge = Math.min(this.dodge, cap);
        this.dodgeBuffed = Math.min(this.dodgeBuffed, cap);
        this.baseCrit = Math.min(this.baseCrit, cap);
        this.critRate = Math.min(this.critRate, cap);
        this.critBuffed = Math.min(this.critBuffed, cap);
    }

    public void restoreDodgeAndCrit() {
        this.baseDodge = this.savedBaseDodge;
        this.dodge = this.savedDodge;
        this.dodgeBuffed = this.savedDodgeBuffed;
        this.baseCrit = this.savedBaseCrit;
        this.critRate = this.savedCrit;
        this.critBuffed = this.savedCritBuffed;
    }

    /**
     * Leaves every stat at 0 and every sprite null; subclasses must fill the sprites before paint,
     * setPosition or performTurn, which dereference them.
     */
    public BattleUnit() {
        this.maxHits = 10;
        this.heavyAttack = false;
        this.hitFlags = new boolean[this.maxHits];
        this.hitValues = new int[this.maxHits];
        this.animCounter = 0;
        this.animStep = 0;
        this.savedBaseDodge = 0;
        this.savedDodge = 0;
        this.savedDodgeBuffed = 0;
        this.savedBaseCrit = 0;
        this.savedCrit = 0;
        this.savedCritBuffed = 0;
        this.failReason = null;
        this.poisonDamage = 0;
        this.startFrame = 0;
        this.hitFrame = 0;
        this.endFrame = 0;
        this.animId = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.busy = true;
        this.blinkToggle = true;
        this.remainingMoves = Integer.MIN_VALUE;
        this.attackOffsets = new int[]{0, 10, 1, 0, 0, 0};
        this.hitOffsets = new int[]{-20, 20, 0, -20, 20, 0};
        this.dodgeOffsets = new int[]{0, -7, -3, 0, 0, 0, 0};
        this.buffs = new Item[24];
        this.buffCount = 0;
    }

    /**
     * Copies identity, skills, positions and base stats only; live and buffed stats stay 0 and the
     * buff list empty until recalcStats or refreshStats runs. Only mainSprite is copied, through
     * copy(), so every other sprite field stays null until assigned.
     */
    public BattleUnit(BattleUnit source) {
        this.maxHits = 10;
        this.heavyAttack = false;
        this.hitFlags = new boolean[this.maxHits];
        this.hitValues = new int[this.maxHits];
        this.animCounter = 0;
        this.animStep = 0;
        this.savedBaseDodge = 0;
        this.savedDodge = 0;
        this.savedDodgeBuffed = 0;
        this.savedBaseCrit = 0;
        this.savedCrit = 0;
        this.savedCritBuffed = 0;
        this.failReason = null;
        this.poisonDamage = 0;
        this.startFrame = 0;
        this.hitFrame = 0;
        this.endFrame = 0;
        this.animId = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.busy = true;
        this.blinkToggle = true;
        this.remainingMoves = Integer.MIN_VALUE;
        this.attackOffsets = new int[]{0, 10, 1, 0, 0, 0};
        this.hitOffsets = new int[]{-20, 20, 0, -20, 20, 0};
        this.dodgeOffsets = new int[]{0, -7, -3, 0, 0, 0, 0};
        this.buffs = new Item[24];
        this.buffCount = 0;
        this.name = source.name;
        this.title = source.title;
        this.side = source.side;
        this.iconPath = source.iconPath;
        this.highlightOffset = source.highlightOffset;
        this.skillIds = GameUtils.copyShorts(source.skillIds);
        if (source.mainSprite != null) {
            this.mainSprite = source.mainSprite.copy();
        }

        this.level = source.level;
        this.group = source.group;
        this.description = source.description;
        this.powerLevel = source.powerLevel;
        this.defenseLevel = source.defenseLevel;
        this.homeX = source.homeX;
        this.homeY = source.homeY;
        this.posX = source.posX;
        this.posY = source.posY;
        this.baseAttack = source.baseAttack;
        this.baseDefense = source.baseDefense;
        this.baseSpeed = source.baseSpeed;
        this.baseDodge = source.baseDodge;
        this.baseCrit = source.baseCrit;
        this.baseHp = source.baseHp;
        this.baseMp = source.baseMp;
        this.baseRage = source.baseRage;
        this.baseInterval = source.baseInterval;
        this.baseAccuracy = source.baseAccuracy;
        this.baseReduction = source.baseReduction;
        this.defenseScale = source.defenseScale;
        this.baseBonusStat = source.baseBonusStat;
        this.baseStunRate = source.baseStunRate;
        this.baseStunDuration = source.baseStunDuration;
        this.baseStunResist = source.baseStunResist;
        this.basePoisonRate = source.basePoisonRate;
        this.basePoisonDuration = source.basePoisonDuration;
        this.basePoisonResist = source.basePoisonResist;
        this.baseBlindRate = source.baseBlindRate;
        this.baseBlindDuration = source.baseBlindDuration;
        this.baseBlindResist = source.baseBlindResist;
    }

    /**
     * Empty in this class; any reading of unit data from the stream belongs to an override.
     */
    public void load(DataInputStream stream) {
    }

    /**
     * First phase of a stat rebuild: seeds each buffed accumulator from its base value, ready for
     * applyBuff. hp, mp and rage are untouched; attackMaxBuffed is seeded from baseDefense and
     * defenseBuffed from baseSpeed.
     */
    public void resetBuffedStats() {
        this.maxHp = this.baseHp;
        this.maxMp = this.baseMp;
        this.maxRage = this.baseRage;
        this.attackMinBuffed = this.baseAttack;
        this.attackMaxBuffed = this.baseDefense;
        this.defenseBuffed = this.baseSpeed;
        this.intervalBuffed = this.baseInterval;
        this.dodgeBuffed = this.baseDodge;
        this.critBuffed = this.baseCrit;
        this.accuracyBuffed = this.baseAccuracy;
        this.reductionBuffed = this.baseReduction;
        this.bonusStatBuffed = this.baseBonusStat;
        this.stunRateBuffed = this.baseStunRate;
        this.stunDurationBuffed = this.baseStunDuration;
        this.stunResistBuffed = this.baseStunResist;
        this.poisonRateBuffed = this.basePoisonRate;
        this.poisonDurationBuffed = this.basePoisonDuration;
        this.poisonResistBuffed = this.basePoisonResist;
        this.blindRateBuffed = this.baseBlindRate;
        this.blindDurationBuffed = this.baseBlindDuration;
        this.blindResistBuffed = this.baseBlindResist;
    }

    /**
     * Second phase: clamps hp, mp and rage into 0 to their max and copies each buffed value into
     * its live field, which is what combat reads.
     */
    public void applyBuffedStats() {
        this.hp = GameUtils.clampValue(this.hp, 0, this.maxHp);
        this.mp = GameUtils.clampValue(this.mp, 0, this.maxMp);
        this.rage = GameUtils.clampValue(this.rage, 0, this.maxRage);
        this.attack = this.attackMinBuffed;
        this.defense = this.attackMaxBuffed;
        this.speed = this.defenseBuffed;
        this.dodge = this.dodgeBuffed;
        this.interval = this.intervalBuffed;
        this.critRate = this.critBuffed;
        this.accuracy = this.accuracyBuffed;
        this.reduction = this.reductionBuffed;
        this.stunRate = this.stunRateBuffed;
        this.stunDuration = this.stunDurationBuffed;
        this.stunResist = this.stunResistBuffed;
        this.poisonRate = this.poisonRateBuffed;
        this.poisonDuration = this.poisonDurationBuffed;
        this.poisonResist = this.poisonResistBuffed;
        this.blindRate = this.blindRateBuffed;
        this.blindDuration = this.blindDurationBuffed;
        this.blindResist = this.blindResistBuffed;
    }

    /**
     * Adds one buff's effect to the buffed accumulators. Example: maxHp 1000, hpBonus 50,
     * hpPercent 10, buffStacks 0 adds (50 + 1000 * 10 / 100) * 1 = 150, giving 1150.
     */
    public void applyBuff(Item buff) {
        this.maxHp += (buff.hpBonus + buff.hpPercent * this.maxHp / 100) * (1 + buff.buffStacks);
        this.maxMp += (buff.spiritBonus + buff.mpPercent * this.maxMp / 100) * (1 + buff.buffStacks);
        this.attackMinBuffed += (buff.attackMin + buff.statPercent * this.attackMinBuffed / 100) * (1 + buff.buffStacks);
        this.attackMaxBuffed += (buff.attackMax + buff.statPercent * this.attackMaxBuffed / 100) * (1 + buff.buffStacks);
        this.defenseBuffed += buff.defenseBonus * (1 + buff.buffStacks);
        // Only defenseBuffed is floored at 0 here; dodge, crit, accuracy and the resistances may
        // go negative from buffs.
        this.defenseBuffed = Math.max(0, this.defenseBuffed);
        this.dodgeBuffed += buff.dodgeBonus * (1 + buff.buffStacks);
        this.critBuffed += buff.critBonus * (1 + buff.buffStacks);
        this.accuracyBuffed += buff.hitBonus * (1 + buff.buffStacks);
        // Resistance bonuses are read only when the buff carries at least three effectIds; shorter
        // or null arrays leave all three resistances unchanged.
        if (buff.effectIds != null && buff.effectIds.length >= 3) {
            this.stunResistBuffed += buff.effectIds[0] * (1 + buff.buffStacks);
            this.poisonResistBuffed += buff.effectIds[1] * (1 + buff.buffStacks);
            this.blindResistBuffed += buff.effectIds[2] * (1 + buff.buffStacks);
        }

        // Divides instead of adding: intervalBuffed 100 with intervalPercent 25 and no stacks
        // becomes 100 * 100 / 125 = 80, while -50 gives 200; a combined percent of -100 would
        // divide by zero.
        this.intervalBuffed = (short)(this.intervalBuffed * 100 / (100 + buff.intervalPercent * (1 + buff.buffStacks)));
    }

    /**
     * Refills hp and mp to the current max and clears statuses; rage is left as is. The max values
     * must already be rebuilt, because applyBuffedStats only clamps.
     */
    public void fullRestore() {
        this.active = true;
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.actionIndex = -1;
        this.blindTurns = 0;
        this.stunTurns = 0;
        this.poisonTurns = 0;
        this.applyBuffedStats();
    }

    /**
     * An inactive unit comes back with a tenth of its max hp and mp, e.g. maxHp 455 gives 45; an
     * active unit keeps its values and only loses statuses.
     */
    public void revive() {
        if (!this.active) {
            this.hp = this.maxHp / 10;
            this.mp = this.maxMp / 10;
        }

        this.active = true;
        this.actionIndex = -1;
        this.blindTurns = 0;
        this.stunTurns = 0;
        this.poisonTurns = 0;
        this.applyBuffedStats();
    }

    public void recalcStats() {
        this.resetBuffedStats();
        this.applyBuffedStats();
    }

    /**
     * Each set bit excludes a state: 2 inactive, 4 blind, 8 poisoned, 16 stunned. Example: filter
     * 6 rejects a unit that is inactive or blind and accepts one that is only stunned.
     */
    public boolean matchesFilter(int filter) {
        if (!this.active && (filter & 2) != 0) {
            return false;
        } else if (this.blindTurns > 0 && (filter & 4) != 0) {
            return false;
        } else if (this.poisonTurns > 0 && (filter & 8) != 0) {
            return false;
        } else {
            return this.stunTurns <= 0 || (filter & 16) == 0;
        }
    }

    /**
     * Only active units are reset; refreshStats rebuilds stats from the buff list so buff changes
     * since the last round take effect.
     */
    public void beginRound() {
        if (this.active) {
            this.acted = false;
            this.hasTarget = false;
            this.setAnimation(0);
            this.refreshStats();
        }

    }

    /**
     * Returns 0 when the player cancels, 2 when Battle.outcome became 2, and 1 otherwise. A
     * stunned or inactive unit skips its action but still runs the status upkeep below.
     */
    public int performTurn(Combatant ownTeam, Combatant foeTeam, boolean reverse) {
        if (this.active && this.stunTurns <= 0) {
            if (this.blindTurns > 0) {
                // a blinded unit acts on the wrong side
                reverse = true;
                Combatant swap = ownTeam;
                ownTeam = foeTeam;
                foeTeam = swap;
            }

            this.actionSprite.setActive(false);
            this.actionSprite.flipX = false;
            int result = this.takeTurn(ownTeam, foeTeam, reverse);
            // takeTurn returns 0 for a cancelled choice and 2 when the outcome became 2; both end
            // the turn here with no status upkeep.
            if (result != 1) {
                return result;
            }

            this.hasTarget = false;
        }

        // The blind swap stays in effect for the rest of this method, so this skipTurn check and
        // the alive count below use the swapped teams. skipTurn is set by an escape item in
        // applyItem.
        if (ownTeam.skipTurn) {
            this.acted = true;
            return 1;
        } else {
            if (this.blindTurns > 0) {
                --this.blindTurns;
            }

            // poisonTurns drops before damage is dealt, so 3 turns of poison hurt only twice; no
            // tick happens once the foe team has nobody alive.
            if (this.poisonTurns > 0 && foeTeam.countAlive() > 0) {
                --this.poisonTurns;
                if (this.poisonTurns > 0) {
                    this.changeHp(-this.poisonDamage);
                    GameUi.waitFrames(8);
                    this.reactToHit(ownTeam, foeTeam, null);
                    GameUi.waitFrames(5);
                }

                // The outcome is checked again after tryRevive, so a successful revival lets the
                // turn end normally with 1.
                Battle.instance.checkOutcome();
                if (Battle.outcome == 2) {
                    this.tryRevive();
                }

                if (Battle.outcome == 2) {
                    return 2;
                }
            }

            if (this.stunTurns > 0) {
                --this.stunTurns;
            }

            this.acted = true;
            return 1;
        }
    }

    /**
     * Loops until an action reports success: attack, useSkill and useItem return false when
     * nothing was chosen or targeted, and the unit is asked again. result stays 1 unless a cancel
     * or outcome 2 returns early.
     */
    public int takeTurn(Combatant ownTeam, Combatant foeTeam, boolean reverse) {
        boolean done = false;
        int result = 1;
        while (!done) {
            byte choice = this.chooseAction(reverse);
            this.hasTarget = false;
            switch (choice) {
                case -1:
                    GameUi.setStatusText("取消出手");
                    return 0;
                case 0:
                    GameUi.setStatusText("未出手");
                    done = true;
                    break;
                case 1:
                    GameUi.setStatusText("普通攻击");
                    done = this.attack(ownTeam, foeTeam, reverse);
                    break;
                case 2:
                    GameUi.setStatusText("释放技能");
                    done = this.useSkill(ownTeam, foeTeam, reverse);
                    break;
                case 3:
                    GameUi.setStatusText("使用物品");
                    done = this.useItem(ownTeam, foeTeam, reverse);
                    break;
                case 4:
                    GameUi.setStatusText("商店购物");
                    done = this.openShop();
                    break;
                case 5:
                    GameUi.setStatusText("上古神力，破灭昆仑");
                    done = this.useUltimate();
                    break;
                case 6:
                    GameUi.setStatusText("防御状态");
                    done = this.defend();
                    break;
                // Unknown choice codes do nothing and leave done false, so chooseAction is called
                // again.
                default:
                    break;
            }

            // Runs after every choice, including failed ones that will loop again.
            Battle.instance.checkOutcome();
            if (Battle.outcome == 2) {
                this.tryRevive();
                return 2;
            }
        }

        return result;
    }

    /**
     * Never revives during a duel; otherwise revival needs globalVars[0] below 14, and the message
     * tells the player it is free.
     */
    private void tryRevive() {
        if (Duel.active) {
            return;
        }
        boolean canRevive = GameCanvas.globalVars[0] < 14;
        if (canRevive) {
            GameUi.showMessage("试玩阶段免费复活");
        }

        if (!canRevive) {
            canRevive = (Battle.battleFlags & 8) == 0 && (Battle.battleFlags & 64) == 0;
            if (canRevive) {
                canRevive = false;
            }
        }

        // Revival brings the whole party back, gives each unit 300 rage, resets Battle.outcome to
        // 0 and re-enables the battle so play continues.
        if (canRevive) {
            GameCanvas.party.reviveAll();

            for (int i = 0; i < GameCanvas.party.units.length; ++i) {
                GameCanvas.party.units[i].changeRage(300);
            }

            ++GameCanvas.turnCounter;
            GameCanvas.party.mode = 28;
            Battle.outcome = 0;
            Battle.instance.setEnabled(true);
        }

    }

    public abstract byte chooseAction(boolean reverse);

    public abstract Item chooseSkill(boolean reverse);

    public abstract Item chooseItem(Combatant team, boolean reverse);

    /**
     * Costs are signed additions, negative for a spend, and the percent parts here use the max
     * values, whereas useSkill charges percents of the current values. Example: mp 30 with mpCost
     * -40 and no percent gives -10, so it fails with the mp message. Only category 2 is checked;
     * anything else passes.
     */
    public boolean canAfford(Item skill) {
        if (skill.category == 2) {
            if (this.hp + skill.hpCost + skill.hpCostPercent * this.maxHp / 100 < 0) {
                this.failReason = "生命不足";
                return false;
            }

            if (this.mp + skill.mpCost + skill.mpCostPercent * this.maxMp / 100 < 0) {
                this.failReason = "精气不足";
                return false;
            }

            if (this.rage + skill.rageCost + skill.rageCostPercent * this.maxRage / 100 < 0) {
                this.failReason = "怒气不足";
                return false;
            }

            // A combo skill plays and charges every hero it names, so each must be in this battle.
            for (int i = 0; skill.combo && i < skill.itemIds.length; ++i) {
                if (!GameUtils.containsShort(GameCanvas.heroes[skill.itemIds[i]].side, GameCanvas.party.unitIds)) {
                    this.failReason = "合击同伴未出战";
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false only when the pick returns null, which makes takeTurn ask again; an empty
     * array still counts as a finished turn.
     */
    public boolean attack(Combatant ownTeam, Combatant foeTeam, boolean reverse) {
        BattleUnit[] targets;
        if (this.isHero) {
            GameUi.setStatusText("选择目标");
        }

        if (reverse) {
            // Filter 2 skips inactive foes and one target is taken; the reverse path picks at
            // random, as when blind.
            targets = foeTeam.pickRandomTargets(2, this, 1);
            GameUi.waitFrames(8);
        } else {
            targets = foeTeam.pickTargets(2, this, 1);
        }

        if (targets == null) {
            GameUi.waitFrames(1);
            return false;
        } else {
            if (targets.length > 0) {
                if (Duel.active) {
                    String prefix = this instanceof Hero ? Duel.heroSideName : Duel.enemySideName;
                    GameUi.setStatusText(prefix + "的" + this.name + "开始攻击");
                } else {
                    GameUi.setStatusText(this.name + "开始攻击");
                }

                // Crit chance is critRate out of a 0 to 9999 roll.
                boolean crit = GameUtils.randomUpTo(9999) < this.critRate;
                boolean savedFlip = this.mainSprite.flipX;
                // A blind attacker nearer the duel centre line than its target flips its sprite
                // for the swing; savedFlip puts it back afterwards.
                if (this.blindTurns > 0 && Math.abs(this.posX - Duel.centerX) < Math.abs(targets[0].posX - Duel.centerX)) {
                    this.mainSprite.flipX = !this.mainSprite.flipX;
                }

                this.busy = false;
                this.faceTarget(targets[0]);
                // Example: attack 40 and defense 60 give a roll between them as randomInRange
                // defines it, and a crit adds the defense value, 60, on top.
                int damage = GameUtils.randomInRange(this.attack, this.defense) + (crit ? this.defense : 0);
                // In a duel without critAllowed the crit is cancelled and the roll is redone with
                // attack added instead of defense.
                if (Duel.active && crit && !Duel.critAllowed) {
                    crit = false;
                    damage = GameUtils.randomInRange(this.attack, this.defense) + this.attack;
                }

                this.setAnimation(crit ? 8 : 1);
                GameUi.waitFrames(2);

                for (int i = 0; i < targets.length; ++i) {
                    targets[i].hasTarget = false;
                    this.hitTarget(targets[i], damage, crit);
                }

                this.changeRage(crit ? 10 : 5);
                // hitTarget sets hitFlags[0] true and applyHpChange clears it when hp changed, so
                // the flash plays only for a crit that landed on the first target.
                if (crit && !targets[0].hitFlags[0]) {
                    GameUi.startFlash(3, 16711680);
                }

                // Plays out the swing for at most 11 steps before the targets react.
                this.advanceFrames(targets, 10);
                GameUi.setStatusText(null);

                for (int i = 0; i < targets.length; ++i) {
                    targets[i].reactToHit(foeTeam, ownTeam, this);
                }

                this.mainSprite.flipX = savedFlip;
                this.busy = true;
                this.resetPosition();
                GameUi.waitFrames(1);
            }

            // Targets snap back to their stored posX and posY even when none were hit.
            for (int i = 0; i < targets.length; ++i) {
                targets[i].setPosition(targets[i].posX, targets[i].posY);
            }

            return true;
        }
    }

    /**
     * Buff 80 lasts one turn with no extra stacks; refreshStats makes it count at once rather than
     * at the next round.
     */
    public boolean defend() {
        int buffId = 80;
        this.addBuff(buffId, 1, (short) 0);
        this.refreshStats();
        this.setAnimation(10);
        this.playAction(12);
        GameUi.waitFrames(5);
        return true;
    }

    public void hitTarget(BattleUnit target, int damage, boolean heavy) {
        target.hitFlags[0] = true;
        target.frameCount = frameDelays.length;
        // The level gap shifts accuracy by one per three levels, e.g. level 12 against level 6
        // adds 2; integer division truncates toward zero, so a gap of -2 adds nothing.
        this.accuracy = (short)(this.accuracyBuffed + (this.level - target.level) / 3);
        // Under battle flag 64 an Enemy's accuracy of 999 gives 99900 minus dodge, which beats any
        // roll up to 9999 unless dodge exceeds 89901.
        if ((Battle.battleFlags & 64) != 0 && this instanceof Enemy) {
            this.accuracy = 999;
        }

        // A stunned target never dodges. Example: accuracy 90 against dodge 1000 gives 8000, so
        // any roll above 8000 is a miss.
        if (target.stunTurns <= 0 && this.accuracy * 100 - target.dodge < GameUtils.randomUpTo(9999)) {
            target.setAnimation(5);
            pendingHits = 1;
            GameUi.setStatusText(target.name + "躲过攻击");
        } else {
            int dealt = this.calcDamage(damage, target);
            // A landed hit always deals at least 1.
            if (dealt <= 0) {
                dealt = 1;
            }

            if (!heavy) {
                target.changeRage(5);
            } else {
                target.changeRage(10);
            }

            // Extra rage in proportion to the share of max hp lost: maxRage 100, dealt 50, maxHp
            // 500 gives 100 * 50 / 500 = 10, then 10 * 10 / 100 = 1.
            target.changeRage(target.maxRage * dealt / target.maxHp * 10 / 100);
            // Status effects roll before the hp change, so a killing blow can still stun, poison
            // or blind.
            target.applyAttackEffects(this, dealt);
            target.setAnimation(2);
            pendingHits = 1;
            target.heavyAttack = heavy;
            target.changeHp(-dealt);
        }

    }

    /**
     * Hit count comes from skill.hitCount and is kept in the shared static pendingHits. Results are
     * stored in hitValues as negative amounts and applied later by applyPendingHits, not here.
     */
    public void skillHitTarget(Item skill, BattleUnit target, int damage, boolean heavy) {
        // Every slot starts false and a miss sets its own slot true, so no flag from an earlier
        // action leaks into this one.
        for (int i = 0; i < target.hitFlags.length; ++i) {
            target.hitFlags[i] = false;
        }

        target.playAction(skill.hitEffect);
        if ((Battle.battleFlags & 64) != 0 && this instanceof Enemy) {
            this.accuracy = 999;
        }

        pendingHits = skill.hitCount;

        for (int hit = 0; hit < pendingHits; ++hit) {
            // sureHit 1 skips the miss roll. Unlike hitTarget, accuracy is not recomputed from the
            // level gap here, so the value left by applyBuffedStats or the last hitTarget is used.
            if (target.stunTurns <= 0 && this.accuracy * 100 - target.dodge < GameUtils.randomUpTo(9999) && skill.sureHit != 1) {
                target.hitValues[hit] = 0;
                target.hitFlags[hit] = true;
                target.setAnimation(5);
            } else {
                int dealt = this.calcDamage(damage, target);
                if (dealt <= 0) {
                    dealt = 1;
                }

                target.setAnimation(2);
                // Rage is added without recording, because recording would overwrite hitValues[0],
                // which holds hit damage.
                target.addRage(target.maxRage * Math.abs(dealt) / target.maxHp * 10 / 100, false);
                target.heavyAttack = heavy;
                target.hitValues[hit] = -dealt;
                // Effects roll once per landed hit, so a multi-hit skill gets several chances to
                // inflict its status.
                target.applySkillEffects(skill, dealt);
            }
        }

    }

    private int calcDamage(int atk, BattleUnit target) {
        int damage = atk;
        // In a duel, damage to a Hero is raised to at least a fifth of its maxHp while Duel.heroDamageFloor
        // is set and otherwise capped at half; damage to an Enemy is capped at a third only when
        // critAllowed is set.
        if (Duel.active && target instanceof Hero) {
            if (Duel.heroDamageFloor) {
                if (damage < target.maxHp / 5) {
                    damage = target.maxHp / 5;
                }
            } else if (damage > target.maxHp / 2) {
                damage = target.maxHp / 2;
            }
        } else if (Duel.active && target instanceof Enemy
                   && Duel.critAllowed && damage > target.maxHp / 3) {
            damage = target.maxHp / 3;
        }
        // Final cut by the target's reduction and speed / defenseScale, in percent. Example:
        // damage 200, reduction 10, speed 50, defenseScale 5 gives 200 * (100 - 10 - 10) / 100 =
        // 160.
        return damage * (100 - target.reduction - target.speed / target.defenseScale) / 100;
    }

    /**
     * Applies each stored hit in slot order; hits after a lethal one still run, against hp already
     * clamped to 0.
     */
    public void applyPendingHits() {
        for (int i = 0; i < pendingHits; ++i) {
            this.applyHpChange(this.hitValues[i], i);
        }

    }

    /**
     * Uses slot 0 only and resets the shared pendingHits to 1, so it must not run between
     * skillHitTarget and applyPendingHits.
     */
    public void changeHp(int amount) {
        pendingHits = 1;
        this.applyHpChange(amount, 0);
    }

    /**
     * Records the amount that took effect in the slot, trimmed for overheal, and marks the unit
     * inactive at 0 hp.
     */
    public void applyHpChange(int amount, int index) {
        // Under battle flag 64 an Enemy takes no hp change at all, though the amount is still
        // recorded.
        if ((Battle.battleFlags & 64) == 0 || !(this instanceof Enemy)) {
            this.hp += amount;
        }

        this.hitValues[index] = amount;
        // At 0 hp every buff is stripped, removeBuffs(false) also clears stun, poison and blind
        // turns, and the unit turns inactive.
        if (this.hp <= 0) {
            this.hp = 0;
            this.removeBuffs(true);
            this.removeBuffs(false);
            this.active = false;
        } else if (this.hp > this.maxHp) {
            // Overheal trims the recorded value: hp 90 of 100 plus 30 reaches 120, so 30 - 20 = 10
            // is recorded and hp is set to 100.
            this.hitValues[index] -= this.hp - this.maxHp;
            this.hp = this.maxHp;
        }

        if (this.hitValues[index] != 0) {
            this.hitFlags[index] = false;
        }

        // Makes advanceFrames wait 13 extra frames so the change can be shown.
        this.frameCount = frameDelays.length;
    }

    public abstract void reactToHit(Combatant ownTeam, Combatant foeTeam, BattleUnit attacker);

    /**
     * Records the actual gain in hitValues[0] only for a positive amount while below max; e.g. mp
     * 95 of 100 plus 10 records 5. Losses are never recorded.
     */
    public void changeMp(int amount) {
        int before = this.mp;
        this.mp += amount;
        this.mp = GameUtils.clampValue(this.mp, 0, this.maxMp);
        if (amount > 0 && before < this.maxMp) {
            this.hitValues[0] = this.mp - before;
        }

    }

    /**
     * Same rule as changeMp, applied to rage.
     */
    public void changeRage(int amount) {
        int before = this.rage;
        this.rage += amount;
        this.rage = GameUtils.clampValue(this.rage, 0, this.maxRage);
        if (amount > 0 && before < this.maxRage) {
            this.hitValues[0] = this.rage - before;
        }

    }

    /**
     * Like changeRage, but the gain is recorded only when showGain is set, so callers whose
     * hitValues hold damage pass false.
     */
    public void addRage(int amount, boolean showGain) {
        int before = this.rage;
        this.rage += amount;
        this.rage = GameUtils.clampValue(this.rage, 0, this.maxRage);
        if (showGain && amount > 0 && before < this.maxRage) {
            this.hitValues[0] = this.rage - before;
        }

    }

    public void applyAttackEffects(BattleUnit attacker, int damage) {
        // Stun chance is the attacker's stunRate minus this unit's stunResist, in percent against
        // a 0 to 99 roll; poison below ignores resistance, and blind uses blindRate minus
        // blindResist.
        if (GameUtils.randomUpTo(99) < attacker.stunRate - this.stunResist) {
            this.stunTurns = attacker.stunDuration;
            GameUi.setStatusText(this.name + "定身" + this.stunTurns + "回合");
            this.stunSprite.set(2, true, false, false);
            GameUi.waitFrames(5);
        }

        if (GameUtils.randomUpTo(99) < attacker.poisonRate) {
            // Leftover poison is folded into the new per-turn damage. Example: damage 100,
            // poisonDuration 3, and 2 turns of 10 left: (100 * 3 * 20 / 100 + 20) / 3 = 26.
            // poisonDuration is the divisor, so it must be nonzero whenever poisonRate can
            // succeed.
            int remaining = this.poisonTurns * this.poisonDamage;
            this.poisonTurns = attacker.poisonDuration;
            this.poisonDamage = (damage * attacker.poisonDuration * 20 / 100 + remaining) / attacker.poisonDuration;
            GameUi.setStatusText(this.name + "中毒" + this.poisonTurns + "回合");
            this.poisonSprite.set(3, true, false, true);
            GameUi.waitFrames(5);
        }

        if (GameUtils.randomUpTo(99) < attacker.blindRate - this.blindResist) {
            this.blindTurns = attacker.blindDuration;
            GameUi.setStatusText(this.name + "目盲" + this.blindTurns + "回合");
            this.blindSprite.set(1, true, false, true);
            GameUi.waitFrames(5);
        }

    }

    public void applySkillEffects(Item skill, int damage) {
        // statusType picks the effect here: 1 stun, 2 poison, 3 blind, 4 buffs, 5 strip beneficial
        // buffs; statusTurns gives their turns.
        if (skill.statusType >= 4 || skill.statusTurns > 0) {
            // A status lands when randomUpTo(statusChance) exceeds the matching resistance, or
            // always with sureHit 1; e.g. statusChance 100 against resist 30 needs a roll above
            // 30.
            if (skill.statusType == 1 && (skill.sureHit == 1 || GameUtils.randomUpTo(skill.statusChance) > this.stunResist)) {
                this.stunTurns = skill.statusTurns;
                GameUi.setStatusText(this.name + "定身" + this.stunTurns + "回合");
                this.stunSprite.set(2, true, false, false);
            } else if (skill.statusType == 2 && (skill.sureHit == 1 || GameUtils.randomUpTo(skill.statusChance) > this.poisonResist)) {
                int remaining = this.poisonTurns * this.poisonDamage;
                this.poisonTurns = skill.statusTurns;
                // Reached only with statusTurns above 0, because types below 4 pass the outer test
                // only then, so the divisor is never 0.
                this.poisonDamage = (damage * skill.statusTurns * 20 / 100 + remaining) / skill.statusTurns;
                this.poisonSprite.set(3, true, false, true);
                GameUi.setStatusText(this.name + "中毒" + this.poisonTurns + "回合");
            } else if (skill.statusType == 3 && (skill.sureHit == 1 || GameUtils.randomUpTo(skill.statusChance) > this.blindResist)) {
                this.blindTurns = skill.statusTurns;
                this.blindSprite.set(1, true, false, true);
                GameUi.setStatusText(this.name + "目盲" + this.blindTurns + "回合");
            }

            short turns = skill.statusTurns;
            if (skill.statusType == 4) {
                for (int i = 0; i < skill.buffIds.length; ++i) {
                    // The buffs last statusTurns turns; addBuff ignores them when statusTurns is
                    // 0.
                    this.addBuff(skill.buffIds[i], turns, skill.buffStacks);
                }

                this.refreshStats();
            }

            if (skill.statusType == 5) {
                this.removeBuffs(true);
                this.refreshStats();
            }

        }
    }

    /**
     * targetMode 0 to 2 target one, state or all of the own team, 3 to 6 the foe team. An unknown
     * targetMode leaves team null and the pick throws NullPointerException.
     */
    public BattleUnit[] selectTargets(Combatant ownTeam, Combatant foeTeam, boolean reverse, Item skill) {
        Combatant team = null;
        int count = 1;
        switch (skill.targetMode) {
            case 0:
                team = ownTeam;
                count = 1;
                break;
            case 1:
                team = ownTeam;
                count = skill.targetCount;
                break;
            case 2:
                team = ownTeam;
                count = ownTeam.units.length;
                break;
            case 3:
                team = foeTeam;
                count = 1;
                break;
            case 4:
                team = foeTeam;
                count = skill.targetCount;
                break;
            case 5:
            case 6:
                team = foeTeam;
                count = foeTeam.units.length;
                break;
            default:
                break;
        }

        int filter = 0;
        // Bit 2 makes the pick skip inactive units; a reviving skill leaves it clear so fallen
        // allies can be chosen.
        if (!skill.revives) {
            filter |= 2;
        }

        if (reverse) {
            return team.pickRandomTargets(filter, null, count);
        } else {
            return team.pickTargets(filter, null, count);
        }
    }

    /**
     * Returns false when no skill is chosen or no targets are picked, so takeTurn asks again.
     * Otherwise it pays costs, plays the cast, stages, rolls damage or applies support, runs
     * castFrames of animation, applies deferred hits, runs the rest of the animation and tries
     * loot.
     */
    public boolean useSkill(Combatant ownTeam, Combatant foeTeam, boolean reverse) {
        Item skill = this.chooseSkill(reverse);
        if (skill == null) {
            GameUi.waitFrames(1);
            return false;
        } else {
            BattleUnit[] targets = this.selectTargets(ownTeam, foeTeam, reverse, skill);
            if (targets != null && targets.length > 0) {
                this.busy = false;
                if (!skill.combo) {
                    // Percent costs use current values here. Example: mpCostPercent -10 on mp 200
                    // with mpCost -20 gives changeMp(-40); an hp cost goes through changeHp, so it
                    // can knock the caster inactive.
                    if (skill.hpCostPercent != 0 || skill.hpCost != 0) {
                        this.changeHp(skill.hpCostPercent * this.hp / 100 + skill.hpCost);
                    }

                    this.changeMp(skill.mpCostPercent * this.mp / 100 + skill.mpCost);
                    this.addRage(skill.rageCostPercent * this.rage / 100 + skill.rageCost, false);
                } else {
                    // A combo charges each named hero its own cost, computed on that hero's
                    // current hp, mp and rage.
                    for (int i = 0; i < skill.itemIds.length; ++i) {
                        if (skill.hpCostPercent != 0 || skill.hpCost != 0) {
                            GameCanvas.heroes[skill.itemIds[i]].changeHp(skill.hpCostPercent * GameCanvas.heroes[skill.itemIds[i]].hp / 100 + skill.hpCost);
                        }

                        GameCanvas.heroes[skill.itemIds[i]].changeMp(skill.mpCostPercent * GameCanvas.heroes[skill.itemIds[i]].mp / 100 + skill.mpCost);
                        GameCanvas.heroes[skill.itemIds[i]].addRage(skill.rageCostPercent * GameCanvas.heroes[skill.itemIds[i]].rage / 100 + skill.rageCost, false);
                    }
                }

                GameUi.setStatusText("使用技能" + skill.name);

                for (int i = 0; i < targets.length; ++i) {
                    targets[i].hasTarget = false;
                }

                if (!skill.combo) {
                    if (!skill.pinned) {
                        this.setAnimation(9);
                        this.playHitEffect(skill.castEffect);
                    } else {
                        this.faceTarget(targets[0]);
                        this.setAnimation(8);
                    }
                }

                if (!skill.combo) {
                    // Waits half the longer of the cast sprite's duration and endFrame before any
                    // effect lands.
                    GameUi.waitFrames(Math.max(this.mainSprite.totalDuration() / 2, this.endFrame / 2));
                }

                // weaponType 2 stages the screen before damage; weaponType 1 does it after
                // castFrames, further down.
                if (skill.weaponType == 2) {
                    this.applySkillStaging(skill, ownTeam, foeTeam, targets[0]);
                }

                if (skill.type == 0) {
                    boolean crit;
                    int damage;
                    if (!skill.combo) {
                        crit = GameUtils.randomUpTo(9999) < this.critRate;
                        // Example: a roll of 200 with no crit, scale 50 and baseDamage 30 gives
                        // 200 * 150 / 100 + 30 = 330.
                        damage = (GameUtils.randomInRange(this.attack, this.defense) + (crit ? this.defense : 0)) * (100 + skill.scale) / 100 + skill.baseDamage;
                        // The caster gains 10 rage, or 15 when its own heavyAttack is set from the
                        // last hit it took, unless both rage cost terms are negative.
                        if (skill.rageCost >= 0 || skill.rageCostPercent >= 0) {
                            this.addRage(5 * (this.heavyAttack ? 3 : 2), false);
                        }
                    } else {
                        // a combo skill pools the stats of every participating hero
                        int critSum = 0;
                        int attackSum = 0;
                        int defenseSum = 0;

                        for (int i = 0; i < skill.itemIds.length; ++i) {
                            critSum += GameCanvas.heroes[skill.itemIds[i]].critRate;
                            attackSum += GameCanvas.heroes[skill.itemIds[i]].attack;
                            defenseSum += GameCanvas.heroes[skill.itemIds[i]].defense;
                        }

                        int averageCrit = critSum / skill.itemIds.length;
                        crit = GameUtils.randomUpTo(9999) < averageCrit;
                        int baseDamage = GameUtils.randomInRange(attackSum, defenseSum) + (crit ? defenseSum : 0);
                        int attackRate = 0;
                        System.out.println("合击attckRate= " + attackRate);
                        // (100 + attackRate) / 100 is integer division and equals 1 for attackRate
                        // 0, so a pooled roll of 300 with scale 20 and baseDamage 0 gives 360.
                        damage = baseDamage * ((100 + attackRate) / 100) * (100 + skill.scale) / 100 + skill.baseDamage;

                        for (int i = 0; i < skill.itemIds.length; ++i) {
                            if (skill.rageCost >= 0 || skill.rageCostPercent >= 0) {
                                if (!this.heavyAttack) {
                                    GameCanvas.heroes[skill.itemIds[i]].changeRage(10);
                                } else {
                                    GameCanvas.heroes[skill.itemIds[i]].changeRage(15);
                                }
                            }
                        }
                    }

                    if (skill.combo) {
                        playComboAnimation(damage, crit, skill, targets, ownTeam, foeTeam);
                    }

                    for (int i = 0; i < targets.length; ++i) {
                        this.skillHitTarget(skill, targets[i], damage, crit);
                        // heavyAttack was just set on the target by skillHitTarget when a hit
                        // landed, so a crit doubles this rage gain to 10.
                        int factor = targets[i].heavyAttack ? 2 : 1;
                        targets[i].addRage(5 * factor, false);
                    }
                } else if (skill.type == 1) {
                    // Support skills wait another half cast before healing and buffs apply, which
                    // happens immediately rather than through pendingHits.
                    GameUi.waitFrames(Math.max(this.mainSprite.totalDuration() / 2, this.endFrame / 2));

                    for (int i = 0; i < targets.length; ++i) {
                        targets[i].applySupportSkill(skill);
                        targets[i].playAction(skill.hitEffect);
                    }
                }

                // Action duration is read before advancing frames, so the second advanceFrames
                // call runs the remaining duration - castFrames steps.
                int duration = targets[0].actionSprite.totalDuration();
                this.advanceFrames(targets, skill.castFrames);
                if (skill.weaponType == 1) {
                    this.applySkillStaging(skill, ownTeam, foeTeam, targets[0]);
                }

                // armorType 1 and 2 each pass one of the two quake flags, and 3 passes both.
                if (skill.armorType == 1) {
                    GameUi.startQuake(true, false);
                } else if (skill.armorType == 2) {
                    GameUi.startQuake(false, true);
                } else if (skill.armorType == 3) {
                    GameUi.startQuake(true, true);
                }

                if (skill.helmType == 1) {
                    GameUi.startFlash(1, 16711680);
                } else if (skill.helmType == 2) {
                    GameUi.startFlash(1, 16711680);
                }

                if (skill.type == 0) {
                    for (int i = 0; i < targets.length; ++i) {
                        targets[i].applyPendingHits();
                        targets[i].reactToHit(foeTeam, ownTeam, this);
                    }
                }

                this.advanceFrames(targets, duration - skill.castFrames);
                GameUi.setDarkScreen(false);
                // The random term can never be below 0, so only canSteal enables the loot attempt,
                // and only a Hero against an Enemy.
                if ((skill.canSteal || GameUtils.randomUpTo(100) < 0) && targets[0] instanceof Enemy && this instanceof Hero) {
                    for (int i = 0; i < targets.length; ++i) {
                        if (!targets[i].dropLoot() && targets.length == 1 && skill.canSteal) {
                            if (skill.canSteal) {
                                this.addRage(Math.abs(skill.rageCostPercent * this.rage / 100 + skill.rageCost), false);
                            }

                            GameUi.addMessage(targets[i].failReason);
                        }
                    }
                }

                GameUi.waitFrames(2);
                // A decided battle gets up to 11 more steps of animation.
                if (Battle.outcome != 0) {
                    this.advanceFrames(targets, 10);
                }

                this.busy = true;
                Battle.instance.updateUnits();
                return true;
            } else {
                GameUi.waitFrames(1);
                return false;
            }
        }
    }

    /**
     * Runs the combo run-up frame by frame, using the animTable row chosen by skill name for each
     * hero id. Example for table 0, hero 0 {0, 8, 1, -1, 0, 0}: it moves, so animation 3 starts at
     * frame 0, it jumps to the target spot at frame 2, and animation 8 begins at frame 4.
     */
    public static void playComboAnimation(int damage, boolean crit, Item skill, BattleUnit[] targets, Combatant ownTeam, Combatant foeTeam) {
        int table;
        if (skill.name.equals("游鱼戏凤")) {
            table = 0;
        } else if (skill.name.equals("阎罗苏生")) {
            table = 1;
        } else {
            table = 2;
        }

        GameUi.waitFrames(15);
        // Moving heroes land relative to enemy slot 2, shifted by the entry's x and y offsets.
        int baseX = Battle.enemySlots[2][0] + 60;
        int baseY = Battle.enemySlots[2][1] + 1;
        int hitAnim = -1;

        for (int i = 0; i < skill.itemIds.length; ++i) {
            BattleUnit unit = GameCanvas.heroes[skill.itemIds[i]];
            // entry: frame, animation, moves, hit effect, x offset, y offset
            int[] entry = animTable[table][skill.itemIds[i]];
            boolean moves = entry[2] == 1;
            unit.animId = entry[1];
            // The last hero with a nonnegative hit effect decides the effect played on the
            // targets.
            if (entry[3] >= 0) {
                hitAnim = entry[3];
            }

            if (moves) {
                unit.startFrame = entry[0];
                unit.hitFrame = unit.startFrame + 2;
                unit.endFrame = unit.hitFrame + 2;
                unit.targetX = baseX + entry[4];
                unit.targetY = baseY + entry[5];
            } else {
                // A hero that does not move has no run-up or jump frames and just switches
                // animation at entry[0], staying in place.
                unit.startFrame = -1;
                unit.hitFrame = -1;
                unit.endFrame = entry[0];
                unit.targetX = unit.posX;
                unit.targetY = unit.posY;
            }
        }

        boolean done = false;
        int frame = 0;
        // Stays at Integer.MAX_VALUE until the side-0 hero reaches its endFrame, after which the
        // loop runs 3 more frames; the loop ends only once that happens, so that hero must take
        // part.
        int lastFrame = Integer.MAX_VALUE;

        while (!done) {
            for (int i = 0; i < skill.itemIds.length; ++i) {
                Hero hero = GameCanvas.heroes[skill.itemIds[i]];
                if (frame == hero.startFrame) {
                    hero.setAnimation(3);
                }

                if (frame == hero.hitFrame) {
                    hero.setPosition(hero.targetX, hero.targetY);
                    hero.setAnimation(3);
                }

                if (frame == hero.endFrame) {
                    hero.setAnimation(hero.animId);
                    if (hero.side == 0) {
                        lastFrame = frame + 3;
                    }
                }
            }

            GameUi.paintScene(GameCanvas.canvasGraphics);
            GameUi.refreshFrame();
            if (++frame > lastFrame) {
                done = true;
            }

            // playHitEffect is called on every target each frame while a hit effect is set.
            for (int i = 0; i < targets.length; ++i) {
                if (hitAnim >= 0) {
                    targets[i].playHitEffect(hitAnim);
                }
            }
        }

    }

    /**
     * Returns false when nothing is chosen, escape is forbidden or no target is picked; after use,
     * only a consumed item ends the turn.
     */
    public boolean useItem(Combatant ownTeam, Combatant foeTeam, boolean reverse) {
        GameUi.setStatusText("选择物品");
        Item item = this.chooseItem(ownTeam, reverse);
        if (item == null) {
            GameUi.waitFrames(1);
            return false;
        } else {
            if (!item.consumed) {
                Battle.setSelection(Battle.getSelection());
            }
            GameUi.setStatusText("使用物品" + item.name);
            BattleUnit[] targets;

            // Escape items skip target selection and act on the user; battle flag 4 forbids them.
            if (item.escapesBattle) {
                if ((Battle.battleFlags & 4) != 0) {
                    GameUi.drawTextBox(GameCanvas.canvasGraphics, "不允许逃跑", -1, 3);
                    GameUi.waitFrames(1);
                    return false;
                } else {
                    this.applyItem(ownTeam, item);
                    GameCanvas.party.removeItem(item.id, 1);
                    this.setAnimation(10);
                    this.playAction(21);
                    GameUi.waitFrames(this.actionSprite.totalDuration());
                    this.setAnimation(0);
                    GameUi.waitFrames(2);
                    return true;
                }
            } else {
                targets = this.selectTargets(ownTeam, foeTeam, reverse, item);
                if (targets != null && targets.length > 0) {
                    GameCanvas.party.removeItem(item.id, 1);
                    this.setAnimation(10);

                    for (int i = 0; i < targets.length; ++i) {
                        targets[i].applyItem(ownTeam, item);
                        // Overrides the frameCount applyItem left: type 0 items wait 13 frames to
                        // show numbers, others wait none and clear the shared pendingHits.
                        if (item.type == 0) {
                            targets[i].frameCount = frameDelays.length;
                        } else {
                            pendingHits = 0;
                            targets[i].frameCount = 0;
                        }

                        targets[i].playAction(21);
                    }

                    this.advanceFrames(targets, 30);
                    if (!item.consumed) {
                        Battle.setCurrentUnit((Hero) Battle.getCurrentUnit());
                    }

                    return item.consumed;
                } else {
                    GameUi.waitFrames(1);
                    return false;
                }
            }
        }
    }

    /**
     * Blocked in duels and under battle flag 64; otherwise it wipes out the enemy side only when
     * game flag 6 is set, and returns false so takeTurn asks again when it was not used.
     */
    public boolean useUltimate() {
        if (Duel.active) {
            GameUi.drawTextBox(GameCanvas.canvasGraphics, "决斗无法使用本功能", 20, 3);
            GameUi.waitFrames(1);
            return false;
        } else {
            if ((Battle.battleFlags & 64) == 0) {
                if (GameCanvas.checkFlag(6)) {
                    Battle.instance.enemySide.wipeOut(this);
                    return true;
                }
            } else {
                GameUi.drawTextBox(GameCanvas.canvasGraphics, "上古神力使用无效", -1, 3);
            }

            GameUi.waitFrames(1);
            return false;
        }
    }

    /** The turn ends when the mall's 瞬间秒杀 has beaten the enemy side. */
    public boolean openShop() {
        GameUi.openBattleShop();
        return Battle.instance.enemySide.countAlive() == 0;
    }

    /**
     * Draws the body, status icons, buff, hit effect, action and highlight layers in that order.
     */
    public void paint(Graphics graphics) {
        if (this.mainSprite.visible && this.mainSprite.active) {
            this.mainSprite.drawAt(graphics, 0, 0);
        } else {
            this.highlightSprite.visible = false;
            this.highlightSprite.active = false;
        }

        // Status icons show only for an active unit that is not mid-action.
        if (this.active && this.busy) {
            if (this.poisonTurns > 0 && this.blindTurns > 0) {
                // alternate the poison and blind icons
                if (this.blinkToggle) {
                    this.poisonSprite.drawAndAdvance(graphics);
                    // Switches icon when the current one wraps back to its first tick, so poison
                    // and blind alternate once per full cycle.
                    if (this.poisonSprite.frameTick == 0 && this.poisonSprite.frameTimer == 0) {
                        this.blinkToggle = false;
                    }
                } else {
                    this.blindSprite.drawAndAdvance(graphics);
                    if (this.blindSprite.frameTick == 0 && this.blindSprite.frameTimer == 0) {
                        this.blinkToggle = true;
                    }
                }
            } else {
                if (this.poisonTurns > 0) {
                    this.poisonSprite.drawAndAdvance(graphics);
                }

                if (this.blindTurns > 0) {
                    this.blindSprite.drawAndAdvance(graphics);
                }
            }

            if (this.stunTurns > 0) {
                this.stunSprite.drawAndAdvance(graphics);
            }
        }

        if (this.buffSprite.visible) {
            this.buffSprite.drawAndAdvance(graphics);
        }

        if (this.hitEffectSprite.visible) {
            this.hitEffectSprite.drawAt(graphics, 0, 0);
            this.hitEffectSprite.advanceFrame();
        }

        if (this.actionSprite.visible) {
            this.actionSprite.drawAt(graphics, 0, 0);
            this.actionSprite.advanceFrame();
        }

        if (this.hasTarget) {
            this.highlightSprite.visible = true;
            this.highlightSprite.active = true;
            this.highlightSprite.relativeToCamera = true;
            this.highlightSprite.drawAt(graphics, 0, 0);
            this.highlightSprite.advanceFrame();
        }

        // A stunned unit's body stops advancing and holds its current frame.
        if (this.stunTurns <= 0) {
            this.mainSprite.advanceFrame();
        }

    }

    public abstract void setAnimation(int animation);

    /**
     * Starts the action animation at the body's position; negative ids are ignored.
     */
    public void playAction(int animation) {
        if (animation >= 0) {
            this.actionSprite.restore(animation, true, true, false, false, this.mainSprite.posX, this.mainSprite.posY);
            if (this instanceof Hero && GameUtils.containsInt(animation, effectSkillIds)) {
                this.actionSprite.flipX = true;
            }

        }
    }

    public void playHitEffect(int animation) {
        if (animation >= 0) {
            this.hitEffectSprite.restore(animation, true, true, false, false, this.mainSprite.posX, this.mainSprite.posY);
        }
    }

    /**
     * hasBackdrop darkens the screen until useSkill clears it; isHiddenFlag unfocuses the own team
     * and focuses the caster, isBoss unfocuses the foes and focuses the target, and canMove brings
     * the focused units to the centre.
     */
    public void applySkillStaging(Item skill, Combatant ownTeam, Combatant foeTeam, BattleUnit target) {
        GameUi.setDarkScreen(skill.hasBackdrop);
        if (skill.isHiddenFlag) {
            for (int i = 0; i < ownTeam.units.length; ++i) {
                ownTeam.units[i].mainSprite.setFocused(false);
            }

            this.mainSprite.setFocused(true);
        }

        if (skill.isBoss) {
            for (int i = 0; i < foeTeam.units.length; ++i) {
                foeTeam.units[i].mainSprite.setFocused(false);
            }

            if (skill.canMove) {
                target.moveToCenter();
            }

            target.mainSprite.setFocused(true);
        }

        if (skill.canMove) {
            this.moveToCenter();
        }

    }

    /**
     * Each multiplier is (1 + buffStacks), so a buff with buffStacks 1 applies twice its listed
     * amounts; percent terms use the stat as it stands after earlier buffs in the list, so buff
     * order changes the result.
     */
    public abstract void faceTarget(BattleUnit target);

    /**
     * Puts every sprite back at posX and posY, undoing moveToCenter and any walk.
     */
    public void resetPosition() {
        this.setPosition(this.posX, this.posY);
    }

    /**
     * Moves only the body and action sprites, to x 44 for units left of 88 and 132 otherwise, at y
     * 132; posX is untouched so resetPosition can undo it.
     */
    private void moveToCenter() {
        int leftX = 44;
        int rowY = 132;
        if (this.posX < 88) {
            this.mainSprite.posX = leftX;
            this.mainSprite.posY = rowY;
            this.actionSprite.posX = this.mainSprite.posX;
            this.actionSprite.posY = this.mainSprite.posY;
        } else {
            this.mainSprite.posX = 132;
            this.mainSprite.posY = rowY;
            this.actionSprite.posX = this.mainSprite.posX;
            this.actionSprite.posY = this.mainSprite.posY;
        }

    }

    /**
     * Buff, poison and blind sprites sit below the body by its current height; the rest share its
     * spot.
     */
    public void setPosition(int x, int y) {
        this.mainSprite.posX = x;
        this.mainSprite.posY = y;
        this.actionSprite.posX = x;
        this.actionSprite.posY = y;
        this.hitEffectSprite.posX = x;
        this.hitEffectSprite.posY = y;
        this.buffSprite.posX = x;
        this.buffSprite.posY = y + this.mainSprite.currentHeight();
        this.stunSprite.posX = x;
        this.stunSprite.posY = y;
        this.poisonSprite.posX = x;
        this.poisonSprite.posY = y + this.mainSprite.currentHeight();
        this.blindSprite.posX = x;
        this.blindSprite.posY = y + this.mainSprite.currentHeight();
    }

    /**
     * Steps the battle one frame at a time, ending units' animations and walking moveOffsets, then
     * waits the first target's frameCount, so targets must be non-empty.
     */
    private void advanceFrames(BattleUnit[] targets, int limit) {
        boolean done = false;
        int steps = 0;

        // steps is tested before incrementing, so up to limit + 1 frames run.
        while (!done && steps++ <= limit) {
            GameUi.waitFrames(1);
            // The loop ends once the actor's animation ends or its walk runs out, unless a
            // target's visible buff animation is still playing.
            if (this.mainSprite.animEnded || this.remainingMoves == 0) {
                this.setAnimation(0);
                done = true;
            }

            // Each step adds the offset at index length - remainingMoves - 1, mirrored when flipX
            // is set; the actor also steps at remainingMoves 0, targets only above 0.
            if (this.remainingMoves >= 0) {
                this.setPosition(this.mainSprite.posX + this.moveOffsets[this.moveOffsets.length - this.remainingMoves - 1] * (this.mainSprite.flipX ? -1 : 1), this.mainSprite.posY);
                --this.remainingMoves;
            }

            for (int i = 0; i < targets.length; ++i) {
                if (targets[i].mainSprite.animEnded || targets[i].remainingMoves == 0) {
                    targets[i].setAnimation(0);
                }

                if (targets[i].remainingMoves > 0) {
                    int x = targets[i].mainSprite.posX;
                    int offset = targets[i].moveOffsets[targets[i].moveOffsets.length - targets[i].remainingMoves - 1];
                    int direction = targets[i].mainSprite.flipX ? -1 : 1;
                    targets[i].setPosition(x + offset * direction, targets[i].mainSprite.posY);
                    --targets[i].remainingMoves;
                }

                if (targets[i].buffSprite.visible && !targets[i].buffSprite.animEnded) {
                    done = false;
                }
            }
        }

        GameUi.waitFrames(targets[0].frameCount);
    }

    /**
     * Returns true when the item had an effect path: reviving type 0 items and every type 2 item,
     * plus non-reviving type 0 items through the fall-through; other types return false.
     */
    public boolean applyItem(Combatant team, Item item) {
        boolean applied = false;
        this.hitFlags[0] = false;
        this.hitFlags[1] = false;
        this.hitFlags[2] = false;
        pendingHits = 1;
        this.heavyAttack = false;
        switch (item.type) {
            case 0:
                if (item.revives || this.active) {
                    this.hitFlags[0] = false;
                    this.hitFlags[1] = false;
                    // Example: maxHp 800 with hpRestorePercent 25 and hpRestore 50 gives 250.
                    int hpGain = this.maxHp * item.hpRestorePercent / 100 + item.hpRestore;
                    int mpGain = this.maxMp * item.mpRestorePercent / 100 + item.mpRestore;
                    int rageGain = this.maxRage * item.rageRestorePercent / 100 + item.rageRestore;
                    if (hpGain > 0) {
                        this.changeHp(hpGain);
                        this.frameCount = 1;
                    }

                    if (mpGain > 0) {
                        this.changeMp(mpGain);
                    }

                    if (rageGain > 0) {
                        this.changeRage(rageGain);
                    }
                }

                // A revive only redraws the battle when the unit was actually down; statuses are
                // cleared either way.
                if (item.revives) {
                    boolean wasActive = this.active;
                    this.active = true;
                    if (!wasActive) {
                        Battle.instance.refresh();
                        GameUi.animationResetRequested = true;
                    }

                    this.actionIndex = -1;
                    this.blindTurns = 0;
                    this.stunTurns = 0;
                    this.poisonTurns = 0;
                    applied = true;
                    break;
                }
                // an item that does not revive also applies its cures
            case 2:
                if (item.curesStun) {
                    this.stunTurns = 0;
                }

                // The stackable flag is what clears poison here.
                if (item.stackable) {
                    this.poisonTurns = 0;
                }

                if (item.curesBlind) {
                    this.blindTurns = 0;
                }

                // Sets skipTurn on the team passed in, which performTurn reads to end the turn
                // without status upkeep.
                if (item.escapesBattle) {
                    team.skipTurn = true;
                }

                applied = true;
                break;
            default:
                break;
        }

        return applied;
    }

    /**
     * Healing and mp are always applied, even without revives. A revive on an inactive unit strips
     * every buff first, and buffType 1 adds buffs while buffType 2 removes harmful ones.
     */
    public void applySupportSkill(Item skill) {
        for (int i = 0; i < this.hitFlags.length; ++i) {
            this.hitFlags[i] = false;
        }

        int hpGain = this.maxHp * skill.hpRestorePercent / 100 + skill.hpRestore;
        int mpGain = this.maxMp * skill.mpRestorePercent / 100 + skill.mpRestore;
        // Applied before the revive check, so on a fallen unit hp rises from 0 while it is still
        // inactive; the revive block then clears buffs and statuses and marks it active.
        this.changeHp(hpGain);
        this.changeMp(mpGain);
        if (skill.revives) {
            if (!this.active) {
                this.removeBuffs(true);
                this.removeBuffs(false);
                this.refreshStats();
                this.actionIndex = -1;
                this.blindTurns = 0;
                this.stunTurns = 0;
                this.poisonTurns = 0;
            }

            this.active = true;
        }

        if (skill.buffType == 1) {
            // actionIndex takes the buff duration.
            this.actionIndex = skill.buffTurns;

            for (int i = 0; i < skill.buffIds.length; ++i) {
                this.addBuff(skill.buffIds[i], skill.buffTurns, skill.buffStacks);
            }

            this.refreshStats();
        }

        if (skill.buffType == 2) {
            this.removeBuffs(false);
            this.refreshStats();
        }

    }

    /**
     * Buffs come from ItemTable category 2; itemId on the stored buff holds the remaining turns
     * and buffStacks holds the stack multiplier. A turns value of 0 adds nothing.
     */
    public void addBuff(int buffId, int turns, short stacks) {
        if (turns != 0) {
            Item buff = ItemTable.loadItem(2, buffId);
            buff.buffStacks = stacks;
            this.playBuffEffect(buff.hitEffect);

            // an active buff of the same kind is replaced
            for (int i = 0; i < this.buffCount; ++i) {
                // A buff of the same id is replaced with the new one and its turns reset; its list
                // slot is reused.
                if (buff.id == this.buffs[i].id) {
                    this.buffs[i] = buff;
                    this.buffs[i].itemId = turns;
                    return;
                }
            }

            // Past 24 buffs a new one is dropped, though its effect animation has already played.
            if (this.buffCount < 24) {
                this.buffs[this.buffCount] = buff;
                this.buffs[this.buffCount].itemId = turns;
                ++this.buffCount;
            }

        }
    }

    public void playBuffEffect(int animation) {
        if (animation >= 0) {
            // Negative animation ids are ignored.
            this.buffSprite.set(animation, true, true, false);
        }
    }

    /**
     * Drops every buff regardless of turns, unlike removeBuffs, then rebuilds stats.
     */
    public void clearBuffs() {
        for (int i = 0; i < this.buffCount; ++i) {
            this.buffs[i] = null;
        }

        this.buffCount = 0;
        this.refreshStats();
    }

    /**
     * Shifts later entries down to keep the array packed; the last used slot is then cleared.
     */
    public void removeBuff(int index) {
        // Example: buffs A, B, C with count 3; removing index 0 leaves B, C, null with count 2.
        this.buffs[index] = null;

        for (int i = index; i < this.buffCount - 1; ++i) {
            this.buffs[i] = this.buffs[i + 1];
        }

        this.buffs[--this.buffCount] = null;
    }

    /**
     * Walks backward so removals shift only entries already visited. A buff with 1 turn left drops
     * to 0 and is removed on the same tick; buffs with 0 or fewer turns never count down here.
     */
    public void tickBuffs() {
        for (int i = this.buffCount - 1; i >= 0; --i) {
            if (this.buffs[i].itemId > 0) {
                --this.buffs[i].itemId;
            }

            if (this.buffs[i].itemId == 0) {
                this.removeBuff(i);
            }
        }

    }

    /**
     * Rebuilds stats from base values and the buff list, keeping hp in proportion when max hp
     * grows and keeping a living unit above 0.
     */
    public void refreshStats() {
        int oldMaxHp = this.maxHp;
        int oldHp = this.hp;
        this.resetBuffedStats();
        short oldInterval = this.interval;

        for (int i = 0; i < this.buffCount; ++i) {
            this.applyBuff(this.buffs[i]);
        }

        // Compares the live interval from before the rebuild with the new buffed value; a change
        // asks the battle and its animations to refresh.
        if (oldInterval != this.intervalBuffed) {
            GameUi.animationResetRequested = true;
            Battle.instance.refresh();
        }

        if (this.maxHp <= 1) {
            this.maxHp = 1;
        }

        // hp scales only when maxHp grows: 300 of 600 becomes 450 of 900; a shrink only clamps.
        if (this.maxHp > oldMaxHp && oldMaxHp > 0) {
            this.hp = oldHp * this.maxHp / oldMaxHp;
        }

        if (this.hp <= 0 && oldHp > 0) {
            this.hp = 1;
        }

        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        if (this.maxMp <= 1) {
            this.maxMp = 1;
        }

        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

        // rage is clamped to the new maxRage here, and every live stat is replaced.
        this.applyBuffedStats();
    }

    /**
     * Removes only buffs that still have turns left and match the kind asked for; removing harmful
     * ones also clears stun, poison and blind.
     */
    public void removeBuffs(boolean beneficial) {
        for (int i = this.buffCount - 1; i >= 0; --i) {
            if (this.buffs[i].itemId > 0 && beneficial == this.buffs[i].beneficial) {
                this.removeBuff(i);
            }
        }

        if (!beneficial) {
            this.poisonTurns = 0;
            this.blindTurns = 0;
            this.stunTurns = 0;
        }

    }

    /**
     * Drops one entry per call while either list has entries left: equipment when only it remains,
     * items when only they remain, and a coin flip from an even or odd roll otherwise. Never drops
     * in a duel.
     */
    public boolean dropLoot() {
        if (!Duel.active && (this.stealEquipIndex < this.stealEquipCount || this.stealItemIndex < this.stealItemCount)) {
            boolean dropSkill;
            if (this.stealItemIndex >= this.stealItemCount) {
                dropSkill = false;
            } else if (this.stealEquipIndex >= this.stealEquipCount) {
                dropSkill = true;
            } else {
                dropSkill = GameUtils.randomUpTo(100) % 2 == 1;
            }

            Item drop;
            if (!dropSkill) {
                // Equipment ids load from category 0 and go to the party's materials; item ids
                // load from category 1 and go to its items.
                drop = ItemTable.loadItem(0, this.stealEquipIds[this.stealEquipIndex]);
                GameUi.addMessage("获得" + drop.name);
                GameCanvas.party.addMaterial(drop.id, 1);
                ++this.stealEquipIndex;
                return true;
            } else {
                drop = ItemTable.loadItem(1, this.stealItemIds[this.stealItemIndex]);
                GameUi.addMessage("获得" + drop.name);
                GameCanvas.party.addItem(drop.id, 1);
                ++this.stealItemIndex;
                return true;
            }
        } else {
            this.failReason = "敌人没有丢下物品";
            return false;
        }
    }
}
