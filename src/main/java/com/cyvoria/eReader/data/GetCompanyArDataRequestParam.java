package com.cyvoria.eReader.data;

public class GetCompanyArDataRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String branchId;

	public GetCompanyArDataRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String branchId) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.branchId = branchId;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getBranchId() {
		return branchId;
	}

}
