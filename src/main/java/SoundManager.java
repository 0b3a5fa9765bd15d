import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds through MMAPI players, one for each path, and vibrates through the
 * Display. Only one sound plays at a time: a new one stops the last. The sound and vibration
 * settings are static, since the menus and the record store share them.
 */
public final class SoundManager
{
    /**
     * Set from the settings menu and read back from the record store; play() checks soundOn on
     * every call.
     */
    public static boolean soundOn;
    public static boolean vibraOn;

    private static Player[] players;
    private static Player current;

    private String contentType;
    private String fileFormat;
    private String[] paths;
    private int volumeSetting;

    /**
     * host is the content type the host's players are made for, for example audio/x-wav, and
     * format the file ending of the sound resources, for example wav.
     */
    public SoundManager(String host, String format, String[] soundPaths)
    {
        contentType = host;
        fileFormat = format;
        paths = soundPaths;
    }

    /**
     * Forgets any player of an earlier run.
     */
    public static void init()
    {
        // Only drops the references and closes nothing; release() is the call that closes players.
        current = null;
        players = null;
    }

    /**
     * Makes one player for each path, at volume setting (0 to 100); a sound whose player cannot
     * be made stays silent.
     */
    public final void init(int setting)
    {
        volumeSetting = setting;
        // One slot per path, so an id given to play() must be below paths.length.
        players = new Player[paths.length];
        for (int i = 0; i < paths.length; i++)
            players[i] = makePlayer(i);
    }

    /**
     * Makes the player of sound i at the volume setting, or null where it cannot be made.
     */
    private Player makePlayer(int i)
    {
        try
        {
            InputStream is = GameLib.openResource(paths[i] + "." + fileFormat);
            Player player = Manager.createPlayer(is, contentType);
            // The player is realized first because MMAPI's getControl throws on an unrealized
            // player.
            player.realize();
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if (volume != null)
                volume.setLevel(volumeSetting);
            return player;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Plays sound id once (loops 1) or over and over (loops -1), only while sound is on. A player
     * that the host closed when it stopped is made again.
     */
    public final void play(int id, int loops)
    {
        // Returns quietly when sound is off, after release(), or when the player for id could not
        // be made.
        if (!soundOn || players == null || players[id] == null)
            return;
        // Stops the last sound first, so only one plays at a time.
        stop();
        if (players[id].getState() == Player.CLOSED)
            players[id] = makePlayer(id);
        try
        {
            // MMAPI's default loop count is 1. setLoopCount throws on a started player, and stop()
            // above has already run.
            if (loops != 1)
                players[id].setLoopCount(loops);
            // Rewinds, so a replay starts from the top and not where the last stop left off.
            players[id].setMediaTime(0);
            players[id].start();
            current = players[id];
        }
        catch (Exception ex) { }
    }

    public static void stop()
    {
        if (current != null)
        {
            try
            {
                current.stop();
            }
            catch (Exception ex) { }
            // Cleared even when stop throws, so the next stop() does not retry the same player.
            current = null;
        }
    }

    public static void release()
    {
        stop();
        if (players != null)
        {
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] != null)
                    players[i].close();
            }
            // play() does nothing from here until init(setting) makes the players again.
            players = null;
        }
    }

    public static void vibrate(int ms)
    {
        Display.getDisplay(GameLib.instance).vibrate(ms);
    }
}
