/** Duel mode flags, read by the battle code. Nothing sets them outside a duel. */
public class Duel {
	/** true while a duel runs (the enemy line-up comes from BattleState.savedTeam). */
	public static boolean active;
	/** In a duel: damage to a hero is at least maxHp/5 when set, else capped at maxHp/2. */
	public static boolean heroDamageFloor;
	/** In a duel: crits allowed; damage to an enemy is then capped at maxHp/3. */
	public static boolean critAllowed;
	/** Screen centre x. */
	public static int centerX = 88;
	/** Side names in the duel status line. */
	public static String heroSideName;
	public static String enemySideName;
}
