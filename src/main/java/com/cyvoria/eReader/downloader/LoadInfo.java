package com.cyvoria.eReader.downloader;

/**
 * State of a download as Downloader resumes it: total size, bytes already stored, the download id
 * and the server's Content-Extra value.
 */
public class LoadInfo {
	public int fileSize;
	public int complete;
	public String urlstring;
	public String contentExtra;

	public LoadInfo(int fileSize, int complete, String urlstring, String contentExtra) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlstring = urlstring;
		this.contentExtra = contentExtra;
	}

	@Override
	public String toString() {
		return "LoadInfo [fileSize=" + fileSize + ", complete=" + complete + ", urlstring=" + urlstring + ", contentExtra=" + contentExtra + "]";
	}
}
