package com.cyvoria.eReader.db.download.data;

/** One download thread's byte range and progress for a url. */
public class DownloadInfo {
    private int threadId;
    private int startPos;
    private int endPos;
    private int compeleteSize;
    private String url;
    private String contentExtra;

    public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, String url, String contentExtra) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
        this.url = url;
        this.contentExtra = contentExtra;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    public String getUrl() {
        return url;
    }

    public String getContentExtra() {
        return contentExtra;
    }
}
