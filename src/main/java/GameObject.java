/*
 * Base type for level objects with a bounding box, depth and flags; subclasses must draw
 * themselves and save and load their state through data streams. drawIfVisible tests the box
 * against the camera in GameLevel, stores the result in onScreen, and draws only when it passes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{
    public int x;
    public int y;
    public int width;
    public int height;
    public int depth;
    public int extra;
    public boolean persistent;
    public boolean onScreen;

    public void reset()
    {
    }

    public abstract void draw(Graphics graphics);

    public void think()
    {
    }

    public abstract void load(DataInputStream datainputstream)
        throws Exception;

    public boolean isVisible()
    {
        // The object is hidden when its box lies entirely left or right of the view, when y minus
        // 6 is less than cameraY, or when y minus 6 minus height is greater than the view's far
        // vertical edge.
        if(x > GameLevel.cameraX + GameLevel.viewWidth || x + width < GameLevel.cameraX || y - 6 < GameLevel.cameraY || y - 6 - height > GameLevel.cameraY + GameLevel.viewHeight)
            return false;
        else
            return true;
    }

    public abstract void save(DataOutputStream dataoutputstream)
        throws Exception;

    public boolean collidesWith(int i, int j, int k, int l)
    {
        return false;
    }

    public final void drawIfVisible(Graphics g)
    {
        onScreen = isVisible();
        if(onScreen)
            draw(g);
    }

}
