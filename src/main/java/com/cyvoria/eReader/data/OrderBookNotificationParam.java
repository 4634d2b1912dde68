package com.cyvoria.eReader.data;

/**
 * Follows or unfollows a title. type is "0" for a book, "1" for an audio book and "2" for a blog
 * column; uniqueId is the title's ISBN or unique id, productId the book id. fromWhere names the
 * screen that sent it and stays "" unless set.
 */
public class OrderBookNotificationParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String type;
	private String uniqueId;
	private String productId;
	private String pkg_id;
	private String userId;
	private String bookName;
	private String fromWhere = "";

	public OrderBookNotificationParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String type, String uniqueId,
			String productId, String pkg_id, String userId, String bookName) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.type = type;
		this.uniqueId = uniqueId;
		this.productId = productId;
		this.pkg_id = pkg_id;
		this.userId = userId;
		this.bookName = bookName;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getType() {
		return type;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getProductId() {
		return productId;
	}

	public String getPkg_id() {
		return pkg_id;
	}

	public String getUserId() {
		return userId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getFromWhere() {
		return fromWhere;
	}

	public void setFromWhere(String fromWhere) {
		this.fromWhere = fromWhere;
	}

}
