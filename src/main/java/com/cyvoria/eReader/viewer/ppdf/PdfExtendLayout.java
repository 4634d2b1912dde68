package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layer over the PDF page holding the page's extra views (notes, links); PDFViewer sizes it to the
 * visible page area and tells its listener of each new size.
 */
public class PdfExtendLayout extends FrameLayout {
    public interface OnSizeChangedListener {
        void onSizeChanged(int xNew, int yNew, int xOld, int yOld);
    }

    private OnSizeChangedListener listener;
    private int lastWidth = 0;
    private int lastHeight = 0;

    public PdfExtendLayout(Context context) {
        super(context);
    }

    public PdfExtendLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the size the layout is given, with the size reported before (0 the first time).
     */
    public void notifySizeChanged(int width, int height) {
        int oldWidth = lastWidth;
        int oldHeight = lastHeight;
        lastWidth = width;
        lastHeight = height;
        if (listener != null) {
            listener.onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }
}
