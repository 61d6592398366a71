/*
 * Runs one play session: initGame loads the map tables, draws the level's tile background once
 * into the shared offscreen image, reads the level's spawn entries sorted by y into spawnQueue,
 * and in mode 1 builds the first level machine and enemies. Each update, spawnPending pops entries
 * whose y has come within half a screen of the camera. Bullets and pickups go straight into the
 * shared Assets.lists, while types 9 and 11 to 14 are queued in eventQueue for readLevelImages to
 * build. Update then moves every listed object, scores changes and tracks the timer, bonus and
 * completion. Paint draws the background, the lists in layers and the two HUD bars. Images and
 * lists are static or shared, so releaseResources must run before another session starts.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance field is set in initGame and cleared in releaseResources, so other code can reach
 * the live screen through it. Many images are static, so they outlive a single screen object until
 * releaseResources nulls them.
 */
public final class GameScreen extends BaseScreen implements FrameListener {
   /**
    * Each row holds one value per lane; initGame transposes it into laneGrid. Values above 5 get
    * no cell images in readLevelImages.
    */
   public static final int[][] laneLayout = new int[][]{{5, 1, 0}, {0, 5, 1}, {1, 0, 5}, {10, 5, 0}, {1, 10, 1}};
   /**
    * Indexed by level 0 to 3 and subtracted once from every spawn entry's y in spawnPending; for
    * example, level 2 moves each entry 80 up.
    */
   public static final int[] entryOffsetsY = new int[]{104, 132, 80, 128};
   /**
    * Subtracted from each spawn entry's x in spawnPending, so for level 3 an entry read at x 100
    * spawns at x 76.
    */
   public static final int[] entryOffsetsX = new int[]{0, 0, 22, 24};
   /**
    * Holds an enemy entry's y minus the default speed for its type; loadLevel starts it at
    * -268435456 before any entry is read.
    */
   public int lastY;
   public boolean bossBeaten;
   /**
    * readLevel pushes the entries in ascending y, so the entry with the largest y is on top and
    * spawnPending pops it first.
    */
   public Stack spawnQueue;
   /**
    * Holds type 9 and 11 to 14 entries deferred by spawnPending; readLevelImages takes them from
    * index 0, in the order they were pushed.
    */
   public Stack eventQueue;
   public Assets display;
   /**
    * Thirty-six int tables, indices 0 to 35, all loaded in initGame; they are passed to
    * GameMidlet.createImage to derive image variants from one base image.
    */
   public static int[][] levelMap;
   public GameLevel player;
   public Position camera;
   public Hud hud;
   public AnimatedSprite weaponIcon;
   public AnimatedSprite digitSprite;
   public long deathTime;
   /**
    * Copied from the level machine's timer on each update; drawScoreBar turns the time left before
    * it into the countdown bar.
    */
   public long deadlineMillis;
   public long countdown;
   /**
    * Set to the pause moment by markTime. A resume key then replaces it with the pause length,
    * which update adds once to the level timer.
    */
   public long pauseStart;
   public boolean timerPaused;
   public boolean bonusActive;
   public boolean blinkOn;
   public boolean deathSeen;
   public int levelIndex;
   public int mode;
   public int maxLevel;
   public int spawnX;
   /**
    * Copy of the level machine's state from the last update; a value of 9 marks the machine full.
    */
   public int filledCells;
   public int score;
   public int halfHeight;
   /**
    * Mirrors the last enemy health seen in update. It starts at 200, the same divisor drawScoreBar
    * uses to size the health bar.
    */
   public int bossHealth;
   public int lastMove;
   public int spawnCount;
   public int tick;
   /**
    * Only index 0 is written, with the pickMove result, when fire or 5 is pressed.
    */
   public int[] keyPresses = new int[2];
   public int scoreX;
   public int scoreY;
   public int textX;
   public int textY;
   public boolean machineFull;
   /**
    * Sized per level from LevelTables.bonusCodes; spawnPending fills one slot per type 16, 17 or
    * 37 entry, and the arrays are handed to each Enemy.
    */
   public int[] spawnXs;
   public int[] spawnYs;
   /**
    * laneLayout transposed into 3 lanes of 5 slots each.
    */
   public int[][] laneGrid;
   public long lastUpdate;
   public long lastIconUpdate;
   public boolean blink;
   /**
    * Indexed directly by pickup type. Only slots 4, 5, 6, 51 and 52 are filled.
    */
   public static Image[] pickupImages = new Image[54];
   public static Image hudBar;
   public static Image weaponImage;
   public static Image shadowImage;
   public static Image effectImage;
   public static Image goalImage;
   public static Image startImage;
   public static Image keyImage;
   public static Image bossImage;
   public static Image scoreBar;
   public static Image offscreen;
   public static Image labelImage;
   public AnimatedSprite iconSprite;
   public static Image bulletImage;
   /**
    * One image per laneGrid value 0 to 5 that readLevelImages meets, plus the unaltered base image
    * in the last slot, index 6.
    */
   public static Image[] cellImagesA = new Image[7];
   public static Image[] cellImagesB = new Image[7];
   public static Image[] fillerImages;
   public Stack inventory;
   public Stack extras;
   public Stack waitingBullets;
   public boolean levelComplete;
   /**
    * Tutorial stage reached. paint advances it once per frame while the flag for the current stage
    * is set.
    */
   public static int stageIndex = 0;
   public static boolean[] stageFlags = new boolean[4];
   /**
    * Screen shake: while active, each paint takes the next pair from shakeX and shakeY. After
    * three frames the shake stops and the index returns to 0.
    */
   public static boolean shakeActive = false;
   public static int[] shakeX = new int[3];
   public static int[] shakeY = new int[3];
   public static int shakeIndex = 0;
   public boolean bossEngaged = false;
   /**
    * Reset to false in initGame. While set, update sends each status 7 bullet gliding one screen
    * height further down.
    */
   public static boolean speedOverride = false;
   public static GameScreen instance;
   public int entryOffsetX;
   public int entryOffsetY;
   public static boolean debug = false;
   /**
    * Checked only while the player is frozen. It then sets groundY and the player y to -1 once,
    * which the next paint treats as leaving the level.
    */
   public boolean resetRequested = false;

   /**
    * Only stores its arguments; initGame must run before update, paint or the key handlers,
    * because they use hud, player and camera created there.
    */
   public GameScreen(Assets display, int levelIndex, int mode) {
      this.display = display;
      this.levelIndex = levelIndex;
      this.mode = mode;
   }

