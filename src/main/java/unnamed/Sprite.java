package unnamed;

// Game object whose update and drawing depend on its type tag (1..7); the
// int/boolean fields below are reused across the types.
public final class Sprite implements GameData {
    public int type = 0;
    public int layer = 0;
    // 16.16 fixed-point position and velocity in world units.
    private long x = 0;
    private long y = 0;
    private long vx = 0;
    private long vy = 0;
    public long age = 0;
    // Boxes relative to (x,y): the hit box decides when the sprite has left
    // the world, the hurt box is used by the overlap tests.
    private long hitLeft = 0;
    private long hitRight = 0;
    private long hitTop = 0;
    private long hitBottom = 0;
    private long hurtLeft = 0;
    private long hurtRight = 0;
    private long hurtTop = 0;
    private long hurtBottom = 0;
    public long homeX = 0;
    public long homeY = 0;
    public int cellX = 0;
    public int cellY = 0;
    private int subtype = 0;
    public int damage = 0;
    public boolean spent = false;
    public int variant = 0;
    public int mode = 0;
    private long timer = 0;
    private long radius = 0;
    // pose -> frame offset from 53
    private static final int[] poseTable = new int[4];
    static {
        // Poses 1 and 2 swap frames: the offsets are 0, 2, 1, 3.
        poseTable[1] = 2;
        poseTable[2] = 1;
        poseTable[3] = 3;
    }
    public int pose = 0;
    private int behavior = 0; // sub-state for type-4 sprites
    public boolean shootable = false;
    public int hitPoints = 0;
    public long contactDamage = 0;
    public boolean dying = false;
    public long speed = 0;
    public long angle = 0;
    public Spawner spawner = null;
    public boolean armed = false;
    public long shotTimer = 0;
    // Angle steps applied each time a behaviour-4 sprite comes to a stop.
    private static long[] spinSteps;
    private boolean braking = false;
    private int spinIndex = 0;
    public long spinRate = 0;
    private long turnEndY = 0;
    private boolean turned = false;
    public boolean drawsArrival = false;
    public long orbitAngle = 0;
    private long orbitRadius = 0;
    public int splitLevel = 0;

    public static final Sprite spawn(int type, boolean inPending) {
        Sprite s = new Sprite(type);
        // The split in update() spawns into the pending list. Other spawns from update() go
        // straight to activeSprites.
        if (inPending) GameCanvas.pendingSprites.addElement(s);
        else GameCanvas.activeSprites.addElement(s);
        return s;
    }

    public Sprite(int type) {
        this.type = type;
    }

    // Place at (x,y) and set a velocity of `speed` along `angle` degrees.
    public final void launch(int layer, long x, long y, long speed, int angle) {
        // Angle is in whole degrees and speed in 16.16. With a cosine factor of 0x10000 (1.0) and
        // speed 0x300000 (48.0), vx is 0x300000.
        this.layer = layer;
        this.x = x;
        this.y = y;
        this.vx = GameCanvas.cosFixed(angle) * speed >> 16;
        this.vy = GameCanvas.sinFixed(angle) * speed >> 16;
    }

    // Axis-aligned collision box centered at (x,y) with the given full width/height.
    public final void setHitBox(long width, long height) {
        // -width >> 1 rounds toward negative infinity, so an odd width puts the extra unit on the
        // left/top. Width 3 gives left -2, right 1; 0x300000 gives -0x180000..0x180000.
        this.hitLeft = -width >> 1;
        this.hitTop = -height >> 1;
        this.hitRight = this.hitLeft + width;
        this.hitBottom = this.hitTop + height;
    }

    public final void setHurtBox(long width, long height) {
        this.hurtLeft = -width >> 1;
        this.hurtTop = -height >> 1;
        this.hurtRight = this.hurtLeft + width;
        this.hurtBottom = this.hurtTop + height;
    }

    // Subtype selects the type-1 frame set; damage is what a hit takes from a shootable sprite.
    public final void setPattern(int subtype, int damage) {
        this.subtype = subtype;
        this.damage = damage;
    }

