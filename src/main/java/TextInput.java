import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen text/number entry screen. Works in two modes:
 * - input mode 2: direct digit entry, one press per digit.
 * - any other mode: multi-tap on the phone keypad ({@link #keyTable});
 *   repeatedly pressing a key cycles its characters, and the character is
 *   committed automatically after a short idle delay.
 * <p>
 * The keys {@code *} and {@code #} use slots 10 and 11 of the multi-tap table.
 */
public final class TextInput extends ScrollTextScreen {
    public String text2;
    public int cursor, maxLength, inputMode;
    public boolean pendingChar, cursorHidden;
    /** Multi-tap table: the characters of each keypad key. Index 10 = '*', 11 = '#'. */
    public static String[] keyTable;
    public static long lastKeyTime = 0, commitTime = 0, blinkTime = 0;
    public static boolean blinkSkip = false;
    /**
     * Type 2 is Command.BACK, with priority 1.
     */
    public Command backspaceCommand = new Command(13 + "", 2, 1);
    public Command savedCommand;

    /**
     * Builds the input screen with the given initial text, maximum length and
     * input mode, and builds the multi-tap key table: 12 slots (digits 0-9
     * plus {@code *}=10 and {@code #}=11), each listing the characters that
     * key cycles through.
     */
    public TextInput(String title, int maxLen, int mode) {
        maxLength = maxLen;
        inputMode = mode;
        setText2(title);
        // One line per key, each ending with the key's own symbol; e.g. key 2 cycles a b c A B C 2
        // and back to a. handleScrollKey indexes the result 0-9, with 10 for * and 11 for #, so
        // the line order must stay. The table is static and is rebuilt by every instance.
        keyTable = wrapText(
            " 0\n"
            + ".,-_\'@:!?/1\n"
            + "abcABC2\n"
            + "defDEF3\n"
            + "ghiGHI4\n"
            + "jklJKL5\n"
            + "mnoMNO6\n"
            + "pqrsPQRS7\n"
            + "tuvTUV8\n"
            + "wxyzWXYZ9\n"
            + "*+\n"
            + "#"
      );
    }
	
	public final void handleKey(int keyCode) {
        int action = gameAction(keyCode);
        // KEY_NUM5 is excluded from the FIRE test so that pressing 5 types text. Any other key
        // reporting FIRE goes to the command bar.
        if (keyCode == -6 
		  ||  (keyCode != Canvas.KEY_NUM5 
		  &&  action == Canvas.FIRE) 
		  || keyCode == -7 
		  || keyCode == 0) {
            super.handleKey(keyCode);
        } else {
            onKey(keyCode);
        }
    }

    /** Draws the title image and text lines, then the entered text with a
     *  blinking cursor, centered horizontally. */
    public final void paintContent(Graphics g) {
        drawTiledStrip(g, 0, getCommandBarTop());
        g.drawImage(Assets.getImage(CommandScreen.getTitleImageId()), getScreenWidth() / 2, 0, 17);
        g.setFont(ScrollTextScreen.textFont);
        super.lineHeight = ScrollTextScreen.textFont.getHeight() + 7; // extra vertical spacing between lines
        // Centers the text lines plus one line for the entry between y 54 and the command bar.
        // Example: bar top 300, lineHeight 20, 2 lines: 54 + (300 - 54 - 60) / 2 = 147.
        int menuTop = 54 + ( (getCommandBarTop() - 54 - super.lineHeight * (lines.length + 1) ) / 2 );
        for (int i = 0; i < lines.length; i++) {
            drawAlignedString(g, lines[i], super.viewWidth / 2, menuTop + super.lineHeight * i, 17);
        }
        menuTop = menuTop + super.lineHeight * lines.length;
        g.setFont(CommandScreen.defaultFont);
        g.setColor(0xFFD305);
        // The reverse translate below uses the same width, so text2 must not change between the
        // two calls.
        g.translate( ( super.viewWidth - g.getFont().stringWidth(text2) ) / 2, 0 );
        drawAlignedString(g, text2, 0, menuTop, 20);

        g.setColor(0xFFFFFF);
        // While a character is pending, the cursor sits on it rather than after it. It is drawn
        // black on a white box instead of the bar cursor.
        if (pendingChar && cursor < text2.length()) {
            g.fillRect(g.getFont().stringWidth(text2.substring(0, cursor)) - 1,
                menuTop,
				g.getFont().charWidth(text2.charAt(cursor)),
                g.getFont().getHeight()
			);
            g.setColor(0x000000);
            g.drawChar(
                text2.charAt(cursor),
                g.getFont().stringWidth(text2.substring(0, cursor)),
                menuTop,
				20
			);
        }
        else if (!cursorHidden) {
            int cursorX = 0;
            if (text2 != null) {
                cursorX = g.getFont().stringWidth(text2.substring(0, cursor));
            }
            g.fillRect(cursorX - 1, menuTop, 1, g.getFont().getHeight() - 1);
        }
        g.translate( 
		    -(super.viewWidth - g.getFont().stringWidth(text2)) / 2, 0);
        drawCommands(g); 
    }

    /** Sets the text and places the cursor at its end (at most at maxLength). */
    public final void setText2(String text2Val) {
        text2 = text2Val;
        if (text2 == null) {
            text2 = "";
        }
        // The cursor never exceeds maxLength, even when the given text is longer.
        cursor = text2.length();
        if (cursor > maxLength) {
            cursor = maxLength;
        }
    }
	
	public final void onHide() {
        // screen was hidden: stop the delete-hold and blink timers
        lastKeyTime = 0;
        blinkTime = 0;
    }
	
	/** Handles a key press as text input. */
    public final void onKey(int keyCode) {
        handleScrollKey(keyCode);
    }
    public final void onKeyReleased(int keyCode) {
        lastKeyTime = 0;
    }
    /** Timer tick: clears the whole text once a delete key has been held for more than 1000 ms,
	 * commits the pending character after ~700 ms idle (cursor advances) and blinks the cursor every 500 ms. */
    public final void onEnter() {
        // lastKeyTime is set only by deleteChar and cleared on key release, so holding delete for
        // over 1000 ms clears the whole text. updateSoftKeys then clamps the cursor to 0.
        if (lastKeyTime != 0 && System.currentTimeMillis() - lastKeyTime > 1000) {
            lastKeyTime = 0;
            text2 = "";
            updateSoftKeys();
        }
        if (commitTime != 0 && System.currentTimeMillis() - commitTime > 700) {
            commitTime = 0;
            if (pendingChar) {
                pendingChar = false;
                // Committing moves the cursor past the pending character.
                cursor++;
                updateSoftKeys();
            }
        }
        if (blinkTime != 0 && System.currentTimeMillis() - blinkTime > 500) {
            blinkTime = System.currentTimeMillis();
            // After resetBlink the first toggle is skipped, so the cursor stays visible for about
            // 1000 ms after a key press.
            if (blinkSkip) {
                blinkSkip = false;
                return;
            }
            cursorHidden = !cursorHidden;
        }
    }
    /**
     * Unless {@link Application#waiting} is set, shows backspace on the
     * right soft key while there is text (else the remembered command) and
     * restarts the cursor blink.
     */
    public final void onShow() {
        if (Application.waiting) {
            return;
        }
        // The right soft key's command is remembered before it is replaced, but backspace itself
        // is never remembered.
        if (commands[1] != backspaceCommand) {
            savedCommand = commands[1];
        }
        if (cursor > 0) {
            commands[1] = backspaceCommand;
        } else {
            commands[1] = savedCommand;
        }
        resetBlink();
    }
    /** Restarts the cursor blink with the cursor visible. */
    public final void resetBlink() {
        blinkTime = System.currentTimeMillis();
        blinkSkip = true;
        cursorHidden = false;
    }
    /** Commits the pending multi-tap character (cursor advances) and restarts the blink. */
    public final void commitPending() {
        commitTime = 0;
        if (pendingChar) {
            pendingChar = false;
            ++cursor;
        }
        resetBlink();
    }
    /** Handles one phone-pad press. In number mode a digit is inserted at the cursor. In multi-tap mode,
     *  pressing a key while a character is pending cycles that character through the key's
     *  characters if it belongs to them; otherwise the pending character is committed and the
     *  key's first character is inserted. Delete (-8) or LEFT (except on keys 2 and 4) removes
     *  the character before the cursor. Also updates the soft keys.
     */
    public final void handleScrollKey(int keyCode) {
        int keyAction = gameAction(keyCode);
        // Keys other than 0-9, * and # can only delete. So can every key once the cursor has
        // reached maxLength.
        if ((keyCode < Canvas.KEY_NUM0 
		  ||  keyCode > Canvas.KEY_NUM9) 
		  && keyCode != Canvas.KEY_POUND 
		  && keyCode != Canvas.KEY_STAR || cursor >= maxLength) {
            // Action 2 is Canvas.LEFT. At full length a digit key also lands here, and 2 and 4 are
            // excluded so they never delete, even if they report LEFT.
            if (keyCode == -8 || keyAction == 2 
			  && keyCode != Canvas.KEY_NUM2 
			  && keyCode != Canvas.KEY_NUM4) {
                deleteChar();
            }
            return;
        }
        
        if (inputMode != 2) {
            // * maps to slot 10 and # to 11. Digits map to themselves, e.g. KEY_NUM7 gives slot 7.
            int keyIndex = keyCode == Canvas.KEY_STAR ? 10 : (keyCode == Canvas.KEY_POUND ? 11 : keyCode - Canvas.KEY_NUM0);
            if (pendingChar) {
                // While pending, cursor indexes the pending character itself, so charAt(cursor) is
                // within the text.
                char current = text2.charAt(cursor);
                int jj;
                for (jj = 0; jj < keyTable[keyIndex].length() && keyTable[keyIndex].charAt(jj) != current; jj++);
					// The character cycles only if it is in this key's list, e.g. 'C' on key 2
					// becomes '2' and '2' becomes 'a'. A different key falls through to commit.
					if (jj < keyTable[keyIndex].length()) {
                        jj = (jj + 1) % keyTable[keyIndex].length();
                        text2 = text2.substring(0, cursor) + keyTable[keyIndex].charAt(jj) + text2.substring(cursor + 1);
                        markKeyDown();
                        updateSoftKeys();
                        return;
                    }
            }
            // Committing may advance the cursor to maxLength, which is checked next.
            commitPending();
            if (cursor >= maxLength) {
                updateSoftKeys();
                return;
            }
            // The key's first character is inserted at the cursor without advancing, and stays
            // pending until it is committed.
            text2 = text2.substring(0, cursor) + keyTable[keyIndex].charAt(0) + text2.substring(cursor);
            markKeyDown();
        } else if (keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND) {
            // Number mode ignores * and # and commits each digit at once. KEY_NUM0..KEY_NUM9 are
            // the consecutive codes 48..57, so the difference is the digit.
            text2 = text2.substring(0, cursor) + (keyCode - Canvas.KEY_NUM0) + text2.substring(cursor);
            cursor++;
        }
        updateSoftKeys();
    }
    /** Records a key press: stamps the press time (resetting the idle commit timer) and marks a character as pending. */
    public final void markKeyDown() {
        commitTime = System.currentTimeMillis();
        pendingChar = true;
    }
    public final void deleteChar() {
        if (cursor > 0) {
            // Starts the hold timer that lets onEnter clear all text after a long press.
            lastKeyTime = System.currentTimeMillis();
            // Committing first advances the cursor past a pending character, so that character is
            // the one deleted.
            commitPending();
            text2 = text2.substring(0, cursor - 1) + text2.substring(cursor);
            cursor--;
            updateSoftKeys();
        }
    }
    /** Clamps text and cursor to maxLength and updates both soft key slots:
     *  while the cursor is past the start, the left key gets {@link Application#okCommand} when the
     *  text is not blank (in number mode {@link Application#submitCommand}, only for exactly 10 characters)
     *  and the right key gets backspace; otherwise the left key is cleared and the right key
     *  gets the remembered command. */
    public final void updateSoftKeys() {
        // Text and cursor are clamped before the commands are chosen from them.
        if (text2.length() > maxLength) {
            text2 = text2.substring(0, maxLength);
        }
        if (cursor > text2.length()) {
            cursor = text2.length();
        }
        if (cursor > maxLength) {
            cursor = maxLength;
        }
        if (commands[1] != backspaceCommand) {
            savedCommand = commands[1];
        }
        if (cursor > 0) {
            if (inputMode == 2) {
                // Submit is enabled only at exactly 10 characters after trimming. Newlines count
                // as spaces.
                if (text2.replace('\n', ' ').trim().length() == 10) {
                    commands[0] = Application.submitCommand;
                } else {
                    commands[0] = null;
                }
            } 
			else if (text2.replace('\n', ' ').trim().length() > 0) {
                commands[0] = Application.okCommand;
            } else {
                commands[0] = null;
            }
            commands[1] = backspaceCommand;
        } else {
            commands[0] = null;
            commands[1] = savedCommand;
        }
    }
}
