/*
 * The game thread's driver and the holder of game-wide state. run() loads fonts, item tables, hero
 * definitions, the purchase bridge and stored settings, then loops between the title screen and
 * the scene loop for as long as the MIDlet's canvas exists. The two loops hand off through a
 * static scene request (nextScene, nextX, nextY, nextDir): loadScene fills it and stops the
 * running Window, and playScenes consumes it one level at a time until a title request drops it.
 * Party, heroes, globalVars, mapFlags and the prompt and hint texts are static and shared with
 * scripts, battles and the save code. Settings persist as one record of one store, and progress as
 * three fixed records of another.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and the holder of the game's state: title, new game, scenes, save slots and
 * settings. Party and AnimFrames call it Game.
 */
public class GameCanvas extends UiCanvas implements Runnable {
   /**
    * Set by createInstance, which also points canvas and ui at this same object.
    */
   public static GameCanvas instance;
   public static UiCanvas canvas;
   public static UiCanvas ui;
   // The four are the back buffer's Graphics.
   public static Graphics graphics;
   public static Graphics screenGraphics;
   public static Graphics canvasGraphics;
   public static Graphics gameGraphics;

   public static Window window;
   public static Party party;
   /**
    * Reloaded from /h on a new game and before every load; newGame puts all four into the party in
    * this index order.
    */
   public static Hero[] heroes = new Hero[4];

   // Script variables; globalVars[0] is the story progress (the trial ends at 14).
   public static int[] globalVars = new int[256];
   // Opened chests per scene, one bit each.
   public static int[] mapFlags = new int[64];
   /**
    * Scene index of the running level, set by playScenes and written into save slots.
    */
   public static int mapIndex = 0;
   /**
    * 1 once loadScene has requested a change, and reset to 0 when playScenes loads a level or
    * returns.
    */
   public static int gameState = 0;

   public static String promptText = "";
   public static int promptValue = 0;
   public static String hintText = "";
   public static int hintValue = 0;

   public static int statTotal = 0;
   public static int statUsed = 0;
   public static int statExtra = 0;
   public static int statBonus = 0;
   public static int turnCounter = 0;

   public static int[] expTable = new int[101];
   public static int[][] skillGrowth = new int[4][101];
   public static int[] passiveSkillIds = {8};
   public static int tipIndex = 0;
   public static int[] textColors = {3940623};
   public static final int[] panelSizes = {0};
   public static int[] zoneRange = {0, 14};
   public static int[] spawnPoints = {0};
   public static int spawnIndex = 0;

   // New game bag: set 1 items and set 0 equipment (items.md).
   public static short[] initialItemIds = {0, 2, 18};
   public static short[] initialItemCounts = {5, 3, 5};
   public static short[] initialMaterialIds = {2, 5};
   public static short[] initialMaterialCounts = {1, 1};
   public static int levelPenalty = 10;
   public static int rewardRate = 1;
   public static int killerBonus = 20;

   // Purchase state, set by GameConfig.loadPlayerState from the purchase counts.
   public static GameBridge itemMenu;
   public static int menuItemSlot = 1;
   public static boolean activated = false;
   public static boolean registered = false;
   public static int maxLevel = 51;
   public static int[] shopLabels = {0, 51, 101};
   public static int sentCount = 0;
   public static int consumedCount = 0;

   // Scene request from loadScene, taken up by run().
   private static int nextScene = -1;
   private static int nextX = -1;
   private static int nextY = -1;
   private static int nextDir = -1;
   private static boolean titleRequested = false;

   private static final String[] titleMenu = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f"};
   private static final String saveStoreName = "save";
   private static final String settingsStoreName = "settings";

   static {
      // expTable[level] is the exp needed to pass level.
      for (int i = 0; i < expTable.length; i++) {
         // Example: level 0 needs 20, level 3 needs 20 + 9 * 10 = 110, and level 100 needs 100020.
         expTable[i] = 20 + i * i * 10;
      }
      // skillGrowth[hero][level]: the skill learnt at that level, -1 for none (battle.md).
      for (int i = 0; i < skillGrowth.length; i++) {
         for (int j = 0; j < skillGrowth[i].length; j++) {
            // Every level starts with no skill; only the four assignments below set one.
            skillGrowth[i][j] = -1;
         }
      }
      // Hero 0 learns skill 8 at level 2 and skill 6 at level 5.
      skillGrowth[0][2] = 8;
      skillGrowth[0][5] = 6;
      skillGrowth[1][3] = 5;
      skillGrowth[2][4] = 7;
   }

