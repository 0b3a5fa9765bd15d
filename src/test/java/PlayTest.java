/*
 * Plays one game in one MIDlet, test by test in name order, each picking up the player, level and
 * menus the last one left: the level intro and file, movement, attacks, damage, pickups, touch
 * input, the in-game menu, typed codes, exits to the final text, name entry and death. The helpers
 * place actors and fire shots by writing GameMain's statics directly, in 16.16 fixed point where a
 * pixel is 1 << 16, then let the game thread run frames through Player so its own logic reacts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game played in one MIDlet, in order: level 0 to the final text, name entry, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    private static final Player.Condition PLAYING = new Player.Condition() { public boolean holds() {
        return GameMain.screenState == 2; } };

    private static Player.Condition inMenu(final int menu)
    {
        return new Player.Condition() { public boolean holds() {
            return GameMain.screenState == 0 && GameMain.menuIndex == menu; } };
    }

    /**
     * Returns the first enemy, up to lastEnemyIndex, of the given type, and fails the test if none
     * is left.
     */
    private static Actor enemy(int type)
    {
        for (int i = 0; i <= GameMain.lastEnemyIndex; i++)
            if (GameMain.enemies[i].type == type)
                return GameMain.enemies[i];
        throw new AssertionError("no enemy of type " + type);
    }

    /** Puts the actor where the player stands, dx pixels ahead. */
    private static void besidePlayer(Actor a, int dx)
    {
        Actor p = GameMain.player;
        // Centres a over the player's hit box and aligns their bottoms: with widths of 16 and 8
        // pixels a sits 4 pixels in from p.x, plus dx; the subtraction binds before the shift.
        a.x = p.x + (p.hitWidth - a.hitWidth >> 1) + (dx << 16);
        a.y = p.y + p.hitHeight - a.hitHeight;
    }

    private static int bullets(int type)
    {
        int n = 0;
        for (int i = 0; i <= GameMain.lastBulletIndex; i++)
            if (GameMain.bullets[i][0] == type)
                n++;
        return n;
    }

    /** A shot of the given damage at the player's centre. */
    private static void shootPlayer(int damage)
    {
        Actor p = GameMain.player;
        // With zero velocity at the player's centre the shot hits wherever the player stands.
        GameMain.spawnBullet(0xa001, p.x + (p.hitWidth >> 1), p.y + (p.hitHeight >> 1), 0, 0, damage);
    }

    @BeforeClass
    public static void start() throws Exception
    {
        Player.startToMenu();
    }

    @Test
    public void a_newGameShowsTheLevelIntroThenPlay() throws Exception
    {
        // choose blocks for frames and waitFor polls every 10 ms, so a thread sampling each
        // millisecond catches the brief level intro, state 1, before play.
        final boolean[] intro = new boolean[1];
        Thread watch = new Thread() { public void run() {
            for (int i = 0; i < 20000 && GameMain.screenState != 2; i++)
            {
                intro[0] |= GameMain.screenState == 1;
                try { Thread.sleep(1); } catch (InterruptedException e) { }
            }
        } };
        watch.start();
        Player.choose("NEWGAME");
        Player.waitFor(PLAYING);
        watch.join();
        assertTrue(intro[0]);
        assertEquals(0, GameMain.currentLevel);
        assertEquals(0, GameMain.subLevel);
        assertEquals("LEVEL", GameMain.levelText);
        assertEquals(0, GameMain.score);
    }

    @Test
    public void b_theLevelFileGivesTheMapItemsEnemiesAndStart() throws Exception
    {
        // Three levels of 2, 1 and 1 parts; the first map is 40 by 10 tiles, indexed [x][y].
        assertArrayEquals(new int[] { 2, 1, 1 }, GameMain.subLevelCounts);
        assertEquals(40, GameMain.mapWidth);
        assertEquals(10, GameMain.mapHeight);
        assertEquals(0, GameMain.tiles[0][9]);
        assertEquals(0, GameMain.tiles[39][9]);
        assertEquals(-1, GameMain.tiles[9][6]);
        assertEquals(0, GameMain.tiles[10][6]);
        assertEquals(0, GameMain.tiles[13][6]);
        assertEquals(-1, GameMain.tiles[14][6]);
        assertEquals(0, GameMain.tiles[20][7]);
        assertEquals(-1, GameMain.tiles[21][8]);
        assertEquals(3, GameMain.items.length);
        assertEquals(400, GameMain.items[1][0]);
        // Six enemy slots, 0 to 5, are filled; enemy 11 is centred at x 900 pixels and the player
        // starts at x 40.
        assertEquals(5, GameMain.lastEnemyIndex);
        assertEquals(900 << 16, enemy(11).x + (enemy(11).hitWidth >> 1));
        assertEquals(40, enemy(4).health);
        assertEquals((48 << 16) - (8 << 16), GameMain.player.x);
    }

    @Test
    public void c_thePlayerLandsOnTheGround() throws Exception
    {
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.player.onPlatform; } });
        // The feet rest at 215 pixels, one below 216 in fixed point, and landing clears the fall
        // speed.
        assertEquals((216 << 16) - 65536, GameMain.player.y + GameMain.player.hitHeight);
        assertEquals(0, GameMain.player.velY);
    }

    @Test
    public void d_walkingMovesThePlayerAndTheCameraAndAJumpComesBackDown() throws Exception
    {
        int x0 = GameMain.player.x;
        // RIGHT is held 20 frames so the walk state 1 is seen; after release the player has gone
        // over 30 pixels, faces right and the camera has scrolled.
        GameLib.canvas.keyPressed(Player.RIGHT);
        Player.frames(20);
        assertEquals(1, GameMain.player.state);
        GameLib.canvas.keyReleased(Player.RIGHT);
        Player.frames(2);
        assertTrue(GameMain.player.x > x0 + (30 << 16));
        assertEquals(1, GameMain.player.facing);
        assertTrue(GameMain.cameraX > 0);
        // UP jumps at once, so the player is airborne two frames later; the wait proves it lands
        // again.
        Player.press(Player.UP);
        assertFalse(GameMain.player.onPlatform);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.player.onPlatform; } });
    }

    @Test
    public void e_theAttackHurtsTheEnemyInFrontAndAKillScores() throws Exception
    {
        // Type 2 is placed 12 pixels ahead and FIRE held until it reaches state 3; from a score of
        // 0 the kill adds its starting health and one special charge.
        final Actor target = enemy(2);
        int health = target.health;
        besidePlayer(target, 12);
        GameLib.canvas.keyPressed(Player.FIRE);
        Player.waitFor(new Player.Condition() { public boolean holds() { return target.state == 3; } });
        GameLib.canvas.keyReleased(Player.FIRE);
        Player.frames(2);
        assertEquals(health, GameMain.score);             // the kill scores the type's health
        assertEquals(1, GameMain.specialAmmo);
    }

    @Test
    public void f_sawingAWallThrowsDebris() throws Exception
    {
        // The player is moved straight into place rather than walked; FIRE is held up to 20 frames
        // until bullets of type 4099 appear.
        GameMain.player.x = 460 << 16;                    // the saw's point at x 480, in the wall
        GameLib.canvas.keyPressed(Player.FIRE);
        boolean debris = false;
        for (int i = 0; i < 20 && !debris; i++)
        {
            Player.frames(1);
            debris = bullets(4099) > 0;
        }
        GameLib.canvas.keyReleased(Player.FIRE);
        Player.frames(2);
        assertTrue(debris);
    }

    @Test
    public void g_theSpecialAttackFiresOnlyAtAFullChargeOfTwelve() throws Exception
    {
        // At 11 charges '8' does nothing; at 12, held over two frames, it fires ten or more shots
        // and empties the charge.
        GameMain.specialAmmo = 11;
        Player.press('8');
        assertEquals(11, GameMain.specialAmmo);
        GameMain.specialAmmo = 12;
        GameLib.canvas.keyPressed('8');
        Player.frames(2);
        assertTrue(bullets(0x5006) >= 10);
        GameLib.canvas.keyReleased('8');
        Player.frames(2);
        assertEquals(0, GameMain.specialAmmo);
    }

    @Test
    public void h_shotsHurtThePlayerAndHalfAsMuchWhileAttacking() throws Exception
    {
        GameMain.player.x = 30 << 16;                     // far from the enemies
        Player.frames(30);
        // Health is set after the 30 frames so nothing earlier counts: 100 less 10 is 90, and a
        // 10-point shot while FIRE is held costs 5, leaving 85.
        GameMain.player.health = 100;
        shootPlayer(10);
        Player.frames(3);
        assertEquals(90, GameMain.player.health);
        GameLib.canvas.keyPressed(Player.FIRE);
        Player.frames(2);
        shootPlayer(10);
        Player.frames(3);
        GameLib.canvas.keyReleased(Player.FIRE);
        Player.frames(2);
        assertEquals(85, GameMain.player.health);
    }

    @Test
    public void i_healthAndPowerUpPickups() throws Exception
    {
        // Standing on the type 10 pickup restores health from 40 to 100 and removes it from the
        // enemy list.
        GameMain.player.health = 40;
        final Actor health = enemy(10);
        besidePlayer(health, 0);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.player.health == 100; } });
        Player.frames(2);
        for (int i = 0; i <= GameMain.lastEnemyIndex; i++)
            assertFalse(GameMain.enemies[i] == health);

        Actor p = GameMain.player;
        // A bullet of type 0x3500 at the player's centre gives power type 4 with a timer that
        // counts down.
        GameMain.spawnBullet(0x3500, p.x + (p.hitWidth >> 1), p.y + (p.hitHeight >> 1), 0, 0, 0);
        Player.frames(3);
        assertEquals(4, GameMain.powerType);
        int timer = GameMain.powerTimer;
        assertTrue(timer > 0 && timer < 20000);
        Player.frames(5);
        assertTrue(GameMain.powerTimer < timer);
    }

    @Test
    public void j_aTouchOnThePlayerAttacksAndATouchBesideWalks() throws Exception
    {
        Actor p = GameMain.player;
        // Screen point inside the player: the pixel position, >> 16 from fixed point, less the
        // camera, plus 8 across and 16 down. A touch there holds keyFire until release; one 60
        // pixels right walks the player right.
        int sx = (p.x >> 16) - GameMain.cameraX + 8;
        int sy = (p.y >> 16) - GameMain.cameraY + 16;
        GameLib.canvas.pointerPressed(sx, sy);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameLib.keyFire; } });
        GameLib.canvas.pointerReleased(sx, sy);
        Player.waitFor(new Player.Condition() { public boolean holds() { return !GameLib.keyFire; } });
        int x0 = p.x;
        GameLib.canvas.pointerPressed(sx + 60, sy);
        Player.frames(12);
        GameLib.canvas.pointerReleased(sx + 60, sy);
        Player.frames(2);
        assertTrue(p.x > x0);
    }

    @Test
    public void k_aSoftKeyOpensTheMenuAndContinueResumes() throws Exception
    {
        // SOFT_LEFT pauses into the main menu with canContinue set; CONTINUE resumes within 16
        // pixels of where the player stood.
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(inMenu(0));
        assertTrue(GameMain.canContinue);
        int x = GameMain.player.x;
        Player.choose("CONTINUE");
        Player.waitFor(PLAYING);
        assertEquals(0, GameMain.currentLevel);
        assertTrue(Math.abs(GameMain.player.x - x) < 16 << 16);
    }

    @Test
    public void l_newGameInPlayAsksFirstAndNoKeepsTheGame() throws Exception
    {
        // Score 5 marks the running game: NEW GAME asks first in menu 4 with NO preselected, NO
        // keeps the score, and YES restarts at score 0, part 0.
        GameMain.score = 5;
        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(inMenu(0));
        Player.choose("NEWGAME");
        Player.waitFor(inMenu(4));
        assertEquals("NO", GameMain.menuItems[4][MenuUi.selectedIndex]);
        Player.press(Player.FIRE);
        Player.waitFor(inMenu(0));
        Player.choose("CONTINUE");
        Player.waitFor(PLAYING);
        assertEquals(5, GameMain.score);

        Player.press(Player.SOFT_RIGHT);
        Player.waitFor(inMenu(0));
        Player.choose("NEWGAME");
        Player.waitFor(inMenu(4));
        Player.choose("YES");
        Player.waitFor(PLAYING);
        assertEquals(0, GameMain.score);
        assertEquals(0, GameMain.subLevel);
    }

    @Test
    public void m_typedCodesToggleInvulnerabilityAndWallsAndStartALevel() throws Exception
    {
        // Codes are pressed key by key; while invulnerable a 10-point shot costs nothing.
        Player.type("93700");
        assertTrue(GameMain.invulnerable);
        int health = GameMain.player.health;
        shootPlayer(10);
        Player.frames(3);
        assertEquals(health, GameMain.player.health);
        Player.type("93700");
        assertFalse(GameMain.invulnerable);
        Player.type("93701");
        assertTrue(GameMain.passWalls);
        Player.type("93701");
        assertFalse(GameMain.passWalls);

        Player.type("93733");                             // level 3 part 3: clamped to part 1
        Player.waitFor(PLAYING);
        assertEquals(2, GameMain.currentLevel);
        assertEquals(0, GameMain.subLevel);
        Player.type("93712");
        Player.waitFor(new Player.Condition() { public boolean holds() {
            return GameMain.screenState == 2 && GameMain.currentLevel == 0 && GameMain.subLevel == 1; } });
    }

    @Test
    public void n_hidingTheCanvasClearsHeldKeysAndPlayComesBackInTheMenu() throws Exception
    {
        // hideNotify clears held keys at once, and showNotify during play opens the main menu
        // instead of resuming.
        GameLib.canvas.keyPressed(Player.RIGHT);
        Player.frames(2);
        assertTrue(GameLib.keyRight);
        GameLib.canvas.hideNotify();
        assertFalse(GameLib.keyRight);
        GameLib.canvas.showNotify();
        Player.waitFor(inMenu(0));
        GameLib.canvas.keyReleased(Player.RIGHT);
        Player.choose("CONTINUE");
        Player.waitFor(PLAYING);
    }

    /** Puts the sub-level's exit on the player and waits for the next sub-level. */
    private static void takeExit(int exitType, final int level, final int sub) throws Exception
    {
        besidePlayer(enemy(exitType), 0);
        Player.waitFor(new Player.Condition() { public boolean holds() {
            return GameMain.screenState == 2 && GameMain.currentLevel == level && GameMain.subLevel == sub; } });
    }

    @Test
    public void o_exitsLeadThroughTheSubLevelsAndLevelsToTheFinalText() throws Exception
    {
        // 93711 restarts level 0 at part 0, then exits of types 11, 14 and 12 step through level 0
        // part 1, level 1 and level 2.
        Player.type("93711");
        Player.waitFor(PLAYING);
        takeExit(11, 0, 1);
        assertEquals(2, GameMain.maxLevel);
        assertEquals(0, GameMain.maxSubLevel);            // part 2 of level 1 unlocks no part of level 3
        takeExit(14, 1, 0);
        takeExit(12, 2, 0);
        // A table where 200 falls between 300 and 100 sets up the next test; exit type 13 in the
        // last level shows the final text in state 4, and FIRE opens name entry, menu 7, with
        // empty text.
        MenuUi.scoreValues = new int[] { 500, 300, 100, 0, 0, 0, 0, 0 };
        MenuUi.scoreNames = new String[] { "E", "D", "C", "B", "B", "B", "B", "B" };
        GameMain.score = 200;
        besidePlayer(enemy(13), 0);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.screenState == 4; } });
        assertEquals("THE LAST ONE HAS", MenuUi.wrappedLines[0]);
        Player.press(Player.FIRE);
        Player.waitFor(inMenu(7));
        assertEquals(4, MenuUi.screenMode);
        assertEquals("", MenuUi.typedText);
    }

    @Test
    public void p_nameEntryTypesDeletesAndInsertsTheScoreInOrder() throws Exception
    {
        // The keyboard starts on A: FIRE types the letter under the cursor, RIGHT moves to B,
        // SOFT_RIGHT deletes the last letter.
        Player.press(Player.FIRE);                        // A
        Player.press(Player.RIGHT);
        Player.press(Player.FIRE);                        // B
        assertEquals("AB", MenuUi.typedText);
        Player.press(Player.SOFT_RIGHT);                  // delete
        assertEquals("A", MenuUi.typedText);
        // Middle of the second cell of the top row, which is drawn a keyboard height and a 2-pixel
        // gap above enteredTextY.
        int x = MenuUi.entryX + MenuUi.keyCellWidth + (MenuUi.keyCellWidth >> 1);
        int y = MenuUi.enteredTextY - MenuUi.keyboardHeight - 2 - (MenuUi.keyCellHeight >> 1);
        GameLib.canvas.pointerPressed(x, y);              // a tap on B where the top row is drawn
        Player.frames(2);
        GameLib.canvas.pointerReleased(x, y);
        Player.frames(2);
        assertEquals("AB", MenuUi.typedText);
        // Deleting again leaves A, which OK saves: 200 goes in at index 2 below 300, the rest move
        // down and the last B drops off.
        Player.press(Player.SOFT_RIGHT);
        Player.press(Player.SOFT_LEFT);                   // OK
        Player.waitFor(inMenu(6));
        assertEquals(2, MenuUi.screenMode);
        assertArrayEquals(new int[] { 500, 300, 200, 100, 0, 0, 0, 0 }, MenuUi.scoreValues);
        assertArrayEquals(new String[] { "E", "D", "A", "C", "B", "B", "B", "B" }, MenuUi.scoreNames);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(inMenu(0));
    }

    @Test
    public void q_deathShowsGameOverThenNameEntryStartingEmptyAndATieGoesBelow() throws Exception
    {
        Player.choose("NEWGAME");
        Player.waitFor(PLAYING);
        GameMain.score = 300;
        // Health 5 against a 10-point shot kills the player: GAME OVER in state 3, then name entry
        // with empty text, not yet submitted.
        GameMain.player.health = 5;
        shootPlayer(10);
        Player.waitFor(new Player.Condition() { public boolean holds() { return GameMain.screenState == 3; } });
        assertEquals("GAME OVER", GameMain.gameOverText);
        Player.waitFor(inMenu(7));
        assertEquals("", MenuUi.typedText);
        assertFalse(MenuUi.submitted);
        // The cursor starts where the last entry left it, so two FIREs type BB; the tied 300 goes
        // below the one already listed.
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(inMenu(6));
        assertEquals("BB", MenuUi.scoreNames[2]);     // the cursor stays on B
        assertArrayEquals(new int[] { 500, 300, 300, 200, 100, 0, 0, 0 }, MenuUi.scoreValues);
    }

    @Test
    public void r_aSavedPartPastTheLevelsLastGoesBackToTheMenuAndTheLevelStillStarts() throws Exception
    {
        Player.press(Player.SOFT_LEFT);
        Player.waitFor(inMenu(0));
        // A saved part 1 points past level 1's only part, so START returns to the main menu; with
        // part 0 the level starts.
        GameMain.maxLevel = 1;
        GameMain.maxSubLevel = 1;                         // level 2 has one part
        Player.choose("CONTINUE");
        Player.waitFor(inMenu(2));
        Player.press(Player.FIRE);                        // START at part 2
        Player.waitFor(inMenu(0));
        GameMain.maxSubLevel = 0;
        Player.choose("CONTINUE");
        Player.waitFor(inMenu(2));
        Player.press(Player.FIRE);
        Player.waitFor(PLAYING);
        assertEquals(1, GameMain.currentLevel);
    }

    @Test
    public void s_aFallingActorMovingAtTheTopCornerOfAWallHitsIt() throws Exception
    {
        // A bare actor outside the game loop, 16 by 32 pixels, moving 2 across and 3 down, all in
        // fixed point.
        Actor a = new Actor();
        a.hitWidth = 16 << 16;
        a.hitHeight = 32 << 16;
        a.velX = 2 << 16;
        a.velY = 3 << 16;
        // The wall is 1.25 pixels ahead; the feet reach 33.875 there, below the wall's top at 33.
        assertTrue(a.collideWallX((17 << 16) + (1 << 14), 33 << 16, 57 << 16, 32768, null));
        assertEquals(1 << 14, a.x);                       // a pixel short of the wall
    }
}
