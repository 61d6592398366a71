/*
 * Runs a stack of menu pages held as a table of thirteen Seeded items. Each item's kind picks both
 * its drawing in paint and its key handler in keyPressed. enterItem prepares an item, pushes the
 * current one onto history and makes it current, and goBack pops it. Key handlers turn keys into
 * action codes for performAction, which opens items 0 to 12 (codes 100 to 112), goes back, starts
 * a GameScreen, or flips and saves settings. Some actions are deferred: list pages slide out over
 * several paint calls before pendingChoice runs, and a detail choice runs on the paint after phase
 * becomes 1.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * host and the header, footer and corner images are static, so they are shared by every instance.
 * Each constructor overwrites host, and footerImage and cornerImage are loaded only while they are
 * still null.
 */
public final class MenuScreen extends BaseScreen implements FrameListener {
    public static Assets host;
    public int initialItem;
    /**
     * While true, the detail screen shows the rating message instead of the entry picker, and
     * drawSideImages leaves out the right soft key. The first select in handleDetailKey clears it.
     */
    public boolean showingDetail;
    /**
     * Below 4, it picks text 71 and sets the first detail selection. At 4 or more, text 72 is used
     * and the selection is capped at 3. Action 5 resets it to 0.
     */
    public int rating;
    /**
     * Holds the items that were current before each enterItem. The first entry pushed is the null
     * currentItem, from the initGame call.
     */
    public Stack history = new Stack<>();
    public Seeded currentItem;
    public Seeded[] items;
    public String[] menuLabels;
    /**
     * Counts update calls made while not paused. Slider and arrow frames advance when it is a
     * multiple of 10, and the cursor when it is a multiple of 3.
     */
    public int frameCounter;
    /**
     * Vertical pixel offset of the page text. handleListKey changes it by one rowHeight per page
     * turn, and computePages resets it to 0.
     */
    public int scrollY;
    public int lineHeight;
    public int textLength;
    public int panelWidth;
    public int panelHeight;
    public int margin;
    public int textWidth;
    public int rowHeight;
    /**
     * 0 on the first page, 1 on a middle page and 2 on the last. drawItemOptions reads it to
     * choose the soft-key labels.
     */
    public int pagePosition;
    public int page;
    public int pageCount;
    public int rowsPerPage;
    public int scrollStep;
    public int scrollCounter;
    public int paintOffset;
    public int menuTop;
    public int menuBottom;
    public boolean listVisible;
    public boolean listPainted;
    /**
     * Action code held while the list slides out. drawListScreen passes it to performAction once
     * the slide ends.
     */
    public int pendingChoice;
    public int chosenLanguage;
    /**
     * 0 while the detail entry picker is shown, 1 once select has accepted an unlocked entry.
     */
    public int phase;
    /**
     * Index 0 mirrors music, 1 vibration and 2 quick start. They are copied from Robinsons in
     * initGame and after action 5, and flipped with the setting by actions 200, 201 and 400.
     */
    public boolean[] toggles = new boolean[3];
    public static Image headerImage;
    public static Image footerImage;
    public static Image cornerImage;
    public static AnimatedSprite cornerSprite;
    public int leftMargin;
    public AnimatedSprite leftArrow;
    public AnimatedSprite rightArrow;
    public AnimatedSprite cursorSprite;
    public AnimatedSprite scrollBar;
    public AnimatedSprite topSlider;
    public AnimatedSprite bottomSlider;
    public Image previewImage;
    /**
     * Index of the image now held in previewImage, or -1 for none. update reloads the preview
     * whenever this differs from the selection.
     */
    public int loadedIndex;
    public Image lockImage;
    /**
     * Set by stopPlayers. While true, keys go only to handleResumeKey, animations and slides stop,
     * and each screen draws drawMessage over itself.
     */
    public boolean paused;
    /**
     * Set when quick start launches a GameScreen from the menu. drawMenuScreen then calls refresh
     * instead of drawing soft keys.
     */
    public boolean awaitingDialog;
    /**
     * Pixel offset of the list cursor from its first row. handleListKey moves it one line per
     * step, and handleMenuKey resets it after select.
     */
    public int menuOffset;
    /**
     * -1 means no start action. Any other value makes initGame call refresh between loading
     * stages, and the first detail item entered then starts at the rating.
     */
    public int initialAction;

    /**
     * Only stores the arguments. Images, items and layout are all built later in initGame.
     */
    public MenuScreen(Assets host, int startIndex, boolean showDetail, int rating, int action) {
        MenuScreen.host = host;
        this.initialItem = startIndex;
        this.showingDetail = showDetail;
        this.rating = rating;
        this.initialAction = action;
    }

