/**
 * Simulates one game actor (type 0 and the other enemy and pickup types alike) in 16.16
 * fixed-point coordinates, reading per-type numbers from typeStats and animation ids from
 * animTable. think() runs behaviour and resolves attacks, applyGravity() and move() apply
 * velocity, collideWallX() and collideFloor() resolve contact with one wall or floor segment, and
 * updateFrame() draws and advances the animation. State changes pass through setState(), which
 * also picks the animation, and state 3 is terminal there. Much of the behaviour reads and writes
 * shared statics in GameMain, such as the player, the enemy list, powerType and hookActive.
 */
public final class Actor
{

    /**
     * Places the actor so its hit box is horizontally centred on sx and its bottom edge sits at
     * sy; sx and sy are in the same 16.16 units as x and y, since columns 7 and 8 of typeStats
     * hold pixel sizes shifted left by 16. halfWidth and height keep whole-pixel values for
     * drawing: a 10 px wide type gets hitWidth 655360 and halfWidth 655360 >> 17 = 5.
     */
    public final void spawn(int sx, int sy, byte et)
    {
        type = et;
        hitWidth = typeStats[et][7] << 16;
        hitHeight = typeStats[et][8] << 16;
        x = sx - (hitWidth >> 1);
        y = sy - hitHeight;
        velX = 0;
        velY = 0;
        onPlatform = false;
        platformEnd = 0;
        platformStart = 0;
        halfWidth = hitWidth >> 17;
        height = hitHeight >> 16;
        health = typeStats[et][1];
        // Starts with a full burst and the full cooldown, so a shooter can fire at once.
        burstLeft = typeStats[et][4];
        cooldown = typeStats[type][5];
        // Assigned before setState because setState ignores every call while state is 3; without
        // it an actor reused after dying would keep its old state and frame.
        state = 4;
        setState((byte)4);
    }

    /**
     * Switches state and picks the animation from animTable, whose row holds the sprite bank at
     * index 0 and then a pair of animation ids per state, left-facing first. The slot is 1 +
     * 2*state, plus 1 when facing >= 0, with state 5 moved down one pair so it shares state 4's
     * pair; state 1 facing right gives slot 4.
     */
    public final void setState(byte es)
    {
        // State 3 is terminal: once set, no later call changes it or restarts its animation.
        if(state == 3)
            return;
        // Entering state 3 plays sound 10; walking kind-3 actors play their own sound on about 80
        // of 256 entries.
        if(es == 3)
            GameMain.playSound(10, 1);
        else
        if(es == 1 && typeStats[type][0] == 3 && (GameMain.random.nextInt() & 0xff) < 80)
            GameMain.playSound(typeStats[type][6], 1);
        state = es;
        byte bank = animTable[type][0];
        int ai = 1 + ((state << 1) - (state != 5 ? 0 : 2)) + (facing >= 0 ? 1 : 0);
        // For type 0, any state other than 0 clears the shared enemyAlerted flag, so the alerted
        // variant only shows while idling.
        if(type == 0 && state != 0)
            GameMain.enemyAlerted = false;
        // Type 0 keeps extra animation sets further along its row: alerted idle at +34 and the
        // sets for powerType 4, 2 and 3 at +10, +18 and +26. In those sets state 5 sits one pair
        // earlier, hence the -2; state 5 facing left under powerType 2 gives 9 + 18 - 2 = 25.
        if(type == 0 && (state == 0 || state == 1 || state == 5 || state == 2))
        {
            if(state == 0 && GameMain.enemyAlerted)
                ai += 34;
            else
            if(GameMain.powerType == 4)
                ai += 10;
            else
            if(GameMain.powerType == 2)
                ai += 18;
            else
            if(GameMain.powerType == 3)
                ai += 26;
            if(ai > 10 && state == 5)
                ai -= 2;
        }
        // A slot past the row's end, or marked -1, has no animation for this state, so the actor
        // falls back to state 0 (slot 1 or 2) through a recursive call. Rows of three entries
        // cover only state 0, and nine-entry rows cover states 0 to 3.
        if(ai >= animTable[type].length)
        {
            setState((byte)0);
            return;
        }
        if(animTable[type][ai] == -1)
        {
            setState((byte)0);
            return;
        }
        // frameIndex restarts so the new animation plays from its first step.
        frame = GameMain.animations[bank][animTable[type][ai]];
        frameIndex = 0;
    }

