/*
 * Draws a centered list of string-id menu entries under a title image, keeps the selected row
 * visible by adjusting scrollOffset during paint, and picks soft-key commands based on which item
 * table is showing. onKey moves the selection between the ends without wrapping, and initTables
 * builds the shared settings and main menu tables in Application. Item id 59 is drawn with
 * ScoreSubmitter.pubName instead of a localized string.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
        extends CommandScreen {
    /**
     * String ids of the rows. paintContent compares this array by reference with Application's
     * tables to choose commands.
     */
    public int[] items;
    public int selected;
    public int scrollOffset;
    private final Font itemFont;
    public final Application owner;

    /**
     * The difficulty argument is not used; only the selection and scroll position are reset.
     */
    public final void reset(int difficulty) {
        this.selected = 0;
        this.scrollOffset = 0;
    }

    public final void paintContent(Graphics g) {
        CommandScreen.drawTiledStrip(g, 0, this.getCommandBarTop());

        int i;
        int n;
        g.drawImage(Assets.getImage(CommandScreen.getTitleImageId()), this.getScreenWidth() / 2, 0, 17);
        g.setFont(this.itemFont);
        int lineHeight = g.getFont().getHeight();
        int startY = 54;
        int visibleRows = 0;
        // Rows that fit between y 54 and the command bar, capped at the item count. A bar top of
        // 300 with 20 px lines gives (300-54)/20 = 12.
        if ((visibleRows = (this.getCommandBarTop() - startY) / lineHeight) > this.items.length) {
            visibleRows = this.items.length;
        }
        // reserve room for the scroll arrows when the list does not fit
        if (this.items.length * lineHeight > this.getCommandBarTop() - startY) {
            startY += 17;
            visibleRows = (this.getCommandBarTop() - startY) / lineHeight;
        }
        // Splits the leftover height into visibleRows + 1 equal gaps, clamped at 0. Bar top 300,
        // start 54, 20 px lines and 5 rows give (300-54-100)/6 = 24, so rowHeight is 44.
        if ((n = (this.getCommandBarTop() - startY - lineHeight * visibleRows) / (visibleRows + 1)) < 0) {
            n = 0;
        }
        int rowHeight = n + lineHeight;
        // Moves the window so the selected row is between scrollOffset and scrollOffset +
        // visibleRows - 1.
        if (this.scrollOffset > this.selected) {
            this.scrollOffset = this.selected;
        }
        if (this.scrollOffset + visibleRows - 1 < this.selected) {
            this.scrollOffset = this.selected - visibleRows + 1;
        }
        // rows always start right below the header
        for (i = 0; i < visibleRows; ++i) {
            if (this.selected == i + this.scrollOffset) {
                g.setColor(0xFFD305);
            } else {
                g.setColor(0xAAAAAA);
            }
            String label;
            if (this.items[i + this.scrollOffset] == 59) {
                label = ScoreSubmitter.pubName;
                CommandScreen.drawAlignedString(g, label, this.getScreenWidth() / 2, 54 + rowHeight * i + n, 17);
                // The selection marker sits 14 px left of the centered label and is drawn only
                // when that x is positive.
                if ((this.selected == i + this.scrollOffset && (this.getScreenWidth() - g.getFont().stringWidth(ScoreSubmitter.pubName)) / 2 - 10 - 4 > 0)) {
                    g.drawImage(Assets.getImage(17), (this.getScreenWidth() - g.getFont().stringWidth(ScoreSubmitter.pubName)) / 2 - 10 - 4, 54 + rowHeight * i + n + g.getFont().getHeight() / 2, 6);
                }
                continue;
            }
            label = Localization.getString(this.items[i + this.scrollOffset]);
            CommandScreen.drawAlignedString(g, label, this.getScreenWidth() / 2, 54 + rowHeight * i + n, 17);
            if ((this.selected == i + this.scrollOffset && (this.getScreenWidth() - g.getFont().stringWidth(label)) / 2 - 10 - 4 > 0)) {
                g.drawImage(Assets.getImage(17), (this.getScreenWidth() - g.getFont().stringWidth(label)) / 2 - 10 - 4, 54 + rowHeight * i + n + g.getFont().getHeight() / 2, 6);
            }
        }
        // Each arrow is drawn through a 29 px clip. The image is placed 58 px further left
        // depending on whether rows remain below or above, so a different part of image 8 shows
        // through.
        if (visibleRows < this.items.length) {
            i = this.getCommandBarTop() - 16;
            int x = this.getScreenWidth();
            g.setClip(x / 2 - 29, 0, 29, this.getCommandBarTop());
            if (this.scrollOffset < this.items.length - visibleRows) {
                g.drawImage(Assets.getImage(8), x / 2 - 29, i, 20);
            } else {
                g.drawImage(Assets.getImage(8), x / 2 - 87, i, 20);
            }
            g.setClip(x / 2, 0, 29, this.getCommandBarTop());
            if (this.scrollOffset > 0) {
                g.drawImage(Assets.getImage(8), x / 2 - 29, i, 20);
            } else {
                g.drawImage(Assets.getImage(8), x / 2 - 87, i, 20);
            }
        }
        this.commands[0] = Application.selectCommand;
        if (this.items == Application.mainMenuItems) {
            this.commands[1] = Application.exitCommand;
        } else {
            this.commands[1] = Application.backCommand;
        }
        // While waiting on the records menu, Select is removed and Cancel is offered. onKey also
        // ignores keys in this state.
        if (Application.waiting && this.items == this.owner.recordsItems) {
            this.commands[0] = null;
            this.commands[1] = Application.cancelCommand;
        }
        this.drawCommands(g);
    }

    public final void onKey(int key) {
        if (Application.waiting) {
            return;
        }
        int action;
        // Game action 1 is UP and 6 is DOWN. Both stop at the first and last item.
        if ((action = this.gameAction(key)) == 1 && this.selected > 0) {
            --this.selected;
        } else if (action == 6 && this.selected < this.items.length - 1) {
            ++this.selected;
        }
        this.repaintScreen();
    }

    public MenuScreen(Application application) {
        this.owner = application;
        this.selected = 0;
        this.scrollOffset = 0;
        this.itemFont = CommandScreen.smallFont;
    }

    /**
     * Selects the last row whose id matches, or row 0 when none does.
     */
    public final void selectItem(int itemIndex) {
        this.selected = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != itemIndex) continue;
            this.selected = i;
        }
    }

    public final void onEnter() {
    }

    public final void initTables() {
        Application.settingsItems = new int[3];
        Application.settingsItems[0] = 27;
        Application.settingsItems[1] = 31;
        Application.settingsItems[2] = 32;
        // Seven entries minus the optional ones. With both disabled this gives 5: 14, 15, 19, 18
        // and 20, with 20 always last.
        int n = 7;
        if (!Application.moreEnabled) {
            --n;
        }
        if (!Application.friendEnabled) {
            --n;
        }
        Application.mainMenuItems = new int[n];
        int idx = 0;
        Application.mainMenuItems[idx++] = 14;
        Application.mainMenuItems[idx++] = 15;
        Application.mainMenuItems[idx++] = 19;
        Application.mainMenuItems[idx++] = 18;
        if (Application.moreEnabled) {
            Application.mainMenuItems[idx++] = 59;
        }
        if (Application.friendEnabled) {
            Application.mainMenuItems[idx++] = 60;
        }
        Application.mainMenuItems[idx] = 20;
    }
}
