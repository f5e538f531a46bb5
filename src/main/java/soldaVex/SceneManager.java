/*
 * Keeps a level's actors and the camera that follows them, all in static state shared by every
 * method. loadLevel must run first: it copies the level bytes, splits them into 19-byte records,
 * and gives each record a box of ±150 pixels around its position. The constructor must also run
 * once, to fill the pool that spawnActor draws from. updateActors creates an actor for a record
 * when its box overlaps the 240x320 view, updates every live actor, then eases the camera toward
 * the target. reloadLevel and restoreLevel reset the record bytes from saved copies.
 */
package soldaVex;

public final class SceneManager {
   static int cameraX = 0;
   static int cameraY = 0;
   private static int MAX_ACTORS = 105;
   /**
    * Fixed pool of reusable actors; slotIds and slotUsed mark which record holds each slot.
    */
   private static Actor[] actorPool = new Actor[MAX_ACTORS];
   private static short[] slotIds = new short[MAX_ACTORS];
   private static boolean[] slotUsed = new boolean[MAX_ACTORS];
   /**
    * One entry per record, null until spawned; actors[0] is the actor the camera clamps and the
    * fall check moves.
    */
   static Actor[] actors;
   private static Actor focusActor = new Actor();
   static int actorCount;
   static TileSheet[] sheets;
   private static byte[] workData;
   private static byte[] initialData;
   private static byte[] backupData;
   private static int[] dataOffsets;
   private static int[][] bounds;
   private static int slideTicksX;
   private static int slideTicksY;
   public static int[] actorTypes = new int[MAX_ACTORS];
   public static int actorTypeCount = 0;
   private static boolean clampEnabled = false;
   private static int lastCameraX;
   private static int lastCameraY;
   static int minCameraX;
   static int maxCameraX;

   public SceneManager() {
      for(int slot = 0; slot < MAX_ACTORS; ++slot) {
         actorPool[slot] = new Actor();
         slotIds[slot] = -1;
         slotUsed[slot] = false;
      }

   }

   /**
    * Takes the first free pool slot, tags it with the record index, and loads the actor from that
    * record's bytes in workData.
    */
   private static Actor spawnActor(int index) {
      int slot = 0;

      Actor actor;
      while(true) {
         if(slot < MAX_ACTORS) {
            if(slotUsed[slot]) {
               ++slot;
               continue;
            }

            slotIds[slot] = (short)index;
            slotUsed[slot] = true;
            actorPool[slot].reset();
            actor = actorPool[slot];
            break;
         }

         actor = null;
         break;
      }

      actors[index] = actor;
      actor.load(workData, dataOffsets[index]);
      return actor;
   }

   /**
    * Drops every sheet image, frees all pool slots, and clears pool-spawned actors above index 1.
    * Actors pre-created in loadLevel carry spawnIndex 1 and are kept.
    */
   public static void resetSlots() {
      int index;
      if(sheets != null) {
         for(index = 0; index < sheets.length; ++index) {
            sheets[index].image = null;
         }
      }

      if(actors != null) {
         for(index = 0; index < actorCount; ++index) {
            if(actors[index] != null && index > 1 && actors[index].spawnIndex == 0) {
               actors[index] = null;
            }
         }
      }

      for(index = 0; index < MAX_ACTORS; ++index) {
         slotIds[index] = -1;
         slotUsed[index] = false;
      }

   }

   /**
    * The working and backup bytes are restored from initialData before any actor reloads, so every
    * actor rereads its starting state. Records now in view are then spawned, and the camera snaps
    * to actors[0].
    */
   public final void reloadLevel() {
      int index;
      for(index = 0; index < sheets.length; ++index) {
         sheets[index].selectImage();
      }

      focusActor.reset();
      actors[0].reset();
      System.arraycopy(initialData, 0, workData, 0, initialData.length);
      System.arraycopy(initialData, 0, backupData, 0, initialData.length);

      for(index = 0; index < actorCount; ++index) {
         Actor actor;
         if((actor = actors[index]) != null) {
            actor.load(workData, dataOffsets[index]);
         }
      }

      for(index = 0; index < actorCount; ++index) {
         if(isVisible(cameraX, cameraY, index) && actors[index] == null) {
            spawnActor(index);
         }
      }

      moveCamera(true, actors[0]);
   }

