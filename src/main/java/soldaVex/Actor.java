/*
 * Represents one scene entity: the player, stage markers and triggers, lightning bolts, enemies,
 * stronger enemies (types 7 and 8) and pickups. Each is loaded from a 19-byte level record and
 * then driven once per frame. update() moves the actor in tile-sized sub-steps against
 * GameCanvas's tile map, records which tiles it touches, and then runs a state machine chosen by
 * type. draw() renders the current animation frame, floating damage numbers and a hit effect, then
 * advances the animation. Animation changes go through setState(), which changeType() also calls
 * after swapping the sheet; it reloads frame, velocity, acceleration and body box from the
 * TileSheet. Actors reach each other through SceneManager.actors, where slot 0 is treated as the
 * player, and through GameCanvas statics such as playerStats, leavingStage and eventActor.
 */
package soldaVex;

public final class Actor {
  /**
   * Sheet for the current type, taken from SceneManager.sheets[type]. Frames, piece rectangles,
   * animation steps, motion values and boxes are all read from it, so it must be set before
   * setState, draw or any collision call.
   */
  private TileSheet sprite;
  /**
   * Flag bits from the record's third byte. [0] mirrors horizontally, and isFacingPlayer treats it
   * as facing toward larger x. [1] flips vertically and negates vertical motion. [3] keeps the
   * actor active, since update returns false at once when it is clear. [2] is cleared together
   * with [3] by the dialog and battle triggers.
   */
  public boolean[] flags;
  /**
   * Body box of the current frame in pixels, relative to posX >> 8 and posY >> 8: [0] left, [1]
   * top, [2] right, [3] bottom. It is already mirrored when flags[0] is set and is rebuilt by
   * refreshBounds on every setState and setFacing.
   */
  private int[] bounds;
  /**
   * Positions and velocities are fixed point with 8 fractional bits, so pixels are posX >> 8. For
   * example, 10240 is 40 pixels, and a velocity of 256 moves one pixel per update.
   */
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  /**
   * Sheet frame index. -1 means no frame, which stops animation, empties the boxes and makes
   * update return false.
   */
  private int frame;
  /**
   * Updates spent on the current animation step, compared against the step's duration byte in
   * nextFrame.
   */
  private byte frameTick;
  private int state = 1;
  /**
   * Position within the current state's step list. It wraps to 0 and sets animDone after the last
   * step.
   */
  private int frameIndex;
  public int type;
  /**
   * Per-record values whose meaning depends on type and state: destinations and dialog numbers for
   * markers, a kill count on the player, and the level for enemies, which load writes into
   * params[3].
   */
  public int[] params;
  private int accelX;
  private int accelY;
  /**
   * General counter reused by several states: move-key hold count and attack window for the
   * player, event delay for markers and attack pacing for enemies. setState does not clear it.
   */
  private int timer;
  private boolean frameEnded;
  /**
   * Set by nextFrame when the animation wraps and cleared by setState. Most one-shot states wait
   * on it before moving on.
   */
  private boolean animDone;
  private int cooldown;
  /**
   * Kept at -44 when flags[0] is set and at 44 otherwise, by load, setFacing and changeType.
   */
  public int drawOffsetX = 44;

  public int drawOffsetY = -34;

  /**
   * Attack box of the current frame, filled by collidesWith from bytes 4 to 7 of the frame's box
   * entry and mirrored the same way as bounds.
   */
  private int[] hitBox;
  public int spawnIndex;
  
  private boolean flag = false;
  public boolean hidden = false;
  private int animCount;
  public int index;
  /**
   * Count of finished strikes for a type 2 bolt. Reaching 9 in state 1 ends the lightning
   * sequence.
   */
  private int hits;
  /**
   * Set when the attack key is held again during the first attack. It makes state 6 end in state 7
   * instead of state 0.
   */
  private boolean secondBlow;
  /**
   * Enemy numbers set in load: [0] level, [1] hit points, [2] damage dealt to the player before
   * playerStats[6] is subtracted, [3] amount subtracted from damage the player deals.
   */
  private int[] stats = new int[4];

  /**
   * Set to 1 once the air jump is used. Only the end of landing state 5 clears it.
   */
  private int doubleJumped = 0;
  /**
   * Updates of immunity after a hit: takeDamage sets 4 and tryAttack sets 2. It counts down at the
   * top of update even while the actor is inactive.
   */
  private int hitDelay;
  /**
   * Patrol turn timer. tickAttackTimer counts attackTimer up to attackLimit, which
   * resetAttackTimer picks from 20, 40, 60, 80 or 100.
   */
  private int attackTimer = 0;
  private int attackLimit = 0;
  /**
   * Patrol limits in fixed point from the record. When both are 0, isOutOfBounds and the movement
   * clamp ignore them.
   */
  private int minX;
  private int maxX;
  /**
   * Tile type touched on each side during the last move, or -1 when nothing was recorded. update
   * resets all four before moving, and the collision checks fill them in.
   */
  private int ceilingTile;
  private int groundTile;
  private int leftSolid;
  private int rightSolid;
  private boolean bonusFlag = false;
  private boolean hasPopups = false;
  /**
   * 16 damage-number slots of 6 ints each. [0] is the value, and 0 marks a free slot. [1] and [2]
   * are the start position in world pixels, and [3] is the height risen so far. [4] is a packed
   * drift: its thousands digit gives the per-frame drift speed and side, and its last three digits
   * the drift so far. [5] is the rising speed, which drops by one each frame.
   */
  private int[] popupData = new int[102];
  private int effectFrame;
  /**
   * Hit effect: [0] is the kind, 0 to 2, and [1] and [2] are the position in pixels. effectFrame
   * counts drawn frames, and clearing effectActive ends the effect.
   */
  private int[] effect = new int[4];
  private boolean effectActive;

  /**
   * Allocates the four-slot arrays. state starts at 1 from its initializer until load or reset
   * change it.
   */
  public Actor() {
    flags = new boolean[4];
    bounds = new int[4];
    hitBox = new int[4];
    params = new int[4];
  }

  /**
   * Empties the slot: no sheet, state -1, and zeroed motion, boxes and flags. params, stats,
   * index, patrol limits and popups keep their old values. The sheet must be set again through
   * load or changeType before draw, setState or refreshBounds run, because all three read it.
   */
  public final void reset() {
    this.sprite = null;
    this.posX = 0;
    this.posY = 0;
    this.velX = 0;
    this.velY = 0;
    this.accelX = 0;
    this.accelY = 0;
    this.timer = 0;
    for (int i = 0; i < 4; i++) {
      this.flags[i] = false;
      this.bounds[i] = 0;
      this.hitBox[i] = 0;
    }
    this.frame = 0;
    this.frameTick = 0;
    this.state = -1;
    this.frameIndex = 0;
    this.type = 0;
    this.animCount = -1;
    this.frameEnded = false;
    this.animDone = false;
    this.cooldown = 0;
  }

  /**
   * Reads one record at offset and sets the actor up from it. The fields in order are: type,
   * state, flag bits, two skipped bytes, params[0] and params[1], then six 16-bit values read with
   * GameCanvas.readShortAt for x, y, minX, maxX, params[2] and params[3]. index = offset / 19, so
   * records are packed back to back.
   */
  public final void load(byte[] data, int offset) {
    this.index = offset / 19;
    this.type = data[offset++];
    // Two raw type codes are folded onto types 3 and 7 before the sheet lookup.
    if (type == 98) type = 3;
    if (type == 75) type = 7;
    this.sprite = SceneManager.sheets[type];
    this.state = data[offset++];
    byte flagByte = data[offset++];
    this.flags[0] = (flagByte & 1) != 0;
    this.flags[1] = (flagByte & 2) != 0;
    this.flags[2] = (flagByte & 4) != 0;
    this.flags[3] = (flagByte & 8) != 0;
    drawOffsetX  = flags[0] ? -44 : 44; 
    // The fourth and fifth bytes of the record are not read.
    offset++;
    offset++;
    this.params[0] = data[offset++];
    this.params[1] = data[offset++];
    // Coordinates are stored in pixels and shifted left by 8 into fixed point. params[2] and
    // params[3] stay unshifted.
    this.posX = (GameCanvas.readShortAt(data, offset) << 8); offset += 2;
    this.posY = (GameCanvas.readShortAt(data, offset) << 8); offset += 2;
    this.minX = (GameCanvas.readShortAt(data, offset) << 8); offset += 2;
    this.maxX = (GameCanvas.readShortAt(data, offset) << 8); offset += 2;
    this.params[2] = GameCanvas.readShortAt(data, offset); offset += 2;
    this.params[3] = GameCanvas.readShortAt(data, offset);

    // Clears every damage-number slot, so popups left from the slot's previous use are not drawn.
    for (int i = 0; i < popupData.length; i++)
      popupData[i] = 0;
    // A type 3 record becomes one of three enemy types at random: roll 0 keeps type 3, roll 1
    // becomes 5 and roll 2 becomes 6. Records at even indexes are also switched off, so of these
    // records only those at odd indexes can start active.
    if (type == 3) {
      int rand = Math.abs(GameCanvas.random.nextInt() % 3);
      if(index % 2 == 0) this.flags[3] = false;
      switch (rand) {
        case 0:
          changeType(3, 0, false);
          break;

        case 1:
          changeType(5, 0, false);
          break;

        case 2:
          changeType(6, 0, false);
          break;
      }
    }
    // changeType is rerun for type 7 so the type is registered and the sheet's image selected.
    // Slot 0 below does the same for a type 0 player.
    if (type == 7) {
      changeType(7, 0, false);
    }
    // Slot 0 is placed at GameCanvas.playerStart, which the type 1 state 0 marker fills from its
    // params[1..3]: facing, then x and y in pixels.
    if (index == 0) {
      this.posX = (GameCanvas.playerStart[1] << 8);
      this.posY = (GameCanvas.playerStart[2] << 8);
      this.flags[0] = GameCanvas.playerStart[0] != 0;
      if (type == 0) {
        changeType(0, 0, false);
      }
    }
    // An exit marker (type 1, state 3) receives the player after a stage change through an exit.
    // Update builds nextStage as params[0] + params[1] % 10 * 100, so an exit with params[0] 5 and
    // params[1] 23 gives 305; on the next stage, the exit whose params[1] / 10 is 3 matches. The
    // player is moved 40 pixels (10240) toward larger x when its x is below 240 and toward smaller
    // x otherwise. params[0] of 99 switches the receiving exit off.
    if (type == 1 && state == 3 && GameCanvas.hasStarted&& GameCanvas.nextStage / 100 == params[1] / 10) {
      SceneManager.actors[0].posX = posX;
      SceneManager.actors[0].posY = posY;
      if(SceneManager.actors[0].posX >> 8 < 240) {
        SceneManager.actors[0].posX += 10240;
      } else {
        SceneManager.actors[0].posX -= 10240;
      }
      if(posX >> 8 > 240) {
        SceneManager.actors[0].setFacing(true);
      } else {
        this.setFacing(true);
      }
      if(params[0] == 99) this.flags[3] = false;
    }
    // Enemy level. Stages up to 20 roll stage * 3 plus 0 to 2, stage 11 and later then override
    // that with stage * 2 plus 0 to 2, and a level of 0 becomes 1. So stage 5 gives 15 to 17,
    // stage 12 gives 24 to 26, and stage 21 gives 42 to 44.
    if (type == 3 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8) {
      int level = 0;
      if (GameCanvas.stage == 17) level = 1;
      if (GameCanvas.stage <= 20) {
        level = (GameCanvas.stage * 3 + Math.abs(GameCanvas.random.nextInt() % 3));
      }
      if(level == 0) level = 1;
      if(GameCanvas.stage >= 11) {
        level = (GameCanvas.stage << 1) + Math.abs(GameCanvas.random.nextInt() % 3);
      }

      this.params[3] = level;
      this.stats[0] = this.params[3];
      // With level L, hit points are 60 + 20(L - 1), damage is 15 + 5L and the subtracted amount
      // is 6 + 3L. For L = 15 that is 340, 90 and 51, and the hit points are doubled at the end to
      // 680. Types 7 and 8 multiply hit points by 5 and 4 and add 50 damage, and stage 17 and
      // later add 30 more.
      this.stats[1] = 60 + 20 * (stats[0] - 1);
      this.stats[2] = 19  + 4 * (stats[0] - 1) + stats[0];
      this.stats[3] = 8  + 2 * (stats[0] - 1) + stats[0];
      if(type == 7) {
        stats[1] = stats[1] * 5;
        stats[2] += 50;
      }
      if(type == 8) {
        stats[1] = stats[1] << 2;
        stats[2] += 50;
      }
      if(GameCanvas.stage >= 17) stats[2] += 30;
      stats[1] = stats[1] << 1;
    }
    // Applies the record's state, so frame, velocity, acceleration and bounds come from the sheet.
    setState(this.state, 1);
  }