    // Type-2 frame mode and lifetime in ms (0 = unlimited).
    public final void setMode(int mode, long timer) {
        this.mode = mode;
        this.timer = timer;
    }

    // Type-4 setup: drives the per-frame update() switch.
    public final void setBehavior(int behavior, boolean shootable, int hitPoints, long contactDamage) {
        this.behavior = behavior;
        this.shootable = shootable;
        this.hitPoints = hitPoints;
        this.contactDamage = contactDamage;
    }

    // AABB collision: this.hurtBox vs other.hurtBox.
    public final boolean overlaps(Sprite other) {
        long oL = other.x + other.hurtLeft;
        long oT = other.y + other.hurtTop;
        long oR = other.x + other.hurtRight;
        long oB = other.y + other.hurtBottom;
        long mL = this.x + this.hurtLeft;
        long mT = this.y + this.hurtTop;
        long mR = this.x + this.hurtRight;
        long mB = this.y + this.hurtBottom;
        // Comparisons are inclusive, so boxes that only touch along an edge count as overlapping.
        return mL <= oR && oL <= mR && mT <= oB && oT <= mB;
    }

    // Variant of overlaps() for arbitrary AABB given directly.
    public final boolean overlapsRect(long left, long right, long top, long bottom) {
        long mL = this.x + this.hurtLeft;
        long mT = this.y + this.hurtTop;
        long mR = this.x + this.hurtRight;
        long mB = this.y + this.hurtBottom;
        return mL <= right && left <= mR && mT <= bottom && top <= mB;
    }

