/*
 * Holds one loaded scene: its tile map, sprites, string table, cutscene timelines and script
 * bytecode, plus the frame loop that updates and draws them. loadLevel reads the level data
 * through readLevel, then loadResources binds sprite images and links the party's sprites. runLoop
 * runs labels 0 and 1, then calls updateSprites and drawFrame about every 80 ms until running is
 * false, then runs label 2 and unload. Scripts are short word arrays that executeOp interprets
 * through the cursor pc into currentBytecode, and pushScript/popScript save that cursor so labels,
 * timelines and nested blocks can interleave. Camera, letterbox, effect and particle fields are
 * shared between the drawing code and the script ops that change them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Window {
   public static int pendingId;
   public String title;
   /**
    * One id per sprite resource, handed to SpriteData.loadSprites; the loaded array is indexed by
    * each sprite's type.
    */
   public long[] resourceIds;
   /**
    * Per sprite layer, the map layer after which that layer's sprites are drawn in interleaved
    * mode. A sprite's offsetX is used as its index into this array, and loadLevel overwrites the
    * last entry once the map is known.
    */
   public byte[] spriteLayers;
   /**
    * String table indexed by script operands (dialogue, menus, choices) and by trigger parameter 2
    * and 5 in checkTriggers.
    */
   public String[] strings;
   public SpriteData[] resources;
   /**
    * Map size in pixels; stays Integer.MAX_VALUE when the level has no map (mapId below 0).
    */
   public int mapWidth;
   public int mapHeight;
   public int mapId;
   public TileMap map;
   public int spriteCount;
   /**
    * Sized spriteCount + 10 so spawnSprite can append without reallocating at first; slots from
    * spriteCount upward are null until filled.
    */
   public AnimFrames[] sprites;
   public int updateCount;
   /**
    * Rebuilt each frame by sortVisibleSprites with sprites that are both onScreen and visible;
    * only the first updateCount entries are meaningful.
    */
   public AnimFrames[] updateList;
   public int drawCount;
   /**
    * The active subset of updateList, kept sorted by ascending posY so sprites lower on screen are
    * drawn later and appear in front; only the first drawCount entries are meaningful.
    */
   public AnimFrames[] drawList;
   /**
    * Incremented once per runLoop frame and readable by scripts as system variable 0.
    */
   public int frameCount;
   /**
    * runLoop keeps looping while this is true, and drawFrame draws nothing once it is false.
    */
   public boolean running;
   public boolean menuVisible;
   private final int reserved;
   /**
    * Height in pixels of the black bars drawn at the top and bottom of the view; 0 means no bars.
    * fadeIn grows it to viewportHeight / 6 and fadeOut shrinks it back.
    */
   public int letterboxHeight;
   /**
    * Frame counter of the title header animation, 0 to 67, advanced by drawScrollingText while
    * textScrolling is true.
    */
   public int textScrollPos;
   public boolean textScrolling;
   public boolean paused;
   public boolean effectsActive;
   /**
    * Bit set of screen effects read by drawEffects: bit 1 fills the screen black, bit 2 draws the
    * falling streaks, bit 4 the starfield, bit 8 a black background with only sprites on it. Ops
    * 34 and 35 set and clear bits by index.
    */
   public int effectFlags;
   /**
    * Toggled by ops 89 and 90; while true drawEffects draws the GameUi effect images.
    */
   private boolean overlayActive;
   public boolean dialogActive;
   /**
    * The dialog fields are set together by op 93.
    */
   public int dialogId;
   public int dialogState;
   public int dialogLines;
   public int dialogIndex;
   /**
    * Particle buffers shared by the starfield and the streak effect; both use the same slots, so
    * running both at once overwrites each other's positions. They are static, so particle state
    * carries over between Window instances.
    */
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleSize;
   private static int[] particleDrift;
   private static byte[] particleKind;
   /**
    * windTimer counts down between re-rolls in drawStarfield and is only re-rolled in drawBubbles
    * once it is 1 or less.
    */
   private static int windDir;
   private static int windTimer;
   /**
    * Static, so once a level has initialized the stars, later levels reuse the existing positions
    * instead of scattering new ones.
    */
   private static boolean starsInitialized;
   private static boolean bubblesInitialized;
   /**
    * When false the effects still draw their particles but do not move them.
    */
   static boolean animating;
   /**
    * Number of particle slots the streak effect uses, at most 120 because of the buffer size.
    */
   static int bubbleCount;
   /**
    * Top-left of the view in map pixels, kept between cameraMin and cameraMax by moveCameraTo.
    */
   public int cameraX;
   public int cameraY;
   public int viewportWidth;
   public int viewportHeight;
   /**
    * Point updateCamera moves toward; recomputed every frame from cameraTarget when one is set, so
    * it centres that sprite.
    */
   public int cameraTargetX;
   public int cameraTargetY;
   /**
    * Step in pixels per frame when the camera glides; only has effect while cameraFree is true and
    * cameraSnap is false.
    */
   public int cameraSpeed;
   /**
    * Clamp bounds for the camera; loadResources sets the maxima so the view never shows past the
    * map's right or bottom edge.
    */
   public int cameraMinX;
   public int cameraMaxX;
   public int cameraMinY;
   public int cameraMaxY;
   /**
    * One-shot request to jump straight to the target; updateCamera clears it after use.
    */
   public boolean cameraSnap;
   /**
    * When false the camera jumps to its target every frame instead of gliding.
    */
   public boolean cameraFree;
   public AnimFrames cameraTarget;
   /**
    * Saved by setCameraTarget so playTimeline can restore the camera target it replaced.
    */
   public AnimFrames previousCameraTarget;
   /**
    * Cutscene data: per timeline, one short array per track. Word 0 is the sprite index with bit
    * 15 as a disable flag, and keys follow from word 1 in groups of five.
    */
   public short[][][] timelines;
   public short[][] currentTimeline;
   /**
    * One script per timeline, run piece by piece as keys with a script marker are reached;
    * playTimeline starts it at pc 1.
    */
   public short[][] bytecodes;
   /**
    * Current frame of the running timeline, -1 before any timeline has played.
    */
   public int timelineTime;
   /**
    * True whenever no timeline is playing; interpolateSprite sets it once the leading track has
    * passed its last key.
    */
   public boolean timelineDone;
   /**
    * Frame to jump to on the next timeline frame, -1 for none; set by ops 84 and 85.
    */
   public int seekFrame;
   /**
    * Each entry lists the label ids that share the script in labelCodes at the same index.
    */
   public byte[][] labels;
   public short[][] labelCodes;
   public short[] currentBytecode;
   /**
    * Read cursor into currentBytecode; each nextOp call consumes one word.
    */
   public int pc;
   /**
    * Set by op 36 to end the running branch early; jumpToLabel clears it before each label run.
    */
   public boolean scriptStopped;
   /**
    * Saved script cursors; the arrays have eight slots, so scripts may nest at most eight deep.
    */
   public short[][] callStackCode;
   public int[] callStackPc;
   public byte callDepth;
   /**
    * Script-visible system variables 1 to 9, initialised to -1 by the constructor.
    */
   public int scriptVar1;
   public int scriptVar2;
   public int scriptVar3;
   public int scriptVar4;
   public int scriptVar5;
   public int scriptVar6;
   public int scriptVar7;
   public int scriptVar8;
   public int scriptVar9;
   public AnimFrames heroSprite;
   /**
    * Party sprites indexed by each party member's side value, as used by linkHeroSprites; four
    * slots.
    */
   public AnimFrames[] heroSprites;
   public AnimFrames spareSprite;

   /**
    * Re-evaluates conditional sprites (flag bit 262144). params[0..2] and params[3..5] each hold
    * an animation, a global variable index and a string index; the string is parsed as integers,
    * and if the global equals any of them the sprite switches to that animation. A negative
    * variable index disables that half. The second half is tested after the first, so when both
    * match the second animation wins. The sprite is made active only if at least one half matched.
    */
   public void checkTriggers() {
      for(int index = 0; index < this.spriteCount; ++index) {
         if((this.sprites[index].flags & 262144) != 0) {
            AnimFrames sprite = this.sprites[index];
            boolean matched = false;
            short firstAnim = sprite.params[0];
            short firstVar = sprite.params[1];
            String firstValues = this.strings[sprite.params[2]];
            short secondAnim = sprite.params[3];
            short secondVar = sprite.params[4];
            String secondValues = this.strings[sprite.params[5]];
            if(firstVar >= 0) {
               int[] values = GameUtils.parseIntArray(firstValues);

               for(int i = 0; i < values.length; ++i) {
                  if(GameCanvas.globalVars[firstVar] == values[i]) {
                     sprite.setAnimation(firstAnim, true);
                     matched = true;
                     break;
                  }
               }
            }

            if(secondVar >= 0) {
               int[] values = GameUtils.parseIntArray(secondValues);

               for(int i = 0; i < values.length; ++i) {
                  if(GameCanvas.globalVars[secondVar] == values[i]) {
                     sprite.setAnimation(secondAnim, true);
                     matched = true;
                     break;
                  }
               }
            }

            sprite.active = matched;
         }
      }

   }

   /**
    * Sets defaults for a level that has not been read yet: unbounded map and camera maxima, camera
    * that snaps to its target, no timeline, a stopped script and an eight-deep call stack.
    */
   public Window() {
      this.mapWidth = Integer.MAX_VALUE;
      this.mapHeight = Integer.MAX_VALUE;
      this.frameCount = 0;
      this.running = true;
      this.reserved = 0;
      this.letterboxHeight = 0;
      this.textScrollPos = 0;
      this.textScrolling = false;
      this.paused = false;
      this.effectsActive = false;
      this.effectFlags = 0;
      this.overlayActive = false;
      this.dialogActive = false;
      this.dialogId = 0;
      this.dialogState = 0;
      this.dialogLines = 0;
      this.dialogIndex = 0;
      this.cameraSpeed = 8;
      this.cameraMinX = 0;
      this.cameraMaxX = Integer.MAX_VALUE;
      this.cameraMinY = 0;
      this.cameraMaxY = Integer.MAX_VALUE;
      this.cameraSnap = true;
      this.cameraFree = false;
      this.timelineTime = -1;
      this.timelineDone = true;
      this.seekFrame = -1;
      this.scriptStopped = true;
      this.callStackCode = new short[8][];
      this.callStackPc = new int[8];
      this.callDepth = 0;
      this.scriptVar1 = -1;
      this.scriptVar2 = -1;
      this.scriptVar3 = -1;
      this.scriptVar4 = -1;
      this.scriptVar5 = -1;
      this.scriptVar6 = -1;
      this.scriptVar7 = -1;
      this.scriptVar8 = -1;
      this.scriptVar9 = -1;
      this.heroSprite = null;
      this.heroSprites = new AnimFrames[4];
      this.spareSprite = null;
   }

   /**
    * Builds a level from resource "/s" + levelId / 2. Each resource starts with an entry count and
    * that many int offsets; entry levelId % 2 - 1 is chosen and its offset skipped after the
    * table. For levelId 5 the file is "/s2" and entry 0 is used; for levelId 4 the index is -1,
    * nothing matches, and reading starts right after the table. Read errors are swallowed, so the
    * level keeps its defaults and loading continues. Map, images and triggers are set up
    * afterwards in that order.
    */
   public static Window loadLevel(int levelId, int width, int height) {
      GameUi.drawLoadingProgress(10);
      GameUi.commitPartyChanges();
      GameUtils.clearCache(1);
      GameUtils.gcAndSleep(100);
      // Picks a random loading tip to show while the level loads.
      GameCanvas.tipIndex = GameUtils.randomInRange(0, GameUi.tips.length - 1);
      GameUi.drawLoadingProgress(15);
      Window level = new Window();

      try {
         String prefix = "/s";
         int fileIndex = levelId / 2;
         DataInputStream stream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix + fileIndex));
         int entryCount = stream.readUnsignedShort();
         int offset = 0;

         for(int entry = 0; entry < entryCount; ++entry) {
            int entryOffset = stream.readInt();
            if(entry == levelId % 2 - 1) {
               offset = entryOffset;
            }
         }

         // skipBytes counts from the end of the offset table, because the loop above has already
         // read every offset.
         stream.skipBytes(offset);
         GameUi.drawLoadingProgress(20);
         level.readLevel(stream);
         level.viewportWidth = width;
         level.viewportHeight = height;
         stream.close();
         GameUtils.gcAndSleep(100);
      } catch (Exception ignored) {
         ;
      }

      // Must run before the next line, which reads map.layers, and before checkTriggers, which
      // changes animations of sprites whose SpriteData is bound here.
      level.loadResources();
      GameUi.drawLoadingProgress(99);
      // Forces the top sprite layer to sit just below the map's last layer, overriding the value
      // read from the file.
      level.spriteLayers[level.spriteLayers.length - 1] = (byte)(level.map.layers.length - 2);
      level.checkTriggers();
      return level;
   }

   /**
    * Reads the level body in a fixed order: title, map id, resource ids, sprite layers, strings,
    * sprites, timelines, timeline bytecode and labels. Counts for resources, layers, tracks and
    * label ids are signed bytes, so each is at most 127. Script and track lengths are stored in
    * bytes and halved to word counts; a stored 10 gives 5 shorts.
    */
   public void readLevel(DataInputStream stream) throws IOException {
      this.title = stream.readUTF();
      this.mapId = stream.readShort();
      byte resourceCount = stream.readByte();
      this.resourceIds = new long[resourceCount];

      int index;
      for(index = 0; index < resourceCount; ++index) {
         this.resourceIds[index] = stream.readLong();
      }

      GameUi.drawLoadingProgress(25);
      byte layerCount = stream.readByte();
      this.spriteLayers = new byte[layerCount];

      for(index = 0; index < layerCount; ++index) {
         this.spriteLayers[index] = stream.readByte();
      }

      // Publishes the index of the top sprite layer for AnimFrames, which activateSprite uses to
      // put the hero on top.
      AnimFrames.lastLayer = this.spriteLayers.length - 1;
      GameUi.drawLoadingProgress(30);
      short stringCount = stream.readShort();
      this.strings = new String[stringCount];

      for(index = 0; index < stringCount; ++index) {
         this.strings[index] = stream.readUTF();
      }

      GameUi.drawLoadingProgress(35);
      this.spriteCount = stream.readShort();
      // The +10 headroom in all three arrays lets spawnSprite append ten sprites before growing
      // them.
      this.sprites = new AnimFrames[this.spriteCount + 10];
      this.updateList = new AnimFrames[this.spriteCount + 10];
      this.drawList = new AnimFrames[this.spriteCount + 10];

      for(index = 0; index < this.spriteCount; ++index) {
         this.sprites[index] = new AnimFrames(this);
         this.sprites[index].load(stream);
         // group is the sprite's own index; timeline tracks, ops 22 and 23, and
         // animateUntrackedSprites compare against it.
         this.sprites[index].group = (short)index;
      }

      GameUi.drawLoadingProgress(45);
      short timelineCount = stream.readShort();
      this.timelines = new short[timelineCount][][];

      for(index = 0; index < timelineCount; ++index) {
         byte trackCount = stream.readByte();
         this.timelines[index] = new short[trackCount][];

         for(int track = 0; track < trackCount; ++track) {
            int length = stream.readShort() >> 1;
            this.timelines[index][track] = new short[length];

            for(int word = 0; word < length; ++word) {
               this.timelines[index][track][word] = stream.readShort();
            }
         }
      }

      GameUi.drawLoadingProgress(47);
      // The bytecode section has exactly one script per timeline, matched by index.
      this.bytecodes = new short[timelineCount][];

      for(index = 0; index < timelineCount; ++index) {
         int length = stream.readShort() >> 1;
         this.bytecodes[index] = new short[length];

         for(int word = 0; word < length; ++word) {
            this.bytecodes[index][word] = stream.readShort();
         }
      }

      GameUi.drawLoadingProgress(50);
      short labelCount = stream.readShort();
      this.labels = new byte[labelCount][];
      this.labelCodes = new short[labelCount][];

      // A label block lists one or more ids, then one shared script, so several ids can run the
      // same code.
      for(index = 0; index < labelCount; ++index) {
         byte idCount = stream.readByte();
         this.labels[index] = new byte[idCount];

         for(int id = 0; id < idCount; ++id) {
            this.labels[index][id] = stream.readByte();
         }

         int length = stream.readShort() >> 1;
         this.labelCodes[index] = new short[length];

         for(int word = 0; word < length; ++word) {
            this.labelCodes[index][word] = stream.readShort();
         }
      }

      GameUi.drawLoadingProgress(65);
   }

   /**
    * Loads the map and sprite images for a level read by readLevel and binds each sprite to its
    * resource. Camera maxima come from the map size; with a 40-column map of 16-pixel tiles and a
    * 176-pixel view, cameraMaxX is 640 - 176 = 464, and a map narrower than the view gives 0. Any
    * Throwable is reported on an error screen instead of propagating.
    */
   public void loadResources() {
      GameCanvas.tipIndex = GameUtils.randomInRange(0, GameUi.tips.length - 1);

      try {
         if(this.mapId >= 0) {
            GameUi.drawLoadingProgress(70);
            this.map = TileMap.load(this.mapId, this.viewportWidth, this.viewportHeight);
            GameUi.drawLoadingProgress(76);
            this.mapWidth = this.map.columns * this.map.tileWidth;
            this.mapHeight = this.map.rows * this.map.tileHeight;
            this.cameraMaxX = Math.max(0, this.mapWidth - this.viewportWidth);
            this.cameraMaxY = Math.max(0, this.mapHeight - this.viewportHeight);
            int allFlat = 1;
            int lastLayer;
            // Layers scanned below run from 0 up to the map layer of the first sprite layer, or
            // all map layers when there are no sprite layers.
            if(this.spriteLayers.length > 0) {
               lastLayer = this.spriteLayers[0];
            } else {
               lastLayer = this.map.layerCount - 1;
            }

            GameUi.drawLoadingProgress(77);
            if(this.map.layers != null) {
               for(int layer = 0; layer <= lastLayer; ++layer) {
                  if(this.map.layers[layer] != null && this.map.layers[layer].kind != 2 && this.map.layers[layer].kind != 3) {
                     allFlat = 0;
                     break;
                  }
               }

               GameUi.drawLoadingProgress(78);
               // Any map with layers is drawn in interleaved mode, so drawMapLayers takes its
               // per-layer path.
               this.map.drawAllLayers = false;
            }
         }

         GameUi.drawLoadingProgress(82);
         this.resources = SpriteData.loadSprites(this.resourceIds);
         // Reset before the loop because initBehavior runs once for every sprite of the new level.
         AnimFrames.patrolCount = 0;
         GameUi.drawLoadingProgress(85);

         for(int index = 0; index < this.spriteCount; ++index) {
            // A sprite's type is its index into resources, so types must be below
            // resourceIds.length.
            this.sprites[index].sprite = this.resources[this.sprites[index].type];
            this.sprites[index].initBehavior();
            this.sprites[index].setAnimation(this.sprites[index].animIndex, true);
         }

         GameUi.drawLoadingProgress(87);
         // Attaches the current party's sprites after every sprite has its behaviour and animation
         // set.
         this.linkHeroSprites();
         GameUi.drawLoadingProgress(90);
      } catch (Throwable error) {
         GameUtils.showErrorScreen("loadDepend ", error);
         error.printStackTrace();
      }

   }

   /**
    * Counterpart of releaseResources: reloads map images, reloads sprite data if it was dropped,
    * rebinds each sprite to its resource by type and reloads each resource's image. enterScene
    * calls it before the first frame.
    */
   public void restoreResources() {
      if(this.map != null) {
         this.map.reloadImages();
      }

      try {
         // Sprite data is loaded again only when releaseResources has cleared it; otherwise the
         // existing objects just get their images reloaded below.
         if(this.resources == null) {
            this.resources = SpriteData.loadSprites(this.resourceIds);
         }
      } catch (Exception error) {
         error.printStackTrace();
      }

      for(int index = 0; index < this.spriteCount; ++index) {
         this.sprites[index].sprite = this.resources[this.sprites[index].type];
      }

      for(int index = 0; index < this.resources.length; ++index) {
         if(this.resources[index] != null) {
            this.resources[index].loadImage();
         }
      }

   }

   /**
    * Drops map images, sprite images and the resource array to free memory, leaving the level
    * structure intact. Until restoreResources runs, each sprite's sprite field is null, which is
    * why repaintIfReady checks resources before drawing.
    */
   public void releaseResources() {
      if(this.map != null) {
         this.map.releaseImages();
      }

      for(int index = 0; index < this.resources.length; ++index) {
         if(this.resources[index] != null) {
            this.resources[index].unloadImage();
            this.resources[index] = null;
         }
      }

      this.resources = null;

      for(int index = 0; index < this.spriteCount; ++index) {
         this.sprites[index].sprite.release();
         this.sprites[index].sprite = null;
      }

   }

   /**
    * Tears the level down after the loop ends, nulling every array and releasing the map,
    * resources and sprites so memory can be reclaimed; the loading bar is redrawn at 0, 2, 6 and
    * 10 percent along the way. The level cannot be drawn or scripted afterwards.
    */
   public void unload() {
      if(this.map != null) {
         this.map.dispose();
         this.map = null;
      }

      this.resourceIds = null;
      this.spriteLayers = null;
      GameUi.drawLoadingProgress(0);

      int index;
      if(this.strings != null) {
         for(index = 0; index < this.strings.length; ++index) {
            this.strings[index] = null;
         }

         this.strings = null;
      }

      if(this.resources != null) {
         for(index = 0; index < this.resources.length; ++index) {
            if(this.resources[index] != null) {
               this.resources[index].release();
            }

            this.resources[index] = null;
         }

         this.resources = null;
      }

      GameUi.drawLoadingProgress(2);

      // Every sprite object held by the sprites array, updateList or drawList gets release called,
      // then its slot is cleared.
      if(this.sprites != null) {
         for(index = 0; index < this.sprites.length; ++index) {
            if(this.sprites[index] != null) {
               this.sprites[index].release();
            }

            this.sprites[index] = null;
         }

         this.sprites = null;
      }

      if(this.updateList != null) {
         for(index = 0; index < this.updateList.length; ++index) {
            if(this.updateList[index] != null) {
               this.updateList[index].release();
            }

            this.updateList[index] = null;
         }

         this.updateList = null;
      }

      if(this.drawList != null) {
         for(index = 0; index < this.drawList.length; ++index) {
            if(this.drawList[index] != null) {
               this.drawList[index].release();
            }

            this.drawList[index] = null;
         }

         this.drawList = null;
      }

      GameUi.drawLoadingProgress(6);

      if(this.timelines != null) {
         for(index = 0; index < this.timelines.length; ++index) {
            if(this.timelines[index] != null) {
               for(int track = 0; track < this.timelines[index].length; ++track) {
                  this.timelines[index][track] = null;
               }

               this.timelines[index] = null;
            }
         }

         this.timelines = null;
      }

      if(this.currentTimeline != null) {
         for(index = 0; index < this.currentTimeline.length; ++index) {
            this.currentTimeline[index] = null;
         }

         this.currentTimeline = null;
      }

      if(this.bytecodes != null) {
         for(index = 0; index < this.bytecodes.length; ++index) {
            this.bytecodes[index] = null;
         }
      }

      GameUi.drawLoadingProgress(10);

      if(this.labels != null) {
         for(index = 0; index < this.labels.length; ++index) {
            this.labels[index] = null;
         }

         this.labels = null;
      }

      if(this.labelCodes != null) {
         for(index = 0; index < this.labelCodes.length; ++index) {
            this.labelCodes[index] = null;
         }

         this.labelCodes = null;
      }

      this.currentBytecode = null;

      if(this.callStackCode != null) {
         for(index = 0; index < this.callStackCode.length; ++index) {
            this.callStackCode[index] = null;
         }

         this.callStackCode = null;
      }

      this.callStackPc = null;
      this.heroSprite = null;

      for(index = 0; index < this.heroSprites.length; ++index) {
         this.heroSprites[index] = null;
      }

      this.heroSprites = null;
   }

   /**
    * Draws straight to the screen only when the UI is visible and both map and resources are
    * loaded, so it can be called while resources are released.
    */
   public void repaintIfReady() {
      if(GameUi.visible && this.map != null && this.resources != null) {
         this.drawFrame(GameCanvas.screenGraphics);
      }

   }

   /**
    * Blocking scene loop. Labels 0 and 1 run first, op 71 starts the title header, then each frame
    * reads keys, updates sprites, draws, shows the frame and busy-yields until 80 ms have passed
    * since the frame began, giving at most about 12.5 frames per second. A slow frame simply skips
    * the wait.
    */
   public void runLoop() {
      this.enterScene();
      this.startScene();
      UiCanvas canvas = GameCanvas.canvas;
      Graphics graphics = canvas.getBufferGraphics();
      this.executeOp(71);

      while(this.running) {
         long frameEnd = System.currentTimeMillis() + 80L;
         UiCanvas.updateKeys();
         this.updateSprites();
         // When updating the sprites clears running, the method returns at once, skipping the last
         // draw, exitScene and unload.
         if(!this.running) {
            return;
         }

         this.drawFrame(graphics);
         this.drawScrollingText(graphics);
         UiCanvas.releaseKeys();
         canvas.repaintAndWait();

         while(frameEnd > System.currentTimeMillis()) {
            Thread.yield();
         }

         ++this.frameCount;
      }

      this.exitScene();
      this.unload();
   }

   /**
    * Order matters: the camera moves before sprites are sorted and drawn relative to it, effects
    * are drawn over the scene, and the letterbox comes last so its bars cover everything. Nothing
    * is drawn once running is false.
    */
   public void drawFrame(Graphics graphics) {
      if(this.running) {
         this.updateCamera();
         this.sortVisibleSprites();
         this.drawMapLayers(graphics);
         this.drawFooterText(graphics);
         this.drawEffects(graphics);
         this.drawLetterbox(graphics);
      }
   }

   /**
    * Draws a fixed text in the bottom-left corner whenever no timeline is playing and the
    * black-screen effect bit is not in force.
    */
   private void drawFooterText(Graphics graphics) {
      boolean show = this.timelineDone && (!this.effectsActive || (this.effectFlags & 1) == 0);
      if(show) {
         GameCanvas.canvas.drawOutlinedText(graphics, "\u661f\u6cb3\u793e", 5, 215, UiCanvas.anchorBottomLeft, UiPainter.sceneColorsA, true);
      }

   }

   /**
    * Draws map layers and sprite layers in depth order. With drawAllLayers the whole map is drawn
    * first and drawSpritesOnLayer redraws higher map layers over each sprite; otherwise sprites of
    * a sprite layer are drawn right after the map layer that spriteLayers maps it to. With no
    * sprite layers, only sprites whose offsetX is 0 are drawn, after the map.
    */
   public void drawMapLayers(Graphics graphics) {
      if(this.map.drawAllLayers) {
         this.map.drawLayers(graphics, 0, this.map.layerCount - 1);
         if(this.spriteLayers.length == 0) {
            this.drawSpritesOnLayer(graphics, 0);
         }

         for(int layer = 0; layer < this.spriteLayers.length; ++layer) {
            this.drawSpritesOnLayer(graphics, layer);
         }
      } else {
         for(int mapLayer = 0; mapLayer < this.map.layerCount; ++mapLayer) {
            this.map.drawLayer(graphics, mapLayer);

            for(int layer = 0; layer < this.spriteLayers.length; ++layer) {
               if(this.spriteLayers[layer] == mapLayer) {
                  this.drawSpritesOnLayer(graphics, layer);
               }
            }
         }

         if(this.spriteLayers.length == 0) {
            this.drawSpritesOnLayer(graphics, 0);
         }
      }

      // Resets the clip to the full 176 x 220 screen, since layer and sprite drawing may leave a
      // smaller clip set.
      UiCanvas.setClipRect(graphics, 0, 0, 176, 220);
   }

   /**
    * Draws every sorted sprite whose offsetX equals the layer, keeping the drawList's
    * back-to-front order. In drawAllLayers mode it then repaints each map layer above the sprite's
    * map layer over it: kind 2 layers through drawTiles and kind 0 layers through drawClipped, so
    * scenery in front hides the sprite.
    */
   public void drawSpritesOnLayer(Graphics graphics, int layer) {
      for(int index = 0; index < this.drawCount; ++index) {
         AnimFrames sprite = this.drawList[index];
         if(sprite != null && sprite.offsetX == layer) {
            sprite.drawAt(graphics, this.cameraX, this.cameraY);
            if(this.map.drawAllLayers && this.spriteLayers.length != 0) {
               for(int mapLayer = this.spriteLayers[sprite.offsetX] + 1; mapLayer < this.map.layerCount; ++mapLayer) {
                  if(this.map.layers[mapLayer].kind == 2) {
                     sprite.drawTiles(mapLayer, graphics);
                  } else if(this.map.layers[mapLayer].kind == 0) {
                     sprite.drawClipped(mapLayer, graphics);
                  }
               }
            }
         }
      }

   }

   /**
    * Both bars span the viewport width; the bottom one starts letterboxHeight above the bottom
    * edge.
    */
   public void drawLetterbox(Graphics graphics) {
      if(this.letterboxHeight > 0) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.viewportWidth, this.letterboxHeight);
         graphics.fillRect(0, this.viewportHeight - this.letterboxHeight, this.viewportWidth, this.letterboxHeight);
      }
   }

   /**
    * Animates the level title header over 68 frames: positions 0 to 27 pass the position straight
    * through, 28 to 40 hold at 27, and 41 to 67 pass 67 minus the position, so the header slides
    * in, stays and slides back. At position 50 the header is drawn at 17. Nothing is drawn while
    * bars are shown or the black-screen bit is set, and the counter does not advance then.
    */
   private void drawScrollingText(Graphics graphics) {
      if((this.effectFlags & 1) == 0) {
         if(this.letterboxHeight > 0) {
            return;
         }

         if(this.textScrolling) {
            int duration = 67;
            String text = this.title;
            if(this.textScrollPos <= 27) {
               GameUi.drawHeader(graphics, text, this.textScrollPos);
            } else if(this.textScrollPos > 40) {
               GameUi.drawHeader(graphics, text, duration - this.textScrollPos);
            } else {
               GameUi.drawHeader(graphics, text, 27);
            }

            ++this.textScrollPos;
            // After frame 67 the animation ends and resets, so op 71 can start it again.
            if(this.textScrollPos > duration) {
               this.textScrolling = false;
               this.textScrollPos = 0;
            }
         }
      }

   }

   /**
    * Applies the effect bits in a fixed order, so later bits draw over earlier ones; bit 8 blanks
    * the whole 176 x 220 screen and redraws only the sorted sprites layer by layer, hiding the
    * map.
    */
   public void drawEffects(Graphics graphics) {
      if(this.dialogActive) {
         ;
      }

      if(this.overlayActive) {
         GameUi.drawEffectImages();
      }

      if(this.effectsActive) {
         if((this.effectFlags & 1) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewportWidth, this.viewportHeight);
         }

         if((this.effectFlags & 2) != 0) {
            this.drawBubbles(graphics);
         }

         if((this.effectFlags & 4) != 0) {
            this.drawStarfield(graphics);
         }

         if((this.effectFlags & 8) != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            for(int layer = 0; layer < this.spriteLayers.length; ++layer) {
               for(int index = 0; index < this.drawCount; ++index) {
                  AnimFrames sprite = this.drawList[index];
                  if(sprite != null && sprite.offsetX == layer) {
                     sprite.drawAt(graphics, this.cameraX, this.cameraY);
                  }
               }
            }
         }

      }
   }

   /**
    * Allocates the particle buffers only when they are missing; the static initializer already
    * creates them, so normally this does nothing.
    */
   private void initEffectArrays() {
      if(particleX == null) {
         particleX = new int[120];
         particleY = new int[120];
         particleSize = new int[120];
         particleDrift = new int[120];
         particleKind = new byte[120];
      }

   }

   /**
    * Draws 120 one-pixel stars that fall one pixel per frame. The first call only scatters them
    * and draws nothing. Because Java's % keeps the dividend's sign, nextInt() % 100 is between -99
    * and 99, so start positions lie within one view size either side of the camera and drifts are
    * -1, 0 or 1. A nonzero kind draws a single point, kind 0 a 2 x 2 outline.
    */
   private void drawStarfield(Graphics graphics) {
      Random random = new Random();
      if(!starsInitialized) {
         this.initEffectArrays();

         for(int index = 0; index < 120; ++index) {
            particleX[index] = random.nextInt() % 100 * this.viewportWidth / 100 + this.cameraX;
            particleY[index] = random.nextInt() % 100 * this.viewportHeight / 100 + this.cameraY;
            particleDrift[index] = random.nextInt() % 2;
            particleKind[index] = (byte)(random.nextInt() % 2);
         }

         starsInitialized = true;
      } else {
         graphics.setColor(255, 255, 255);
         if(animating) {
            if(windTimer > 1) {
               --windTimer;
            } else {
               // The countdown restarts at 20 plus a value between -7 and 7, so between 13 and 27
               // frames; the loop below redraws until windDir is nonzero.
               windTimer = 20 + random.nextInt() % 8;
               windDir = random.nextInt() % 2;

               while(windDir == 0) {
                  windDir = random.nextInt() % 2;
               }
            }
         }

         for(int index = 0; index < 120; ++index) {
            if(animating) {
               particleX[index] += particleDrift[index];
               particleY[index] += 1;
               // Wraps each star into the current view: with a 176-pixel view and cameraX 0, a
               // star at x 177 becomes (177 + 176) % 176 = 1. Adding the width first keeps the
               // value positive for stars up to one view width to the left.
               particleX[index] = (particleX[index] - this.cameraX + this.viewportWidth) % this.viewportWidth + this.cameraX;
               particleY[index] = (particleY[index] - this.cameraY + this.viewportHeight) % this.viewportHeight + this.cameraY;
            }

            if(particleKind[index] != 0) {
               graphics.drawLine(particleX[index] - this.cameraX, particleY[index] - this.cameraY, particleX[index] - this.cameraX, particleY[index] - this.cameraY);
            } else {
               graphics.drawRect(particleX[index] - this.cameraX, particleY[index] - this.cameraY, 1, 1);
            }
         }

      }
   }

   /**
    * Draws bubbleCount diagonal streaks moving down and to the left, spaced 8 pixels apart at
    * first. Like the starfield, the first call only initializes and draws nothing. Kind 0 streaks
    * are short (1 x 1) and move 5 down and 3 left per frame; every other kind draws a 7 x 13 slant
    * and moves 7 down and 5 left. Positions wrap into the current view the same way as the stars.
    */
   private void drawBubbles(Graphics graphics) {
      Random random = new Random();
      if(!bubblesInitialized) {
         this.initEffectArrays();

         for(int index = 0; index < bubbleCount; ++index) {
            particleX[index] = index * 8;
            particleY[index] = random.nextInt() % 100 * this.viewportHeight / 100 + this.cameraY;
            particleSize[index] = 10 + random.nextInt() % 6;
            particleDrift[index] = Math.abs(3 + random.nextInt() % 5);
            particleKind[index] = (byte)(random.nextInt() % 6);
         }

         bubblesInitialized = true;
      } else {
         graphics.setColor(15132390);
         if(animating && windTimer <= 1) {
            windTimer = 20 + random.nextInt() % 80;
            windDir = Math.abs(random.nextInt() % 5);
         }

         for(int index = 0; index < bubbleCount; ++index) {
            if(animating) {
               if(particleKind[index] == 0) {
                  particleY[index] += 5;
                  particleX[index] -= 3;
               } else {
                  particleY[index] += 7;
                  particleX[index] -= 5;
               }

               particleY[index] = (particleY[index] - this.cameraY + this.viewportHeight) % this.viewportHeight + this.cameraY;
               particleX[index] = (particleX[index] - this.cameraX + this.viewportWidth) % this.viewportWidth + this.cameraX;
               // roll lies between -9 and 9, so drift rises only on 9 and falls on every roll
               // below 2; it is then clamped to the 0 to 5 range.
               int roll = random.nextInt() % 10;
               if(roll > 8) {
                  particleDrift[index] += 1;
               }

               if(roll < 2) {
                  particleDrift[index] += -1;
               }

               if(particleDrift[index] < 0) {
                  particleDrift[index] = 0;
               }

               if(particleDrift[index] > 5) {
                  particleDrift[index] = 4;
               }
            }

            if(particleKind[index] == 0) {
               graphics.drawLine(particleX[index] - this.cameraX, particleY[index] - this.cameraY, particleX[index] - this.cameraX - 1, particleY[index] - this.cameraY + 1);
            } else {
               graphics.drawLine(particleX[index] - this.cameraX, particleY[index] - this.cameraY, particleX[index] - this.cameraX - 7, particleY[index] - this.cameraY + 13);
            }
         }

      }
   }

   /**
    * Moves the camera toward its target. When a target sprite is set, the target is the point that
    * centres that sprite. When gliding, each axis steps by cameraSpeed without overshooting: from
    * 100 toward 110 with speed 8 it goes to 108, then 110. Unless cameraFree is set, or whenever
    * cameraSnap is set, the camera jumps straight to the target. The result is clamped by
    * moveCameraTo, which also scrolls the map.
    */
   public void updateCamera() {
      if(this.cameraTarget != null) {
         this.cameraTargetX = this.cameraTarget.posX - (this.viewportWidth >> 1);
         this.cameraTargetY = this.cameraTarget.posY - (this.viewportHeight >> 1);
      }

      if(this.cameraX < this.cameraTargetX) {
         this.cameraX += this.cameraSpeed;
         if(this.cameraX > this.cameraTargetX) {
            this.cameraX = this.cameraTargetX;
         }
      }

      if(this.cameraX > this.cameraTargetX) {
         this.cameraX -= this.cameraSpeed;
         if(this.cameraX < this.cameraTargetX) {
            this.cameraX = this.cameraTargetX;
         }
      }

      if(this.cameraY < this.cameraTargetY) {
         this.cameraY += this.cameraSpeed;
         if(this.cameraY > this.cameraTargetY) {
            this.cameraY = this.cameraTargetY;
         }
      }

      if(this.cameraY > this.cameraTargetY) {
         this.cameraY -= this.cameraSpeed;
         if(this.cameraY < this.cameraTargetY) {
            this.cameraY = this.cameraTargetY;
         }
      }

      if(this.cameraSnap || !this.cameraFree) {
         this.cameraX = this.cameraTargetX;
         this.cameraY = this.cameraTargetY;
         this.cameraSnap = false;
      }

      this.moveCameraTo(this.cameraX, this.cameraY);
   }

   /**
    * One gameplay tick: animates map tiles, handles menu keys and the OK key, runs label 3, then
    * updates, interacts and animates each visible sprite. Sprites are visited from last to first
    * using the count taken when the loop starts, so sprites spawned during the loop are appended
    * past that point and first updated next frame.
    */
   public void updateSprites() {
      if(this.map != null) {
         this.map.tick();
      }

      this.handleInput();
      this.runExitLabel();

      for(int index = this.spriteCount - 1; index >= 0; --index) {
         AnimFrames sprite = this.sprites[index];
         if(sprite.visible) {
            sprite.update();
            sprite.interact();
            sprite.advanceFrame();
         }
      }

   }

   /**
    * Animation-only tick used while a script waits: tiles and visible sprites advance a frame but
    * sprite behaviour and interaction do not run.
    */
   public void updateActiveSprites() {
      if(this.map != null) {
         this.map.tick();
      }

      for(int index = this.spriteCount - 1; index >= 0; --index) {
         AnimFrames sprite = this.sprites[index];
         if(sprite.visible) {
            sprite.advanceFrame();
         }
      }

   }

   /**
    * Rebuilds updateList from visible on-screen sprites, then insertion-sorts the active ones into
    * drawList by posY. A sprite with the same posY as one already placed goes before it: inserting
    * 20 into [10, 20, 30] gives [10, 20new, 20, 30], so later sprites draw behind earlier ones at
    * equal height.
    */
   public void sortVisibleSprites() {
      this.updateCount = 0;

      for(int index = 0; index < this.spriteCount; ++index) {
         AnimFrames sprite = this.sprites[index];
         if(sprite != null && sprite.onScreen && sprite.visible) {
            this.updateList[this.updateCount++] = sprite;
         }
      }

      this.drawCount = 0;

      int slot;
      int index;
      for(index = 0; index < this.updateCount; ++index) {
         AnimFrames sprite = this.updateList[index];
         if(sprite.onScreen && sprite.active) {
            for(slot = 0; slot < this.drawCount && this.drawList[slot].posY < sprite.posY; ++slot) {
               ;
            }

            int shift;
            for(shift = this.drawCount; shift > slot; --shift) {
               this.drawList[shift] = this.drawList[shift - 1];
            }

            this.drawList[slot] = sprite;
            ++this.drawCount;
         }
      }

   }

   /**
    * Remembers the replaced target so a timeline can hand the camera back when it finishes.
    */
   public void setCameraTarget(AnimFrames target) {
      this.previousCameraTarget = this.cameraTarget;
      this.cameraTarget = target;
   }

   /**
    * Clamps to the camera bounds before scrolling the map; without a loaded map the maxima stay
    * Integer.MAX_VALUE, so only the minimum of 0 applies.
    */
   public void moveCameraTo(int x, int y) {
      this.cameraX = GameUtils.clampValue(x, this.cameraMinX, this.cameraMaxX);
      this.cameraY = GameUtils.clampValue(y, this.cameraMinY, this.cameraMaxY);
      if(this.map != null) {
         this.map.scrollTo(this.cameraX, this.cameraY);
      }

   }

   /**
    * Returns the highest-indexed sprite of the given type, or null. With hiddenOnly set only
    * invisible sprites qualify, which lets spawnSprite and ops 22 and 23 reuse a hidden copy
    * instead of creating a new one.
    */
   public AnimFrames findSpriteByType(int type, boolean hiddenOnly) {
      AnimFrames found = null;

      for(int index = this.spriteCount - 1; index >= 0; --index) {
         if(this.sprites[index] != null && this.sprites[index].type == type && (!hiddenOnly || !this.sprites[index].visible)) {
            found = this.sprites[index];
            break;
         }
      }

      return found;
   }

   /**
    * Makes a sprite visible, active and on screen, restarts the given animation and moves it,
    * keeping its old position in prevX/prevY. For the hero, animations below 8 set state 0, place
    * it on sprite layer 1 and relink the party; animations 8 and above set state 2, offsetY 8 and
    * the top sprite layer. A null sprite is ignored.
    */
   public void activateSprite(AnimFrames sprite, int animation, int x, int y) {
      if(sprite != null) {
         sprite.visible = true;
         sprite.active = true;
         sprite.onScreen = true;
         sprite.setAnimation(animation, true);
         sprite.prevX = sprite.posX;
         sprite.prevY = sprite.posY;
         sprite.posX = x;
         sprite.posY = y;
         if(sprite == this.heroSprite) {
            if(animation < 8) {
               sprite.canClimb();
               AnimFrames.state = 0;
               sprite.offsetX = 1;
               this.linkHeroSprites();
            } else {
               AnimFrames.state = 2;
               this.heroSprite.offsetY = 8;
               this.heroSprite.offsetX = AnimFrames.lastLayer;
            }
         }
      }

   }

   /**
    * Reuses a hidden sprite of the template's type or appends a copy of the template, then
    * activates it. When the sprites array is full, all three sprite arrays grow to spriteCount +
    * 10. The new sprite's group is its index, matching the convention readLevel sets up.
    */
   public AnimFrames spawnSprite(AnimFrames template, int animation, int x, int y) {
      AnimFrames sprite = this.findSpriteByType(template.type, true);
      if(sprite == null) {
         sprite = template.copy();
         if(this.sprites.length == this.spriteCount) {
            AnimFrames[] grown = new AnimFrames[this.spriteCount + 10];
            System.arraycopy(this.sprites, 0, grown, 0, this.sprites.length);
            this.sprites = null;
            this.sprites = grown;
            // updateList and drawList grow with it, keeping their entries.
            grown = new AnimFrames[this.spriteCount + 10];
            System.arraycopy(this.updateList, 0, grown, 0, this.updateList.length);
            this.updateList = grown;
            grown = new AnimFrames[this.spriteCount + 10];
            System.arraycopy(this.drawList, 0, grown, 0, this.drawList.length);
            this.drawList = grown;
         }

         sprite.group = (short)this.spriteCount;
         this.sprites[this.spriteCount] = sprite;
         ++this.spriteCount;
      }

      this.activateSprite(sprite, animation, x, y);
      return sprite;
   }

   /**
    * Plays a cutscene and blocks until it ends. The caller's script cursor is pushed and the
    * timeline's bytecode runs from pc 1 as keys reach their script markers. Each 80 ms frame
    * applies a pending seek, interpolates every track, refreshes on-screen flags, animates sprites
    * without tracks and draws. With letterbox set, bars slide in before and out after. Afterwards
    * the caller's script, party chain and camera target are restored.
    */
   public void playTimeline(boolean letterbox, int timelineIndex) {
      UiCanvas canvas = GameCanvas.canvas;
      Graphics graphics = canvas.getBufferGraphics();
      this.currentTimeline = this.timelines[timelineIndex];
      this.timelineTime = 0;
      this.timelineDone = false;
      this.applyTimelineState(this.currentTimeline);
      this.pushScript();
      this.currentBytecode = this.bytecodes[timelineIndex];
      this.pc = 1;
      if(letterbox) {
         this.fadeIn(graphics);
      }

      while(!this.timelineDone) {
         if(this.seekFrame != -1) {
            this.skipTimelineTo(this.currentTimeline, this.seekFrame);
            this.timelineTime = this.seekFrame;
            this.seekFrame = -1;
         }

         long frameEnd = System.currentTimeMillis() + 80L;
         // The post-increment passes the current frame and moves the clock on, so frame 0 is the
         // first one interpolated.
         this.seekTimeline(this.currentTimeline, this.timelineTime++);
         this.updateVisibility();
         this.animateUntrackedSprites(this.currentTimeline);
         this.drawFrame(graphics);
         canvas.repaintAndWait();

         while(frameEnd > System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      // When gameState is 1 after the loop, the method returns here, skipping the fade-out, the
      // script restore and the camera restore.
      if(GameCanvas.gameState == 1) {
         return;
      }

      if(letterbox) {
         this.fadeOut(graphics);
      }

      this.popScript();
      this.linkHeroSprites();
      this.setCameraTarget(this.previousCameraTarget);
      UiCanvas.releaseKeys();
   }

   /**
    * Prepares a timeline before playback. Clearing bit 15 of word 0 re-enables each track, and the
    * change is written into the shared timeline data. The first track's sprite becomes the camera
    * target. The sprite's current position is copied into the first key's x and y, so motion
    * starts from where the sprite stands.
    */
   public void applyTimelineState(short[][] tracks) {
      for(int index = 0; index < tracks.length; ++index) {
         tracks[index][0] = (short)(tracks[index][0] & -32769);
         AnimFrames sprite = this.sprites[tracks[index][0]];
         if(index == 0) {
            this.setCameraTarget(sprite);
         }

         if(sprite == this.heroSprite) {
            AnimFrames.state = 0;
            this.heroSprite.canClimb();
         }

         // Flag bit 32 with a nonzero params[0] puts the sprite on sprite layer 1 for the
         // cutscene.
         if((sprite.flags & 32) != 0 && sprite.params[0] != 0) {
            sprite.offsetX = 1;
         }

         tracks[index][2] = (short)sprite.posX;
         tracks[index][3] = (short)sprite.posY;
      }

   }

   /**
    * Slides the letterbox bars in two pixels per redrawn frame, 60 ms apart, until they reach a
    * sixth of the view height; with a 220-pixel view that is 36 pixels in 18 frames. While the
    * black-screen bit is set the bars appear at once, since the screen is covered anyway.
    */
   public void fadeIn(Graphics graphics) {
      this.letterboxHeight = 0;
      if((this.effectFlags & 1) != 0) {
         this.letterboxHeight = this.viewportHeight / 6;
      } else {
         while(this.letterboxHeight < this.viewportHeight / 6) {
            this.letterboxHeight += 2;
            if(this.letterboxHeight > this.viewportHeight / 6) {
               this.letterboxHeight = this.viewportHeight / 6;
            }

            this.drawFrame(graphics);
            GameCanvas.canvas.repaintAndWait();
            GameCanvas.sleep(60L);
         }

      }
   }

   /**
    * Reverses fadeIn two pixels at a time, or drops the bars at once while the black-screen bit is
    * set.
    */
   public void fadeOut(Graphics graphics) {
      if((this.effectFlags & 1) != 0) {
         this.letterboxHeight = 0;
      } else {
         while(this.letterboxHeight > 0) {
            this.letterboxHeight -= 2;
            if(this.letterboxHeight < 0) {
               this.letterboxHeight = 0;
            }

            this.drawFrame(graphics);
            GameCanvas.canvas.repaintAndWait();
            GameCanvas.sleep(60L);
         }

      }
   }

   /**
    * Advances map tiles and interpolates every track at the given time. Track 0 is the leading
    * track: its end ends the timeline and its key spacing decides forced map redraws.
    */
   public void seekTimeline(short[][] tracks, int time) {
      if(this.map != null) {
         this.map.tick();
      }

      for(int index = 0; index < tracks.length; ++index) {
         boolean leading;
         if(index == 0) {
            leading = true;
         } else {
            leading = false;
         }

         this.interpolateSprite(tracks[index], time, leading);
      }

   }

   /**
    * Refreshes onScreen for every sprite without flag bit 2048 by testing whether its current
    * frame's bounding box overlaps the view; sprites with that flag keep their onScreen value as
    * set elsewhere.
    */
   public void updateVisibility() {
      this.updateCamera();

      for(int index = 0; index < this.spriteCount; ++index) {
         if((this.sprites[index].flags & 2048) == 0) {
            this.sprites[index].onScreen = this.sprites[index].posX + this.sprites[index].currentRight() >= this.cameraX && this.sprites[index].posX + this.sprites[index].currentLeft() <= this.cameraX + this.viewportWidth && this.sprites[index].posY + this.sprites[index].currentBottom() >= this.cameraY && this.sprites[index].posY + this.sprites[index].currentTop() <= this.cameraY + this.viewportHeight;
         }
      }

   }

   /**
    * Advances the animation of on-screen sprites that no track controls; a sprite counts as
    * tracked when its group equals a track's word 0, and tracked sprites are animated by
    * interpolateSprite instead.
    */
   public void animateUntrackedSprites(short[][] tracks) {
      for(int index = 0; index < this.spriteCount; ++index) {
         if(this.sprites[index].onScreen) {
            boolean inTimeline = false;

            for(int track = 0; track < tracks.length; ++track) {
               if(this.sprites[index].group == tracks[track][0]) {
                  inTimeline = true;
                  break;
               }
            }

            if(!inTimeline) {
               this.sprites[index].advanceFrame();
            }
         }
      }

   }

   /**
    * Applies one track at a given time. current is the last key whose time is not after the given
    * time, and next the first key after it. Position moves by the remaining distance divided by
    * the frames left: from x 0 toward 100 with the next key at frame 10, frame 0 gives 10 and
    * frame 1 gives 10 + 90 / 9 = 20, so the sprite reaches the key on frame 9. After the last key
    * the position stays put. Tracks whose word 0 has bit 15 set are skipped.
    */
   public void interpolateSprite(short[] track, int time, boolean leading) {
      if((track[0] & 0x8000) == 0) {
         AnimFrames sprite = this.sprites[track[0]];
         int current = -1;
         int next = -1;

         // Each key is five words: time, x, y, flags/animation, script marker.
         for(int key = 1; key < track.length; key += 5) {
            if(time < track[key + 0]) {
               next = key;
               break;
            }

            current = key;
         }

         short keyFlags = track[current + 3];
         // Key flag word: bit 0x4000 hides the sprite, 0x8000 deactivates it (otherwise it is
         // activated), 0x2000 and 0x1000 set the horizontal and vertical flips, and the low 8 bits
         // select the animation.
         if((keyFlags & 0x4000) != 0) {
            sprite.visible = false;
         }

         if((keyFlags & 0x8000) != 0) {
            sprite.active = false;
         } else {
            sprite.active = true;
            sprite.onScreen = true;
         }

         if((keyFlags & 8192) != 0) {
            sprite.flipX = true;
         } else {
            sprite.flipX = false;
         }

         if((keyFlags & 4096) != 0) {
            sprite.flipY = true;
         } else {
            sprite.flipY = false;
         }

         int x = sprite.posX;
         int y = sprite.posY;
         if(next > 0) {
            x += (track[next + 1] - x) / (track[next + 0] - time);
            y += (track[next + 2] - y) / (track[next + 0] - time);
         }

         int animation = track[current + 3] & 255;
         int elapsed = time - track[current + 0];
         // Restarting the animation and then advancing it by the frames since the key makes the
         // animation frame depend only on the timeline time, which keeps seeks consistent.
         sprite.setAnimation(animation, true);

         for(int step = 0; step < elapsed; ++step) {
            sprite.advanceFrame();
         }

         sprite.posX = x;
         sprite.posY = y;
         // A key whose fifth word is 0 or more runs the next bytecode entry, once, on the key's
         // exact frame. Entries are therefore consumed in the order keys are reached across all
         // tracks, which skipTimelineTo must reproduce.
         if(track[current + 4] > -1 && time == track[current + 0]) {
            short length = this.currentBytecode[this.pc++];
            short opcode = this.currentBytecode[this.pc++];
            this.executeOp(opcode);
         }

         if(leading) {
            if(next < 0) {
               this.timelineDone = true;
            } else if(track[next + 0] - track[current + 0] <= 1) {
               this.map.forceRedraw = true;
            }
         }

      }
   }

   /**
    * Moves the timeline script cursor to where it would be at targetTime without running anything.
    * It starts from pc 1 and visits keys with script markers frame by frame, track by track, in
    * the same order interpolateSprite reaches them. Each skip advances pc by (word at pc + 1) / 2,
    * so a stored 7 skips 4 words. Sprite positions are not changed here; the next seekTimeline
    * places them.
    */
   public void skipTimelineTo(short[][] tracks, int targetTime) {
      this.pc = 1;

      for(int time = 0; time < targetTime; ++time) {
         for(int index = 0; index < tracks.length; ++index) {
            short[] track = tracks[index];

            for(int key = 1; key < track.length; key += 5) {
               if(time == track[key + 0] && track[key + 4] > -1) {
                  this.skipOperands((this.currentBytecode[this.pc] + 1) / 2);
               }
            }
         }
      }

   }

   /**
    * Runs the script of every label block that lists labelId, not just the first; a block listing
    * the id twice runs twice. Each run saves and restores the caller's cursor, so labels can be
    * triggered from inside other scripts. Ids used in this class are 0 on scene entry, 1 on start,
    * 2 on exit, 3 every frame, 8 on OK and 12 after a battle.
    */
   public void jumpToLabel(int labelId) {
      if(this.labels == null) {
         return;
      }

      int index;
      for(index = 0; index < this.labels.length; ++index) {
         for(int id = 0; id < this.labels[index].length; ++id) {
            if(labelId == this.labels[index][id]) {
               this.pushScript();
               this.currentBytecode = this.labelCodes[index];
               this.pc = 0;
               this.scriptStopped = false;
               this.runBranch();
               this.popScript();
            }
         }
      }

   }

   /**
    * Saves the current script and cursor; pairs with popScript, and more than eight nested saves
    * exceed the stack arrays.
    */
   public void pushScript() {
      this.callStackCode[this.callDepth] = this.currentBytecode;
      this.callStackPc[this.callDepth] = this.pc;
      ++this.callDepth;
   }

   public void popScript() {
      --this.callDepth;
      this.currentBytecode = this.callStackCode[this.callDepth];
      this.pc = this.callStackPc[this.callDepth];
   }

   /**
    * Runs one conditional block: a condition, an entry count, then entries of [length word,
    * opcode, operands]. The length word is read and ignored, so executeOp must consume exactly its
    * opcode's operands. Execution stops early when op 36 sets scriptStopped.
    */
   public void runBranch() {
      if(this.evalCondition()) {
         int count = this.nextOp();
         int index = 0;

         while(index < count && !this.scriptStopped) {
            short length = this.currentBytecode[this.pc++];
            short opcode = this.currentBytecode[this.pc++];
            this.executeOp(opcode);
            ++index;
         }

      }
   }

   /**
    * Evaluates a condition tree from the bytecode. Kind 0 is operand, operator, operand with
    * operators 0 to 5 meaning ==, !=, <, >, <=, >=; an unknown operator yields false. Kind 1 is an
    * AND and any other kind an OR, each followed by a child count. Every child is evaluated even
    * once the result is known, because that is what moves pc past it. Example: 0, (0, 5), 2, (2,
    * 3) tests 5 < global variable 3.
    */
   public boolean evalCondition() {
      int kind = this.nextOp();
      boolean result;
      if(kind == 0) {
         int left = this.readOperand();
         int operator = this.nextOp();
         int right = this.readOperand();
         switch(operator) {
         case 0:
            result = left == right;
            break;
         case 1:
            result = left != right;
            break;
         case 2:
            result = left < right;
            break;
         case 3:
            result = left > right;
            break;
         case 4:
            result = left <= right;
            break;
         case 5:
            result = left >= right;
            break;
         default:
            result = false;
         }
      } else {
         int index;
         if(kind == 1) {
            result = true;
            kind = this.nextOp();

            for(index = 0; index < kind; ++index) {
               if(!this.evalCondition()) {
                  result = false;
               }
            }
         } else {
            result = false;
            kind = this.nextOp();

            for(index = 0; index < kind; ++index) {
               if(this.evalCondition()) {
                  result = true;
               }
            }
         }
      }

      return result;
   }

   public int nextOp() {
      return this.currentBytecode[this.pc++];
   }

   public boolean readBool() {
      return this.readOperand() == 1;
   }

   /**
    * Operand source 1 reads a system variable, 2 a global variable, and any other source treats
    * the value as a literal.
    */
   public int readValue(int source, int value) {
      switch(source) {
      case 1:
         return this.getSystemVar(value);
      case 2:
         return GameCanvas.globalVars[value];
      default:
         return value;
      }
   }

   public int readOperand() {
      int source = this.nextOp();
      int value = this.nextOp();
      return this.readValue(source, value);
   }

   /**
    * Destinations are encoded like operands, but only the slot word is used and it always indexes
    * GameCanvas.globalVars.
    */
   public int readDest() {
      this.nextOp();
      return this.nextOp();
   }

   public void storeGlobal(int value) {
      this.nextOp();
      GameCanvas.globalVars[this.nextOp()] = value;
   }

   public void skipOperands(int count) {
      this.pc += count;
   }

   /**
    * Maps system variable numbers to live values. 0 is the frame count, 1 to 9 the script
    * variables, 10 to 23 key states as 0 or 1 (10 tests key bit 0, 23 bit 13), 24 and 25 the 176 x
    * 220 screen size, and 30, 34 and 35 activation and registration. 33 gives the enemy unit count
    * during a battle. Unlisted numbers, and 33 outside a battle, return the number itself.
    */
   public int getSystemVar(int varIndex) {
      switch(varIndex) {
      case 0:
         return this.frameCount;
      case 1:
         return this.scriptVar1;
      case 2:
         return this.scriptVar2;
      case 3:
         return this.scriptVar3;
      case 4:
         return this.scriptVar4;
      case 5:
         return this.scriptVar5;
      case 6:
         return this.scriptVar6;
      case 7:
         return this.scriptVar7;
      case 8:
         return this.scriptVar8;
      case 9:
         return this.scriptVar9;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
         if(UiCanvas.isKeyPressed(1 << varIndex - 10)) {
            return 1;
         }

         return 0;
      case 24:
         return 176;
      case 25:
         return 220;
      case 26:
      case 28:
         return 0;
      case 27:
         return 1;
      case 29:
         return 5;
      case 30:
         if(GameCanvas.activated) {
            return 1;
         }

         return 0;
      case 31:
         return -1;
      case 32:
         return 0;
      case 33:
         if(Battle.instance != null) {
            return Battle.instance.enemySide.unitCount;
         }

         return varIndex;
      case 34:
         return GameCanvas.activated?1:0;
      case 35:
         return GameCanvas.registered?1:0;
      default:
         return varIndex;
      }
   }

   /**
    * Skips one block without running it: a leading word, an entry count, then entries whose first
    * word, halved, is how many further words they span.
    */
   public void skipBlock() {
      this.nextOp();
      int count = this.nextOp();
      int index = 0;

      while(index < count) {
         int length = this.nextOp();
         this.skipOperands(length >> 1);
         ++index;
      }

   }

   /**
    * Interpreter for one opcode; the caller has already read the opcode word, and each case reads
    * its own operands from pc. Because callers ignore the entry's length word, each case must read
    * exactly its opcode's operand words, or every later entry is read out of step. Opcodes that
    * read from the sprite table index sprites directly, so sprite operands must be below
    * spriteCount.
    */
   public void executeOp(int opcode) {
      switch(opcode) {
      case 0: {
         int value = this.readOperand();
         // Operand -1 blocks keys, -2 reattaches the party and points the camera at the hero, and
         // any other value sleeps that many milliseconds.
         if(value == -1) {
            UiCanvas.setKeyBlock();
            return;
         } else if(value == -2) {
            if(this.heroSprite != null) {
               this.heroSprite.offsetY = 0;
               this.heroSprite.canClimb();
            }

            this.linkHeroSprites();
            this.setCameraTarget(this.heroSprite);
            break;
         } else {
            GameCanvas.sleep(value);
            break;
         }
      }
      case 1: {
         int kind = this.nextOp();
         int slot = this.nextOp();
         // Kind 2 means a global variable destination; any other destination skips the two words
         // of the value operand instead of assigning.
         if(kind == 2) {
            GameCanvas.globalVars[slot] = this.readOperand();
         } else {
            this.skipOperands(2);
         }

         // Globals may have changed, so conditional sprites are re-evaluated.
         this.checkTriggers();
         break;
      }
      case 2: {
         int kind = this.nextOp();
         int slot = this.nextOp();
         if(kind == 2) {
            GameCanvas.globalVars[slot] = GameUtils.randomInRange(this.readOperand(), this.readOperand());
         } else {
            this.skipOperands(4);
         }
         break;
      }
      case 3: {
         int kind = this.nextOp();
         int slot = this.nextOp();
         if(kind == 2) {
            // Operands are left, operator and right, evaluated by calcArithmetic; other
            // destination kinds skip all six operand words.
            GameCanvas.globalVars[slot] = this.calcArithmetic(this.readOperand(), this.readOperand(), this.readOperand());
         } else {
            this.skipOperands(6);
         }
         break;
      }
      case 4: {
         this.nextOp();
         boolean condition = this.evalCondition();
         // If/else: after the condition come the true block and then the false block. The chosen
         // block's entries run one by one, skipping each length word, and the other block is
         // skipped with skipBlock so pc ends after both.
         if(condition) {
            this.nextOp();
            int count = this.nextOp();

            for(int index = 0; index < count && !this.scriptStopped; ++index) {
               this.nextOp();
               this.executeOp(this.nextOp());
            }

            this.skipBlock();
         } else {
            this.skipBlock();
            this.nextOp();
            int count = this.nextOp();

            for(int index = 0; index < count && !this.scriptStopped; ++index) {
               this.nextOp();
               this.executeOp(this.nextOp());
            }
         }
         break;
      }
      case 5:
         this.setCameraTarget(this.sprites[this.readOperand()]);
         break;
      case 6: {
         int spriteIndex = this.readOperand();
         this.heroSprite = this.sprites[spriteIndex];
         this.setCameraTarget(this.heroSprite);
         break;
      }
      case 7: {
         int spriteIndex = this.readOperand();
         AnimFrames sprite = this.sprites[spriteIndex];
         int animation = this.readOperand();
         int x = this.readOperand();
         int y = this.readOperand();
         this.activateSprite(sprite, animation, x, y);
         // Sprites with flag bit 2048 get their behaviour re-initialised after being placed.
         if((sprite.flags & 2048) != 0) {
            sprite.initBehavior();
         }
         break;
      }
      case 8: {
         int spriteIndex = this.readOperand();
         this.sprites[spriteIndex].visible = true;
         this.sprites[spriteIndex].active = true;
         this.sprites[spriteIndex].setAnimation(this.readOperand(), false);
         break;
      }
      case 9: {
         this.nextOp();
         int slot = this.nextOp();
         int spriteIndex = this.readOperand();
         GameCanvas.globalVars[slot] = this.sprites[spriteIndex].animIndex;
         break;
      }
      case 10: {
         int spriteIndex = this.readOperand();
         this.sprites[spriteIndex].prevX = this.sprites[spriteIndex].posX;
         this.sprites[spriteIndex].prevY = this.sprites[spriteIndex].posY;
         this.sprites[spriteIndex].posX = this.readOperand();
         this.sprites[spriteIndex].posY = this.readOperand();
         break;
      }
      case 11: {
         this.nextOp();
         int slotX = this.nextOp();
         this.nextOp();
         int slotY = this.nextOp();
         int spriteIndex = this.readOperand();
         GameCanvas.globalVars[slotX] = this.sprites[spriteIndex].posX;
         GameCanvas.globalVars[slotY] = this.sprites[spriteIndex].posY;
         break;
      }
      case 12: {
         int spriteIndex = this.readOperand();
         this.sprites[spriteIndex].setFlag(this.readOperand(), this.readOperand() != 0);
         break;
      }
      case 13: {
         this.nextOp();
         int slot = this.nextOp();
         int spriteIndex = this.readOperand();
         GameCanvas.globalVars[slot] = this.sprites[spriteIndex].getFlag(this.readOperand())?1:0;
         break;
      }
      case 14:
         this.sprites[this.readOperand()].setParam(this.readOperand(), this.readOperand());
         break;
      case 15: {
         this.nextOp();
         int slot = this.nextOp();
         int spriteIndex = this.readOperand();
         GameCanvas.globalVars[slot] = this.sprites[spriteIndex].getParam(this.readOperand());
         break;
      }
      case 16: {
         int spriteIndex = this.readOperand();
         this.sprites[spriteIndex].setFlag(10, true);
         this.sprites[spriteIndex].targetX = this.readOperand();
         this.sprites[spriteIndex].targetY = this.readOperand();
         this.sprites[spriteIndex].speed = this.readOperand();
         // Velocity sign points toward the target on each axis and its size is the absolute speed;
         // flag 10 marks the sprite as moving until its update clears the flag.
         if(this.sprites[spriteIndex].posX < this.sprites[spriteIndex].targetX) {
            this.sprites[spriteIndex].velX = Math.abs(this.sprites[spriteIndex].speed);
         } else {
            this.sprites[spriteIndex].velX = -Math.abs(this.sprites[spriteIndex].speed);
         }

         if(this.sprites[spriteIndex].posY < this.sprites[spriteIndex].targetY) {
            this.sprites[spriteIndex].velY = Math.abs(this.sprites[spriteIndex].speed);
         } else {
            this.sprites[spriteIndex].velY = -Math.abs(this.sprites[spriteIndex].speed);
         }
         break;
      }
      case 17: {
         int spriteIndex = this.readOperand();
         this.sprites[spriteIndex].setFlag(10, true);
         this.sprites[spriteIndex].targetX = this.readOperand();
         this.sprites[spriteIndex].targetY = this.readOperand();
         this.sprites[spriteIndex].speed = this.readOperand();
         if(this.sprites[spriteIndex].posX < this.sprites[spriteIndex].targetX) {
            this.sprites[spriteIndex].velX = Math.abs(this.sprites[spriteIndex].speed);
         } else {
            this.sprites[spriteIndex].velX = -Math.abs(this.sprites[spriteIndex].speed);
         }

         if(this.sprites[spriteIndex].posY < this.sprites[spriteIndex].targetY) {
            this.sprites[spriteIndex].velY = Math.abs(this.sprites[spriteIndex].speed);
         } else {
            this.sprites[spriteIndex].velY = -Math.abs(this.sprites[spriteIndex].speed);
         }

         // Same as op 16, but the script blocks until the sprite arrives.
         this.waitSpriteAction(this.sprites[spriteIndex]);
         break;
      }
      case 18: {
         int spriteIndex = this.readOperand();
         this.sprites[spriteIndex].visible = true;
         this.sprites[spriteIndex].active = true;
         this.sprites[spriteIndex].setAnimation(this.readOperand(), true);
         // Blocks until the restarted animation reports animEnded.
         this.waitSpriteDone(this.sprites[spriteIndex]);
         break;
      }
      case 19:
         // Ops 19 and 20 both spawn a sprite from the template at the given index with an
         // animation and position.
         this.spawnSprite(this.sprites[this.readOperand()], this.readOperand(), this.readOperand(), this.readOperand());
         break;
      case 20:
         this.spawnSprite(this.sprites[this.readOperand()], this.readOperand(), this.readOperand(), this.readOperand());
         break;
      case 21:
         this.sprites[this.readOperand()].setVisible(false);
         break;
      case 22: {
         this.nextOp();
         int slot = this.nextOp();
         // Stores the group (sprite index) of a hidden sprite with the same type as the given
         // sprite, or -1 when none is hidden.
         AnimFrames found = this.findSpriteByType(this.sprites[this.readOperand()].type, true);
         GameCanvas.globalVars[slot] = found == null?-1:found.group;
         break;
      }
      case 23: {
         this.nextOp();
         int slot = this.nextOp();
         AnimFrames found = this.findSpriteByType(this.readOperand(), true);
         GameCanvas.globalVars[slot] = found == null?-1:found.group;
         break;
      }
      case 24:
         // The first operand is 1 to show letterbox bars; the timeline plays nested inside the
         // current script, which resumes afterwards.
         this.playTimeline(this.readOperand() == 1, this.readOperand());
         break;
      case 25: {
         int sceneId = this.readOperand();
         int x = this.readOperand();
         int y = this.readOperand();
         int direction = this.readOperand();
         // AnimFrames.state 2 is set by activateSprite for animations 8 and up. Adding 8 carries that
         // state into the direction passed to the next scene.
         if(AnimFrames.state == 2) {
            direction += 8;
         }

         GameCanvas.loadScene(sceneId, x, y, direction);
         break;
      }
      case 26: {
         // Redraws the current scene, or the UI frame during a battle, so the text is typed over
         // an up-to-date picture.
         if(!Battle.busy) {
            this.drawFrame(GameCanvas.screenGraphics);
         } else {
            GameUi.drawFrame(GameCanvas.screenGraphics);
         }

         String text = this.strings[this.readOperand()];
         int portrait = this.readOperand();
         int side = this.readOperand();
         String speaker = this.strings[this.readOperand()];
         GameUi.typeText(GameCanvas.screenGraphics, text, portrait, side, speaker, -1);
         break;
      }
      case 27: {
         this.readOperand();
         if(!Battle.busy) {
            this.drawFrame(GameCanvas.screenGraphics);
         } else {
            GameUi.drawFrame(GameCanvas.screenGraphics);
         }

         GameUi.drawTextBox(GameCanvas.screenGraphics, this.strings[this.readOperand()], -1, 1);
         break;
      }
      case 28: {
         this.drawFrame(GameCanvas.screenGraphics);
         int mode = this.readOperand();
         String text = this.strings[this.readOperand()];
         // The box is 150 pixels square and centred; with a 176 x 220 view it sits at (13, 35).
         int size = Math.min(150, 176);
         GameUi.drawDialogBox(this, GameCanvas.screenGraphics, text, 100, mode, (this.viewportWidth - size) / 2, (this.viewportHeight - size) / 2, size, size, UiCanvas.defaultColor, UiCanvas.defaultColor);
         break;
      }
      case 29: {
         int index = 0;

         // Reads and discards nine operands so the cursor stays aligned.
         while(index < 9) {
            this.readOperand();
            ++index;
         }
         break;
      }
      case 30: {
         int spriteIndex = this.readOperand();
         int color = this.readOperand();
         this.playSpriteAnimation(spriteIndex, color);
         break;
      }
      case 31:
      case 32:
         // Op 31 reveals the scene and op 32 covers it; the style operand is passed on to
         // transition.
         this.transition(opcode == 31, this.readOperand());
         break;
      case 33: {
         UiCanvas.shakeTimer = this.readOperand();
         GameUtils.vibrate2(1000);
         break;
      }
      case 34:
      case 35: {
         int bit = this.readOperand();
         // Setting a bit draws a frame at once and pauses 50 ms so the effect shows before the
         // script goes on; clearing the last bit turns effects off entirely.
         if(opcode == 34) {
            this.effectFlags |= 1 << bit;
            this.effectsActive = true;
            this.drawFrame(GameCanvas.screenGraphics);
            GameCanvas.canvas.repaintAndWait();
            GameCanvas.sleep(50L);
         } else {
            this.effectFlags &= ~(1 << bit);
            if(this.effectFlags == 0) {
               this.effectsActive = false;
            }
         }
         break;
      }
      case 36:
         // The operand is read and ignored; the stop ends the enclosing branch loop.
         this.readOperand();
         this.scriptStopped = true;
         break;
      case 37: {
         int kind = this.nextOp();
         int slot = this.nextOp();
         // Reads a destination and several operands, redraws the scene, then splits the chosen
         // string on '|' into menu options no wider than 176 pixels and stores the picked index.
         // Other destination kinds skip the eight operand words.
         if(kind == 2) {
            this.skipOperands(2);
            this.readOperand();
            this.drawFrame(GameCanvas.screenGraphics);
            this.readOperand();
            String[] options = GameUtils.splitChar(this.strings[this.readOperand()], '|', 176);
            GameCanvas.globalVars[slot] = GameUi.showChoiceMenu(0, options, 88, 110, UiCanvas.anchorChoiceMenu, false, false);
         } else {
            this.skipOperands(8);
         }
         break;
      }
      case 38: {
         int kind = this.nextOp();
         int slot = this.nextOp();
         if(kind == 2) {
            // Stores 1 when the confirm dialog returns true, otherwise 0.
            GameCanvas.globalVars[slot] = GameUi.showConfirmDialog(GameCanvas.screenGraphics, this.strings[this.readOperand()], false)?1:0;
         } else {
            this.skipOperands(2);
         }
         break;
      }
      case 39:
         GameCanvas.applySettings();
         if(GameUtils.soundEnabled) {
            GameUtils.playSound(GameUtils.soundId, GameUtils.soundLoop);
         } else {
            GameUtils.stopSound();
         }
         break;
      case 40:
         // The second flag passed to playSound is true when the second operand is 0.
         GameUtils.playSound(this.readOperand(), this.readOperand() == 0);
         break;
      case 41: {
         this.readOperand();
         String text = this.strings[this.readOperand()];
         this.readOperand();
         this.readOperand();
         break;
      }
      case 42: {
         int slot = this.readDest();
         String text = this.strings[this.readOperand()];
         this.readOperand();
         // Stores 1 when the game is registered or feature 5 is available, otherwise 0.
         GameCanvas.globalVars[slot] = 0;
         if(GameCanvas.registered || GameCanvas.checkFeature(5)) {
            GameCanvas.globalVars[slot] = 1;
         }
         break;
      }
      case 43:
         this.readOperand();
         break;
      case 46:
      case 47: {
         String text = this.strings[this.readOperand()];
         boolean scrollable = opcode == 47;
         GameUi.showScrollableText(GameCanvas.screenGraphics, text, scrollable);
         break;
      }
      case 48:
         GameCanvas.runMenu();
         break;
      case 49:
         GameCanvas.requestFeature((byte)1);
         break;
      case 50:
         // Shows the text in red (0xFF0000), then loads scene 0 with -1 for position and
         // direction.
         GameUi.fadeInText(GameCanvas.screenGraphics, this.strings[this.readOperand()], 16711680, true, false);
         GameCanvas.loadScene(0, -1, -1, -1);
         break;
      case 51: {
         int slot = this.readDest();
         // Stores the id of the item in equipment slot 0, or -1 when that slot is empty.
         Item equipment = GameCanvas.heroes[this.readOperand()].getEquipment(0);
         if(equipment == null) {
            GameCanvas.globalVars[slot] = -1;
         } else {
            GameCanvas.globalVars[slot] = equipment.id;
         }
         break;
      }
      case 52:
         GameCanvas.heroes[this.readOperand()].unequip(0);
         break;
      case 53: {
         int slot = this.readDest();
         GameCanvas.globalVars[slot] = GameCanvas.heroes[this.readOperand()].bonusSpeed;
         break;
      }
      case 54:
         GameCanvas.heroes[this.readOperand()].bonusSpeed += this.readOperand();
         break;
      case 55:
         this.storeGlobal(GameCanvas.party.getGold());
         break;
      case 56:
         GameCanvas.party.addGold(this.readOperand());
         break;
      case 57: {
         int slot = this.readDest();
         Hero hero = GameCanvas.heroes[this.readOperand()];
         int stat = -1;
         // Stat index 4, and any index not listed, leaves -1 in the destination.
         switch(this.readOperand()) {
         case 0:
            stat = hero.baseDefense;
            break;
         case 1:
            stat = hero.baseAttack;
            break;
         case 2:
            stat = hero.baseHp;
            break;
         case 3:
            stat = hero.baseMp;
            break;
         case 5:
            stat = hero.baseSpeed;
            break;
         case 6:
            stat = hero.baseCrit;
            break;
         case 7:
            stat = hero.baseDodge;
            break;
         default:
            break;
         }

         GameCanvas.globalVars[slot] = stat;
         break;
      }
      case 58: {
         Hero target = GameCanvas.heroes[this.readOperand()];
         int statIndex = this.readOperand();
         int amount = this.readOperand();
         // Indexes 0 to 7 add to a bonus field; index 8 moves the hero up or down that many
         // levels, and 0 does nothing. Derived stats are recomputed afterwards in every case.
         switch(statIndex) {
         case 0:
            target.bonusAttackMax += amount;
            break;
         case 1:
            target.bonusAttackMin += amount;
            break;
         case 2:
            target.bonusHp += amount;
            break;
         case 3:
            target.bonusMp += amount;
            break;
         case 4:
            target.bonusRage += amount;
            break;
         case 5:
            target.bonusDefense += amount;
            break;
         case 6:
            target.bonusCrit += amount;
            break;
         case 7:
            target.bonusDodge += amount;
            break;
         case 8:
            if(amount > 0) {
               target.advanceLevels(amount);
            } else if(amount < 0) {
               target.rollbackLevels(amount);
            }
            break;
         default:
            break;
         }

         target.refreshStats();
         break;
      }
      case 59: {
         int slot = this.readDest();
         int count = GameCanvas.party.getCountByType(this.readOperand(), this.readOperand());
         GameCanvas.globalVars[slot] = count;
         break;
      }
      case 60: {
         int category = this.readOperand();
         int itemId = this.readOperand();
         int amount = this.readOperand();
         // Category 0 is materials and 1 items; a negative amount removes that many and a positive
         // one adds. Other categories do nothing.
         switch(category) {
         case 0:
            if(amount < 0) {
               GameCanvas.party.consumeMaterial((short)itemId, -amount);
            } else {
               GameCanvas.party.addMaterial(itemId, amount);
            }
            break;
         case 1:
            if(amount < 0) {
               GameCanvas.party.removeItem(itemId, -amount);
            } else {
               GameCanvas.party.addItem(itemId, amount);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 61:
         GameCanvas.heroes[this.readOperand()].score += this.readOperand();
         break;
      case 62:
         GameCanvas.heroes[this.readOperand()].learnSkill((short)this.readOperand());
         break;
      case 63: {
         int slot = this.readDest();
         short enemyGroup = (short)this.readOperand();
         String caption = this.strings[this.readOperand()];
         String subCaption = this.strings[this.readOperand()];
         int captionX = this.readOperand();
         int captionY = this.readOperand();
         int battleParam = this.readOperand();
         // Ten boolean operands set option bits 2, 8, 4, 16, 32, 64, 128, 256, 512 and 1024, in
         // that order.
         int battleOptions = 0;
         if(this.readBool()) {
            battleOptions |= 2;
         }

         if(this.readBool()) {
            battleOptions |= 8;
         }

         if(this.readBool()) {
            battleOptions |= 4;
         }

         if(this.readBool()) {
            battleOptions |= 16;
         }

         if(this.readBool()) {
            battleOptions |= 32;
         }

         if(this.readBool()) {
            battleOptions |= 64;
         }

         if(this.readBool()) {
            battleOptions |= 128;
         }

         if(this.readBool()) {
            battleOptions |= 256;
         }

         if(this.readBool()) {
            battleOptions |= 512;
         }

         if(this.readBool()) {
            battleOptions |= 1024;
         }

         this.flashScreen(GameCanvas.screenGraphics, 5, 0);
         GameUi.drawLoadingProgress(5);
         Battle battle = new Battle();
         battle.setTitle(caption, captionX, captionY, subCaption);
         int result = battle.start(enemyGroup, battleOptions, battleParam);
         if((Battle.battleFlags & 1024) != 0) {
            GameCanvas.party.healAll();
         }

         // On result 2, unless battle flag 64 or 512 is set, scene 0 is loaded with a fixed
         // message and the case ends without running label 12 or storing the result. Otherwise the
         // party is healed or revived, label 12 runs, and the result is stored.
         if(result == 2) {
            if((Battle.battleFlags & 64) == 0 && (Battle.battleFlags & 512) == 0) {
               GameCanvas.loadScene(0, -1, -1, -1);
               GameUi.showMessage("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7\u3002");
               break;
            }

            if((Battle.battleFlags & 1024) != 0) {
               GameCanvas.party.healAll();
            } else {
               GameCanvas.party.reviveAll();
            }
         }

         this.jumpToLabel(12);
         GameCanvas.globalVars[slot] = result;
         break;
      }
      case 64: {
         int index = 0;

         while(index < GameCanvas.party.memberCount) {
            GameCanvas.party.members[index].fullRestore();
            ++index;
         }
         break;
      }
      case 65:
         this.showHeroDetail(this.readOperand());
         break;
      case 66: {
         int slot = this.readDest();
         // Stores 1 when the given member index is within the current party size.
         GameCanvas.globalVars[slot] = this.readOperand() < GameCanvas.party.memberCount?1:0;
         break;
      }
      case 67:
         GameCanvas.promptText = this.strings[this.readOperand()];
         GameCanvas.promptValue = this.readOperand();
         GameCanvas.hintText = this.strings[this.readOperand()];
         GameCanvas.hintValue = this.readOperand();
         break;
      case 68: {
         // The hero is reset to state 0 and may climb again before the party changes; the party
         // chain is rebuilt afterwards.
         AnimFrames.state = 0;
         this.heroSprite.canClimb();
         int memberId = this.readOperand();
         GameCanvas.party.addMember((short)memberId);
         this.linkHeroSprites();
         break;
      }
      case 69: {
         int memberId = this.readOperand();
         GameCanvas.party.removeMember((short)memberId);
         this.linkHeroSprites();
         break;
      }
      case 70:
         this.readOperand();
         this.readBool();
         break;
      case 71:
         this.textScrollPos = 0;
         this.textScrolling = true;
         break;
      case 72:
         this.readOperand();
         break;
      case 73: {
         int slot = this.readDest();
         int value = 0;
         switch(this.readOperand()) {
         case 0:
            value = GameCanvas.statTotal;
            break;
         case 1:
            value = GameCanvas.statUsed;
            break;
         case 2:
            // Index 2 is total minus used; unknown indexes store 0.
            value = GameCanvas.statTotal - GameCanvas.statUsed;
            break;
         case 3:
            value = GameCanvas.statExtra;
            break;
         case 4:
            value = GameCanvas.statBonus;
            break;
         default:
            break;
         }

         GameCanvas.globalVars[slot] = value;
         break;
      }
      case 74: {
         int index = 0;

         while(index < this.spriteCount) {
            if((this.sprites[index].flags & 2048) != 0) {
               this.sprites[index].visible = false;
            }

            ++index;
         }
         break;
      }
      case 75: {
         int slot = this.readDest();
         GameCanvas.globalVars[slot] = GameCanvas.heroes[this.readOperand()].level;
         break;
      }
      case 76:
         this.readOperand();
         break;
      case 77: {
         // Operand 1 activates and any other value deactivates every sprite with flag bit 2048.
         boolean shown = this.readOperand() == 1;

         for(int index = 0; index < this.spriteCount; ++index) {
            if((this.sprites[index].flags & 2048) != 0) {
               this.sprites[index].active = shown;
            }
         }
         break;
      }
      case 78:
         this.readOperand();
         break;
      case 79:
         GameCanvas.globalVars[this.readDest()] = GameCanvas.requestFeature((byte)1);
         break;
      case 80:
         this.readOperand();
         this.readOperand();
         this.readOperand();
         this.readOperand();
         break;
      case 81:
         this.readOperand();
         break;
      case 82:
         this.readOperand();
         break;
      case 83: {
         int frames = this.readOperand();
         boolean skippable = this.readBool();

         // Waits up to the given number of screen refreshes; if the second operand is true, the OK
         // key ends the wait early.
         for(int index = 0; index < frames; ++index) {
            UiCanvas.updateKeys();
            if(skippable && UiCanvas.isOkPressed()) {
               break;
            }

            UiPainter.drawScreen(GameCanvas.screenGraphics);
            GameUi.refreshFrame();
         }
         break;
      }
      case 84:
         // The seek is applied by playTimeline at the start of the next frame.
         this.seekFrame = this.readOperand();
         break;
      case 85: {
         this.nextOp();
         boolean condition = this.evalCondition();
         int trueFrame = this.readOperand();
         int falseFrame = this.readOperand();
         // A negative frame for the chosen outcome leaves any pending seek unchanged.
         if(condition && trueFrame >= 0) {
            this.seekFrame = trueFrame;
         } else if(!condition && falseFrame >= 0) {
            this.seekFrame = falseFrame;
         }
         break;
      }
      case 86:
         UiCanvas.updateKeys();
         break;
      case 87:
         UiCanvas.releaseKeys();
         break;
      case 88:
         // Passes twenty operands straight to the dual panel animation; the 7th and 17th are
         // turned into booleans.
         GameUi.animateDualPanel(this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand() == 1, this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand(), this.readOperand() == 1, this.readOperand(), this.readOperand(), this.readOperand());
         break;
      case 89:
         this.overlayActive = true;
         GameUi.setEffectPosition(this.readOperand(), this.readOperand());
         break;
      case 90:
         this.overlayActive = false;
         break;
      case 91: {
         this.readOperand();
         String text = this.strings[this.readOperand()];
         break;
      }
      case 92: {
         // Reads three operands, then three per sprite and one more, keeping pc in step with the
         // data.
         this.readOperand();
         this.readOperand();
         this.readOperand();
         int index = 0;

         while(index < this.spriteCount) {
            this.readOperand();
            this.readOperand();
            this.readOperand();
            ++index;
         }

         this.readOperand();
         break;
      }
      case 93:
         this.dialogActive = true;
         this.dialogId = this.readOperand();
         this.readOperand();
         this.dialogState = 4;
         this.dialogLines = 4;
         this.dialogIndex = 0;
         break;
      case 94:
         this.readOperand();
         break;
      case 97: {
         int kind = this.nextOp();
         int slot = this.nextOp();
         if(kind == 2) {
            int heroIndex = this.readOperand();
            int skillId = this.readOperand();
            this.drawFrame(GameCanvas.screenGraphics);
            // Redraws the scene, then stores 1 if the hero knows the skill; other destination
            // kinds skip four words.
            GameCanvas.globalVars[slot] = GameCanvas.heroes[heroIndex].hasSkill(skillId)?1:0;
         } else {
            this.skipOperands(4);
         }
         break;
      }
      case 103: {
         int hintId = this.readOperand();
         GameUi.showTutorialHint(GameCanvas.screenGraphics, hintId);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Operators 0 to 3 are +, -, * and integer division, which truncates toward zero (7 / 2 = 3, -7
    * / 2 = -3) and throws ArithmeticException on a zero divisor. Any other operator adds.
    */
   public int calcArithmetic(int left, int operator, int right) {
      switch(operator) {
      case 0:
         return left + right;
      case 1:
         return left - right;
      case 2:
         return left * right;
      case 3:
         return left / right;
      default:
         return left + right;
      }
   }

   /**
    * Blocks until the sprite's movement flag clears, drawing a frame every 60 ms. Afterwards a
    * hero outside state 2 is allowed to climb again.
    */
   public void waitSpriteAction(AnimFrames sprite) {
      // Flag 10 (bit 1024) is set by ops 16 and 17 and stays until update clears it. Only this
      // sprite is updated meanwhile; the others only animate.
      while(sprite.getFlag(10)) {
         sprite.update();
         this.updateActiveSprites();
         this.drawFrame(GameCanvas.screenGraphics);
         GameCanvas.canvas.repaintAndWait();
         GameCanvas.sleep(60L);
      }

      if(sprite == this.heroSprite && AnimFrames.state != 2) {
         sprite.canClimb();
      }

   }

   /**
    * Blocks until the sprite's animation ends, advancing animations only, so no sprite moves or
    * interacts meanwhile.
    */
   public void waitSpriteDone(AnimFrames sprite) {
      while(!sprite.animEnded) {
         this.updateActiveSprites();
         this.drawFrame(GameCanvas.screenGraphics);
         GameCanvas.canvas.repaintAndWait();
         GameCanvas.sleep(60L);
      }

   }

   /**
    * Same text display as op 26, but with 100 as the last argument where op 26 passes -1.
    */
   public void showDialog(int portrait, int side, String text, String speaker) {
      GameUi.typeText(GameCanvas.screenGraphics, text, portrait, side, speaker, 100);
   }

   /**
    * Plays a sprite's current animation centred on the view, from its first frame until it ends,
    * on a black background, then flashes the screen seven times in the given colour.
    */
   public void playSpriteAnimation(int spriteIndex, int color) {
      Graphics graphics = GameCanvas.canvas.getBufferGraphics();
      int centerX = this.viewportWidth / 2;
      int centerY = this.viewportHeight / 2;
      this.sprites[spriteIndex].setAnimation(this.sprites[spriteIndex].animIndex, true);

      while(!this.sprites[spriteIndex].animEnded) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.viewportWidth, this.viewportHeight);
         this.sprites[spriteIndex].sprite.drawCell(GameCanvas.screenGraphics, centerX, centerY, this.sprites[spriteIndex].flipX, this.sprites[spriteIndex].flipY, this.sprites[spriteIndex].frameId);
         this.sprites[spriteIndex].advanceFrame();
         GameCanvas.canvas.repaintAndWait();
         GameCanvas.sleep(60L);
      }

      this.flashScreen(graphics, 7, color);
   }

   /**
    * Alternates black on even counts and the chosen colour on odd counts, 60 ms apart, so 7
    * flashes show black four times and the colour three times; the letterbox is kept on top.
    */
   public void flashScreen(Graphics graphics, int flashes, int color) {
      for(int index = 0; index < flashes; ++index) {
         if((index & 1) == 0) {
            graphics.setColor(0);
         } else {
            graphics.setColor(this.colorForIndex(color));
         }

         graphics.fillRect(0, 0, this.viewportWidth, this.viewportHeight);
         this.drawLetterbox(graphics);
         GameCanvas.canvas.repaintAndWait();
         GameCanvas.sleep(60L);
      }

   }

   /**
    * Covers or reveals the scene with a grid of black squares. The grid is 12 x 14 cells of 16
    * pixels starting 6 pixels above the screen. Each cell is inset by the step plus a per-cell
    * shift of minus the row and minus or plus the column, so squares change size in a diagonal
    * sweep. Revealing redraws the scene each step as squares shrink; covering draws over the last
    * frame as they grow, from inset 11 down to -12. A reveal at step 1 gives cell (0, 0) a 14 x 14
    * square at (1, -5); fillRect draws nothing when width or height is zero or less.
    */
   public void transition(boolean reveal, int style) {
      int mode = 1;
      Graphics graphics = GameCanvas.screenGraphics;
      if(reveal) {
         // Revealing clears the black-screen bit first so the redrawn scene is visible under the
         // shrinking squares.
         this.effectFlags &= -2;
      }

      if(mode == 0) {
         int edge = 0;
         int minEdge = -13;
         int maxEdge = this.viewportWidth + 13;
         if(reveal) {
            edge = maxEdge;
         }

         while(edge >= minEdge && edge <= maxEdge) {
            this.drawFrame(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, edge, 220);
            graphics.fillRect(edge + 3, 0, 9, 220);
            graphics.fillRect(edge + 3 + 9 + 7, 0, 4, 220);
            if(reveal) {
               edge -= 13;
            } else {
               edge += 13;
            }

            this.drawLetterbox(graphics);
            GameCanvas.canvas.repaintAndWait();
            GameCanvas.pause();
         }
      } else if(mode == 1) {
         int cellSize = 16;
         byte pattern;
         if(reveal) {
            pattern = 5;
         } else {
            pattern = 6;
         }

         int steps = 24;
         int step = 0;
         int originX = 0;
         int originY = -6;

         while(step++ < steps) {
            if(reveal) {
               this.drawFrame(graphics);
            }

            graphics.setColor(0);

            for(int row = 0; row < 14; ++row) {
               int colShift = 0;
               int rowShift = 0;
               if(pattern == 1 || pattern == 5 || pattern == 6) {
                  rowShift = -row;
               } else if(pattern == 2 || pattern == 7 || pattern == 8) {
                  rowShift = row;
               }

               for(int col = 0; col < 12; ++col) {
                  if(pattern == 3 || pattern == 5 || pattern == 7) {
                     colShift = -col;
                  } else if(pattern == 4 || pattern == 6 || pattern == 8) {
                     colShift = col;
                  }

                  int shift = colShift + rowShift;
                  int inset = reveal?step:12 - step;
                  graphics.fillRect(originX + col * cellSize + inset + shift, originY + row * cellSize + inset + shift, cellSize - (inset + shift) * 2, cellSize - (inset + shift) * 2);
               }
            }

            this.drawLetterbox(graphics);
            GameCanvas.canvas.repaintAndWait();
            GameCanvas.sleep(60L);
         }
      }

      // After covering, the black-screen bit stays set so later frames stay black until a reveal,
      // and the bars are dropped.
      if(!reveal) {
         this.effectsActive = true;
         this.effectFlags |= 1;
         this.letterboxHeight = 0;
      }

   }

   /**
    * Returns true when the game is activated or global variable 0 lies in the half-open zoneRange
    * window. Otherwise it returns true if feature 3 is granted, or shows a fixed message and
    * returns false.
    */
   public boolean checkPlayerInZone() {
      if(!GameCanvas.activated && (GameCanvas.globalVars[0] < GameCanvas.zoneRange[0] || GameCanvas.globalVars[0] >= GameCanvas.zoneRange[1])) {
         if(GameCanvas.checkFeature(3)) {
            return true;
         } else {
            GameUi.drawTextBox(GameCanvas.screenGraphics, "脚踏实地也很好", 20, 1);
            return false;
         }
      } else {
         return true;
      }
   }

   public void showHeroDetail(int heroId) {
      GameUi.showCharacterDetail(GameCanvas.screenGraphics, heroId);
   }

   /**
    * 0 is white, 1 red, and every other index black.
    */
   public int colorForIndex(int colorIndex) {
      if(colorIndex == 0) {
         return 16777215;
      } else if(colorIndex == 1) {
         return 16711680;
      } else if(colorIndex == 2) {
         return 0;
      } else {
         return 0;
      }
   }

   /**
    * Images must be restored before label 0 runs, since its script may draw.
    */
   public void enterScene() {
      this.restoreResources();
      this.jumpToLabel(0);
   }

   /**
    * Shows one frame of the scene before starting sound 2 and running label 1.
    */
   public void startScene() {
      UiCanvas canvas = GameCanvas.canvas;
      this.drawFrame(canvas.getBufferGraphics());
      canvas.repaintAndWait();
      GameUtils.playSound(2, true);
      this.jumpToLabel(1);
   }

   public void exitScene() {
      this.jumpToLabel(2);
   }

   /**
    * Key bit 4096 opens the shop menu and 8192 the settings menu, at most one per frame; keys are
    * cleared afterwards so the press is not also seen by sprites. The OK key runs label 8.
    */
   public void handleInput() {
      if(UiCanvas.isKeyPressed(4096)) {
         GameUi.runShopMenu();
         GameCanvas.canvas.resetBox();
         UiCanvas.clearKeys();
      } else if(UiCanvas.isKeyPressed(8192)) {
         GameUi.runSettingsMenu();
         GameCanvas.canvas.resetBox();
         UiCanvas.clearKeys();
      }

      if(UiCanvas.isOkPressed()) {
         this.jumpToLabel(8);
      }

   }

   public void runExitLabel() {
      this.jumpToLabel(3);
   }

   /**
    * Rebuilds the follow chain from the party order. Member 0's sprite (found by its side value)
    * becomes heroSprite, follows nothing and becomes the camera target; each later member with a
    * sprite follows the previous linked one. With sides [2, 0, 3], heroSprites[2] leads, [0]
    * follows it and [3] follows [0]. Linked sprites are made visible and active; the camera target
    * is set directly, so previousCameraTarget is not updated.
    */
   public void linkHeroSprites() {
      AnimFrames leader = null;
      short[] spriteIndices = new short[GameCanvas.party.memberCount];

      for(int index = 0; index < spriteIndices.length; ++index) {
         spriteIndices[index] = GameCanvas.party.members[index].side;
      }

      for(int index = 0; index < spriteIndices.length; ++index) {
         if(this.heroSprites[spriteIndices[index]] != null) {
            if(index == 0) {
               this.heroSprite = this.heroSprites[spriteIndices[index]];
               this.heroSprite.followTarget = null;
               this.cameraTarget = this.heroSprite;
               leader = this.heroSprite;
            } else {
               this.heroSprites[spriteIndices[index]].follow(leader);
               leader = this.heroSprites[spriteIndices[index]];
            }

            leader.visible = true;
            leader.active = true;
         }
      }

   }

   static {
      // Particle buffers exist from class load, the effects start uninitialised and animated, and
      // the streak effect uses 20 of the 120 particle slots.
      pendingId = -1;
      particleX = new int[120];
      particleY = new int[120];
      particleSize = new int[120];
      particleDrift = new int[120];
      particleKind = new byte[120];
      windDir = 0;
      windTimer = 0;
      starsInitialized = false;
      bubblesInitialized = false;
      animating = true;
      bubbleCount = 20;
   }
}
