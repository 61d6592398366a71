/*
 * Enemy runs one of four enemy behaviours, selected by kind. Each call to update advances its
 * timers and moves it between three Level.slots through stepMove. It also runs a timed attack
 * phase from LevelTables and fires bullets built from the path set by setPath into
 * Assets.lists[0]. drawScene and drawTrail render the result. Several fields are static and so
 * shared by every Enemy: bulletImage, shadowImage, resetPending and stunned. The constructor
 * resets resetPending and stunned, so a new enemy clears whatever the previous one left.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The enemy kind is 11, 12, 13 or 14, and it picks the behaviour in the
 * constructor, update and drawScene. frameTimer and tickCount count update calls, while
 * nextMoveTime and lastHitTime use the same units as the now argument.
 */
public final class Enemy extends AnimatedSprite implements FrameListener {

    /**
     * Index into the current timing table: pathSteps for kinds 11 and 14, spawnCounts and
     * spawnKinds for kind 12, and spawnGaps for kind 13. It returns to 0 whenever a phase ends.
     */
    public int animStep;

    /**
     * Frame used for the 13 stacked copies in drawTrail. It is set to 4 when a phase starts, then
     * to pathLengths[animStep] as advanceFrame moves on.
     */
    public int trailFrame;

    /**
     * Used only by kind 13: a second sprite placed at a random spawn point, drawn behind the enemy
     * while phase is not 0.
     */
    public AnimatedSprite target;

    /**
     * Per-step x distances taken from stepTable[0]. stepMove increments stepIndex before reading,
     * so steps[0] is never applied as a distance.
     */
    public int[] steps;

    /**
     * Static, so fireBullets in every instance uses the images passed to the most recently
     * constructed Enemy.
     */
    public static Image bulletImage;

    public static Image shadowImage;

    /**
     * When true, the next stepMove call picks a slot direction before stepping. It is set again
     * after each run and each 4000 wait.
     */
    public boolean turnPending = true;

    /**
     * 0 means idle and 1 means an attack animation is running. The per-kind code in update starts
     * and ends it.
     */
    public int phase;

    public boolean started;

    /**
     * Current index into Level.slots, kept within 0..2 by stepMove.
     */
    public int slot;

    /**
     * Up to three distinct x values from the path, filled by setPath.
     */
    public int[] slotX;

    /**
     * +1 or -1. It is the direction of the next slot change and of the x step in stepMove.
     */
    public int slotDir;

    public int stepIndex;

    /**
     * Kind 12 reads indices 0..3 and kind 13 reads 0..5, so the arrays need at least four or six
     * entries.
     */
    public int[] spawnY;

    public int[] spawnX;

    /**
     * Starts at 200. Kinds 12 and 14 begin a new attack only while it is above 0.
     */
    public int health;

    /**
     * Facing state: 0 moving left, 1 neutral, 2 moving right. stepMove puts it back to 1 at the
     * end of each run. Kind 13 acts only while it is 1.
     */
    public int turnState;

    /**
     * Alternates 0 and 1 in advanceFrame. It is the body frame drawn last by drawTrail.
     */
    public int currentFrame;

    public AnimatedSprite body;

    /**
     * Vertical shift of the trail in drawTrail. It is image height / 9 for kind 11, for example 10
     * for a 90-pixel image, and 0 for kind 14.
     */
    public int offsetY;

    /**
     * Index into LevelTables.spawnDelays that wraps to 0 at the end of the table.
     */
    public int cycleIndex;

    /**
     * Kind 13 shows imageNormal when the chosen spawn x lies right of the player and imageAlt
     * otherwise.
     */
    public Image imageNormal;

    public Image imageAlt;

    /**
     * The three kind 14 sprites that are launched downward together.
     */
    public AnimatedSprite[] children;

    public Image childImage;

    /**
     * Counts up to 4, then resets and calls stepMove. For kinds 11 and 13 this runs stepMove on
     * every fourth update.
     */
    public int tickCount;

