/*
 * Keeps the animation data, hit box and state machine shared by the player and enemies, and runs
 * them one tick at a time. think() is the per-tick entry: it refreshes visibility, reacts to a
 * pending hit or advances the frame, applies the frame's step, runs the knockdown timer, lets the
 * player follow ledges and grab surfaces, then resolves collisions. Combat runs separately through
 * updateAll(): applyAttack() turns the current frame's attack boxes into level boxes and hands
 * them to tryAttack() on opponents. tryAttack() uses findHitBox() and stores the hit in
 * pendingAction and actionCost, which advanceFrame() applies on the target's next think(). Sprite
 * data comes from GameLevel's stream in loadFromResources(), and save() and load() must handle the
 * same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for all characters (player and enemies).
 * Extends GameObject and adds sprite animation, state machine,
 * combat, physics (grab surfaces, ledges), and a control hook for subclasses.
 */
public abstract class Actor extends GameObject {
    /**
     * Scanned from its head for grab surfaces (items whose extra is 3). Only the first such item,
     * and the items right after it that share its depth, are tested.
     */
    public static NodeList arena;
    /**
     * Frame data indexed by the numeric frame id read from the level stream. copyFrom() makes
     * another actor share this same array.
     */
    public StageLoader[] frames;
    public int kind;
    public int variant;
    /**
     * Animation tables indexed directly by state. Each gives per-frame ids, stepX, stepY,
     * payloads, offsets and flyMarks, plus the nextState and fallbackState to switch to.
     */
    public LevelLoader[] animations;
    /**
     * Count of animations loaded before LevelLoader.load() threw with the message "Empty".
     */
    public int animationCount;
    public int state;
    public int frameIndex;
    public boolean facingLeft;
    /**
     * Cleared by followLedge() whenever state leaves STATE_LEDGE_START..STATE_LEDGE_END. While it
     * is set, resolveCollisions() returns at once.
     */
    public GameObject ledge;
    /**
     * Grab surface held in states STATE_JUMP_START..STATE_LANDING, set by updateGrip() or load().
     * While it is non-null, resolveCollisions() leaves the position alone.
     */
    public GameObject platform;
    /**
     * updateBounds() subtracts it from hitBottom and isVisible() adds it back, so collisions use a
     * bottom 4 pixels above the drawn one.
     */
    public static int footMargin = 4;
    /**
     * Hit box in level coordinates, valid only right after updateBounds(). hitTop is hitBottom
     * minus the frame height, so smaller y is higher.
     */
    public int hitLeft;
    public int hitRight;
    public int hitTop;
    public int hitBottom;
    /**
     * Reloaded every tick spent in STATE_ATTACK (2 for the player, 5 for a living enemy, 15 for
     * anyone at zero health) and counted down only in STATE_DYING. A dead actor landing from a
     * fall gets 30.
     */
    private int timer;
    /**
     * -1 means no hit is waiting. Otherwise it holds the index of the body box hit, plus 3 when
     * the hit pushes right. think() clears it after each tick.
     */
    public int pendingAction = -1;
    /**
     * Damage still to subtract when pendingAction is consumed. It is saved only while
     * pendingAction is set.
     */
    public int actionCost = 0;
    public int health;
    public int maxHealth = 150;
    public boolean inView;
    /**
     * Set by the first footing check that finds no ground; the next such check starts a fall.
     * Within this class it is cleared only on frames marked in flyMarks or whose width equals
     * their height.
     */
    public boolean blocked;
    /**
     * Position restored by reset().
     */
    public int startX;
    public int startY;
    /**
     * Floor block found by the last rescan in resolveCollisions(). Setting it to null forces a
     * rescan on the next call.
     */
    public GameObject nearestBlock;
    /**
     * Side walls and floor from the last rescan; they default to the level bounds.
     */
    public int rightLimit;
    public int leftLimit;
    public int floorY;
    /**
     * States double as animation indexes. Three numeric ranges are tested: STATE_KNOCKBACK - 2 to
     * STATE_DYING (12..17) counts as already hurt, 26..28 are ledge states, and 31..37 are grab
     * states.
     */
    public static byte STATE_WALK = 1;
    public static byte STATE_IDLE = 0;
    public static byte STATE_SWING = 4;
    public static byte STATE_SWING_2 = 29;
    public static byte STATE_SWING_3 = 30;
    public static byte STATE_SWING_4 = 7;
    public static byte STATE_RUN = 3;
    public static byte STATE_RECOVER = 2;
    public static byte STATE_JUMP = 6;
    public static byte STATE_BLOCK = 25;
    public static byte STATE_DYING = 17;
    public static byte STATE_ATTACK = 16;
    public static byte STATE_DEAD = 18;
    public static byte STATE_HURT = 24;
    public static byte STATE_KNOCKBACK = 14;
    public static byte STATE_LEDGE_START = 26;
    public static byte STATE_FALL = 5;
    public static byte STATE_JUMP_START = 31;
    public static byte STATE_LANDING = 37;
    public static byte STATE_LEDGE_HANG = 27;
    public static byte STATE_LEDGE_END = 28;
    public static byte STATE_KICK = 8;
    public static byte STATE_KICK_2 = 11;
    public static byte STATE_PUNCH = 9;
    public static byte STATE_PUNCH_2 = 10;
    public static byte STATE_SIGNAL = 38;
    /**
     * Compared by identity everywhere to tell the player from enemies. Any other actor is cast to
     * Lobby.
     */
    public static KeyQueue player;

    /**
     * Puts the actor back at its start point with full health, idle and persistent. Enemies face
     * left and the player faces right. updateBounds() runs last so the hit box matches the new
     * position before any collision check.
     */
    public void reset() {
        super.onScreen = false;
        facingLeft = this != Actor.player;
        this.x = startX;
        this.y = startY;
        state = STATE_IDLE;
        frameIndex = 0;
        health = maxHealth;
        ledge = null;
        platform = null;
        super.persistent = true;
        nearestBlock = null;
        updateBounds();
    }

