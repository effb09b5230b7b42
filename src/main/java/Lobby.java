/**
 * An enemy. Its person file fills the difficulty tables (Actor.loadFromResources),
 * one entry per difficulty:
 * <ul>
 * <li>strikeChances: the chance in percent to strike when a strike would hit</li>
 * <li>reactionTicks: the ticks between two decisions (its reaction time)</li>
 * <li>strikeCounts: how many of its strikes it uses (1 to 5)</li>
 * <li>fightRanges: how near (pixels) the player must be for it to fight</li>
 * <li>guardChances: the chance in percent to guard against a strike of the player</li>
 * <li>restTicks: the ticks it rests after a strike</li>
 * <li>approachChances: the chance in percent to step toward a player out of reach</li>
 * </ul>
 */
public final class Lobby extends Actor {

    /**
     * Index into the per-difficulty tables: 0 easy to 2 hard.
     */
    public static int difficulty;
    public static int killCount;
    public static int[] strikeChances = new int[3];
    public static int[] reactionTicks = new int[3];
    public static int[] strikeCounts = new int[3];
    public static int[] fightRanges = new int[3];
    public static int[] guardChances = new int[3];
    public static int[] restTicks = new int[3];
    public static int[] approachChances = new int[3];

    /** The strikes, in the order an enemy learns them. */
    private static final byte[] STRIKES = { STATE_SWING, STATE_SWING_4, STATE_BLOCK, STATE_SWING_2, STATE_SWING_3 };

    public boolean isBoss;
    public int rangeLeft;
    public int rangeRight;
    public GameObject holder;
    public boolean missedLeft;
    public boolean missedRight;
    private int waitTicks;
    private boolean counted;

    public final void reset() {
        super.reset();
        // killCount is static, so any enemy's reset clears the shared count.
        killCount = 0;
        counted = false;
        waitTicks = 0;
        // The patrol range starts one view width each side of the start.
        rangeLeft = startX - GameLevel.viewWidth;
        rangeRight = startX + GameLevel.viewWidth;
    }

    /** The enemy's mind, each tick: true when it starts a new move. */
    public final boolean checkTrigger() {
        // A removed enemy adds to killCount once, then stops thinking.
        if (!persistent) {
            if (!counted) {
                counted = true;
                killCount++;
            }
            return false;
        }
        // The first block found stays the enemy's holder from then on.
        if (holder == null) {
            holder = nearestBlock;
        }
        if (holder != null) {
            // The range always covers the whole holder.
            rangeLeft = Math.min(rangeLeft, holder.x);
            rangeRight = Math.max(rangeRight, holder.x + holder.width);
        }
        KeyQueue p = Actor.player;
        // Decides only when idle, walking or guarding; guarding is STATE_KICK, as set below.
        if (health <= 0 || p.health <= 0 || state != STATE_IDLE && state != STATE_WALK && state != STATE_KICK) {
            return false;
        }
        int d = difficulty;
        // The player counts as striking in STATE_KICK_2 or in any of the STRIKES states.
        boolean striking = p.state == STATE_KICK_2;
        for (int i = 0; i < STRIKES.length; i++) {
            striking = striking || p.state == STRIKES[i];
        }
        // The guard is held while the player keeps striking, then the enemy drops back to idle.
        if (state == STATE_KICK) {
            if (striking) {
                return false;
            }
            state = STATE_IDLE;
            frameIndex = 0;
            return true;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return false;
        }
        int distance = (p.hitLeft + p.hitRight) / 2 - (hitLeft + hitRight) / 2;
        // Fights only within fightRanges[d] horizontally and with feet no more than 40 pixels
        // apart vertically.
        if (Math.abs(distance) > fightRanges[d] || Math.abs(p.hitBottom - hitBottom) > 40) {
            return false;
        }
        // Every decision from here costs the reaction time; only a step toward the player clears
        // it again.
        waitTicks = reactionTicks[d];
        // A negative distance means the player is to the left. Turning is the whole move for this
        // decision.
        if (distance < 0 != facingLeft) {
            turnAround();
            state = STATE_IDLE;
            frameIndex = 0;
            return true;
        }
        if (striking && chance(guardChances[d])) {
            state = STATE_KICK;
            frameIndex = 0;
            return true;
        }
        // Cleared before the trial strikes, so the approach check below reflects only this
        // decision.
        missedLeft = false;
        missedRight = false;
        // Tries each learned strike frame by frame, adding each frame's step. The first strike
        // that would hit is the only one rolled for; a failed roll ends the decision.
        for (int i = 0; i < strikeCounts[d] && i < STRIKES.length; i++) {
            int s = STRIKES[i];
            int ahead = 0;
            for (int f = 0; f < animations[s].ids.length; f++) {
                ahead += animations[s].stepX[f];
                if (applyAttack(s, f, facingLeft ? x - ahead : x + ahead, this) >= 0) {
                    if (!chance(strikeChances[d])) {
                        return false;
                    }
                    state = s;
                    frameIndex = 0;
                    waitTicks += restTicks[d];
                    return true;
                }
            }
        }
        // out of reach: step toward the player, but not off what it stands on
        if ((facingLeft ? missedLeft : missedRight) && chance(approachChances[d])
                && (holder == null || (facingLeft ? hitLeft - 8 > holder.x : hitRight + 8 < holder.x + holder.width))) {
            state = STATE_WALK;
            frameIndex = 0;
            waitTicks = 0;
            return true;
        }
        return false;
    }

    private static boolean chance(int percent) {
        // nextInt() % 100 lies in -99..99, so the absolute value is 0..99. Hence 0 never passes
        // and 100 always does.
        return Math.abs(GameLevel.random.nextInt() % 100) < percent;
    }
}