    /**
     * Runs one tick of behaviour, chosen by the kind in typeStats column 0. It then handles
     * reloading and the ends of one-shot animations, and resolves an attack once the attack
     * animation reaches its trigger step.
     */
    public final void think()
    {
        short kind;
        // Kind 4 actors only react to the player's touch: the horizontal distance between centres
        // must be at most this actor's hitWidth, and this actor's vertical centre must lie within
        // the player's box.
        if((kind = typeStats[type][0]) == 4)
        {
            int centerX = x + (hitWidth >> 1);
            int centerY = y + (hitHeight >> 1);
            if(Math.abs((GameMain.player.x + (GameMain.player.hitWidth >> 1)) - centerX) <= hitWidth && centerY >= GameMain.player.y && centerY <= GameMain.player.y + GameMain.player.hitHeight)
            {
                // Type 10 restores the player's health to the type maximum from column 1 only when
                // it is not already full, so a touch at full health leaves this actor as it is;
                // types 11 to 14 always go to state 3. Both write state directly, skipping
                // setState's sound and animation.
                if(type == 10 && GameMain.player.health != typeStats[GameMain.player.type][1])
                {
                    GameMain.player.health = typeStats[GameMain.player.type][1];
                    GameMain.playSound(7, 1);
                    state = 3;
                }
                if(type == 11 || type == 12 || type == 13 || type == 14)
                    state = 3;
            }
        }
        // A walking kind-3 actor reverses on about 10 ticks in 256 and skips the rest of the tick;
        // move() later sets facing from the new velX.
        if(kind == 3 && state == 1 && (GameMain.random.nextInt() & 0xff) < 10)
        {
            velX = -velX;
            return;
        }
        // Kinds 1, 2 and 3 only decide while standing on a platform; feetY is the y of the frame
        // origin, used to judge whether the player is on the same level.
        if(kind == 2 || kind == 1 || kind == 3)
        {
            int feetY = y + (frame.originY << 16);
            if(onPlatform)
            {
                boolean left = true;
                boolean right = true;
                // Kinds other than 3 keep inside the recorded platform span: a side closes when
                // the box already reaches that end, and moving toward it stops the actor. An empty
                // span (start equals end) sets no limit, and kind 3 skips this check.
                if(kind != 3)
                {
                    if(platformStart != platformEnd)
                    {
                        if(platformStart >= x)
                        {
                            left = false;
                            if(velX < 0)
                            {
                                velX = 0;
                                setState((byte)0);
                            }
                        }
                        if(platformEnd < x + hitWidth)
                        {
                            right = false;
                            if(velX > 0)
                            {
                                velX = 0;
                                setState((byte)0);
                            }
                        }
                    }
                }
                // Only idle or walking actors pick a new action; other states keep their current
                // motion.
                if(state == 1 || state == 0)
                {
                    // react when the player is roughly on the same level, or now and then at random
                    if(GameMain.player.y - 655360 <= feetY && GameMain.player.y + GameMain.player.hitHeight + 655360 >= feetY && (GameMain.random.nextInt() & 0xff) > 10 || (GameMain.random.nextInt() & 0xff) > 247)
                    {
                        // dx is this actor's centre minus the player's, so dx > 0 means the actor
                        // is right of the player; isNextTo holds within 96 px (6291456 = 96 <<
                        // 16). The test above groups as (within 10 px, 655360, of the player's
                        // vertical span and chance) || chance, since && binds tighter than ||.
                        int dx = x + (hitWidth >> 1) - (GameMain.player.x + (GameMain.player.hitWidth >> 1));
                        boolean isNextTo = Math.abs(dx) <= 6291456;
                        // A kind-2 actor with shots left stops, turns toward the player by
                        // comparing its frame origin with the player's left edge, and starts an
                        // attack.
                        if(kind == 2 && burstLeft > 0)
                        {
                            if(x + (halfWidth << 16) + (frame.originX << 16) < GameMain.player.x)
                                facing = 1;
                            else
                                facing = -1;
                            velX = 0;
                            if(!isNextTo || !GameLib.holdAim)
                                setState((byte)2);
                        } else
                        {
                            // A nearby kind-1 actor attacks on about 31 ticks in 256, facing the
                            // player; dx <= 0 means the player is to its right.
                            if(isNextTo && kind == 1 && state != 2 && (GameMain.random.nextInt() & 0xff) > 224)
                            {
                                facing = dx <= 0 ? 1 : -1;
                                velX = 0;
                                if(!isNextTo || !GameLib.holdAim)
                                    setState((byte)2);
                            }
                            // A distant kind-1 actor closes in on about 15 ticks in 256, and only
                            // toward an open side. Speed is column 3 shifted by 8, so 512 becomes
                            // 131072, two pixels per tick.
                            if(!isNextTo && kind == 1 && (GameMain.random.nextInt() & 0xff) > 240)
                                if(dx < 0 && right)
                                {
                                    facing = 1;
                                    velX = typeStats[type][3] << 8;
                                    setState((byte)1);
                                } else
                                if(dx > 0 && left)
                                {
                                    facing = -1;
                                    velX = -(typeStats[type][3] << 8);
                                    setState((byte)1);
                                }
                            // When close and neither walking nor attacking, kinds other than 1
                            // walk away from the player (dx > 0 moves right, further off);
                            // otherwise, kind 1 included, the actor walks toward whichever side is
                            // open, right first.
                            if(state != 1 && state != 2 && isNextTo)
                                if(dx > 0 && right && kind != 1)
                                {
                                    facing = 1;
                                    velX = typeStats[type][3] << 8;
                                    setState((byte)1);
                                } else
                                if(dx < 0 && left && kind != 1)
                                {
                                    facing = -1;
                                    velX = -(typeStats[type][3] << 8);
                                    setState((byte)1);
                                } else
                                if(right)
                                {
                                    facing = 1;
                                    velX = typeStats[type][3] << 8;
                                    setState((byte)1);
                                } else
                                if(left)
                                {
                                    facing = -1;
                                    velX = -(typeStats[type][3] << 8);
                                    setState((byte)1);
                                }
                        }
                    } else
                    if(state == 0 && (GameMain.random.nextInt() & 0xff) < 10)
                    {
                        int dir = (GameMain.random.nextInt() & 0xff) <= 127 ? -1 : 1;
                        if(dir == 1 && right)
                        {
                            facing = 1;
                            velX = typeStats[type][3] << 8;
                            setState((byte)1);
                        } else
                        if(dir == -1 && left)
                        {
                            facing = -1;
                            velX = -(typeStats[type][3] << 8);
                            setState((byte)1);
                        }
                    } else
                    if(state == 1)
                    {
                        // A walker stops on about 5 ticks in 256 for kind 3 and 24 in 256 for
                        // other kinds, since only values above the threshold count.
                        int threshold = kind == 3 ? 250 : 231;
                        if((GameMain.random.nextInt() & 0xff) > threshold)
                        {
                            velX = 0;
                            setState((byte)0);
                        }
                    }
                }
            }
        }
        // Reloading runs only for types with a burst size, and only once the burst is spent:
        // cooldown falls by GameLib.frameDelta each tick and, at or below zero, both counters
        // refill. Type 2, for example, waits 2000 units before its next single shot.
        if(typeStats[type][4] != 0 && burstLeft == 0)
        {
            cooldown -= GameLib.frameDelta;
            if(cooldown <= 0)
            {
                cooldown = typeStats[type][5];
                burstLeft = typeStats[type][4];
            }
        }
        // When type 0's alerted idle animation finishes, the flag is cleared and state 0 is set
        // again so the plain idle animation replaces it.
        if(type == 0 && state == 0 && GameMain.enemyAlerted && frameIndex >= frame.parts.length - 1)
        {
            GameMain.enemyAlerted = false;
            setState((byte)0);
            return;
        }
        // When type 0's state-3 animation reaches its last step, GameMain.screenState becomes 3
        // with splashTimer 4000, and the rest of the tick is skipped.
        if(type == 0 && state == 3 && frameIndex >= frame.parts.length - 1)
        {
            GameMain.screenState = 3;
            GameMain.splashTimer = 4000;
            return;
        }
        // The state-4 animation set by spawn plays once, then the actor goes idle.
        if(state == 4 && frameIndex >= frame.parts.length - 1)
            setState((byte)0);
        // The attack resolves at the trigger step: four steps before the end for type 0, the last
        // step for every type. The two halves joined by || are separate conditions, since && binds
        // tighter.
        if(type == 0 && state == 2 && frameIndex >= frame.parts.length - 4 || state == 2 && frameIndex >= frame.parts.length - 1)
        {
            if(type == 0)
            {
                // The strike point is the actor's drawing anchor (x plus halfWidth, y plus height,
                // each in pixels shifted to 16.16) offset by the current frame's origin.
                int originX = x + (halfWidth << 16);
                int originY = y + (height << 16);
                originX += frame.originX << 16;
                originY += frame.originY << 16;
                // mirrored shot position behind the player
                int originX2 = 0;
                // originX2 reflects originX about the actor's horizontal centre c as 2c - originX;
                // with c at 100 px and originX at 130 px it lands at 70 px. It stays 0 unless
                // powerType is 2.
                if(GameMain.powerType == 2)
                {
                    originX2 = x + (hitWidth >> 1);
                    originX2 = -originX + (originX2 << 1);
                }
                int ammoType = 0;
                int bulletType = 0;
                int vy = 0;
                // powerTypes 0 and 1 fire a projectile, with 1 also giving it vertical speed
                // jumpVelocity; every other powerType fires none.
                switch(GameMain.powerType)
                {
                case 0:
                    ammoType = 1;
                    bulletType = 24580;
                    break;

                case 1:
                    ammoType = 1;
                    bulletType = 24581;
                    vy = GameMain.jumpVelocity;
                    break;

                default:
                    ammoType = 0;
                    bulletType = 0;
                    vy = 0;
                    break;
                }
                // hookActive allows one such projectile at a time; it is set here, and nothing in
                // this class clears it.
                if(ammoType != 0 && !GameMain.hookActive)
                {
                    GameMain.spawnBullet(bulletType, originX, originY, facing >= 0 ? GameMain.hookSpeed : -GameMain.hookSpeed, vy, 0);
                    GameMain.hookActive = true;
                    GameMain.playSound(6, 1);
                }
                // Map tiles are 24 px square, so the strike point's pixel coordinates divided by
                // 24 give its tile. Outside the map the strike hits nothing, enemies included.
                int tileX = originX >> 16;
                int tileY = originY >> 16;
                tileX /= 24;
                tileY /= 24;
                if(tileX >= 0 && tileX < GameMain.mapWidth && tileY >= 0 && tileY < GameMain.mapHeight)
                {
                    // A non-empty tile (not -1) throws a particle forward at 1 to 3 px per tick
                    // (random % 65536 plus 131072 toward facing) and upward at up to 4 px per
                    // tick.
                    if(GameMain.tiles[tileX][tileY] != -1)
                    {
                        GameMain.spawnBullet(4099, originX, originY, GameMain.random.nextInt() % 65536 + (facing <= 0 ? -131072 : 131072), -Math.abs(GameMain.random.nextInt() % 262144), 0);
                        GameMain.playSound(1, 1);
                    }
                    // Each enemy up to lastEnemyIndex is tested against its box widened by 10 px
                    // on each side (655360, and 1310720 = 20 px in total), using either strike
                    // point; kind-4 actors are never hit.
                    for(int i = 0; i <= GameMain.lastEnemyIndex; i++)
                    {
                        int xBegin = GameMain.enemies[i].x - 655360;
                        int yBegin = GameMain.enemies[i].y;
                        int xEnd = xBegin + (GameMain.enemies[i].hitWidth + 1310720);
                        int yEnd = yBegin + GameMain.enemies[i].hitHeight;
                        if(typeStats[GameMain.enemies[i].type][0] != 4 && (originX >= xBegin && originX < xEnd && originY >= yBegin && originY < yEnd || GameMain.powerType == 2 && originX2 >= xBegin && originX2 < xEnd && originY >= yBegin && originY < yEnd))
                        {
                            // Damage comes from this actor's column 2, doubled under powerType 4
                            // and halved under powerType 3. After the hit the enemy's horizontal
                            // speed is halved and snapped to zero if tiny.
                            int dmg = typeStats[type][2];
                            if(GameMain.powerType == 4)
                                dmg <<= 1;
                            if(GameMain.powerType == 3)
                                dmg >>= 1;
                            GameMain.enemies[i].takeHit(originX, originY, dmg, facing);
                            GameMain.enemies[i].velX >>= 1;
                            GameMain.enemies[i].zeroSmallVelX();
                            GameMain.playSound(1, 1);
                        }
                    }

                }
            } else
            {
                // Kind-1 actors strike the player using the same widened box, then go idle whether
                // or not they hit, so each attack lands at most once.
                if(typeStats[type][0] == 1)
                {
                    int originX = x + (halfWidth << 16);
                    int originY = y + (height << 16);
                    originX += frame.originX << 16;
                    originY += frame.originY << 16;
                    int xBegin = GameMain.player.x - 655360;
                    int yBegin = GameMain.player.y;
                    int xEnd = xBegin + (GameMain.player.hitWidth + 1310720);
                    int yEnd = yBegin + GameMain.player.hitHeight;
                    if(originX >= xBegin && originX < xEnd && originY >= yBegin && originY < yEnd)
                    {
                        short dmg = typeStats[type][2];
                        GameMain.player.takeHit(originX, originY, dmg, facing);
                        GameMain.player.velX >>= 1;
                        GameMain.playSound(typeStats[type][6], 1);
                    }
                    setState((byte)0);
                    return;
                }
                // Kind-2 actors fire one shot per trigger from the frame origin while burstLeft
                // lasts; the final shot returns them to state 0.
                if(typeStats[type][0] == 2 && burstLeft != 0)
                {
                    int dmg = typeStats[type][2];
                    int ammoType;
                    int speed;
                    if(type == 3)
                    {
                        // Type 3 picks one of three consecutive ammo ids at random and adds twice
                        // the offset to the damage, so the third id deals 10 + 4 = 14.
                        ammoType = Math.abs(GameMain.random.nextInt()) % 3 + 45062;
                        speed = GameMain.ammoSpeed;
                        dmg += ammoType - 45062 << 1;
                    } else
                    if(type == 5)
                    {
                        ammoType = 40966;
                        speed = GameMain.laserSpeed;
                    } else
                    {
                        ammoType = 40961;
                        speed = GameMain.shotSpeed;
                    }
                    GameMain.spawnBullet(ammoType, x + (halfWidth << 16) + (frame.originX << 16), y + (height << 16) + (frame.originY << 16), facing >= 0 ? speed : -speed, 0, dmg);
                    GameMain.playSound(typeStats[type][6], 1);
                    burstLeft--;
                    if(burstLeft == 0)
                        setState((byte)0);
                }
            }
        }
    }

