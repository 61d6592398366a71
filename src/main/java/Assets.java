import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The canvas base: the current screen and the music state, and the lists, random source, images
 * and palette rows that the game shares.
 */
public abstract class Assets extends Canvas {

    /**
     * 0 the machine and the boss's walkers, 1 pickups, 2 unused, 3 walkers near the player, 4 bosses.
     */
    public static ObjectList[] lists = new ObjectList[5];

    public static Random random = new Random();

    /**
     * One update's movement in 8.8 fixed point, so 256 moves a whole step.
     */
    public static int timeStep = 256;

    private static int[][] rows;

    private static Hashtable kept = new Hashtable();

    public boolean running;

    public boolean inMenu;

    public boolean musicEnabled = true;

    /**
     * Set while a music player runs.
     */
    public boolean musicPlaying;

    /**
     * Set while music is asked for, whether or not the phone can play it.
     */
    public boolean musicStarted;

    public BaseScreen screen;

    /**
     * The screen that the loop switches to before its next update.
     */
    public BaseScreen nextScreen;

    public abstract void playMusic(String name, boolean loop);

    public abstract void stopMusic();

    /**
     * The switch waits for the loop, so a screen may ask for it in the middle of its own paint or
     * update.
     */
    public final void setScreen(BaseScreen screen) {
        this.nextScreen = screen;
    }

    /**
     * Releases the old screen and loads the new one; paint shows the loading progress meanwhile.
     */
    public final void switchScreen() {
        BaseScreen old;
        BaseScreen next;
        synchronized (this) {
            old = this.screen;
            next = this.nextScreen;
            this.screen = null;
            this.nextScreen = null;
        }
        if (old != null) {
            old.releaseResources();
        }
        stopMusic();
        next.initGame();
        next.markTime();
        synchronized (this) {
            this.screen = next;
        }
    }

    public static Image loadImage(short id) {
        return loadImage(id, false);
    }

    /**
     * With keep set the image stays loaded and later loads of the id return it.
     */
    public static Image loadImage(short id, boolean keep) {
        Short key = new Short(id);
        Image image = (Image) kept.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                return null;
            }
            if (keep) {
                kept.put(key, image);
            }
        }
        return image;
    }

    /**
     * Palette row i of /rows.bin: pairs of colours, each first colour to be replaced by the second.
     */
    public static int[] loadRows(int i) {
        if (rows == null) {
            try {
                DataInputStream in = new DataInputStream(Assets.class.getResourceAsStream("/rows.bin"));
                rows = new int[in.readUnsignedByte()][];
                for (int row = 0; row < rows.length; row++) {
                    rows[row] = new int[in.readUnsignedByte()];
                    for (int j = 0; j < rows[row].length; j++) {
                        rows[row][j] = in.readInt();
                    }
                }
                in.close();
            } catch (IOException e) {
                return new int[0];
            }
        }
        return rows[i];
    }

    /**
     * A number from 0 to n, both included.
     */
    public static int randomInt(int n) {
        return Math.abs(random.nextInt() % (n + 1));
    }

    /**
     * The squared distance between the two points.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return dx * dx + dy * dy;
    }
}
