package com.cyvoria.eReader.book.data;

/** A recommended book as the recommend list shows it. */
public class RecommendBook {
    public String id;
    public String productId;
    public String title;
    public String desc;
    public String pic;
    public String start_date;
    public String end_date;
    public String priority;
    public String db_title;
    public String db_pic;
    public String user;
    public String chapter;
    public String page;

}
