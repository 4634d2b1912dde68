package com.cyvoria.eReader.data;

public class AudioDownloadLogRequestParam {

	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String isBn;
	private String bookId;
	private String audioBookId;
	private String downloadTime;
	private int completeTreeNumber;

	public AudioDownloadLogRequestParam(String X_CSRF_TOKEN, String X_AUTH_TOKEN, String isBn, String bookId, String audioBookId, String downloadTime, int completeTreeNumber) {
		this.X_CSRF_TOKEN = X_CSRF_TOKEN;
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.isBn = isBn;
		this.bookId = bookId;
		this.audioBookId = audioBookId;
		this.downloadTime = downloadTime;
		this.completeTreeNumber = completeTreeNumber;
	}

	public String getX_CSRF_TOKEN() {
		return X_CSRF_TOKEN;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public String getIsBn() {
		return isBn;
	}

	public String getBookId() {
		return bookId;
	}

	public String getAudioBookId() {
		return audioBookId;
	}

	public String getDownloadTime() {
		return downloadTime;
	}

	public int getCompleteTreeNumber() {
		return completeTreeNumber;
	}

}
