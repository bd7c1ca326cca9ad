/*
 * Starts the game as a MIDlet and opens platform URLs through a helper thread while the calling
 * thread waits. The first startApp builds the shared canvas and runs it on its own thread.
 * launchPlatformUrl leaves full-screen mode and stores the URL. It then starts run on a fresh
 * thread and polls platformResult until that thread reports. Afterwards it restores full-screen
 * mode and, when the caller asked or platformRequest required it, restores the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
   static GameCanvas gameCanvas;
   static Display display = null;
   public static Thread thread;
   static GameMIDlet instance;
   /**
    * Holds -1 while a request is pending, 1 when platformRequest returned true, and 0 otherwise.
    * It is volatile so the polling thread sees the worker thread's write.
    */
   private volatile int platformResult;
   private String platformUrl;

   public GameMIDlet() {
      instance = this;
      display = Display.getDisplay(this);
   }

   public void startApp() {
      // Stops the canvas from being rebuilt and a second game thread from starting when the MIDlet
      // resumes after a pause.
      if (gameCanvas == null) {
         gameCanvas = GameCanvas.createInstance();
         display.setCurrent(GameCanvas.instance);
         thread = new Thread(gameCanvas);
         thread.start();
      }

   }

   public void pauseApp() {
      if (GameCanvas.instance != null) {
         GameCanvas.instance.hideNotify();
      }

   }

   public void destroyApp(boolean unconditional) {
      Display.getDisplay(this).setCurrent((Displayable)null);
      this.notifyDestroyed();
      // Cleared so that a later startApp would build a fresh canvas.
      gameCanvas = null;
   }

   public static boolean launchPlatformUrl(String url, boolean needToRestoreCanvas) {
      if (needToRestoreCanvas) {
         GameCanvas.restoreCanvas();
      }

      UiCanvas.ready = true;
      GameCanvas.instance.setFullScreenMode(false);

      // Starts as the caller's flag, so that value is returned unchanged if the request throws.
      boolean result = needToRestoreCanvas;
      try {
         result = instance.runPlatformRequest(url, needToRestoreCanvas);
      } catch (Exception e) {
         // on failure the incoming flag is returned unchanged
      } finally {
         GameCanvas.delay(300L);
         GameCanvas.instance.setFullScreenMode(true);
      }

      GameCanvas.delay(200L);
      UiCanvas.ready = false;
      GameCanvas.instance.setFullScreenMode(true);
      if (result) {
         GameCanvas.restoreCanvas();
      }

      return result;
   }

   private boolean runPlatformRequest(String url, boolean needToRestoreCanvas) {
      this.platformUrl = url;
      this.platformResult = -1;
      (new Thread(this)).start();

      // Blocks the caller in 100 ms steps. run writes 0 or 1 in its finally block, so the loop
      // ends even when platformRequest throws.
      while(this.platformResult == -1) {
         GameCanvas.sleep(100L);
      }

      if (this.platformResult == 1) {
         needToRestoreCanvas = true;
      }

      return needToRestoreCanvas;
   }

   public void run() {
      this.platformResult = -1;
      boolean foreground = false;

      try {
         try {
            foreground = this.platformRequest(this.platformUrl);
         } catch (Throwable e) {
            e.printStackTrace();
         }
      } finally {
         if (!foreground) {
            GameCanvas.instance.setFullScreenMode(true);
         }

         if (foreground) {
            this.platformResult = 1;
         } else {
            this.platformResult = 0;
         }

      }

   }
}
