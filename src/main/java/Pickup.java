import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A weapon lying in the arena. Its kind is its type: 5, 4 and 6 give the modes 0, 1 and 5, and
 * the hidden types 51 and 52 give the modes 2 and 3.
 */
public final class Pickup extends AnimatedSprite implements FrameListener {

    /**
     * The weapon mode it gives.
     */
    public int value;

    public boolean collected;

    /**
     * Shown and waiting to be picked up.
     */
    public boolean armed;

    /**
     * Used up at the first touch, as the hidden types are.
     */
    public boolean expired;

    /**
     * The source is not kept.
     */
    public Pickup(Image image, int x, int y, int frame, int type, Object source) {
        super(image, 1, 1);
        this.frame = frame;
        this.kind = type;
        this.position.setPosX(x);
        this.position.setPosY(y);
        if (type == 4) {
            this.value = 1;
        } else if (type == 6) {
            this.value = 5;
        } else if (type == 51) {
            this.value = 2;
        } else if (type == 52) {
            this.value = 3;
        } else {
            this.value = 0;
        }
        this.armed = true;
        this.expired = type > 6;
    }

    public final void draw(Graphics g, int camX, int camY) {
        if (this.armed) {
            drawCurrentFrame(g, this.position.getPosX() - camX, this.position.getPosY() - camY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
