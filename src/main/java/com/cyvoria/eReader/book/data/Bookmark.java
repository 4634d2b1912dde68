package com.cyvoria.eReader.book.data;

/** A bookmark as shown in lists: the bookmark row's values as strings. */
public class Bookmark {
    public String book_id;
    public String chapter;
    public String percent;
    public String percent_overall;
    public String create_date;
    public String pageno;
    public String msisdn;
    public String fileName;
    public String syncId;

}