   public final void initGame() {
      // Pairs with releaseResources, which restores Robinsons.tutorial from this copy.
      Robinsons.savedTutorial = Robinsons.tutorial;
      instance = this;
      ((GameMidlet)this.display).tick();
      System.gc();
      // A snapshot taken before update can raise Robinsons.unlockedLevels, so paint can still tell
      // a replayed level from the newest one.
      this.maxLevel = Robinsons.unlockedLevels;
      this.hud = new Hud(this.display, this.levelIndex, this.mode);
      this.bossBeaten = false;
      stageIndex = 0;
      // Static state left over from an earlier session is reset here.
      Enemy.paused = true;
      // Read before the tutorial forces level 0 below, so these follow the requested level. Both
      // tables have four entries, one per level 0 to 3.
      this.entryOffsetX = entryOffsetsX[this.levelIndex];
      this.entryOffsetY = entryOffsetsY[this.levelIndex];
      ((GameMidlet)this.display).tick();

      // The flags are static, so all four are cleared before the tutorial can set flag 0 again.
      for(int i = 0; i < stageFlags.length; ++i) {
         stageFlags[i] = false;
      }

      if(Robinsons.tutorial) {
         stageFlags[0] = true;
         this.levelIndex = 0;
      }

      // All 36 tables are loaded; later code reads 10, 11, 20 and 21 directly and 5 to 7 through
      // the lane mapping in readLevelImages.
      levelMap = new int[36][];

      for(int i = 0; i <= 35; ++i) {
         levelMap[i] = Assets.loadRows(i);
      }

      ((GameMidlet)this.display).tick();
      // loadLevel uses image id 131 plus the level as the tile sheet, draws the background and
      // fills spawnQueue through readLevel. It must run before the mode 1 block below consumes the
      // queue.
      this.loadLevel((short)131, this.levelIndex);
      ((GameMidlet)this.display).tick();
      this.camera = new Position();
      this.camera.posX = 0;
      this.camera.posY = 0;
      this.waitingBullets = new Stack();

      // Each list slot gets a fresh list. In this class slot 0 holds level machines and bullets, 1
      // pickups, 3 bullets that are drawn above the player, and 4 enemies.
      for(int i = 0; i < Assets.lists.length; ++i) {
         Assets.lists[i] = new ObjectList();
      }

      ((GameMidlet)this.display).tick();
      hudBar = Assets.loadImage((short)27);
      scoreBar = Assets.loadImage((short)1122);
      labelImage = MenuScreen.cornerSprite.image;
      this.iconSprite = new AnimatedSprite(labelImage, 8, 0);
      this.iconSprite.frame = 7;
      ((GameMidlet)this.display).tick();
      this.machineFull = false;
      this.levelComplete = false;
      this.score = 0;
      this.bossHealth = 200;
      // With laneLayout's 5 rows of 3 values, the grid has 3 lanes of 5 slots; for example, lane 1
      // becomes {1, 5, 0, 5, 10}.
      this.laneGrid = new int[laneLayout[0].length][];
      ((GameMidlet)this.display).tick();

      // laneGrid is laneLayout transposed
      for(int lane = 0; lane < this.laneGrid.length; ++lane) {
         this.laneGrid[lane] = new int[laneLayout.length];

         for(int slot = 0; slot < this.laneGrid[lane].length; ++slot) {
            this.laneGrid[lane][slot] = laneLayout[slot][lane];
         }
      }

      this.lastUpdate = 0L;
      this.blink = false;
      // Slot 6 is the unaltered image, and slots 5 and 4 are variants made with level tables 10
      // and 11.
      pickupImages[6] = Assets.loadImage((short)10);
      pickupImages[5] = GameMidlet.createImage((short)10, levelMap[10]);
      pickupImages[4] = GameMidlet.createImage((short)10, levelMap[11]);
      // Slots 51 and 52 share the images of 5 and 4, so pickup types 51 and 52 can index
      // pickupImages directly in spawnPending.
      pickupImages[51] = pickupImages[5];
      pickupImages[52] = pickupImages[4];
      ((GameMidlet)this.display).tick();
      effectImage = Assets.loadImage((short)46);
      weaponImage = Assets.loadImage((short)28);
      // Starts on frames 3 to 5. paint narrows it to a single frame once pickMove reports a known
      // move.
      this.weaponIcon = new AnimatedSprite(weaponImage, 3, 0);
      this.weaponIcon.setFrameRange(3, 5);
      this.weaponIcon.frame = 3;
      shadowImage = Assets.loadImage((short)16);
      bulletImage = Assets.loadImage((short)14);
      ((GameMidlet)this.display).tick();
      // Used as the look-ahead margin in spawnPending, which spawns entries half a screen beyond
      // the camera y.
      this.halfHeight = GameMidlet.screenHeight >> 1;
      this.deathTime = 0L;
      this.deathSeen = false;
      this.timerPaused = false;
      this.bonusActive = false;
      this.blinkOn = false;
      this.tick = 0;
      this.digitSprite = new AnimatedSprite((short)41, 10, 0);
      this.filledCells = 0;
      this.player = new GameLevel(GameMidlet.screenWidth >> 3, GameMidlet.screenHeight >> 3, 512, this.levelIndex, this.camera);
      this.player.frame = 1;
      ((GameMidlet)this.display).tick();
      this.extras = new Stack();
      // Two references to the same kind 5 pickup make the inventory size 2 from the start, so
      // pickMove returns this pickup's value right away.
      Pickup pickup = new Pickup(pickupImages[5], 0, 0, 0, 5, null);
      pickup.kind = 5;
      this.inventory = new Stack();

      for(int i = 0; i < 2; ++i) {
         this.inventory.addElement(pickup);
      }

      this.spawnCount = 0;
      // Both arrays have the same length, and spawnPending writes index spawnCount into each, once
      // per entry of type 16, 17 or 37.
      this.spawnXs = new int[LevelTables.bonusCodes[this.levelIndex]];
      this.spawnYs = new int[LevelTables.bonusCodes[this.levelIndex]];
      ((GameMidlet)this.display).tick();
      // Uses spawnQueue as filled by loadLevel above. When several type 11 to 14 entries exist,
      // the last one in the queue sets lastY and the player's target.
      if(this.mode == 1) {
         for(int i = 0; i < this.spawnQueue.size(); ++i) {
            FrameData data;
            if((data = (FrameData)this.spawnQueue.elementAt(i)).type == 11 || data.type == 12 || data.type == 13 || data.type == 14) {
               this.lastY = data.y - LevelTables.defaultSpeeds[data.type - 11];
               // Adds the remainder modulo 8 to lastY; for example, if the difference is 283, the
               // remainder 3 gives 286, while 280 stays 280.
               this.lastY += this.lastY % 8;
               // Glides the player to the horizontal centre, with its frame bottom one screen
               // height below lastY.
               this.player.position.glideTo(GameMidlet.screenWidth >> 1, this.lastY + GameMidlet.screenHeight - this.player.frameHeight, 0);
               this.hud.stage = 0;
            }
         }

         // spawnPending creates and fills eventQueue, which readLevelImages then drains, so these
         // two calls must run in this order.
         this.spawnPending();
         this.readLevelImages();
      }

      ((GameMidlet)this.display).tick();
      this.lastMove = 0;
      // The score digits start one digit width from the left edge and sit 1.5 digit heights above
      // the bottom edge.
      this.scoreX = this.digitSprite.frameWidth;
      this.scoreY = GameMidlet.screenHeight - this.digitSprite.frameHeight - this.digitSprite.frameHeight / 2;
      // Text on the score bar is placed two fifths of the way down the bar.
      this.textY = scoreBar.getHeight() / 5 * 2;
      this.display.musicEnabled = true;
      // Music is only started when it is not already playing, so playback that carries over from
      // the menu is not restarted.
      if(!this.display.musicPlaying) {
         this.display.playMusic("/game.mid", true);
      }

      speedOverride = false;
      ((GameMidlet)this.display).tick();
   }

