package com.cyvoria.eReader.viewer.pdf;

import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.HamiBook;

/**
 * A PDF book of page files in a working directory. Subclasses read the book's meta data, set the
 * reading direction and build the page index in initialize(), which the constructor runs.
 */
public abstract class PdfBook extends HamiBook {
	/** true when the book's meta.xml gives direction "0"; a book without one has false. */
	protected boolean direction = false;

	public PdfBook(String bookId, String workingDir, String aesKey) throws Exception {
		super(bookId, workingDir, BookEnumType.EncryptType.UNENCRPT, aesKey);
		initialize();
	}

	protected abstract void initialize() throws Exception;

	/**
	 * A book without a direction (no meta.xml) pans right; saveDirection("0") turns it the other
	 * way, as NewPurePdfActivity.setDirection toggles it.
	 */
	@Override
	public boolean isPageRightDirection() {
		return !direction;
	}

	/** Writes the direction into the book's meta.xml, read again at the next open. */
	public void saveDirection(String dir) {
		new PDFMeta(bookId, workingDir).saveDirection(dir);
	}
}
