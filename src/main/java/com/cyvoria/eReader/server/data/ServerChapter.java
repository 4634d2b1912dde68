package com.cyvoria.eReader.server.data;

public class ServerChapter {
    public String id;
    public String bookId;
    public String bookName;
    public String category;
    public String chapterOrder;
    public String color;
    public String content;
    public String startTime;
    public String endTime;
    public String likeCount;
    public String readCount;
    public String readLaterCount;
    public String logoPic;
    public String pic;
    public String picHeight;
    public String picWidth;
    public String ppdf_id;
    public String priority;
    public String title;
    public String top;
    public String[] pkgId;

    public String getId() {
        return id;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getCategory() {
        return category;
    }

    public String getChapterOrder() {
        return chapterOrder;
    }

    public String getColor() {
        return color;
    }

    public String getContent() {
        return content;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public String getReadCount() {
        return readCount;
    }

    public String getReadLaterCount() {
        return readLaterCount;
    }

    public String getLogoPic() {
        return logoPic;
    }

    public String getPic() {
        return pic;
    }

    public String getPicHeight() {
        return picHeight;
    }

    public String getPicWidth() {
        return picWidth;
    }

    public String getPpdf_id() {
        return ppdf_id;
    }

    public String getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public String getTop() {
        return top;
    }

    public String[] getPkgId() {
        return pkgId;
    }
}
