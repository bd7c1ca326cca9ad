/**
 * Player settings: index 0 sound, index 1 vibration (1 = on). Kept in a RecordStore by GameCanvas.
 */
public class GameSettings {
   /**
    * Both entries start at 1, so sound and vibration are on until a stored setting replaces them.
    */
   public static int[] configLevels = {1, 1};
}