    /**
     * Draws the current frame anchored at screen pixel (x + halfWidth, y + height) and stores the
     * next step. draw returns 0 after the last step; states 5 and 3 and attacks then hold a final
     * step instead of looping. Type 0 holds its second-to-last step when attacking, and also in
     * states 5 and 3 under powerType 4. Other states loop from step 0.
     */
    public final void updateFrame(int x, int y)
    {
        if(frame != null)
        {
            int ni;
            if((ni = frame.draw(Screen.graphics, x + halfWidth, y + height, frameIndex)) == 0)
                if(state == 5 || state == 3)
                {
                    if(type == 0 && GameMain.powerType == 4)
                        ni = frame.parts.length - 2;
                    else
                        ni = frame.parts.length - 1;
                } else
                if(state == 2)
                {
                    if(type == 0)
                        ni = frame.parts.length - 2;
                    else
                        ni = frame.parts.length - 1;
                }
            frameIndex = ni;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Resolves a move against a vertical wall at x = wx spanning wy0 to wy1; equal ends mean the
     * span is ignored. Only an actor on the approach side that would cross wx this step is tested.
     * The y where its box meets the wall is interpolated as velY * distance / velX in long
     * arithmetic, since 16.16 products overflow int: with velX -2 px, velY 4 px and 1 px to go,
     * contact is 2 px lower.
     */
    public final boolean collideWallX(int wx, int wy0, int wy1, int restitution, Actor impulseActor)
    {
        if(velX == 0)
            return false;
        if(velX < 0 && x < wx || velX > 0 && x + hitWidth > wx)
            return false;
        if(velX < 0 && x + velX > wx || velX > 0 && x + hitWidth + velX < wx)
            return false;
        boolean overlap = false;
        if(wy0 == wy1)
        {
            overlap = true;
        } else
        {
            int tangentY = 0;
            if(velX < 0)
                tangentY = (int)((long)velY * (wx - x) / velX);
            else
                tangentY = (int)((long)velY * (wx - (x + hitWidth)) / velX);
            tangentY += y;
            int tangentYEnd = tangentY + hitHeight;
            if(wy0 >= tangentY && wy0 <= tangentYEnd || wy1 >= tangentY && wy1 <= tangentYEnd || wy0 <= tangentY && wy1 >= tangentYEnd)
                overlap = true;
        }
        // On contact the actor is set 1 px (65536) clear of the wall and stopped. impulseActor's
        // velX is reversed and scaled by (restitution + 65536) / 131072: restitution 65536
        // reverses it at full speed, restitution 0 at half speed.
        if(overlap)
        {
            if(velX < 0)
                x = wx + 65536;
            else
                x = wx - hitWidth - 65536;
            velX = 0;
            if(impulseActor != null)
            {
                impulseActor.velX = -(int)((long)impulseActor.velX * (restitution + 65536) >> 17);
                impulseActor.zeroSmallVelX();
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Uses the crossing and interpolation test of collideWallX for a horizontal surface at y = wy
     * from wx0 to wx1. An actor already on a platform is skipped, so it tests no floors until
     * move() clears onPlatform.
     */
    public final boolean collideFloor(int wy, int wx0, int wx1, int restitution, int friction, Actor impulseActor)
    {
        if(onPlatform)
            return false;
        if(velY == 0)
            return false;
        if(velY < 0 && y < wy || velY > 0 && y + hitHeight > wy)
            return false;
        if(velY < 0 && y + velY > wy || velY > 0 && y + hitHeight + velY < wy)
            return false;
        boolean overlap = false;
        if(wx0 == wx1)
        {
            overlap = true;
        } else
        {
            int tangentX = 0;
            if(velY < 0)
                tangentX = (int)((long)velX * (wy - y) / velY);
            else
                tangentX = (int)((long)velX * (wy - (y + hitHeight)) / velY);
            tangentX += x;
            int tangentXEnd = tangentX + hitWidth;
            if(wx0 >= tangentX && wx0 <= tangentXEnd || wx1 >= tangentX && wx1 <= tangentXEnd || wx0 <= tangentX && wx1 >= tangentXEnd)
                overlap = true;
        }
        if(overlap)
        {
            if(velY < 0)
                y = wy + 65536;
            else
                y = wy - hitHeight - 65536;
            // The actor always ends with velY 0, so a downward contact counts as a landing. It
            // records the span that think() and move() use for edge checks, and stores friction in
            // the static surfaceFriction, shared by every actor; contact from below leaves
            // onPlatform false.
            boolean hitFromAbove = velY > 0;
            velY = -(int)(((long)velY * restitution >> 16) * 65536L >> 16);
            zeroSmallVelY();
            velY = 0;
            if(velY == 0 && hitFromAbove)
            {
                onPlatform = true;
                platformStart = wx0;
                platformEnd = wx1;
                surfaceFriction = friction;
                // Landing from state 5 plays sound 9 and returns the actor to idle.
                if(state == 5)
                {
                    GameMain.playSound(9, 1);
                    setState((byte)0);
                }
            } else
            {
                onPlatform = false;
            }
            if(impulseActor != null)
            {
                impulseActor.velY = -(int)((long)impulseActor.velY * (restitution + 65536) >> 17);
                impulseActor.zeroSmallVelY();
            }
            // Each contact also scales horizontal speed by 1 - (friction + 4096)/65536: with
            // friction 0, velX keeps 61440/65536, about 94%.
            velX = (int)((long)velX * (65536 - (friction + 4096)) >> 16);
            zeroSmallVelX();
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Speeds within ±1024 (1/64 px per tick) snap to zero, so repeated halving and friction end at
     * exactly 0, which the velX == 0 checks in move() and collideWallX() rely on.
     */
    private void zeroSmallVelX()
    {
        if(velX >= -1024 && velX <= 1024)
            velX = 0;
    }

    private void zeroSmallVelY()
    {
        if(velY >= -1024 && velY <= 1024)
            velY = 0;
    }

    /**
     * Types 11 to 14 never fall; others gain gravity on each call while off a platform.
     */
    public final void applyGravity(int gravity)
    {
        if(type == 11 || type == 12 || type == 13 || type == 14)
            return;
        if(!onPlatform)
        {
            velY += gravity;
            zeroSmallVelY();
        }
    }

    /**
     * Types 11 to 14 never move. Any horizontal motion sets facing to its sign, except in state 2.
     * A changed facing reruns setState with the same state to pick the mirrored animation.
     */
    public final void move()
    {
        if(type == 11 || type == 12 || type == 13 || type == 14)
            return;
        x += velX;
        y += velY;
        if(velX != 0)
        {
            int oldFacing = facing;
            if(state != 2)
                facing = velX >= 0 ? 1 : -1;
            if(oldFacing != facing)
                setState(state);
        }
        // Any vertical speed means the actor has left its surface.
        if(velY != 0)
            onPlatform = false;
        // Walking off the span makes the actor airborne in state 5. That happens when the whole
        // box lies left of platformStart or x is at or past platformEnd.
        if(velX != 0 && platformStart != platformEnd && onPlatform && (x < platformStart - hitWidth || x >= platformEnd))
        {
            onPlatform = false;
            setState((byte)5);
        }
        // Ground friction applies to kind 0 always and to other kinds only when not walking, so
        // their walkers keep a steady speed; a walker whose speed decays to 0 goes idle.
        if(onPlatform && (typeStats[type][0] == 0 || state != 1))
        {
            velX = (int)((long)velX * (65536 - (surfaceFriction + 4096)) >> 16);
            zeroSmallVelX();
            if(velX == 0 && state == 1)
                setState((byte)0);
        }
    }

    /**
     * Applies amount damage from a hit at (cx, cy) pushed toward direction. Actors in state 3 and
     * kind-4 actors take nothing, and type 0 takes half while in state 2, so 10 becomes 5.
     */
    public final void takeHit(int cx, int cy, int amount, int direction)
    {
        if(state == 3)
            return;
        if(typeStats[type][0] == 4)
            return;
        // Type 0 takes no damage while invulnerable.
        if(type == 0 && GameMain.invulnerable)
            return;
        if(type == 0 && state == 2)
            amount >>= 1;
        health -= amount;
        // Health is clamped to 0. A dying actor of non-zero type adds its maximum health to the
        // score and drops an item worth that amount with random sideways speed under 2 px per
        // tick. On 64 deaths in 256 it adds one of three further items, and it raises specialAmmo
        // by one, capped at 12.
        if(health <= 0)
        {
            health = 0;
            setState((byte)3);
            if(type != 0)
            {
                GameMain.score += typeStats[type][1];
                int r;
                GameMain.spawnBullet(2, cx, cy, (r = GameMain.random.nextInt()) < 0 ? -(r & 0x1ffff) : r & 0x1ffff, GameMain.dropSpeed, typeStats[type][1]);
                if((GameMain.random.nextInt() & 0xff) > 191)
                {
                    int r2;
                    int vx = (r2 = GameMain.random.nextInt()) < 0 ? -(r2 & 0x1fff) : r2 & 0x1fff;
                    int itemType;
                    switch(Math.abs(GameMain.random.nextInt()) % 3)
                    {
                    case 0:
                        itemType = 12800;
                        break;

                    case 1:
                        itemType = 13568;
                        break;

                    default:
                        itemType = 12544;
                        break;
                    }
                    GameMain.spawnBullet(itemType, cx, cy, vx, GameMain.jumpBoostSpeed, 0);
                }
                GameMain.specialAmmo++;
                if(GameMain.specialAmmo > 12)
                    GameMain.specialAmmo = 12;
            }
        }
        // four chips per point of damage
        int chips = amount << 2;
        // Chips use the already reduced amount, so a halved hit gives half as many. Each gets a
        // random x speed under 2 px per tick shifted 1 px toward the sign of direction and a
        // random y speed under 4 px shifted 1 px upward; type 4 uses its own particle id.
        for(int i = 0; i < chips; i++)
        {
            int r;
            int vx = ((r = GameMain.random.nextInt()) < 0 ? -(r & 0x1ffff) : r & 0x1ffff) - (direction > 0 ? -65536 : 65536);
            int r2;
            int vy = ((r2 = GameMain.random.nextInt()) < 0 ? -(r2 & 0x3ffff) : r2 & 0x3ffff) - 65536;
            if(type == 4)
                GameMain.spawnBullet(4099, x + (hitWidth >> 1), cy, vx, vy, 0);
            else
                GameMain.spawnBullet(4096, x + (hitWidth >> 1), cy, vx, vy, 0);
        }

    }

    public byte state;
    public byte type;
    public int x;
    public int y;
    public int hitWidth;
    public int hitHeight;
    public int velX;
    public int velY;
    public int facing;
    /**
     * One row per type: column 0 kind, 1 maximum health (also the score and drop value on death),
     * 2 damage, 3 walk speed before the << 8 shift, 4 shots per burst, 5 reload cooldown, 6 sound
     * id, 7 and 8 hit-box width and height in pixels.
     */
    public static final short typeStats[][] = {
        {
            0, 100, 1, 624, 3, 1000, 6, 0, 0
        }, {
            1, 25, 5, 512, 0, 0, 12, 0, 0
        }, {
            2, 30, 25, 512, 1, 2000, 13, 0, 0
        }, {
            2, 25, 10, 368, 1, 1500, 4, 10, 40
        }, {
            1, 40, 10, 848, 0, 0, 9, 0, 0
        }, {
            2, 30, 10, 624, 1, 2000, 4, 10, 40
        }, {
            1, 15, 5, 768, 0, 0, 11, 0, 0
        }, {
            3, 15, 0, 768, 0, 0, 5, 0, 0
        }, {
            2, 40, 10, 512, 3, 4000, 13, 0, 0
        }, {
            3, 50, 5, 512, 0, 0, 5, 0, 0
        }, {
            4, 0, 0, 0, 0, 0, -1, 0, 0
        }, {
            4, 0, 0, 0, 0, 0, -1, 0, 0
        }, {
            4, 0, 0, 0, 0, 0, -1, 0, 0
        }, {
            4, 0, 0, 0, 0, 0, -1, 0, 0
        }, {
            4, 0, 0, 0, 0, 0, -1, 0, 0
        }, {
            1, 25, 5, 512, 0, 0, 12, 0, 0
        }
    };
    /**
     * One row per type: sprite bank first, then animation ids indexed as in setState; -1 marks a
     * state with no animation, and the rows for types 6 and 9 are null.
     */
    public static final byte animTable[][] = {
        {
            3, 5, 1, 6, 2, 7, 3, 10, 9, 8, 
            4, 15, 12, 16, 31, 17, 13, 18, 14, 5, 
            1, 6, 2, 7, 3, 8, 4, 5, 1, 6, 
            2, 7, 3, 8, 4, 7, 3
        }, {
            1, 41, 41, 43, 44, 45, 46, 39, 40
        }, {
            0, 17, 17, 18, 22, 19, 23, 20, 16
        }, {
            3, 32, 33, 34, 35, 36, 37, 38, 38
        }, {
            0, 8, 8, 10, 11, 12, 13, 14, 15
        }, {
            1, 47, 48, 49, 50, 51, 52, 53, 54
        }, 
        null, {
            0, 58, 59, 60, 61, -1, -1, 62, 63
        }, {
            2, 18, 18, 19, 22, 20, 23, 21, 17
        }, null, {
            3, 0, 0
        }, {
            0, 24, 24
        }, {
            1, 21, 21
        }, {
            2, 15, 15
        }, {
            3, 30, 30
        }, {
            2, 53, 53, 59, 54, 58, 55, 57, 56
        }
    };
    public boolean onPlatform;
    public int platformStart;
    public int platformEnd;
    /**
     * Static, so the friction of the last floor any actor landed on is what move() applies to
     * every actor.
     */
    public static int surfaceFriction;
    public SpriteFrame frame;
    /**
     * Current step within frame, advanced by updateFrame and compared with frame.parts.length in
     * think().
     */
    public int frameIndex;
    public int health;
    /**
     * Shots left in the current burst; cooldown counts down only once this reaches 0.
     */
    public int burstLeft;
    public int cooldown;
    /**
     * Half the hit-box width and the full hit-box height in whole pixels, set by spawn and used as
     * the drawing anchor.
     */
    public int halfWidth;
    public int height;


}
