/*
 * Keeps a five-entry local high-score table in static arrays, loads it from and saves it to the
 * "rscores" record store, and renders either that table or the online leaderboard as scrolling
 * text. addScore asks findRank for the slot, shifts lower entries down, stores the new entry,
 * marks it in selectedIndex so showScores can highlight it, and then persists the whole table.
 * Each slot is serialized as an int score followed by a UTF name, so loadScores and saveScores
 * must keep that order and the same scoreCount.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class HighScores
        extends ScrollTextScreen
{
    private static int scoreCount = 5;
    public static int[] scores = new int[HighScores.scoreCount];
    /**
     * Holds five literal entries, so a change to scoreCount needs a matching change here.
     */
    public static String[] names = new String[]{"0", "0", "0", "0", "0"};
    /**
     * Rank of the most recently added score, or -1. showScores puts a "|" before that row's name.
     */
    public static int selectedIndex;

    public HighScores(Application application) {
        HighScores.selectedIndex = -1;
        this.loadScores();
    }

    public final void showScores() {
        int i;
        String text = new StringBuffer().append(Localization.getString(16)).append("\n").toString();
        // A zero top score counts as an empty table and adds a message string. Rows with a score
        // of zero or less are skipped in the loop below.
        if (HighScores.scores[0] == 0) {
            text = new StringBuffer().append(text).append("\n").append(Localization.getString(57)).toString();
        }
        for (i = 0; i < HighScores.scoreCount; ++i) {
            if (HighScores.scores[i] <= 0) continue;
            text = new StringBuffer().append(text).append("\n").toString();
            text = new StringBuffer().append(text).append("-").append(i + 1).append("-\n").toString();
            if (i == HighScores.selectedIndex) {
                text = new StringBuffer().append(text).append("|").toString();
            }
            text = new StringBuffer().append(text).append(HighScores.names[i]).append("\n").toString();
            text = new StringBuffer().append(text).append(HighScores.scores[i]).append("\n").toString();
        }
        this.setText(text);
    }

    public final void onEnter() {
    }

    public final void loadScores() {
        try {
            // Opening with create set to false throws when the store does not exist yet. The catch
            // then leaves the default arrays in place.
            RecordStore store = RecordStore.openRecordStore("rscores", false);
            // Reads the record with the highest id, which is one less than the next id the store
            // would assign.
            byte[] data = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            if (data != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < HighScores.scoreCount; ++i) {
                    HighScores.scores[i] = dis.readInt();
                    HighScores.names[i] = dis.readUTF();
                }
            }
        } catch (Throwable throwable) {
            // no stored scores: keep the defaults
        }
    }

    /**
     * Returns the first slot whose stored score is strictly lower, so ties rank below existing
     * entries. With {500,300,300,0,0}, a score of 300 gives 3, and a score of 0 gives -1.
     */
    public final int findRank(int score) {
        for (int i = 0; i < HighScores.scoreCount; ++i) {
            if (score <= HighScores.scores[i]) continue;
            return i;
        }
        return -1;
    }

    public final void showOnlineScores() {
        int i;
        String text = new StringBuffer().append(Localization.getString(17)).append("\n").toString();
        // Row topCount gets a dashed separator in place of the blank line. Column 0 is printed
        // between dashes, and columns 1 and 2 follow on their own lines.
        for (i = 0; i < ScoreSubmitter.leaderboard.length; ++i) {
            if (i == ScoreSubmitter.topCount) {
                text = new StringBuffer().append(text).append("-------\n").toString();
            } else {
                text = new StringBuffer().append(text).append("\n").toString();
            }
            text = new StringBuffer().append(text).append("-").append(ScoreSubmitter.leaderboard[i][0]).append("-\n").toString();
            if (i == ScoreSubmitter.rankGap) {
                text = new StringBuffer().append(text).append("|").toString();
            }
            text = new StringBuffer().append(text).append(ScoreSubmitter.leaderboard[i][1]).append("\n").toString();
            text = new StringBuffer().append(text).append(ScoreSubmitter.leaderboard[i][2]).append("\n").toString();
        }
        this.setText(text);
    }

    public final void saveScores() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int i = 0;
            while (i < HighScores.scoreCount) {
                dos.writeInt(HighScores.scores[i]);
                dos.writeUTF(HighScores.names[i]);
                ++i;
            }
            byte[] bytes = baos.toByteArray();
            RecordStore store = RecordStore.openRecordStore("rscores", true);
            // Overwrites record 1 once the store has any record; otherwise adds the first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Throwable throwable) {
            // saving is best effort
        }
    }

    public final int addScore(String playerName, int score) {
        int rank = HighScores.selectedIndex = this.findRank(score);
        // A score that does not qualify leaves selectedIndex at -1 and skips the save.
        if (HighScores.selectedIndex == -1) {
            return rank;
        }
        // Copies from the bottom up so nothing is overwritten before it moves, and the last entry
        // drops off. Rank 1 in {500,300,200,100,50} gives {500,new,300,200,100}.
        int i = HighScores.scoreCount - 1;
        while (i > rank) {
            HighScores.scores[i] = HighScores.scores[i - 1];
            HighScores.names[i] = HighScores.names[i - 1];
            --i;
        }
        HighScores.scores[rank] = score;
        HighScores.selectedIndex = rank;
        // showScores separates fields with newlines, so any in the name are flattened to spaces.
        HighScores.names[rank] = playerName.replace('\n', ' ').trim();
        this.saveScores();
        return rank;
    }
}