  /**
   * Draws at the pixel position minus x and y. Each frame entry holds 4 bytes per piece: piece
   * index, transform bits, x offset and y offset. Each piece entry in the sheet is 4 unsigned
   * bytes of source x, y, width and height, trimmed to the image size. Pieces left with no width
   * or height are skipped.
   */
  public final void draw(int x, int y) {
    // Types 0 or below and types 4, 11 and 12 are drawn even when far off screen; all others must
    // pass isOnScreen.
    if ((type > 0 && type != 4 && type != 11 && type != 12) && !isOnScreen(this)) {
      return;
    }
    int screenX = (posX >> 8) - x;
    int screenY = (posY >> 8) - y;
    TileSheet sprite = this.sprite;
    boolean flipX = this.flags[0];
    boolean flipY = this.flags[1];
    int frameNo = this.frame;
    byte[] parts = sprite.frameParts[frameNo];
    int pixH = sprite.image.getHeight(), pixW = sprite.image.getWidth();
    for (int k = 0; k < parts.length; k += 4) {
      int pieceOffset = (parts[k] & 0xFF) << 2;
      int transform = parts[k + 1] & 0xff;
      int srcX = sprite.pieces[pieceOffset] & 0xff;
      int srcY = sprite.pieces[pieceOffset + 1] & 0xff;
      int srcW = sprite.pieces[pieceOffset + 2] & 0xff;
      int srcH = sprite.pieces[pieceOffset + 3] & 0xff;
      if (srcX + srcW > pixW) srcW = pixW - srcX;
      if (srcY + srcH > pixH) srcH = pixH - srcY;
      if (srcW > 0 && srcH > 0) {
        int xx = screenX;
        int yy = screenY;
        // Mirroring negates the piece offset and toggles transform bit 1 for horizontal or bit 2
        // for vertical, so a piece already mirrored in the frame data comes out unmirrored.
        if (flipX) {
          xx -= parts[k + 2];
          transform ^= 1;
        } else {
          xx += parts[k + 2];
        }
        if (flipY) {
          yy -= parts[k + 3];
          transform ^= 2;
        } else {
          yy += parts[k + 3];
        }
        int drawW;
        int drawH;
        // Bit 4 swaps the axes, so the drawn width and height are the source height and width. The
        // position is shifted by the drawn size so the piece keeps its anchor corner after
        // mirroring or rotation.
        if ((transform & 4) != 0) {
          if ((transform & 1) == 0) xx -= srcH;
          if ((transform & 2) != 0) yy -= srcW;
          drawW = srcH;
          drawH = srcW;
        } else {
          if ((transform & 1) != 0) xx -= srcW;
          if ((transform & 2) != 0) yy -= srcH;
          drawW = srcW;
          drawH = srcH;
        }
        // The whole image is drawn with a MIDP Sprite transform, offset so that the wanted piece
        // lands inside the clip rectangle. rot is that transform: 2 is mirror, 1 vertical mirror,
        // 3 a half turn, and 4 to 7 the quarter turns with or without mirroring. srcX and srcY
        // move to where the piece lies in the transformed image; for example, mirroring a
        // 100-pixel-wide image moves a 20-wide piece at x 10 to x 70.
        int rot;
        switch (transform) {
          case 1:
            rot = 2;
            srcX = pixW - srcX - srcW;
            break;
          case 2:
            rot = 1;
            srcY = pixH - srcY - srcH;
            break;
          case 3:
            rot = 3;
            srcX = pixW - srcX - srcW;
            srcY = pixH - srcY - srcH;
            break;
          case 4:
            rot = 5;
            int srcX4 = srcX;
            srcX = pixH - srcY - srcH;
            srcY = srcX4;
            break;
          case 5:
            rot = 4;
            int tmp = srcX; srcX = srcY; srcY = tmp;
            break;
          case 6:
            rot = 7;
            int srcX6 = srcX;
            srcX = pixH - srcY - srcH;
            srcY = pixW - srcX6 - srcW;
            break;
          case 7:
            rot = 6;
            int srcX7 = srcX;
            srcX = srcY;
            srcY = pixW - srcX7 - srcW;
            break;
          default:
            rot = 0;
            break;
        }
        // Only pieces overlapping the 320-pixel-high screen are drawn. The clip is cut at the top
        // or bottom edge so the full-image draw cannot spill outside the piece rectangle. Anchor
        // 20 is TOP | LEFT.
        if (yy + drawH >= 0 && yy < 320) {
          if(yy < 0) {
            GameCanvas.screen.setClip(xx, 0, drawW, drawH + yy);
            GameCanvas.screen.clipRect(xx, 0, drawW, drawH + yy);
          } else if(yy + drawH > 320) {
            GameCanvas.screen.setClip(xx, yy, drawW, 320 - yy);
            GameCanvas.screen.clipRect(xx, yy, drawW, 320 - yy);

          } else {
            GameCanvas.screen.setClip(xx, yy, drawW, drawH);
            GameCanvas.screen.clipRect(xx, yy, drawW, drawH);
          }
          if(rot == 0) GameCanvas.screen.drawImage(sprite.image, xx - srcX, yy - srcY, 20);
          GameCanvas.screen.drawRegion(sprite.image, 0, 0, sprite.image.getWidth(), sprite.image.getHeight(), rot,  xx - srcX, yy - srcY, 20);
        }
      }
    }

    // Types 1, 11 and 12 show no damage numbers or hit effects.
    if(type != 1 && type != 12 && type != 11) {
      // Each live slot is drawn at its start position minus the camera and minus its risen height,
      // then moved. [3] grows by [5] and [5] drops by one each frame, so from 10 it rises 10, 9, 8
      // and so on to a peak of 55 pixels, then falls. Once it is more than 320 pixels down the
      // screen, the slot is cleared.
      if(this.hasPopups) {
        for(int i = 0; i < 16; i++) {
          if(this.popupData[i * 6] > 0) {
            // A value of 10000 or more in [4] selects hpBigImage with sizes 13 and 21; smaller
            // values use hpSmallImage with 11 and 14.
            if(this.popupData[i * 6 + 4] / 10000 != 0)
            {
              if (this.popupData[i * 6 + 4] / 1000 % 10 <= 2) {
                GameCanvas.drawNumber(GameCanvas.hpBigImage, this.popupData[i * 6],this.popupData[i * 6 + 1] - SceneManager.cameraX + this.popupData[i * 6 + 4] % 1000, this.popupData[i * 6 + 2] - SceneManager.cameraY - this.popupData[i * 6 + 3], 13, 21, 0);
              }
              if (this.popupData[i * 6 + 4] / 1000 % 10 >= 3) {
                GameCanvas.drawNumber(GameCanvas.hpBigImage, this.popupData[i * 6],this.popupData[i * 6 + 1] - SceneManager.cameraX - this.popupData[i * 6 + 4] % 1000, this.popupData[i * 6 + 2] - SceneManager.cameraY - this.popupData[i * 6 + 3], 13, 21, 0);
              }
              this.popupData[i * 6 + 4] = this.popupData[i * 6 + 4] + (this.popupData[i * 6 + 4] / 1000) % 10;
              this.popupData[i * 6 + 3] = this.popupData[i * 6 + 3] + this.popupData[i * 6 + 5];
              this.popupData[i * 6 + 5]--;
              if (this.popupData[i * 6 + 2] - SceneManager.cameraY - this.popupData[i * 6 + 3] > 320) 
                for (int k = 0; k < 6; k++)
                  this.popupData[i * 6 + k] = 0;


            } else
            {
              // A thousands digit of 0 to 2 drifts toward larger x, and 3 or more toward smaller
              // x. The drift grows by that digit each frame, so [4] = 4003 draws 3 pixels toward
              // smaller x, then 7, 11 and so on.
              if (this.popupData[i * 6 + 4] / 1000 % 10 <= 2) {
                GameCanvas.drawNumber(GameCanvas.hpSmallImage, this.popupData[i * 6],this.popupData[i * 6 + 1] - SceneManager.cameraX + this.popupData[i * 6 + 4] % 1000, this.popupData[i * 6 + 2] - SceneManager.cameraY - this.popupData[i * 6 + 3], 11, 14, 0);
              }
              if (this.popupData[i * 6 + 4] / 1000 % 10 >= 3) {
                GameCanvas.drawNumber(GameCanvas.hpSmallImage, this.popupData[i * 6],this.popupData[i * 6 + 1] - SceneManager.cameraX - this.popupData[i * 6 + 4] % 1000, this.popupData[i * 6 + 2] - SceneManager.cameraY - this.popupData[i * 6 + 3], 11, 14, 0);
              }
              // Adds [4] / 1000, which equals the thousands digit while [4] is below 10000.
              this.popupData[i * 6 + 4] = this.popupData[i * 6 + 4] + this.popupData[i * 6 + 4] / 1000;
              this.popupData[i * 6 + 3] = this.popupData[i * 6 + 3] + this.popupData[i * 6 + 5];
              this.popupData[i * 6 + 5]--;
              if (this.popupData[i * 6 + 2] - SceneManager.cameraY - this.popupData[i * 6 + 3] > 320) {
                for (int k = 0; k < 6; k++) {
                  this.popupData[i * 6 + k] = 0;
                }
              }
            }
          }
        }
      }
      // effectFrame / 2 picks the cell, so each cell shows for two draws; with 64-pixel cells,
      // frame 5 gives cell x 128. Kinds 0 and 1 end after 8 draws and kind 2 after 10. Cells are
      // roughly centred on the hit and lifted 60 pixels.
      if (this.effectActive) {
        switch (this.effect[0]) {
          case 0:
            GameCanvas.drawImageRegion(GameCanvas.hitEffectImages[0], this.effect[1] - SceneManager.cameraX - 32, this.effect[2] - SceneManager.cameraY - 60, 64, 64, this.effectFrame / 2 << 6, 0);
            this.effectFrame++;
            if (this.effectFrame >= 8) {
              this.effectActive = false;

            }
            break;

          case 1:
            GameCanvas.drawImageRegion(GameCanvas.hitEffectImages[1], this.effect[1] - SceneManager.cameraX - 25, this.effect[2] - SceneManager.cameraY - 60, 51, 54, this.effectFrame / 2 * 51, 0);
            this.effectFrame++;
            if (this.effectFrame >= 8) {
              this.effectActive = false;

            }
            break;

          case 2:
            GameCanvas.drawImageRegion(GameCanvas.hitEffectImages[2], this.effect[1] - SceneManager.cameraX - 20, this.effect[2] - SceneManager.cameraY - 60, 39, 77, this.effectFrame / 2 * 39, 0);
            this.effectFrame++;
            if (this.effectFrame >= 10) {
              this.effectActive = false;

            }
            break;
        }

      }
    }

    // Animation only advances while GameCanvas.state is 7 and no dialog is showing. While
    // leavingStage is set, it only advances on stages 20 and 22.
    if (GameCanvas.state == 7 && !GameCanvas.dialogShown && !GameCanvas.leavingStage)
      nextFrame(false);
    else
    if (GameCanvas.leavingStage && (GameCanvas.stage == 22 || GameCanvas.stage == 20) && !GameCanvas.dialogShown && GameCanvas.state == 7)
      nextFrame(false);
  }

