/*
 * Pipes bytes from a writer thread to a reader. write() copies each slice into its own chunk on a
 * queue and wakes any waiting reader. read() blocks until there are bytes or eof, then returns
 * bytes from the head chunk only. buffered counts the unread bytes across all chunks, and offset
 * marks the read position in the head chunk. All of this state is guarded by the object's lock.
 */
package cgl.hpsearch.engine.URIBindings;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/**
 * An InputStream fed by its writer: read() blocks until bytes come or the
 * writer calls eof(). Closing it also closes its owner.
 */
public class IOBridge extends InputStream {
	private Closeable owner;
	private LinkedList chunks = new LinkedList();
	private int offset = 0;
	private int buffered = 0;
	private boolean eof = false;

	public IOBridge() {
	}

	public IOBridge(Closeable owner) {
		this.owner = owner;
	}

	public void write(byte[] buf) {
		write(buf, 0, buf.length);
	}

	public synchronized void write(byte[] buf, int off, int len) {
		byte[] chunk = new byte[len];
		// The copy lets the caller reuse its buffer as soon as write() returns.
		System.arraycopy(buf, off, chunk, 0, len);
		chunks.add(chunk);
		buffered += len;
		notifyAll();
	}

	public synchronized void eof() {
		eof = true;
		notifyAll();
	}

	public void closeBridge() throws IOException {
		eof();
	}

	/** The bytes buffered; at the end of the stream, EOFException. */
	public synchronized int available() throws IOException {
		if (eof && buffered == 0)
			throw new EOFException();
		return buffered;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		// Masks the byte to 0..255, so a 0xFF byte is returned as 255 and not as -1, the
		// end-of-stream value.
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	public synchronized int read(byte[] buf, int off, int len) throws IOException {
		while (buffered == 0 && !eof) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		// Reached only after eof with nothing buffered, so bytes queued before eof are still
		// delivered.
		if (buffered == 0)
			return -1;
		byte[] head = (byte[]) chunks.getFirst();
		// A read never spans chunks: with a 5-byte head chunk at offset 3 and len 10, it returns 2
		// bytes and drops the chunk.
		int n = Math.min(len, head.length - offset);
		System.arraycopy(head, offset, buf, off, n);
		offset += n;
		buffered -= n;
		if (offset == head.length) {
			chunks.removeFirst();
			offset = 0;
		}
		return n;
	}

	public void close() throws IOException {
		// eof() wakes blocked readers, which then drain what is buffered and get -1, before the
		// owner is closed.
		eof();
		if (owner != null)
			owner.close();
	}
}
