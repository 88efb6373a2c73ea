package com.elleren.file_io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * <code>InputStream</code> with a size in bytes.
 */
public class SizedFileInputStream extends InputStream {

    /**
     * Every read, skip, mark and close goes to this stream; only the length is added.
     */
    final private FileInputStream fileStream;
    private final long length;

    /**
     * Create a sized input stream from a file.
     *
     * @param theFile The file to open.
     * @throws FileNotFoundException if the file cannot be opened.
     */
    SizedFileInputStream(File theFile) throws FileNotFoundException {
        this.fileStream = new FileInputStream(theFile);
        // Taken once when opened; later changes to the file's size do not update it.
        this.length = theFile.length();
    }

    /**
     * @return the length of the file in bytes.
     */
    public long getLength() {
        // The size at open time, not the bytes left to read.
        return length;
    }

    /**
     * Returns an estimated number of bytes that can be read or skipped without blocking
     * for more input.
     *
     * @return the number of bytes available
     */
    public int available() throws IOException {
        return fileStream.available();
    }

    /**
     * Closes this stream and releases any system resources associated
     * with it. If the stream is already closed then invoking this
     * method has no effect.
     *
     * @throws IOException if an error occurs attempting to close this stream.
     */
    public void close() throws IOException {
        fileStream.close();
    }

    /**
     * Marks the current position in this input stream. A subsequent call to
     * the <code>reset</code> method repositions this stream at the last marked
     * position so that subsequent reads re-read the same bytes.
     *
     * @param readlimit the maximum limit of bytes that can be read before
     *                  the mark position becomes invalid.
     */
    public void mark(int readlimit) {
        // FileInputStream does not support mark, so this has no effect.
        fileStream.mark(readlimit);
    }

    /**
     * Tests if this input stream supports the <code>mark</code> and <code>reset</code> methods.
     *
     * @return true when the <code>mark</code> and <code>reset</code> methods are supported
     */
    public boolean markSupported() {
        return fileStream.markSupported();
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an <code>int</code> in the range 0 to 255. If no byte is
     * available because the end of the stream has been reached, the value
     * -1 is returned. This method blocks until input data is available, the
     * end of the stream is detected, or an exception is thrown.
     *
     * @return the next byte of data, or <code>-1</code> if the end of the
     * stream is reached.
     * @exception IOException  if an I/O error occurs.
     */
    public int read() throws IOException {
        // The single-byte and bulk reads are all delegated so each call reaches the file stream
        // directly rather than InputStream's byte-by-byte defaults.
        return fileStream.read();
    }

    /**
     * Skips over and discards <code>n</code> bytes of data from this input
     * stream. The <code>skip</code> method may, for a variety of reasons, end
     * up skipping over some smaller number of bytes, possibly <code>0</code>.
     * This may result from any of a number of conditions; reaching end of file
     * before <code>n</code> bytes have been skipped is only one possibility.
     * The actual number of bytes skipped is returned. If <code>n</code> is
     * negative, no bytes are skipped.
     *
     * @param n
     *            the number of bytes to be skipped.
     * @return the actual number of bytes skipped.
     * @exception IOException  if an I/O error occurs.
     */
    public long skip(long n) throws IOException {
        return fileStream.skip(n);
    }

    /**
     * Reads some number of bytes from the input stream and stores them into
     * the buffer array <code>b</code>. The number of bytes actually read is
     * returned as an integer.  This method blocks until input data is
     * available, end of file is detected, or an exception is thrown.
     *
     * @param      b   the buffer into which the data is read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     * @exception  IOException  if an I/O error occurs.
     */
    public int read(byte[] b) throws IOException { return fileStream.read(b); }

    /**
     * Reads up to <code>len</code> bytes of data from the input stream into
     * an array of bytes.  An attempt is made to read as many as <code>len</code>
     * bytes, but a smaller number may be read.
     * The number of bytes actually read is returned as an integer.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset in array <code>b</code>
     *                   at which the data is written.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     * @exception  IOException If the first byte cannot be read for any reason
     * other than the end of file, or if the input stream has been closed, or
     * if some other I/O error occurs.
     * @exception  NullPointerException If <code>b</code> is <code>null</code>.
     * @exception IndexOutOfBoundsException If <code>off</code> is negative,
     * <code>len</code> is negative, or <code>len</code> is greater than
     * <code>b.length - off</code>
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // The same bounds checks and exceptions as FileInputStream.read apply.
        return fileStream.read(b, off, len);
    }
}
