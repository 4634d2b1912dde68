package com.cyvoria.eReader.server.data;

public class ServerBannerArticles {
    public String id;
    public String banner_id;
    public String bookName;
    public String button_name;
    public String cat_id;
    public String chapter_id;
    public String content;
    public String description;
    public String start_time;
    public String end_time;
    public String ISBN;
    public String logoPic;
    public String order_url;
    public String pic;
    public String picHeight;
    public String picWidth;
    public String priority;
    public String product_id;
    public String title;
    public String trial_pages;
    public String[] pkgId;

    public String getId() {
        return id;
    }

    public String getBanner_id() {
        return banner_id;
    }

    public String getBookName() {
        return bookName;
    }

    public String getButton_name() {
        return button_name;
    }

    public String getCat_id() {
        return cat_id;
    }

    public String getChapter_id() {
        return chapter_id;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getISBN() {
        return ISBN;
    }

    public String getLogoPic() {
        return logoPic;
    }

    public String getOrder_url() {
        return order_url;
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

    public String getPriority() {
        return priority;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getTitle() {
        return title;
    }

    public String getTrial_pages() {
        return trial_pages;
    }

    public String[] getPkgId() {
        return pkgId;
    }
}
