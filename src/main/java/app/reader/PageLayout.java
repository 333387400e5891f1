/*
 * Lays the book's text out one screen line at a time. startPage sets whether widths come from the
 * font or a fixed cell, and the line width. Each layoutLine call then fills the public line fields
 * and returns the offset for the next call, or -1 at the end.
 */
package app.reader;

import javax.microedition.lcdui.Font;

// breaks the text into screen lines
class PageLayout {

	static boolean justify;
	static int wrapMode; // 0 = at a space, 1 = anywhere
	static char[] charMap = new char[128]; // bytes 0x80-0xff, windows-1252

	static {
		String s = "\u20ac\u0081\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u008d\u017d\u008f"
				+ "\u0090\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u009d\u017e\u0178";
		// Only the first 32 entries, bytes 0x80-0x9f, come from the table; every later byte b maps
		// to the character b.
		for (int i = 0; i < 128; i++) charMap[i] = i < 32 ? s.charAt(i) : (char) (i + 128);
	}

	char[] lineChars;
	int lineLength;
	int spaceCount;
	int spaceWidth;
	int nextLineOffset;

	private TextSource source;
	private Font font;
	private boolean useFont;
	private int charWidth;
	private int lineWidth;

	PageLayout(TextSource source, int maxWidth) {
		this.source = source;
		lineChars = new char[maxWidth];
	}

	void setFont(Font f) {
		font = f;
	}

	int startPage(int offset, boolean font, int charWidth, int lineWidth) {
		useFont = font;
		this.charWidth = charWidth;
		this.lineWidth = lineWidth;
		return offset < source.length() ? offset : -1;
	}

	private int charAt(int offset) { // -1 at the end
		TextSource s = source;
		// Seeks only when the offset lies outside the chunk held, from bufferStart up to
		// bufferStart + bufferEnd.
		if (s.buffer == null || offset < s.bufferStart || offset >= s.bufferStart + s.bufferEnd) {
			s.seek(offset);
			if (s.buffer == null) return -1;
		}
		int i = offset - s.bufferStart;
		int c = s.buffer[i] & 0xff;
		if (s.wide) c |= (s.buffer[i + 1] & 0xff) << 8;
		else if (useFont && c > 127) c = charMap[c - 128];
		return c;
	}

	private int width(int c) {
		return useFont ? font.charWidth((char) c) : charWidth;
	}

	int layoutLine(int offset) {
		int inc = source.wide ? 2 : 1;
		int n = 0, w = 0, spaces = 0;
		int cutLength = -1, cutOffset = 0, cutSpaces = 0, cutWidth = 0; // at the last space
		int sw = width(' ');
		int next = offset;
		boolean wrapped = false;
		while (true) {
			int c = charAt(next);
			if (c == -1) break;
			next += inc;
			if (c == '\n' || c == '\r') { // a line break is used up
				if (c == '\r' && charAt(next) == '\n') next += inc;
				break;
			}
			if (c == '\t') c = ' ';
			if (c < 32 || c == 0xfeff) continue;
			int cw = width(c);
			// The n > 0 test places a first character even when it is wider than the line, so that
			// character still gets a line of its own.
			if (n > 0 && w + cw > lineWidth || n == lineChars.length) {
				wrapped = true;
				if (c != ' ') { // a wrap space is used up
					// With a width of 9 and cells of 1, "one two three" overflows at the h; the
					// line cuts back to "one two", and the next line starts after that space, at
					// offset 8.
					if (wrapMode == 0 && cutLength != -1) {
						n = cutLength;
						next = cutOffset;
						spaces = cutSpaces;
						w = cutWidth;
					} else {
						next -= inc;
					}
				}
				break;
			}
			if (c == ' ') {
				cutLength = n;
				cutOffset = next;
				cutSpaces = spaces++;
				cutWidth = w;
			}
			lineChars[n++] = (char) c;
			w += cw;
		}
		if (next >= source.length()) next = -1;
		lineLength = n;
		spaceCount = spaces;
		spaceWidth = sw;
		// Only a wrapped, non-final line with spaces is widened, and the remainder of the division
		// is dropped: 8 pixels in a 10-pixel line with two spaces widens each space by 1.
		if (justify && wrapped && next != -1 && spaces > 0) spaceWidth += (lineWidth - w) / spaces;
		nextLineOffset = next;
		return next;
	}

	int skipLine(int offset, boolean font, int charWidth, int lineWidth) {
		if (startPage(offset, font, charWidth, lineWidth) == -1) return offset;
		int next = layoutLine(offset);
		// At the end the same offset comes back, so callers see no movement.
		return next == -1 ? offset : next;
	}
}
