/*
 * Runs the MIDlet: startApp starts one background thread whose run method builds the shared canvas
 * and splash screen, loads settings, and then loops about ten times a second, ticking and
 * repainting the current screen until exiting is set. Screens report user commands through
 * handleCommand, which dispatches on the source screen and the command. Menu choices go through
 * handleMenuItem, which dispatches on which item table the single MenuScreen shows. Shared
 * screens, flags and dialogKind live in static fields, so a dialog's kind must be set before its
 * reply arrives. Saves and a small launch record use two record stores, and resource and image
 * reads go through fixed-size caches.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// ============================================================
// Application — MIDlet entry point, state machine, file I/O
// ============================================================
public final class Application extends MIDlet implements Runnable {

    // --- MIDlet singleton ---
    public static Application instance;
    public static Display display;
    /**
     * Set by destroyApp; the run loop checks it once per pass and stops music when it ends.
     */
    public static boolean exiting  = false;
    /**
     * While true the run loop skips ticking and painting but still sleeps and runs the deferred
     * actions at its end.
     */
    public static boolean paused;

    // --- Screens ---
    public MainScreen gameScreen;
    public CommandScreen splashScreen;
    public static ScrollTextScreen messageScreen;
    public static ScrollTextScreen confirmScreen;
    public static ScrollTextScreen endingScreen;
    /**
     * Counts the ending pages; showEnding raises it by one per command from endingScreen, from 1
     * up to 4.
     */
    public static int endingStep;

    public static ScrollTextScreen resultScreen;
    /**
     * Kept by showResult so that dismissing resultScreen with mode 2 goes on to the online score
     * list (showResult(3)) instead of the menu.
     */
    public static int mode;

    public static ScrollTextScreen moreGamesScreen;
    public static ScrollTextScreen friendScreen;
    /**
     * While submitPending is true, the run loop replays submitCommand with this screen as the
     * source on every pass.
     */
    public static ScrollTextScreen pendingScreen;
    public static TextInput inputBox;

    public static HighScores slotList;
    /**
     * A null value means the level starts fresh; loadGame reads the state into the level and
     * clears it.
     */
    public static DataInputStream pendingStream = null; // pending load data

    // --- Audio ---
    public static Player midiPlayer;

    /**
     * handleCommand compares messageScreen.text with this by reference (==), so the title must be
     * set on the screen as this same String object for the level-start steps to run.
     */
    public static String currentTitle;

    // --- Commands ---
    public static Command menuCommand     = new Command("8", Command.BACK, 1);
    public static Command selectCommand   = new Command("6", Command.OK, 1);
    public static Command exitCommand     = new Command("7", Command.EXIT, 1);
    public static Command backCommand     = new Command("5", Command.EXIT, 1);
    public static Command cancelCommand   = new Command("4", Command.BACK, 1);
    public static Command okCommand       = new Command("3", Command.OK, 1);
    public static Command yesCommand      = new Command("11", Command.OK, 1);
    public static Command noCommand       = new Command("12", Command.BACK, 1);
    public static Command skipCommand     = new Command("9", Command.OK, 1);
    public static Command submitCommand   = new Command("10", Command.OK, 1);
    public static Command clearCommand    = new Command("", Command.OK, 1);
    public static Command openCommand     = new Command("59", Command.OK, 1);

    // --- Persistence ---
    private static RecordStore recordStore;
    /**
     * Holds the level state written by saveGame; its presence decides whether Play offers continue
     * or a new game.
     */
    private static String saveStoreName   = "Save";
    /**
     * Its record is a small byte array: byte 0 is the remaining launch count and byte 1 the
     * language flag, 0 for "ru" and 1 for "en".
     */
    private static String launchStoreName = "Launch";

    // --- Config state ---
    public static int hintsLeft           = 2;
    public static boolean soundOn         = false;
    public static boolean moreEnabled     = false;
    public static boolean friendEnabled   = false;
    public static boolean netEnabled      = false;
    public static boolean offerSubmit     = false;
    public static boolean submitPending   = false;
    /**
     * True between the two passes of the friend SMS send; the run loop replays submitCommand to
     * inputBox while it is set.
     */
    public static boolean sendingSms      = false;

    /** Level start: 0 = its title shows, 1 = OK was pressed and the wait mark shows, 2 = the level loads */
    public static int levelStartStep      = 0;

    // --- Menu item tables (ids of the menu entries) ---
    public static int[] mainMenuItems;
    public static int[] settingsItems;
    private int[] languageItems   = { 1, 2 }; // EN, RU
    private int[] continueItems;
    public int[] recordsItems;
    private int[] difficultyItems;
    private int[] pausedItems;

    // --- Menu engine ---
    public static MenuScreen menuState;
    public static boolean inGame          = false;
    /**
     * Picks which branch of handleCommand handles confirmScreen's yes or no; every code path that
     * shows confirmScreen sets it first.
     */
    public static int dialogKind;
    public static final int DIALOG_SOUND  = 0;
    public static final int DIALOG_EXIT   = 1;
    public static final int DIALOG_BACK   = 2;
    public static final int DIALOG_RESET  = 3;
    public static final int DIALOG_DELETE = 4;
    public static final int DIALOG_SUBMIT = 5;

    // --- Resource cache ---
    private static int cachedCount;
    private static String[] cachedNames;
    private static byte[][] cachedData;

    // --- Image cache ---
    public static int cachedImageCount;
    public static String[] imageNames;
    public static Image[]  images;

    // --- Display state ---
    public static boolean waiting = false;


    // ============================================================
    // Constructor — initializes menu item tables
    // ============================================================
    public Application() {
        continueItems = new int[]{24, 25};
        recordsItems = new int[]{17, 16};
        difficultyItems = new int[]{21, 22, 23};
        pausedItems = new int[]{24, 26, 19, 18, 20};
    }


    // ============================================================
    // MIDlet lifecycle
    // ============================================================
    public final void pauseApp() { Application.pause(); }

    public static final void pause() { paused = true; }
    public static final void resume() { paused = false; }

    /**
     * Removes the whole save store; any failure, such as the store not existing, is ignored.
     */
    public final void deleteSave() {
        try {
            RecordStore.deleteRecordStore(saveStoreName);
        } catch (Throwable e) {}
    }

    /**
     * Setting exiting ends the run loop after its current pass; the level is saved when the game
     * screen shows or the paused menu is open (inGame).
     */
    public final void destroyApp(boolean unconditional) {
        exiting = true;
        if ((GameCanvas.currentScreen != null && GameCanvas.currentScreen == gameScreen)
            || inGame) {
            saveGame();
        }
    }

    /**
     * The first call keeps this instance and starts the loop thread; later calls, after pauseApp,
     * only clear paused, so the thread is never started twice.
     */
    public final void startApp() {
        if (instance == null) {
            instance = this;
            new Thread(this).start();
        } else {
            Application.resume();
        }
    }


    // ============================================================
    // Game play
    // ============================================================
    public final void saveGame() {
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bao);
            gameScreen.level.writeState(dos);
            byte[] data = bao.toByteArray();
            // The true flag creates the store on first save.
            recordStore = RecordStore.openRecordStore(saveStoreName, true);
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, data, 0, data.length);
            else
                recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {}
    }

    /**
     * Loads and resets the level by index, then overlays saved state when pendingStream holds
     * some. It then shows the hint text while hints remain, or the game. On any exception it shows
     * string 45, which handleCommand treats as fatal: OK on it exits.
     */
    public final void loadGame(int levelIndex) {
        try {
            // Load level and restore state
            gameScreen.level.loadLevel(levelIndex);
            // The reset comes before readState so the saved values overwrite the fresh start
            // rather than the other way round.
            gameScreen.level.restartLevel();
            if (pendingStream != null) {
                gameScreen.level.readState(pendingStream);
                // Cleared so a later level start does not read the old save again.
                pendingStream = null;
            }
            setWaiting(false);
            if (hintsLeft > 0) {
                hintsLeft--;
                messageScreen.setText(Localization.getString(54));
                showDisplayable(messageScreen);
            } else {
                gameScreen.showGame();
            }
        } catch (Exception e) {
            setWaiting(false);
            messageScreen.setText(Localization.getString(45));
            showDisplayable(messageScreen);
        }
    }

    // ============================================================
    // Command handling
    // ============================================================
    public final void handleCommand(Command cmd, CommandScreen src) {

        // --- Splash screen ---
        if (src == splashScreen) {
            // Skip comes from the user or from the splash screen's own advance after its text
            // stage; it opens the sound question, and the splash screen is dropped so this branch
            // cannot run twice.
            if (cmd == skipCommand) {
                confirmScreen.setText(Localization.getString(33));
                dialogKind = DIALOG_SOUND;
                showDisplayable(confirmScreen);
                splashScreen = null;
                return;
            }
            if (cmd == exitCommand) {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
        }

        // --- Confirm dialog ---
        if (src == confirmScreen) {
            if (dialogKind == DIALOG_SOUND) {
                if (cmd == yesCommand) soundOn = true;
                if (cmd == noCommand)  soundOn = false;
                // Keeps the settings row in step with the flag: soundOn true gives 27 + 1 = 28,
                // false gives 27; handleMenuItem accepts both ids as the toggle.
                settingsItems[0] = 27 + (soundOn ? 1 : 0);
                showDisplayable(menuState);
                // Queues track 19, the same track the settings toggle uses outside a game.
                if (soundOn) MidiPlayer.queueTrack(19);
            } else if (dialogKind == DIALOG_EXIT) {
                if (cmd == yesCommand) {
                    destroyApp(true);
                    notifyDestroyed();
                } else {
                    showDisplayable(menuState);
                }
            } else if (dialogKind == DIALOG_BACK) {
                // Leaving a game returns to the main menu and saves first, so a later Play offers
                // the continue list.
                if (cmd == yesCommand) {
                    inGame = false;
                    menuState.items = mainMenuItems;
                    menuState.reset(0);
                    saveGame();
                }
                showDisplayable(menuState);
            } else if (dialogKind == DIALOG_RESET) {
                if (cmd == yesCommand) {
                    gameScreen.level.restartLevel();
                    gameScreen.showGame();
                } else {
                    showDisplayable(menuState);
                }
            } else if (dialogKind == DIALOG_DELETE) {
                // Starting over switches to the difficulty list and deletes the save; No keeps the
                // continue list.
                if (cmd == yesCommand) {
                    menuState.items = difficultyItems;
                    menuState.reset(0);
                    deleteSave();
                }
                showDisplayable(menuState);
            } else if (dialogKind == DIALOG_SUBMIT) {
                // After a yes, the records table is shown with row 0 selected and selectCommand is
                // replayed. Row 0 of recordsItems {17, 16} is 17, so this goes straight to online
                // submission.
                if (cmd == yesCommand) {
                    menuState.items = recordsItems;
                    menuState.reset(0);
                    showDisplayable(menuState);
                    handleCommand(selectCommand, menuState);
                } else {
                    showDisplayable(menuState);
                }
            }
            return;
        }

        // --- Menu ---
        if (src == menuState) {
            // Back from the paused menu resumes the game. Back from language returns to settings
            // with entry 31 selected. Any other menu goes up to the paused or main menu, with
            // entry 19 selected when coming from settings.
            if (cmd == backCommand) {
                if (menuState.items == pausedItems) {
                    inGame = false;
                    gameScreen.showGame();
                } else {
                    if (menuState.items == languageItems) {
                        menuState.items = settingsItems;
                        menuState.selectItem(31);
                        menuState.repaintScreen();
                        return;
                    }
                    boolean fromSettings = (menuState.items == settingsItems);
                    if (inGame)    menuState.items = pausedItems;
                    else           menuState.items = mainMenuItems;
                    if (fromSettings) menuState.selectItem(19);
                    else              menuState.reset(0);
                    menuState.repaintScreen();
                }
                return;
            }
            if (cmd == selectCommand) {
                // The selected row index is mapped to its menu id through the current table.
                int sel = menuState.items[menuState.selected];
                handleMenuItem(sel);
                return;
            }
            // Cancel while a submission is waiting sets the cancel flag and drops the wait mark;
            // there is no return, so later checks still see the command.
            if (cmd == cancelCommand) {
                ScoreSubmitter.cancelled = true;
                setWaiting(false);
            }
        }

        // --- Records list ---
        if (src == slotList) {
            // offerSubmit is set only when a new score lands in row 0 of the table; with network
            // enabled, the submission question is asked once.
            if (offerSubmit && netEnabled) {
                offerSubmit = false;
                confirmScreen.setText(Localization.getString(38));
                dialogKind = DIALOG_SUBMIT;
                showDisplayable(confirmScreen);
            } else {
                showDisplayable(menuState);
            }
            return;
        }

        // --- Score screens ---
        if (src == endingScreen) {
            // Every command on the ending screen moves its sequence on by one page.
            showEnding();
            return;
        }

        // --- Message screen ---
        if (src == messageScreen && messageScreen.text != null) {
            // The level title is recognised by reference. On step 0, OK shows the wait mark and
            // moves to step 1. The run loop then sets step 2 and replays okCommand, which loads
            // the level, so loading starts only after the mark has been painted.
            if (messageScreen.text == currentTitle) {
                if (levelStartStep == 2) {
                    levelStartStep = 0;
                    loadGame(GameLevel.levelIndex);
                } else if (levelStartStep == 0) {
                    setWaiting(true);
                    levelStartStep = 1;
                }
                return;
            }
            // Message texts are matched by reference, so these branches fire only when
            // Localization.getString returns the identical object for the same index.
            if (messageScreen.text == Localization.getString(45)) {
                destroyApp(true);
                notifyDestroyed();
            } else {
                // Any other message returns to the menu; string 54, the hint shown by loadGame,
                // goes on to the game instead.
                if (messageScreen.text != Localization.getString(54)) {
                    showDisplayable(menuState);
                    return;
                }
                gameScreen.showGame();
            }
        }

        // --- Text input ---
        if (src == inputBox) {
            if (cmd == inputBox.backspaceCommand) {
                inputBox.deleteChar();
            } else {
                // A name counts only if it is non-blank after newlines become spaces and the text
                // is trimmed; the score goes into the table and the list opens with the new
                // entry's row.
                if (cmd == okCommand
                    && inputBox.text2.replace('\n', ' ').trim().length() > 0) {
                    slotList.addScore(inputBox.text2, (int) GameLevel.score);
                    if (HighScores.selectedIndex == 0) offerSubmit = true;
                    slotList.showScores();
                    showDisplayable(slotList);
                    inputBox = null;
                }
                // Only a number of exactly 10 characters after trimming is accepted for sending.
                if (cmd == submitCommand
                    && inputBox.text2.replace('\n', ' ').trim().length() == 10) {
                    // Swapping the commands keeps the user from sending again while the send is in
                    // progress.
                    inputBox.commands[0] = clearCommand;
                    inputBox.commands[1] = null;
                    setWaiting(true);
                    // the first pass only marks it; the main loop calls again to send
                    if (sendingSms) {
                        // The number is built as "+7" plus the ten typed characters; the body is
                        // string 65 followed by the G4RT-Friend application property.
                        String phoneNum = new StringBuffer().append("+7").append(inputBox.text2).toString();
                        String msgPrefix = Localization.getString(65);
                        String smsBody = new StringBuffer().append(msgPrefix)
                                              .append(getAppProperty("G4RT-Friend")).toString();
                        if (ScoreSubmitter.sendSms(phoneNum, smsBody)) {
                            messageScreen.setText(new StringBuffer().append(Localization.getString(63))
                                                      .append(phoneNum)
                                                      .append(Localization.getString(64)).toString());
                        } else {
                            messageScreen.setText(Localization.getString(66));
                        }
                        setWaiting(false);
                        showDisplayable(messageScreen);
                        inputBox = null;
                        sendingSms = false;
                    } else {
                        sendingSms = true;
                    }
                }
                if (cmd == cancelCommand) {
                    showDisplayable(menuState);
                    inputBox = null;
                }
            }
        }

        // --- In-game menu trigger (from game screen) ---
        if (cmd == menuCommand) {
            inGame = true;
            menuState.items = pausedItems;
            menuState.reset(0);
            showDisplayable(menuState);
            return;
        }

        // --- Result screen ---
        if (src == resultScreen) {
            // Mode 2 follows the status message with the online score list; other modes return to
            // the menu.
            if (mode == 2) showResult(3); // show high scores
            else           showDisplayable(menuState);
            resultScreen = null;
        }

        // --- Publisher screen ---
        if (src == moreGamesScreen) {
            // Back closes the preview music started by showMoreGames; the other command is
            // openCommand, which hands off to openUrlAndExit.
            if (cmd == backCommand) {
                if (midiPlayer != null) midiPlayer.close();
                showDisplayable(menuState);
                moreGamesScreen = null;
            } else {
                ScoreSubmitter.openUrlAndExit();
            }
        }

        // --- Feedback screen ---
        if (src == friendScreen) {
            if (cmd == cancelCommand) {
                showDisplayable(menuState);
            } else {
                // text input for the number
                inputBox = new TextInput("", 10, 2);
                inputBox.addCommand(cancelCommand);
                inputBox.application = instance;
                inputBox.setText(Localization.getString(62));
                showDisplayable(inputBox);
            }
            friendScreen = null;
        }

        // --- Exit handler ---
        if (cmd == exitCommand) {
            // Exit from the paused menu asks about leaving the game (DIALOG_BACK); from anywhere
            // else it asks about quitting the app.
            if (src == menuState && menuState.items == pausedItems) {
                confirmScreen.setText(Localization.getString(35));
                dialogKind = DIALOG_BACK;
                showDisplayable(confirmScreen);
            } else {
                confirmScreen.setText(Localization.getString(34));
                dialogKind = DIALOG_EXIT;
                showDisplayable(confirmScreen);
            }
        }
    }

    // ============================================================
    // Menu item dispatch
    // ============================================================
    public final void handleMenuItem(int item) {
        // --- Start selection: starts level 1 ---
        if (menuState.items == difficultyItems) {
            // Difficulty is the row index 0 to 2, not the menu id 21 to 23.
            Lobby.difficulty = menuState.selected;
            startLevel(1, null);
            return;
        }

        // --- Continue (24) or start over (25) ---
        if (menuState.items == continueItems) {
            if (item == 25) {
                confirmScreen.setText(Localization.getString(37));
                dialogKind = DIALOG_DELETE;
                showDisplayable(confirmScreen);
            } else if (item == 24) {
                try {
                    // The false flag means a missing store throws, which ends in the string 45
                    // message. The last record is read: its first int is the level index, and the
                    // rest stays in dis for loadGame.
                    recordStore = RecordStore.openRecordStore(saveStoreName, false);
                    DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(recordStore.getRecord(recordStore.getNextRecordID() - 1)));
                    recordStore.closeRecordStore();
                    recordStore = null;
                    int levelIdx = dis.readInt();
                    startLevel(levelIdx, dis);
                } catch (Exception e) {
                    setWaiting(false);
                    messageScreen.setText(Localization.getString(45));
                    showDisplayable(messageScreen);
                }
            }
            return;
        }

        // --- Main menu ---
        if (menuState.items == mainMenuItems) {
            switch (item) {
                case 14: { // Play
                    boolean hasSave = false;
                    try {
                        // The store is opened with create set only to test for a save; an empty
                        // store leads to the new-game difficulty list.
                        recordStore = RecordStore.openRecordStore(saveStoreName, true);
                        if (recordStore.getNumRecords() > 0) hasSave = true;
                        recordStore.closeRecordStore();
                        recordStore = null;
                    } catch (Exception e) {}
                    if (hasSave) {
                        menuState.items = continueItems;
                        menuState.reset(0);
                        menuState.repaintScreen();
                    } else {
                        menuState.items = difficultyItems;
                        menuState.reset(0);
                        menuState.repaintScreen();
                    }
                    return;
                }
                case 15: // Records
                    // Without network the records entry opens the local list directly, with
                    // HighScores.selectedIndex cleared to -1.
                    if (!netEnabled) {
                        HighScores.selectedIndex = -1;
                        slotList.showScores();
                        showDisplayable(slotList);
                    } else {
                        menuState.items = recordsItems;
                        menuState.reset(0);
                        menuState.repaintScreen();
                    }
                    return;
                case 18:
                    messageScreen.setText(Localization.getString(53));
                    showDisplayable(messageScreen);
                    return;
                case 19: // Settings
                    menuState.items = settingsItems;
                    menuState.reset(0);
                    menuState.repaintScreen();
                    return;
                case 20: // Exit
                    handleCommand(exitCommand, menuState);
                    return;
                case 59:
                    // The view is counted before the publisher screen is built from the data in
                    // ScoreSubmitter.
                    ScoreSubmitter.countView();
                    showMoreGames();
                    return;
                case 60:
                    // A new feedback screen is built each time, with submit and cancel commands.
                    friendScreen = new ScrollTextScreen();
                    friendScreen.application = instance;
                    friendScreen.addCommand(submitCommand);
                    friendScreen.addCommand(cancelCommand);
                    friendScreen.setText(Localization.getString(61));
                    showDisplayable(friendScreen);
                    return;
            }
            return;
        }

        // --- Settings (27/28 = sound toggle, 31 = language, 32 = version info) ---
        if (menuState.items == settingsItems) {
            switch (item) {
                case 27: case 28: // Sound toggle
                    // Turning sound on queues track 25 in a game and 19 otherwise; turning it off
                    // stops the current track.
                    soundOn = !soundOn;
                    settingsItems[0] = 27 + (soundOn ? 1 : 0);
                    menuState.repaintScreen();
                    if (soundOn) MidiPlayer.queueTrack(inGame ? 25 : 19);
                    else MidiPlayer.stopCurrent();
                    return;
                // These ids are accepted but do nothing.
                case 29: case 30:
                    return;
                case 31: // Language
                    menuState.items = languageItems;
                    menuState.reset(0);
                    menuState.repaintScreen();
                    return;
                case 32:
                    // The text joins string 51, the MIDlet-Version application property, and
                    // string 52 on the next line.
                    messageScreen.setText(new StringBuffer()
                        .append(Localization.getString(51)).append(" ")
                        .append(getAppProperty("MIDlet-Version")).append("\n")
                        .append(Localization.getString(52)).toString());
                    showDisplayable(messageScreen);
                    return;
            }
            return;
        }

        // --- Language select (1=English, 2=Russian) ---
        if (menuState.items == languageItems) {
            boolean changed = false;
            // The language changes only when the chosen item differs from the current one; the
            // strings are then reloaded under the wait mark.
            if (item == 1 && Localization.language.compareTo("ru") == 0) { Localization.language = "en"; changed = true; }
            if (item == 2 && Localization.language.compareTo("en") == 0) { Localization.language = "ru"; changed = true; }
            if (changed) {
                setWaiting(true);
                Localization.loadStrings();
                try {
                    recordStore = RecordStore.openRecordStore(launchStoreName, true);
                    // Byte 1 of the latest launch record is rewritten, 1 for "en" and 0 for "ru".
                    // If the record cannot be read, the exception skips the write.
                    byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                    data[1] = 0;
                    if (Localization.language.compareTo("en") == 0) data[1] = 1;
                    if (recordStore.getNumRecords() > 0) recordStore.setRecord(1, data, 0, data.length);
                    else recordStore.addRecord(data, 0, data.length);
                    recordStore.closeRecordStore();
                    recordStore = null;
                } catch (Exception e) {}
                setWaiting(false);
            }
            // Replaying back returns from the language list to settings whether or not anything
            // changed.
            handleCommand(backCommand, menuState);
            return;
        }

        // --- Records (16 = local list, 17 = online submission) ---
        if (menuState.items == recordsItems) {
            if (item == 16) {
                HighScores.selectedIndex = -1;
                slotList.showScores();
                showDisplayable(slotList);
            }
            if (item == 17) {
                // Online submission sends the top local entry when its score is positive, and null
                // with 0 otherwise.
                if (HighScores.scores[0] > 0) ScoreSubmitter.submit(HighScores.names[0], HighScores.scores[0]);
                else ScoreSubmitter.submit(null, 0L);
            }
            return;
        }

        // --- In-game paused menu ---
        if (menuState.items == pausedItems) {
            switch (item) {
                case 18:
                    messageScreen.setText(Localization.getString(53));
                    showDisplayable(messageScreen);
                    return;
                case 19: // Settings
                    menuState.items = settingsItems;
                    menuState.reset(0);
                    menuState.repaintScreen();
                    return;
                case 20: // Exit
                    handleCommand(exitCommand, menuState);
                    return;
                case 24: // Back to the game
                    handleCommand(backCommand, menuState);
                    return;
                case 26: // Restart level
                    confirmScreen.setText(Localization.getString(36));
                    dialogKind = DIALOG_RESET;
                    showDisplayable(confirmScreen);
                    return;
            }
        }
    }


    // ============================================================
    // Displayable management
    // ============================================================
    public final void showDisplayable(CommandScreen disp) {
        if (GameCanvas.currentScreen != null)
            GameCanvas.currentScreen.onHide();
        GameCanvas.currentScreen = disp;
        GameCanvas.currentScreen.onShow();
        GameCanvas.instance.repaint();
    }

    /**
     * The screen repaints at once only when waiting turns on, so the mark appears before slow
     * work; turning it off relies on the loop's next repaint.
     */
    public static final void setWaiting(boolean wait) {
        waiting = wait;
        if (waiting) {
            GameCanvas.currentScreen.repaintScreen();
        }
    }

    // ============================================================
    // Resource loading
    // ============================================================
    public static final byte[] loadResource(String ext, String path) throws Exception {
        if (cachedNames == null) {
            cachedNames = new String[30];
            cachedData  = new byte[30][];
        }
        int idx = 0;
        for (; idx < cachedCount; idx++) {
            if (cachedNames[idx].compareTo(path) == 0) break;
        }
        if (idx < cachedCount) return cachedData[idx];

        InputStream is = instance.getClass().getResourceAsStream(path);
        int n = 0;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (n >= 0) {
            n = is.read(buf, 0, 1024);
            if (n > 0) bos.write(buf, 0, n);
        }
        is.close();

        if (cachedCount < 30) {
            cachedNames[cachedCount] = path;
            cachedData[cachedCount]  = bos.toByteArray();
            cachedCount++;
        }
        return bos.toByteArray();
    }

    /**
     * Same lookup as loadResource but for decoded images, with a cap of 72; createImage failing or
     * giving null ends in an exception to the caller.
     */
    public static final Image loadImage(String path) throws Exception {
        Image img = null;
        if (imageNames == null) {
            imageNames = new String[72];
            images = new Image[72];
        }
        int idx = 0;
        for (; idx < cachedImageCount; idx++) {
            if (imageNames[idx].compareTo(path) == 0) break;
        }
        if (idx < cachedImageCount) return images[idx];

        img = Image.createImage(path);
        if (img == null) throw new Exception();

        if (cachedImageCount < 72) {
            imageNames[cachedImageCount] = path;
            images[cachedImageCount] = img;
            cachedImageCount++;
        }
        return img;
    }

    // ============================================================
    // Draws the wait mark centered
    // ============================================================
    public static final void drawWaitMark(Graphics g) {
        g.drawImage(Assets.getImage(7), GameCanvas.currentScreen.getScreenWidth() / 2, GameCanvas.currentScreen.getCommandBarTop() / 2, 3);
    }

    // ============================================================
    // Run — main game loop
    // ============================================================
    public final void run() {
        // set up the shared canvas
        new GameCanvas();
        // Moves from start to logo to text to done, holding each stage at least 2000 ms. Keys
        // other than -7 and 0 pull the timer back 2000 ms, so the next onEnter advances at once.
        splashScreen = new CommandScreen() {
            public int stateStart  = 0;
            public int stateLogo   = 1;
            public int stateText   = 2;
            public int stateDone   = 3;
            public int state       = stateStart;
            public long startTime;

            public final void handleKey(int key) {
                if (key != -7 && key != 0) {
                    onKey(key);
                    return;
                }
                super.handleKey(key);
            }

            public final void paintContent(Graphics g) {
                // 16777215 is 0xFFFFFF, so the area above the command bar is filled white.
                g.setColor(16777215);
                g.fillRect(0, 0, getScreenWidth(), getCommandBarTop());
                if (state == stateLogo) {
                    g.drawImage(Assets.getImage(0), getScreenWidth() / 2, getCommandBarTop() / 2, 3);
                }
                if (state == stateText) {
                    // With a command bar top of 200, midY is (220 - 200) / 2 - 6 = 4, and anchor
                    // 36 (BOTTOM | LEFT) puts the image's bottom-left corner at y 204.
                    int midY = (220 - getCommandBarTop()) / 2 - 6;
                    g.drawImage(Assets.getImage(1), 0, getCommandBarTop() + midY, 36);
                }
            }

            // Resets the stage timer on every step; leaving the text stage fires skipCommand into
            // handleCommand, which opens the sound question. loadSettings makes the first step
            // from start to logo.
            public final void advance() {
                startTime = System.currentTimeMillis();
                if (state == stateStart) { state = stateLogo; return; }
                if (state == stateLogo)  { state = stateText; return; }
                if (state == stateText)  {
                    state = stateDone;
                    handleCommand(Application.skipCommand, this);
                }
            }

            public final void onKey(int key) {
                startTime -= 2000L; // fast-forward state transition
            }

            public final void onEnter() {
                if (System.currentTimeMillis() - startTime > 2000L) {
                    advance();
                }
            }
        };
        splashScreen.application = Application.instance;

        display = Display.getDisplay(this);
        GameCanvas.currentScreen = splashScreen;
        waiting = true;
        display.setCurrent(GameCanvas.instance);
        Application.paused = false;

        loadSettings();

        long lastTick = System.currentTimeMillis();

        // Each pass ticks the screen, plays queued music, paints, then yields until 100 ms have
        // passed since the last tick, giving about ten ticks a second.
        while (!exiting) {
            if (!Application.paused) {
                GameCanvas.currentScreen.onEnter();
                MidiPlayer.playPending();
                GameCanvas.currentScreen.repaintScreen();
                GameCanvas.currentScreen.flushRepaints();
                while (lastTick + 100L > System.currentTimeMillis())
                    Thread.yield();
                lastTick = System.currentTimeMillis();
            }
            try { Thread.sleep(10L); } catch (Exception e) {}
            Thread.yield();

            // handle deferred async actions
            if (sendingSms) handleCommand(submitCommand, inputBox);
            if (submitPending) handleCommand(submitCommand, pendingScreen);
            if (levelStartStep == 1) {
                levelStartStep = 2;
                handleCommand(okCommand, messageScreen);
            }
        }

        MidiPlayer.stopCurrent();
    }

    // ============================================================
    // Load settings from RecordStore
    // ============================================================
    public final void loadSettings() {
        try {
            try {
                // load/create launch record
                int launchCount = 5;
                byte[] data = new byte[] { 5, 1, 0, 0 };
                boolean needDefaults = false;
                recordStore = RecordStore.openRecordStore(launchStoreName, true);
                try {
                    if (recordStore.getNumRecords() == 0) needDefaults = true;
                } catch (Exception e) { needDefaults = true; }

                if (needDefaults) {
                    Localization.detectLanguage();
                    if (Localization.language.compareTo("ru") == 0) {
                        data[1] = 0;
                    }
                    data[2] = 0;
                }

                try {
                    // On a store with no record this throws and the defaults are kept, so a first
                    // launch stores a count of 4.
                    data = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                    launchCount = data[0];
                } catch (Exception e2) {}

                // The stored flag decides the language only when none was detected: 0 gives "ru",
                // any other value "en".
                if (Localization.language == null) {
                    Localization.language = data[1] == 0 ? "ru" : "en";
                }
                if (launchCount > 0) {
                    data[0] = (byte)(launchCount - 1);
                    if (recordStore.getNumRecords() > 0)
                        recordStore.setRecord(1, data, 0, data.length);
                    else
                        recordStore.addRecord(data, 0, data.length);
                } else {
                    hintsLeft = 0;
                }
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception e3) {}

            Localization.loadStrings();
            MidiPlayer.loadPlayers();

            // Check JAD properties for features
            if (getAppProperty("Locale") != null
                && getAppProperty("Locale").compareTo("ru") == 0) {
                if (getAppProperty("G4RT-More") == null
                    || getAppProperty("G4RT-More").compareTo("0") != 0)
                    moreEnabled = true;
                if (getAppProperty("G4RT-Friend") == null
                    || getAppProperty("G4RT-Friend").compareTo("0") != 0)
                    friendEnabled = true;
            }
            if (getAppProperty("G4RT-Net") != null
                && getAppProperty("G4RT-Net").compareTo("0") != 0)
                netEnabled = true;

            // More games is switched back off when ScoreSubmitter could not load its
            // configuration.
            if (moreEnabled) {
                ScoreSubmitter.loadState();
                ScoreSubmitter.loadConfig();
                if (!ScoreSubmitter.configLoaded) moreEnabled = false;
            }

            // splash screen commands
            splashScreen.addCommand(skipCommand);
            splashScreen.addCommand(exitCommand);

            // create shared displayables
            messageScreen = new ScrollTextScreen();
            messageScreen.application = instance;
            messageScreen.addCommand(okCommand);

            confirmScreen = new ScrollTextScreen();
            confirmScreen.application = instance;
            confirmScreen.addCommand(yesCommand);
            confirmScreen.addCommand(noCommand);

            slotList = new HighScores(instance);
            slotList.addCommand(okCommand);
            slotList.application = instance;

            menuState = new MenuScreen(this);
            menuState.initTables();
            menuState.items = mainMenuItems;
            menuState.addCommand(selectCommand);
            menuState.application = instance;

            gameScreen = new MainScreen(instance);
            gameScreen.addCommand(menuCommand);
            gameScreen.application = instance;

            // Clears the wait flag set in run and moves the splash screen on to its logo stage.
            setWaiting(false);
            splashScreen.advance();

        } catch (Exception e) {
            setWaiting(false);
            messageScreen.setText(Localization.getString(45));
            showDisplayable(messageScreen);
        }
    }

    // ============================================================
    // Start a level, optionally from saved data
    // ============================================================
    public final void startLevel(int levelIdx, DataInputStream dis) {
        GameLevel.levelIndex = levelIdx;
        pendingStream = dis;
        currentTitle = Localization.getString(39 + levelIdx - 1);
        messageScreen.setText(currentTitle);
        showDisplayable(messageScreen);
    }

    // ============================================================
    // Records / score submission slot details flow
    // ============================================================
    public final void showEnding() {
        if (endingScreen == null) {
            endingScreen = messageScreen;
            endingStep = 0;
            deleteSave(); // delete the saved game
        }
        endingStep++;
        if (endingStep == 1) {
            endingScreen.setTextWithImage(new StringBuffer().append(Localization.getString(43)).append("\n\n").toString(), Assets.getImage(12), "");
            showDisplayable(endingScreen);
            return;
        }
        if (endingStep == 2) {
            endingScreen.setTextWithImage("", Assets.getImage(13), Localization.getString(44));
            return;
        }
        if (endingStep == 3) {
            endingScreen.image = null;
            String text = new StringBuffer().append(Localization.getString(46)).append(GameLevel.score).append(".\n").toString();
            int pos = slotList.findRank((int) GameLevel.score);
            // A negative rank means the score does not enter the table; otherwise rank 0 is shown
            // as place 1.
            if (pos < 0) text = new StringBuffer().append(text).append(Localization.getString(47)).toString();
            else text = new StringBuffer().append(text).append(Localization.getString(48)).append(pos + 1).append(Localization.getString(49)).toString();
            endingScreen.setText(text);
            return;
        }
        if (endingStep == 4) {
            endingScreen = null;
            int pos = slotList.findRank((int) GameLevel.score);
            // The menu goes back to the main table first, so cancel or OK on the name entry lands
            // there.
            instance.resetMenu();
            if (pos >= 0) {
                inputBox = new TextInput(Localization.getString(56), 8, 0);
                inputBox.addCommand(cancelCommand);
                inputBox.addCommand(okCommand);
                inputBox.application = instance;
                inputBox.setText(Localization.getString(50));
                showDisplayable(inputBox);
            } else {
                showDisplayable(menuState);
            }
        }
    }

    /**
     * Mode 3 shows the online score list. Other modes build a fresh message screen with
     * ScoreSubmitter.statusMessage for mode 2 and string 58 otherwise.
     */
    public static final void showResult(int resultMode) {
        mode = resultMode;
        if (resultMode == 3) {
            slotList.showOnlineScores();
            instance.showDisplayable(slotList);
            return;
        }
        resultScreen = new ScrollTextScreen();
        resultScreen.application = instance;
        resultScreen.addCommand(okCommand);
        if (mode == 2) resultScreen.setText(ScoreSubmitter.statusMessage);
        else resultScreen.setText(Localization.getString(58));
        instance.showDisplayable(resultScreen);
    }

    // ============================================================
    // Navigation helpers
    // ============================================================
    public final void resetMenu() {
        menuState.items = mainMenuItems;
        menuState.reset(0);
    }

    /**
     * Builds the publisher screen from ScoreSubmitter's fields, offering openCommand only when a
     * description exists. An image that fails to decode leaves a text-only page. Bundled music
     * plays as MIDI after any earlier player is closed.
     */
    public final void showMoreGames() {
        moreGamesScreen = new ScrollTextScreen();
        moreGamesScreen.application = instance;
        if (ScoreSubmitter.pubDescription != null)
            moreGamesScreen.addCommand(openCommand);
        moreGamesScreen.addCommand(backCommand);
        Image img = null;
        try {
            if (ScoreSubmitter.pubImage.length != 0)
                img = Image.createImage(ScoreSubmitter.pubImage, 0, ScoreSubmitter.pubImage.length);
        } catch (Exception e) {}
        String name = "";
        String title = "";
        if (ScoreSubmitter.pubName != null)
            name = new StringBuffer().append(name).append(ScoreSubmitter.pubName).append("\n\n").toString();
        if (ScoreSubmitter.pubTitle != null)
            title = new StringBuffer().append(title).append(ScoreSubmitter.pubTitle).toString();
        moreGamesScreen.setTextWithImage(name, img, title);
        showDisplayable(moreGamesScreen);

        // play the bundled MIDI
        if (ScoreSubmitter.pubMusic.length != 0) {
            try {
                if (midiPlayer != null) midiPlayer.close();
                midiPlayer = Manager.createPlayer(new ByteArrayInputStream(ScoreSubmitter.pubMusic), "audio/midi");
                midiPlayer.start();
            } catch (Exception e) {}
        }
    }
}