    // Mirror the actor around the width of its current frame
    public final void turnAround() {
        if (facingLeft) {
            x -= frames[animations[state].ids[frameIndex]].bounds[2];
        } else {
            x += frames[animations[state].ids[frameIndex]].bounds[2];
        }
        facingLeft = !facingLeft;
    }

    // Sprite loading and initialization
    public final void loadFromResources(int spriteId) throws Exception {
        // Frame ids must stay below 200 and animations below 50.
        frames = new StageLoader[200];
        animations = new LevelLoader[50];

        // Enemies also read the per-level tables shared by all enemies
        if (this != Actor.player) {
            // Max HP comes first in the header
            maxHealth = GameLevel.readInt(true);
            for (int k = 0; k < 3; k++) {
                // Stored doubled: a value of 10 in the stream becomes 20.
                Lobby.strikeChances[k] = 2 * GameLevel.readInt(true);
                Lobby.reactionTicks[k] = 1 * GameLevel.readInt(false);
                Lobby.strikeCounts[k] = GameLevel.readInt(false);
                Lobby.fightRanges[k] = GameLevel.readInt(false);
                Lobby.guardChances[k] = GameLevel.readInt(false);
                Lobby.restTicks[k] = GameLevel.readInt(false);
                Lobby.approachChances[k] = GameLevel.readInt(false);
            }
        }
        // Also names the resource folder that holds out.ct.
        String spriteName = GameLevel.readToken(true);
        // Pick the image id for the known sprite sets
        if (spriteName.compareTo("Persons/guard") == 0) kind = 14;
        if (spriteName.compareTo("Persons/ninja") == 0) kind = 15;
        if (spriteName.compareTo("Persons/zombie") == 0) kind = 16;

        // Consume hex values until a token fails to parse; the values are not kept
        try {
            int subId = 0;
            int[] rect = new int[16];
            try {
                while (true) {
                    // The token that fails to parse has already been read, so it is consumed as
                    // well.
                    rect[subId] = Integer.valueOf(GameLevel.readToken(subId == 0), 16);
                    subId++;
                }
            } catch (Exception e) {
                try {
                    // Reached once the run of hex tokens ends; the image id found above becomes
                    // the variant that copyFrom() can hand to bosses.
                    variant = kind;
                } catch (Exception ex) { }
            }
        } catch (Exception e) { }

        // GameLevel.readToken() reads from levelStream, so the level stream is parked here while
        // the sprite's file is read through the same helpers. The catch below restores it before
        // the frame ids are read.
        DataInputStream saveStream = GameLevel.levelStream;
        // Open the sprite's out.ct as the active stream
        GameLevel.levelStream = new DataInputStream(
            new ByteArrayInputStream(
                Application.loadResource(null, new StringBuffer().append("/").append(spriteName).append("/out.ct").toString())
            )
        );

        // Up to 100 rows of four numbers. The nth frame id listed below receives the nth row.
        int[][] attackData = new int[100][4];
        int attackCount = 0;
        try {
            while (true) {
                // This loop ends only by an exception: the end of the file or a line that does not
                // parse.
                String line = GameLevel.readToken(true);
                int pos = 0;
                int col = 0;
                do {
                    // Character 44 is a comma, and each value must be followed by one. For the
                    // line "5,6,7,8," the row becomes {5,6,7,8}; a line missing its last comma
                    // throws and ends the loop.
                    attackData[attackCount][col] = Integer.valueOf(line.substring(pos, line.indexOf(44, pos)));
                    pos = line.indexOf(44, pos);
                    pos++;
                    col++;
                } while (col < 4);
                attackCount++;
            }
        } catch (Exception e) {
            GameLevel.levelStream = saveStream;

            int idx = 0;
            String token;
            // Frame ids are read from the restored level stream until the token "moves".
            while ((token = GameLevel.readToken(true)).compareTo("moves") != 0) {
                int numericId = Integer.valueOf(token);
                frames[numericId] = new StageLoader();
                frames[numericId].load(spriteName, attackData[idx++]);
            }
            // Each slot is allocated before its load runs, so the slot at animationCount holds an
            // unloaded LevelLoader once loading stops.
            int j2 = 0;
            try {
                while (true) {
                    animations[j2] = new LevelLoader();
                    animations[j2].load();
                    j2++;
                }
            } catch (Exception ex) {
                // Only the "Empty" failure marks the normal end of the list. Any other exception
                // reaches the caller.
                if (ex.getMessage() != null && ex.getMessage().compareTo("Empty") == 0) {
                    animationCount = j2;
                } else {
                    throw ex;
                }
            }
        }
    }

    // Combine another actor's frame data (for enemy type inheritance)
    public final void copyFrom(Actor src) throws Exception {
        frames = src.frames;
        animations = src.animations;
        animationCount = src.animationCount;
        maxHealth = src.maxHealth;
        kind = src.kind;
        variant = src.variant;

        // For a boss, the source's variant becomes the image id instead of its kind.
        if (this != Actor.player && ((Lobby)this).isBoss) kind = src.variant;
    }

