package com.cyvoria.eReader.db.book.data;

/** A shelf category the user made (CustomCategories table). */
public class CustomCategories {
    public String userId;
    public String customCategoryId;
    public String name;
    public String lastModifiedTime;
    public String rank;

    public String getCustomCategoryId() {
        return customCategoryId;
    }

    public void setCustomCategoryId(String customCategoryId) {
        this.customCategoryId = customCategoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
