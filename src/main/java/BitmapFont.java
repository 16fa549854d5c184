import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text writer. No glyph art ships with the game, so it writes with a MIDP system font
 * in one colour.
 */
public final class BitmapFont {
	private final Font font;
	private final int color;

	public BitmapFont(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	// MIDP text has no vertical centre anchor: it becomes a top anchor half a line higher.
	private int topOf(int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - font.getHeight() / 2;
		}

		return y;
	}

	/**
	 * MIDP text anchors need exactly one horizontal and one vertical bit, and VCENTER is not
	 * allowed for text. VCENTER is dropped here because topOf has already moved y for it, and any
	 * missing half falls back to LEFT or TOP. For example, HCENTER|VCENTER (3) becomes HCENTER|TOP
	 * (17).
	 */
	private static int textAnchor(int anchor) {
		int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
		return (horizontal == 0 ? Graphics.LEFT : horizontal) | (vertical == 0 ? Graphics.TOP : vertical);
	}

	public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, topOf(y, anchor), textAnchor(anchor));
	}

	/**
	 * Writes chars[start] up to chars[end - 1] inside the given clip; the caller's clip is put
	 * back afterwards.
	 */
	public final void drawChars(Graphics graphics, char[] chars, int start, int end, int x, int y, int clipX,
			int clipY, int clipW, int clipH, int anchor) {
		int oldX = graphics.getClipX();
		int oldY = graphics.getClipY();
		int oldW = graphics.getClipWidth();
		int oldH = graphics.getClipHeight();
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.setFont(font);
		graphics.setColor(color);
		// Graphics.drawChars takes a count, not an end index.
		graphics.drawChars(chars, start, end - start, x, topOf(y, anchor), textAnchor(anchor));
		graphics.setClip(oldX, oldY, oldW, oldH);
	}

	/**
	 * Breaks text into lines no wider than width, at a space where there is one, and at every
	 * '\n'. Returns {chars, lineStarts, lineEnds}; each bound is a char index into chars.
	 */
	public final char[][] wrap(String text, int width) {
		char[] chars = text.toCharArray();
		StringBuffer starts = new StringBuffer();
		StringBuffer ends = new StringBuffer();
		int lineStart = 0;
		int lastSpace = -1;

		// Runs one past the end so the last line is closed even without a trailing '\n'. An empty
		// text gives one empty line, bounds {0, 0}.
		for (int idx = 0; idx <= chars.length; ++idx) {
			if (idx == chars.length || chars[idx] == '\n') {
				// Bounds are stored as chars, so they hold indexes up to 65535 only.
				starts.append((char) lineStart);
				ends.append((char) idx);
				lineStart = idx + 1;
				lastSpace = -1;
			} else {
				if (chars[idx] == ' ') {
					lastSpace = idx;
				}

				// The idx > lineStart test keeps at least one char on every line, even a single
				// char wider than width.
				if (font.charsWidth(chars, lineStart, idx + 1 - lineStart) > width && idx > lineStart) {
					// Break at the last space of the line, or before this char when the word is
					// longer than the line.
					int lineEnd = lastSpace > lineStart ? lastSpace : idx;
					starts.append((char) lineStart);
					ends.append((char) lineEnd);
					// A break at a space drops that space from both lines. A break inside a word
					// keeps the overflowing char as the first char of the next line.
					lineStart = lineEnd == lastSpace ? lineEnd + 1 : lineEnd;
					lastSpace = -1;
				}
			}
		}

		char[][] wrapped = new char[3][];
		wrapped[0] = chars;
		wrapped[1] = starts.toString().toCharArray();
		wrapped[2] = ends.toString().toCharArray();
		return wrapped;
	}
}
