/*
 * Byte ring buffer with positions that wrap at 4096: commit only advances writePos, so bytes go
 * into the public buffer array first, and read or drain then copy them out from readPos. Equal
 * positions mean empty.
 */
package com.elleren.io;

public class RingBuffer {
	public final byte buffer[];
	private byte output[];
	public int writePos;//public
	private int readPos;

	public RingBuffer(int size) {
		buffer = new byte[size];
		output = new byte[0];

		synchronized(this) {
			writePos = 0;
			readPos = 0;
		}
	}

	public synchronized int available() {
		// Example: with readPos 4000 and writePos 100, this gives 4096 - 3900 = 196 bytes across
		// the wrap.
		if (writePos >= readPos)
			return 4096 - (4096 - (writePos - readPos));
		else
			return 4096 - (readPos - writePos);
	}

	public synchronized int free() {
		// Counts contiguous room from writePos, up to the array end or up to readPos.
		if (writePos >= readPos) {
			return (4096 - writePos);
		} else{
			//WrapAround
			return (readPos - writePos);
		}
	}

	public synchronized byte[] drain() {
		// Output is kept between calls and reallocated only when the length differs, so an earlier
		// returned array may be overwritten.
		if (output.length != available()) {
			output = new byte[available()];
		}

		if (writePos > readPos) {
			System.arraycopy(buffer, readPos, output, 0, writePos - readPos);
		} else if (readPos > writePos) {
			//WrapAround
			System.arraycopy(buffer, readPos, output, 0, 4096 - readPos);
			System.arraycopy(buffer, 0, output, 4096 - readPos, writePos);
		}

		readPos = writePos;

		return output;
	}

	public synchronized byte[] read(int size) {
		if (size > available())
			size = available();

		if (output.length != size) {
			output = new byte[size];
		}

		if (writePos > readPos) {
			System.arraycopy(buffer, readPos, output, 0, size);

			readPos += size;
		} else if (readPos > writePos) {
			System.arraycopy(buffer, readPos, output, 0, Math.min(4096 - readPos, size));
			//WrapAround
			if (size > (4096 - readPos)) {
				System.arraycopy(buffer, 0, output, 4096 - readPos, size - (4096 - readPos));
			}
			readPos += size;

			if (readPos >= 4096)
				readPos -= 4096;
		}

		return output;
	}

	public synchronized void commit(int bytes) {
		if (bytes > 0) {
			writePos += bytes;

			if (writePos >= 4096)
				writePos -= 4096;
		}
	}

	public synchronized void clear() {
		writePos = 0;
		readPos = 0;
	}
}
