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
        Player.press(Player.UP);
        Player.press(Player.FIRE);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.menuIndex == 0; } });
        assertTrue(SoundManager.soundOn);
        assertArrayEquals(new String[] { "CONTINUE", "NEW GAME", "HIGH SCORES", "HELP", "SETTINGS", "ABOUT",
                "MORE GAMES", "EXIT" }, MenuUi.itemLabels);
    }
}
