package com.cyvoria.eReader.server.data;

public class Audio {
    public String product_id;
    public String product_name;
    public String cat_id;
    public String author;
    public String author_ori;
    public String cp;
    public String cp_ori;
    public String cover_path;
    public String desc;
    public String online_date;
    public String offline_date;
    public String released;
    public int layer_1_seq = Integer.MAX_VALUE;
    public int layer_2_seq = Integer.MAX_VALUE;

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getCat_id() {
        return cat_id;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthor_ori() {
        return author_ori;
    }

    public String getCp() {
        return cp;
    }

    public String getCp_ori() {
        return cp_ori;
    }

    public String getCover_path() {
        return cover_path;
    }

    public String getDesc() {
        return desc;
    }

    public String getOnline_date() {
        return online_date;
    }

    public String getOffline_date() {
        return offline_date;
    }

    public String getReleased() {
        return released;
    }
}
