package com.cyvoria.eReader.db.book.data;

/** One usage log entry (Log table). Each field is a column: BookBeanToContentValues writes them by name. */
public class Log {
    public String userId;
    public String logType;
    public String startTime;
    public String endTime;
    public String bookId;
    public String chapter;
    public String pageHit;
    public String packageId;
    public String uuid;
    public String isStreaming;
    public String bookShelfType;
    public String device;
    public String sessionKey;
    public String orderId;
    public String message;
    public String pushId;
    public String rent;
    public String isHot;
    public String keyword;
    public String categoryId;
    public String articleType;
    public String articleId;
    public String articleAuthor;
    public String articleSource;
    public String articleLink;
    public String isLater;
    public String isSource;
    public String isImport;
    public String mainItem;
    public String subItem;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setIsStreaming(String isStreaming) {
        this.isStreaming = isStreaming;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setIsHot(String isHot) {
        this.isHot = isHot;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public void setArticleAuthor(String articleAuthor) {
        this.articleAuthor = articleAuthor;
    }

    public void setArticleSource(String articleSource) {
        this.articleSource = articleSource;
    }

    public void setArticleLink(String articleLink) {
        this.articleLink = articleLink;
    }

    public void setIsLater(String isLater) {
        this.isLater = isLater;
    }

    public void setIsSource(String isSource) {
        this.isSource = isSource;
    }

    public void setIsImport(String isImport) {
        this.isImport = isImport;
    }

    public void setMainItem(String mainItem) {
        this.mainItem = mainItem;
    }

    public void setSubItem(String subItem) {
        this.subItem = subItem;
    }

    public void setPageHit(String pageHit) {
        this.pageHit = pageHit;
    }

    public String getChapter() {
        return chapter;
    }

    public String getDevice() {
        return device;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getBookshelftype() {
        return bookShelfType;
    }

    public void setBookshelftype(String bookShelfType) {
        this.bookShelfType = bookShelfType;
    }

    public String isStreaming() {
        return isStreaming;
    }

}