    /**
     * Rebuilds images, sprites, the item table and the layout, then enters initialItem. It must
     * run before paint or keys, because currentItem is set only by that enterItem call.
     */
    public final void initGame() {
        if (initialAction != -1) {
            ((GameMidlet) host).refresh();
        }
        System.gc();
        // A -1 index and a null preview make update load the preview again for a kind 3 item.
        loadedIndex = -1;
        previewImage = null;
        // The header is reloaded on every init because releaseResources clears it. The footer and
        // corner images are never cleared, so they are loaded once.
        headerImage = Assets.loadImage((short) 17);
        if (footerImage == null) {
            footerImage = Assets.loadImage((short) 1201, true);
        }
        Image leftArrowImage = Assets.loadImage((short) 1001);
        Image rightArrowImage = Assets.loadImage((short) 1002);
        Image scrollBarImage = Assets.loadImage((short) 1005);
        Image cornerSpriteImage = Assets.loadImage((short) 1004);
        lockImage = Assets.loadImage((short) 1003);
        if (cornerImage == null) {
            cornerImage = Assets.loadImage((short) 1000);
        }
        if (initialAction != -1) {
            ((GameMidlet) host).refresh();
        }
        cornerSprite = new AnimatedSprite(cornerSpriteImage, 8, 0);
        cursorSprite = new AnimatedSprite((short) 19, 3, 1);
        scrollBar = new AnimatedSprite(scrollBarImage, 3, 2);
        leftArrow = new AnimatedSprite(leftArrowImage, 2, 2);
        rightArrow = new AnimatedSprite(rightArrowImage, 2, 2);
        leftArrow.frame = 0;
        rightArrow.frame = 1;
        bottomSlider = new AnimatedSprite((short) 54, 4, 2);
        // Both sliders share one image. bottomSlider cycles frames 0 to 1 and topSlider frames 2
        // to 3, and each advances every ten update ticks on kind 0 and kind 3 items.
        topSlider = new AnimatedSprite(bottomSlider.image, 4, 2);
        bottomSlider.frame = 0;
        topSlider.frame = 2;
        bottomSlider.setFrameRange(0, 1);
        topSlider.setFrameRange(2, 3);
        leftMargin = 0;
        // Width is frame width times column count. With 16-pixel tiles and 10 columns, for
        // example, that gives 160. The height counts two rows beyond panelRows.
        panelWidth = GameMidlet.panelTiles.frameWidth * GameMidlet.panelColumns.length;
        panelHeight = GameMidlet.panelTiles.frameHeight * (GameMidlet.panelRows.length + 2);
        if (initialAction != -1) {
            ((GameMidlet) host).refresh();
        }
        // Slot n is opened by action code 100 + n. Each Seeded gets a table, its length, a variant
        // and text indices, and some also get an image index and extra values.
        items = new Seeded[13];
        items[6] = new Seeded(LevelTables.routeTableA, LevelTables.routeTableA.length, 2, 36, 15);
        items[9] = new Seeded(LevelTables.anchorTable, LevelTables.anchorTable.length, 0, 25, 3, (short) -1, -1);
        items[2] = new Seeded(LevelTables.routeTableB, LevelTables.routeTableB.length, 0, 30, -1, (short) -1, -1);
        items[1] = new Seeded(LevelTables.routeTableC, LevelTables.routeTableC.length, 2, 27, 4, (short) -1, 2);
        items[3] = new Seeded(LevelTables.routeTableB, LevelTables.routeTableB.length, 0, 29, 6, (short) -1, -1);
        items[4] = new Seeded(LevelTables.rewardTableA, LevelTables.rewardTableA.length, 3, 12, -1, (short) -1, -1);
        items[5] = new Seeded(LevelTables.rewardTableB, LevelTables.rewardTableB.length, 4, 13, -1, (short) -1, -1);
        items[10] = new Seeded(LevelTables.rewardTableC, LevelTables.rewardTableC.length, 3, 14, -1, (short) -1, -1);
        // Slot 0 is built from eventTableB when linkUrl is set, and from eventTableA otherwise.
        // Action 14 opens linkUrl.
        if (GameMidlet.linkUrl != null) {
            items[0] = new Seeded(LevelTables.eventTableB, LevelTables.eventTableB.length, 0, -1, -1);
        } else {
            items[0] = new Seeded(LevelTables.eventTableA, LevelTables.eventTableA.length, 0, -1, -1);
        }
        items[7] = new Seeded(LevelTables.spawnTable, LevelTables.spawnTable.length, 0, 28, -1, (short) -1, -1);
        items[8] = new Seeded(GameMidlet.languageCount);
        items[11] = new Seeded(LevelTables.routeTableD, LevelTables.routeTableD.length, 4, 75, -1, (short) -1, -1);
        // Without linkUrls, or without an entry at linkIndex, slot 12 uses a literal four-row
        // table instead of routeTableE. Action 15 opens linkUrls[linkIndex].
        if (GameMidlet.linkUrls == null || GameMidlet.linkUrls[GameMidlet.linkIndex] == null) {
            items[12] = new Seeded(new int[][]{{371, 0}, {370, 0}, {0, 0}, {368, 100}}, 4, 4, 76, -1, (short) -1, -1);
        } else {
            items[12] = new Seeded(LevelTables.routeTableE, LevelTables.routeTableE.length, 4, 76, -1, (short) -1, -1);
        }
        if (initialAction != -1) {
            ((GameMidlet) host).refresh();
        }
        phase = 0;
        listVisible = true;
        listPainted = false;
        pagePosition = 0;
        scrollStep = 0;
        toggles[0] = Robinsons.musicEnabled;
        toggles[1] = Robinsons.vibrationEnabled;
        toggles[2] = Robinsons.quickStartEnabled;
        scrollCounter = 0;
        scrollY = 0;
        lineHeight = Monster.fontHeight(0);
        // The 4 stored here is then used as the number of lines subtracted from the rows that fit
        // in the panel.
        rowsPerPage = 4;
        // Example: with panelHeight 140 and lineHeight 13, 140 / 14 = 10 lines, minus 4 leaves 6
        // rows per page. rowHeight is then 6 * 14 = 84 pixels, and textWidth is panelWidth minus
        // 44.
        rowsPerPage = panelHeight / (lineHeight + 1) - rowsPerPage;
        margin = 22;
        textWidth = panelWidth - 2 * margin;
        rowHeight = rowsPerPage * (lineHeight + 1);
        menuOffset = 0;
        // These two bound the slide-out. With screenHeight 240 and a 20-pixel bar, menuBottom is
        // 220 and menuTop is (240 / 12) * 8 = 160. The bar rises 2 pixels per paint, so the slide
        // ends once scrollStep passes 30.
        menuBottom = GameMidlet.screenHeight - scrollBar.frameHeight;
        menuTop = (GameMidlet.screenHeight / 12) * 8;
        // Sets currentItem, pushing the still-null previous value onto history.
        enterItem(initialItem);
        if (initialAction != -1) {
            ((GameMidlet) host).refresh();
        }
        // Rewraps texts 36 to 43 in place to textWidth. enterItem does the same for kind 2 items.
        for (int idx = 36; idx < 44; idx++) {
            GameMidlet.texts[idx] = new String(Monster.wrap(0, GameMidlet.texts[idx], textWidth), 0, Monster.wrappedLength);
        }
        // Best scores as strings, drawn right-aligned on the bodyText 25 page. Action 5 rebuilds
        // them.
        menuLabels = new String[4];
        for (int idx = 0; idx < 4; idx++) {
            menuLabels[idx] = Integer.toString(Robinsons.bestScores[idx]);
        }
        // Starting from the current language lets action 300 store a valid value even when no new
        // language was picked.
        chosenLanguage = Robinsons.language;
        if (!host.musicStarted) {
            host.playMusic("/menu.mid", true);
        }
        // Cleared again when a detail entry is accepted in handleDetailKey.
        host.inMenu = true;
        awaitingDialog = false;
        if (initialAction != -1) {
            ((GameMidlet) host).refresh();
        }
    }