  /**
   * Advances the animation by one tick. A step holds for its duration byte animSteps[state][idx *
   * 2 + 1], counted in calls: with duration 3, the step is drawn three times before the next one.
   * A state or index outside the sheet's range counts as duration -1, so the step advances on the
   * next call. After the last step, frameIndex returns to 0 and animDone is set, so animations
   * loop.
   */
  private int nextFrame(boolean flag) {
    if (frame == -1) {
      return -1;
    }
    if (frameTick < 0) {
      return -1;
    }
    frameTick++;
    TileSheet sprite = this.sprite;
    int state = this.state;
    int idx = frameIndex;
    if(frameTick < (state >= 0 && state < sprite.stepCounts.length ? idx >= 0 && idx < sprite.stepCounts[state] ? sprite.animSteps[state][(idx << 1) + 1] : (byte) -1 : (byte) -1)) {
      return frame;
    } else {
      this.frameIndex++;
      if(frameIndex >= this.sprite.stepCounts[this.state]) {
        frameIndex = 0;
        animDone = true;
      }
      frame = this.sprite.getStepFrame(this.state, this.frameIndex) & 0xFF;
      frameTick = 0;
    }
    return frame;
  }

  // Some types are always active; the rest only near the visible area.
  private static boolean isOnScreen(Actor actor) {
    if (actor.type != 7 && actor.type != 12 && actor.type != 11 && actor.type != 13 && actor.type != 14 && actor.type != 24 && actor.type != 25 && actor.type != 30) {
      // Uses a margin of 100 pixels around a 240 by 320 view. An actor whose box starts at pixel
      // 330 with cameraX 0 still counts, because 330 <= 340.
      if ((actor.posX >> 8) + actor.bounds[0] <= SceneManager.cameraX + 240 + 100 && (actor.posX >> 8) + actor.bounds[2] >= SceneManager.cameraX - 100
          && (actor.posY >> 8) + actor.bounds[1] <= SceneManager.cameraY + 320 + 100 && (actor.posY >> 8) + actor.bounds[3] >= SceneManager.cameraY - 100) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Attack input: true while a key in mask 0x4020 is held in keysPrev, and false during a dialog
   * or stage exit.
   */
  private static boolean isAttackHeld(boolean prev) {
    if (GameCanvas.dialogShown || GameCanvas.leavingStage)
      return false;
    if ((GameCanvas.keysPrev & 0x4020) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Runs one frame of logic. It returns false without moving or running state code when the actor
   * is inactive (flags[3] clear), hidden (frame -1) or, for types above 0, outside isOnScreen. The
   * move runs first, then velocity integration, then the type's state machine, so state code sees
   * contact values from this frame's move.
   */
  public final boolean update() {
    if(hitDelay > 0) hitDelay--;
    if (!flags[3])
      return false;
    if (frame == -1)
      return false;
    if (type >= 1 && !isOnScreen(this))
      return false;
    if (cooldown > 0)
      cooldown--;
    switch (type) {

      // Types not listed, such as 10, 15, 16 and 26, are not moved here.
      default:
        break;

      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
        if (velX != 0 || velY != 0) {
          // The move is split so that no step crosses more than about one tile: steps = max(|velX
          // / tileWidth|, |velY / tileHeight|) >> 8, plus 1. With 16-pixel tiles and velX 8192 (32
          // pixels), that is 2 + 1 = 3 steps of 2730, and the division drops the remaining 2
          // units.
          int steps = Math.max(Math.abs(velX / GameCanvas.tileWidth) >> 8, Math.abs(velY / GameCanvas.tileHeight) >> 8) + 1;
          int stepX = velX / steps;
          int stepY = velY / steps;
          // Contact values are reset only when the actor moves. At rest, the values from the last
          // move remain, and the player's ground tests keep reading them.
          leftSolid = -1;
          rightSolid = -1;
          ceilingTile = -1;
          groundTile = -1;
          // Moving types outside this list stop horizontally at a ledge while not moving
          // vertically, at a wall one pixel ahead, at the camera limit, or past minX or maxX when
          // heading outward.
          if (type != 0 && type != 1 && type != 9 && type != 13  && type != 18 && type != 17 && type != 20 && type != 16 && type != 23) {
            if (!isGroundAhead(stepX > 0) && stepY == 0 || isEdgeAhead(stepX > 0) || isOffScreenEdge(posX >> 8, stepX > 0)) {
              stepX = 0;
            }
            if (minX > 0 && maxX > 0) {
              if (posX < minX && stepX < 0)
                stepX = 0;
              if (posX > maxX && stepX > 0)
                stepX = 0;
            }
          }
          // Each step moves x then y. A hit on either axis zeroes that axis for the remaining
          // steps, and the check*Collision calls snap the position out of the tile.
          for (int step = 0; step < steps; step++) {
            posX += stepX;
            if (velX != 0) {
              boolean hitX;
              if (velX > 0) {
                hitX = checkHorizontalCollision(1, false);
                if (hitX)
                  stepX = 0;
              } else {
                hitX = checkHorizontalCollision(-1, false);
                if (hitX)
                  stepX = 0;
              }
            }
            posY += stepY;
            if (velY != 0) {
              boolean hitY;
              if (velY > 0) {
                hitY = checkVerticalCollision(1, false);
                if (hitY)
                  stepY = 0;
              } else {
                hitY = checkVerticalCollision(-1, false);
                if (hitY)
                  stepY = 0;
              }
            }
          }

          // A blocked or zero vertical step ends vertical motion. accelY is cleared only when the
          // actor was moving down, so downward acceleration comes back only with the next
          // setState.
          if (stepY == 0) {
            if (velY > 0)
              accelY = 0;
            velY = 0;
          }
          // Sides not found during the move are probed one pixel beyond the box, on the side the
          // actor is heading toward or on both when still. This way groundTile and the others
          // describe what the actor is touching.
          if (leftSolid == -1 && velX <= 0)
            checkHorizontalCollision(-1, true);
          if (rightSolid == -1 && velX >= 0)
            checkHorizontalCollision(1, true);
          if (ceilingTile == -1 && velY <= 0)
            checkVerticalCollision(-1, true);
          if (groundTile == -1 && velY >= 0)
            checkVerticalCollision(1, true);
        }
        break;
    }
    velX += accelX;
    velY += accelY;
    // Fall speed is capped at 4096, which is 16 pixels per update.
    if (velY > 4096)
      velY = 4096;
    // Labelled so the air-jump branches can leave the whole switch and skip the respawn update
    // after it.
    typeSwitch:
    switch (type) {
      case 0:
        // Player states as driven here: 0 standing, 1 moving while a move key is held, 2 to 4 the
        // jump and fall sequence with one air jump, 5 landing, 6 and 7 a two-hit attack, 8 entered
        // when lightning starts, 9 after surviving damage, and 10 to 13 the sequence ending in the
        // death screen.
        switch (state) {
          case 0:
            // timer counts updates with a move key held in keysPrev, and moving starts once it
            // passes 2. A key in 0x1010 sets flags[0] and one in 0x2040 clears it. timer restarts
            // when moving begins.
            if (isMoveHeld(true) && ++timer > 2) {
              int keys = GameCanvas.keysPrev;
              if ((keys & 0x1010) != 0) {
                flags[0] = true;
                drawOffsetX = -44;
              } else if ((keys & 0x2040) != 0) {
                drawOffsetX = 44;
                flags[0] = false;
              }
              timer = 0;
              setState(1, 1);
              animCount = 0;
              break;
            }
            // A freshly pressed move key only turns the player: flags[0] is set exactly when a key
            // in 0x1010 was just pressed, and state 0 restarts.
            if (isMoveHeld(false)) {
              boolean flag;
              if (GameCanvas.dialogShown || GameCanvas.leavingStage) {
                flag = false;
              } else if ((GameCanvas.keysJustPressed & 0x1010) != 0) {
                flag = true;
              } else {
                flag = false;
              }
              setFacing(flag);
              setState(state, 1);
              animCount = 0;
              break;
            }
            // Attacking needs ground contact from the last move and a GameCanvas.state other than
            // 94.
            if (isAttackHeld(true) && groundTile != -1 && GameCanvas.state != 94) {
              setState(6, 1);
            } else if (isJumpHeld(true)) {
              setState(2, 1);
            } else {
              boolean flag = false;
              if (GameCanvas.dialogShown || GameCanvas.leavingStage) {
                flag = false;
              } else if ((GameCanvas.keysPrev & 1) != 0 && GameCanvas.playerStats[3] >= 80) {
                flag = true;
              } else {
                flag = false;
              }
              // Lightning starts from a held key in mask 1 or a tap inside pointer x 84 to 113, y
              // 263 to 318, and needs playerStats[3] of at least 80. The tap is consumed by
              // zeroing the pointer, the player enters state 8, and the next slot becomes a type 2
              // bolt at a random spot within 240 by 160 pixels of the camera.
              if (flag || (GameCanvas.pointerX > 83 && GameCanvas.pointerX < 114  && GameCanvas.pointerY > 262 && GameCanvas.pointerY < 319 && GameCanvas.playerStats[3] >= 80)) {

                GameCanvas.lightningActive = true;
                GameCanvas.pointerX = 0;
                GameCanvas.pointerY = 0;
                SceneManager.actors[0].setState(8, 1);
                SceneManager.actors[index +  1] .changeType(2, 0, false);
                SceneManager.actors[index +  1] .posX = Math.abs((SceneManager.cameraX + Math.abs((GameCanvas.random.nextInt() % 240)) << 8));
                SceneManager.actors[index +  1] .posY = Math.abs((SceneManager.cameraY + Math.abs((GameCanvas.random.nextInt() % 160)) << 8));
              }
            }
            // Standing falls into state 4 unless the ground probe found tile 0, 3, 4, 5 or 6.
            // Moving state 1 below also falls on tile 0.
            if(!(groundTile == 4 || groundTile == 3 || groundTile == 5 || groundTile == 6 || groundTile == 0)) setState(4, 1);
            break;

          case 1:
            if(isMoveHeld(true)) {
              animCount++;
            } else {
              setState(0, 1);
            }
            if(!(groundTile == 4 || groundTile == 3 || groundTile == 5 || groundTile == 6)) setState(4, 1);
            break;

          // States 2, 3 and 4 allow one air jump while doubleJumped is 0; on story step 4 that
          // jump also advances storyStep and resets the camera. Otherwise 2 runs into 3 and 3 into
          // 4 as their animations end, and 4 lands into 5 on tiles 3 to 6.
          case 2:
            if (isJumpHeld(true) && doubleJumped == 0) {
              if (GameCanvas.storyStep == 4) {
                GameCanvas.storyStep++;
                SceneManager.resetCamera();
              }
              doubleJumped = 1;
              setState(2, 1);
              break typeSwitch;
            } else if (animDone) {
              setState(3, 1);
            }
            break;

          case 3:
            if (isJumpHeld(true) && doubleJumped == 0) {
              if (GameCanvas.storyStep == 4) {
                GameCanvas.storyStep++;
                SceneManager.resetCamera();
              }
              doubleJumped = 1;
              setState(2, 1);
              break typeSwitch;
            } else if (animDone) {
              setState(4, 1);
            }
            break;

          case 4:
            if (isJumpHeld(true) && doubleJumped == 0) {
              if (GameCanvas.storyStep == 4) {
                GameCanvas.storyStep++;
                SceneManager.resetCamera();
              }
              doubleJumped = 1;
              setState(2, 1);
              break typeSwitch;
            } else if(groundTile == 3 || groundTile == 4 || groundTile == 5 || groundTile == 6) {
              setState(5, 1);
            }
            break;

          case 5:
          if(animDone) {
            setState(0, 1);
            doubleJumped = 0;
          }
        break;

          // The held attack key queues the second blow only once timer exceeds 1, and timer
          // restarts each time it does.
          case 6:
            if (isAttackHeld(true) && timer > 1) {
              secondBlow = true;
              timer = 0;
            }
            timer++;
            if(animDone) {
              if (secondBlow) {
                setState(7, 1);
                secondBlow = false;
              } else {
                setState(0, 1);
              }
            }
            break;

          case 7:
          if(animDone) {
            setState(0, 1);
          }
        break;

          case 9:
          if(animDone) setState(0, 1);
        break;

          // States 10 to 12 are the defeat sequence: 10 and 11 run to their ends, 12 waits for
          // ground, and 13 opens the death screen while playerStats[1] is 0 or below.
          case 10:
          if(animDone) setState(state + 1, 1);
        break;

          case 11:
          if(animDone) setState(state + 1, 1);
        break;

          case 12:
            if(groundTile == 3 || groundTile == 4 || groundTile == 5 || groundTile == 6) setState(state + 1, 1);
        break;

          case 13:
            if (GameCanvas.playerStats[1] <= 0) {
              GameCanvas.showDeathScreen();
            }
            break;
        }
        // While the player stands on tiles 3 to 6, the respawn point follows it. The point is
        // shifted 14 pixels (3584 units) toward larger x when flags[0] is set and toward smaller x
        // otherwise.
        if(groundTile == 3 || groundTile == 4 || groundTile == 5 || groundTile == 6) {
          GameCanvas.respawnX = (posX + ((flags[0] ? 14 : -14) << 8));
          GameCanvas.respawnY = (posY);
        }
        break;

      // Type 1 markers in states outside 0, 2, 3, 4, 5, 6, 7 and 9 ride on the player's position.
      // State 9 rides on actors[params[1]], and the rest stay where the record put them.
      case 1: {
        Actor player = SceneManager.actors[0];
        if (state != 0 && state != 3 && state != 6 && state != 2 && state != 9 && state != 5 && state != 4 && state != 7) {
          posX = player.posX;
          posY = player.posY;
        } else if (state == 9) {
          posX = SceneManager.actors[params[1]].posX;
          posY = SceneManager.actors[params[1]].posY;
        }
        switch (state) {
          case 0:
            // Overlap test: the two pixel positions are within 16 of each other on each axis, and
            // the player is standing or moving. The warp copies params[1..3] into playerStart
            // (facing, x, y), which load reads for slot 0 on the next stage.
            if ((player.posX >> 8) + 16 > posX >> 8 && player.posX >> 8 < (posX >> 8) + 16
                && (player.posY >> 8) + 16 > posY >> 8 && player.posY >> 8 < (posY >> 8) + 16
                && (player.state == 1 || player.state == 0)) {
              player.setState(0, 1);
              GameCanvas.playerStart[0] = params[1];
              GameCanvas.playerStart[1] = params[2];
              GameCanvas.playerStart[2] = params[3];
              GameCanvas.leavingStage = true;
            }
            break;

          case 3:
            if (posX >> 8 <= 240) {
              setFacing(true);
            }
            // The exit needs the player overlapping, standing or moving, of type 0, and params[0]
            // other than 99. It records hasStarted and nextStage for the receiving-exit check in
            // load, switches actors[2] off and puts the player on the exit.
            if ((player.posX >> 8) + 16 > posX >> 8 && player.posX >> 8 < (posX >> 8) + 16
                && (player.posY >> 8) + 16 > posY >> 8 && player.posY >> 8 < (posY >> 8) + 16
                && (SceneManager.actors[0].state == 0 || SceneManager.actors[0].state == 1) && player.type == 0 && params[0] != 99) {
              GameCanvas.hasStarted = true;
              GameCanvas.nextStage = params[0] + params[1] % 10 * 100;
              SceneManager.actors[2].flags[3] = false;
              SceneManager.actors[0].posX = posX;
              SceneManager.actors[0].posY = posY;
              GameCanvas.leavingStage = true;
            }
            break;

          // Paired event markers. The one with params[1] 0 fires when the player has larger x and
          // a y not greater than its own; it stops the player and hands GameCanvas.eventActor to
          // the next slot. That slot (params[1] 1) waits 11 unpaused updates, hands eventActor
          // back, sets the first marker's params[2] to 1 and switches off. The first marker then
          // sets eventActor to 0 once events are unpaused, so for a first marker at slot 5,
          // eventActor goes 6, then 5, then 0.
          case 4:
            if (params[1] == 0) {
              if (params[2] == 1) {
                if (!GameCanvas.eventPaused) {
                  GameCanvas.eventActor = 0;
                }
                break;
              }
              if (player.posX > posX && player.posY <= posY && (SceneManager.actors[0].state == 0 || SceneManager.actors[0].state == 1)) {
                SceneManager.actors[0].setState(0, 1);
                GameCanvas.eventActor = index + 1;
              }
              break;
            }
            if (params[1] == 1 && GameCanvas.eventActor == index && !GameCanvas.eventPaused) {
              timer++;
              if (timer > 10) {
                GameCanvas.eventActor = index - 1;
                SceneManager.actors[index - 1].params[2] = 1;
                timer = 0;
                flags[3] = false;
              }
            }
            break;

          // Battle trigger: it uses the same position test, then calls setBattleState with
          // params[0] and this slot, opens dialog params[1] and switches itself off. The state 6
          // dialog trigger below ignores the player's state, and dialog 1 also clears the next
          // slot's params[0].
          case 5:
            if (player.posX > posX && player.posY <= posY && (SceneManager.actors[0].state == 0 || SceneManager.actors[0].state == 1)) {
              SceneManager.actors[0].setState(0, 1);
              GameCanvas.setBattleState(params[0], index);
              GameCanvas.startDialog(params[1]);
              flags[2] = false;
              flags[3] = false;
            }
            break;

          case 6:
            if (player.posX > posX && player.posY <= posY) {
              GameCanvas.startDialog(params[0]);
              flags[2] = false;
              flags[3] = false;
              if (params[0] == 1) {
                SceneManager.actors[index + 1].params[0] = 0;
              }
            }
            break;

          default:
            break;
        }
        break;
      }

      // A bolt starts in state 0, jumps to a random spot in state 3, then alternates between
      // states 1 and 3. Each end of state 3 hands a new bolt to the next slot while this slot is
      // below 4. Positions are cameraX plus 0 to 240 and cameraY plus 0 to 320 (0 to 159 from
      // state 0) in pixels, shifted into fixed point, since + binds tighter than <<.
      case 2:
        switch (state) {
          case 0:
            if (animDone) {
              setState(3, 1);
              posX = SceneManager.cameraX + Math.abs(GameCanvas.random.nextInt() % 240 - 1) << 8;
              posY = SceneManager.cameraY + Math.abs(GameCanvas.random.nextInt() % 320 / 2) << 8;
              this.hits++;
              if(hits > 3) hits = 0;

            }
            break;

          case 1:
            if (animDone) {
                setState(3, 1);
              posX = SceneManager.cameraX + Math.abs(GameCanvas.random.nextInt() % 240 - 1) << 8;
              posY = SceneManager.cameraY + Math.abs(GameCanvas.random.nextInt() % 320 - 1) << 8;
              // After this bolt has finished state 1 nine times, the player returns to standing,
              // slots 1 to 4 become type 1 state 9 markers, and lightning ends. This slot then
              // becomes state 9, or state 10 when it is not slot 2.
              this.hits++;
            if(hits > 8) {
              SceneManager.actors[0].setState(0, 1);
              for(int i = 0; i < 4; i++) {
                SceneManager.actors[i + 1].changeType(1, 9, false);
              }
              GameCanvas.lightningActive = false;
              hits = 0;
              if(index == 2) {
               changeType(1, 9, false);
              } else {
                changeType(1, 10, false);
              }
            }
          }
          break;

          case 3:
            if(animDone) {
              setState(1, 1);
              if(index < 4) {
                SceneManager.actors[index +  1] .changeType(2, 0, false);
                SceneManager.actors[index +  1] .posX = SceneManager.cameraX + Math.abs(GameCanvas.random.nextInt() % 240 - 1) << 8;
                SceneManager.actors[index +  1] .posY = SceneManager.cameraY + Math.abs(GameCanvas.random.nextInt() % 320 - 1) << 8;
              }
            }
            break;
        }
        break;

      case 3:
      case 5:
      case 6: {
        Actor other = SceneManager.actors[0];
        boolean colliding = other.collidesWith(this);
       // Contact damage: the player is hurt when this enemy's attack box overlaps the player's
       // body and the player's state is 17 or lower. The damage is stats[2] minus playerStats[6].
       if(colliding && (other.state == 0 || other.state <= 17)) other.takeDamage(this.stats[2] - GameCanvas.playerStats[6], index);
        int range = 0;
        int attackRange = 0;
        // For types 3, 5 and 6, 48 pixels is the close range and 80 the sight range.
        switch (type) {
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 24:
            range = 48;
            attackRange = 80;
            break;
          default:
            break;
        }
        switch (state) {
          // tryAttack returns true on updates where the player or a bolt is hitting this enemy.
          // Within 264 pixels, timer counts up; when not hit and the animation has ended, a facing
          // player within 48 by 10 pixels (not in state 24) brings a 40% attack chance once timer
          // passes 16. A player in sight, meaning within 80 pixels at exactly the same y, is
          // turned toward. Otherwise the enemy turns at a ledge, wall, camera limit, patrol
          // timeout or patrol bound, and the 7th such update starts walking with a fresh patrol
          // timer.
          case 0:
            pushPlayer();
            if (isNearPlayer()) {
              timer++;
              if (!tryAttack(other) && animDone) {
                if(isNearPlayerInRange(range, 10) && other.state != 24) {
                  if(timer > range/3) {
                    if(Math.abs(GameCanvas.random.nextInt() % 10) <= 3) {
                      setState(2, 1);
                    } else {
                      setState(0, 1);
                    }
                    timer = 0;
                  }
                } else {
                  if (isWithinX((attackRange << 8)) && isWithinY(0) && other.state != 24) {
                    if (!isFacingPlayer(other)) {
                      setFacing(!flags[0]);
                      break;
                    }
                  } else if(shouldTurnAround(flags[0]) || tickAttackTimer() || isOutOfBounds()) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                  }
                  animCount++;
                  if(animCount > 6) {
                    setState(1, 1);
                    animCount = 0;
                    resetAttackTimer();
                  }
                }
              } 
            }
            break;

          // While walking, close range stops the enemy. Out of sight, the turn-around rules apply.
          // In sight, it rolls a 40% attack every 11th update and stops to turn when facing away.
          case 1:
            pushPlayer();
            if (isNearPlayer()) {
              if (!tryAttack(other)) {
                if (isNearPlayerInRange(range, 0) && other.state != 24) {
                  setState(0, 1); 
                } else if(!isWithinX((attackRange << 8)) || !isWithinY(0)) {
                  if(shouldTurnAround(flags[0]) || tickAttackTimer() || isOutOfBounds()) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                  }
                } else {
                  animCount++;
                  if(animCount > 10) {
                    if(Math.abs(GameCanvas.random.nextInt() % 10) <= 3) setState(2, 1);
                    animCount = 0;
                  }
                  if(!isFacingPlayer(other)) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                  }
                }
              }
            }
            break;

          // The attack keeps checking for hits and returns to state 0 when its animation ends.
          case 2:
            pushPlayer();
            tryAttack(other);
            if(animDone) {
              setState(0, 1);
            }
            break;

          // Death: the slot switches off when the animation ends.
          case 3:
          if(animDone) {
            flags[3] = false;
          }
        break;
        }
        break;
      }

      // Pickup: collected when pushPlayer reports an overlap, which it never does while the player
      // is a standing type 0. State 0 restores 20 of playerStats[1], capped at playerStats[2];
      // other states add 60 to playerStats[3], capped at playerStats[4]. The slot then becomes a
      // type 1 state 1 marker riding on the player.
      case 4:
        if (pushPlayer()) {
          if (state == 0) {
            GameCanvas.saveTimer++;
            GameCanvas.playerStats[1] += 20;
            if (GameCanvas.playerStats[1] > GameCanvas.playerStats[2]) {
              GameCanvas.playerStats[1] = GameCanvas.playerStats[2];
            }
          } else {
            GameCanvas.saveTimer++;
            GameCanvas.playerStats[3] += 60;
            if (GameCanvas.playerStats[3] > GameCanvas.playerStats[4]) {
              GameCanvas.playerStats[3] = GameCanvas.playerStats[4];
            }
          }
          changeType(1, 1, false);
        }
        break;

      // Follows the same plan as the ordinary enemies, with a 58-pixel close range and 280-pixel
      // sight. Once timer passes 19, a close, facing player draws roll 0 to 2 for state 3, 3 to 5
      // for state 4, and 6 to 9 for a restart of state 0.
      case 7:
      case 8: {
        Actor player = SceneManager.actors[0];
        boolean colliding = player.collidesWith(this);
        if(colliding && (player.state == 0 || player.state <= 17)) player.takeDamage(this.stats[2] - GameCanvas.playerStats[6], index);
        switch (state) {
          case 0:
            pushPlayer();
            int roll = Math.abs(GameCanvas.random.nextInt() % 10);
            if (isNearPlayer()) {
              timer++;
              if (!tryAttack(player) && animDone) {
                if (isNearPlayerInRange(58, 10) && player.state != 24) {
                  if (timer > 19) {
                    if (roll <= 5) {
                      if(roll < 3) {
                        setState(3, 1);
                      } else {
                        setState(4, 1);
                      }
                    } else {
                      setState(0, 1);
                    }
                    timer = 0;
                  }
                } else {
                  if (isWithinX((280 << 8)) && isWithinY(0) && player.state != 24) {
                    if (!isFacingPlayer(player)) {
                      setFacing(!flags[0]);
                      break;
                    }
                  } else if (shouldTurnAround(flags[0]) || tickAttackTimer() || isOutOfBounds()) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                  }
                  animCount++;
                  if (animCount > 6) {
                    setState(1, 1);
                    animCount = 0;
                    resetAttackTimer();
                  }
                }
              }
            }
            break;

          case 1:
            pushPlayer();
            if (isNearPlayer()) {
              if (!tryAttack(player)) {
                if (isNearPlayerInRange(58, 0) && player.state != 24) {
                  setState(0, 1);
                } else if (!isWithinX((280 << 8)) || !isWithinY(0) || player.state == 24) {
                  if (shouldTurnAround(flags[0]) || tickAttackTimer() || isOutOfBounds()) {
                    setFacing(!flags[0]);
                    setState(0, 1);
                  }
                } else if (!isFacingPlayer(player)) {

                  setFacing(!flags[0]);
                }
              }
            }
            break;

          case 3:
            pushPlayer();
            tryAttack(player);
            if (animDone) {
              setState(0, 1);
            }
            break;

          case 4:
            pushPlayer();
            tryAttack(player);
            if (animDone) {
              setState(0, 1);
            }
            break;

          // State 7 is entered on stage 20 by tryAttack. When its animation ends, the slot
          // switches off and the stage is left with pendingEnding set.
          case 7:
          if (animDone) {
            flags[3] = false;
            GameCanvas.leavingStage =  true;
            GameCanvas.pendingEnding =  true;
            setState(0, 1);
          }
        break;
        }
        break;
      }
    }
    return true;
  }

