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

    static GameScreen screen;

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
        waitFor(BaseScreen.class);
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
    static GameScreen play(int level, boolean tutorial) throws InterruptedException {
        Robinsons.setTutorial(tutorial);
        game.setScreen(new GameScreen(game, level, 1));
        screen = (GameScreen) waitFor(GameScreen.class);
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

    /**
     * Takes the walkers and the boss off the arena.
     */
    static void clearArena() {
        synchronized (game) {
            // The first updates take the opening message's time off the deadline.
            run(screen, 3);
            Assets.lists[3].clear();
            Assets.lists[4].clear();
            while (Assets.lists[0].size > 1) {
                Assets.lists[0].removeAt(1);
            }
        }
    }

    static void standAt(int x, int y) {
        screen.player.position.setPosX(x);
        screen.player.position.setPosY(y);
    }

    static void give(int pickupType) {
        screen.inventory.addElement(new Pickup(GameScreen.pickupImages[pickupType], 0, 0, 0, pickupType, null));
        screen.inventory.removeElementAt(0);
    }

    static Bullet walker(int x, int y) {
        Bullet walker = new Bullet(GameScreen.bulletImage, GameScreen.shadowImage, x, y, 10000, new short[] {0}, new short[] {0}, false);
        Assets.lists[3].add(walker);
        return walker;
    }

    /**
     * Fires the selected move under the lane, as often as it takes to fill a cell (a shot may die
     * on its way), and runs until the last shot has ended.
     */
    static void fireUnder(int lane) {
        Level level = (Level) Assets.lists[0].get(0);
        int state = level.state;
        for (int shot = 0; shot < 20 && level.state == state; shot++) {
            standAt(Level.slots[lane].position.getPosX() + 10, screen.player.groundY);
            press(FIRE);
            for (int i = 0; i == 0 || i < 100 && screen.player.weapon.isReady(); i++) {
                run(screen, 1);
            }
        }
    }
}
