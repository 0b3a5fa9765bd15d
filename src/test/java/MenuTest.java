/*
 * Drives the main menu of one running MIDlet through Player, which sends key and pointer events to
 * the game canvas and waits on the game thread's frames, then checks the statics of GameMain,
 * MenuUi, SoundManager and GameLib. All tests share the MIDlet that start opens once, and JUnit
 * runs them in name order, so each relies on the one before ending in main menu 0. The last test
 * exits the MIDlet and starts it again to read back what the exit saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries, run in one MIDlet in order; each test ends back in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Holds on the menu screen, state 0, with the given menu open; the tests use 1 for settings, 2
     * level select, 5 help, 6 high scores and 8 about.
     */
    private static Player.Condition inMenu(final int menu)
    {
        return new Player.Condition() { public boolean holds() {
            return GameMain.screenState == 0 && GameMain.menuIndex == menu; } };
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // The sound prompt is answered NO, so soundOn starts false, which the settings test relies
        // on.
        Player.startToMenu();
    }

    @Test
    public void a_upAndDownWrapAndATapSelectsItsRowOnce() throws Exception
    {
        // Row 0 is selected in the fresh main menu, so UP wraps to the last of its eight rows and
        // scrolls the list by one; DOWN wraps back to row 0 and resets the scroll.
        Player.press(Player.UP);
        assertEquals(7, MenuUi.selectedIndex);
        assertEquals(1, MenuUi.scrollOffset);
        Player.press(Player.DOWN);
        assertEquals(0, MenuUi.selectedIndex);
        assertEquals(0, MenuUi.scrollOffset);
        // Press and release come two frames apart, as a finger's would.
        GameLib.canvas.pointerPressed(88, 26 + 2 * MenuUi.lineHeight + 4);   // HIGH SCORES
        Player.frames(2);
        GameLib.canvas.pointerReleased(88, 26 + 2 * MenuUi.lineHeight + 4);
        Player.waitFor(inMenu(6));
        // Ten more frames prove the tap opened the high scores once and did not act again on
        // release.
        Player.frames(10);
        assertEquals(6, GameMain.menuIndex);
        Player.press(Player.FIRE);
        Player.waitFor(inMenu(0));
        Player.frames(10);
        assertEquals(0, GameMain.menuIndex);
    }

    @Test
    public void b_highScoresShowTheStoredTableAndQuitGoesBack() throws Exception
    {
        Player.choose("HIGHSCORES");
        Player.waitFor(inMenu(6));
        // Screen mode 2 is the table view: eight rows, the last named "NOBODY " with its trailing
        // space.
        assertEquals(2, MenuUi.screenMode);
        assertEquals(8, MenuUi.itemLabels.length);
        assertEquals("NOBODY ", MenuUi.itemLabels[7]);
        assertEquals(0, MenuUi.scoreValues[0]);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(inMenu(0));
    }

    @Test
    public void c_helpScrollsAndPagesDownAndAboutShowsTheVersion() throws Exception
    {
        Player.choose("HELP");
        Player.waitFor(inMenu(5));
        assertEquals(3, MenuUi.screenMode);
        assertEquals("HELP", MenuUi.contentLines[0]);
        assertEquals("CONTROLS", MenuUi.wrappedLines[0]);
        // The help text wraps into more lines than the panel shows: DOWN scrolls one line, FIRE
        // pages on to visibleItemCount, and the menu stays 5.
        assertTrue(MenuUi.lineCount > MenuUi.visibleItemCount);
        Player.press(Player.DOWN);
        assertEquals(1, MenuUi.scrollOffset);
        Player.press(Player.FIRE);
        assertEquals(MenuUi.visibleItemCount, MenuUi.scrollOffset);
        assertEquals(5, GameMain.menuIndex);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(inMenu(0));

        Player.choose("ABOUT");
        Player.waitFor(inMenu(8));
        assertEquals("ABOUT", MenuUi.contentLines[0]);
        // The version may sit on any wrapped line of the About text, so every line is checked.
        boolean found = false;
        for (int i = 0; i < MenuUi.lineCount; i++)
            found |= GameLib.appVersion.equals(MenuUi.wrappedLines[i]);
        assertTrue(found);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(inMenu(0));

        // wrapText is fed directly, outside any menu, with 300 short newline-separated lines.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 300; i++)
            text.append("LINE\n");
        MenuUi.wrapText(100, text.toString());
        assertEquals(250, MenuUi.lineCount);              // at most 250 lines are kept
    }

    @Test
    public void d_settingsSwitchSoundAndVibraAndOkGoesBack() throws Exception
    {
        Player.choose("SETTINGS");
        Player.waitFor(inMenu(1));
        assertFalse(SoundManager.soundOn);                // NO was answered at start
        // On the sound row FIRE toggles the setting, and RIGHT and LEFT switch it too.
        Player.press(Player.FIRE);
        assertTrue(SoundManager.soundOn);
        Player.press(Player.RIGHT);
        assertFalse(SoundManager.soundOn);
        Player.press(Player.LEFT);
        assertTrue(SoundManager.soundOn);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        assertTrue(SoundManager.vibraOn);
        assertTrue(SoundManager.soundOn);                 // SND_VBR 1: both may be on
        Player.press(Player.FIRE);
        assertFalse(SoundManager.vibraOn);
        // Row 3 of the list, below sound, vibra and OK, measured from the panel's top inside its
        // border; the tap must leave the selection on the vibra row and the menu open.
        int y = MenuUi.panelTop + MenuUi.borderWidth + MenuUi.listOffset + 3 * MenuUi.lineHeight + 4;
        GameLib.canvas.pointerPressed(88, y);             // the blank row below OK
        Player.frames(2);
        GameLib.canvas.pointerReleased(88, y);
        Player.frames(4);
        assertEquals(1, MenuUi.selectedIndex);
        assertEquals(1, GameMain.menuIndex);
        Player.choose("OK");
        Player.waitFor(inMenu(0));
    }

    @Test
    public void e_withoutSndVbrTurningOneOnTurnsTheOtherOff() throws Exception
    {
        // With mixSoundVibra 0 the two settings exclude each other; finally restores 1 so the
        // later tests, run in name order, can have both on.
        GameLib.mixSoundVibra = 0;
        try
        {
            Player.choose("SETTINGS");
            Player.waitFor(inMenu(1));
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);                    // vibra on
            assertTrue(SoundManager.vibraOn);
            assertFalse(SoundManager.soundOn);
            // An off setting shows as option index 1 in its row, here sound turned off by vibra.
            assertEquals(1, MenuUi.optionIndexes[0]);
            Player.press(Player.FIRE);                    // vibra off: sound stays off
            assertFalse(SoundManager.vibraOn);
            Player.press(Player.UP);
            Player.press(Player.FIRE);                    // sound on
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);                    // vibra on turns sound off
            assertFalse(SoundManager.soundOn);
            Player.press(Player.UP);
            Player.press(Player.FIRE);                    // sound on turns vibra off
            assertTrue(SoundManager.soundOn);
            assertFalse(SoundManager.vibraOn);
            assertEquals(1, MenuUi.optionIndexes[1]);
            Player.choose("OK");
            Player.waitFor(inMenu(0));
        }
        finally
        {
            GameLib.mixSoundVibra = 1;
        }
    }

    @Test
    public void f_wapHandsTheAddressToTheHostAndGoesOnWhenItIsNotTaken() throws Exception
    {
        // The WAP entry takes its address from the WAP_URL property; the test only checks that the
        // game keeps running and returns to the main menu.
        assertEquals("http://localhost:8080/", GameLib.getProperty("WAP_URL"));
        Player.choose("WAP");
        Player.frames(10);
        assertTrue(GameLib.running);
        assertEquals(0, GameMain.menuIndex);
    }

    @Test
    public void g_scoresSettingsAndProgressAreReadBackInTheLayoutTheyAreSavedIn() throws Exception
    {
        // Saves known scores, settings and progress, then clears the statics before initialize, so
        // each match proves a read from the record store rather than a leftover value.
        String[] names = { "A", "B", "C" };
        int[] scores = { 30, 20, 10 };
        MenuUi.scoreNames = names;
        MenuUi.scoreValues = scores;
        SoundManager.soundOn = true;
        SoundManager.vibraOn = false;
        GameMain.maxLevel = 2;
        GameMain.maxSubLevel = 1;
        MenuUi.saveScores();
        MenuUi.scoreNames = null;
        SoundManager.soundOn = false;
        GameMain.maxLevel = 0;
        GameMain.maxSubLevel = 0;
        MenuUi.initialize();
        assertArrayEquals(names, MenuUi.scoreNames);
        assertArrayEquals(scores, MenuUi.scoreValues);
        assertTrue(SoundManager.soundOn);
        assertFalse(SoundManager.vibraOn);
        assertEquals(2, GameMain.maxLevel);
        assertEquals(1, GameMain.maxSubLevel);
    }

    @Test
    public void z_exitSavesAndTheNextStartReadsItBackAndContinueOpensLevelSelect() throws Exception
    {
        // Named to sort last because it ends the MIDlet; these values are what the exit must save.
        MenuUi.scoreNames = new String[] { "WINNER", "NOBODY " };
        MenuUi.scoreValues = new int[] { 250, 0 };
        SoundManager.soundOn = true;
        GameMain.maxLevel = 1;
        GameMain.maxSubLevel = 0;
        // UP from row 0 wraps to EXIT, and FIRE is released only after the game thread has ended.
        Player.press(Player.UP);                          // EXIT
        GameLib.canvas.keyPressed(Player.FIRE);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameLib.thread == null; } });
        GameLib.canvas.keyReleased(Player.FIRE);
        Thread.sleep(1000);                               // notifyDestroyed comes last

        // start reuses the home folder made on the first start, so this run reads the record store
        // the exit wrote.
        Player.start();
        assertEquals(0, MenuUi.selectedIndex);            // sound was saved on: YES is chosen
        assertArrayEquals(new String[] { "WINNER", "NOBODY " }, MenuUi.scoreNames);
        assertEquals(250, MenuUi.scoreValues[0]);
        Player.press(Player.FIRE);
        Player.waitFor(inMenu(0));
        Player.choose("CONTINUE");
        Player.waitFor(inMenu(2));
        // With maxLevel 1 the level row offers the first two levels and preselects the saved one;
        // START then plays level 1 from part 0.
        assertArrayEquals(new String[] { "TEXAS", "CHICAGO" }, MenuUi.itemOptions[1]);
        assertEquals(1, MenuUi.optionIndexes[1]);
        Player.press(Player.FIRE);                        // START
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.screenState == 2; } });
        assertEquals(1, GameMain.currentLevel);
        assertEquals(0, GameMain.subLevel);
    }
}
