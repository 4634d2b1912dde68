/*
 * Stand-in for org.ebookdroid.common.bitmaps.BitmapManager (EBookDroid, no artifact anywhere): keeps
 * the bitmap handles made by ByteBufferBitmap.toBitmap until they are released. Releasing drops the
 * manager's hold only: the bitmap itself stays usable by whoever took it from the handle.
 */
package org.ebookdroid.common.bitmaps;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

public class BitmapManager {

    private static final Set<IBitmapRef> held = new HashSet<>();

    static synchronized IBitmapRef hold(final Bitmap bitmap) {
        IBitmapRef ref = new IBitmapRef() {
            @Override
            public Bitmap getBitmap() {
                return bitmap;
            }
        };
        held.add(ref);
        return ref;
    }

    public static synchronized void release(IBitmapRef ref) {
        held.remove(ref);
    }

    /** Drops every handle still held; the tag names who asks and is only logged by the original. */
    public static synchronized void clear(String tag) {
        held.clear();
    }
}
