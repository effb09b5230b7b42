/**
 * The animation of one state of a person, read through {@link GameLevel#readInt} /
 * {@link GameLevel#readToken}: a header (entry count, next state, fallback state)
 * followed by one record per entry (frame).
 */
public final class LevelLoader {
    /** The state that follows the last frame. */
    public int nextState;
    /** The state taken while the actor does not fit between its walls and floor. */
    public int fallbackState;
    /** Frame id of each entry. */
    public int[] ids;
    /** How far the actor moves forward (x) and up (y) at each entry. */
    public int[] stepX;
    public int[] stepY;
    /** Value following "fly", or the integer token itself. */
    public int[] payloads;
    public int[] offsets;
    /** Whether the entry's token was "fly". */
    public boolean[] flyMarks;

    /**
     * Parses the header and then each entry: the id, a token that is either
     * {@code "fly"} (followed by a number) or an integer, setting
     * {@link #payloads} and {@link #flyMarks}, then the offset and the x and y
     * steps. An exception with the message "Empty" ends the current entry
     * without error.
     *
     * @throws Exception
     *             on malformed data or an unexpected end of input
     */
    public final void load() throws Exception {
        int entryCount;
        // The count and each entry's first value are read with true; every later value uses false.
        entryCount = GameLevel.readInt(true);
        nextState = GameLevel.readInt(false);
        fallbackState = GameLevel.readInt(false);
        // All six arrays are sized by entryCount, so index i describes the same entry in each of
        // them.
        ids = new int[entryCount];
        stepX = new int[entryCount];
        stepY = new int[entryCount];
        payloads = new int[entryCount];
        offsets = new int[entryCount];
        flyMarks = new boolean[entryCount];

        for (int i = 0; i < entryCount; i++) {
            ids[i] = GameLevel.readInt(true);
            try {
                String token = GameLevel.readToken(false);
                // A token other than "fly" must parse as an integer, or Integer.valueOf throws and
                // the handler below decides whether to rethrow.
                if (token.compareTo("fly") == 0) {
                    flyMarks[i] = true;
                    payloads[i] = GameLevel.readInt(false);
                } else {
                    flyMarks[i] = false;
                    payloads[i] = Integer.valueOf(token).intValue();
                }
                offsets[i] = GameLevel.readInt(false);
                stepX[i] = GameLevel.readInt(false);
                stepY[i] = GameLevel.readInt(false);
            } catch (Exception e) {
                // The null check keeps compareTo from failing. Only the message "Empty" is
                // swallowed: the entry keeps the values read so far, zero or false for the rest,
                // and the loop goes on.
                if (e.getMessage() == null) {
                    throw e;
                }
                if (e.getMessage().compareTo("Empty") != 0) {
                    throw e;
                }
            }
        }
    }
}
