/*
 * Map objects that tie a sprite's animation playback to a position, hit and attack boxes, a level
 * value and a flag word, all read from a level stream by load. update moves an object by its
 * velocity, or replays a followed object's recent states, and marks whether it is on screen.
 * interact picks one behaviour from the flag bits: hero steering, enemy patrol and chase, chests,
 * pickups, switches or scene exits. advanceFrame steps through the animation cells. Script events
 * write the object's type, group and animIndex into world.scriptVar fields before calling
 * world.jumpToLabel. The statics state, patrolCount and lastLayer are shared by every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are built empty (for copyOf), from a sprite file (hidden and inactive), or bound to a
 * Window and then filled by load followed by initBehavior.
 */
public class AnimFrames {

    /**
     * Window whose map, script variables, hero and spare sprites this object reads and writes.
     * Only the Window constructor and copyOf set it, and nearly every behaviour and drawing method
     * dereferences it.
     */
    public Window world;
    /**
     * 组ID
     */
    public short group;
    /**
     * Read as an unsigned byte by load and reported as scriptVar1 (or scriptVar4 for the other
     * party) in every script event. load and copyOf leave group untouched.
     */
    public short type;
    /**
     * Held by reference, so copyOf hands the same SpriteData to the copy, and release on either
     * one releases the shared data.
     */
    public SpriteData sprite;
    /**
     * Row of sprite.cellFrames being played. It also indexes the bound arrays in currentLeft and
     * the other current* getters. setAnimation wraps non-negative values modulo the animation
     * count.
     */
    public int animIndex;
    /**
     * Animation that was replaced by the last setAnimation call that got past its early return.
     */
    public int prevAnimIndex;
    /**
     * 当前帧的顺序
     */
    public int frameTick;
    /**
     * Cell drawn by drawAt: the low 10 bits of the current cellFrames entry.
     */
    public int frameId;
    /**
     * Ticks spent on the current entry. advanceFrame compares it with bits 10–15 of that entry and
     * resets it on each step.
     */
    public int frameTimer;
    /**
     * When false, advanceFrame holds the last entry instead of wrapping to entry 0. steer sets it
     * to true for walking, and followers copy it from history.
     */
    public boolean loop = true;
    /**
     * Set when the last entry's time runs out. Only setAnimation clears it.
     */
    public boolean animEnded;
    /**
     * Level value. canClimb refuses while it is 0, climb sets it to lastLayer going up and to 1
     * coming down, and followers copy it from their target.
     */
    public int offsetX;
    /**
     * Height level taken from collision cells (0, 2, 4 or 6, or 8 while climbing). collidesWith
     * and attackHits without crossGroup only match objects on the same level, and
     * resolveTileCollision skips all work at 8.
     */
    public int offsetY;
    /**
     * Bits from load: 1 flipX, 2 flipY, 4 visible, 8 active, 32 hero, 64 solid, 128
     * camera-relative, 256 object-to-object script events, 1024 move to target, 2048 enemy, 4096
     * chest, 8192 hero marker, 16384 spare sprite, 32768 switch, 65536 contact-active, 131072
     * pickup, 524288 scene exit.
     */
    public int flags;
    public boolean flipX;
    public boolean flipY;
    /**
     * 启用标志
     */
    public boolean active = true;
    /**
     * 可见标志
     */
    public boolean visible;
    /**
     * When true, advanceFrame hides the object through setVisible(false) each time its animation
     * reaches the end, whether or not it loops.
     */
    public boolean solid;
    /**
     * Recomputed by update for non-followers. follow sets it to true, and updateFollow re-snaps a
     * follower that is off screen.
     */
    public boolean onScreen = true;
    /**
     * When true, posX and posY are screen coordinates: drawAt ignores the camera offset, and
     * update tests the hit box against the viewport.
     */
    public boolean relativeToCamera = false;
    /**
     * hitBox[0]:x1<br>
     * hitBox[1]:y1<br>
     *
     * hitBox[2]:x2<br>
     * hitBox[3]:y2<br>
     * 被攻击范围
     */
    public short[] hitBox = new short[0];
    /**
     * attackBox[0]:x1<br>
     * attackBox[1]:y1<br>
     *
     * attackBox[2]:x2<br>
     * attackBox[3]:y2<br>
     * 攻击范围
     */
    public short[] attackBox = new short[0];
    /**
     * Trailing shorts of the load record. Their meaning depends on the behaviour: the hero's
     * heroSprites slot, an enemy's respawn switch and battle id, chest rewards, pickup kind and
     * value, or scene-exit target. Like hitBox and attackBox, the default is an empty array, so
     * objects not filled by load fail the fixed-index reads.
     */
    public short[] params = new short[0];
    /**
     * For the spare sprite, the object it is shown above. update keeps it just under that object's
     * top bound.
     */
    public AnimFrames anchor = null;
    /**
     * Shared by every instance. climb switches it between 0 and 2 (climbing), updateFollow also
     * handles 1, and useObject adds 8 to the direction while it is 2.
     */
    public static int state = 0;
    /**
     * Object this one trails. While set, update runs updateFollow instead of applying velocity.
     */
    public AnimFrames followTarget = null;
    /**
     * Two slots of {posX, posY, offsetX, offsetY, animIndex % 8, loop} used as a two-entry delay
     * queue by recordHistory.
     */
    public int[][] history = null;
    /**
     * Slot last written in history. For chests, initBehavior stores the chest's mapFlags bit
     * number here instead.
     */
    private int historyWriteIndex = 0;
    /**
     * Slot the follower replays next. It only advances while the target is moving.
     */
    private int historyReadIndex = 0;
    /**
     * Filled slots: follow starts it at 1, the first recordHistory raises it to 2, and nothing
     * lowers it.
     */
    private int historyCount = 0;

    /** 当前位置 */
    public int posX;
    public int posY;
    /** 上一帧位置 */
    public int prevX;
    /**
     * Positions before update's last velocity step. resolveTileCollision uses the distance moved
     * since then to size its corner slides.
     */
    public int prevY;
    /**
     * Goal used while flag bit 10 is set. update snaps to it when within one step.
     */
    public int targetX;
    public int targetY;
    /**
     * Pixels per tick: 8 for the hero, and for enemies 2 while patrolling and 6 while chasing.
     */
    public int speed;
    public int velX;
    public int velY;
    /**
     * Ticks an inactive enemy has spent idle inside the map. Reset when a battle starts.
     */
    private int idleTicks = 0;
    /**
     * Patrol box from randomizePatrol. One axis spans the random range and the other is pinned to
     * the current position.
     */
    private int patrolMinX;
    private int patrolMinY;
    private int patrolMaxX;
    private int patrolMaxY;
    /**
     * True while an enemy chases the hero. When false, moveAi clamps the enemy into its patrol
     * box.
     */
    private boolean canMove = true;
    /**
     * Axis the patrol moves along, chosen at random by randomizePatrol.
     */
    private boolean patrolAxisX = true;
    public static boolean recording = false;
    /**
     * Running count of chests seen by initBehavior. It gives each chest its bit in
     * GameCanvas.mapFlags[GameCanvas.mapIndex].
     */
    public static int patrolCount = 0;
    /**
     * offsetX given to the spare sprite and to the hero when it starts climbing.
     */
    public static int lastLayer = 2;

    /**
     * Leaves world null and the arrays empty. copyOf fills the fields afterwards.
     */
    public AnimFrames() {
    }

    /**
     * Any exception from loading the SpriteData is swallowed, which leaves sprite null.
     * advanceFrame copes with that, but setAnimation and the drawing methods do not.
     */
    public AnimFrames(String spriteFile, int palette, boolean preload) {
        try {
            this.sprite = new SpriteData(spriteFile, palette, preload);
        } catch (Exception e) {
        }
        this.visible = false;
        this.active = false;
    }

