package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBannerInfo;
import com.cyvoria.eReader.server.data.ServerBannerInfos;
import com.cyvoria.eReader.server.data.ServerBuyRecommend;
import com.cyvoria.eReader.server.data.ServerBuyRecommends;
import com.cyvoria.eReader.server.data.ServerHomeBanner;
import com.cyvoria.eReader.server.data.ServerPackage;
import com.cyvoria.eReader.server.data.ServerPackages;
import com.cyvoria.eReader.server.data.ServerPushItem;
import com.cyvoria.eReader.server.data.ServerPushItems;
import com.cyvoria.eReader.server.data.ServerTickets;
import com.cyvoria.eReader.server.data.ServerUserSeriesBook;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;
import com.scottyab.aescrypt.AESCrypt;

import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncDataLogic 
{
    private static final String LOGTAG;
    private Context cxt;

    /**
     * Writes a timestamped JSON dump of the response to the SD card path, one file per call named
     * by milliseconds. Any failure is printed and swallowed, and the stream is always closed.
     */
    private void debugLogPackage(ServerPackages res, String tag) {
        FileOutputStream fos = null;
        try {
            // "kk" gives hours 1–24, so midnight prints as 24.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            final String format = sdf.format(System.currentTimeMillis());

            StringBuilder sb = new StringBuilder();
            sb.append(BookManager.getInstance().getSDCardPath()).append("/package_")
                    .append(System.currentTimeMillis()).append(".txt");
            final java.io.File vfile = new java.io.File(sb.toString());

            fos = new FileOutputStream(vfile);
            fos.write((format + "\n").getBytes());
            fos.write(("" + tag + "\n").getBytes());
            fos.write(new Gson().toJson(res).getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.safeClose(fos);
        }
    }

    private void insertUserPackageInfo(ServerPackages res, String userName) {
        long startInsert = System.currentTimeMillis();

        String email = UserPreferencesManager.getInstance().getEmail();
        // Null or empty packages return before any preference or table is touched.
        if(res==null || res.getPackages()==null || res.getPackages().size() <=0)
            return;
        UserPreferencesManager.getInstance().setIsExistRentHistory(userName, res.isRentHistory);
        Map<String,ContentValues> mvaluesPackage = new HashMap<String, ContentValues>();//hook user_pkg
        Map<String,ContentValues> mvaluesPackageInfo = new HashMap<String, ContentValues>();//hook cloud_pkg_attribute
        Map<String,ContentValues> mvaluesTickets = new HashMap<String, ContentValues>();//hook user_ticket

        Cursor historyCursor = BookDBManager.getInst().getUserPackageHistory(userName);
        Map<String,String> hisPkgIDtoType = new HashMap<String, String>();
        Map<String,String> serverPkgIDtoType = new HashMap<String, String>();
        List<String> listRentPkg = new ArrayList<String>();
        // The virtual-package preference is reset on every sync with packages. It is set again
        // only if a "PKG_10001_" id is present.
        UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userName, "");
        // Server types are collected only when the history cursor exists. With a null cursor both
        // maps stay empty, so no full book-list refresh is triggered and nothing is marked as a
        // new rent.
        if(historyCursor!=null) {
            for (ServerPackage serp : res.getPackages()) {
                String pkgId = serp.getPkgid();
                // Server ids containing "PKG_10001_" are folded to "PKG_10001" so they match the
                // history rows. The write loop below folds them the same way, and both places must
                // stay in step. The virtual-package preference keeps the raw id of the last such
                // package seen.
                if(pkgId.contains("PKG_10001_")) {
                    UserPreferencesManager.getInstance().setPrefUserHasVirtualPkg(userName, pkgId);
                    pkgId = "PKG_10001";
                }
                serverPkgIDtoType.put(pkgId, serp.getType());
            }

            // Rewinding to -1 makes moveToNext start at the first row, whatever the cursor's
            // position was.
            historyCursor.moveToPosition(-1);
            while (historyCursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the history query lacks
                // this column.
                int pkgIdCol = historyCursor.getColumnIndexOrThrow("packageId");
                int typeCol = historyCursor.getColumnIndexOrThrow("type");
                String pkg = historyCursor.getString(pkgIdCol);
                hisPkgIDtoType.put(pkg, historyCursor.getString(typeCol));
                int isNewRent = historyCursor.getInt(historyCursor.getColumnIndexOrThrow("isNewRentPkg"));
                if(isNewRent==1)
                    listRentPkg.add(pkg);
            }
            historyCursor.close();
        }

        // 申租狀態變動時需完整更新booklist
        for (String hisPkgID : hisPkgIDtoType.keySet()) {
            if("rent".equals(hisPkgIDtoType.get(hisPkgID))) {
                // 退租
                if(!serverPkgIDtoType.containsKey(hisPkgID)) {
                    LogUtil.i(this.getClass().getSimpleName(), "申租狀態變動(退租) 需完整更新 user:" + userName + " packageId:" + hisPkgID);
                    // The book-list version is cleared for SystemManager's current user, not for
                    // userName. The two agree only when the caller syncs the current user.
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    BookDBManager.getInst().updateCloudOrderDetialOrderTime(userName, hisPkgID);
                    String dgInfo = "申租狀態變動(退租) 需完整更新 user:" + userName + " packageId:" + hisPkgID;
                    continue;
                }
            }
            // 申租類型改變
            if(serverPkgIDtoType.containsKey(hisPkgID)) {
                if(!serverPkgIDtoType.get(hisPkgID).equals(hisPkgIDtoType.get(hisPkgID))) {
                    LogUtil.i(this.getClass().getSimpleName(), "申租狀態變動(申租) 需完整更新 user:" + userName + " packageId:" + hisPkgID);
                    UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                    String dgInfo = "申租狀態變動(申租) 需完整更新 user:" + userName + " packageId:" + hisPkgID;
                    listRentPkg.add(hisPkgID);
                }
            }
        }

        // 新申租
        for (String serPkgID : serverPkgIDtoType.keySet()) {
            if(!hisPkgIDtoType.containsKey(serPkgID)) {
                UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
                LogUtil.i(this.getClass().getSimpleName(), "申租狀態變動(新申租) 需完整更新 user:" + userName + " packageId:" + serPkgID);
                String msg = "申租狀態變動(新申租) 需完整更新 user:" + userName + " packageId:" + serPkgID;
                if(serverPkgIDtoType.get(serPkgID).equalsIgnoreCase("rent"))
                    listRentPkg.add(serPkgID);
            }
        }
        for (ServerPackage serp : res.getPackages()) {
            ContentValues valuesUserPakage = new ContentValues();

            valuesUserPakage.put("userId", userName);

            String type = serp.getType();
            // available is 1 only for an exact, case-sensitive "rent" type.
            if(type!=null && type.equals("rent"))
                valuesUserPakage.put("available", 1);
            else valuesUserPakage.put("available", 0);

            String pkgid = serp.getPkgid();
            if(pkgid.contains("PKG_10001_")) //舊公版包
                pkgid = "PKG_10001";
            valuesUserPakage.put("packageId", pkgid);
            valuesUserPakage.put("type", type);
            valuesUserPakage.put("item_type", serp.getItem_type());
            valuesUserPakage.put("startDate", serp.getStartdate_t());
            valuesUserPakage.put("endDate", serp.getEnddate_t());
            valuesUserPakage.put("lastDate", serp.getLastdate_t());
            try {
                valuesUserPakage.put("email",
                        AESCrypt.encrypt("ENCRYPTION_PASSWORD", email));
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }

            final String rentStartDate = serp.getStartdate_t();
            final String rentEndDate = serp.getEnddate_t();
            if(type.equalsIgnoreCase("rent")
                    && rentStartDate!=null && rentStartDate.length()>0
                    && rentEndDate!=null && rentEndDate.length()>0) {
                long startDate = Long.valueOf(rentStartDate);
                long endDate = Long.valueOf(rentEndDate);
                long differTime = endDate - startDate;
                // The dates are in seconds, and 604800 = 7 × 86400. A span of exactly seven days
                // still counts as an evaluation user. The flag is rewritten for each rent package,
                // so the last one wins, and it is saved under the current user.
                boolean is7DaysEvaluationUser = differTime<=604800;//七天
                UserPreferencesManager.getInstance().setIs7DaysEvaluationUser(
                        SystemManager.getInstance().getCurrentUser(), is7DaysEvaluationUser);
            }

            // isNewRentPkg is 1 only when pkgid matches a listRentPkg entry, ignoring case.
            if (listRentPkg.size() > 0) {
                boolean isContains = false;
                for (String packageId : listRentPkg) {
                    if (packageId.equalsIgnoreCase(pkgid)) {
                        isContains = true;
                        break;
                    }
                }
                if (isContains) {
                    valuesUserPakage.put("isNewRentPkg", 1);
                }else {
                    valuesUserPakage.put("isNewRentPkg", 0);
                }
            }else {
                valuesUserPakage.put("isNewRentPkg", 0);
            }
            if("true".equals(serp.getShow_subcategory()))
                valuesUserPakage.put("showSubCategory", 1);
            else valuesUserPakage.put("showSubCategory", 0);

            if("true".equals(serp.getShow_publish_time()))
                valuesUserPakage.put("showPublishTime", 1);
            else valuesUserPakage.put("showPublishTime", 0);

            // These response-wide values are copied into every package row.
            valuesUserPakage.put("last_time_bought_book", res.last_time_bought_book);
            valuesUserPakage.put("days_show_new_book", res.days_show_new_book);

            // Rows are keyed by the folded id, so duplicate ids collapse and the last package
            // wins. The same holds for the attribute map.
            mvaluesPackage.put(pkgid, valuesUserPakage);


            ContentValues valuesPackageInfo = new ContentValues();
            valuesPackageInfo.put("packageId", pkgid);
            valuesPackageInfo.put("packageName", serp.getPkg_name());
            valuesPackageInfo.put("planId", serp.getPlanid());
            valuesPackageInfo.put("planName", serp.getPlan_name());
            valuesPackageInfo.put("mainTitle", serp.getMain_title());
            valuesPackageInfo.put("subTitle", serp.getSub_title());
            valuesPackageInfo.put("backgroundPhone", serp.getBackground_phone());
            valuesPackageInfo.put("backgroundPad", serp.getBackground_pad());
            mvaluesPackageInfo.put(pkgid, valuesPackageInfo);

            //家戶功能狀態
            if(serp.getIsFamily()) {
                UserPreferencesManager.getInstance().setIsFamily(userName, serp.getIsFamily());
                UserPreferencesManager.getInstance().setFamilyId(userName, serp.getFamilyId());
            }else {
                UserPreferencesManager.getInstance().setIsFamily(userName, false);
                String familyId = serp.getFamilyId();
                if(familyId==null) familyId="";
                UserPreferencesManager.getInstance().setFamilyId(userName, familyId);
            }
        }
        //體驗券
        ServerTickets tickets = res.getTickets();
        if(tickets!=null) {
            List<ServerTickets.Exp> listExps = tickets.getExp();
            if(listExps!=null && listExps.size()>0) {
                ContentValues valuesTicket;
                for (int i = 0; i < listExps.size(); i++) {
                    ServerTickets.Exp exp = listExps.get(i);
                    valuesTicket = new ContentValues();
                    valuesTicket.put("userId", userName);
                    valuesTicket.put("packageId", exp.getPkg_id());
                    valuesTicket.put("planId", exp.getPlan_id());
                    valuesTicket.put("planName", exp.getPlan_name());
                    // Tickets are keyed by user and plan id, so repeated plans collapse to the
                    // last one.
                    mvaluesTickets.put(userName+"_"+exp.getPlan_id(), valuesTicket);
                }
            }
        }

        if(mvaluesPackageInfo.size()>0) {
            ContentValues[] values = new ContentValues[mvaluesPackageInfo.size()];
            mvaluesPackageInfo.values().toArray(values);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Package, values);
        }
        if(mvaluesPackage.size()>0) {
            ContentValues[] values = new ContentValues[mvaluesPackage.size()];
            mvaluesPackage.values().toArray(values);
            // updateUserAllPkgUnRent runs before the upsert, so the fresh rows are written after
            // it and are not overwritten by it.
            BookDBManager.getInst().updateUserAllPkgUnRent(userName);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_UserPKG, values);
        }
        // An empty ticket list deletes the user's stored tickets. Otherwise the delete-and-insert
        // URI replaces them.
        if(mvaluesTickets.size()>0) {
            ContentValues[] values = new ContentValues[mvaluesTickets.size()];
            mvaluesTickets.values().toArray(values);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Tickets, values);
        }else {
            BookDBManager.getInst().deleteTicketsByUser(userName);
        }
        // Bookshelf package-filter observers are notified even when nothing was written.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
        listRentPkg.clear();
        SystemManager.dbgLog(LOGTAG, "UserPackageInfo execute time =" + (System.currentTimeMillis()-startInsert)+"ms");
    }

    //插入訂閱的書
    private void insertSubscription(List<ServerUserSeriesBook> list_subs, String user) {
        long startInsert = System.currentTimeMillis();
        // All subscriptions are deleted first, so an empty list clears them. Observers are
        // notified only when rows were inserted.
        BookDBManager.getInst().deleteAllSubscription(user);

        List<ContentValues> listValuesSubs = new ArrayList<ContentValues>();
        for(ServerUserSeriesBook seriesBook : list_subs) {
            ContentValues values = new ContentValues();
            values.put("userId", user);
            values.put("bookId", seriesBook.getBook_id());
            values.put("bookISBN", seriesBook.getISBN());
            values.put("type", seriesBook.getType());
            values.put("createDate", seriesBook.getCreateDate());
            values.put("article_id", seriesBook.getArticle_id());
            values.put("uniqueId", seriesBook.getUniqueId());
            values.put("originBookID", seriesBook.originBookID);

            listValuesSubs.add(values);
        }
        if(listValuesSubs.size() > 0) {
            ContentValues[] arrayValuesSubs = new ContentValues[listValuesSubs.size()];
            listValuesSubs.toArray(arrayValuesSubs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_Subscription, arrayValuesSubs);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
            cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSubFilterCategories, null);
        }
        SystemManager.dbgLog(LOGTAG, "UserSeriesBooks execute time =" + (System.currentTimeMillis()-startInsert)+"ms");
    }
    //插入推薦購買的書
    private void insertBuyRecommend(ServerBuyRecommends buyRecommend, String user) {
        // A null response leaves stored recommendations untouched. Empty data deletes them and
        // only notifies, while inserted data is not notified here.
        if(null == buyRecommend) return;
        BookDBManager.getInst().deleteAllBuyRecommend(user);

        if(buyRecommend.getData()!=null && buyRecommend.getData().size()>0) {
            List<ContentValues> listBuyRecommend = new ArrayList<ContentValues>();
            for (ServerBuyRecommend recommend : buyRecommend.getData()) {
                ContentValues values = new ContentValues();
                values.put("userId", user);
                values.put("data_id", recommend.getId());
                values.put("book_id", recommend.getBook_id());
                values.put("book_name", recommend.getBook_name());
                values.put("book_author", recommend.getBook_author());
                values.put("pc_link", recommend.getPc_link());
                values.put("platform", recommend.getPlatform());
                values.put("start_time", recommend.getStart_time());
                values.put("end_time", recommend.getEnd_time());
                values.put("book_cover_larage", recommend.getBook_cover_large());
                values.put("device", recommend.getDevice());
                values.put("active", recommend.getActive());

                listBuyRecommend.add(values);
            }
            if(listBuyRecommend.size() > 0) {
                ContentValues[] arrayValuesSubs = new ContentValues[listBuyRecommend.size()];
                listBuyRecommend.toArray(arrayValuesSubs);
                cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BuyRecommendBook, arrayValuesSubs);
            }
        }else cxt.getContentResolver().notifyChange(BookDBProvider.URI_BuyRecommendBook, null);
    }

    public void parseHomeBanner(List<ServerHomeBanner> list, String user, String pkgId) {
        // A null or empty list returns before the delete, so the old banners for this user and
        // package stay.
        if(list==null || list.size()==0) return;

        BookDBManager.getInst().deleteAllHomeBanner(user, pkgId);
        List<ContentValues> listHomeBannerValues = new ArrayList<ContentValues>();
        for(ServerHomeBanner homeBanner : list) {
            ContentValues values = new ContentValues();
            values.put("userId", user);
            values.put("packageId", pkgId);
            values.put("dataId", homeBanner.id);
            values.put("title", homeBanner.title);
            values.put("pic", homeBanner.image);
            values.put("url", homeBanner.url);
            values.put("device", homeBanner.device);

            listHomeBannerValues.add(values);
        }
        if(listHomeBannerValues.size() > 0) {
            ContentValues[] arrayValuesSubs = new ContentValues[listHomeBannerValues.size()];
            listHomeBannerValues.toArray(arrayValuesSubs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_HomeBanner, arrayValuesSubs);
        }
    }

    //插入ＨＯＭＥ　BANNER
    private void insertBannerInfo(ServerBannerInfos bannerInfos, String user) {
        long startInsert = System.currentTimeMillis() / 1000;
        // Empty banner data keeps the existing rows. A non-empty list replaces all of the user's
        // banners.
        if(bannerInfos==null || bannerInfos.getData()==null || bannerInfos.getData().size()<=0) return;

        BookDBManager.getInst().deleteAllBannerInfo(user);
        List<ContentValues> listBannerInfoValues = new ArrayList<ContentValues>();
        for(ServerBannerInfo info : bannerInfos.getData()) {
            ContentValues infoValues = new ContentValues();
            infoValues.put("userId", user);
            infoValues.put("dataId", info.getId());
            infoValues.put("title", info.getTitle());
            infoValues.put("pic", info.getPic());
            infoValues.put("url", info.getUrl());
            infoValues.put("device", info.getDevice());
            infoValues.put("priority", info.getPriority());
            infoValues.put("startTime", info.getStart_time());
            infoValues.put("endTime", info.getEnd_time());
            infoValues.put("type", info.getType());
            infoValues.put("platform", info.getPlatform());

            listBannerInfoValues.add(infoValues);
        }
        if(listBannerInfoValues.size() > 0) {
            ContentValues[] arrayValuesSubs = new ContentValues[listBannerInfoValues.size()];
            listBannerInfoValues.toArray(arrayValuesSubs);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BannerInfo, arrayValuesSubs);
        }
    }

    // insert server pushlist
    private void insertPushlist(ServerPushItems pushlist, String user) {
        long startInsert = System.currentTimeMillis();
        // With no push messages nothing is read or written.
        if(pushlist==null || pushlist.getPushMessage()==null || pushlist.getPushMessage().size()<=0) return;

        List<ContentValues> listValues = new ArrayList<ContentValues>();
        List<String> listPkgId = new ArrayList<String>();
        // These are the user's package ids, used by the type-based filter below.
        Cursor c = BookDBManager.getInst().getUserAllPackageOnId(user);
        if(c!=null) {
            if(c.moveToFirst()) {
                do {
                    int index = c.getColumnIndex("packageId");
                    if(index>-1)
                        listPkgId.add(c.getString(index));
                }while (c.moveToNext());
            }
            c.close();
        }
        boolean isTrial = PersonalLogic.getInstance().isTrialUser();//是否為體驗用戶
        for(ServerPushItem p : pushlist.getPushMessage()) {
            long pushTime = 0;
            try {
                // An unparsable push_time stays 0, which fails the time check below for any
                // non-negative first-start time.
                pushTime = Long.parseLong(p.push_time);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // push_time is compared in seconds, so the millisecond first-start time is divided by
            // 1000. For example, a first start of 1700000000000 ms gives 1700000000, and only
            // pushes sent after that are kept.
            if(pushTime > (UserPreferencesManager.getInstance().getFirstStartAppTime()/1000)) {
                ContentValues values = new ContentValues();
                values.put("pushId", p.id);
                values.put("title", p.title);
                values.put("push_time", p.push_time);
                values.put("data", p.data);
                values.put("content", p.content);
                values.put("userId", user);
                //筛选条件: (0 : 只能收到体验用户)  (1 ：只能收到普通用户)  (2 : 忽略rent status)
                if("0".equals(p.rent_status)) {
                    if(!isTrial) continue;//筛选条件为只有体验用户
                }else if("1".equals(p.rent_status)) {
                    if(isTrial) continue;
                }else if(!"2".equals(p.rent_status)) {
                    // 其他rent status依type筛选
                    if(p.type!=null && !"".equals(p.type)) {
                        String type = p.type;
                        if(p.type.toLowerCase().contains("pkg_10001_"))//老公版包
                            type = "PKG_10001";
                        // contains("PKG_10001") accepts every folded or unfolded public-package
                        // id, whether or not the user holds it.
                        if(listPkgId.contains(type) || type.contains("PKG_10001")) //包月用户
                            listValues.add(values);
                        else if("url".equals(type)) //通告
                            listValues.add(values);
                        else if("blog".equals(type)) //部落格
                            listValues.add(values);
                    }
                    continue;
                }
                // Each push_type maps to a stored type. A null or unknown push_type drops the
                // item.
                if(p.push_type!=null) {
                    if("2".equals(p.push_type)){//book
                        values.put("type", "book");//book
                        listValues.add(values);
                    }else if("1".equals(p.push_type)) { //url
                        values.put("type", "url");//url
                        listValues.add(values);
                    }else if("0".equals(p.push_type)) { //包月
                        values.put("type", p.pkg_id);//包id
                        listValues.add(values);
                    }else if("3".equals(p.push_type)) { //部落格
                        values.put("type", "blog");//blog
                        listValues.add(values);
                    }else if("4".equals(p.push_type)) { //omia
                        values.put("type", "omia");//omia
                        listValues.add(values);
                    }
                }
            }
        }
        if(listValues.size()>0) {
            ContentValues[] arrayValues = new ContentValues[listValues.size()];
            listValues.toArray(arrayValues);
            // Push items are upserted. Items no longer sent by the server stay stored.
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_PushItem, arrayValues);
        }
        SystemManager.dbgLog(LOGTAG, "Pushlist execute time =" + (System.currentTimeMillis()-startInsert)+"ms");
    }

}
