/*
 * With local.jad the network is off, so item 15 goes straight to the local table, which holds only
 * its title and the empty-table text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LocalRecordsTest {

    @Test
    public void withoutServerRecordsOpenTheLocalTable() {
        Game.toMenu("src/test/resources/local.jad", false);
        assertFalse(Application.netEnabled);
        Game.choose(15);
        assertSame(Application.slotList, GameCanvas.currentScreen);
        assertEquals(Localization.getString(16) + "\n\n" + Localization.getString(57), Application.slotList.text);
    }
}
