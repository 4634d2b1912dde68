package com.cyvoria.eReader.data;

public class BlogCategoryDataRequestParam {

	private String userId;
	private String categoryId;

	public BlogCategoryDataRequestParam(String userId, String categoryId) {
		this.userId = userId;
		this.categoryId = categoryId;
	}

	public String getUserId() {
		return userId;
	}

	public String getCategoryId() {
		return categoryId;
	}

}
