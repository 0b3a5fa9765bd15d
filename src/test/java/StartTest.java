/*
 * Starts the MIDlet once and checks the sound prompt with NO preselected, the settings read from
 * res.txt at start, and that YES turns sound on and opens the eight-entry main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsSoundPromptAndYesLeadsToMainMenu() throws Exception
    {
        Player.start();
        assertEquals(1, MenuUi.selectedIndex);          // NO is chosen on a first run
        assertEquals("ENABLE SOUND?", MenuUi.contentLines[0]);
        // res.txt, read at start: CR LF lines of KEY: value
        assertEquals(-6, GameLib.leftSoftKey1);
        // These match Player's SOFT_LEFT, SOFT_RIGHT and FIRE codes, -6, -7 and -5.
        assertEquals(-7, GameLib.rightSoftKey1);
        assertEquals(-5, GameLib.middleSoftKey);
        assertEquals(30, GameLib.frameTime);
        assertTrue(GameLib.vibraPresent && GameLib.wapJavaSupported && GameLib.drawDecor);
        assertEquals("audio/x-wav", GameLib.soundHost);
        assertEquals("VERSION 1.0.0", GameLib.appVersion);
        // UP moves the prompt's selection from NO to YES.
        Player.press(Player.UP);
        Player.press(Player.FIRE);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.menuIndex == 0; } });
        assertTrue(SoundManager.soundOn);
        assertArrayEquals(new String[] { "CONTINUE", "NEW GAME", "HIGH SCORES", "HELP", "SETTINGS", "ABOUT",
                "MORE GAMES", "EXIT" }, MenuUi.itemLabels);
    }
}
