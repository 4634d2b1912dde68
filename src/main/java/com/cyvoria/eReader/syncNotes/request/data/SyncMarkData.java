package com.cyvoria.eReader.syncNotes.request.data;

/**
 * One bookmark as the PIS server keeps it. The form fields BookMarkRequest sends carry the same
 * names as the JSON the server answers with; id is the server's id for the mark, _id the local
 * row, and image the local image file (a URL path on the server's side).
 */
public class SyncMarkData {

	public long _id;
	public String id;
	public String syncId;
	public String account;
	public String bookId;
	public String chapId;
	public String chapPercent;
	public String bookPercent;
	public String chapPage;
	public String bookPage;
	public String chapName;
	public String bookName;
	public String lastUpdate;
	public String format;
	public boolean isImport;
	public String image;

}
