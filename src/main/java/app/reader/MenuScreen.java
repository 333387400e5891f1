/*
 * Shows one of BookReader's menu arrays full screen, one item a row with the selected row
 * inverted, and turns keys or taps into the chosen item's action code, or -1 when nothing was
 * chosen. show must run before paint and the handlers, since it finds where each item starts.
 */
package app.reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// full-screen menu of BookReader's menus: one item a line, its action code first
class MenuScreen {

	char[] items;
	private int width;
	private int height;
	private int[] starts = new int[10]; // index of each item in items
	private int count;
	private int selected; // highlighted item
	private Font font = Font.getDefaultFont();

	MenuScreen(int width, int height) {
		this.width = width;
		this.height = height;
	}

	void show(char[] items, int selected) {
		this.items = items;
		this.selected = count = 0;
		for (int i = 0; i < items.length; i++) {
			if (i == 0 || items[i - 1] == '\n') {
				// The selected argument is an action code, turned here into a row: goToMenu with 5
				// selects row 2, and a code no item has leaves row 0.
				if (items[i] - '0' == selected) this.selected = count;
				starts[count++] = i;
			}
		}
	}

	private int code(int item) {
		return items[starts[item]] - '0';
	}

	void paint(Graphics g) {
		int lh = font.getHeight();
		g.setFont(font);
		g.setColor(BookCanvas.bgColor);
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < count; i++) {
			int s = starts[i] + 1, e = s;
			while (e < items.length && items[e] != '\n') e++;
			g.setColor(BookCanvas.fgColor);
			if (i == selected) {
				g.fillRect(0, i * lh, width, lh);
				g.setColor(BookCanvas.bgColor);
			}
			g.drawChars(items, s, e - s, 2, i * lh, Graphics.TOP | Graphics.LEFT);
		}
	}

	int handleKey(int keyCode, int gameAction, boolean hasDirButtons) {
		if (hasDirButtons && keyCode >= '0' && keyCode <= '9') { // digits pick items
			for (int i = 0; i < count; i++) if (code(i) == keyCode - '0') return code(i);
			return -1;
		}
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			// Adding count - 1 steps up with wrap-around: from row 0 of the ten-item main menu, UP
			// lands on row 9.
			selected = (selected + (gameAction == Canvas.UP ? count - 1 : 1)) % count;
		} else if (gameAction == Canvas.FIRE) {
			return code(selected);
		}
		return -1;
	}

	int handlePointer(int y) {
		int i = y / font.getHeight();
		// The y >= 0 test is needed because integer division truncates toward zero, so a y just
		// above the menu would otherwise give row 0.
		return y >= 0 && i < count ? code(i) : -1;
	}
}