   public final void readLevelImages() {
      keyImage = Assets.loadImage((short)25);
      // Slot 4 is left null. Slots 2 and 3 reuse the images in 5 and 0.
      fillerImages = new Image[6];
      fillerImages[5] = Assets.loadImage((short)47);
      fillerImages[0] = GameMidlet.createImage((short)47, levelMap[20]);
      fillerImages[1] = GameMidlet.createImage((short)47, levelMap[21]);
      fillerImages[2] = fillerImages[5];
      fillerImages[3] = fillerImages[0];
      // Maps a laneGrid value to a levelMap index: value 0 uses table 6, value 1 uses table 7, and
      // values 2 to 5 use table 5.
      int[] mapIndices = new int[]{6, 7, 5, 5, 5, 5};

      // The last lane is skipped, and values above 5 (the 10s in laneLayout) get no image. With
      // the current layout, only values 0, 1 and 5 are built.
      for(int lane = 0; lane < this.laneGrid.length - 1; ++lane) {
         for(int slot = 0; slot < this.laneGrid[lane].length; ++slot) {
            int kind;
            if((kind = this.laneGrid[lane][slot]) <= 5) {
               int[] map = levelMap[mapIndices[kind]];
               // Built only while the slot is null, so a repeated value reuses its image;
               // releaseResources nulls the slots again.
               if(cellImagesA[kind] == null) {
                  cellImagesA[kind] = GameMidlet.createImage((short)35, map);
               }

               if(cellImagesB[kind] == null) {
                  cellImagesB[kind] = GameMidlet.createImage((short)48, map);
               }
            }
         }
      }

      // The last slot of each array always gets the base image, overwriting whatever was stored
      // there.
      cellImagesA[cellImagesA.length - 1] = Assets.loadImage((short)35);
      cellImagesB[cellImagesB.length - 1] = Assets.loadImage((short)48);
      bossImage = Assets.loadImage(LevelTables.enemyImageIds[this.levelIndex]);
      // Levels 2 and 3 share both images. Any other index leaves the previous static images in
      // place.
      if(this.levelIndex == 0) {
         startImage = Assets.loadImage((short)11251);
         goalImage = Assets.loadImage((short)11261);
      } else if(this.levelIndex == 1) {
         startImage = Assets.loadImage((short)11253);
         goalImage = Assets.loadImage((short)11263);
      } else if(this.levelIndex == 2) {
         startImage = Assets.loadImage((short)11252);
         goalImage = Assets.loadImage((short)11262);
      } else if(this.levelIndex == 3) {
         startImage = Assets.loadImage((short)11252);
         goalImage = Assets.loadImage((short)11262);
      }

      // Entries are drained from the front, so they are built in the order spawnPending queued
      // them.
      while(this.eventQueue.size() > 0) {
         FrameData data = (FrameData)this.eventQueue.elementAt(0);
         this.eventQueue.removeElementAt(0);
         switch(data.type) {
         case 9: {
            Level level = new Level(GameMidlet.screenWidth, data.y, this.levelIndex, this.laneGrid);
            Image[] images = new Image[]{pickupImages[5], pickupImages[4], pickupImages[6]};
            level.setImages(goalImage, startImage, images, cellImagesA, cellImagesB, keyImage, fillerImages);
            // Level.slots is static and is read only after setImages. spawnX lands midway between
            // slots 0 and 1; for example, slots at x 10 and 50 give baseX + 20.
            int offset = (Level.slots[1].position.getPosX() - Level.slots[0].position.getPosX()) / 2;
            this.spawnX = level.baseX + offset;
            // Ground level is the machine's y plus slot 0's image height plus half the player
            // image height.
            this.player.groundY = data.y + Level.slots[0].image.getHeight() + (this.player.image.getHeight() >> 1);
            Assets.lists[0].add(level);
            break;
         }
         case 11:
         case 12:
         case 13:
         case 14: {
            int startX;
            // Only type 14 uses its own x. The other enemy types start at spawnX, which is set by
            // the last type 9 entry handled so far.
            if(data.type == 14) {
               startX = data.x;
            } else {
               startX = this.spawnX;
            }

            Enemy enemy = new Enemy(startX, data.y, bulletImage, shadowImage, bossImage, null, data.type, LevelTables.enemyStats, this.spawnXs, this.spawnYs);
            // Same derivation as in initGame, but without the remainder step.
            this.lastY = data.y - LevelTables.defaultSpeeds[data.type - 11];
            Assets.lists[4].add(enemy);
            break;
         }
         default:
            break;
         }
      }
   }

