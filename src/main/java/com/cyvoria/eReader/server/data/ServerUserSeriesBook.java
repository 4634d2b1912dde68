/*
 * Describes one book entry in a user's series list through public fields that also have getters
 * and setters. From those fields it derives a numeric type code and a key that identifies the
 * item.
 */
package com.cyvoria.eReader.server.data;

import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.ShePair;

public class ServerUserSeriesBook {
    public String book_id;
    public String article_id;
    public String ISBN;
    public String originBookID;
    public String type;
    public String createDate;

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id( String book_id ) {
        this.book_id = book_id;
    }

    public String getArticle_id() {
        return article_id;
    }

    public void setArticle_id( String article_id ) {
        this.article_id = article_id;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN( String ISBN ) {
        this.ISBN = ISBN;
    }

    public String getOriginBookID() {
        return originBookID;
    }

    public void setOriginBookID( String originBookID ) {
        this.originBookID = originBookID;
    }

    /**
     * Maps the stored type to a code: "book" gives "0", "audio" gives "1", "omia" gives "2", and
     * any other non-null value falls back to "0". type must be set before this is called, since
     * switching on a null String throws NullPointerException.
     */
    public String getType() {
        switch (type)
        {
            case "book":
                return "0";
            case "omia":
                return "2";
            case "audio":
                return  "1";
        }
        return "0";
    }

    public void setType( String type ) {
        this.type = type;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate( String createDate ) {
        this.createDate = createDate;
    }

    /**
     * Picks the key by type code. Books use the ISBN. Audio joins the current user, the default
     * package's first element and book_id. "omia" joins book_id and article_id, so "B1" and "7"
     * give "B17". getType returns only these three codes, so the final ISBN return is a fallback.
     */
    public String getUniqueId(){
        ShePair<String,String> defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
        switch(getType()) {
            case "0":
                return getISBN();
            case "1": // audio
                return SystemManager.getInstance().getCurrentUser() + defaultPackage.first + getBook_id();
            case "2":
                return getBook_id() + getArticle_id();
        }
        return getISBN();
    }
}
