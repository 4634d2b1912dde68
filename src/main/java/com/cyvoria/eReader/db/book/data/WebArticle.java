package com.cyvoria.eReader.db.book.data;

/** A web article row (WebArticles table). */
public class WebArticle {
    public String articleId;
    public String categoryId;
    public String title;
    public String pic;
    public String link;
    public String sourceName;
    public boolean isLike;
    public boolean isRead;
    public boolean isCollected;

}
