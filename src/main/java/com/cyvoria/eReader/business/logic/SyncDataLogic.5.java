package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookLogData;
import com.cyvoria.eReader.db.book.data.PushItem;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataLogic {

    private static final String LOGTAG;
    private Context cxt;
    private String mAppName;

    public int mPushId = -1;
    public String mPushText;
    private ArrayList<SyncBookListListener> syncBookListListeners = new ArrayList<SyncBookListListener>();

    public interface SyncBookListListener {
        public void onSyncBookListFinish(String userAccount, long reqByUI);
    }

    private Map<String, AppUpdateState> APPUpdateStatus;
    public enum AppUpdateState{
        APP_UPDATE_FAIL,  APP_UPDATEING, APP_UPDATE_SUCCESS, APP_UPDATE_TIMEOUT,APP_SESSION_KEY_FAIL,
    }

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Shows one notification for push items the current user has not yet received, then marks each
     * of them received so the next call counts only newer items. The cursor is read in full and
     * closed before any row is updated.
     */
    private void pushReceivedSucceed(Class toClass) {
        String user = SystemManager.getInstance().getCurrentUser();
        List<PushItem> pushItemsList = new ArrayList<PushItem>();
        Cursor cursor = BookDBManager.getInst().getPushItemNotReceive(user);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    PushItem pushItem = new PushItem();
                    pushItem.setId(cursor.getInt(cursor.getColumnIndexOrThrow(PushItemTable._id)));
                    pushItemsList.add(pushItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // With BuildFlag.OPEN_SYNC_PUSH_LIST_MSG set, the notification is shown even when the list
        // is empty, and the count text then reads 0 unless a push text is found.
        if (pushItemsList.size() > 0 || BuildFlag.OPEN_SYNC_PUSH_LIST_MSG) {
            // Show push notification
            sendPushtoUser(pushItemsList.size(), toClass);

            // Clears the stored message only after the notification has used it.
            // sendPushtoUser(int, Class) may already have copied that message into mPushText, and
            // clearing the stored copy does not reset the field.
            UserPreferencesManager.getInstance().setGCMMessage("");
            for ( int i = 0 ; i < pushItemsList.size() ; i++ ) {
                PushItem item = pushItemsList.get(i);
                BookDBManager.getInst().updatePushItemReceivedById(item.getId());
            }
        }

        pushItemsList.clear();
        pushItemsList = null;
    }

    /**
     * Keeps the text both in memory and in preferences, so the count notification can still read
     * it through getGCMMessage when mPushText is empty.
     */
    public void setPushData(String mPushText, int mPushId) {
        this.mPushText = mPushText;
        this.mPushId = mPushId;
        UserPreferencesManager.getInstance().setGCMMessage(this.mPushText);
    }

    public void sendNormalPushtoUser(String id, String title, String body, String url, Class toClass) {

        long when = System.currentTimeMillis();
        if (id != null) {
            id.length();
        }
        String msgTitle = title == null || title.length() <= 0 ? mAppName + "訊息通知" : title;
        String msgBody = body != null && body.length() > 0 ? mPushText : "";
        final String msg = body;

        // Math.random() is in [0, 1), so this yields 1..Integer.MAX_VALUE. Each push gets its own
        // notification ID and PendingIntent request code, so pushes stack instead of replacing
        // each other, and FLAG_CANCEL_CURRENT only cancels an intent with the same code.
        int notifyID = (int) (Math.random() * Integer.MAX_VALUE + 1);
        Intent intent = new Intent();
        intent.setClass(cxt, toClass);

        PendingIntent contentIntent = PendingIntent.getActivity(cxt, notifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.net.Uri _soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notify. Calling createNotificationChannel again with the
        // same ID does not reset the user's settings for that channel.
        NotificationChannel mChannel = new NotificationChannel("push_notification_fcm", "push notification control for fcm", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(cxt, "push_notification_fcm")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.push_icon)
                        .setColor(Color.BLUE)
                        .setContentTitle(msgTitle)
                        .setContentText(msgBody)
                        .setContentIntent(contentIntent);
        // Without a URL the notification is posted at once. With a URL it is posted only from the
        // image callback.
        if (url == null || url.length() == 0) {
            Notification mNotification = mBuilder.build();
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            // ID allows you to update the notification later on.
            mNotificationManager.notify(notifyID, mNotification);

        }
        // On the image path nothing is posted when getMainActivity returns null or when the image
        // fails to load, because onBitmapFailed does nothing.
        if (url != null && url.length() > 0) {
            HBApplication hbApplication = HBApplication.getInstance();
            MainActivityV5 mainActivity = hbApplication.getMainActivity();
            if (mainActivity != null)
                mainActivity.runOnUiThread(() -> {
                    Picasso.with(cxt.getApplicationContext()).load(url).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            try {
                                NotificationCompat.BigPictureStyle bitp = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
                                // The expanded picture summary uses the raw body, while the
                                // collapsed text uses msgBody.
                                bitp.setSummaryText(msg);
                                mBuilder.setStyle(bitp);
                                Notification mNotification = mBuilder.build();
                                mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                                // ID allows you to update the notification later on.
                                mNotificationManager.notify(notifyID, mNotification);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                });
        }



    }


    /**
     * Posts a notification carrying action extras that toClass reads. actionParam must be
     * non-null. actionId and extraId are added only when non-empty, so the receiver must treat a
     * missing extra as absent. A non-empty mPushText replaces title as the body.
     */
    public void sendPushtoUser(String title, Class toClass, int actionType,
                               Pair<String, String> actionParam, String actionTime) {
        String id;
        long when = System.currentTimeMillis();
        String msgBody = "";
        id = mAppName + "訊息通知";
        msgBody = title;
        if (mPushText != null && mPushText.length() > 0) {
            msgBody = mPushText;
        }


        int notifyID = (int) (Math.random() * Integer.MAX_VALUE + 1);
        Intent intent = new Intent();
        intent.setClass(cxt, toClass);
        intent.putExtra("push", "notify_fcm_action");
        intent.putExtra("actionType", actionType);
        if (actionParam.first != null && actionParam.first.length() > 0) {
            intent.putExtra("actionId", actionParam.first);
        }
        if (actionParam.second != null && actionParam.second.length() > 0) {
            intent.putExtra("extraId", actionParam.second);
        }
        intent.putExtra("actionTime", actionTime);

        PendingIntent contentIntent = PendingIntent.getActivity(cxt, notifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.net.Uri _soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel("push_notification_fcm", "push notification control for fcm", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(mChannel);
        Notification mNotification = new NotificationCompat.Builder(cxt, "push_notification_fcm")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.BLUE)
                .setContentTitle(id)
                .setContentText(msgBody)
                .setContentIntent(contentIntent)
                .build();
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;

        // ID allows you to update the notification later on.
        mNotificationManager.notify(notifyID, mNotification);

    }

    /**
     * Notify new book.
     *
     * @param num     New push message count.
     * @param toClass Activity that will go to when user tap the notification.
     */
    private void sendPushtoUser(int num, Class<Activity> toClass) {
        long when = System.currentTimeMillis();
        String id= mAppName + "訊息通知";

        // Set initial default GCM message
        if (mPushText == null || mPushText.length() == 0) {
            // The stored message is cached in mPushText and stays there for later calls.
            // sendPushtoUser(String, ...) also prefers mPushText over its title.
            mPushText = UserPreferencesManager.getInstance().getGCMMessage();
        }

        // Use the push text, or fall back to the message count text
        String msgBody;
        if (mPushText != null && mPushText.length() > 0) {
            msgBody = mPushText;
        } else {
            // For example, num = 3 gives "您有3個訊息通知".
            msgBody = "您有" + num + "個訊息通知";
        }


        Intent intent = new Intent();
        intent.setClass(cxt, toClass);
        intent.putExtra("push", "notify_new_book");

        int notifyID = 5678;
        PendingIntent contentIntent = PendingIntent.getActivity(cxt, notifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        android.net.Uri _soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel("push_notification_new_book", "push notification control for new book", NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(mChannel);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(cxt, "push_notification_new_book")
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.drawable.push_icon)
                        .setColor(Color.BLUE)
                        .setContentTitle(id)
                        .setContentText(msgBody)
                        .setContentIntent(contentIntent);
        Notification mNotification = mBuilder.build();
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // ID allows you to update the notification later on.
        mNotificationManager.notify(notifyID, mNotification);

    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) HBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    public Notification getNotification(Context context, PendingIntent pi, String title, String text) {
        return new NotificationCompat.Builder(context, title)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(Color.GREEN)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .build();

    }

    /**
     * Get OS name.
     */
    private String getOS() {
        return "Android";
    }


    /**
     * Notify books sync finished.
     */
    public void updateBookListFinished(String userAccount, long currentTimeMillis) {
        UserPreferencesManager.getInstance().saveBookListVersion(userAccount, CommunicationsManager.getInstance().getBookListVersion());
        Iterator<SyncBookListListener> it = syncBookListListeners.iterator();
        while (it.hasNext()) {
            SyncBookListListener listener = it.next();
            listener.onSyncBookListFinish(userAccount, currentTimeMillis);
        }
    }

    /**
     * Updates the map before broadcasting, so a receiver that calls getAPPUpdateStatus gets the
     * state just sent.
     */
    public void setAPPUpdateStatus(String userId, AppUpdateState status){
        APPUpdateStatus.put(userId, status);
        Intent intent = new Intent( "APP_UPDATE_STATUS" );
        intent.putExtra( "appUpdateState", status.toString() );
        SystemManager.dbgLog("LocalBoardCast", "broadcast appUpdate status: "+status.toString() );
        mLocalBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Reads the logs on a one-off background thread. shutdown still lets the submitted task
     * finish, and the thread then ends. Logs are marked waiting and sent only when at least one
     * row was read.
     */
    public void syncLog( ) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(() -> {
            String userId = SystemManager.getInstance().getCurrentUser();
            JSONArray jsonObject = getJsonObject(userId);
            if(!jsonObject.toString().equals("[]")) {
                BookDBManager.getInst().updatePISLogWaiting(userId);
                HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER, jsonObject, userId, false);
            }
        });

        executor.shutdown();
    }

    /**
     * Runs on the caller's thread and, unlike syncLog, marks and sends even an empty array. It
     * passes true where syncLog passes false.
     */
    public void syncLogAndGetReadReport( ) {
        String userId = SystemManager.getInstance().getCurrentUser();
        JSONArray jsonObject = getJsonObject(userId);
        BookDBManager.getInst().updatePISLogWaiting(userId);
        HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_LOG_TO_SERVER, jsonObject, userId, true);
    }

    /**
     * Syncs at most once per calendar day per user, as judged by TimeUtil.isSameDay. The sync time
     * is saved right after the sync call returns, not when the report arrives.
     */
    public void checkPISReadReportByDate() {
        String user_id = SystemManager.getInstance().getCurrentUser();
        long currentTime = System.currentTimeMillis();
        long syncTime = UserPreferencesManager.getInstance().getPisReadingRepoetSyncTime(user_id);
        if ( !TimeUtil.isSameDay(currentTime, syncTime)) {
            SyncDataLogic.getInstance().syncPisReadingReport();
            UserPreferencesManager.getInstance().setPisReadingRepoetSyncTime(user_id);
        }
    }

    /**
     * Returns an empty array when the query throws or returns null. An exception partway through
     * stops the loop but keeps the rows already added. A row whose JSON conversion fails is
     * skipped.
     */
    private JSONArray getJsonObject(String user) {
        Cursor cursor = null;
        JSONArray array = new JSONArray();

        try {
             cursor = BookDBManager.getInst().gePISLogs(user);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        if ( cursor == null)
            return array;

        if (cursor != null) {
            SystemManager.dbgLog("Push", "Receive push message count: "+cursor.getCount());
            if (cursor.moveToFirst()) {
                try {
                    do {
                        BookLogData logBook = new BookLogData();
                        SystemManager.dbgLog("Push", "userId="+cursor.getString(cursor.getColumnIndexOrThrow("userId")));
                        logBook.user = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
                        logBook.startSec = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"));
                        logBook.endSec = cursor.getLong(cursor.getColumnIndexOrThrow("endTime"));
                        logBook.type = cursor.getInt(cursor.getColumnIndexOrThrow("logType"));
                        logBook.bookID = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                        logBook.chapterID = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                        logBook.pageHit = cursor.getString(cursor.getColumnIndexOrThrow("pageHit"));
                        logBook.pkgID = cursor.getString(cursor.getColumnIndexOrThrow("packageId"));
                        logBook.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                        logBook.isStreaming = cursor.getInt(cursor.getColumnIndexOrThrow("isStreaming"));
                        logBook.bookshelftype = cursor.getInt(cursor.getColumnIndexOrThrow("bookShelfType"));
                        logBook.device = cursor.getString(cursor.getColumnIndexOrThrow("device"));
                        logBook.sessionKey = cursor.getString(cursor.getColumnIndexOrThrow("sessionKey"));
                        logBook.orderId = cursor.getString(cursor.getColumnIndexOrThrow("orderId"));
                        logBook.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                        logBook.pushId = cursor.getString(cursor.getColumnIndexOrThrow("pushId"));
                        logBook.rent = cursor.getString(cursor.getColumnIndexOrThrow("rent"));
                        // The rent list is the user's, not the row's, and is looked up again for
                        // every row.
                        logBook.rentlist = BookShelfLogic.getInstance().getUserRentPackageList(user);
                        logBook.isHot = cursor.getInt(cursor.getColumnIndexOrThrow("isHot"));
                        logBook.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
                        logBook.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                        logBook.articleType = cursor.getString(cursor.getColumnIndexOrThrow("articleType"));
                        logBook.articleId = cursor.getString(cursor.getColumnIndexOrThrow("articleId"));
                        logBook.articleAuthor = cursor.getString(cursor.getColumnIndexOrThrow("articleAuthor"));
                        logBook.articleSource = cursor.getString(cursor.getColumnIndexOrThrow("articleSource"));
                        logBook.articleLink = cursor.getString(cursor.getColumnIndexOrThrow("articleLink"));
                        // These flags are read as strings. Only "1" maps to 1; any other value,
                        // including null, gives 0.
                        logBook.isLater = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isLater"))) ? 1 : 0;
                        logBook.isSource = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isSource"))) ? 1 : 0;
                        logBook.isImport = "1".equals(cursor.getString(cursor.getColumnIndexOrThrow("isImport"))) ? 1 : 0;
                        logBook.mainItem = cursor.getString(cursor.getColumnIndexOrThrow("mainItem"));
                        logBook.subItem = cursor.getString(cursor.getColumnIndexOrThrow("subItem"));

                        JSONObject json = null;
                        try {
                            json = BookLogManager.getJSONObject(logBook);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (json != null) {
                            array.put(json);
                        }
                    } while (cursor.moveToNext());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();
        }
        return array;
    }

    public AppUpdateState getAPPUpdateStatus(String userId){
        return APPUpdateStatus.get(userId);
    }
    /**
     * Clears the state of every user, not just the current one.
     */
    public void clearAPPUpdateStatus( ){
        APPUpdateStatus.clear();
    }

    @Deprecated
    public long syncWelecome() {
        SystemManager.dbgLog(LOGTAG, "syncWelecome");
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_WELECOME_LIST, getLoginDeviceParam());
    }

    public long syncPrefererence() {
        SystemManager.dbgLog(LOGTAG, "syncPrefererence");
        UserPreferencesManager sm = UserPreferencesManager.getInstance();
        String account;
        // 上傳解碼過的帳號
        if (sm.getAccount() != null && !sm.getAccount().equals("")) {
            account = UserPreferencesManager.getInstance().getAccount();
            try {
                account = URLDecoder.decode(UserPreferencesManager.getInstance().getAccount(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            account = "guest";
        }
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_PREFERENCE, account, SystemManager.getInstance().getManufacturer(), SystemManager.getInstance().getDevice() + " " + SystemManager.getInstance().getModel());
    }

    public void unRegisterSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.remove(syncBookListListener);
    }

    public void registerSyncBookListListener(SyncBookListListener syncBookListListener) {
        syncBookListListeners.add(syncBookListListener);
    }
}
