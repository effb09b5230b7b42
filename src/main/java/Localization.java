/*
 * Picks the language from the device locale, then loads that language's text table, which
 * getString indexes by id. detectLanguage must run before loadStrings so the resource name uses a
 * set language; a failed load keeps the previous table, at first empty.
 */
import java.util.Vector;

/**
 * The texts of the game in the current language ("en" or "ru"), one line of
 * the resource "/" + language + ".lng" per id; "\n" in a line is a line break.
 */
public final class Localization {

    public static String language;
    private static String[] strings = new String[0];

    public static final void detectLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.toLowerCase().startsWith("ru")) {
            language = "ru";
        } else {
            language = "en";
        }
    }

    public static final void loadStrings() {
        try {
            String text = new String(Application.loadResource(language, "/" + language + ".lng"), "UTF-8");
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                } else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                    line.append('\n');
                    i++;
                } else if (c != '\r') {
                    line.append(c);
                }
            }
            // Text after the last newline becomes the final line, so a trailing newline adds an
            // empty entry.
            lines.addElement(line.toString());
            String[] table = new String[lines.size()];
            lines.copyInto(table);
            strings = table;
        } catch (Exception e) {
        }
    }

    public static final String getString(int id) {
        // An id outside the table throws ArrayIndexOutOfBoundsException.
        return strings[id];
    }
}
