/*
 * Runs a small group of animated units, each with a one-shot effect sprite, in a behaviour chosen
 * by mode. Mode 0 moves three units toward lower y in a drifting row, and mode 1 moves two units
 * up from a moving anchor. Mode 3 sends two units up that can lock onto target sprites and glide
 * toward them; other modes do nothing on update. startDying puts a unit into the dying state,
 * where its effect plays to the last frame before the slot is cleared, and finished is set once no
 * unit is active or dying. In mode 1, render also triggers deaths from frameCount as the last
 * update left it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteGroup
  implements FrameListener
{

  public AnimatedSprite[] sprites;

  public int originX;

  public int originY;

  public int wave;

  public boolean[] active;

  public boolean[] dying;

  public int frameCount;

  public int tick;

  public int mode;

  public boolean finished;

  public AnimatedSprite[] effects;

  public AnimatedSprite[] targets = new AnimatedSprite[2];

  private int[] anchors;

  public static final int unitSize;

  public static Image sharedImage;

  public boolean[] locked;

  public int[] lockX;

  public int[] lockY;

  public int[] lockFrame;

  public Position camera;

  public SpriteGroup(Image image, int startX, int startY, Position position, int groupMode)
  {
    mode = groupMode;
    originX = startX;
    originY = startY;
    sharedImage = GameScreen.effectImage;
    camera = position;
    tick = 0;
    frameCount = 0;
    wave = 1;
    // Mode 0 uses three slots and every other mode two; the finished checks in updateDrop and
    // updateChase index exactly these counts.
    int count = (mode == 0) ? 3 : 2;
    sprites = new AnimatedSprite[count];
    active = new boolean[count];
    dying = new boolean[count];
    effects = new AnimatedSprite[count];
    anchors = new int[count];
    for(int i = 0; i < sprites.length; i++)
    {
      sprites[i] = new AnimatedSprite(image, 3, 1);
      active[i] = true;
      dying[i] = false;
      // Loop mode 0 makes each effect play once and hold its last frame.
      effects[i] = new AnimatedSprite(sharedImage, 3, 0);
      effects[i].minFrame = 0;
      sprites[i].position.posX = originX;
      // start below the bottom edge (fixed point, 8 fractional bits)
      sprites[i].position.posY = originY + (GameMidlet.screenHeight << 8);
      anchors[i] = -1;
    }

    // locked and its companion arrays exist only in mode 3, so tryLock and updateChase need a
    // group built with that mode. The two units start 10 either side of the origin.
    if(mode == 3)
    {
      locked = new boolean[2];
      lockX = new int[2];
      lockY = new int[2];
      lockX[0] = 0;
      lockY[0] = 0;
      lockX[1] = 0;
      lockY[1] = 0;
      lockFrame = new int[2];
      for(int j = 0; j < sprites.length; j++)
      {
        locked[j] = false;
        lockFrame[j] = 0;
      }

      sprites[0].position.setPosX((originX >> 8) + 10);
      sprites[0].position.setPosY(originY >> 8);
      sprites[1].position.setPosX((originX >> 8) - 10);
      sprites[1].position.setPosY(originY >> 8);
    }
  }

  /**
   * The last skip slots are not drawn. Effects are drawn at the screen position stored by
   * startDying, while live units are drawn at their world position minus the camera.
   */
  public final void drawSprites(Graphics g, int skip)
  {
    for(int j = 0; j < sprites.length - skip; j++)
      if(dying[j])
      {
        effects[j].drawCurrentFrame(g, effects[j].position.getPosX(), effects[j].position.getPosY(), Graphics.HCENTER | Graphics.VCENTER);
      } else
      if(active[j])
        sprites[j].drawCurrentFrame(g, sprites[j].position.getPosX() - camera.getPosX(), sprites[j].position.getPosY() - camera.getPosY(), Graphics.HCENTER | Graphics.VCENTER);
  }

  public final void render(Graphics g)
  {
    // Slot 0 dies when frameCount is 9 and slot 1 when it is 13, as long as its effect has not
    // played yet.
    if(mode == 1)
      for(int i = 0; i < active.length; i++)
      {
        int j = (i == 0) ? 10 : 14;
        if(active[i] && !dying[i] && effects[i].frame == 0 && frameCount == j - 1)
        {
          startDying(i);
        }
      }

    drawSprites(g, 0);
  }

  public final void update(Position position)
  {
    switch(mode)
    {
    case 0:
      updateDrop();
      return;

    case 1:
      updateAnchored(position);
      break;

    case 3:
      updateChase();
      return;

    default:
      break;
    }
  }

  public final void updateDrop()
  {
    int baseX = originX >> 8;
    int baseY = originY >> 8;
    // wave grows on every third update (frameCount 0, 3, 6, ...), shifting the whole row's x by
    // one each time.
    if(frameCount % 3 == 0)
      wave++;
    for(int k = 0; k < sprites.length; k++)
    {
      int column = k - 1;
      if(active[k] && !dying[k])
      {
        // column is -1, 0 or 1, so with base 100, 16-wide frames and wave 2 the three units sit at
        // 86, 102 and 118.
        sprites[k].position.setPosX(baseX + column * sprites[k].frameWidth + wave);
        sprites[k].position.setPosY(baseY - tick * (sprites[k].image.getHeight() >> 1));
        sprites[k].nextFrame();
        // A unit dies once its y falls below the camera's y.
        if(sprites[k].position.getPosY() - camera.getPosY() < 0)
        {
          startDying(k);
        }
      }
      // An effect advances on each update until it reaches maxFrame; then the slot is cleared for
      // good.
      if(dying[k])
        if(effects[k].frame < effects[k].maxFrame)
          effects[k].nextFrame();
        else
          dying[k] = active[k] = false;
    }

    tick += Assets.randomInt(1);
    frameCount++;
    if(!active[0] && !active[1] && !active[2] && !dying[0] && !dying[1] && !dying[2])
      finished = true;
  }

  public final void updateChase()
  {
    for(int i = 0; i < sprites.length; i++)
    {
      if(dying[i])
      {
        if(effects[i].frame < effects[i].maxFrame)
          effects[i].nextFrame();
        else
        {
          dying[i] = false;
          active[i] = false;
          // Setting the target's state back to -1 releases it, so another unit can lock onto it.
          if(targets[i] != null)
          {
            targets[i].state = -1;
          }
        }
      } else
      if(active[i])
      {
        int currentY = sprites[i].position.getPosY();
        if(!locked[i])
        {
          // unitSize is passed to Assets.randomInt to pick each unlocked unit's upward step.
          sprites[i].position.setPosY(currentY - Assets.randomInt(unitSize));
        } else
        {
          int distance;
          // Reaching distance 0 starts the death effect and deactivates the unit.
          if((distance = Assets.distance(targets[i].position.getPosX(), targets[i].position.getPosY(), sprites[i].position.getPosX(), sprites[i].position.getPosY())) == 0)
          {
            startDying(i);
            active[i] = false;
          }
          // glide speed scaled from the distance to the target, at least 1
          int speed;
          // The product comes before the shifts. A distance of 12000 gives quotient 10, then
          // 256000 >> 16 = 3; anything under 3600 gives 0, which becomes 1.
          if((speed = 25600 * ((distance << 8) / 307200) >> 8 >> 8) == 0)
            speed = 1;
          targets[i].state = 1;
          sprites[i].position.glideTo(targets[i].position.getPosX(), targets[i].position.getPosY(), speed);
        }
        sprites[i].nextFrame();
        sprites[i].advancePosition();
      }
      // An active unit also dies once its y drops below the camera's y plus two frame heights.
      if(sprites[i].position.getPosY() < camera.getPosY() + 2 * sprites[i].frameHeight && active[i])
      {
        startDying(i);
        active[i] = false;
      }
    }

    frameCount++;
    if(!active[0] && !active[1] && !dying[0] && !dying[1])
      finished = true;
  }

  public final void updateAnchored(Position position)
  {
    int baseY = position.getPosY();
    if(active[0])
    {
      // anchors holds -1 until the unit's first active update, which fixes its x to the anchor's
      // current x; after that, only y follows the anchor.
      if(anchors[0] == -1)
      {
        anchors[0] = position.getPosX();
        sprites[0].position.setPosX(anchors[0]);
      }
      sprites[0].position.setPosY(baseY - tick * (sprites[0].image.getHeight() >> 1));
      sprites[0].advancePosition();
    }
    if(active[1] && tick > 8)
    {
      if(anchors[1] == -1)
      {
        anchors[1] = position.getPosX();
        sprites[1].position.setPosX(anchors[1]);
      }
      // Unit 1 waits until tick passes 8, then climbs a full image height per tick: at tick 10
      // with a 20-pixel image it is 40 above the anchor. Both units use unit 0's image height.
      sprites[1].position.setPosY(baseY - (tick - 8) * sprites[0].image.getHeight());
      sprites[1].advancePosition();
    }
    for(int i = 0; i < sprites.length; i++)
      sprites[i].nextFrame();

    if(dying[0] && active[0])
      if(effects[0].frame < effects[0].maxFrame)
        effects[0].nextFrame();
      else
        dying[0] = active[0] = false;
    if(dying[1] && active[1])
      if(effects[1].frame < effects[1].maxFrame)
        effects[1].nextFrame();
      else
        dying[1] = active[1] = false;
    // tick stops growing once both units are inactive.
    if(!active[0] && !active[1])
      finished = true;
    else
      tick += Assets.randomInt(1);
    frameCount++;
  }

  /**
   * With no lock, the candidate is taken only if its state is negative, and its coordinates and
   * the given frame are recorded. With a lock, it replaces the target only if it is strictly
   * closer and free; the old target is freed and lockFrame is left unchanged. Returns whether the
   * candidate was taken.
   */
  public final boolean tryLock(AnimatedSprite candidate, int slot, int frame)
  {
    if(!locked[slot])
    {
      if(candidate.state < 0)
      {
        lockX[slot] = candidate.position.getPosX();
        lockY[slot] = candidate.position.getPosY();
        locked[slot] = true;
        targets[slot] = candidate;
        candidate.state = 1;
        lockFrame[slot] = frame;
        return true;
      } else
      {
        return false;
      }
    } else
    {
      // switch to the candidate only if it is closer than the current target
      int currentDistance = Assets.distance(sprites[slot].position.getPosX(), sprites[slot].position.getPosY(), targets[slot].position.getPosX(), targets[slot].position.getPosY());
      int candidateDistance;
      if((candidateDistance = Assets.distance(sprites[slot].position.getPosX(), sprites[slot].position.getPosY(), candidate.position.getPosX(), candidate.position.getPosY())) < currentDistance && candidate.state < 0)
      {
        lockX[slot] = candidate.position.getPosX();
        lockY[slot] = candidate.position.getPosY();
        targets[slot].state = -1;
        targets[slot] = candidate;
        candidate.state = 1;
        return true;
      } else
      {
        return false;
      }
    }
  }

  public final void startDying(int i)
  {
    // Through nextFrame, a mode-0 effect never returns to frame 0, so this check lets each slot's
    // effect start only once. The effect's position is stored relative to the camera, so it stays
    // put on screen.
    if(!dying[i] && effects[i].frame == 0)
    {
      dying[i] = true;
      effects[i].position.setPosX(sprites[i].position.getPosX() - camera.getPosX());
      effects[i].position.setPosY(sprites[i].position.getPosY() - camera.getPosY());
    }
  }

  static
  {
    // One eighth of the screen width, for example 30 for a 240-pixel screen.
    unitSize = GameMidlet.screenWidth >> 3;
  }
}
