package com.cyvoria.eReader.server.data;

public class ServerArticle {
    public String id;
    public String category;
    public String title;
    public String subtitle;
    public String link;
    public String pic;
    public String picHeight;
    public String picWidth;
    public String likeCount;
    public String readCount;
    public String readLaterCount;
    public String sourceLogo;
    public String source_user;
    public String modified_date_t;
    public boolean like;
    public boolean read;
    public boolean later;

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLink() {
        return link;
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

    public String getLikeCount() {
        return likeCount;
    }

    public String getReadCount() {
        return readCount;
    }

    public String getReadLaterCount() {
        return readLaterCount;
    }

    public String getSourceLogo() {
        return sourceLogo;
    }

    public String getSource_user() {
        return source_user;
    }

    public String getModified_date_t() {
        return modified_date_t;
    }

    public boolean isLike() {
        return like;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isLater() {
        return later;
    }
}
