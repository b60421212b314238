/*
 * Plays the game without a screen from the main menu through its four missions, then drives the
 * bonus games directly. It presses keys, steps frames and reads private game fields by name
 * between asserts. The tests run in name order and share one running game, so the state each test
 * ends in (sub-state, mission index, health) is what the next one starts from. The static helpers
 * bundle the moves that recur: picking a place, paging through an event, letting a timed choice
 * expire, and finishing a bonus game with a chosen result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The four missions played through from the main menu, one job a test, in the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryPlayTest extends GameDriver {
  @BeforeClass
  public static void toMenu() throws Exception {
    start();
    // registered already: a new game goes straight to play
    Assets.writeRecord("RMS_SMDYSH", new byte[] { 0, 1 });
    // The record must be written before the game passes state 3, so a new game started from the
    // menu sees it.
    until("gameState", 3);
    // FIRE leaves state 3 for the main menu, state 4, where the first test opens its entry.
    press(FIRE);
    until("gameState", 4);
  }

  static int playMode() throws Exception {
    return get("playMode");
  }

  static int health() {
    return GameScreen.mapData.getHealth();
  }

  /**
   * Waits for the place choice (sub-state 1), then steps right until the wanted index is selected.
   * The place must be reachable by RIGHT, or the loop never ends.
   */
  static void choosePlace(int place) throws Exception {
    until("subState", 1);
    while (get("choiceIndex") != place) {
      press(RIGHT);
    }
    press(FIRE);
  }

  /**
   * Pages through an event only while it is still text. It stops as soon as a choice (play mode 1)
   * or a bonus game (2) takes over, or the sub-state changes, and it returns at once if neither
   * holds.
   */
  static void readEvent() throws Exception {
    while (get("subState") == 2 && playMode() == 0) {
      press(FIRE);
    }
  }

  static void takeChoice(int option) throws Exception {
    assertEquals(1, playMode());
    while (get("groupCursor") != option) {
      press(DOWN);
    }
    // One 5000 ms frame pushes the choice's timer past its five seconds, so the option under the
    // cursor is taken. The usual 62 ms step is then restored for the next frame.
    Assets.deltaTime = 5000;
    frames(1);
    Assets.deltaTime = 62;
    frames(1);
  }

  /**
   * The tests treat this state as 0 before the game starts, 1 while it runs and 2 once it is over.
   */
  static int bonusState() throws Exception {
    return field(BonusGame.class, "state").getInt(null);
  }

  // plays the bonus game in progress to a win or a loss, then leaves its result with key 0
  static void bonus(boolean win) throws Exception {
    assertEquals(2, playMode());
    while (bonusState() == 0) {
      frames(1);
    }
    // Game mode 1 ends on its deadline. A win holds FIRE for 31 frames, then presses it once more;
    // a loss idles for 40 frames. Setting the deadline to 1 then ends the game on the next frame.
    if (GameScreen.battleInfo.gameMode == 1) {
      if (win) {
        JMIDlet.engine.keyPressed(FIRE);
        frames(31);
        JMIDlet.engine.keyReleased(FIRE);
        press(FIRE);
        frames(10);
      } else {
        frames(40);
      }
      field(BonusGame.class, "deadline").setLong(null, 1L);
      frames(1);
    } else {
      // The other modes end on their own: a win presses FIRE every round, and a loss only lets
      // frames pass.
      while (bonusState() == 1) {
        if (win) {
          press(FIRE);
        } else {
          frames(1);
        }
      }
    }
    assertEquals(2, bonusState());
    assertEquals(win, field(BonusGame.class, "won").getBoolean(null));
    if (win) {
      press(48);
    } else {
      // A loss is dismissed with a pointer release at the centre of the 240 by 320 screen, then
      // two frames.
      JMIDlet.engine.pointerReleased(120, 160);
      frames(2);
    }
  }

  @Test
  public void a_newGameLoadsMissionWithProgressBarAndIntro() throws Exception {
    // Menu entry 1 is a new game. It passes through loading (state 5), where the progress bar's
    // white frame is drawn, to play (state 6), which begins at intro text 23. Four FIRE presses
    // reach the place choice.
    StartAndMenuTest.openMenuEntry(1);
    until("gameState", 5);
    frames(1);
    assertEquals("progress bar frame", 0xFFFFFF, pixel(24, 273));
    until("gameState", 6);
    assertEquals("intro texts", 0, get("subState"));
    assertEquals(23, get("introTextIndex"));
    press(FIRE, FIRE, FIRE, FIRE);
    assertEquals("choose a place", 1, get("subState"));
  }

  @Test
  public void b_wrongPlaceShowsHintAndGoesOnAsDataSays() throws Exception {
    // Place 1 holds no event yet, so its hint, the first marker's label, is shown. After FIRE the
    // current node is the very object of cell 0, checked with ==.
    choosePlace(1);
    assertEquals(0, playMode());
    String hint = ((Section) field(GameScreen.class, "activeEvent").get(null)).markers[0].label;
    assertEquals("她不在这里。有人说她去了咖啡馆。", hint);
    press(FIRE);
    assertEquals("back to the choice of cell 0", 1, get("subState"));
    assertTrue(GameScreen.mapData.getCell(0) == field(GameScreen.class, "currentNode").get(null));
    choosePlace(0);
    assertEquals(2, get("subState"));
    assertEquals("the cell's event", 0, playMode());
  }

  @Test
  public void c_eventLinesAdvanceAndHeroineShows() throws Exception {
    frames(1);
    // Narration leaves this pixel black. Once the heroine speaks, it holds her grey health bar
    // (0x808080, checked in e).
    assertEquals("narration: no health bar", 0, pixel(10, 2));
    press(FIRE);
    frames(1);
    Object anim = field(GameScreen.class, "spriteAnim").get(null);
    assertEquals("heroine's animation", 0, field(SpriteAnimator.class, "animation").getInt(anim));
    press(FIRE, FIRE);
    assertEquals(1, field(SpriteAnimator.class, "animation").getInt(anim));
    press(FIRE);
    assertEquals("on to the timed choice", 1, playMode());
  }

  @Test
  public void d_timedChoiceTakesCursorOptionWhenTimeIsUp() throws Exception {
    // The cursor goes down and back to 0. Ten frames stay well under the five seconds, so the
    // choice is still open.
    press(DOWN);
    assertEquals(1, get("groupCursor"));
    press(UP);
    frames(10);
    assertEquals("not before five seconds", 1, playMode());
    takeChoice(0);
    // Option 0 raises health to 30, which shows the gain alert, animation 0.
    assertEquals(30, health());
    assertEquals("gain alert", 0, get("alertAnim"));
    assertEquals(1, get("alertActive"));
  }

  @Test
  public void e_missionZeroBonusWinAndGoodEnding() throws Exception {
    choosePlace(1);
    // Place 1 starts bonus game mode 0. The win adds 20 (30 to 50), and the choice at place 3 adds
    // another 20 (to 70).
    assertEquals(0, GameScreen.battleInfo.gameMode);
    bonus(true);
    assertEquals(50, health());
    frames(1);
    assertEquals("heroine's line with her health bar", 0x808080, pixel(10, 2));
    readEvent();
    choosePlace(3);
    takeChoice(0);
    assertEquals(70, health());
    readEvent();
    assertEquals("complete", 3, get("subState"));
    press(FIRE);
    until("gameState", 6);
    // Completing mission 0 moves to mission 1 and writes 1 into the first byte of the record.
    assertEquals(1, get("missionIndex"));
    assertEquals("saved", 1, Assets.readRecord("RMS_SMDYSH")[0]);
  }

  @Test
  public void f_raceLostGoesToBadEndingAndRetries() throws Exception {
    assertEquals("no intro after mission 0", 1, get("subState"));
    choosePlace(0);
    press(FIRE);
    choosePlace(1);
    assertEquals(1, GameScreen.battleInfo.gameMode);
    // Losing the race drops health to 0, so the mission fails (sub-state 4). A retry restarts
    // mission 1, and the second pass ends with a win at 50.
    bonus(false);
    assertEquals(0, health());
    readEvent();
    assertEquals("failed", 4, get("subState"));
    press(FIRE);
    until("gameState", 6);
    assertEquals("the same mission again", 1, get("missionIndex"));
    choosePlace(2);
    readEvent();
    takeChoice(0);
    readEvent();
    choosePlace(1);
    bonus(true);
    assertEquals(50, health());
    readEvent();
    assertEquals(3, get("subState"));
    press(FIRE);
    until("gameState", 6);
  }

  @Test
  public void g_meterGamesAndChoiceLeadingToBonus() throws Exception {
    choosePlace(3);
    assertEquals(2, GameScreen.battleInfo.gameMode);
    assertEquals(1, GameScreen.battleInfo.variant);
    // Losing this meter game shows the drop alert, animation 1. Option 0 then leads straight into
    // a bonus game of variant 0.
    bonus(false);
    frames(1);
    assertEquals("drop alert", 1, get("alertAnim"));
    readEvent();
    choosePlace(0);
    takeChoice(0);
    assertEquals("the option keeps the group's bonus game", 2, playMode());
    frames(1);
    assertEquals(0, GameScreen.battleInfo.variant);
    bonus(true);
    assertEquals(30, health());
    choosePlace(2);
    readEvent();
    assertEquals("health at the threshold is the good ending", 3, get("subState"));
    press(FIRE);
    until("gameState", 6);
  }

  @Test
  public void h_lastMissionDangerAlert() throws Exception {
    assertEquals(3, get("missionIndex"));
    choosePlace(1);
    takeChoice(0);
    readEvent();
    choosePlace(3);
    assertEquals(3, GameScreen.battleInfo.gameMode);
    bonus(true);
    takeChoice(0);
    // Health reaches 100, which shows the danger alert, animation 2.
    assertEquals(100, health());
    frames(1);
    assertEquals("danger at 90 and over", 2, get("alertAnim"));
    readEvent();
    assertEquals(3, get("subState"));
  }

  @Test
  public void i_inGameMenuAndKeySequences() throws Exception {
    // Digit keys use their MIDP codes (49 is '1' and so on). Star, pound, 1 3 9 7, pound jumps to
    // the failed screen; 1 3 7 9 later jumps to the complete screen.
    press(STAR, POUND, 49, 51, 57, 55, POUND);
    assertEquals("failed screen by key sequence", 4, get("subState"));
    press(FIRE);
    until("gameState", 6);
    assertEquals("retry", 1, get("subState"));
    // Pausing and resuming the MIDlet opens the in-game menu (state 7). SOFT_RIGHT opens it from
    // play, and FIRE on the first entry returns to play.
    JMIDlet.midlet.pauseApp();
    JMIDlet.midlet.startApp();
    until("gameState", 7);
    assertEquals("an interruption opens the in-game menu", 0, get("isPaused"));
    press(FIRE);
    until("gameState", 6);
    press(SOFT_RIGHT);
    until("gameState", 7);
    press(FIRE);
    until("gameState", 6);
    press(SOFT_RIGHT);
    until("gameState", 7);
    press(DOWN, FIRE);
    int music = get("musicOn");
    press(FIRE);
    assertEquals("sound toggles", 1 - music, get("musicOn"));
    press(SOFT_RIGHT, DOWN, FIRE);
    assertEquals("help", 10, get("levelSubState"));
    press(SOFT_RIGHT, DOWN, FIRE);
    assertEquals("quit asks", 14, get("levelSubState"));
    press(SOFT_RIGHT);
    // SOFT_RIGHT leaves the quit prompt, setting the level sub-state to -1. FIRE then SOFT_LEFT go
    // back to the main menu, where UP selects continue at index 0.
    assertEquals(-1, get("levelSubState"));
    press(FIRE, SOFT_LEFT);
    until("gameState", 4);
    press(UP);
    assertEquals("continue offered", 0, get("menuCursorIndex"));
    press(FIRE);
    until("gameState", 6);
    assertEquals("continue needs no intro", 1, get("subState"));
    assertEquals(3, get("missionIndex"));
    press(STAR, POUND, 49, 51, 55, 57, POUND);
    assertEquals("complete screen by key sequence", 3, get("subState"));
  }

  @Test
  public void j_bonusGamesOfMeterTypesWinAndLose() throws Exception {
    // Each pair is a game mode and a variant. Every one is played twice: result 0 never presses,
    // and result 1 presses FIRE every other update. Each run is capped at 3000 updates.
    int[][] types = { { 0, 0 }, { 2, 0 }, { 2, 1 }, { 3, 0 } };
    for (int[] type : types) {
      for (int result = 0; result < 2; result++) {
        Actor actor = new Actor();
        actor.gameMode = (byte) type[0];
        actor.variant = (byte) type[1];
        actor.difficulty = 5;
        actor.message = "m";
        GameScreen.battleInfo = actor;
        BonusGame.init();
        for (int i = 0; i < 3000 && bonusState() < 2; i++) {
          if (result == 1 && i % 2 == 0) {
            JMIDlet.engine.keyPressed(FIRE);
          }
          // Keys are latched before the release, so each press is seen by exactly one update.
          Assets.latchKeys();
          JMIDlet.engine.keyReleased(FIRE);
          BonusGame.update();
          // Painting every update also runs each type's drawing code.
          BonusGame.paint(screen.getGraphics());
        }
        assertEquals(2, bonusState());
        assertEquals("type " + type[0] + "/" + type[1], result == 1, field(BonusGame.class, "won").getBoolean(null));
      }
    }
  }

  // a sprite whose animation 1 draws frame k as a white bar k + 1 pixels wide, so the screen shows the frame
  static Sprite steppedBar() throws Exception {
    BufferedImage white = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
    white.getGraphics().fillRect(0, 0, 5, 4);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(white, "png", png);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Five frames follow. In each, k + 1 and 4 sit where the bar's width and height go; the 5 by 4
    // white image covers the widest frame, k = 4.
    out.writeShort(5);
    for (int k = 0; k < 5; k++) {
      for (int v : new int[] { 0, 0, k + 1, 4, 0, 0 }) {
        out.writeShort(v);
      }
    }
    // Two animations follow: animation 0 shows frame 0 alone, and animation 1 shows frames 0 to 4.
    // Each frame index is followed by a byte of 1.
    out.writeShort(2);
    for (int count : new int[] { 1, 5 }) {
      out.writeShort(count);
      for (int k = 0; k < count; k++) {
        out.writeShort(k);
        out.writeByte(1);
      }
    }
    out.writeInt(png.size());
    out.write(png.toByteArray());
    Sprite bar = new Sprite();
    bar.load(bytes.toByteArray(), 0);
    bar.buildImage(0, 0, -1, -1);
    return bar;
  }

  /**
   * Counts white pixels to the right of (x, y), so a bar drawn with frame k measures k + 1. A
   * start that is not white gives 0.
   */
  static int barWidth(int x, int y) {
    int w = 0;
    while (pixel(x + w, y) == 0xFFFFFF) {
      w++;
    }
    return w;
  }

  @Test
  public void k_twoMeterGameShowsThePlayersMeterOnTheLeft() throws Exception {
    Sprite bars = GameScreen.uiSprites;
    // The stepped bar replaces the meter sprites, so each meter's frame can be read as a width.
    // The real sprites go back after painting, before the asserts.
    GameScreen.uiSprites = steppedBar();
    Actor actor = new Actor();
    actor.gameMode = 2;
    actor.difficulty = 1;
    actor.message = "m";
    GameScreen.battleInfo = actor;
    BonusGame.init();
    // Updates run until the game leaves its starting state, so that all 60 presses count.
    while (bonusState() == 0) {
      BonusGame.update();
    }
    for (int i = 0; i < 60; i++) {
      JMIDlet.engine.keyPressed(FIRE);
      Assets.latchKeys();
      JMIDlet.engine.keyReleased(FIRE);
      BonusGame.update();
    }
    Graphics g = screen.getGraphics();
    // Clearing to black leaves only the bars white. A width of 3 is frame 2 for the player, and a
    // width of 1 is frame 0 for the rival.
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    BonusGame.paint(g);
    GameScreen.uiSprites = bars;
    assertEquals("the player's meter, 60 presses down", 3, barWidth(48, 49));
    assertEquals("the rival's meter, a few steps down", 1, barWidth(192, 49));
    assertEquals("the player leads", Assets.getText(30), field(BonusGame.class, "currentText").get(null));
  }
}
