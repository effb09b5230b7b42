/**
 * An enemy. The difficulty tables are filled from the enemy's person file
 * (Actor.loadFromResources), one entry per difficulty.
 */
public final class Lobby extends Actor {

    public static int difficulty;
    public static int killCount;
    public static int[] spawnSpeeds = new int[3];
    public static int[] spawnDelays = new int[3];
    public static int[] spawnCounts = new int[3];
    public static int[] spawnRanges = new int[3];
    public static int[] spawnLimits = new int[3];
    public static int[] spawnGaps = new int[3];
    public static int[] spawnDamages = new int[3];

    public boolean isBoss;
    public int rangeLeft;
    public int rangeRight;
    public GameObject holder;
    public boolean missedLeft;
    public boolean missedRight;

    public final boolean checkTrigger() {
        return false;
    }
}