   /**
    * Must run before run(), whose drawing loops use these Graphics fields, all pointing at the
    * back buffer.
    */
   public static GameCanvas createInstance() {
      instance = new GameCanvas();
      canvas = instance;
      ui = instance;
      graphics = instance.getBufferGraphics();
      screenGraphics = graphics;
      canvasGraphics = graphics;
      gameGraphics = graphics;
      return instance;
   }

   public void run() {
      // A failure at any init step shows the error screen, and the main loop below still starts.
      try {
         canvas.loadFontData(new int[]{0, 1});
         canvas.initGlyphs(UiCanvas.font);
         ItemTable.loadTable("/i0", 0);
         ItemTable.loadTable("/i1", 1);
         ItemTable.loadTable("/i2", 2);
         loadHeroes();
         itemMenu = new GameBridge();
         itemMenu.init();
         loadSettings();
         applySettings();
      } catch (Throwable e) {
         GameUtils.showErrorScreen("init ", e);
      }

      // The loop ends only when GameMIDlet.gameCanvas is cleared. A negative nextScene means no
      // scene is requested, so the title runs.
      while (GameMIDlet.gameCanvas != null) {
         if (nextScene < 0) {
            runTitle();
         } else {
            playScenes();
         }
      }
   }

   // Fresh hero definitions from /h; readStateCompact needs them fresh before a load.
   private static void loadHeroes() {
      try {
         // The four heroes are read in sequence from one stream, so record order in /h fixes each
         // hero's index.
         DataInputStream dis = new DataInputStream("/h".getClass().getResourceAsStream("/h"));
         for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Hero();
            heroes[i].load(dis);
            // The definition's level is the base that readStateCompact grows from.
            heroes[i].initiative = heroes[i].level;
            heroes[i].recalcStats();
            heroes[i].fullRestore();
         }
         dis.close();
      } catch (Exception e) {
         GameUtils.showErrorScreen("hero ", e);
      }
   }

   /**
    * Replaces the party, zeroes the script variables and chest bits so nothing carries over from
    * an earlier session, and requests scene 0 with no place. It goes through requestScene and not
    * loadScene, so titleRequested stays unset and playScenes treats it as an ordinary scene.
    */
   private static void newGame() {
      loadHeroes();
      Party p = new Party();
      p.members = new Hero[]{heroes[0], heroes[1], heroes[2], heroes[3]};
      party = p;
      p.loadDefaults();
      clearInts(globalVars);
      clearInts(mapFlags);
      promptText = "";
      hintText = "";
      AnimFrames.state = 0;
      requestScene(0, -1, -1, -1);
   }

   private static void clearInts(int[] values) {
      for (int i = 0; i < values.length; i++) {
         values[i] = 0;
      }
   }

   private static void requestScene(int scene, int x, int y, int dir) {
      nextScene = scene;
      nextX = x;
      nextY = y;
      nextDir = dir;
   }

   // Runs scenes until the title is requested.
   private static void playScenes() {
      while (nextScene >= 0 && GameMIDlet.gameCanvas != null) {
         int scene = nextScene;
         int x = nextX;
         int y = nextY;
         int dir = nextDir;
         // The request is cleared before the level runs, so a request made during runLoop is seen
         // on the next pass. With none, the loop ends and run() returns to the title.
         nextScene = -1;
         // The previous level is dropped before the next loads.
         unloadWindow();
         // Chests read mapIndex while the level loads.
         mapIndex = scene;
         window = Window.loadLevel(scene, 176, 220);
         gameState = 0;
         // x -1 leaves the hero where the level itself puts it; otherwise the sprite is placed at
         // x, y facing dir.
         if (x >= 0) {
            window.activateSprite(window.heroSprite, dir, x, y);
         }
         // Keys pressed in the previous scene or menu do not reach the new level.
         UiCanvas.clearKeys();
         window.runLoop();
         // A game-over request drops the pending scene-0 request here, so the loop exits instead
         // of loading scene 0.
         if (titleRequested) {
            titleRequested = false;
            nextScene = -1;
         }
      }
      unloadWindow();
      gameState = 0;
   }

   // runLoop unloads the level itself only when it ends outside updateSprites.
   private static void unloadWindow() {
      // A null heroSprites means the level was already unloaded, so unload is not called twice;
      // window is dropped either way.
      if (window != null && window.heroSprites != null) {
         window.unload();
      }
      window = null;
   }

   private static void runTitle() {
      // No music on the title, and none to resume there.
      GameUtils.stopSound();
      GameUtils.playSound(-1, true);
      // One tip is drawn per visit to the title.
      tipIndex = GameUtils.randomInRange(0, GameUi.tips.length - 1);
      int selected = 0;
      UiCanvas.clearKeys();
      while (GameMIDlet.gameCanvas != null && nextScene < 0) {
         GameConfig.beginFrame();
         if (UiCanvas.isKeyPressed(1)) {
            // Adding length - 1 before the modulo steps back with wraparound: from entry 0 it
            // gives 6, the last of the seven entries.
            selected = (selected + titleMenu.length - 1) % titleMenu.length;
         } else if (UiCanvas.isKeyPressed(16)) {
            selected = (selected + 1) % titleMenu.length;
         } else if (UiCanvas.isKeyPressed(8192)) {
            // The right soft key on the title quits the application.
            GameMIDlet.instance.destroyApp(true);
            return;
         } else if (UiCanvas.isKeyPressed(256 | 4096)) {
            switch (selected) {
            // Both new game and loading a slot leave nextScene set: case 0 returns at once, while
            // a successful load through saveMenu ends the while condition, and run() then enters
            // playScenes.
            case 0:
               newGame();
               return;
            case 1:
               saveMenu(false);
               break;
            case 2:
               runSettings();
               break;
            case 3:
            case 4:
               // Entries 3 and 4 map to info ids 0 and 1.
               showInfo((byte)(selected - 3));
               break;
            case 5:
               GameMIDlet.launchPlatformUrl(GameUtils.getInfoText((byte)20), false);
               break;
            // The default covers the last entry, index 6, which quits.
            default:
               GameMIDlet.instance.destroyApp(true);
               return;
            }
            // The key that closed a submenu is not read again by the title.
            UiCanvas.clearKeys();
            continue;
         }

         UiPainter.drawTitleScreen(graphics, tipIndex, null, -1);
         UiPainter.drawWindowFramedPanel(graphics, 88, 118, 96, 116, 3, false);
         for (int i = 0; i < titleMenu.length; i++) {
            canvas.drawStyledText(graphics, titleMenu[i], 88, 64 + i * 16, UiCanvas.anchorTopCenter, i == selected ? UiPainter.inkLight : UiPainter.panelInk);
         }
         UiPainter.drawTabRow(graphics, (byte)7, (byte)8);
         GameConfig.endFrame();
      }
   }

   // Help (0) and about (1) texts, paged with up/down; the right soft key goes back.
   private static void showInfo(byte id) {
      String[] lines = GameUtils.splitChar(GameUtils.getInfoText(id), '|', 150);
      // Lines that fit between the top and bottom bars: (220 - 13 - 20) / fontHeight, so with a
      // font height of 17 that is 187 / 17 = 11 rows.
      int rows = (220 - 13 - 20) / UiCanvas.fontHeight;
      int top = 0;
      UiCanvas.clearKeys();
      while (GameMIDlet.gameCanvas != null) {
         GameConfig.beginFrame();
         if (UiCanvas.isKeyPressed(8192)) {
            break;
         } else if (UiCanvas.isKeyPressed(1) && top > 0) {
            top--;
         } else if (UiCanvas.isKeyPressed(16) && top + rows < lines.length) {
            top++;
         }
         UiPainter.drawPagedList(graphics, lines, top, rows, id == 1);
         GameConfig.endFrame();
      }
      UiCanvas.clearKeys();
   }

   public static void sleep(long ms) {
      // A zero or negative duration returns at once; an interrupt ends the sleep early without
      // error.
      if (ms <= 0) {
         return;
      }
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   public static void delay(long ms) {
      sleep(ms);
   }

   public static void pause() {
      sleep(60L);
   }

   // While the pause screen is up on the game canvas, the game thread waits here.
   public void repaintAndWait() {
      if (UiCanvas.paused) {
         // Polls every 100 ms while paused, while this canvas is still the current displayable and
         // the game runs; showing another displayable also ends the wait.
         while (UiCanvas.paused && GameMIDlet.display.getCurrent() == this && GameMIDlet.gameCanvas != null) {
            repaint();
            sleep(100L);
         }
         // The key that resumed play does not reach the game.
         UiCanvas.clearKeys();
      }
      super.repaintAndWait();
   }

   public static void restoreCanvas() {
      // Clearing paused here is what lets the wait loop in repaintAndWait end.
      UiCanvas.paused = false;
      GameMIDlet.display.setCurrent(instance);
      instance.setFullScreenMode(true);
      UiCanvas.clearKeys();
      instance.repaint();
   }

   /**
    * Requests a scene change; run() unloads the running level and loads the next. Scene 0 with
    * no place (-1) is game over and goes back to the title. dir 8 and up is flying.
    */
   public static void loadScene(int scene, int x, int y, int dir) {
      // Only the exact tuple (0, -1, -1, -1) is a game over; scene 0 with a place loads normally.
      if (scene == 0 && x == -1 && y == -1 && dir == -1) {
         titleRequested = true;
      }
      requestScene(scene, x, y, dir);
      gameState = 1;
      if (window != null) {
         // Stopping the window loop and its script makes runLoop return, so playScenes can take up
         // the request.
         window.running = false;
         window.scriptStopped = true;
      }
   }

   public static void returnToTitle() {
      loadScene(0, -1, -1, -1);
   }

   public static void runMenu() {
      GameUi.runSettingsMenu();
   }

   // Script op 49/79 and the switch sprite: kind 1 opens the save slots for saving.
   public static int requestFeature(byte kind) {
      // Any kind other than 1 opens the slots for loading. Returns 1 when a slot was written or
      // read, else 0.
      return saveMenu(kind == 1) ? 1 : 0;
   }

   // The purchase gates: offer mall entry n (an owned entry answers at once) and wait for it.
   public static boolean checkFeature(int entry) {
      // checkFeature, checkFlag and isUnlocked all make the same purchase call, so for a given
      // entry they answer alike.
      return itemMenu.purchase(entry);
   }

   public static boolean checkFlag(int entry) {
      return itemMenu.purchase(entry);
   }

   public static boolean isUnlocked(int entry) {
      return itemMenu.purchase(entry);
   }

   public static void applySettings() {
      // configLevels[0] is the sound switch: 1 gives the default volume, and any other value
      // mutes.
      GameUtils.setVolume(GameSettings.configLevels[0] == 1 ? GameUtils.defaultVolume : 0);
   }

   private static void loadSettings() {
      try {
         RecordStore rs = RecordStore.openRecordStore(settingsStoreName, true);
         // Record 1 holds one byte per setting. A shorter record leaves the remaining settings as
         // they are, and extra bytes are ignored; any store error leaves them untouched too.
         if (rs.getNumRecords() > 0) {
            byte[] data = rs.getRecord(1);
            for (int i = 0; i < data.length && i < GameSettings.configLevels.length; i++) {
               GameSettings.configLevels[i] = data[i];
            }
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   private static void saveSettings() {
      try {
         byte[] data = new byte[GameSettings.configLevels.length];
         for (int i = 0; i < data.length; i++) {
            data[i] = (byte)GameSettings.configLevels[i];
         }
         RecordStore rs = RecordStore.openRecordStore(settingsStoreName, true);
         // The first save adds the record, which becomes record 1 in a fresh store; later saves
         // overwrite it.
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // Sound and vibration switches; OK toggles, the right soft key saves and goes back.
   public static void runSettings() {
      String[] names = {"\u58f0\u97f3", "\u9707\u52a8"};
      byte[] ids = {0, 1};
      String[] labels = new String[names.length];
      int selected = 0;
      UiCanvas.clearKeys();
      while (GameMIDlet.gameCanvas != null) {
         GameConfig.beginFrame();
         if (UiCanvas.isKeyPressed(8192)) {
            break;
         } else if (UiCanvas.isKeyPressed(1)) {
            selected = (selected + names.length - 1) % names.length;
         } else if (UiCanvas.isKeyPressed(16)) {
            selected = (selected + 1) % names.length;
         } else if (UiCanvas.isKeyPressed(256 | 4096 | 4 | 64)) {
            // Toggles between 0 and 1; a stored value other than 1 becomes 1.
            GameSettings.configLevels[selected] = GameSettings.configLevels[selected] == 1 ? 0 : 1;
            applySettings();
            // When sound is enabled, the current sound restarts so the new volume takes effect at
            // once.
            if (GameUtils.soundEnabled) {
               GameUtils.playSound(GameUtils.soundId, GameUtils.soundLoop);
            }
         }
         for (int i = 0; i < names.length; i++) {
            labels[i] = names[i] + (GameSettings.configLevels[i] == 1 ? "\uff1a\u5f00" : "\uff1a\u5173");
         }
         UiPainter.drawSystemMenu(graphics, ids, labels, selected, -1);
         GameConfig.endFrame();
      }
      // Settings are stored only when leaving the menu, not on each toggle.
      saveSettings();
      UiCanvas.clearKeys();
   }

   public static void runSaveMenu(boolean saving) {
      saveMenu(saving);
   }

   /**
    * The three save slots. Saving writes the chosen slot; loading an empty slot does nothing, a
    * full one requests its scene. Returns true when a slot was written or read.
    */
   private static boolean saveMenu(boolean saving) {
      // Parallel per-slot arrays, filled by readSlotHeaders.
      boolean[] filled = new boolean[3];
      String[] times = new String[3];
      String[] names = new String[3];
      readSlotHeaders(filled, times, names);
      String title = saving ? "\u4fdd\u5b58\u8fdb\u5ea6" : "\u8bfb\u53d6\u8fdb\u5ea6";
      int selected = 0;
      int tick = 0;
      boolean done = false;
      UiCanvas.clearKeys();
      while (GameMIDlet.gameCanvas != null) {
         GameConfig.beginFrame();
         if (UiCanvas.isKeyPressed(8192)) {
            break;
         } else if (UiCanvas.isKeyPressed(1)) {
            // Adding 2 modulo 3 steps up with wraparound, from slot 0 to slot 2.
            selected = (selected + 2) % 3;
         } else if (UiCanvas.isKeyPressed(16)) {
            selected = (selected + 1) % 3;
         } else if (UiCanvas.isKeyPressed(256 | 4096)) {
            if (saving) {
               done = writeSlot(selected);
               // Headers are reread so a written slot shows its new name and time.
               readSlotHeaders(filled, times, names);
            } else if (filled[selected]) {
               done = readSlot(selected);
            }
            if (done) {
               break;
            }
         }
         UiPainter.drawSaveSlots(graphics, title, selected, filled, times, names, -1, tick++);
         GameConfig.endFrame();
      }
      UiCanvas.clearKeys();
      return done;
   }

   private static RecordStore openSaves() throws Exception {
      RecordStore rs = RecordStore.openRecordStore(saveStoreName, true);
      // Pads the store to three records so ids 1 to 3 always exist; an empty record marks an empty
      // slot.
      while (rs.getNumRecords() < 3) {
         rs.addRecord(new byte[0], 0, 0);
      }
      return rs;
   }

   private static void readSlotHeaders(boolean[] filled, String[] times, String[] names) {
      for (int i = 0; i < 3; i++) {
         filled[i] = false;
         times[i] = "";
         names[i] = "\u65e0\u8bb0\u5f55";
      }
      try {
         RecordStore rs = openSaves();
         for (int i = 0; i < 3; i++) {
            byte[] data = rs.getRecord(i + 1);
            // Only the name and time at the head of a filled record are read here.
            if (data != null && data.length > 0) {
               DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
               names[i] = dis.readUTF();
               times[i] = dis.readUTF();
               filled[i] = true;
            }
         }
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // Slot layout: name, time, scene, x, y, dir, party, globalVars, mapFlags, the story hint.
   private static boolean writeSlot(int slot) {
      // Saving needs a loaded level with a hero sprite; otherwise the slot is left as it was and
      // false returned.
      if (window == null || window.heroSprite == null) {
         return false;
      }
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         AnimFrames hero = window.heroSprite;
         dos.writeUTF(window.title == null ? "" : window.title);
         dos.writeUTF(GameUtils.currentTimeString());
         dos.writeInt(mapIndex);
         dos.writeInt(hero.posX);
         dos.writeInt(hero.posY);
         // The facing is animIndex % 4, plus 8 while AnimFrames.state is 2, the flying range
         // loadScene expects. Example: animIndex 6 while flying saves 2 + 8 = 10.
         dos.writeInt(hero.animIndex % 4 + (AnimFrames.state == 2 ? 8 : 0));
         party.save(dos);
         GameUtils.writeInts(dos, globalVars);
         GameUtils.writeInts(dos, mapFlags);
         dos.writeUTF(promptText);
         dos.writeInt(promptValue);
         dos.writeUTF(hintText);
         dos.writeInt(hintValue);
         dos.close();
         byte[] data = bos.toByteArray();
         RecordStore rs = openSaves();
         // Slots 0 to 2 map to record ids 1 to 3.
         rs.setRecord(slot + 1, data, 0, data.length);
         rs.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static boolean readSlot(int slot) {
      try {
         RecordStore rs = openSaves();
         byte[] data = rs.getRecord(slot + 1);
         rs.closeRecordStore();
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
         // Skips the name and time, which only the slot list shows.
         dis.readUTF();
         dis.readUTF();
         int scene = dis.readInt();
         int x = dis.readInt();
         int y = dis.readInt();
         int dir = dis.readInt();
         // Must come before p.load, which builds the party from these definitions.
         loadHeroes();
         Party p = new Party();
         party = p;
         p.load(dis);
         GameUtils.readInts(dis, globalVars);
         GameUtils.readInts(dis, mapFlags);
         promptText = dis.readUTF();
         promptValue = dis.readInt();
         hintText = dis.readUTF();
         hintValue = dis.readInt();
         // Only records the request; the level loads once the title or scene loop picks it up.
         loadScene(scene, x, y, dir);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
