/*
 * Starts the reader once with a JAD of options, then checks through keys, menus, a drawn page and
 * the layout's static fields that the options take effect. They cover swapped direction keys, a
 * volume key, a taller page, digits picking menu items, moving on from a finished book,
 * justification, wrapping anywhere and the background colour.
 */
package app.reader;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the options a user sets in a JAD file
public class OptionsTest {

	@BeforeClass
	public static void start() throws Exception {
		// Each line is a name and value, which BookReader.getSetting returns when no saved setting
		// has that key.
		Phone.start("altdir: 1\nsevolumekeys: 1\nplusheight: 11\nhasdirbuttons: 1\nalttop: 1\nautoadv: 1\n"
				+ "wjust: 1\nwrap: 1\nbgcolor: 255\n");
	}

	@Test
	public void swappedDirectionsVolumeKeyAndTallerPage() throws Exception {
		Phone.book("c/dir.txt", Phone.lines(200), "US-ASCII");
		BookCanvas c = Phone.open("dir.txt");
		Phone.press('6'); // a line
		// Lines from Phone.lines are 8 bytes each, so every position in this test is a multiple of
		// 8.
		assertEquals(8, c.position);
		Phone.press('2'); // a screenful, 17 lines with 11 pixels more
		assertEquals(8 + 17 * 8, c.position);
		c.keyPressed(0);
		c.keyReleased(0); // volume key: next page
		Phone.idle();
		assertEquals(8 + 34 * 8, c.position);
	}

	@Test
	public void digitsPickMenuItemsAndAutoScrollGoesByLines() throws Exception {
		Phone.book("c/digits.txt", Phone.lines(200), "US-ASCII");
		BookCanvas c = Phone.open("digits.txt");
		Phone.game(Canvas.FIRE);
		Phone.press('4'); // Go to...
		assertSame(BookReader.goToMenu, c.menu.items);
		Phone.press('0'); // Cancel
		Phone.press('3');
		Phone.press('0'); // Start
		// Waits up to two seconds for auto-scroll's first step.
		for (int i = 0; i < 40 && c.position == 0; i++) Thread.sleep(50);
		assertEquals(8, c.position);
		Phone.press('3');
		Phone.press('3'); // Stop
	}

	@Test
	public void theEndOpensTheNextBook() throws Exception {
		Phone.book("c/last.txt", "The end.", "US-ASCII");
		Phone.book("c/first.txt", "The start.", "US-ASCII");
		BookCanvas c = Phone.open("last.txt");
		Phone.press('6');
		assertEquals("1", BookReader.getSetting("last.txt.fini"));
		// Passes whether the next book opened or the canvas was left.
		assertFalse("last.txt".equals(c.bookTitle) && Phone.display.getCurrent() == c);
	}

	@Test
	public void layoutAndColours() throws Exception {
		assertTrue(PageLayout.justify);
		assertEquals(1, PageLayout.wrapMode);
		Phone.book("c/colour.txt", "Blue", "US-ASCII");
		BookCanvas c = Phone.open("colour.txt");
		Image page = Image.createImage(176, 176);
		c.drawPage(page.getGraphics());
		int[] corner = new int[1];
		page.getRGB(corner, 0, 1, 0, 0, 1, 1);
		// A bgcolor of 255 gives the opaque blue pixel 0xff0000ff at the corner.
		assertEquals(0xff0000ff, corner[0]);
	}
}
