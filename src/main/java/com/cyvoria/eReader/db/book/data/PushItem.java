package com.cyvoria.eReader.db.book.data;

/** A push message row (PushItem table). */
public class PushItem {
    public int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
