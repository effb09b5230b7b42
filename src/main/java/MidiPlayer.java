import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Manages MIDI music playback using the MMAPI Manager API. Each resource id
 * in the fixed range [START_TRACK, END_TRACK) is preloaded into its own
 * Player; only one is tracked as playing at a time.
 * <p>
 * A track is scheduled with {@link #queueTrack(int)} and started by the next
 * {@link #playPending()} call, which stops the previous one first. Playback
 * respects the global sound setting in {@link Application}.
 */
public final class MidiPlayer {
    /** Resource id of the first MIDI track. */
    private static final int START_TRACK =   19;
    /** Resource id immediately after the last MIDI track; see {@link #START_TRACK}. */
    private static final int END_TRACK   =   26;
    /**
     * Index i holds the player for resource START_TRACK + i, e.g. resource 21 is players[2]. Slots
     * that failed to load are null.
     */
    private static Player[] players;
    /**
     * -1 means no track, for both fields.
     */
    private static int currentTrack = -1, pendingTrack = -1;

    /**
     * Stops the track resource currently marked as playing (if any). Thin
     * wrapper over {@link #stopTrack(int)}.
     */
    public static final void stopCurrent() {
        stopTrack(currentTrack);
    }

    /**
     * Stops the Player for the given resource id and rewinds it to position
     * zero (so the next start plays from the beginning). Safe to call with an
     * id that was never loaded or is out of range; all failures are swallowed.
     *
     * @param resId
     *            audio resource id (must lie within [START_TRACK, END_TRACK))
     */
    public static final void stopTrack(int resId) {
        // An id outside [START_TRACK, END_TRACK) throws on the array access and is swallowed.
        // currentTrack is still cleared below.
        if (resId < 0) return;
        try {
            int idx = resId - START_TRACK;
            if ( players != null && players[idx] != null) {
                players[idx].stop();
                players[idx].setMediaTime(0L);
            }
        } catch (Throwable t) { }
        // Cleared even when another track was stopped, so after any stopTrack no track is marked
        // as playing.
        currentTrack = -1;
    }

    /**
     * Schedules the given resource id for playback on the next
     * {@link #playPending()} call.
     *
     * @param resId
     *            resource id (pass -1 to cancel any pending request)
     */
    public static final void queueTrack(int resId) {
        pendingTrack = resId;
    }

    /**
     * Reads every resource id in [START_TRACK, END_TRACK) and creates a
     * realized "audio/midi" Player for it. Unloadable entries are silently
     * skipped and stay {@code null}. Resets current and pending ids.
     */
    public static final void loadPlayers() {
        // Both ids are reset before loading, so a request made before the reload is dropped.
        pendingTrack = currentTrack = -1;
        try {
            players = new Player[END_TRACK - START_TRACK];
            int i = 0;
            do {
                try {
                    byte[] audioBytes;
                    // A missing or empty resource leaves its slot null. A failure on one track
                    // does not stop the loop.
                    if ( (audioBytes = readTrack(START_TRACK + i)) != null && audioBytes.length != 0 ) {
                        players[i] = Manager.createPlayer(new ByteArrayInputStream(audioBytes), "audio/midi");
                        players[i].realize();
                    }
                } catch (Throwable t) { }
                i++;
            }
            while (i < players.length);
        } catch (Throwable t) { }
        currentTrack = -1;
    }

    /**
     * Starts the pending track if one was queued and the sound setting is on,
     * stopping the current track first. If playback fails the request is
     * queued again for the next call.
     */
    public static final void playPending() {
        int track = pendingTrack;
        // Cleared before the attempt and restored only in the catch. With sound off, a queued
        // request is dropped, not kept.
        pendingTrack = -1;
        if (Application.soundOn && track >= 0) {
            try {
                stopCurrent();
                // Stops and rewinds the requested track too, so it always starts from the
                // beginning, even if it was already current.
                stopTrack(track);
                int idx = track - START_TRACK;
                // When paused or already STARTED, start() is skipped but the track still becomes
                // current. Null players throw, and the request is queued again.
                if (players[idx] != null
                        &&  !Application.paused 
                        && players[idx].getState() != Player.STARTED) {
                    // STARTED               = 400
                    players[idx].start();
                }
                currentTrack = track;
            } catch (Throwable t) {
                pendingTrack = track;
                return;
            }
        }
    }

    /**
     * Loads the raw bytes of the resource named by the given number, copying
     * through a 500-byte buffer. Returns {@code null} on any failure.
     *
     * @param resId
     *            resource name (numeric, treated as a path segment)
     * @return all bytes read from the resource, or {@code null} on failure
     */
    public static final byte[] readTrack(int resId) {
        try {
            InputStream is = Application.instance.getClass().getResourceAsStream("/" + resId);
            byte[] chunk   = new byte[500];
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Copies until read returns 0 or -1. A missing resource gives a null stream, which
            // throws, and the method returns null.
            for (int n; (n = is.read(chunk)) > 0; buf.write(chunk, 0, n));
            is.close();
            return buf.toByteArray();
        } catch (Throwable t) { }
        return null;
    }
}
