package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;

/**
 * Told by BookViewer when a page render starts and ends.
 */
public interface OnRenderListener {
	void onPreRender();

	void onRenderCompleted(Bitmap renderedImg);
}
