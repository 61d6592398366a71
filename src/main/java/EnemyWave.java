import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's weapon. mode picks what a shot is: 0 a rising trio, 1 an anchored pair and 3 a
 * homing pair, each a SpriteGroup in groups; 2 a burst round the player within
 * GameMidlet.hitRange; 5 a beam upward, hitRow + 1 cells long; 6 is drawn over the player.
 */
public final class EnemyWave implements FrameListener {

    public int mode;

    /**
     * A burst or beam is out.
     */
    public boolean active;

    /**
     * The beam's length in cells less one; 13 when it reaches the boss.
     */
    public int hitRow;

    /**
     * 3 when the beam has hit a lane this update.
     */
    public int state;

    /**
     * One cell of the beam.
     */
    public AnimatedSprite cell;

    public Stack groups = new Stack();

    /**
     * The frame that the beam shows.
     */
    public int imageIndex;

    public int startFrame;

    private Position player;

    private Position camera;

    private int playerHeight;

    private int activeTicks;

    private Image shot;

    public EnemyWave(int mode, Position player, Position camera, int playerHeight) {
        this.mode = mode;
        this.player = player;
        this.camera = camera;
        this.playerHeight = playerHeight;
        this.cell = new AnimatedSprite((short) 21, 2, 1);
        this.shot = Assets.loadImage((short) 20);
        this.startFrame = 0;
        this.imageIndex = this.startFrame;
    }

    /**
     * Fires the current mode; a burst or beam fires again only once the last one has ended.
     */
    public final void tick() {
        if (this.mode == 0 || this.mode == 1 || this.mode == 3) {
            this.groups.push(new SpriteGroup(this.shot, this.player.posX, this.player.posY - (this.playerHeight << 7), this.camera, this.mode));
        } else if (!this.active) {
            this.active = true;
            this.activeTicks = 10;
        }
    }

    public final void update(long now, Position playerPosition) {
        for (int i = 0; i < this.groups.size(); i++) {
            SpriteGroup group = (SpriteGroup) this.groups.elementAt(i);
            group.update(playerPosition);
            if (group.finished) {
                this.groups.removeElementAt(i--);
            }
        }
        if (this.active && --this.activeTicks <= 0) {
            this.active = false;
        }
        this.imageIndex = (this.imageIndex + 1) % this.cell.columns;
        this.state = 0;
        // Up to the top of the screen; 13 is kept for a beam that reaches the boss.
        this.hitRow = Math.min(12, (playerPosition.getPosY() - this.camera.getPosY() - this.playerHeight) / this.cell.frameHeight);
    }

    /**
     * Shots are out to be resolved.
     */
    public final boolean isReady() {
        return this.active || !this.groups.isEmpty();
    }

    /**
     * Whether y lies inside the beam above the player.
     */
    public final boolean isNear(int y, int playerY) {
        return y <= playerY && y >= playerY - (this.playerHeight >> 1) - (this.hitRow + 1) * this.cell.frameHeight;
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < this.groups.size(); i++) {
            ((SpriteGroup) this.groups.elementAt(i)).render(g);
        }
        if (!this.active) {
            return;
        }
        int x = this.player.getPosX() - this.camera.getPosX();
        int y = this.player.getPosY() - this.camera.getPosY();
        if (this.mode == 5) {
            for (int row = 0; row <= this.hitRow; row++) {
                this.cell.drawFrame(g, x, y - (this.playerHeight >> 1) - (row + 1) * this.cell.frameHeight, this.imageIndex, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this.mode == 2) {
            g.setColor(0xFFFF80);
            g.drawArc(x - GameMidlet.hitRange, y - GameMidlet.hitRange, GameMidlet.hitRange * 2, GameMidlet.hitRange * 2, 0, 360);
        } else {
            this.cell.drawFrame(g, x, y, this.imageIndex, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
