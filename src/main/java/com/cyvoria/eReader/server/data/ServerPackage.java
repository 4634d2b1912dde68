package com.cyvoria.eReader.server.data;

public class ServerPackage {
    public String pkgid;
    public String pkg_name;
    public String planid;
    public String plan_name;
    public String main_title;
    public String sub_title;
    public String background_pad;
    public String background_phone;
    public String type;
    public String item_type;
    public String startdate_t;
    public String enddate_t;
    public String lastdate_t;
    public String familyId;
    public String show_subcategory;
    public String show_publish_time;
    public boolean isFamily;
    public boolean newPackage;

    public String getPkgid() {
        return pkgid;
    }

    public void setPkgid(String pkgid) {
        this.pkgid = pkgid;
    }

    public String getPkg_name() {
        return pkg_name;
    }

    public void setPkg_name(String pkg_name) {
        this.pkg_name = pkg_name;
    }

    public String getPlanid() {
        return planid;
    }

    public void setPlanid(String planid) {
        this.planid = planid;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getMain_title() {
        return main_title;
    }

    public void setMain_title(String main_title) {
        this.main_title = main_title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public String getBackground_pad() {
        return background_pad;
    }

    public void setBackground_pad(String background_pad) {
        this.background_pad = background_pad;
    }

    public String getBackground_phone() {
        return background_phone;
    }

    public void setBackground_phone(String background_phone) {
        this.background_phone = background_phone;
    }

    public String getType() {
        return type;
    }

    public String getItem_type() {
        return item_type;
    }

    public String getStartdate_t() {
        return startdate_t;
    }

    public String getEnddate_t() {
        return enddate_t;
    }

    public String getLastdate_t() {
        return lastdate_t;
    }

    public String getFamilyId() {
        return familyId;
    }

    public String getShow_subcategory() {
        return show_subcategory;
    }

    public String getShow_publish_time() {
        return show_publish_time;
    }

    public boolean getIsFamily() {
        return isFamily;
    }

    public boolean isNewPackage() {
        return newPackage;
    }

    public void setNewPackage(boolean newPackage) {
        this.newPackage = newPackage;
    }
}
