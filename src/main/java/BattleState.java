/** Battle state kept between battles. */
public class BattleState {
	/** The duel opponent's line-up, copied by EnemyTeam.loadEnemyTeam in a duel. */
	public static EnemyTeam savedTeam;
}
