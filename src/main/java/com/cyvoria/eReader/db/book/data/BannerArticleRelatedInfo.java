package com.cyvoria.eReader.db.book.data;

/** Order button and theme text of a banner article (RecommendArticle table). */
public class BannerArticleRelatedInfo {
    public String buttonName;
    public String orderUrl;
    public String themeDescription;

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getOrderUrl() {
        return orderUrl;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public String getThemeDescription() {
        return themeDescription;
    }

    public void setThemeDescription(String themeDescription) {
        this.themeDescription = themeDescription;
    }

}
