/*
 * Plays stage 0 from one boot: the first test starts the new game and pages through its dialog,
 * and the later tests run in name order in that same stage. Positions are 8.8 fixed point, so `>>
 * 8` turns them into pixels and `<< 8` makes them from pixels. The tests write playerStats entries
 * and actor fields directly, then wait on actor states read by reflection, for example 0 standing,
 * 2 jumping, 9 hurt. From the asserts, playerStats holds level (0), life and its most (1, 2),
 * magic and its most (3, 4), two stats raised by levels (5, 6), experience (7) and the experience
 * still needed (8).
 */
package soldaVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static soldaVex.Phone.*;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 3, 4 and 15: a new game into stage 0 and its opening dialog, then play, and the rules play rests on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  @BeforeClass
  public static void start() throws Exception {
    bootToMenu();
  }

  @Test
  public void a_newGameScrollsTheStoryThenChapterSelectThenStageZerosDialog() throws Exception {
    choose(0);
    waitFor("the story", () -> GameCanvas.state == 12);
    // Half a second on, the story is still showing and scrollOffset has grown by itself.
    Thread.sleep(500);
    assertEquals("the story scrolls", 12, GameCanvas.state);
    assertTrue((Integer) get(canvas, "scrollOffset") > 0);
    press(RIGHT_SOFT);
    waitFor("the chapter select", () -> GameCanvas.state == 75);
    press(FIRE);
    waitFor("stage 0 and its dialog", () -> GameCanvas.state == 7 && GameCanvas.dialogShown);
    assertEquals(0, GameCanvas.stage);
    // Waits until the page is only partly shown, so that the FIRE press can be seen to complete
    // it.
    waitFor("the first page showing", () -> !unnamed.TextBox.isComplete());
    press(FIRE);
    assertTrue("5 shows the page at once", unnamed.TextBox.isComplete());
    assertEquals(0, get(null, "dialogLine"));
    // The first line can span pages, so pairs of presses repeat, up to three times, until
    // dialogLine leaves 0.
    for (int i = 0; i < 3 && (Integer) get(null, "dialogLine") == 0; i++) {
      press(FIRE);
      press(FIRE);
    }
    assertEquals("presses on a shown page turn to the next line", 1, get(null, "dialogLine"));
    while (GameCanvas.dialogShown) {
      press(FIRE);
    }
    assertEquals("the talk closes with line 4", 4, get(null, "dialogLine"));
    assertEquals(7, GameCanvas.state);
  }

  @Test
  public void b_playerWalksJumpsAndDoubleJumps() throws Exception {
    Actor player = player();
    waitFor("standing", () -> state(player) == 0);
    int x = player.posX;
    hold(RIGHT, 300);
    assertTrue("walks right", player.posX > x + (20 << 8));
    waitFor("standing", () -> state(player) == 0);
    int ground = player.posY;
    int single = jumpHeight(false);
    assertEquals("lands on the ground", ground, player.posY);
    int twice = jumpHeight(true);
    assertTrue("single " + single + ", double " + twice, single > 30 && twice > single + 30);
  }

  /**
   * Polls every 5 ms until the player is standing again and keeps the smallest posY, which is the
   * highest point. `-` binds tighter than `>>`, so a ground of 300<<8 and a top of 260<<8 give 40.
   * The second UP is pressed only at state 3.
   */
  private int jumpHeight(boolean twice) throws Exception {
    Actor player = player();
    int ground = player.posY;
    int top = ground;
    press(UP);
    assertEquals(2, state(player));
    if (twice) {
      waitFor("the top of the jump", () -> state(player) == 3);
      press(UP);
    }
    while (state(player) != 0) {
      top = Math.min(top, player.posY);
      Thread.sleep(5);
    }
    return ground - top >> 8;
  }

  @Test
  public void c_blowsKillAnEnemyForExperience() throws Exception {
    Actor enemy = enemy();
    // Counting level as 100000 experience means a kill that levels up and resets stats[7] still
    // counts as a rise.
    int exp = GameCanvas.playerStats[7] + GameCanvas.playerStats[0] * 100000;
    AtomicBoolean floating = new AtomicBoolean();
    // Polls floatingActive without sleeping, because the floating text may be shown only briefly;
    // join gives it at most one more second.
    Thread watch = new Thread(() -> {
      while (!floating.get()) {
        try {
          floating.set((Boolean) get(null, "floatingActive"));
        } catch (Exception e) {
          return;
        }
      }
    });
    watch.start();
    // Up to 50 rounds. Each one refills life, puts the player 24 px left of the enemy on its row,
    // and holds FIRE for 150 ms.
    for (int i = 0; i < 50 && alive(enemy); i++) {
      GameCanvas.playerStats[1] = GameCanvas.playerStats[2];
      player().posX = enemy.posX - (24 << 8);
      player().posY = enemy.posY;
      player().flags[0] = false;
      waitFor("standing", () -> state(player()) == 0);
      hold(FIRE, 150);
    }
    assertFalse("the enemy dies", alive(enemy));
    assertTrue("a kill gives experience", GameCanvas.playerStats[7] + GameCanvas.playerStats[0] * 100000 > exp);
    watch.join(1000);
    assertTrue("shown as floating text", floating.get());
  }

  /**
   * Starts at index 5 because actor 0 is the player and actors 1 to 4 are the helpers the
   * lightning test checks.
   */
  private static Actor enemy() throws Exception {
    for (int i = 5; i < SceneManager.actorCount; i++) {
      Actor actor = SceneManager.actors[i];
      if (actor != null && alive(actor)) {
        return actor;
      }
    }
    throw new AssertionError("no enemy left");
  }

  private static boolean alive(Actor actor) throws Exception {
    // An enemy counts as alive with flags[3] set, type 3, 5 or 6, and any state except 3.
    return actor.flags[3] && (actor.type == 3 || actor.type == 5 || actor.type == 6) && state(actor) != 3;
  }

  @Test
  public void d_lightningNeedsEightyMagicAndCastsByKeyOrTap() throws Exception {
    Actor player = player();
    waitFor("standing", () -> state(player) == 0);
    GameCanvas.playerStats[1] = GameCanvas.playerStats[2];
    // 80 magic is the threshold: 79 does nothing, 80 puts the player in state 8 and turns actor 1
    // into type 2 until the lightning ends.
    GameCanvas.playerStats[3] = 79;
    press('0');
    assertEquals("no lightning below 80 magic", 0, state(player));
    GameCanvas.playerStats[3] = 80;
    press('0');
    assertEquals(8, state(player));
    assertEquals("the first helper turns into lightning", 2, SceneManager.actors[1].type);
    waitFor("the lightning to end", () -> !GameCanvas.lightningActive && state(player) == 0);
    for (int i = 1; i <= 4; i++) {
      assertEquals(1, SceneManager.actors[i].type);
    }
    tap(100, 290);
    assertEquals("a tap over the lightning button casts it", 8, state(player));
    waitFor("the lightning to end", () -> !GameCanvas.lightningActive && state(player) == 0);
  }

  @Test
  public void e_potionsRestoreLifeOrMagicUpToTheMost() throws Exception {
    // Life 10 plus a life potion's 20 gives 30; magic 10 below its most is filled only up to that
    // most.
    int[] stats = GameCanvas.playerStats;
    stats[1] = 10;
    pickUp(0);
    assertEquals("a life potion gives 20", 30, stats[1]);
    stats[3] = stats[4] - 10;
    pickUp(1);
    assertEquals("a magic potion fills magic up to its most", stats[4], stats[3]);
  }

  /**
   * Reuses the last actor slot as a potion of the given kind through the private changeType and
   * places it at x 800 px with the player 40 px to its left. After the camera catches up, the
   * player walks right until the potion turns into type 1, which means it was taken.
   */
  private void pickUp(int kind) throws Exception {
    Actor potion = SceneManager.actors[SceneManager.actorCount - 1];
    potion.flags[3] = true;
    call(potion, "changeType", 4, kind, false);
    potion.posX = 800 << 8;
    player().posX = potion.posX - (40 << 8);
    player().posY = potion.posY;
    player().flags[0] = false;
    waitFor("standing", () -> state(player()) == 0);
    cameraOnPlayer();
    canvas.keyPressed(RIGHT);
    waitFor("the potion taken", () -> potion.type == 1);
    canvas.keyReleased(RIGHT);
  }

  @Test
  public void f_fallingOutOfTheMapCostsATenthOfLife() throws Exception {
    // Starting from full life at x 570 px, walking left drops the player into the pit (state 4).
    // Leaving the map costs a tenth by integer division: a most of 125 leaves 125 - 12 = 113.
    int[] stats = GameCanvas.playerStats;
    stats[1] = stats[2];
    player().posX = 570 << 8;
    player().flags[0] = true;
    waitFor("standing", () -> state(player()) == 0);
    canvas.keyPressed(LEFT);
    waitFor("a fall into the pit", () -> state(player()) == 4);
    canvas.keyReleased(LEFT);
    waitFor("the fall out of the map", () -> stats[1] < stats[2]);
    assertEquals(stats[2] - stats[2] / 10, stats[1]);
    assertTrue("back on the ground before the pit", player().posX > 527 << 8 && player().posY <= 367 << 8);
  }

  @Test
  public void g_experienceRaisesLevelsAndStats() throws Exception {
    int[] stats = GameCanvas.playerStats;
    stats[0] = 1;
    stats[7] = 0;
    stats[8] = 60;
    GameCanvas.addExpText(60 + 132 + 10, 100, 300);
    assertEquals("two levels at once", 3, stats[0]);
    assertEquals("the rest is kept", 10, stats[7]);
    assertEquals(440, stats[8]);
    assertEquals(120 + 18 * 2, stats[2]);
    assertEquals("life refills", stats[2], stats[1]);
    assertEquals(30 + 16 * 2 + 3, stats[5]);
    assertEquals(5 + 9 * 2 + 3, stats[6]);
  }

  @Test
  public void h_damageIsAtLeastOneAndHurts() throws Exception {
    int[] stats = GameCanvas.playerStats;
    waitFor("standing", () -> state(player()) == 0);
    stats[1] = 100;
    // A blow of power 0 against the player's defence still takes 1 to 3 life and puts the player
    // in state 9. A second blow while in state 9 does nothing.
    call(player(), "takeDamage", 0, 5);
    assertTrue("a blow weaker than defence still takes 1 to 3", stats[1] >= 97 && stats[1] <= 99);
    assertEquals("hurt", 9, state(player()));
    int life = stats[1];
    call(player(), "takeDamage", 30, 5);
    assertEquals("no second hit while just hurt", life, stats[1]);
  }
}
