/*
 * A walker that follows a path of points, then waits for the player, chases them and at last
 * drifts away. Each update steps the status machine, then advances its position and animation;
 * draw places it against camX and camY with its shadow beneath.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A path walker. status: 1 walking its path, 2 chasing a player who stands still, 3 waiting at
 * its path's end, 4 hit, 5 destroyed and scored, 6 scattered, 7 leaving. state is -1 while no
 * homing shot has locked on it.
 */
public final class Bullet extends AnimatedSprite implements FrameListener {

    public int status;

    /**
     * The weapon mode it was last checked against.
     */
    public int targetMode;

    /**
     * Updates to wait before it starts walking.
     */
    public int delay;

    public int camX;

    public int camY;

    public Image shadow;

    private short[] pathX;

    private short[] pathY;

    private int point;

    private int offsetX;

    private int offsetY;

    private int hitTicks;

    /**
     * The path's points are taken relative to its first point, from where the walker stands.
     */
    public Bullet(Image image, Image shadowImage, int x, int y, int delay, short[] pathX, short[] pathY, boolean fromBoss) {
        super(image, 1, 1);
        this.kind = 1;
        this.state = -1;
        this.status = 1;
        this.shadow = shadowImage;
        this.delay = delay;
        this.pathX = pathX;
        this.pathY = pathY;
        this.position.setPosX(x);
        this.position.setPosY(y);
    }

    public final void update(int playerX, int playerY, int playerHalfWidth, long now, boolean playerMoving) {
        // True once the last glide has no frames left on either axis, so a new point or status
        // change waits for it.
        boolean arrived = this.position.framesX == 0 && this.position.framesY == 0;
        switch (this.status) {
            case 1:
                if (this.delay > 0) {
                    this.delay--;
                } else if (arrived) {
                    // Set once, at the first arrival after the delay: for a walker at x 100 with
                    // pathX[0] 20 the offset is 80, so pathX[1] 30 leads to x 110.
                    if (this.point == 0) {
                        this.offsetX = this.position.getPosX() - this.pathX[0];
                        this.offsetY = this.position.getPosY() - this.pathY[0];
                    }
                    if (++this.point < this.pathX.length) {
                        int x = this.offsetX + this.pathX[this.point];
                        int y = this.offsetY + this.pathY[this.point];
                        // Half the sum of the distances on both axes, at least 1: dx 10 and dy 6
                        // give 8 steps.
                        int steps = (Math.abs(x - this.position.getPosX()) + Math.abs(y - this.position.getPosY())) / 2;
                        this.position.glideTo(x, y, steps > 0 ? steps : 1);
                    } else {
                        this.status = 3;
                    }
                }
                break;
            case 2:
                if (playerMoving) {
                    this.status = 3;
                } else {
                    // One whole unit in 8.8 fixed point toward the player on each axis, so it
                    // moves diagonally while both axes differ.
                    this.position.posX += (playerX > this.position.getPosX() ? 1 : playerX < this.position.getPosX() ? -1 : 0) << 8;
                    this.position.posY += (playerY > this.position.getPosY() ? 1 : playerY < this.position.getPosY() ? -1 : 0) << 8;
                }
                break;
            case 3:
                if (!playerMoving) {
                    this.status = 2;
                }
                break;
            case 4:
                // Seven updates after the hit it counts as destroyed; meanwhile draw skips the odd
                // ticks so it blinks.
                if (++this.hitTicks > 6) {
                    this.status = 5;
                }
                break;
            case 6:
                if (arrived) {
                    this.status = 7;
                }
                break;
            case 7:
                if (arrived) {
                    // Falls two units each update once the glide that scattered it has ended.
                    this.position.posY += 2 << 8;
                }
                break;
            default:
                break;
        }
        // Runs for every status, the destroyed one too.
        advancePosition();
        nextFrame();
    }

    public final boolean collides(int x, int y, int halfWidth) {
        return isNearWithin(x, y, halfWidth + this.halfWidth);
    }

    /**
     * A hit walker blinks; a destroyed one is not drawn.
     */
    public final void draw(Graphics g, int playerX, int playerY) {
        if (this.status == 5 || (this.status == 4 && this.hitTicks % 2 == 1)) {
            return;
        }
        int x = this.position.getPosX() - this.camX;
        int y = this.position.getPosY() - this.camY;
        // Drawn first, half the frame height below the centre, so the sprite covers its upper
        // part.
        g.drawImage(this.shadow, x, y + (this.frameHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        drawCurrentFrame(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
