import java.util.Vector;

/**
 * Bitmap-font text, each glyph cut from one image through the SpriteSheet.
 */
public final class TextRenderer {

	private short image;
	private byte[] widths;
	private byte height;
	private char[] glyphs;
	private short[] offsets;

	/**
	 * @param image index of the font image, its glyphs side by side
	 * @param widths width of each glyph
	 * @param height line height
	 * @param glyphs the characters, in the image's order
	 */
	public TextRenderer(short image, byte[] widths, byte height, char[] glyphs) {
		this.image = image;
		this.widths = widths;
		this.height = height;
		this.glyphs = glyphs;
		offsets = new short[glyphs.length];
		for (int i = 1; i < glyphs.length; i++) {
			offsets[i] = (short) (offsets[i - 1] + widths[i - 1]);
		}
	}

	public final int lineHeight() {
		return height;
	}

	private int glyphIndex(char c) {
		for (int i = 0; i < glyphs.length; i++) {
			if (glyphs[i] == c) {
				return i;
			}
		}
		return -1;
	}

	private int textWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphIndex(text.charAt(i));
			if (glyph >= 0) {
				width += widths[glyph];
			}
		}
		return width;
	}

	public final void drawText(SpriteSheet sheet, int x, int y, String text) {
		for (int i = 0; i < text.length(); i++) {
			int glyph = glyphIndex(text.charAt(i));
			if (glyph >= 0) {
				sheet.drawInClip(image, x, y, widths[glyph], height, -offsets[glyph], 0);
				x += widths[glyph];
			}
		}
	}

	/**
	 * @param align 0 starting at x, 1 centred on x, 2 ending at x
	 */
	public final void drawText(SpriteSheet sheet, int x, int y, String text, byte align) {
		if (align == 1) {
			x -= textWidth(text) / 2;
		} else if (align == 2) {
			x -= textWidth(text);
		}
		drawText(sheet, x, y, text);
	}

	/**
	 * Breaks text into lines at '\n' and between words to fit the width.
	 */
	public final String[] wrap(char[] text, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length) {
			int end = start;
			int lineWidth = 0;
			int lastSpace = -1;
			while (end < text.length && text[end] != '\n') {
				int glyph = glyphIndex(text[end]);
				int w = glyph >= 0 ? widths[glyph] : 0;
				if (lineWidth + w > width && end > start) {
					break;
				}
				if (text[end] == ' ') {
					lastSpace = end;
				}
				lineWidth += w;
				end++;
			}
			if (end < text.length && text[end] != '\n' && text[end] != ' ' && lastSpace > start) {
				end = lastSpace;
			}
			lines.addElement(new String(text, start, end - start).trim());
			start = end < text.length && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
			if (end == text.length) {
				break;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
