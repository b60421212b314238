import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

// Starts the game in MicroEmulator without a window, as the host does, then runs its frames one at a time.
class GameDriver {
  // MicroEmulator's key codes
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int STAR = 42, POUND = 35;

  static Image screen;

  static void start() throws Exception {
    if (JMIDlet.engine != null) {
      return;
    }
    // The system class loader lets the test see the same static fields as the game.
    org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "JYWrapper" });
    // This waits at most 20 s for the MIDlet to come up.
    for (int i = 0; i < 400 && JMIDlet.engine == null; i++) {
      Thread.sleep(50);
    }
    // stop the engine's own frame loop: the test runs the frames
    Assets.exitCode = -1;
    // The loop gets 400 ms to see -1 and end. exitCode is then reset, since -1 would otherwise
    // read as quit to the tests.
    Thread.sleep(400);
    Assets.exitCode = 0;
    screen = Image.createImage(240, 320);
  }

  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      Assets.latchKeys();
      JMIDlet.engine.update();
      // Frames are painted into an off-screen 240x320 image that pixel reads.
      JMIDlet.engine.paint(screen.getGraphics());
    }
  }

  static void press(int... codes) {
    for (int code : codes) {
      JMIDlet.engine.keyPressed(code);
      // One frame runs with the key down and one after its release, so each press is latched
      // exactly once.
      frames(1);
      JMIDlet.engine.keyReleased(code);
      frames(1);
    }
  }

  // runs frames until GameScreen's field has the value
  static void until(String field, int value) throws Exception {
    // This gives up after 2000 frames.
    for (int i = 0; i < 2000 && get(field) != value; i++) {
      frames(1);
    }
    if (get(field) != value) {
      throw new AssertionError(field + " is " + get(field) + ", not " + value);
    }
  }

  static int get(String field) throws Exception {
    Object value = field(GameScreen.class, field).get(null);
    // A boolean field reads as 1 or 0.
    return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
  }

  static Field field(Class<?> type, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  // the screen's pixel at x, y
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The alpha byte is dropped.
    return rgb[0] & 0xFFFFFF;
  }
}
