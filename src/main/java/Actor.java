import javax.microedition.lcdui.Graphics;

/**
 * A game entity: the player (kind 0), a level object built from a record, a script spawn, or a
 * HUD/portrait/icon actor made with Actor() whose sprite is set later. The current animation is
 * the state id on the actor's sprite set. Positions are world pixels of the feet (bottom centre)
 * for level actors and screen pixels for HUD actors.
 */
final class Actor
{
    // Object kind -> "/5" sprite set, -1 for none.
    static final int[] kindSpriteSets = {0, 1, -1, 3, -1, 5, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, -1, -1, -1, -1, -1, 21, -1, -1};
    // Per difficulty: health lost on an enemy touch, frames the player cannot be hurt after a hit,
    // walking enemy speed and boss speed (px per frame).
    static final int[] touchDamages = {10, 15, 20};
    static final int[] invulnerableTimes = {50, 40, 30};
    static final int[] foeSpeeds = {1, 1, 2};
    static final int[] bossSpeeds = {1, 2, 2};

    static Graphics graphics;
    // [1] is the player's health, capped at World.maxHealth.
    static int[] counters = new int[2];
    static boolean continueAvailable;
    static boolean checkpointSaved;
    static Actor bossActor;
    static Actor activeActor;
    static Actor pendingTarget;
    static int pendingTimer;
    static int pendingPhase;
    static boolean crouched;
    static Actor lastSpawned;
    static boolean blinkOn;
    static boolean playerDown;
    static boolean bossFight;
    static boolean needsRedraw;
    static int checkpointFlags;
    static int checkpointState;
    static int touchDamage = touchDamages[0];
    static int invulnerableTime = invulnerableTimes[0];
    static int animVariant;
    static int foeSpeed = foeSpeeds[0];
    static int bossSpeed = bossSpeeds[0];
    static int waveIndex;
    static int spawnTimer;
    static int spawnFlags;

    private static int[] spawnQueue = new int[16];
    private static int spawnCount;
    // left, right, top, bottom camera limits of a kind-23 object (0 = off), or null
    private static int[] cameraLimits;

    int kind;
    int state;
    int posX;
    int posY;
    int worldX;
    int velX;
    int velY;
    boolean facingLeft;
    int flags;
    Actor partner;
    Actor child;
    int z;
    int[] bounds = new int[4];
    int[] attackBounds = new int[4];
    int cameraMode;
    int[] collideBox = new int[4];
    int distanceClass;
    int energy;
    boolean dead;
    int phase;
    int contact;
    int saveSlot = -98;
    int objectId;
    LabelItem sprite;

    private int animFrame;
    private int animTick;
    private int timer;
    private int invulnerable;
    private int homeX;
    private int[] params = new int[4];

    Actor()
    {
        kind = -1;
    }

    /** One level object record: kind, x, y, id, p1..p4 (values is reused by the caller). */
    Actor(short[] values)
    {
        kind = values[0];
        posX = values[1];
        posY = values[2];
        objectId = values[3];
        for (int i = 0; i < 4; i++)
            params[i] = values[4 + i];
        init();
        // A level's player starts the objective tallies afresh (not resetStatics: the results
        // screen unloads the level before it reads them).
        if (kind == 0)
            World.counters[0] = World.counters[2] = World.counters[3] = World.counters[5] = 0;
    }

    private void init()
    {
        homeX = posX;
        if (kind >= 0 && kind < kindSpriteSets.length && kindSpriteSets[kind] != -1)
            sprite = World.getSprite(kindSpriteSets[kind]);
        z = kind == 0 ? 100 : kind == 21 ? 60 : kind == 1 ? 50 : 40;
        if (kind == 1)
        {
            energy = 1;
            state = 1;
            if (params[0] <= 0)
                params[0] = 36;
        }
        else if (kind == 21)
        {
            bossActor = this;
            energy = 900;
            state = 8;
            if (params[0] <= 0)
                params[0] = 72;
        }
    }

    static void resetStatics()
    {
        bossActor = activeActor = pendingTarget = lastSpawned = null;
        pendingTimer = pendingPhase = 0;
        crouched = playerDown = false;
        // no wave foe outlives a reload
        spawnFlags &= ~1;
        checkpointFlags = checkpointState = 0;
        cameraLimits = null;
        touchDamage = touchDamages[World.difficultyLevel];
        invulnerableTime = invulnerableTimes[World.difficultyLevel];
    }

