package com.cyvoria.eReader.server.data;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class ServerBookListV5 {
    public String resultCode;
    public String pkg;
    public String totalPage;
    public String totalBook;
    @SerializedName("default")
    public ServerDefault defaultData;
    public List<ServerBook> book_lists;

    public String getResultCode() {
        return resultCode;
    }

    public String getPkg() {
        return pkg;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public String getTotalBook() {
        return totalBook;
    }

    public ServerDefault getDefault() {
        return defaultData;
    }

    public List<ServerBook> getBook_lists() {
        return book_lists;
    }
}
