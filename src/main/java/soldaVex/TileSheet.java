/*
 * Holds one sprite sheet's image together with its animation tables. selectImage sets image from
 * one of the shared GameCanvas images by imageSlot: slot 8 clears it, and any other value leaves
 * it as it was. It always returns true. getStepFrame reads the frame for an animation step, where
 * each step takes two bytes, and returns -1 when either index is out of range. For example, anim 2
 * and step 3 read animSteps[2][6].
 */
package soldaVex;

import javax.microedition.lcdui.Image;

public final class TileSheet {
   Image image;
   int imageSlot = -1;
   byte[] pieces;
   byte[] boxes;
   byte[][] frameParts;
   byte[][] animSteps;
   byte[] stepCounts;
   byte[] extraData;
   short[] motion;

   final boolean selectImage() {
      switch(this.imageSlot) {
      case 0:
         this.image = GameCanvas.peopleImage;
         break;
      case 1:
         this.image = GameCanvas.ceoImage;
         break;
      case 2:
         this.image = GameCanvas.bishaImage;
         break;
      case 3:
         this.image = GameCanvas.npc1Image;
         break;
      case 4:
         this.image = GameCanvas.drugImage;
         break;
      case 5:
         this.image = GameCanvas.npc2Image;
         break;
      case 6:
         this.image = GameCanvas.npc3Image;
         break;
      case 7:
         this.image = GameCanvas.npcBossImage;
         break;
      case 8:
         this.image = null;
      }

      return true;
   }

   public final int getStepFrame(int anim, int step) {
      if(anim >= 0 && anim < this.stepCounts.length) {
         if(step >= 0 && step < this.stepCounts[anim]) {
            return this.animSteps[anim][step << 1];
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }
}
