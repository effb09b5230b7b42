import java.util.function.BooleanSupplier;

import org.junit.Assert;

/** Starts the real MIDlet in MicroEmulator's Headless host and presses its keys. */
public final class Game {

    /**
     * Key codes as this host reports them: negative for soft and arrow keys, character codes for
     * digits, * and #.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts the game and waits for the sound question. */
    public static void start(String jad) {
        launch(jad);
        waitFor(() -> Application.confirmScreen != null && GameCanvas.currentScreen == Application.confirmScreen);
    }

    /** Starts the host with the MIDlet and waits for its canvas. */
    public static void launch(final String jad) {
        // In-memory RMS, so every launch starts with no saved game and no records. A daemon thread
        // lets the JVM exit with the host still running.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--appclassloader", "system", "--rms", "memory", "Application", "--propertiesjad", jad }));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.instance != null);
    }

    /** Starts the game and answers the sound question: the main menu shows. */
    public static void toMenu(String jad, boolean sound) {
        start(jad);
        // The left soft key answers yes to sound, the right no.
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> GameCanvas.currentScreen == Application.menuState);
    }

    /** From the main menu with no saved game: a new game at this difficulty (0 easy .. 2 hard), on the game screen. */
    public static void newGame(int difficulty) {
        choose(14);
        // The difficulty items are 21 to 23.
        choose(21 + difficulty);
        play();
    }

    /** Goes on to level n, as winning the level before it does, and plays it. */
    public static void level(int n) {
        Application.instance.startLevel(n, null);
        play();
    }

    /** From a level's title: OK, then OK on the hint of the first launches, until the game screen shows. */
    public static void play() {
        // Compared by identity with the current title string, not by content.
        waitFor(() -> GameCanvas.currentScreen == Application.messageScreen && Application.messageScreen.text == Application.currentTitle);
        key(FIRE);
        // After the first launches, a hint (string 54) comes between the title and the game.
        waitFor(() -> GameCanvas.currentScreen == Application.instance.gameScreen
                || Application.messageScreen.text == Localization.getString(54));
        if (GameCanvas.currentScreen != Application.instance.gameScreen) {
            key(FIRE);
        }
        waitFor(() -> GameCanvas.currentScreen == Application.instance.gameScreen && GameLevel.player.onScreen);
        pause(300);
    }

    /** Holds a key down for some game ticks (a tick is 100 ms). */
    public static void hold(int code, int ticks) {
        press(code);
        pause(ticks * 100L);
        release(code);
    }

    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void press(int code) {
        GameCanvas.instance.keyPressed(code);
        // 120 ms is longer than one 100 ms tick, so a tick sees every press and release.
        pause(120);
    }

    public static void release(int code) {
        GameCanvas.instance.keyReleased(code);
        pause(120);
    }

    /** Moves the menu cursor to the item with this string id and selects it. */
    public static void choose(int item) {
        int[] items = Application.menuState.items;
        int at = -1;
        // The last matching item wins.
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                at = i;
            }
        }
        Assert.assertTrue("menu item " + item, at >= 0);
        while (Application.menuState.selected > at) {
            key(UP);
        }
        while (Application.menuState.selected < at) {
            key(DOWN);
        }
        key(FIRE);
    }

    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            pause(50);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
