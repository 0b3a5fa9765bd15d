/*
 * Runs a tile-based side-scrolling platform game on MIDP. It loads a shared sprite sheet,
 * per-level sheets and run-length coded level maps, moves through a state machine of title, level
 * splash, play, game-over, ending and menu screens, and paints each of them. update advances the
 * current screenState by one frame and paint draws it, and both read the same static fields: map,
 * player, enemies, a pooled bullet array and the camera. initGame builds what lasts across levels
 * and ends in state 0; startLevel reloads per-level data and hands over to play through state 5.
 * Actor and bullet positions and velocities are 16.16 fixed point, while the camera, items and map
 * sizes are whole pixels with 24-pixel tiles.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain {

    /**
     * Map cells indexed [column][row]. A byte of -1 marks an empty cell; any other value indexes
     * animations[currentLevel] for drawing and makes the cell solid in collideWithTiles.
     */
    public static byte[][] tiles;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Map size in pixels, mapWidth and mapHeight times the 24-pixel tile. Camera clamps and the
     * edge walls and floor in collideWithTiles use these values.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Screen mode read by update and paint: -1 title, 0 menus, 1 level splash while loading, 2
     * play, 3 game-over countdown, 4 ending text, 5 background load just before play. The static
     * block starts it at -1.
     */
    public static int screenState;
    /**
     * Milliseconds left on the game-over screen. update subtracts frameTime in state 3 and leaves
     * for the menus once it reaches zero or below; the paint stripes grow as it falls.
     */
    public static int splashTimer;
    /**
     * Current menu: 0 main, 1 settings, 2 level select, 3 sound prompt, 4 new-game confirm, 5
     * help, 6 high scores, 7 name entry, 8 about, 9 a text page. Only 0 to 4 have rows in
     * menuItems.
     */
    public static int menuIndex;
    /**
     * Menu that was showing before the last setMenu call. It is only one step deep, so a BACK or
     * OK returns just one menu.
     */
    public static int prevMenuIndex;
    /**
     * Set when play is left with a soft key, so CONTINUE can resume the same loaded level.
     * startLevel, resuming and initGame clear it.
     */
    public static boolean canContinue;
    /**
     * Untranslated keys for each menu's rows. setMenu looks them up through GameLib.getProperty
     * for display, while update compares against these keys, not the translated labels.
     */
    public static String[][] menuItems;
    public static Actor player;
    /**
     * Set the first time the random idle event fires during play; in this class only initGame
     * clears it, so the event happens once per initGame.
     */
    public static boolean enemyAlerted;
    /**
     * Slots 0..lastEnemyIndex are active. Removed enemies are swapped past lastEnemyIndex, so
     * order changes and the Actor objects stay in the array.
     */
    public static Actor[] enemies;
    public static int lastEnemyIndex;
    /**
     * One row per decor item: x and y in map pixels and an animation index into
     * animations[currentLevel]. The camera scan and the draw loop both assume rows ordered by
     * ascending x.
     */
    public static short[][] items;
    /**
     * Index of the first item that may reach the screen. The camera code in update moves it and
     * paint starts its item loop there.
     */
    public static int firstItemIndex;
    /**
     * Widest item frame. It is added to an item's x so that an item starting left of the camera
     * but still overlapping the view is not skipped.
     */
    public static int maxItemWidth;
    /**
     * Physics values in 16.16 fixed point per frame, all set in initGame. gravity 16384 is a
     * quarter pixel per frame, added to vertical speed every frame.
     */
    public static int gravity;
    public static int moveSpeed;
    public static int ammoSpeed;
    public static int dropSpeed;
    public static int jumpVelocity;
    public static int shotSpeed;
    public static int jumpBoostSpeed;
    public static int hookSpeed;
    /**
     * Homing pull added each frame to hook bullets' velocity toward the player: 24576, or 0.375
     * pixels per frame per frame.
     */
    public static int bulletAccelX;
    public static int bulletAccelY;
    public static int bulletSpeed;
    public static int laserSpeed;
    /**
     * Camera top-left in map pixels, eased toward the player at the end of each play frame and
     * used to offset every drawn object.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Whole tiles that fit on screen, e.g. 7 across on a 176-pixel screen; paint sizes its tile
     * loop from these.
     */
    public static int viewTilesX;
    public static int viewTilesY;
    public static final String[] levelNames = { "TEXAS", "CHICAGO", "WASHINGTON" };
    /**
     * Sub-level count per level, read from the second byte of each level file in initGame and used
     * to step through levels and clamp command codes.
     */
    public static final int[] subLevelCounts = new int[3];
    /**
     * Bit i is set when level file i opened in initGame. It gates which levels startLevel and the
     * level menu accept, while play progress is tracked by maxLevel and maxSubLevel.
     */
    public static int unlockedLevels;
    /**
     * Furthest level and sub-level reached. The level menu lists levels up to maxLevel and, for
     * maxLevel itself, sub-levels only up to maxSubLevel.
     */
    public static int maxLevel;
    public static int maxSubLevel;
    /**
     * Level whose sheets and map are loaded, or -1 when none is. A different level makes
     * startLevel reload the sheets; a failed load sets it back to -1 so the next start reloads
     * them.
     */
    public static int currentLevel;
    public static int subLevel;
    public static Image backgroundImage;
    /**
     * Sky colour per level, filled above the parallax background or over the whole screen when
     * there is no background image.
     */
    public static final int[] levelBackColors = { 1326419, 0, 1183498 };
    public static int score;
    /**
     * Milliseconds left on the picked-up power, starting at 20000 and reduced by frameTime in
     * play; powerType is -1 whenever no power is active.
     */
    public static int powerTimer;
    public static int powerType;
    /**
     * Charge drawn as the frame of HUD animation 27. At exactly 12 the down key fires a 15-shot
     * burst and sets it back to 0.
     */
    public static int specialAmmo;
    /**
     * Cycles 0, 1, 2 on each play frame; a touch away from the player becomes a key tap only on 0,
     * so every third frame.
     */
    public static int fireTick;
    /**
     * Cleared when a hook bullet (0x6004 or 0x6005) is removed and when a power is picked up.
     */
    public static boolean hookActive;
    /**
     * Pool of rows [type, x, y, velX, velY, value], positions and velocities in 16.16; rows
     * 0..lastBulletIndex are live. Type bits: 0x1000 falls with gravity, 0x2000 touches the
     * player, 0x4000 may hit enemies, 0x8000 with 0x2000 damages the player, and a non-zero 0xf00
     * nibble marks a power pickup.
     */
    public static int[][] bullets;
    public static int lastBulletIndex;
    /**
     * Frame counters for looping animations in sheet 3, each advanced once per play frame and
     * wrapped at that animation's part count.
     */
    public static int frame43Index;
    public static int frame41Index;
    public static int frame42Index;
    public static int frame11Index;
    public static int frame23Index;
    public static int frame24Index;
    public static int frame26Index;
    public static Random random;
    /**
     * Per sheet index 0..3: imageSheets holds the whole image, frameSets the rectangles cut from
     * it and animations the frames read from the sheet's .bin file. Slot 3 is the shared sheet; 0
     * to 2 belong to the levels.
     */
    public static Sprite[][] frameSets;
    public static Sprite[] imageSheets;
    public static SpriteFrame[][] animations;
    public static SoundManager soundPlayer;
    /**
     * Toggled by command codes 0 and 1 in update; with passWalls set collideTile lets the player
     * ignore walls and ceilings.
     */
    public static boolean invulnerable;
    public static boolean passWalls;
    public static String gameOverText;
    public static String levelText;
    public static String[] soundPromptLines;
    public static String[] restartPromptLines;
    /**
     * Counts 0..20 and wraps during play. Values above 10 make up the visible half of the HUD and
     * weapon bar blink.
     */
    public static int animTick;
    /**
     * True while a touch on the player holds KEY_NUM5; the key is released on the first frame the
     * pointer is up.
     */
    public static boolean aiming;
    /**
     * Top y of the ending text block, chosen in update so the wrapped lines end at the bottom of
     * the screen.
     */
    public static int finalTextY;
    public static Image titleImage;
    public static int backgroundColor;
    /**
     * Requests a single load-bar draw; paint draws the bar over the current screen and clears the
     * flag.
     */
    public static boolean showLoadBar;
    /**
     * Set to start the menu music on the next menu frame; setMenu(0) and resetInput set it.
     */
    public static boolean menuDirty;
    /**
     * 72 pixels, three tiles of slack around the view. Enemies within it think and move, hooks and
     * pickups survive that far out, and paint keeps items whose top is less than twice this above
     * the view.
     */
    public static int enemyCullMargin;

    static {
        screenState = -1;
        invulnerable = false;
        passWalls = false;
        showLoadBar = false;
        menuDirty = false;
    }

    /**
     * Loads sheet sheetIndex from image "/"+index and data "/"+index+".bin": a short frame count,
     * then per frame x and y shorts and width and height unsigned bytes cut from the image, then a
     * short animation count with each SpriteFrame reading its own record. Each stage calls
     * advanceLoading, three calls when all succeed. Errors are printed and swallowed, leaving the
     * failed slots null.
     */
    private static void loadSheets(byte sheetIndex) {
        String basePath = "/" + sheetIndex;
        if (imageSheets == null) {
            imageSheets = new Sprite[4];
        }
        if (frameSets == null) {
            frameSets = new Sprite[4][];
        }
        if (animations == null) {
            animations = new SpriteFrame[4][];
        }
        // Counts 2, 1, 0: frees the level slots while keeping the shared sheet in slot 3, which
        // initGame loads once and play keeps drawing from.
        for (int clearIndex = 3; --clearIndex >= 0;) {
            animations[clearIndex] = null;
            frameSets[clearIndex] = null;
            imageSheets[clearIndex] = null;
        }
        // Runs after the old references are dropped so their memory can be reclaimed before the
        // new image is decoded.
        GameLib.collectGarbage();
        try {
            imageSheets[sheetIndex] = new Sprite(basePath);
            GameLib.advanceLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameLib.collectGarbage();
        try {
            DataInputStream stream = new DataInputStream(GameLib.openResource(basePath + ".bin"));
            short count = stream.readShort();
            // Frame rectangles refer to imageSheets[sheetIndex], so the image load above has to
            // come first.
            frameSets[sheetIndex] = new Sprite[count];
            for (int i = 0; i < count; i++) {
                short partX = stream.readShort();
                short partY = stream.readShort();
                int partW = stream.readUnsignedByte();
                int partH = stream.readUnsignedByte();
                frameSets[sheetIndex][i] = new Sprite(partX, partY, partW, partH, imageSheets[sheetIndex]);
            }
            GameLib.advanceLoading();
            short animCount = stream.readShort();
            animations[sheetIndex] = new SpriteFrame[animCount];
            // Each SpriteFrame reads its own bytes from the same stream, so records must be read
            // in file order.
            for (int i = 0; i < animCount; i++) {
                animations[sheetIndex][i] = new SpriteFrame();
                animations[sheetIndex][i].readFrom(sheetIndex, stream);
            }
            stream.close();
            GameLib.advanceLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the current map and loads level and sub from the level file, reloading sheets only
     * when the level changes, then moves to state 5 so update loads the background. Any read
     * failure returns to the menus with currentLevel -1. resetScore clears score and specialAmmo;
     * level advances and command codes pass false.
     */
    private static void startLevel(int level, int sub, boolean resetScore) {
        canContinue = false;
        // State 1 keeps the splash, loaded just below, on screen for the whole load.
        screenState = 1;
        splashTimer = 3000;
        aiming = false;
        MenuUi.scrollLocked = false;
        MenuUi.pendingText = null;
        backgroundImage = null;
        try {
            backgroundImage = GameLib.loadImage("/splash");
        } catch (Exception ex) {
        }
        GameMain.stopSound();
        // Skips forward to the first level at or after level whose file was found: with
        // unlockedLevels 0b101 a request for 1 starts level 2.
        for (; (unlockedLevels & 1 << level) == 0; level++) {
        }
        if (resetScore) {
            score = 0;
        }
        // Load bar shows counter out of counterMax; a level change adds 3, the number of
        // advanceLoading calls loadSheets makes.
        GameLib.counter = 0;
        GameLib.counterMax = 5;
        boolean levelChanged = false;
        if (level != currentLevel) {
            GameLib.counterMax += 3;
            // Reaching a higher level records the starting sub-level as progress; on the same top
            // level only a higher sub-level raises maxSubLevel.
            if (level > maxLevel) {
                maxLevel = level;
                maxSubLevel = sub;
            }
            // The old level's animations are released before the new map is read; loadSheets
            // clears the remaining level slots.
            if (currentLevel != -1) {
                animations[currentLevel] = null;
                GameLib.collectGarbage();
            }
            currentLevel = level;
            levelChanged = true;
        } else if (level == maxLevel && sub > maxSubLevel) {
            maxSubLevel = sub;
        }
        subLevel = sub;
        // Old map, enemy and item arrays are released before reading so their memory can be reused
        // for the new ones.
        tiles = null;
        enemies = null;
        items = null;
        firstItemIndex = 0;
        GameLib.collectGarbage();
        frame11Index = 0;
        frame23Index = 0;
        frame24Index = 0;
        frame26Index = 0;
        animTick = 0;
        // -1 empties the bullet pool and enemy list; stale rows past these indices are ignored by
        // every loop.
        lastBulletIndex = -1;
        lastEnemyIndex = -1;
        powerTimer = 0;
        powerType = -1;
        hookActive = false;
        if (resetScore) {
            specialAmmo = 0;
        }
        cameraY = 0;
        cameraX = 0;
        try {
            DataInputStream stream = new DataInputStream(GameLib.openResource(currentLevel + ".wds" + ".bin"));
            // Level file header: byte 0 is the offset of a table of 4-byte sub-level entries, byte
            // 1 the sub-level count, and bytes 2 to 4 are skipped.
            int headerOffset = stream.read();
            int levelSubCount = stream.read();
            stream.read();
            stream.read();
            stream.read();
            if (subLevel >= levelSubCount) {
                stream.close();
                throw new Exception();
            }
            // skipped tracks the absolute file position. Example: headerOffset 8 and subLevel 2
            // skip 11 bytes to offset 16; reading the int there brings the position to 20.
            int skipCount = headerOffset + (subLevel << 2) - 5;
            stream.skipBytes(skipCount);
            int skipped = 5 + skipCount;
            int sectionSize = stream.readInt();
            skipped += 4;
            // The int read is used as an absolute file offset: continuing the example, a value of
            // 100 skips 80 more bytes to reach the sub-level data at offset 100.
            stream.skipBytes(sectionSize - skipped);
            // Sub-level data: a section count byte, one skipped byte, the player start x and y in
            // pixels, then map width and height. A count above 1 adds an item section and above 2
            // an enemy section.
            int sectionCount = stream.read();
            stream.read();
            if (sectionCount <= 0) {
                stream.close();
                throw new Exception();
            }
            short startX = stream.readShort();
            short startY = stream.readShort();
            // Start position converted from pixels to 16.16 by shifting 16 bits.
            player.spawn(startX << 16, startY << 16, (byte) 0);
            mapWidth = stream.readShort();
            mapHeight = stream.readShort();
            mapPixelWidth = mapWidth * 24;
            mapPixelHeight = mapHeight * 24;
            if (mapWidth <= 0 || mapHeight <= 0) {
                stream.close();
                throw new Exception();
            }
            tiles = new byte[mapWidth][mapHeight];
            // Each row is run-length coded: runs alternate between empty cells and stored tile bytes.
            for (int row = 0; row < mapHeight; row++) {
                // run and fill restart for each row, so runs never carry past a row end. With
                // width 5 the bytes 2, 3, a, b, c leave columns 0 and 1 empty and store a, b, c in
                // columns 2 to 4; a zero run just flips to the other kind.
                int run = 0;
                boolean fill = false;
                int col = 0;
                while (col < mapWidth) {
                    if (run > 0) {
                        if (fill) {
                            tiles[col][row] = -1;
                        } else {
                            tiles[col][row] = stream.readByte();
                        }
                        col++;
                        run--;
                    } else {
                        run = stream.readUnsignedByte();
                        fill = !fill;
                    }
                }
            }
            GameLib.advanceLoading();
            if (sectionCount > 1) {
                short itemCount = stream.readShort();
                // Item rows: x and y shorts in pixels and a signed animation byte.
                items = new short[itemCount][3];
                for (int i = 0; i < itemCount; i++) {
                    items[i][0] = stream.readShort();
                    items[i][1] = stream.readShort();
                    items[i][2] = stream.readByte();
                }
                GameLib.advanceLoading();
                if (sectionCount > 2) {
                    short enemyCount = stream.readShort();
                    // Every slot gets an Actor before filling, and the read loop fills them in
                    // order, so lastEnemyIndex ends at enemyCount - 1.
                    enemies = new Actor[enemyCount];
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i] = new Actor();
                    }
                    lastEnemyIndex = -1;
                    for (int i = 0; i < enemyCount; i++) {
                        short enemyX = stream.readShort();
                        short enemyY = stream.readShort();
                        byte enemyType = stream.readByte();
                        lastEnemyIndex++;
                        // Coordinates are stored in 16.16 here and passed back to spawn after the
                        // sheets are loaded below.
                        enemies[lastEnemyIndex].x = enemyX << 16;
                        enemies[lastEnemyIndex].y = enemyY << 16;
                        enemies[lastEnemyIndex].type = enemyType;
                    }
                }
                GameLib.advanceLoading();
            }
            stream.close();
        } catch (Exception ex) {
            // Any read failure, including a missing level file, sub-level or map, drops back to
            // the menu. A qualifying score sends the player to name entry first. The level's
            // sheets may not be loaded, so the next start loads them.
            currentLevel = -1;
            screenState = 0;
            if (score > MenuUi.scoreValues[MenuUi.scoreValues.length - 1]) {
                menuIndex = 0;
                setMenu(7);
                MenuUi.openTextEntry();
                return;
            }
            setMenu(0);
            return;
        }
        GameLib.collectGarbage();
        // maxItemWidth below reads animations[currentLevel], so the sheets for a new level must be
        // loaded before it.
        if (levelChanged) {
            loadSheets((byte) currentLevel);
        }
        // A level without an item section gets an empty array, so the camera scan and the draw
        // loop run without a null check.
        if (GameMain.items == null) {
            GameMain.items = new short[0][3];
        }
        maxItemWidth = 0;
        // Widest item frame, scanned from the last item down to index 1.
        for (int i = GameMain.items.length - 1; i >= 1; i--) {
            short frameWidth = GameMain.animations[currentLevel][GameMain.items[i][2]].width;
            if (frameWidth > maxItemWidth) {
                maxItemWidth = frameWidth;
            }
        }
        // Each enemy is respawned from its stored x, y and type; a failure prints the type and
        // leaves that enemy as read.
        for (int i = lastEnemyIndex; i >= 0; i--) {
            try {
                enemies[i].spawn(enemies[i].x, enemies[i].y, enemies[i].type);
            } catch (Exception ex) {
                System.out
                        .println("ERROR: s_Enemies[" + i + "].m_iType = " + enemies[i].type);
            }
        }
        // Level-start sound once; state 5 then loads the background on the next update.
        GameMain.playSound(3, 1);
        screenState = 5;
        GameLib.lastTime = System.currentTimeMillis();
    }

    /**
     * Builds everything that lives across levels: menu keys and prompt text, physics values, type
     * stats from chars.bin, the player and bullet pool, the shared sheet 3, sounds and the set of
     * available levels. It starts the menus on the sound prompt and ends by setting screenState 0.
     * A failed read of chars.bin throws out of this method.
     */
    public static void initGame() throws Exception {
        currentLevel = -1;
        menuItems = new String[5][];
        // Strings come from the properties table. wrapText writes into the shared
        // MenuUi.wrappedLines, so each prompt is copied out before the next wrap replaces it.
        gameOverText = GameLib.getProperty("GAMEOVER");
        levelText = GameLib.getProperty("LEVEL");
        MenuUi.wrapText(Screen.width - 10, GameLib.getProperty("ENABLE_SOUND"));
        soundPromptLines = new String[MenuUi.lineCount];
        System.arraycopy(MenuUi.wrappedLines, 0, soundPromptLines, 0, MenuUi.lineCount);
        MenuUi.wrapText(Screen.width - 10, GameLib.getProperty("CONFIRM_RESTART"));
        restartPromptLines = new String[MenuUi.lineCount];
        System.arraycopy(MenuUi.wrappedLines, 0, restartPromptLines, 0, MenuUi.lineCount);
        // Main menu: six fixed keys, WAP when supported, then EXIT last, so mainCount ends at 7 or
        // 8.
        int mainCount = 6;
        if (GameLib.wapJavaSupported) {
            mainCount++;
        }
        mainCount++;
        menuItems[0] = new String[mainCount];
        int mainIndex = 0;
        menuItems[0][mainIndex++] = "CONTINUE";
        menuItems[0][mainIndex++] = "NEWGAME";
        menuItems[0][mainIndex++] = "HIGHSCORES";
        menuItems[0][mainIndex++] = "HELP";
        menuItems[0][mainIndex++] = "SETTINGS";
        menuItems[0][mainIndex++] = "ABOUT";
        if (GameLib.wapJavaSupported) {
            menuItems[0][mainIndex++] = "WAP";
        }
        menuItems[0][mainIndex] = "EXIT";
        // Settings menu: SOUND, VIBRA when a vibrator is present, then OK, so 2 or 3 rows.
        int soundCount = 1;
        soundCount++;
        if (GameLib.vibraPresent) {
            soundCount++;
        }
        menuItems[1] = new String[soundCount];
        int soundIndex = 0;
        menuItems[1][soundIndex++] = "SOUND";
        if (GameLib.vibraPresent) {
            menuItems[1][soundIndex++] = "VIBRA";
        }
        menuItems[1][soundIndex] = "OK";
        // Level select row 1 has a null key: it shows no label and carries the level-name options;
        // row 2, LEVEL, carries the sub-level numbers.
        menuItems[2] = new String[] { "START", null, "LEVEL", "BACK" };
        menuItems[3] = new String[] { "YES", "NO" };
        menuItems[4] = new String[] { "NO", "YES" };
        MenuUi.backgroundPath = "/splash";
        enemyAlerted = false;
        canContinue = false;
        // The sound prompt is the first menu shown; menuIndex 0 just before makes its answer
        // return to the main menu.
        menuIndex = 0;
        setMenu(3);
        viewTilesX = Screen.width / 24;
        viewTilesY = Screen.height / 24;
        enemyCullMargin = 72;
        // 16.16 values per frame. The speed constants are a pixel rate times 65536 divided by 24:
        // jumpVelocity = 11501568 / 24 = 479232, about 7.31 pixels per frame, and bulletSpeed =
        // 589824, exactly 9.
        gravity = 16384;
        bulletAccelX = 24576;
        bulletAccelY = 24576;
        shotSpeed = (int) (-3145728L / 24);
        jumpBoostSpeed = (int) (-7864320L / 24);
        moveSpeed = (int) (2064384L / 24);
        ammoSpeed = (int) (12582912L / 24);
        dropSpeed = (int) (7864320L / 24);
        jumpVelocity = (int) (11501568L / 24);
        hookSpeed = (int) (10125312L / 24);
        bulletSpeed = (int) (14155776L / 24);
        laserSpeed = (int) (7864320L / 24);
        for (int i = 0; i < Actor.typeStats.length; i++) {
            Actor.typeStats[i][3] = (short) ((long) Actor.typeStats[i][3] * 24 / 24);
        }
        GameLib.advanceLoading();
        // chars.bin: a count byte, then per record a type index, two skipped bytes and two
        // unsigned bytes stored in that type's typeStats columns 7 and 8.
        DataInputStream stream = new DataInputStream(GameLib.openResource("/chars.bin"));
        for (int count = stream.readByte(); --count >= 0;) {
            byte typeIndex = stream.readByte();
            stream.readByte();
            stream.readByte();
            Actor.typeStats[typeIndex][7] = (short) stream.readUnsignedByte();
            Actor.typeStats[typeIndex][8] = (short) stream.readUnsignedByte();
        }
        stream.close();
        GameLib.advanceLoading();
        player = new Actor();
        // Bullet pool of 300 rows of six ints; spawnBullet fills it from the start.
        bullets = new int[300][6];
        random = new Random();
        GameLib.advanceLoading();
        // Shared sheet 3 holds the HUD, bullet and pickup animations that paint reads from
        // animations[3] and frameSets[3].
        loadSheets((byte) 3);
        GameLib.advanceLoading();
        // Order matters: playSound ids index this array, so 0 is music, 2 jump, 6 saw_working, 7
        // bonus, 8 bullet_hit and 14 laughter.
        String[] soundPaths = {
            "/sound/music",
            "/sound/sawing",
            "/sound/jump",
            "/sound/level_start",
            "/sound/throw",
            "/sound/horror_cry",
            "/sound/saw_working",
            "/sound/bonus",
            "/sound/bullet_hit",
            "/sound/landing",
            "/sound/die",
            "/sound/attack_bet",
            "/sound/attack_knife",
            "/sound/shot_bullet",
            "/sound/laughter"
        };
        GameLib.advanceLoading();
        soundPlayer = new SoundManager(GameLib.soundHost, GameLib.soundFormat, soundPaths);
        soundPlayer.init(GameLib.soundSetting);
        GameLib.advanceLoading();
        // A level counts as available when its file opens; its second byte is that level's
        // sub-level count.
        unlockedLevels = 0;
        for (int i = 0; i < levelNames.length; i++) {
            InputStream stream1;
            if ((stream1 = GameLib.openResource(Integer.toString(i) + ".wds" + ".bin")) != null) {
                unlockedLevels |= 1 << i;
                DataInputStream stream2 = new DataInputStream(stream1);
                stream2.skip(1L);
                subLevelCounts[i] = stream2.read();
                stream2.close();
            }
        }
        GameLib.collectGarbage();
        GameLib.advanceLoading();
        screenState = 0;
    }

    /**
     * Stops sound and drops the large references; update and paint rely on these arrays, so
     * initGame has to run again before they are used.
     */
    public static void unload() {
        GameMain.stopSound();
        soundPlayer = null;
        menuItems = null;
        tiles = null;
        player = null;
        bullets = null;
        random = null;
        enemies = null;
        gameOverText = null;
        levelText = null;
        animations = null;
        imageSheets = null;
        frameSets = null;
    }

    /**
     * Clears every held key and stops sound. Unless the sound prompt (menu 3) is showing,
     * menuDirty restarts the menu music on the next menu frame. During play it queues a press and
     * release of left soft key 1.
     */
    public static void resetInput() {
        if (menuIndex != 3) {
            menuDirty = true;
        }
        GameMain.stopSound();
        GameLib.clearKeys();
        GameLib.rightSoftKeyHeld = false;
        GameLib.leftSoftKeyHeld = false;
        GameLib.keyUpLeft = false;
        GameLib.keyUpRight = false;
        GameLib.keyDown = false;
        GameLib.keyFire = false;
        GameLib.keyUp = false;
        GameLib.keyRight = false;
        GameLib.keyLeft = false;
        if (screenState == 2) {
            GameLib.queueKeyEvent(GameLib.leftSoftKey1, true);
            GameLib.queueKeyEvent(GameLib.leftSoftKey1, false);
        }
    }

    /**
     * Advances one frame of the current screenState, first applying any pending command code.
     */
    public static void update() {
        if (GameLib.commandPending) {
            GameLib.commandPending = false;
            if (GameLib.commandCode == 0) {
                invulnerable = !invulnerable;
            } else if (GameLib.commandCode == 1) {
                passWalls = !passWalls;
            } else {
                // Other codes pick a level as two 1-based digits: 23 gives level 1, sub-level 2.
                // The level is clamped to 0..2, the sub-level to that level's count, and the score
                // is kept.
                int level = GameLib.commandCode / 10 - 1;
                int sub = GameLib.commandCode % 10 - 1;
                if (level < 0) {
                    level = 0;
                }
                if (level > 2) {
                    level = 2;
                }
                if (sub < 0) {
                    sub = 0;
                }
                if (sub >= subLevelCounts[level]) {
                    sub = subLevelCounts[level] - 1;
                }
                startLevel(level, sub, false);
            }
        }
        switch (screenState) {
        default:
            break;

        case 0:
            // Music starts once after entering the menus, since setMenu(0) and resetInput set
            // menuDirty.
            if (menuDirty) {
                GameMain.playSound(0, -1);
                menuDirty = false;
            }
            MenuUi.handleInput();
            // Either a confirm or an option change runs the handler for the selected row of the
            // current menu.
            if (MenuUi.actionFired || MenuUi.optionChanged) {
                switch (menuIndex) {
                default:
                    break;

                case 0:
                    // CONTINUE resumes a paused game. With none paused it starts a new game if
                    // progress is still level 0, sub-level 0, and otherwise opens level select.
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("CONTINUE") == 0) {
                        if (!canContinue) {
                            if (maxLevel == 0 && maxSubLevel == 0) {
                                startLevel(0, 0, true);
                                return;
                            }
                            setMenu(2);
                            break;
                        }
                        GameMain.stopSound();
                        canContinue = false;
                        screenState = 2;
                        GameLib.clearKeys();
                        return;
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("NEWGAME") == 0) {
                        // With a game paused, NEWGAME asks for confirmation first through menu 4.
                        if (canContinue) {
                            setMenu(4);
                            break;
                        }
                        startLevel(0, 0, true);
                        return;
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("HIGHSCORES") == 0) {
                        setMenu(6);
                        break;
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("HELP") == 0) {
                        setMenu(5);
                        break;
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("SETTINGS") == 0) {
                        setMenu(1);
                        break;
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("ABOUT") == 0) {
                        setMenu(8);
                        return;
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("WAP") == 0) {
                        // Exits only when the platform accepts the URL; otherwise the menu stays.
                        if (Screen.openUrl(GameLib.getProperty("WAP_URL"))) {
                            GameLib.exitGame();
                            return;
                        }
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("EXIT") == 0) {
                        GameLib.exitGame();
                    }
                    break;

                case 1:
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("SOUND") == 0) {
                        // Option index 0 is ON and 1 OFF. When mixSoundVibra is 0, sound and
                        // vibration exclude each other, so turning one on turns the other off and
                        // updates its shown option.
                        SoundManager.soundOn = MenuUi.optionIndexes[0] == 0;
                        if (SoundManager.soundOn) {
                            menuDirty = true;
                            if (GameLib.mixSoundVibra == 0) {
                                SoundManager.vibraOn = false;
                                MenuUi.optionIndexes[1] = SoundManager.vibraOn ? 0 : 1;
                            }
                            break;
                        }
                        GameMain.stopSound();
                        break;
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("VIBRA") == 0) {
                        SoundManager.vibraOn = MenuUi.optionIndexes[1] == 0;
                        if (GameLib.mixSoundVibra == 0 && SoundManager.vibraOn) {
                            SoundManager.soundOn = false;
                            menuDirty = false;
                            GameMain.stopSound();
                            MenuUi.optionIndexes[0] = SoundManager.soundOn ? 0 : 1;
                        }
                        break;
                    }
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("OK") == 0) {
                        setMenu(prevMenuIndex);
                    }
                    break;

                case 2:
                    // The null-keyed row is the level picker; changing it rebuilds the sub-level
                    // list for the chosen level.
                    if (menuItems[menuIndex][MenuUi.selectedIndex] == null) {
                        // Counts the picked position down over unlocked levels: with
                        // unlockedLevels 0b101 and position 1, level 0 uses it up, level 1 is
                        // skipped and level 2 is picked.
                        int levelSel = MenuUi.optionIndexes[1];
                        int levelPick = 0;
                        for (int i = 0; i < levelNames.length; i++) {
                            if ((unlockedLevels & 1 << i) != 0 && --levelSel < 0) {
                                levelPick = i;
                                break;
                            }
                        }
                        int subCount;
                        // A level below maxLevel offers all its sub-levels, while maxLevel itself
                        // offers only up to maxSubLevel; the last one is preselected.
                        String[] subNames = new String[subCount = levelPick != maxLevel
                                ? subLevelCounts[levelPick] : maxSubLevel + 1];
                        for (int i = 0; i < subCount; i++) {
                            subNames[i] = Integer.toString(i + 1);
                        }
                        MenuUi.itemOptions[2] = subNames;
                        MenuUi.optionIndexes[2] = subCount - 1;
                        break;
                    }
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("START") == 0) {
                        // optionIndexes[1] is a position among unlocked levels, not a level index.
                        // startLevel then moves forward to the next unlocked level.
                        startLevel(MenuUi.optionIndexes[1], MenuUi.optionIndexes[2], true);
                        return;
                    }
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("BACK") == 0) {
                        setMenu(prevMenuIndex);
                    }
                    break;

                case 3:
                    // YES turns sound on and, when sound and vibration exclude each other,
                    // vibration off; either answer returns to the previous menu.
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("YES") == 0) {
                        SoundManager.soundOn = true;
                        if (GameLib.mixSoundVibra == 0) {
                            SoundManager.vibraOn = false;
                            MenuUi.optionIndexes[1] = SoundManager.vibraOn ? 0 : 1;
                        }
                    } else if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("NO") == 0) {
                        SoundManager.soundOn = false;
                    }
                    setMenu(prevMenuIndex);
                    break;

                case 4:
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("YES") == 0) {
                        score = 0;
                        startLevel(0, 0, true);
                        return;
                    }
                    if (menuItems[menuIndex][MenuUi.selectedIndex].compareTo("NO") == 0) {
                        setMenu(prevMenuIndex);
                    }
                    break;
                }
            }
            // Name entry submitted: the score goes before the first lower entry, shifting the rest
            // down and dropping the last. Values 500, 300, 100 with score 400 become 500, 400,
            // 300; an equal score goes after the existing ones.
            if (MenuUi.screenMode == 4 && MenuUi.submitted) {
                int slot = 0;
                do {
                    if (slot >= MenuUi.scoreValues.length) {
                        break;
                    }
                    if (MenuUi.scoreValues[slot] < score) {
                        System.arraycopy(MenuUi.scoreNames,
                                slot,
                                MenuUi.scoreNames,
                                slot + 1,
                                (MenuUi.scoreNames.length - slot) - 1);
                        System.arraycopy(MenuUi.scoreValues,
                                slot,
                                MenuUi.scoreValues,
                                slot + 1,
                                (MenuUi.scoreValues.length - slot) - 1);
                        MenuUi.scoreNames[slot] = MenuUi.enteredText;
                        MenuUi.scoreValues[slot] = score;
                        break;
                    }
                    slot++;
                } while (true);
                // menuIndex 0 makes the high-score screen return to the main menu instead of name
                // entry.
                menuIndex = 0;
                setMenu(6);
                break;
            }
            // Help, high scores and about close on a confirm, freeing their wrapped text first.
            if ((menuIndex == 5 || menuIndex == 6 || menuIndex == 8) && MenuUi.actionFired) {
                MenuUi.wrappedLines = null;
                GameLib.collectGarbage();
                setMenu(prevMenuIndex);
                MenuUi.actionFired = false;
            }
            break;

        case 1:
            break;

        case 4:
            // The ending waits for fire or a tap, then goes to name entry if the score beats the
            // lowest high score, else to the main menu.
            if (!GameLib.keyFire && !GameLib.pointerPressed) {
                break;
            }
            GameLib.keyFire = false;
            GameLib.pointerPressed = false;
            screenState = 0;
            if (score > MenuUi.scoreValues[MenuUi.scoreValues.length - 1]) {
                menuIndex = 0;
                setMenu(7);
                MenuUi.openTextEntry();
            } else {
                setMenu(0);
            }
            break;

        case 5:
            // Loads the level's parallax background outside the splash, then starts play; if it
            // fails, paint fills with the level colour instead.
            backgroundImage = null;
            splashTimer = 0;
            GameLib.collectGarbage();
            try {
                backgroundImage = GameLib.loadImage("/back" + Integer.toString(currentLevel));
                GameLib.lastTime = System.currentTimeMillis();
            } catch (Exception ex) {
            }
            screenState = 2;
            break;

        case 3:
            // Game-over countdown; at zero it goes to name entry or the main menu by the same
            // score test as the ending.
            splashTimer -= GameLib.frameTime;
            if (splashTimer > 0) {
                break;
            }
            screenState = 0;
            if (score > MenuUi.scoreValues[MenuUi.scoreValues.length - 1]) {
                menuIndex = 0;
                setMenu(7);
                MenuUi.openTextEntry();
            } else {
                setMenu(0);
            }
            break;

        case -1:
            break;

        case 2:
            // Either soft key pauses: the level stays loaded and canContinue lets CONTINUE resume
            // it.
            if (GameLib.leftSoftKeyHeld || GameLib.rightSoftKeyHeld) {
                GameLib.rightSoftKeyHeld = false;
                GameLib.leftSoftKeyHeld = false;
                GameLib.clearKeys();
                GameMain.stopSound();
                canContinue = true;
                screenState = 0;
                menuIndex = 0;
                setMenu(0);
                return;
            }
            // Player input is ignored while the player is in state 3.
            if (player.state != 3) {
                // Jump from a platform: velY becomes -479232, about 7.3 pixels per frame upward,
                // plus moveSpeed sideways for a diagonal key.
                if ((GameLib.keyUp || GameLib.keyUpLeft || GameLib.keyUpRight) && player.onPlatform) {
                    GameMain.playSound(2, 1);
                    player.setState((byte) 5);
                    player.onPlatform = false;
                    player.velY = -jumpVelocity;
                    if (GameLib.keyUpLeft) {
                        player.velX -= moveSpeed;
                    } else if (GameLib.keyUpRight) {
                        player.velX += moveSpeed;
                    }
                } else if ((GameLib.keyUpLeft || GameLib.keyUpRight) && !player.onPlatform) {
                    if (GameLib.keyUpLeft) {
                        if (player.velX > -moveSpeed) {
                            player.velX = -moveSpeed;
                        }
                    } else if (GameLib.keyUpRight && player.velX < moveSpeed) {
                        player.velX = moveSpeed;
                    }
                }
                if (GameLib.keyFire) {
                    if (player.state != 2) {
                        player.setState((byte) 2);
                    }
                    // Holding fire with no power, or with a power other than 0 and 1, plays the
                    // saw sound and, if vibration is on, vibrates for 500 ms.
                    boolean vibrate = powerType != 0 && powerType != 1 && SoundManager.vibraOn;
                    if (powerType != 0 && powerType != 1) {
                        GameMain.playSound(6, 1);
                    }
                    if (vibrate) {
                        SoundManager.vibrate(500);
                    }
                } else if (player.state == 2) {
                    player.setState((byte) 0);
                }
                // Burst of 15 type 0x5006 shots from the player's centre in fixed directions made
                // from full and half bulletSpeed; 0x5006 carries the gravity and enemy-hit bits.
                if (GameLib.keyDown && specialAmmo == 12) {
                    int cx = player.x + (player.hitWidth >> 1);
                    int cy = player.y + (player.hitHeight >> 1);
                    spawnBullet(0x5006, cx, cy, bulletSpeed, 0, 0);
                    spawnBullet(0x5006, cx, cy, -bulletSpeed, 0, 0);
                    spawnBullet(0x5006, cx, cy, bulletSpeed >> 1, bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, -bulletSpeed >> 1, bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, bulletSpeed >> 1, bulletSpeed, 0);
                    spawnBullet(0x5006, cx, cy, -bulletSpeed >> 1, bulletSpeed, 0);
                    spawnBullet(0x5006, cx, cy, bulletSpeed, bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, -bulletSpeed, bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, bulletSpeed >> 1, -bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, -bulletSpeed >> 1, -bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, bulletSpeed, -bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, -bulletSpeed, -bulletSpeed >> 1, 0);
                    spawnBullet(0x5006, cx, cy, bulletSpeed >> 1, -bulletSpeed, 0);
                    spawnBullet(0x5006, cx, cy, -bulletSpeed >> 1, -bulletSpeed, 0);
                    spawnBullet(0x5006, cx, cy, 0, bulletSpeed, 0);
                    GameMain.playSound(6, 1);
                    specialAmmo = 0;
                }
                // On a platform the walking speed comes from typeStats[0][3] shifted left 8 bits;
                // in the air or while firing the player only gets at least moveSpeed.
                if (GameLib.keyLeft) {
                    if (!GameLib.keyFire) {
                        if (player.onPlatform) {
                            player.velX = -(Actor.typeStats[0][3] << 8);
                            if (player.state != 1) {
                                player.setState((byte) 1);
                            }
                        } else if (player.velX > -moveSpeed) {
                            player.velX = -moveSpeed;
                        }
                    } else if (player.velX > -moveSpeed) {
                        player.velX = -moveSpeed;
                    }
                }
                if (GameLib.keyRight) {
                    if (!GameLib.keyFire) {
                        if (player.onPlatform) {
                            player.velX = Actor.typeStats[0][3] << 8;
                            if (player.state != 1) {
                                player.setState((byte) 1);
                            }
                        } else if (player.velX < moveSpeed) {
                            player.velX = moveSpeed;
                        }
                    } else if (player.velX < moveSpeed) {
                        player.velX = moveSpeed;
                    }
                }
                // Releases the aiming key once the touch ends.
                if (!GameLib.pointerPressed && aiming) {
                    GameLib.queueKeyEvent(Canvas.KEY_NUM5, false);
                    aiming = false;
                }
                fireTick++;
                if (fireTick > 2) {
                    fireTick = 0;
                }
                if (GameLib.pointerPressed && fireTick == 0 && !aiming) {
                    // Player centre on screen: position minus camera plus half the hit box, since
                    // hitWidth >> 17 is half its pixel width.
                    int aimX = (player.x >> 16) - cameraX;
                    int aimY = (player.y >> 16) - cameraY;
                    int halfW = player.hitWidth >> 17;
                    int halfH = player.hitHeight >> 17;
                    int dx = GameLib.pointerX - (aimX + halfW);
                    int dy = GameLib.pointerY - (aimY + halfH);
                    int absDx = Math.abs(dx);
                    int absDy = Math.abs(dy);
                    // A touch on the player holds key 5. Other touches tap the direction key on
                    // the dominant axis: 4/6 for horizontal, 2/8 for vertical.
                    if (absDx < halfW && absDy < halfH) {
                        GameLib.queueKeyEvent(Canvas.KEY_NUM5, true);
                        aiming = true;
                    } else if (absDx > absDy) {
                        int key;
                        GameLib.queueKeyEvent(key = dx < 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6, true);
                        GameLib.queueKeyEvent(key, false);
                    } else {
                        int key;
                        GameLib.queueKeyEvent(key = dy < 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8, true);
                        GameLib.queueKeyEvent(key, false);
                    }
                }
                // A tap in the 30 by 30 pixel bottom-right corner acts as right soft key 1 and
                // consumes the touch.
                if (GameLib.pointerY >= Screen.height - 30 && GameLib.pointerPressed
                        && GameLib.pointerX >= Screen.width - 30) {
                    GameLib.queueKeyEvent(GameLib.rightSoftKey1, true);
                    GameLib.queueKeyEvent(GameLib.rightSoftKey1, false);
                    GameLib.pointerPressed = false;
                }
            }
            frame26Index++;
            if (frame26Index >= animations[3][26].parts.length) {
                frame26Index = 0;
            }
            frame43Index++;
            if (frame43Index >= animations[3][43].parts.length) {
                frame43Index = 0;
            }
            frame41Index++;
            if (frame41Index >= animations[3][41].parts.length) {
                frame41Index = 0;
            }
            frame42Index++;
            if (frame42Index >= animations[3][42].parts.length) {
                frame42Index = 0;
            }
            frame11Index++;
            if (frame11Index >= animations[3][11].parts.length) {
                frame11Index = 0;
            }
            frame24Index++;
            if (frame24Index >= animations[3][24].parts.length) {
                frame24Index = 0;
            }
            frame23Index++;
            if (frame23Index >= animations[3][23].parts.length) {
                frame23Index = 0;
            }
            animTick++;
            if (animTick > 20) {
                animTick = 0;
            }
            // When the 20000 ms run out the power is cleared and the player's current state is set
            // again, as is done on pickup.
            if (powerType != -1 && powerTimer > 0) {
                powerTimer -= GameLib.frameTime;
                if (powerTimer <= 0) {
                    powerTimer = 0;
                    powerType = -1;
                    player.setState(player.state);
                }
            }
            // With no power, standing on a platform in state 0, a 2 in 1024 chance per frame sets
            // enemyAlerted and plays the laughter sound.
            if (!enemyAlerted && powerType == -1 && player.onPlatform
                    && player.state == 0 && (random.nextInt() & 0x3ff) < 2) {
                enemyAlerted = true;
                player.setState((byte) 0);
                GameMain.playSound(14, 1);
            }
            // Player order: think, gravity, tile collision, then move; active enemies follow the
            // same order.
            player.think();
            player.applyGravity(gravity);
            collideWithTiles(player);
            player.move();
            int ei = 0;
            // Only enemies within enemyCullMargin of the view act. Removal swaps an enemy with the
            // last active one and shrinks the count without advancing ei, so the swapped-in enemy
            // is still handled this frame.
            while (ei <= lastEnemyIndex) {
                int ex = enemies[ei].x >> 16;
                int ey = enemies[ei].y >> 16;
                int ew = enemies[ei].hitWidth >> 16;
                int eh = enemies[ei].hitHeight >> 16;
                if (ex + ew >= cameraX - enemyCullMargin
                        && ex <= cameraX + Screen.width + enemyCullMargin
                        && ey + eh >= cameraY - enemyCullMargin
                        && ey <= cameraY + Screen.height + enemyCullMargin) {
                    enemies[ei].think();
                    // A category 4 enemy (typeStats column 0) in state 3 is removed, except types
                    // 11 to 14 of that kind, which end the sub-level instead.
                    if (Actor.typeStats[enemies[ei].type][0] == 4
                            && enemies[ei].state == 3) {
                        if (enemies[ei].type == 11 || enemies[ei].type == 12
                                || enemies[ei].type == 13
                                || enemies[ei].type == 14) {
                            // Next sub-level, or the first of the next level; past the last level
                            // the ending screen (state 4) shows FINAL_TEXT over /back3.
                            int nextSub = subLevel + 1;
                            int nextLevel = currentLevel;
                            if (nextSub >= subLevelCounts[currentLevel]) {
                                nextLevel = currentLevel + 1;
                                nextSub = 0;
                                if (nextLevel >= subLevelCounts.length) {
                                    try {
                                        backgroundImage = GameLib.loadImage("/back3");
                                    } catch (Exception ex2) {
                                    }
                                    MenuUi.wrapText(Screen.width - 10, GameLib.getProperty("FINAL_TEXT"));
                                    // Places the text block so its last line ends at the screen
                                    // bottom, each line taking font height plus 3 pixels.
                                    finalTextY = Screen.height - (GameLib.font.getFontHeight() + 3) * MenuUi.lineCount;
                                    // All input is cleared so a fire key still held does not
                                    // dismiss the ending on its first frame.
                                    GameLib.clearKeys();
                                    GameLib.rightSoftKeyHeld = false;
                                    GameLib.leftSoftKeyHeld = false;
                                    GameLib.keyUpLeft = false;
                                    GameLib.keyUpRight = false;
                                    GameLib.keyDown = false;
                                    GameLib.keyFire = false;
                                    GameLib.keyUp = false;
                                    GameLib.keyRight = false;
                                    GameLib.keyLeft = false;
                                    screenState = 4;
                                    return;
                                }
                            }
                            startLevel(nextLevel, nextSub, false);
                            return;
                        }
                        if (ei == lastEnemyIndex) {
                            lastEnemyIndex--;
                            break;
                        }
                        Actor swap = enemies[ei];
                        enemies[ei] = enemies[lastEnemyIndex];
                        enemies[lastEnemyIndex] = swap;
                        lastEnemyIndex--;
                    } else {
                        enemies[ei].applyGravity(gravity);
                        collideWithTiles(enemies[ei]);
                        enemies[ei].move();
                        ei++;
                    }
                } else if (enemies[ei].state == 3) {
                    if (ei == lastEnemyIndex) {
                        lastEnemyIndex--;
                        break;
                    }
                    Actor swap = enemies[ei];
                    enemies[ei] = enemies[lastEnemyIndex];
                    enemies[lastEnemyIndex] = swap;
                    lastEnemyIndex--;
                } else {
                    ei++;
                }
            }
            int bi = 0;
            // Each live bullet moves by its velocity, then gets type-specific steering, hit tests
            // and an off-screen test.
            while (bi <= lastBulletIndex) {
                bullets[bi][1] += bullets[bi][3];
                bullets[bi][2] += bullets[bi][4];
                boolean remove = false;
                if ((bullets[bi][0] & 0x1000) != 0) {
                    bullets[bi][4] += gravity;
                }
                // Hook 0x6004 steers toward the player's horizontal centre by adding plus or minus
                // bulletAccelX and bulletAccelY each frame, so it swings back; 0x6005 aims at the
                // frame origin with double vertical pull.
                if (bullets[bi][0] == 0x6004) {
                    int hx = bullets[bi][1] - (player.x + (player.hitWidth >> 1));
                    int hy = bullets[bi][2] - (player.y + (player.frame.originY + player.height << 16));
                    bullets[bi][3] += hx > 0 ? -bulletAccelX : bulletAccelX;
                    bullets[bi][4] += hy > 0 ? -bulletAccelY : bulletAccelY;
                }
                if (bullets[bi][0] == 0x6005) {
                    int hx = bullets[bi][1] - (player.x + (player.hitWidth >> 1));
                    int hy = bullets[bi][2] - (player.y + (player.frame.originY << 16));
                    int hxAccel = hx > 0 ? -bulletAccelX : bulletAccelX;
                    bullets[bi][3] += hxAccel;
                    int hyAccel = hy > 0 ? -bulletAccelY : bulletAccelY;
                    bullets[bi][4] += hyAccel << 1;
                }
                // Enemy hits: only types 0x6004, 0x6005 and 0x5006 deal damage, equal to the
                // enemy's own health, in the bullet's horizontal direction. The bullet is not
                // removed here.
                if ((bullets[bi][0] & 0x4000) != 0) {
                    for (int ti = 0; ti <= lastEnemyIndex; ti++) {
                        int tx = enemies[ti].x;
                        int ty = enemies[ti].y;
                        int tw = enemies[ti].hitWidth;
                        int th = enemies[ti].hitHeight;
                        int bx = bullets[bi][1];
                        int by = bullets[bi][2];
                        if (bx >= tx && bx < tx + tw
                                    && by >= ty && by < ty + th
                                    && (bullets[bi][0] == 0x6004 || bullets[bi][0] == 0x6005 || bullets[bi][0] == 0x5006)) {
                            enemies[ti].takeHit(bx, by, enemies[ti].health, bullets[bi][3] < 0 ? -1 : 1);
                        }
                    }
                }
                // The player box is widened by 327680, 5 pixels, on each side. Damage bullets
                // (0x8000) pass their value to takeHit; pickups start a 20000 ms power of nibble
                // minus one, so 0x3500 gives powerType 4. Any touch removes the bullet, which ends
                // a returning hook.
                if (player.state != 3 && (bullets[bi][0] & 0x2000) != 0) {
                    int px = bullets[bi][1];
                    int py = bullets[bi][2];
                    if (px >= player.x - 327680
                            && px < player.x + player.hitWidth + 327680
                            && py >= player.y
                            && py < player.y + player.hitHeight) {
                        if ((bullets[bi][0] & 0x8000) != 0) {
                            player.takeHit(px, py, bullets[bi][5], bullets[bi][3] < 0 ? -1 : 1);
                            GameMain.playSound(8, 1);
                        } else if ((bullets[bi][0] & 0xf00) != 0) {
                            powerTimer = 20000;
                            powerType = ((bullets[bi][0] & 0xf00) >> 8) - 1;
                            player.setState(player.state);
                            hookActive = false;
                            GameMain.playSound(7, 1);
                        }
                        remove = true;
                    }
                }
                if (!remove) {
                    int sx = bullets[bi][1] >> 16;
                    int sy = bullets[bi][2] >> 16;
                    int bt;
                    // Hooks 0x6004 and pickups may stray enemyCullMargin outside the view; all
                    // other bullets are removed as soon as they leave the screen.
                    if ((bt = bullets[bi][0]) == 0x6004 || (bt & 0xf00) != 0) {
                        if (sx < cameraX - enemyCullMargin
                                || sx >= cameraX + Screen.width + enemyCullMargin
                                || sy < cameraY - enemyCullMargin
                                || sy >= cameraY + Screen.height + enemyCullMargin) {
                            remove = true;
                        }
                    } else if (sx < cameraX || sx >= cameraX + Screen.width
                                    || sy < cameraY
                                    || sy >= cameraY + Screen.height) {
                        remove = true;
                    }
                }
                // Removal copies the last live row over this one and rechecks index bi, since it
                // now holds a different bullet.
                if (remove) {
                    if (bullets[bi][0] == 0x6004 || bullets[bi][0] == 0x6005) {
                        hookActive = false;
                    }
                    if (bi == lastBulletIndex) {
                        lastBulletIndex--;
                        break;
                    }
                    System.arraycopy(bullets[lastBulletIndex], 0, bullets[bi], 0, 6);
                    lastBulletIndex--;
                    continue;
                }
                bi++;
            }
            // Camera X leads the player: facing left it keeps the player's right edge 12 pixels
            // from the screen's right, otherwise 12 pixels from the left; in state 3 it centres
            // the player.
            int oldCamX = cameraX;
            int targetX;
            if (player.state != 3) {
                if (player.facing < 0) {
                    targetX = (player.x >> 16) - (Screen.width - 12 - (player.hitWidth >> 16));
                } else {
                    targetX = (player.x >> 16) - 12;
                }
            } else {
                targetX = (player.x >> 16) - (Screen.width - (player.hitWidth >> 16) >> 1);
            }
            int dxCam = targetX - cameraX;
            // Eases a quarter of the gap plus one pixel per frame: target 100 from 20 moves to 41.
            // The result is then clamped to the map.
            cameraX += (dxCam >> 2) + 1;
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX + Screen.width > mapPixelWidth) {
                cameraX = mapPixelWidth - Screen.width;
            }
            // firstItemIndex follows the camera in its direction of travel; the forward scan only
            // runs with decor drawing on, the only case in which paint draws items.
            if (oldCamX > cameraX) {
                // Keeps firstItemIndex at the first item that may reach the screen.
                // maxItemWidth is the allowance for wide items.
                while (firstItemIndex > 0
                        && items[firstItemIndex][0] + maxItemWidth >= cameraX) {
                    firstItemIndex--;
                }
            } else if (oldCamX < cameraX) {
                if (GameLib.drawDecor) {
                    while (firstItemIndex < items.length - 1
                            && items[firstItemIndex][0] + maxItemWidth < cameraX) {
                        firstItemIndex++;
                    }
                }
            }
            int targetY;
            // Camera Y locks to the map bottom when the player's lower edge is within half a
            // screen of it, otherwise centres on the player once the player is 24 or more pixels
            // down.
            if (player.y + player.hitHeight >> 16 >= mapPixelHeight - (Screen.height - (player.hitHeight >> 16) >> 1)) {
                targetY = mapPixelHeight - Screen.height;
            } else if (player.y >> 16 >= 24) {
                targetY = (player.y >> 16) - (Screen.height - (player.hitHeight >> 16) >> 1);
            } else {
                targetY = (player.y >> 16) - 24 - (player.hitHeight >> 17);
            }
            int dyCam = targetY - cameraY;
            cameraY += (dyCam >> 2) + 1;
            if (cameraY + Screen.height > mapPixelHeight) {
                cameraY = mapPixelHeight - Screen.height;
            }
            break;
        }
    }

    /**
     * Draws the current screenState; a requested load bar is drawn last over any state.
     */
    public static void paint() {
        switch (screenState) {
        case 0:
            MenuUi.paint();
            break;

        case 4:
            Screen.graphics.setColor(0);
            Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
            backgroundImage.getHeight();
            if (backgroundImage != null) {
                // Anchor 17 is HCENTER|TOP and 33 HCENTER|BOTTOM: an image taller than the screen
                // is bottom-aligned to the screen, and one that fits above the text is
                // bottom-aligned to finalTextY.
                int imgX = Screen.width >> 1;
                int imgY = 0;
                int imgAnchor = 17;
                if (Screen.height < backgroundImage.getHeight()) {
                    imgY = Screen.height;
                    imgAnchor = 33;
                }
                if (Screen.height > backgroundImage.getHeight() + (Screen.height - finalTextY)) {
                    imgY = finalTextY;
                    imgAnchor = 33;
                }
                Screen.graphics.drawImage(backgroundImage, imgX, imgY, imgAnchor);
            }
            Screen.graphics.setColor(0xffffff);
            // Lines step by font height plus 3, matching the finalTextY calculation in update.
            int textRow = finalTextY;
            for (int line = 0; line < MenuUi.lineCount; line++) {
                if (MenuUi.wrappedLines[line] != null) {
                    GameLib.font.drawText(MenuUi.wrappedLines[line], Screen.width >> 1, textRow, 17);
                }
                textRow += GameLib.font.getFontHeight() + 3;
            }
            break;

        default:
            break;

        case -1:
            if (titleImage != null) {
                Screen.graphics.setColor(backgroundColor);
                Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
                Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
                // A title taller than the screen is drawn from the top-left corner (anchor 20),
                // otherwise centred.
                if (Screen.height < titleImage.getHeight()) {
                    Screen.graphics.drawImage(titleImage, 0, 0, 20);
                } else {
                    Screen.graphics.drawImage(titleImage,
                            Screen.width >> 1,
                            Screen.height - titleImage.getHeight() >> 1,
                            17);
                }
            }
            break;

        case 1:
            Screen.graphics.setColor(0);
            Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
            Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
            if (backgroundImage != null) {
                // A splash taller than the screen is bottom-aligned (anchor 36, BOTTOM|LEFT); with
                // no image every second row is striped.
                if (Screen.height < backgroundImage.getHeight()) {
                    Screen.graphics.drawImage(backgroundImage, 0, Screen.height, 36);
                } else {
                    Screen.graphics.drawImage(backgroundImage, 0, 0, 20);
                }
            } else {
                Screen.graphics.setColor(7427384);
                for (int y1 = 0; y1 < Screen.height; y1 += 2) {
                    Screen.graphics.drawLine(0, y1, Screen.width, y1);
                }
            }
            String nameText = GameLib.getProperty(levelNames[currentLevel]);
            int nameX = Screen.width >> 1;
            int nameH = GameLib.font.getFontHeight();
            GameLib.font.renderText(Screen.graphics, nameText, nameX, nameH, 17);
            String subText = levelText + " " + Integer.toString(subLevel + 1);
            int subX = Screen.width >> 1;
            int subY = GameLib.font.getFontHeight() << 2;
            GameLib.font.renderText(Screen.graphics, subText, subX, subY, 17);
            break;

        case 3:
            // Striped rows grow as splashTimer falls: with splashTimer 1500 on a 300-pixel screen,
            // (2500 * 300) / 3000 draws rows 0 to 250.
            int fillRows = ((4000 - splashTimer) * Screen.height) / 3000;
            for (int y2 = 0; y2 <= fillRows; y2++) {
                Screen.graphics.setColor((y2 & 1) == 0 ? 0 : 7427384);
                Screen.graphics.drawLine(0, y2, Screen.width, y2);
            }
            int textX = Screen.width >> 1;
            int textY = Screen.height - GameLib.font.getFontHeight() >> 1;
            GameLib.font.drawText(gameOverText, textX, textY, 17);
            break;

        case 2:
            if (GameLib.renderFrame) {
                if (backgroundImage != null) {
                    int bgY;
                    // Parallax at a quarter of camera speed: the vertical offset is
                    // (mapPixelHeight - image height - cameraY) >> 2, clamped so the image bottom
                    // never rises above the screen bottom, with the sky colour filled above it.
                    if ((bgY = (mapPixelHeight - backgroundImage.getHeight()) - cameraY >> 2) < Screen.height
                            - backgroundImage.getHeight()) {
                        bgY = Screen.height - backgroundImage.getHeight();
                    }
                    Screen.graphics.setColor(levelBackColors[currentLevel]);
                    Screen.graphics.fillRect(0, 0, Screen.width, bgY);
                    // The horizontal start is the quarter-speed offset modulo the image width,
                    // zero or negative, and copies repeat past the right edge: cameraX 400 with
                    // width 176 draws at -100, 76 and 252.
                    int bgX = (-cameraX >> 2) % backgroundImage.getWidth();
                    while (bgX < Screen.width) {
                        Screen.graphics.drawImage(backgroundImage, bgX, bgY, 20);
                        bgX += backgroundImage.getWidth();
                    }
                } else {
                    Screen.graphics.setColor(levelBackColors[currentLevel]);
                    Screen.graphics.fillRect(0, 0, Screen.width, Screen.height);
                }
            }
            if (GameLib.drawDecor) {
                // Items ordered by x let the loop stop at the first one beyond the right edge; the
                // top test keeps items starting up to twice enemyCullMargin above the view.
                for (int j1 = firstItemIndex; j1 < items.length; j1++) {
                    SpriteFrame frame = animations[currentLevel][items[j1][2]];
                    int ix = items[j1][0] - cameraX;
                    int iy = items[j1][1] - cameraY;
                    if (ix >= Screen.width) {
                        break;
                    }
                    if (iy + (enemyCullMargin << 1) > 0 && iy < Screen.height) {
                        frame.draw(Screen.graphics, ix, iy, 0);
                    }
                }
            }
            int tileX0;
            // Visible tile range with one tile of slack before and two after: cameraX 100 with
            // viewTilesX 7 gives columns 3 to 12, then clamped to the map.
            int tileX1 = (tileX0 = cameraX / 24 - 1) + viewTilesX + 3;
            if (tileX0 < 0) {
                tileX0 = 0;
            }
            if (tileX1 > mapWidth) {
                tileX1 = mapWidth;
            }
            int tileY0;
            int tileY1 = (tileY0 = cameraY / 24 - 1) + viewTilesY + 3;
            if (tileY0 < 0) {
                tileY0 = 0;
            }
            if (tileY1 > mapHeight) {
                tileY1 = mapHeight;
            }
            for (int tx = tileX0; tx < tileX1; tx++) {
                for (int ty = tileY0; ty < tileY1; ty++) {
                    byte tile;
                    if ((tile = tiles[tx][ty]) != -1) {
                        animations[currentLevel][tile].draw(Screen.graphics,
                                tx * 24 - cameraX,
                                ty * 24 - cameraY,
                                0);
                    }
                }
            }
            // Category 4 enemies go through updateFrame before the player and all others after it,
            // in paint order.
            for (int ei = 0; ei <= lastEnemyIndex; ei++) {
                if (Actor.typeStats[enemies[ei].type][0] == 4) {
                    int ex = enemies[ei].x >> 16;
                    int ey = enemies[ei].y >> 16;
                    int ew = enemies[ei].hitWidth >> 16;
                    int eh = enemies[ei].hitHeight >> 16;
                    if (ex + ew >= cameraX - enemyCullMargin
                                && ex <= cameraX + Screen.width + enemyCullMargin
                                && ey + eh >= cameraY - enemyCullMargin
                                && ey <= cameraY + Screen.height + enemyCullMargin) {
                        enemies[ei].updateFrame(ex - cameraX, ey - cameraY);
                    }
                }
            }
            player.updateFrame((player.x >> 16) - cameraX, (player.y >> 16) - cameraY);
            for (int ei = 0; ei <= lastEnemyIndex; ei++) {
                if (Actor.typeStats[enemies[ei].type][0] != 4) {
                    int ex = enemies[ei].x >> 16;
                    int ey = enemies[ei].y >> 16;
                    int ew = enemies[ei].hitWidth >> 16;
                    int eh = enemies[ei].hitHeight >> 16;
                    if (ex + ew >= cameraX - enemyCullMargin
                                && ex <= cameraX + Screen.width + enemyCullMargin
                                && ey + eh >= cameraY - enemyCullMargin
                                && ey <= cameraY + Screen.height + enemyCullMargin) {
                        enemies[ei].updateFrame(ex - cameraX, ey - cameraY);
                    }
                }
            }
            // Bullets are drawn by exact type value: 2 shows its value as text, 4096 and 4099 are
            // small pixel shapes, 12544, 12800 and 13568 are the pickups for powerTypes 0, 1 and
            // 4, and 24580 adds a rope line from the player.
            if (GameLib.renderFrame) {
                for (int bi = 0; bi <= lastBulletIndex; bi++) {
                    int bx = (bullets[bi][1] >> 16) - cameraX;
                    int by = (bullets[bi][2] >> 16) - cameraY;
                    switch (bullets[bi][0]) {
                    default:
                        break;

                    case 2:
                        String valText = Integer.toString(bullets[bi][5]);
                        GameLib.activeFont.drawText(valText, bx, by, 33);
                        break;

                    case 4096:
                        Screen.graphics.setColor(0xff0000);
                        Screen.graphics.drawLine(bx - (by & 1), by, bx + 1, by);
                        Screen.graphics.drawLine(bx, by + 1, bx + (bx & 1), by + 1);
                        Screen.graphics.drawLine(bx - (bx & 1), by - 1, bx, by - 1);
                        break;

                    case 4099:
                        Screen.graphics.setColor(random.nextInt() > 0 ? 0xffff00 : 0xe0e000);
                        Screen.graphics.drawLine(bx, by, bx, by);
                        Screen.graphics.setColor(0xff3000);
                        Screen.graphics.drawLine(bx, by + 1, bx, by + 1);
                        break;

                    case 12544:
                        animations[3][24].draw(Screen.graphics, bx, by, frame24Index);
                        break;

                    case 12800:
                        animations[3][23].draw(Screen.graphics, bx, by, frame23Index);
                        break;

                    case 13568:
                        animations[3][11].draw(Screen.graphics, bx, by, frame11Index);
                        break;

                    case 20486:
                        // Animation 25 for velX at or above zero and 26 otherwise, both stepped by
                        // frame26Index.
                        int dirFrame = bullets[bi][3] >= 0 ? 25 : 26;
                        SpriteFrame bulletSprite = animations[3][dirFrame];
                        bulletSprite.draw(Screen.graphics, bx, by, frame26Index);
                        break;

                    case 24580:
                        Screen.graphics.setStrokeStyle(1);
                        // The rope starts at the player's frame origin plus halfWidth and height
                        // and is drawn as a black line with a pink line offset one pixel.
                        int hx = (player.x >> 16)
                                + player.frame.originX
                                + player.halfWidth - cameraX;
                        int hy = (player.y >> 16)
                                + player.frame.originY + player.height - cameraY;
                        Screen.graphics.setColor(0);
                        Screen.graphics.drawLine(hx, hy, bx, by);
                        Screen.graphics.setColor(0xff007f);
                        Screen.graphics.drawLine(hx + 1, hy + 1, bx + 1, by + 1);
                        Screen.graphics.setStrokeStyle(0);
                        int hookDir = bullets[bi][3] >= 0 ? 25 : 26;
                        SpriteFrame hookSprite = animations[3][hookDir];
                        hookSprite.draw(Screen.graphics, bx, by, frame26Index);
                        break;

                    case 24581:
                        int dirFrame2 = bullets[bi][3] >= 0 ? 25 : 26;
                        SpriteFrame bulletSprite2 = animations[3][dirFrame2];
                        bulletSprite2.draw(Screen.graphics, bx, by, frame26Index);
                        break;

                    case 40961:
                        Screen.graphics.setColor(0xffffff);
                        Screen.graphics.drawLine(bx, by, bx + 2, by);
                        Screen.graphics.setColor(0x7f7f7f);
                        Screen.graphics.drawLine(bx, by + 1, bx + 2, by + 1);
                        break;

                    case 40966:
                        Sprite laserSprite = frameSets[currentLevel][29];
                        laserSprite.draw(Screen.graphics, bx, by, 0);
                        break;

                    case 45062:
                        animations[3][43].draw(Screen.graphics, bx, by, frame43Index);
                        break;

                    case 45063:
                        animations[3][41].draw(Screen.graphics, bx, by, frame41Index);
                        break;

                    case 45064:
                        animations[3][42].draw(Screen.graphics, bx, by, frame42Index);
                        break;
                    }
                }

            }
            // Health bar at the top left: player health out of typeStats[0][1], with icon
            // frameSets[3][53].
            drawWeaponBar(Screen.graphics,
                    1,
                    2,
                    frameSets[3][53],
                    1,
                    player.health,
                    Actor.typeStats[0][1]);
            if (GameLib.renderFrame) {
                String scoreText = Integer.toString(score);
                // Anchor 24 is TOP|RIGHT, so the score sits in the top-right corner.
                GameLib.activeFont.drawText(scoreText, Screen.width, 1, 24);
            }
            // The power bar at the bottom appears only for powers 0, 1 and 4, which have icons; it
            // shows powerTimer out of 20000.
            if (powerType != -1) {
                int powerFrame = -1;
                switch (powerType) {
                case 0:
                    powerFrame = 51;
                    break;

                case 1:
                    powerFrame = 71;
                    break;

                case 4:
                    powerFrame = 104;
                    break;
                }
                if (powerFrame != -1) {
                    drawWeaponBar(Screen.graphics,
                            1,
                            Screen.height - animations[3][29].height - 2,
                            frameSets[3][powerFrame],
                            2,
                            powerTimer,
                            20000);
                }
            }
            int ammoFrame;
            // The charge display uses specialAmmo as its frame; at 12 it shows frame 11 while
            // animTick is above 10, so a full charge blinks.
            if ((ammoFrame = specialAmmo) == 12 && animTick > 10) {
                ammoFrame--;
            }
            SpriteFrame hud;
            (hud = animations[3][27]).draw(Screen.graphics,
                    Screen.width - hud.width - 2,
                    Screen.height - hud.height - 2,
                    ammoFrame);
            break;
        }
        if (showLoadBar) {
            Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
            Screen.graphics.setColor(GameLib.loadBarColor);
            // Filled rows are 4 pixels apart, drawn upward from the bar's bottom. counterMax must
            // be non-zero.
            int filled = (GameLib.loadBarHeight * GameLib.counter / GameLib.counterMax) >> 2;
            for (int i = 0; i < filled; i++) {
                Screen.graphics.fillRect(GameLib.loadBarX,
                        ((GameLib.loadBarY + GameLib.loadBarHeight) - (i << 2)),
                        GameLib.loadBarWidth,
                        2);
            }
            Screen.graphics.setColor(GameLib.loadBarFrameColor);
            Screen.graphics.drawRect(GameLib.loadBarX - 1,
                    GameLib.loadBarY,
                    GameLib.loadBarWidth + 1,
                    GameLib.loadBarHeight + 2);
            // One-shot: the flag is cleared after drawing, so each later bar draw must set it
            // again.
            showLoadBar = false;
        }
    }

    /**
     * Collides an actor with every solid tile around its box, then with the map's left and right
     * edges as walls and its bottom as a floor.
     */
    private static void collideWithTiles(Actor actor) {
        // Tile index from 16.16: divide by 24, then drop the fraction. An x of 50 pixels (3276800)
        // gives 136533 >> 16 = 2, the tile covering pixels 48 to 71.
        int leftTile = actor.x / 24 >> 16;
        int rightTile = (actor.x + actor.hitWidth) / 24 >> 16;
        int topTile = actor.y / 24 >> 16;
        int bottomTile = (actor.y + actor.hitHeight) / 24 >> 16;
        // Checks one extra tile on every side, skipping cells that are off the map or empty.
        for (int ty = topTile - 1; ty <= bottomTile + 1; ty++) {
            if (ty >= 0 && ty < mapHeight) {
                for (int tx = leftTile - 1; tx <= rightTile + 1; tx++) {
                    if (tx >= 0 && tx < mapWidth && tiles[tx][ty] != -1) {
                        collideTile(actor, tx, ty);
                    }
                }
            }
        }
        // Map edges in 16.16: walls at x 0 and mapPixelWidth, a floor at mapPixelHeight, with the
        // same 32768 and 20480 values collideTile passes.
        actor.collideWallX(0, 0, 0, 32768, null);
        actor.collideWallX(mapPixelWidth << 16, 0, 0, 32768, null);
        actor.collideFloor(mapPixelHeight << 16, 0, 0, 0, 20480, null);
    }

    /**
     * Treats the run of solid tiles in row ty around tx as one block from leftEdge to rightEdge
     * and 1572864 (24 pixels) tall, so neighbouring tiles form one surface. Moving right tests the
     * block's left side, otherwise its right; falling tests its top, otherwise its bottom. Returns
     * whether any test hit.
     */
    private static boolean collideTile(Actor actor, int tx, int ty) {
        int left = tx;
        int right = tx;
        for (; left > 0 && tiles[left - 1][ty] != -1; left--) {
        }
        for (; right < mapWidth - 1 && tiles[right + 1][ty] != -1; right++) {
        }
        int leftEdge = left * 24 << 16;
        int rightEdge = right * 24 + 24 << 16;
        int topEdge;
        int bottomEdge = (topEdge = ty * 24 << 16) + 1572864;
        boolean hit = false;
        // With passWalls set, the player (type 0) skips wall and ceiling tests and only lands on
        // tile tops.
        if (!passWalls || actor.type != 0) {
            if (actor.velX > 0) {
                hit |= actor.collideWallX(leftEdge, topEdge, bottomEdge, 32768, null);
            } else {
                hit |= actor.collideWallX(rightEdge, topEdge, bottomEdge, 32768, null);
            }
        }
        if (actor.velY > 0) {
            hit |= actor.collideFloor(topEdge, leftEdge, rightEdge, 0, 20480, null);
        } else if (!passWalls || actor.type != 0) {
            hit |= actor.collideFloor(bottomEdge, leftEdge, rightEdge, 0, 20480, null);
        }
        return hit;
    }

    /**
     * Adds a bullet row after the last live one; when all 300 rows are in use the shot is dropped.
     */
    public static void spawnBullet(int type, int x, int y, int velX, int velY, int value) {
        if (lastBulletIndex >= bullets.length - 1) {
            return;
        }
        bullets[++lastBulletIndex][0] = type;
        bullets[lastBulletIndex][1] = x;
        bullets[lastBulletIndex][2] = y;
        bullets[lastBulletIndex][3] = velX;
        bullets[lastBulletIndex][4] = velY;
        bullets[lastBulletIndex][5] = value;
    }

    /**
     * Switches to menu, remembering the current one in prevMenuIndex, rebuilding labels and option
     * lists and sizing the panel for the screen height. Selection and scroll always restart at the
     * top.
     */
    private static void setMenu(int menu) {
        prevMenuIndex = menuIndex;
        menuIndex = menu;
        MenuUi.selectedIndex = 0;
        MenuUi.scrollOffset = 0;
        MenuUi.scrollLocked = false;
        // Leaving a text page (help, about or menu 9) drops its loaded text.
        if (prevMenuIndex == 5 || prevMenuIndex == 8 || prevMenuIndex == 9) {
            MenuUi.pendingText = null;
        }
        GameLib.collectGarbage();
        if (menuIndex == 0) {
            menuDirty = true;
        }
        // Menus 0 to 4 take translated labels from menuItems and a null key stays a null label;
        // other menus have no labels unless set below.
        if (menuIndex < menuItems.length) {
            MenuUi.itemLabels = new String[menuItems[menuIndex].length];
            for (int i = 0; i < menuItems[menuIndex].length; i++) {
                if (menuItems[menuIndex][i] != null) {
                    MenuUi.itemLabels[i] = GameLib.getProperty(menuItems[menuIndex][i]);
                    continue;
                }
                MenuUi.itemLabels[i] = null;
            }
        } else {
            MenuUi.itemLabels = null;
        }
        // Options are cleared for every menu; only menus 1 and 2 set them again.
        for (int i = 0; i < MenuUi.itemOptions.length; i++) {
            MenuUi.itemOptions[i] = null;
        }
        MenuUi.screenMode = 1;
        MenuUi.contentLines = null;
        switch (menuIndex) {
        default:
            break;

        case 3:
            MenuUi.contentLines = soundPromptLines;
            MenuUi.selectedIndex = SoundManager.soundOn ? 0 : 1;
            break;

        case 4:
            MenuUi.contentLines = restartPromptLines;
            break;

        case 2:
            // Level list: unlocked levels up to maxLevel with the latest preselected; sub-levels 1
            // to maxSubLevel + 1 with the latest preselected.
            int unlockedCount = 0;
            for (int i = 0; i <= maxLevel; i++) {
                if ((unlockedLevels & 1 << i) != 0) {
                    unlockedCount++;
                }
            }
            String[] levelOptions = new String[unlockedCount];
            int optIndex = 0;
            for (int i = 0; i <= maxLevel; i++) {
                if ((unlockedLevels & 1 << i) != 0) {
                    levelOptions[optIndex] = GameLib.getProperty(levelNames[i]);
                    optIndex++;
                }
            }
            MenuUi.itemOptions[1] = levelOptions;
            MenuUi.optionIndexes[1] = levelOptions.length - 1;
            String[] subOptions = new String[maxSubLevel + 1];
            for (int i = 0; i <= maxSubLevel; i++) {
                subOptions[i] = Integer.toString(i + 1);
            }
            MenuUi.itemOptions[2] = subOptions;
            MenuUi.optionIndexes[2] = maxSubLevel;
            break;

        case 1:
            // ON is option 0 and OFF option 1, matching the checks in update; the same array
            // serves both settings rows.
            String[] onOff = {
                GameLib.getProperty("ON"), GameLib.getProperty("OFF")
            };
            MenuUi.itemOptions[0] = onOff;
            MenuUi.optionIndexes[0] = SoundManager.soundOn ? 0 : 1;
            if (GameLib.vibraPresent) {
                MenuUi.itemOptions[1] = onOff;
                MenuUi.optionIndexes[1] = SoundManager.vibraOn ? 0 : 1;
            }
            break;

        // High scores show scoreNames as labels in screen mode 2.
        case 6:
            MenuUi.itemLabels = MenuUi.scoreNames;
            MenuUi.screenMode = 2;
            MenuUi.actionFired = false;
            break;

        case 8:
            MenuUi.pendingText = null;
            GameLib.collectGarbage();
            // About text loads from /about.dat after a title and version header; screen mode 3
            // shows it as a text page.
            MenuUi.loadText("/about.dat",
                    "CALIFORNIA CHAINSAW MASSACRE" + '\n' + GameLib.appVersion + '\n' + '\n');
            MenuUi.contentLines = new String[1];
            MenuUi.contentLines[0] = MenuUi.aboutLabel;
            MenuUi.screenMode = 3;
            MenuUi.actionFired = false;
            break;

        case 5:
            MenuUi.pendingText = null;
            GameLib.collectGarbage();
            MenuUi.loadText("/help.dat", "");
            MenuUi.contentLines = new String[1];
            MenuUi.contentLines[0] = MenuUi.helpLabel;
            MenuUi.screenMode = 3;
            MenuUi.actionFired = false;
            break;

        case 9:
            MenuUi.pendingText = null;
            GameLib.collectGarbage();
            MenuUi.screenMode = 3;
            MenuUi.actionFired = false;
            break;
        }
        // Clears keys so the press that opened this menu is not read as a choice in it.
        GameLib.keyFire = false;
        GameLib.clearKeys();
        // Panel and line sizes by screen height: under 128 panel 94, under 208 panel 107, under
        // 240 panel 130, else 180; high scores use tighter lines.
        if (Screen.height < 208) {
            MenuUi.panelHeight = 107;
            if (Screen.height < 128) {
                MenuUi.panelHeight = 94;
            }
            if (menuIndex == 6) {
                MenuUi.lineHeight = 12;
                MenuUi.listOffset = 0;
            } else {
                MenuUi.lineHeight = 13;
                MenuUi.listOffset = 10;
                if (MenuUi.itemLabels != null) {
                    // Centres the list: half of panel height minus two borders minus rows times
                    // lineHeight. With panelHeight 107, borderWidth 4 and 5 rows: (107 - 8 - 65)
                    // >> 1 = 17.
                    MenuUi.listOffset = MenuUi.panelHeight
                            - (MenuUi.borderWidth << 1)
                            - MenuUi.itemLabels.length * MenuUi.lineHeight >> 1;
                }
            }
        } else if (Screen.height < 240) {
            MenuUi.panelHeight = 130;
            if (menuIndex == 6) {
                MenuUi.lineHeight = 14;
            } else {
                MenuUi.lineHeight = 16;
            }
        } else {
            MenuUi.panelHeight = 180;
            if (menuIndex == 6) {
                MenuUi.lineHeight = 16;
            } else {
                MenuUi.lineHeight = 18;
            }
        }
    }

    /**
     * Plays sound soundId, an index into initGame's path list, loops times; music passes -1 and
     * effects 1. Does nothing while no sound player exists.
     */
    public static void playSound(int soundId, int loops) {
        if (soundPlayer != null) {
            soundPlayer.play(soundId, loops);
        }
    }

    /**
     * Stops the current sound if a sound player exists; safe to call before initGame and after
     * unload.
     */
    public static void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Draws animation 29 of sheet 3 as a bar filled in proportion value / max, with the icon at
     * its left when the bar has three parts. Once value falls to a quarter of max or less the bar
     * is drawn only while animTick is above 10, so it blinks.
     */
    private static void drawWeaponBar(Graphics graphics, int x, int y, Sprite icon, int frame, int value, int max) {
        SpriteFrame bar;
        if ((bar = animations[3][29]).parts.length == 3) {
            icon.draw(graphics, x, y + (bar.height - icon.height >> 1), 0);
            x += icon.width + 1;
        }
        if (value > max >> 2 || animTick > 10) {
            if (bar.parts.length == 3) {
                bar.draw(graphics, x, y, 0);
            } else {
                Screen.graphics.setColor(0);
                Screen.graphics.drawRect(x - 1, y - 1, bar.width + 1, bar.height + 1);
                frame = 0;
            }
            int fillW = 0;
            try {
                // Full width is that of the frameSets[3] part behind the chosen bar part: value
                // 10000 of 20000 with a 40-pixel part fills 20 pixels. A bad part index leaves
                // fillW at 0.
                int partIndex = bar.parts[frame][2] & 0x7fff;
                fillW = value * frameSets[3][partIndex].width / max;
            } catch (Exception ex) {
            }
            // With an icon the fill loses icon width plus one, and it never drops below 1 pixel.
            if (bar.parts.length == 3) {
                fillW -= icon.width + 1;
            }
            if (fillW <= 0) {
                fillW = 1;
            }
            // A bar one pixel tall is raised 5 pixels before the partial draw.
            if (bar.height == 1) {
                y -= 5;
            }
            bar.drawPartial(graphics, x, y, frame, fillW);
        }
    }

}
