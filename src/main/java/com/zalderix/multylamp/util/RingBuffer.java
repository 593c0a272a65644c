/*
 * A fixed 4096-byte circular first-in first-out buffer. head indexes the oldest byte and size
 * counts the stored bytes. Every method is synchronized on the instance, so threads always see
 * head and size as a consistent pair.
 */
package com.zalderix.multylamp.util;

/**
 * A bounded first-in first-out queue of bytes, shared between threads.
 */
public class RingBuffer {
    private final byte[] bytes = new byte[4096];
    private int head;
    private int size;

    /**
     * Adds a byte; false when the buffer is full.
     */
    public synchronized boolean offer(byte b) {
        if (size == bytes.length) return false;
        // The write slot wraps past the end of the array. For example, head 4090 with size 10
        // writes at index 4 (4100 mod 4096), and size then becomes 11.
        bytes[(head + size++) % bytes.length] = b;
        return true;
    }

    /**
     * Takes the oldest byte; throws when the buffer is empty.
     */
    public synchronized byte poll() {
        if (size == 0) throw new IllegalStateException("empty");
        byte b = bytes[head];
        head = (head + 1) % bytes.length;
        size--;
        return b;
    }

    public synchronized int size() {
        return size;
    }

    /**
     * Takes all the bytes.
     */
    public synchronized byte[] drain() {
        byte[] all = new byte[size];
        // Calling poll here is allowed because synchronized locks are reentrant. The lock is held
        // for the whole drain, so no byte can be offered between sizing the array and filling it.
        for (int i = 0; i < all.length; i++) all[i] = poll();
        return all;
    }
}