    /**
     * Set when a kind 14 child passes the bottom of the screen in drawScene. It makes update
     * relaunch all three children once 8000 has passed since lastHitTime.
     */
    public static boolean resetPending = true;

    /**
     * While true, kind 14 children are neither updated nor drawn. update clears it 8000 after
     * lastHitTime.
     */
    public static boolean stunned = false;

    /**
     * Time of the last child relaunch. Both the stun expiry and the next relaunch wait 8000 after
     * it.
     */
    public long lastHitTime;

    public static boolean paused;

    /**
     * stepMove does nothing before this time unless the current slot turns state 1 or 4 between
     * runs.
     */
    public long nextMoveTime;

    /**
     * FrameData entries; fireBullets spawns one bullet per entry.
     */
    public Stack path;

    /**
     * Cap on the live count that fireBullets checks: lists[0].size minus one, plus lists[3].size.
     */
    public int maxBullets;

    public long frameTimer;

    /**
     * Only when animStep > 0: draws 13 copies of body, each one body-image height lower than the
     * last, starting offsetY below the enemy. With height 20 and offsetY 10 they land at y+10
     * through y+250.
     */
    public final void drawTrail(Graphics g, int cameraX, int cameraY) {
        if (this.animStep > 0) {
            for (int i = 0; i < 13; i++) {
                this.body.drawFrame(g,
                        (this.position.getPosX() - cameraX),
                        (this.position.getPosY() - cameraY)
                                + (this.body.image.getHeight())
                                * i + this.offsetY, this.trailFrame, Graphics.HCENTER
                                | Graphics.VCENTER);
            }
        }
        // Drawn after the trail so the currentFrame body sits on top of the first copy at the same
        // spot.
        this.body.drawFrame(g,
                (this.position.getPosX() - cameraX),
                (this.position.getPosY() - cameraY)
                        + this.offsetY, this.currentFrame,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Kind 11 restores a full-screen clip. Kind 12 draws only in phase 1 and hides during
     * animSteps 1 and 3, returning early. Kind 13 draws target first. Kind 14 draws its children
     * unless stunned.
     */
    public final void drawScene(Graphics g, int cameraX, int cameraY) {
        if (this.kind == 11) {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        } else {
            if (this.kind == 12) {
                if ((this.phase == 1) && (this.animStep != 1) && (this.animStep != 3)) {
                    drawCurrentFrame(g,
                            this.position.getPosX() - cameraX,
                            this.position.getPosY() - cameraY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            if (this.kind == 13) {
                if (this.phase != 0) {
                    this.target.drawCurrentFrame(g,
                            this.target.position.getPosX()
                                    - cameraX,
                            this.target.position.getPosY()
                                    - cameraY,
                            Graphics.LEFT | Graphics.VCENTER);
                }
            } else if ((this.kind == 14) && (!stunned)) {
                for (int i = 0; i < 3; i++) {
                    // A child below the screen bottom sets resetPending, so update relaunches all
                    // three after the 8000 wait.
                    if (this.children[i].position.getPosY() - cameraY > GameMidlet.screenHeight) {
                        resetPending = true;
                    }
                    this.children[i].drawCurrentFrame(g,
                            this.children[i].position.getPosX()
                                    - cameraX,
                            this.children[i].position.getPosY()
                                    - cameraY,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Drawn last so the enemy appears above its target or children.
        drawCurrentFrame(g,
                this.position.getPosX() - cameraX, this.position
                        .getPosY() - cameraY, Graphics.HCENTER
                        | Graphics.VCENTER);
    }

    /**
     * Per-kind setup picks columns, the bullet cap and extra sprites. The shared steps that follow
     * then derive frame size from columns, so columns must be set before them.
     */
    public Enemy(int x, int y, Image bulletImg, Image shadowImg,
                 Image spriteImage, Image image, int type, int[][] stepTable,
                 int[] spawnXs, int[] spawnYs) {
        this.position = new Position();
        resetPending = true;
        stunned = false;
        this.spawnX = spawnXs;
        this.spawnY = spawnYs;
        this.kind = type;
        this.image = spriteImage;
        if (this.kind == 11) {
            this.columns = 4;
            this.maxBullets = 5;
            this.body = new AnimatedSprite((short) 52, 5, 0);
            // The 9 divisor is applied as it stands; a 90-pixel image gives offsetY 10.
            this.offsetY = (this.image.getHeight() / 9);
            this.cycleIndex = 0;
            this.columns = 3;
        } else if (this.kind == 12) {
            this.maxBullets = 6;
            this.columns = 5;
        } else if (this.kind == 13) {
            this.maxBullets = 3;
            this.imageNormal = Assets.loadImage((short) 50);
            this.imageAlt = Assets.loadImage((short) 51);
            this.target = new AnimatedSprite(this.imageNormal, 3, 2);
            this.columns = 3;
        } else if (this.kind == 14) {
            this.maxBullets = 8;
            this.childImage = GameMidlet.createImage((short) 15,
                    Assets.loadRows(22));
            this.body = new AnimatedSprite((short) 52, 5, 0);
            this.offsetY = 0;
            this.cycleIndex = 0;
            this.children = new AnimatedSprite[3];
            for (int i = 0; i < 3; i++) {
                this.children[i] = new AnimatedSprite(this.childImage, 3, 1);
                this.children[i].position.setPosX(x
                        + (this.frameWidth >> 1));
                this.children[i].position.setPosY(y
                        + (this.frameHeight >> 1));
            }
            this.columns = 1;
        }
        this.phase = 0;
        this.turnState = 1;
        this.frame = 1;
        // The frame range depends on columns, so kind 14 with one column has only frame 0.
        setFrameRange(0, this.columns - 1);
        // A 120-pixel-wide image with 3 columns gives frameWidth 40 and halfWidth 20.
        this.frameWidth = (this.image.getWidth() / this.columns);
        this.frameHeight = this.image.getHeight();
        this.loopMode = 0;
        this.halfWidth = (this.frameWidth >> 1);
        this.steps = stepTable[0];
        bulletImage = bulletImg;
        shadowImage = shadowImg;
        this.slot = 0;
        this.stepIndex = 0;
        this.frameTimer = 0L;
        this.animStep = 0;
        this.slotDir = 1;
        this.position.setPosX(x);
        this.position.setPosY(y);
        this.started = true;
        // Kinds 12 and 14 stop starting attacks once this is no longer above 0.
        this.health = 200;
    }

    /**
     * stepMove uses 0 when moving by -1, 2 when moving by +1, and 1 when waiting.
     */
    public final void setFacing(int n) {
        this.frame = n;
    }

    /**
     * Records up to three distinct x values from the path entries into slotX, in the order
     * first seen. Repeats are skipped, and any distinct values beyond three are ignored. Unfilled
     * slots stay 0.
     */
    public final void setPath(Stack path) {
        final int[] used = {
                -1, -1, -1
        };
        this.slotX = new int[3];
        this.path = path;
        for (int i = 0; i < path.size(); i++) {
            final FrameData entry =
                    (FrameData) path.elementAt(i);
            // A match breaks before an empty slot is claimed, so x values 5, 5, 9, 3, 7 give slotX
            // {5, 9, 3}. An x of -1 matches an empty marker and is never recorded.
            for (int j = 0; j < used.length; j++) {
                if (entry.x == used[j]) {
                    break;
                }
                if (used[j] == -1) {
                    used[j] = entry.x;
                    this.slotX[j] = entry.x;
                    break;
                }
            }
        }
    }

    /**
     * Does nothing if path is null or the cap is already reached. For each path entry it adds a
     * Bullet, stopping as soon as the cap is hit. With maxBullets 5, lists[0].size 3 and
     * lists[3].size 1, count starts at 3, so two bullets are fired.
     */
    public final void fireBullets(int originX) {
        int count = 0;
        count += Assets.lists[0].size - 1;
        count += Assets.lists[3].size;
        if ((null == this.path) || (count >= this.maxBullets)) {
            return;
        }
        for (int i = 0; i < this.path.size(); i++) {
            final FrameData entry =
                    (FrameData) this.path.elementAt(i);
            final Bullet bullet = new Bullet(bulletImage, shadowImage,
                    entry.x, entry.y + (this.image.getHeight() >> 1),
                    Math.abs(Assets.random.nextInt() % 100) + 1,
                    entry.pathX, entry.pathY, true);
            // The spawn y becomes entry.y plus half the enemy's image height plus half the
            // bullet's image height.
            bullet.position.setPosY(bullet.position.getPosY() + (bullet.image.getHeight() >> 1));
            bullet.delay = 0;
            GameScreen.speedOverride = true;
            Assets.lists[0].add(bullet);
            count++;
            if (count >= this.maxBullets) {
                return;
            }
        }
    }

    /**
     * Applies one step of steps per call. After the last step it fires, faces frame 1 and waits
     * 4000 before the next run. slot walks between 0 and 2 and bounces at the ends, so
     * Level.slots needs at least three entries.
     */
    public final void stepMove(long now) {
        this.frame = 1;
        // While waiting, it returns unless the current slot is state 1 or 4 and no run is under
        // way. In that case the wait is cancelled and a new turn is forced.
        if ((now - this.nextMoveTime) < 0L) {
            if (((Level.slots[this.slot].state != 1)
                    && (Level.slots[this.slot].state != 4))
                    || (this.stepIndex != 0)) {
                return;
            }
            this.nextMoveTime = 0L;
            this.turnPending = true;
        }
        if (this.turnPending) {
            // Clamps slot to 0..2 and bounces slotDir at the ends, so nextSlot stays within 0..2.
            if (this.slot <= 0) {
                this.slot = 0;
                this.slotDir = 1;
            } else if (this.slot >= 2) {
                this.slot = 2;
                this.slotDir = -1;
            }
            this.turnPending = false;
            int nextSlot = this.slot + this.slotDir;
            // If both this slot and the next are state 1 or 4, head towards the first slot that is
            // neither. If none is found, slotDir is kept. If only the next slot is such a state,
            // face neutral and wait 4000 instead. For example, states {2, 1, 3} at slot 0 with
            // direction +1 wait; {1, 1, 2} move towards slot 2.
            if ((Level.slots[nextSlot].state == 1)
                    || (Level.slots[nextSlot].state == 4)) {
                if (((Level.slots[this.slot].state == 1)
                        || (Level.slots[this.slot].state == 4))) {
                    for (int i = 0; i < Level.slots.length; i++) {
                        if ((Level.slots[i].state == 1)
                                || (Level.slots[i].state == 4)) {
                            continue;
                        }
                        this.slotDir = ((i > this.slot) ? 1 : -1);
                        break;
                    }
                } else {
                    this.turnPending = true;
                    this.turnState = 1;
                    setFacing(1);
                    this.nextMoveTime = (now + 4000L);
                    return;
                }
            }
            this.slot += this.slotDir;
        }
        // With steps of length 4, three calls move by steps[1], steps[2] and steps[3], and the
        // fourth fires and starts the 4000 wait.
        this.stepIndex += 1;
        if (this.stepIndex >= this.steps.length) {
            this.turnPending = true;
            fireBullets(this.position.getPosX());
            this.stepIndex = 0;
            this.turnState = 1;
            setFacing(1);
            this.nextMoveTime = (now + 4000L);
        } else {
            // Lets the next call, four updates later, step again without waiting.
            this.nextMoveTime = now;
            int newX;
            if (this.slotDir == 1) {
                newX = this.position.getPosX() + this.steps[this.stepIndex];
                if ((this.kind == 13) || (this.kind == 11)) {
                    this.frame = 2;
                }
            } else {
                newX = this.position.getPosX() - this.steps[this.stepIndex];
                if ((this.kind == 13) || (this.kind == 11)) {
                    this.frame = 0;
                }
            }
            // Glides to the new x over 3 frames rather than jumping.
            this.position.glideXTo(newX, 3);
        }
    }

    /**
     * Flips currentFrame whenever frameTimer is a multiple of 5, including 0 right after a reset.
     * Each animStep lasts pathSteps[animStep] ticks. Entering a step shows pathLengths at that
     * index, so pathLengths needs as many entries as pathSteps. Reaching the last index ends the
     * phase.
     */
    public final void advanceFrame() {
        if (this.frameTimer % 5L == 0L) {
            this.currentFrame = (this.currentFrame == 0) ? 1 : 0;
        }
        // The end check comes before the timer check, so the last index only ends the phase. With
        // pathSteps of length 3, steps 0 and 1 run for their durations, and the call after
        // entering step 2 ends the phase.
        if (this.animStep >= LevelTables.pathSteps.length - 1) {
            this.phase = 0;
            this.animStep = 0;
            this.frameTimer = 0L;
        } else if (this.frameTimer > LevelTables.pathSteps[this.animStep]) {
            this.trailFrame = LevelTables.pathLengths[(++this.animStep)];
            this.frameTimer = 0L;
        }
    }

    /**
     * Kind-specific timers and decisions run first, then advancePosition, then the phase and
     * facing logic that depends on the new position.
     */
    public final void update(long now, Position playerPos) {
        // Raw fixed-point x, compared after advancePosition so kind 11 can tell which way it
        // moved.
        final int prevX = this.position.posX;
        if (this.kind == 11) {
            this.frameTimer += 1L;
            // The delay is read at the old cycleIndex before it advances and wraps. The phase
            // always starts with trailFrame 4 and currentFrame 0.
            if ((this.phase == 0)
                    && (this.frameTimer > LevelTables.spawnDelays[this.cycleIndex])) {
                this.cycleIndex += 1;
                if (this.cycleIndex >= LevelTables.spawnDelays.length) {
                    this.cycleIndex = 0;
                }
                this.phase = 1;
                this.animStep = 0;
                this.frameTimer = 0L;
                this.currentFrame = 0;
                this.trailFrame = 4;
            }
            this.tickCount += 1;
            if (this.tickCount > 3) {
                this.tickCount = 0;
                stepMove(now);
            }
        } else if (this.kind == 12) {
            // Kind 12 counts time only during a phase, so its table timings start when the phase
            // starts.
            if (this.phase != 0) {
                this.frameTimer += 1L;
            }
        } else if (this.kind == 13) {
            this.tickCount += 1;
            if (this.tickCount > 3) {
                this.tickCount = 0;
                stepMove(now);
            }
            if (this.phase != 0) {
                this.frameTimer += 1L;
            }
        } else if (this.kind == 14) {
            this.frameTimer += 1L;
            // Unlike kind 11, kind 14 fires when a phase starts, and only while health is above 0.
            if ((this.phase == 0)
                    && (this.frameTimer > LevelTables.spawnDelays[this.cycleIndex])
                    && (this.health > 0)) {
                fireBullets(this.position.getPosX());
                this.cycleIndex += 1;
                if (this.cycleIndex >= LevelTables.spawnDelays.length) {
                    this.cycleIndex = 0;
                }
                this.phase = 1;
                this.animStep = 0;
                this.frameTimer = 0L;
                this.currentFrame = 0;
                this.trailFrame = 4;
            }
            if ((stunned)
                    && (now - this.lastHitTime > 8000L)) {
                stunned = false;
            }
            if (!stunned) {
                // Places all three children on the enemy and sends them over 50 frames to a point
                // one screen height below: straight down, half a screen right and half a screen
                // left. lastHitTime is reset, so the next relaunch needs another 8000 even if
                // resetPending is set sooner.
                if (((resetPending)
                        && (now - this.lastHitTime > 8000L))) {
                    this.children[0].position.posX = this.position.posX;
                    this.children[0].position.posY = this.position.posY;
                    this.children[1].position.posX = this.position.posX;
                    this.children[1].position.posY = this.position.posY;
                    this.children[2].position.posX = this.position.posX;
                    this.children[2].position.posY = this.position.posY;
                    this.children[0].position.glideTo(this.position
                                    .getPosX(),
                            this.position.getPosY()
                                    + GameMidlet.screenHeight, 50);
                    this.children[1].position.glideTo(this.position
                                    .getPosX() + (GameMidlet.screenWidth >> 1),
                            this.position.getPosY()
                                    + GameMidlet.screenHeight, 50);
                    this.children[2].position.glideTo(this.position
                                    .getPosX() - (GameMidlet.screenWidth >> 1),
                            this.position.getPosY()
                                    + GameMidlet.screenHeight, 50);
                    resetPending = false;
                    this.lastHitTime = now;
                    stunned = false;
                }
                // Children move and animate only while not stunned.
                for (int i = 0; i < 3; i++) {
                    this.children[i].advancePosition();
                    this.children[i].nextFrame();
                }
            }
        }
        advancePosition();
        if (this.kind == 11) {
            // Facing changes only from the neutral state 1. Once it is 0 or 2 it stays until
            // stepMove puts it back to 1.
            if ((prevX != this.position.posX)
                    && (this.turnState == 1)) {
                this.turnState = ((prevX > this.position.posX) ? 0 : 2);
                setFacing(this.turnState);
            }
            if (this.phase == 1) {
                advanceFrame();
            }
        } else if (this.kind == 12) {
            // An idle kind 12 with health left immediately starts a new phase: it fires, jumps to
            // one of four spawn points (abs(nextInt() % 4) is 0..3) and restarts its animation.
            if ((this.phase == 0) && (this.health > 0)) {
                this.phase = 1;
                fireBullets(this.position.getPosX());
                final int pick = Math.abs(Assets.random.nextInt() % 4);
                this.position.setPosX(this.spawnX[pick]);
                this.position.setPosY(this.spawnY[pick]);
                this.animStep = 0;
                this.frameTimer = 0L;
                this.frame = 0;
            }
            // Each animStep lasts spawnCounts[animStep] ticks and then shows spawnKinds at the
            // next index. Reaching the last spawnKinds index ends the phase, so spawnCounts needs
            // at least spawnKinds.length - 1 entries.
            if (this.animStep >= LevelTables.spawnKinds.length - 1) {
                this.phase = 0;
                this.frameTimer = 0L;
                this.animStep = 0;
                this.frame = 0;
            } else if (this.frameTimer > LevelTables.spawnCounts[this.animStep]) {
                this.frame = LevelTables.spawnKinds[(++this.animStep)];
                this.frameTimer = 0L;
            }
        } else if (this.kind == 13) {
            // Kind 13 acts only while neutral. Setting turnState to 2 below blocks it until
            // stepMove resets it.
            if (this.turnState != 1) {
                return;
            }
            if (this.phase == 0) {
                // The roll is 1..10 and values 1..5 skip this attack, so roughly half the chances
                // are skipped.
                if (Math.abs(Assets.random.nextInt() % 10) + 1 < 6) {
                    this.turnState = 2;
                    return;
                }
                this.phase = 1;
                // abs(nextInt() % 6) gives 0..5, so spawnX and spawnY need six entries.
                final int pick = Math.abs(Assets.random.nextInt() % 6);
                this.target.image = ((this.spawnX[pick] > playerPos
                        .getPosX())
                        ? this.imageNormal
                        : this.imageAlt);
                this.target.position.setPosX(this.spawnX[pick]);
                this.target.position.setPosY(this.spawnY[pick]);
            } else if (this.animStep >= LevelTables.spawnGaps.length) {
                this.phase = 0;
                this.frameTimer = 0L;
                this.animStep = 0;
                this.target.frame = 0;
            } else if (this.frameTimer > LevelTables.spawnGaps[this.animStep]) {
                this.target.nextFrame();
                this.animStep += 1;
                if (this.animStep >= (this.target.columns * 2) - 1) {
                    this.phase = 0;
                    this.animStep = 0;
                    this.target.frame = 0;
                }
                this.frameTimer = 0L;
            }
        } else if ((this.kind == 14)
                && (this.phase == 1)) {
            advanceFrame();
        }
    }
}
