/** Position stored in 24.8 fixed point, with optional gliding towards a target. */
public final class Position implements FrameListener {

    public int posX;

    public int posY;

    public int targetX;

    public int targetY;

    public int originX;

    public int originY;

    public int framesX;

    public int framesY;

    /**
     * Stores whole pixels as 24.8 fixed point, so 10 becomes 2560. getPosX shifts back and drops
     * the fraction.
     */
    public final void setPosX(int x) {
        this.posX = (x << 8);
    }

    public final void setPosY(int y) {
        this.posY = (y << 8);
    }

    public final int getPosX() {
        return this.posX >> 8;
    }

    public final int getPosY() {
        return this.posY >> 8;
    }

    public final void glideTo(int x, int y, int frames) {
        // The subtraction binds before the shift, so the target is (x - originX) in fixed point.
        this.targetX = (x - this.originX << 8);
        this.targetY = (y - this.originY << 8);
        this.framesX = (this.framesY = frames);
        // Zero frames jumps to the target at once.
        if (frames == 0) {
            this.posX = this.targetX;
            this.posY = this.targetY;
        }
    }

    public final void glideYTo(int y, int frames) {
        this.targetY = (y - this.originY << 8);
        this.framesY = frames;
        if (frames == 0) {
            this.posY = this.targetY;
        }
    }

    public final void glideXTo(int x, int frames) {
        this.targetX = (x - this.originX << 8);
        this.framesX = frames;
        if (frames == 0) {
            this.posX = this.targetX;
        }
    }

    /**
     * Each tick moves by the remaining distance divided by the remaining ticks, so steps are even.
     * The last tick snaps to the target, absorbing division remainders. For example, from 0 to
     * 2560 over 3 frames gives 853, then 1706, then a snap at 2560.
     */
    public final void tick() {
        if (this.framesX > 0) {
            this.framesX -= 1;
            if (this.framesX > 0) {
                this.posX += (this.targetX - this.posX)
                        / (this.framesX + 1);
            } else {
                this.posX = this.targetX;
            }
        }
        if (this.framesY > 0) {
            this.framesY -= 1;
            if (this.framesY > 0) {
                this.posY += (this.targetY - this.posY)
                        / (this.framesY + 1);
            } else {
                this.posY = this.targetY;
            }
        }
    }
}
