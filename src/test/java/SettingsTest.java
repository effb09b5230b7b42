/*
 * Toggles sound from the settings list, where the first item flips from 27 to 28. It then switches
 * the language with option 2 and checks the Russian strings and the Launch record. Last it opens
 * the about text and backs out to the main menu with the settings entry still selected.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundLanguageAboutAndBack() throws Exception {
        Game.toMenu("ninja.jad", false);
        assertFalse(Application.soundOn);
        assertEquals(27, Application.settingsItems[0]);
        Game.choose(19);
        assertSame(Application.settingsItems, Application.menuState.items);
        Game.key(Game.FIRE);
        assertTrue(Application.soundOn);
        assertEquals(28, Application.settingsItems[0]);

        Game.choose(31);
        assertArrayEquals(new int[] { 1, 2 }, Application.menuState.items);
        Game.choose(2);
        assertSame(Application.settingsItems, Application.menuState.items);
        assertEquals("ru", Localization.language);
        assertEquals("Играть", Localization.getString(14));
        RecordStore launch = RecordStore.openRecordStore("Launch", false);
        // Choosing option 2 leaves 0 in the second byte of Launch record 1.
        assertEquals(0, launch.getRecord(1)[1]);
        launch.closeRecordStore();

        Game.choose(32);
        assertSame(Application.messageScreen, GameCanvas.currentScreen);
        // The about text is a version line followed by string 52.
        assertEquals("Версия 1.0.0\n" + Localization.getString(52), Application.messageScreen.text);
        Game.key(Game.FIRE);
        assertSame(Application.menuState, GameCanvas.currentScreen);
        Game.key(Game.RIGHT_SOFT);
        assertSame(Application.mainMenuItems, Application.menuState.items);
        assertEquals(19, Application.mainMenuItems[Application.menuState.selected]);
    }
}