    static boolean intersects(int[] a, int[] b)
    {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static void startWave(int wave)
    {
        waveIndex = wave;
        spawnCount = 0;
    }

    static void addSpawn(int type)
    {
        if (spawnCount < spawnQueue.length)
            spawnQueue[spawnCount++] = type;
    }

    // ---------------------------------------------------------------- per-frame logic

    void update()
    {
        switch (kind)
        {
        case 0:
            updatePlayer();
            break;
        case 1:
        case 21:
            updateFoe();
            break;
        case 2:
        case 22:
        case 3:
        case 5:
            updateTouch();
            break;
        case 12:
            // The key prompt floats over the player and leaves the pool once no script runs.
            posX = World.firstActor.posX;
            posY = World.firstActor.posY - 34;
            if (!World.hasActiveEntries())
                World.unregisterActor(this);
            break;
        }
        animate();
    }

    /** Moves by dx, dy and advances the animation. */
    void update(int dx, int dy)
    {
        posX += dx;
        posY += dy;
        animate();
    }

    private void animate()
    {
        if (++animTick >= 4)
        {
            animTick = 0;
            animFrame++;
        }
    }

    void setState(int s)
    {
        if (s != state)
        {
            state = s;
            animFrame = 0;
            animTick = 0;
        }
    }

    private void updatePlayer()
    {
        boolean jump = World.jumpRequested;
        World.jumpRequested = false;
        if (phase == 0)
        {
            // First frame: a continue hands back the flags and state saved at the checkpoint.
            phase = 1;
            // the level's music starts with play
            World.playLevelMusic();
            flags |= checkpointFlags;
            if (checkpointState != 0)
                setState(checkpointState);
        }
        // A continue is offered while the save holds a checkpoint; fresh starts write 0 there.
        continueAvailable = checkpointSaved = World.saveData[22] != 0 || World.saveData[23] != 0;
        // a camera reset clears the limits, so they are applied again every frame
        if (cameraLimits != null)
        {
            World.cameraLimitLeft = cameraLimits[0];
            World.cameraLimitRight = cameraLimits[1];
            World.cameraLimitTop = cameraLimits[2];
            World.cameraLimitBottom = cameraLimits[3];
        }
        if (invulnerable > 0)
            invulnerable--;
        boolean ground = velY >= 0 && onGround();
        int dir = World.isKeyDown(0x2040) ? 1 : World.isKeyDown(0x1010) ? -1 : 0;
        switch (state)
        {
        case 48: // down: the continue screen follows
            velX = 0;
            if (timer > 0)
                timer--;
            else
                World.setScreen(33);
            break;
        case 56: // hurt, knocked back
            if (ground && --timer <= 0)
                setState(0);
            break;
        case 10: // attack on the ground
        case 49: // attack in the air
            if (state == 10)
                velX = 0;
            if (--timer <= 0)
                setState(ground ? 0 : 33);
            break;
        default:
            if (ground)
            {
                // Keys '1' and '3' (masks 2 and 8) jump up-left and up-right.
                if (World.wasKeyPressed(2))
                    dir = -1;
                else if (World.wasKeyPressed(8))
                    dir = 1;
                velX = dir * 2;
                if (jump || World.wasKeyPressed(10))
                {
                    velY = -9;
                    setState(32);
                }
                else if (World.wasKeyPressed(0x10020))
                {
                    timer = 12;
                    setState(10);
                }
                else if (World.isKeyDown(0x8100))
                {
                    velX = 0;
                    setState(8);
                }
                else
                    setState(dir != 0 ? 1 : 0);
            }
            else if (World.wasKeyPressed(0x10020))
            {
                timer = 10;
                setState(49);
            }
            else if (dir != 0)
                velX = dir * 2;
            if (dir != 0)
                facingLeft = dir < 0;
        }
        move();
        ground = velY >= 0 && onGround();
        if (!ground && (state == 0 || state == 1 || state == 8 || state == 32 && velY >= 0))
            setState(33);
        else if (ground && (state == 32 || state == 33))
            setState(0);
        crouched = state == 8;
        playerDown = state == 48;
        int reach = facingLeft ? -20 : 20;
        attackBounds[0] = Math.min(posX, posX + reach);
        attackBounds[2] = Math.max(posX, posX + reach);
        attackBounds[1] = posY - 24;
        attackBounds[3] = posY - 6;
        updateWaves();
    }

    private boolean isAttacking()
    {
        return state == 10 || state == 49;
    }

    /** The player takes a hit from an actor at x; at no health it goes down. */
    private void hurt(int x)
    {
        if (invulnerable > 0 || state == 48)
            return;
        // Objective 99 counts the hits taken ("keep it low").
        World.incrementCounter(3);
        counters[1] -= touchDamage;
        World.redrawPending = true;
        velX = x > posX ? -2 : 2;
        if (counters[1] <= 0)
        {
            counters[1] = 0;
            velX = 0;
            timer = 40;
            setState(48);
            return;
        }
        velY = -4;
        timer = 8;
        invulnerable = invulnerableTime;
        setState(56);
    }

    /** Kind 1 walks its patrol; kind 21 sleeps until the player enters its arena, then fights. */
    private void updateFoe()
    {
        Actor p = World.firstActor;
        if (timer > 0)
            timer--;
        if (kind == 21)
        {
            if (phase == 0)
            {
                // Asleep (8, or 0 once its dialog has run) until the player is well inside the
                // arena; then the arena walls the player in and holds the camera until the boss
                // is beaten.
                if (p.posX > posX - params[0] + 24 && p.posX < posX + params[0] - 24 && Math.abs(p.posY - posY) < 60)
                {
                    bounds[0] = posX - params[0];
                    bounds[2] = posX + params[0];
                    bounds[3] = posY + 12;
                    bounds[1] = bounds[3] - 144;
                    cameraMode = 1;
                    World.markBlockedTiles(this);
                    activeActor = pendingTarget = this;
                    bossFight = true;
                    phase = 1;
                    pendingPhase = 1;
                    pendingTimer = 30;
                    setState(0);
                }
                return;
            }
            if (--pendingTimer <= 0)
            {
                // Walk at the player for 60 frames, then stand for 30.
                pendingPhase ^= 1;
                pendingTimer = pendingPhase == 0 ? 60 : 30;
                setState(pendingPhase == 0 ? 2 : 4);
            }
            if (state == 2)
                facingLeft = p.posX < posX;
            velX = state == 2 ? (facingLeft ? -bossSpeed : bossSpeed) : state == 3 ? (facingLeft ? 2 : -2) : 0;
            // it hops over what blocks its way
            if (move() && onGround())
                velY = -8;
        }
        else
        {
            int speed = foeSpeed;
            velX = facingLeft ? -speed : speed;
            if (move() || posX < homeX - params[0] && facingLeft || posX > homeX + params[0] && !facingLeft
                    || velY == 0 && onGround() && !solid(posX + (facingLeft ? -8 : 8), posY))
                facingLeft = !facingLeft;
        }
        boolean touched = intersects(collideBox, p.collideBox);
        if (touched)
            p.hurt(posX);
        boolean hit = timer == 0 && p.isAttacking() && intersects(p.attackBounds, collideBox);
        if (hit)
        {
            timer = 12;
            energy -= kind == 21 ? 100 : 1;
            if (energy <= 0)
                beaten();
        }
        if (kind == 21 && (touched || hit))
        {
            // after landing a blow the boss stands for a moment; a blow taken throws it back
            pendingPhase = 1;
            pendingTimer = hit ? 12 : 30;
            setState(hit ? 3 : 4);
        }
    }

    private void beaten()
    {
        // Objective 101 counts the foes beaten.
        World.addScorePoint();
        World.incrementCounter(5);
        if (kind == 21)
        {
            if (World.focusTarget == this)
                World.clearTarget();
            bossActor = activeActor = pendingTarget = null;
            bossFight = false;
        }
        else if (saveSlot == -98)
        {
            // a wave foe: the next one may come
            spawnFlags &= ~1;
            if (spawnCount == 0)
            {
                spawnFlags |= 4;
                waveIndex++;
            }
        }
        remove();
    }

    private void remove()
    {
        World.unregisterActor(this);
    }

    /** Pickups and triggers act once when the player touches them. */
    private void updateTouch()
    {
        Actor p = World.firstActor;
        if (state != 0 || !intersects(collideBox, p.collideBox))
            return;
        switch (kind)
        {
        case 2:
            state = 1;
            // p4 > 0 starts the level countdown in seconds; World opens screen 12 at zero
            if (params[3] > 0)
            {
                World.countdownActive = true;
                World.countdownMs = params[3] * 1000L;
            }
            int layer = World.findIndex(params[2]);
            if (layer != -1)
                World.startScript(layer);
            break;
        case 22:
            if (!bossFight)
            {
                state = 1;
                writeCheckpoint(p);
            }
            break;
        case 3:
            World.increaseStat();
            remove();
            break;
        case 5:
            World.addScorePoint();
            remove();
            break;
        }
    }

    private static void writeCheckpoint(Actor p)
    {
        byte[] s = World.saveData;
        checkpointFlags = p.flags;
        checkpointState = p.state;
        World.writeShort(s, 22, (short) 1);
        World.writeShort(s, 23, (short) p.posX);
        World.writeShort(s, 25, (short) p.posY);
        World.writeShort(s, 27, (short) (p.facingLeft ? 1 : 0));
        World.writeShort(s, 29, (short) checkpointFlags);
        World.writeShort(s, 31, (short) checkpointState);
        World.writeShort(s, 33, World.maxHealth);
        World.writeShort(s, 35, World.hideTimeout);
        World.writeShort(s, 37, (short) World.totalScore);
        World.writeShort(s, 39, (short) World.counters[0]);
        World.writeShort(s, 41, (short) World.counters[3]);
        World.writeShort(s, 43, (short) (World.counters[2] / 1000));
        World.writeShort(s, 53, (short) World.counters[5]);
        World.checkpointScore = World.score;
        World.checkpointCountdownMs = World.countdownMs;
        for (int i = 0; i < World.activeActors; i++)
        {
            Actor a = World.actorPool[i];
            if (a != null && a.saveSlot >= 0)
                World.saveActorState(a, a.saveSlot);
        }
    }

    /** Sends the queued wave foes one at a time from just outside the view ahead of the player. */
    private void updateWaves()
    {
        if ((spawnFlags & 3) != 2 || spawnCount == 0 || bossFight || World.getSprite(1) == null || ++spawnTimer < 200)
            return;
        spawnTimer = 0;
        int x = facingLeft ? posX - 104 : posX + 104;
        if (solid(x, posY - 48))
            return;
        spawn(1, 1, 1, 50);
        Actor a = lastSpawned;
        lastSpawned = null;
        a.posX = a.homeX = x;
        a.posY = posY - 48;
        a.params[0] = 240;
        a.facingLeft = !facingLeft;
        a.energy = 1 + spawnQueue[--spawnCount];
        spawnFlags |= 1;
    }

    // ---------------------------------------------------------------- movement on the tile map

    private static boolean solid(int x, int y)
    {
        return World.getTile(x < 0 ? -1 : x / 12, y < 0 ? -1 : y / 12) == 20;
    }

    private int halfWidth()
    {
        return kind == 21 ? 14 : kind == 0 ? 6 : 7;
    }

    private int height()
    {
        return kind == 21 ? 38 : kind == 0 ? (state == 8 ? 18 : 28) : kind == 1 ? 22 : kind == 3 || kind == 5 ? 10 : 14;
    }

    private boolean onGround()
    {
        return solid(posX - halfWidth(), posY) || solid(posX + halfWidth() - 1, posY);
    }

    private boolean wallAt(int x)
    {
        for (int y = posY - height(); ; y += 11)
        {
            if (y > posY - 1)
                y = posY - 1;
            if (solid(x, y))
                return true;
            if (y == posY - 1)
                return false;
        }
    }

    /** Applies velX, gravity and velY pixel by pixel; returns true when a wall stopped it. */
    private boolean move()
    {
        boolean blocked = false;
        int hw = halfWidth();
        for (int i = Math.abs(velX); i > 0 && !blocked; i--)
        {
            int step = velX > 0 ? 1 : -1;
            if (wallAt(step > 0 ? posX + hw : posX - hw - 1))
                blocked = true;
            else
                posX += step;
        }
        if (velY < 8)
            velY++;
        for (int i = Math.abs(velY); i > 0; i--)
        {
            if (velY > 0 ? onGround() : solid(posX - hw, posY - height() - 1) || solid(posX + hw - 1, posY - height() - 1))
            {
                velY = 0;
                break;
            }
            posY += velY > 0 ? 1 : -1;
        }
        if (velY > 0 && onGround())
            velY = 0;
        worldX = posX;
        updateBounds();
        return blocked;
    }

    // ---------------------------------------------------------------- boxes and range

    /** Builds the collision box from the final position and record values. */
    void useBox()
    {
        if (kind == 23)
        {
            cameraLimits = params;
        }
        updateBounds();
    }

    void updateBounds()
    {
        if (kind == 2 || kind == 22)
        {
            collideBox[0] = posX;
            collideBox[1] = posY;
            collideBox[2] = posX + params[0];
            collideBox[3] = posY + params[1];
        }
        else
        {
            collideBox[0] = posX - halfWidth();
            collideBox[1] = posY - height();
            collideBox[2] = posX + halfWidth();
            collideBox[3] = posY;
        }
        // a boss that holds the camera keeps its arena as bounds
        if (cameraMode != 1)
            System.arraycopy(collideBox, 0, bounds, 0, 4);
    }

    /** 0 inside the view, 1 within 64 px of it, 2 farther. */
    void computeDistance()
    {
        int dx = Math.max(World.scrollX - collideBox[2], collideBox[0] - World.scrollX - 128);
        int dy = Math.max(World.scrollY - collideBox[3], collideBox[1] - World.scrollY - 132);
        int d = Math.max(dx, dy);
        distanceClass = d <= 0 ? 0 : d <= 64 ? 1 : 2;
    }

    boolean isInRange()
    {
        updateBounds();
        computeDistance();
        return distanceClass < 2;
    }

    void clearChild()
    {
        child = null;
    }

    void release()
    {
        if (bossActor == this)
            bossActor = null;
        sprite = null;
        partner = child = null;
    }

    void moveTo(int x, int y)
    {
        posX = x;
        posY = y;
        velX = velY = 0;
        updateBounds();
    }

    /** Creates and registers an actor of newKind in newState at newDepth on this actor's spot; it is left in lastSpawned. spriteSet draws it when its kind has none. */
    void spawn(int spriteSet, int newKind, int newState, int newDepth)
    {
        Actor n = new Actor();
        n.kind = newKind;
        n.posX = posX;
        n.posY = posY;
        n.init();
        if (n.sprite == null)
            n.sprite = World.getSprite(spriteSet);
        n.state = newState;
        n.z = newDepth;
        n.useBox();
        World.registerActor(n);
        lastSpawned = n;
    }

    // ---------------------------------------------------------------- drawing

    void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    /** Draws in world space inside the 128x132 view that starts at screen y 28. */
    void render()
    {
        // the player blinks while it cannot be hurt
        if ((invulnerable & 2) == 0)
            drawAt(posX - World.scrollX, posY - World.scrollY + 28);
    }

    /** Draws the HUD at the position given by setPosition. */
    void paint()
    {
        draw(0, 0);
    }

    void draw()
    {
        draw(0, 0);
    }

    /** Draws in screen space at posX + dx, posY + dy. */
    void draw(int dx, int dy)
    {
        drawAt(posX + dx, posY + dy);
    }

    private void drawAt(int x, int y)
    {
        if (sprite == null || state >= sprite.animCount || sprite.getFrameCount(state) == 0)
            return;
        sprite.drawSpriteAt(graphics, state, animFrame % sprite.getFrameCount(state), x, y, facingLeft ? 1 : 0, 0, 0);
    }

    /** The current frame's box {left, top, right, bottom} in screen pixels. */
    int[] getBoundingBox()
    {
        int[] box = new int[4];
        if (sprite == null || state >= sprite.animCount || sprite.getFrameCount(state) == 0)
            return box;
        sprite.getFrameBounds(sprite.getFrame(state, animFrame % sprite.getFrameCount(state)), box);
        if (facingLeft)
        {
            int left = box[0];
            box[0] = -box[2];
            box[2] = -left;
        }
        box[0] += posX;
        box[2] += posX;
        box[1] += posY;
        box[3] += posY;
        return box;
    }
}
