package com.cyvoria.eReader.parser.data;

import java.util.ArrayList;

/**
 * Package data of an unpacked EPUB as NewEPubParser reads it and BookLogic stores it: metadata,
 * chapters in TOC order and page files in spine order.
 */
public class EPubInfo {
	public String title = "";
	public String creator = "";
	public String date = "";
	public String cover = "";
	public String language = "";
	public String orientation;
	public String version = "";
	public String direction = "ltr";
	public boolean isFX = false;
	public String pathContents = "";
	public ArrayList<EPubChapterItem> chapterList = new ArrayList<EPubChapterItem>();
	public ArrayList<String> pageList = new ArrayList<String>();

	public boolean isEPub3() {
		return version != null && version.startsWith("3");
	}
}
