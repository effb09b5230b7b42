/*
 * Parses a frame from a text stream: the 12 after "st" is its damage, three attack boxes follow,
 * and the third, read as 30 30 14 6, comes out as 30 4 14 6.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class FrameTest {

    @Test
    public void aFrameKeepsAllItsAttackBoxes() throws Exception {
        GameLevel.levelStream = new DataInputStream(new ByteArrayInputStream(
                "kick 20 10 8 32 14 6 st 12 30 8 14 6 30 20 14 6 30 30 14 6".getBytes()));
        StageLoader frame = new StageLoader();
        frame.load("Persons/ninja", new int[] { 0, 0, 44, 40 });
        assertEquals(12, frame.damage);
        assertEquals(3, frame.attackBoxCount);
        assertArrayEquals(new int[] { 30, 4, 14, 6 }, frame.attackBoxes[2]);
    }
}