    // Per-tick mutation. `dt` = elapsed ms; `k` = 16.16 time factor that
    // scales movement.
    public final void update(long dt, long k) {
        // Age advances before the switch, so every threshold below sees time including this tick.
        this.age += dt;
        switch (this.type) {
            case 1: { // moves straight until it leaves the world
                move(k);
                checkBounds();
                break;
            }
            case 2: { // circles its clamped home point until the timer runs out
                long r = 0xc0000;
                // r is 12.0. The home point is pulled in so the circle's centre stays at least
                // that far from each world edge.
                if (this.homeX < r) this.homeX = r;
                if (this.homeX + r > GameCanvas.worldWidth) this.homeX = GameCanvas.worldWidth - r;
                if (this.homeY < r) this.homeY = r;
                if (this.homeY + r > GameCanvas.worldHeight) this.homeY = GameCanvas.worldHeight - r;
                // The radius grows 6.0 per unit of k and stops at 6.0.
                if (this.radius < 0x60000) this.radius = Math.min(0x60000, this.radius + ((k * 0x60000) >> 16));
                // One revolution per 2000 ms of age; age 500 gives 90 degrees.
                int a = (int)(this.age * 360 / 2000) % 360;
                this.x = this.homeX + ((GameCanvas.cosFixed(a) * this.radius) >> 16);
                this.y = this.homeY + ((GameCanvas.sinFixed(a) * this.radius) >> 16);
                // A timer of 0 never counts down. Otherwise the sprite turns into a fade once the
                // timer reaches 0.
                if (this.timer > 0 && (this.timer -= dt) <= 0) {
                    startFade();
                }
                break;
            }
            case 3: { // removed after 1 s
                if (this.age >= 1000) {
                    GameCanvas.removedSprites.addElement(this);
                    return;
                }
                break;
            }
            case 4: { // behaviour-driven mover
                // Death is handled when dying is set, or for a shootable sprite whose hitPoints are
                // 0. This branch returns before move().
                if (this.dying || (this.shootable && this.hitPoints == 0)) {
                    switch (this.behavior) {
                        case 1: { // leave a type-2 sprite at this position
                            Sprite s = spawn(2, false);
                            s.launch(this.layer, this.x, this.y, 0, 0);
                            s.setHitBox(0x300000, 0x300000);
                            s.setHurtBox((this.splitLevel + 1) * 0xc0000L, (this.splitLevel + 1) * 0xc0000L);
                            // nextRandom() & 3 gives 0..3, so the mode is 2..5 and the sprite
                            // lasts 10 s.
                            s.setMode(2 + (GameCanvas2.nextRandom() & 3), 10000);
                            s.homeX = this.x;
                            s.homeY = this.y;
                            break;
                        }
                        case 11: { // split into two smaller copies
                            if (this.splitLevel > 0) {
                                // Example for split level 2: spread is 44 degrees. The two children
                                // head at angle-44 and angle+44 at double speed, with split level 1,
                                // hurt box 24.0 and contact damage 50.0.
                                long spread = (long)(this.splitLevel * 22) << 16;
                                long childSpeed = this.speed << 1;
                                long a = this.angle - spread;
                                int childLevel = this.splitLevel - 1;
                                // Runs exactly twice; a moves on by two spreads between the
                                // children.
                                for (int i = 2; --i >= 0; a += spread << 1) {
                                    Sprite child = spawn(4, true);
                                    child.launch(this.layer, this.x, this.y, childSpeed, (int)(a / 65536));
                                    child.setHitBox(0x300000, 0x300000);
                                    child.setHurtBox((childLevel + 1) * 0xc0000L, (childLevel + 1) * 0xc0000L);
                                    child.setBehavior(11, true, childLevel + 1, (long)(25 + childLevel * 25) << 16);
                                    child.speed = childSpeed;
                                    child.angle = a;
                                    child.splitLevel = childLevel;
                                }
                            }
                            break;
                        }
                    }
                    GameCanvas.onScoreEvent(this.behavior);
                    // The equality test drops the bonus once, when the count first reaches target.
                    if (this.spawner != null && ++this.spawner.count == this.spawner.target) {
                        GameCanvas.spawnBonus(this.x, this.y);
                    }
                    GameCanvas.onAttackerGone(this.behavior);
                    // startFade sets type 7, so later ticks take the fade branch.
                    startFade();
                    return;
                }
                switch (this.behavior) {
                    case 2: // monotonic accelerator
                        // Behaviours guarded by age >= 0 stay idle while age is negative, which
                        // delays their start.
                        if (this.age >= 0) {
                            // Speed grows by 48.0 per unit of k, with no cap.
                            this.speed += ((0x300000 * k) >> 16);
                            updateVelocity();
                        }
                        break;
                    case 3: // on a still axis, swing around the home point
                        if (this.age >= 0) {
                            // Only an axis with zero velocity is overwritten. Amplitude is 6.0 at
                            // 270 degrees per second, so one cycle takes about 1333 ms.
                            if (this.vx == 0) this.x = this.homeX + ((GameCanvas.cosFixed((int)(this.age * 270 / 1000) % 360) * 0x60000) >> 16);
                            if (this.vy == 0) this.y = this.homeY + ((GameCanvas.sinFixed((int)(this.age * 270 / 1000) % 360) * 0x60000) >> 16);
                            updateVelocity();
                        }
                        break;
                    case 4: { // speeds up, slows to a stop, then turns
                        if (this.age >= 0) {
                            // 192.0 per unit of k. Speed climbs to 84.0, then falls to 0 while
                            // braking is true.
                            long rate = ((0xc00000 * k) >> 16);
                            if (!this.braking) {
                                this.speed += rate;
                                if (this.speed >= 0x540000) {
                                    this.braking = true;
                                    this.speed = 0x540000;
                                }
                            } else {
                                this.speed -= rate;
                                if (this.speed < 0) {
                                    this.braking = false;
                                    this.speed = 0;
                                    // The steps are +45, -45, -45, +45 degrees, so after every
                                    // four stops the heading is back where it started.
                                    this.angle += spinSteps[this.spinIndex];
                                    this.spinIndex = (this.spinIndex + 1) & 3;
                                }
                            }
                            updateVelocity();
                        }
                        break;
                    }
                    case 5: { // rotates and ejects 4 sub-projectiles
                        if (this.age > 0) {
                            boolean shot = false;
                            // Fires only on the tick where age crosses 1000 ms, so at most once
                            // per sprite.
                            if (this.armed && this.age - dt < 1000 && this.age >= 1000) shot = true;
                            // Turns one way from 1000 to 2000 ms and back from 3000 to 5000 ms, at
                            // 90 degrees per unit of k scaled by spinRate.
                            if (this.age >= 1000 && this.age < 2000) this.angle += ((90 * k) * this.spinRate) >> 16;
                            if (this.age >= 3000 && this.age < 5000) this.angle -= ((90 * k) * this.spinRate) >> 16;
                            if (shot) {
                                // Four projectiles at 45, 135, 225 and 315 degrees, speed 48.0.
                                for (int a = 45; a < 360; a += 90) {
                                    Sprite s = spawn(4, false);
                                    s.launch(1, this.x, this.y, 0x300000, a);
                                    s.setHitBox(0xc0000, 0xc0000);
                                    s.setHurtBox(0x60000, 0x60000);
                                    s.setBehavior(8, false, 0, 0xa0000);
                                }
                            }
                            updateVelocity();
                        }
                        break;
                    }
                    case 6: { // crosses the world, steps vertically near the side edges, fires periodically
                        if (this.age > 0) {
                            if (this.armed) {
                                this.shotTimer += dt;
                                if (this.shotTimer >= 1100) {
                                    // Resetting to 0 drops the overshoot, so shots come at least
                                    // 1100 ms apart.
                                    this.shotTimer = 0;
                                    // Fires toward the head: 90 degrees when above it, 270 when
                                    // below.
                                    int dir = this.y < GameCanvas.headWorldY ? 90 : 270;
                                    Sprite s = spawn(4, false);
                                    s.launch(1, this.x, this.y, 0x6c0000, dir);
                                    s.setHitBox(0xc0000, 0xc0000);
                                    s.setHurtBox(0x60000, 0x60000);
                                    s.setBehavior(9, false, 0, 0xa0000);
                                }
                            }
                            // Within 24.0 of the side edge it is heading for, it turns vertical.
                            // turned is never cleared, so this happens only once.
                            if (!this.turned && (this.vx < 0 && this.x < 0x180000 || this.vx > 0 && this.x > GameCanvas.worldWidth - 0x180000)) {
                                if (this.y < GameCanvas.headWorldY) {
                                    this.angle = 0x5a0000;
                                    // turnEndY is 24.0 past the current y in the new direction.
                                    this.turnEndY = this.y + 0x180000;
                                } else {
                                    this.angle = 0x10e0000;
                                    this.turnEndY = this.y - 0x180000;
                                }
                                this.turned = true;
                            }
                            // On reaching that y, snap to it and head horizontally toward the
                            // other half: 0 degrees from the left half, 180 from the right.
                            if (this.vy > 0 && this.y >= this.turnEndY || this.vy < 0 && this.y <= this.turnEndY) {
                                this.y = this.turnEndY;
                                this.angle = this.x < (GameCanvas.worldWidth >> 1) ? 0 : 0xb40000;
                            }
                            updateVelocity();
                        }
                        break;
                    }
                    case 7: { // orbits the home point with a growing radius
                        if (this.age >= 0) {
                            // The shift pair cancels, so the phase advances 90 degrees per unit of
                            // k.
                            this.orbitAngle += ((k * 90) << 16) >> 16;
                            // The orbit radius grows 12.0 per unit of k, up to 48.0.
                            this.orbitRadius = Math.min(0x300000, this.orbitRadius + ((0xc0000 * k) >> 16));
                            this.x = this.homeX + ((GameCanvas.cosFixed((int)(this.orbitAngle / 65536) % 360) * this.orbitRadius) >> 16);
                            this.y = this.homeY + ((GameCanvas.sinFixed((int)(this.orbitAngle / 65536) % 360) * this.orbitRadius) >> 16);
                        }
                        break;
                    }
                    case 11: { // bounce off the world edges
                        long r = 0xc0000;
                        // Reflecting only while moving toward the edge keeps the sprite from
                        // flipping back and forth inside the margin. 180 - angle mirrors the x
                        // part; 360 - angle mirrors the y part.
                        if (this.vx < 0 && this.x < r) { this.angle = 0xb40000 - this.angle; updateVelocity(); }
                        if (this.vx > 0 && this.x > GameCanvas.worldWidth - r) { this.angle = 0xb40000 - this.angle; updateVelocity(); }
                        if (this.vy < 0 && this.y < r) { this.angle = 0x1680000 - this.angle; updateVelocity(); }
                        if (this.vy > 0 && this.y > GameCanvas.worldHeight - r) { this.angle = 0x1680000 - this.angle; updateVelocity(); }
                        break;
                    }
                }
                move(k);
                // Leaving the world reports onAttackerGone but skips the score, the bonus count and
                // the fade.
                if (checkBounds()) {
                    GameCanvas.onAttackerGone(this.behavior);
                    return;
                }
                break;
            }
            case 5: { // removed after 1 s, then reports its cell
                if (this.age >= 1000) {
                    GameCanvas.removedSprites.addElement(this);
                    GameCanvas.placeEnergyItem(this.cellX, this.cellY);
                }
                break;
            }
            case 6: { // removed after 1 s, then marks its cell
                if (this.age >= 1000) {
                    GameCanvas.removedSprites.addElement(this);
                    GameCanvas.markTile(this.cellX, this.cellY);
                }
                break;
            }
            case 7: { // fade: removed after 500 ms
                if (this.age >= 500) {
                    GameCanvas.removedSprites.addElement(this);
                }
                break;
            }
        }
    }