    // Per-frame step: advance animation, move, run the knockdown timer, then resolve collisions
    public final void think() {
        // Actors that are neither on screen nor in view are frozen and skip collisions and attacks
        // on background objects.
        if (!super.onScreen && !inView) return;
        updateVisibility();
        // When a hit is pending, short-circuiting skips checkTrigger() so the hit is always
        // applied. Otherwise a true result from checkTrigger() keeps the frame from advancing this
        // tick.
        if (pendingAction >= 0 || !checkTrigger()) {
            advanceFrame();
        }
        // Clearing it here means each hit reacts once. Hits found later in the same tick by
        // updateAll() wait for the next think().
        pendingAction = -1;

        // The step of the frame just reached moves the actor, mirrored when it faces left. stepY
        // is subtracted, so a positive value moves it up.
        if (!facingLeft) x += animations[state].stepX[frameIndex];
        else x -= animations[state].stepX[frameIndex];
        y -= animations[state].stepY[frameIndex];
        // The track is queued every tick spent in this state while health is positive, and the
        // timer is reloaded, so the countdown only starts once the actor is in STATE_DYING.
        if (state == Actor.STATE_ATTACK) {
            if (health > 0) MidiPlayer.queueTrack(21);
            if (health > 0) {
                if (this == Actor.player) timer = 2;
                else timer = 5;
            } else {
                timer = 15;
            }
        }
        // Knockdown countdown: when it reaches 0, a dead actor is removed, otherwise it gets up
        if (timer > 0 && state == Actor.STATE_DYING) {
            timer--;
            if (timer == 0) {
                if (health <= 0) {
                    if (this == Actor.player || (this != Actor.player && ((Lobby)this).isBoss)) {
                        GameLevel.levelOver = true;
                    }
                    // Example: levelIndex 2 and killCount 3 add 100 * 2 * 4 = 800.
                    if (this != Actor.player) GameLevel.score += (long) (100 * GameLevel.levelIndex * (Lobby.killCount + 1));
                    super.persistent = false;
                    // Returning skips ledge, grip and collision handling for the removed actor.
                    return;
                }
                state = STATE_DEAD;
            }
        }

        if (this == Actor.player) {
            // Both run before resolveCollisions(), which returns early while ledge or platform is
            // set.
            followLedge();
            updateGrip();
        }
        resolveCollisions();

        // Each body box with a positive width is offered to every background object. cx is the
        // box's right edge in both facings and cy is its top.
        if (frames[animations[state].ids[frameIndex]].isBlocked) {
            // Let each box of this frame touch the background objects
            for (int k = frames[animations[state].ids[frameIndex]].bodyBoxCount - 1; k >= 0; k--) {
                if (frames[animations[state].ids[frameIndex]].bodyBoxes[k][2] > 0) {
                    int cx;
                    if (!facingLeft) {
                        cx = x - animations[state].payloads[frameIndex] + frames[animations[state].ids[frameIndex]].bodyBoxes[k][0] + frames[animations[state].ids[frameIndex]].bodyBoxes[k][2];
                    } else {
                        cx = x + animations[state].payloads[frameIndex] - frames[animations[state].ids[frameIndex]].bodyBoxes[k][0];
                    }
                    int cy = y - animations[state].offsets[frameIndex] - frames[animations[state].ids[frameIndex]].bodyBoxes[k][1] - frames[animations[state].ids[frameIndex]].bodyBoxes[k][3];
                    int w = frames[animations[state].ids[frameIndex]].bodyBoxes[k][2];
                    int h = frames[animations[state].ids[frameIndex]].bodyBoxes[k][3];
                    for (ListNode ln = GameLevel.backList.head; ln != null; ln = ln.next) {
                        GameObject b = ln.item;
                        b.collidesWith(cx, cy, w, h);
                    }
                }
            }
        }
    }

    // Check if this actor is in view (sets inView + focusTarget)
    public final void updateVisibility() {
        // The hit box is refreshed first so later steps of the tick start from the current frame.
        updateBounds();
        // Because && binds tighter than ||, a persistent enemy counts as in view when it is within
        // viewWidth + 40 pixels horizontally and viewHeight vertically of the player, or whenever
        // it is not idle, however far away it is.
        inView = (this == Actor.player)
            || (super.persistent
                && (Math.abs(Actor.player.x - this.x) < GameLevel.viewWidth + 40
                    && Math.abs(Actor.player.y - this.y) <= GameLevel.viewHeight
                    || state != Actor.STATE_IDLE));

        // Enemies in view compete for focus; the one with the lowest health takes it
        if (inView && this != Actor.player && (GameLevel.focusTarget == null || GameLevel.focusTarget.health > this.health)) {
            GameLevel.focusTarget = this;
        }
        if (!inView && GameLevel.focusTarget == this) {
            GameLevel.focusTarget = null;
        }
    }

    // Temporarily extended hitbox during attack states (for near-edge blocking)
    public final int leftReach(int limit) {
        // Facing right, the edge is pushed forward by the next frame's step when that step is
        // forward and the frame has a body box. At x=100 with a next stepX of 6, leftEdge gives
        // 119 and leftReach gives 125. On the last frame there is no next step and no extension.
        if (!facingLeft && frameIndex + 1 < animations[state].ids.length
                && animations[state].stepX[frameIndex + 1] > 0
                && frames[animations[state].ids[frameIndex]].bodyBoxes[0][3] > 0) {
            return leftEdge(limit) + animations[state].stepX[frameIndex + 1];
        }
        return leftEdge(limit);
    }
    public final int rightReach(int limit) {
        // Mirror of leftReach(): facing left at x=100 with a next stepX of 6, rightEdge gives 81
        // and rightReach gives 75.
        if (facingLeft && frameIndex + 1 < animations[state].ids.length
                && animations[state].stepX[frameIndex + 1] > 0
                && frames[animations[state].ids[frameIndex]].bodyBoxes[0][3] > 0) {
            return rightEdge(limit) - animations[state].stepX[frameIndex + 1];
        }
        return rightEdge(limit);
    }

    // Body edges used for standing next to another actor; the limit is returned when the frame has no body box
    public final int leftEdge(int limit) {
        // Fixed offsets from x are used rather than the frame's boxes. Facing right at x=100, this
        // gives 119 and rightEdge gives 111; facing left it gives 89 and rightEdge gives 81.
        if (frames[animations[state].ids[frameIndex]].bodyBoxes[0][3] > 0) {
            if (!facingLeft) {
                return x + 30 - 11;
            }
            return x - 11;
        }
        return limit;
    }
    public final int rightEdge(int limit) {
        if (frames[animations[state].ids[frameIndex]].bodyBoxes[0][3] > 0) {
            if (!facingLeft) {
                return x + 11;
            }
            return x - 30 + 11;
        }
        return limit;
    }

