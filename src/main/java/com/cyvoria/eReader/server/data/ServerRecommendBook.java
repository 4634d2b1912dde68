package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendBook {
    public String bookId;
    public String bookName;
    public String author;
    public String chapter;
    public String color;
    public String pic;
    public String picHeight;
    public String picWidth;
    public String startTime;
    public String endTime;
    public String[] pkgId;
    public List<String> page;
    public List<ServerBook> bookInfo;

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getAuthor() {
        return author;
    }

    public String getChapter() {
        return chapter;
    }

    public String getColor() {
        return color;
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

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String[] getPkgId() {
        return pkgId;
    }

    public List<String> getPage() {
        return page;
    }

    public List<ServerBook> getBookInfo() {
        return bookInfo;
    }
}
