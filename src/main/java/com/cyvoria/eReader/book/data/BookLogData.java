package com.cyvoria.eReader.book.data;

import java.util.ArrayList;

/** A stored log entry as read back for upload (see BookLogManager.getJSONObject). */
public class BookLogData {
    public String user;
    public long startSec;
    public long endSec;
    public int type;
    public String bookID;
    public String chapterID;
    public String pageHit;
    public String pkgID;
    public String uuid;
    public int isStreaming;
    public int bookshelftype;
    public String device;
    public String sessionKey;
    public String orderId;
    public String message;
    public String pushId;
    public String rent;
    public ArrayList<String> rentlist = new ArrayList<String>();
    public int isHot;
    public String keyword;
    public String categoryId;
    public String articleType;
    public String articleId;
    public String articleAuthor;
    public String articleSource;
    public String articleLink;
    public int isLater;
    public int isSource;
    public int isImport;
    public String mainItem;
    public String subItem;
}