    // Index of the first body box (from the last) that overlaps the given attack box, or -1
    public final int findHitBox(int cx, int cy, int w, int h, boolean headOnly, boolean pushRight, Actor target) {
        // Boxes with zero height are skipped. With headOnly set, only box 0 can be hit.
        for (int k = frames[animations[state].ids[frameIndex]].bodyBoxCount - 1; k >= 0; k--) {
            if (frames[animations[state].ids[frameIndex]].bodyBoxes[k][3] > 0 && (!headOnly || k == 0)) {
                int right;
                if (!facingLeft) {
                    right = x - animations[state].payloads[frameIndex] + frames[animations[state].ids[frameIndex]].bodyBoxes[k][0] + frames[animations[state].ids[frameIndex]].bodyBoxes[k][2];
                } else {
                    right = x + animations[state].payloads[frameIndex] - frames[animations[state].ids[frameIndex]].bodyBoxes[k][0];
                }
                // The attack box spans cx..cx+w horizontally and cy-h..cy vertically, with cy as
                // its bottom. The missed flags are set only when an enemy probes the player, and
                // they are never cleared here.
                if (right < cx) {
                    if (target != null && target != Actor.player) {
                        ((Lobby) target).missedLeft = true;
                    }
                } else {
                    int left = right - frames[animations[state].ids[frameIndex]].bodyBoxes[k][2];
                    if (cx + w < left) {
                        if (target != null && target != Actor.player) {
                            ((Lobby) target).missedRight = true;
                        }
                    } else {
                        int bottom;
                        int top;
                        if ((bottom = y - animations[state].offsets[frameIndex] - frames[animations[state].ids[frameIndex]].bodyBoxes[k][1]) >= cy - h
                                && (top = bottom - frames[animations[state].ids[frameIndex]].bodyBoxes[k][3]) <= cy) {
                            // Only a real hit (no probe target) spawns a spark. It sits at the
                            // middle of the vertical overlap: body 150..200 against an attack
                            // spanning 160..180 clips to 160..180 and puts the spark at y 170.
                            if (target == null) {
                                if (bottom > cy) {
                                    bottom = cy;
                                }
                                if (top < cy - h) {
                                    top = cy - h;
                                }
                                // Spark in the middle of the overlap
                                Hazard spark = new Hazard();
                                if (!facingLeft) {
                                    // The spark's x is the overlap's end on the side the body
                                    // faces.
                                    spark.place(Math.min(right, cx + w), (top + bottom) / 2);
                                } else {
                                    spark.place(Math.max(left, cx), (top + bottom) / 2);
                                }
                                GameLevel.newEffectList.insertSorted(spark);
                            }
                            // Boxes are scanned from the highest index, so the first match found
                            // is returned.
                            return k;
                        }
                    }
                }
            }
        }
        return -1;
    }

    // Hit detection sent from another actor — updates state or spawns damage effect
    public final int tryAttack(int cx, int cy, int w, int h, boolean pushRight, int damage, Actor target) {
        // Off-screen or dead targets are never hit.
        if (!super.onScreen || health <= 0) return -1;
        // On a frame marked isFalling, facing the same way as the push, a hit of 15 damage or less
        // can only land on box 0.
        int hitLoc = findHitBox(cx, cy, w, h, frames[animations[state].ids[frameIndex]].isFalling && facingLeft == pushRight && damage <= 15, pushRight, target);

        // With a target given, only probe for a hit without reacting to it
        if (target != null) return hitLoc;
        if (hitLoc >= 0) {
            pendingAction = hitLoc;
            // A later hit in the same tick overwrites this one.
            if (pushRight) pendingAction += 3;
            actionCost = damage;
            // The reduction applies only to boxes other than 0. Example: 20 damage on box 1 with
            // health 100 costs 5, is taken at once, and cancels the hurt reaction. With health 5
            // or less, the hit stays pending at cost 5 and advanceFrame() applies it.
            if (hitLoc != 0 && frames[animations[state].ids[frameIndex]].isFalling && facingLeft == pushRight) {
                // Hits on such a frame from the facing side are reduced by 15
                actionCost -= 15;
                if (actionCost < 0) actionCost = 0;
                if (health > actionCost) {
                    pendingAction = -1;
                    health -= actionCost;
                }
            }
        }
        return hitLoc;
    }

    // Step to the next frame, or react to a pending hit (turn, take damage, pick a hurt state)
    public final void advanceFrame() {
        if (pendingAction >= 0) {
            // Afterwards the actor faces left if the hit pushed right and faces right otherwise.
            if (facingLeft != pendingAction >= 3) {
                turnAround();
            }
            // Subtracting 3 once decodes the box index, so the encoding covers boxes 0 to 2.
            if (pendingAction >= 3) {
                pendingAction -= 3;
            }
            health -= actionCost;
            if (health <= 0) {
                MidiPlayer.queueTrack(23);
                health = 0;
            }
            // An actor already in the hurt range 12..17 takes the damage without changing state or
            // advancing its frame this tick.
            if (state > STATE_DYING || state < STATE_KNOCKBACK - 2) {
                if (pendingAction == 0 || health <= 0 || actionCost >= 25) {
                    // Box 0, a fatal hit or 25 or more damage leads to state 14, 13 or 12 for
                    // boxes 0, 1 or 2. Smaller hits on box 1 or 2 lead to state 24 or 23: 10
                    // damage on box 1 while walking gives STATE_HURT.
                    state = STATE_KNOCKBACK - pendingAction;
                    frameIndex = 0;
                    return;
                }
                if (state != STATE_HURT - pendingAction + 1) {
                    state = STATE_HURT - pendingAction + 1;
                    frameIndex = 0;
                }
            }
            return;
        }
        // At the end of an animation, state moves to the animation's nextState; finishing any of
        // the four swing states also queues track 22.
        frameIndex++;
        if (frameIndex >= animations[state].ids.length) {
            if (state == STATE_SWING || state == STATE_SWING_2 || state == STATE_SWING_3 || state == STATE_SWING_4) {
                MidiPlayer.queueTrack(22);
            }
            state = animations[state].nextState;
            frameIndex = 0;
        }
    }

