/*
 * Ties a set of broadcast receivers to the lifecycle of a MainActivityV5: they are created and
 * registered in onCreate and unregistered in onDestroy. The activity is held only through a weak
 * reference, and each receiver looks it up again and returns early if it is gone. The receivers
 * handle app-update status, blog book-open requests, single-book and book-info request events, the
 * article reader's back notification, and the audio notification's play and pause buttons. Most of
 * the work reads and resets flags and static fields on MainActivityV5 that record which book-open
 * flow is waiting for a server reply. A static flag records whether the activity is stopped:
 * onStop sets it and onStart clears it.
 */
package com.cyvoria.eReader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.book.WebBookDownloader;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts only once it is added as an observer of the activity's lifecycle; until onCreate is
 * delivered no receiver exists or is registered.
 */
public class MainBroadCastObserver implements DefaultLifecycleObserver {

   private static final String TAG = MainBroadCastObserver.class.getSimpleName();
    // Set to true once the activity has been stopped, reset when it starts again
    private static boolean wasInBackground = false;

    /**
     * The flag is static, so this returns the result of the most recent onStart or onStop from any
     * instance of this observer, not only this one.
     */
    public static boolean isWasInBackground() {
        return wasInBackground;
    }

    /**
     * Because the reference is weak, every callback calls get() again and stops when it returns
     * null. A broadcast that arrives after the activity has been collected therefore has no
     * effect.
     */
    private WeakReference<MainActivityV5> activityRef; // 使用弱引用保存Activity引用

    /**
     * This field and the next stay null until onCreate runs, which is why onDestroy checks each
     * one before unregistering it.
     */
    private BookUpdateStateReceiver bookUpdateStateReceiver = null;
    private BlogOpenBookInfoReceiver blogOpenBookInfoReceiver = null;

    /**
     * Registered on the local broadcast manager for APP_UPDATE_STATUS. The appUpdateState extra is
     * compared against the toString of each SyncDataLogic.AppUpdateState constant.
     */
    class BookUpdateStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取activity的强引用
            if (activityRef == null ||activityRef.get() == null) {
                // Activity已经回收，直接返回
                return;
            }else if (intent.getAction().equals("APP_UPDATE_STATUS")) {
                SystemManager.dbgLog(TAG, "MainActivityV5 received:  " + intent.getStringExtra("appUpdateState"));

                // If the extra is missing, status is null and none of the constant.equals(status)
                // tests match, so control falls through to the final else, which asks for the
                // update status again.
                String status = intent.getStringExtra("appUpdateState");
                String userId = SystemManager.getInstance().getCurrentUser();
                // A private preferences file that holds a pending push book under the key
                // "userId,pushBookId". Every terminal status clears that key.
                SharedPreferences prefs = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);

                // On success, any pending web book download is started first, and only then is the
                // saved push book handled.
                if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATE_SUCCESS");
                    if (WebBookDownloader.hasWebBookDownload(activityRef.get()))
                        WebBookDownloader.executeWebBookDownload(activityRef.get());

                    // A book id saved from a push notification, stored as "userId,bookId"
                    String userIdBookId = prefs.getString("userId,pushBookId", null);
                    if (userIdBookId != null) {
                        LogUtil.v(TAG, "userIdBookId:" + userIdBookId);
                        String fromPushUserId = "";
                        String fromPushBookId = "";
                        // For example, "u1,b9" splits into user u1 and book b9. A value that does
                        // not split into exactly two parts leaves both as empty strings.
                        String fromPushDownload[] = userIdBookId.split(",");
                        LogUtil.v(TAG, "fromPushDownload:" + fromPushDownload.toString());
                        if (fromPushDownload != null && fromPushDownload.length == 2) {
                            fromPushUserId = fromPushDownload[0];
                            fromPushBookId = fromPushDownload[1];
                        }
                        // The book info page opens only when the push was saved for the account
                        // that is signed in now. A push saved for another account is dropped
                        // without being shown.
                        if (fromPushUserId.equals(UserPreferencesManager.getInstance().getAccount())) {
                            BookShelfLogic.getInstance().openBookInfo(fromPushBookId,
                                    activityRef.get(), activityRef.get(), BookLogic.BookSelfType.NONE, "", "",
                                    "");
                        }
                        // The key is cleared whether or not the book was opened, so a saved push
                        // is acted on at most once. commit writes synchronously before the next
                        // step.
                        prefs.edit().putString("userId,pushBookId", null).commit();
                    }

                    // On success the last update time is recorded with true; the failure branches
                    // below record it with false.
                    PersonalLogic.getInstance().setLastUpdateTime(true);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATE_TIMEOUT");
                    // A timeout, like the fail and session-key branches, drops the pending push
                    // book without opening it.
                    prefs.edit().putString("userId,pushBookId", null).commit();

