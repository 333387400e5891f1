package app.reader;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

// the book's bytes, read a chunk at a time
class TextSource {

	private static final int CHUNK = 4096; // even: whole characters in a wide book

	String name;
	boolean wide; // UTF-16LE
	byte[] buffer; // null after a seek past the end
	int bufferStart; // book offset of buffer[0]
	int bufferPos;
	int bufferEnd; // valid bytes in buffer

	private byte[] chunk = new byte[CHUNK];
	private FileConnection file;
	private InputStream in;
	private int streamPos;
	private int length;

	void open(String url) throws IOException {
		if (file != null) {
			in.close();
			file.close();
		}
		file = (FileConnection) Connector.open(url, Connector.READ);
		in = file.openInputStream();
		streamPos = 0;
		bufferEnd = 0;
		name = file.getName();
		length = (int) file.fileSize();
		seek(0);
		wide = length > 1 && chunk[0] == (byte) 0xff && chunk[1] == (byte) 0xfe;
	}

	int length() {
		return length;
	}

	void seek(int pos) {
		buffer = null;
		if (pos >= length) return;
		int start = pos - pos % CHUNK;
		try {
			if (start != bufferStart || bufferEnd == 0) {
				if (start < streamPos) { // back: read again from the start
					in.close();
					in = file.openInputStream();
					streamPos = 0;
				}
				while (streamPos < start) streamPos += (int) in.skip(start - streamPos);
				int n = 0, r;
				while (n < CHUNK && (r = in.read(chunk, n, CHUNK - n)) > 0) n += r;
				streamPos += n;
				bufferStart = start;
				bufferEnd = n;
			}
		} catch (IOException x) {
			throw new RuntimeException(x.toString());
		}
		buffer = chunk;
		bufferPos = pos - start;
	}
}
