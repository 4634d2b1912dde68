/*
 * Stand-in for org.ebookdroid.common.bitmaps.IBitmapRef (EBookDroid, no artifact anywhere): a
 * handle on a bitmap that BitmapManager hands out and takes back.
 */
package org.ebookdroid.common.bitmaps;

import android.graphics.Bitmap;

public interface IBitmapRef {

    Bitmap getBitmap();
}
