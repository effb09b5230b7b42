/**
 * Level definition read through {@link GameLevel#readInt} /
 * {@link GameLevel#readToken}: a header (entry count, count, version)
 * followed by one record per entry.
 */
public final class LevelLoader {
    /** Second header value. */
    public int count;
    /** Third header value. */
    public int version;
    /** Id of each entry. */
    public int[] ids;
    public int[] durations;
    public int[] groups;
    /** Value following "fly", or the integer token itself. */
    public int[] payloads;
    public int[] offsets;
    /** Whether the entry's token was "fly". */
    public boolean[] flyMarks;

    /**
     * Parses the header and then each entry: the id, a token that is either
     * {@code "fly"} (followed by a number) or an integer, setting
     * {@link #payloads} and {@link #flyMarks}, then the offset, duration and
     * group. An exception with the message "Empty" ends the current entry
     * without error.
     *
     * @throws Exception
     *             on malformed data or an unexpected end of input
     */
    public final void load() throws Exception {
        int entryCount;
        entryCount = GameLevel.readInt(true);
        count = GameLevel.readInt(false);
        version = GameLevel.readInt(false);
        ids = new int[entryCount];
        durations = new int[entryCount];
        groups = new int[entryCount];
        payloads = new int[entryCount];
        offsets = new int[entryCount];
        flyMarks = new boolean[entryCount];

        for (int level = 0; level < entryCount; level++) {
            int enemyId = GameLevel.readInt(true);
            ids[level] = enemyId;
            try {
                String token = GameLevel.readToken(false);
                if (token.compareTo("fly") == 0) {
                    flyMarks[level] = true;
                    payloads[level] = GameLevel.readInt(false);
                } else {
                    flyMarks[level] = false;
                    payloads[level] = Integer.valueOf(token).intValue();
                }
                offsets[level] = GameLevel.readInt(false);
                durations[level] = GameLevel.readInt(false);
                groups[level] = GameLevel.readInt(false);
            } catch (Exception e) {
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
