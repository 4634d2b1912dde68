package com.cyvoria.eReader.data;

/**
 * Extra targets when a book is opened: the bookmark it was opened from, and the id of a drawn line
 * to show (-1 for none).
 */
public class OpenBookParams {

	public String bookMark_id;
	public long drawLine_db_id = -1;

}
