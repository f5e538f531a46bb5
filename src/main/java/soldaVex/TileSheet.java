package soldaVex;

import javax.microedition.lcdui.Image;

public final class TileSheet {
   Image image;
   int imageSlot = -1;
   byte[] pixels;
   byte[] alphaMask;
   byte[][] frameData;
   byte[][] cellData;
   byte[] cellCounts;
   byte[] extraData;
   short[] offsets;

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

   public final int getCell(int row, int column) {
      if(row >= 0 && row < this.cellCounts.length) {
         if(column >= 0 && column < this.cellCounts[row]) {
            return this.cellData[row][column << 1];
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }
}