    // Deal this frame's attack boxes to the opponents, or only probe the given target
    public final int applyAttack(int animIdx, int frmIdx, int drawX, Actor target) {
        // A frame index of -1 means use the current state, frame and x. Otherwise the caller
        // supplies a frame to test, though the vertical position still comes from the current y.
        if (frmIdx == -1) {
            animIdx = state;
            frmIdx = frameIndex;
            drawX = Actor.this.x;
        }
        if (frames[animations[animIdx].ids[frmIdx]].attackBoxCount == 0) return -1;
        for (int k = frames[animations[animIdx].ids[frmIdx]].attackBoxCount - 1; k >= 0; k--) {
            int cx;
            // cx is the box's left edge and cy its bottom, the form findHitBox() expects.
            if (!facingLeft) {
                cx = drawX - animations[animIdx].payloads[frmIdx] + frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][0];
            } else {
                cx = drawX + animations[animIdx].payloads[frmIdx] - frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][0] - frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][2];
            }
            boolean pushRight;
            // A negative box width marks a box that extends left of its anchor. The edge moves
            // left by that width and the push direction flips. Facing right, a positive-width box
            // pushes right and a negative one pushes left; facing left it is the reverse.
            if (pushRight = frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][2] < 0) {
                cx += frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][2];
            }
            int w = Math.abs(frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][2]);
            int cy = y - animations[animIdx].offsets[frmIdx] - frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][1];
            int h = frames[animations[animIdx].ids[frmIdx]].attackBoxes[k][3];
            int damageType = frames[animations[animIdx].ids[frmIdx]].damage;
            if (!facingLeft) pushRight = !pushRight;

            if (target == null) {
                boolean hitAny = false;
                if (this == Actor.player) {
                    // Player striking: background objects first, then every active enemy
                    for (ListNode ln = GameLevel.backList.head; ln != null; ln = ln.next) {
                        GameObject b = ln.item;
                        if (b.onScreen) {
                            b.collidesWith(cx, cy, w, h);
                        }
                    }
                    for (ListNode ln2 = GameLevel.enemyList.head; ln2 != null; ln2 = ln2.next) {
                        if (ln2.item.onScreen) {
                            // tryAttack() is written before "|| hitAny" so that every on-screen
                            // enemy is tested even after one has been hit.
                            hitAny = ((Lobby)ln2.item).tryAttack(cx, cy, w, h, pushRight, damageType, null) >= 0 || hitAny;
                        }
                    }
                } else {
                    hitAny = GameLevel.player.tryAttack(cx, cy, w, h, pushRight, damageType, null) >= 0;
                }
                // The track is queued once per attack box that hit something.
                if (hitAny) MidiPlayer.queueTrack(20);
            } else {
                // Probe only: report the first box that would hit
                int hitLoc;
                if (this == Actor.player) {
                    hitLoc = target.tryAttack(cx, cy, w, h, pushRight, damageType, Actor.player);
                } else {
                    hitLoc = GameLevel.player.tryAttack(cx, cy, w, h, pushRight, damageType, this);
                }
                if (hitLoc >= 0) {
                    return hitLoc;
                }
            }
        }
        return -1;
    }

    // ---- Physics: grab surfaces and ledges ----
    public final void updateGrip() {
        // The catch is tested only while falling and alive.
        if (Actor.this.state == STATE_FALL && health > 0) {
            // While falling, catch a grab surface (type 3) at the top of the hit box
            ListNode ln = Actor.arena.head;
            while (ln != null && ln.item.extra != 3) ln = ln.next;
            if (ln == null) return;
            updateBounds();
            final int sz = ln.item.depth;
            // The raised top persists until the next updateBounds() call below.
            hitTop += 4;
            // A surface qualifies when it spans the whole hit box and its y lies between the
            // raised top and that top minus this frame's stepY. With a raised top of 104 and a
            // stepY of -8, y must lie in 104..112. The scan stops at the first item of another
            // depth.
            while (ln != null && ln.item.depth == sz && (ln.item.extra != 3
                || ln.item.x + ln.item.width < hitRight || ln.item.x > hitLeft
                || ln.item.y < hitTop || ln.item.y + animations[Actor.this.state].stepY[frameIndex] > hitTop)) {
                ln = ln.next;
            }
            if (ln == null || ln.item.extra != 3) return;
            Actor.this.platform = ln.item;
            Actor.this.state = STATE_JUMP_START;
        }
        // Hanging lasts through STATE_JUMP_START..STATE_LANDING, but only the first two frames of
        // STATE_LANDING.
        if (Actor.this.state >= STATE_JUMP_START && Actor.this.state <= STATE_LANDING
            && (Actor.this.state != STATE_LANDING || frameIndex < 2)) {
            // Keep the actor hanging from the grabbed surface; let go near its end
            if (Actor.this.state > STATE_JUMP_START + 1 && Actor.this.state < STATE_LANDING && frameIndex == 0) {
                updateBounds();
                // On frame 0 of states 33..36, the hold ends once the surface's far end comes
                // within 15 pixels of the hit box edge on the facing side.
                if (!facingLeft && Actor.this.platform.x + Actor.this.platform.width < hitRight + 15
                    || facingLeft && Actor.this.platform.x > hitLeft - 15) {
                    Actor.this.state = STATE_LANDING;
                    frameIndex = 0;
                }
            }
            updateBounds();
            // This keeps hitTop + 4 equal to the surface's y. For a surface at 80 and hitTop 90, y
            // moves up by 14.
            y += Actor.this.platform.y - hitTop - 4;
        } else {
            Actor.this.platform = null;
        }
    }

    // Keep the actor at its ledge while in a ledge state
    public final void followLedge() {
        if (state < STATE_LEDGE_START || state > STATE_LEDGE_END) {
            ledge = null;
        }
        if (ledge == null) {
            return;
        }
        updateBounds();
        // A bottom below the ledge's y drops the actor to idle.
        if (hitBottom > ledge.y) {
            state = STATE_IDLE;
            frameIndex = 0;
            return;
        }
        // A top above the ledge's top (ledge.y - ledge.height), or above the level's top bound,
        // restarts the ledge animation.
        if (hitTop < ledge.y - ledge.height || hitTop < GameLevel.boundsTop) {
            state = STATE_LEDGE_START;
            frameIndex = 0;
        }
        // x is pinned 3 pixels left of the ledge. Facing left, it moves by the width of the first
        // ledge frame, as in turnAround().
        x = ledge.x - 3;
        if (facingLeft) {
            x += frames[animations[STATE_LEDGE_START].ids[0]].bounds[2];
        }
    }

    // Put the actor into the knockback state unless it is already in a hurt state
    public final void resetState() {
        // Uses the same hurt range 12..17 as advanceFrame(), so an actor already in it keeps its
        // state.
        if (state > STATE_DYING || state < STATE_KNOCKBACK - 2) {
            state = STATE_KNOCKBACK;
            frameIndex = 0;
        }
    }

    // ---- Generic collision resolver ----
    // Clamps the hit box between surrounding blocks, starts falls off edges,
    // and keeps the player and enemies standing on the same block apart
    public final void resolveCollisions() {
        if (ledge != null) {
            nearestBlock = null;
            return;
        }
        if (Actor.this.platform != null) {
            return;
        }
        updateBounds();

        // Rescan side walls and the floor when the current floor block no longer lies under the hit box
        if (nearestBlock == null
            || Actor.this.state == STATE_LANDING
            || (nearestBlock.x + nearestBlock.width < hitLeft || nearestBlock.x > hitRight)
            && !animations[Actor.this.state].flyMarks[frameIndex]) {
            Actor.this.leftLimit = GameLevel.boundsLeft;
            Actor.this.rightLimit = GameLevel.boundsRight;
            Actor.this.floorY = GameLevel.boundsBottom;
            ListNode ln = GameLevel.frontList.head;
            for (; ln != null; ln = ln.next) {
                final GameObject gameObject = ln.item;
                // Only blocks that overlap the hit box vertically (with 10 pixels of grace at the
                // top) become walls. The left wall is the block whose right end is greatest among
                // those ending before hitRight.
                if (gameObject.x + gameObject.width < hitRight
                    && gameObject.x + gameObject.width > Actor.this.leftLimit
                    && gameObject.y - gameObject.height < hitBottom
                    && gameObject.y > hitTop + 10) {
                    Actor.this.leftLimit = gameObject.x + gameObject.width;
                }
                if (gameObject.x > hitLeft
                    && gameObject.x < Actor.this.rightLimit
                    && gameObject.y - gameObject.height < hitBottom
                    && gameObject.y > hitTop + 10) {
                    Actor.this.rightLimit = gameObject.x;
                }
                // Among blocks under the hit box whose top is below hitTop, the highest top
                // becomes floorY, and that block becomes nearestBlock.
                if (gameObject.x < hitRight && gameObject.x + gameObject.width > hitLeft
                    && gameObject.y - gameObject.height < Actor.this.floorY && gameObject.y - gameObject.height > hitTop) {
                    Actor.this.nearestBlock = gameObject;
                    Actor.this.floorY = gameObject.y - gameObject.height;
                }
            }
        }
        // Landing keeps its current position; only the limits are refreshed.
        if (Actor.this.state == STATE_LANDING) return;

        // The footing check compares the floor block's ends with a point set by the frame's width
        // or height from x. Frames marked in flyMarks, or whose width equals their height, skip it
        // and clear blocked.
        if (!animations[Actor.this.state].flyMarks[frameIndex] && Actor.this.frames[Actor.this.animations[Actor.this.state].ids[frameIndex]].width != Actor.this.frames[Actor.this.animations[Actor.this.state].ids[frameIndex]].height) {
            boolean slideX = false;
            if (!facingLeft) {
                if (nearestBlock.x > leftLimit && nearestBlock.x > x - animations[Actor.this.state].payloads[frameIndex] + Actor.this.frames[Actor.this.animations[Actor.this.state].ids[frameIndex]].width) {
                    slideX = true;
                    // While already blocked, the block end becomes a side limit and floorY moves
                    // 100 lower, so the clamp below does not hold the actor up.
                    if (Actor.this.blocked) {
                        rightLimit = nearestBlock.x;
                        floorY += 100;
                    }
                } else if (nearestBlock.x + nearestBlock.width < rightLimit && nearestBlock.x + nearestBlock.width < x - animations[Actor.this.state].payloads[frameIndex] + Actor.this.frames[Actor.this.animations[Actor.this.state].ids[frameIndex]].height) {
                    slideX = true;
                    if (Actor.this.blocked) {
                        leftLimit = nearestBlock.x + nearestBlock.width;
                        floorY += 100;
                    }
                }
            } else if (nearestBlock.x > leftLimit && nearestBlock.x > x + animations[Actor.this.state].payloads[frameIndex] - Actor.this.frames[Actor.this.animations[Actor.this.state].ids[frameIndex]].height) {
                slideX = true;
                if (Actor.this.blocked) {
                    rightLimit = nearestBlock.x;
                    floorY += 100;
                }
            } else if (nearestBlock.x + nearestBlock.width < rightLimit && nearestBlock.x + nearestBlock.width < x + animations[Actor.this.state].payloads[frameIndex] - Actor.this.frames[Actor.this.animations[Actor.this.state].ids[frameIndex]].width) {
                slideX = true;
                if (Actor.this.blocked) {
                    leftLimit = nearestBlock.x + nearestBlock.width;
                    floorY += 100;
                }
            }
            if ((slideX || floorY > hitBottom)) {
                // Only the second frame in a row without footing starts the fall
                if (Actor.this.blocked) {
                    final int sx = hitLeft;
                    final int ex = hitRight;
                    Actor.this.state = Actor.STATE_FALL;
                    frameIndex = 0;
                    nearestBlock = null;
                    updateBounds();
                    // The fall frame's box is realigned to the old box. Old 100..130 becoming
                    // 95..120 shifts x by 5, giving 100..125.
                    if (hitLeft < sx && hitRight < ex) {
                        x += sx - hitLeft;
                        hitRight += sx - hitLeft;
                        hitLeft = sx;
                    }
                    if (hitRight > ex && hitLeft > sx) {
                        x += ex - hitRight;
                        hitLeft += ex - hitRight;
                        hitRight = ex;
                    }
                } else {
                    Actor.this.blocked = true;
                }
            }
        } else {
            Actor.this.blocked = false;
        }

        int leftLimit = Actor.this.leftLimit;
        int rightLimit = Actor.this.rightLimit;
        // Walking stops when the next frame would step into an opponent. The player checks each
        // on-screen enemy on the same floor block, and an enemy checks the player.
        if (Actor.this.state == STATE_WALK && frames[Actor.this.animations[Actor.this.state].ids[frameIndex]].bodyBoxes[0][3] > 0 && frameIndex + 1 < Actor.this.animations[Actor.this.state].ids.length && Actor.this.animations[Actor.this.state].stepX[frameIndex + 1] != 0) {
            if (!facingLeft) {
                int left = leftEdge(0);
                int left2 = leftReach(0);
                if (this == Actor.player) {
                    for (ListNode ln2 = GameLevel.enemyList.head; ln2 != null; ln2 = ln2.next) {
                        // Example: the player faces right at x=100 with a next step of 6, so its
                        // edge is 119 and its reach 125. An enemy facing left at x=140 with no
                        // next step has both values at 121, which is above 119 and at most 125, so
                        // the player stops.
                        if (ln2.item.onScreen && ((Lobby)ln2.item).nearestBlock == nearestBlock && ((Lobby)ln2.item).rightEdge(rightLimit) > left && ((Lobby)ln2.item).rightReach(rightLimit) <= left2) {
                            Actor.this.state = STATE_IDLE;
                            frameIndex = 0;
                            break;
                        }
                    }
                } else if (Actor.player.rightEdge(rightLimit) > left && Actor.player.rightReach(rightLimit) <= left2) {
                    Actor.this.state = STATE_IDLE;
                    frameIndex = 0;
                }
            } else {
                int right = rightEdge(0);
                int right2 = rightReach(0);
                if (this == Actor.player) {
                    for (ListNode ln3 = GameLevel.enemyList.head; ln3 != null; ln3 = ln3.next) {
                        if (ln3.item.onScreen && ((Lobby)ln3.item).nearestBlock == nearestBlock && ((Lobby)ln3.item).leftEdge(leftLimit) < right && ((Lobby)ln3.item).leftReach(leftLimit) >= right2) {
                            Actor.this.state = STATE_IDLE;
                            frameIndex = 0;
                            break;
                        }
                    }
                } else if (Actor.player.leftEdge(leftLimit) < right && Actor.player.leftReach(leftLimit) >= right2) {
                    Actor.this.state = STATE_IDLE;
                    frameIndex = 0;
                }
            }
        }
        // An idle player and an idle enemy on the same block that overlap by more than 13 pixels
        // are pushed apart, each by half the excess. Player hitLeft 100 against enemy hitRight 125
        // gives 12, so each moves 6. The enemy's box updates on its own next updateBounds().
        if (this == Actor.player && Actor.this.state == STATE_IDLE) {
            ListNode ln4 = GameLevel.enemyList.head;
            while (ln4 != null) {
                if (ln4.item.onScreen && ((Lobby)ln4.item).nearestBlock == nearestBlock && ((Lobby)ln4.item).state == Actor.STATE_IDLE) {
                    final Lobby lobby = (Lobby)ln4.item;
                    if (lobby.hitLeft < hitLeft && lobby.hitRight > hitLeft + 13) {
                        x += (lobby.hitRight - hitLeft - 13) / 2;
                        lobby.x -= (lobby.hitRight - hitLeft - 13) / 2;
                    } else if (lobby.hitLeft + 13 < hitRight && lobby.hitRight > hitRight) {
                        x -= (hitRight - lobby.hitLeft - 13) / 2;
                        lobby.x += (hitRight - lobby.hitLeft - 13) / 2;
                    }
                }
                ln4 = ln4.next;
            }
        }
        // While the box is out of bounds, the state first follows fallbackState links until an
        // animation falls back to itself. Only then is the box pushed inside the walls and lifted
        // onto the floor.
        while (leftLimit > hitLeft || rightLimit < hitRight || floorY < hitBottom) {
            if (Actor.this.animations[Actor.this.state].fallbackState != Actor.this.state) {
                Actor.this.state = Actor.this.animations[Actor.this.state].fallbackState;
                frameIndex = 0;
                updateBounds();
            } else {
                if (leftLimit > hitLeft) x += leftLimit - hitLeft;
                if (rightLimit < hitRight) x -= hitRight - rightLimit;
                // Lifting happens once, except when falling.
                if (floorY >= hitBottom) break;
                nearestBlock = null;
                y -= hitBottom - floorY;
                if (Actor.this.state != STATE_FALL) break;
                // Landing from a fall: a dead actor goes to STATE_KNOCKBACK with a 30-tick
                // knockdown, since STATE_FALL lies outside the hurt range; a living one recovers.
                // The loop then checks the new state's box again.
                if (health <= 0) {
                    resetState();
                    timer = 30;
                } else {
                    Actor.this.state = STATE_RECOVER;
                }
                updateBounds();
            }
        }
        updateBounds();
        // On the last frame of the signal animation, while the level count allows, one shuriken
        // leaves from the front edge 18 pixels above hitBottom at a speed of 10 in the facing
        // direction.
        if (Actor.this.state == STATE_SIGNAL && frameIndex == Actor.this.animations[Actor.this.state].ids.length - 1 && GameLevel.shurikens > 0) {
            GameLevel.shurikens--;
            Hazard hazard = new Hazard();
            if (!facingLeft) {
                hazard.launch(hitRight, hitBottom - 18, 10);
            } else {
                hazard.launch(hitLeft, hitBottom - 18, -10);
            }
            GameLevel.effectList.insertSorted(hazard);
        }
    }

    /**
     * Control hook run by think() when no hit is pending. Returning true holds the current frame
     * for this tick.
     */
    public abstract boolean checkTrigger();

    // ---- Drawing ----
    public void draw(Graphics g) {
        // Only actors overlapping the camera horizontally are drawn. Screen shake from the level
        // offsets the player alone.
        if (super.persistent && hitRight >= GameLevel.cameraX && hitLeft <= GameLevel.cameraX + GameLevel.viewWidth) {
            int dx = x;
            int dy = y;
            if (this == Actor.player) {
                dx += Application.instance.gameScreen.level.shakeX;
                dy += Application.instance.gameScreen.level.shakeY;
            }
            if (!facingLeft) {
                final int cx = dx - animations[Actor.this.state].payloads[frameIndex] - GameLevel.cameraX;
                final int cy = dy - animations[Actor.this.state].offsets[frameIndex] - GameLevel.cameraY - 6;
                StageLoader frame = frames[animations[Actor.this.state].ids[frameIndex]];
                // The clip shows only the region bounds[0], bounds[1], bounds[2] x bounds[3] of
                // the whole sprite image, with its bottom 6 pixels above the actor's offset point.
                clipTo(g, cx, cy - frame.bounds[3], frame.bounds[2], frame.bounds[3]);
                g.drawImage(Assets.getImage(kind), cx - frame.bounds[0], cy - frame.bounds[3] - frame.bounds[1], Graphics.TOP | Graphics.LEFT);
            } else {
                final StageLoader frame = frames[animations[Actor.this.state].ids[frameIndex]];
                final int cx2 = dx + animations[Actor.this.state].payloads[frameIndex] - GameLevel.cameraX - 1;
                final int cy2 = dy - animations[Actor.this.state].offsets[frameIndex] - GameLevel.cameraY - 6;
                clipTo(g, cx2 + 1 - frame.bounds[2], cy2 - frame.bounds[3], frame.bounds[2], frame.bounds[3]);
                GameCanvas.currentScreen.drawMirroredImage(g, Assets.getImage(kind), cx2, cy2 - frame.bounds[3], frame.bounds[0], frame.bounds[1], frame.bounds[2], frame.bounds[3]);
            }
            // The clip is reset to the full view so later drawing is not cut off.
            g.setClip(0, 0, GameLevel.viewWidth, GameLevel.viewHeight);
        }
    }

    // Recompute the hit box from the current frame
    public final void updateBounds() {
        // Example facing right: x=100, payload 10 and width 30 give 90..120; facing left they give
        // 80..110. With y=200, offset 0 and height 50, hitTop is 150 and hitBottom is 196.
        if (!facingLeft) {
            hitLeft = x - animations[state].payloads[frameIndex];
            hitRight = hitLeft + frames[animations[state].ids[frameIndex]].bounds[2];
        } else {
            hitRight = x + animations[state].payloads[frameIndex];
            hitLeft = hitRight - frames[animations[state].ids[frameIndex]].bounds[2];
        }
        hitBottom = y - animations[state].offsets[frameIndex];
        hitTop = hitBottom - frames[animations[state].ids[frameIndex]].bounds[3];
        hitBottom -= footMargin;
    }

    public final boolean isVisible() {
        // Uses the drawn bottom by adding footMargin back. Edges that only touch the camera still
        // count as visible.
        if (hitLeft <= GameLevel.cameraX + GameLevel.viewWidth && hitRight >= GameLevel.cameraX
                && hitBottom + footMargin >= GameLevel.cameraY && hitTop <= GameLevel.cameraY + GameLevel.viewHeight) {
            return true;
        }
        return false;
    }

    // ---- Serialization ----
    public final void save(DataOutputStream os) throws Exception {
        // load() must read the same fields in this order. State, frameIndex, timer, pendingAction
        // and actionCost are written as single bytes and read back sign-extended, so values above
        // 127 come back negative; a pendingAction of -1 survives.
        os.writeInt(x);
        os.writeInt(y);
        os.writeBoolean(facingLeft);
        os.writeBoolean(super.persistent);
        os.writeByte(state);
        os.writeByte(frameIndex);
        os.writeByte(timer);
        os.writeByte(pendingAction);
        if (pendingAction > -1) os.writeByte(actionCost);
        os.writeShort(health);
    }

    public final void load(DataInputStream is) throws Exception {
        x = is.readInt();
        y = is.readInt();
        facingLeft = is.readBoolean();
        super.persistent = is.readBoolean();
        state = is.readByte();
        frameIndex = is.readByte();
        timer = is.readByte();
        pendingAction = is.readByte();
        if (pendingAction > -1) actionCost = is.readByte();
        health = is.readShort();
        // Only a KeyQueue may be saved in a ledge state, because of this cast.
        if (state >= STATE_LEDGE_START && state <= STATE_LEDGE_END) {
            ((KeyQueue)this).findTarget();
        }
        // The grab surface is found again, but this test only requires the surface to overlap the
        // hit box horizontally, with its y between the raised top and hitBottom.
        if (state >= STATE_JUMP_START && state <= STATE_LANDING) {
            updateBounds();
            ListNode ln = Actor.arena.head;
            while (ln != null && ln.item.extra != 3) ln = ln.next;
            if (ln == null) return;
            updateBounds();
            final int sz = ln.item.depth;
            hitTop += 4;
            while (ln != null && ln.item.depth == sz && (ln.item.extra != 3
                || ln.item.x + ln.item.width < hitLeft || ln.item.x > hitRight
                || ln.item.y < hitTop || ln.item.y > hitBottom)) {
                ln = ln.next;
            }
            if (ln != null && ln.item.extra == 3) {
                platform = ln.item;
            }
        }
        updateBounds();
    }

    // ---- Static utility helpers ----
    public static final void clipTo(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void updateAll() {
        // The player's attack boxes are applied first, then each on-screen enemy's, all from their
        // current frames. Hits wait in pendingAction until the target's next think().
        Actor.player.applyAttack(-1, -1, 0, null);
        for (ListNode ln = GameLevel.enemyList.head; ln != null; ln = ln.next) {
            if (ln.item.onScreen) ((Lobby)ln.item).applyAttack(-1, -1, 0, null);
        }
    }

}
