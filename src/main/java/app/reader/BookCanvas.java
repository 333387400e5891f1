/*
 * A page-by-page text reader canvas for MIDP phones. It draws the page that starts at character
 * offset position, using either a bitmap glyph sheet (upright or rotated clockwise) or a system
 * font, and adds a position marker along one screen edge. openBook must run before painting; it
 * loads the source, the glyph images, the layout and the menu. Each drawPage pass sets topOffset
 * and visibleTop, and page turns, line scrolling and the auto-scroll thread in run read those
 * values to pick the next position. Key, pointer and command events route to MenuScreen while mode
 * is 2, and saveState writes the reading state back through BookReader settings.
 */
package app.reader;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class BookCanvas extends Canvas implements Runnable, CommandListener {

	private TextSource source = new TextSource();

	int pressX = 0; // x at which pointer was pressed
	/**
	 * pointerReleased compares the release point with pressX and pressY to detect a drag up or to
	 * the left.
	 */
	int pressY = 0;
	Display display;
	/**
	 * Milliseconds spent in the last drawPage, shown on the info form.
	 */
	private long paintMillis;
	String bookTitle = null;

    /**
     * 1 flashes for blintSeconds, and any other nonzero level asks flashBacklight for
     * Integer.MAX_VALUE ms.
     */
    static int backlight; // 0 = off
    
    Image fontImage = null;
	Image fontImageAlt = null;
	Font font = null;
	/**
	 * One of "normal", "clockwise", "fontsmall", "font" or "fontbig". It is static, so all
	 * instances share it, and cycleMode chooses the value.
	 */
	static String pageDisplay;

	int mode = 0; // 0 = normal, 2 = menu
	PageLayout layout;

	/**
	 * After drawPage this is the offset just past the last fully fitting line, which is where the
	 * next page starts.
	 */
	int topOffset = 0;
	/**
	 * After drawPage this is the start of the second drawn line, used for backward turns and by
	 * alternateTop auto-scroll.
	 */
	int visibleTop = 0;
	/**
	 * run also uses it, so an auto-scroll step fires once scrollDelay ms have passed since the
	 * last paint began.
	 */
	private long timestamp; // time the last paint started
	Thread thread; // auto-scroll thread
	private boolean scrolling;
	/**
	 * Milliseconds between auto-scroll steps, kept by adjustDelay between 100 and 20000.
	 */
	int scrollDelay;

	// options
    public static int bgColor;
    public static int fgColor;
    public static boolean hasDirButtons;
    private static boolean volumeKeysScroll; // true if volume keys turn pages
    private static boolean spareLine;
    private static int blintSeconds;
    private static boolean use12Hour; // true if 12-hour clock format
    private static boolean alternateTop; // true to scroll based on top of visible, false to scroll based on top of next page

	private Alert alert;
	Image offscreen; // used when the canvas isn't double buffered
	static int width;
    static int height;
	/**
	 * Offset into the source of the first character on screen; for wide sources setPosition keeps
	 * it even.
	 */
	int position;
	MenuScreen menu;
	/**
	 * Set false when drawPage reaches the end of the text, so turnPage treats the book as
	 * finished.
	 */
	boolean hasMoreText;
	String bookKey = null;
	static boolean searchFound;
	/**
	 * Lower-cased text of the last search, persisted by saveState.
	 */
	static String searchText;
	static boolean altDirection;
	private static boolean showBottomLine;
	private static boolean autoAdvance;
	
	/**
	 * Index of the '$' placeholder in the auto-scroll menu text, where formatDelayText writes the
	 * delay.
	 */
	private static int dollarPos = -1;
	
	/**
	 * Loads every display and input option from BookReader settings into the static fields, then
	 * formats the delay text into the menu.
	 */
	public BookCanvas(Display d) {
		display = d;
		use12Hour = BookReader.getSetting("ampm") != null;
		alternateTop = BookReader.getSetting("alttop") != null;
		blintSeconds = BookReader.getIntSetting("blint", 100);
		PageLayout.justify = BookReader.getSetting("wjust") != null;
		PageLayout.wrapMode = BookReader.getIntSetting("wrap", 0);
		bgColor = BookReader.getIntSetting("bgcolor", 0xffffff);
		fgColor = BookReader.getIntSetting("fgcolor", 0);
		hasDirButtons = BookReader.getSetting("hasdirbuttons") != null;
		volumeKeysScroll = BookReader.getSetting("sevolumekeys") != null;
		altDirection = BookReader.getSetting("altdir") != null;
		autoAdvance = BookReader.getSetting("autoadv") != null;
		showBottomLine = BookReader.getSetting("incbotln") != null;
		// Computed only once because formatDelayText overwrites the '$', so a later indexOf would
		// no longer find it.
		if(dollarPos == -1) dollarPos = new String(BookReader.autoScrollMenu).indexOf('$');
		width = getWidth();
		// The "plusheight" setting lets the usable height differ from what getHeight reports.
		height = getHeight() + BookReader.getIntSetting("plusheight", 0);
		backlight = BookReader.getIntSetting("backlight", 0);
		spareLine = "true".equals(BookReader.getSetting("spareline"));
		String srch = BookReader.getSetting("search");
		searchText = srch == null ? "" : srch;
		// Paint draws into this image and then copies it to the screen, so a half-drawn page is
		// never shown.
		if(!isDoubleBuffered()) offscreen = Image.createImage(width, height);
		scrollDelay = BookReader.getIntSetting("ascr", 500);
		formatDelayText();
	}

	/**
	 * Resets per-book state, opens the source and builds the layout and menu, then restores the
	 * saved position and display mode for this book.
	 */
	public void openBook(String bookKey, String bookTitle) throws IOException {
		searchFound = false;
		this.bookTitle = bookTitle;
		this.bookKey = bookKey;
		hasMoreText = true;
		scrolling = false;
		mode = 0;
		layout = null;
		menu = null;
		alert = null;
		thread = null;
		fontImage = null;
		fontImageAlt = null;
		source.open(bookKey);
		fontImage = BookReader.loadImage("/font.png");
		fontImageAlt = BookReader.loadImage("/font-lscp.png");
		// PageLayout gets the longer screen side.
		layout = new PageLayout(source, width > height ? width : height);
		menu = new MenuScreen(width, height);
		position = BookReader.getIntSetting(bookKey + ".position", 0);
		topOffset = 0;
		visibleTop = 0;
		String d = BookReader.getSetting(source.name + ".pagedisplay");
		if (d != null) pageDisplay = d;
		// Keeps the restored mode but falls back when its glyph image is missing or the source is
		// wide, and sets up the font.
		cycleMode(false); // set up font
	}

	public void paint(Graphics g) {
		timestamp = System.currentTimeMillis();
		if (mode == 2) { // show full-screen menu
			menu.paint(g);
		} else {
			String err = null;
			try {
				// An empty source is reported as an error, which also keeps source.length() from
				// being a zero divisor in the position marker.
				if(source.length() == 0) { err = "No text"; }
				else {
					Graphics og = offscreen != null ? offscreen.getGraphics() : g;
					if(font != null) og.setFont(font);
					drawPage(og);
					paintMillis = System.currentTimeMillis() - timestamp;
					if (offscreen != null) g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception x) {
				err = x.toString();
			}
			// Any drawing failure closes the book and shows the error over the book list.
			if (err != null) {
				BookReader.instance.closeBook(false);
				showAlert("Display Error", err, AlertType.ERROR, BookReader.instance.bookList);
			}
		}
	}


	/**
	 * A single Alert is reused, and only its title, type and text change.
	 */
	public void showAlert(String title, String msg, AlertType type,
			Displayable next) {
		if (alert == null) alert = new Alert("", "", null, AlertType.INFO);
		alert.setTitle(title);
		alert.setType(type);
		alert.setString(msg);
		if (next != null) {
			display.setCurrent(next); // queued: the emulator shows an alert with a next screen at once, ahead of screens queued before
			display.setCurrent(alert);
			// The state is saved whenever the alert leads away from this canvas.
			if(next != this) saveState();
		} else {
			display.setCurrent(alert);
		}
	}

	/**
	 * Lays out lines from position until the text ends or the screen is full, updating topOffset,
	 * visibleTop and hasMoreText along the way.
	 */
	public void drawPage(Graphics g) {
		topOffset = visibleTop = position;
		g.setColor(bgColor);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
		g.setColor(fgColor);
		int lh = 0; // line height
		int lc = 0; // character width
		int lw = width; // line width
		int maxHeight = height;
		Image img = null; // null means font
		boolean clockwise = false;
		boolean useFont = false;
		String pd = pageDisplay;
		if (pd.startsWith("font")) {
			lh = font.getHeight();
			useFont = true;
		} else if (pd.equals("normal")) {
			img = fontImage;
			// The glyph sheet holds 16 columns by 14 rows of cells, so for example a 96x126 sheet
			// gives cells 6 pixels wide and 9 high.
			lc = img.getWidth() / 16;
			lh = img.getHeight() / 14;
		} else {
			// The rotated sheet swaps axes, so a line runs down the screen height and lines stack
			// across the width.
			img = fontImageAlt;
			lc = img.getHeight() / 16;
			lh = img.getWidth() / 14;
			lw = height;
			maxHeight = width;
			clockwise = true;
		}

		PageLayout la = layout;
		int offs = la.startPage(topOffset, useFont, lc, lw);
		int ph = 0; // y of the current line
		// A line advances topOffset only if at least this much height remains, so a partial last
		// line, or with spareLine also the line before it, is repeated at the top of the next
		// page.
		int spareLineHeight = spareLine ? lh + lh : lh;
		char[] chars = la.lineChars;
		while (offs != -1 && ph < maxHeight) {
			offs = la.layoutLine(offs);
			// For example, with maxHeight 105 and lh 10, the line at ph 100 is drawn clipped, but
			// 5 is less than 10, so the next page starts with it.
			if (maxHeight - ph >= spareLineHeight) {
				topOffset = la.nextLineOffset;
				// Only the first counted line changes visibleTop, leaving it at the start of the
				// second line.
				if (visibleTop == position) {
					visibleTop = topOffset;
				}
			}

			int le = la.lineLength;
			int w = la.spaceWidth;
			int ls = la.spaceCount;
			if (le > 0) {
				if(useFont) {
					int start = 0;
					int px = 0;
					int wi = 0;
					do {
						int end;
						// ls counts the spaces still ahead; end stops just past the next space,
						// the word is measured without that space, and the layout's space width w
						// is added instead.
						if(ls > 0) { 
							end  = start;
							while(chars[end++] != ' ');
							ls--;
							wi = font.charsWidth(chars, start, end - start - 1);
							wi += w; 
						}
						else end = le;
						g.drawChars(chars, start, end - start, px, ph, Graphics.TOP | Graphics.LEFT);
						start = end;
						px += wi;
					} while(start < le);
				} else {
					drawGlyphs(g, chars, 0, le, ph, lc, lh, clockwise, img, w);
				}
			}
			ph += lh;
		}

		// An offset of -1 from layoutLine means the text ended on this page.
		hasMoreText = offs != -1;
		if (visibleTop == -1) visibleTop = position;
		if (topOffset == -1) topOffset = position;
		
		
		// draw position
		g.setClip(0, 0, width, height);
		// Draws a dotted rule along the right edge, or along the bottom edge in clockwise mode,
		// stepping 2 pixels at a time.
		int bx = width - 1, by = height - 1;
		int t = source.length();
		g.setColor(fgColor);
		while (bx >= 0 && by >= 0) {
			g.drawLine(bx, by, bx - 1, by - 1);
			if (clockwise) bx -= 2; else by -= 2;
		}
		g.setColor(bgColor);
		if (clockwise) {
			// In rotated mode the marker moves leftward from the right edge as reading progresses.
			int posX = width - (width - 4) * position / t;
			g.drawLine(posX, by, posX, by - 1);
			posX--;
			g.setColor(fgColor);
			g.drawLine(posX, by, posX, by - 1);
			posX--;
			g.drawLine(posX, by, posX, by - 1);
			posX--;
			g.drawLine(posX, by, posX, by - 1);
			posX--;
			g.setColor(bgColor);
			g.drawLine(posX, by, posX, by - 1);
			posX--;
		} else {
			// The marker is 3 foreground pixels framed by background pixels; for example, height
			// 204 and position 500 of 1000 gives posY 100, with foreground at 101 to 103.
			int posY = (height - 4) * position / t;
			g.drawLine(bx, posY, bx - 1, posY);
			posY++;
			g.setColor(fgColor);
			g.drawLine(bx, posY, bx - 1, posY);
			posY++;
			g.drawLine(bx, posY, bx - 1, posY);
			posY++;
			g.drawLine(bx, posY, bx - 1, posY);
			posY++;
			g.setColor(bgColor);
			g.drawLine(bx, posY, bx - 1, posY);
			posY++;
		}
	}

	/**
	 * Draws each character by clipping one cell and offsetting the whole glyph sheet so the wanted
	 * cell lands in the clip.
	 */
	private static void drawGlyphs(Graphics g, char[] chars, int start, int end, int ph, int lc, int lh, 
			boolean clockwise, Image img, int w) {
	    int px = 0;
	    int pos = start;
		int loopCount = end - start;
		while (loopCount != 0) {
			// Cells start at code 32, so a space gives 0 and only advances by the space width w;
			// codes below 32 give negative values and are skipped, advancing lc.
			int ch = chars[pos] - 32;
			if (ch > 0) {
				// For example, 'A' (65) gives 33, which is column 1 and row 2.
				int cx = ch & 0x0f;  // x position in image
				int cy = ch >> 4;  // y position in image
				if (clockwise) {
					int x = width - ph - lh;
					int y = px;
					g.setClip(x, y, lh, lc);
					// The rotated sheet stores its rows in reverse order, so row cy sits 13 - cy
					// cells from its left edge.
					g.drawImage(img, x - (13 - cy) * lh, y - cx * lc, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setClip(px, ph, lc, lh);
					g.drawImage(img, px - cx * lc, ph - cy * lh, Graphics.TOP | Graphics.LEFT);
				}
			}
			px += ch == 0 ? w : lc;
			loopCount--;
			pos++;
		}
	}

	/**
	 * Steps forward up to lineCount lines from position and stops early when skipLine makes no
	 * progress, which happens at the end of the text.
	 */
	private int advanceLines(int lineCount, int charWidth, int lineWidth) {
		int pos = position;
		boolean useFont = font != null;
		do {
			int next = layout.skipLine(pos, useFont, charWidth, lineWidth);
			if (next == pos) {
				return pos;
			}
			pos = next;
		} while (--lineCount > 0);
		return pos;
	}

	/**
	 * The position and display mode are stored per book only while a book is open; the delay,
	 * backlight level and search text are stored every time.
	 */
	public void saveState() {
		if(bookKey != null) {
			BookReader.putSetting(bookKey + ".position", Integer.toString(position));
			BookReader.putSetting(source.name + ".pagedisplay", pageDisplay);
		}
		BookReader.putSetting("ascr", Integer.toString(scrollDelay));
		BookReader.putSetting("backlight", Integer.toString(backlight));
		BookReader.putSetting("search", searchText);
	}

	/**
	 * Moves to topOffset for next or to visibleTop otherwise; past the last page it marks the
	 * source finished and either closes the book or opens the end menu with item 3 selected.
	 */
	private void turnPage(boolean next) {
		if (hasMoreText) {
			setPosition(next ? topOffset : visibleTop);
		} else {
			BookReader.putSetting(source.name + ".fini", "1");
			if (autoAdvance) {
				BookReader.instance.closeBook(true);
			} else {
				menu.show(BookReader.endMenu, 3);
				mode = 2;
				repaint();
			}
		}
	}

	private void scrollPage(boolean down) { // true scrolls a page, false a single line
		int charWidth = 0;
		int lineWidth = width;
		int maxHeight = height;
		int lineHeight;
		if (font != null) {
			lineHeight = font.getHeight();
		} else if (pageDisplay.equals("normal")) {
			charWidth = fontImage.getWidth() / 16;
			lineHeight = fontImage.getHeight() / 14;
		} else {
			charWidth = fontImageAlt.getHeight() / 16;
			lineHeight = fontImageAlt.getWidth() / 14;
			lineWidth = height;
			maxHeight = width;
		}
		int delta = 1;
		if (down) {
			// The page step is the number of whole lines that fit, one fewer with spareLine; for
			// example, 320/16 gives 20 lines, or 19.
			delta = maxHeight / lineHeight;
			if(spareLine) delta--;
		}
		setPosition(advanceLines(delta, charWidth, lineWidth));
	}
	
	
	/**
	 * Out-of-range or unchanged targets are ignored and also stop auto-scroll, which is how the
	 * scroll thread halts at the end of the text.
	 */
	private void setPosition(int i) {
		if(i < 0 || i >= source.length() || i == position) { scrolling = false; return; }
		// Wide sources use two bytes per character, so odd offsets are moved back onto a character
		// start.
		if(source.wide) { if(i % 2 == 1) i--; }
		position = i;
		repaint();
	}
	
	
	/**
	 * Writes the delay as seconds with one decimal, padded to 4 characters, into the menu text;
	 * for example, 1250 gives "1.2 " and 20000 gives "20.0".
	 */
	private void formatDelayText() {
		StringBuffer b = new StringBuffer();
		b.append(scrollDelay / 1000);
		b.append(".").append(scrollDelay % 1000 / 100);
		while(b.length() < 4) b.append(' ');
		b.getChars(0, b.length(), BookReader.autoScrollMenu, dollarPos);
	}

	/**
	 * A negative action means nothing was chosen; back decides whether the reader returns to
	 * reading mode after the action.
	 */
	private void handleMenuAction(int a) {
		if(a < 0) { repaint(); return; }
		BookReader reader = BookReader.instance;
		boolean back = true;
		if(menu.items == BookReader.autoScrollMenu) { // Auto-scroll form
			// In the auto-scroll menu, 0 starts scrolling, 3 stops it, and the other items change
			// the delay while the menu stays open.
			if(a == 0 || a == 3) {
				scrolling = a == 0;
			} else {
				adjustDelay(a == 1 ? 1 : -1);
				formatDelayText();
				back = false;
			}
		} else if(menu.items == BookReader.backlightMenu) { // backlight level
			backlight = a;
		} else if(a == 0) { // 0 = cancel
			
		} else if(menu.items == BookReader.goToMenu) { // go to	
			if(a == 4) showGoToBox();
			else if(a == 5) setPosition(0);
			else if(a == 6) {
				// Jumps to the last character, which is the last even offset for wide text.
				setPosition(source.length() - (source.wide ? 2 : 1));
				scrollPage(true);
			}
		} else if(a == 1) { // 1 = next
			reader.closeBook(false);
			back = false;
		} else if(a == 2) { // 2 = exit
			reader.destroyApp(true);
			back = false;
		} else if(a == 3) { // 3 = repeat
			// On the end menu item 3 closes the book; in the other menus it opens the search box.
			if(menu.items == BookReader.endMenu) reader.closeBook(true);
			else showSearchBox();
			back = false;
		} else if(a == 4) { // 4 = go to...
			menu.show(BookReader.goToMenu, 0);
			back = false;
		} else if(a == 5) { // 5 = auto-scroll
			menu.show(BookReader.autoScrollMenu, 0);
			back = false;
		} else if(a == 6) { // 6 = toggle spacing
			spareLine = !spareLine;
			BookReader.putSetting("spareline", spareLine ? "true" : "false");
		} else if(a == 7) { // 7 = cycle page modes
			cycleMode(true);
		} else if(a == 8) { // 8 = backlight
			menu.show(BookReader.backlightMenu, backlight);
			back = false;
		} else if(a == 9) { // 9 = info
			showInfoForm();
			back = false;
		}
		if(back) mode = 0;
		repaint();
	}

	/**
	 * Reuses the info form, with the clock as its title and a text such as "25% (2500/10000)" for
	 * position 2500 of 10000.
	 */
	private void showInfoForm() {
		Form form = BookReader.instance.infoForm;
		form.setCommandListener(this);
		form.setTitle(formatClock());
		StringBuffer b = new StringBuffer();
		int total = source.length();
		b.append(bookTitle).append('\n').append(BookReader.positionLabel).append(' ');
		b.append(position * 100 / total).append("% (").append(position);
		b.append('/').append(total).append(')');
		b.append("\nPaint: ").append(paintMillis);
		// When the form has more than one item, its first item is reused as the StringItem;
		// otherwise a new item is inserted at index 0.
		if(form.size() > 1) ((StringItem)form.get(0)).setText(b.toString());
		else form.insert(0, new StringItem("", b.toString()));
		display.setCurrent(form);
	}
	
	protected void keyPressed(int keyCode) {
		int code = 0;
		try {
			// getGameAction can throw for keys it does not recognise, and code then stays 0.
			code = getGameAction(keyCode);
		} catch(Exception x) { }
		// Any key stops auto-scroll, except '*' and page turns, which restore the earlier state.
		boolean oldScroll = scrolling;
		scrolling = false;
		if (mode == 2) {
			handleMenuAction(menu.handleKey(keyCode, code, hasDirButtons));
		} else if(code == Canvas.FIRE) {
			menu.show(BookReader.mainMenu, 0);
			mode = 2;
			repaint();
		} else if (keyCode == '*') {
			backlight = backlight == 1 ? 2 : 1;
			scrolling = oldScroll;
		} else if (keyCode == '#') { // # = next page mode
			cycleMode(true);
			repaint();
		} else if (keyCode == '0') {
			menu.show(BookReader.goToMenu, 0);
			mode = 2;
			repaint();
		} else {
	    	// The 1-based index in this string is the action number: digits give 1 to 9 and the
	    	// four game actions give 10 to 13. In clockwise mode the digits and arrows are
	    	// reordered to match the rotated screen.
	    	boolean cw = "clockwise".equals(pageDisplay);
			String keys = cw ? "369258147" + (char) RIGHT + (char) LEFT + (char) UP + (char) DOWN
					: "123456789" + (char) UP + (char) DOWN + (char) LEFT + (char) RIGHT;
			// The game action is tried first, then the raw key code.
			int i = keys.indexOf(code);
			if(i == -1) i = keys.indexOf(keyCode);
			i++;
			if(i == 1) showInfoForm();
			else if(i == 2 || i == 10) scrollPage(altDirection);
			else if(i == 3) { mode = 2; menu.show(BookReader.autoScrollMenu, 0); repaint(); }
			else if(i == 4 || i == 12) scrollPage(!altDirection);
			else if(i == 6 || i == 8 || i == 11 || i == 13) {
				scrolling = oldScroll; // don't stop scrolling
				turnPage((i == 6 || i == 13) ^ altDirection);
			}
			else if(i == 7) showSearchBox(); // find text
			else if(i == 9) { // search again
				// Searches again from the current position, and opens the search box if nothing
				// was found.
				if (searchFound) search(searchText);
				if (searchFound) repaint();
				else showSearchBox();
			}
		}
		
		// The scroll thread starts only when a menu action has switched scrolling on.
		if (scrolling && thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		
		if (mode == 0 && backlight > 0) {
			applyBacklight();
		}
	}
	
	
    public void keyReleased(int keyCode) {
        // A released key code of 0 counts as a volume key when that option is on.
        if(volumeKeysScroll && keyCode == 0) turnPage(true);
    }


	private void adjustDelay(int i) { // i is adjustment: -1 or 1
		int delay = scrollDelay;
		if(i != 0) {
			int inc = 1000;
			// The step depends on the new value: 100 below 1000, 250 below 5000, 500 below 10000,
			// and 1000 above that. For example, 1000 goes down to 900 and up to 1250.
			if(delay + i < 1000) inc = 100;
			else if(delay + i < 5000) inc = 250;
			else if(delay + i < 10000) inc = 500;
			delay += (i > 0 ? inc : -inc);
		}
		// The range wraps around, so 100 minus 100 becomes 20000 and 20000 plus 1000 becomes 1000.
		if(delay <= 0) delay = 20000;
		else if(delay > 20000) delay = 1000;
		scrollDelay = delay;
	}

	/**
	 * Polls about every 100 ms; the loop ends only when thread is set to null, which openBook
	 * does.
	 */
	public void run() {
		try {
			while (thread != null) {
				long ts = System.currentTimeMillis();
				if (mode == 0 && scrolling && scrollDelay != 0 && scrollDelay + timestamp < ts && isShown()) {
				    // alternateTop advances by one line to visibleTop instead of by a whole page
				    // to topOffset.
				    int pos = alternateTop ? visibleTop : topOffset;
					setPosition(pos);
				}
				synchronized (this) {
					wait(100);
				}
			}
		} catch (InterruptedException ix) {
			// ignore
		}
	}

	// @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
	public void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
	}

	// @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
	public void pointerReleased(int x, int y) {
		if(mode == 2) {
			int a = menu.handlePointer(y);
			handleMenuAction(a);
			if (scrolling && thread == null) { // as keyPressed does after a menu action
				thread = new Thread(this);
				thread.start();
			}
		} else if(mode == 0){
	    	boolean cw = "clockwise".equals(pageDisplay);
			// A drag of more than a fifth of the screen up or to the left cycles the display mode
			// instead of acting as a tap.
			if (pressX - x > getWidth() / 5 || pressY - y > getHeight() / 5) {
				cycleMode(true);
				repaint();
				return;
			}
			// Measures the tap along the reading direction: the first quarter scrolls a page, the
			// second a line, the third turns back and the last turns forward. For example, y 100
			// on a 320-high screen scrolls a line.
			int a = cw ? width - x : y;
			int f = cw ? width : height;
			if(a < f / 4) scrollPage(true);
			else if(a < f / 2) scrollPage(false);
			else if(a < f * 3 / 4) turnPage(false);
			else turnPage(true);
			
		}
	}

	
	private String formatClock() {
		StringBuffer b = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.setTime(now);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// In 12-hour mode 14:05 becomes "02:05", while hours 0 to 12 stay unchanged.
		if(hour > 12 && use12Hour) hour -= 12; // 12-hour format
		if(hour < 10) b.append('0');
		b.append(hour).append(':');
		if(min < 10) b.append('0');
		b.append(min);
		return b.toString();
	}

	
	public void showTextBox(String label, String content, int constraints, CommandListener l) {
		TextBox box = new TextBox(label, content, 50, constraints);
		box.addCommand(BookReader.okCommand);
		box.addCommand(BookReader.cancelCommand);
		box.setCommandListener(l);
		display.setCurrent(box);
	}
	
	
	private void showSearchBox() {
		// pendingAction tells commandAction which text box is answering.
		pendingAction = 1;
		showTextBox(BookReader.searchTitle, searchText, 0, this);
	}
	
	
	/**
	 * Scans forward from the character after position, wraps once to the start, and stops on
	 * reaching the starting point again. Bytes are read straight from the source buffers, and text
	 * must be non-empty and already lower-cased.
	 */
	public boolean search(String text) {
		searchFound = false;
		boolean wide = source.wide;
		int inc = wide ? 2 : 1;
		int b = 0; // number of characters matched
		int curPos;
		int pos = position + inc;
		if(pos >= source.length()) pos = 0;
		curPos = pos;
		boolean wrapped = false;
		int ch;
		char lc; // looking for character (always lower case)
		lc = text.charAt(0);
		source.seek(pos);
		byte[] buffer = source.buffer;
		int bufferPos = source.bufferPos;
		int range = source.bufferEnd; // end of mem buffer
		
		char[] glyphMap = wide ? null : PageLayout.charMap; // maps bytes above 127 to characters
		String upper = BookReader.upperChars;
		char[] lower = BookReader.lowerChars;

		// Before wrapping, curPos stays at or above pos, so the scan runs until the end of the
		// text; after wrapping it stops once curPos reaches pos.
		while((curPos >= pos) ^ wrapped) {
			// A bufferPos outside the chunk is turned back into an absolute offset and reloaded; a
			// null buffer means the end of the text was passed, so the scan restarts at 0.
			if(bufferPos < 0 || bufferPos >= range) { // < 0: stepped back before the chunk
				source.seek(source.bufferStart + bufferPos);
				buffer = source.buffer;
				bufferPos = source.bufferPos;
				range = source.bufferEnd;
				if(buffer == null) {
					wrapped = true;
					curPos = 0;
					b = 0;
					lc = text.charAt(0);
					source.seek(curPos);
					buffer = source.buffer;
					bufferPos = source.bufferPos;
					range = source.bufferEnd;
					continue;
				}
			}
			ch = buffer[bufferPos] & 0xff;
			// Wide text is read as little-endian 16-bit units, and bytes above 127 in narrow text
			// are mapped through charMap.
			if(glyphMap == null) ch |= (0xff & buffer[bufferPos + 1]) << 8;
			else if(ch > 127) ch = glyphMap[ch - 128];
			bufferPos += inc;
			curPos += inc;
			if(ch > 255) {
				int fc = upper.indexOf(ch);
				if(fc != -1) ch = lower[fc];
			}
			ch = Character.toLowerCase((char)ch);
			if(ch != lc) {
				// After a partial match, the scan backs up b characters so it resumes one
				// character after where that match began; for example, "aab" is still found in
				// "aaab".
				if(b != 0) { // go on from just after the partial match's start
					curPos -= b * inc;
					bufferPos -= b * inc;
					b = 0;
					lc = text.charAt(b);
				}
				continue;
			}
			b++;
			if(b == text.length()) break;
			lc = text.charAt(b);
		}
		
		if(b == text.length()) {
			// curPos is just past the match, so the match starts b characters back, which is 2*b
			// bytes in wide text.
			setPosition(wide ? curPos - b - b : curPos - b);
			searchFound = true;
		}
		return searchFound;
	}

	private void showGoToBox() {
		pendingAction = 2;
		// The box is prefilled with the current percentage.
		showTextBox(BookReader.goToTitle, Integer.toString(position * 100 / source.length()), TextField.NUMERIC,
				this);
	}

	private int pendingAction = 0;
	// 1 = find
	// 2 = go to

	public void commandAction(Command c, Displayable d) {
		boolean done = true;
		if(c != BookReader.cancelCommand && d instanceof TextBox) {
			TextBox box = (TextBox)d;
			if(pendingAction == 2) { // Goto form
				int t = source.length();
				int old = position * 100 / t;
				int val = -1;
				// An empty entry becomes -1 and is rejected as invalid.
				if(box.getString().length() != 0) val = Integer.parseInt(box.getString());
				if(val != old) {
					if(val < 0 || val > 100) { box.setTitle(BookReader.invalidTitle); done = false; }
					else {
						// For example, 40% of 5000 gives 2000, and 100% is clamped to 4999.
						int pos = t * val / 100;
						if(pos >= t) pos = t - 1;
						setPosition(pos);
					}
				}
			}
			else if(pendingAction == 1) { // search form
				// The input is lower-cased with String.toLowerCase and then through the
				// upperChars/lowerChars table, matching how search folds the text.
				String str = box.getString().toLowerCase();
				if(str.length() != 0) {
					String upper = BookReader.upperChars;
					char[] lc = new char[str.length()];
					char[] lower = BookReader.lowerChars;
					int l = str.length();
					for(int j = 0; j < l; j++) {
						char ch = str.charAt(j);
						int fc = upper.indexOf(ch);
						ch = fc == -1 ? ch : lower[fc];
						lc[j] = ch;
					}
					str = new String(lc);
					box.setString(str);
					searchText = str;
					box.setTitle(BookReader.searchingTitle);
					if(!search(str)) {
						box.setTitle(BookReader.notFoundTitle);
						done = false;
					}
				}
			}
		}
		
		
		if (done) {
			mode = 0;
			display.setCurrent(this);
			applyBacklight();
			repaint();
		}
	}

	/**
	 * Cycles normal, clockwise, fontsmall, font, fontbig and back to normal. The result falls back
	 * to the font modes when a glyph image is missing, and wide sources always use fontsmall.
	 */
	private void cycleMode(boolean next) { // next = true for next, false for cur mode
		String d = pageDisplay;
		if(d == null) d = "normal";
		if(next) {
			if(d.equals("normal")) d = "clockwise";
			else if(d.equals("clockwise")) d = "fontsmall";
			else if(d.equals("fontsmall")) d = "font";
			else if(d.equals("font")) d = "fontbig";
			else if(d.equals("fontbig")) d = "normal";
		}
		if(d.equals("normal") && fontImage == null) d = "clockwise";
		if(d.equals("clockwise") && fontImageAlt == null) d = "fontsmall";
		if(source.wide && !d.startsWith("font")) d = "fontsmall"; // wide characters need a system font
		boolean useFont = d.startsWith("font");
		font = useFont ? Font.getDefaultFont() : null;
		// "font" keeps the default font, while the longer names request a small or large size.
		if(font != null && d.length() > 4) {
			try {
				font = Font.getFont(font.getFace(), font.getStyle(), d.equals("fontbig") ? Font.SIZE_LARGE : Font.SIZE_SMALL);
			} catch(Exception x) {
				// If the size cannot be created, it retries as though the current mode were
				// fontbig.
				pageDisplay = "fontbig";
				cycleMode(next);
				return;
			}
		}
		if(font != null) {
			// The layout measures lines with the chosen font.
			layout.setFont(font);
		}
		pageDisplay = d;
	}
	
	public static void applyBacklight() {
		if(backlight == 0) return;
		// Level 1 lights the screen for blintSeconds seconds, and any other nonzero level requests
		// Integer.MAX_VALUE ms.
		Display.getDisplay(BookReader.instance).flashBacklight(backlight == 1 ? blintSeconds * 1000 : Integer.MAX_VALUE);
	}
	
}
