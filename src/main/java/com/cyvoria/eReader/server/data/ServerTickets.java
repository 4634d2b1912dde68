package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerTickets {
    public List<Exp> exp;

    public List<Exp> getExp() {
        return exp;
    }

    public static class Exp {
        public String pkg_id;
        public String plan_id;
        public String plan_name;

        public String getPkg_id() {
            return pkg_id;
        }

        public String getPlan_id() {
            return plan_id;
        }

        public String getPlan_name() {
            return plan_name;
        }
    }
}
