package com.cyvoria.eReader.book.data;

/** A memo as shown in note lists: the memo row's values as strings. */
public class Comment {
    public String book_id;
    public String chapter;
    public String percent;
    public String percent_overall;
    public String create_date;
    public String pageno;
    public String msisdn;
    public String comment;
    public String title;
}
