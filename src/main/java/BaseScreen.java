import javax.microedition.lcdui.Graphics;

/**
 * A screen that the canvas runs: the host loads it, hands it keys, updates and paints it, and
 * tells it when the canvas is hidden.
 */
public abstract class BaseScreen {

    public abstract void initGame();

    public abstract void paint(Graphics graphics);

    public abstract void update(long now);

    public abstract void keyPressed(int key);

    public abstract void keyReleased(int key);

    public abstract void releaseResources();

    /**
     * Called when the canvas is hidden, after markTime.
     */
    public abstract void stopPlayers();

    /**
     * Stamps the time at which play stops.
     */
    public abstract void markTime();
}
