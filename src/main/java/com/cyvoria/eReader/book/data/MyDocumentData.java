package com.cyvoria.eReader.book.data;

/**
 * One entry of the user's documents (bookmark, memo, draw line, paint or cut) as listed in My
 * Documents. type names the kind: "BookMark", "Memo", "DrawLine", "Paint", "Cut" or
 * "ArticleDrawLineNote". On pads a row carries up to two more entries in subData and subData2.
 */
public class MyDocumentData {
    private String userid;
    private String bookid;
    private String bookname;
    private String format;
    private String type;
    private String indexId;
    private String chapter;
    private String chaptername;
    private String pageno;
    private String pageInChapter;
    private double percent;
    private double percentInChapter;
    private String color;
    private String content;
    private String note;
    private String filename;
    private String lastModifiedTime;
    private String syncId;
    private String syncStatus;
    private String articleId;
    private int articleType;
    private MyDocumentData subData;
    private MyDocumentData subData2;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getChaptername() {
        return chaptername;
    }

    public void setChaptername(String chaptername) {
        this.chaptername = chaptername;
    }

    public String getPageno() {
        return pageno;
    }

    public void setPageno(String pageno) {
        this.pageno = pageno;
    }

    public String getPageInChapter() {
        return pageInChapter;
    }

    public void setPageInChapter(String pageInChapter) {
        this.pageInChapter = pageInChapter;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public double getPercentInChapter() {
        return percentInChapter;
    }

    public void setPercentInChapter(double percentInChapter) {
        this.percentInChapter = percentInChapter;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public int getArticleType() {
        return articleType;
    }

    public void setArticleType(int articleType) {
        this.articleType = articleType;
    }

    public MyDocumentData getSubData() {
        return subData;
    }

    public void setSubData(MyDocumentData subData) {
        this.subData = subData;
    }

    public MyDocumentData getSubData2() {
        return subData2;
    }

    public void setSubData2(MyDocumentData subData2) {
        this.subData2 = subData2;
    }
}
