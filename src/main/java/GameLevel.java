/*
 * Drives the player sprite of a vertically scrolling stage. Key handlers set direction flags, and
 * update turns them into fixed-point velocity and position, moves the attached EnemyWave and then
 * checks the player against every layer in Assets.lists. resolveEnemyHits lets the weapon destroy
 * bullets, land sprite groups in level slots and hurt bosses. checkCollisions and checkHealth take
 * energy from the player and feed pickups into the caller's stacks. Shared flags on GameScreen and
 * Enemy carry shake, tutorial progress and stun state between these objects. paint reads the phase
 * and flinch state that update leaves behind, so update should run before paint in each frame.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends AnimatedSprite implements FrameListener {
  /**
   * 0 while playing; 1 while the companion plays the death sequence; 2 once that sequence ends.
   * Both paint and update can move phase 1 on to 2.
   */
  public int phase;
  /**
   * Shared with the weapon. Every draw and screen-bound test subtracts its coordinates from the
   * player's.
   */
  public Position camera;
  /**
   * Overlay sprite. It loops frames 0 to 2 during a flinch and runs its full frame range during
   * the death sequence.
   */
  public AnimatedSprite companion;
  /**
   * Counts update calls. Damage runs on every 6th tick, flinch frames on every 3rd and death
   * frames on every 10th.
   */
  public int frameTick;
  /**
   * Each update subtracts this from posY. Clamping to the ground and the bottom edge with no key
   * held happens only while it is 0, and a defeated boss sets it to 512.
   */
  public int scrollSpeed;
  /**
   * Starts at 650, and pickups of kind 3 cannot raise it above 650. Any value of 0 or less sends
   * the player into phase 1.
   */
  public int energy;
  /**
   * Horizontal velocity, changed in steps of 128 and held within plus or minus 1024 by key input.
   */
  public int velocityX;
  /**
   * Vertical velocity, changed in steps of 256. Since every change is a multiple of 256, decay
   * reaches exactly 0.
   */
  public int velocityY;
  /**
   * Sets the start position together with gridRows, at 8 units per cell.
   */
  public int gridColumns;
  public int gridRows;
  /**
   * While scrollSpeed is 0, the player is snapped down to this y whenever it is at or above it.
   */
  public int groundY;
  /**
   * Raised once for each bullet that a weapon hit marks with status 4.
   */
  public int destroyedCount;
  /**
   * Receives this.position, so it can follow the player. Its mode chooses the hit rule in
   * resolveEnemyHits and the draw order in paint.
   */
  public EnemyWave weapon;
  public boolean isMoving;
  /**
   * True when the screen-relative y of the last paint was above the bottom of the screen.
   */
  public boolean onScreen;
  /**
   * Set by checkHealth on a first contact and cleared by update after 18 ticks; flinchStart holds
   * the tick when it began.
   */
  public boolean flinching;
  public int flinchStart;
  /**
   * At most one flag per axis is set, since onKeyPressed clears the opposite flag.
   */
  public boolean movingLeft;
  public boolean movingRight;
  public boolean movingUp;
  public boolean movingDown;
  public int[] slotTimers;
  /**
   * Sprite sheet for the contact effects that checkCollisions pushes onto effects.
   */
  public Image effectImage = GameScreen.effectImage;
  /**
   * Short-lived effect sprites. paint draws and advances them and removes each one at its last
   * frame.
   */
  public Stack effects = new Stack();
  /**
   * Goes up on every tryLock call and is passed along as that call's serial number.
   */
  public int shotIndex;
  /**
   * While true, collisions, weapon hits and key input are all ignored.
   */
  public boolean frozen = false;

  /**
   * The start position is the grid's horizontal centre, with the sprite's top edge placed
   * frameHeight above the grid bottom. For example, 30 columns and 40 rows with a 20-unit frame
   * give x = 120 and y = 300.
   */
  public GameLevel(int columns, int rowCount, int speed, int variant, Position camera) {
    this.position = new Position();
    this.companion = new AnimatedSprite((short)39, 6, 0);
    this.phase = 0;
    this.velocityX = this.velocityY = 0;
    this.camera = camera;
    this.energy = 650;
    super.image = Assets.loadImage((short)11);
    super.columns = 3;
    // The sheet is one row of three frames. update shows 0 while moving left, 2 while moving right
    // and 1 otherwise.
    super.frameWidth = super.image.getWidth() / super.columns;
    super.frameHeight = super.image.getHeight();
    // Allows frames 0 to 2. With frameStep 1 and frame 1, the neutral frame shows first.
    this.setFrameRange(0, super.columns - 1);
    super.loopMode = 0;
    this.shotIndex = 0;
    super.halfWidth = super.frameWidth >> 1;
    this.flinching = false;
    super.frameStep = 1;
    super.frame = 1;
    this.gridColumns = columns;
    this.gridRows = rowCount;
    this.position.glideTo(this.gridColumns * 8 >> 1, this.gridRows * 8 - super.frameHeight, 0);
    // Built after the glideTo call, so the weapon starts from the player's final start position.
    this.weapon = new EnemyWave(5, this.position, camera, super.frameHeight);
    this.scrollSpeed = speed;
    this.isMoving = false;
    this.destroyedCount = 0;
    this.slotTimers = new int[6];

    for (int i = 0; i < this.slotTimers.length; i++) {
      this.slotTimers[i] = 0;
    }
  }

  public final void paint(Graphics graphics) {
    // Outside mode 6 the weapon is drawn first, so the player covers it. In mode 6 it is drawn
    // last instead, at the line below the phase branches.
    if (this.weapon.mode != 6) {
      this.weapon.draw(graphics);
    }

    // By Java precedence this is ((posY - camera.posY) >> 8) < screenHeight; the shift turns the
    // fixed-point difference into screen units.
    this.onScreen = this.position.posY - this.camera.posY >> 8 < GameMidlet.screenHeight;
    if (this.phase == 0) {
      this.drawCurrentFrame(graphics, this.position.posX - this.camera.posX >> 8, this.position.posY - this.camera.posY >> 8, Graphics.HCENTER | Graphics.VCENTER);
      // During a flinch the companion is drawn at the same point, on top of the player frame.
      if (this.flinching) {
        this.companion.drawCurrentFrame(graphics, this.position.posX - this.camera.posX >> 8, this.position.posY - this.camera.posY >> 8, Graphics.HCENTER | Graphics.VCENTER);
      }
    } else if (this.phase == 1) {
      if (this.companion.frame < 2) {
        this.drawCurrentFrame(graphics, this.position.posX - this.camera.posX >> 8, this.position.posY - this.camera.posY >> 8, Graphics.HCENTER | Graphics.VCENTER);
      }

      this.companion.drawCurrentFrame(graphics, this.position.posX - this.camera.posX >> 8, this.position.posY - this.camera.posY >> 8, Graphics.HCENTER | Graphics.VCENTER);
      if (this.companion.frame == 5) {
        this.phase = 2;
      }
    }

    if (this.weapon.mode == 6) {
      this.weapon.draw(graphics);
    }

    // Effects use getPosX and getPosY, with no shift, and are lifted by half their frame height.
    // An effect drawn on its last frame is removed; the others step forward one frame.
    if (!this.effects.empty()) {
      int index = 0;

      while (index < this.effects.size()) {
        AnimatedSprite effect;
        (effect = (AnimatedSprite)this.effects.elementAt(index)).drawCurrentFrame(graphics, effect.position.getPosX() - this.camera.getPosX(), effect.position.getPosY() - this.camera.getPosY() - (effect.frameHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        if (effect.frame >= effect.maxFrame) {
          // The post-decrement together with index++ keeps the loop on the element that slid into
          // the removed slot. Setting resetPending also blocks child contact in checkCollisions
          // while it stays true.
          this.effects.removeElementAt(index--);
          Enemy.resetPending = true;
        } else {
          effect.nextFrame();
        }

        index++;
      }
    }

  }

  public final void tickSpawner() {
    // The spawner runs only while the player is alive, in phase 0.
    if (this.phase == 0) {
      this.weapon.tick();
    }

  }

  /**
   * Steps, in order: enter death if needed, animate the companion, apply vertical then horizontal
   * input, scroll, move the weapon, resolve weapon hits when the weapon is ready, then check
   * contact damage.
   */
  public final void update(long time, Stack pickups, Stack extras) {
    // Contact damage in checkCollisions can push energy to 0 or below without changing phase. This
    // check starts the death sequence on the next update.
    if (this.energy <= 0 && this.phase == 0) {
      this.phase = 1;
      this.movingDown = false;
      this.movingUp = false;
      this.movingLeft = false;
      this.movingRight = false;
      this.companion.frame = 0;
      this.companion.setFrameRange(0, this.companion.columns - 1);
      this.companion.frameStep = 1;
      this.companion.loopMode = 0;
    }

    if (this.phase == 1) {
      // The companion advances every 10 ticks. Phase 2 is set when it is already on maxFrame,
      // before nextFrame is called.
      if (this.frameTick % 10 == 0) {
        if (this.companion.frame == this.companion.maxFrame) {
          this.phase = 2;
        }

        this.companion.nextFrame();
      }
    } else if (this.flinching) {
      // Integer division makes the flinch last while the tick difference is 0 to 17 and end at 18.
      // It advances the companion on ticks divisible by 3.
      if ((this.frameTick - this.flinchStart) / 3 > 5) {
        this.flinching = false;
      } else if (this.frameTick % 3 == 0) {
        this.companion.nextFrame();
      }
    }

    // The frame falls back to neutral each update; the movingLeft and movingRight branches
    // override it below.
    super.frame = 1;
    this.isMoving = false;
    if (this.movingUp) {
      // The camera terms on both sides cancel, so this only tests posY <= groundY. It works only
      // when scrolling has stopped.
      if (this.scrollSpeed == 0 && this.position.getPosY() - this.camera.getPosY() <= this.groundY - this.camera.getPosY()) {
        this.position.setPosY(this.groundY);
        this.velocityY = 0;
      } else {
        // From rest this gives -256, then -512, and then velocity stays at -512.
        this.velocityY -= this.velocityY <= -512 ? 0 : 256;
        this.isMoving = true;
      }
    } else if (this.movingDown) {
      // Downward speed grows by 256 per update with no cap until the player reaches bottomLimit on
      // screen. There it is snapped to the edge and stopped.
      if (this.position.posY - this.camera.posY >> 8 < GameMidlet.bottomLimit) {
        this.velocityY += 256;
      } else {
        this.position.setPosY(GameMidlet.bottomLimit + this.camera.getPosY());
        this.velocityY = 0;
      }
    } else if (this.scrollSpeed == 0 && this.position.getPosY() - this.camera.getPosY() <= this.groundY - this.camera.getPosY()) {
      this.position.setPosY(this.groundY);
      this.velocityY = 0;
    } else if (this.scrollSpeed == 0 && this.position.getPosY() - this.camera.getPosY() > GameMidlet.bottomLimit) {
      this.position.setPosY(GameMidlet.bottomLimit + this.camera.getPosY());
      this.velocityY = 0;
    } else if (this.velocityY > 0) {
      this.velocityY -= 256;
    } else if (this.velocityY < 0) {
      this.velocityY += 256;
    }

    // The multiply happens before the shift. For example, velocityY -512 with a timeStep of 4
    // gives -2048 >> 8 = -8.
    this.position.posY += this.velocityY * Assets.timeStep >> 8;
    if (this.movingLeft) {
      super.frame = 0;
      // Eight updates of holding a key take velocity from 0 to -1024.
      this.velocityX -= this.velocityX <= -1024 ? 0 : 128;
      // At the left edge velocity is zeroed, but the frame still shows the left pose.
      if (this.position.getPosX() <= GameMidlet.minX) {
        this.velocityX = 0;
      }
    } else if (this.movingRight) {
      super.frame = 2;
      this.velocityX += this.velocityX >= 1024 ? 0 : 128;
      if (this.position.getPosX() >= GameMidlet.maxX) {
        this.velocityX = 0;
      }
    } else {
      // With no horizontal key, velocity decays by 128 per update inside the bounds and drops to 0
      // at either bound.
      if (this.position.getPosX() > GameMidlet.minX && this.position.getPosX() < GameMidlet.maxX) {
        if (this.velocityX > 0) {
          this.velocityX -= 128;
        } else if (this.velocityX < 0) {
          this.velocityX += 128;
        }
      } else {
        this.velocityX = 0;
      }

      if (this.position.getPosX() <= GameMidlet.minX || this.position.getPosX() >= GameMidlet.maxX) {
        this.velocityX = 0;
      }
    }

    this.position.posX += this.velocityX * Assets.timeStep >> 8;
    // The move can overshoot the edges, so x is clamped back into [minX, maxX].
    if (this.position.getPosX() >= GameMidlet.maxX) {
      this.position.setPosX(GameMidlet.maxX);
    }

    if (this.position.getPosX() <= GameMidlet.minX) {
      this.position.setPosX(GameMidlet.minX);
    }

    // Scrolling lifts the player each update. The clamp stops it from falling below bottomLimit
    // relative to the camera.
    this.position.posY -= this.scrollSpeed * Assets.timeStep >> 8;
    if (this.position.posY - this.camera.posY >> 8 > GameMidlet.bottomLimit) {
      this.position.setPosY(GameMidlet.bottomLimit + this.camera.getPosY());
    }

    // The weapon is given the already moved position before advancePosition runs.
    this.weapon.update(time, this.position);
    this.advancePosition();
    // Weapon hits are resolved only when the weapon is ready, but contact damage is checked on
    // every update.
    if (this.weapon.isReady()) {
      this.resolveEnemyHits(pickups, extras);
    }

    this.checkCollisions(pickups, extras);
    // The counter goes up last, so every check in this update sees the same tick value.
    ++this.frameTick;
  }

  /**
   * Applies contact damage and pickups to the player, skipped entirely while frozen. kind
   * selects how each item in every layer is treated.
   */
  public final void checkCollisions(Stack pickups, Stack extras) {
    if (this.frozen) {
      return;
    }

    // size is read again on each pass, because expired pickups are removed during the loop.
    for (int layer = 0; layer < Assets.lists.length; layer++) {
      int index = 0;

      // the index stays put when the current item is removed
      for (; index < Assets.lists[layer].size; index += 1) {
        Object item = Assets.lists[layer].get(index);
        switch (((AnimatedSprite)item).kind) {
          case 1: {
            Bullet bullet;
            // Bullets with status 4, 6 or 7 cannot hurt. A touch within halfWidth calls
            // checkHealth, which removes energy only on every 6th tick.
            if ((bullet = (Bullet)item).status != 6 && bullet.status != 7 && bullet.status != 4 && bullet.collides(this.position.getPosX(), this.position.getPosY(), this.halfWidth) && bullet.status != 7) {
              this.checkHealth();
            }
          }
          break;
          case 3:
          case 4:
          case 5:
          case 6:
          case 8:
          case 51:
          case 52:
            // Pickups are collected only while alive. A dying player passes over them.
            if (this.phase == 0) {
              Pickup pickup = (Pickup)item;
              if (this.isNear(pickup.position.getPosX(), pickup.position.getPosY())) {
                if (pickup.kind == 3) {
                  // For example, energy 600 plus 130 is capped to 650.
                  this.energy = Math.min(650, this.energy + 130);
                } else if (pickup.kind == 8) {
                  // Kind 8 goes to extras, up to 5 entries, and is not marked collected.
                  if (extras.size() < 5) {
                    extras.addElement(pickup);
                  }
                } else {
                  if (Robinsons.tutorial && GameScreen.stageIndex == 1) {
                    GameScreen.stageFlags[GameScreen.stageIndex] = true;
                  }

                  // The pickups stack keeps the two newest by dropping the oldest first.
                  if (pickups.size() == 2) {
                    pickups.removeElementAt(0);
                  }

                  pickups.addElement(pickup);
                  pickup.collected = true;
                  pickup.armed = false;
                }

                // Removal happens only for expired pickups, and the index is stepped back to
                // match.
                if (pickup.expired) {
                  Assets.lists[layer].removeAt(index);
                  --index;
                }
              }
            }
          break;
          case 11:
          case 14: {
            Enemy boss = (Enemy)item;
            if (boss.kind == 14) {
              for (int child = 0; child < boss.children.length; child++) {
                // The first child touched costs 75 energy and sets Enemy.stunned. While stunned or
                // resetPending is true, no further child contact counts.
                if (!Enemy.stunned && !Enemy.resetPending && this.isNear(boss.children[child].position.getPosX(), boss.children[child].position.getPosY())) {
                  Enemy.stunned = true;
                  this.energy -= 75;
                  AnimatedSprite effect;
                  (effect = new AnimatedSprite(this.effectImage, 3, 0)).position.setPosX(boss.children[child].position.getPosX());
                  effect.position.setPosY(boss.children[child].position.getPosY());
                  this.effects.push(effect);
                }
              }
            }

            // Kinds 11 and 14 cost 10 energy per update and shake the screen while the boss is
            // active, animStep is at least 2 and it lines up with the player in x.
            if (boss.phase != 0 && boss.animStep >= 2 && this.isAlignedX(boss.position.getPosX())) {
              this.shakeScreen();
              this.energy -= 10;
            }
          }
          break;
          case 12: {
            Enemy boss = (Enemy)item;
            // Kind 12 hurts only on frames 3 and 4, and only when the boss is near the player.
            if (boss.phase != 0 && (boss.frame == 3 || boss.frame == 4) && this.isNear(boss.position.getPosX(), boss.position.getPosY())) {
              this.shakeScreen();
              this.energy -= 10;
            }
          }
          break;
          case 13: {
            Enemy boss;
            if ((boss = (Enemy)item).phase != 0 && boss.animStep >= 2) {
              int hitX = 0;
              int hitY = 0;
              // The hit point is the target's x while it shows imageNormal, and one frame width
              // further right otherwise. In both cases it is raised by half the target's frame
              // height.
              if (boss.target.image.equals(boss.imageNormal)) {
                hitX = boss.target.position.getPosX();
                hitY = boss.target.position.getPosY() - (boss.target.frameHeight >> 1);
              } else {
                hitX = boss.target.position.getPosX() + boss.target.frameWidth;
                hitY = boss.target.position.getPosY() - (boss.target.frameHeight >> 1);
              }

              if (this.isNear(hitX, hitY)) {
                this.shakeScreen();
                this.energy -= 10;
              }
            }
          }
          break;
          default:
          break;
        }
      }
    }

    // Runs after all damage in this pass, so debug play always ends at 800, above the usual 650
    // cap.
    if (GameScreen.debug) {
      this.energy = 800;
    }

  }

  /**
   * Handles bullets in any status but 4, 5 and 6, testing each against the weapon mode's sprites.
   * It also lands sprite groups in level slots and applies weapon damage to paused bosses. A
   * landed or stray group returns from the whole method at once.
   */
  public final void resolveEnemyHits(Stack pickups, Stack extras) {
    if (!this.frozen) {
      for (int layer = 0; layer < Assets.lists.length; layer++) {
        for (int index = 0; index < Assets.lists[layer].size; index++) {
          Object item = Assets.lists[layer].get(index);
          switch (((AnimatedSprite)item).kind) {
            case 1: {
              Bullet bullet;
              if ((bullet = (Bullet)item).status != 6 && bullet.status != 5 && bullet.status != 4) {
                int hit = 0;
                // Records on the bullet the mode that was in force when it was checked.
                bullet.targetMode = this.weapon.mode;
                switch (bullet.targetMode) {
                  case 0:
                    if (this.weapon.groups.size() > 0) {
                      for (int groupIndex = 0; groupIndex < this.weapon.groups.size(); groupIndex++) {
                        SpriteGroup group;
                        if ((group = (SpriteGroup)this.weapon.groups.elementAt(groupIndex)).mode == 0) {
                          for (int spriteIndex = 0; spriteIndex < group.sprites.length; spriteIndex++) {
                            // The hit guard lets only the first sprite touched die, even when a
                            // bullet overlaps several.
                            if (hit == 0 && group.active[spriteIndex] && bullet.isNear(group.sprites[spriteIndex].position.getPosX() - (bullet.frameWidth >> 1), group.sprites[spriteIndex].position.getPosY())) {
                              group.startDying(spriteIndex);
                              hit = 1;
                            }
                          }
                        }
                      }
                    }
                  break;
                  case 1:
                    if (this.weapon.groups.size() > 0) {
                      for (int groupIndex = 0; groupIndex < this.weapon.groups.size(); groupIndex++) {
                        SpriteGroup group;
                        if ((group = (SpriteGroup)this.weapon.groups.elementAt(groupIndex)).mode == 1) {
                          for (int spriteIndex = 0; spriteIndex < group.sprites.length; spriteIndex++) {
                            if (group.active[spriteIndex] && hit == 0) {
                              // A dying sprite still absorbs a bullet while its effect is on frame
                              // 0, using the combined half widths as the range, and its death does
                              // not restart.
                              if (group.dying[spriteIndex]) {
                                if (bullet.isNearWithin(group.sprites[spriteIndex].position.getPosX() - (bullet.frameWidth >> 1), group.sprites[spriteIndex].position.getPosY(), (bullet.frameWidth >> 1) + (group.effects[spriteIndex].frameWidth >> 1)) && group.effects[spriteIndex].frame == 0) {
                                  hit = 1;
                                }
                              } else if (bullet.isNear(group.sprites[spriteIndex].position.getPosX() - (bullet.frameWidth >> 1), group.sprites[spriteIndex].position.getPosY())) {
                                hit = 1;
                                group.startDying(spriteIndex);
                              }
                            }
                          }
                        }
                      }
                    }
                  break;
                  case 2:
                    // Hits only bullets above the player, within hitRange of a point one bullet
                    // height above the player.
                    if (this.weapon.active && this.weapon.mode == 2 && bullet.position.getPosY() < this.position.getPosY() && bullet.isNearWithin(this.position.getPosX(), this.position.getPosY() - bullet.frameHeight, GameMidlet.hitRange)) {
                      hit = 1;
                    }
                  break;
                  case 3:
                    if (this.weapon.groups.size() > 0) {
                      for (int groupIndex = 0; groupIndex < this.weapon.groups.size(); groupIndex++) {
                        SpriteGroup group;
                        if ((group = (SpriteGroup)this.weapon.groups.elementAt(groupIndex)).mode == 3) {
                          for (int spriteIndex = 0; spriteIndex < group.sprites.length; spriteIndex++) {
                            // This mode has no hit guard, so one bullet can clear several sprites.
                            // Each sprite it misses calls tryLock instead, and shotIndex rises
                            // each time.
                            if (group.active[spriteIndex] && bullet.isNear(group.sprites[spriteIndex].position.getPosX(), group.sprites[spriteIndex].position.getPosY())) {
                              hit = 1;
                              group.active[spriteIndex] = false;
                              group.locked[spriteIndex] = false;
                              bullet.state = -1;
                            } else {
                              group.tryLock((AnimatedSprite)item, spriteIndex, ++this.shotIndex);
                            }
                          }
                        }
                      }
                    }
                  break;
                  case 5:
                    // Needs the weapon and the bullet close in y and lined up in x, with the
                    // bullet's x shifted left by half its width.
                    if (this.weapon.active && this.weapon.mode == 5 && this.weapon.isNear(bullet.position.getPosY(), this.position.getPosY()) && bullet.isAlignedX(this.position.getPosX() - (bullet.frameWidth >> 1))) {
                      hit = 1;
                    }
                  break;
                  default:
                  break;
                }

                if (hit != 0) {
                  // Status 4 keeps this bullet out of later passes in both this method and
                  // checkCollisions.
                  bullet.status = 4;
                  ++this.destroyedCount;
                }
              }
            }
            break;
            case 9: {
              Level level = (Level)item;

              // Each Level has three slots, and this code reads slots[0] to slots[2] and edges[0]
              // and edges[3].
              for (int slot = 0; slot < 3; slot++) {
                if (this.weapon.active && this.weapon.mode == 5) {
                  if (this.position.getPosX() >= level.slots[slot].position.getPosX() && this.position.getPosX() <= level.slots[slot].position.getPosX() + level.slots[slot].frameWidth) {
                    // A slot in state 4 sets hitRow 13, and the boss case below needs hitRow 13
                    // before the weapon can do damage.
                    if (level.slots[slot].state == 4) {
                      this.weapon.hitRow = 13;
                    } else {
                      int matched;
                      if ((matched = level.findIndex(this.position.getPosX() + (level.slots[slot].frameWidth >> 1), this.weapon.mode)) >= 0) {
                        // Turns the vertical gap into whole cells. For example, y 300, frame 20,
                        // level y 200 and cell height 16 give 80 / 16 = 5, so hitRow is 4.
                        int offset = this.position.getPosY() - this.frameHeight - level.position.getPosY();
                        this.weapon.state = 3;
                        offset /= this.weapon.cell.frameHeight;
                        this.weapon.hitRow = offset - 1;
                        if (Robinsons.tutorial && GameScreen.stageIndex == 2 && level.slots[matched].variant == this.weapon.mode) {
                          GameScreen.stageFlags[GameScreen.stageIndex] = true;
                        }
                      }
                    }
                  } else if (this.position.getPosX() < level.slots[0].position.getPosX() || this.position.getPosX() > level.slots[2].position.getPosX() + level.slots[2].frameWidth) {
                    int offset = this.position.getPosY() - this.frameHeight - level.position.getPosY();
                    this.weapon.state = 3;
                    offset /= this.weapon.cell.frameHeight;
                    this.weapon.hitRow = offset - 1;
                  }
                }

                if (this.weapon.groups.size() > 0) {
                  for (int groupIndex = 0; groupIndex < this.weapon.groups.size(); groupIndex++) {
                    SpriteGroup group = (SpriteGroup)this.weapon.groups.elementAt(groupIndex);
                    for (int spriteIndex = 0; spriteIndex < group.sprites.length; spriteIndex++) {
                      if (group.sprites[spriteIndex].position.getPosX() >= level.slots[slot].position.getPosX() && group.sprites[spriteIndex].position.getPosX() <= level.slots[slot].position.getPosX() + level.slots[slot].frameWidth && level.slots[slot].state != 4) {
                        if (group.mode == 0) {
                          // A mode 0 group tests one frame below the sprite's top, and mode 1
                          // tests two frames below it. A matched slot snaps every sprite in the
                          // group to that slot's y before they start dying.
                          int bottomY = group.sprites[spriteIndex].position.getPosY() + group.sprites[spriteIndex].frameHeight;
                          int target = level.findSlot(group.sprites[spriteIndex].position.getPosX() + (group.sprites[spriteIndex].frameWidth >> 1), bottomY, 0);
                          if (target >= 0) {
                            if (Robinsons.tutorial && GameScreen.stageIndex == 2 && level.slots[target].variant == group.mode) {
                              GameScreen.stageFlags[GameScreen.stageIndex] = true;
                            }

                            group.sprites[0].position.posY = level.slots[target].position.posY;
                            group.sprites[1].position.posY = level.slots[target].position.posY;
                            group.sprites[2].position.posY = level.slots[target].position.posY;
                            group.startDying(0);
                            group.startDying(1);
                            group.startDying(2);
                            // a landed group ends the whole scan
                            return;
                          }
                        } else if (group.mode == 1) {
                          int bottomY = group.sprites[spriteIndex].position.getPosY() + 2 * group.sprites[spriteIndex].frameHeight;
                          int target = level.findSlot(group.sprites[spriteIndex].position.getPosX() + (group.sprites[spriteIndex].frameWidth >> 1), bottomY, 1);
                          if (target >= 0) {
                            if (Robinsons.tutorial && GameScreen.stageIndex == 2 && level.slots[target].variant == group.mode) {
                              GameScreen.stageFlags[GameScreen.stageIndex] = true;
                            }

                            group.sprites[0].position.posY = level.slots[target].position.posY;
                            group.sprites[1].position.posY = level.slots[target].position.posY;
                            group.startDying(0);
                            group.startDying(1);
                            return;
                          }
                        }
                      }

                      // A group outside the x span from edges[0] to edges[3] and above the bottom
                      // of edges[0] dies at once without landing.
                      if ((group.sprites[spriteIndex].position.getPosX() < level.edges[0].position.getPosX() || group.sprites[spriteIndex].position.getPosX() > level.edges[3].position.getPosX()) && group.sprites[spriteIndex].position.getPosY() < level.edges[0].position.getPosY() + level.edges[0].frameHeight) {
                        if (group.mode == 0) {
                          group.startDying(0);
                          group.startDying(1);
                          group.startDying(2);
                          return;
                        }

                        if (group.mode == 1) {
                          group.startDying(0);
                          group.startDying(1);
                          return;
                        }
                      }
                    }
                  }
                }
              }
            }
            break;
            case 11:
            case 12:
            case 13:
            case 14:
              // Boss damage applies when the tutorial is off, or on stage 3 when it is on.
              if (!Robinsons.tutorial || GameScreen.stageIndex == 3) {
                Enemy boss = (Enemy)item;
                // Weapon and group damage apply only while Enemy.paused is true.
                if (Enemy.paused) {
                  if (this.weapon.active && this.weapon.hitRow == 13) {
                    if (this.weapon.mode == 5) {
                      // The beam in mode 5 takes 1 health per update while the boss lines up in x,
                      // but the tutorial flag is set whatever the alignment.
                      if (boss.isAlignedX(this.position.getPosX())) {
                        --boss.health;
                      }

                      if (Robinsons.tutorial && GameScreen.stageIndex == 3) {
                        GameScreen.stageFlags[GameScreen.stageIndex] = true;
                      }
                    } else if (this.weapon.mode == 2) {
                      if (boss.isNearWithin(this.position.getPosX(), this.position.getPosY(), GameMidlet.hitRange)) {
                        // This costs 7 per update while in range. The stage 3 flag needs health
                        // below 186.
                        boss.health -= 7;
                      }

                      if (Robinsons.tutorial && GameScreen.stageIndex == 3 && boss.health < 186) {
                        GameScreen.stageFlags[GameScreen.stageIndex] = true;
                      }
                    }
                  }

                  if (this.weapon.groups.size() > 0) {
                    for (int groupIndex = 0; groupIndex < this.weapon.groups.size(); groupIndex++) {
                      SpriteGroup group = (SpriteGroup)this.weapon.groups.elementAt(groupIndex);
                      for (int spriteIndex = 0; spriteIndex < group.sprites.length; spriteIndex++) {
                        if (!group.dying[spriteIndex]) {
                          switch (group.mode) {
                            case 0:
                            case 3:
                              // Sprites in modes 0 and 3 are not consumed here, so each one keeps
                              // taking 7 per update while it stays near the boss.
                              if (boss.isNear(group.sprites[spriteIndex].position.getPosX(), group.sprites[spriteIndex].position.getPosY())) {
                                boss.health -= 7;
                                if (Robinsons.tutorial && GameScreen.stageIndex == 3 && boss.health < 186) {
                                  GameScreen.stageFlags[GameScreen.stageIndex] = true;
                                }
                              }
                              break;
                            case 1:
                              // Mode 1 sprites are tested at their top y and start dying after
                              // their single hit.
                              if (boss.isNear(group.sprites[spriteIndex].position.getPosX(), group.sprites[spriteIndex].getTopY())) {
                                boss.health -= 7;
                                if (Robinsons.tutorial && GameScreen.stageIndex == 3 && boss.health < 186) {
                                  GameScreen.stageFlags[GameScreen.stageIndex] = true;
                                }

                                group.startDying(spriteIndex);
                              }
                              break;
                            default:
                              break;
                          }
                        }
                      }
                    }
                  }

                  // Clearing started makes this run once. Bosses with kind 12 or 14 stay in
                  // place, and scrolling resumes at 512.
                  if (boss.health <= 0 && boss.started) {
                    boss.started = false;
                    if (boss.kind != 12 && boss.kind != 14) {
                      // Every defeated boss kind except 12 and 14 glides to x -100.
                      boss.position.glideXTo(-100, 100);
                    }

                    this.scrollSpeed = 512;
                  }
                }
              }
            break;
            default:
            break;
          }
        }
      }

    }
  }

  /**
   * Fills every shake slot with a random offset. The magnitude stays below 1/32 of the screen
   * size, for example 0 to 6 for a width of 240. Even slots get a negative x and odd slots a
   * negative y.
   */
  public final void shakeScreen() {
    GameScreen.shakeActive = true;
    GameScreen.shakeIndex = 0;

    for (int i = 0; i < GameScreen.shakeX.length; i++) {
      GameScreen.shakeX[i] = Math.abs(Assets.random.nextInt() % (GameMidlet.screenWidth >> 5));
      GameScreen.shakeY[i] = Math.abs(Assets.random.nextInt() % (GameMidlet.screenHeight >> 5));
      if (i % 2 == 0) {
        GameScreen.shakeX[i] = -GameScreen.shakeX[i];
      } else {
        GameScreen.shakeY[i] = -GameScreen.shakeY[i];
      }
    }

  }

  /**
   * Pressing one direction clears its opposite, so at most one flag per axis is set.
   */
  public final void onKeyPressed(int keyCode) {
    // Input is ignored while frozen and during the death animation, but it is accepted again in
    // phase 2.
    if (!this.frozen && this.phase != 1) {
      if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
        this.movingRight = false;
        this.movingLeft = true;
      }

      if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
        this.movingLeft = false;
        this.movingRight = true;
      }

      if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
        this.movingDown = false;
        this.movingUp = true;
      }

      if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
        this.movingUp = false;
        this.movingDown = true;
      }

    }
  }

  /**
   * A release clears only its own flag, so a held opposite key is not restored.
   */
  public final void onKeyReleased(int keyCode) {
    if (!this.frozen && this.phase != 1) {
      if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
        this.movingLeft = false;
      }

      if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
        this.movingRight = false;
      }

      if (keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
        this.movingDown = false;
      }

      if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
        this.movingUp = false;
      }

    }
  }

  /**
   * Phases 1 and 2 and debug mode ignore damage. Sustained contact drains 50 on every 6th tick, so
   * a full 650 lasts 13 drains.
   */
  public final void checkHealth() {
    if (this.phase != 1 && this.phase != 2 && !GameScreen.debug) {
      if (this.energy > 0 && this.frameTick % 6 == 0) {
        this.energy -= 50;
      }

      // At death every bullet in layer 3 becomes status 6. Bullets in status 1, 2 or 3 also glide
      // up 100 to alternating sides of the screen centre.
      if (this.energy <= 0) {
        int direction = -1;
        int spread = 0;
        int count = Assets.lists[3].size;

        // scatter the live bullets away from the player
        for (int index = 0; index < count; index++) {
          Object item;
          if (((AnimatedSprite)(item = Assets.lists[3].get(index))).kind == 1) {
            Bullet bullet;
            if ((bullet = (Bullet)item).status == 2 || bullet.status == 1 || bullet.status == 3) {
              // Targets run centre, centre+15, centre-15, centre+30 and so on, because spread
              // grows only after a rightward throw. Farther targets get a longer duration, 40 +
              // spread / 2.
              bullet.position.glideTo((GameMidlet.screenWidth >> 1) + direction * spread, bullet.position.getPosY() - 100, 40 + spread / 2);
              direction *= -1;
              if (direction > 0) {
                spread += 15;
                // An out-of-range spread resets to half the screen width minus 7.
                if (spread < 0 || spread > GameMidlet.screenWidth) {
                  spread = (GameMidlet.screenWidth >> 1) - 7;
                }
              }
            }

            bullet.status = 6;
          }
        }

        this.movingDown = false;
        this.movingUp = false;
        this.movingLeft = false;
        this.movingRight = false;
        // Enters the death sequence directly, with the same companion setup that update uses, and
        // cancels any flinch.
        this.phase = 1;
        this.companion.frame = 0;
        this.companion.setFrameRange(0, this.companion.columns - 1);
        this.companion.frameStep = 1;
        this.companion.loopMode = 0;
        this.flinching = false;
      } else if (!this.flinching) {
        this.flinching = true;
        this.flinchStart = this.frameTick;
        this.companion.frame = 0;
        this.companion.setFrameRange(0, 2);
        this.companion.frameStep = 1;
        this.companion.loopMode = 2;
      }

    }
  }
}
