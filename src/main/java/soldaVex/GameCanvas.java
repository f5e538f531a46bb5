/*
 * Runs the whole game on one MIDP canvas: a background thread calls repaint and serviceRepaints
 * about every 20 ms, and paint advances a state machine keyed by the static state field, drawing
 * and reading input in the same pass. Key and pointer callbacks write bit masks into keysDown, and
 * paint turns them into one-frame keysJustPressed edges that every screen tests through isKeyDown.
 * Startup runs a logo, a sound question, an animated intro and a stepwise loader before the main
 * menu. From there, story scrolls, chapter select and the stage loader lead into gameplay, which
 * reads a script, a two-layer tile map and tile sheets, draws the map through a wrapping
 * off-screen buffer and hands actors to SceneManager. Level, experience and stats live in
 * playerStats, which a record store saves and loads.
 */
package soldaVex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Almost every field is static and the static drawing helpers all draw through screen, which paint
 * sets at its start and clears at its end, so those helpers, including the ones SceneManager
 * calls, only work while a paint call is running.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Set on the first stage load; drawMap's stage 99 branch draws tiles only once it is true.
   */
  public static boolean hasStarted;
  public static int stageIndex;
  public static int cameraTarget;
  /**
   * run sets this to 2 after the menu images load; state 1 then clears to white instead of black.
   */
  private static int initPhase;
  /**
   * Frame-phase counter shared by several screens: the loader clears once when it is 0, state 11
   * redraws only on values 0 and 1, and showDeathScreen sets it to -1.
   */
  private static int frameCounter;
  public static Random random = new Random();
  private static SceneManager sceneManager;
  private static Font font;
  private static short fontHeight;
  public static Graphics screen;
  private static Graphics backBuffer;
  /**
   * Mask of the key currently held; keyPressed replaces it rather than OR-ing, so only the most
   * recently pressed key counts.
   */
  private static int keysDown;
  /**
   * Recomputed at the start of every paint as the bits down now that were not down in the previous
   * frame.
   */
  public static int keysJustPressed;
  public static int keysPrev;
  /**
   * Releases that came in before any paint had seen the press; they are applied at the end of the
   * next paint so a quick tap still counts once.
   */
  private static int keysReleasedMask;
  /**
   * Screen state driving paint: 200 logo, 202 sound question, 201 intro, 3 loader, 5 main menu, 2
   * stage load, 7 gameplay, 9 death, 11 text and sound screens, 12 and 13 story scrolls, 14 pause,
   * 75 chapter select, 104 new-game question, 500 return-to-menu question, negative values exit
   * and link screens.
   */
  public static int state = 0;
  /**
   * Both map layers in one array, two bytes per cell (flag byte then low tile index); the second
   * half, starting at layerOffset, holds the layer drawn first.
   */
  private static byte[][] tileData = new byte[1][];
  public static int[] mapWidths;
  public static int[] mapHeights;
  /**
   * Byte offset of the second layer: width times height times two.
   */
  private static int[] layerOffset;
  /**
   * Tiles per row in each tile sheet, used to turn a tile number into a source row and column.
   */
  private static int[] tileCols = new int[2];
  /**
   * Entry 0 is the sheet for the upper layer, entry 1 for the lower one; entry 2 is only tested in
   * drawMap's stage 99 branch.
   */
  private static Image[] tileImages = new Image[3];
  /**
   * Wrapping off-screen buffer holding the tiles around the camera; map pixels land in it at their
   * coordinates modulo bufferWidth and bufferHeight.
   */
  private static Image mapBuffer;
  private static Image[] uiImages = new Image[4];
  private static int bufferWidth;
  private static int bufferHeight;
  public static int tileWidth = 16;
  public static int tileHeight = 16;
  /**
   * Column and row range already drawn into mapBuffer; drawMap compares it with the new camera
   * range so only the newly exposed edge is drawn.
   */
  private int drawMinX;
  private int drawMaxX;
  private int drawMinY;
  private int drawMaxY;
  public static int zoneIndex = 0;
  public static boolean needRedraw = true;
  /**
   * Paging request for the text screens: -1 none, 1 next page, 2 previous page; drawWrappedText
   * consumes it.
   */
  private static byte pendingAction;
  public static Image hpSmallImage;
  public static Image npc1Image;
  public static Image npc2Image;
  public static Image npc3Image;
  public static Image npcBossImage;
  public static Image npc4Image;
  public static Image ceoImage;
  public static Image peopleImage;
  public static Image bishaImage;
  public static Image drugImage;
  /**
   * Per the pause status page, index 0 is level, 1 and 2 current and maximum life, 3 and 4 current
   * and maximum magic, 5 attack, 6 defense, 7 and 8 experience and the amount needed for the next
   * level; the whole array is saved.
   */
  public static int[] playerStats = { 1, 100, 100, 100, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60 };
  /**
   * Copied into playerStats on a new game; it differs from the initial playerStats only at indices
   * 1 and 3, so a new game starts at 50 of 100 life and 80 of 100 magic.
   */
  private static int[] defaultStats = { 1, 50, 100, 80, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60 };
  public static int stageCount = 3;
  /**
   * Indices 1 and 2 are the spawn x and y used by the next stage load.
   */
  public static int[] playerStart = new int[3];
  private static boolean extraSlots = true;
  private static boolean menuFlag = true;
  private Image logoImage = null;
  private Image soundAskImage = null;
  private byte fadeTimer = 0;
  private static String lastText = "";
  private static int loadCounter;
  public static int stage = 0;
  /**
   * Index of the first '^' line shown on a text screen; paging moves it in steps of eight lines.
   */
  private static byte menuScroll;
  /**
   * True when the last drawWrappedText call reached the end of its text within the visible page.
   */
  private static boolean textWrapped;
  private static boolean soundOn = false;
  /**
   * Which text screen state 11 shows: 2 sound, 3 help, 4 about; setMenuState stores its argument
   * minus one.
   */
  private static byte menuType;
  public static boolean dialogShown = false;
  private static boolean pointerScroll;
  private static Image frameImage;
  private Image offscreenImage;
  private int subState;
  private int transitionFrame;
  public static boolean pendingChapterEnd;
  public static boolean pendingEnding;
  /**
   * Index into GameText.dialogLines of the dialog being shown.
   */
  private static int dialogLine;
  /**
   * One entry per dialog line; a 1 moves that line's box 135 pixels up. Every entry stays 0 as
   * built in the constructor.
   */
  private int[] dialogOnTop;
  public static int pointerX = 0;
  public static int pointerY = 0;
  private boolean paused;
  private boolean exiting;
  private static long frameStart;
  private static long frameEnd;
  private int sleepMs;
  /**
   * Raw bytes of the current stage script, passed whole to SceneManager.loadLevel.
   */
  private static byte[] scriptData = new byte[0];
  /**
   * Highest unlocked chapter, 0 to 2; it gates chapter select and is saved with the game.
   */
  private static int chapterProgress = 0;
  /**
   * Chapter highlighted on the select screen, 0 to 2; the death screen also rewrites it when
   * restarting a chapter.
   */
  private static int selectedIndex = 0;
  private static int[] unlockFlags = { 0, 0, 0, 0, 1 };
  private static boolean deathShown;
  public static boolean lightningActive;
  private static boolean hasDrawn = false;
  static Image[] hitEffectImages = new Image[3];
  static Image hpBigImage;
  private static Image levelImage;
  private static Image[] hudImages = new Image[4];
  private static Image[] buttonImages = new Image[4];
  private Image spareImage;
  public static boolean leavingStage;
  /**
   * Source position of the tile being drawn; getTileFlip mirrors these in place for flipped tiles.
   */
  private static int srcX;
  private static int srcY;
  /**
   * Tileset number minus one for each of stages 0 to 20: stages 0 to 6 use set 1, 7 to 13 set 2
   * and 14 to 20 set 3.
   */
  private int[] levelTileIdx;
  private int initOffset;
  /**
   * Spawn positions used when continuing a saved game, indexed by the saved stage (21 entries,
   * stages 0 to 20).
   */
  private int[] continueX;
  private int[] continueY;
  private int menuSelect;
  /**
   * State to return to when a text screen or confirmation was opened from the pause menu; 0 means
   * return to the main menu.
   */
  private static int returnState;
  private String[] helpLines;
  private String[] aboutLines;
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int menuPage;
  private static int menuPageCount = 3;
  private String recordName;
  private static Image lastImage;
  private static Image moreImage;
  private static int screenWidth = 240;
  private static int screenHeight = 320;
  private String[] openingLines;
  private String[] closingLines;
  private String[] deathLines;
  private int storyTimer;
  private int scrollOffset;
  private int scrollPhase;
  private int scrollSpeed;
  private int cursor;
  public static int gameCounter = 0;
  /**
   * Bonuses added in the level-up formulas: 0 life, 1 magic, 2 attack, 3 defense; entry 4 goes up
   * every third level.
   */
  private static int[] statBonus = new int[22];
  private static boolean shakeDisabled = true;
  private static int shakeValue;
  /**
   * Five slots of four ints each for floating experience text: amount, world x, world y and how
   * many pixels it has risen.
   */
  private static int[] floatingTexts = new int[20];
  private static int floatingIndex;
  private static boolean floatingActive;
  private static int killCounter;
  /**
   * Experience needed for the next level, indexed by the level being left.
   */
  private static int[] expTable = { 0, 132, 440, 830, 1530, 2450, 3570, 5680, 7350, 9250, 11900, 14900, 17500, 20400, 23450, 26750, 33700, 38600, 43780, 50300, 58350, 64640, 72500, 80750, 89430, 101300, 112350, 122500, 133070, 144100, 162000, 174100, 186650, 204900, 220320, 236250, 256600, 275730, 295500, 315900, 339120, 365310, 392370, 418000, 446700, 483570, 534060, 581202, 648000, 714450, 810000 };
  public static int bonusPoints;
  public static int bonusLevel;
  public static boolean battleFlag;
  public static int nextStage;
  public static int storyStep;
  public static int respawnX;
  public static int respawnY;
  public static int eventActor;
  public static boolean eventPaused;
  private static Player musicPlayer;
  /**
   * Indexed by the type argument of the music loaders; every call here passes 1.
   */
  private static String[] mimeTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
  /**
   * Name of the loaded track, empty when none; playMusic skips reloading when asked for this same
   * name.
   */
  private static String currentMusic = "";
  private int storyPage;
  private int storyScroll;
  private String[] storyTexts;
  private static int bgmMode = 0;
  private int pausePage;
  private static Image arrowImage;
  static boolean flagC = false;
  public static int restartCount = 0;
  /**
   * 0 when idle; from 30 up to 60 the pause menu shows the save message, and it resets to 0 after
   * 60.
   */
  public static int saveTimer = 0;
  private Image[] chooseImages;
  private Image[] chapterImages;
  private Image[] lockImages;
  private Image[] pauseImages;
  private int previousState;
  private Image[] comicImages;
  private int comicSpeed;
  private int[] comicLength;
  private int[] comicScroll;
  /**
   * loadIntroImages recomputes these to 48, 120 and 190 for the 240-pixel-wide screen.
   */
  private static int[] logoColumnX = { 80, 80, 80 };
  private int[] logoRiseOffsets;
  private int[] logoBounceOffsets;
  private static int logoY = 72;
  private static int introFrameTime = 40;
  /**
   * Read by drawIntro one row per introStep; each pair gives an image index (-1 for none) and its
   * vertical offset.
   */
  private int[][] introFrames;
  private static int introStep = 0;
  private static Image logo51Image = null;
  private static Image logo52Image = null;
  private static boolean introActive = true;
  private int introTimer;
  private static Image introBg = null;
  private static Image[] logoImages = new Image[6];

  /**
   * Builds the tables, selects full-screen mode and the font, prepares the logo jingle without
   * starting it, loads the intro images, shows the canvas and starts the frame thread; state
   * begins at 200 so the first painted frame is the logo.
   */
  public GameCanvas()
  {
    this.offscreenImage = Image.createImage(240, 320);
    this.offscreenImage.getGraphics();
    // 70 entries; paint checks dialogLine against 69 before reading it.
    this.dialogOnTop = new int[70];
    this.paused = false;
    this.exiting = false;
    this.sleepMs = 0;
    this.spareImage = null;
    this.levelTileIdx = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2 };
    this.initOffset = 0;
    this.continueX = new int[] { 50, 50, 60, 60, 40, 40, 70, 60, 60, 60, 60, 60, 60, 60, 60, 60, 3790, 60, 60, 60, 60 };
    this.continueY = new int[] { 367, 367, 143, 367, 367, 111, 447, 367, 191, 367, 191, 367, 367, 143, 367, 175, 335, 287, 607, 367, 367 };
    this.recordName = "near_XAWL";
    this.openingLines = null;
    this.closingLines = null;
    this.deathLines = null;
    this.storyTimer = 0;
    this.scrollOffset = 0;
    this.scrollPhase = 0;
    this.scrollSpeed = 1;
    this.storyTexts = new String[] { "扑克王国的大魔法师小丑一直对自己地位十分不爽,自己拥有强大的魔法,凭什么不能做国王？难道只配给国王K王后Q表演节目么？", "在这样日渐强大意念下。邪恶的魔法笼罩了扑克王国的天空...王国君主和臣民的安逸生活消失了。扑克臣民被魔法师的黑暗魔法所控制，丧失了意识拥护小丑做了国王.", "而他们曾经善良的国王和王后被大魔法师小丑关到了阴暗的地牢……于是我们的J王子，我们可爱的主人公开始了他拯救父母，恢复地位的荣誉之战。目标：解脱丧失意识的扑克臣民们，打败内心和外表一样丑陋却实力强大的敌人大魔法师！" };
    this.chooseImages = new Image[4];
    this.chapterImages = new Image[3];
    this.lockImages = new Image[3];
    this.pauseImages = new Image[4];
    this.previousState = 0;
    this.comicImages = new Image[4];
    this.comicSpeed = 4;
    this.comicLength = new int[4];
    this.comicScroll = new int[4];
    // Vertical offsets for a rising logo piece: it comes up from 16, overshoots to -3 and settles
    // at 2.
    this.logoRiseOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    // Offsets for the bouncing piece; drawIntro chooses a different image for each of the first
    // three values.
    this.logoBounceOffsets = new int[] { 18, 15, -2, 0 };
    int[] rise = this.logoRiseOffsets;
    int[] bounce = this.logoBounceOffsets;
    // Each row: three (logo image, vertical offset) pairs followed by the frame duration
    this.introFrames = new int[][] {
        { 2, rise[6], 0, rise[6], 1, rise[6], 500 },
        { 2, rise[2], 0, rise[2], 1, rise[2], introFrameTime },
        { 2, rise[1], 0, rise[1], 1, rise[1], introFrameTime },
        { 2, rise[0], 0, rise[0], 1, rise[0], introFrameTime, 2 },
        { -1, bounce[0], -1, bounce[0], -1, bounce[0], introFrameTime },
        { -1, bounce[0], 5, bounce[0], -1, bounce[0], introFrameTime },
        { -1, bounce[0], 5, bounce[1], -1, bounce[0], introFrameTime },
        { -1, bounce[0], 5, bounce[2], -1, bounce[0], introFrameTime },
        { -1, bounce[0], 5, bounce[3], -1, bounce[0], introFrameTime },
        { -1, bounce[0], 5, bounce[0], -1, bounce[0], introFrameTime },
        { -1, bounce[0], 5, bounce[1], 5, bounce[0], introFrameTime, 1 },
        { -1, bounce[0], 5, bounce[2], 5, bounce[1], introFrameTime },
        { 5, bounce[0], 5, bounce[3], 5, bounce[2], introFrameTime },
        { 5, bounce[1], 5, bounce[0], 5, bounce[3], introFrameTime },
        { 5, bounce[2], 5, bounce[1], 5, bounce[0], introFrameTime },
        { 5, bounce[3], 5, bounce[2], 5, bounce[1], introFrameTime },
        { 5, bounce[0], 5, bounce[3], 5, bounce[2], introFrameTime },
        { 5, bounce[1], 5, bounce[0], 5, bounce[3], introFrameTime },
        { 5, bounce[2], 2, rise[0], 5, bounce[0], introFrameTime },
        { 5, bounce[3], 2, rise[1], 5, bounce[1], introFrameTime },
        { 5, bounce[0], 2, rise[2], 5, bounce[2], introFrameTime },
        { 5, bounce[1], 2, rise[3], 5, bounce[3], introFrameTime },
        { 5, bounce[2], 2, rise[4], 5, bounce[0], introFrameTime },
        { 5, bounce[3], 2, rise[5], 5, bounce[1], introFrameTime },
        { 3, rise[0], 2, rise[6], 5, bounce[2], introFrameTime },
        { 3, rise[1], 2, rise[6], 5, bounce[3], introFrameTime },
        { 3, rise[2], 2, rise[6], 5, bounce[0], introFrameTime },
        { 3, rise[3], 2, rise[6], 5, bounce[1], introFrameTime },
        { 3, rise[4], 2, rise[6], 5, bounce[2], introFrameTime },
        { 3, rise[5], 2, rise[6], 5, bounce[3], introFrameTime },
        { 4, rise[0], 2, rise[6], 3, rise[6], introFrameTime },
        { 4, rise[1], 2, rise[6], 3, rise[6], introFrameTime },
        { 4, rise[2], 2, rise[6], 3, rise[6], introFrameTime },
        { 4, rise[6], 2, rise[6], 3, rise[6], 1000 } };
    this.introTimer = 0;

    // The code draws into a fixed 240 by 320 area throughout, so full-screen mode is set before
    // anything is drawn.
    setFullScreenMode(true);

    // Proportional, plain, small font in MIDP constant terms (64, 0, 8); fontHeight is taken from
    // it when run starts.
    font = Font.getFont(64, 0, 8);
    state = 200;
    // Only prepares the player; the sound question screen starts it with resumeMusic if the player
    // turns sound on.
    playMusicOnce("logo/sound1", true, 1);

    loadIntroImages();
    Display.getDisplay(cMIDlet.instance).setCurrent(this);

    // Started last, after state, images and the current display are set, because the first frame
    // the thread paints is state 200 with logoImage.
    new Thread(this).start();
  }

  /**
   * Frees the stage-specific images and SceneManager's slot images, then asks for collection; HUD,
   * button, health and effect images stay loaded across stages.
   */
  private static void releaseImages()
  {
    peopleImage = null;
    bishaImage = null;
    drugImage = null;
    tileImages[0] = null;
    tileImages[1] = null;
    tileImages[2] = null;
    npcBossImage = null;
    npc4Image = null;
    npc1Image = null;
    npc2Image = null;
    npc3Image = null;
    SceneManager.resetSlots();
    System.gc();
  }

  /**
   * Loads each missing image once, so repeated calls cost little; stage 20 gets the three NPC
   * images and every other stage the boss image. One try covers everything, so a failing file
   * silently skips the loads after it.
   */
  private static void loadGameImages()
  {
    try {
      if (hpSmallImage == null) {
        hpSmallImage = Image.createImage("/hp_small.png");
      }
      if (peopleImage == null) {
        peopleImage = Image.createImage("/people.png");
      }
      if (bishaImage == null) {
        bishaImage = Image.createImage("/bisha.png");
      }
      if (drugImage == null) {
        drugImage = Image.createImage("/drug.png");
      }
      if (ceoImage == null) {
        ceoImage = Image.createImage("/ceo.png");
      }
      if (hpBigImage == null) {
        hpBigImage = Image.createImage("/hp_big.png");
      }
      if (levelImage == null) {
        levelImage = Image.createImage("/level.png");
      }
      if (frameImage == null) {
        frameImage = Image.createImage("/kuang.png");
      }
      if (arrowImage == null) {
        arrowImage = Image.createImage("/arrow.png");
      }
      for (int i = 0; i < 3; i++) {
        if (hitEffectImages[i] == null) {
          hitEffectImages[i] = Image.createImage("/hit_texiao" + (i + 1) + ".png");
        }
      }
      for (int i = 0; i < 4; i++) {
        if (hudImages[i] == null) {
          hudImages[i] = Image.createImage("/Gui_" + (i + 1) + ".png");
        }
        if (buttonImages[i] == null) {
          buttonImages[i] = Image.createImage("/butt" + i + ".png");
        }
      }
      if (stage == 20) {
        if (npc1Image == null) {
          npc1Image = Image.createImage("/npc1.png");
        }
        if (npc2Image == null) {
          npc2Image = Image.createImage("/npc2.png");
        }
        if (npc3Image == null) {
          npc3Image = Image.createImage("/npc3.png");
        }
      } else if (npcBossImage == null) {
        npcBossImage = Image.createImage("/npc_boss.png");
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Loads the splash into uiImages[0] and reports whether that worked.
   */
  private static boolean loadSplashImage(int slot, String path)
  {
    try
    {
      uiImages[0] = Image.createImage(path);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public final void show()
  {
    Display.getDisplay(cMIDlet.instance).setCurrent(this);
  }

  /**
   * Passing null asks the device to move the application to the background, as MIDP defines it.
   */
  public static void clearDisplay()
  {
    Display.getDisplay(cMIDlet.instance).setCurrent(null);
  }

  /**
   * Runs one frame: derives key edges, keeps the given Graphics in screen for the rest of the
   * call, dispatches on state, then clears screen again.
   */
  public final void paint(Graphics g)
  {
    // A bit survives only on the first frame its key is seen down. Example: keysPrev 0 and
    // keysDown 32 give 32 this frame; next frame keysPrev is 32, so the result is 0 even if the
    // key is still held.
    keysJustPressed = ~keysPrev & keysDown;
    keysPrev = keysDown;

    if (screen == null)
      screen = g;
    // While paused after hideNotify, only this prompt is drawn; 5 or fire clears the pause and
    // restarts music when sound is on.
    if (this.paused) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("按5键继续", 120, 160, 33);
      // 16416 is 16384 plus 32, the fire mask that includes the '5' key's bit, so fire or 5
      // resumes.
      if ((isKeyDown(16416)) || (isKeyDown(32)))
      {
        if (soundOn) {
          resumeMusic();
        }
        this.paused = false;
        frameCounter = 0;
      }
      return;
    }
    screen.setFont(font);
    switch (state) {
      case -7:
        drawExitConfirm(screen);
        break;
      case -6:
        drawExitPrompt(screen);
        break;
      case -5:
        drawConfirmVisit(screen);
        break;
      case 1:
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 320);
        if (initPhase == 2) {
          clearScreen(16777215);
        } else {
          clearScreen(0);
        }
        break;
      case 2:
        System.out.println("fkahksdjghhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh" + false);
        updateLoad();
        break;
      // The loader does one step per paint, so the loading text is redrawn between heavy steps;
      // steps 1, 2, 13 and 14 do work, the others only redraw, and the first step past 15 moves to
      // the main menu.
      case 3:
        if (frameCounter <= 0) {
          clearScreen(0);
          frameCounter = 1;
        }

        if (loadCounter == 0) {
        } else if (loadCounter == 1) {
          loadMenuImages(2);
        } else if (loadCounter == 2) {
          sceneManager = new SceneManager();
        } else if ((loadCounter >= 3) && (loadCounter <= 12)) {
        } else if ((loadCounter >= 13) && (loadCounter <= 14)) {
          if (loadCounter == 13) {
            loadAnimFile();
          } else {
            // Scroll buffer: one screen plus two tiles, aligned to the tile size
            bufferWidth = 240 + (tileWidth << 1) & ~(tileWidth - 1);
            // Same rounding as the width: + binds tighter than &, so with 16-pixel tiles (240+32)
            // & ~15 = 272 and (304+32) & ~15 = 336, one screen plus two tile rows and columns.
            bufferHeight = 304 + (tileHeight << 1) & ~(tileHeight - 1);
            // mapBuffer and backBuffer are created once here and reused by drawMap for every
            // stage.
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            backBuffer = mapBuffer.getGraphics();
          }
        } else if (loadCounter == 15) {
        } else {
          // Loading done: go to the main menu and start its music if sound is on.
          state = 5;
          if (soundOn) {
            playMusic("soundopen", true, 1);
          }
          frameCounter = 1;
          break;
        }

        clearScreen(0);
        screen.setClip(0, 0, 240, 320);
        screen.setColor(16777215);
        // The text is centred as if it were six wide characters long, and vertically by
        // fontHeight.
        screen.drawString("正在加载中...", 240 - font.charWidth('哈') * 6 >> 1, 320 - fontHeight >> 1, 0);
        loadCounter += 1;
        break;
      case 4:
        resetClip(0, 0, 240, 320);
        clearScreen(0);
        screen.setColor(16711680);
        screen.drawString("请选择关卡：" + stage, 0, 160, 0);
        break;
      // uiImages[1] is a vertical strip of seven equal bands, one per item; clipping to one band
      // at y 256 and shifting the image up by menuSelect bands shows just the selected item.
      case 5: {
        // The about and help lines are wrapped once on the first menu frame and kept afterwards.
        if (this.aboutLines == null) {
          this.aboutLines = splitText("=关于=^示例游戏工作室^为危机2!重装武器^(毁灭)游戏的软件^著作权人。示例游^戏工作室授权示例^运营商在中国大陆^从事本游戏的商^业运营。示例游戏^工作室同时负责处^理本游戏运营的相^关客户服务及技术^支持。^客服电话：^01000000000^邮箱：^support@studio.example^", 170, smallFont, '^');
        }
        if (this.helpLines == null) {
          this.helpLines = splitText(GameText.controlHelp, 170, smallFont, '^');
        }
        clearScreen(0);

        screen.drawImage(uiImages[0], 120 - uiImages[0].getWidth() / 2, 0, 20);
        screen.setClip(0, 0, 240, 320);
        int bandHeight = uiImages[1].getHeight() / 7;
        int imageWidth = uiImages[1].getWidth();
        int bandX = 120 - (imageWidth >> 1);

        screen.setClip(bandX, 256, imageWidth, bandHeight);
        screen.drawImage(uiImages[1], bandX, 256 - bandHeight * this.menuSelect, 0);
        screen.setClip(0, 0, 240, 320);

        int menuItemCount;
        if (extraSlots)
          menuItemCount = 7;
        else
          menuItemCount = 6;
        // On the frame left or right is pressed the arrows are drawn 5 pixels further apart,
        // giving a one-frame nudge as feedback.
        int arrowSpacing = imageWidth;
        // 4112 is left or '4' and moves back, wrapping from the first item to the last; 8256 is
        // right or '6' and moves forward, wrapping to 0.
        if (isKeyDown(4112)) {
          arrowSpacing = imageWidth + 5;
          if (this.menuSelect > 0)
            this.menuSelect -= 1;
          else
            this.menuSelect = menuItemCount - 1;
        }
        if (isKeyDown(8256)) {
          arrowSpacing = imageWidth + 5;
          if (this.menuSelect < menuItemCount - 1)
            this.menuSelect += 1;
          else
            this.menuSelect = 0;
        }

        drawArrows(bandX + (imageWidth >> 1), 256 + (bandHeight >> 1) - 10, arrowSpacing);
        // 49184 combines the left soft key (32768) with the fire mask (16416), so soft key, fire
        // and 5 all confirm.
        if (isKeyDown(49184)) {
          switch (this.menuSelect) {
            // New game: with an existing save, ask before overwriting it (state 104); without one,
            // reset and play the opening scroll (state 12).
            case 0:
              flagC = false;
              nextStage = 0;
              if (loadGame()) {
                state = 104;
                // loadGame here only detects a save; resetGame then replaces the stats it read
                // with the defaults.
                resetGame();
                break;
              }
              gameCounter = 0;
              resetGame();
              state = 12;
              this.scrollPhase = 0;
              unnamed.TextBox.reset();
              break;
            case 1:
              // Continue: resetGame runs first so that loadGame's stage and stats overwrite the
              // defaults; the spawn point comes from continueX and continueY for the saved stage
              // and state 2 loads it. Without a save this falls back to the new-game story.
              resetGame();
              nextStage = 0;
              if (loadGame()) {
                playerStart[1] = this.continueX[stage];
                playerStart[2] = this.continueY[stage];
                state = 2;
                flagC = false;
                unnamed.TextBox.reset();
                break;
              }
              resetGame();
              state = 12;
              this.scrollPhase = 0;
              break;
            // Opens the link confirmation with the music paused; it resumes when the player backs
            // out.
            case 2:
              state = -5;
              if (soundOn) {
                pauseMusic();
              }
              break;
            // Cases 3 to 5 open the text screen as sound, help or about, because setMenuState
            // stores menu minus one in menuType.
            case 3:
              setMenuState(3);
              break;
            case 4:
              setMenuState(4);
              break;
            case 5:
              setMenuState(5);
              break;
            // Exit confirmation, music paused.
            case 6:
              state = -7;
              if (soundOn) {
                pauseMusic();
              }
              break;
          }
        }
        break;
      }
      case 7: {
        // While a dialog is open the map and actors are drawn but updateActors is not called, so
        // play is frozen.
        if (dialogShown) {
          drawMap(SceneManager.cameraX, SceneManager.cameraY);
          SceneManager.drawActors();
          // The box is drawn only while hasDrawn is still false; once a regular gameplay frame has
          // set hasDrawn, an open dialog is cleared on its next frame.
          if (!hasDrawn) {
            if (dialogShown) {
              int offsetY = 0;
              // The bound check keeps the lookup inside the 70-entry dialogOnTop table.
              if ((dialogLine < 69) && (this.dialogOnTop[dialogLine] == 1)) {
                offsetY = -135;
              }
              // The frame is anchored bottom-left (36) on the screen's bottom edge; the text box
              // is seven wide characters by two lines, centred horizontally about 70 pixels above
              // the bottom, or 135 higher for marked lines.
              screen.drawImage(frameImage, 0, 320, 36);
              unnamed.TextBox.drawDialog(screen, GameText.dialogLines[dialogLine], 16777215, 240 - font.charWidth('哈') * 7 >> 1,
                  (42 - (fontHeight << 1) >> 1) + 320 - 70 + offsetY, font.charWidth('哈') * 7, fontHeight << 1);
              screen.setClip(0, 0, 240, 320);
              screen.setColor(16777215);
              // Confirming while the text is still appearing shows it all at once; once complete,
              // it turns the page, and after the last page it closes the box and, when TextBox
              // reports more, opens the next dialog line.
              if (isKeyDown(49184)) {
                if (unnamed.TextBox.isComplete()) {
                  if (!unnamed.TextBox.nextPage()) {
                    dialogShown = false;
                    unnamed.TextBox.setActive(false);
                    if (unnamed.TextBox.hasNext()) {
                      startDialog(++dialogLine);
                    }
                  }
                  break;
                }
                unnamed.TextBox.showAll();
              }
            }
            break;
          }
          dialogShown = false;
          break;
        }
        // Left soft key opens the pause menu on its menu page; right soft key opens it on the
        // status page.
        if (isKeyDown(32768)) {
          state = 14;
          loadMenuImages(1);
          this.pausePage = 0;
        }
        if (isKeyDown(65536)) {
          loadMenuImages(1);
          state = 14;
          this.pausePage = 1;
        }
        // Actors update before drawing, so the map is drawn at the camera position they have just
        // set.
        sceneManager.updateActors();
        // While lightningActive the map is replaced by a black screen.
        if (!lightningActive)
          drawMap(SceneManager.cameraX, SceneManager.cameraY);
        else
          clearScreen(0);
        if (!shakeDisabled)
          clearScreen(shakeValue);
        SceneManager.drawActors();
        int seq = 0;
        hasDrawn = true;
        // Each used slot draws its text at its world position minus the camera and rises 3 pixels
        // per frame; once the rise passes 30 the slot is cleared, about ten frames after it
        // appeared. floatingActive drops only when slot 4 is empty and no earlier slot drew this
        // frame.
        if (floatingActive) {
          if (floatingTexts[3] == 1) floatingIndex = 1;
          for (int i = 0; i < 5; i++) {
            if (floatingTexts[(i << 2)] != 0) {
              String str = "经验：" + floatingTexts[(i << 2)];
              int x = floatingTexts[(i << 2) + 1] - SceneManager.cameraX;
              drawText(str, x - 30, floatingTexts[(i << 2) + 2] - SceneManager.cameraY - floatingTexts[(i << 2) + 3], 16777215, 16777215);
              seq++;
              floatingTexts[(i << 2) + 3] += 3;
              floatingIndex += 2;
              if (floatingTexts[(i << 2) + 3] > 30) {
                for (int j = 0; j < 4; j++) {
                  floatingTexts[(i << 2) + j] = 0;
                }
              }
            }
            else if ((i == 4) && (seq == 0)) {
              floatingActive = false;
            }
          }
        }
        // The HUD is drawn after the map and actors so it stays on top.
        drawHud();
        screen.setClip(0, 0, 240, 320);

        // While leaving a stage, transition mode 3 runs every frame over the gameplay picture;
        // after 17 frames it switches the stage.
        if (leavingStage)
          transition(15, 3);
        break;
      }
      case 9:
        drawDeathScreen();
        break;
      // Right soft key leaves the text screen: to the pause menu stored in returnState, or to the
      // main menu when that is 0, resetting paging.
      case 11:
        if (isKeyDown(65536))
        {
          if (returnState == 0) {
            state = 5;
          } else {
            state = returnState;
            returnState = 0;
          }

          pendingAction = -1;
          menuPage = 0;
          menuScroll = 0;
          if (returnState != 0) {
            state = 5;
          }
          break;
        }
        // Left soft key on the sound screen toggles music, using the menu track when opened from
        // the main menu and the stage track when opened from pause; on help and about it asks for
        // the next page.
        if ((menuType != 3) && (menuType != 4)) {
          if ((menuType == 2) && (isKeyDown(32768))) {
            soundOn = !soundOn;
            frameCounter = 0;
            if (!soundOn)
              stopMusic();
            else if (returnState == 0)
              playMusic("soundopen", true, 1);
            else
              playMusic("soundin", true, 1);
          }
        } else if (isKeyDown(32768)) {
          pendingAction = 1;
          frameCounter = 0;
        }

        // Drawing happens only on the two frames after an action resets frameCounter to 0: the
        // first clears, the second draws the page; later frames leave the screen as it is.
        if (frameCounter == 0)
        {
          screen.setClip(0, 0, 240, 320);
          screen.setColor(0);
          screen.fillRect(0, 0, 240, 320);
        }
        else if (frameCounter == 1)
        {
          if (menuType == 4) {
            // About text spans three pages, help two and the sound screen one.
            menuPageCount = 3;
            drawWrappedText("=关于=^示例游戏工作室^为危机2!重装武器^(毁灭)游戏的软件^著作权人。示例游^戏工作室授权示例^运营商在中国大陆^从事本游戏的商^业运营。示例游戏^工作室同时负责处^理本游戏运营的相^关客户服务及技术^支持。^客服电话：^01000000000^邮箱：^support@studio.example^", 16770143);
          } else if (menuType == 3) {
            menuPageCount = 2;
            drawWrappedText(GameText.controlHelp, 16770143);
          } else if (menuType == 2) {
            screen.setClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            menuPageCount = 1;
            drawWrappedText(lastText = soundOn ? "音乐：开启" : "音乐：关闭", 16770143);
          }
          // The '下一页' label is shown only while more pages remain.
          if (((menuType == 3) || (menuType == 4)) &&
              (menuPage + 1 != menuPageCount) && (menuPage != 2)) {
            drawSoftKeys("下一页", null);
          }
          if (menuType == 2) {
            drawSoftKeys("确定", null);
          }
          drawSoftKeys(null, "返回");
          // Page indicator such as 2/3, centred on the bottom line.
          String str = (menuPage + 1) + "/" + menuPageCount;
          drawText(str, -1, 320 - fontHeight, 0, 16777215);
        }

        frameCounter += 1;
        break;
      case 12:
        this.openingLines = wrapText("公元1618年，努尔哈赤率兵大举进攻明朝,战火不断蔓延,民不聊生......为了保家卫国,年少的慕枫决定投军抗敌.几年征战后在路过家乡时却发现村中遍地横尸,自己的父母也遭杀害,心中充满怒火的他,决定深入敌军,为亲人报仇雪恨.", 120);
        drawStoryScroll(this.openingLines);
        break;
      case 13:
        this.closingLines = wrapText("家仇已报,国耻难消,天下百姓仍生活在水深火热当中!当朝百官,软弱无能,但仅以一人之力又岂能驱逐敌军?今后的路将何去何从?\n未完待续", 120);
        drawStoryScroll(this.closingLines);
        break;
      case 14: {
        // Right soft key resumes play, restoring or stopping music to match soundOn.
        if (isKeyDown(65536)) {
          state = 7;
          saveTimer = 0;
          keysDown = 0;
          if (!soundOn) {
            stopMusic();
          } else {
            playMusic("soundin", true, 1);
          }
        }

        screen.drawImage(this.pauseImages[0], 120, 160, 3);
        drawBottomKeys(null, buttonImages[2]);
        // Status page: the six stat lines.
        if (this.pausePage == 1)
        {
          // The column starts at 120 minus twice the width of a two-character label, so every line
          // shares one left edge; lines are fontHeight+2 apart from y 35.
          int xPos = 120 - (font.stringWidth("状态") << 1) - 2;
          drawText("等级：" + playerStats[0], xPos, 35, 16777215, 16777215);
          drawText("生命：" + playerStats[1] + "/" + playerStats[2], xPos, 35 + (fontHeight + 2), 16777215, 16777215);
          drawText("攻击：" + playerStats[5], xPos, 35 + (fontHeight + 2 << 1), 16777215, 16777215);
          drawText("防御：" + playerStats[6], xPos, 35 + (fontHeight + 2) * 3, 16777215, 16777215);
          drawText("魔法：" + playerStats[3] + "/" + playerStats[4], xPos, 35 + (fontHeight + 2 << 2), 16777215, 16777215);
          drawText("经验：" + playerStats[7] + "/" + playerStats[8], xPos, 35 + (fontHeight + 2) * 5, 16777215, 16777215);
          break;
        }
        // Menu page: the plain menu image, then the highlighted copy pauseImages[2] clipped to the
        // 30-pixel row at 49 + cursor*30, so only the selected entry looks highlighted; cursor 2
        // gives the band from y 109 to 139.
        drawBottomKeys(buttonImages[1], buttonImages[2]);
        screen.drawImage(this.pauseImages[1], 120, 49, 17);
        // pauseImages[3] holds 19 by 21 icons: x 0 for sound on and 19 for off, row 21 plain and
        // row 0 highlighted when the cursor is on the sound row.
        drawImageRegion(this.pauseImages[3], 135, 142, 19, 21, soundOn ? 0 : 19, 21);
        screen.setClip(0, 80 + this.cursor * 30 - 31, 240, 30);
        screen.drawImage(this.pauseImages[2], 120, 49, 17);
        if (this.cursor == 3) {
          drawImageRegion(this.pauseImages[3], 135, 142, 19, 21, soundOn ? 0 : 19, 0);
        }
        // On the sound row, left or right also toggles music.
        if ((this.cursor == 3) && ((isKeyDown(8256)) || (isKeyDown(4112))))
        {
          soundOn = !soundOn;
          if (!soundOn)
            stopMusic();
          else
            playMusic("soundin", true, 1);
        }
        // 1028 is up or '2' and 2304 is down or '8'; the cursor wraps over rows 0 to 5, and any
        // move clears the save message.
        if (isKeyDown(1028))
        {
          saveTimer = 0;
          this.cursor -= 1;
          if (this.cursor < 0)
            this.cursor = 5;
        } else if (isKeyDown(2304))
        {
          saveTimer = 0;
          this.cursor += 1;
          if (this.cursor > 5) {
            this.cursor = 0;
          }
        }

        // Actions by row: 0 resume, 1 save, 2 chapter select, 3 sound, 4 help screen, 5
        // return-to-menu question.
        if (isKeyDown(49184)) {
          switch (this.cursor) {
            case 0:
              state = 7;
              keysDown = 0;
              if (!soundOn) {
                stopMusic();
                break;
              }
              playMusic("soundin", true, 1);
              break;
            // A successful save sets saveTimer to 30, which shows the message drawn below.
            case 1:
              if (saveGame())
                saveTimer = 30;
              break;
            case 2:
              // Remembered so that backing out of chapter select returns to this pause menu.
              this.previousState = state;
              state = 75;
              loadMenuImages(0);
              break;
            case 3:
              soundOn = !soundOn;
              if (!soundOn) {
                stopMusic();
                break;
              }
              playMusic("soundin", true, 1);
              break;
            case 4:
              // Stored so the text screen comes back here rather than to the main menu.
              returnState = state;
              setMenuState(4);
              unnamed.TextBox.setActive(false);
              break;
            case 5:
              returnState = state;
              state = 500;
              unnamed.TextBox.setActive(false);
              break;
            case 7:
              state = -7;
              stopMusic();
              System.gc();
              break;
            case 9:
              state = 0;
              releaseImages();
              unnamed.TextBox.setActive(false);
              break;
          }
        }
        // The timer rises once per frame while the message shows and resets after 60, so it stays
        // for 31 frames.
        if (saveTimer >= 30) {
          String msg = "保存成功";
          screen.setClip(5, 50, 230, 30);
          screen.setColor(0);
          screen.fillRect(5, 50, 230, 30);
          screen.setColor(-1);
          screen.drawRect(5, 50, 230, 30);
          screen.setColor(-1);
          screen.drawString(msg, 115, 30 + Font.getDefaultFont().getHeight(), 17);
          screen.setClip(0, 0, 240, 320);
          if (++saveTimer > 60)
            saveTimer = 0;
        }
        break;
      }
      // Chapter select: one chapter picture with a lock overlay when it is beyond chapterProgress;
      // chapter 0 never gets one since chapterProgress is at least 0.
      case 75: {
        screen.drawImage(this.chooseImages[1], 0, 0, 0);
        screen.drawImage(this.chooseImages[0], 120, 20, 17);
        screen.drawImage(this.chooseImages[2], 120, 50, 17);
        screen.drawImage(this.chooseImages[3], 120, 200, 17);
        screen.drawImage(this.chapterImages[selectedIndex], 120, 60, 17);
        if (chapterProgress < selectedIndex) {
          screen.drawImage(this.lockImages[selectedIndex], 120, 60, 17);
        }

        drawArrows(120, 112, 140);
        drawBottomKeys(buttonImages[1], buttonImages[2]);

        // The chapter name is wrapped at 100 pixels and drawn below the picture.
        String[] lines = wrapText(GameText.levelNames[selectedIndex], 100);
        screen.setColor(-1);
        for (int i = 0; i < lines.length; i++) {
          screen.drawString(lines[i], 120, 210 + i * font.getHeight() + 2, 17);
        }
        // Right or '6' moves up to chapter 2 and left or '4' down to 0, without wrapping.
        if (isKeyDown(8256)) {
          if (selectedIndex < 2)
            selectedIndex += 1;
        } else if ((isKeyDown(4112)) && (selectedIndex > 0)) {
          selectedIndex -= 1;
        }

        // Right soft key goes back to the pause menu if that opened this screen, otherwise to the
        // main menu.
        if (isKeyDown(65536)) {
          if (this.previousState == 14) {
            state = 14;
            this.previousState = 0;
          }
          else
          {
            goToMenu();
          }
        }

        // Starting needs the left soft key or fire/5 on an unlocked chapter; otherwise the frame
        // ends here.
        if ((!isKeyDown(32768) && !isKeyDown(16416)) || (selectedIndex > chapterProgress)) {
          break;
        }
        // Starting a chapter refills life and magic and frees the select screen's images before
        // state 2 loads the stage.
        state = 2;
        battleFlag = false;
        lightningActive = false;
        playerStats[1] = playerStats[2];
        playerStats[3] = playerStats[4];
        releaseMenuImages(0);
        switch (selectedIndex) {
          case 0:
            playerStart[1] = 30;
            playerStart[2] = 367;
            break;
          case 1:
            playerStart[1] = 60;
            playerStart[2] = 367;
            break;
          case 2:
            playerStart[1] = 70;
            playerStart[2] = 367;
            break;
        }
        // Each chapter spans seven stages, so chapters 0, 1 and 2 start at stages 0, 7 and 14.
        stage = selectedIndex * 7;
        break;
      }
      case 101:
        screen.setClip(0, 0, 240, 320);
        screen.fillRect(0, 0, 240, 320);
        screen.setColor(16777215);
        screen.drawString("暂停", 110, 150, 0);
        screen.drawString("返回", 192, 292, 0);
        if (isKeyDown(65536)) {
          state = 0;
          if (soundOn) {
            playMusic("soundopen", true, 1);
          }
        }
        break;
      case 103:
        switch (this.storyPage) {
          case 0:
            drawImageRegion(null, 0, 34 - this.storyScroll, 240, 320, 0, 0);
            screen.setClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 34);
            screen.fillRect(0, 178, 240, 210);
            if ((this.storyScroll == 0) && unnamed.Fader.fade(screen, false, 0)) {
              this.storyScroll = 1;
            }
            if (this.storyScroll >= ((Image) null).getHeight() - 5 - 144) {
              if (unnamed.TextBox.isFinished() && unnamed.Fader.fade(screen, true, 2)) {
                this.storyPage += 1;
                unnamed.TextBox.reset();
              }
              break;
            }
            if (this.storyScroll != 0)
              this.storyScroll += 1;
            break;
          case 1:
            drawImageRegion(null, 0, 34 - this.storyScroll, 240, 320, 0, 0);
            screen.setClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 34);
            screen.fillRect(0, 178, 240, 210);
            if ((this.storyScroll == 143) && unnamed.Fader.fade(screen, false, 0)) {
              this.storyScroll = 142;
            }
            if (this.storyScroll == 0) {
              if (unnamed.TextBox.isFinished() && unnamed.Fader.fade(screen, true, 2)) {
                this.storyScroll = 0;
                this.storyPage += 1;
                unnamed.TextBox.reset();
              }
              break;
            }
            if (this.storyScroll != 143)
              this.storyScroll -= 1;
            break;
          case 2:
            drawImageRegion(null, 0, 34 - this.storyScroll, 240, 320, 0, 0);
            screen.setClip(0, 0, 240, 320);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 34);
            screen.fillRect(0, 178, 240, 210);
            if ((this.storyScroll == 0) && unnamed.Fader.fade(screen, false, 0)) {
              this.storyScroll = 1;
            }
            if (this.storyScroll >= ((Image) null).getHeight() - 5 - 190) {
              if (unnamed.TextBox.isFinished() && unnamed.Fader.fade(screen, true, 2)) {
                this.storyScroll = 0;
                state = 2;
                stage = 17;
                playerStart[0] = 0;
                playerStart[1] = 144;
                playerStart[2] = 527;
                unnamed.TextBox.reset();
              }
              break;
            }
            if (this.storyScroll != 0)
              this.storyScroll += 1;
            break;
        }
        screen.setClip(0, 0, 240, 320);
        unnamed.TextBox.drawTextBox(screen, this.storyTexts[this.storyPage], 20, 190, 200, 120, 16777215, 1, 1);
        break;
      case 104:
        showNewGamePrompt();
        break;
      // Four comic images scroll in from the right edge one after another at comicSpeed pixels per
      // frame; image k starts once image k-1 has scrolled its comicLength, and after the last a
      // fade returns to the main menu.
      case 107:
        clearScreen(0);

        if (this.comicScroll[0] < this.comicLength[0] + 240) {
          screen.drawImage(this.comicImages[0], 240 - this.comicScroll[0], 0, 0);
          this.comicScroll[0] += this.comicSpeed;
        }
        if ((this.comicScroll[0] >= this.comicLength[0]) &&
            (this.comicScroll[1] < this.comicLength[1] + 240)) {
          screen.drawImage(this.comicImages[1], 240 - this.comicScroll[1], 0, 0);
          this.comicScroll[1] += this.comicSpeed;
        }
        if ((this.comicScroll[1] >= this.comicLength[1]) &&
            (this.comicScroll[2] < this.comicLength[2] + 240)) {
          screen.drawImage(this.comicImages[2], 240 - this.comicScroll[2], 0, 0);
          this.comicScroll[2] += this.comicSpeed;
        }
        if ((this.comicScroll[2] >= this.comicLength[2]) && (this.comicScroll[3] < this.comicLength[3] + 240)) {
          screen.drawImage(this.comicImages[3], 240 - this.comicScroll[3], 0, 0);
          this.comicScroll[3] += this.comicSpeed;
        }
        if ((this.comicScroll[3] >= this.comicLength[3]) &&
            (unnamed.Fader.fade(screen, true, 2))) {
          state = 5;
          releaseMenuImages(2);
        }
        break;
      // Shows the logo for 15 frames, then the sound question; fadeTimer is a byte, and capping it
      // at 100 keeps it from wrapping past 127.
      case 200:
        clearScreen(0);
        if (this.fadeTimer < 15) {
          g.drawImage(this.logoImage, 0, 0, 0);
        }
        else {
          state = 202;
        }
        if (this.fadeTimer < 100) {
          this.fadeTimer++;
        }
        break;
      // introStep advances one row per frame (run sleeps 80 ms in this state) until the
      // second-to-last row; then the final pose is held for 21 more frames before the intro images
      // are dropped and the loader starts.
      case 201:
        if (introActive) {
          if (++introStep >= this.introFrames.length - 1) {
            introActive = false;
            this.introTimer = 0;
          }
          drawIntro(g);
          break;
        }
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        drawIntro(g);
        this.introTimer += 1;
        if (this.introTimer > 20) {
          this.introTimer = 0;
          state = 3;
          introBg = null;
          for (int i = 0; i < logoImages.length; i++) {
            if (logoImages[i] != null) {
              logoImages[i] = null;
            }
          }
          logo51Image = null;
          logo52Image = null;
          this.logoImage = null;
          this.soundAskImage = null;
        }
        break;
      // Logo with the sound question below it: right soft key turns sound off, left soft key turns
      // it on.
      case 202:
        clearScreen(0);
        g.drawImage(this.logoImage, 0, 0, 0);
        g.drawImage(this.soundAskImage, 0, 320 - this.soundAskImage.getHeight(), 0);
        if (isKeyDown(65536)) {
          soundOn = false;
          state = 201;
        } else if (isKeyDown(32768)) {
          soundOn = true;
          // Starts the jingle the constructor prepared with playMusicOnce.
          resumeMusic();
          state = 201;
        }
        if (this.fadeTimer < 100) {
          this.fadeTimer++;
        }
        break;
      case 216:
        clearScreen(0);
        drawText("是否开启音乐？", -1, 320 - fontHeight - 12, 16770143, 0);
        drawSoftKeys("是", "否");
        // 0x8000 is the left soft key mask and 0x10000 the right one.
        if ((keysJustPressed & 0x8000) != 0) {
          state = 3;
          soundOn = true;
          playMusic("soundopen", true, 1);
          break;
        }
        if ((keysJustPressed & 0x10000) != 0) {
          state = 3;
          soundOn = false;
        }
        break;
      // Return-to-menu question: right soft key cancels back to the screen stored in returnState,
      // left soft key goes to the main menu.
      case 500:
        clearScreen(0);
        screen.setClip(0, 0, 240, 320);
        screen.setColor(16777215);
        screen.drawString("是否返回主菜单？", 120, 62, 17);
        drawSoftKeys("是", "否");
        if (isKeyDown(65536)) {
          state = returnState;
          returnState = 0;
          break;
        }
        if (isKeyDown(32768)) {
          returnState = 0;
          goToMenu();
        }
        break;
      case 995:
        clearScreen(0);
        state = 996;
        break;
    }

    // A release that arrived before any paint saw its press is applied only now, after this frame
    // has used the press.
    if (keysReleasedMask != 0) keysDown = 0;
    keysReleasedMask = 0;
    screen = null;
  }

  // mode 1: fade out before the stage loads, mode 3: fade out before a stage change, otherwise fade in
  private void transition(int columns, int mode)
  {
    // Every 16-pixel cell of a 15 by 21 grid gets a black square that grows in modes 1 and 3 and
    // shrinks otherwise. transitionFrame is shared between modes, so a fade-out leaves it at 17
    // and the following fade-in starts fully covered and counts down.
    screen.setColor(0);
    resetClip(0, 0, 240, 320);
    if (mode == 1) {
      // Fade-out before a stage loads: after 17 frames updateLoad moves on to subState 1.
      this.transitionFrame += 1;
      if (this.transitionFrame > 16) {
        this.subState = 1;
        return;
      }
    } else if (mode == 3) {
      this.transitionFrame += 1;
      if (this.transitionFrame > 16) {
        // Ending: switch to the closing scroll and start the count back down in the same call.
        if (pendingEnding) {
          pendingEnding = false;
          state = 13;
          leavingStage = false;
          transition(15, 2);
          return;
        }
        // Chapter end: open chapter select and unlock the next chapter, up to chapter 2.
        if (pendingChapterEnd) {
          pendingChapterEnd = false;
          state = 75;
          loadMenuImages(0);
          leavingStage = false;
          if (chapterProgress < 2) chapterProgress += 1;
          return;
        }
        // nextStage is taken modulo 100, so 105 loads stage 5; state 2 then reloads from subState
        // 0.
        stage = nextStage % 100;
        state = 2;
        leavingStage = false;
      }
    } else {
      this.transitionFrame -= 1;
      if (this.transitionFrame < 0) {
        this.subState = 8;
        return;
      }
    }
    // Each square has side transitionFrame and is centred in its cell: at frame 6 it is 6 pixels
    // wide starting 5 pixels in, and at 16 the cells are fully covered.
    for (int i = 0; i < 15; i++)
      for (int j = 0; j < 21; j++)
        screen.fillRect((i << 4) + (16 - this.transitionFrame) / 2, (j << 4) + (16 - this.transitionFrame) / 2, this.transitionFrame, this.transitionFrame);
  }

  /**
   * Reads a big-endian 2-byte length and then that many bytes into scriptData; any exception is
   * swallowed.
   */
  private static void loadScript(String path)
  {
    try {
      DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
      short length = stream.readShort();
      scriptData = new byte[length];
      for (short i = 0; i < length; i++)
        scriptData[i] = stream.readByte();
      stream.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Requests are ignored while a dialog is already open, so the repeated calls made during a
   * stage's fade-in open it only once.
   */
  public static void startDialog(int step) {
    if (!dialogShown) {
      dialogLine = step;
      dialogShown = true;
      unnamed.TextBox.setActive(false);
    }
  }

  /**
   * Stage loader, called once per frame in state 2: subState 0 loads the script and level and
   * fades out until transition sets 1; 1 resets the camera, images and map; 2 loads tile sheets
   * and continues to 7 in the same frame; 7 fades in until transition sets 8; 8 starts gameplay.
   */
  private void updateLoad() {
    System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\t" + this.subState);
    hasStarted = true;
    if (this.subState == 0) {
      // Per-stage counters, floating texts and dialog flags start fresh for every stage load.
      killCounter = 0;
      floatingActive = false;
      for (int i = 0; i < floatingTexts.length; i++) floatingTexts[i] = 0;
      dialogLine = 0;
      hasDrawn = false;
      deathShown = false;
      menuScroll = 0;
      // The script file is chosen by stage number.
      loadScript("/script" + stage + ".bin");
      lightningActive = false;
      SceneManager.actorTypeCount = 0;
      SceneManager.loadLevel(scriptData, scriptData.length);
      SceneManager.restoreLevel(false);
      SceneManager.restoreLevel(false);
      if (frameCounter == 0) {
        needRedraw = true;
        frameCounter = 1;
      }
      transition(15, 1);
      return;
    }
    if (this.subState == 1) {
      // Camera and zone state are zeroed before the map loads, and needRedraw makes drawMap fill
      // the whole buffer on its next call.
      stageIndex = 0;
      cameraTarget = 0;
      zoneIndex = 0;
      needRedraw = true;
      SceneManager.cameraX = 0;
      SceneManager.cameraY = 0;
      releaseImages();
      loadGameImages();
      // Also sets tileWidth and tileHeight from the map header.
      loadMapFile("/p" + stage + ".bin");
      this.subState = 2;
      return;
    }
    if (this.subState == 2) {
      try {
        if (tileImages[0] == null) {
          // The sheet file number comes from levelTileIdx for this stage, plus one.
          tileImages[0] = Image.createImage("/level" + (this.levelTileIdx[stage] + 1) + "_tile.png");
        }
        if (tileImages[1] == null) {
          tileImages[1] = Image.createImage("/level" + (this.levelTileIdx[stage] + 1) + "_0_tile.png");
        }
        // Tiles per row in each sheet, later used to split a tile number into row and column.
        tileCols[0] = tileImages[0].getWidth() / tileWidth;
        tileCols[1] = tileImages[1].getWidth() / tileWidth;
      }
      catch (Exception ex)
      {
      }
      sceneManager.reloadLevel();
      SceneManager.resetCamera();
      // No return here, so subState 7 runs in this same frame.
      this.subState = 7;
    }

    if (this.subState == 7) {
      drawMap(SceneManager.cameraX, SceneManager.cameraY);
      SceneManager.drawActors();
      transition(15, 2);
      // Stages 0 and 20 open with a dialog while the stage fades in.
      if (stage == 0) {
        startDialog(0);
      }
      if (stage == 20) {
        startDialog(3);
      }
      return;
    }
    // Fade-in done: start the stage music and hand over to gameplay.
    if (this.subState == 8)
    {
      this.subState = 0;
      frameCounter = 0;
      if (soundOn) {
        playMusic("soundin", true, 1);
      }
      state = 7;
      return;
    }
    this.subState += 1;
  }

  // Maps a device key code to the internal key bit mask
  private static int mapKey(int keyCode) {
    // Soft and direction key codes differ between handsets, so GameText.keyLayout picks one of
    // three tables; unmatched codes fall through to the digit, '*' and '#' keys (character codes
    // 48 to 57, 42, 35), and anything else maps to 0. Direction masks include the matching digit's
    // bit, e.g. left 4112 = 4096|16 and '4' = 16, so a test on 4112 accepts either.
    switch (GameText.keyLayout) {
      case 1:
        switch (keyCode) {
          case -7:
            return 65536;
          case -6:
            return 32768;
          case -5:
            return 16416;
          case -4:
            return 8256;
          case -3:
            return 4112;
          case -2:
            return 2304;
          case -1:
            return 1028;
        }
        break;
      case 2:
        // Layout 2 compares absolute values, so a key reported as 5 or -5 maps the same.
        switch (Math.abs(keyCode)) {
          case 1:
            return 1028;
          case 2:
            return 4112;
          case 5:
            return 8256;
          case 6:
            return 2304;
          case 20:
            return 16416;
          case 21:
            return 32768;
          case 22:
            return 65536;
        }
        break;
      case 3:
        switch (keyCode) {
          case -22:
            return 65536;
          case -21:
            return 32768;
          case -5:
            return 16416;
          case -4:
            return 8256;
          case -3:
            return 4112;
          case -2:
            return 2304;
          case -1:
            return 1028;
        }
        break;
    }
    switch (keyCode)
    {
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
    }
    return 0;
  }

  /**
   * Replaces the held mask, so pressing a second key drops the first.
   */
  public final void keyPressed(int keyCode) {
    keysDown = mapKey(keyCode);
  }

  /**
   * If keysPrev already has the bit, a frame has seen the press and the key can be cleared now;
   * otherwise clearing waits in keysReleasedMask until after the next paint.
   */
  public final void keyReleased(int keyCode) {
    int mask = mapKey(keyCode);
    if ((keysPrev & mask) != 0) {
      keysDown &= ~mask;
      return;
    }
    keysReleasedMask |= mask;
  }

  /**
   * Touches in the bottom corners (x 2 to 49 or 191 to 239, y 271 to 319) act as the left and
   * right soft keys.
   */
  public final void pointerPressed(int x, int y) {
    pointerX = x;
    pointerY = y;

    if ((pointerX > 1) && (pointerX < 50) && (pointerY > 270) && (pointerY < 320)) {
      pointerY = 0;
      pointerX = 0;
      keysDown = mapKey(-6);
      return;
    }
    if ((pointerX > 190) && (pointerX < 240) && (pointerY > 270) && (pointerY < 320)) {
      pointerY = 0;
      pointerX = 0;
      keysDown = mapKey(-7);
    }
  }

  /**
   * Any touch release releases both soft keys, whichever was pressed.
   */
  public final void pointerReleased(int x, int y) {
    keyReleased(-6);
    keyReleased(-7);
    pointerY = 0;
    pointerX = 0;
  }

  /**
   * True only on the frame the key went down, since keysJustPressed holds edges only.
   */
  private static boolean isKeyDown(int keyMask)
  {
    return (keysJustPressed & keyMask) != 0;
  }

  public final void keyRepeated(int keyCode) {
    keysDown = mapKey(keyCode);
  }

  /**
   * Pauses on losing the display, except during the first logo, and pauses the music if sound is
   * on.
   */
  protected final void hideNotify() {
    if (state != 200) {
      this.paused = true;
      if (soundOn)
        pauseMusic();
    }
  }

  /**
   * Resuming is left to the paused screen in paint, which waits for 5 or fire.
   */
  protected final void showNotify()
  {
  }

  /**
   * Loads the main menu images before the loop so the menu finds them after the intro, then sets
   * initPhase.
   */
  public final void run()
  {
    fontHeight = (short) font.getHeight();
    try {
      if (uiImages[0] == null) {
        uiImages[0] = Image.createImage("/splash.png");
      }
      if (uiImages[1] == null) {
        uiImages[1] = Image.createImage("/menu.png");
      }
      if (arrowImage == null)
        arrowImage = Image.createImage("/arrow.png");
    }
    catch (Exception ex) {
    }
    this.initOffset = -8;
    initPhase = 2;

    try
    {
      while (!this.exiting)
      {
        // Targets about 20 ms per frame: a frame that took 12 ms sleeps 8 ms, one that took 20 ms
        // or more does not sleep.
        frameStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        frameEnd = System.currentTimeMillis();

        // The intro animation runs at a fixed 80 ms per frame.
        if (state == 201) {
          Thread.sleep(80L);
          continue;
        }

        this.sleepMs = frameEnd - frameStart < 20L ? (int) (20L - (frameEnd - frameStart)) : 0;
        Thread.sleep(this.sleepMs);
      }
      // The loop only ends through exiting, and any exception also ends the application.
      exit();
    }
    catch (Exception ex)
    {
      exit();
      ex.printStackTrace();
    }
  }

  /**
   * Setting exiting first stops the frame loop before the MIDlet is destroyed.
   */
  private void exit()
  {
    this.exiting = true;
    cMIDlet.instance.destroyApp(true);
  }

  /**
   * Big-endian unsigned 16-bit read: bytes 0x01 then 0x2C give 300.
   */
  public static int readUShort(InputStream stream) throws IOException
  {
    return (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
  }

  /**
   * Returns the next byte as 0 to 255, or -1 at end of stream or on error.
   */
  static int readByte(InputStream stream) {
    try {
      return stream.read();
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Fills length bytes starting at offset and reports length, or -1 if an exception occurs.
   */
  public static int readBytes(InputStream stream, byte[] buffer, int offset, int length)
  {
    try
    {
      for (int i = 0; i < length; i++) {
        buffer[offset + i] = (byte) stream.read();
      }
      return length;
    }
    catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Big-endian unsigned 16-bit value from an array, correcting Java's signed bytes: bytes 0x01,
   * 0xF4 give 256 + (-12), then +256 for the negative low byte, which is 500.
   */
  static final int readShortAt(byte[] data, int offset)
  {
    int high;
    if ((high = data[offset++]) < 0)
      high += 256;
    int value = (high << 8) + data[offset];
    if (data[offset] < 0)
      value += 256;
    return value;
  }

  /**
   * Map file: four big-endian shorts (width and height in cells, tile width and height in pixels),
   * then both layers of two bytes per cell. Returns 8 plus the bytes read, or -1 on failure.
   */
  private int loadMapFile(String path)
  {
    int total = 0;
    try {
      InputStream stream = getClass().getResourceAsStream(path);
      tileData = new byte[1][];
      mapWidths = new int[1];
      mapHeights = new int[1];
      layerOffset = new int[1];
      for (int layer = 0; layer < 1; layer++) {
        mapWidths[0] = readUShort(stream);
        mapHeights[0] = readUShort(stream);
        tileWidth = readUShort(stream);
        tileHeight = readUShort(stream);
        // A 100 by 25 map gives layerSize 5000 and 10000 bytes for both layers; the second layer
        // starts at layerOffset.
        int layerSize = mapHeights[0] * mapWidths[0] << 1;
        int size = layerSize << 1;
        layerOffset[0] = layerSize;
        tileData[0] = new byte[size];
        total = 8 + readBytes(stream, tileData[0], 0, size);
      }
      stream.close();
      return total;
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Tile sheet file: a count of sheets; for each, its image slot, pieces of 4 bytes, frames with
   * their parts and an 8-byte box, and animations with 2-byte steps, one extra byte and up to four
   * motion shorts. Returns the bytes counted, or 0 on failure.
   */
  private int loadAnimFile()
  {
    try {
      InputStream stream = getClass().getResourceAsStream("/a.bin");
      int sheetCount = readUShort(stream);
      int total = 2;
      SceneManager.sheets = new TileSheet[sheetCount];
      for (int k = 0; k < sheetCount; k++)
      {
        TileSheet sheet = new TileSheet();
        SceneManager.sheets[k] = sheet;

        sheet.imageSlot = readUShort(stream);
        int pieceCount = readUShort(stream);
        sheet.pieces = new byte[pieceCount << 2];
        int size = 4 + readBytes(stream, sheet.pieces, 0, pieceCount << 2);

        int frameCount = readUShort(stream);
        size += 2;
        sheet.boxes = new byte[frameCount << 3];
        sheet.frameParts = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
          // The first byte of each frame header is read and not kept.
          readByte(stream);
          int partCount = readByte(stream);
          size += 2;
          sheet.frameParts[f] = new byte[partCount << 2];
          size += readBytes(stream, sheet.frameParts[f], 0, partCount << 2);
          size += readBytes(stream, sheet.boxes, f << 3, 8);
        }
        int animCount = readUShort(stream);
        size += 2;
        sheet.stepCounts = new byte[animCount];
        sheet.animSteps = new byte[animCount][];
        sheet.extraData = new byte[animCount];
        sheet.motion = new short[animCount << 2];
        for (int c = 0; c < animCount; c++) {
          int blockLength = readByte(stream);
          int steps = readByte(stream);
          size += 2;
          sheet.stepCounts[c] = (byte) steps;
          sheet.animSteps[c] = new byte[steps << 1];
          size += readBytes(stream, sheet.animSteps[c], 0, steps << 1);
          sheet.extraData[c] = (byte) readByte(stream);
          size++;

          // blockLength covers the step count byte, the step bytes, the extra byte and the motion
          // shorts: blockLength 12 with 3 steps leaves (12 - 1 - 6 - 1) / 2 = 2 motion values.
          int motionCount = (blockLength - 1 - (steps << 1) - 1) / 2;
          for (int o = 0; o < motionCount; o++) {
            // Motion values sit at four per animation, starting at c*4.
            sheet.motion[(c << 2) + o] = (short) readUShort(stream);
            size += 2;
          }
        }
        total += size;
      }
      stream.close();
      return total;
    }
    catch (Exception ex)
    {
      return 0;
    }
  }

  private static void clearScreen(int color)
  {
    screen.setClip(0, 0, 240, 320);
    screen.setColor(color);
    screen.fillRect(0, 0, 240, 320);
  }

  private static final void resetClip(int x, int y, int w, int h)
  {
    screen.setClip(0, 0, 240, 320);
  }

  /**
   * Switches to the death screen with its message shown.
   */
  public static void showDeathScreen() {
    frameCounter = -1;
    deathShown = true;
    state = 9;
  }

  /**
   * Bars scale with the current/maximum ratio: life is 67 pixels at full, so 50 of 100 shows 33;
   * magic and experience are 65 wide. The level is drawn right-aligned to x 60 with 7 by 10
   * digits.
   */
  private static void drawHud() {
    screen.drawImage(hudImages[0], 0, 0, 0);
    drawImageRegion(hudImages[1], 44, 5, playerStats[1] * 67 / playerStats[2], 7, 0, 0);
    drawImageRegion(hudImages[2], 44, 17, playerStats[3] * 65 / playerStats[4], 3, 0, 0);
    drawImageRegion(hudImages[3], 44, 26, playerStats[7] * 65 / playerStats[8], 3, 0, 0);
    drawNumber(levelImage, playerStats[0], 60, 35, 7, 10, 1);
    drawBottomKeys(buttonImages[0], buttonImages[3]);
  }

  /**
   * Draws the map for the given camera position: stage 99 redraws visible tiles each frame, every
   * other stage updates only newly exposed edges of the wrapping buffer and copies the visible
   * part to the screen.
   */
  private void drawMap(int cameraX, int cameraY)
  {
    if (stage == 99) {
      Graphics g = backBuffer;
      clearScreen(0);

      int minCol = cameraX / tileWidth;
      int maxCol = minCol + 240 / tileWidth;
      int minRow = cameraY / tileHeight;
      int maxRow = minRow + 320 / tileHeight;

      if (hasStarted) {
        if ((tileImages[2] != null) && ((stage <= 8) || (stage == 20) || (stage == 21) || (stage == 23)))
        {
          g.setClip(0, 0, 240, 320);
        }
        for (int row = minRow; row <= maxRow; row++) {
          for (int col = minCol; col <= maxCol; col++) {
            int index;
            if ((index = tileIndex(col, row)) != -1) {
              int x = col * tileWidth - cameraX;
              int y = row * tileHeight - cameraY;
              g.setClip(x, y, tileWidth, tileHeight);

              for (byte layer = 0; layer <= 1; layer++) {
                int offset = 0;
                if (layer < 1) {
                  offset = layerOffset[0];
                }
                byte flags;
                if ((tileData[0][index + offset + 1] != -1) && ((flags = tileData[0][index + offset]) != -1)) {
                  int cols = layer == 1 ? tileCols[0] : tileCols[1];
                  int tile = (tileData[0][index + offset + 1] & 0xFF) + ((flags & 0x1) << 8);
                  int tileY = tile / cols * tileHeight;
                  int tileX;
                  srcX = tileX = tile % cols * tileWidth;
                  srcY = tileY;
                  if (layer > 0) {
                    if ((flags & 0xC0) == 0)
                      g.drawImage(tileImages[0], x - tileX, y - tileY, 20);
                    else
                      getTileFlip(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                  }
                  else if ((flags & 0xC0) == 0)
                    g.drawImage(tileImages[1], x - tileX, y - tileY, 20);
                  else
                    getTileFlip(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                }
              }
            }
          }
        }
      }
      drawImageRegion(mapBuffer, 0, 0, 240, 320, 0, 0);
      return;
    }
    clearScreen(16777215);

    Graphics g = backBuffer;

    // With 16-pixel tiles a 240 by 320 view spans columns minCol to minCol+15 and rows minRow to
    // minRow+20; cameraX 100 gives columns 6 to 21.
    int minCol = cameraX / tileWidth;
    int maxCol = minCol + 240 / tileWidth;
    int minRow = cameraY / tileHeight;
    int maxRow = minRow + 320 / tileHeight;

    // After a stage load the whole visible range is drawn once into the buffer.
    if (needRedraw) {
      needRedraw = false;
      drawTileRange(g, minCol, minRow, maxCol, maxRow);
      drawMinX = minCol;
      drawMaxX = maxCol;
      drawMinY = minRow;
      drawMaxY = maxRow;
    }

    // Only the newly exposed columns and rows are drawn into the wrapping buffer
    if (drawMinX != minCol) {
      int from;
      int to;
      // Moving right draws the columns after the old range up to the new right edge; moving left
      // draws from the new left edge to just before the old one. Because buffer positions wrap,
      // these land on the columns that just left the view.
      if (drawMinX < minCol) {
        from = drawMaxX + 1;
        to = maxCol;
      } else {
        from = minCol;
        to = drawMinX - 1;
      }
      drawTileRange(g, from, minRow, to, maxRow);
      drawMinX = minCol;
      drawMaxX = maxCol;
    }
    // Same edge update for rows when the camera moves vertically.
    if (drawMinY != minRow) {
      int from;
      int to;
      if (drawMinY < minRow) {
        from = drawMaxY + 1;
        to = maxRow;
      } else {
        from = minRow;
        to = drawMinY - 1;
      }
      drawTileRange(g, minCol, from, maxCol, to);
      drawMinY = minRow;
      drawMaxY = maxRow;
    }

    // The view maps into the buffer modulo its size; when an edge wraps, the view is split into
    // two or four pieces. With a 272-wide buffer, cameraX 100 gives left 100 and right 68, so 172
    // pixels come from buffer x 100 and the remaining 68 from x 0.
    int left = cameraX % bufferWidth;
    int top = cameraY % bufferHeight;
    int right = (cameraX + 240) % bufferWidth;
    int bottom = (cameraY + 320) % bufferHeight;

    if (right > left) {
      if (bottom > top) {
        // Neither edge wraps: one copy.
        drawBufferRegion(left, top, 240, 320, 0, 0);
        return;
      }
      // Only the bottom edge wraps: top and bottom pieces.
      drawBufferRegion(left, top, 240, 320 - bottom, 0, 0);
      drawBufferRegion(left, 0, 240, bottom, 0, 320 - bottom);
      return;
    }
    if (bottom > top) {
      drawBufferRegion(left, top, 240 - right, 320, 0, 0);
      drawBufferRegion(0, top, right, 320, 240 - right, 0);
      return;
    }
    // Both edges wrap: four corner pieces.
    drawBufferRegion(left, top, 240 - right, 320 - bottom, 0, 0);
    drawBufferRegion(left, 0, 240 - right, bottom, 0, 320 - bottom);
    drawBufferRegion(0, top, right, 320 - bottom, 240 - right, 0);
    drawBufferRegion(0, 0, right, bottom, 240 - right, 320 - bottom);
  }

  /**
   * Clips to the destination rectangle and shifts the buffer so its point (sourceX, sourceY) lands
   * on (destX, destY).
   */
  private static void drawBufferRegion(int sourceX, int sourceY, int width, int height, int destX, int destY) {
    screen.setClip(destX, destY, width, height);
    screen.clipRect(destX, destY, width, height);
    screen.drawImage(mapBuffer, destX - sourceX, destY - sourceY, 20);
  }

  /**
   * Draws inclusive column and row ranges into the buffer at positions wrapped by the buffer size,
   * clipping each cell so only one tile of the sheet shows. Layer 0 reads the second half of
   * tileData with sheet 1 and layer 1 the first half with sheet 0, so layer 1 ends up on top.
   */
  private static void drawTileRange(Graphics g, int fromCol, int fromRow, int toCol, int toRow)
  {
    int y = fromRow * tileHeight % bufferHeight;

    for (int row = fromRow; row <= toRow; row++) {
      int x = fromCol * tileWidth % bufferWidth;

      for (int col = fromCol; col <= toCol; col++) {
        int index = tileIndex(col, row);
        g.setClip(x, y, tileWidth, tileHeight);
        if (index != -1)
          for (int layer = 0; layer <= 1; layer++) {
            int offset = 0;
            if (layer < 1) {
              offset = layerOffset[0];
            }
            byte flags;
            // A flag byte of -1 marks an empty cell on that layer.
            if ((flags = tileData[0][index + offset]) != -1) {
              int cols = layer == 1 ? tileCols[0] : tileCols[1];
              // Bit 0 of the flags is the ninth bit of the tile number, allowing up to 512 tiles:
              // flags 0x41 with low byte 5 give tile 261, which with 16 tiles per row is row 16,
              // column 5, source (80, 256).
              int tile = (tileData[0][index + offset + 1] & 0xFF) + ((flags & 0x1) << 8);
              int tileY = tile / cols * tileHeight;
              int tileX;
              srcX = tileX = tile % cols * tileWidth;
              srcY = tileY;
              // Flip bits 0x40 and 0x80 need drawRegion with a transform, after getTileFlip
              // mirrors srcX and srcY to where the tile lies in the transformed sheet.
              if (layer > 0) {
                if ((flags & 0xC0) == 0)
                  g.drawImage(tileImages[0], x - tileX, y - tileY, 20);
                else {
                  int transform = getTileFlip(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                  try {
                    g.drawRegion(tileImages[0], 0, 0, tileImages[0].getWidth(), tileImages[0].getHeight(), transform, x - srcX, y - srcY, 20);
                  }
                  catch (Exception ex) {}
                }
              }
              else if ((flags & 0xC0) == 0)
                g.drawImage(tileImages[1], x - tileX, y - tileY, 20);
              else {
                int transform = getTileFlip(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                try {
                  g.drawRegion(tileImages[1], 0, 0, tileImages[1].getWidth(), tileImages[1].getHeight(), transform, x - srcX, y - srcY, 20);
                }
                catch (Exception ex) {}
              }
            }
          }
        // Buffer x wraps back to 0 past bufferWidth; y does the same per row below.
        if ((x += tileWidth) >= bufferWidth)
          x -= bufferWidth;
      }
      if ((y += tileHeight) >= bufferHeight)
        y -= bufferHeight;
    }
  }

  // Returns the region transform for the flip bits and mirrors srcX/srcY accordingly
  private static int getTileFlip(int flags, int imageWidth, int imageHeight) {
    // 0x40 alone mirrors horizontally (transform 2, TRANS_MIRROR), 0x80 alone vertically (1,
    // TRANS_MIRROR_ROT180), and both rotate by 180 (3). Source x is mirrored across the sheet: in
    // a 256-wide sheet a tile at x 80 moves to 256 - 80 - 16 = 160.
    int transform = 0;
    if ((flags & 0x40) != 0) {
      if ((flags & 0x80) != 0) {
        transform = 3;
        srcX = imageWidth - srcX - tileWidth;
        srcY = imageHeight - srcY - tileHeight;
      } else {
        transform = 2;
        srcX = imageWidth - srcX - tileWidth;
      }
    } else if ((flags & 0x80) != 0) {
      transform = 1;
      srcY = imageHeight - srcY - tileHeight;
    }
    return transform;
  }

  /**
   * Byte index of a cell's flag byte within one layer, or -1 off the map: width 100, column 3, row
   * 2 gives (200 + 3) * 2 = 406.
   */
  private static int tileIndex(int col, int row)
  {
    if ((col >= 0) && (col < mapWidths[0]) && (row >= 0) && (row < mapHeights[0])) {
      return row * mapWidths[0] + col << 1;
    }
    return -1;
  }

  /**
   * Reads the type from bits 1 to 5 of the top layer's flag byte, with raw type 2 reported as 1
   * and raw 1 as 3; above the map (row < 0) gives 3, and left, right or below the map gives 1.
   * Flags 0x04 give raw type 2 and so 1.
   */
  public static byte getTileType(int col, int row)
  {
    if ((col >= 0) && (col < mapWidths[0]) && (row < mapHeights[0]))
    {
      if (row < 0) return 3;
      byte type;
      if ((type = (byte) ((tileData[0][row * mapWidths[0] + col << 1] & 0x3E) >> 1)) == 2) {
        return 1;
      }
      if (type == 1) {
        return 3;
      }
      return type;
    }
    return 1;
  }

  /**
   * x of -1 centres the text on the screen; the anchor is top-left.
   */
  private static void drawText(String text, int x, int y, int color, int shadowColor)
  {
    if (x == -1) {
      x = (240 - font.stringWidth(text)) / 2;
    }
    screen.setFont(font);
    screen.setClip(0, 0, 240, 320);
    if (shadowColor >= 0) {
      screen.setColor(shadowColor);
    }
    screen.setColor(color);
    screen.drawString(text, x, y, 20);
  }

  /**
   * Left label 3 pixels from the left edge, right label right-aligned 2 pixels from the right,
   * both 8 pixels above the bottom line.
   */
  private static void drawSoftKeys(String left, String right) {
    if (left != null)
      drawText(left, 3, 320 - fontHeight - 8, 16777215, 16777215);
    if (right != null)
      drawText(right, 240 - font.stringWidth(right) - 2, 320 - fontHeight - 8, 16777215, 16777215);
  }

  /**
   * Images are anchored to the bottom-left (36) and bottom-right (40) corners.
   */
  private static void drawBottomKeys(Image left, Image right)
  {
    screen.setClip(0, 0, 240, 320);
    if (left != null)
      screen.drawImage(left, 0, 320, 36);
    if (right != null)
      screen.drawImage(right, 240, 320, 40);
  }

  /**
   * Returns to the main menu, resetting selections and reloading the menu images that resetGame or
   * releaseImages may have dropped.
   */
  private void goToMenu()
  {
    this.menuSelect = 0;
    this.subState = 0;
    releaseImages();
    selectedIndex = 0;
    restartCount = 0;
    deathShown = false;
    pointerScroll = false;
    state = 5;
    try {
      if (uiImages[0] == null) {
        uiImages[0] = Image.createImage("/splash.png");
      }
      if (uiImages[1] == null) {
        uiImages[1] = Image.createImage("/menu.png");
      }
      if (arrowImage == null)
        arrowImage = Image.createImage("/arrow.png");
    } catch (Exception ex) {
    }
    if (soundOn)
      playMusic("soundopen", true, 1);
  }

  /**
   * Restores the new-game defaults for stats, unlock flags, spawn point and stage; chapterProgress
   * is left as it is, and the menu images are released.
   */
  private void resetGame()
  {
    for (int i = 0; i < 4; i++)
      unlockFlags[i] = 0;
    for (int i = 0; i < playerStats.length; i++)
      playerStats[i] = defaultStats[i];
    uiImages[0] = null;
    uiImages[1] = null;
    arrowImage = null;
    lightningActive = false;
    unlockFlags[4] = 1;
    playerStart[1] = 70;
    playerStart[2] = 367;
    stage = 0;
    this.subState = 0;
    bgmMode = 0;
    gameCounter = 0;
    this.storyPage = 0;
    this.storyScroll = 0;
    pendingAction = -1;
    unnamed.TextBox.reset();
  }

  /**
   * menuType is the argument minus one, so 3, 4 and 5 open the sound, help and about screens.
   */
  private static void setMenuState(int menu)
  {
    frameCounter = 0;
    menuType = (byte) (menu - 1);
    state = 11;
  }

  // Draws '^'-separated lines, eight per page, scrolled by menuScroll
  private static void drawWrappedText(String text, int color)
  {
    // Applies any paging request, then draws from line menuScroll until eight lines are shown,
    // each with a gray copy one pixel down and right behind it.
    int start = 0;
    if ((pendingAction != -1) && (!textWrapped)) {
      if (pendingAction == 1) {
        if (menuPage < menuPageCount - 1) {
          menuPage += 1;
          menuScroll += 8;
        }
      }
      else if (menuPage > 0) {
        menuScroll -= 8;
      }
      pendingAction = -1;
    } else if ((textWrapped) && (menuScroll > 0) && (pendingAction == 2) && (menuPage > 0))
    {
      menuScroll -= 8;
      pendingAction = -1;
    }

    int y = 2 - menuScroll * (fontHeight + 1);
    textWrapped = false;
    int end;
    do {
      // Stops once eight lines of fontHeight+1 pixels have been drawn below y 2.
      if (y >= 2 + (fontHeight + 1 << 3))
        return;
      if ((end = text.indexOf('^', start)) == -1)
        end = text.length();
      String line = text.substring(start, end);
      if (y >= 2) {
        drawText(line, (240 - font.stringWidth(line)) / 2 + 1, y + 1, 4473924, 0);
        drawText(line, -1, y, color, -1);
      }
      y += fontHeight + 1;
    }
    while ((start = end + 1) <= text.length());
    // Reached only when the whole text ended within the page.
    textWrapped = true;
  }

  /**
   * Writes the stage, all 27 playerStats and chapterProgress as 29 big-endian ints (116 bytes)
   * into a single record; returns whether the store write succeeded.
   */
  private boolean saveGame() {
    int savedStage = stage;
    boolean saved = false;
    byte[] data = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(stage);
      for (int i = 0; i < playerStats.length; i++) {
        out.writeInt(playerStats[i]);
      }
      out.writeInt(chapterProgress);
      data = bytes.toByteArray();
      bytes.close();
      out.close();
    }
    catch (Exception ex)
    {
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(this.recordName, true);
      // The game always lives in record 1: overwrite it if present, otherwise add it.
      if (store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      }
      else
      {
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
      saved = true;
    }
    catch (Exception ex)
    {
      try {
        if (store != null)
          store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    stage = savedStage;
    return saved;
  }

  /**
   * Reads record 1 in the order saveGame writes it; returns false when the store is missing, empty
   * or unreadable.
   */
  private boolean loadGame() {
    try
    {
      RecordStore store = RecordStore.openRecordStore(this.recordName, false);
      if (store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream in = new DataInputStream(bytes);
        stage = in.readInt();
        for (int i = 0; i < playerStats.length; i++) {
          playerStats[i] = in.readInt();
        }
        chapterProgress = in.readInt();
        in.close();
        store.closeRecordStore();
        return true;
      }
      store.closeRecordStore();
      return false;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Draws pieces of moreImage through small clip windows; fire, 5 or left soft key opens the link
   * through cMIDlet, and right soft key exits.
   */
  private void drawExitPrompt(Graphics g)
  {
    try
    {
      if (lastImage == null)
        lastImage = Image.createImage("/last.png");
      if (moreImage == null)
        moreImage = Image.createImage("/more.png");
    } catch (Exception ex) {
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(lastImage, 0, 0, 0);
    g.setClip(screenWidth / 2 - 40, screenHeight / 2, 80, 48);
    g.drawImage(moreImage, screenWidth / 2 - 40 - 54, screenHeight / 2 - 36, 0);
    g.setClip(0, screenHeight - 14 - 6, 24, 12);
    g.drawImage(moreImage, 0, screenHeight - 14 - 6 - 90, 0);
    g.setClip(screenWidth - 24, screenHeight - 14 - 6, 24, 12);
    g.drawImage(moreImage, screenWidth - 24 - 48, screenHeight - 14 - 6 - 90, 0);

    if (isKeyDown(49184)) {
      cMIDlet.openPromoPage();
      return;
    }
    if (isKeyDown(65536))
      exit();
  }

  /**
   * Exit confirmation: fire, 5 or left soft key ends the MIDlet; right soft key drops the images
   * and returns to the main menu, resuming music.
   */
  private void drawExitConfirm(Graphics g)
  {
    try
    {
      if (lastImage == null)
        lastImage = Image.createImage("/last.png");
      if (moreImage == null)
        moreImage = Image.createImage("/more.png");
    } catch (Exception ex) {
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(lastImage, 0, 0, 0);
    g.setClip(screenWidth / 2 - 40, screenHeight / 2, 80, 12);
    g.drawImage(moreImage, screenWidth / 2 - 40 - 54, screenHeight / 2 - 18, 0);
    g.setClip(0, screenHeight - 14 - 6, 12, 12);
    g.drawImage(moreImage, -72, screenHeight - 14 - 6 - 90, 0);
    g.setClip(screenWidth - 12, screenHeight - 14 - 6, 12, 12);
    g.drawImage(moreImage, screenWidth - 12 - 84, screenHeight - 14 - 6 - 90, 0);

    if (isKeyDown(49184)) {
      cMIDlet.instance.notifyDestroyed();
      return;
    }
    if (isKeyDown(65536)) {
      moreImage = null;
      lastImage = null;
      state = 5;
      if (soundOn)
        resumeMusic();
    }
  }

  /**
   * Asks whether to open the link; confirming calls cMIDlet.openPromoPage, and right soft key
   * returns to the main menu.
   */
  private void drawConfirmVisit(Graphics g)
  {
    try
    {
      if (lastImage == null)
        lastImage = Image.createImage("/last.png");
      if (moreImage == null)
        moreImage = Image.createImage("/more.png");
    } catch (Exception ex) {
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(lastImage, 0, 0, 0);
    g.setClip(0, 0, 1000, 1000);
    g.setColor(-1);
    g.drawString("你确定要访问", screenWidth / 2, screenHeight / 2 - 15, 17);
    g.drawString("游戏频道吗？", screenWidth / 2, screenHeight / 2 + 15, 17);
    g.drawString("确定", 5, screenHeight - 5, 36);
    g.drawString("返回", screenWidth - 5, screenHeight - 5, 40);

    if (isKeyDown(49184)) {
      cMIDlet.openPromoPage();
      return;
    }
    if (isKeyDown(65536)) {
      moreImage = null;
      lastImage = null;
      state = 5;
      if (soundOn) {
        resumeMusic();
      }
    }
  }

  /**
   * Draws the map, actors and HUD under the death message; once showDeathScreen set deathShown,
   * the screen is blacked out and the message drawn.
   */
  private void drawDeathScreen()
  {
    resetClip(0, 0, 240, 320);
    screen.setColor(0);
    drawMap(SceneManager.cameraX, SceneManager.cameraY);
    if (!deathShown) {
      SceneManager.drawActors();
    }
    drawHud();
    if (deathShown) {
      SceneManager.drawActors();
      clearScreen(0);

      // Wrapped at 120 pixels and centred line by line from y 40.
      this.deathLines = wrapText("国耻未雪,家仇未报,怎能轻易倒下!待我用心习武,必将报仇雪恨!", 120);
      for (int i = 0; i < this.deathLines.length; i++) {
        String line = this.deathLines[i];
        int y = 40 + i * font.getHeight();
        int x = (240 - font.stringWidth(line)) / 2;
        // Red outline around white text
        screen.setFont(font);
        screen.setColor(16711680);
        screen.drawString(line, x + 1, y, 20);
        screen.drawString(line, x - 1, y, 20);
        screen.drawString(line, x, y + 1, 20);
        screen.drawString(line, x, y - 1, 20);
        screen.setColor(16777215);
        screen.drawString(line, x, y, 20);
      }
    }
    if (!deathShown) {
      drawSoftKeys("确认", null);
    } else {
      drawSoftKeys("回主菜单", "继续游戏");
    }
    if ((keysJustPressed & 0x10000) != 0) {
      // Right soft key restarts the current chapter with life and magic refilled: stage 10 gives
      // selectedIndex 1 and stage 7 at (60, 367). Stages above 20 go to the main menu instead.
      if (stage <= 20) {
        state = 2;
        playerStats[1] = playerStats[2];
        playerStats[3] = playerStats[4];
        nextStage = 0;
        stage = (selectedIndex = stage / 7) * 7;
        switch (selectedIndex) {
          case 0:
            playerStart[1] = 30;
            playerStart[2] = 367;
            return;
          case 1:
            playerStart[1] = 60;
            playerStart[2] = 367;
            return;
          case 2:
            playerStart[1] = 70;
            playerStart[2] = 367;
            break;
        }
        return;
      }
      goToMenu();
      return;
    }
    // Left soft key returns to the main menu.
    if ((keysJustPressed & 0x8000) != 0) {
      goToMenu();
    }
  }

  /**
   * Scrolls the lines upward from y 290 inside a band from y 30 to 290; when done, the closing
   * scroll goes to the main menu and the opening scroll to chapter select.
   */
  private void drawStoryScroll(String[] lines)
  {
    try
    {
      if (uiImages[0] == null)
        loadSplashImage(0, "/splash.png");
    }
    catch (Exception ex) {
    }
    screen.setColor(0);
    screen.setClip(0, 0, 240, 320);
    clearScreen(0);
    if (this.scrollPhase == 0) {
      screen.setClip(0, 30, 240, 260);
      screen.setFont(font);
      screen.setColor(16777215);
      for (int i = 0; i < lines.length; i++) {
        // Lines are fontHeight+3 apart and start scrollOffset pixels above y 290.
        drawText(lines[i], -1, 290 - this.scrollOffset + i * (fontHeight + 3), 16777215, 0);
      }
      this.scrollOffset += this.scrollSpeed;

      // The scroll ends once scrollOffset passes (lines+1)*fontHeight + 260: 10 lines at
      // fontHeight 15 end after 425 pixels.
      if (this.scrollOffset > (lines.length + 1) * fontHeight + 320 - 60) {
        this.scrollPhase = 1;
      }
    } else {
      this.scrollPhase = 0;
      this.scrollOffset = 0;
      if (state == 13) {
        state = 5;
        goToMenu();
      }
      else {
        state = 75;
        loadMenuImages(0);
        uiImages[0] = null;
      }
    }

    // Right soft key skips to the end.
    if ((keysJustPressed & 0x10000) != 0) {
      this.scrollPhase = 1;
    }

    // 0x900 holds the down key and '8' bits; testing keysPrev means holding them, not just
    // pressing, speeds the scroll to 8 pixels per frame.
    if ((keysPrev & 0x900) != 0)
      this.scrollSpeed = 8;
    else
      this.scrollSpeed = 1;

    screen.setColor(0);
    screen.fillRect(0, 0, 240, 0);
    screen.fillRect(0, 320, 240, 0);

    if (state != 13) {
      drawSoftKeys(null, "跳过");
      return;
    }
    drawSoftKeys(null, "结束");
  }

  /**
   * Loads the three NPC images if missing, plus the boss image on stage 20; a failed load is
   * swallowed.
   */
  public static void loadNpcImages()
  {
    try {
      if (npc1Image == null)
        npc1Image = Image.createImage("/npc1.png");
      if (npc2Image == null)
        npc2Image = Image.createImage("/npc2.png");
      if (npc3Image == null)
        npc3Image = Image.createImage("/npc3.png");
      if ((stage != 20) || (npcBossImage != null))
        return;
      npcBossImage = loadImage("/npc_boss.png");
    }
    catch (Exception ex) {
    }
  }

  /**
   * Shows a width by height window of image at (x, y), taken from the image at (offsetX, offsetY);
   * -1 for both sizes means the whole image. The HUD's 33-pixel life bar is the left 33 pixels of
   * its image.
   */
  public static void drawImageRegion(Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
    if ((width == -1) && (height == -1)) {
      width = image.getWidth();
      height = image.getHeight();
    }
    screen.setClip(x, y, width, height);
    screen.drawImage(image, x - offsetX, y - offsetY, 0);
  }

  /**
   * image is a strip of digit glyphs digitWidth apart; numbers outside 0 to 99999999 draw as 0.
   * align 1 ends the digits at x and 2 centres them on x.
   */
  public static final void drawNumber(Image image, int number, int x, int y,
                                      int digitWidth, int digitHeight, int align) {
    if ((number > 99999999) || (number < 0))
      number = 0;
    int startY = y;
    int[] digits = new int[8];
    digits[7] = number / 10000000 % 10;
    digits[6] = number / 1000000 % 10;
    digits[5] = number / 100000 % 10;
    digits[4] = number / 10000 % 10;
    digits[3] = number / 1000 % 10;
    digits[2] = number / 100 % 10;
    digits[1] = number / 10 % 10;
    digits[0] = number % 10;

    int count = 8;
    // Leading zeros are dropped but at least one digit stays, so 0 draws as "0".
    while ((count > 1) && (digits[count - 1] <= 0)) {
      count--;
    }
    if (align == 1) {
      x -= count * digitWidth;
    } else if (align == 2) {
      x -= count * digitWidth / align;
    }
    int origX = x;
    for (int k = 0; k < count; k++) {
      screen.setClip(x + k * digitWidth, y, digitWidth, digitHeight);
      // Shifts the strip so the wanted glyph lands in window k: for 12 at x 46 with 7-pixel
      // digits, window 0 spans 46 to 53 and the strip is placed at 39, showing glyph 1.
      screen.drawImage(image, origX + (k - digits[count - 1 - k]) * digitWidth, startY, 20);
    }
    screen.setClip(0, 0, 240, 320);
  }

  /**
   * Shows floating experience text near (x, y) and awards the experience; on stage 20 any award
   * also starts leaving the stage.
   */
  public static void addExpText(int exp, int x, int y) {
    floatingActive = true;
    int slot = 0;
    // Takes the first free slot among 0 to 3, or slot 4 when those four are in use.
    for (int i = 0; i < 4 && floatingTexts[i << 2] != 0; i++) {
      slot++;
    }
    floatingTexts[slot << 2] = exp;
    floatingTexts[(slot << 2) + 1] = x;
    // The text starts 60 pixels above the given y.
    floatingTexts[(slot << 2) + 2] = y - 60;
    floatingTexts[(slot << 2) + 3] = 0;
    if (SceneManager.actors[0].flags[0]) {
      floatingTexts[(slot << 2) + 3] = 1;
    }
    gainExp(exp);
    if ((stage == 4) && (++killCounter == 6)) {
      killCounter = 0;
    }
    if ((stage == 10) && (++killCounter == 1)) {
      killCounter = 0;
    }
    if ((stage == 16) && (++killCounter == 1)) {
      killCounter = 0;
    }
    if (stage == 20) {
      leavingStage = true;
    }
  }

  /**
   * Adds experience and levels up while it reaches the threshold, carrying any overflow by
   * recursion. From level 1 at 0/60, gaining 70 reaches level 2 with a next threshold of
   * expTable[1] = 132, maximum life 138 plus bonus, life and magic refilled, and 10 experience
   * carried over.
   */
  private static void gainExp(int exp) {
    playerStats[7] += exp;
    if (playerStats[7] >= playerStats[8]) {
      int overflow = playerStats[7] - playerStats[8];
      playerStats[7] = 0;
      playerStats[8] = expTable[playerStats[0]];
      playerStats[0]++;
      playerStats[2] = 120 + 18 * (playerStats[0] - 1) + statBonus[0];
      playerStats[4] = 100 + 15 * (playerStats[0] - 1) + statBonus[1];
      playerStats[1] = playerStats[2];
      playerStats[3] = playerStats[4];
      playerStats[5] = 30 + 16 * (playerStats[0] - 1) + playerStats[0] + statBonus[2];
      playerStats[6] = 5 + 9 * (playerStats[0] - 1) + playerStats[0] + statBonus[3];
      // Every third level adds one to statBonus[4].
      if (playerStats[0] % 3 == 0) {
        statBonus[4]++;
      }
      if (overflow > 0) {
        gainExp(overflow);
      }
    }
  }

  /**
   * Switches the looping track unless that name is already loaded: stops the current player, loads
   * the new one, then realizes, prefetches and starts it.
   */
  private void playMusic(String name, boolean loop, int type)
  {
    if (!currentMusic.equals(name)) {
      stopMusic();
      loadMusic(name, true, 1);
      try {
        if (musicPlayer != null) {
          musicPlayer.realize();
          musicPlayer.prefetch();
          musicPlayer.start();
          currentMusic = name;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Prepares a one-shot track without starting it; resumeMusic starts it later.
   */
  private void playMusicOnce(String name, boolean loop, int type)
  {
    if (currentMusic.equals(name)) {
      return;
    }
    stopMusic();
    try {
      InputStream stream = getClass().getResourceAsStream("/" + name + ".mid");
      if (stream != null) {
        musicPlayer = Manager.createPlayer(stream, mimeTypes[type]);
        musicPlayer.realize();
        if (loop) {
          // A loop count of 1 plays the track once.
          musicPlayer.setLoopCount(1);
        }
      }
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    try {
      if (musicPlayer != null) {
        musicPlayer.realize();
        musicPlayer.prefetch();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Starts or continues the current player, if any.
   */
  private static void resumeMusic()
  {
    try {
      if (musicPlayer != null) {
        musicPlayer.start();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Stops playback but keeps the player, so resumeMusic can continue it.
   */
  private static void pauseMusic()
  {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Creates a player for the named .mid resource and sets it to loop indefinitely (loop count -1).
   */
  private void loadMusic(String name, boolean loop, int type)
  {
    try {
      InputStream stream = getClass().getResourceAsStream("/" + name + ".mid");
      if (stream != null) {
        musicPlayer = Manager.createPlayer(stream, mimeTypes[type]);
        musicPlayer.realize();
        if (loop) {
          musicPlayer.setLoopCount(-1);
        }
      }
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Releases the player fully and clears currentMusic, so the next playMusic call reloads even the
   * same track.
   */
  private static void stopMusic()
  {
    try {
      if (musicPlayer != null) {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
        currentMusic = "";
        System.gc();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Mode 0 or 1 sets fixed states on the six actors after base; mode 2 puts actor base+1 10240
   * position units left of the player at the same height and points cameraTarget at it.
   */
  public static void setBattleState(int mode, int base)
  {
    bgmMode = mode;
    switch (mode) {
      case 0:
      case 1:
        SceneManager.actors[base + 1].setState(1, 1);
        SceneManager.actors[base + 2].setState(3, 1);
        SceneManager.actors[base + 3].setState(1, 1);
        SceneManager.actors[base + 4].setState(3, 1);
        SceneManager.actors[base + 5].setState(4, 1);
        SceneManager.actors[base + 6].setState(5, 1);
        return;
      case 2:
        SceneManager.actors[base + 1].posX = SceneManager.actors[0].posX - 10240;
        SceneManager.actors[base + 1].posY = SceneManager.actors[0].posY;
        cameraTarget = SceneManager.actors[base + 1].index;
        break;
    }
  }

  /**
   * Left soft key deletes the save, resets chapter progress and starts the opening story; right
   * soft key returns to the menu.
   */
  private void showNewGamePrompt()
  {
    clearScreen(0);
    screen.setColor(16777215);
    screen.setFont(font);
    screen.drawString("开始新的游戏将会清空", 120, 2, 17);
    screen.drawString("以前的游戏记录，包括", 120, 22, 17);
    screen.drawString("关卡和等级。是否开始", 120, 42, 17);
    screen.drawString("新的游戏？", 120, 62, 17);
    drawSoftKeys("是", "否");

    if (isKeyDown(32768)) {
      try {
        RecordStore.deleteRecordStore(this.recordName);
      }
      catch (RecordStoreNotFoundException ex) {
      }
      catch (RecordStoreException ex) {
      }
      chapterProgress = 0;
      selectedIndex = 0;
      resetGame();
      state = 12;
      this.scrollPhase = 0;
      unnamed.TextBox.reset();
      return;
    }
    if ((keysJustPressed & 0x10000) != 0) {
      goToMenu();
    }
  }

  /**
   * The arrow image holds two 26 by 25 halves side by side; the left half is shown left of centre
   * and the right half right of it. Centre 120 with spacing 140 gives windows at x 24 and 190.
   */
  private static void drawArrows(int centerX, int y, int spacing) {
    screen.setClip(centerX - 26 - (spacing >> 1), y, 26, 25);
    screen.drawImage(arrowImage, centerX - 26 - (spacing >> 1), y, 0);
    screen.setClip(centerX + (spacing >> 1), y, 26, 25);
    screen.drawImage(arrowImage, centerX - 26 + (spacing >> 1), y, 0);
  }

  /**
   * Breaks lines on '\n' or when the running width reaches maxWidth; the character that reaches
   * the limit starts the next line without its width counted, so with 12-pixel characters and
   * limit 120 the first line holds 9 characters and later ones 10. A '\n' is appended so the tail
   * is always emitted.
   */
  private static String[] wrapText(String text, int maxWidth)
  {
    int start = 0;
    int width = 0;
    Vector lines = new Vector();
    String str = text + '\n';
    for (int i = 0; i < str.length(); i++) {
      if ((width += font.charWidth(str.charAt(i))) >= maxWidth || str.charAt(i) == '\n') {
        lines.addElement(str.substring(start, i));
        start = i;
        if (str.charAt(i) == '\n')
          start++;
        width = 0;
      }
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = (String) lines.elementAt(i);
    }
    return result;
  }

  /**
   * Group 0 loads the chapter select images only where missing; group 1 loads the pause menu
   * images fresh on every call.
   */
  private void loadMenuImages(int group)
  {
    try {
      switch (group) {
        case 0:
          for (int i = 0; i < 4; i++) {
            if (this.chooseImages[i] == null) {
              this.chooseImages[i] = Image.createImage("/choog" + i + ".png");
            }
            if (buttonImages[i] == null) {
              buttonImages[i] = Image.createImage("/butt" + i + ".png");
            }
          }
          for (int i = 0; i < 3; i++) {
            if (this.chapterImages[i] == null) {
              this.chapterImages[i] = Image.createImage("/ch" + i + ".png");
            }
          }
          if (this.lockImages[1] == null) {
            this.lockImages[1] = Image.createImage("/no1.png");
          }
          if (this.lockImages[2] == null) {
            this.lockImages[2] = Image.createImage("/no2.png");
          }
          if (arrowImage == null) {
            arrowImage = Image.createImage("/arrow.png");
          }
          break;
        case 1:
          this.pauseImages[0] = Image.createImage("/choog1.png");
          this.pauseImages[1] = Image.createImage("/inmu0.png");
          this.pauseImages[2] = Image.createImage("/inmu1.png");
          this.pauseImages[3] = Image.createImage("/inmuKey.png");
          break;
      }
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Drops one group's images and asks for collection; group 0 also drops the shared button and
   * arrow images.
   */
  private void releaseMenuImages(int group) {
    switch (group) {
      case 0:
        for (int i = 0; i < 4; i++) {
          this.chooseImages[i] = null;
          buttonImages[i] = null;
        }
        for (int i = 0; i < 3; i++) {
          this.chapterImages[i] = null;
          this.lockImages[i] = null;
        }
        arrowImage = null;
        break;
      case 1:
        this.pauseImages[0] = null;
        this.pauseImages[1] = null;
        this.pauseImages[2] = null;
        this.pauseImages[3] = null;
        break;
      case 2:
        for (int i = 0; i < this.comicImages.length; i++)
          this.comicImages[i] = null;
        break;
    }
    System.gc();
  }

  /**
   * Returns null when the image cannot be created.
   */
  private static Image loadImage(String path)
  {
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (Exception ex) {
      System.out.println("CGame createImage---->" + path + "----->Exception");
    }
    return image;
  }

  /**
   * A '^' ends a line and is consumed; a character that would bring the width to 170 ends the line
   * and starts the next one. Text after the last break is kept only if a '^' follows it.
   */
  private static String[] splitText(String text, int maxWidth, Font textFont, char separator)
  {
    Vector lines = new Vector();
    int width = 0;
    int index = 0;
    String line = "";

    while (index < text.length()) {
      char ch = text.charAt(index);
      if (((width += textFont.charWidth(ch)) < 170) && (ch != '^'))
      {
        line += ch;
        index++;
      } else {
        if (ch == '^') {
          index++;
        }
        lines.addElement(line);
        width = 0;
        line = "";
      }
    }

    String[] result = new String[lines.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (String) lines.elementAt(i);
    }
    System.gc();
    return result;
  }

  /**
   * Clears to black, draws the background, then for each of three columns the image from the
   * current introFrames row. Images 3 and 4 use the first and third column positions; the others
   * are centred at y offset + logoY + 83.
   */
  private void drawIntro(Graphics g) {
    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    g.drawImage(introBg, screenWidth / 2, screenHeight / 2, 3);

    for (int i = 0; i < 3; i++) {
      if (this.introFrames[introStep][i << 1] != -1) {
        int x = logoColumnX[i];
        if (this.introFrames[introStep][i << 1] == 3) {
          x = logoColumnX[0];
        }
        else if (this.introFrames[introStep][i << 1] == 4) {
          x = logoColumnX[2];
        }

        // Image 5 is the bouncing piece: offset bounce[0] draws logo51, bounce[1] logo image 5
        // centred, bounce[2] logo52, and any other offset draws nothing that frame.
        if (this.introFrames[introStep][i << 1] == 5) {
          int[] shift = { 0, -1, -1 };
          if (this.introFrames[introStep][(i << 1) + 1] == this.logoBounceOffsets[0]) {
            g.drawImage(logo51Image, x + shift[i], logoY + 55, 17);
          } else if (this.introFrames[introStep][(i << 1) + 1] == this.logoBounceOffsets[1]) {
            g.drawImage(logoImages[this.introFrames[introStep][i << 1]], x, logoY + 28 + 55, 3);
          } else if (this.introFrames[introStep][(i << 1) + 1] == this.logoBounceOffsets[2]) {
            g.drawImage(logo52Image, x + shift[i], logoY + 55, 17);
          }
        }
        else
        {
          g.drawImage(logoImages[this.introFrames[introStep][i << 1]], x, this.introFrames[introStep][(i << 1) + 1] + logoY + 28 + 55, 3);
        }
      }
    }
  }

  /**
   * Loads any missing logo images, rewinds the animation and places the three columns relative to
   * the screen centre, with logoY at 80 on a 320-pixel screen.
   */
  private void loadIntroImages() {
    if (this.logoImage == null) {
      this.logoImage = loadImage("/logo/gameLogo.png");
    }
    if (this.soundAskImage == null) {
      this.soundAskImage = loadImage("/logo/d_soundAsk.png");
    }
    if (introBg == null) {
      introBg = loadImage("/logo/d_bg.png");
    }
    introStep = 0;
    for (int i = 0; i < logoImages.length; i++) {
      if (logoImages[i] == null) {
        logoImages[i] = loadImage("/logo/logo" + i + ".png");
      }
    }
    if (logo51Image == null) {
      logo51Image = loadImage("/logo/logo51.png");
    }
    if (logo52Image == null) {
      logo52Image = loadImage("/logo/logo52.png");
    }
    logoColumnX[0] = screenWidth / 2 - 72;
    logoColumnX[1] = screenWidth / 2;
    logoColumnX[2] = screenWidth / 2 + 70;
    logoY = screenHeight / 2 - 80;
    introActive = true;
  }
}
