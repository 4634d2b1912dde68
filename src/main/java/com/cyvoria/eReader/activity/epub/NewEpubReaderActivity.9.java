package com.cyvoria.eReader.activity.epub;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.newepub.NewEPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {

    private PendingIntent generateAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Every action shares request code 1, but the PendingIntents stay distinct because their
        // intents differ by action. FLAG_UPDATE_CURRENT refreshes an existing one, and
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void buildAudioNotification(String action) {
    }

    private void buildAudioNotification(int flags, PendingIntent pendingIntent) {
    }

    private void loadNotificationLargeIcon() {
    }

    private void cancelAudioNotification() {
    }

    private boolean sys_setting_can_write = false;
    private boolean sys_setting_found = true;
    private int sys_brightness_mode = 0;

    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    private boolean isOTTORegistered = false;

    private BroadcastReceiver mNotificationReceiver;
    private BroadcastReceiver deleteReceiver;
    private BroadcastReceiver orderReceiver;

    private String mBookId;

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void login() {

    }

    public interface NewEPubReaderListener {
        NewEPubRenderView.NewEPubRenderDataProcessListener getDataProcessListener();

        NewEPubRenderView.NewEPubSelectionListener getSelectionListener();

        NewEPubRenderView.NewEPubRenderPageEventListener getPageEventListener();
    }

    // Loads a bitmap from a URL into the activity's cover, holding the activity through a WeakReference.
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private static final String LOG_E_TAG = "DownloadImageTask";
        private final WeakReference<NewEpubReaderActivity> activityWeakRef;

        public DownloadImageTask(NewEpubReaderActivity activity) {
            activityWeakRef = new WeakReference<>(activity);
        }

        /**
         * Any failure, whether a bad URL, a network error or a decode error, yields a null bitmap.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap mIcon = null;
            try {
                InputStream in = new URL(urls[0]).openStream();
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(LOG_E_TAG, e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {

            //Get a reference to the enclosing class object & check if
            //it is still around...If not, the user exited the Activity so just return here
            if (activityWeakRef != null) {
                NewEpubReaderActivity epubReaderActivity = activityWeakRef.get();
                if (epubReaderActivity != null) {
                    if (result != null) {
                        // The previous cover is recycled before being replaced, and a null result
                        // also recycles and clears it.
                        if(epubReaderActivity.mCoverBitmap != null) {
                            epubReaderActivity.mCoverBitmap.recycle();
                            epubReaderActivity.mCoverBitmap = null;
                        }

                        epubReaderActivity.mCoverBitmap = result;
                    } else if(epubReaderActivity.mCoverBitmap != null) {
                        epubReaderActivity.mCoverBitmap.recycle();
                        epubReaderActivity.mCoverBitmap = null;
                    }
                }
            }
        }
    }

    protected DownloadLogic.DownloadingListener mStreamingListener;
    protected boolean mIsReaderInitFinished = false;
    private boolean mIsBookLife = false;
    private String mDirection = "ltr";

    /**
     * -1 means no chapter is current yet; onResume and onPause skip the vertical fragments while
     * it holds.
     */
    private int mCurrentPosition = -1;
    protected PDFViewPager mPreviewPager;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.d("@@@","onKeyDown keyCode = " + keyCode + " KeyEvent = " + event.toString());
        boolean isAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        // Volume keys turn pages only once the reader is initialised and a click is allowed.
        // Otherwise, or when no fragment or mode branch applies, the key reaches super.onKeyDown
        // and the system volume changes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mIsReaderInitFinished) {
                if (allowClick()) {
                    int position = mPreviewPager.getCurrentItem();
                    // On the chapter list's last item, volume up only moves the pager back, and
                    // only in horizontal non-book-life mode or book-life ltr. Other modes fall
                    // through to super.
                    if (isLastPage(mCurrentPosition)) {
                        if (! mIsBookLife && ! isVerticalMode() ||
                                (mIsBookLife && mDirection.equalsIgnoreCase("ltr"))) {

                            mPreviewPager.setCurrentItem(position - 1, isAnimation);
                            return true;
                        }
                    } else {
                        EPubPreviewPageFragment fragment = getPreviewPageFragment(mCurrentPosition);
                        if (fragment != null) {
                            int pageIndex = fragment.getCurrentPage();
                            int totalPages = fragment.getPageCount();
                            // Vertical mode and book-life rtl reverse the rule. Here the chapter's
                            // last page, not its first, moves the pager back one item, and paging
                            // within the chapter scrolls RIGHT.
                            if (! mIsBookLife && isVerticalMode() ||
                                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                                if (pageIndex == totalPages) {
                                    mPreviewPager.setCurrentItem(position - 1, isAnimation);
                                } else {
                                    fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                                }
                            } else {
                                // pageIndex is 1-based, so 1 is the first page of the chapter.
                                if (pageIndex == 1) {
                                    // 第一章第一页则不能再往前翻
                                    if (mCurrentPosition == 0) {
                                        showIsFirstPageTips();
                                    } else {
                                        mPreviewPager.setCurrentItem(position - 1, isAnimation);
                                    }
                                } else {
                                    // Book-life ltr pages back by scrolling RIGHT; every other
                                    // horizontal case scrolls LEFT.
                                    if (! mIsBookLife || ! mDirection.equalsIgnoreCase("ltr")) {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                                    } else {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                                    }
                                }
                            }
                            // Returning true consumes the key so the volume does not change.
                            return true;
                        }
                    }
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mIsReaderInitFinished) {
                if (allowClick()) {
                    int position = mPreviewPager.getCurrentItem();
                    if (isLastPage(mCurrentPosition)) {
                        if (! mIsBookLife && isVerticalMode() ||
                                (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {

                             mPreviewPager.setCurrentItem(position + 1, isAnimation);
                            return true;
                        }
                    } else {
                        EPubPreviewPageFragment fragment = getPreviewPageFragment(mCurrentPosition);
                        if (fragment != null) {
                            int pageIndex = fragment.getCurrentPage();
                            int totalPages = fragment.getPageCount();
                            if (! mIsBookLife && isVerticalMode() ||
                                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                                // In vertical mode and book-life rtl, page 1 is where the pager
                                // advances. At the last chapter (getChapterCount() - 1) it stays
                                // put and shows a tip instead.
                                if (pageIndex == 1) {
                                    // vertical 若当前为该章节第一页，需要跳到下一章
                                    // 如果当前章节是最后一章就不允许翻页了，显示提示
                                    if (mCurrentPosition == getChapterCount() - 1) {
                                        showIsFirstPageTips();
                                    } else {
                                         mPreviewPager.setCurrentItem(position + 1, isAnimation);
                                    }
                                } else {
                                    fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                                }
                            } else {
                                if (pageIndex == totalPages) {
                                     mPreviewPager.setCurrentItem(position + 1, isAnimation);
                                } else {
                                    // Book-life ltr pages forward by scrolling LEFT; every other
                                    // horizontal case scrolls RIGHT.
                                    if (! mIsBookLife || ! mDirection.equalsIgnoreCase("ltr")) {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                                    } else {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {

        super.onStart();

        IntentFilter intentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        // Receivers are registered in onStart and removed in onStop, so order and delete
        // notifications are handled only while the activity is visible.
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver,intentFilter);

        IntentFilter intentFilter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver,intentFilter2);
    }

    @Override
    protected void onStop() {
        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsOnPause = false;
        crateReadChapterLog();

        // vertical 模式下恢复当前页及前后页
        if (mIsReaderInitFinished && isVerticalMode() && mCurrentPosition != -1) {
            // The neighbours are resumed too, so on the first or last chapter an index of -1 or
            // one past the end is passed.
            resumeVerticalPageFragment(mCurrentPosition);
            resumeVerticalPageFragment(mCurrentPosition - 1);
            resumeVerticalPageFragment(mCurrentPosition + 1);
        }
        DownloadLogic.getInstance().registerDownloadingListener(mStreamingListener);

        // The flag pairs with onPause so the bus registers and unregisters this activity exactly
        // once per resume/pause cycle.
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        mIsOnPause = true;
        mIsOnPause2 = true;

        // The chapter id must be numeric text, since Integer.valueOf throws on anything else; a
        // null id skips ending the chapter log.
        String chapterId = getChapterIdFromPosition(getRealPosition(mCurrentPosition, isVerticalMode()));
        if (chapterId != null) {
            endLogChapter(Integer.valueOf(chapterId));
        }

        // vertical 模式下暂停当前页及前后页
        if (mIsReaderInitFinished && isVerticalMode()) {
            if (mCurrentPosition != -1) {
                pauseVerticalPageFragment(mCurrentPosition);
                pauseVerticalPageFragment(mCurrentPosition - 1);
                pauseVerticalPageFragment(mCurrentPosition + 1);
            }

            // In vertical mode the image directory is deleted on every pause, after the fragments
            // have been paused.
            deleteVerticalImageDir();
        }
        DownloadLogic.getInstance().unRegisterDownloadingListener(mStreamingListener);

        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(this);
        }
    }

    public void onDestroy() {
        SyncDataLogic.getInstance().syncLog();
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        cancelAudioNotification();
        // unregisterReceiver throws IllegalArgumentException if this receiver was never
        // registered.
        unregisterReceiver(mNotificationReceiver);


        super.onDestroy();
    }

    public void finish() {
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);

        BookLogManager.getInstance().saveLastMyDocLog();

//      退出阅读器时取消streaming的下载
        String userId = SystemManager.getInstance().getCurrentUser();
        // Streaming downloads for this book are cancelled when the reader closes.
        if (BookLogic.getInstance().isBookDownloadedStreaming(userId, mBookId)) {
            DownloadLogic.getInstance().cancelStreaming(userId, mBookId);
        }

        SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), mBookId);

        // Automatic brightness is restored only when write permission was granted and the saved
        // mode was automatic. A manual mode leaves the setting untouched.
        if(sys_setting_found && sys_setting_can_write) {
            if(sys_brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        }

        cancelAudioNotification();

        super.finish();
    }

    @Override
    public void addFragment(Fragment fragment, int... args) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The fragment replaces the main layout and goes on the back stack.
        // commitAllowingStateLoss avoids the exception thrown after the state has been saved, and
        // executePendingTransactions applies the change before this method returns.
        transaction.replace(R.id.epub_reader_main_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void askSettingPermission()
    {
        KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
        dialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
        dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                // This opens the system write-settings page for this package; the result comes
                // back with request code 1001.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
            }
        });
        dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }

    private void setReaderOpenedType(String value) {
        // The preference is stored per current user; "-1" is written both in finish and in
        // onDestroy.
        Preference preference = new Preference();
        preference.name = "readerOpenedType";
        preference.userId = SystemManager.getInstance().getCurrentUser();
        preference.data_1 = value;
        ArrayList<Preference> preferences = new ArrayList<>();
        preferences.add(preference);
        BookDBManager.getInst().updatePreference(preferences);
    }

    /**
     * 获取当前章的阅读百分比数据
     */
    private double getPercentInChapter(int currentPage, int totalPages) {

        // currentPage 从1开始
        return (((double)(currentPage - 1)) / totalPages) * 100;
    }

    private Bitmap mCoverBitmap = null;

    private void closeTurnPageTipsView() {
    }

    private void showTurnPageTipsView() {
    }

    private class mPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // mIsTTSWaitingPhone marks speech paused by a call. Going idle resumes only
                    // that speech, and only if TTS is ready and its queue is non-empty.
                    if (mIsTTSWaitingPhone && isTTSReady() && !isTTSQueueEmpty()) {
                        mIsTTSWaitingPhone = false;
                        toggleTTS();
                    }
                    break;
                // Phone is off hook (dialing or in a call)
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook and ringing are handled the same way: speech and audio pause, and
                    // the notification switches to the play action.
                    if (!mIsTTSWaitingPhone && ttsIsPlaying()) {
                        mIsTTSWaitingPhone = true;
                        ttsPause();
                    }
                    pauseAudio();
                    buildAudioNotification("action_play");
                    break;
                // Phone is ringing
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!mIsTTSWaitingPhone && ttsIsPlaying()) {
                        mIsTTSWaitingPhone = true;
                        ttsPause();
                    }
                    pauseAudio();
                    buildAudioNotification("action_play");
                    break;
            }
        }
    }

    private boolean mIsTTSWaitingPhone;
    private boolean mIsOnPause;
    private boolean mIsOnPause2;

}
