package com.cyvoria.eReader.db.book.data;

/** A note deleted on this device whose server copy (syncId) is still to be deleted. */
public class SyncDeleteNote {

    /** The kind of note; its ordinal is what the type column holds. */
    public enum notetype { bookMark, bookMemo, BookDrawLine, BookPaint }

    public String userId;
    public int type;
    public String syncId;

    public SyncDeleteNote(String userId, int type) {
        this.userId = userId;
        this.type = type;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }
}
