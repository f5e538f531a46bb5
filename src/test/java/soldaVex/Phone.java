package soldaVex;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

// Boots the real MIDlet in MicroEmulator's headless device and drives its GameCanvas as a player would
final class Phone {
  /**
   * Key codes as the canvas receives them. Digit keys are passed as their chars, such as '5' and
   * '0'.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * Set by boot. Every helper drives this one canvas.
   */
  static GameCanvas canvas;

  // Boots the game and answers the sound question with no: the main menu shows
  static GameCanvas bootToMenu() throws Exception {
    boot();
    // Right soft answers no.
    waitFor("the sound question", () -> GameCanvas.state == 202);
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> GameCanvas.state == 5);
    return canvas;
  }

  static GameCanvas boot() throws Exception {
    // Headless.main blocks, so it runs on its own thread. 240x320 fixes the screen that the tap
    // positions and camera checks assume.
    new Thread(() -> org.microemu.app.Headless.main(new String[] {
        "--usesystemclassloader", "--resizableDevice", "240", "320", "soldaVex.cMIDlet"})).start();
    waitFor("the GameCanvas on the display", () -> cMIDlet.instance != null
        && Display.getDisplay(cMIDlet.instance).getCurrent() instanceof GameCanvas);
    canvas = (GameCanvas) Display.getDisplay(cMIDlet.instance).getCurrent();
    return canvas;
  }

  static void press(int key) throws Exception {
    hold(key, 0);
  }

  // Holds a key until the game has seen it and for ms more, then lets it go
  static void hold(int key, int ms) throws Exception {
    // mapKey gives the bit the key sets in keysPrev. Waiting on that bit makes sure the game loop
    // sampled the press before the release, so even a 0 ms press counts.
    int mask = (Integer) call(GameCanvas.class, "mapKey", key);
    canvas.keyPressed(key);
    waitFor("the key seen", () -> (GameCanvas.keysPrev & mask) != 0);
    Thread.sleep(ms);
    canvas.keyReleased(key);
    waitFor("the key let go", () -> (GameCanvas.keysPrev & mask) == 0);
  }

  static void tap(int x, int y) throws Exception {
    canvas.pointerPressed(x, y);
    // There is no flag to wait on for touches, so 60 ms each way gives the loop time to see them.
    Thread.sleep(60);
    canvas.pointerReleased(x, y);
    Thread.sleep(60);
  }

  // Chooses item of the main menu by walking right to it
  static void choose(int item) throws Exception {
    // At most 7 steps, one full lap. The assert fails if the item is never reached, such as when
    // the menu is not showing.
    for (int i = 0; i < 7 && (Integer) get(canvas, "menuSelect") != item; i++) {
      press(RIGHT);
    }
    assertTrue("menu item " + item + " in state " + GameCanvas.state, (Integer) get(canvas, "menuSelect") == item);
    press(FIRE);
  }

  // Chooses item of the pause menu
  static void pauseItem(int item) throws Exception {
    waitFor("the pause menu", () -> GameCanvas.state == 14);
    // At most six down presses before the assert gives up.
    for (int i = 0; i < 6 && (Integer) get(canvas, "cursor") != item; i++) {
      press(DOWN);
    }
    assertTrue("pause menu item " + item, (Integer) get(canvas, "cursor") == item);
    press(FIRE);
  }

  // From the main menu, New game (item 0, yes to deleting a save) or Continue with no save (item 1): the
  // story skipped, chapter 1, its dialog paged through
  static void newGame(int item) throws Exception {
    choose(item);
    // State 104, the new game question, appears only before the story; left soft answers yes.
    waitFor("the story or the new game question", () -> GameCanvas.state == 12 || GameCanvas.state == 104);
    if (GameCanvas.state == 104) {
      press(LEFT_SOFT);
    }
    waitFor("the story", () -> GameCanvas.state == 12);
    press(RIGHT_SOFT);
    waitFor("the chapter select", () -> GameCanvas.state == 75);
    press(FIRE);
    waitFor("stage 0's dialog", () -> GameCanvas.state == 7 && GameCanvas.dialogShown);
    while (GameCanvas.dialogShown) {
      press(FIRE);
    }
    // State 0 is what all the tests treat as standing.
    waitFor("the player standing", () -> state(player()) == 0);
  }

  static Actor player() {
    return SceneManager.actors[0];
  }

  // Actors far off the screen stand still: after moving the player, wait for the camera to follow
  static void cameraOnPlayer() throws Exception {
    // The camera x is the player's x plus 44 minus 120, clamped to 0 and to the map width minus
    // 240. For example, a player at 300 gives 224. Any state other than 7 ends the wait, so a
    // stage change cannot stall it.
    waitFor("the camera on the player", () -> GameCanvas.state != 7 || SceneManager.cameraX == Math.min(Math.max(0,
        (player().posX >> 8) + 44 - 120), GameCanvas.mapWidths[0] * GameCanvas.tileWidth - 240));
  }

  static int state(Actor actor) throws Exception {
    // Actor.state is read through reflection.
    Field field = Actor.class.getDeclaredField("state");
    field.setAccessible(true);
    return field.getInt(actor);
  }

  // Calls a method of the game's own, private ones too
  static Object call(Object owner, String name, Object... args) throws Exception {
    // Passing a Class calls a static method. The first method with the same name and argument
    // count is taken, so overloads of equal count are not told apart.
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    for (Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(owner instanceof Class ? null : owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void waitFor(String what, Condition condition) throws Exception {
    // A 20 s limit. The failure message gives the state reached.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      assertTrue("waited for " + what + "; state " + GameCanvas.state, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  static Object get(Object owner, String name) throws Exception {
    // Fields are always looked up on GameCanvas; pass a null owner for static ones.
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
