/*
 * Checks the main-menu entry that the loaded ScoreSubmitter config puts in slot 4. Choosing it
 * adds one view, opens a scrolling screen with the config's name, picture and title and an open
 * command, and starts the MIDI player. The test then finds where the picture lands on a painted
 * 176×220 frame. The left soft key sets action 1 and the right soft key returns to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MoreGamesTest {

    /**
     * Scans column x downward for the first row whose pixel equals rgb; the loop stops only on a
     * match, so the colour must occur in that column.
     */
    static int firstRow(Image image, int x, int rgb) {
        int[] pixel = new int[1];
        int y = -1;
        do {
            // y starts at -1, so the pre-increment makes row 0 the first one read.
            image.getRGB(pixel, 0, 1, x, ++y, 1, 1);
        } while (pixel[0] != rgb);
        return y;
    }

    @Test
    public void moreGamesCountsAViewShowsTheConfigAndOpensItsUrl() {
        Game.toMenu("ninja.jad", false);
        assertTrue(ScoreSubmitter.configLoaded);
        assertEquals(59, Application.mainMenuItems[4]);
        assertEquals("More games", ScoreSubmitter.pubName);
        long views = ScoreSubmitter.pubView;
        Game.choose(59);
        assertEquals(views + 1, ScoreSubmitter.pubView);
        assertSame(Application.moreGamesScreen, GameCanvas.currentScreen);
        assertNotNull(Application.moreGamesScreen.image);
        assertEquals("More games\n\n", Application.moreGamesScreen.text.substring(0, 12));
        assertTrue(Application.moreGamesScreen.text.endsWith(ScoreSubmitter.pubTitle));
        assertSame(Application.openCommand, Application.moreGamesScreen.commands[0]);
        assertNotNull(Application.midiPlayer);

        // the picture stands on its own line, moved down with the text it is centred with
        ScrollTextScreen screen = Application.moreGamesScreen;
        Image shot = Image.createImage(176, 220);
        screen.paintContent(shot.getGraphics());
        int[] pixel = new int[1];
        screen.image.getRGB(pixel, 0, 1, screen.image.getWidth() / 2, screen.image.getHeight() / 2, 1, 1);
        // Takes the colour at the picture's centre and finds the first row with that colour in
        // both images. The shot's row minus the picture's row is the y at which the picture's top
        // was drawn.
        int top = firstRow(shot, 88, pixel[0]) - firstRow(screen.image, screen.image.getWidth() / 2, pixel[0]);
        // Centres the line block in the list area: listBottom 200 with 10 lines of 16 px gives
        // (200 - 160) / 2 = 20.
        int startY = (screen.listBottom - screen.lines.length * screen.lineHeight) / 2;
        assertEquals("^", screen.lines[2]);
        // The picture sits on line index 2, the "^" line. Its top is the block start, plus 2, plus
        // two line heights, plus half of what the line height exceeds the font height by.
        assertEquals(startY + 2 + screen.lineHeight * 2 + (screen.lineHeight - ScrollTextScreen.textFont.getHeight()) / 2, top);

        Game.key(Game.LEFT_SOFT);
        assertEquals(1, ScoreSubmitter.pubAction);
        Game.key(Game.RIGHT_SOFT);
        assertSame(Application.menuState, GameCanvas.currentScreen);
    }
}