                    PersonalLogic.getInstance().setLastUpdateTime(false);

                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATE_FAIL");
                    prefs.edit().putString("userId,pushBookId", null).commit();

                    PersonalLogic.getInstance().setLastUpdateTime(false);

                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status)) {
                    // The in-progress state only logs and leaves the preference untouched, so the
                    // saved push can still be opened when a later success arrives.
                    SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_UPDATEING");
                } else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, "MainActivityV5 status equal APP_SESSION_KEY_FAIL");
                    prefs.edit().putString("userId,pushBookId", null).commit();

                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else {
                    // Reached for any unrecognised or missing status. It requests the current
                    // status again for the current user, which presumably leads to another
                    // broadcast.
                    SyncDataLogic.getInstance().getAPPUpdateStatus(userId);
                }

                // This block only logs. A null status or success logs the start-load message,
                // timeout or fail logs the failure action, and the other states log nothing here.
                if (status != null && !SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {
                    if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status) || SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {
                        SystemManager.dbgLog(TAG, "MainActivityV5 UPDATE_FAIL_FRAGMENT_ACTION");
                    }
                } else {
                    SystemManager.dbgLog(TAG, "MainActivityV5 START_LOAD_FRAGMENETS");
                }
            }
        }
    }

    /**
     * Registered on the local broadcast manager for the blog book-info action. The action is
     * matched with contains, so any action string that includes that text is accepted.
     */
    class BlogOpenBookInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityRef == null ||activityRef.get() == null) {
                // Activity已经回收，直接返回
                return;
            }else if (intent.getAction().contains("com.cyvoria.eReader.eink.action.BLOG_BOOKINFO")) {
                final String bookId = intent.getStringExtra("bookId");
                // Open the book through the activity's handler
                MainActivityV5.mHandler.post(()-> {
                    // serverOpenBook receives "Blog" as the source, together with the book id, an
                    // openType of "openbook" and the blog flag set to true.
                    Bundle bundle = new Bundle();
                    bundle.putString("bookId", bookId);
                    bundle.putString("openType", "openbook");
                    bundle.putBoolean("blog", true);
                    activityRef.get().serverOpenBook("Blog", bundle);
                });
            }
        }
    }

    /**
     * Registered with CommunicationsManager for GET_BOOK_INFO, and reads a serialized
     * RequestEvent.GetBookInfo from the "event" extra. On SUCCEED and ERROR, the pending flows are
     * tested in a fixed order: server open, subscribe open from the main activity, download-record
     * check, article from the reader extension, then article from the article fragment. Only the
     * first one that matches is handled.
     */
    class GetBookInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if( activityRef == null ||activityRef.get() == null) {
                // Activity已经回收，直接返回
                return;
            }else {
                MainActivityV5 activity=activityRef.get();

            RequestEvent.GetBookInfo event = (RequestEvent.GetBookInfo) intent.getExtras().getSerializable("event");
            String myId = SystemManager.getInstance().getCurrentUser();

            switch (event) {

                case START: {
                    LogUtil.v(TAG, "rGetBookInfo START");
                }
                break;

                case END: {
                    LogUtil.v(TAG, "rGetBookInfo END");
                }
                break;

                case SUCCEED: {
                    LogUtil.v(TAG, "rGetBookInfo SUCCEED");

                    // The pending server open goes ahead only while the loading dialog is still
                    // showing. If the dialog has been closed, the flag and the saved bundle are
                    // simply discarded.
                    if (activity.isServerOpenBook) {
                        if (activity.mLoadingDialog != null && activity.mLoadingDialog.isShowing()) {
                            activity.isServerOpenBook = false;
                            activity.closeLoadingView();
                            activity._serverOpenBook(activity.ServerOpenBookBundle);
                        } else { // Loading dialog already gone, just reset the flags
                            activity.isServerOpenBook = false;
                            activity.ServerOpenBookBundle = null;
                        }
                    } else if(MainActivityV5.newSubscribeOpenBy==MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY){
                        MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                        activity.closeLoadingView();
                        // CombineIdforOpen is split on underscores. For example, "pushbuy_B1"
                        // gives ["pushbuy","B1"] and buys book B1.
                        String newSubBookID[] = MainActivityV5.CombineIdforOpen.split("_");
                        if ( newSubBookID[0].equalsIgnoreCase("pushbuy")) {
                            BookLogic.getInstance().clickPushBuyBook(activity, newSubBookID[1]);
                        } else {

                            // For an id containing PKG_10001, the book id is taken from index 2
                            // when the default package is PKG_10001, and from index 3 otherwise.
                            // For example, "PKG_10001_B7" gives B7 when the default package is
                            // PKG_10001.
                            if (MainActivityV5.CombineIdforOpen.contains("PKG_10001")) {
                                String default_PackageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                String pushbookid = default_PackageID.equalsIgnoreCase("PKG_10001") ? newSubBookID[2] : newSubBookID[3];
                                BookLogic.getInstance().clickPushRentBook(activity, pushbookid, default_PackageID);
                            } else {
                                // The first two segments form the package id. For example,
                                // "PKG_20002_B9" rents B9 from package "PKG_20002".
                                BookLogic.getInstance().clickPushRentBook(activity, newSubBookID[2], newSubBookID[0] + "_" + newSubBookID[1]);
                            }
                        }
                    } else if ( activity.isDownloadRecordCheck ) {
                        activity.closeLoadingView();
                        String bookId = activity.tmpDownloadCheckBookId;
                        if ( bookId != null && bookId.length()>0 ) {
                            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(myId, bookId);
                            if (bookInfo != null && bookInfo != null && bookInfo.getBook_ISBN() != null && bookInfo.getBookVersion() != null) {
                                List<BookInfo> multipleBooks = BookLogic.getInstance().getMultipleFormatBookList(myId, bookInfo.getBook_ISBN(), bookInfo.getBookVersion());
                                boolean multipleFormat = (multipleBooks != null && multipleBooks.size() > 1);
                                if(activity instanceof MainActivityV5) {
                                    BookShelfLogic.getInstance().openBookOrInfo(activity.tmpDownloadCheckBookId, activity, activity, BookLogic.BookSelfType.Local, multipleFormat ,"","","");
                                }
                            } else {
                                // Shown when the book info is missing, or has no ISBN or no
                                // version. The toast uses a fixed message.
                                Toast.makeText(HBApplication.getAppContext(), "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!", Toast.LENGTH_LONG).show();
                            }
                        }

                        // Both fields are reset whatever the outcome, including when the saved
                        // book id was empty and nothing was opened.
                        activity.isDownloadRecordCheck = false;
                        activity.tmpDownloadCheckBookId = "";
                    } else if(MainActivityV5.newArticleOpenBy==MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND){
                        MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                        LogUtil.i("###","rGetBookInfo CombineIdforFeed:"+MainActivityV5.CombineIdforFeed + " CombineIdforOpen:"+MainActivityV5.CombineIdforOpen);
                        if (MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0 ) {
                            CollectArticleLogic.getInstance().startCollectVIPArticle(myId,activity.mSelectedArticleId, BookLogic.BookSelfType.From_Reader_Extension_Article);
                        }
                    }else if(MainActivityV5.newArticleOpenBy==MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT){
                        MainActivityV5.newArticleOpenBy= MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                        LogUtil.i("###","rGetBookInfo CombineIdforFeed:"+MainActivityV5.CombineIdforFeed + " CombineIdforOpen:"+MainActivityV5.CombineIdforOpen);

                        // Determine whether it is received from articleFragment or bookshelf
                        if(MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0) {
                            // The article-fragment path also requires the feed id and the open id
                            // to be equal and the article loading view to be running. It collects
                            // the article whose id is the first underscore segment, so "A5_B1"
                            // collects A5.
                            if(MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)) {
                                if(activity.isArticleLoadingViewRunning()) {
                                    CollectArticleLogic.getInstance().startCollectVIPArticle(myId, MainActivityV5.CombineIdforOpen.split("_")[0], BookLogic.BookSelfType.Recommend_Article);

                                }
                            }
                        }
                    }
                }
                break;

                // Uses the same priority order as SUCCEED. The first three flows close the loading
                // view and show the fixed toast. The reader-extension article flow closes the
                // article loading view and restarts every download, while the fragment flow only
                // sets the article loading status to true.
                case ERROR: {
                    LogUtil.v(TAG, "rGetBookInfo ERROR");

                    if (activity.isServerOpenBook) {
                        activity.isServerOpenBook = false;
                        activity.ServerOpenBookBundle = null;
                        activity.closeLoadingView();
                        Toast.makeText(HBApplication.getAppContext(), "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!", Toast.LENGTH_LONG).show();
                    } else if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY) {
                        MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                        activity.closeLoadingView();
                        Toast.makeText(HBApplication.getAppContext(), "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!", Toast.LENGTH_LONG).show();
                    } else if (activity.isDownloadRecordCheck) {
                        activity.tmpDownloadCheckBookId = "";
                        activity.isDownloadRecordCheck = false;
                        activity.closeLoadingView();
                        Toast.makeText(HBApplication.getAppContext(), "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!", Toast.LENGTH_LONG).show();
                    } else if (MainActivityV5.newArticleOpenBy == MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND) {
                        MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                        if (MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0) {
                            if (MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)) {
                                if(activity.isArticleLoadingViewRunning()) {
                                    activity.closeArticleLoadingView();
                                    DownloadLogic.getInstance().startAllDownload(myId);
                                }
                            }
                        }
                    }else if(MainActivityV5.newArticleOpenBy==MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT){
                        MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                        if (MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0) {
                            if (MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)) {
                                if(activity.isArticleLoadingViewRunning()) {
                                    activity.setArticleLoadingStatus(true);
                                }
                            }
                        }
                    }
                }
                break;

                default:
                    break;
            }
            }
        }
    }

    /**
     * Registered with CommunicationsManager for GET_SINGLE_BOOK_V5. On SUCCEED, the "message"
     * extra is an underscore-joined id followed by a two-character suffix, and a suffix of "_0"
     * marks the last book of the list. Several flows use this to fetch books one at a time until
     * that last reply arrives.
     */
    class GetSingleBookReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityRef == null ||activityRef.get() == null) {
                // Activity已经回收，直接返回
                return;
            }else {
                MainActivityV5 activity = activityRef.get();

                RequestEvent.GetSingleBookV5 event = (RequestEvent.GetSingleBookV5) intent.getExtras().getSerializable("event");
                String myId = SystemManager.getInstance().getCurrentUser();

                switch (event) {

                    case START: {
                        LogUtil.v(TAG, "rGetSingleBook START");
                    }
                    break;

                    case END: {
                        LogUtil.v(TAG, "rGetSingleBook END");
                    }
                    break;

                    case SUCCEED: {
                        LogUtil.v(TAG, "rGetSingleBook SUCCEED");

                        String obj = intent.getExtras().getString("message");

                        // Messages for the get-book-only request, the AR book lists and the home
                        // favorites are ignored here.
                        if (obj.contains("getbookonly")) {
                            return;
                        } else if (obj != null && (obj.equals("ar_book_list") || obj.equals("company_ar_book_list"))) {
                            return;
                        } else if (obj != null && obj.equals("new_home_favorite")) {
                            return;
                        }
                        // A message ending with "_0" marks the last book of the update list
                        boolean isDoneUpdateList = obj.endsWith("_0");
                        // For example, "PKG_10001_B7_0" gives isDoneUpdateList = true, bookId =
                        // "PKG_10001_B7" and value = ["PKG","10001","B7"]. A message ending in
                        // "_1" gives the same bookId but leaves the list unfinished.
                        String bookId = obj.substring(0,obj.length()-2);
                        String[] value = bookId.split("_");
                        if (bookId.startsWith("blogarticle") || bookId.startsWith("blogRecommend")) {
                            return ;
                        }
                        // For a server open with the dialog still showing, the last reply opens
                        // the saved bundle. Any earlier reply requests info for value[1], which
                        // keeps the chain of broadcasts going.
                        if (activity.isServerOpenBook) {

                            if (activity.mLoadingDialog != null && activity.mLoadingDialog.isShowing()) { // check mLoadingDialog exist
                                if (isDoneUpdateList) {
                                    activity.isServerOpenBook = false;
                                    activity.closeLoadingView();
                                    activity._serverOpenBook(activity.ServerOpenBookBundle);
                                } else
                                    SyncDataLogic.getInstance().syncBookInfo(value[1]);
                            } else { // double openbook
                                activity.isServerOpenBook = false;
                                activity.ServerOpenBookBundle = null;
                            }
                        }else if(MainActivityV5.newSubscribeOpenBy==MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY){
                            // On the last reply, the subscribe open is finished from the segments
                            // of CombineIdforOpen. The PKG_10001 test, however, is made on the
                            // received bookId.
                            if (isDoneUpdateList) {
                                MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                                activity.closeLoadingView();
                                String newSubBookID[] = MainActivityV5.CombineIdforOpen.split("_");
                                if (newSubBookID[0].equalsIgnoreCase("pushbuy")) {
                                    BookLogic.getInstance().clickPushBuyBook(activity, newSubBookID[1]);
                                } else {
                                    // Any exception, such as an index past the end of an id with
                                    // too few segments, is printed and ignored, so the receiver
                                    // still returns normally.
                                    try {
                                        if (bookId.contains("PKG_10001")) {
                                            String default_PackageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                            String pushbookid = default_PackageID.equalsIgnoreCase("PKG_10001") ? newSubBookID[2] : newSubBookID[3];
                                            BookLogic.getInstance().clickPushRentBook(activity, pushbookid, default_PackageID);
                                        } else {
                                            BookLogic.getInstance().clickPushRentBook(activity, newSubBookID[2], newSubBookID[0] + "_" + newSubBookID[1]);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else { // auto
                                // Passing true asks for the next book and returns a long. Only a
                                // return of -1 ends the flow here, using the current reply's own
                                // segments; any other value leaves the flow pending for a later
                                // broadcast.
                                long time = SyncDataLogic.getInstance().syncBookInfo(value[1],true);
                                if (time == -1) {
                                    MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                                    activity.closeLoadingView();

                                    try {
                                        // value[0] of "pushbuy" buys value[1]. A null or literal
                                        // "null" prefix rents value[1] with no package; for
                                        // example, "null_B3" rents B3.
                                        if (value[0] != null && !value[0].equalsIgnoreCase("null") && value[0].equalsIgnoreCase("pushbuy")) {
                                            BookLogic.getInstance().clickPushBuyBook(activity,value[1]);
                                        } else {
                                            String prepackageId = value[0];

                                            if (prepackageId == null || prepackageId.equalsIgnoreCase("null")) {
                                                BookLogic.getInstance().clickPushRentBook(activity ,value[1],null);
                                            } else if (bookId.contains("PKG_10001")) {
                                                String default_PackageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                                String pushbookid = default_PackageID.equalsIgnoreCase("PKG_10001") ? value[2] : value[3];
                                                BookLogic.getInstance().clickPushRentBook(activity,pushbookid,default_PackageID);
                                            } else {
                                                BookLogic.getInstance().clickPushRentBook(activity,value[2],value[0]+"_"+value[1]);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else if (activity.isServerDownloadBook) {
                            // Finish only once every requested book id has returned
                            if (activity.bookIdsForGetSingleBook != null) {
                                // A true result clears the id list and the flag, closes the
                                // loading view and passes dataForWebReturn back through
                                // WebBookDownloader. A false result keeps waiting for the next
                                // reply.
                                if (activity.nextBookForGetSingleBook()) {
                                    activity.bookIdsForGetSingleBook = null;
                                    activity.isServerDownloadBook = false;
                                    activity.closeLoadingView();
                                    WebBookDownloader.setWebReturn(activity, activity.dataForWebReturn);
                                }
                            }
                        } else if ( activity.isDownloadRecordCheck ) {
                            // Both the download-record and blog-article checks only clear their
                            // flag on success; nothing is opened.
                            activity.isDownloadRecordCheck = false;
                        } else if ( activity.isBlogArticleCheck ) {
                            activity.isBlogArticleCheck = false;
                        }else if(MainActivityV5.newArticleOpenBy==MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND){
                            // Each reply stores its bookId in CombineIdforOpen. An unfinished list
                            // requests info for value[1], and the last reply clears the flow and
                            // collects the selected article.
                            if ( isDoneUpdateList ) {
                                MainActivityV5.CombineIdforOpen = bookId;
                                MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                                LogUtil.i("###", "rGetBookInfo CombineIdforFeed:" + MainActivityV5.CombineIdforFeed + " CombineIdforOpen:" + MainActivityV5.CombineIdforOpen);
                                if (MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0) {
                                    CollectArticleLogic.getInstance().startCollectVIPArticle(myId, activity.mSelectedArticleId, BookLogic.BookSelfType.From_Reader_Extension_Article);
                                }

                            }else{
                                MainActivityV5.CombineIdforOpen = bookId ;
                                SyncDataLogic.getInstance().syncBookInfo(value[1], false);
                            }
                        }else if(MainActivityV5.newArticleOpenBy==MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT){
                            // Works like the reader-extension path, except that collection also
                            // requires the feed id to equal the open id and the article loading
                            // view to be running.
                            if ( isDoneUpdateList ) {
                                MainActivityV5.CombineIdforOpen = bookId;
                                MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                                LogUtil.i("###", "rGetBookInfo CombineIdforFeed:" + MainActivityV5.CombineIdforFeed + " CombineIdforOpen:" + MainActivityV5.CombineIdforOpen);
                                if (MainActivityV5.CombineIdforFeed.length() > 0 && MainActivityV5.CombineIdforOpen.length() > 0
                                        && MainActivityV5.CombineIdforFeed.equals(MainActivityV5.CombineIdforOpen)
                                        && activity.isArticleLoadingViewRunning()) {
                                    CollectArticleLogic.getInstance().startCollectVIPArticle(myId, MainActivityV5.CombineIdforOpen.split("_")[0], BookLogic.BookSelfType.Recommend_Article);
                                }
                            }else{
                                MainActivityV5.CombineIdforOpen = bookId ;
                                SyncDataLogic.getInstance().syncBookInfo(value[1], false);
                            }
                        }else{
                            // With no flow pending, the last underscore segment is used as the
                            // book id; for example, "PKG_10001_B7" looks up B7.
                            String bookId2 = bookId.substring(bookId.lastIndexOf("_") + 1);
                            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(myId,bookId2);
                            if(bookInfo!=null){
                                // Only a book whose download state is -2 is downloaded. It uses
                                // the cloud shelf's log type and the book's own package id.
                                if(bookInfo.getDownloadState()==-2){
                                    int type = BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Cloud);
                                    DownloadLogic.getInstance().startDownload(myId,bookInfo,type,bookInfo.getBookPackageId());
                                }
                            }
                        }

                    }
                    break;

                    // On ERROR the message holds a code. For a server open, "501" shows the prompt
                    // to buy the bundle's book in the bookstore, and any other code shows the
                    // fixed toast; the flag and the bundle are cleared either way.
                    case ERROR: {
                        LogUtil.v(TAG, "rGetSingleBook ERROR");
                        String bookInfoString = intent.getExtras().getString("message");

                        if (activity.isServerOpenBook) {
                            activity.closeLoadingView();
                            if (bookInfoString.equalsIgnoreCase("501")) {

                                String buy_bookid = activity.ServerOpenBookBundle.getString("bookId");
                                BookLogic.getInstance().showGoToBookstoreBuyBook(activity ,buy_bookid );
                            } else {
                                Toast.makeText(HBApplication.getAppContext(), "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!", Toast.LENGTH_LONG).show();
                            }
                            activity.isServerOpenBook = false;
                            activity.ServerOpenBookBundle = null;
                        } else if (MainActivityV5.newSubscribeOpenBy == MainActivityV5.NEW_SUBSCRIBE_OPEN.BY_MAINACTIVITY) {
                            MainActivityV5.newSubscribeOpenBy = MainActivityV5.NEW_SUBSCRIBE_OPEN.NONE;
                            activity.closeLoadingView();

                            // A "501" reply to a subscribe open still buys or rents the book from
                            // the CombineIdforOpen segments, using the same rules as the success
                            // path. Other codes show the toast.
                            if (bookInfoString.equalsIgnoreCase("501")) {
                                String newSubBookID[] = MainActivityV5.CombineIdforOpen.split("_");
                                if (newSubBookID[0] != null && !newSubBookID[0].equalsIgnoreCase("null") && newSubBookID[0].equalsIgnoreCase("pushbuy")) {
                                    BookLogic.getInstance().clickPushBuyBook(activity,newSubBookID[1]);
                                } else {
                                    String prepackageId = newSubBookID[0];

                                    if (prepackageId == null || prepackageId.equalsIgnoreCase("null")) {
                                        BookLogic.getInstance().clickPushRentBook(activity ,newSubBookID[1],null);
                                    } else if (MainActivityV5.CombineIdforOpen.contains("PKG_10001")) {
                                        String default_PackageID = BookShelfLogic.getInstance().getDefaultPackage().first;
                                        String pushbookid = default_PackageID.equalsIgnoreCase("PKG_10001") ? newSubBookID[2] : newSubBookID[3];
                                        BookLogic.getInstance().clickPushRentBook(activity,pushbookid,default_PackageID);
                                    } else {
                                        BookLogic.getInstance().clickPushRentBook(activity,newSubBookID[2],newSubBookID[0]+"_"+newSubBookID[1]);
                                    }
                                }
                            } else {
                                Toast.makeText(HBApplication.getAppContext(), "\u5f88\u62b1\u6b49~\u8acb\u7a0d\u5019\u518d\u8a66\u6216\u806f\u7d61\u5ba2\u670d!", Toast.LENGTH_LONG).show();
                            }
                        } else if (activity.isServerDownloadBook && activity.nextBookForGetSingleBook()) {
                            activity.bookIdsForGetSingleBook = null;
                            activity.isServerDownloadBook = false;
                            activity.closeLoadingView();
                            WebBookDownloader.setWebReturn(activity, activity.dataForWebReturn);
                        } else if ( activity.isDownloadRecordCheck ) {
                            activity.isDownloadRecordCheck = false;
                        } else if ( activity.isBlogArticleCheck ) {
                            activity.isBlogArticleCheck = false;
                        }else if(MainActivityV5.newArticleOpenBy==MainActivityV5.NEW_ARTICLE_OPEN.BY_READER_EXTEND){
                            // The reader-extension error path always clears the flow, but it
                            // closes the article loading view and restarts downloads only while
                            // that view is running.
                            MainActivityV5.newArticleOpenBy = MainActivityV5.NEW_ARTICLE_OPEN.NONE;
                            if(activity.isArticleLoadingViewRunning()) {        // Only while the article loading view is still showing
                                activity.closeArticleLoadingView();
                                DownloadLogic.getInstance().startAllDownload(myId);
                            }

                        }else if(MainActivityV5.newArticleOpenBy==MainActivityV5.NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT){
                            MainActivityV5.newArticleOpenBy= MainActivityV5.NEW_ARTICLE_OPEN.NONE;

                            if(activity.isArticleLoadingViewRunning()) {
                                activity.setArticleLoadingStatus(true);
                            }

                        }
                    }
                    break;

                    default:
                        break;
                }
            }


        }
    }

    /**
     * Registered on the activity for both the play and pause actions. Each press is applied only
     * while the player is running, and the notification is then rebuilt with the opposite button.
     */
    class AudioBookControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityRef == null ||activityRef.get() == null) {
                // Activity已经回收，直接返回
                return;
            }else {
                MainActivityV5 activity = activityRef.get();

                String action = intent.getAction();
                if (action != null) {
                    if (action.equalsIgnoreCase("action_audio_book_play")) {
                        // Play button of the audio notification

                        if (MainActivityV5.getPlayerManager().isRunning()) { // Only if an audio book is loaded in the player
                            // The notification is switched to show pause only if the player
                            // reports that it is playing after Play, so a failed start keeps the
                            // play button.
                            MainActivityV5.getPlayerManager().Play();
                            if (MainActivityV5.getPlayerManager().isPlaying()){
                                activity.buildAudioNotification("action_audio_book_pause");
                            }
                        }

                    } else if (action.equalsIgnoreCase("action_audio_book_pause")) {
                        // Pause button of the audio notification

                        if (MainActivityV5.getPlayerManager().isRunning()) { // Only if an audio book is loaded in the player
                            // Likewise, the play button is restored only once the player reports
                            // that it has stopped playing.
                            MainActivityV5.getPlayerManager().Pause();
                            if (MainActivityV5.getPlayerManager().isPlaying() == false) {
                                activity.buildAudioNotification("action_audio_book_play");
                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * Registered on the activity with ARTICLE_READER_BACK_PERMISSION, so only senders holding that
     * permission reach it. Missing extras default to deleting the article, an empty id, a type of
     * -1 and a shelf of -1.
     */
    class ArticleReaderBackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityRef == null || activityRef.get() == null) {
                // Activity已经回收，直接返回
                return;
            }else {
                Bundle bundle = intent.getExtras();
                // Whether the article should be removed from the collection
                final boolean deleteArticle = bundle.getBoolean("deleteArticle", true);
                final String articleId = bundle.getString("articleID", "");
                final int articleType = bundle.getInt("articleType", -1);
                final int bookLogShelf = bundle.getInt("BookLogShelf", -1);
                LogUtil.d(TAG, "receiveArticleReaderBackNotify articleId:" + articleId + " articleType:" + articleType);
                if (deleteArticle) {
                    final String userId = SystemManager.getInstance().getCurrentUser();
                    // Reset the ArticleID waiting for deletion prevents misjudgment and delete wrong articles.
                    UserPreferencesManager.getInstance().setArticleIDWaitForDelete(userId, "");
                    // The removal runs 500 ms later on the activity's handler. The listener's
                    // success and fail callbacks do nothing and only supply bookLogShelf to the
                    // removal logic.
                    MainActivityV5.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, articleType, activityRef.get(), new CollectArticleLogic.DeleteArticlesListener() {
                                @Override
                                public void deleteSuccess(String articleId, int articleType) {

                                }

                                @Override
                                public void deleteFail(String articleId, int articleType) {

                                }

                                @Override
                                public int getBookLogShelf() {
                                    return bookLogShelf;
                                }
                            });
                        }
                    }, 500);

                }
            }
        }
    }

    /**
     * Keeps only a weak reference. No receiver is created until onCreate.
     */
    public MainBroadCastObserver(MainActivityV5 activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Registers receivers in three places: the local broadcast manager for update status and blog
     * opens, CommunicationsManager for the two request types, and the activity itself for the
     * article-back and audio actions.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Log.i(TAG,"--onCreate-->");

        if (activityRef == null || activityRef.get() == null) {
            // Activity已经回收，直接返回
            return;
        }else {
            // 使用activity进行操作
            Log.i(TAG, "MainBroadCastObserver register BroadcastReceiver: ");
            // Kept in a field so that onDestroy unregisters from the same manager instance.
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(activityRef.get());


            bookUpdateStateReceiver = new BookUpdateStateReceiver();
            blogOpenBookInfoReceiver = new BlogOpenBookInfoReceiver();
            getSingleBookReceiver = new GetSingleBookReceiver();
            getBookInfoReceiver = new GetBookInfoReceiver();
            articleReaderBackReceiver = new ArticleReaderBackReceiver();
            audioBookControlReceiver = new AudioBookControlReceiver();

            SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
            mLocalBroadcastManager.registerReceiver(bookUpdateStateReceiver, new IntentFilter("APP_UPDATE_STATUS"));
            mLocalBroadcastManager.registerReceiver(blogOpenBookInfoReceiver, new IntentFilter("com.cyvoria.eReader.eink.action.BLOG_BOOKINFO"));

            CommunicationsManager.getInstance().registerReceiver(getSingleBookReceiver, new IntentFilter(RequestType.GET_SINGLE_BOOK_V5.toString()));
            CommunicationsManager.getInstance().registerReceiver(getBookInfoReceiver, new IntentFilter(RequestType.GET_BOOK_INFO.toString()));
            // One filter carries both audio actions, so a single receiver serves both notification
            // buttons.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_audio_book_play");
            intentFilter.addAction("action_audio_book_pause");
            // Android 14 and later require an export flag on context-registered receivers, and
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activityRef.get().registerReceiver(articleReaderBackReceiver, new IntentFilter(MainActivityV5.ARTICLE_READER_BACK_ACTION), MainActivityV5.ARTICLE_READER_BACK_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
                activityRef.get().registerReceiver(audioBookControlReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);

            } else {
                activityRef.get().registerReceiver(articleReaderBackReceiver, new IntentFilter(MainActivityV5.ARTICLE_READER_BACK_ACTION), MainActivityV5.ARTICLE_READER_BACK_PERMISSION, null);
                activityRef.get().registerReceiver(audioBookControlReceiver, intentFilter);

            }
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Clears the static flag every time the activity becomes visible again.
        MainBroadCastObserver.wasInBackground = false;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Log.i(TAG,"--onResume-->");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Log.i(TAG,"--onPause-->");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.i(TAG,"--onStop-->");
        // Marks the app as in the background until the next onStart.
        MainBroadCastObserver.wasInBackground = true;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Log.i(TAG,"--onDestroy-->");
        // If the activity has already been collected, this returns early and nothing is
        // unregistered or cleaned up.
        if (activityRef == null || activityRef.get() == null) {
            // Activity已经回收，直接返回
            return;
        }else {
            Log.i(TAG, "MainBroadCastObserver unregister BroadcastReceiver: ");

            // The null checks cover the case where onCreate returned early and never created the
            // receivers.
            if (bookUpdateStateReceiver != null)
                mLocalBroadcastManager.unregisterReceiver(bookUpdateStateReceiver);
            if (blogOpenBookInfoReceiver != null)
                mLocalBroadcastManager.unregisterReceiver(blogOpenBookInfoReceiver);
            if (getSingleBookReceiver != null)
                CommunicationsManager.getInstance().unRegisterReceiver(getSingleBookReceiver);
            if (getBookInfoReceiver != null)
                CommunicationsManager.getInstance().unRegisterReceiver(getBookInfoReceiver);

            if (articleReaderBackReceiver != null)
                activityRef.get().unregisterReceiver(articleReaderBackReceiver);

            // The audio notification is cancelled and the shared player released before the audio
            // receiver is unregistered.
            activityRef.get().cancelAudioNotification();
            MainActivityV5 activity = activityRef.get();
            MainActivityV5.getPlayerManager().releasePlayer();
            if (audioBookControlReceiver != null)
                activityRef.get().unregisterReceiver(audioBookControlReceiver);

            // Delete the temporary file
            String ar_OpenedBookID = UserPreferencesManager.getInstance().getPrefAr3dbookOpenedBookID();
            // When an AR 3D book was opened, its tmp folder under the book's pictures directory is
            // emptied. The saved id is then reset so the folder is not cleared again.
            if (ar_OpenedBookID != null && ar_OpenedBookID.length() > 0) {
                String tmpPath = BookManager.getInstance().getBookAR3DPicturesDir(ar_OpenedBookID, false) + "/tmp";
                File tmpFodler = new File(tmpPath);
                FileUtil.clearFolder(tmpFodler);
                UserPreferencesManager.getInstance().setPrefAr3dbookOpenedBookID("");
            }
        }


    }

    /**
     * These four receivers and the manager below are assigned in onCreate and are used by
     * onDestroy to unregister.
     */
    private GetSingleBookReceiver getSingleBookReceiver;
    private GetBookInfoReceiver getBookInfoReceiver;
    private ArticleReaderBackReceiver articleReaderBackReceiver;
    private AudioBookControlReceiver audioBookControlReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
}