    public final void releaseResources() {
        // initGame loads both images again.
        headerImage = null;
        lockImage = null;
    }

    public final void markTime() {
    }

    public final void stopPlayers() {
        // Music is not touched here. handleResumeKey restarts the menu track when the screen is
        // resumed.
        paused = true;
    }

    public final void hideList() {
        // Zeroing both counters makes the slide in drawListScreen start from menuBottom with the
        // panel unshifted.
        scrollStep = 0;
        scrollCounter = 0;
        listVisible = false;
    }

    public final void showList() {
        // Resets the same counters as hideList, but keeps the list drawn in place.
        scrollStep = 0;
        scrollCounter = 0;
        listVisible = true;
    }

    /**
     * Kind 3 shares the menu drawing with kind 0, and kind 4 shares the list drawing with kind 1.
     * Any other kind draws nothing.
     */
    public final void paint(Graphics graphics) {
        switch (currentItem.kind) {
            case 0:
            case 3:
                drawMenuScreen(graphics);
                return;
            case 1:
            case 4:
                drawListScreen(graphics);
                return;
            case 2:
                drawDetailScreen(graphics);
        }
    }

    // Values from 365 upward pick a soft-key label frame in the corner sprite.
    public final void drawSideImages(Graphics graphics, int leftSide, int rightSide) {
        if (!paused) {
            // A negative side takes the high bits of leftKey; the right side uses rightKey.
            if (leftSide < 0) {
                leftSide = Seeded.highBits(currentItem.leftKey);
            }
            // The frame index is the value minus 365, so 367, for example, draws frame 2.
            if (leftSide >= 365) {
                graphics.drawImage(MenuScreen.cornerImage, -4, GameMidlet.screenHeight - MenuScreen.cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                // The labels sit in the bottom corners.
                MenuScreen.cornerSprite.drawFrame(graphics, leftMargin, GameMidlet.screenHeight - 1, leftSide - 365, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The right label is left out while the rating message is up.
            if (!showingDetail) {
                if (rightSide < 0) {
                    rightSide = Seeded.highBits(currentItem.rightKey);
                }
                if (rightSide >= 365) {
                    graphics.drawImage(MenuScreen.cornerImage, (GameMidlet.screenWidth - MenuScreen.cornerImage.getWidth()) + 4, GameMidlet.screenHeight - MenuScreen.cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    MenuScreen.cornerSprite.drawFrame(graphics, GameMidlet.screenWidth - leftMargin, GameMidlet.screenHeight - 1, rightSide - 365, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Picks the two soft-key values from the high bits of values[0] to values[3], by page
     * position. Outside variant 4: the first page gives part0 and part3, a middle page part0 and
     * part1, and the last page part2 and part1. Variant 4 gives part0 and 367, then part0 and
     * part1, then part2 and part3. Items with more than one page must therefore have at least four
     * values.
     */
    public final void drawItemOptions(Graphics graphics) {
        if (!paused) {
            if (pageCount > 1) {
                int part0 = Seeded.highBits(currentItem.values[0]);
                int part1 = Seeded.highBits(currentItem.values[1]);
                int part2 = Seeded.highBits(currentItem.values[2]);
                int part3 = Seeded.highBits(currentItem.values[3]);
                int leftVal;
                int rightVal;
                if (currentItem.variant == 4) {
                    leftVal = part0;
                    rightVal = 367;
                    if (pagePosition == 1) {
                        rightVal = part1;
                    } else if (pagePosition == 2) {
                        leftVal = part2;
                        rightVal = part3;
                    }
                } else {
                    leftVal = part0;
                    rightVal = part3;
                    if (pagePosition == 1) {
                        rightVal = part1;
                    } else if (pagePosition == 2) {
                        rightVal = part1;
                        leftVal = part2;
                    }
                }
                drawSideImages(graphics, leftVal, rightVal);
                return;
            }
            // On a single page, the left label comes from leftKey (the -1). The right label is
            // 367, except in variant 4, where it comes from the last values entry.
            int lastPart = currentItem.variant == 4 ? Seeded.highBits(currentItem.values[currentItem.values.length - 1]) : 367;
            drawSideImages(graphics, -1, lastPart);
        }
    }

    public final void update(long deltaMs) {
        if (!paused) {
            if ((currentItem.kind == 0 || currentItem.kind == 3) && frameCounter % 10 == 0) {
                topSlider.nextFrame();
                bottomSlider.nextFrame();
            }
            // loadedIndex changes only after a successful load, so a failed load is tried again on
            // the next update.
            if (currentItem.kind == 3 && loadedIndex != currentItem.selected) {
                try {
                    previewImage = ImageBank.getImage(currentItem.selected);
                    loadedIndex = currentItem.selected;
                    System.gc();
                } catch (Exception ignored) {
                    // the previous preview stays if loading fails
                }
            }
            if (currentItem.kind == 2 && frameCounter % 10 == 0) {
                leftArrow.nextFrame();
                rightArrow.nextFrame();
            }
            if ((currentItem.variant == 1 || currentItem.variant == 2) && frameCounter % 3 == 0) {
                cursorSprite.nextFrame();
            }
            // The counter stops while paused, which freezes every animation keyed to it.
            frameCounter++;
        }
    }

    /**
     * Kind 4 has no handler here, so its keys are ignored.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            handleResumeKey(keyCode);
            return;
        }
        switch (currentItem.kind) {
            case 0:
                handleMenuKey(keyCode);
                return;
            case 1:
                handleListKey(keyCode);
                return;
            case 2:
                handleDetailKey(keyCode);
                return;
            case 3:
                handleLanguageKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Prepares the item for its kind, then pushes the old currentItem and switches. computePages
     * writes pageCount, page and scrollY as screen fields before the switch, so they belong to the
     * new item.
     */
    public final void enterItem(int index) {
        Seeded item;
        switch ((item = items[index]).kind) {
            case 0:
                if (initialAction == 1) {
                    // Starts on eventTableA.length - 3. The list keys keep selected within 0 to
                    // values.length - 3.
                    item.selected = LevelTables.eventTableA.length - 2 - initialAction;
                }
                // A kind 0 item starts with the list hidden.
                listVisible = false;
                break;
            case 1: {
                // titleText -1 means no title. Otherwise the wrapped title goes into text, and the
                // wrapped body into label.
                if (item.titleText > -1) {
                    item.text = new String(Monster.wrap(0, GameMidlet.texts[item.titleText], textWidth), 0, Monster.wrappedLength);
                }
                int wrapWidth = textWidth;
                // Variant 2 wraps 32 pixels narrower than textWidth, leaving room for the
                // checkboxes that drawListScreen puts left of the label.
                if (item.variant == 2) {
                    wrapWidth -= 32;
                }
                item.label = new String(Monster.wrap(0, GameMidlet.texts[item.bodyText], wrapWidth), 0, Monster.wrappedLength);
                item.selected = 0;
                computePages(item);
                listPainted = false;
                break;
            }
            case 2: {
                for (int idx = 36; idx < 44; idx++) {
                    GameMidlet.texts[idx] = new String(Monster.wrap(0, GameMidlet.texts[idx], textWidth), 0, Monster.wrappedLength);
                }
                // Only the first detail entry after construction with a start action uses the
                // rating; a rating of 5, for example, becomes 3. Clearing initialAction makes
                // later entries start at 0.
                if (initialAction > -1) {
                    initialAction = -1;
                    if (rating < 4) {
                        item.selected = rating;
                    } else {
                        item.selected = 3;
                    }
                } else {
                    item.selected = 0;
                }
                // Seeded.lastOpen marks the highest entry that can be chosen on the detail screen.
                if (item.bodyText == 36) {
                    Seeded.lastOpen = Robinsons.unlockedLevels;
                }
                break;
            }
            // The language picker opens on the language in use.
            case 3:
                item.selected = Robinsons.language;
                break;
        }
        history.push(currentItem);
        currentItem = item;
    }

    /**
     * Paging fields are shared by all items and may hold another item's values, so a list item
     * that is popped gets its pages recomputed.
     */
    public final void goBack() {
        currentItem = (Seeded) history.pop();
        if (currentItem.kind == 1) {
            computePages(currentItem);
        }
    }

    /**
     * Example: with a cell of 14 and 6 rows, a page is 84 pixels. A text 200 pixels tall gives 200
     * / 84 = 2 pages, plus a third for the 32-pixel remainder, since 32 is at least 13. At 90
     * pixels, the 6-pixel remainder adds nothing and the count stays 1.
     */
    public final void computePages(Seeded item) {
        int cell = Monster.fontHeight(0) + 1;
        textLength = Monster.textHeight(0, item.label.toCharArray());
        pageCount = textLength / (cell * rowsPerPage);
        // a partial last page counts only if it holds at least one full line
        if (textLength % (cell * rowsPerPage) != 0 && textLength - ((cell * rowsPerPage) * pageCount) >= cell - 1) {
            pageCount++;
        }
        // titleText 3 forces a single page whatever the text length. Text shorter than one line
        // also ends as one page.
        if (item.titleText == 3) {
            pageCount = 1;
        }
        if (pageCount == 0) {
            pageCount = 1;
        }
        page = 1;
        pagePosition = 0;
        scrollY = 0;
        // textLength is only a scratch value here and is left at 0.
        textLength = 0;
    }

    /**
     * Fills the background and draws the header centred horizontally, a third of the way down. The
     * footer starts at the header's bottom edge, but is raised to end at the screen bottom if it
     * would overflow. The translation is undone before returning, so callers keep screen
     * coordinates.
     */
    public final void drawTitle(Graphics graphics) {
        graphics.setColor(0x1B291F);
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        int titleY = (GameMidlet.screenHeight - headerImage.getHeight()) / 3;
        int titleX = (GameMidlet.screenWidth - headerImage.getWidth()) / 2;
        graphics.translate(titleX, titleY);
        graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int footerY = GameMidlet.screenHeight - footerImage.getHeight();
        int headerH = headerImage.getHeight();
        int bottom = headerH + titleY;
        if (footerY > bottom) {
            footerY = bottom;
        }
        graphics.drawImage(footerImage, (GameMidlet.screenWidth / 2) - titleX, footerY - titleY, Graphics.TOP | Graphics.HCENTER);
        graphics.translate(-titleX, -titleY);
    }

    /**
     * Drawn over every screen while paused: the dialog panel, text 11 centred, and the left
     * soft-key frame 4.
     */
    public final void drawMessage(Graphics graphics) {
        ((GameMidlet) host).drawPanel(graphics, 200, GameMidlet.dialogColumns, GameMidlet.dialogColumnData, LevelTables.stepTimes, LevelTables.stepCounts, 200, 0);
        Monster.drawString(0, graphics, GameMidlet.texts[11], GameMidlet.screenWidth / 2, GameMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(MenuScreen.cornerImage, -4, GameMidlet.screenHeight - MenuScreen.cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        MenuScreen.cornerSprite.drawFrame(graphics, leftMargin, GameMidlet.screenHeight - 1, 4, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Inside the translated block, coordinates are relative to the header's top-left corner. The
     * label or preview sits at y 66, and the sliders at y 29 and y 114.
     */
    public final void drawMenuScreen(Graphics graphics) {
        drawTitle(graphics);
        scrollBar.drawFrame(graphics, GameMidlet.screenWidth / 2, menuTop, 0, 5);
        int headerY = (GameMidlet.screenHeight - headerImage.getHeight()) / 3;
        int headerX = (GameMidlet.screenWidth - headerImage.getWidth()) / 2;
        graphics.translate(headerX, headerY);
        if (currentItem.kind == 0) {
            Monster.drawString(1, graphics, Seeded.labelOf(currentItem.values[currentItem.selected]), (GameMidlet.screenWidth / 2) - headerX, 66 + (lineHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
        } else if (currentItem.kind == 3 && previewImage != null) {
            graphics.drawImage(previewImage, (GameMidlet.screenWidth / 2) - headerX, 66, Graphics.TOP | Graphics.HCENTER);
        }
        topSlider.drawCurrentFrame(graphics, (GameMidlet.screenWidth / 2) - headerX, 29, Graphics.TOP | Graphics.HCENTER);
        bottomSlider.drawCurrentFrame(graphics, (GameMidlet.screenWidth / 2) - headerX, 114, Graphics.TOP | Graphics.HCENTER);
        graphics.translate(-headerX, -headerY);
        // After quick start has begun a game, refresh is called instead of drawing the soft keys.
        if (!awaitingDialog) {
            drawSideImages(graphics, -1, -1);
        } else {
            ((GameMidlet) host).refresh();
        }
        if (paused) {
            drawMessage(graphics);
        }
    }

    /**
     * The list has three states. When visible, it draws the panel and content and sets
     * listPainted. When hidden, it slides the panel away while the bar rises, then runs
     * pendingChoice. For bodyText 13 it runs pendingChoice at once.
     */
    public final void drawListScreen(Graphics graphics) {
        drawTitle(graphics);
        if (listVisible) {
            // The panel is placed so its rows plus two sit against the bottom edge, at 14 pixels
            // per row.
            int listY = GameMidlet.screenHeight - ((GameMidlet.panelRows.length + 2) * 14);
            listPainted = true;
            // paintOffset is 0 here, so the scroll bar draws frame 0 at menuBottom.
            paintOffset = 0;
            ((GameMidlet) host).drawPanel(graphics, 200, GameMidlet.panelColumns, GameMidlet.panelColumnData, GameMidlet.panelRows, GameMidlet.panelRowData, 0, listY);
            scrollBar.drawFrame(graphics, GameMidlet.screenWidth / 2, menuBottom, paintOffset, 5);
            if (currentItem.variant == 1 || currentItem.variant == 2) {
                int cursorW = cursorSprite.frameWidth;
                ((GameMidlet) host).drawPointer(graphics, ((GameMidlet.screenWidth - panelWidth) / 2) + margin + (cursorW / 2), (margin * 2) + (margin / 2) + menuOffset);
                Monster.drawString(0, graphics, currentItem.text, margin, margin - scrollY, Graphics.TOP | Graphics.LEFT);
                int lineH = Monster.fontHeight(0);
                if (currentItem.variant == 2) {
                    Monster.drawString(0, graphics, currentItem.label, (margin * 2) + (margin / 2), margin + (lineH >> 2) + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(255, 255, 255);
                    for (int col = 0; col < currentItem.checkboxes; col++) {
                        // boxX does not depend on col, so the boxes form one column. Only boxY
                        // moves down one line per box: with margin 22 and lineH 13, box 1 is at 44
                        // + 11 + 13 + 1 + 3 = 72.
                        int boxX = (((GameMidlet.screenWidth - panelWidth) / 2) + (margin + cursorW) + (((GameMidlet) host).checkboxSize / 2));
                        int boxY = (margin * 2) + (margin / 2) + (lineH * col) + col + 3;
                        graphics.drawRect(boxX, boxY, ((GameMidlet) host).checkboxSize, ((GameMidlet) host).checkboxSize);
                        int flagIdx = col;
                        // Column 0 reads toggles[0] and column 1 reads toggles[2], skipping
                        // toggles[1]. A third column would read toggles[3], past the end of the
                        // three-element array, so checkboxes must stay at most 2.
                        if (col > 0) {
                            flagIdx++;
                        }
                        if (toggles[flagIdx]) {
                            graphics.fillRect(boxX + 2, boxY + 2, ((GameMidlet) host).checkboxSize - 3, ((GameMidlet) host).checkboxSize - 3);
                        }
                    }
                } else {
                    Monster.drawString(0, graphics, currentItem.label, margin * 2, margin + (lineH >> 2) + 1, Graphics.TOP | Graphics.LEFT);
                }
                // The cursor's y follows menuOffset, which handleListKey keeps in step with
                // selected.
                cursorSprite.drawCurrentFrame(graphics, (((GameMidlet.screenWidth - panelWidth) / 2) + margin), (margin * 2) + (margin / 2) + menuOffset, Graphics.TOP | Graphics.LEFT);
            }
            if (currentItem.variant == 0 || currentItem.variant == 4) {
                if (currentItem.imageIndex > -1) {
                    graphics.drawImage(currentItem.icon, panelWidth - currentItem.icon.getWidth(), panelHeight - currentItem.icon.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // The clip is rowHeight tall, so only one page of rows shows. Raising scrollY by
                // rowHeight brings the next page into the window. The full-screen clip is restored
                // straight after.
                graphics.setClip(margin, margin, textWidth * 2, rowHeight);
                int textY = margin - scrollY - 1;
                Monster.drawString(0, graphics, currentItem.label, margin, textY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                int lineH = Monster.fontHeight(0);
                // bodyText 25 also lists the four scores right-aligned.
                if (currentItem.bodyText == 25) {
                    int labelY = (lineH * 2) + 3;
                    for (int row = 0; row < 4; row++) {
                        Monster.drawString(0, graphics, menuLabels[row], GameMidlet.screenWidth - margin, margin + labelY + ((lineH + 1) * row), Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            if (currentItem.variant == 3) {
                Monster.drawString(0, graphics, currentItem.label, GameMidlet.screenWidth / 2, panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (!listVisible) {
            listPainted = false;
            // An item with bodyText 13 skips the slide: the list is shown again and the pending
            // action runs at once.
            if (currentItem.bodyText == 13) {
                listVisible = true;
                performAction(pendingChoice);
            } else if (menuBottom - (scrollStep * 2) < menuTop) {
                scrollBar.drawCurrentFrame(graphics, GameMidlet.screenWidth / 2, menuTop, 5);
                performAction(pendingChoice);
            } else {
                // scrollStep and scrollCounter rise together, so the offset passed to drawPanel
                // grows as a square: 25 after five paints and 100 after ten. The panel stops being
                // drawn once the offset reaches screenHeight.
                if (scrollStep * scrollCounter < GameMidlet.screenHeight) {
                    int listY = GameMidlet.screenHeight - ((GameMidlet.panelRows.length + 2) * 14);
                    ((GameMidlet) host).drawPanel(graphics, 200, GameMidlet.panelColumns, GameMidlet.panelColumnData, GameMidlet.panelRows, GameMidlet.panelRowData, scrollStep * scrollCounter, listY);
                }
                scrollBar.drawCurrentFrame(graphics, GameMidlet.screenWidth / 2, menuBottom - (scrollStep * 2), 5);
                // The slide advances only on unpaused paints, and the bar frame steps whenever the
                // product of the counters is a multiple of 3.
                if (!paused) {
                    scrollStep++;
                    scrollCounter++;
                    if ((scrollStep * scrollCounter) % 3 == 0) {
                        scrollBar.nextFrame();
                    }
                }
            }
        }
        // Soft keys are drawn in every list state, on top of the panel.
        drawItemOptions(graphics);
        if (paused) {
            drawMessage(graphics);
        }
    }

    public final void drawDetailScreen(Graphics graphics) {
        graphics.setColor(0x3131CD);
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        // The rating message is chosen by rating below 4, and is wrapped to textWidth on every
        // paint.
        if (showingDetail) {
            ((GameMidlet) host).drawPanel(graphics, 200, GameMidlet.dialogColumns, GameMidlet.dialogColumnData, LevelTables.stepTimes, LevelTables.stepCounts, 200, 0);
            String text;
            if (rating < 4) {
                text = new String(Monster.wrap(0, GameMidlet.texts[71], textWidth), 0, Monster.wrappedLength);
            } else {
                text = new String(Monster.wrap(0, GameMidlet.texts[72], textWidth), 0, Monster.wrappedLength);
            }
            Monster.drawString(0, graphics, text, GameMidlet.screenWidth / 2, GameMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawSideImages(graphics, -1, -1);
        } else {
            if (phase == 0) {
                // drawPanel's return value is used as the top y of the title, the description and
                // the arrows.
                int textTop = ((GameMidlet) host).drawPanel(graphics, 200, GameMidlet.dialogColumns, GameMidlet.dialogColumnData, LevelTables.stepTimes, LevelTables.stepCounts, 200, 0);
                // Titles and descriptions are read at consecutive text indices, titleText +
                // selected and bodyText + selected, for selected 0 to 3.
                Monster.drawString(0, graphics, GameMidlet.texts[currentItem.titleText + currentItem.selected], GameMidlet.screenWidth / 2, 14 + textTop, Graphics.TOP | Graphics.HCENTER);
                // Entries above Seeded.lastOpen show the lock image instead of the description, and
                // handleDetailKey ignores select on them.
                if (currentItem.selected <= Seeded.lastOpen) {
                    Monster.drawString(0, graphics, GameMidlet.texts[currentItem.bodyText + currentItem.selected], GameMidlet.screenWidth >> 1, 28 + lineHeight + textTop, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(lockImage, (GameMidlet.screenWidth - lockImage.getWidth()) >> 1, (GameMidlet.screenHeight / 50) + 40 + textTop, Graphics.TOP | Graphics.LEFT);
                }
                // Arrows appear only where selected can still move within 0 to 3.
                if (currentItem.selected > 0) {
                    leftArrow.drawCurrentFrame(graphics, 7, 14 + textTop, Graphics.TOP | Graphics.LEFT);
                }
                if (currentItem.selected < 3) {
                    rightArrow.drawCurrentFrame(graphics, (GameMidlet.screenWidth - 7) - rightArrow.frameWidth, 14 + textTop, Graphics.TOP | Graphics.LEFT);
                }
                drawSideImages(graphics, -1, -1);
            }
            // Phase 1 is set by select in handleDetailKey. The chosen entry's action then runs on
            // the next paint.
            if (phase == 1) {
                ((GameMidlet) host).refresh();
                performAction(Seeded.lowBits(currentItem.values[currentItem.selected]));
            }
        }
        if (paused) {
            drawMessage(graphics);
        }
    }

    /**
     * Selection wraps within 0 to values.length - 3. With seven values, for example, it cycles 0
     * to 4, so the last two entries are never selectable here.
     */
    public final void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (--currentItem.selected < 0) {
                    // After wrapping, at most one extra step is taken past an entry whose high
                    // bits are 9.
                    currentItem.selected = currentItem.values.length - 3;
                }
                // entries with code 9 are skipped unless at least two save slots exist
                if ((Seeded.highBits(currentItem.values[currentItem.selected]) != 9) ||
                    (GameMidlet.languageFiles != null && GameMidlet.languageFiles.length >= 2)) {
                    return;
                }
                currentItem.selected--;
                return;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (++currentItem.selected > currentItem.values.length - 3) {
                    currentItem.selected = 0;
                }
                if ((Seeded.highBits(currentItem.values[currentItem.selected]) != 9) ||
                    (GameMidlet.languageFiles != null && GameMidlet.languageFiles.length >= 2)) {
                    return;
                }
                currentItem.selected++;
                return;
            case Canvas.FIRE:
            case 21:
            case Canvas.KEY_NUM5:
                // With quick start on, select on entry 0 starts the GameScreen directly with mode
                // 1, bypassing performAction. awaitingDialog is set so that drawMenuScreen stops
                // drawing soft keys.
                if (toggles[2] && currentItem.selected == 0) {
                    awaitingDialog = true;
                    host.setScreen(new GameScreen(host, currentItem.selected, 1));
                    return;
                }
                // The slide counters are reset before the leftKey action runs, and menuOffset
                // after it, so a list opened by that action starts with its cursor on the first
                // row.
                showList();
                performAction(Seeded.lowBits(currentItem.leftKey));
                menuOffset = 0;
                return;
            // Key code 22 runs the rightKey action, while 21 acts like FIRE.
            case 22:
                showList();
                performAction(Seeded.lowBits(currentItem.rightKey));
        }
    }

    /**
     * Only select keys resume: they clear paused and start the menu track. Every other key is
     * dropped while paused.
     */
    public final void handleResumeKey(int keyCode) {
        switch (keyCode) {
            case Canvas.FIRE:
            case 21:
            case Canvas.KEY_NUM5:
                paused = false;
                host.playMusic("/menu.mid", true);
        }
    }

    /**
     * Wraps within 0 to values.length - 3 like the main menu, but skips no entries.
     */
    public final void handleLanguageKey(int keyCode) {
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (--currentItem.selected < 0) {
                    currentItem.selected = currentItem.values.length - 3;
                    return;
                }
                return;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (++currentItem.selected > currentItem.values.length - 3) {
                    currentItem.selected = 0;
                    return;
                }
                return;
            case Canvas.FIRE:
            case 21:
            case Canvas.KEY_NUM5:
                // The choice is kept in chosenLanguage and item 10 is opened. Code 300 later writes
                // chosenLanguage to the settings.
                showList();
                chosenLanguage = currentItem.selected;
                performAction(110);
                return;
            case 22:
                // Unlike select, back does not reset the slide counters before acting.
                performAction(Seeded.lowBits(currentItem.rightKey));
        }
    }

    /**
     * Every key is ignored until drawListScreen has painted the list since entering the item. Keys
     * pressed during a slide-out, or before the first paint, are therefore dropped.
     */
    public final void handleListKey(int keyCode) {
        if (listPainted) {
            switch (keyCode) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if ((currentItem.variant == 1 || currentItem.variant == 2) && currentItem.selected > 0) {
                        currentItem.selected--;
                        // menuOffset moves the cursor one line (font height + 1) per row, which
                        // keeps it level with selected.
                        menuOffset -= Monster.fontHeight(0) + 1;
                        return;
                    }
                    return;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    // The upper bound matches the menu's: selected stops at values.length - 3.
                    if ((currentItem.variant != 1 && currentItem.variant != 2) || currentItem.selected >= currentItem.values.length - 3) {
                        return;
                    }
                    currentItem.selected++;
                    menuOffset += Monster.fontHeight(0) + 1;
                    return;
                case Canvas.FIRE:
                case 21:
                case Canvas.KEY_NUM5:
                    // Low bits of leftKey are the action code that select uses on text pages.
                    int choice = Seeded.lowBits(currentItem.leftKey);
                    if (currentItem.variant == 1 || currentItem.variant == 2) {
                        // Choice lists act on the selected row's own code, so a row holding 200,
                        // for example, toggles music without leaving the list.
                        performAction(Seeded.lowBits(currentItem.values[currentItem.selected]));
                        return;
                    }
                    // A single page acts at once only for variant 0 or bodyText 13. Otherwise the
                    // choice waits in pendingChoice until drawListScreen has slid the list out. A
                    // choice of 0 does nothing.
                    if (pageCount == 1) {
                        if (choice == 0) {
                            return;
                        }
                        // The scores page always slides out before acting, even when it has a
                        // single page.
                        if (currentItem.bodyText == 25) {
                            pendingChoice = choice;
                            hideList();
                            page = 1;
                            return;
                        } else {
                            if (currentItem.variant == 0 || currentItem.bodyText == 13) {
                                performAction(choice);
                                return;
                            }
                            pendingChoice = choice;
                            hideList();
                            page = 1;
                            return;
                        }
                    } else if (pagePosition == 2) {
                        // If the list is already hidden, the slide that is running carries on
                        // instead of restarting.
                        if (listVisible) {
                            scrollCounter = 0;
                            scrollStep = 0;
                        }
                        pendingChoice = choice;
                        listVisible = false;
                        return;
                    } else {
                        // Paging state is kept in pagePosition: 0 on the first page, 1 on a middle
                        // page, 2 on the last. page is the 1-based page number, and scrollY
                        // moves one rowHeight per page. With 2 pages the first select jumps
                        // straight to 2. With 3 or more it goes to 1, then to 2 when page
                        // reaches pageCount.
                        scrollY += rowHeight;
                        page++;
                        if (pagePosition == 0) {
                            if (pageCount > 2) {
                                pagePosition = 1;
                            } else if (pageCount == 2) {
                                pagePosition = 2;
                            }
                        }
                        // Trace for three pages: page 1, position 0, then select gives page 2,
                        // position 1, and scrollY = rowHeight. The next select gives page 3, and
                        // since page equals pageCount, position 2. A further select slides out.
                        if (pagePosition != 1 || page != pageCount) {
                            return;
                        }
                        pagePosition++;
                        return;
                    }
                case 22:
                    // bodyText 12 always slides out before running the rightKey action on any page.
                    if (currentItem.bodyText == 12) {
                        hideList();
                        pendingChoice = Seeded.lowBits(currentItem.rightKey);
                        return;
                    }
                    int choice2 = Seeded.lowBits(currentItem.rightKey);
                    if (pageCount == 1) {
                        if (currentItem.variant == 0 || currentItem.bodyText == 13) {
                            performAction(choice2);
                            return;
                        } else {
                            hideList();
                            page = 1;
                            pendingChoice = choice2;
                            return;
                        }
                    } else if (pagePosition == 0) {
                        hideList();
                        page = 1;
                        pendingChoice = choice2;
                        return;
                    } else {
                        // Back scrolls one page up. Leaving the last page returns pagePosition to 1
                        // when there are more than 2 pages, and to 0 otherwise. Variant 4 also
                        // runs the rightKey action after stepping back from the last page.
                        scrollY -= rowHeight;
                        page--;
                        // Stepping back from a middle page to page 1 returns to the first-page
                        // labels.
                        if (pagePosition == 1 && page == 1) {
                            pagePosition = 0;
                        }
                        if (pagePosition != 2) {
                            return;
                        }
                        if (pageCount > 2) {
                            pagePosition = 1;
                        } else if (pageCount == 2) {
                            pagePosition = 0;
                        }
                        if (currentItem.variant == 4) {
                            performAction(choice2);
                            return;
                        }
                        return;
                    }
            }
        }
    }

    /**
     * Left and right move the selection within 0 to 3 and stop at the ends without wrapping.
     */
    public final void handleDetailKey(int keyCode) {
        switch (keyCode) {
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                if (currentItem.selected > 0) {
                    currentItem.selected--;
                    return;
                }
                return;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (currentItem.selected < 3) {
                    currentItem.selected++;
                    return;
                }
                return;
            case Canvas.FIRE:
            case 21:
            case Canvas.KEY_NUM5:
                // Select dismisses the rating message. Item 0 opens only when at least four levels
                // are unlocked; otherwise the entry picker for this item shows.
                if (showingDetail) {
                    showingDetail = !showingDetail;
                    if (Robinsons.unlockedLevels >= 4) {
                        enterItem(0);
                        return;
                    }
                    return;
                }
                if (phase != 0) {
                    return;
                }
                // Locked entries ignore select, matching the lock image drawn for them.
                if (currentItem.selected > Seeded.lastOpen) {
                    return;
                }
                // Only phase changes here. drawDetailScreen calls refresh and runs the entry's
                // action on its next paint.
                scrollCounter = 0;
                host.inMenu = false;
                listVisible = false;
                phase = 1;
                return;
            case 22:
                if (phase != 0) {
                    return;
                }
                // The list is marked hidden and the slide counters zeroed before the rightKey
                // action runs.
                listVisible = false;
                scrollStep = 0;
                scrollCounter = 0;
                performAction(Seeded.lowBits(currentItem.rightKey));
                return;
            default:
                return;
        }
    }

    // Action codes 100 to 112 open the menu item (code - 100).
    public final void performAction(int action) {
        // Action 1 runs the low bits of the selected value, so a value whose low bits are 103
        // opens item 3.
        switch (action) {
            case 1:
                performAction(Seeded.lowBits(currentItem.values[currentItem.selected]));
                return;
            case 2:
                goBack();
                return;
            case 3:
                // Starts the game on the selected entry with mode 1, the same call that quick
                // start makes.
                host.setScreen(new GameScreen(host, currentItem.selected, 1));
                return;
            case 4:
                host.running = false;
                return;
            case 5:
                // After the reset, toggles, music and score labels are re-read. Only entry 0 stays
                // open, rating goes back to 0, and action 2 returns to the previous item.
                Robinsons.resetProgress();
                toggles[0] = Robinsons.musicEnabled;
                toggles[1] = Robinsons.vibrationEnabled;
                toggles[2] = Robinsons.quickStartEnabled;
                if (!Robinsons.musicEnabled) {
                    host.stopMusic();
                }
                for (int idx = 0; idx < 4; idx++) {
                    menuLabels[idx] = Integer.toString(Robinsons.bestScores[idx]);
                }
                Seeded.lastOpen = 0;
                rating = 0;
                performAction(2);
                return;
            default:
                // Only codes 100 to 112 match the thirteen items. Any other unlisted code is
                // ignored.
                if (action >= 100 && action < 113) {
                    enterItem(action - 100);
                }
                return;
            case 14:
                try {
                    // A failing platformRequest is ignored, and the menu still goes back.
                    GameMidlet.midlet.platformRequest(GameMidlet.linkUrl);
                } catch (Exception ignored) {
                }
                performAction(2);
                return;
            case 15:
                try {
                    GameMidlet.midlet.platformRequest(GameMidlet.linkUrls[GameMidlet.linkIndex]);
                } catch (Exception ignored) {
                }
                // After the request, item 0 opens instead of going back.
                performAction(100);
                return;
            case 200:
                // The checkbox flag and the stored setting flip together, so they stay in step,
                // and the change is saved at once.
                toggles[0] = !toggles[0];
                Robinsons.musicEnabled = !Robinsons.musicEnabled;
                if (Robinsons.musicEnabled) {
                    host.playMusic("/menu.mid", true);
                } else {
                    host.stopMusic();
                }
                Robinsons.saveSettings();
                return;
            case 201:
                toggles[1] = !toggles[1];
                Robinsons.vibrationEnabled = !Robinsons.vibrationEnabled;
                Robinsons.saveSettings();
                return;
            case 300:
                // The language picked in handleLanguageKey is stored and its texts loaded, then
                // saved before item 0 opens.
                Robinsons.language = chosenLanguage;
                ((GameMidlet) host).loadLanguage(chosenLanguage);
                Robinsons.saveSettings();
                performAction(100);
                return;
            case 400:
                // This is the flag that handleMenuKey checks before starting a game directly from
                // entry 0.
                toggles[2] = !toggles[2];
                Robinsons.setQuickStartEnabled(!Robinsons.quickStartEnabled);
                Robinsons.saveSettings();
        }
    }
}
