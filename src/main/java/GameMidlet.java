import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: its loop thread updates and paints the current screen, keys are
 * translated to the codes the screens read, and it holds the texts, the level data and the
 * drawing helpers.
 */
public final class GameMidlet extends Assets implements Runnable, FrameListener {

    public static int screenWidth;

    public static int screenHeight;

    /**
     * The lowest y of the player's centre.
     */
    public static int bottomLimit;

    public static int minX;

    public static int maxX;

    /**
     * The reach of the burst weapon around the player.
     */
    public static int hitRange;

    public static String[] texts;

    public static boolean quitRequested;

    public static MIDlet midlet;

    public static String linkUrl;

    /**
     * One link a language, chosen by linkIndex.
     */
    public static String[] linkUrls;

    public static int linkIndex;

    /**
     * The text files, one a language.
     */
    public static String[] languageFiles;

    /**
     * The number of languages.
     */
    public static int languageCount;

    public static AnimatedSprite panelTiles;

    public static int[] panelColumns;

    public static int[] panelColumnData;

    public static int[] panelRows;

    public static int[] panelRowData;

    public static int[] dialogColumns;

    public static int[] dialogColumnData;

    /**
     * A level's map, one byte a value.
     */
    public static short[] levelData;

    private static DataInputStream in;

    public int checkboxSize;

    private int progress;

    private Player player;

    private boolean painting;

