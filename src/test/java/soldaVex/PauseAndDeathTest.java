/*
 * Starts one new game, then kills the player to try both choices of the death screen and walks
 * every item of the pause menu. die sets life to 1 and calls the player's private takeDamage, so
 * one blow is enough to kill. The first test ends on the main menu, which is why the second starts
 * a fresh game.
 */
package soldaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static soldaVex.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 8 and 9: the death screen and its two choices; the pause menu's items and the status page
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndDeathTest {
  @BeforeClass
  public static void start() throws Exception {
    bootToMenu();
    newGame(0);
  }

  private static void die() throws Exception {
    // With life at 1 this 50-power blow kills; the player's state becomes 10, and the game later
    // moves on to state 9, the death screen.
    GameCanvas.playerStats[1] = 1;
    call(player(), "takeDamage", 50, 5);
    assertEquals("dying", 10, state(player()));
    waitFor("the death screen", () -> GameCanvas.state == 9);
  }

  @Test
  public void a_deathScreenRestartsTheChapterOrGoesToTheMenu() throws Exception {
    // Walking away first lets the restart check on posX 30 show that the player really was moved
    // back.
    hold(RIGHT, 300);
    die();
    press(RIGHT_SOFT);
    waitFor("stage 0 again", () -> GameCanvas.state == 7);
    assertEquals(0, GameCanvas.stage);
    assertEquals("life is full again", GameCanvas.playerStats[2], GameCanvas.playerStats[1]);
    assertEquals("back at the chapter's start", 30, player().posX >> 8);
    assertTrue("the stage's opening dialog shows again", GameCanvas.dialogShown);
    while (GameCanvas.dialogShown) {
      press(FIRE);
    }
    die();
    // The left soft key on the death screen goes to the main menu instead of restarting.
    press(LEFT_SOFT);
    waitFor("the main menu", () -> GameCanvas.state == 5);
  }

  @Test
  public void b_pauseMenuItemsAndStatusPage() throws Exception {
    newGame(0);
    // From play, the right soft key opens state 14 on the status page (pausePage 1) and the left
    // soft key opens it on the menu page (pausePage 0).
    press(RIGHT_SOFT);
    assertEquals("the status page", 14, GameCanvas.state);
    assertEquals(1, get(canvas, "pausePage"));
    press(RIGHT_SOFT);
    assertEquals(7, GameCanvas.state);
    press(LEFT_SOFT);
    assertEquals("the pause menu", 14, GameCanvas.state);
    assertEquals(0, get(canvas, "pausePage"));
    pauseItem(0);
    assertEquals("continue", 7, GameCanvas.state);
    press(LEFT_SOFT);
    pauseItem(1);
    // Saving sets saveTimer to 30 or more and leaves exactly one record. The store is opened with
    // false, so this fails if the store does not exist.
    assertTrue("saved", GameCanvas.saveTimer >= 30);
    RecordStore store = RecordStore.openRecordStore("near_XAWL", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
    pauseItem(2);
    assertEquals("chapter select", 75, GameCanvas.state);
    press(RIGHT_SOFT);
    assertEquals(14, GameCanvas.state);
    Object sound = get(null, "soundOn");
    pauseItem(3);
    assertNotEquals("sound on/off", sound, get(null, "soundOn"));
    pauseItem(4);
    assertEquals("help", 11, GameCanvas.state);
    press(RIGHT_SOFT);
    assertEquals(14, GameCanvas.state);
    pauseItem(5);
    // Backing out of the question returns to the pause menu with the cursor still on item 5, so
    // FIRE asks again and the left soft key confirms.
    assertEquals("the main menu asks first", 500, GameCanvas.state);
    press(RIGHT_SOFT);
    assertEquals(14, GameCanvas.state);
    press(FIRE);
    assertEquals(500, GameCanvas.state);
    press(LEFT_SOFT);
    assertEquals(5, GameCanvas.state);
  }
}
