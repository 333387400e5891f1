package app.reader;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ReaderTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("");
	}

	static PageLayout layout(String name, String text, String charset) throws Exception {
		Phone.book("c/" + name, text, charset);
		TextSource source = new TextSource();
		source.open("file:///c/" + name);
		return new PageLayout(source, 176);
	}

	static String line(PageLayout layout, int offset) {
		layout.layoutLine(offset);
		return new String(layout.lineChars, 0, layout.lineLength);
	}

	static TextBox answer(String text) throws Exception {
		TextBox box = (TextBox) Phone.display.getCurrent();
		box.setString(text);
		Phone.reader.canvas.commandAction(BookReader.okCommand, box);
		Phone.idle();
		return box;
	}

	@Test
	public void listShowsTheFilesOfEveryRoot() throws Exception {
		Phone.book("c/one.txt", "one", "US-ASCII");
		Phone.book("e/two.txt", "two", "US-ASCII");
		new File(Phone.root, "c/folder").mkdir();
		Phone.reader.closeBook(false);
		Phone.idle();
		assertTrue(Phone.listed("one.txt") >= 0 && Phone.listed("two.txt") >= 0);
		assertEquals(-1, Phone.listed("folder"));
	}

	@Test
	public void emptyBookShowsAnError() throws Exception {
		Phone.book("c/empty.txt", "", "US-ASCII");
		Phone.open("empty.txt");
		Phone.idle(); // the list and the alert that paint() queued
		Alert alert = (Alert) Phone.display.getCurrent();
		assertEquals("Display Error", alert.getTitle());
		assertEquals("No text", alert.getString());
	}

	@Test
	public void keysAndTapsMoveOnAndTheBarShowsWhere() throws Exception {
		Phone.book("c/read.txt", Phone.lines(200), "US-ASCII");
		BookCanvas c = Phone.open("read.txt");
		int[] keys = { '6', c.getKeyCode(Canvas.RIGHT), '2', c.getKeyCode(Canvas.UP), '8', c.getKeyCode(Canvas.DOWN), '4',
				c.getKeyCode(Canvas.LEFT) };
		int[] lines = { 16, 16, 1, 1, 1, 1, 16, 16 };
		int position = 0;
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals(position += lines[i] * 8, c.position);
		}
		int[] taps = { 170, 60, 100, 10 }; // bottom, second, third and top quarter
		for (int i = 0; i < taps.length; i++) {
			Phone.tap(88, taps[i]);
			assertEquals(position += (i % 3 == 0 ? 16 : 1) * 8, c.position);
		}
		c.keyReleased(0); // no 'sevolumekeys'
		assertEquals(position, c.position);
		Image page = Image.createImage(176, 176);
		c.drawPage(page.getGraphics());
		int[] bar = new int[5];
		page.getRGB(bar, 0, 1, 175, 172 * position / 1600, 1, 5);
		assertArrayEquals(new int[] { -1, 0xff000000, 0xff000000, 0xff000000, -1 }, bar);
	}

	@Test
	public void pageModesCycleAndStayWithTheirBook() throws Exception {
		Phone.book("c/modes.txt", Phone.lines(50), "US-ASCII");
		Phone.book("c/wide.txt", "\ufeffGr\u00fc\u00dfe \u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", "UTF-16LE");
		BookCanvas c = Phone.open("modes.txt");
		Phone.press('#');
		assertEquals("clockwise", BookCanvas.pageDisplay);
		c.pointerPressed(150, 80); // swipe
		c.pointerReleased(20, 80);
		Phone.idle();
		assertEquals("fontsmall", BookCanvas.pageDisplay);
		Phone.game(Canvas.FIRE);
		Phone.menu(7); // Page mode
		assertEquals("font", BookCanvas.pageDisplay);
		Phone.press('#');
		assertEquals("fontbig", BookCanvas.pageDisplay);
		Phone.press('#');
		Phone.press('#');
		assertEquals("clockwise", BookCanvas.pageDisplay);
		Phone.open("wide.txt"); // no bitmap font for UTF-16LE
		assertEquals("fontsmall", BookCanvas.pageDisplay);
		assertEquals("Gr\u00fc\u00dfe \u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", line(c.layout, 0));
		Phone.open("modes.txt");
		assertEquals("clockwise", BookCanvas.pageDisplay);
	}

	@Test
	public void linesWrapAtSpacesOrAnywhere() throws Exception {
		PageLayout l = layout("wrap.txt", "one two three\r\nfour\tfive\u0001 abcdefghijkl", "US-ASCII");
		PageLayout.wrapMode = 0;
		l.startPage(0, false, 1, 9); // cells 1 pixel wide, lines of 9
		assertEquals("one two", line(l, 0)); // the space is used up
		assertEquals("three", line(l, 8));
		assertEquals("four five", line(l, 15)); // CRLF used up, tab a space, control dropped
		assertEquals("abcdefghi", line(l, 26)); // a long word broken
		assertEquals("jkl", line(l, 35));
		assertEquals(-1, l.nextLineOffset);
		PageLayout.wrapMode = 1;
		assertEquals("one two t", line(l, 0));
		assertEquals(9, l.nextLineOffset);
		PageLayout.wrapMode = 0;
	}

	@Test
	public void justifiedLinesFillAllButAParagraphEnd() throws Exception {
		PageLayout l = layout("just.txt", "aa bb cc dd ee\nff", "US-ASCII");
		PageLayout.justify = true;
		l.startPage(0, false, 1, 10);
		assertEquals("aa bb cc", line(l, 0));
		assertEquals(2, l.spaceCount);
		assertEquals(2, l.spaceWidth); // 8 pixels of text and spaces of 1, widened to fill 10
		assertEquals("dd ee", line(l, 9));
		assertEquals(1, l.spaceWidth);
		PageLayout.justify = false;
	}

	@Test
	public void windows1252LettersMapForTheFontOnly() throws Exception {
		PageLayout l = layout("cp.txt", "\u20ac\u0160\u00e9", "windows-1252");
		l.startPage(0, false, 6, 176);
		assertEquals("\u0080\u008a\u00e9", line(l, 0)); // sheet cells
		l.setFont(Font.getDefaultFont());
		l.startPage(0, true, 0, 176);
		assertEquals("\u20ac\u0160\u00e9", line(l, 0));
	}

	@Test
	public void seeksGiveTheBytesAtEachOffset() throws Exception {
		char[] text = new char[10000];
		for (int i = 0; i < text.length; i++) text[i] = (char) ('a' + i % 23);
		Phone.book("c/seek.txt", new String(text), "US-ASCII");
		TextSource s = new TextSource();
		s.open("file:///c/seek.txt");
		int[] offsets = { 5000, 9999, 10, 4096, 4095 };
		for (int i = 0; i < offsets.length; i++) {
			s.seek(offsets[i]);
			assertEquals(offsets[i], s.bufferStart + s.bufferPos);
			assertEquals(text[offsets[i]], s.buffer[s.bufferPos]);
		}
		s.seek(10000);
		assertNull(s.buffer);
	}

	@Test
	public void mainMenuByKeysAndTaps() throws Exception {
		Phone.book("c/menu.txt", Phone.lines(50), "US-ASCII");
		BookCanvas c = Phone.open("menu.txt");
		Phone.game(Canvas.FIRE);
		assertSame(BookReader.mainMenu, c.menu.items);
		Phone.game(Canvas.DOWN);
		Phone.game(Canvas.UP);
		Phone.game(Canvas.UP); // round to Info
		Phone.game(Canvas.FIRE);
		assertSame(Phone.reader.infoForm, Phone.display.getCurrent());
		c.commandAction(BookReader.okCommand, Phone.reader.infoForm);
		Phone.idle();
		Phone.game(Canvas.FIRE);
		Phone.tap(10, Font.getDefaultFont().getHeight() * 4 + 2); // Go to...
		assertSame(BookReader.goToMenu, c.menu.items);
		Phone.tap(10, 2); // Cancel
		assertEquals(0, c.mode);
	}

	@Test
	public void goToPercentStartAndEnd() throws Exception {
		Phone.book("c/goto.txt", Phone.lines(100), "US-ASCII");
		BookCanvas c = Phone.open("goto.txt");
		Phone.press('0');
		Phone.menu(1); // Percent...
		assertEquals("Invalid", answer("101").getTitle());
		assertEquals("Invalid", answer("").getTitle());
		answer("50");
		assertEquals(400, c.position);
		assertSame(c, Phone.display.getCurrent());
		Phone.press('0');
		Phone.menu(3); // End
		assertEquals(799, c.position);
		Phone.press('0');
		Phone.menu(2); // Start
		assertEquals(0, c.position);
	}

	@Test
	public void findIgnoresCaseCrossesChunksAndWraps() throws Exception {
		StringBuffer b = new StringBuffer();
		while (b.length() < 5000) b.append(b.length() == 100 ? "Needle" : b.length() == 2000 ? "nneedle" : b.length() == 4093 ? "NEEDLE" : "x");
		Phone.book("c/find.txt", b.toString(), "US-ASCII");
		BookCanvas c = Phone.open("find.txt");
		Phone.press('7');
		answer("needle");
		assertEquals(100, c.position);
		Phone.press('9'); // after a partial match on its first letter
		assertEquals(2001, c.position);
		Phone.press('9');
		assertEquals(4093, c.position);
		Phone.press('9');
		assertEquals(100, c.position);
		Phone.press('7');
		assertEquals("Not found", answer("pin").getTitle());
	}

	@Test
	public void autoScrollTurnsPagesAtItsDelay() throws Exception {
		Phone.book("c/auto.txt", Phone.lines(200), "US-ASCII");
		BookCanvas c = Phone.open("auto.txt");
		int delay = c.scrollDelay;
		Phone.press('3');
		Phone.menu(1); // Slower
		assertEquals(2, c.mode);
		assertTrue(c.scrollDelay > delay);
		String shown = new String(BookReader.autoScrollMenu);
		assertTrue(shown, shown.startsWith("0Start " + c.scrollDelay / 1000 + "." + c.scrollDelay % 1000 / 100));
		Phone.menu(1); // Faster
		Phone.game(Canvas.FIRE);
		assertTrue(c.scrollDelay < delay);
		Phone.tap(10, 2); // Start
		for (int i = 0; i < 40 && c.position == 0; i++) Thread.sleep(50);
		assertEquals(128, c.position);
		Phone.press('3');
		Phone.game(Canvas.UP);
		Phone.game(Canvas.FIRE); // Stop
		int stopped = c.position;
		Thread.sleep(1000);
		assertEquals(stopped, c.position);
	}

	@Test
	public void backlightLevels() throws Exception {
		Phone.book("c/light.txt", Phone.lines(50), "US-ASCII");
		Phone.open("light.txt");
		Phone.press('*');
		int level = BookCanvas.backlight;
		Phone.press('*'); // Dim and Bright flip
		assertEquals(3 - level, BookCanvas.backlight);
		Phone.game(Canvas.FIRE);
		Phone.menu(8);
		Phone.game(Canvas.UP); // the level below
		Phone.game(Canvas.FIRE);
		assertEquals(2 - level, BookCanvas.backlight);
	}

	@Test
	public void infoShowsClockTitleAndPosition() throws Exception {
		Phone.book("c/info.txt", Phone.lines(100), "US-ASCII");
		BookCanvas c = Phone.open("info.txt");
		Phone.press('6');
		Phone.press('1');
		Form info = (Form) Phone.display.getCurrent();
		assertTrue(info.getTitle().matches("\\d\\d:\\d\\d"));
		String text = ((javax.microedition.lcdui.StringItem) info.get(0)).getText();
		assertTrue(text, text.startsWith("info.txt\nPosition: 16% (128/800)"));
		c.commandAction(BookReader.okCommand, info);
		Phone.idle();
		assertSame(c, Phone.display.getCurrent());
	}

	@Test
	public void theEndMarksTheBookAndOffersTheNext() throws Exception {
		Phone.book("c/end.txt", "The end.", "US-ASCII");
		BookCanvas c = Phone.open("end.txt");
		int next = Phone.listed("end.txt") + 1;
		Phone.press('6');
		assertSame(BookReader.endMenu, c.menu.items);
		Phone.game(Canvas.FIRE); // Next book
		if (next < Phone.reader.bookList.size()) assertTrue(Phone.reader.bookList.getString(next).startsWith(c.bookTitle));
		else assertSame(Phone.reader.bookList, Phone.display.getCurrent());
		Phone.reader.closeBook(false);
		assertEquals("end.txt (read)", Phone.reader.bookList.getString(Phone.listed("end.txt")));
	}

	@Test
	public void exitSavesTheStateForTheNextStart() throws Exception {
		Phone.book("c/keep.txt", Phone.lines(200), "US-ASCII");
		Phone.book("c/other.txt", Phone.lines(50), "US-ASCII");
		BookCanvas c = Phone.open("keep.txt");
		Phone.press('6');
		Phone.press('3');
		Phone.menu(1); // Slower
		Phone.menu(2); // Stop
		Phone.press('*');
		Phone.press('7');
		answer("row 142");
		Phone.game(Canvas.FIRE);
		Phone.menu(6); // Spacing
		Phone.press('#');
		int delay = c.scrollDelay, position = c.position;
		Phone.open("other.txt");
		Phone.press('#');
		Phone.game(Canvas.FIRE);
		Phone.menu(2); // Exit
		assertNotSame(Phone.reader, MIDletBridge.getCurrentMIDlet());
		Phone.relaunch();
		c = Phone.open("keep.txt");
		assertEquals(position, c.position);
		assertEquals("clockwise", BookCanvas.pageDisplay);
		assertEquals(delay, c.scrollDelay);
		assertEquals(1, BookCanvas.backlight);
		assertEquals("row 142", BookCanvas.searchText);
		Phone.game(Canvas.UP); // a screenful when clockwise, with a spare line
		assertEquals(position + 15 * 8, c.position);
		Phone.game(Canvas.FIRE);
		Phone.menu(6);
	}
}