    // Per-tick render. (sx, sy) = screen offset.
    public final void render(Surface g, int sx, int sy) {
        int frame = -1;
        boolean flipH = false;
        boolean flipV = false;
        switch (this.type) {
            case 1: { // frame and mirroring from the velocity direction
                switch (this.subtype) {
                    case 1:
                        if (Math.abs(this.vx) > Math.abs(this.vy)) {
                            flipH = this.vx < 0;
                            if (this.vy == 0) frame = 13;
                            else { flipV = this.vy > 0; frame = 14 + this.variant; }
                        } else {
                            flipV = this.vy < 0;
                            if (this.vx == 0) frame = 16;
                            else { flipH = this.vx < 0; frame = 17 + this.variant; }
                        }
                        break;
                    case 2:
                        flipH = this.vx < 0;
                        flipV = this.vy < 0;
                        if (Math.abs(this.vx) > Math.abs(this.vy)) frame = 19;
                        else frame = 20;
                        break;
                }
                break;
            }
            case 2: { // blinks during its last 2 s
                // Timer 0 means unlimited and never blinks. In the last 2 s the sprite is hidden
                // in every other 125 ms slot.
                if (this.timer != 0 && this.timer < 2000 && ((this.timer / 125) & 1) != 0) break;
                switch (this.mode) {
                    // age >> 7 changes the frame every 128 ms: 45, 46, 47, 46.
                    case 1: frame = 45 + bounceOffsets[(int)this.age >> 7 & 3]; break;
                    case 2: frame = 48; break;
                    case 3: frame = 49; break;
                    case 4: frame = 50; break;
                    case 5: frame = 51; break;
                    case 6: frame = 52; break;
                }
                break;
            }
            case 3: { // blinking
                // Visible only in odd 166 ms slots. pose must be 0..3 to index poseTable.
                if (((this.age / 166) & 1) != 0) frame = 53 + poseTable[this.pose];
                break;
            }
            case 4: { // frame by behaviour
                switch (this.behavior) {
                    case 1: frame = 44; break;
                    case 2:
                        if (Math.abs(this.vx) > Math.abs(this.vy)) { frame = 60; flipH = this.vx < 0; }
                        else { frame = 61; flipV = this.vy < 0; }
                        break;
                    case 3: frame = 68; break;
                    case 4: frame = 64; break;
                    case 5: frame = 65; break;
                    case 6: frame = 66; break;
                    case 7:
                        if (this.age >= 0) frame = 67;
                        else if (this.drawsArrival) drawSpray(g, 74, this.x, this.y, -this.age, sx, sy);
                        break;
                    case 8: frame = 69 + bounceOffsets[(int)this.age >> 7 & 3]; break;
                    case 9:
                        if (Math.abs(this.vx) > Math.abs(this.vy)) frame = 72;
                        else frame = 73;
                        break;
                    // Alternates 62 and 63 every 256 ms.
                    case 10: frame = 62 + ((int)this.age >> 8 & 1); break;
                    case 11: frame = 59 - this.splitLevel; break;
                }
                break;
            }
            case 5: { // four copies of frame 75 closing in
                // 1000 - age reaches 0 at 1000 ms. The copies then meet at the centre, and
                // update() removes the sprite.
                drawSpray(g, 75, this.x, this.y, 1000L - this.age, sx, sy);
                break;
            }
            case 6: { // four copies of frame 74 closing in
                drawSpray(g, 74, this.x, this.y, 1000L - this.age, sx, sy);
                break;
            }
            case 7: { // fade animation
                // Age 0..499 gives frames 76..87; age 250 gives 82.
                frame = 76 + ((int)this.age * 12 / 500);
                break;
            }
        }
        // A frame of -1 means nothing is drawn this tick.
        if (frame >= 0) GameCanvas.drawSprite(g, this.x, this.y, sx, sy, frame, flipH, flipV);
    }