   public final void spawnPending() {
      // Stops at the first entry that is still too far ahead. For example, with the camera at y
      // 1000 and halfHeight 80, entries with y of at least 920 are popped.
      while(this.spawnQueue.size() > 0 && ((FrameData)this.spawnQueue.peek()).y + this.halfHeight >= this.camera.getPosY()) {
         FrameData data = (FrameData)this.spawnQueue.pop();
         // The entry object itself is changed, so a deferred event carries the adjusted
         // coordinates.
         data.y -= this.entryOffsetY;
         data.x -= this.entryOffsetX;
         if(data.type == 7) {
            // abs(nextInt % 3) is 0 to 2, so type 7 becomes type 6, 5 or 4 at random.
            data.type -= Math.abs(Assets.random.nextInt() % 3) + 1;
         }

         switch(data.type) {
         case 1:
            // The bullet gets a random argument from 1 to 100, and the entry's path.
            Assets.lists[3].add(new Bullet(bulletImage, shadowImage, data.x, data.y, Math.abs(Assets.random.nextInt() % 100) + 1, data.pathX, data.pathY, false));
            continue;
         case 2:
            // Type 2 entries wait here until an enemy takes the whole stack through setPath in
            // update.
            this.waitingBullets.push(data);
            continue;
         case 4:
         case 5:
         case 6:
         case 51:
         case 52:
            Pickup pickup = new Pickup(pickupImages[data.type], data.x, data.y, 0, data.type, null);
            pickup.kind = data.type;
            Assets.lists[1].add(pickup);
            continue;
         // break rather than continue, so types 9 and 11 to 14 fall through to the eventQueue push
         // below.
         case 9:
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            this.lastY = data.y - LevelTables.defaultSpeeds[data.type - 11];
            break;
         case 16:
         case 17:
         case 37:
            this.spawnXs[this.spawnCount] = data.x;
            this.spawnYs[this.spawnCount] = data.y;
            ++this.spawnCount;
            continue;
         // Any other type is dropped once popped.
         default:
            continue;
         }

         if(this.eventQueue == null) {
            this.eventQueue = new Stack();
         }

         this.eventQueue.push(data);
      }

      // drop finished bullets and anything scrolled past the bottom of the screen
      for(int list = 0; list < Assets.lists.length; ++list) {
         // After a removal, index is decremented so the item that moves into this position is
         // checked too.
         for(int index = 0; index < Assets.lists[list].size; ++index) {
            Object item = Assets.lists[list].get(index);
            boolean remove = false;
            // Only kind 1 items are cast to Bullet; status 5 bullets are dropped here, after
            // update has scored them.
            if(((AnimatedSprite)item).kind == 1 && ((Bullet)item).status == 5) {
               remove = true;
            }

            // Removes any object whose top is more than one screen height below the camera y.
            if(((AnimatedSprite)item).getTopY() - this.camera.getPosY() > GameMidlet.screenHeight) {
               remove = true;
            }

            if(remove) {
               Assets.lists[list].removeAt(index--);
            }
         }
      }
   }

   /**
    * Clears the static images and shared lists set up by initGame and readLevelImages, and puts
    * Robinsons.tutorial back to the value saved in initGame.
    */
   public final void releaseResources() {
      Robinsons.tutorial = Robinsons.savedTutorial;
      ((GameMidlet)this.display).unload();
      hudBar = null;
      scoreBar = null;

      for(int i = 0; i < pickupImages.length; ++i) {
         pickupImages[i] = null;
      }

      bulletImage = null;
      weaponImage = null;
      shadowImage = null;
      effectImage = null;
      goalImage = null;
      startImage = null;
      fillerImages = null;
      keyImage = null;
      bossImage = null;
      labelImage = null;
      ImageBank.current = null;
      SpriteGroup.sharedImage = null;
      Level.current = null;
      Level.releaseAll();
      Enemy.bulletImage = null;
      Enemy.shadowImage = null;
      if(cellImagesA != null) {
         for(int i = 0; i < cellImagesA.length; ++i) {
            cellImagesA[i] = null;
         }
      }

      if(cellImagesB != null) {
         for(int i = 0; i < cellImagesB.length; ++i) {
            cellImagesB[i] = null;
         }
      }

      if(fillerImages != null) {
         for(int i = 0; i < fillerImages.length; ++i) {
            fillerImages[i] = null;
         }
      }

      for(int i = 0; i < ImageBank.images.length; ++i) {
         ImageBank.images[i] = null;
      }

      ImageBank.current = null;
      this.player = null;

      // The lists are cleared, not replaced, so initGame's new lists replace them on the next
      // session.
      for(int i = 0; i < Assets.lists.length; ++i) {
         Assets.lists[i].clear();
      }

      instance = null;
      System.gc();
   }

   /**
    * Skipped once the HUD is finished. The stored moment is later turned into a pause length by
    * keyPressed; for example, a pause at 10000 ms and a resume at 13000 ms moves the level
    * deadline 3000 ms later.
    */
   public final void markTime() {
      if(!this.hud.finished) {
         this.pauseStart = System.currentTimeMillis();
      }

   }

   /**
    * The null check covers a call after releaseResources has cleared the player.
    */
   public final void stopPlayers() {
      this.hud.finished = true;
      if(this.player != null) {
         this.player.movingDown = false;
         this.player.movingUp = false;
         this.player.movingRight = false;
         this.player.movingLeft = false;
      }

   }

