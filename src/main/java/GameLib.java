/*
 * Runs the MIDlet. The constructor creates the full-screen canvas and starts a game thread, and
 * run() waits for startApp() before drawing, showing two splash images and reading settings from a
 * /res properties resource in initialize(). It then loops at a fixed tick: take at most one queued
 * key event, update the game, repaint every (maxRender + 1)th tick, and sleep out the rest of the
 * tick. Key events arrive on the UI thread through queueKeyEvent(), guarded by the class lock, and
 * handleKey() turns them into the static key flags on the game thread. Clearing running, as
 * exitGame() and destroyApp() do, ends the loop and releases sound, menu and fonts.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameLib extends MIDlet implements Runnable
{

    public static String appVersion = "VERSION";
    

    
    /**
     * Target length of one loop tick in milliseconds, replaced by the TICK property; run() sleeps
     * whatever part of it the tick's work leaves.
     */
    public static int frameTime = 30;

    public static boolean running;
    public static boolean paused;
    

    public static GameLib instance;
    public static Thread thread;
    public static Screen canvas;
    
    

    public static long currentTime;
    public static long lastTime;
    

    public static BitmapFont font = null;
    public static BitmapFont activeFont = null;
    
    

    public static String soundPriority;
    public static String soundHost;
    public static String soundFormat;
    public static int soundSetting;
    public static boolean drawDecor = true;
    

    public static int loadBarX;

    public static int loadBarY = 0;
    public static int loadBarWidth = 100;

    public static int loadBarHeight = 6;

    public static int loadBarColor = 11436605;

    public static int loadBarFrameColor = 0;
    public static int counter = 0;
    public static int counterMax = 0;
    

    public static int mixSoundVibra = 1;
    public static boolean vibraPresent = true;
    public static boolean wapJavaSupported = true;
    public static long frameDelta;
    /**
     * If one tick's work, measured from the end of the previous sleep, takes longer than this many
     * milliseconds, run() resets game input; set from SLP_TIME.
     */
    public static int sleepTime = 3000;
    

    public static boolean renderFrame = true;
    /**
     * A real repaint happens when renderCounter passes maxRender: 0 repaints every tick, 2 every
     * third tick.
     */
    public static int renderCounter = 0;
    public static int maxRender = 0;
    
    public static int leftSoftKey1 = -6;
    public static int leftSoftKey2 = 0;
    public static int rightSoftKey1 = -7;
    public static int rightSoftKey2 = 0;
    public static int middleSoftKey = 0;

    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyUp = false;
    public static boolean keyFire = false;
    public static boolean keyDown = false;
    public static boolean keyUpRight = false;
    public static boolean keyUpLeft = false;
    public static boolean leftSoftKeyHeld = false;
    public static boolean rightSoftKeyHeld = false;

    public static boolean pointerPressed = false;
    public static int pointerX;
    public static int pointerY;
    

    /**
     * Indexes into keyQueue of the next event to handle and of the last one stored; both are -1
     * when the queue is empty.
     */
    public static int queueHead = -1;
    public static int queueTail = -1;
    /**
     * Each row holds a key code and 1 for a press or 0 for a release.
     */
    public static int[][] keyQueue = new int[32][2];
    

    /**
     * A key sequence: handleKey() advances cheatIndex while presses match these entries in order.
     */
    public static int[] cheatCode = new int[] {
        57, 51, 55, 0, 0
    };
    private static int cheatIndex = 0;
    /**
     * Set once a full sequence has been entered; commandCode holds the two entered digits as tens
     * and units.
     */
    public static boolean commandPending = false;
    public static int commandCode;

    public static boolean anyKeyPressed;
    public static boolean holdAim;
    public static Hashtable properties = new Hashtable();
    public static boolean binaryFormat;
    
    
    /**
     * The game thread starts here, before startApp(); run() spins until startApp() has set
     * running.
     */
    public GameLib()
    {
        instance = this;
        canvas = new Screen();
        thread = new Thread(this);
        thread.start();
    }


    public static final InputStream openResource(String resourcePath)
    {
        return instance.getClass().getResourceAsStream(resourcePath);
    }


    /**
     * Requests a collection, then pauses the calling thread for 200 ms; an interrupt only cuts the
     * pause short.
     */
    public final static void collectGarbage()
    {
        System.gc();
        try
        {
            Thread.sleep(200L);
            return;
        }
        catch (InterruptedException _ex)
        {
            return;
        }
    }


    /**
     * Clearing running makes run() leave its loop at the next check and carry out the shutdown
     * steps after it.
     */
    public static final void exitGame()
    {
        GameMain.unload();
        collectGarbage();
        
        GameLib.keyFire = false;
        running = false;
        
    }
    
    private static void initialize()
    {
        advanceLoading();
        try
        {
            // Settings must be loaded first; every assignment below reads them and falls back to
            // its default when a key is absent.
            loadProperties("/res");
            
            leftSoftKey1 = getIntProperty("LSK1", -6);
            leftSoftKey2 = getIntProperty("LSK2", 0);
            rightSoftKey1 = getIntProperty("RSK1", -7);
            rightSoftKey2 = getIntProperty("RSK2", 0);
            middleSoftKey = getIntProperty("MSK", 0); // Middle key is the Fire key
            
            soundSetting = getIntProperty("SND_VOLUME", 100);
            soundHost = getProperty("SND_HOST");
            soundFormat = getProperty("SND_FORMAT");
            frameTime = getIntProperty("TICK", 30);
            maxRender = getIntProperty("MAXRDR", 0);
            
            // getProperty() returns the key itself for a missing entry. So an absent VIBRA_PRESENT
            // compares unequal to TRUE and turns vibration off, while an absent DRAW_DECOR leaves
            // decor on.
            if (!getProperty("VIBRA_PRESENT").equals("TRUE")) vibraPresent = false;
            if (getIntProperty("WapJava", 0) == 0) wapJavaSupported = false;
            
            sleepTime = getIntProperty("SLP_TIME", 3000);
            mixSoundVibra = getIntProperty("SND_VBR", 1);
            
            if (getProperty("DRAW_DECOR").equals("FALSE")) drawDecor = false;
            
            // Builds the VERSION property, a space, then the MIDlet-Version attribute, or 1.0.0
            // when the descriptor has none; a missing VERSION entry puts the word VERSION itself
            // first.
            appVersion = getProperty("VERSION");
            String midletVersion = instance.getAppProperty("MIDlet-Version");
            if (midletVersion == null)
                midletVersion = "1.0.0";
            appVersion = appVersion + " " + midletVersion;
            
            font = new BitmapFont();
            activeFont = font;
            font.load(instance, "/fonts/");
            MenuUi.initialize();
            Screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            soundPriority = getProperty("SOUND_PRIORITY");
            SoundManager.init();
            advanceLoading();
            GameMain.initGame();
        }
        catch (Exception exception)
        {
            // Any failure stops initialization at that step; the stack trace is printed and run()
            // still enters its loop.
            exception.printStackTrace();
        }
    }

    public final void startApp()
    {
        paused = false;
        Display.getDisplay(this).setCurrent(canvas);
        // Set last: run() waits for it before it asks for the Display, so both threads share the
        // one made here.
        running = true;
    }

    /**
     * The loop keeps ticking while paused but skips key handling, update and repaint.
     */
    public final void pauseApp()
    {
        paused = true;
        GameMain.resetInput(); 
    }

    public final void destroyApp(boolean unconditional)
    {
        // Ends run()'s loop; the shutdown steps after that loop run on the game thread.
        running = false;
        SoundManager.stop();
        GameMain.stopSound();
        MenuUi.saveScores();
    }
    
    /**
     * Tries a JPEG resource first and a PNG second, and throws the PNG error when both fail:
     * "/logo" looks for /logo.jpg, then /logo.png.
     */
    public static Image loadImage(String resPath) throws IOException
    {
        IOException error = null;
        try
        {
            return Image.createImage(resPath + ".jpg");
        }
        catch (IOException err)
        {
            try
            {
                return Image.createImage(resPath + ".png");
            }
            catch (IOException err1)
            {
                error = err1;
            }
        }
        
        throw error;
    }
    
    
    /**
     * Shows an image as the title screen for at least minDisplayTimeMs. If loading and painting
     * took 300 ms of a 2000 ms minimum, the thread sleeps 1700 ms. A missing image returns at once
     * with no wait.
     */
    private static void showSplash(String resPath, int minDisplayTimeMs, int colorBackground) 
    {
        long startTime = System.currentTimeMillis();
        try {
            GameMain.titleImage = loadImage(resPath);
            if (GameMain.titleImage != null)
                GameMain.backgroundColor = colorBackground;
        } catch (Exception err) {
            return;
        }
        canvas.repaintNow();
        long delta = System.currentTimeMillis() - startTime;
        if (delta < minDisplayTimeMs) {
            try {
                Thread.sleep(minDisplayTimeMs - delta);
            } catch (InterruptedException err) {
            }
        }
    }
    
    /**
     * Each call moves counter one step toward counterMax, never beyond it, and repaints
     * synchronously so the bar shows progress during blocking work.
     */
    public static void advanceLoading()
    {
        GameMain.showLoadBar = true;
        if (counter < counterMax)
        {
            counter++;
        }
        canvas.repaintNow();
    }

    @Override
    public final void run()
    {
        while (!running || Display.getDisplay(this).getCurrent() == null) Thread.yield();
        
        // Reached only after startApp() has set running and the canvas is current.
        try { Thread.sleep(500L); } catch (InterruptedException e) { }
        
        while (Screen.graphics == null) canvas.repaintNow();
        
        // paint() stores its Graphics in Screen.graphics, so the loop above repeats until the
        // canvas has painted once. This white fill then draws through that stored Graphics before
        // the canvas size is read.
        Screen.graphics.setColor(0xFFFFFF);
        Screen.graphics.setClip(0, 0, 500, 500);
        Screen.graphics.fillRect(0, 0, 500, 500);
        canvas.repaintNow();
        
        Screen.width = canvas.getWidth();
        Screen.height = canvas.getHeight();
        try
        {

            showSplash("/logo", 2000, 0x000000);
            showSplash("/splash", 0, 0x000000);
            
            // The load bar is a 2-pixel column at the right edge, filled upward while initialize()
            // runs.
            loadBarWidth = 2;
            
            
            // On a 240 by 320 screen the bar spans y 10 to 310 at x 235.
            loadBarHeight = Screen.height - 20;
            loadBarY = 10;
            loadBarX = Screen.width - 5;
            
            counterMax = 10;
            counter = 0;
            initialize();
            
            GameMain.titleImage = null;
            
            currentTime = lastTime = System.currentTimeMillis();
            while (running)
            {
                if (!paused)
                {

                    // This is the same lock held by queueKeyEvent() and clearKeys(), which are
                    // static synchronized. Only one event is handled per tick, so at a 30 ms tick
                    // a burst of keys drains at about 33 events a second.
                    synchronized (GameLib.class)
                    {
                        if (queueHead >= 0)
                        {
                            handleKey(keyQueue[queueHead][0], keyQueue[queueHead][1] != 0);
                            queueHead++;
                            // Once the head passes the tail, every stored event has been handled,
                            // so both indexes return to -1 and the next event starts again at slot
                            // 0.
                            if (queueHead > queueTail)
                            {
                                queueTail = -1;
                                queueHead = -1;
                            }
                        }
                    }

                    GameMain.update();
                    if (++renderCounter > maxRender)
                    {
                        renderFrame = true;
                        canvas.repaintNow();
                        renderCounter = 0;
                    } 
                    else
                    {
                        renderFrame = false;
                        if (GameMain.screenState == 2)
                            GameMain.paint();
                    }
                }
                currentTime = System.currentTimeMillis();
                // Elapsed time here covers only this tick's work, because lastTime is taken after
                // the previous sleep.
                if (currentTime - lastTime > sleepTime)
                {
                    GameMain.resetInput();
                }
                
                // With a 30 ms tick and 12 ms of work this sleeps 18 ms; work longer than the tick
                // gives a zero or negative delta, and the thread only yields.
                frameDelta = frameTime - (currentTime - lastTime);
                if (frameDelta > 0L)
                {
                    try {
                        Thread.sleep(frameDelta);
                    } catch (Exception ex) {
                    }
                }
                else
                {
                    Thread.yield();
                }
                lastTime = System.currentTimeMillis();
            }
            

        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            
        }
        // Shutdown runs after the loop ends or after an exception escapes it.
        GameMain.stopSound();
        
        thread = null;
        SoundManager.release();
        MenuUi.dispose();
        font = null;
        activeFont = null;
        notifyDestroyed();
        
    }


    public static final synchronized void clearKeys()
    {
        queueTail = -1;
        queueHead = -1;
    }

    
    /**
     * Called from the UI thread while run() reads the queue; both hold the class lock.
     */
    public static final synchronized void queueKeyEvent(int keyCode, boolean isPressed)
    {
        if (queueTail < 0)
        {
            queueHead = 0;
        }
        // The queue holds 32 events; once slot 31 is filled, each further event overwrites it
        // until run() drains the queue.
        if (queueTail < 31)
        {
            queueTail++;
        }
        keyQueue[queueTail][0] = keyCode;
        keyQueue[queueTail][1] = isPressed ? 1 : 0;
    }


    /**
     * Runs on the game thread for each dequeued event. Presses first drive the key-sequence
     * matcher. Then soft keys set their held flags, and other keys map keypad digits first and
     * canvas game actions second to the direction and fire flags. A release clears the same flag
     * its press set.
     */
    private static void handleKey(int keyCode, boolean isPressed)
    {

        if (isPressed)
        {
            // the last two entries of the cheat code take the entered digits
            if (cheatIndex >= cheatCode.length - 2 && cheatIndex < cheatCode.length)
            {
                // Digit key codes are their characters, so pressing '4' then '2' stores 4 and 2
                // and gives commandCode 42; these presses return early and neither move nor fire.
                cheatCode[cheatIndex] = keyCode - 48;
                cheatIndex++;
                if (cheatIndex == cheatCode.length)
                {
                    cheatIndex = 0;
                    commandCode = cheatCode[cheatCode.length - 2] * 10 + cheatCode[cheatCode.length - 1];
                    commandPending = true;
                }
                return;
            }
            
            
            
            // A mismatch starts the sequence over at its first entry.
            if (cheatCode[cheatIndex] == keyCode)
            {
                cheatIndex++;
            } 
            else
            {
                cheatIndex = 0;
            }
        }

        // Soft keys only set their held flags and do not set anyKeyPressed.
        if (keyCode == leftSoftKey1 || keyCode == leftSoftKey2)
        {
            leftSoftKeyHeld = isPressed;
            
            
        } 
        else
        if (keyCode == rightSoftKey1 || keyCode == rightSoftKey2)
        {
            rightSoftKeyHeld = isPressed;
        } 
        else
        {

            // Computed for every key but consulted only after all the keypad digit checks, so
            // digits keep their keypad meaning even where the device maps them to game actions.
            int gameAction = canvas.getGameAction(keyCode);
            
            if (keyCode == '2')
            {
                keyUp = isPressed;
            } 
            else
            if (keyCode == '4')
            {
                keyLeft = isPressed;
            } 
            else
            if (keyCode == '6')
            {
                keyRight = isPressed;
            } 
            else
            if (keyCode == '0')
            {
                // ignored
            } 
            else
            if (keyCode == '8')
            {
                keyDown = isPressed;
            } 
            else
            if (keyCode == '5' || keyCode == middleSoftKey)
            {
                keyFire = isPressed;
            } 
            else
            if (keyCode == '3')
            {
                keyUpRight = isPressed;
            } 
            else
            if (keyCode == '1')
            {
                keyUpLeft = isPressed;
            } 
            else
            if (keyCode == '7' || keyCode == '9' || keyCode == '*' || keyCode == '#')
            {
                // ignored
            } 
            else
            if (gameAction == Canvas.UP)
            {
                keyUp = isPressed;
            } 
            else
            if (gameAction == Canvas.LEFT)
            {
                keyLeft = isPressed;
            } 
            else
            if (gameAction == Canvas.RIGHT)
            {
                keyRight = isPressed;
            } 
            else
            if (gameAction == Canvas.DOWN)
            {
                keyDown = isPressed;
            } 
            else
            if (gameAction == Canvas.FIRE)
            {
                keyFire = isPressed;
            }
            // Set for every non-soft key press, including ignored keys; it is not cleared here.
            if (isPressed) anyKeyPressed = true;
        }
        
    }

    private static String readLine(DataInputStream is, boolean utf) throws IOException
    {
        // Binary resources hold UTF strings; text resources hold lines ended by a carriage return,
        // and the byte after it is skipped as the line feed.
        if (utf)
        {
            return is.readUTF();
        } 
        else
        {
            StringBuffer sb = new StringBuffer();
            try
            {
                while (true)
                {
                    byte b = is.readByte();
                    if (b == 13)
                    {
                        break;
                    }
                    sb.append((char)b);
                }
                is.readByte();
            }
            catch (Exception ex) {
            }
            
            // In text mode an empty line and end of input both return null, and either ends
            // loadProperties()'s read loop.
            if (sb.length() > 0)
                return sb.toString();
            return null;
        }
    }
    
    
    private static void loadProperties(String resName) throws IOException
    {
        properties.clear();
        
        // A text /res.txt is preferred; without it the binary .dat form is read.
        InputStream is = openResource(resName + ".txt");
        
        if (is == null)
        {
            is = openResource(resName + ".dat");
            binaryFormat = true;
        }

        DataInputStream dis = new DataInputStream(is);
        String line = null;
        try
        {
            while ((line = readLine(dis, binaryFormat)) != null)
            {
                int sep = line.indexOf(':');
                if (sep > -1)
                {
                    String key = line.substring(0, sep);
                    // Values start two characters after the colon, skipping the colon and one
                    // separator, so "TICK: 30" stores key TICK with value "30"; lines without a
                    // colon are ignored.
                    String val = line.substring(sep + 2, line.length());
                    properties.put(key, val);
                }
            }
            
        }
        catch (EOFException ex) { }
        dis.close();
        collectGarbage();
        
    }


    public static final String getProperty(String key)
    {
        
        String result = (String)properties.get(key);
        // Missing keys are logged and the key text is returned, so callers never get null.
        if (result == null)
        {
            System.out.println("StringManager: " + "property not found: " + key);
            result = key;
        }
        return result;
    }

    /**
     * Returns value when the key is absent or its text is not a decimal integer.
     */
    private static int getIntProperty(String key, int value)
    {
        int result = value;
        String s = (String)properties.get(key);
        if (s != null)
            try
            {
                result = Integer.parseInt(s);
            }
            catch (Exception ex) { }
        
        return result;
    }




}
