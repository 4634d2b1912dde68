package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerDefault {
    public String totalPage;
    public String totalBook;
    public List<ServerBook> book;

    public String getTotalPage() {
        return totalPage;
    }

    public String getTotalBook() {
        return totalBook;
    }

    public List<ServerBook> getBook() {
        return book;
    }
}
