package com.cyvoria.eReader.manager.communication.event;

/**
 * The content of a web article fetched in real time, posted on the bus by CollectArticleLogic.
 * A failed fetch carries no content and a result of -1.
 */
public class WebArticlesContentEvent {

    private final String url;
    private final String articleId;
    private final String content;
    private final int result;

    public WebArticlesContentEvent(String url, String articleId, String content) {
        this.url = url;
        this.articleId = articleId;
        this.content = content;
        this.result = 0;
    }

    public WebArticlesContentEvent(String url, String articleId, int result) {
        this.url = url;
        this.articleId = articleId;
        this.content = null;
        this.result = result;
    }
}
