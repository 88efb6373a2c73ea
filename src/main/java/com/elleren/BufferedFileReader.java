package com.elleren;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a RandomAccessFile through 4096-byte blocks aligned to multiples of 4096. The file length
 * is cached at construction, so later growth is not seen.
 */
public class BufferedFileReader
{
    private final RandomAccessFile file;
    private final byte[] buffer = new byte[4096];
    private long bufferStart = -1;
    private int bufferLength = -1;
    private int bufferPos = -1;
    private long fileLength;        // cached value

    public BufferedFileReader(RandomAccessFile file) throws IOException {
        this.file = file;
        fileLength = file.length();
        seekBuffer(0);
    }

    private void ensureOpen()
    {
        // No open-state check is performed
    }

    /**
     * Seeks the buffer to the given position and allows the
     * subsequent read methods to address offset relative to the
     * current file position
     * @param absolutePos The offset which will be physically translated
     *  to the seek pos and subsequent read methods will be
     *  relative to this position
     */
    private void seekBuffer(long absolutePos) throws IOException
    {
        ensureOpen();

        // Is the offset within the current buffer?
        long newStart = absolutePos - (absolutePos & (buffer.length - 1));
        // The mask works only because the buffer length is a power of two. It rounds down to the
        // block start, e.g. position 5000 gives start 4096 and offset 904.
        if (newStart == this.bufferStart)
        {
            // It's in the buffer, we just need to move the read position
            bufferPos = (int)(absolutePos - bufferStart);
            return;
        }

        // Off buffer, load a new buffered block
        this.bufferStart = newStart;
        // The last block may be short, and a start past the end gives a length of 0.
        bufferLength = (int)Math.min((long)buffer.length, fileLength - bufferStart);
        if (bufferLength < 0)
            bufferLength = 0;
        bufferPos = (int)(absolutePos - bufferStart);
        file.seek(bufferStart);
        file.readFully(buffer, 0, bufferLength);
    }



    public void close() throws IOException
    {
        ensureOpen();
        file.close();
    }

    public long length()
    {
        return fileLength;
    }

    public final int readUnsignedByte() throws IOException
    {
        // End of file is checked against the cached length before any refill.
        if (bufferStart + bufferPos >= fileLength)
        {
            throw new EOFException("EOF");
        }
        if (bufferPos >= bufferLength)
        {
            // Reading past the end of the block loads the block that starts there.
            seekBuffer(bufferStart + bufferPos);
        }
        return buffer[bufferPos++] & 0xFF;
    }

    /**
     * Reads a big-endian <code>int</code> from the current position
     * of this buffer.
     *
     * @return  the next four bytes of this buffer, interpreted as an
     *                  <code>int</code>.
     */
    public int readInt() throws IOException
    {
        // Big-endian byte order, e.g. bytes 00 00 01 02 give 258.
        int value = 0;
        value = value << 8 | readUnsignedByte();
        value = value << 8 | readUnsignedByte();
        value = value << 8 | readUnsignedByte();
        value = value << 8 | readUnsignedByte();
        return value;
    }

    public void seek(long pos) throws IOException
    {
        seekBuffer(pos);
    }
}
