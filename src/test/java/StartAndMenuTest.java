/*
 * Steps a player through start-up and each main-menu entry in name order, a_ to h_, on one shared
 * engine. Each test expects the state the one before it left. The tests cover the splashes, title
 * and menu, cursor wrapping with no save, sound and help, pause, the FPS overlay, and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start-up and the main menu, one job a test, in the order a player meets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest extends GameDriver {
  @BeforeClass
  public static void startGame() throws Exception {
    start();
  }

  /**
   * Moves down until the cursor is on index. The index must be one the cursor can reach, or the
   * loop never ends; without a save, 0 is skipped.
   */
  static void openMenuEntry(int index) throws Exception {
    until("subState", 14);
    while (get("menuCursorIndex") != index) {
      press(DOWN);
    }
    press(FIRE);
  }

  @Test
  public void a_startShowsSplashesThenTitleThenMenu() throws Exception {
    until("gameState", 1);
    // After two 30-frame runs the second splash is showing. The right soft key then skips the
    // rest.
    frames(30);
    frames(30);
    assertEquals("second logo", 1, get("splashIndex"));
    press(SOFT_RIGHT);
    until("gameState", 3);
    // The title paints gray at the top-left.
    assertEquals("title drawn", 0x808080, pixel(0, 0));
    press(FIRE);
    until("gameState", 4);
    assertEquals(14, get("subState"));
    assertEquals("on new game", 1, get("menuCursorIndex"));
  }

  @Test
  public void b_menuSkipsContinueWithoutSave() throws Exception {
    press(UP);
    // Up from new game wraps to exit, and down from exit wraps past continue.
    assertEquals("from new game up wraps to exit", 6, get("menuCursorIndex"));
    press(DOWN);
    assertEquals("wraps past continue", 1, get("menuCursorIndex"));
    // Code 56 is digit 8 and moves down like DOWN.
    press(56);
    assertEquals("digit 8 moves down", 2, get("menuCursorIndex"));
  }

  @Test
  public void c_soundTogglesMusic() throws Exception {
    openMenuEntry(3);
    assertEquals(9, get("subState"));
    int music = get("musicOn");
    press(FIRE);
    assertNotEquals(music, get("musicOn"));
    // Digit 5 toggles like FIRE.
    press(53);
    assertEquals(music, get("musicOn"));
    press(SOFT_RIGHT);
    assertEquals(14, get("subState"));
  }

  @Test
  public void d_helpTurnsPages() throws Exception {
    openMenuEntry(4);
    assertEquals(10, get("subState"));
    press(LEFT);
    assertEquals("stays on the first page", 0, get("helpPage"));
    press(RIGHT);
    assertEquals(1, get("helpPage"));
    press(RIGHT);
    assertEquals("stays on the last page", 1, get("helpPage"));
    // Code 52 is digit 4 and turns back like LEFT.
    press(52);
    assertEquals("digit 4 turns back", 0, get("helpPage"));
    press(SOFT_RIGHT);
    assertEquals(14, get("subState"));
  }

  @Test
  public void e_aboutAndBack() throws Exception {
    openMenuEntry(5);
    assertEquals(11, get("subState"));
    frames(2);
    press(SOFT_RIGHT);
    assertEquals(14, get("subState"));
  }

  @Test
  public void f_pauseWaitsForRightSoftKey() throws Exception {
    int cursor = get("menuCursorIndex");
    // While paused, all keys but the right soft key are ignored, so DOWN and FIRE change nothing.
    JMIDlet.midlet.pauseApp();
    assertEquals(1, get("isPaused"));
    press(DOWN, FIRE);
    assertEquals("keys wait", 14, get("subState"));
    press(SOFT_RIGHT);
    assertEquals(0, get("isPaused"));
    press(UP);
    // UP moves the cursor one place from where it was before the pause.
    assertEquals(cursor - 1, get("menuCursorIndex"));
  }

  @Test
  public void g_fpsSequenceTogglesOverlay() throws Exception {
    // The keys *#1969# toggle the overlay on and off again, and it draws black at 120, 10.
    press(STAR, POUND, 49, 57, 54, 57, POUND);
    assertEquals(1, get("showFPS"));
    assertEquals("overlay bar", 0, pixel(120, 10));
    press(STAR, POUND, 49, 57, 54, 57, POUND);
    assertEquals(0, get("showFPS"));
  }

  @Test
  public void h_exitAsksThenEndsTheMidlet() throws Exception {
    openMenuEntry(6);
    assertEquals(13, get("subState"));
    press(SOFT_RIGHT);
    assertEquals("right soft key goes back", 14, get("subState"));
    // The right soft key cancels the exit, and the left soft key confirms it, so exitCode becomes
    // -1.
    openMenuEntry(6);
    press(SOFT_LEFT);
    assertEquals("destroyed", -1, Assets.exitCode);
  }
}
