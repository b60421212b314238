import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: frames cut from one image and animations of those frames; or a text font over a BitmapFont.
final class Sprite {
  // the width of the text last measured by measureText
  static int measuredWidth = 0;

  int animCount = 0;
  int typeFlag = 0;

  // per frame: x, y, width and height in the image, then the offset from the point it is drawn at
  private short[][] frames = null;
  private short[][] animFrames = null;
  private byte[][] animTicks = null;
  private byte[] imageData = null;
  private int imageOffset = 0;
  private int imageLength = 0;
  private Image image = null;

  private BitmapFont font = null;
  private int[] palette = null;
  private String wrappedText = null;

  // frame count, frames, animation count, animations (frame, ticks), image length, PNG image
  final void load(byte[] data, int offset) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
    try {
      frames = new short[in.readShort()][6];
      for (int i = 0; i < frames.length; i++) {
        for (int j = 0; j < 6; j++) {
          frames[i][j] = in.readShort();
        }
      }
      animCount = in.readShort();
      animFrames = new short[animCount][];
      animTicks = new byte[animCount][];
      for (int i = 0; i < animCount; i++) {
        animFrames[i] = new short[in.readShort()];
        animTicks[i] = new byte[animFrames[i].length];
        for (int j = 0; j < animFrames[i].length; j++) {
          animFrames[i][j] = in.readShort();
          // Each animation frame is a frame index followed by its tick count in one byte.
          animTicks[i][j] = in.readByte();
        }
      }
      imageLength = in.readInt();
      // The offset is counted from the start of data, not from offset: with a 1000-byte array and
      // 800 bytes left, the PNG starts at 200.
      imageOffset = data.length - in.available();
      // The array is kept only until the image is built, so buildImage must come before
      // finishLoad.
      imageData = data;
    } catch (IOException ex) {
      throw new RuntimeException("sprite: " + ex);
    }
  }

  // builds the image the frames are cut from
  final void buildImage(int palette, int firstFrame, int lastFrame, int unused) {
    // The image is built once, and the arguments are not used.
    if (image == null) {
      image = Image.createImage(imageData, imageOffset, imageLength);
    }
  }

  final void finishLoad() {
    imageData = null;
  }

  final void dispose() {
    image = null;
    frames = null;
    animFrames = null;
    animTicks = null;
    font = null;
  }

  final int getFrameCount(int anim) {
    return animFrames[anim].length;
  }

  final int getFrameTicks(int anim, int aframe) {
    return animTicks[anim][aframe];
  }

  final void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int unusedX, int unusedY) {
    drawFrame(g, animFrames[anim][aframe], x, y, flags, unusedX, unusedY);
  }

  // flag 1 mirrors the frame around x
  final void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedX, int unusedY) {
    short[] f = frames[frame];
    if ((flags & 1) != 0) {
      // Anchor 20 is TOP | LEFT. When mirrored, the offset is taken to the left: with offset 4,
      // width 10 and x 100, the frame covers 104 to 114 plain and 86 to 96 mirrored.
      g.drawRegion(image, f[0], f[1], f[2], f[3], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x - f[4] - f[2], y + f[5], 20);
    } else {
      g.drawRegion(image, f[0], f[1], f[2], f[3], javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + f[4], y + f[5], 20);
    }
  }

  final void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
    short[] f = frames[frame];
    // This must place the frame exactly where drawFrame does.
    rect[0] = (flags & 1) != 0 ? x - f[4] - f[2] : x + f[4];
    rect[1] = y + f[5];
    rect[2] = f[2];
    rect[3] = f[3];
  }

  final void loadFont(String path) {
    font = new BitmapFont(path);
  }

  final void setPalette(int[] colors) {
    palette = colors;
  }

  // takes colour pair n of the palette: text colour, outline colour (-1: none)
  final void setFont(int n) {
    // Pair n is entries 2n and 2n+1 of the palette.
    font.setForeColor(palette[n * 2]);
    font.setBackColor(palette[n * 2 + 1]);
  }

  private int textWidth(String s, int from, int to) {
    int w = 0;
    for (int i = from; i < to; i++) {
      w += font.getCharWidth(s.charAt(i));
    }
    return w;
  }

  final void drawText(Graphics g, String s, int x, int y, int anchor, boolean unused) {
    int w = textWidth(s, 0, s.length());
    if ((anchor & Graphics.HCENTER) != 0) {
      // The width is halved by integer division: a 25-pixel text centred moves 12 to the left.
      x -= w / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= font.getCellSize() / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= font.getCellSize();
    }
    // MicroEmulator's drawRGB does not clip: a character not wholly on the screen is left out
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (x < 0 || y < 0 || x + font.getCharWidth(c) > Assets.width || y + font.getCellSize() > Assets.height) {
        // A skipped character still advances x, so the characters after it keep their places.
        x += font.getCharWidth(c);
      } else {
        x += font.drawChar(g, c, x, y);
      }
    }
  }

  // breaks s into lines no wider than width ('|' ends a line): the start of each line, then the end
  final short[] wrapText(String s, int width) {
    wrappedText = s;
    // There is at most one new line per character plus the first. starts[0] stays 0.
    short[] starts = new short[s.length() + 2];
    int count = 1;
    int lineWidth = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int w = font.getCharWidth(c);
      // A break happens only on a line that already has something on it, so a character wider than
      // width sits alone and no line is ever empty.
      if (lineWidth + w > width && lineWidth > 0) {
        starts[count++] = (short) i;
        lineWidth = 0;
      }
      lineWidth += w;
      // The bar stays on the line it ends. A bar at the very end starts no further line.
      if (c == '|' && i + 1 < s.length()) {
        starts[count++] = (short) (i + 1);
        lineWidth = 0;
      }
    }
    short[] lines = new short[count + 1];
    System.arraycopy(starts, 0, lines, 0, count);
    // Line k spans lines[k] to lines[k+1]. An empty text gives {0, 0}: one empty line.
    lines[count] = (short) s.length();
    return lines;
  }

  // draws count lines (-1: all) from firstLine, at most maxChars characters (-1: all)
  final void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int count,
      int anchor, int maxChars) {
    if (count < 0) {
      count = lines.length - 1 - firstLine;
    }
    int lineHeight = font.getCellSize() + 2;
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= count * lineHeight / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= count * lineHeight;
    }
    // The vertical anchor is already applied, so every line is drawn from its top.
    anchor = anchor & (Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
    for (int i = firstLine; i < firstLine + count; i++) {
      int end = lines[i + 1];
      if (maxChars >= 0 && end > lines[firstLine] + maxChars) {
        end = Math.max(lines[i], lines[firstLine] + maxChars);
      }
      drawText(g, s.substring(lines[i], end), x, y, anchor, true);
      y += lineHeight;
    }
  }

  final void drawLines(Graphics g, short[] lines, int x, int y, int anchor) {
    // This uses the text of the last wrapText call, so lines must come from that call.
    drawWrappedText(g, wrappedText, lines, x, y, 0, -1, anchor, -1);
  }

  // measures the width of s into measuredWidth (the ticker's run)
  final void measureText(String s, short[] unusedLines) {
    measuredWidth = textWidth(s, 0, s.length());
  }
}
