package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerPackages {
    public String resultCode;
    public List<ServerPackage> packages;
    public ServerTickets tickets;
    public boolean isRentHistory;
    public String days_show_new_book;
    public String last_time_bought_book;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerPackage> getPackages() {
        return packages;
    }

    public ServerTickets getTickets() {
        return tickets;
    }
}
