package com.cyvoria.eReader.data;

public class GetOMIAEventArticleRecommendRequestParam {

	private String sessionKey;
	private String userId;
	private String bookId;

	public GetOMIAEventArticleRecommendRequestParam(String sessionKey, String userId, String bookId) {
		this.sessionKey = sessionKey;
		this.userId = userId;
		this.bookId = bookId;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getUserId() {
		return userId;
	}

	public String getBookId() {
		return bookId;
	}

}
