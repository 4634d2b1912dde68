package com.cyvoria.eReader.viewer;

import android.content.Context;

/**
 * BookViewer's gesture filter: PdfGestureFilter reporting to the viewer's PdfOnGestureListener.
 */
public class PdfGestureFilter2 extends PdfGestureFilter {
	public PdfGestureFilter2(Context ctx, PdfOnGestureListener listener) {
		super(ctx, listener);
	}
}
