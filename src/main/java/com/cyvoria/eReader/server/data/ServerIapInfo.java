package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerIapInfo {
    public String resultCode;
    public IapInfoData data;

    public String getResultCode() {
        return resultCode;
    }

    public IapInfoData getData() {
        return data;
    }

    public static class IapInfoData {
        public List<IapCharge> charges;
        public List<IapPackage> packages;

        public List<IapCharge> getCharges() {
            return charges;
        }

        public void setCharges(List<IapCharge> charges) {
            this.charges = charges;
        }

        public List<IapPackage> getPackages() {
            return packages;
        }

        public static class IapCharge implements Comparable<IapCharge> {
            public String id;
            public String iap_item_id;
            public String iap_pkg_id;
            public String pkg_id;
            public String name;
            public String subtitle;
            public String currency_code;
            public String price;
            public String type;

            public String getId() {
                return id;
            }

            public String getIap_item_id() {
                return iap_item_id;
            }

            public String getIap_pkg_id() {
                return iap_pkg_id;
            }

            public String getPkg_id() {
                return pkg_id;
            }

            public String getName() {
                return name;
            }

            public String getSubtitle() {
                return subtitle;
            }

            public String getCurrency_code() {
                return currency_code;
            }

            public void setCurrency_code(String currency_code) {
                this.currency_code = currency_code;
            }

            public String getPrice() {
                return price;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            /**
             * Charges are listed in the order of their ids.
             */
            @Override
            public int compareTo(IapCharge other) {
                return String.valueOf(id).compareTo(String.valueOf(other.id));
            }
        }

        public static class IapPackage {
            public String id;

            public String getId() {
                return id;
            }
        }
    }
}
