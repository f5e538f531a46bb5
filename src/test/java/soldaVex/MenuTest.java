/*
 * Drives the booted MIDlet through the main menu and the pages it opens, reading GameCanvas.state
 * and private fields by reflection through Phone. Before booting, start runs a daemon thread that
 * polls GameCanvas.state every 2 ms and appends each new value to states, so the first test can
 * check the whole boot sequence. The tests run in name order on one running game, and each one
 * ends back on the main menu (state 5) for the next. The exit test ends the MIDlet, so it has to
 * stay last.
 */
package soldaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static soldaVex.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;

// Jobs 1, 2 and 11-15 of the game: the start, the main menu and the screens it opens
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Holds the states seen, in order, with no value repeated twice in a row; a state that lasts
   * less than one 2 ms poll can be missed.
   */
  static final Vector states = new Vector();

  @BeforeClass
  public static void start() throws Exception {
    // Started before bootToMenu so the logo and sound question are recorded. As a daemon it does
    // not keep the JVM alive, and an interrupt ends it.
    Thread watcher = new Thread(() -> {
      while (true) {
        Integer state = Integer.valueOf(GameCanvas.state);
        // Only changes are appended: polls reading 200, 200, 202 record just 200, 202.
        if (states.isEmpty() || !states.lastElement().equals(state)) states.addElement(state);
        try { Thread.sleep(2); } catch (InterruptedException e) { return; }
      }
    });
    watcher.setDaemon(true);
    watcher.start();
    bootToMenu();
  }

  @Test
  public void a_startShowsLogoSoundQuestionAnimationLoadingAndMenu() throws Exception {
    // Checks only the tail, so states recorded before the logo do not matter; state 5 must still
    // be the last one seen, which holds because this test runs first.
    assertTrue("logo, sound question, logo animation, loading, main menu: " + states,
        states.toString().endsWith("200, 202, 201, 3, 5]"));
    // bootToMenu answered the sound question with the right soft key, which means no.
    assertFalse("no to the sound question", (Boolean) get(null, "soundOn"));
    Image[] menu = (Image[]) get(null, "uiImages");
    assertTrue("the game loaded the menu's images", menu[0] != null && menu[1] != null && get(null, "arrowImage") != null);
  }

  @Test
  public void b_menuWalksThroughItsSevenItemsBothWays() throws Exception {
    // The seven items are 0 to 6 and RIGHT wraps: starting at 0, the seventh press gives 7 % 7 =
    // 0.
    for (int i = 1; i <= 7; i++) {
      press(RIGHT);
      assertEquals(i % 7, get(canvas, "menuSelect"));
    }
    // LEFT from item 0 wraps back to 6.
    press(LEFT);
    assertEquals(6, get(canvas, "menuSelect"));
    // '4' and '6' move like LEFT and RIGHT: 6 goes to 5, then 6, then wraps to 0.
    press('4');
    press('6');
    press('6');
    assertEquals(0, get(canvas, "menuSelect"));
  }

  @Test
  public void c_soundPageTogglesMusicAndGoesBack() throws Exception {
    // Item 3 opens state 11, which the help and about pages use too. On it the left soft key
    // toggles soundOn, which starts off from boot's no.
    choose(3);
    waitFor("the sound page", () -> GameCanvas.state == 11);
    press(LEFT_SOFT);
    assertTrue((Boolean) get(null, "soundOn"));
    press(LEFT_SOFT);
    assertFalse((Boolean) get(null, "soundOn"));
    press(RIGHT_SOFT);
    assertEquals(5, GameCanvas.state);
  }

  @Test
  public void d_helpAndAboutPagesTurnAndGoBack() throws Exception {
    choose(4);
    // The page also has to have run past frame 1 before any key is pressed.
    waitFor("the help page", () -> GameCanvas.state == 11 && (Integer) get(null, "frameCounter") > 1);
    assertEquals(0, get(null, "menuPage"));
    press(LEFT_SOFT);
    waitFor("help's second page", () -> (Integer) get(null, "menuPage") == 1);
    // A left soft press on help's last page leaves menuPage at 1, so the pages do not wrap.
    press(LEFT_SOFT);
    assertEquals("help has two pages", 1, get(null, "menuPage"));
    press(RIGHT_SOFT);
    assertEquals(5, GameCanvas.state);
    choose(5);
    waitFor("the about page", () -> GameCanvas.state == 11 && (Integer) get(null, "frameCounter") > 1);
    assertEquals(0, get(null, "menuPage"));
    press(LEFT_SOFT);
    waitFor("about's second page", () -> (Integer) get(null, "frameCounter") > 1);
    press(LEFT_SOFT);
    waitFor("about's third page", () -> (Integer) get(null, "menuPage") == 2);
    press(RIGHT_SOFT);
    assertEquals(5, GameCanvas.state);
    // Going back resets menuPage, so the next page opened starts on its first page.
    assertEquals(0, get(null, "menuPage"));
  }

  @Test
  public void e_moreGamesAsksThenRequestsTheChannelsAddress() throws Exception {
    // Keeps the text of each message MicroEmulator reports; the game's platform request is read
    // from here.
    final Vector urls = new Vector();
    org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> urls.addElement(text));
    choose(2);
    // Item 2 first shows a confirm screen (state -5), and no request has been made at that point.
    waitFor("the confirm screen", () -> GameCanvas.state == -5);
    assertTrue(urls.isEmpty());
    press(FIRE);
    waitFor("the platform request", () -> !urls.isEmpty());
    assertTrue(urls.toString(), urls.firstElement().toString().contains("http://wap.portal.example/gamecms/"));
    press(RIGHT_SOFT);
    assertEquals(5, GameCanvas.state);
  }

  @Test
  public void f_phonePausingWaitsForFive() throws Exception {
    // Remembers the current item so the test can show that keys are ignored while paused and work
    // again once play resumes.
    Object item = get(canvas, "menuSelect");
    cMIDlet.instance.pauseApp();
    assertTrue((Boolean) get(canvas, "paused"));
    press(RIGHT);
    assertEquals("keys wait while paused", item, get(canvas, "menuSelect"));
    press(FIRE);
    assertFalse((Boolean) get(canvas, "paused"));
    // hideNotify pauses the game again, and this time '5' resumes it instead of FIRE.
    canvas.hideNotify();
    press('5');
    assertFalse((Boolean) get(canvas, "paused"));
    press(RIGHT);
    // With the item left at 2 by the more games test, this expects 3.
    assertEquals(((Integer) item + 1) % 7, get(canvas, "menuSelect"));
  }

  @Test
  public void g_tapsAtTheBottomCornersActAsSoftKeys() throws Exception {
    choose(3);
    waitFor("the sound page", () -> GameCanvas.state == 11);
    // On the 240 by 320 screen, a tap at the bottom left (x 20) acts as the left soft key, x 220
    // as the right one, and x 120 as no key.
    tap(20, 300);
    assertTrue("the left corner toggles sound", (Boolean) get(null, "soundOn"));
    tap(120, 300);
    assertTrue("the middle is no key", (Boolean) get(null, "soundOn"));
    tap(220, 300);
    assertEquals("the right corner goes back", 5, GameCanvas.state);
    // A second visit toggles sound off again, so the test leaves soundOn as it found it.
    choose(3);
    waitFor("the sound page", () -> GameCanvas.state == 11);
    tap(20, 300);
    tap(220, 300);
  }

  @Test
  public void h_exitAsksThenEndsTheMidlet() throws Exception {
    choose(6);
    waitFor("the exit screen", () -> GameCanvas.state == -7);
    press(RIGHT_SOFT);
    assertEquals(5, GameCanvas.state);
    choose(6);
    waitFor("the exit screen", () -> GameCanvas.state == -7);
    // Only pressed, not sent through press(), because press would then wait for the game to see
    // the key released after the MIDlet has ended.
    canvas.keyPressed(FIRE);
    waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(cMIDlet.instance) == null);
  }
}
