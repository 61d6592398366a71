/*
 * Draws and animates one horizontal strip image cut into equal-width frames, and gives simple hit
 * tests around a Position. setImage or a constructor derives the frame size and halfWidth from the
 * image and resets the frame range. nextFrame moves the frame cursor by frameStep inside
 * [minFrame, maxFrame] according to loopMode. drawFrame clips to one frame and restores the
 * caller's clip afterwards. The hit tests compare squared distances from position with halfWidth
 * or a given radius.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    public Image image;

    public int frame;

    public int minFrame;

    public int maxFrame;

    public int columns;

    public int frameWidth;

    public int frameHeight;

    public int loopMode;

    /**
     * Signed change per nextFrame call; it starts at 1 and only bounce mode flips its sign.
     */
    public int frameStep;

    public int halfWidth;

    public Position position;

    /**
     * SpriteGroup treats a negative value as free to be targeted and sets 1 while a unit is locked
     * onto this sprite.
     */
    public int state;

    public int kind;

    public int spareB;

    public final void setImage(Image image, int columns, int loopMode)
    {
        this.image = image;
        this.columns = columns;
        if (image != null)
        {
            // Integer division: a 100-pixel-wide image with 3 columns gives 33-pixel frames. A
            // null image leaves the old frame size in place.
            frameWidth = this.image.getWidth() / columns;
            frameHeight = this.image.getHeight();
        }
        setFrameRange(0, columns - 1);
        this.loopMode = loopMode;
        halfWidth = frameWidth >> 1;
        frameStep = 1;
    }

    public final int getTopY()
    {
        // Position is the frame centre, so subtracting half the height gives the top edge: posY
        // 100 with a 20-pixel frame gives 90.
        return position.getPosY() - (frameHeight >> 1);
    }

    public void advancePosition()
    {
        position.tick();
    }

    /**
     * The caller's clip is restored afterwards.
     */
    public final void drawFrame(Graphics g, int x, int y, int frameIndex, int anchor)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if ((anchor & Graphics.RIGHT) != 0)
            x -= frameWidth;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= frameWidth >> 1;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= frameHeight;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= frameHeight >> 1;
        // clip to a single frame of the horizontal strip
        g.setClip(x, y, frameWidth, frameHeight);
        // Shifting the whole strip left by frameIndex frames puts the wanted frame under the clip:
        // frame 2 of 32-pixel frames is drawn from x - 64.
        g.drawImage(image, x - (frameIndex * frameWidth), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawCurrentFrame(Graphics g, int x, int y, int anchor)
    {
        drawFrame(g, x, y, frame, anchor);
    }

    /**
     * Mode 0 holds at maxFrame, 1 wraps to minFrame and 2 bounces; any other mode leaves frame
     * outside the range. Bounce with range 0..2: frame 2 steps to 3, the step becomes -1, and
     * frame goes back two to 1.
     */
    public final void nextFrame()
    {
        frame += frameStep;
        if (frame < minFrame || frame > maxFrame)
            switch (loopMode)
            {
                case 0:
                    frame = maxFrame;
                    break;

                case 1:
                    frame = minFrame;
                    break;

                case 2:
                    frameStep = -frameStep;
                    frame += frameStep << 1;
                    break;

                default:
                    break;
            }
    }

    public final void setFrameRange(int i, int j)
    {
        minFrame = i;
        maxFrame = j;
        if (frame < i)
            frame = i;
        else if (frame > j)
            frame = j;
    }

    /**
     * Squared distances avoid a square root. The test is strict: with halfWidth 16, an offset of
     * 10 and 12 (244 < 256) hits, but an offset of exactly 16 does not.
     */
    public final boolean isWithinRadius(int x, int y, boolean flag)
    {
        int dx = position.getPosX() - x;
        int dy = position.getPosY() - y;
        if (dx * dx + dy * dy < halfWidth * halfWidth)
            return true;
        else
            return false;
    }

    public final boolean isNearWithin(int x, int y, int radius)
    {
        int dx = position.getPosX() - x;
        int dy = position.getPosY() - y;
        if (dx * dx + dy * dy < radius * radius)
            return true;
        else
            return false;
    }

    public final boolean isNear(int x, int y)
    {
        return isWithinRadius(x, y, false);
    }

    public final boolean isAlignedX(int x)
    {
        if (Math.abs(x - position.getPosX()) < halfWidth)
            return true;
        else
            return false;
    }

    /**
     * Leaves image and position null, so a caller must set them before drawing, moving or
     * hit-testing.
     */
    public AnimatedSprite()
    {
    }

    /**
     * Creates a sprite from the image with the given id, split into the given number of frames
     */
    public AnimatedSprite(short imageId, int columns, int loopMode)
    {
        position = new Position();
        image = Assets.loadImage(imageId);
        this.columns = columns;
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight();
        setFrameRange(0, columns - 1);
        this.loopMode = loopMode;
        position = new Position();
        halfWidth = frameWidth >> 1;
        frameStep = 1;
    }

    /**
     * Creates a sprite from the given image, split into the given number of frames
     */
    public AnimatedSprite(Image image, int columns, int loopMode)
    {
        // position must exist first because setImage never creates one.
        position = new Position();
        setImage(image, columns, loopMode);
    }
}
