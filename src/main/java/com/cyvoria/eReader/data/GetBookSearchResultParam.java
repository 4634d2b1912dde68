package com.cyvoria.eReader.data;

public class GetBookSearchResultParam {

	private String userId;
	private String keyword;
	private int page;
	private String searchId;
	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;

	public GetBookSearchResultParam(String userId, String keyword, int page, String searchId, String X_CSRF_TOKEN, String X_AUTH_TOKEN) {
		this.userId = userId;
		this.keyword = keyword;
		this.page = page;
		this.searchId = searchId;
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
	}

	public String getUserId() {
		return userId;
	}

	public String getKeyword() {
		return keyword;
	}

	public int getPage() {
		return page;
	}

	public String getSearchId() {
		return searchId;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

}
