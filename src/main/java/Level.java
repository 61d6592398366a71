import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The machine: three lanes between four posts. Each lane has three cells that want the weapon
 * modes of laneGrid rows 0 to 2, filled from the bottom by shots of that mode. A lane is 0
 * waiting, 1 filling, 4 open once its cells are full, so shots rise through it to the boss, and 3
 * spent once it has stayed open for a while. state counts the filled cells; the ninth ends the
 * machine. A fill must come before the deadline in timer, or timeUp is raised and the deadline
 * starts again.
 */
public final class Level extends AnimatedSprite implements FrameListener {

    /**
     * A lane; variant is the weapon mode that its next cell wants.
     */
    public static final class Lane extends AnimatedSprite {
        public int variant;
    }

    public static Lane[] slots;

    /**
     * The four posts, from left to right.
     */
    public static AnimatedSprite[] edges;

    public static Level current;

    public int baseX;

    public long timer;

    public boolean timeUp;

    private int width;

    private int[][] laneGrid;

    private int[] cells = new int[3];

    private long[] openUntil = new long[3];

    private int period;

    private boolean killed;

    private int beamLane = -1;

    private boolean beamSeen;

    private Image goal;

    private Image[] icons;

    private Image[] imagesA;

    private Image[] imagesB;

    private Image key;

    public Level(int width, int y, int level, int[][] laneGrid) {
        this.kind = 9;
        this.position = new Position();
        this.position.setPosY(y);
        this.width = width;
        this.laneGrid = laneGrid;
        this.period = LevelTables.stage_timers[level] * 1000;
        this.timer = System.currentTimeMillis() + this.period;
        current = this;
    }

    /**
     * icons are the pickups of the modes 0, 1 and 5; imagesA and imagesB hold a cell waiting and
     * filled for each mode; fillers are the posts.
     */
    public final void setImages(Image goal, Image start, Image[] icons, Image[] imagesA, Image[] imagesB, Image key, Image[] fillers) {
        this.goal = goal;
        this.icons = icons;
        this.imagesA = imagesA;
        this.imagesB = imagesB;
        this.key = key;
        int laneWidth = start.getWidth();
        int postWidth = fillers[0].getWidth();
        this.frameWidth = 4 * postWidth + 3 * laneWidth;
        this.frameHeight = start.getHeight();
        this.halfWidth = this.frameWidth >> 1;
        this.baseX = (this.width - this.frameWidth) / 2;
        this.position.setPosX(this.baseX + this.halfWidth);
        edges = new AnimatedSprite[4];
        for (int i = 0; i < 4; i++) {
            edges[i] = new AnimatedSprite(fillers[i], 1, 0);
            edges[i].position.setPosX(this.baseX + i * (postWidth + laneWidth));
            edges[i].position.setPosY(this.position.getPosY());
        }
        slots = new Lane[3];
        for (int i = 0; i < 3; i++) {
            slots[i] = new Lane();
            slots[i].position = new Position();
            slots[i].setImage(start, 1, 0);
            // A lane stands at its left edge and its mouth, the bottom where shots come in.
            slots[i].position.setPosX(this.baseX + postWidth + i * (postWidth + laneWidth));
            slots[i].position.setPosY(this.position.getPosY() + this.frameHeight);
            slots[i].variant = this.laneGrid[i][0];
            slots[i].state = 0;
        }
    }

    public static void releaseAll() {
        slots = null;
        edges = null;
    }

    private int laneAt(int x) {
        for (int i = 0; i < slots.length; i++) {
            if (x >= slots[i].position.getPosX() && x <= slots[i].position.getPosX() + slots[i].frameWidth) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The lane that a beam at x reaches, or -1; a beam fills at most once until it leaves the lane.
     */
    public final int findIndex(int x, int mode) {
        int lane = laneAt(x);
        if (lane >= 0) {
            this.beamSeen = true;
            if (this.beamLane != lane) {
                this.beamLane = lane;
                fill(lane, mode);
            }
        }
        return lane;
    }

    /**
     * The lane that a shot at x whose bottom is at bottomY has come into, or -1.
     */
    public final int findSlot(int x, int bottomY, int mode) {
        int lane = laneAt(x);
        if (lane < 0 || bottomY > slots[lane].position.getPosY()) {
            return -1;
        }
        fill(lane, mode);
        return lane;
    }

    /**
     * Fills the lane's next cell when the mode is the one it wants; the lane asks for its next
     * mode from the next update on.
     */
    private void fill(int lane, int mode) {
        Lane slot = slots[lane];
        if ((slot.state == 0 || slot.state == 1) && slot.variant == mode) {
            this.cells[lane]++;
            this.state++;
            this.timer = System.currentTimeMillis() + this.period;
            if (this.cells[lane] == 3) {
                slot.state = 4;
                this.openUntil[lane] = System.currentTimeMillis() + this.period;
            } else {
                slot.state = 1;
            }
        }
    }

    /**
     * Moves the lanes on to the modes they want next, closes lanes that have been open for a
     * deadline's time, and runs the deadline unless held.
     */
    public final void update(long now, boolean hold) {
        for (int i = 0; i < slots.length; i++) {
            if (this.cells[i] < 3) {
                slots[i].variant = this.laneGrid[i][this.cells[i]];
            }
        }
        if (!this.beamSeen) {
            this.beamLane = -1;
        }
        this.beamSeen = false;
        if (this.killed || hold) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].state == 4 && now > this.openUntil[i]) {
                slots[i].state = 3;
            }
        }
        if (now > this.timer) {
            this.timeUp = true;
            this.timer = now + this.period;
        }
    }

    /**
     * Ends the machine: its deadline stops and every lane stays open to the boss.
     */
    public final void kill() {
        this.killed = true;
        this.timeUp = false;
        for (int i = 0; i < slots.length; i++) {
            slots[i].state = 4;
        }
    }

    public final void draw(Graphics g, int camX, int camY) {
        int top = this.position.getPosY() - camY;
        for (int i = 0; i < edges.length; i++) {
            edges[i].drawFrame(g, edges[i].position.getPosX() - camX, top, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < slots.length; i++) {
            Lane lane = slots[i];
            int x = lane.position.getPosX() - camX;
            int mouth = lane.position.getPosY() - camY;
            lane.drawFrame(g, x, top, 0, Graphics.TOP | Graphics.LEFT);
            for (int cell = 0; cell < 3; cell++) {
                int kind = this.laneGrid[i][cell];
                Image image = (cell < this.cells[i]) ? this.imagesB[kind] : this.imagesA[kind];
                g.drawImage(image, x, mouth - (cell + 1) * image.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (cell == this.cells[i] && lane.state != 4 && lane.state != 3) {
                    Image icon = this.icons[kind == 0 ? 0 : kind == 1 ? 1 : 2];
                    g.drawImage(icon, x + (lane.frameWidth >> 1), mouth - cell * image.getHeight() - (image.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            if (lane.state == 4) {
                g.drawImage(this.goal, x, top, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.key, x + (lane.frameWidth >> 1), top + this.goal.getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
