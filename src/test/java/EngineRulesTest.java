/*
 * Checks the engine's base rules directly, without the game flow. These are key mapping, per-frame
 * latching and disabling; reading pack entries and text tables; and frame rectangles, plain and
 * mirrored. It also checks the font's width measuring and line wrapping. The last test reloads the
 * font and engine classes in their own class loader, over streams that give one byte per read, and
 * compares the widths with a normal load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: the KEY table and key latching, packs and text tables, the font's wrapping.
public class EngineRulesTest {
  /**
   * The engine is started once for the class, and the tests share its static state.
   */
  @BeforeClass
  public static void start() throws Exception {
    GameDriver.start();
  }

  @Test
  public void keysAreMappedByConfigAndLatchedForOneFrame() {
    // A press sets only the pending bits. pollKey stays -1 until latchKeys copies them.
    Assets engine = JMIDlet.engine;
    engine.keyPressed(GameDriver.STAR);
    assertEquals("not seen before the frame", -1, Assets.pollKey());
    Assets.latchKeys();
    assertEquals(16, Assets.pollKey());
    assertTrue(Assets.wasPressed(16));
    assertTrue(Assets.isDown(16));
    // A second latch with no new press clears the frame's press, but the held bit stays until
    // release.
    Assets.latchKeys();
    assertEquals("one frame only", -1, Assets.pollKey());
    assertFalse(Assets.wasPressed(16));
    assertTrue("held until released", Assets.isDown(16));
    engine.keyReleased(GameDriver.STAR);
    assertFalse(Assets.isDown(16));

    engine.keyPressed(53);
    Assets.latchKeys();
    assertEquals("digit 5", 11, Assets.pollKey());
    engine.keyReleased(53);

    // While game key 19 is disabled its press maps to -1, so neither the held bit nor the hit bit
    // is set.
    Assets.setKeyEnabled(19, false);
    engine.keyPressed(GameDriver.SOFT_RIGHT);
    Assets.latchKeys();
    assertFalse("a disabled key is ignored", Assets.wasPressed(19));
    Assets.setKeyEnabled(19, true);
    engine.keyPressed(GameDriver.SOFT_RIGHT);
    // Code -99 is in no table entry, so lastKey stays 19 from the press before it.
    engine.keyPressed(-99);
    Assets.latchKeys();
    assertEquals("an unknown code is no key", 19, Assets.pollKey());
    engine.keyReleased(GameDriver.SOFT_RIGHT);
  }

  @Test
  public void packsAndTextTables() {
    Assets.loadTexts("/FMT.png", 1);
    assertEquals("咖啡馆", Assets.getText(19));
    assertEquals("an index the table lacks", "", Assets.getText(999));
    // Restores table 0, which the other tests read.
    Assets.loadTexts("/FMT.png", 0);
    assertEquals("帮助", Assets.getText(93));

    Assets.loadSheet("/F4.png");
    byte[] place = Assets.readResource(5);
    assertTrue(place.length > 26);
    Sprite sprite = new Sprite();
    sprite.load(place, 0);
    sprite.buildImage(0, 0, -1, -1);
    sprite.finishLoad();
    int[] rect = new int[4];
    Sprite alerts = new Sprite();
    alerts.load(Assets.readResource(11), 0);
    alerts.buildImage(0, 0, -1, -1);
    // An unmirrored rect is (x + f[4], y + f[5], w, h). This gives 10, 2 here, so frame 25's
    // offsets are 0.
    alerts.getFrameRect(rect, 25, 10, 2, 0);
    assertArrayEquals("health segment", new int[] { 10, 2, 20, 8 }, rect);
    // A mirrored rect is x - f[4] - f[2]. With x 120 and width 80 this gives 80, so f[4] is -40.
    // Likewise y 0 gives 260, so f[5] is 260.
    alerts.getFrameRect(rect, 3, 120, 0, 1);
    assertArrayEquals("mirrored around x", new int[] { 80, 260, 80, 30 }, rect);
    assertTrue(alerts.getFrameTicks(3, 0) > 0);
    Assets.releaseSheet();
  }

  @Test
  public void fontWrapsWithinWidthAndAtBars() {
    Sprite font = new Sprite();
    font.loadFont("/jy.png");
    font.setPalette(GameScreen.PALETTE);
    String text = "四次约会，四段故事。能否打动她的心|就看你了！";
    // A new line starts before the char that would overflow 60, but never on an empty line. A '|'
    // starts one right after it.
    short[] lines = font.wrapText(text, 60);
    assertEquals(0, lines[0]);
    assertEquals(text.length(), lines[lines.length - 1]);
    for (int i = 0; i + 1 < lines.length; i++) {
      font.measureText(text.substring(lines[i], lines[i + 1]), null);
      assertTrue("line " + i + " fits", Sprite.measuredWidth <= 60);
      assertTrue("no empty line", lines[i + 1] > lines[i]);
    }
    int bar = text.indexOf('|') + 1;
    boolean breaksAtBar = false;
    // One line must start right after the '|'.
    for (short start : lines) {
      breaksAtBar |= start == bar;
    }
    assertTrue(breaksAtBar);

    font.measureText("我", null);
    int one = Sprite.measuredWidth;
    assertTrue("a real glyph", one > 8);
    font.measureText("我我", null);
    assertEquals(2 * one, Sprite.measuredWidth);
    // Empty text gives {0, 0}: count stays 1, and the end is length 0.
    assertNotNull(font.wrapText("", 60));
  }

  @Test
  public void fontLoadsFromShortReadsAndAnUnloadedFontMeasuresNothing() throws Exception {
    // BitmapFont and Assets again, over resource streams that give one byte a read
    ClassLoader shortReads = new ClassLoader(EngineRulesTest.class.getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals("BitmapFont") && !name.equals("Assets")) {
          return super.loadClass(name, resolve);
        }
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
          try {
            // Uses the parent's class bytes. BitmapFont defined here then links to this loader's
            // Assets.
            byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
            loaded = defineClass(name, code, 0, code.length);
          } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
          }
        }
        return loaded;
      }

      @Override
      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(getParent().getResourceAsStream(name)) {
          @Override
          public int read(byte[] b, int off, int len) throws IOException {
            // Caps every bulk read at one byte, so a loader that expects read to fill its buffer
            // would get wrong data.
            return super.read(b, off, Math.min(len, 1));
          }
        };
      }
    };
    // Reached by reflection because this BitmapFont is a different class from the test's
    // BitmapFont.
    Object font = shortReads.loadClass("BitmapFont").getConstructor(String.class).newInstance("/jy.png");
    Method width = font.getClass().getMethod("getCharWidth", char.class);
    BitmapFont whole = new BitmapFont("/jy.png");
    for (char c : "约会A~".toCharArray()) {
      assertEquals("width of " + c, whole.getCharWidth(c), width.invoke(font, c));
    }

    // A missing file and the no-argument constructor both measure 0.
    assertEquals(0, new BitmapFont("/none.png").getCharWidth('A'));
    assertEquals(0, new BitmapFont().getCharWidth('A'));
  }
}
