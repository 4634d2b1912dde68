package com.cyvoria.eReader.parser.data;

/**
 * One table-of-contents entry of an EPUB: filePath is relative to the content (OPF) directory and
 * filePathTag is the anchor after '#', if any.
 */
public class EPubChapterItem {
	public String id = "";
	public String chapterTitle = "";
	public String filePath = "";
	public String filePathTag = "";
	public boolean showInCatalog = true;
	public int catalogOrder = -1;

	public EPubChapterItem() {
	}

	public EPubChapterItem(String id, String chapterTitle, String filePath, String filePathTag, boolean showInCatalog, int catalogOrder) {
		this.id = id;
		this.chapterTitle = chapterTitle;
		this.filePath = filePath;
		this.filePathTag = filePathTag;
		this.showInCatalog = showInCatalog;
		this.catalogOrder = catalogOrder;
	}

	/**
	 * Splits a TOC source such as "text/ch1.xhtml#s2" into filePath "text/ch1.xhtml" and
	 * filePathTag "s2".
	 */
	public void setContentSrc(String src) {
		int index = src.indexOf('#');
		if (index >= 0) {
			filePath = src.substring(0, index);
			filePathTag = src.substring(index + 1);
		} else {
			filePath = src;
			filePathTag = "";
		}
	}
}
