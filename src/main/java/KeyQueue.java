/**
 * Buffers key press and release events in a fixed-size static queue, filled through pressKey and
 * releaseKey, and drains it on the actor in checkTrigger. There, handleKey turns each event into a
 * state change for the controlled actor. queueKey maps directional game actions onto the numeric
 * key values and stores each code minus 48, so the handleKey comparisons rely on initKeyCodes
 * having set the keyNum fields first. findTarget and retarget locate a ledge object in the arena
 * list or the front list for the climbing states.
 */
public final class KeyQueue
        extends Actor
{
    /**
     * Number of queued events. The queue holds at most capacity events, which is 10 per the static
     * initializer.
     */
    public static int count;
    public static int capacity;
    private static int[] keyCodes;
    private static boolean[] keyPressed;
    public static int keyNum0;
    public static int keyNum1;
    public static int keyNum2;
    public static int keyNum3;
    public static int keyNum4;
    public static int keyNum5;
    public static int keyNum6;
    public static int keyNum7;
    public static int keyNum8;
    public static int keyNum9;
    public static int keyLeftSoft;
    public static int keyClear;

    public static final void releaseKey(int keyCode) {
        KeyQueue.queueKey(keyCode, false);
    }

    public static final void queueKey(int keyCode, boolean pressed) {
        // When the queue is full, new events are dropped rather than overwriting older ones.
        if (count >= capacity) {
            return;
        }
        int translatedKey = keyCode;
        try {
            // MIDP game actions DOWN (6), UP (1), RIGHT (5) and LEFT (2) are rewritten as the
            // digit keys 8, 2, 6 and 4. The added 48 cancels the subtraction below, so each stores
            // as keyNum8 and so on. Any other code, such as KEY_NUM5 (53), is stored as 53 - 48 =
            // 5.
            switch (Application.instance.gameScreen.gameAction(keyCode)) {
                case 6: {
                    translatedKey = 48 + keyNum8;
                    break;
                }
                case 1: {
                    translatedKey = 48 + keyNum2;
                    break;
                }
                case 5: {
                    translatedKey = 48 + keyNum6;
                    break;
                }
                case 2: {
                    translatedKey = 48 + keyNum4;
                    break;
                }
            }
        } catch (Throwable throwable) {
            // keep the raw key code if it cannot be mapped
        }
        KeyQueue.keyCodes[count] = translatedKey - 48;
        KeyQueue.keyPressed[count++] = pressed;
        // While the player is dying, the whole queue is discarded, including the event just added.
        if (GameLevel.player != null && GameLevel.player.state == Actor.STATE_DYING) {
            count = 0;
        }
    }

    public final void reset() {
        count = 0;
        super.reset();
    }

    public static final void releaseDirections() {
        // Sends releases for the codes of '4', '6', '2', '8' and '5'. These translate to 4, 6, 2,
        // 8 and 5, which lets handleKey end running, walking, hanging and kicking.
        KeyQueue.releaseKey(52);
        KeyQueue.releaseKey(54);
        KeyQueue.releaseKey(50);
        KeyQueue.releaseKey(56);
        KeyQueue.releaseKey(53);
    }

    public static final void initKeyCodes() {
        // Values that handleKey compares against the translated codes. Until this runs, all of
        // them are 0.
        keyNum0 = 0;
        keyNum1 = 1;
        keyNum2 = 2;
        keyNum3 = 3;
        keyNum4 = 4;
        keyNum5 = 5;
        keyNum6 = 6;
        keyNum7 = 7;
        keyNum8 = 8;
        keyNum9 = 9;
        keyLeftSoft = -6;
        keyClear = -13;
    }

    public final boolean findTarget() {
        ListNode ledgeNode;
        // Finds the first arena node whose item has extra equal to 2, which fixes the depth to
        // search at.
        for (ledgeNode = Actor.arena.head; ledgeNode != null && ledgeNode.item.extra != 2; ledgeNode = ledgeNode.next) {
        }
        if (ledgeNode == null) {
            return false;
        }
        this.updateBounds();
        // Widens the horizontal bounds by 5 px on each side, so an item reaching up to 5 px past
        // either edge still qualifies. The fields stay widened until the next updateBounds.
        this.hitLeft -= 5;
        this.hitRight += 5;
        int depth = ledgeNode.item.depth;
        // Stays within the run of nodes at the first match's depth, which relies on the list being
        // ordered by depth. An item is accepted when extra is 2, it lies horizontally inside
        // hitLeft..hitRight, its y is at least hitTop, and y minus height is at most hitBottom.
        while (ledgeNode != null && ledgeNode.item.depth == depth && (ledgeNode.item.extra != 2 || ledgeNode.item.x + ledgeNode.item.width > this.hitRight || ledgeNode.item.x < this.hitLeft || ledgeNode.item.y < this.hitTop || ledgeNode.item.y - ledgeNode.item.height > this.hitBottom)) {
            ledgeNode = ledgeNode.next;
        }
        if (ledgeNode != null && ledgeNode.item.extra == 2) {
            this.ledge = ledgeNode.item;
        } else {
            this.ledge = null;
        }
        if (this.ledge == null) {
            return false;
        }
        return true;
    }

    public final boolean checkTrigger() {
        boolean handled = false;
        int idx = 0;
        // Handles every queued event in order. The result is true if any event changed state, and
        // the queue is emptied even when none did.
        while (idx < count) {
            if (this.handleKey(KeyQueue.keyCodes[idx], KeyQueue.keyPressed[idx])) {
                handled = true;
            }
            ++idx;
        }
        count = 0;
        return handled;
    }

    public static final void pressKey(int keyCode) {
        KeyQueue.queueKey(keyCode, true);
    }

    private boolean handleKey(int keyCode, boolean pressed) {
        if (keyCode == keyClear && pressed && this.state == Actor.STATE_IDLE) {
            this.state = Actor.STATE_PUNCH;
            this.frameIndex = 0;
            return true;
        }
        if (keyCode == keyNum4 || keyCode == keyNum6) {
            if (pressed) {
                boolean targetDirection = false;
                // True when the key points away from the current facing (4 while facing right, 6
                // while facing left), so the actor has to turn first.
                if (keyCode == keyNum4 && !this.facingLeft || keyCode == keyNum6 && this.facingLeft) {
                    targetDirection = true;
                }
                // Moves JUMP_START or JUMP_START+1 to +2 or +3. A release then adds 2 again to
                // reach +4 or +5, the top of the range that key 8 accepts.
                if (this.state == Actor.STATE_JUMP_START || this.state == Actor.STATE_JUMP_START + 1) {
                    if (targetDirection) {
                        this.turnAround();
                    }
                    this.state += 2;
                    return true;
                }
                if (this.state == Actor.STATE_LEDGE_START) {
                    if (targetDirection) {
                        this.turnAround();
                    }
                    this.retarget();
                    return true;
                }
                // Only during frames 0 to 3 of a jump does a horizontal key become a punch. The
                // punch variant depends on direction, and the frame advances by one.
                if (this.state == Actor.STATE_JUMP && this.frameIndex <= 3) {
                    if (!targetDirection) {
                        this.state = Actor.STATE_PUNCH;
                    } else {
                        this.state = Actor.STATE_PUNCH_2;
                    }
                    ++this.frameIndex;
                    return true;
                }
                if (this.state == Actor.STATE_IDLE) {
                    if (targetDirection) {
                        this.turnAround();
                    }
                    this.state = Actor.STATE_RUN;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            if (this.state == Actor.STATE_JUMP_START + 2 || this.state == Actor.STATE_JUMP_START + 3) {
                this.state += 2;
                return true;
            }
            if (this.state == Actor.STATE_RUN) {
                this.state = Actor.STATE_IDLE;
                this.frameIndex = 0;
                return true;
            }
            return false;
        }
        if (keyCode == keyNum2) {
            if (pressed) {
                if (this.state == Actor.STATE_LEDGE_START) {
                    this.state = Actor.STATE_LEDGE_HANG;
                    return true;
                }
                if (this.state == Actor.STATE_IDLE) {
                    if (this.findTarget()) {
                        this.state = Actor.STATE_LEDGE_HANG;
                        this.frameIndex = 0;
                        return true;
                    }
                    this.state = Actor.STATE_JUMP;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            if (this.state == Actor.STATE_LEDGE_HANG) {
                this.state = Actor.STATE_LEDGE_START;
                this.frameIndex = 0;
                return true;
            }
            return false;
        }
        if (keyCode == keyNum8) {
            if (pressed) {
                if (this.state >= Actor.STATE_JUMP_START && this.state <= Actor.STATE_JUMP_START + 5) {
                    this.state = Actor.STATE_FALL;
                    this.frameIndex = 0;
                    this.nearestBlock = null;
                    this.platform = null;
                    return true;
                }
                if (this.state == Actor.STATE_LEDGE_START) {
                    this.state = Actor.STATE_LEDGE_END;
                    return true;
                }
                if (this.state == Actor.STATE_IDLE) {
                    // Goes to a ledge only when one is found and this actor's y is less than the
                    // ledge's y minus 20. Otherwise it starts walking.
                    if (this.findTarget() && this.y < this.ledge.y - 20) {
                        this.state = Actor.STATE_LEDGE_END;
                        this.frameIndex = 0;
                        return true;
                    }
                    this.state = Actor.STATE_WALK;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            if (this.state == Actor.STATE_LEDGE_END) {
                this.state = Actor.STATE_LEDGE_START;
                this.frameIndex = 0;
                return true;
            }
            if (this.state == Actor.STATE_WALK) {
                this.state = Actor.STATE_IDLE;
                this.frameIndex = 0;
                return true;
            }
            return false;
        }
        if (keyCode == keyNum5) {
            if (pressed) {
                if (this.state == Actor.STATE_IDLE) {
                    this.state = Actor.STATE_KICK;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            if (this.state == Actor.STATE_KICK) {
                this.state = Actor.STATE_IDLE;
                this.frameIndex = 0;
                return true;
            }
            return false;
        }
        if (keyCode == keyNum9) {
            if (pressed) {
                if (this.state == Actor.STATE_IDLE) {
                    this.state = Actor.STATE_SWING_2;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            return false;
        }
        if (keyCode == keyNum3) {
            if (pressed) {
                // Switches to KICK_2 without resetting the frame and returns false, so
                // checkTrigger does not count this event as handled.
                if (this.state == Actor.STATE_PUNCH) {
                    this.state = Actor.STATE_KICK_2;
                    return false;
                }
                if (this.state == Actor.STATE_IDLE) {
                    this.state = Actor.STATE_SWING;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            return false;
        }
        if (keyCode == keyNum1) {
            if (pressed) {
                if (this.state == Actor.STATE_IDLE) {
                    this.state = Actor.STATE_BLOCK;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            return false;
        }
        if (keyCode == keyNum7) {
            if (pressed) {
                if (this.state == Actor.STATE_IDLE) {
                    this.state = Actor.STATE_SWING_4;
                    this.frameIndex = 0;
                    return true;
                }
                return false;
            }
            return false;
        }
        if (keyCode == keyNum0) {
            // Tests for the literal state 0 and ignores the pressed flag, so a release in state 0
            // also triggers this.
            if (this.state != 0) {
                return false;
            }
            this.state = Actor.STATE_SWING_3;
            this.frameIndex = 0;
            return true;
        }
        if (keyCode == keyLeftSoft) {
            if (this.state != 0) {
                return false;
            }
            // Needs at least one shuriken before entering the signal state and queuing track 24.
            if (GameLevel.shurikens <= 0) {
                return false;
            }
            this.state = Actor.STATE_SIGNAL;
            this.frameIndex = 0;
            MidiPlayer.queueTrack(24);
            return true;
        }
        return false;
    }

    /**
     * Searches the front list for an item that overlaps the actor horizontally and whose y minus
     * height lies from hitBottom to hitBottom + 10. If found, it clears ledge, sets state 1 and
     * moves y so the bottoms meet. For example, hitBottom 100 and item top 106 give y += 6. It
     * always returns false.
     */
    private boolean retarget() {
        if (this.ledge == null) {
            return false;
        }
        ListNode node = GameLevel.frontList.head;
        // Refreshes the bounds because findTarget may have left hitLeft and hitRight widened.
        this.updateBounds();
        while (node != null && (node.item.x + node.item.width < this.hitLeft || node.item.x > this.hitRight || node.item.y - node.item.height - 10 > this.hitBottom || node.item.y - node.item.height < this.hitBottom)) {
            node = node.next;
        }
        if (node != null) {
            this.ledge = null;
            this.state = 1;
            this.frameIndex = 0;
            this.y += node.item.y - node.item.height - this.hitBottom;
        }
        return false;
    }

    static {
        // Allocates both parallel arrays at capacity. count indexes them together, so they must
        // stay the same length.
        KeyQueue.count = 0;
        KeyQueue.capacity = 10;
        KeyQueue.keyCodes = new int[KeyQueue.capacity];
        KeyQueue.keyPressed = new boolean[KeyQueue.capacity];
    }
}
