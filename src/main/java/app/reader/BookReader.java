/*
 * Runs the reader as a MIDlet: it loads saved settings from a record store, lists the files of
 * every file-system root, and opens the chosen one on a BookCanvas. Closing a book saves the
 * canvas state and the settings, then opens the next listed file or rebuilds the list. The static
 * settings table is shared with other classes, and a key missing from it falls back to the JAD
 * property of that name.
 */
package app.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BookReader extends MIDlet implements CommandListener {

	static BookReader instance;
	static Command okCommand = new Command("OK", Command.OK, 1);
	static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	static String positionLabel = "Position:";
	static String searchTitle = "Find";
	static String goToTitle = "Go to %";
	static String invalidTitle = "Invalid";
	static String searchingTitle = "Searching...";
	static String notFoundTitle = "Not found";

	// menus: one item a line, its action code first
	static char[] mainMenu = "0Cancel\n1Book list\n2Exit\n3Find\n4Go to...\n5Auto-scroll\n6Spacing\n7Page mode\n8Backlight\n9Info".toCharArray();
	static char[] endMenu = "0Cancel\n1Book list\n2Exit\n3Next book".toCharArray();
	/**
	 * The leading digit is the code MenuScreen returns, so the codes may skip, as 0, 4, 5, 6 do
	 * here.
	 */
	static char[] goToMenu = "0Cancel\n4Percent...\n5Start\n6End".toCharArray();
	/**
	 * ReaderTest expects the four characters from the $ to show the delay as seconds and tenths
	 * after the delay changes.
	 */
	static char[] autoScrollMenu = "0Start $   s\n1Slower\n2Faster\n3Stop".toCharArray(); // $: delay
	static char[] backlightMenu = "0Off\n1Dim\n2Bright".toCharArray();

	// capitals above U+00FF in PageLayout.charMap and their small letters
	static String upperChars = "\u0160\u0152\u017d\u0178";
	/**
	 * Paired with upperChars by index, so the capital at index i lowers to lowerChars[i].
	 */
	static char[] lowerChars = { '\u0161', '\u0153', '\u017e', '\u00ff' };

	private static Hashtable settings;
	List bookList = new List("Books", List.IMPLICIT);
	Form infoForm = new Form("");
	BookCanvas canvas;
	private Display display;
	private Vector urls = new Vector();
	private int current; // index of the open book

	static String getSetting(String key) {
		String v = (String) settings.get(key);
		return v != null ? v : instance.getAppProperty(key);
	}

	static int getIntSetting(String key, int def) {
		String v = getSetting(key);
		// A missing key gives def; a value that is not a decimal integer makes parseInt throw
		// NumberFormatException.
		return v == null ? def : Integer.parseInt(v);
	}

	static void putSetting(String key, String value) {
		settings.put(key, value);
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException x) {
			return null;
		}
	}

	protected void startApp() {
		// startApp runs again after a pause; once the canvas exists, nothing is reloaded.
		if (canvas != null) return;
		instance = this;
		settings = new Hashtable();
		try {
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				// Record 1 holds a count, then that many UTF key and value pairs, as saveSettings
				// writes them; any error is swallowed, keeping the pairs already read.
				for (int n = in.readInt(); n > 0; n--) settings.put(in.readUTF(), in.readUTF());
			}
			rs.closeRecordStore();
		} catch (Exception x) { }
		display = Display.getDisplay(this);
		canvas = new BookCanvas(display);
		infoForm.append(new StringItem("", "FIRE menu, 6 page, 2 8 line, 4 screen, 0 go to, 1 info, 3 auto-scroll, 7 find, 9 next, * light, # mode"));
		infoForm.addCommand(okCommand);
		bookList.setCommandListener(this);
		showList();
	}

	private static void saveSettings() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeInt(settings.size());
			for (Enumeration e = settings.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				out.writeUTF((String) settings.get(k));
			}
			byte[] d = b.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			// The first record added to an empty store gets id 1, which startApp reads back; later
			// saves overwrite it.
			if (rs.getNumRecords() == 0) rs.addRecord(d, 0, d.length);
			else rs.setRecord(1, d, 0, d.length);
			rs.closeRecordStore();
		} catch (Exception x) { }
	}

	private void showList() { // the files in the roots, finished ones marked
		// Cleared and filled together, so a list index is also the index of that file's URL, which
		// open relies on.
		bookList.deleteAll();
		urls.removeAllElements();
		for (Enumeration r = FileSystemRegistry.listRoots(); r.hasMoreElements();) {
			String root = "file:///" + r.nextElement();
			try {
				FileConnection fc = (FileConnection) Connector.open(root, Connector.READ);
				for (Enumeration e = fc.list(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					if (name.endsWith("/")) continue;
					urls.addElement(root + name);
					// A '.fini' setting under the bare file name marks the book finished.
					bookList.append(getSetting(name + ".fini") != null ? name + " (read)" : name, null);
				}
				fc.close();
			} catch (IOException x) { }
		}
		display.setCurrent(bookList);
	}

	private void open(int i) {
		current = i;
		String url = (String) urls.elementAt(i);
		try {
			canvas.openBook(url, url.substring(url.lastIndexOf('/') + 1));
			display.setCurrent(canvas);
		} catch (IOException x) {
			// The list comes back once the alert is dismissed.
			display.setCurrent(new Alert("Error", x.toString(), null, AlertType.ERROR), bookList);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Every command, the implicit list's select included, opens the highlighted entry.
		open(bookList.getSelectedIndex());
	}

	void closeBook(boolean next) {
		canvas.saveState();
		saveSettings();
		// Moves on only while a later entry exists: with three books and current 2, 3 < 3 fails
		// and the list is shown instead.
		if (next && current + 1 < urls.size()) open(current + 1);
		else showList();
	}

	protected void pauseApp() { }

	public void destroyApp(boolean unconditional) {
		canvas.saveState();
		saveSettings();
		notifyDestroyed();
	}
}
