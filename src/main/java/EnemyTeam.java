/*
 * Builds a stage's enemy team and places it on the battlefield. During a duel the team comes from
 * the saved team; otherwise its enemy ids come from a stage record in a resource. Each enemy is
 * then built from its definition, and arrange sets its position from a formation slot. Ids must be
 * loaded before createUnit runs, and units must be filled before arrange.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class EnemyTeam extends Combatant {
	/**
	 * Row k serves a team of k+1 units and holds indices into arrange's positions. A team of 2
	 * stands at slots 1 and 3, so positions needs at least five rows.
	 */
	private static final byte[][] formations = new byte[][] { { 2 }, { 1, 3 }, { 1, 2, 3 }, { 1, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };

	public EnemyTeam(final short stageId) {
		this.stageId = stageId;
	}

	@Override
	public void arrange(final int[][] positions) {
		arranged = false;
		aliveCount = 0;
		frontCount = 0;
		// Only team sizes 1 to 5 have a formation row.
		final byte[] formation = EnemyTeam.formations[super.units.length - 1];
		for (int i = 0; i < super.units.length; ++i) {
			super.units[i].setAnimation(0);
			super.units[i].mainSprite.targetX = positions[formation[i]][0];
			super.units[i].mainSprite.targetY = positions[formation[i]][1];
			if (super.units.length == 1) {
				super.units[i].mainSprite.targetY = Battle.enemySlots[1][1];
			}
			// Keeps the highlight Y (posY minus highlightOffset) at 25 or more. Offset 60 with
			// targetY 70 gives 45 < 60, so targetY becomes 85 and the highlight sits at 25.
			if (super.units[i].highlightOffset > super.units[i].mainSprite.targetY - 25) {
				super.units[i].mainSprite.targetY = 25 + super.units[i].highlightOffset;
			}
			super.units[i].posX = (short) super.units[i].mainSprite.targetX;
			super.units[i].posY = (short) super.units[i].mainSprite.targetY;
			super.units[i].highlightSprite.targetX = super.units[i].posX;
			super.units[i].highlightSprite.targetY = super.units[i].posY - super.units[i].highlightOffset;
			super.units[i].setPosition(super.units[i].posX, super.units[i].posY);
			if (super.units[i].visible) {
				super.units[i].mainSprite.flipX = true;
			}
			if (super.units[i].posX > 88) {
				super.units[i].actionSprite.flipX = true;
			}
		}
		Combatant.layout = computeLayout();
	}

	public void loadEnemyTeam() {
		if (Duel.active) {
			count = BattleState.savedTeam.count;
			enemyIds = GameUtils.copyShorts(BattleState.savedTeam.enemyIds);
			// Entries stay null here; this only sizes the array.
			super.units = new Enemy[count];
		} else {
			final String s = "/EnemyTeam.bin";
			final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
			try {
				// Records take 12 bytes each: a count short plus room for five id shorts. Stage 3
				// starts at byte 36.
				dataInputStream.skipBytes(stageId * 12);
				count = dataInputStream.readShort();
				enemyIds = new short[count];
				for (int i = 0; i < count; ++i) {
					enemyIds[i] = dataInputStream.readShort();
				}
				super.units = new Enemy[count];
				dataInputStream.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Builds enemy n from its definition: record enemyIds[n] of /Enemy.bin, where the records
	 * follow each other in the form Enemy.load reads.
	 */
	@Override
	public BattleUnit createUnit(final int n) {
		final Enemy unit = new Enemy();
		final String s = "/Enemy.bin";
		final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
		// Reads enemyIds[n]+1 records in order, so the last read is record enemyIds[n]; id 0 reads
		// just one.
		for (int i = 0; i <= enemyIds[n]; ++i) {
			unit.load(dataInputStream);
		}
		try {
			dataInputStream.close();
		} catch (IOException ex) {
		}
		unit.initiative = unit.level;
		Battle.buildSprites(unit);
		unit.recalcStats();
		unit.fullRestore();
		return unit;
	}
}