    /**
     * Binds the object to its Window. Everything else comes from load.
     */
    public AnimFrames(Window wd) {
        this.world = wd;
    }
    /**
     * Reads one object record: a length short, then 28 bytes of fixed fields, then the params.
     * Boxes are stored as x, y, width and height and are turned into corner pairs.
     */
    public void load(DataInputStream ds) throws IOException {
        // The length excludes its own two bytes, so the bytes left after the 28 fixed ones are
        // params of two bytes each. For example, 36 gives (36 − 28) / 2 = 4 params.
        int total= (ds.readShort() - 28) / 2;
        this.type = (short)ds.readUnsignedByte();
        this.animIndex = ds.readUnsignedByte();
        this.offsetX= ds.readByte();
        // The visibility and activity bits are copied into fields below, so later setFlag calls
        // for those indexes change the fields rather than these bits.
        this.flags= ds.readInt();
        this.flipX=(this.flags & 1) != 0;
        this.flipY=(this.flags & 2) != 0;
        this.visible=(this.flags & 4) != 0;
        this.active =(this.flags & 8) != 0;
        this.solid=(this.flags & 64) != 0;
        this.relativeToCamera=(this.flags & 128) != 0;
        // One byte in the record is not used by any field.
        ds.skipBytes(1);
        this.posX= ds.readShort();
        this.posY= ds.readShort();
        // Stored as x1, y1, x2, y2 relative to posX and posY. For example, x −8 with width 16
        // becomes x1 −8 and x2 8.
        this.hitBox=new short[4];
        this.hitBox[0]= ds.readShort();
        this.hitBox[1]= ds.readShort();
        this.hitBox[2]= ds.readShort();
        this.hitBox[2]=(short)(this.hitBox[0] + this.hitBox[2]);
        this.hitBox[3]= ds.readShort();
        this.hitBox[3]=(short)(this.hitBox[1] + this.hitBox[3]);
        this.attackBox=new short[4];
        this.attackBox[0]= ds.readShort();
        this.attackBox[1]= ds.readShort();
        this.attackBox[2]= ds.readShort();
        this.attackBox[2]=(short)(this.attackBox[0] + this.attackBox[2]);
        this.attackBox[3]= ds.readShort();
        this.attackBox[3]=(short)(this.attackBox[1] + this.attackBox[3]);
        // With no params, the previous array is kept, which is the empty default for a fresh
        // object.
        if (total != 0) {
            this.params = new short[total];
            for (int i = 0; i < total; i++) {
                this.params[i] = ds.readShort();
            }
        }
    }

    /**
     * Clone of this object made through copyOf.
     */
    public AnimFrames copy() {
        return this.copyOf(this);
    }

    /**
     * Builds an independent object from eventObj, ignoring this. The box and param arrays get
     * fresh copies, so changes such as enlargeAttackBox stay with one object, while world and
     * sprite are shared. group, speed, targets, follow history, anchor and patrol state are not
     * copied. eventObj's arrays must be non-null, so it cannot have been released.
     */
    public AnimFrames copyOf(AnimFrames eventObj) {
        AnimFrames animObj = new AnimFrames();
        animObj.world = eventObj.world;
        animObj.type = eventObj.type;
        animObj.sprite = eventObj.sprite;
        animObj.animIndex = eventObj.animIndex;
        animObj.prevAnimIndex = eventObj.prevAnimIndex;
        animObj.frameTick = eventObj.frameTick;
        animObj.frameId = eventObj.frameId;
        animObj.frameTimer = eventObj.frameTimer;
        animObj.loop = eventObj.loop;
        animObj.animEnded = eventObj.animEnded;
        animObj.offsetX = eventObj.offsetX;
        animObj.offsetY = eventObj.offsetY;
        animObj.flags = eventObj.flags;
        animObj.flipX = eventObj.flipX;
        animObj.flipY = eventObj.flipY;
        animObj.active = eventObj.active;
        animObj.visible = eventObj.visible;
        animObj.onScreen = eventObj.onScreen;
        animObj.solid = eventObj.solid;
        animObj.relativeToCamera = eventObj.relativeToCamera;
        animObj.posX = eventObj.posX;
        animObj.posY = eventObj.posY;
        animObj.velX = eventObj.velX;
        animObj.velY = eventObj.velY;
        animObj.hitBox = new short[eventObj.hitBox.length];
        System.arraycopy(eventObj.hitBox, 0, animObj.hitBox, 0, eventObj.hitBox.length);
        animObj.attackBox = new short[eventObj.attackBox.length];
        System.arraycopy(eventObj.attackBox, 0, animObj.attackBox, 0, eventObj.attackBox.length);
        animObj.params = new short[eventObj.params.length];
        System.arraycopy(eventObj.params, 0, animObj.params, 0, eventObj.params.length);
        return animObj;
    }

    /**
     * Frees the sprite and drops the arrays. Afterwards, collision, drawing and param access on
     * this object throw.
     */
    public void release() {
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }

