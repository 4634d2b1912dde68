package com.cyvoria.eReader.server.data;

public class ServerBookChapter {
    public String chapter_name;
    public String chapter_order;
    public String chapter_page_in_chapter;
    public String pdfImg;
    public String serial_no;

    public String getChapter_name() {
        return chapter_name;
    }

    public String getChapter_order() {
        return chapter_order;
    }

    public String getChapter_page_in_chapter() {
        return chapter_page_in_chapter;
    }

    public String getPdfImg() {
        return pdfImg;
    }

    public String getSerial_no() {
        return serial_no;
    }
}
