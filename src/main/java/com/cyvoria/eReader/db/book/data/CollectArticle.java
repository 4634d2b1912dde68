package com.cyvoria.eReader.db.book.data;

/** An article the user collected (CollectArticles table). */
public class CollectArticle {
    public String articleId;
    public String bookId;
    public String categoryId;
    public String title;
    public String pic;
    public String link;
    public String sourceName;
    public int type;
    public int chapter = -1;
    public boolean isRead;

}