   public static int loadLevel(byte[] data, int length) {
      initialData = new byte[length];
      backupData = new byte[length];
      workData = new byte[length];
      System.arraycopy(data, 0, workData, 0, length);
      System.arraycopy(workData, 0, initialData, 0, length);
      // each actor record takes 19 bytes
      dataOffsets = new int[actorCount = length / 19];
      bounds = new int[actorCount][];
      actors = new Actor[actorCount];
      int offset = 0;

      for(int index = 0; index < actorCount; ++index) {
         dataOffsets[index] = offset;
         // Records 0 and 1, and records whose type byte is 7, 25, 1, 98 or 97, get actors at once
         // instead of waiting to come into view.
         if(index <= 1) {
            actors[index] = new Actor();
         } else if(workData[index * 19] == 7 || workData[index * 19] == 25 || workData[index * 19] == 1 || workData[index * 19] == 98 || workData[index * 19] == 97) {
            actors[index] = new Actor();
            actors[index].spawnIndex = 1;
         }

         bounds[index] = new int[4];
         // The 16-bit values at bytes 7 and 9 are the record's x and y; a record at x 500 gets a
         // box from 350 to 650.
         bounds[index][0] = GameCanvas.readShortAt(workData, offset + 7) - 150;
         bounds[index][1] = GameCanvas.readShortAt(workData, offset + 9) - 150;
         bounds[index][2] = GameCanvas.readShortAt(workData, offset + 7) + 150;
         bounds[index][3] = GameCanvas.readShortAt(workData, offset + 9) + 150;
         // Each record's type byte is appended after any types already stored.
         actorTypes[actorTypeCount] = workData[offset];
         ++actorTypeCount;
         offset += 19;
      }

      return 0;
   }

   public static void drawActors() {
      int[] order = new int[20];
      int index = actorCount;

      Actor actor;
      // Walks from the last record to the first, so lower indices draw later and appear on top;
      // only actors with flags[3] set are drawn.
      while(index-- > 0) {
         if((actor = actors[index]) != null && actor.flags[3]) {
            actor.draw(cameraX, cameraY);
         }
      }

      for(index = 1; index < order.length; ++index) {
         if(order[index - 1] != 0 && (actor = actors[order[index - 1]]) != null && actor.flags[3]) {
            actor.draw(cameraX, cameraY);
         }
      }

      GameCanvas.screen.setClip(0, 0, 240, 320);
   }

   private static boolean isVisible(int viewX, int viewY, int index) {
      // Record 28 always counts as visible. Otherwise the view and box must overlap: with cameraX
      // 100 the view spans 100 to 340, so a box starting at 350 is not visible.
      return index == 28?true:viewX <= bounds[index][2] && viewY <= bounds[index][3] && viewX + 240 >= bounds[index][0] && viewY + 320 >= bounds[index][1];
   }

   /**
    * Searches from the last record down and returns the first live actor that self collides with,
    * or null if there is none. Hidden actors and self are skipped. Types 0 and 1 are tested, as
    * are types 2, 11, 13, 15 and 31, and types 12 and 14 only when params[1] is 0.
    */
   static Actor findCollidingActor(Actor self) {
      int index = actorCount;

      Actor actor;
      do {
         if(index-- <= 0) {
            return null;
         }
      } while((actor = actors[index]) == null || !actor.flags[3] || actor == self || actor.type > 1 && (actor.type != 12 || actor.params[1] != 0) && actor.type != 2 && actor.type != 15 && (actor.type != 14 || actor.params[1] != 0) && actor.type != 13 && actor.type != 11 && actor.type != 31 || !self.collidesWith(actor));

      return actor;
   }

   public final void updateActors() {
      int index = actorCount;

      // Off-screen actors that already exist still update; only missing ones wait until they are
      // visible.
      while(index-- > 0) {
         Actor actor = actors[index];
         if(isVisible(cameraX, cameraY, index) && actor == null) {
            actor = spawnActor(index);
         }

         if(actor != null) {
            actor.update();
         }
      }

      moveCamera(false, actors[GameCanvas.cameraTarget]);
   }

   /**
    * Returns the camera step for one tick. When the gap is no larger than the target's speed, the
    * whole gap is used. Otherwise a same-signed speed is taken off, the rest is bucketed into 1,
    * 2, 4 or 10, and the speed is added back. For example, delta 20 and velocity 3 give 17, then
    * 4, then 7.
    */
   private static int clampDelta(int delta, int velocity) {
      if(Math.abs(delta) > Math.abs(velocity)) {
         if(velocity != 0 && delta / velocity > 0) {
            delta -= velocity;
         }

         if(delta > 0) {
            if(delta < 3) {
               delta = 1;
            } else if(delta < 8) {
               delta = 2;
            } else if(delta < 32) {
               delta = 4;
            } else {
               delta = 10;
            }

            if(velocity > 0) {
               delta += velocity;
            }
         } else {
            if(delta > -2) {
               delta = -1;
            } else if(delta > -8) {
               delta = -2;
            } else if(delta > -32) {
               delta = -4;
            } else {
               delta = -10;
            }

            if(velocity < 0) {
               delta += velocity;
            }
         }
      }

      return delta;
   }

