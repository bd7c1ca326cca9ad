/**
 * The main battle panel: hidden while the member picker runs (Party.selectMember).
 */
public class MainScreen {
   /**
    * A static flag, so one value is shared by every battle.
    */
   public static boolean visible = true;
}
