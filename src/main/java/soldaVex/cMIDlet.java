/*
 * Application entry point: it builds the game canvas once and passes pause and destroy on to it.
 */
package soldaVex;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
   static cMIDlet instance;
   private static GameCanvas game;

   public cMIDlet() {
      instance = this;
   }

   public void startApp() {
      if (game == null)
         game = new GameCanvas();
      game.show();
   }

   public void pauseApp() {
      game.hideNotify();
   }

   public void destroyApp(boolean unconditional) {
      GameCanvas.clearDisplay();
      this.notifyDestroyed();
   }

   /**
    * Asks the platform to open a fixed web page; any failure is ignored.
    */
   public static void openPromoPage() {
      try {
         instance.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID_PLACEHOLDER&contentId=CONTENT_ID_PLACEHOLDER");
      } catch (Exception ignored) {
         ;
      }

   }
}
