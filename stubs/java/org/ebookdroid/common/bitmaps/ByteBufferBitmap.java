/*
 * Stand-in for org.ebookdroid.common.bitmaps.ByteBufferBitmap (EBookDroid, no artifact anywhere): a
 * drawn page held as ARGB pixels in a direct byte buffer, turned into a Bitmap on demand.
 */
package org.ebookdroid.common.bitmaps;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ByteBufferBitmap {

    ByteBuffer pixels;
    private final int width;
    private final int height;

    public ByteBufferBitmap(Bitmap drawn) {
        width = drawn.getWidth();
        height = drawn.getHeight();
        pixels = ByteBuffer.allocateDirect(drawn.getByteCount());
        drawn.copyPixelsToBuffer(pixels);
        ByteBufferManager.hold(this);
    }

    /** A new bitmap of the pixels, held by BitmapManager until released. */
    public IBitmapRef toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return BitmapManager.hold(bitmap);
    }
}