    // x += (vx * k) >> 16, y += (vy * k) >> 16.
    private final void move(long k) {
        this.x += (this.vx * k) >> 16;
        this.y += (this.vy * k) >> 16;
    }

    // Returns true if the sprite was culled this tick.
    private final boolean checkBounds() {
        boolean out = false;
        // Culled only when the hit box is fully outside on the side it is moving toward. An axis
        // with zero velocity is never checked.
        if (this.vx < 0 && this.x + this.hitRight < 0) out = true;
        if (this.vx > 0 && this.x + this.hitLeft > GameCanvas.worldWidth) out = true;
        if (this.vy < 0 && this.y + this.hitBottom < 0) out = true;
        if (this.vy > 0 && this.y + this.hitTop > GameCanvas.worldHeight) out = true;
        if (out) {
            GameCanvas.removedSprites.addElement(this);
            return true;
        }
        return false;
    }

    public final void startFade() {
        this.type = 7;
        this.age = 0;
    }

    // Refresh vx,vy from speed + angle via cosFixed/sinFixed LUT.
    private final void updateVelocity() {
        // Angle is in 16.16 degrees. Integer division drops the fraction toward zero, so 0x2d8000
        // (45.5) gives 45.
        int a = (int)(this.angle / 65536);
        this.vx = GameCanvas.cosFixed(a) * this.speed >> 16;
        this.vy = GameCanvas.sinFixed(a) * this.speed >> 16;
    }

