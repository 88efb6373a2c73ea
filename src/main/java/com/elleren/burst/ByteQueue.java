/*
 * Collects incoming byte chunks in a growable array and keeps each chunk's length in a blocking
 * deque, so readers can block until enough chunks arrive. append copies data to the end and queues
 * its length. read either sleeps and then takes everything, or takes chunk lengths until their sum
 * covers the request and removes that many bytes from the front. Lengths not fully used are pushed
 * back to the front of the deque, keeping the counts in step with the bytes.
 */
package com.elleren.burst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class ByteQueue {
    private static final byte[] EMPTY = new byte[0];

    /**
     * Grows to twice the needed length when full; example: size 250 plus 10 new bytes gives a
     * 520-byte array.
     */
    private volatile byte[] buffer = new byte[256];
    private final LinkedBlockingDeque<Integer> chunkSizes = new LinkedBlockingDeque<>();

    private int size = 0;

    public synchronized void clear() {
        size = 0;
        chunkSizes.clear();
    }

    /**
     * max 0 returns an empty array at once. For -1, it always sleeps waitMs first and an interrupt
     * returns empty. For a count, each poll may wait waitMs, so the total wait grows with the
     * number of chunks.
     */
    byte[] read(int max, long waitMs) {
        byte[] localBuffer = EMPTY;

        if (max == -1) {
            // We're being asked to read whatever is there.
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                return localBuffer;
            }

            synchronized (this) {
                ArrayList<Integer> oldLengths = new ArrayList<>();
                chunkSizes.drainTo(oldLengths);

                int newSize = 0;
                for (Integer oldSize : oldLengths) {newSize += oldSize;}

                localBuffer = Arrays.copyOfRange(buffer, 0, newSize);

                size = 0;
            }
        } else if (max != 0) {
            // We're being asked to read a certain number of bytes.
            int totalLength = 0;
            try {
                Integer chunkSize;
                do {
                    chunkSize = chunkSizes.poll(waitMs, TimeUnit.MILLISECONDS);
                    if (chunkSize == null) {break;}
                    totalLength += chunkSize;
                } while (totalLength < max);

                // On a timeout the bytes of the chunks taken stay at the front of the buffer, so
                // their count goes back too.
                if (totalLength > 0 && totalLength < max) {
                    chunkSizes.addFirst(totalLength);
                }

                if (totalLength >= max) {
                    synchronized (this) {
                        localBuffer = Arrays.copyOfRange(buffer, 0, max);
                        int remainingBytes = totalLength - max;

                        // Shifts the whole array left by max so the remaining bytes start at index
                        // 0.
                        System.arraycopy(buffer, max, buffer, 0, buffer.length - max);

                        size -= max;

                        if (remainingBytes > 0) {
                            chunkSizes.addFirst(remainingBytes);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Interrupted while waiting for data.
                if (totalLength > 0) {
                    chunkSizes.addFirst(totalLength);
                }
                Thread.currentThread().interrupt();
                localBuffer = EMPTY;
            }
        }

        return localBuffer;
    }

    void append(byte[] data) {
        if (data == null || data.length == 0) {return;}
        int dataLength = data.length;

        synchronized (this) {
            if (size + data.length > buffer.length) {
                buffer = Arrays.copyOfRange(buffer, 0, (size + dataLength) * 2);
            }

            for (byte aData : data) {
                buffer[size++] = aData;
            }

            chunkSizes.add(data.length);
        }
    }
}
