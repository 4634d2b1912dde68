package com.cyvoria.eReader.db.book.data;

/** A downloaded chapter of a user's book (ChapterDownloaded table). */
public class ChapterDownloaded {
    public String BDId;
    public String userId;
    public String bookId;
    public String chapterId;
    public int chapter = -1;
    public boolean isDownloaded;

}
