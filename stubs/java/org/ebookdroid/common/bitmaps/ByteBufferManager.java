/*
 * Stand-in for org.ebookdroid.common.bitmaps.ByteBufferManager (EBookDroid, no artifact anywhere):
 * keeps the pixel buffers of the ByteBufferBitmaps drawn by EBookMuPDFCore until they are
 * released, and frees a released one's pixels.
 */
package org.ebookdroid.common.bitmaps;

import java.util.HashSet;
import java.util.Set;

public class ByteBufferManager {

    private static final Set<ByteBufferBitmap> held = new HashSet<>();

    static synchronized void hold(ByteBufferBitmap bitmap) {
        held.add(bitmap);
    }

    public static synchronized void release(ByteBufferBitmap bitmap) {
        if (held.remove(bitmap)) {
            bitmap.pixels = null;
        }
    }

    /** Frees every buffer still held; the tag names who asks. */
    public static synchronized void clear(String tag) {
        for (ByteBufferBitmap bitmap : held) {
            bitmap.pixels = null;
        }
        held.clear();
    }
}
