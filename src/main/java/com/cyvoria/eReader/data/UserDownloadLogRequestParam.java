package com.cyvoria.eReader.data;

public class UserDownloadLogRequestParam {

	private String userId;
	private String bookId;
	private String sessionId;
	private String pkgIds;
	private String rentPkgIds;
	private int downloadType;
	private String bookCategory;

	public UserDownloadLogRequestParam(String userId, String bookId, String sessionId, String pkgIds, String rentPkgIds, int downloadType, String bookCategory) {
		this.userId = userId;
		this.bookId = bookId;
		this.sessionId = sessionId;
		this.pkgIds = pkgIds;
		this.rentPkgIds = rentPkgIds;
		this.downloadType = downloadType;
		this.bookCategory = bookCategory;
	}

	public String getUserId() {
		return userId;
	}

	public String getBookId() {
		return bookId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getPkgIds() {
		return pkgIds;
	}

	public String getRentPkgIds() {
		return rentPkgIds;
	}

	public int getDownloadType() {
		return downloadType;
	}

	public String getBookCategory() {
		return bookCategory;
	}

}
