/*
 * Builds the game's binary resources from text tables and story scripts, encoding each into
 * length-prefixed byte layouts. While encoding, it collects every visible character the texts use
 * into one shared sorted set. main must read all tables and missions before calling font, because
 * the font receives only glyphs for that set plus printable ASCII. Sprite packs are outlined
 * placeholder rectangles drawn side by side into one PNG per sprite, preceded by frame and
 * animation tables. pack wraps several such byte arrays behind a count and a length table, and
 * midi writes a fixed note list as a one-track MIDI file.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources from the plain texts and stories beside this file:
 * the sprite packs F3/F4/F5.png (blank placeholder frames), the text tables FMT.png, the font jy.png
 * (rendered from WenQuanYi Micro Hei, Debian's fonts-wqy-microhei), title.mid and the missions mm0-3.bin.
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
  /**
   * Files.write does not create directories, so this directory must already exist.
   */
  static final Path OUT = Path.of("src/main/resources");
  static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";
  /**
   * Glyph cell height in pixels; glyph images are CELL + 4 wide, and the font header stores CELL
   * as one byte.
   */
  static final int CELL = 15;

  public static void main(String[] args) throws Exception {
    // Sorted, so font writes glyphs in ascending char order; textTable, mission and font all share
    // this set.
    TreeSet<Character> chars = new TreeSet<>();
    byte[][] tables = new byte[3][];
    for (int t = 0; t < 3; t++) {
      tables[t] = textTable(Path.of("tools/texts/fmt" + t + ".txt"), chars);
    }
    Files.write(OUT.resolve("FMT.png"), pack(tables));
    for (int m = 0; m < 4; m++) {
      Files.write(OUT.resolve("mm" + m + ".bin"), mission(Path.of("tools/story/mm" + m + ".txt"), chars));
    }
    // Printable ASCII is added whether or not any text used it; space is never added, here or in
    // addChars.
    for (char c = '!'; c <= '~'; c++) {
      chars.add(c);
    }
    Files.write(OUT.resolve("jy.png"), font(chars));
    Files.write(OUT.resolve("title.mid"), midi());

    // F3: 0 title, 1 UI (frames 7-14 menu entries, 74 in-game menu, 75/76 soft keys, 77 menu icon)
    int[][] ui = new int[78][];
    ui[0] = box(16, 16, -8, 0);
    ui[1] = blank();
    ui[2] = box(60, 10, -30, 0);
    ui[3] = box(50, 10, -25, 0);
    ui[4] = box(240, 80, -120, -80);
    ui[5] = box(240, 70, -120, 0);
    ui[6] = box(230, 66, -115, 0);
    for (int i = 7; i <= 14; i++) {
      ui[i] = box(120, 30, -60, 0);
    }
    ui[15] = box(20, 20, -10, -10);
    // Indexes 16 to 73 stay null; sprite turns them into 1x1 blank frames so later frame indexes
    // keep their positions.
    ui[74] = box(240, 320, 0, 0);
    ui[75] = box(30, 20, 0, -20);
    ui[76] = box(30, 20, -30, -20);
    ui[77] = box(30, 20, -30, -20);
    Files.write(OUT.resolve("F3.png"), pack(
        sprite(new int[][] { box(240, 320, 0, 0), box(240, 320, 0, 0), box(120, 20, -60, -10), blank() },
            new int[][] { { 0 }, { 2, 3 }, { 1 } }),
        sprite(ui, new int[][] { { 0, 1 }, { 2, 2, 2, 2, 2 }, { 3, 3, 3, 3, 3 }, { 15 }, { 4 }, { 5 }, { 6 } })));

    // F4: 0-3 splash logos and heroines, 4 place choice, 5-8 places, 9 complete, 10 failed, 11 alerts
    int[][] alerts = new int[26][];
    // Alert frames 4 to 24 stay null and become blanks.
    for (int i = 0; i < 3; i++) {
      alerts[i] = box(100, 40, -50, -20);
    }
    alerts[3] = box(80, 30, -40, 260);
    alerts[25] = box(20, 8, 0, 0);
    byte[][] f4 = new byte[12][];
    for (int i = 0; i < 4; i++) {
      f4[i] = sprite(new int[][] { box(120, 200, -60, 0), box(120, 200, -60, 0), box(120, 200, -60, 0) },
          new int[][] { { 0 }, { 1 }, { 2 } });
      f4[5 + i] = full();
    }
    // the place choice: each place a quarter of the screen
    f4[4] = sprite(new int[][] { box(120, 150, 0, 0), box(120, 150, 120, 0), box(120, 150, 0, 150),
        box(120, 150, 120, 150) }, new int[][] { { 0 }, { 1 }, { 2 }, { 3 } });
    f4[9] = full();
    f4[10] = full();
    f4[11] = sprite(alerts, new int[][] { { 0 }, { 1 }, { 2 }, { 3 } });
    Files.write(OUT.resolve("F4.png"), pack(f4));

    // F5: bonus games: 0/1 mode-2 icons, 2 mode-3 bar, 3 mode-0 bar, 4 mode-1 bars, 5 mode-1 backdrop,
    // 6 intro/win/lose, 7 centre icon
    byte[] icons = sprite(new int[][] { box(60, 40, -30, 0) }, new int[][] { { 0 }, { 0 }, { 0, 0 }, { 0, 0 } });
    byte[] bar = sprite(new int[][] { box(20, 100, -10, -50) }, new int[][] { { 0, 0, 0, 0, 0 } });
    Files.write(OUT.resolve("F5.png"), pack(icons, icons, bar, bar,
        sprite(new int[][] { box(20, 60, -10, -60), box(200, 12, -100, 4) },
            new int[][] { { 0, 0, 0 }, { 1, 1, 1, 1, 1 } }),
        full(),
        sprite(new int[][] { box(120, 60, -60, -30) }, new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } }),
        sprite(new int[][] { box(30, 30, -15, -30) }, new int[][] { { 0 } })));
  }

  static int[] box(int w, int h, int ox, int oy) {
    return new int[] { w, h, ox, oy, 1 };
  }

  static int[] blank() {
    return new int[] { 1, 1, 0, 0, 0 };
  }

  static byte[] full() throws IOException {
    return sprite(new int[][] { box(240, 320, 0, 0) }, new int[][] { { 0 } });
  }

  // frames (width, height, offset x, offset y, outlined) side by side in one PNG; unset frames are blank,
  // full-screen ones opaque black
  static byte[] sprite(int[][] frames, int[][] anims) throws IOException {
    // Width is the sum of frame widths and height the tallest frame, at least 1; e.g. three
    // 120x200 frames give a 360x200 image.
    int w = 0, h = 1;
    for (int i = 0; i < frames.length; i++) {
      // Nulls are replaced in the caller's array itself.
      if (frames[i] == null) {
        frames[i] = blank();
      }
      w += frames[i][0];
      h = Math.max(h, frames[i][1]);
    }
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0x808080));
    g.setStroke(new BasicStroke(1));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(frames.length);
    int x = 0;
    for (int[] f : frames) {
      // Only frames exactly 240x320 are filled black; the grey colour is restored so later
      // outlines stay grey.
      if (f[0] == 240 && f[1] == 320) {
        g.setColor(Color.BLACK);
        g.fillRect(x, 0, f[0], f[1]);
        g.setColor(new Color(0x808080));
      }
      // Drawing width - 1 by height - 1 keeps the outline inside the frame's own column;
      // unoutlined blanks stay transparent.
      if (f[4] == 1) {
        g.drawRect(x, 0, f[0] - 1, f[1] - 1);
      }
      // Per frame, six shorts: x in the strip, y (always 0), width, height and the two offsets.
      for (int v : new int[] { x, 0, f[0], f[1], f[2], f[3] }) {
        out.writeShort(v);
      }
      x += f[0];
    }
    out.writeShort(anims.length);
    // Each animation is a step count, then per step a frame index short followed by a constant
    // byte 2.
    for (int[] a : anims) {
      out.writeShort(a.length);
      for (int f : a) {
        out.writeShort(f);
        out.writeByte(2);
      }
    }
    // The PNG is encoded separately so its byte length can be written before it.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    out.writeInt(png.size());
    out.write(png.toByteArray());
    return bytes.toByteArray();
  }

  /**
   * Layout: short count, then every length as an int, then the bodies back to back; e.g. entries
   * of 10 and 20 bytes give a 10-byte header with bodies at offsets 10 and 20.
   */
  static byte[] pack(byte[]... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(entries.length);
    for (byte[] e : entries) {
      out.writeInt(e.length);
    }
    for (byte[] e : entries) {
      out.write(e);
    }
    return bytes.toByteArray();
  }

  // lines "index=text"; indexes not given are empty
  static byte[] textTable(Path file, TreeSet<Character> chars) throws IOException {
    List<String> texts = new ArrayList<>();
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      int eq = line.indexOf('=');
      // Lines without '=' are skipped, and so are lines starting with '#' even if they contain
      // '='.
      if (eq < 0 || line.startsWith("#")) {
        continue;
      }
      // Gaps are filled with empty strings and a repeated index keeps the later text; e.g. indexes
      // 0 and 3 give four entries, 1 and 2 empty.
      int index = Integer.parseInt(line.substring(0, eq).trim());
      while (texts.size() <= index) {
        texts.add("");
      }
      texts.set(index, line.substring(eq + 1));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(texts.size());
    for (String t : texts) {
      // writeUTF writes a two-byte length and modified UTF-8, so each text must fit in 65535
      // encoded bytes.
      out.writeUTF(t);
      addChars(t, chars);
    }
    return bytes.toByteArray();
  }

  static void addChars(String s, TreeSet<Character> chars) {
    for (char c : s.toCharArray()) {
      // Spaces, control characters and '|' never get a glyph.
      if (c > ' ' && c != '|') {
        chars.add(c);
      }
    }
  }

  // the story in plain form to MapData.loadLevel's format; one item a line, numbers then text:
  // name N; health MAX THRESHOLD; cell KIND FLAGS NEXT MODE ARG; section MODE ARG, then its lines:
  // say SPEAKER ANIMATION TEXT; group MODE ARG TEXT, then option MODE ARG HEALTH TEXT;
  // actor MODE ARG ALTMODE ALTARG HEALTH ALTHEALTH TYPE DIFFICULTY VARIANT TEXT
  static byte[] mission(Path file, TreeSet<Character> chars) throws IOException {
    // head collects the name and health bytes, then each of the four kinds as a count byte
    // followed by its records.
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    ByteArrayOutputStream[] parts = new ByteArrayOutputStream[4];
    int[] counts = new int[4];
    ByteArrayOutputStream subs = null;
    int subCount = 0;
    List<String> kinds = List.of("cell", "section", "group", "actor");
    int current = -1;
    for (int i = 0; i < 4; i++) {
      parts[i] = new ByteArrayOutputStream();
    }
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      String[] w = line.split(" +", 2);
      String[] v = w.length > 1 ? w[1].split(" +") : new String[0];
      int kind = kinds.indexOf(w[0]);
      if (w[0].equals("name")) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so this length and every
        // number below take one byte each.
        byte[] name = w[1].getBytes(StandardCharsets.UTF_8);
        head.write(name.length);
        head.write(name);
        addChars(w[1], chars);
      } else if (w[0].equals("health")) {
        head.write(Integer.parseInt(v[0]));
        head.write(Integer.parseInt(v[1]));
      } else if (w[0].equals("say") || w[0].equals("option")) {
        int n = w[0].equals("say") ? 2 : 3;
        for (int i = 0; i < n; i++) {
          subs.write(Integer.parseInt(v[i]));
        }
        // Splitting with limit n + 1 leaves the text with its inner spaces; e.g. "say 1 4 Hello
        // there" yields "Hello there".
        writeText(subs, w[1].split(" +", n + 1)[n], chars);
        subCount++;
      } else if (kind >= 0) {
        // The previous section or group gets its sub-item count and bytes before the new item
        // starts, so sub-items sit right after their owner.
        flush(parts, current, subs, subCount);
        current = kind;
        counts[kind]++;
        // Number counts per kind: cell 5, section 2, group 2, actor 9.
        int n = new int[] { 5, 2, 2, 9 }[kind];
        if (kind > 0) {
          // Every kind except cell starts its record with a zero byte.
          parts[kind].write(0);
        }
        for (int i = 0; i < n; i++) {
          parts[kind].write(Integer.parseInt(v[i]));
        }
        if (kind >= 2) {
          writeText(parts[kind], w[1].split(" +", n + 1)[n], chars);
        }
        subs = new ByteArrayOutputStream();
        subCount = 0;
      } else {
        throw new IOException(file + ": " + line);
      }
    }
    // The last section or group still needs its sub-items written.
    flush(parts, current, subs, subCount);
    for (int i = 0; i < 4; i++) {
      head.write(counts[i]);
      head.write(parts[i].toByteArray());
    }
    return head.toByteArray();
  }

  /**
   * Only sections and groups carry sub-items; say or option lines under a cell or actor are
   * dropped, and kind -1 writes nothing.
   */
  static void flush(ByteArrayOutputStream[] parts, int kind, ByteArrayOutputStream subs, int subCount) {
    if (kind == 1 || kind == 2) {
      parts[kind].write(subCount);
      parts[kind].writeBytes(subs.toByteArray());
    }
  }

  static void writeText(ByteArrayOutputStream out, String text, TreeSet<Character> chars) {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    // The length goes in two bytes, high byte first, followed by standard UTF-8 bytes.
    out.write(b.length >> 8);
    out.write(b.length);
    out.writeBytes(b);
    addChars(text, chars);
  }

  // BitmapFont's format: glyph count (little endian), cell size, 2 bits a pixel, then each glyph:
  // char (little endian), advance, pixels row by row (1 text, 2 outline)
  static byte[] font(TreeSet<Character> chars) throws Exception {
    Font font = Font.createFonts(new File(FONT))[0].deriveFont(12f);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The glyph count is written low byte first.
    out.write(chars.size() & 0xFF);
    out.write(chars.size() >> 8);
    out.write(CELL);
    out.write(2);
    for (char c : chars) {
      BufferedImage img = new BufferedImage(CELL + 4, CELL, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setFont(font);
      FontMetrics m = g.getFontMetrics();
      g.setColor(Color.WHITE);
      // Drawn white on black with its baseline at y = 12, one pixel in from the left edge.
      g.drawString(String.valueOf(c), 1, 12);
      // Two extra columns leave room for the outline, capped at the image width of 19.
      int adv = Math.min(m.charWidth(c) + 2, CELL + 4);
      int[] px = new int[adv * CELL];
      for (int y = 0; y < CELL; y++) {
        for (int x = 0; x < adv; x++) {
          // Blue above 127 marks a text pixel (1).
          if ((img.getRGB(x, y) & 0xFF) > 127) {
            px[y * adv + x] = 1;
          }
        }
      }
      for (int y = 0; y < CELL; y++) {
        for (int x = 0; x < adv; x++) {
          // An empty pixel becomes outline (2) if it touches a text pixel among its eight
          // neighbours; testing only for 1 keeps outlines from spreading outward from other
          // outline pixels.
          for (int d = 0; d < 9 && px[y * adv + x] == 0; d++) {
            int nx = x + d % 3 - 1, ny = y + d / 3 - 1;
            if (nx >= 0 && ny >= 0 && nx < adv && ny < CELL && px[ny * adv + nx] == 1) {
              px[y * adv + x] = 2;
            }
          }
        }
      }
      // Four pixels a byte plus one spare; e.g. advance 10 gives 150 pixels, 37 full bytes with 2
      // pixels left over, so 38 bytes.
      byte[] data = new byte[1 + (adv * CELL >> 2)];
      for (int i = 0; i < px.length; i++) {
        // Pixel i goes into byte i / 4 at bit 2 * (i % 4), lowest bits first.
        data[i >> 2] |= (px[i] == 0 ? 0 : px[i]) << ((i & 3) << 1);
      }
      out.write(c & 0xFF);
      out.write(c >> 8);
      out.write(adv);
      out.write(data);
    }
    return out.toByteArray();
  }

  // a short tune: a MIDI file of one track
  static byte[] midi() {
    int[] notes = { 60, 64, 67, 72, 67, 64, 65, 69, 72, 69, 65, 62, 67, 71, 74, 71, 60 };
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    // Delta 0, program change on channel 0 to program 0.
    track.writeBytes(new byte[] { 0, (byte) 0xC0, 0 });
    for (int n : notes) {
      // Each note: note-on at velocity 80, then after 48 ticks (an eighth note at 96 per quarter)
      // a note-off.
      track.writeBytes(new byte[] { 0, (byte) 0x90, (byte) n, 80, 48, (byte) 0x80, (byte) n, 0 });
    }
    // End-of-track meta event.
    track.writeBytes(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes("MThd".getBytes());
    // Header length 6, format 0, one track, 96 ticks per quarter note.
    out.writeBytes(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
    out.writeBytes("MTrk".getBytes());
    int n = track.size();
    // Track length, big-endian.
    out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
    out.writeBytes(track.toByteArray());
    return out.toByteArray();
  }
}
