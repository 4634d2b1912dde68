package com.cyvoria.eReader;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.CouponExchangeFinishEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioTrackTextEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventNotifyExperienceCountDown;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOpenBlogReader;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.squareup.otto.Subscribe;
import com.victor.loading.rotate.RotateLoading;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Main screen. It hosts the header and footer fragments, stacks audio and reader screens on
 * main_full_layout, and reacts to Otto bus events.
 */
public class MainActivityV5 extends FragmentActivity implements OnFragmentAction,
                                                         LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static PlayerManager playerManager;

    protected static H mHandler;
    private RotateLoading rotateLoading;

    protected MainFooterFragmentV5 mFooterFragment;
    protected MainHeaderFragmentV5 mHeaderFragment;

    private Thread mExperienceCountDownThread;

    public static int MSG_UPDATE_AUDIO_PLAY_STATUS;
    /**
     * Logged-in users get the reader directly, with any running audio paused first. Other users
     * are moved to footer position 5 instead, and the reader is not opened.
     */
    public void _openBlogReader(final String Id,final String EventId,final String url,BlogArticleFragment.ArticleIntent articleIntent){
        if (PersonalLogic.getInstance().isLogin()) {
            if (playerManager != null && playerManager.isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
            SyncDataLogic.getInstance().openBlogReader(getActivity(), Id, EventId, url, true ,articleIntent);
        } else {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mHeaderFragment != null) {
                            mHeaderFragment.hideMissionRecordBtn();
                        }
                        // Stays -1 when there is no footer, so changeShelf then receives -1 as the
                        // previous position.
                        int currentIndex = -1;
                        if (mFooterFragment != null) {
                            currentIndex = mFooterFragment.getCurrentPosition();
                            mFooterFragment.setCurrentPosition(5);
                            mFooterFragment.refreshBtn(5);
                        }
                        changeShelf(currentIndex, 5,null,null);
                    }
                });
            }
        }
    }

    public void _openOmiaArticleReader(String eventId,String articleId) {
        String USER_ID = SystemManager.getInstance().getCurrentUser();
        String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(USER_ID, eventId, articleId);
        String isPaidUser = (PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser())) ? "true": "false";
        String SESSION_KEY = UserPreferencesManager.getInstance().getSessionId();
        String query;
        // The session key and paid flag are appended with "&" when the URL already has a query,
        // otherwise with "?". For example, "...article?id=7" gets "&sessionKey=K&order=true" for a
        // paid user.
        if (url.contains("?")) {
            query = "&sessionKey="+SESSION_KEY+"&order="+isPaidUser;
        }else{
            query = "?sessionKey="+SESSION_KEY+"&order="+isPaidUser;
        }
        // An empty URL means the article address is not known locally, so it is fetched from the
        // server instead of opening the reader. The query built above is then unused.
        if (url.length() > 0) {
            _openBlogReader(articleId, eventId, url + query, BlogArticleFragment.ArticleIntent.OMIA);
        } else {
            // No article URL known yet: request it from the server.
            boolean isPaidUser2 = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam mOMIAEventArticleExtraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam
                    (3, new android.util.Pair<String, String>(eventId, articleId));

            GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(SESSION_KEY, USER_ID,isPaidUser2,mOMIAEventArticleExtraParam);
            SyncDataLogic.getInstance().getOMIAEventArticle(param);
        }
    }

    /**
     * The second argument is passed on as the reader URL.
     */
    public void openSpecialBlogReader(int aID,String qrCodeTextSplit) {
        _openSpecialBlogReader(aID+"",qrCodeTextSplit);
    }

    /**
     * Builds the special-event URL with p set to the ID and specialevent set to VIP. For example,
     * ID 42 gives "?p=42&specialevent=VIP".
     */
    public void openSpecialBlogReader(int ID) {
        String url = "https://app.blog.ebook-store.example/?p=" + ID +"&specialevent=" + "VIP";
        _openSpecialBlogReader(ID+"", url);

    }

    /**
     * Pauses running audio before opening the reader, the same as the logged-in path of
     * _openBlogReader.
     */
    private void _openSpecialBlogReader(String articleRID,String url) {
        if (playerManager != null && playerManager.isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(getActivity(), articleRID, url, false);
    }



    @Subscribe
    public void onNotifyOpenBlogReader(final RequestEventOpenBlogReader event) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    openBlogReader(event.getBlogId());
                }
            });
        }
    }

    @Subscribe
    public void onNotifyExperienceCountDown(RequestEventNotifyExperienceCountDown event) {
        doExperienceCountDown();
    }

    /**
     * Restarts the experience countdown. Any running countdown thread is interrupted and dropped
     * first, so at most one thread started here decrements the stored value at a time.
     */
    private void doExperienceCountDown() {
        if (mExperienceCountDownThread != null) {
            if (!mExperienceCountDownThread.isInterrupted()) {
                mExperienceCountDownThread.interrupt();
            }
            mExperienceCountDownThread = null;
        }
        if (mExperienceCountDownThread==null) {
            mExperienceCountDownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop also stops when the thread is interrupted, the user logs out, or
                    // the account leaves experience mode. In those cases no dialog is shown.
                    while(canNext()) {
                        String countDownStr = UserPreferencesManager.getInstance().getExperienceCountDown();
                        // An empty value, or one at zero or below, ends the loop: playback is
                        // stopped and the experience-done dialog is shown.
                        if (countDownStr.length() != 0 && Integer .parseInt(countDownStr) > 0) {
                            int count = Integer .parseInt(countDownStr);
                            // The stored value counts seconds and drops by 60 per one-minute
                            // sleep. For example, "300" becomes "240" after the first minute and
                            // reaches "0" after five.
                            count -= 60;
                            try {
                                Thread.sleep(60000);
                                // The new value is written only after the full minute has passed,
                                // so a minute cut short by an interrupt is not deducted.
                                UserPreferencesManager.getInstance().setExperienceCountDown(count+"");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Experience time is used up: stop playback and tell the user.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (playerManager != null && playerManager.isRunning()) {
                                    playerManager.stopPlayer();
                                }
                                ResultCodeReciver.showExperienceDoneDialog(MainActivityV5.this);
                            }
                        });
                        mExperienceCountDownThread = null;
                        return;
                    }
                    mExperienceCountDownThread = null;
                }
                // Checked before every minute, in this order: interrupt, then login, then
                // experience state.
                private boolean canNext(){
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    if (!PersonalLogic.getInstance().isLogin()) {
                        return false;
                    }

                    if (!PersonalLogic.getInstance().isExperience()) {
                        return false;
                    }

                    return true;
                }
            });
            mExperienceCountDownThread.start();
        }
    }
    /**
     * Pops every back-stack entry, including the first. Returns true when there was nothing to pop
     * or the pop was requested, and false only if an exception was thrown.
     */
    public boolean removeAllFragmentsFromBackStack() {
        try{
            FragmentManager fm = getSupportFragmentManager();
            if(fm.getFragments().size() == 0){
                return true;
            }
            // popBackStack is asynchronous, so the fragments may still be present right after this
            // returns.
            fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void removeAllCustomDialogs() {
        CustomAlertDialogBuilder dialog = HBApplication.getInstance().getDialogRef();
        if(dialog != null){
            dialog.dismiss();
        }
    }

    public void removeAllDialogFragments() {
        BusProvider.getInstance().post(new NotifyDismissAllDialogFragmentEvent());
    }

    protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
    public void showAudioPlayer(String packageId) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        fragment.setArguments(bundle);
        // Held weakly so this field does not keep a removed fragment alive. Callers must handle
        // get() returning null.
        mAudioPlayerFragment = new WeakReference<>(fragment);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_full_layout, fragment);
        ft.addToBackStack(null);
        ft.commit();
        // Runs the add at once so the isAudio...FragmentExist checks see the new fragment before
        // the next show request.
        getSupportFragmentManager().executePendingTransactions();
    }

    protected WeakReference<AudioTrackTextFragment> mAudioTrackTextFragment;
    public void showAudioTrackText() {
        mAudioTrackTextFragment = new WeakReference<>(new AudioTrackTextFragment());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_full_layout, mAudioTrackTextFragment.get());
        ft.addToBackStack(null);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showAudioAlbum(String packageId, String category, String productId) {
        AudioAlbumFragment mAudioAlbumFragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Category", category);
        bundle.putString("ProductId", productId);
        mAudioAlbumFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_full_layout, mAudioAlbumFragment);
        ft.addToBackStack(null);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Removing pending messages first keeps a single status update queued. Repeated calls push it
     * back by another 500 ms.
     */
    public void startUpdateAudioPlayStatus() {
        mHandler.removeMessages(MSG_UPDATE_AUDIO_PLAY_STATUS);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
    }

    /**
     * Shows the player 500 ms later, and only if playback is still running and no player fragment
     * is already added. Repeated events therefore do not stack players.
     */
    @Subscribe
    public void onNotifyShowAudioPlayerEvent(final NotifyShowAudioPlayerEvent event) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerManager != null && playerManager.isRunning() && !isAudioPlayerFragmentExist()) {
                    showAudioPlayer(event.packageId);
                }
            }
        }, 500);
    }

    /**
     * Skipped when a track-text fragment is already added, so repeated events add it only once.
     */
    @Subscribe
    public void onNotifyShowAudioTrackTextEvent(final NotifyShowAudioTrackTextEvent event) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAudioTrackTextFragmentExist()) {
                    showAudioTrackText();
                }
            }
        }, 500);
    }

    /**
     * Same guard as for the player: at most one album fragment is added per burst of events.
     */
    @Subscribe
    public void onNotifyShowAudioAlbumEvent(final NotifyShowAudioAlbumEvent event) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAudioAlbumFragmentExist()) {
                    showAudioAlbum(event.packageId, event.categoryId, event.productId);
                }
            }
        }, 500);
    }

    private boolean isAudioAlbumFragmentExist() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AudioAlbumFragment) {
                return true;
            }
        }
        return false;
    }

    private boolean isAudioPlayerFragmentExist() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AudioPlayerFragment) {
                return true;
            }
        }
        return false;
    }

    private boolean isAudioTrackTextFragmentExist() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AudioTrackTextFragment) {
                return true;
            }
        }
        return false;
    }

    /**
     * The location service starts only when every requested permission was granted, and the
     * request code then picks the follow-up. Denials and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(SystemManager.isAllPermissionGranted(grantResults)){
            LocationUtil.getInstance().startLocationService(this);
            if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT) {
                LocationUtil.getInstance().showLocation();
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
                // The loading spinner runs for 2 s before the LBS login starts.
                rotateLoading.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLoading.stop();
                        BookShelfLogic.getInstance().doLBSLogin(MainActivityV5.this,"");
                    }
                },2000);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE) {
                rotateLoading.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLoading.stop();
                        // Uses the QR code text kept in qrcodeFromWeb, unlike the button paths,
                        // which pass an empty string.
                        BookShelfLogic.getInstance().doLBSLogin(MainActivityV5.this,qrcodeFromWeb);
                    }
                },2000);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
                rotateLoading.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLoading.stop();
                        BookShelfLogic.getInstance().doLBSLogin(MainActivityV5.this,"");
                    }
                },2000);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY) {
                LocationUtil.getInstance().peekLocation(this);
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Sends the location only when there is one and the user has a non-empty mission auth token.
     * Otherwise the event is ignored.
     */
    @Subscribe
    public void onNotifyGPSLocationDoneEvent(final NotifyGPSLocationDoneEvent event) {

        if (event.getLocation() != null) {
            String USER_ID = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(USER_ID);
            if (token != null && token.getX_AUTH_TOKEN() != null && token.getX_AUTH_TOKEN().length() != 0) {
                Location currentLocation = event.getLocation();
                WorldBookDayUserLocationParam param = new WorldBookDayUserLocationParam(token.getX_AUTH_TOKEN(), currentLocation.getLatitude(), currentLocation.getLongitude());
                SyncDataLogic.getInstance().sendWorldBookDayUserLocation(param);
            }
        }
    }

    /**
     * A successful exchange moves the footer to position 1 and switches the shelf. Failures do
     * nothing.
     */
    @Subscribe
    public void onNotifyCouponExchangeFinish(final CouponExchangeFinishEvent event) {
        if (event.isSuccess) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int currentIndex = -1;
                        if(mFooterFragment!=null) {
                            currentIndex = mFooterFragment.getCurrentPosition();
                            mFooterFragment.setCurrentPosition(1);
                            mFooterFragment.refreshBtn(1);
                        }
                        changeShelf(currentIndex, 1,null,null);
                    }
                });
            }
            // The book list is synced 2 s later, and only when the exchange says an update is
            // needed.
            if (event.isUpdateNeeded) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SyncDataLogic.getInstance().syncBookList(getActivity(),false);
                    }
                }, 2000);
            }
        }
    }

    private Intent missionIntent;
    public Intent getMissionIntent() {
        return missionIntent;
    }

    public void setMissionIntent(Intent missionIntent) {
        this.missionIntent = missionIntent;
    }

    private String qrcodeFromWeb;

    /**
     * ENDED removes the notification and refreshes the audio tab. An error stop also shows a
     * dialog 1 s later whose two buttons only dismiss it.
     */
    @Subscribe
    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            cancelAudioNotification();
            if (event.isErrorStopped) {
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                            dialogFragment.setTitle(getString(R.string.audio_player_error_stop_message));
                            dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogFragment.dismiss();
                                }
                            });
                            dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogFragment.dismiss();
                                }
                            });
                            dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                            // Posted right after the dialog is shown so the album page can react
                            // to it.
                            BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
                        }
                    }, 1000);
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The footer may be detached by the time this runs, so it is refreshed only
                    // while it is added.
                    if(mFooterFragment!=null && mFooterFragment.isAdded()) {
                        mFooterFragment.refreshAudioTabButton();
                    }
                }
            });
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {
            if (playerManager != null) {
                if (playerManager.isRunning()) {
                    // The notification's action is the opposite of the current state: pause while
                    // playing, play while paused.
                    String action = playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play";
                    buildAudioNotification(action);
                } else {
                    cancelAudioNotification();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mFooterFragment!=null && mFooterFragment.isAdded()) {
                            mFooterFragment.refreshAudioTabButton();
                        }
                    }
                });
            }
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
            // START only loads the large notification icon.
            if (playerManager != null) {
                loadNotificationLargeIcon();
            }
        }
    }

    @Subscribe
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        if (playerManager != null) {
            if (playerManager.isRunning()) {
                String action = playerManager.isPlaying()? "action_audio_book_pause":"action_audio_book_play";
                buildAudioNotification(action);
            } else {
                cancelAudioNotification();
            }
        }
    }

    /**
     * Pauses and removes the audio notification whether or not the player was running, then
     * refreshes the audio tab.
     */
    @Subscribe
    public void onNotifyPauseAudioPlayerByReaderEvent(NotifyPauseAudioPlayerByReaderEvent event) {
        if (playerManager!=null&& playerManager.isRunning()) {
            playerManager.PauseWithoutNotify();
        }
        cancelAudioNotification();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mFooterFragment!=null && mFooterFragment.isAdded()) {
                    mFooterFragment.refreshAudioTabButton();
                }
            }
        });

    }
    
}
