import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, in MicroEmulator's Headless runner with the system
 * class loader, so the test sees the game's statics, and presses keys as a player does: through
 * the canvas's key events, a press and a release on different frames.
 */
public final class Player
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    public interface Condition
    {
        boolean holds();
    }

    private static String home;

    /**
     * Starts the MIDlet and waits for the sound prompt. The record store is kept in files under
     * a home folder made for this JVM, so a first start is a first run and a second start reads
     * what the first one saved.
     */
    public static void start() throws Exception
    {
        if (home == null)
        {
            // Made once per JVM, so every later start shares the record store files.
            home = java.nio.file.Files.createTempDirectory("home").toString();
            System.setProperty("user.home", home);
        }
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "GameLib" });
        waitFor(new Condition() { public boolean holds() {
            // Menu 3 is the sound prompt shown at start.
            return GameMain.screenState == 0 && GameMain.menuIndex == 3; } });
    }

    /** Starts the MIDlet, answers the sound prompt with NO and waits for the main menu. */
    public static void startToMenu() throws Exception
    {
        start();
        press(FIRE);
        // Menu 0 is the main menu.
        waitFor(new Condition() { public boolean holds() { return GameMain.menuIndex == 0; } });
    }

    public static void waitFor(Condition c) throws Exception
    {
        // Each wait fails after 20 seconds rather than hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
        // Two more frames let the game act on the new state. They are skipped once the game thread
        // has ended, since no frame would come.
        if (GameLib.thread != null)
            frames(2);
    }

    /** Waits until the game thread has finished n more frames. */
    public static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            // A change in lastTime marks a finished frame.
            long last = GameLib.lastTime;
            long end = System.currentTimeMillis() + 20000;
            while (GameLib.lastTime == last)
            {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("the game loop stopped");
                Thread.sleep(2);
            }
        }
    }

    public static void press(int keyCode) throws Exception
    {
        // Press and release fall on different frames, so the game sees the key held for at least
        // one frame.
        GameLib.canvas.keyPressed(keyCode);
        frames(2);
        GameLib.canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Presses the keys in order; digits are given as characters, '5' and so on. */
    public static void type(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    /** Moves the menu selection to the row whose item is name and presses fire. */
    public static void choose(final String name) throws Exception
    {
        // Gives up after 12 DOWN presses and fires on whatever row is selected.
        for (int i = 0; i < 12 && !name.equals(GameMain.menuItems[GameMain.menuIndex][MenuUi.selectedIndex]); i++)
            press(DOWN);
        press(FIRE);
    }
}
