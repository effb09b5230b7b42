/*
 * Opens the invite screen, types a phone number and checks that sending waits for exactly ten
 * digits. The sent SMS goes to +7 and those digits, with string 65 and the game link, and the
 * confirmation shows the same number.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FriendTest {

    @Test
    public void invitationGoesToPlusSevenAndTenDigits() {
        Game.toMenu("ninja.jad", false);
        Game.choose(60);
        assertSame(Localization.getString(61), ((ScrollTextScreen) GameCanvas.currentScreen).text);
        Game.key(Game.LEFT_SOFT);
        TextInput input = Application.inputBox;
        assertSame(input, GameCanvas.currentScreen);
        for (int digit = 1; digit <= 9; digit++) {
            Game.key(48 + digit);
        }
        // LEFT and then the star key remove the ninth digit, leaving eight, and with fewer than
        // ten digits there is no submit command.
        Game.key(Game.LEFT);
        Game.key(42);
        assertEquals("12345678", input.text2);
        assertNull(input.commands[0]);
        Game.key(57);
        Game.key(48);
        assertEquals("1234567890", input.text2);
        assertSame(Application.submitCommand, input.commands[0]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures standard output, where the emulator prints the SMS it sends.
        System.setOut(new PrintStream(out, true));
        Game.key(Game.LEFT_SOFT);
        Game.waitFor(() -> GameCanvas.currentScreen == Application.messageScreen);
        System.setOut(console);
        assertTrue(out.toString(), out.toString().contains("SMS to sms://+71234567890: " + Localization.getString(65)
                + "http://localhost:8642/ninja"));
        assertEquals(Localization.getString(63) + "+71234567890" + Localization.getString(64), Application.messageScreen.text);
    }
}
