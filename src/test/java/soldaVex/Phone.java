package soldaVex;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

// Boots the real MIDlet in MicroEmulator's headless device and drives its GameCanvas as a player would
final class Phone {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  interface Condition {
    boolean holds() throws Exception;
  }

  static GameCanvas canvas;

  // Boots the game and answers the sound question with no: the main menu shows
  static GameCanvas bootToMenu() throws Exception {
    boot();
    waitFor("the sound question", () -> GameCanvas.state == 202);
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> GameCanvas.state == 5);
    return canvas;
  }

  static GameCanvas boot() throws Exception {
    new Thread(() -> org.microemu.app.Headless.main(new String[] {
        "--usesystemclassloader", "--resizableDevice", "240", "320", "soldaVex.cMIDlet"})).start();
    waitFor("the GameCanvas on the display", () -> cMIDlet.instance != null
        && Display.getDisplay(cMIDlet.instance).getCurrent() instanceof GameCanvas);
    canvas = (GameCanvas) Display.getDisplay(cMIDlet.instance).getCurrent();
    return canvas;
  }

  static void press(int key) throws Exception {
    hold(key, 60);
  }

  static void hold(int key, int ms) throws Exception {
    canvas.keyPressed(key);
    Thread.sleep(ms);
    canvas.keyReleased(key);
    Thread.sleep(60);
  }

  static void tap(int x, int y) throws Exception {
    canvas.pointerPressed(x, y);
    Thread.sleep(60);
    canvas.pointerReleased(x, y);
    Thread.sleep(60);
  }

  // Chooses item of the main menu by walking right to it
  static void choose(int item) throws Exception {
    for (int i = 0; i < 7 && (Integer) get(canvas, "menuSelect") != item; i++) {
      press(RIGHT);
    }
    assertTrue("menu item " + item + " in state " + GameCanvas.state, (Integer) get(canvas, "menuSelect") == item);
    press(FIRE);
  }

  static void waitFor(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      assertTrue("waited for " + what + "; state " + GameCanvas.state, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  static Object get(Object owner, String name) throws Exception {
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }
}