   /**
    * Copies the backup bytes over the working ones. Pool actors above index 1 with spawnIndex 0
    * are then freed, so they respawn from the restored records.
    */
   static void restoreLevel(boolean unused) {
      System.arraycopy(backupData, 0, workData, 0, workData.length);
      int index = 0;

      for(int count = actorCount; index < count; ++index) {
         if(actors[index] != null && index > 1 && actors[index].spawnIndex == 0) {
            for(int slot = 0; slot < MAX_ACTORS; ++slot) {
               if(actorPool[slot] == actors[index]) {
                  slotUsed[slot] = false;
               }
            }

            actors[index] = null;
         }
      }

      if(focusActor != null) {
         focusActor.flags[3] = false;
      }

   }

   /**
    * dx and dy are how far the camera is from centring the target. Positions carry 8 fraction
    * bits, so a posX of 4096 is pixel 16.
    */
   private static void moveCamera(boolean snap, Actor target) {
      byte halfWidth = -120;
      short halfHeight = -160;
      int dx = (target.posX >> 8) + halfWidth;
      int dy = (target.posY >> 8) + halfHeight;
      // Types 8 and above, apart from 17, 18, 12, 24 and 22, ignore the target's draw offset.
      if(target.type >= 8 && target.type != 17 && target.type != 18) {
         if(target.type == 12 || target.type == 24 || target.type == 22) {
            dx += target.drawOffsetX - cameraX;
            dy += target.drawOffsetY - cameraY;
         } else {
            dx -= cameraX;
            dy -= cameraY;
         }
      } else {
         dx += target.drawOffsetX - cameraX;
         dy += target.drawOffsetY - cameraY;
      }

      // A snap jumps the full distance and asks for a redraw; otherwise clampDelta eases the move.
      if(snap) {
         GameCanvas.needRedraw = true;
         cameraX += dx;
         cameraY += dy;
      } else {
         int stepX = clampDelta(dx, target.velX >> 8);
         int stepY = clampDelta(dy, target.velY >> 8);
         cameraY += stepY;
         cameraX += stepX;
         // While clamping is on, the camera stays within minCameraX and maxCameraX, and actors[0]
         // is kept at least 24 pixels inside the view.
         if(clampEnabled) {
            if(cameraX < minCameraX) {
               cameraX = minCameraX;
            }

            if(actors[0].posX >> 8 < cameraX + 24) {
               actors[0].posX = cameraX + 24 << 8;
            } else if(actors[0].posX >> 8 > cameraX + 240 - 24) {
               actors[0].posX = cameraX + 240 - 24 << 8;
            }

            if(cameraX > maxCameraX) {
               cameraX = maxCameraX;
            }
         }

         // the tick counters only count down; the camera position is left as is
         if(slideTicksX > 0) {
            --slideTicksX;
         }

         if(slideTicksY > 0) {
            --slideTicksY;
         }
      }

      if(cameraX < 0) {
         cameraX = 0;
      }

      if(actors[0].posX >> 8 < 16) {
         actors[0].posX = 4096;
      }

      // The map's pixel width minus the 240-pixel view is the largest cameraX; 50 tiles of 16
      // pixels give 560.
      if(cameraX > GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240) {
         cameraX = GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240;
         if(actors[0].posX >> 8 > cameraX + 240 - 24) {
            actors[0].posX = cameraX + 240 - 24 << 8;
         }
      }

      if(cameraY < 0) {
         cameraY = 0;
      }

      if(cameraY > GameCanvas.mapHeights[0] * GameCanvas.tileHeight - 320) {
         cameraY = GameCanvas.mapHeights[0] * GameCanvas.tileHeight - 320;
         // player fell below the map: lose a tenth of max health and respawn
         if((actors[0].posY >> 8) - 64 > GameCanvas.mapHeights[0] * GameCanvas.tileHeight) {
            GameCanvas.playerStats[1] -= GameCanvas.playerStats[2] / 10;
            if(GameCanvas.playerStats[1] <= 0) {
               GameCanvas.showDeathScreen();
            } else {
               actors[0].posX = GameCanvas.respawnX;
               actors[0].posY = GameCanvas.respawnY;
            }
         }
      }

      // hasStarted tells whether the camera moved this tick.
      if(lastCameraX == cameraX && lastCameraY == cameraY) {
         GameCanvas.hasStarted = false;
      } else {
         GameCanvas.hasStarted = true;

         lastCameraX = cameraX;
         lastCameraY = cameraY;
      }

   }

   /**
    * Lets the camera span the whole first map width and turns clamping off.
    */
   public static void resetCamera() {
      minCameraX = 0;
      maxCameraX = GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240;
      clampEnabled = false;
   }
}
