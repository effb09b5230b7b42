import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level object or effect; {@link #extra} holds its type.
 */
public final class Hazard extends GameObject {

    public final void setType(int type) throws Exception {
        extra = type;
    }

    public final void place(int px, int py) {
        x = px;
        y = py;
    }

    public final void launch(int px, int py, int speed) {
        x = px;
        y = py;
    }

    public final void draw(Graphics g) {
    }

    public final void save(DataOutputStream os) throws Exception {
    }

    public final void load(DataInputStream is) throws Exception {
    }
}
