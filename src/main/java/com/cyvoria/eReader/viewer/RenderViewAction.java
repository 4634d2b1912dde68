package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * The view a PageProvider draws its rendered pages on (BookRenderView).
 */
public interface RenderViewAction {
	/** A page render starts. */
	void onPreRender();

	/** The page render finished with bmp. */
	void drawRenderCompletedBitmap(Bitmap bmp);

	/** Draws the cached viewport image while the page renders. */
	void drawCache(Bitmap bmp, Matrix matrix);

	void drawZoomInPreviewImage(Bitmap bmp, int mwidth, int mheight);

	void drawZoomOutPreviewImage(Bitmap bmp, int mwidth, int mheight);
}
