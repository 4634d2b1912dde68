package com.cyvoria.eReader.data;

/**
 * Asks for recommended books from index on; limit is the page size and stays 0 until set.
 */
public class GetRecommenderRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;
	private int index;
	private int limit;

	public GetRecommenderRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String userId, int index) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.userId = userId;
		this.index = index;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getUserId() {
		return userId;
	}

	public int getIndex() {
		return index;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

}
