package com.cyvoria.eReader.viewer.epub;

/**
 * A chapter of an EPUB as the readers list it: id is the chapter number ("1", "2", ...),
 * content_src the chapter file relative to the content directory, filePathTag its anchor.
 */
public class ChapterItem {
	public String id = "";
	public int playOrder = 0;
	public String navLabel = "";
	public String content_src = "";
	public String filePathTag = "";
	public boolean showInCatalog = true;

	public ChapterItem() {
	}

	public ChapterItem(String id, int playOrder, String navLabel, String content_src, String filePathTag, boolean showInCatalog) {
		this.id = id;
		this.playOrder = playOrder;
		this.navLabel = navLabel;
		this.content_src = content_src;
		this.filePathTag = filePathTag;
		this.showInCatalog = showInCatalog;
	}

	public String getId() {
		return id;
	}

	public String getNavLabel() {
		return navLabel;
	}

	public String getContentSrc() {
		return content_src;
	}
}
