package com.cyvoria.eReader.data;

/**
 * One AR shelf entry: the book's category, package, id, title and cover. hasArImages and
 * downloaded hold the database's text flags ("1" for yes) and stay null until set.
 */
public class ARBookShelfData {

	public String catId;
	public String pkgId;
	public String bookId;
	public String bookTitle;
	public String image;
	public String hasArImages;
	public String downloaded;

	public ARBookShelfData(String catId, String pkgId, String bookId, String bookTitle, String image) {
		this.catId = catId;
		this.pkgId = pkgId;
		this.bookId = bookId;
		this.bookTitle = bookTitle;
		this.image = image;
	}

}