  /**
   * Jump input reads keysJustPressed, so one press gives one jump. Unlike the attack and move
   * checks, leavingStage does not block it.
   */
  private static boolean isJumpHeld(boolean prev) {
    if (GameCanvas.dialogShown)
      return false;
    if ((GameCanvas.keysJustPressed & 0x404) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * prev true reads held keys and false reads freshly pressed ones. 0x3050 is the union of the two
   * facing masks, 0x1010 and 0x2040, used in update.
   */
  private static boolean isMoveHeld(boolean prev) {
    if (GameCanvas.dialogShown || GameCanvas.leavingStage)
      return false;
    int keys;
    if (prev) {
      keys = GameCanvas.keysPrev;
    } else {
      keys = GameCanvas.keysJustPressed;
    }
    if ((keys & 0x3050) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Turning flips velX, accelX and drawOffsetX and mirrors the body box, so motion stays relative
   * to the facing. Nothing changes when the actor already faces that way.
   */
  private void setFacing(boolean flag) {
    if (flags[0] == flag) {
      return;
    }
    flags[0] = flag;
    velX = -velX;
    accelX = -accelX;
    drawOffsetX = -drawOffsetX;
    refreshBounds();
  }

  /**
   * Starts a state at step 0 and loads four motion values from sheet.motion at index state * 4:
   * vx, vy, ax, ay. The x values are negated when flags[0] is set and the y values when flags[1]
   * is set. Calling it with the current state restarts the animation and resets motion; the
   * player's turn in state 0 does this. State -1 hides the actor with frame -1 and an empty box.
   */
  final void setState(int state, int i) {
    animDone = false;
    this.state = state;
    if (this.state == -1) {
      this.frame = -1;
      this.frameIndex = -1;
      refreshBounds();
      return;
    }
    this.frameIndex = 0;
    this.frameTick = 0;
    this.frame = this.sprite.getStepFrame(this.state, this.frameIndex);
    this.frameEnded = false;
    refreshBounds();
    this.velX = this.sprite.motion[this.state << 2];
    if (flags[0])
      this.velX = -this.velX;
    this.velY = this.sprite.motion[(this.state << 2) + 1];
    if (this.flags[1])
      this.velY = -this.velY;
    this.accelX = this.sprite.motion[(this.state << 2) + 2];
    if (this.flags[0])
      this.accelX = -this.accelX;
    this.accelY = this.sprite.motion[(this.state << 2) + 3];
    if (this.flags[1])
      this.accelY = -this.accelY;
  }

  /**
   * Each frame has 8 box bytes: 0 to 3 are the body box (left, top, right, bottom) and 4 to 7 the
   * attack box. Mirroring swaps and negates left and right, so left -10, right 6 becomes left -6,
   * right 10. A hidden frame or a sheet without boxes gives an all-zero box.
   */
  private int[] refreshBounds() {
    for (int i = 0; i < 4; i++)
      this.bounds[i] = 0;
    byte[] boxes = this.sprite.boxes;
    if (this.frame == -1 || boxes == null)
      return this.bounds;
    // Masks the frame to 0 to 255 before it indexes the box bytes.
    this.frame &= 0xff;
    this.bounds[1] = boxes[(this.frame << 3) + 1];
    this.bounds[3] = boxes[(this.frame << 3) + 3];
    if (this.flags[0]) {
      this.bounds[0] = (byte) -boxes[(this.frame << 3) + 2];
      this.bounds[2] = (byte) -boxes[(this.frame << 3)];
    } else {
      this.bounds[0] = boxes[(this.frame << 3)];
      this.bounds[2] = boxes[(this.frame << 3) + 2];
    }
    return this.bounds;
  }

  /**
   * Tests the attacker's attack box against this actor's body box. Both are relative to their
   * owners, so the attacker's box is shifted by the pixel distance between the two positions, and
   * edges that only touch count as overlap. For example, an attacker 20 pixels to the right with
   * attack box -30 to -5 against a body of -8 to 8 gives -10 to 15, which overlaps.
   */
  final boolean collidesWith(Actor attacker) {
    byte[] boxes = attacker.sprite.boxes;
    for (int i = 0; i < 4; i++)
      attacker.hitBox[i] = 0;
    if (attacker.frame != -1 && boxes != null) {
      attacker.hitBox[1] = boxes[(attacker.frame << 3) + 4 + 1];
      attacker.hitBox[3] = boxes[(attacker.frame << 3) + 4 + 3];
      if (attacker.flags[0]) {
        attacker.hitBox[0] = -boxes[(attacker.frame << 3) + 4 + 2];
        attacker.hitBox[2] = -boxes[(attacker.frame << 3) + 4];
      } else {
        attacker.hitBox[0] = boxes[(attacker.frame << 3) + 4];
        attacker.hitBox[2] = boxes[(attacker.frame << 3) + 4 + 2];
      }
    }
    int[] firstArea = attacker.hitBox;
    int pos1X = attacker.posX;
    int pos1Y = attacker.posY;
    int pos2X = posX;
    int pos2Y = posY;

    if(firstArea[0] == firstArea[2]) {
      // Ignore collision if hitbox is empty.
      return false;
    }else {
      int[] secondArea = this.getBounds();
      // The subtraction happens before the shift, so this is the pixel difference of the two
      // positions.
      int offset1X = pos1X - pos2X >> 8;

      int offset1Y = pos1Y - pos2Y >> 8;

      if((offset1X + firstArea[0]) > secondArea[2]) {
        return false;
      }else if((offset1Y + firstArea[1]) > secondArea[3]) {
        return false;
      }else if((offset1X + firstArea[2]) < secondArea[0]) {
                return false;
      }else if((offset1Y + firstArea[3]) < secondArea[1]) {
              return false;
      }else{
        return true;
      }
    }
  }

  /**
   * Returns the live bounds array itself.
   */
  private int[] getBounds() {
    if (bounds == null) {
      refreshBounds();
    }
    return bounds;
  }

  /**
   * Runs on the player. Hits are ignored during the 4-update grace period, and an actors[0] of
   * type 22 or 24 takes nothing. Damage of 0 or less becomes 1 to 3. Surviving puts the player in
   * state 9 with a damage number, and falling to 0 or below starts state 10.
   */
  private void takeDamage(int damage, int sourceIndex) {
    Actor player = SceneManager.actors[0];
    if(hitDelay != 0) return;
    hitDelay = 4;

    if((player.type == 22 || player.type == 24)) return;
    if(damage <= 0) {
      damage =  1 + Math.abs((GameCanvas.random.nextInt() % 3));
      if(damage <= 0) damage = 1;
    }
    GameCanvas.playerStats[1] -= damage;
    if (GameCanvas.playerStats[1] > 0) {
      changeType(0, 9, false);
      addEnemyHpPopup(this, (posX >> 8) - 10, (posY >> 8) - 48, damage);
    } else {
      changeType(0, 10, false);
    }
  }

  /**
   * Checks whether this actor is being hit. The actor from SceneManager.findCollidingActor must be
   * of type 0 or below or one of 2, 12, 13, 14, 15, 18 and 31, other must be in state 0 or higher,
   * and hitDelay must be 0. Only types 0 and 2 deal damage; the other listed types still start a
   * hit effect and run the defeat checks. Returns true on a hit.
   */
  private boolean tryAttack(Actor other) {
    Actor collidingActor = SceneManager.findCollidingActor(this);
    if (other.state < 0) {
      return false;
    } if (collidingActor == null) {
      return false;
    } if (!(collidingActor.type <= 0 || collidingActor.type == 12 || collidingActor.type == 2 || collidingActor.type == 13 || collidingActor.type == 14 || collidingActor.type == 15 || collidingActor.type == 18 || collidingActor.type == 31)) {
      return false;
    } if(hitDelay != 0) {
      return false;
    }
    switch (collidingActor.type) {
      case 0:
      case 2:
        // Damage is playerStats[5], plus a random amount below one fifth of it, minus stats[3].
        // With 50 and stats[3] of 51 that is -1 to 8, and anything 0 or less becomes 1 to 5.
        // playerStats[5] must be at least 5 so that the modulo divisor is not zero.
        int damage = GameCanvas.playerStats[5] + Math.abs((GameCanvas.random.nextInt() % (GameCanvas.playerStats[5] * 20 / 100))) - stats[3];
        if (damage <= 0) {
          damage = Math.abs(GameCanvas.random.nextInt() % 5) + 1;
        }
        addEnemyHpPopup(this, (posX >> 8) - 5, (posY >> 8) - 60, damage);
        stats[1] -= damage;
        // Blocks further hits on this enemy until update counts hitDelay back to 0.
        hitDelay = 2;
        break;
    }
    // An effect kind from 0 to 2 is chosen at random and placed at this actor's pixel position.
    int effectType = Math.abs((GameCanvas.random.nextInt() % 3));
    int effectX = posX >> 8;
    int effectY = posY >> 8;    
    this.effect[0] = effectType;
    this.effect[1] = (effectX);
    this.effect[2] = (effectY);
    this.effect[3] = 0;
    this.effectFrame = 0;
    this.effectActive = true;
    switch (type) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        if (type != 6 && type != 7 && type != 8)
          timer = 0;
        // On stages 6 and 13, each hit that leaves stats[1] below 0 adds one to the player's
        // params[0]. Reaching 10 on stage 6 or 8 on stage 13 leaves the stage with
        // pendingChapterEnd set.
        if (GameCanvas.stage == 6 || GameCanvas.stage == 13) {
          int chapterKills = 0;
          switch (GameCanvas.stage) {
            case 6:
              chapterKills = 10;
              break;
            case 13:
              chapterKills = 8;
              break;
          }
          if (stats[1] < 0) {
            SceneManager.actors[0].params[0]++;
            if (SceneManager.actors[0].params[0] == chapterKills) {
              GameCanvas.leavingStage = true;
              GameCanvas.pendingChapterEnd = true;
            }
          }
        }
        if(GameCanvas.stage == 20) {

          if (stats[1] < 0) {
            setState(7, 1);
          }
        } else {
          // Outside stage 20, hit points of 0 or below start state 3 and award stats[0] * 30
          // experience. A roll from 0 to 19 below 5 then replaces the enemy with a type 4 pickup:
          // state 0 for rolls 0, 2 and 4 (15%) and state 1 for 1 and 3 (10%).
          if (stats[1] <= 0) {
            setState(3, 1);
            GameCanvas.addExpText(stats[0] * 30, posX >> 8, posY >> 8);
            int rand = Math.abs(GameCanvas.random.nextInt() % 20);
            if(rand < 5) {
              if (rand % 2 == 0) {
                changeType(4, 0, false);
              } else {
                changeType(4, 1, false);
              }
            }
          }
        }
        break;
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
        // Types 19 to 23 count the hit in params[2] and switch to state 4 unless already in state
        // 2 or 3.
        if (state != 2 && state != 3) {
          params[2]++;
          setState(4, 1);
        }
        break;
    }
    return true;
  }

  /**
   * Pushes the player horizontally out of this actor's body and returns true when it did. Nothing
   * happens while this actor is inactive, while the player is a standing type 0, or when the
   * bodies do not overlap vertically. limit is the player x at which the player's near edge meets
   * this body's edge. A player more than 8 pixels (2048) inside is pushed back 8 pixels adjusted
   * by its velocity, a closer one snaps to the limit, and a wall check then keeps it out of tiles.
   */
  private boolean pushPlayer() {
    if (!flags[3])
      return false;
    Actor player;
    if ((player = SceneManager.actors[0]).state == 0 && player.type == 0)
      return false;
    if (posY + (bounds[1] << 8) > player.posY + (player.bounds[3] << 8))
      return false;
    if (posY + (bounds[3] << 8) < player.posY + (player.bounds[1] << 8))
      return false;
    int limit;
    if (posX > player.posX) {
      limit = posX + (bounds[0] - player.getBounds()[2] << 8);
      if (player.posX > limit) {
        if (player.posX - limit > 2048) {
          player.posX -= 2048 + player.velX;
        } else {
          player.posX = limit;
        }
        player.checkHorizontalCollision(-1, false);
        return true;
      }
    } else {
      limit = posX + (bounds[2] - player.getBounds()[0] << 8);
      if (player.posX < limit) {
        if (limit - player.posX > 2048) {
          player.posX += 2048 - player.velX;
        } else {
          player.posX = limit;
        }
        player.checkHorizontalCollision(1, false);
        return true;
      }
    }
    return false;
  }

  private boolean isNearPlayer() {
    // 67584 is 264 pixels in fixed point.
    if(Math.abs(posX - SceneManager.actors[0].posX) < 67584) return true;
    return false;
  }

  /**
   * Thresholds are in fixed point. isWithinY(0) holds only when both y positions are exactly
   * equal.
   */
  private boolean isWithinX(int i) {
    if(Math.abs(posX - SceneManager.actors[0].posX) <= i) return true;
    return false;
        }

  private boolean isWithinY(int i) {
    if(Math.abs(posY - SceneManager.actors[0].posY) <= i) return true;
    return false;
  }

  private void resetAttackTimer() {
    attackTimer = 0;
    // Patrol length is 20, 40, 60, 80 or 100 updates.
    attackLimit = Math.abs(GameCanvas.random.nextInt() %  5) * 20 + 20;
  }

  /**
   * Returns true once every attackLimit calls. attackLimit starts at 0, so before resetAttackTimer
   * first runs, every call returns true.
   */
  private boolean tickAttackTimer() {
    attackTimer++;
    if(attackTimer >= attackLimit) {
      attackTimer = 0;
      return true;
    }
    return false;
  }

  /**
   * Ranges are given in pixels and converted to fixed point, and the actor must also face the
   * player.
   */
  private boolean isNearPlayerInRange(int rangeX, int rangeY) {
        Actor actor = SceneManager.actors[0];
        if (isWithinX((rangeX << 8)) && isWithinY((rangeY << 8)) && isFacingPlayer(actor)) {
          return true;
        }
        return false;

  }

  /**
   * flags[0] set counts as facing larger x. With the player at larger x, flags[0] must be set; at
   * equal x, it must be clear.
   */
  private boolean isFacingPlayer(Actor player) {
    return ((posX - player.posX < 0 ? flags[0] : !flags[0]));
  }

  /**
   * Callers pass flags[0] as dir, so every check looks ahead in the facing direction.
   */
  private boolean shouldTurnAround(boolean dir) {
    if(!isGroundAhead(dir) || isEdgeAhead(flags[0]) || isOffScreenEdge(posX >> 8, flags[0])) return true;
    return false;
  }

  /**
   * Disabled when both limits are 0. True at or below minX while heading toward smaller x
   * (flags[0] clear), or at or above maxX while heading toward larger x.
   */
  private boolean isOutOfBounds() {
    if(minX == 0 && maxX == 0) return false;
    if((posX <= minX && !flags[0]) || (posX >= maxX && flags[0])) return true;
    return false;
  }

  /**
   * Looks 16 pixels ahead against the camera's scroll range. With maxCameraX 760, the limit toward
   * larger x is 1000, so an actor at 985 heading that way already counts as at the edge.
   */
  private static boolean isOffScreenEdge(int x, boolean direction) {
    x += direction ? 16 : -16;
    if(!(x >= SceneManager.maxCameraX + 240 && direction) && !(x <= SceneManager.minCameraX && !direction)) {
    return false;
    } else {
      return true;
    }
  }

  /**
   * Both calls probe one pixel beyond the box and can snap the position and set leftSolid or
   * rightSolid. The left probe always runs; the right one is skipped when the left one hit while
   * heading toward smaller x.
   */
  private boolean isEdgeAhead(boolean direction) {
        return (checkHorizontalCollision(-1, true) && !direction)
            || (checkHorizontalCollision(1, true) && direction);
  }
  /**
   * Ground test one pixel below the box bottom, at the column just past the leading edge, then
   * shifted one column toward larger x when flags[0] is set and toward smaller x otherwise. Any
   * tile type 3 or higher counts as ground unless the tile below it is a slope (5 or 6). Beyond
   * mapWidths[0] tiles toward larger x, there is no ground.
   */
  private boolean isGroundAhead(boolean direction) {
        int footY = (posY >> 8) + bounds[3] + 1;
        int row = footY / GameCanvas.tileHeight;
        int column;
        if (!direction) {
                column = (posX >> 8) + bounds[0] - 1;
                column /= GameCanvas.tileWidth;
        } else {
          column = (posX >> 8) + bounds[2] + 1;
          if((posX >> 8) + bounds[2] + 1 >= (GameCanvas.mapWidths[0] * GameCanvas.tileWidth)) return false;
          column /= GameCanvas.tileWidth;
        }
        int tile = GameCanvas.getTileType(column + (flags[0] ? 1 : -1), row);
        if (tile >= 3 && (GameCanvas.getTileType(column, row + 1) != 5 && GameCanvas.getTileType(column, row + 1)
                        != 6)) {
                return true;
        }

        return false;
  }

  /**
   * Only tile type 3 blocks sideways. doesMove moves the tested edge one pixel outward, turning
   * the call into a probe that also records the tile found. Rows are scanned from the bottom up,
   * one pixel inside the top and bottom edges, so floor and ceiling tiles the box merely touches
   * do not count.
   */
  private boolean checkHorizontalCollision(int offset, boolean doesMove) {
        // These types, and type 33 in state 6, pass through walls.
        if (type == 11 || type == 12 || type == 13 || type == 14 || type == 23 || type == 24 ||(type == 33 && state == 6) || type == 16) {
                return false;
        }
        int drawX = posX >> 8;
        if (offset == -1) {
                //Collide with left object.
                drawX += bounds[0];
                if (doesMove) {
                        drawX--;
                }
        } else {
                //Collide with right object.
                drawX += bounds[2];
                if (doesMove) {
                        drawX++;
                }
        }
        int column;
        // Negative x maps to column -1, because integer division would otherwise round it toward
        // column 0.
        if (drawX < 0) {
                column = -1;
        } else {
                column = drawX / GameCanvas.tileWidth;
        }
        int topRow = ((posY >> 8) + bounds[1] + 1) / GameCanvas.tileHeight;
        int bottomRow = ((posY >> 8) + bounds[3] - 1) / GameCanvas.tileHeight;
        int tile = 0;
        for (int row = bottomRow; row >= topRow; row--) {
                tile = GameCanvas.getTileType(column, row);
                // On a hit, the box is snapped next to the tile. With 16-pixel tiles, a hit in
                // column 5 puts the right edge at pixel 79 when moving toward larger x, or the
                // left edge at 96 when moving toward smaller x.
                if (tile == 3) {
                        doesMove = true;
                        if (offset != -1 && (offset != 0
                                        || !flags[0])) {
                                posX = column * GameCanvas.tileWidth - 1 - bounds[2] << 8;
                        } else {
                                posX = ((column + 1) * GameCanvas.tileWidth) - bounds[0] << 8;
                        }
                        break;
                }
        }
        if (doesMove) {
                if (offset == -1) {
                        leftSolid = tile;
                } else if (offset == 1) {
                        rightSolid = tile;
                }
        }
        if (tile == 3) {
                return true;
        }
        return false;
  }

  /**
   * Moves the actor out of floors, ceilings and slopes. Upward, only tile 3 blocks; downward,
   * tiles 3 and 4 land the actor, so tile 4 can be passed from below. A slope snap sets the tile
   * to 5 and returns false, so the caller keeps its vertical step while groundTile records 5.
   */
  private boolean checkVerticalCollision(int offset, boolean doesMove) {
        int col;
        if (type == 13 || type == 11 || type == 12 || type == 14) {
                return false;
        }
        int leftCol = ((posX >> 8) + bounds[0]) / GameCanvas.tileWidth;
        int rightCol = ((posX >> 8) + bounds[2]) / GameCanvas.tileWidth;
        int row = posY >> 8;

        if (offset < 0) {
                row += bounds[1];
                if (doesMove) {
                        row--;
                }
        } else if (offset > 0) {
                row += bounds[3];
                if (doesMove) {
                        row++;

                }
        }

        row /= GameCanvas.tileHeight;

        int tile = 0;

        // Slope handling applies when velY is 0 or more and the type is at most
        // GameCanvas.stageCount or is one of 5, 6, 7 and 17.
        if (velY >= 0 && (type <= GameCanvas.stageCount || type == 5 || type == 7 || type == 6 || type == 17) ) {
                boolean facingLeft = flags[0];
                int rightColumn = ((posX >> 8) + bounds[2]) / GameCanvas.tileWidth;
                // corner1x is the distance from the right edge to the end of its tile column, and
                // corner2y is the left edge's offset into its column. Tile 5 puts the bottom edge
                // at the row top minus 1 plus corner1x, so it rises toward larger x by one pixel
                // per pixel. With 16-pixel tiles in row 10, the bottom is 171 when the right edge
                // is 3 pixels into its column and 159 at the column's end. Tile 6 uses corner2y
                // and rises toward smaller x.
                int corner1x = GameCanvas.tileWidth - 1 - ((posX >> 8) + bounds[2]) % GameCanvas.tileWidth;
                int corner1y = ((posY >> 8) + (facingLeft ? 1 : 0)) / GameCanvas.tileHeight;
                int corner2x = ((posX >> 8) + bounds[0]) / GameCanvas.tileWidth;
                int corner2y = ((posX >> 8) + bounds[0]) % GameCanvas.tileWidth;
                int corner2yy = ((posY >> 8) + (facingLeft ? 0 : 1)) / GameCanvas.tileHeight;

                boolean onSlope;
                if (GameCanvas.getTileType(rightColumn, corner1y) == 5) {
                        onSlope = true;
                        posY = ((corner1y * GameCanvas.tileHeight) - 1) - bounds[3] + corner1x << 8;
                } else if (GameCanvas.getTileType(corner2x, corner2yy) == 6) {
                        onSlope = true;
                        if (facingLeft) {
                                posY = ((corner2yy * GameCanvas.tileHeight) - bounds[3]) + corner2y << 8;

                        } else {
                                posY = (((corner2yy * GameCanvas.tileHeight) - 1) - bounds[3]) + corner2y << 8;

                        }
                } else {
                        // When no slope lies in the origin's row, neighbouring rows and columns
                        // are tried, so an actor stepping between a slope and flat ground stays on
                        // the surface. Which neighbours are tried depends on flags[0].
                        if (facingLeft) {
                                if (GameCanvas.getTileType(rightColumn, corner1y + 1) == 5) {
                                        onSlope = true;
                                        posY = (((corner1y + 1) * GameCanvas.tileHeight) - bounds[3]) + corner1x << 8;
                                } else if (GameCanvas.getTileType(rightColumn + 1, corner1y) == 5) {
                                        onSlope = true;
                                        posY = (((corner1y + 1) * GameCanvas.tileHeight) - 1) - bounds[3] << 8;
                                } else if (GameCanvas.getTileType(corner2x, corner2yy - 1) == 6) {
                                        onSlope = true;
                                        posY = (((corner2yy - 1) * GameCanvas.tileHeight) - 1) - bounds[3] + corner2y << 8;
                                } else {
                                        onSlope = false;
                                }
                        } else if (GameCanvas.getTileType(rightColumn, corner1y - 1) == 5) {
                                onSlope = true;
                                posY = (((corner1y - 1) * GameCanvas.tileHeight) - 1) - bounds[3] + corner1x << 8;
                        } else if (GameCanvas.getTileType(corner2x, corner2yy + 1) == 6) {
                                onSlope = true;
                                posY = (((corner2yy + 1) * GameCanvas.tileHeight) - bounds[3]) + corner2y << 8;
                        } else if (GameCanvas.getTileType(corner2x - 1, corner2yy) == 6) {
                                onSlope = true;
                                posY = (((corner2yy + 1) * GameCanvas.tileHeight) - 1 - bounds[3]) << 8;
                        } else {
                                onSlope = false;
                        }
                }

                if (onSlope) {
                        tile = 5;
                        doesMove = true;
                }

        }

        // Types 3, 4 and 20 repeat the slope test with the role of flags[0] reversed.
        if (type == 4 || type == 3 || type == 20) {
                boolean onSlope;
                boolean bottom = !flags[0];

                int rightColumn = ((posX >> 8) + bounds[2]) / GameCanvas.tileWidth;
                int corner1x = GameCanvas.tileWidth - 1 - ((posX >> 8) + bounds[2]) % GameCanvas.tileWidth;
                int corner1y = ((posY >> 8) + (bottom ? 1 : 0)) / GameCanvas.tileHeight;
                int corner2x = ((posX >> 8) + bounds[0]) / GameCanvas.tileWidth;
                int corner2y = ((posX >> 8) + bounds[0]) % GameCanvas.tileWidth;
                int corner2yy = ((posY >> 8) + (bottom ? 0 : 1)) / GameCanvas.tileHeight;
                if (GameCanvas.getTileType(rightColumn, corner1y) == 5) {
                        onSlope = true;
                        posY = ((corner1y * GameCanvas.tileHeight) - 1) - bounds[3] + corner1x << 8;
                } else if (GameCanvas.getTileType(corner2x, corner2yy) == 6) {
                        onSlope = true;
                        if (bottom) {
                                posY = ((corner2yy * GameCanvas.tileHeight) - bounds[3]) + corner2y << 8;
                        } else {
                                posY = (((corner2yy * GameCanvas.tileHeight) - 1) - bounds[3]) + corner2y << 8;
                        }
                } else {
                        if (bottom) {
                                if (GameCanvas.getTileType(rightColumn, corner1y + 1) == 5) {
                                        onSlope = true;
                                        posY = (((corner1y + 1) * GameCanvas.tileHeight) - bounds[3]) + corner1x << 8;
                                } else if (GameCanvas.getTileType(rightColumn + 1, corner1y) == 5) {
                                        onSlope = true;
                                        posY = (((corner1y + 1) * GameCanvas.tileHeight) - 1) - bounds[3] << 8;
                                } else if (GameCanvas.getTileType(corner2x, corner2yy - 1) == 6) {
                                        onSlope = true;
                                        posY = (((corner2yy - 1) * GameCanvas.tileHeight) - 1) - bounds[3] + corner2y << 8;
                                } else {
                                        onSlope = false;
                                }
                        } else if (GameCanvas.getTileType(rightColumn, corner1y - 1) == 5) {
                                onSlope = true;
                                posY = (((corner1y - 1) * GameCanvas.tileHeight) - 1) - bounds[3] + corner1x << 8;
                        } else if (GameCanvas.getTileType(corner2x, corner2yy + 1) == 6) {
                                onSlope = true;
                                posY = (((corner2yy + 1) * GameCanvas.tileHeight) - bounds[3]) + corner2y << 8;
                        } else if (GameCanvas.getTileType(corner2x - 1, corner2yy) == 6) {
                                onSlope = true;
                                posY = (((corner2yy + 1) * GameCanvas.tileHeight) - 1 - bounds[3]) << 8;
                        } else {

                                onSlope = false;
                        }
                }
                if (onSlope) {
                        tile = 5;
                        doesMove = true;
                }
        }

        // For flat tiles, each column under the box is checked in the target row. A ceiling puts
        // the top edge on the next row's first pixel, and a floor puts the bottom edge one pixel
        // above the row.
        if (tile != 5) {
                for (col = leftCol; col <= rightCol; col++) {
                        tile = GameCanvas.getTileType(col, row);
                        if (!((offset < 0 && tile != 3) || (offset > 0 && (tile < 3 || tile > 4)))) {
                                if (offset == -1) {
                                        posY = (((row + 1) * GameCanvas.tileHeight) - bounds[1]) << 8;
                                } else if (offset == 1) {
                                        posY = ((row * GameCanvas.tileHeight) - 1 - bounds[3]) << 8;
                                }
                                doesMove = true;
                                break;
                        }
                }
        }

        // Both hits and probes record the tile in ceilingTile or groundTile, and a probe that
        // finds an empty tile records that tile type too.
        if (doesMove) {
                if (offset < 0) {
                        ceilingTile = tile;
                } else if (offset > 0) {
                        groundTile = tile;
                }
        }

        if (offset == -1) {
                if (tile == 3) {
                        return true;
                }
                return false;
        }
        if (tile >= 3 && tile <= 4) {
                return true;
        }
        return false;
  }

  /**
   * Turns the slot into another type: records it in SceneManager.actorTypes, swaps the sheet,
   * fixes drawOffsetX for the current facing, has GameCanvas load NPC images and the sheet select
   * its image, then enters newState. Position, params, stats and popups are kept.
   */
  private void changeType(int type, int newState, boolean flag) {
    this.type = type;
    SceneManager.actorTypes[index] = this.type;
    this.sprite = SceneManager.sheets[type];
    drawOffsetX = flags[0] ? -44 : 44;
    GameCanvas.loadNpcImages();
    this.sprite.selectImage();
    setState(newState, 1);
  }

  /**
   * Takes the first slot whose value is 0 and drops the number when all 16 are busy; a damage of 0
   * would look free, but both callers pass at least 1. [4] gets a start drift of 0 to 4 pixels
   * plus a thousands digit of 0 to 5 for speed and side, and [5] gets a rising speed of 10.
   */
  private void addEnemyHpPopup(Actor actor, int x, int y, int damage) {
    actor.hasPopups = true;
    int j = 0;
    for (int l = 0; l < 16 && actor.popupData[l * 6] != 0; l++)
      j++;

    if (j < 16) {
      actor.popupData[j * 6] = damage;
      actor.popupData[j * 6 + 1] = x;
      actor.popupData[j * 6 + 2] = y;
      actor.popupData[j * 6 + 3] = 0;
      actor.popupData[j * 6 + 4] = Math.abs(GameCanvas.random.nextInt() % 5) + Math.abs(GameCanvas.random.nextInt() % 6) * 1000;
      actor.popupData[j * 6 + 5] = 10;
    }
  }
}