    // Draws four copies of a frame around (x,y), rotating and spreading with age.
    private static final void drawSpray(Surface g, int frame, long x, long y, long age, int sx, int sy) {
        // The cast binds before /4. At age 1000 the copies are turned 250 degrees and sit 72.0
        // out. At age 0 all four sit on (x,y).
        int angleDeg = (int)age / 4;
        long r = age * 6 * 0xc0000 / 1000;
        long oy = (GameCanvas.sinFixed(angleDeg) * r) >> 16;
        long ox = (GameCanvas.cosFixed(angleDeg) * r) >> 16;
        GameCanvas.drawSprite(g, x + ox, y + oy, sx, sy, frame, false, false);
        GameCanvas.drawSprite(g, x - ox, y - oy, sx, sy, frame, false, false);
        // The four copies are the offset rotated by 0, 180, 90 and 270 degrees.
        GameCanvas.drawSprite(g, x - oy, y + ox, sx, sy, frame, false, false);
        GameCanvas.drawSprite(g, x + oy, y - ox, sx, sy, frame, false, false);
    }

    static {
        spinSteps = new long[4];
        spinSteps[0] = 0x2d0000;
        spinSteps[1] = -0x2d0000;
        spinSteps[2] = -0x2d0000;
        spinSteps[3] = 0x2d0000;
    }
}
