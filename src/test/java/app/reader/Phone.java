package app.reader;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// runs the reader in a headless emulator, as the emulator starts it, and presses its keys
class Phone {
	static File root;
	static BookReader reader;
	static Display display;

	static void start(String jad) throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		root = new File(home, ".microemulator/filesystem");
		new File(root, "c").mkdirs();
		new File(root, "e").mkdirs();
		File jadFile = new File(home, "reader.jad");
		Files.write(jadFile.toPath(), jad.getBytes());
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--propertiesjad", jadFile.getPath(), "--impl",
				"org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "app.reader.BookReader" });
		started(null);
	}

	private static void started(BookReader old) throws Exception {
		for (int i = 0; i < 100 && (BookReader.instance == old || BookReader.instance.canvas == null); i++) Thread.sleep(50);
		reader = BookReader.instance;
		display = Display.getDisplay(reader);
	}

	static void relaunch() throws Exception { // start the MIDlet again after Exit
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started(reader);
	}

	static void book(String path, String text, String charset) throws Exception {
		Files.write(new File(root, path).toPath(), text.getBytes(charset));
	}

	static int listed(String name) { // index in the book list, -1 when missing
		List list = reader.bookList;
		for (int i = 0; i < list.size(); i++) if (list.getString(i).startsWith(name)) return i;
		return -1;
	}

	static BookCanvas open(String name) throws Exception { // a book with no saved mode opens in normal
		reader.closeBook(false); // back to the list, read again
		BookCanvas.pageDisplay = "normal";
		reader.bookList.setSelectedIndex(listed(name), true);
		reader.commandAction(List.SELECT_COMMAND, reader.bookList);
		idle();
		return reader.canvas;
	}

	static void idle() throws Exception { // until the events queued so far are handled
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display.callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
		}
	}

	static void press(int keyCode) throws Exception {
		reader.canvas.keyPressed(keyCode);
		idle();
	}

	static void game(int action) throws Exception { // the key of a game action
		press(reader.canvas.getKeyCode(action));
	}

	static void menu(int item) throws Exception { // down to an item of the menu shown, then FIRE
		for (int i = 0; i < item; i++) game(Canvas.DOWN);
		game(Canvas.FIRE);
	}

	static void tap(int x, int y) throws Exception {
		reader.canvas.pointerPressed(x, y);
		reader.canvas.pointerReleased(x, y);
		idle();
	}

	static String lines(int count) { // lines of 8 bytes
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < count; i++) b.append("row ").append(100 + i).append('\n');
		return b.toString();
	}
}