    public GameMidlet(MIDlet midlet) {
        setFullScreenMode(true);
        GameMidlet.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        bottomLimit = screenHeight - 12;
        minX = 8;
        maxX = screenWidth - 8;
        hitRange = screenWidth >> 2;
        int count = 0;
        while (getClass().getResourceAsStream("/texts" + count + ".txt") != null) {
            count++;
        }
        languageCount = count;
        languageFiles = new String[count];
        linkUrls = new String[count];
        for (int i = 0; i < count; i++) {
            languageFiles[i] = "/texts" + i + ".txt";
            linkUrls[i] = midlet.getAppProperty("Link-URL-" + i);
        }
        linkUrl = midlet.getAppProperty("Link-URL");
        loadLanguage(Robinsons.language < count ? Robinsons.language : 0);
        panelTiles = new AnimatedSprite((short) 1006, 12, 0);
        int columns = screenWidth / panelTiles.frameWidth;
        panelColumns = new int[columns];
        panelColumnData = new int[columns];
        for (int i = 0; i < columns; i++) {
            panelColumns[i] = (i == 0) ? 0 : (i == columns - 1) ? 2 : 1;
            panelColumnData[i] = panelColumns[i] + 6;
        }
        dialogColumns = panelColumns;
        dialogColumnData = panelColumnData;
        panelRows = new int[(screenHeight + panelTiles.frameHeight - 1) / panelTiles.frameHeight - 2];
        panelRowData = new int[panelRows.length];
        for (int i = 0; i < panelRows.length; i++) {
            panelRows[i] = 3;
            panelRowData[i] = 5;
        }
        checkboxSize = Monster.fontHeight(0) - 4;
        running = true;
        setScreen(new MenuScreen(this, 7, false, 0, 0));
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (nextScreen != null) {
                switchScreen();
            }
            synchronized (this) {
                if (screen != null) {
                    screen.update(start);
                }
            }
            refresh();
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        stopMusic();
        Robinsons.game = null;
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            if (screen != null) {
                painting = true;
                screen.paint(g);
                painting = false;
                return;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(10, screenHeight / 2, Math.min(progress * 8, screenWidth - 20), 4);
    }

    protected void keyPressed(int keyCode) {
        int key = translate(keyCode);
        synchronized (this) {
            if (screen != null) {
                screen.keyPressed(key);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = translate(keyCode);
        synchronized (this) {
            if (screen != null) {
                screen.keyReleased(key);
            }
        }
    }

    protected void hideNotify() {
        synchronized (this) {
            if (screen != null) {
                screen.markTime();
                screen.stopPlayers();
            }
        }
        stopMusic();
    }

    /**
     * Number keys keep their codes, the soft keys become 21 and 22, and the rest their game action.
     */
    public int translate(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode;
        }
        if (keyCode == -6) {
            return 21;
        }
        if (keyCode == -7) {
            return 22;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * One step of a loading progress, shown at once.
     */
    public void tick() {
        progress++;
        refresh();
    }

    /**
     * Repaints now; asked from within paint, it repaints after it.
     */
    public void refresh() {
        repaint();
        if (!painting) {
            serviceRepaints();
        }
    }

    /**
     * Resets the loading progress; switchScreen stops the level's music.
     */
    public void unload() {
        progress = 0;
    }

    public void playMusic(String name, boolean loop) {
        stopMusic();
        if (!musicEnabled || !Robinsons.musicEnabled) {
            return;
        }
        musicStarted = true;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            musicPlaying = true;
        } catch (Exception e) {
            player = null;
        }
    }

    public void stopMusic() {
        musicStarted = false;
        musicPlaying = false;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    /**
     * Loads the texts of language n, where "\n" in a line stands for a line break.
     */
    public void loadLanguage(int n) {
        String all;
        try {
            all = new String(readAll(languageFiles[n]), "UTF-8");
        } catch (IOException e) {
            all = "";
        }
        int count = 1;
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                count++;
            }
        }
        texts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            StringBuffer line = new StringBuffer();
            for (int j = start; j < end; j++) {
                char c = all.charAt(j);
                if (c == '\\' && j + 1 < end && all.charAt(j + 1) == 'n') {
                    line.append('\n');
                    j++;
                } else if (c != '\r') {
                    line.append(c);
                }
            }
            texts[i] = line.toString();
            start = end + 1;
        }
        linkIndex = n;
    }

    private static byte[] readAll(String name) {
        try {
            InputStream stream = GameMidlet.class.getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = stream.read(buffer); n > 0; n = stream.read(buffer)) {
                data.write(buffer, 0, n);
            }
            stream.close();
            return data.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Image id with each colour of the palette's pairs replaced: palette[2k] becomes palette[2k+1].
     */
    public static Image createImage(short id, int[] palette) {
        Image image = Assets.loadImage(id);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            for (int k = 0; k + 1 < palette.length; k += 2) {
                if ((rgb[i] & 0xFFFFFF) == (palette[k] & 0xFFFFFF)) {
                    rgb[i] = (rgb[i] & 0xFF000000) | (palette[k + 1] & 0xFFFFFF);
                    break;
                }
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Reads the map of the level's section into levelData.
     */
    public static void setLevel(int level, int section) {
        byte[] data = readAll("/m" + level + "_" + section + ".bin");
        levelData = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            levelData[i] = (short) (data[i] & 0xFF);
        }
    }

    /**
     * Opens the objects of the level's section for readByte.
     */
    public static void open(int level, int section) {
        in = new DataInputStream(GameMidlet.class.getResourceAsStream("/l" + level + "_" + section + ".bin"));
    }

    public static int readByte() throws IOException {
        return in.readUnsignedByte();
    }

    public static void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        in = null;
    }

    /**
     * Draws a panel of tiles, columns wide and rows plus two high: the top row's frames come from
     * columns, the bottom row's from columnData, and each middle row has rows[r] on its left,
     * rowData[r] on its right and frame 4 between. It stands offset below top; an offset at the
     * limit centres it. Returns the top of its text area.
     */
    public int drawPanel(Graphics g, int limit, int[] columns, int[] columnData, int[] rows, int[] rowData, int offset, int top) {
        int width = panelTiles.frameWidth;
        int height = panelTiles.frameHeight;
        int x = (screenWidth - columns.length * width) / 2;
        int y = (offset < limit) ? top + offset : (screenHeight - (rows.length + 2) * height) / 2;
        for (int r = 0; r < rows.length + 2; r++) {
            for (int c = 0; c < columns.length; c++) {
                int frame = 4;
                if (r == 0) {
                    frame = columns[c];
                } else if (r > rows.length) {
                    frame = columnData[c];
                } else if (c == 0) {
                    frame = rows[r - 1];
                } else if (c == columns.length - 1) {
                    frame = rowData[r - 1];
                }
                panelTiles.drawFrame(g, x + c * width, y + r * height, frame, Graphics.TOP | Graphics.LEFT);
            }
        }
        return y + height;
    }

    /**
     * Marks the list row under the cursor.
     */
    public void drawPointer(Graphics g, int x, int y) {
        g.setColor(0x2E5A3C);
        g.fillRect(x, y, screenWidth - 2 * x, Monster.fontHeight(0) + 1);
    }
}
