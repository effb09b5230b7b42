import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level object or an effect; {@link #extra} holds its type. A level object
 * is read from the level file by {@link #setType(int)}: its depth, then
 * (but for the background) its bottom-left corner x y, then
 * <ul>
 * <li>0 simple: picture</li>
 * <li>1 wall, 2 stairs (ladder), 6 finish: width height picture</li>
 * <li>3 rope: width picture</li>
 * <li>4 health, 7 pack (shurikens): picture amount</li>
 * <li>5 anim: picture frameWidth (the picture holds the frames side by side)</li>
 * <li>8 fire: picture period damage (it bursts for the second half of each period)</li>
 * <li>200 background: picture (tiled over the view, moving at half the camera's speed)</li>
 * </ul>
 * A picture is the index of one of the level's pictures. Effects: a one-frame
 * spark ({@link #place}) and a flying shuriken ({@link #launch}).
 */
public final class Hazard extends GameObject {

    /**
     * Effect types follow the level object types 0 to 8, so one extra field tells them apart.
     */
    public static final int SPARK = 9;
    public static final int SHURIKEN = 10;
    public static final int SHURIKEN_DAMAGE = 20;

    private Image image;
    private int amount;
    private int period;
    private int timer;
    private int speed;
    private boolean taken;

    /**
     * Reads the fields in the order the class comment lists. The level file must match that order
     * exactly, or every later field shifts.
     */
    public final void setType(int type) throws Exception {
        extra = type;
        persistent = true;
        depth = GameLevel.readInt(false);
        if (type == 200) {
            image = GameLevel.images[GameLevel.readInt(false)];
            x = GameLevel.boundsLeft;
            // y is a bottom edge, as for every other object here; the 6 matches the 6 that draw
            // takes off.
            y = GameLevel.boundsBottom + 6;
            width = GameLevel.boundsRight - GameLevel.boundsLeft;
            height = GameLevel.boundsBottom - GameLevel.boundsTop;
            return;
        }
        x = GameLevel.readInt(false);
        y = GameLevel.readInt(false);
        if (type == 1 || type == 2 || type == 3 || type == 6) {
            width = GameLevel.readInt(false);
            if (type != 3) {
                height = GameLevel.readInt(false);
            }
        }
        image = GameLevel.images[GameLevel.readInt(false)];
        // A zero size means the picture's own size. A rope reads no height, so it always takes the
        // picture's height.
        if (width == 0) {
            width = image.getWidth();
        }
        if (height == 0) {
            height = image.getHeight();
        }
        // For anim, period is the frame width; for fire, it is the burst cycle in ticks. It is
        // read before amount, so fire's fields come as picture, period, damage.
        if (type == 5 || type == 8) {
            period = GameLevel.readInt(false);
        }
        if (type == 4 || type == 7 || type == 8) {
            amount = GameLevel.readInt(false);
        }
    }

    /** A one-frame spark centred on the point. */
    public final void place(int px, int py) {
        extra = SPARK;
        // The last four pictures are the spark and then the three shuriken frames.
        image = GameLevel.images[GameLevel.imageCount - 4];
        width = image.getWidth();
        height = image.getHeight();
        x = px - width / 2;
        // y is the bottom edge, so half the height goes below py.
        y = py + height / 2;
        persistent = true;
    }

    /** A shuriken flying from the point, speed pixels a frame (negative: to the left). */
    public final void launch(int px, int py, int flySpeed) {
        extra = SHURIKEN;
        speed = flySpeed;
        image = GameLevel.images[GameLevel.imageCount - 3];
        width = image.getWidth();
        height = image.getHeight();
        // A shuriken thrown left starts with its right edge at px.
        x = flySpeed > 0 ? px : px - width;
        y = py;
        persistent = true;
        onScreen = true;
    }

    /**
     * The type and place stay as they are; only the pickup state and the clock restart.
     */
    public final void reset() {
        taken = false;
        timer = 0;
        persistent = true;
    }

    public final void think() {
        timer++;
        // Fire burns in the second half of each period; with period 20, ticks 10 to 19 of every
        // 20. period must not be 0 here.
        if (extra == 8 && timer % period >= period / 2) {
            GameLevel.anyTriggered = true;
            KeyQueue player = GameLevel.player;
            // Fire only checks horizontal overlap and hurts every fifth tick. The direction flag
            // is true when the fire's centre is left of the player's centre.
            if (timer % 5 == 0 && player.hitRight > x && player.hitLeft < x + width) {
                player.tryAttack(x, y, width, height, x + width / 2 < (player.hitLeft + player.hitRight) / 2, amount, null);
            }
        }
        if (extra == SHURIKEN) {
            x += speed;
            // Cycles through the last three pictures, one per tick.
            image = GameLevel.images[GameLevel.imageCount - 3 + timer % 3];
            for (ListNode node = GameLevel.enemyList.head; node != null; node = node.next) {
                // The first enemy hit (a result of 0 or more) ends the shuriken, so it hurts at
                // most one enemy.
                if (((Actor) node.item).tryAttack(x, y, width, height, speed > 0, SHURIKEN_DAMAGE, null) >= 0) {
                    persistent = false;
                    return;
                }
            }
        }
    }

    /** A box (y its bottom, or its top for a body box) touches the object: pickups are taken, the finish wins. */
    public final boolean collidesWith(int bx, int by, int bw, int bh) {
        // Touching edges count as contact. Vertically, the box spans by - bh to by + bh, whichever
        // edge by is.
        if (taken || bx > x + width || bx + bw < x || by - bh > y || by + bh < y - height) {
            return false;
        }
        if (extra == 4) {
            taken = true;
            // Capped at maxHealth: with a maximum of 100, health 90 and amount 25, health becomes
            // 100.
            GameLevel.player.health = Math.min(GameLevel.player.maxHealth, GameLevel.player.health + amount);
        } else if (extra == 7) {
            taken = true;
            GameLevel.shurikens += amount;
        } else if (extra == 6) {
            GameLevel.levelOver = true;
        } else {
            return false;
        }
        return true;
    }

    public final void draw(Graphics g) {
        // Taken pickups vanish. Fire is not drawn while it is not burning.
        if (taken || (extra == 8 && timer % period < period / 2)) {
            return;
        }
        int sx = x - GameLevel.cameraX;
        int sy = y - 6 - height - GameLevel.cameraY;
        int iw = image.getWidth();
        int ih = image.getHeight();
        if (extra == 200) {
            // Parallax at half speed. The start lies in (-iw, 0] for cameraX of 0 or more: iw 64
            // and cameraX 200 start at -36, so the first tile covers the left edge.
            for (int ix = -(GameLevel.cameraX / 2) % iw; ix < GameLevel.viewWidth; ix += iw) {
                for (int iy = 0; iy < GameLevel.viewHeight; iy += ih) {
                    g.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        if (extra == 5) {
            // Shows one frame of width period out of iw / period frames. iw 96, period 32 and
            // timer 4 give frame 1, so the strip shifts 32 left. period must lie between 1 and the
            // picture width.
            Actor.clipTo(g, sx, sy, period, ih);
            g.drawImage(image, sx - timer % (iw / period) * period, sy, Graphics.TOP | Graphics.LEFT);
        } else {
            Actor.clipTo(g, sx, sy, width, height);
            // Tiles from the top-left corner; the clip trims the last partial tile.
            for (int ix = 0; ix < width; ix += iw) {
                for (int iy = 0; iy < height; iy += ih) {
                    g.drawImage(image, sx + ix, sy + iy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the full view so the next object is not clipped.
        g.setClip(0, 0, GameLevel.viewWidth, GameLevel.viewHeight);
    }

    /**
     * Only the pickup state and the clock are saved; load reads them in the same order.
     */
    public final void save(DataOutputStream os) throws Exception {
        os.writeBoolean(taken);
        os.writeInt(timer);
    }

    public final void load(DataInputStream is) throws Exception {
        taken = is.readBoolean();
        timer = is.readInt();
    }
}
