/*
 * Loads a packed bitmap font resource and draws one character at a time through Graphics.drawRGB.
 * loadFont reads a header (glyph count, square cell size, bits per pixel), then for each glyph a
 * character code, an advance width and packed pixel bytes, joining all bitmaps into bitmapData
 * indexed by glyphOffsets. drawChar looks the character up in charString and decodeGlyph unpacks
 * it into the shared pixelBuffer with the current colors before drawing. Until a load succeeds,
 * characters other than space and '|' measure and draw as zero width.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{

	private byte bitmapData[];

	private char glyphChars[];

	private int foreColor;

	private int backColor;

	private boolean hasBackColor;

	/**
	 * With a fully opaque alpha byte, as here, decodeGlyph leaves colors untouched; any other
	 * alpha replaces the color of every non-transparent pixel with this value.
	 */
	private int outlineColor = 0xFF000000;

	private int glyphCount;

	/**
	 * Holds glyphCount + 1 start positions, so glyph i occupies bytes glyphOffsets[i] up to
	 * glyphOffsets[i + 1] of bitmapData.
	 */
	private int glyphOffsets[];

	/**
	 * Advance width in pixels per glyph; it is also the row length of the decoded glyph, which is
	 * cellSize rows high.
	 */
	private byte glyphAdvances[];

	private int cellSize;

	private int bitDepth;

	/**
	 * Set from bitDepth: pixelShift turns a pixel index into a byte index, pixelMask and maskShift
	 * give the bit position inside that byte, and valueMask isolates one pixel's value.
	 */
	private int pixelShift, pixelMask, valueMask, maskShift;

	private boolean loaded = false;

	private String charString;

	/**
	 * Scratch buffer reused by every drawChar, sized for two full cells.
	 */
	private int pixelBuffer[];

	public int spaceWidth;

	private int spacing;

	private int instanceId;

	private static int unusedCount = 0;

	private static int instanceCount = 0;

	public static int defaultSpacing = 0;

	public BitmapFont()
	{
		instanceId = ++instanceCount;
	}

	public BitmapFont(String gameResourceName)
	{
		instanceId = ++instanceCount;

		loadFont(gameResourceName);

	}

	private boolean loadFont(String resourceName)
	{

		foreColor = 0xFF000000;
		backColor = 0xFF000000;
		hasBackColor = true;

		bitDepth = 1;
		spaceWidth = 6;

		int bytes = 0, bits = 0;

		if (resourceName.charAt(0) != '/') {
			resourceName = '/' + resourceName;
		}
		
		try {

			InputStream in = Assets.open(resourceName);

			if (in == null) {
				return false;
			}

			// number of glyphs
			bytes = in.read();
			if (bytes == -1) {
				return false;
			}
			bits = in.read();
			if (bits == -1) {
				return false;
			}
			// Little-endian 16-bit count, low byte first: bytes 0x2C, 0x01 give 300.
			glyphCount = bytes | (bits << 8);

			glyphChars = new char[glyphCount];
			glyphAdvances = new byte[glyphCount];
			
			// glyph cell size (width = height)
			cellSize = in.read();

			if (cellSize == -1) {
				return false;
			}

			
			pixelBuffer = new int[(cellSize * cellSize) << 1];

		
			// bits per pixel
			bitDepth = in.read();

			// At 1 bit per pixel pixelShift is 3 (eight pixels per byte); at 2 bits it is 2 (four
			// per byte). Any depth other than 1 takes the 2-bit masks.
			pixelShift = 4 - bitDepth;
			if (bitDepth == 1) {
				pixelMask = 7;
				valueMask = 1;
				maskShift = 0;
			} else {
				pixelMask = 3;
				valueMask = 3;
				maskShift = 1;
			}

			glyphOffsets = new int[glyphCount + 1];
			glyphOffsets[0] = 0;

			ByteArrayOutputStream tempOutStream = new ByteArrayOutputStream();

			byte charBuffer[] = new byte[2];
			byte byteBuffer[] = new byte[1000];

			for (int i = 0; i < glyphCount; i++) {

				int result = in.read(charBuffer, 0, 2);
				if (result == 1) { // a read may return fewer bytes than asked for
					result = in.read(charBuffer, 1, 1);
				}

				if (result == -1) {
					return false;
				}
				glyphChars[i] = (char) ((charBuffer[0] & 0xFF) | ((charBuffer[1] & 0xFF) << 8));
				result = in.read();
				if (result == -1) {
					return false;
				}
				glyphAdvances[i] = (byte) result;

				// One byte more than the exact quotient: advance 5 and cell 8 at 1 bit per pixel
				// give 1 + (40 >> 3) = 6 bytes.
				int len = 1 + ((glyphAdvances[i] * cellSize) >> pixelShift);

				result = 0;
				// Repeats until len bytes have arrived; -1 ends the loop and fails the load below.
				for (int n = 0; n < len && result != -1; n += result) {
					result = in.read(byteBuffer, n, len - n);
				}
				glyphOffsets[i + 1] = glyphOffsets[i] + len;

				tempOutStream.write(byteBuffer, 0, len);

				if (result == -1) {
					return false;
				}
			}

			in.close();

			bitmapData = tempOutStream.toByteArray();
			tempOutStream.close();

			// Lookup goes through this string, so position i matches glyphAdvances[i] and
			// glyphOffsets[i]; for a repeated code the first entry wins.
			charString = new String(glyphChars);

			loaded = true;

			return true;

		} catch (Exception e) {
			return false;
		}

	}

	public final void setForeColor(int color)
	{
		foreColor = color | 0xFF000000; // Always be opaque
	}

	public final void setBackColor(int color)
	{

		if (color == -1) { // Use transparent bkg

			hasBackColor = false;

		} else { // Use non-transparent bkg

			hasBackColor = true;

			backColor = color | 0xFF000000; // Always be opaque
		}

	}

	public final int drawChar(Graphics g, char c, int x, int y)
	{
		// Space and '|' are answered before the loaded check: space advances by spaceWidth without
		// drawing, '|' takes no room, and an unknown character also returns 0.
		if (c == ' ') {
			return spaceWidth;
		} else if (c == '|') {
			return 0;
		}

		if (!loaded) {
			return 0;
		}

		int index = indexOf(c);

		if (index == -1) {
			return 0;
		}

		decodeGlyph(index, pixelBuffer);

		int width = glyphAdvances[index];

	
		// The decoded glyph is width pixels per row and cellSize rows; drawRGB uses its alpha, so
		// transparent pixels leave the background showing.
		g.drawRGB(pixelBuffer, 0, width, x, y, width, cellSize, true);

		return width;

	}

	public final void setSpacing(int value)
	{
		spacing = value;
	}

	public final int getCellSize()
	{
		return cellSize;
	}

	public final int getCharWidth(char c)
	{
		if (c == ' ') {
			return spaceWidth;
		} else if (c == '|') {
			return 0;
		}

		if (!loaded) {
			return 0;
		}

		int index = indexOf(c);

		if (index == -1) {
			return 0;
		}

		return glyphAdvances[index];

	}

	private int indexOf(char code)
	{
		return charString.indexOf(code);
	}

	private void decodeGlyph(int index, int pixels[])
	{
		int pixelCount = cellSize * glyphAdvances[index];

		if (pixels == null) {
			pixels = new int[pixelCount];
		}

		// Each pixel reads only its own bits, so walking from last to first gives the same result.
		for (int i = pixelCount; --i >= 0;) {

			int byteIndex = i >> pixelShift;
			int shift = (i & pixelMask) << maskShift;
			// Values are shifted down by one: at 1 bit, bit 1 gives 0 (foreground) and bit 0 gives
			// -1 (transparent); at 2 bits, 1 is foreground, 2 and 3 background, 0 transparent.
			// Pixel i at 1 bit is bit i & 7 of byte i >> 3.
			int c = ((bitmapData[glyphOffsets[index] + byteIndex] >> shift) & valueMask) - 1;

			// OR-ing 0x0F000000 into an already opaque color changes nothing, so drawn pixels stay
			// opaque.
			if (c == 0) {
				pixels[i] = foreColor | 0x0F000000;
			}

			else if (hasBackColor && c > 0) {

				pixels[i] = backColor | 0x0F000000;

			} else {
				pixels[i] = 0x00000000;
			}

			if (pixels[i] != 0 && (outlineColor & 0xFF000000) != 0xFF000000) {
				pixels[i] &= 0x00FFFFFF;
				pixels[i] |= outlineColor;
			}

		}

	}

}
