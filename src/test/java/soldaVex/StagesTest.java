/*
 * Plays through the whole game in one run: the tests, in name order, walk through doors stage by
 * stage, clear the chapter-end stages 6 and 13, beat stage 20, and then use Continue. A daemon
 * thread calls strong every 2 ms while in play (state 7), so the player neither dies nor needs
 * many blows. The chapter-two test saves at stage 9 and copies the stage and stats, and the last
 * test checks these against what Continue loads, so it has to run after that save.
 */
package soldaVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static soldaVex.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 5, 6, 7 and 10: doors through all stages, the chapter ends, the last boss, and Continue
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {
  /**
   * Written when the game saves at stage 9 and read back after Continue.
   */
  static int savedStage;
  static int[] savedStats;

  @BeforeClass
  public static void start() throws Exception {
    bootToMenu();
    Thread strong = new Thread(() -> {
      while (true) {
        if (GameCanvas.state == 7) {
          strong();
        }
        try { Thread.sleep(2); } catch (InterruptedException e) { return; }
      }
    });
    strong.setDaemon(true);
    strong.start();
  }

  @Test
  public void a_continueWithNoSaveStartsANewGame() throws Exception {
    // With no save, Continue (item 1) still ends up in stage 0 through the same story and chapter
    // select as New game.
    newGame(1);
    assertEquals(0, GameCanvas.stage);
  }

  // Kept up while playing: blows that kill at once, and full life (levels reset attack and defence)
  private static void strong() {
    GameCanvas.playerStats[1] = GameCanvas.playerStats[2];
    GameCanvas.playerStats[5] = 30000;
    GameCanvas.playerStats[6] = 30000;
  }

  @Test
  public void b_aDoorLeadsToTheNextStageAtTheMatchingDoor() throws Exception {
    throughDoor();
    assertEquals(1, GameCanvas.stage);
    // The player arrives at x 64 px in the next stage.
    assertEquals("the player appears beside door 2", 24 + 40, player().posX >> 8);
  }

  /**
   * Takes the last actor from index 5 on that has type 1 and state 3, skipping those whose
   * params[0] is 99. It puts the player 40 px to its left, walks right until the stage number goes
   * up, and then waits for play again.
   */
  private static void throughDoor() throws Exception {
    int stage = GameCanvas.stage;
    Actor door = null;
    for (int i = 5; i < SceneManager.actorCount; i++) {
      Actor actor = SceneManager.actors[i];
      if (actor != null && actor.type == 1 && state(actor) == 3 && actor.params[0] != 99) {
        door = actor;
      }
    }
    waitFor("standing", () -> state(player()) == 0);
    player().posX = door.posX - (40 << 8);
    player().posY = door.posY;
    player().flags[0] = false;
    cameraOnPlayer();
    canvas.keyPressed(RIGHT);
    waitFor("the next stage", () -> GameCanvas.stage == stage + 1);
    canvas.keyReleased(RIGHT);
    waitFor("play", () -> GameCanvas.state == 7);
  }

  /**
   * Within 40 s, repeatedly targets the last actor of type 3 or higher, except type 4, whose state
   * is below 3. It puts the player 30 px left of it and presses FIRE. The loop idles while no
   * target is found or the stage is being left, and it ends once the state leaves play.
   */
  private static void killEnemies() throws Exception {
    long end = System.currentTimeMillis() + 40000;
    while (GameCanvas.state == 7) {
      assertTrue("enemies killed in time", System.currentTimeMillis() < end);
      Actor enemy = null;
      for (int i = 5; i < SceneManager.actorCount; i++) {
        Actor actor = SceneManager.actors[i];
        if (actor != null && actor.flags[3] && actor.type >= 3 && actor.type != 4 && state(actor) < 3) {
          enemy = actor;
        }
      }
      if (enemy == null || GameCanvas.leavingStage) {
        Thread.sleep(20);
        continue;
      }
      waitFor("standing", () -> GameCanvas.state != 7 || state(player()) == 0);
      player().posX = enemy.posX - (30 << 8);
      player().posY = enemy.posY;
      player().flags[0] = false;
      cameraOnPlayer();
      if (GameCanvas.state == 7 && !GameCanvas.leavingStage) {
        press(FIRE);
      }
    }
  }

  @Test
  public void c_chapterOneEndsAtStageSixOpeningChapterTwoOnly() throws Exception {
    // Stage 6 ends the chapter only after its enemies die; chapterProgress then goes from 0 to 1
    // and the chapter select (state 75) opens.
    while (GameCanvas.stage < 6) {
      throughDoor();
    }
    assertEquals(0, get(null, "chapterProgress"));
    killEnemies();
    waitFor("chapter 2 open", () -> GameCanvas.state == 75 && (Integer) get(null, "chapterProgress") == 1);
    press(RIGHT);
    press(RIGHT);
    // selectedIndex 2 is chapter 3, and FIRE on it stays on the select because that chapter is
    // still locked.
    assertEquals(2, get(null, "selectedIndex"));
    press(FIRE);
    assertEquals("chapter 3 stays locked", 75, GameCanvas.state);
    press(LEFT);
    press(FIRE);
    waitFor("chapter 2", () -> GameCanvas.state == 7);
    // Chapter 2 begins at stage 7 with the player at x 60 px.
    assertEquals(7, GameCanvas.stage);
    assertEquals(60, player().posX >> 8);
  }

  @Test
  public void d_chapterTwoEndsAtStageThirteen() throws Exception {
    while (GameCanvas.stage < 13) {
      throughDoor();
      // At stage 9 the test pauses and saves. The stats are copied while the pause menu is open,
      // and since strong only runs in state 7 they match the saved ones.
      if (GameCanvas.stage == 9) {
        press(LEFT_SOFT);
        pauseItem(1);
        savedStage = GameCanvas.stage;
        savedStats = GameCanvas.playerStats.clone();
        press(RIGHT_SOFT);
      }
    }
    killEnemies();
    waitFor("chapter 3 open", () -> GameCanvas.state == 75 && (Integer) get(null, "chapterProgress") == 2);
    press(RIGHT);
    press(FIRE);
    waitFor("chapter 3", () -> GameCanvas.state == 7);
    // Chapter 3 begins at stage 14.
    assertEquals(14, GameCanvas.stage);
  }

  @Test
  public void e_theBossOfStageTwentyEndsTheGame() throws Exception {
    while (GameCanvas.stage < 20) {
      throughDoor();
    }
    assertTrue("stage 20's opening dialog", GameCanvas.dialogShown);
    assertEquals(3, get(null, "dialogLine"));
    while (GameCanvas.dialogShown) {
      press(FIRE);
    }
    killEnemies();
    // Killing the boss leads to the closing story (state 13), and the right soft key returns to
    // the main menu.
    waitFor("the closing story", () -> GameCanvas.state == 13);
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> GameCanvas.state == 5);
  }

  @Test
  public void f_continueBringsBackTheSavedStageAndStats() throws Exception {
    choose(1);
    waitFor("the saved stage", () -> GameCanvas.state == 7);
    assertEquals(savedStage, GameCanvas.stage);
    assertArrayEquals(savedStats, GameCanvas.playerStats);
    // chapterProgress comes back as 1, the value at the save, even though chapter 2 was cleared
    // after it.
    assertEquals("the chapters open when saved", 1, get(null, "chapterProgress"));
    assertEquals("where Continue places the player", 60, player().posX >> 8);
  }
}
