import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator's headless mode with the descriptor's properties, once for
 * all tests, and drives it the way the phone does: raw key codes into the canvas.
 */
public abstract class MidletHarness {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameMidlet game;

    static Graphics graphics;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (Robinsons.game == null) {
            System.setProperty("java.awt.headless", "true");
            // The record store is kept in files under target/, so a restart reads it back; the
            // first start finds none, as on a fresh install.
            java.io.File home = new java.io.File("target/home");
            if (game == null) {
                deleteAll(home);
            }
            System.setProperty("user.home", home.getAbsolutePath());
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "Robinsons",
                "--propertiesjad", "src/main/resources/game.jad"});
        }
        game = Robinsons.game;
        graphics = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics();
        waitFor(MenuScreen.class);
    }

    static void deleteAll(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    /**
     * Waits until the loop has switched to a screen of the class.
     */
    static BaseScreen waitFor(Class screenClass) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            synchronized (game) {
                if (game.nextScreen == null && screenClass.isInstance(game.screen)) {
                    return game.screen;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + screenClass.getName() + " but " + game.screen);
    }

    static MenuScreen menu() throws InterruptedException {
        return (MenuScreen) waitFor(MenuScreen.class);
    }

    /**
     * Opens the main menu from wherever the menu is.
     */
    static MenuScreen mainMenu() throws InterruptedException {
        game.setScreen(new MenuScreen(game, 0, false, 0, -1));
        return menu();
    }

    /**
     * Starts the level as the level select does, with the tutorial on or off, and leaves the
     * opening message.
     */
    static GameScreen play(int level, boolean demo) throws InterruptedException {
        Robinsons.save(demo);
        game.setScreen(new GameScreen(game, level, 1));
        GameScreen screen = (GameScreen) waitFor(GameScreen.class);
        synchronized (game) {
            press(FIRE);
            run(screen, 1);
        }
        return screen;
    }

    /**
     * Runs updates and paints of the screen while the loop waits.
     */
    static void run(BaseScreen screen, int updates) {
        synchronized (game) {
            for (int i = 0; i < updates; i++) {
                screen.update(System.currentTimeMillis());
                game.paint(graphics);
            }
        }
    }
}
