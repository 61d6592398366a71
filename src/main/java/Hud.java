import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The messages over play and the keys that answer them. stage: -1 playing, 0 the opening
 * message, 1 level complete, 2 to 5 the tutorial's messages, 6 leaving. playing is set while play
 * runs and finished while it is paused; showExit asks for a key after death.
 */
public final class Hud implements FrameListener {

    public int stage;

    public boolean playing;

    public boolean finished;

    public boolean newBest;

    public boolean showExit;

    private Assets display;

    private int level;

    private int leaveTicks;

    public Hud(Assets display, int level, int mode) {
        this.display = display;
        this.level = level;
        this.stage = 0;
    }

    public final void update() {
        // A message that comes up in play stops it, so its time is not counted.
        if (this.playing && this.stage > 1) {
            GameScreen.instance.markTime();
        }
        if (!this.finished) {
            this.playing = this.stage == -1 || this.stage == 1;
        }
        if (this.stage == 6 && this.leaveTicks > 0 && --this.leaveTicks == 0) {
            GameMidlet.quitRequested = false;
            this.display.setScreen(new MenuScreen(this.display, 0, false, 0, -1));
        }
    }

    /**
     * Select answers a message, the right soft key pauses; on the pause page select resumes and
     * the right soft key quits.
     */
    public final void onKey(int key) {
        boolean select = key == Canvas.FIRE || key == Canvas.KEY_NUM5 || key == 21;
        if (this.stage == 6) {
            return;
        }
        if (this.finished) {
            if (select) {
                this.finished = false;
                this.playing = false;
                this.display.playMusic("/game.mid", true);
            } else if (key == 22) {
                GameMidlet.quitRequested = true;
                finish(15);
            }
        } else if (this.showExit) {
            if (select) {
                finish(15);
            }
        } else if (this.stage == 1) {
            if (select) {
                GameScreen.instance.resetRequested = true;
            }
        } else if (this.stage != -1) {
            if (select) {
                this.stage = -1;
            }
        } else if (key == 22) {
            GameScreen.instance.markTime();
            GameScreen.instance.stopPlayers();
            this.playing = false;
        }
    }

    public final void onKeyReleased(int key) {
    }

    /**
     * Leaves the level for the main menu after the given number of updates.
     */
    public final void finish(int updates) {
        this.stage = 6;
        this.finished = true;
        this.playing = false;
        this.leaveTicks = updates;
    }

    public final void draw(Graphics g) {
        String text = null;
        if (this.stage == 6) {
            return;
        } else if (this.finished) {
            text = GameMidlet.texts[48];
        } else if (this.showExit) {
            text = GameMidlet.texts[47];
        } else if (this.stage == 0) {
            text = GameMidlet.texts[15 + this.level] + "\n\n" + GameMidlet.texts[44];
        } else if (this.stage == 1) {
            text = this.newBest ? GameMidlet.texts[45] + "\n\n" + GameMidlet.texts[46] : GameMidlet.texts[45];
        } else if (this.stage > 1) {
            text = GameMidlet.texts[38 + this.stage];
        }
        if (text == null) {
            // In play the right soft key's label tells that it pauses.
            GameScreen.instance.iconSprite.drawCurrentFrame(g, GameMidlet.screenWidth, GameMidlet.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        ((GameMidlet) this.display).drawPanel(g, 200, GameMidlet.dialogColumns, GameMidlet.dialogColumnData, LevelTables.stepTimes, LevelTables.stepCounts, 200, 0);
        text = new String(Monster.wrap(0, text, GameMidlet.screenWidth - 44), 0, Monster.wrappedLength);
        Monster.drawString(0, g, text, GameMidlet.screenWidth / 2, GameMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}