   public final void drawHud(Graphics graphics) {
      int width = hudBar.getWidth();
      int height = hudBar.getHeight();
      // Energy is scaled against 650 in fixed point. For example, energy 325 on a 60 px bar gives
      // 325*60<<4 = 312000, then /650 = 480, then >>4 = 30 px, or half the bar.
      int fill = (this.player.energy * width << 4) / 650 >> 4;
      // The grey shape is drawn at full size first, then green over it, clipped to the energy
      // width plus 3 px.
      graphics.setColor(125, 125, 125);
      graphics.fillRect(1, 1, width / 2, height - 1);
      graphics.fillRect(1, 1, width - 2, height / 4);
      graphics.setClip(0, 3, fill + 3, height);
      graphics.setColor(0, 255, 0);
      graphics.fillRect(1, 1, width / 2, height - 1);
      graphics.fillRect(1, 1, width - 2, height / 4);
      graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      graphics.drawImage(hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
      String text = Integer.toString(this.score);

      // Each digit is placed at its own string index, so drawing right to left still shows the
      // number in normal order.
      for(int i = text.length() - 1; i >= 0; --i) {
         int digit = Character.digit(text.charAt(i), 10);
         this.digitSprite.drawFrame(graphics, this.scoreX + this.digitSprite.frameWidth * i, this.scoreY, digit, Graphics.TOP | Graphics.LEFT);
      }

   }

   public final void drawScoreBar(Graphics graphics) {
      int width = scoreBar.getWidth();
      int height = scoreBar.getHeight();
      // The timer bar and the health strips use three fifths of the bar image width.
      int barWidth = width / 5 * 3;
      if(this.hud.playing && !this.hud.finished) {
         // barWidth/10 pixels per whole second left: a 100 px bar gives barWidth 60, or 6 px per
         // second, so 7 seconds left shows 42 px. It is only recomputed while playing and
         // not finished; otherwise the last value is kept.
         this.countdown = barWidth / 10 * ((this.deadlineMillis - System.currentTimeMillis()) / 1000L);
      }

      // A running bonus forces the timer bar to zero.
      if(this.countdown < 0L || this.bonusActive) {
         this.countdown = 0L;
      }

      graphics.setColor(107, 7, 18);
      graphics.fillRect(GameMidlet.screenWidth - width, height / 3, 44, height - height / 3);
      graphics.setColor(125, 125, 125);
      graphics.fillRect(GameMidlet.screenWidth - width, 0, 44, height / 3);
      graphics.fillRect(GameMidlet.screenWidth - width + 44, 0, 44, height);
      // The orange bar is drawn only until the machine is full. The clip starts barWidth minus
      // countdown px in, so the visible width equals the countdown, while a zero countdown draws
      // the whole bar.
      if(!this.machineFull) {
         if(this.countdown == 0L) {
            graphics.setClip(GameMidlet.screenWidth - width, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
         } else {
            graphics.setClip(GameMidlet.screenWidth - width + (barWidth - (int)this.countdown), 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
         }

         graphics.setColor(255, 127, 0);
         graphics.fillRect(GameMidlet.screenWidth - width, height / 3, barWidth, height - height / 3);
         graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      }

      // Width scaled against 200 health in 8-bit fixed point. For example, a 100 px bar at health
      // 100 gives 25600/200 = 128, times 100 = 12800, then >>8 = 50 px, with a floor of 5 px.
      int healthWidth = (width << 8) / 200 * this.bossHealth >> 8;
      if(healthWidth < 5) {
         healthWidth = 5;
      }

      if(this.bossHealth > 0) {
         graphics.setColor(255, 0, 0);
         // The clip starts healthWidth px from the right screen edge, so the red strips shrink
         // toward the right as health drops.
         graphics.setClip(GameMidlet.screenWidth - healthWidth, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
         graphics.fillRect(GameMidlet.screenWidth - width, 0, barWidth, height / 3);
         graphics.fillRect(GameMidlet.screenWidth - width + barWidth, 0, barWidth, height);
         graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      }

      graphics.drawImage(scoreBar, GameMidlet.screenWidth - width, 0, Graphics.TOP | Graphics.LEFT);
      // During a bonus, the text label blinks with blinkOn. Otherwise the bar shows "X" and the
      // filled cell count.
      if(this.bonusActive && !this.machineFull) {
         if(this.blinkOn) {
            this.textX = GameMidlet.screenWidth - width + width / 8;
            Monster.drawString(0, graphics, GameMidlet.texts[68], this.textX, this.textY, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         this.textX = GameMidlet.screenWidth - width + width / 4;
         Monster.drawString(0, graphics, "X ".concat(Integer.toString(this.filledCells)), this.textX, this.textY, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void paint(Graphics graphics) {
      if(Robinsons.tutorial) {
         // Tutorial stages advance one per paint when the flag for the current stage is set; after
         // stage 3 the tutorial ends once play runs.
         if(stageIndex > 3) {
            if(this.hud.playing) {
               Robinsons.setTutorial(false);
               Robinsons.commit();
               stageIndex = 0;
               this.hud.stage = 6;
               this.display.setScreen(new MenuScreen(this.display, 6, false, 0, 0));
            }
         } else if(stageFlags[stageIndex]) {
            this.hud.stage = 2 + stageIndex;
            ++stageIndex;
         }
      }

      // A player y above 0 ends the level. A level below the maxLevel snapshot is a replay and
      // passes false with the same index; otherwise true and the next index are passed. The rest
      // of this paint still runs.
      if(this.player.position.getPosY() < 0) {
         this.hud.stage = 6;
         if(this.levelIndex < this.maxLevel) {
            this.display.setScreen(new MenuScreen(this.display, 6, false, this.levelIndex, 1));
         } else {
            this.display.setScreen(new MenuScreen(this.display, 6, true, this.levelIndex + 1, 1));
         }
      }

      Stack levels = new Stack();
      graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      int shiftX = 0;
      int shiftY = 0;
      // shakeIndex is advanced here, so the level machines below reuse the pair just taken at
      // shakeIndex - 1. If the shake ended on this frame, they get no offset.
      if(shakeActive) {
         shiftX = shakeX[shakeIndex];
         shiftY = shakeY[shakeIndex];
         ++shakeIndex;
         if(shakeIndex >= shakeX.length) {
            shakeActive = false;
            shakeIndex = 0;
         }
      }

      graphics.drawImage(offscreen, shiftX, shiftY, Graphics.TOP | Graphics.LEFT);
      int camX = this.camera.getPosX();
      int camY = this.camera.getPosY();

      // Level machines (kind 9) from list 0 are held back so they draw over the enemies. Bullets
      // in list 0 are drawn now, under everything else.
      for(int i = 0; i < Assets.lists[0].size; ++i) {
         Object item = Assets.lists[0].get(i);
         int kind = ((AnimatedSprite)item).kind;
         if(kind == 9) {
            levels.push(item);
         } else if(kind == 1) {
            Bullet bullet = (Bullet)item;
            bullet.camX = camX;
            bullet.camY = camY;
            bullet.draw(graphics, this.player.position.getPosX(), this.player.position.getPosY());
         }
      }

      boolean drawTrail = false;

      for(int i = 0; i < Assets.lists[4].size; ++i) {
         Enemy enemy = (Enemy)Assets.lists[4].get(i);
         enemy.drawScene(graphics, camX, camY);
         // The trail is drawn once, from the first enemy in list 4, when any kind 11 or 14 enemy
         // is in phase 1.
         if((enemy.kind == 11 || enemy.kind == 14) && enemy.phase == 1) {
            drawTrail = true;
         }
      }

      while(!levels.empty()) {
         Level level = (Level)levels.pop();
         int offsetX = 0;
         int offsetY = 0;
         if(shakeActive) {
            offsetX = shakeX[shakeIndex - 1];
            offsetY = shakeY[shakeIndex - 1];
         }

         // The offset is subtracted from the camera, so the machine moves with the shifted
         // background.
         level.draw(graphics, camX - offsetX, camY - offsetY);
      }

      if(drawTrail) {
         Enemy enemy = (Enemy)Assets.lists[4].get(0);
         enemy.drawTrail(graphics, camX, camY);
      }

      for(int i = 0; i < Assets.lists[1].size; ++i) {
         Object item = Assets.lists[1].get(i);
         int kind = ((AnimatedSprite)item).kind;
         // Only kinds 4 to 6 are drawn. Kinds 51 and 52, also placed in list 1, are skipped here.
         if(kind == 4 || kind == 5 || kind == 6) {
            Pickup pickup = (Pickup)item;
            pickup.draw(graphics, camX, camY);
         }
      }

      // Phase 2, which update treats as the death delay, hides the player.
      if(this.player.phase == 0 || this.player.phase == 1) {
         this.player.paint(graphics);
      }

      // List 3 bullets are drawn after the player, so they appear in front of it.
      for(int i = 0; i < Assets.lists[3].size; ++i) {
         Bullet bullet = (Bullet)Assets.lists[3].get(i);
         bullet.camX = camX;
         bullet.camY = camY;
         bullet.draw(graphics, this.player.position.getPosX(), this.player.position.getPosY());
      }

      this.drawHud(graphics);
      graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      // pickMove gives -1 unless the inventory holds exactly two items. Only moves 0, 1 and 5
      // change the icon frame; any other value keeps the current one.
      int move = this.pickMove(this.inventory);
      if(this.lastMove != move) {
         switch(move) {
         case 0:
            this.weaponIcon.setFrameRange(1, 1);
            this.weaponIcon.frame = 1;
            break;
         case 1:
            this.weaponIcon.setFrameRange(2, 2);
            this.weaponIcon.frame = 2;
            break;
         case 5:
            this.weaponIcon.setFrameRange(0, 0);
            this.weaponIcon.frame = 0;
            break;
         default:
            break;
         }
      }

      this.lastMove = move;
      this.weaponIcon.drawCurrentFrame(graphics, 34, 10, Graphics.TOP | Graphics.LEFT);
      this.drawScoreBar(graphics);
      // In debug mode, a 3 px red square marks the bottom left corner.
      if(debug) {
         graphics.setColor(16711680);
         graphics.fillRect(0, GameMidlet.screenHeight - 3, 3, 3);
      }

      this.hud.draw(graphics);
   }

   public final void update(long now) {
      int chasing = 0;
      this.hud.update();
      if(this.hud.playing && !this.hud.finished) {
         // The bonus lasts 60 update calls, and blinkOn flips every 5 calls.
         if(this.bonusActive) {
            if(this.tick % 5 == 0) {
               this.blinkOn = !this.blinkOn;
            }

            ++this.tick;
            if(this.tick == 60) {
               this.tick = 0;
               this.bonusActive = false;
            }
         }

         // Frozen marks a finished level. unlockedLevels grows only when the highest unlocked
         // level is completed, and stops at 4. The best score and commit are checked on every
         // update while frozen.
         if(this.player.frozen) {
            if(GameMidlet.quitRequested) {
               this.hud.finish(15);
               return;
            }

            if(!this.levelComplete) {
               this.levelComplete = true;
               if(this.levelIndex == Robinsons.unlockedLevels && Robinsons.unlockedLevels < 4) {
                  ++Robinsons.unlockedLevels;
               }

               this.hud.stage = 1;
            }

            if(this.score > Robinsons.bestScores[this.levelIndex]) {
               Robinsons.bestScores[this.levelIndex] = this.score;
               this.hud.newBest = true;
            }

            Robinsons.commit();
            if(this.resetRequested) {
               this.resetRequested = false;
               // A y of -1 makes the next paint leave to the menu.
               this.player.groundY = -1;
               this.player.position.setPosY(-1);
            }
         }

         if(this.player.phase == 2) {
            // The exit option appears 2000 ms after the first update that sees phase 2.
            if(!this.deathSeen) {
               this.deathSeen = true;
               this.deathTime = System.currentTimeMillis();
            }

            if(System.currentTimeMillis() > this.deathTime + 2000L) {
               this.hud.showExit = true;
            }
         }

         this.spawnPending();
         // Scrolling is held at 0 until an enemy's health reaching zero sets bossBeaten.
         if(this.player.scrollSpeed > 0 && !this.bossBeaten) {
            this.player.scrollSpeed = 0;
         }

         this.player.update(now, this.inventory, this.extras);
         // blink flips at most once per 500 ms of the time passed in.
         if(now - this.lastUpdate > 500L) {
            this.lastUpdate = now;
            this.blink = !this.blink;
         }

         if(this.player.onScreen) {
            for(int list = 0; list < Assets.lists.length; ++list) {
               int step;
               // step is 0 after the current item is removed, so the same index is read again.
               for(int index = 0; index < Assets.lists[list].size; index += step) {
                  step = 1;
                  Object item = Assets.lists[list].get(index);
                  int kind = ((AnimatedSprite)item).kind;
                  if(kind == 1) {
                     Bullet bullet = (Bullet)item;
                     // A bullet outside list 3 whose bottom passes groundY moves to list 3, where
                     // paint draws it above the player.
                     if(list != 3 && bullet.position.getPosY() + bullet.frameHeight > this.player.groundY) {
                        Assets.lists[list].removeAt(index);
                        Assets.lists[3].add(bullet);
                        step = 0;
                     }

                     // Keeps the status from before this pass, so 117 points are scored only on
                     // the pass when a bullet first reaches status 5. spawnPending removes that
                     // bullet on a later call.
                     int oldKind = bullet.status;
                     if(speedOverride && bullet.status == 7) {
                        bullet.status = 7;
                        bullet.position.glideTo(bullet.position.getPosX(), bullet.position.getPosY() + GameMidlet.screenHeight, 100);
                     }

                     // Counts status 2 bullets seen so far in this pass across all lists. Once
                     // more than 4 have been counted, each later bullet gets true as its last
                     // update argument.
                     if(bullet.status == 2) {
                        ++chasing;
                     }

                     // A chasing bullet outside the screen width switches to status 7.
                     if(bullet.status == 2 && (bullet.position.getPosX() > GameMidlet.screenWidth || bullet.position.getPosX() < 0)) {
                        bullet.status = 7;
                     }

                     if(chasing > 4) {
                        bullet.update(this.player.position.getPosX(), this.player.position.getPosY(), this.player.halfWidth, now, true);
                     } else {
                        bullet.update(this.player.position.getPosX(), this.player.position.getPosY(), this.player.halfWidth, now, this.player.isMoving);
                     }

                     if(bullet.status != oldKind && bullet.status == 5) {
                        this.score += 117;
                     }
                  } else if(kind != 11 && kind != 12 && kind != 13 && kind != 14) {
                     if(kind == 9) {
                        Level level = (Level)item;
                        // Compared before level.update, so a change of state between two
                        // level.update calls scores 234. Changes made inside level.update are
                        // copied below without scoring.
                        if(this.filledCells != level.state) {
                           this.score += 234;
                        }

                        if(this.timerPaused) {
                           // The pause length is added once, pushing the deadline back by exactly
                           // the time spent paused.
                           level.timer += this.pauseStart;
                           this.timerPaused = false;
                           this.pauseStart = 0L;
                        }

                        level.update(now, false);
                        this.deadlineMillis = level.timer;
                        this.filledCells = level.state;
                        // Only the first pass at 9 filled cells kills the machine; machineFull
                        // then stops the timer bar and the bonus checks.
                        if(this.filledCells == 9 && !this.machineFull) {
                           level.kill();
                           this.machineFull = true;
                        }

                        if(level.timeUp && !debug) {
                           level.timeUp = false;
                           // Each missed deadline costs 216 energy; debug mode skips the cost.
                           this.player.energy -= 216;
                        }

                        // Any slot in state 4 turns the bonus on and stops the scan. The bonus is
                        // turned off when the count of slots in state 3 or 0 reaches one less than
                        // the number of slots.
                        if(!this.machineFull) {
                           int cleared = 0;

                           for(int lane = 0; lane < Level.slots.length; ++lane) {
                              if(Level.slots[lane].state == 4) {
                                 this.bonusActive = true;
                                 break;
                              }

                              if(Level.slots[lane].state == 3 || Level.slots[lane].state == 0) {
                                 ++cleared;
                                 if(cleared == Level.slots.length - 1) {
                                    this.bonusActive = false;
                                 }
                              }
                           }
                        }
                     } else {
                        AnimatedSprite sprite = (AnimatedSprite)item;
                        sprite.advancePosition();
                        // Pickups of kinds 4 to 6 leave the list once collected.
                        if(kind >= 4 && kind <= 6 && ((Pickup)sprite).collected) {
                           Assets.lists[list].removeAt(index);
                           step = 0;
                        }
                     }
                  } else {
                     Enemy enemy = (Enemy)item;
                     // The first enemy updated takes the waiting bullets as its path once. Later,
                     // while the machine is full, any enemy with a null slotX takes them again if
                     // any remain.
                     if(!this.bossEngaged) {
                        enemy.setPath(this.waitingBullets);
                        this.bossEngaged = true;
                     }

                     enemy.update(now, this.player.position);
                     if(enemy.health > 0) {
                        if(this.machineFull && enemy.slotX == null && this.waitingBullets.size() > 0) {
                           enemy.setPath(this.waitingBullets);
                        }
                     } else {
                        // bossBeaten lets scrolling resume. Kinds 11 and 13 glide off to x -100,
                        // and freezing the player starts the completion branch on the next update.
                        this.bossBeaten = true;
                        if(enemy.kind == 11 || enemy.kind == 13) {
                           enemy.position.glideXTo(-100, 50);
                        }

                        if(!this.player.frozen) {
                           this.player.frozen = true;
                        }
                     }

                     // bossHealth mirrors the enemy's health, and each change scores 585. It
                     // starts at 200, so an enemy with any other health scores on its first
                     // update.
                     if(enemy.health != this.bossHealth) {
                        this.score += 585;
                        this.bossHealth = enemy.health;
                     }
                  }
               }
            }
         }
      }

      // Runs even when not playing, advancing the icon every 200 ms.
      if(now - this.lastIconUpdate > 200L) {
         this.weaponIcon.nextFrame();
         this.lastIconUpdate = now;
      }

      this.weaponIcon.advancePosition();
   }

   /**
    * Returns the value of the pickup at index 1 only when the stack holds exactly two items;
    * otherwise it returns -1.
    */
   public final int pickMove(Stack stack) {
      int size = stack.size();
      int value = -1;
      if(size == 2) {
         Pickup pickup = (Pickup)stack.elementAt(1);
         value = pickup.value;
      }

      return value;
   }

   public final void keyPressed(int key) {
      // The HUD sees each key first. Stage -1 passes keys to the player; any other stage clears
      // all movement.
      this.hud.onKey(key);
      if(this.hud.stage == -1) {
         this.player.onKeyPressed(key);
      } else {
         this.player.movingLeft = false;
         this.player.movingRight = false;
         this.player.movingUp = false;
         this.player.movingDown = false;
      }

      switch(key) {
      case Canvas.FIRE:
      case Canvas.KEY_NUM5:
         // The selected move is also copied into the player's weapon below.
         this.keyPresses[0] = this.pickMove(this.inventory);
         // The weapon's image index goes back to its start frame only when the move changes.
         int previous = this.player.weapon.mode;
         this.player.weapon.mode = this.keyPresses[0];
         if(previous != this.player.weapon.mode) {
            this.player.weapon.imageIndex = this.player.weapon.startFrame;
         }

         // Spawner ticks happen only while playing and not frozen.
         if(this.hud.playing && !this.player.frozen) {
            this.player.tickSpawner();
         }

         // Pressing fire while the HUD is paused, neither playing nor finished, turns the stored
         // pause moment into a pause length for update to apply.
         if(!this.hud.playing && !this.hud.finished) {
            this.pauseStart = System.currentTimeMillis() - this.pauseStart;
            this.timerPaused = true;
         }

         return;
      // Key 21 only resumes a pause.
      case 21:
         if(!this.hud.playing && !this.hud.finished) {
            this.pauseStart = System.currentTimeMillis() - this.pauseStart;
            this.timerPaused = true;
         }
         break;
      case 22:
         // Key 22 records a fresh pause moment once the HUD is finished, and otherwise resumes a
         // pause like key 21.
         if(this.hud.finished) {
            this.pauseStart = System.currentTimeMillis();
         }

         if(!this.hud.playing && !this.hud.finished) {
            this.pauseStart = System.currentTimeMillis() - this.pauseStart;
            this.timerPaused = true;
            return;
         }
         break;
      default:
         break;
      }

   }

   public final void keyReleased(int key) {
      this.hud.onKeyReleased(key);
      // Releases reach the player only while it is not frozen and the HUD stage is -1; otherwise
      // all movement is cleared.
      if(!this.player.frozen && this.hud.stage == -1) {
         this.player.onKeyReleased(key);
         return;
      }

      this.player.movingLeft = false;
      this.player.movingRight = false;
      this.player.movingUp = false;
      this.player.movingDown = false;
   }

   public final void loadLevel(short baseImage, int level) {
      try {
         // The offscreen image is static and created once, then redrawn for each level. A failure
         // to create it is swallowed.
         if(offscreen == null) {
            offscreen = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
         }
      } catch (Exception e) {
      }

      this.spawnQueue = new Stack();
      GameMidlet.setLevel(this.levelIndex, LevelTables.zeroSlots[level]);
      int[][] map = this.decodeMap(GameMidlet.levelData);
      GameMidlet.close();
      // The tile sheet id is the base plus the level, so base 131 and level 2 load image 133. Each
      // tile is 8 by 8 px.
      Image tiles = Assets.loadImage((short)(baseImage + level));
      int y = 0;
      int tilesPerRow = tiles.getWidth() / 8;
      Graphics graphics = offscreen.getGraphics();
      int rows = GameMidlet.screenHeight / 8;
      int remainder = 0;
      // For example, a screen height of 180 gives 22 rows and 4 px left over. A map with at least
      // 24 rows draws a 23rd row; otherwise drawing starts at y 4 and the top strip is filled
      // below.
      if(GameMidlet.screenHeight % 8 > 0) {
         if(rows < map.length - 1) {
            ++rows;
         } else {
            remainder = y = GameMidlet.screenHeight % 8;
         }
      }

      for(int row = 0; row < rows; ++row) {
         int[] line = map[row];
         int x = 0;

         // screenWidth >> 3 columns are drawn, so any width beyond a multiple of 8 stays undrawn.
         for(int col = 0; col < GameMidlet.screenWidth >> 3; ++col) {
            // A tile index picks its cell from the sheet's grid. For example, with 16 tiles per
            // row, index 35 is column 3 and row 2, so the sheet is shifted left 24 px and up 16 px
            // behind an 8 by 8 clip.
            int tileX = tilesPerRow > 1 ? line[col] % tilesPerRow : 0;
            int tileY = line[col] / tilesPerRow * 8;
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(tiles, x - tileX * 8, y - tileY, Graphics.TOP | Graphics.LEFT);
            x += 8;
         }

         y += 8;
      }

      // fill the partial strip at the top with the first map row
      if(remainder > 0) {
         // Row 0 is drawn 8 px above the remainder, so only its bottom remainder pixels show at
         // the top of the screen.
         int topY = remainder - 8;
         int[] line = map[0];
         int x = 0;

         for(int col = 0; col < GameMidlet.screenWidth >> 3; ++col) {
            int tileX = tilesPerRow > 1 ? line[col] % tilesPerRow : 0;
            int tileY = line[col] / tilesPerRow * 8;
            graphics.setClip(x, topY, 8, 8);
            graphics.drawImage(tiles, x - tileX * 8, topY - tileY, Graphics.TOP | Graphics.LEFT);
            x += 8;
         }
      }

      System.gc();
      // The sentinel value is set before readLevel, so lastY stays at it unless a spawn entry is
      // handled later.
      this.lastY = -268435456;
      this.readLevel(LevelTables.spawnIndices[level]);
   }

   public final void readLevel(int section) {
      try {
         // Reads the section chosen by LevelTables.spawnIndices. A failure anywhere skips the sort
         // and push, leaving spawnQueue as loadLevel left it.
         GameMidlet.open(this.levelIndex, section);
         int count = GameMidlet.readByte();
         // Reads the count byte, then skips the next byte, and reads count - 1 records after it.
         GameMidlet.readByte();
         Stack entries = new Stack();

         for(int i = 0; i < count - 1; ++i) {
            int points;
            // The points byte is read only when the flag byte is non-zero, so a record with flag 0
            // takes one byte and a record with 0 points takes two.
            if(GameMidlet.readByte() != 0 && (points = GameMidlet.readByte()) != 0) {
               short[][] path = new short[2][];
               path[0] = new short[points];
               path[1] = new short[points];
               byte[] types = new byte[points];
               short x = 0;
               short y = 0;
               short type = 0;

               for(int point = 0; point < points; ++point) {
                  if(point == 0) {
                     // Each coordinate is a big-endian byte pair cast to short. The first point's
                     // x, y and type (the fifth byte shifted right by one) become the entry's own
                     // position and type.
                     x = (short)(GameMidlet.readByte() << 8 | GameMidlet.readByte());
                     y = (short)(GameMidlet.readByte() << 8 | GameMidlet.readByte());
                     path[0][point] = x;
                     path[1][point] = y;
                     types[point] = 0;
                     type = (short)(GameMidlet.readByte() >> 1);
                  } else {
                     path[0][point] = (short)(GameMidlet.readByte() << 8 | GameMidlet.readByte());
                     path[1][point] = (short)(GameMidlet.readByte() << 8 | GameMidlet.readByte());
                     types[point] = (byte)(GameMidlet.readByte() >> 1);
                  }
               }

               entries.push(new FrameData(x, y, type, path[0], path[1], types));
            }
         }

         FrameData[] sorted = new FrameData[entries.size()];

         for(int i = 0; i < entries.size(); ++i) {
            sorted[i] = (FrameData)entries.elementAt(i);
         }

         // insertion sort by y
         for(int i = 0; i < sorted.length; ++i) {
            FrameData current = sorted[i];

            int j;
            for(j = i - 1; j >= 0 && sorted[j].y > current.y; --j) {
               sorted[j + 1] = sorted[j];
            }

            sorted[j + 1] = current;
         }

         for(int i = 0; i < sorted.length; ++i) {
            this.spawnQueue.push(sorted[i]);
         }

         GameMidlet.close();
      } catch (Exception e) {
      }
   }

   // layout: columns (2 bytes), rows (2 bytes), then one 2-byte tile index per cell
   public final int[][] decodeMap(short[] data) {
      int pos = 4;
      // Each value joins two array elements as high and low parts; for example, 0 and 20 give 20
      // columns. Cells follow row by row from index 4.
      int columns = data[0] << 8 | data[1];
      int rows = data[2] << 8 | data[3];
      int[][] map = new int[rows][];

      for(int row = 0; row < rows; ++row) {
         map[row] = new int[columns];

         for(int col = 0; col < columns; ++col) {
            map[row][col] = data[pos++] << 8 | data[pos++];
         }
      }

      return map;
   }
}
