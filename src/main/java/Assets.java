import javax.microedition.lcdui.Image;

/**
 * The numbered pictures of the screens ("/" + id, like MidiPlayer's tracks),
 * kept in {@link Application}'s image cache.
 */
public final class Assets {

    public static final Image getImage(int id) {
        try {
            return Application.loadImage("/" + id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Empties the image cache so that a level starts fresh. */
    public static final void clear() {
        Application.cachedImageCount = 0;
        Application.imageNames = null;
        Application.images = null;
    }
}
