/*
 * Runs a fixed-rate frame loop on its own thread and lets subclasses supply update and render. It
 * turns device key codes into game-key bit masks, which are latched once per frame so a press is
 * seen for exactly one update. It also reads packed resources into byte arrays and text tables,
 * and saves one byte record per record-store name. Key state is shared between the event thread
 * and the loop, and is guarded by the class lock.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Engine base: the frame loop, game keys, packs and text tables, drawing helpers and records.
abstract class Assets extends Canvas implements Runnable {
  /**
   * Set only by paint, so the static draw helpers that use it work only during render.
   */
  static Graphics graphics = null;
  static int width = 240;
  static int height = 320;
  static int deltaTime = 0;
  /**
   * The run loop ends once this is -1.
   */
  static int exitCode = 0;
  static int renderFlags = 0;
  static boolean interrupted = false;

  // about 16 frames a second
  private static final int FRAME_MILLIS = 62;

  /**
   * The constructor's second argument must be a Display, or the cast throws.
   */
  private final Display display;

  private static long lastFrameTime = 0L;

  // game keys as bit masks: held, pressed since the last frame, pressed this frame, disabled
  private static int keysDown = 0;
  private static int keysHit = 0;
  private static int framePressed = 0;
  private static int keysDisabled = 0;
  private static int lastKey = -1;
  private static int frameKey = -1;

  private static byte[][] sheet = null;
  private static String[] texts = new String[0];

  Assets(Object parent, Object data) {
    display = (Display) data;
  }

  /**
   * Takes the screen size only after full-screen mode is on. It then starts the loop thread, so
   * update must be ready before this is called.
   */
  final void initialize() {
    setFullScreenMode(true);
    display.setCurrent(this);
    width = getWidth();
    height = getHeight();
    lastFrameTime = System.currentTimeMillis();
    new Thread(this).start();
  }

  protected void resume() {
    interrupted = false;
  }

  protected void pause() {
    interrupted = true;
  }

  public abstract void update();

  abstract void render();

  public void paint(Graphics g) {
    graphics = g;
    render();
  }

  public final void run() {
    while (exitCode != -1) {
      long start = System.currentTimeMillis();
      // The first frame measures from initialize, not from zero.
      deltaTime = (int) (start - lastFrameTime);
      lastFrameTime = start;
      latchKeys();
      update();
      repaint();
      serviceRepaints();
      // If a frame overran its 62 ms, the loop still sleeps 1 ms so other threads can run.
      long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException ex) {
      }
    }
  }

  // the keys pressed since the last frame become this frame's keys
  static synchronized void latchKeys() {
    // A key pressed and released between two frames is still seen: keysHit keeps it even though
    // keysDown is already cleared.
    framePressed = keysHit;
    frameKey = lastKey;
    keysHit = 0;
    lastKey = -1;
  }

  /**
   * The result is the index of the first entry in JYWrapper.keys that matches the code, so digit
   * code 53 gives game key 11. A disabled key gives -1, as does an unknown code, and both are
   * dropped by the callers.
   */
  private static int gameKey(int code) {
    for (int i = 0; i < JYWrapper.keys.length; i++) {
      if (JYWrapper.keys[i] == code) {
        return (keysDisabled >> i & 1) != 0 ? -1 : i;
      }
    }
    return -1;
  }

  /**
   * The last press before a latch decides frameKey. Every press still sets its bit.
   */
  protected void keyPressed(int code) {
    synchronized (Assets.class) {
      int key = gameKey(code);
      if (key >= 0) {
        keysDown |= 1 << key;
        keysHit |= 1 << key;
        lastKey = key;
      }
    }
  }

  /**
   * Clears only the held bit. The hit bit stays until the next latch.
   */
  protected void keyReleased(int code) {
    synchronized (Assets.class) {
      int key = gameKey(code);
      if (key >= 0) {
        keysDown &= ~(1 << key);
      }
    }
  }

  static int pollKey() {
    return frameKey;
  }

  static boolean wasPressed(int key) {
    return (framePressed >> key & 1) != 0;
  }

  static boolean isDown(int key) {
    return (keysDown >> key & 1) != 0;
  }

  static void setKeyEnabled(int key, boolean enabled) {
    if (enabled) {
      keysDisabled &= ~(1 << key);
    } else {
      keysDisabled |= 1 << key;
    }
  }

  static InputStream open(String path) {
    return Assets.class.getResourceAsStream(path);
  }

  // a pack: entry count, the length of each entry, then the entries
  private static byte[][] readPack(String path) {
    // Reads all the lengths before any body, so the header must list every length first. A missing
    // resource or a short file ends as a RuntimeException naming the path.
    try {
      DataInputStream in = new DataInputStream(open(path));
      byte[][] entries = new byte[in.readShort()][];
      for (int i = 0; i < entries.length; i++) {
        entries[i] = new byte[in.readInt()];
      }
      for (int i = 0; i < entries.length; i++) {
        in.readFully(entries[i]);
      }
      in.close();
      return entries;
    } catch (Exception ex) {
      throw new RuntimeException(path + ": " + ex);
    }
  }

  static void loadSheet(String path) {
    sheet = readPack(path);
  }

  static byte[] readResource(int index) {
    return sheet[index];
  }

  static void releaseSheet() {
    sheet = null;
  }

  // text table n of a pack: a count, then each text as UTF
  static void loadTexts(String path, int n) {
    // Reads the whole pack just to take entry n.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(readPack(path)[n]));
    try {
      String[] table = new String[in.readShort()];
      for (int i = 0; i < table.length; i++) {
        table[i] = in.readUTF();
      }
      // The table is swapped in only after every string is read, so a failure keeps the old table.
      texts = table;
    } catch (IOException ex) {
      throw new RuntimeException(path + " " + n + ": " + ex);
    }
  }

  static String getText(int i) {
    // Indexes at or past the end give "". A negative index is not checked and throws.
    return i < texts.length ? texts[i] : "";
  }

  static void loadAssets() {
    // Table 0 is the startup table, and the tests put it back after switching.
    loadTexts("/FMT.png", 0);
  }

  static void setClip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  static void fillRect(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  static void drawRect(int x, int y, int w, int h) {
    graphics.drawRect(x, y, w, h);
  }

  static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
    graphics.fillRoundRect(x, y, w, h, arcW, arcH);
  }

  /**
   * Each store holds a single record, id 1. The first write adds it and later writes overwrite it.
   * Failures are printed, not thrown.
   */
  static void writeRecord(String name, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Gives null when the store does not exist, because it is opened without create. It also gives
   * null when the store is empty or any read fails.
   */
  static byte[] readRecord(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
      store.closeRecordStore();
      return data;
    } catch (Exception ex) {
      return null;
    }
  }
}
