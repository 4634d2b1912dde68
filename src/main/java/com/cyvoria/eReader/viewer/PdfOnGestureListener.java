package com.cyvoria.eReader.viewer;

/**
 * Gesture callbacks of a BookViewer's page view; the viewer hands itself to the listener.
 */
public interface PdfOnGestureListener extends PdfGestureFilter.GestureListener {
	void setViewer(BookViewer viewer);
}
