/*
 * Reads MidiPlayer's private static players array and currentTrack by reflection to see which
 * track is started. The menu track follows the sound setting and stops when a game starts. Track
 * 25 plays after sound is toggled back on from the pause settings, stops when play resumes, and
 * key 42 then makes track 24 current and playing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    static Object field(String name) {
        try {
            Field f = MidiPlayer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean playing(int track) {
        // Track ids map to array slots by subtracting 19: track 19 is slot 0 and 25 is slot 6.
        return ((Player[]) field("players"))[track - 19].getState() == Player.STARTED;
    }

    @Test
    public void musicFollowsTheSoundSettingAndTheGameQueuesItsEffects() {
        Game.toMenu("ninja.jad", true);
        Game.waitFor(() -> playing(19));
        Game.choose(19);
        Game.key(Game.FIRE);
        assertFalse(Application.soundOn);
        assertFalse(playing(19));
        Game.key(Game.FIRE);
        Game.waitFor(() -> playing(19));
        Game.key(Game.RIGHT_SOFT);

        Game.newGame(0);
        assertFalse(playing(19));
        Game.key(Game.RIGHT_SOFT);
        Game.choose(19);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.waitFor(() -> playing(25));
        Game.key(Game.RIGHT_SOFT);
        Game.choose(24);
        assertFalse(playing(25));
        Game.key(42);
        Game.waitFor(() -> (Integer) field("currentTrack") == 24 && playing(24));
    }
}