        this.hitBox = null;
        this.attackBox = null;
        this.params = null;
    }

    /**
     * Indexes 0–3, 6 and 7 go to the matching fields (2 and 3 through the setters, so script hooks
     * can fire). Every other index toggles that bit of flags. For example, setFlag(10, true) sets
     * 1024, which starts a move to targetX and targetY in update.
     */
    public void setFlag(int flagIndex, boolean flagValue) {
        if (flagIndex == 0) {
            this.flipX = flagValue;
        } else if (flagIndex == 1) {
            this.flipY = flagValue;
        } else if (flagIndex == 2) {
            this.setVisible(flagValue);
        } else if (flagIndex == 3) {
            this.setActive(flagValue);
        } else if (flagIndex == 6) {
            this.solid = flagValue;
        } else if (flagIndex == 7) {
            this.relativeToCamera = flagValue;
        } else if (flagValue) {
            this.flags |= 1 << flagIndex;
        } else {
            this.flags &= ~(1 << flagIndex);
        }
    }

    /**
     * Reads the same mapping as setFlag, so indexes 0–3, 6 and 7 report the fields and not the
     * load-time bits in flags.
     */
    public boolean getFlag(int flagIndex) {
        if (flagIndex == 0) {
            return this.flipX;
        } else if (flagIndex == 1) {
            return this.flipY;
        } else if (flagIndex == 2) {
            return this.visible;
        } else if (flagIndex == 3) {
            return this.active;
        } else if (flagIndex == 6) {
            return this.solid;
        } else {
            return flagIndex == 7 ? this.relativeToCamera : (this.flags & 1 << flagIndex) != 0;
        }
    }

    /**
     * Turning the object off outside a battle while GameCanvas.window.scriptStopped holds records
     * it in scriptVar1–3 but jumps to no label.
     */
    public void setActive(boolean aEnable) {
        this.active = aEnable;
        if(!aEnable && Battle.instance == null && GameCanvas.window.scriptStopped){
            world.scriptVar1 = this.type;
            world.scriptVar2 = this.group;
            world.scriptVar3 = this.animIndex;
        }
    }

    /**
     * Hiding the object under the same conditions as setActive records it and jumps to label 11.
     */
    public void setVisible(boolean enable) {
        this.visible = enable;
        if(!enable && Battle.instance == null && GameCanvas.window.scriptStopped){
            world.scriptVar1 = this.type;
            world.scriptVar2 = this.group;
            world.scriptVar3 = this.animIndex;
            world.jumpToLabel(11);
        }
    }

    /**
     * Number of animations, that is, rows of cellFrames, not the cells of one animation.
     */
    public int getFrameCount() {
        return this.sprite.cellFrames.length;
    }

    /**
     * Indexes past the end are ignored. A negative index throws.
     */
    public void setParam(int attackType, int attackValue) {
        if (attackType >= this.params.length) {
            return;
        }

        this.params[attackType] = (short)attackValue;
    }

    /**
     * Returns −1 for indexes past the end, which callers cannot tell apart from a stored −1.
     */
    public short getParam(int attackType) {
        if (attackType >= this.params.length) {
            return -1;
        }

        return this.params[attackType];
    }

    /**
     * 播放动画
     * @param animId
     * @param force 是否覆盖同一个动画（true=总是重置动画）
     */
    public void setAnimation(int animId, boolean force) {
        // With force false, replaying the current animation leaves its progress untouched.
        if (!force && this.animIndex == animId) {
            return;
        }

        this.prevAnimIndex = this.animIndex;
        this.animIndex = animId;
        this.frameTick = 0;
        // A negative animId is stored unwrapped and leaves frameId as it was.
        if (this.animIndex >= 0) {
            // For example, with 7 animations, animId 9 becomes 2.
            this.animIndex %= this.sprite.cellFrames.length;
            this.frameId = this.sprite.cellFrames[this.animIndex][0] & 1023;
        }

        this.frameTimer = 0;
        this.animEnded = false;
    }

    /**
     * 逐帧执行动画
     */
    public void advanceFrame() {
        // Counts one tick, then moves to the next entry once frameTimer reaches that entry's
        // duration. With no sprite, only the timer moves. Since the timer is at least 1 here,
        // entries of duration 0 and 1 both last one call.
        ++this.frameTimer;
        if (this.sprite != null && this.frameTick < this.sprite.cellFrames[this.animIndex].length) {
            // Duration is bits 10–15 of the entry. For example, 0x1407 shows cell 7 for 5 ticks.
            if (this.frameTimer < (this.sprite.cellFrames[this.animIndex][this.frameTick] & 0xFFFF) >> 10) {
                return;
            }

            ++this.frameTick;
            // End of animation. The script hook, hiding and loop handling all run in this order.
            if (this.frameTick >= this.sprite.cellFrames[this.animIndex].length) {
                this.animEnded = true;
                // Objects with bit 256 raise label 9 outside a battle while scripts are stopped.
                if((this.flags & 256) != 0 && Battle.instance == null && GameCanvas.window.scriptStopped){
                    world.scriptVar1 = this.type;
                    world.scriptVar2 = this.group;
                    world.scriptVar3 = this.animIndex;
                    world.jumpToLabel(9);
                }

                // Runs before the loop check, so looping solid objects are also hidden after every
                // pass.
                if (this.solid && this.animEnded) {
                    this.setVisible(false);
                }

                if (this.loop) {
                    this.frameTick = 0;
                } else {
                    --this.frameTick;
                }
            }

            // Recomputed even when the entry did not change, such as a non-looping animation held
            // on its last cell.
            this.frameId = this.sprite.cellFrames[this.animIndex][this.frameTick] & 1023;
            this.frameTimer = 0;
        }
    }

    /**
     * Sum of the entry durations of the current animation. For example, entries lasting 5, 5 and
     * 10 ticks give 20.
     */
    public int totalDuration() {
        int duration = 0;

        for(int i = 0; i < this.sprite.cellFrames[this.animIndex].length; ++i) {
            duration += (this.sprite.cellFrames[this.animIndex][i] & 0xFFFF) >> 10;
        }

        return duration;
    }

    /**
     * Bound getters take an animation index into the sprite's bound arrays. They are relative to
     * posX and posY.
     */
    public int getFrameLeft(int frameIndex) {
        return this.sprite.boundLeft[frameIndex];
    }

    public int getFrameRight(int frameIndex) {
        return this.sprite.boundRight[frameIndex];
    }

    public int getFrameTop(int frameIndex) {
        return this.sprite.boundTop[frameIndex];
    }

    public int getFrameBottom(int frameIndex) {
        return this.sprite.boundBottom[frameIndex];
    }

    /**
     * Bounds of the current animation, looked up by animIndex rather than frameId.
     */
    public int currentLeft() {
        return this.sprite.boundLeft[this.animIndex];
    }

    public int currentRight() {
        return this.sprite.boundRight[this.animIndex];
    }

    public int currentTop() {
        return this.sprite.boundTop[this.animIndex];
    }

    public int currentBottom() {
        return this.sprite.boundBottom[this.animIndex];
    }

    /**
     * Width of the current animation's bounds. For example, left −8 and right 8 give 16.
     */
    public int currentWidth() {
        return this.getFrameRight(this.animIndex) - this.getFrameLeft(this.animIndex);
    }

    public int currentHeight() {
        return this.getFrameBottom(this.animIndex) - this.getFrameTop(this.animIndex);
    }

    public void draw(Graphics g) {
        this.drawAt(g, 0, 0);
    }

    /**
     * Camera-relative objects are drawn at their own coordinates. Others are shifted by the given
     * offset, which draw passes as 0, 0.
     */
    public void drawAt(Graphics g, int offsetX, int offsetY) {
        int x = this.posX;
        int y = this.posY;
        if (!this.relativeToCamera) {
            x = this.posX - offsetX;
            y = this.posY - offsetY;
        }

        this.sprite.drawCell(g, x, y, this.flipX, this.flipY, this.frameId);
    }

    /**
     * Redraws tiles of one map layer that lie under the sprite's current bounds and whose column
     * of filled tiles extends to or past posY. It also redraws any later image layers over those
     * tiles, so they cover what was drawn before.
     */
    public void drawTiles(int layerIndex, Graphics g) {
        int left = this.posX + this.currentLeft();
        int right = this.posX + this.currentRight();
        int top = this.posY + this.currentTop();
        int bottom = this.posY + this.currentBottom();
        // Pixel bounds become tile indexes clamped to the map, so a sprite partly off the map only
        // visits edge tiles.
        int leftTile = left / this.world.map.tileWidth;
        int topTile = top / this.world.map.tileHeight;
        int rightTile = right / this.world.map.tileWidth;
        int bottomTile = bottom / this.world.map.tileHeight;
        leftTile = GameUtils.clampValue(leftTile, 0, this.world.map.columns - 1);
        rightTile = GameUtils.clampValue(rightTile, 0, this.world.map.columns - 1);
        topTile = GameUtils.clampValue(topTile, 0, this.world.map.rows - 1);
        bottomTile = GameUtils.clampValue(bottomTile, 0, this.world.map.rows - 1);

        // Columns run left to right with rows top to bottom, and tiles are stored row-major in the
        // layer.
        for(int x = leftTile; x <= rightTile; ++x) {
            for(int y = topTile; y <= bottomTile; ++y) {
                int tileIndex = y * this.world.map.columns + x;
                if (tileIndex <= this.world.map.layers[layerIndex].tiles.length - 1) {
                    short tileId = this.world.map.layers[layerIndex].tiles[tileIndex];
                    // −1 marks an empty tile. Only filled tiles are redrawn.
                    if (tileId != -1) {
                        boolean end = false;
                        // start walks down the column to the first empty row, or to rows at the
                        // map edge. For example, if rows 3–5 are filled and row 6 is empty, start
                        // ends at 6.
                        int start = y;

                        // 向下查找该列连续图块的末端
                        while(!end) {
                            if (this.world.map.layers[layerIndex].tiles[tileIndex] == -1) {
                                end = true;
                            } else {
                                ++start;
                                if (start >= this.world.map.rows) {
                                    end = true;
                                }
                            }

                            tileIndex += this.world.map.columns;
                        }

                        // start * tileHeight is where the filled run ends in pixels. Only runs
                        // reaching the sprite's foot at posY or below are drawn.
                        if (start * this.world.map.tileHeight >= this.posY) {
                            // Drawn at the tile's screen position, using the map's scroll offset.
                            this.world.map.layers[layerIndex].drawTile(g, x * this.world.map.tileWidth - this.world.map.offsetX, y * this.world.map.tileHeight - this.world.map.offsetY, tileId);

                            // Image layers (kind 0) from this layer upward whose rectangle touches
                            // the tile are repainted whole, keeping their stacking above the tile.
                            for(int i = layerIndex; i < this.world.map.layerCount; ++i) {
                                int layerX = this.world.map.layers[i].x;
                                int layerY = this.world.map.layers[i].y;
                                if (this.world.map.layers[i].image != null && this.world.map.layers[i].kind == 0) {
                                    int width = this.world.map.layers[i].image.getWidth();
                                    int height = this.world.map.layers[i].image.getHeight();
                                    if (UiCanvas.rectsOverlap(x * this.world.map.tileWidth, y * this.world.map.tileHeight, x * this.world.map.tileWidth + this.world.map.tileWidth, y * this.world.map.tileHeight + this.world.map.tileHeight, layerX, layerY, layerX + width, layerY + height)) {
                                        this.world.map.drawLayer(g, i);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Repaints one image layer clipped to the sprite's on-screen bounds, only where the layer
     * overlaps the sprite and its bottom edge lies below posY.
     */
    public void drawClipped(int layerIndex, Graphics g) {
        int left = this.posX + this.currentLeft();
        int right = this.posX + this.currentRight();
        int top = this.posY + this.currentTop();
        int bottom = this.posY + this.currentBottom();
        int layerX = this.world.map.layers[layerIndex].x;
        int layerY = this.world.map.layers[layerIndex].y;
        int layerWidth = this.world.map.layers[layerIndex].image.getWidth();
        int layerHeight = this.world.map.layers[layerIndex].image.getHeight();
        if (UiCanvas.rectsOverlap(left, top, right, bottom, layerX, layerY, layerX + layerWidth, layerY + layerHeight) && layerY + layerHeight > this.posY) {
            // The clip is the sprite's bounds shifted by the map scroll. clipRect with the same
            // rectangle leaves it unchanged.
            g.setClip(left - this.world.map.offsetX, top - this.world.map.offsetY, right - left, bottom - top);
            g.clipRect(left - this.world.map.offsetX, top - this.world.map.offsetY, right - left, bottom - top);
            this.world.map.drawLayer(g, layerIndex);
            // Restores the full 176 × 220 clip for later drawing.
            UiCanvas.setClipRect(g, 0, 0, 176, 220);
        }

    }

    /**
     * Draws first, so the current cell is shown before its timer ticks.
     */
    public void drawAndAdvance(Graphics g) {
        this.drawAt(g, 0, 0);
        this.advanceFrame();
    }

    /**
     * Snaps this object onto target and starts the delay queue with target's current state in slot
     * 0 and one slot filled.
     */
    public void follow(AnimFrames target) {
        this.followTarget = target;
        this.onScreen = true;
        this.history = new int[2][6];
        this.history[0][0] = target.posX;
        this.history[0][1] = target.posY;
        this.history[0][2] = target.offsetX;
        this.history[0][3] = target.offsetY;
        // Only the low three bits of the animation are kept. For example, 11 becomes 3.
        this.history[0][4] = target.animIndex % 8;
        this.history[0][5] = target.loop ? 1 : 0;
        this.loop = target.loop;
        this.offsetX = target.offsetX;
        this.offsetY = target.offsetY;
        this.posX = target.posX;
        this.posY = target.posY;
        this.historyWriteIndex = 0;
        this.historyCount = 1;
        this.historyReadIndex = 0;
    }

    /**
     * Behaviour depends on the shared state. At 0 the follower trails through history, at 1 it is
     * forced active and trails, and at 2 it sits on the target.
     */
    private void updateFollow() {
        switch(state) {
            case 0:
                // A follower that was turned off or left the screen is snapped back and restarted.
                if (!this.active || !this.onScreen) {
                    this.follow(this.followTarget);
                    this.setAnimation(this.followTarget.animIndex % 8, true);
                }
                this.recordHistory();
                break;
            // Forced active each call.
            case 1:
                this.active = true;
                this.recordHistory();
                break;
            // Hidden inside the target while climbing. Its levels are copied from the target and
            // it is deactivated, once per activation.
            case 2:
                this.posX = this.followTarget.posX;
                this.posY = this.followTarget.posY;
                if (this.active) {
                    this.offsetX = this.followTarget.offsetX;
                    this.offsetY = this.followTarget.offsetY;
                    this.active = false;
                }
        }
    }

    /**
     * First call fills slot 1 without moving the follower. After that, each call replays slot
     * readIndex, then overwrites it with the target's present state. Trace: follow stores P0. Call
     * 1 stores P1. Call 2 moves to P0 and stores P2. Call 3 moves to P1 and stores P3. So the
     * follower lags two target steps.
     */
    private void recordHistory() {
        if (this.historyCount < 2) {
            this.historyWriteIndex = (this.historyWriteIndex + 1) % 2;
            this.history[this.historyWriteIndex][0] = this.followTarget.posX;
            this.history[this.historyWriteIndex][1] = this.followTarget.posY;
            this.history[this.historyWriteIndex][2] = this.followTarget.offsetX;
            this.history[this.historyWriteIndex][3] = this.followTarget.offsetY;
            this.history[this.historyWriteIndex][4] = this.followTarget.animIndex % 8;
            this.history[this.historyWriteIndex][5] = this.followTarget.loop ? 1 : 0;
            ++this.historyCount;
        } else {
            this.posX = this.history[this.historyReadIndex][0];
            this.posY = this.history[this.historyReadIndex][1];
            this.offsetX = this.history[this.historyReadIndex][2];
            this.offsetY = this.history[this.historyReadIndex][3];
            this.loop = this.history[this.historyReadIndex][5] == 1;
            // force is false, so replaying the animation already shown does not restart it.
            this.setAnimation(this.history[this.historyReadIndex][4], false);
            this.velX = this.followTarget.velX;
            this.velY = this.followTarget.velY;
            // While the target stands still, the queue is frozen and the same slot is replayed, so
            // the follower stops two steps behind.
            if (this.followTarget.velX == 0 && this.followTarget.velY == 0) {
                this.velX = 0;
                this.velY = 0;
            } else {
                this.historyWriteIndex = this.historyReadIndex;
                this.history[this.historyWriteIndex][0] = this.followTarget.posX;
                this.history[this.historyWriteIndex][1] = this.followTarget.posY;
                this.history[this.historyWriteIndex][2] = this.followTarget.offsetX;
                this.history[this.historyWriteIndex][3] = this.followTarget.offsetY;
                this.history[this.historyWriteIndex][4] = this.followTarget.animIndex % 8;
                this.history[this.historyWriteIndex][5] = this.followTarget.loop ? 1 : 0;
                this.historyReadIndex = (this.historyReadIndex + 1) % 2;
            }
        }

    }

    /**
     * Keeps the spare sprite on its anchor, then either follows or moves by velocity, clamps the
     * hero to the map, finishes flag-10 moves and recomputes onScreen. Followers skip everything
     * after the follow step.
     */
    public void update() {

        if (this == this.world.spareSprite && this.active && this.anchor != null) {
            this.world.spareSprite.posX = this.anchor.posX;
            // Five pixels below the anchor's top bound. linkTo places it at that bound without the
            // 5.
            this.world.spareSprite.posY = this.anchor.posY + this.anchor.currentTop() + 5;
        }

        if (this.followTarget != null) {
            this.updateFollow();
        } else {
            // Saved before moving so resolveTileCollision can measure this tick's motion.
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX += this.velX;
            this.posY += this.velY;
            if (this == this.world.heroSprite) {
                // Keeps the hit box on the map. For example, with hitBox x −8..7 and a map 320
                // wide, posX stays within 8..313.
                this.posX = GameUtils.clampValue(this.posX, 0 - this.hitBox[0], this.world.mapWidth - this.hitBox[2]);
                this.posY = GameUtils.clampValue(this.posY, 0 - this.hitBox[1], this.world.mapHeight - this.hitBox[3]);
            }

            // Flag 10 is a move to targetX and targetY. Each axis snaps once it is within one
            // velocity step.
            if (this.getFlag(10)) {
                // For example, at 100 moving 6 per tick toward 104, the distance 4 ≤ 6, so posX
                // becomes 104.
                if (Math.abs(this.posX - this.targetX) <= Math.abs(this.velX)) {
                    this.posX = this.targetX;
                }

                if (Math.abs(this.posY - this.targetY) <= Math.abs(this.velY)) {
                    this.posY = this.targetY;
                }

                // Both axes arrived, so the object stops and flag 10 is cleared.
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.velX = 0;
                    this.velY = 0;
                    this.setFlag(10, false);
                }
            }

            // Camera-relative objects test the hit box against the viewport from 0, 0. Others test
            // their animation bounds against the camera rectangle.
            if (this.relativeToCamera) {
                this.onScreen = this.posX + this.hitBox[2] >= 0 && this.posX + this.hitBox[0] <= this.world.viewportWidth && this.posY + this.hitBox[3] >= 0 && this.posY + this.hitBox[1] <= this.world.viewportHeight;
            } else {
                this.onScreen = this.posX + this.currentRight() >= this.world.cameraX && this.posX + this.currentLeft() <= this.world.cameraX + this.world.viewportWidth && this.posY + this.currentBottom() >= this.world.cameraY && this.posY + this.currentTop() <= this.world.cameraY + this.world.viewportHeight;
            }

        }
    }

    /**
     * Overlap of both hit boxes in map coordinates. A null obj gives false.
     */
    public boolean collidesWith(AnimFrames obj, boolean crossGroup) {
        if (obj == null) {
            return false;
        } else {
            boolean hit = GameUtils.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[3], obj.posX + obj.hitBox[0], obj.posY + obj.hitBox[1], obj.posX + obj.hitBox[2], obj.posY + obj.hitBox[3]);
            // Without crossGroup, a hit also needs both objects on the same offsetY level.
            return crossGroup ? hit : this.offsetY == obj.offsetY && hit;
        }
    }

    /**
     * Overlap of this object's attack box with obj's hit box, with the same null and level rules
     * as collidesWith.
     */
    public boolean attackHits(AnimFrames obj, boolean crossGroup) {
        if (obj == null) {
            return false;
        } else {
            boolean hit = GameUtils.rectsOverlap(this.posX + this.attackBox[0], this.posY + this.attackBox[1], this.posX + this.attackBox[2], this.posY + this.attackBox[3], obj.posX + obj.hitBox[0], obj.posY + obj.hitBox[1], obj.posX + obj.hitBox[2], obj.posY + obj.hitBox[3]);
            return crossGroup ? hit : this.offsetY == obj.offsetY && hit;
        }
    }

    /**
     * Sets up behaviour from the flag bits after load. Chest and spare-sprite setup only run when
     * the enemy bit 2048 is clear.
     */
    public void initBehavior() {
        if ((this.flags & 32) != 0) {
            // The hero registers in world.heroSprites at slot params[0] and gets speed 8 and a
            // fixed hit box 15 wide and 14 tall around its foot.
            this.world.heroSprites[this.params[0]] = this;
            this.speed = 8;
            this.hitBox[0] = -8;
            this.hitBox[1] = -12;
            this.hitBox[2] = 7;
            this.hitBox[3] = 2;
        }
        // Runs for every object. If offsetX is non-zero, it sets offsetY from the collision tile
        // under the hit box.
        this.canClimb();

        if ((this.flags & 2048) != 0) {
            this.speed = 2;
            this.canMove = false;
            this.randomizePatrol();
            // An enemy's attack box serves as its detection area. moveAi scales it to ±48 while
            // chasing and back to ±32 while patrolling.
            this.attackBox[0] = -32;
            this.attackBox[1] = -32;
            this.attackBox[2] = 32;
            this.attackBox[3] = 32;
        } else {
            if ((this.flags & 4096) != 0) {
                {
                    // patrolCount gives each chest on the map its own bit in
                    // GameCanvas.mapFlags[GameCanvas.mapIndex], numbered in the order initBehavior runs. A set
                    // bit means the chest was already opened: it starts on its opened animation (0
                    // to 1, 2 to 3), and one whose sprite has more than 5 cells is hidden and
                    // moved to x = -100. The counter only grows here.
                    if((GameCanvas.mapFlags[GameCanvas.mapIndex] & (1 << patrolCount)) != 0){
                        if(this.animIndex == 0){
                            this.animIndex = 1;
                        }else if(this.animIndex == 2){
                            this.animIndex = 3;
                        }
                        if(this.sprite.getCellCount() > 5){
                            this.active = false;
                            this.visible = false;
                            this.posX = -100;
                        }
                    }
                }

                // The chest's bit number is kept for collectChest to set when the chest is opened.
                historyWriteIndex = patrolCount;
                patrolCount++;

                return;
            }
            if ((this.flags & 16384) != 0) {

                {
                    // Becomes the world's shared marker. solid makes advanceFrame hide it after
                    // each pass, which lets linkTo show it again.
                    world.spareSprite = this;
                    world.spareSprite.offsetX = lastLayer;
                    solid = true;
                }

                return;
            }
        }
    }

    /**
     * Nothing happens while UiCanvas.paused is set. The hero steers. Any other object fires its
     * contact triggers, then runs the first behaviour whose flag bit is set, in this priority
     * order.
     */
    public void interact() {
        if (!UiCanvas.paused) {
            if (this == this.world.heroSprite) {
                this.steer();
            } else {
                this.checkTriggers();
                if ((this.flags & 2048) != 0) {
                    this.moveAi();
                } else if ((this.flags & 131072) != 0) {
                    this.giveItem();
                } else if ((this.flags & 4096) != 0) {
                    this.collectChest();
                } else if ((this.flags & 8192) != 0) {
                    this.activateTarget();
                } else if ((this.flags & 32768) != 0) {
                    this.triggerSwitch();
                } else if ((this.flags & 65536) != 0) {
                    this.reactTo();
                } else if ((this.flags & 524288) != 0) {
                    this.useObject();
                }

            }
        }
    }


    /**
     * Scene exit. When the hero touches it at any level, it loads scene params[0] at params[1],
     * params[2] with direction params[3].
     */
    public void useObject() {
        if(collidesWith(world.heroSprite, true))
        {
            int scene = params[0];
            int x = params[1];
            int y = params[2];
            int dir = params[3];
            // While climbing, 8 is added, which is the same offset climb adds to the hero's
            // animation.
            if(AnimFrames.state == 2){
                dir+=8;
            }
            GameCanvas.loadScene(scene,x,y,dir);
        }
    }
    /**
     * Raises label 4 when the hero touches this hit box and label 5 when this attack box reaches
     * the hero, at any level. Objects with bit 256 also raise 6 (hit boxes) and 7 (attack box)
     * against other visible bit-256 objects, with the other object's identity in scriptVar4–6.
     */
    public void checkTriggers() {
        if (this.collidesWith(this.world.heroSprite, true)) {
            this.world.scriptVar1 = this.type;
            this.world.scriptVar2 = this.group;
            this.world.scriptVar3 = this.animIndex;
            this.world.jumpToLabel(4);
        }

        if (this.attackHits(this.world.heroSprite, true)) {
            this.world.scriptVar1 = this.type;
            this.world.scriptVar2 = this.group;
            this.world.scriptVar3 = this.animIndex;
            this.world.jumpToLabel(5);
        }

        if ((this.flags & 256) != 0) {
            for(int i = 0; i < this.world.updateCount; ++i) {
                if (this.world.updateList[i] != null && this.world.updateList[i].visible && (this.world.updateList[i].flags & 256) != 0 && this.world.updateList[i] != this) {
                    if (this.collidesWith(this.world.updateList[i], true)) {
                        this.world.scriptVar1 = this.type;
                        this.world.scriptVar2 = this.group;
                        this.world.scriptVar3 = this.animIndex;
                        this.world.scriptVar4 = this.world.updateList[i].type;
                        this.world.scriptVar5 = this.world.updateList[i].group;
                        this.world.scriptVar6 = this.world.updateList[i].animIndex;
                        this.world.jumpToLabel(6);
                    }

                    if (this.attackHits(this.world.updateList[i], true)) {
                        this.world.scriptVar1 = this.type;
                        this.world.scriptVar2 = this.group;
                        this.world.scriptVar3 = this.animIndex;
                        this.world.scriptVar4 = this.world.updateList[i].type;
                        this.world.scriptVar5 = this.world.updateList[i].group;
                        this.world.scriptVar6 = this.world.updateList[i].animIndex;
                        this.world.jumpToLabel(7);
                    }
                }
            }
        }

    }

    /**
     * Enemy logic. Enemies off the map do nothing. Inactive enemies wait. Active ones patrol,
     * chase the hero when the detection box reaches it, and start a battle on contact at the same
     * level.
     */
    public void moveAi() {
        // Map size in pixels taken from the global window's map.
        int mapWidth = GameCanvas.window.map.tileWidth * GameCanvas.window.map.columns;
        int mapHeight = GameCanvas.window.map.tileHeight * GameCanvas.window.map.rows;
        if (!GameUtils.inRange(this.posX, this.posY, 0, 0, mapWidth, mapHeight)) {
            return;
        } else if (!this.active) {
            this.velX = 0;
            this.velY = 0;
            ++this.idleTicks;

            // An enemy whose params[0] is 1 respawns after 300 inactive ticks. Others stay
            // inactive.
            if (this.idleTicks >= 300 && this.params[0] == 1) {
                this.active = true;
            }

        } else {
            // Patrol clamping comes before the reversal test below, so an enemy that overshot a
            // bound lands exactly on it and turns around.
            if (!this.canMove) {
                this.posX = GameUtils.clampValue(this.posX, this.patrolMinX, this.patrolMaxX);
                this.posY = GameUtils.clampValue(this.posY, this.patrolMinY, this.patrolMaxY);
            }

            this.resolveTileCollision();
            // Contact at the same level while GameUi.flagged is clear. The enemy is deactivated
            // before the battle so it is idle afterwards.
            if (!GameUi.flagged && this.active && this.collidesWith(this.world.heroSprite, false)) {
                this.idleTicks = 0;
                this.active = false;
                short battleId = this.params[1];
                // Picks a random entry of GameCanvas.spawnPoints before the battle starts.
                GameCanvas.spawnIndex = GameUtils.randomInRange(0, GameCanvas.spawnPoints.length - 1);
                GameUi.drawLoadingProgress(5);
                int result = (new Battle()).start(battleId, 1, 0);
                // A battle result of 2 loads scene 0 with −1 for position and direction. Any other
                // result jumps to label 12.
                if (2 == result) {
                    GameCanvas.loadScene(0, -1, -1, -1);
                } else {
                    world.jumpToLabel(12);
                }
                if (Battle.result != 2) {
                    GameCanvas.window.linkHeroSprites();
                }
            } else {
                // The detection box reaches the hero, so the enemy switches to chase mode once,
                // with a larger box and speed 6, then heads for the hero.
                if (this.attackHits(this.world.heroSprite, false)) {
                    if (!this.canMove) {
                        this.canMove = true;
                        this.enlargeAttackBox();
                        this.speed = 6;
                    }

                    // Passes this enemy's offset from the hero. setVelocityToward reverses the
                    // signs so the enemy closes in.
                    this.setVelocityToward(this.posX - this.world.heroSprite.posX, this.posY - this.world.heroSprite.posY);
                } else {
                    // Leaving chase restores the box and speed and starts a new patrol around the
                    // current spot.
                    if (this.canMove) {
                        this.canMove = false;
                        this.shrinkAttackBox();
                        this.speed = 2;
                        this.randomizePatrol();
                    }

                    // Velocity flips only on exact equality with a bound, which the clamp above
                    // guarantees once a bound is passed.
                    if (this.patrolAxisX) {
                        if (this.posX == this.patrolMinX || this.posX == this.patrolMaxX) {
                            this.velX *= -1;
                        }
                    } else if (this.posY == this.patrolMinY || this.posY == this.patrolMaxY) {
                        this.velY *= -1;
                    }
                }

            }
        }
    }
    /**
     * Picks an axis and a half-range from randomInRange(16, 24) around the current position, then
     * starts moving at ±speed along that axis.
     */
    private void randomizePatrol() {
        this.patrolAxisX = GameUtils.randomInRange(0, 1) == 0;
        int range = GameUtils.randomInRange(16, 24);
        if (this.patrolAxisX) {
            this.patrolMinX = this.posX - range;
            this.patrolMaxX = this.posX + range;
            this.patrolMaxY = this.posY;
            this.patrolMinY = this.posY;
            this.velX = (GameUtils.randomInRange(0, 1) == 0 ? 1 : -1) * this.speed;
            this.velY = 0;
        } else {
            this.patrolMinY = this.posY - range;
            this.patrolMaxY = this.posY + range;
            this.patrolMaxX = this.posX;
            this.patrolMinX = this.posX;
            this.velY = (GameUtils.randomInRange(0, 1) == 0 ? 1 : -1) * this.speed;
            this.velX = 0;
        }

    }
    /**
     * Splits speed between the axes in proportion to |dx| and |dy| and points against their signs.
     * For example, speed 6 with dx 30 and dy −10 gives 180 / 40 = 4 and 2, so velX is −4 and velY
     * is +2. With dx and dy both 0, each axis gets +speed.
     */
    private void setVelocityToward(int dx, int dy) {
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int speedX = this.speed;
        int speedY = this.speed;
        if (absDx != 0 || absDy != 0) {
            speedX = this.speed * absDx / (absDx + absDy);
            speedY = this.speed - speedX;
        }

        this.velX = (dx > 0 ? -1 : 1) * speedX;
        this.velY = (dy > 0 ? -1 : 1) * speedY;
    }

    /**
     * Scales the box by 3/2 with truncation toward zero. For example, ±32 becomes ±48.
     */
    private void enlargeAttackBox() {
        this.attackBox[0] *= 3;
        this.attackBox[1] *= 3;
        this.attackBox[2] *= 3;
        this.attackBox[3] *= 3;
        this.attackBox[0] /= 2;
        this.attackBox[1] /= 2;
        this.attackBox[2] /= 2;
        this.attackBox[3] /= 2;
    }

    /**
     * Scales the box by 2/3, so ±48 returns to ±32. Odd values do not round-trip: 7 becomes 10,
     * then 6.
     */
    private void shrinkAttackBox() {
        this.attackBox[0] *= 2;
        this.attackBox[1] *= 2;
        this.attackBox[2] *= 2;
        this.attackBox[3] *= 2;
        this.attackBox[0] /= 3;
        this.attackBox[1] /= 3;
        this.attackBox[2] /= 3;
        this.attackBox[3] /= 3;
    }

    /**
     * Chest. Touching it shows the marker if it is closed (animation 0 or 2) or its sprite has
     * more than 10 cells. Pressing key 256 opens it, pays out the rewards in params and records
     * the opening in the map's chest bits.
     */
    public void collectChest() {
        if(collidesWith(world.heroSprite, true)){
            if(animIndex == 0 || animIndex == 2 || sprite.getCellCount() > 10){
                this.linkTo(0);
            }
        }else return;

        // Needs at least 5 params: two kind/value pairs and gold. params[5] is optional.
        if(params != null && params.length >4 && UiCanvas.isKeyPressed(256)){
            GameUi.pendingFlush = true;
            if(animIndex == 0 || animIndex == 2 || sprite.getCellCount() > 10){
                String msg="";
                // params[5] equal to 1 marks the chest as locked.
                int lock = params.length >= 6 && params[5] == 1?1:0;
                boolean keyUsed = false;

                // A lock applies only while GameCanvas.menuItemSlot is 1 or lower, and opening it costs one
                // item 24. The search stops at the first slot holding item 24 even when its count
                // is 0; the chest then stays shut and the locked message is shown.
                if(GameCanvas.menuItemSlot <= 1 && lock != 0){
                    int i=0;
                    for (; i < GameCanvas.party.itemIds.length; i++) {
                        if(GameCanvas.party.itemIds[i] == 24){
                            if(GameCanvas.party.itemCounts[i] > 0){
                                GameCanvas.party.removeItem(24,1);
                                keyUsed = true;
                            }
                            break;
                        }
                    }
                    if(!keyUsed){
                        GameUi.drawTextBox(GameCanvas.graphics,"箱子是锁着的",15,1);
                        return;
                    }
                    msg+="失去钥匙X1 ";
                }


                // Reached only when the chest is unlocked, the slot rule waives the lock, or a key
                // was spent.
                if(lock == 0 || GameCanvas.menuItemSlot > 1 || keyUsed) {
                    // The header is added when either pair's kind is 0 or 1. Pairs with other
                    // kinds add nothing.
                    if(params[0] < 2 || params[2] < 2){
                        msg+="获得：|";
                    }

                    for(int k =0 ;k<2;k++){
                        // Kind 0 adds one material, labelled from tableStrings0 and tagged by the
                        // quality of the loaded item's frame.
                        if(params[k*2] == 0){
                            GameCanvas.party.addMaterial(params[k*2+1], 1);

                            String label = ItemTable.tableStrings0[(int)params[k*2+1]][0];
                            Item item = ItemTable.loadItem(0,(int)params[k*2+1]);

                            int num = GameUi.qualityTag(item.frameIndex);

                            msg += new StringBuffer().append("#").append(String.valueOf(num)).toString();

                            msg += label;

                            msg += "|";
                        }else if(params[k*2] == 1){
                            String label = "";
                            Item item = ItemTable.loadItem(1,(int)params[k*2+1]);
                            if (item.id == 24) {
                                label = "#2";
                            } else if (!item.consumed || item.stackable) {
                                label = "#4";
                            }

                            GameCanvas.party.addItem((int)params[k*2+1],1);
                            String s = ItemTable.tableStrings1[(int)params[k*2+1]][0];

                            msg+=label+s;
                            msg+="|";
                        }
                    }

                    // Gold is params[4], added only when positive.
                    if(params[4] > 0){
                        GameCanvas.party.addGold(params[4]);
                        msg+="金钱"+params[4];
                    }

                    // Animation 0 opens to 1, and any other animation goes to 3.
                    this.setAnimation(animIndex == 0 ? 1 : 3, false);
                    if(sprite.getCellCount() > 5){
                        this.active = false;
                        this.visible = false;
                        this.posX = -100;
                    }

                    {
                        // Sets the bit stored by initBehavior, so the chest starts opened when the
                        // map is set up again.
                        GameCanvas.mapFlags[GameCanvas.mapIndex] |= 1 << this.historyWriteIndex;
                    }
                    GameUi.showMessage(msg);
                }
            }
        }
    }

    /**
     * Pickup. Touching it at any level shows marker 3 above the hero. Pressing key 256 gives gold
     * (kind 1), a material (kind 2) or an item (kind 3) of params[1], shows the text and hides the
     * pickup. Other kinds do nothing.
     */
    public void giveItem() {
        String msg=null;
        if (this.collidesWith(this.world.heroSprite, true)) {
            this.world.heroSprite.linkTo(3);
            if (UiCanvas.isKeyPressed(256)) {
                GameUi.pendingFlush = true;
                switch(params[0]){
                    case 1:{
                        msg="获得 "+params[1]+" 两银子";
                        GameUi.drawTextBox(GameCanvas.graphics, msg, 15, 1);
                        GameCanvas.party.addGold(params[1]);
                        break;
                    }
                    case 2:{
                        GameCanvas.party.addMaterial(params[1], 1);
                        String s = ItemTable.tableStrings0[(int)params[1]][0];

                        msg="获得 "+s;
                        GameUi.drawTextBox(GameCanvas.graphics, msg, 15, 1);
                        break;
                    }
                    case 3:{
                        GameCanvas.party.addItem((int)params[1],1);
                        String s = ItemTable.tableStrings1[(int)params[1]][0];

                        msg="获得 "+s;
                        GameUi.drawTextBox(GameCanvas.graphics, msg, 15, 1);
                        break;
                    }
                    default:
                        return;
                }
                this.visible = false;
            }
        }

    }

    /**
     * Shows marker 0 above the hero while the hero touches this object at any level.
     */
    public void activateTarget() {
        if (this.collidesWith(this.world.heroSprite, true)) {
            this.world.heroSprite.linkTo(0);
        }

    }

    /**
     * Switch. Same-level contact shows marker 3 above it, and the menu key requests feature 1.
     */
    public void triggerSwitch() {
        if (this.collidesWith(this.world.heroSprite, false)) {
            this.linkTo(3);
            if (UiCanvas.isMenuPressed()) {
                GameCanvas.requestFeature((byte)1);
            }

        }
    }

    /**
     * Active exactly while the hero touches it. Losing contact records the object through
     * setActive's script hook.
     */
    public void reactTo() {
        boolean contact = this.collidesWith(this.world.heroSprite, true);
        this.setActive(contact);
    }

    /**
     * Shows the world's spare sprite above this object with animation propAnim, only while the
     * spare is hidden, so one marker is shown at a time until its animation ends.
     */
    public void linkTo(int propAnim) {
        if (!this.world.spareSprite.visible) {
            this.world.spareSprite.anchor = this;
            this.world.spareSprite.setAnimation(propAnim, true);
            this.world.spareSprite.visible = true;
            this.world.spareSprite.active = true;
            this.world.spareSprite.loop = true;
            this.world.spareSprite.posX = this.posX;
            this.world.spareSprite.posY = this.posY + this.currentTop();
        }

    }

    /**
     * Hero control. Collision is resolved first, using the velocity from the last update, before
     * velocity is cleared and rebuilt from keys. Keys are checked in the order 1 (up), 16 (down),
     * 64 (left), 4 (right), and only the first held key moves the hero. Walking uses animations
     * 4–7, and climbing (offsetY 8) uses 8–11 in the same order.
     */
    public void steer() {
        resolveTileCollision();
        this.velX = 0;
        this.velY = 0;
        if (!UiCanvas.isKeyPressed(1) && !UiCanvas.isKeyDown(1)) {
            if (!UiCanvas.isKeyPressed(16) && !UiCanvas.isKeyDown(16)) {
                if (!UiCanvas.isKeyPressed(64) && !UiCanvas.isKeyDown(64)) {
                    if (!UiCanvas.isKeyPressed(4) && !UiCanvas.isKeyDown(4)) {
                        // 无方向键时切换到同方向的站立动画
                        this.setAnimation((this.animIndex >> 3 << 3) + this.animIndex % 4, false);
                        // Key 8 toggles climbing. Key 32 opens the pending dialog only when
                        // GameCanvas.hintText is non-empty.
                        if (UiCanvas.isKeyPressed(8)) {
                            this.climb();
                        } else if (UiCanvas.isKeyPressed(32) && GameCanvas.hintText.length() > 0) {
                            GameUi.drawHeader(GameCanvas.graphics, GameCanvas.window.title, 27);
                            this.world.showDialog(GameCanvas.promptValue, GameCanvas.hintValue, GameCanvas.promptText, GameCanvas.hintText);
                        }
                    } else {
                        // Right: walking animation 7, or 11 while climbing.
                        this.velY = 0;
                        this.velX = this.speed;
                        this.loop = true;
                        if (this.offsetY == 8) {
                            this.setAnimation(11, false);
                        } else {
                            this.setAnimation(7, false);
                        }
                    }
                } else {
                    // Left: walking animation 6, or 10 while climbing.
                    this.velY = 0;
                    this.velX = -this.speed;
                    this.loop = true;
                    if (this.offsetY == 8) {
                        this.setAnimation(10, false);
                    } else {
                        this.setAnimation(6, false);
                    }
                }
            } else {
                // Down: walking animation 5, or 9 while climbing.
                this.velX = 0;
                this.velY = this.speed;
                this.loop = true;
                if (this.offsetY == 8) {
                    this.setAnimation(9, false);
                } else {
                    this.setAnimation(5, false);
                }
            }
        } else {
            // Up, since screen y grows downward: walking animation 4, or 8 while climbing.
            this.velX = 0;
            this.velY = -this.speed;
            this.loop = true;
            if (this.offsetY == 8) {
                this.setAnimation(8, false);
            } else {
                this.setAnimation(4, false);
            }
        }

    }

    /**
     * Toggles climbing inside the world's climb zone. Starting a climb sets the shared state to 2
     * and offsetY to 8. Stopping needs a tile that canClimb accepts; it then sets state 0 and
     * offsetX 1, and relinks the hero sprites.
     */
    public void climb() {
        if (this.world.checkPlayerInZone()) {
            if (state == 0) {
                state = 2;
                this.offsetY = 8;
                this.offsetX = lastLayer;
                // Takes this object's animation plus 8 for heroSprites[0]. For example, standing
                // animation 2 becomes 10.
                this.world.heroSprites[0].setAnimation(this.animIndex + 8, false);
            } else if (this.canClimb()) {
                state = 0;
                this.offsetX = 1;
                // Subtracts 8 with wrap-around. For example, with 12 animations, 10 becomes (10 −
                // 8 + 12) % 12 = 2.
                this.world.heroSprites[0].setAnimation((this.animIndex - 8 + this.sprite.cellFrames.length) % this.sprite.cellFrames.length, true);
                this.world.linkHeroSprites();
            }

        }
    }


    /**
     * Collision cell under the hit box: 0 as soon as any covered cell is 0, otherwise the last
     * cell scanned (bottom-right). Returns 8 when the map or its collision data is missing.
     */
    private int probeTile() {
        if (this.world.map != null && this.world.map.collision != null) {
            int left = this.posX + this.hitBox[0];
            int right = this.posX + this.hitBox[2];
            int top = this.posY + this.hitBox[1];
            int bottom = this.posY + this.hitBox[3];
            int leftTile = left / this.world.map.tileWidth;
            int topTile = top / this.world.map.tileHeight;
            int rightTile = right / this.world.map.tileWidth;
            int bottomTile = bottom / this.world.map.tileHeight;
            byte cellValue = -1;
            int y = topTile;
            int x = leftTile;
            leftTile = GameUtils.clampValue(leftTile, 0, this.world.map.columns - 1);
            rightTile = GameUtils.clampValue(rightTile, 0, this.world.map.columns - 1);
            topTile = GameUtils.clampValue(topTile, 0, this.world.map.rows - 1);
            bottomTile = GameUtils.clampValue(bottomTile, 0, this.world.map.rows - 1);

            for(x = leftTile; x <= rightTile; ++x) {
                for(y = topTile; y <= bottomTile; ++y) {
                    // Collision cells are stored row-major, at row × columns + column.
                    cellValue = this.world.map.collision.cells[y * this.world.map.columns + x];
                    if (cellValue == 0) {
                        return cellValue;
                    }
                }
            }

            return cellValue;
        } else {
            return 8;
        }
    }

    /**
     * Sets offsetY from the probed cell and reports whether the hero may stand there. It refuses
     * when offsetX is 0 or the cell is below 4, which includes blocked (0) and empty (−1) cells.
     */
    public boolean canClimb() {
        if (this.offsetX == 0) {
            return false;
        } else {
            int cellValue = this.probeTile();
            if (cellValue >= 8) {
                // Cells 8 and 9 give levels 0 and 2.
                this.offsetY = (cellValue - 8) * 2;
                return true;
            } else if (cellValue >= 4) {
                // Cells 4–7 give levels 0, 2, 4 and 6. For example, 6 gives 4.
                this.offsetY = (cellValue - 4) * 2;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Pushes the hit box out of blocking tiles it moved into, then slides it around a corner when
     * the tile beside the block is open. Nothing happens while climbing (offsetY 8).
     */
    public void resolveTileCollision() {
        boolean louder = false;
        if (this.offsetY == 8) {
            return;
        } else {
            int left = this.posX + this.hitBox[0];
            int right = this.posX + this.hitBox[2];
            int top = this.posY + this.hitBox[1];
            int bottom = this.posY + this.hitBox[3];
            int leftTile = left / this.world.map.tileWidth;
            int topTile = top / this.world.map.tileHeight;
            int rightTile = right / this.world.map.tileWidth;
            int bottomTile = bottom / this.world.map.tileHeight;
            leftTile = GameUtils.clampValue(leftTile, 0, this.world.map.columns - 1);
            rightTile = GameUtils.clampValue(rightTile, 0, this.world.map.columns - 1);
            topTile = GameUtils.clampValue(topTile, 0, this.world.map.rows - 1);
            bottomTile = GameUtils.clampValue(bottomTile, 0, this.world.map.rows - 1);
            boolean found = false;

            int rightLand;
            int leftLand;
            // The first cell of 4–7 under the box sets the level, e.g. 7 gives 6. Here rightLand
            // is the column and leftLand the row.
            for(rightLand = leftTile; rightLand <= rightTile; ++rightLand) {
                for(leftLand = topTile; leftLand <= bottomTile; ++leftLand) {
                    byte cellValue = this.world.map.collision.cells[leftLand * this.world.map.columns + rightLand];
                    if (cellValue >= 4 && cellValue < 8) {
                        this.offsetY = cellValue - 4 << 1;
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            // 记录被阻挡的方向：1=上,2=下,4=左,8=右
            rightLand = 0;

            // leftLand is the column here, while rightLand holds the blocked-direction bits.
            for(leftLand = leftTile; leftLand <= rightTile; ++leftLand) {
                for(int i = topTile; i <= bottomTile; ++i) {
                    byte cellValue = this.world.map.collision.cells[i * this.world.map.columns + leftLand];
                    // Cell 0 always blocks, 9 blocks at level 0 and 8 blocks at level 2. Only edge
                    // tiles moving in the matching direction push back.
                    if (cellValue == 0 || this.offsetY == 0 && cellValue == 9 || this.offsetY == 2 && cellValue == 8) {
                        if (leftLand == leftTile && this.velX < 0) {
                            // Puts the left edge on the blocking tile's right edge. For example,
                            // tileWidth 16, column 3 and hitBox x1 −8 give posX 72.
                            this.posX = (leftLand + 1) * this.world.map.tileWidth - this.hitBox[0];
                            rightLand |= 4;
                        }

                        if (leftLand == rightTile && this.velX > 0) {
                            // Puts the right edge one pixel left of the blocking tile.
                            this.posX = leftLand * this.world.map.tileWidth - this.hitBox[2] - 1;
                            rightLand |= 8;
                        }

                        if (i == topTile && this.velY < 0) {
                            // Puts the top edge on the blocking tile's bottom edge.
                            this.posY = (i + 1) * this.world.map.tileHeight - this.hitBox[1];
                            rightLand |= 1;
                        }

                        if (i == bottomTile && this.velY > 0) {
                            // Puts the bottom edge one pixel above the blocking tile.
                            this.posY = i * this.world.map.tileHeight - this.hitBox[3] - 1;
                            rightLand |= 2;
                        }
                    }
                }
            }

            // Corner slides. An open, empty (−1) or level-passable tile at the relevant corner
            // lets the box slide sideways instead of stopping. Only the first matching case
            // applies.
            leftLand = -1;
            byte cellValue;
            if ((rightLand & 4) != 0) {
                cellValue = this.world.map.collision.cells[topTile * this.world.map.columns + leftTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    // The slide is speed minus the distance already gained on the other axis this
                    // tick. For example, speed 8 with 2 px gained slides 6.
                    this.posY -= this.speed - Math.abs(this.posX - this.prevX);
                    // The slide up stops once the bottom edge is one pixel above the next row.
                    this.posY = Math.max((topTile + 1) * this.world.map.tileHeight - this.hitBox[3] - 1, this.posY);
                    return;
                }

                cellValue = this.world.map.collision.cells[bottomTile * this.world.map.columns + leftTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    this.posY += this.speed - Math.abs(this.posX - this.prevX);
                    // The slide down stops once the top edge reaches one pixel into bottomTile's
                    // row.
                    this.posY = Math.min(bottomTile * this.world.map.tileHeight - this.hitBox[1] + 1, this.posY);
                    return;
                }
            }

            if ((rightLand & 8) != 0) {
                cellValue = this.world.map.collision.cells[topTile * this.world.map.columns + rightTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    this.posY -= this.speed - Math.abs(this.posX - this.prevX);
                    this.posY = Math.max((topTile + 1) * this.world.map.tileHeight - this.hitBox[3] - 1, this.posY);
                    return;
                }

                cellValue = this.world.map.collision.cells[bottomTile * this.world.map.columns + rightTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    this.posY += this.speed - Math.abs(this.posX - this.prevX);
                    this.posY = Math.min(bottomTile * this.world.map.tileHeight - this.hitBox[1] + 1, this.posY);
                    return;
                }
            }

            if ((rightLand & 1) != 0) {
                cellValue = this.world.map.collision.cells[topTile * this.world.map.columns + leftTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    this.posX -= this.speed - Math.abs(this.posY - this.prevY);
                    // The slide left stops once the right edge is one pixel short of the next
                    // column.
                    this.posX = Math.max(this.posX, (leftTile + 1) * this.world.map.tileWidth - this.hitBox[2] - 1);
                    return;
                }

                cellValue = this.world.map.collision.cells[topTile * this.world.map.columns + rightTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    this.posX += this.speed - Math.abs(this.posY - this.prevY);
                    // The slide right stops once the left edge is one pixel past rightTile's left
                    // edge.
                    this.posX = Math.min(this.posX, rightTile * this.world.map.tileWidth - this.hitBox[0] + 1);
                    return;
                }
            }

            if ((rightLand & 2) != 0) {
                cellValue = this.world.map.collision.cells[bottomTile * this.world.map.columns + leftTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    this.posX -= this.speed - Math.abs(this.posY - this.prevY);
                    this.posX = Math.max(this.posX, (leftTile + 1) * this.world.map.tileWidth - this.hitBox[2] - 1);
                    return;
                }

                cellValue = this.world.map.collision.cells[bottomTile * this.world.map.columns + rightTile];
                if (cellValue == -1 || this.offsetY == 0 && cellValue == 8 || this.offsetY == 2 && cellValue == 9) {
                    this.posX += this.speed - Math.abs(this.posY - this.prevY);
                    this.posX = Math.min(this.posX, rightTile * this.world.map.tileWidth - this.hitBox[0] + 1);
                    return;
                }
            }

        }
    }

    /**
     * Shows and enables the object directly, without the setVisible or setActive script hooks.
     */
    public void set(int propAnim, boolean force, boolean solid, boolean loop) {
        this.setAnimation(propAnim, force);
        this.solid = solid;
        this.loop = loop;
        this.visible = true;
        this.active = true;
    }

    /**
     * Like set, but also places the object at frozenX, frozenY.
     */
    public void restore(int animId, boolean force, boolean solid, boolean loop, boolean useScript, int frozenX, int frozenY) {
        this.setAnimation(animId, force);
        this.solid = solid;
        this.loop = loop;
        this.posX = frozenX;
        this.posY = frozenY;
        this.visible = true;
        this.active = true;
    }

    // Battle staging states. Nothing in the code reads them back or sets flashing or shaking on.
    public boolean focused = true;
    public boolean flashing;
    public boolean shaking;

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setFlashing(boolean flashing) {
        this.flashing = flashing;
    }

    public void setShaking(boolean shaking) {
        this.shaking = shaking;
    }

    /** 1 would select the movement-offset tables of Enemy; the sheet format has none, so 0. */
    public int getAnimationMode() {
        return 0;
    }
}
