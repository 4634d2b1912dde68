/*
 * Shows a compact audio player bar with the current track name, elapsed and total time, a
 * play/pause toggle, a close button and an area that opens the full player. All state is read from
 * the main activity and its static PlayerManager. The constructors inflate the layout, wire the
 * clicks, register for progress callbacks, and fill in the track name and icon. While attached to
 * a window, the view is subscribed to the Otto bus, and index or play-state events refresh the
 * name and icon on the UI thread. Progress callbacks arrive through updateProgress and are also
 * posted to the UI thread.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

public class AudioPlayerMiniBarView extends FrameLayout implements View.OnClickListener, MainActivityV5.AudioPlayerUpdateProgressListener {

    /**
     * Receives the request to open the full player. It may stay null, in which case taps on the
     * maximize area do nothing.
     */
    private MiniPlayerBarEventListener listener;

    private ConstraintLayout mainContainer;
    private ImageView imgPlayPause;
    private TextView txTrackName;
    private TextView txTimeInfo;
    private ImageView imgMaximize;
    private ConstraintLayout maximizeContainer;
    private RelativeLayout rlAudioClose;
    private ImageView imgAudioClose;

    /**
     * Time in milliseconds of the last accepted tap on the maximize area, used to ignore repeated
     * taps.
     */
    private long clickTime = 0;

    /**
     * Analytics category, action and label, rebuilt in onClick before each play or pause event is
     * logged.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    public interface MiniPlayerBarEventListener {
        void notifyShowAudioPlayer();
    }

    public void setListener(MiniPlayerBarEventListener listener) {
        this.listener = listener;
    }

    public AudioPlayerMiniBarView(Context context) {
        super(context);
        initView(context);
        initUI();
    }

    public AudioPlayerMiniBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        initUI();
    }

    public AudioPlayerMiniBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        initUI();
    }

    /**
     * Inflates the layout into this frame, looks up the child views and attaches listeners. It
     * also adds this view as a progress listener on the main activity, so that activity must
     * already exist when the view is constructed.
     */
    private void initView(Context context) {
        inflate(context, R.layout.view_audioplayer_minibar, this);

        mainContainer = (ConstraintLayout) findViewById(R.id.mainContainer);
        imgPlayPause = (ImageView) findViewById(R.id.imgPlayPause);
        txTrackName = (TextView) findViewById(R.id.txTrackName);
        txTimeInfo = (TextView) findViewById(R.id.txTimeInfo);
        imgMaximize = (ImageView) findViewById(R.id.imgMaximize);
        maximizeContainer = (ConstraintLayout) findViewById(R.id.maximizeContainer);
        rlAudioClose = (RelativeLayout) findViewById(R.id.rlAudioClose);
        imgAudioClose = (ImageView) findViewById(R.id.imgAudioClose);

        // The icon is set before the listeners are attached so the bar starts out matching the
        // current player state.
        initPlayButtonState();

        imgPlayPause.setOnClickListener(this);
        imgAudioClose.setOnClickListener(this);
        maximizeContainer.setOnClickListener(this);
        // Returning true consumes touches that land on the container itself, so taps on empty
        // parts of the bar do not fall through to views behind it. The child buttons still receive
        // their own clicks first.
        mainContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        HBApplication.getInstance().getMainActivity().addAudioPlayerUpdateProgressListener(this);
    }

    /**
     * Picks the play icon when there is no player or it is paused, and the pause icon while
     * playing. If the main activity is null, the icon is left unchanged.
     */
    private void initPlayButtonState() {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

        if (mainActivity != null) {
            PlayerManager playerManager = MainActivityV5.getPlayerManager();
            if (playerManager == null || !playerManager.isPlayerExist()) {
                imgPlayPause.setImageResource(R.drawable.audio_play_s);
            } else {
                if (playerManager.isPlaying())
                    imgPlayPause.setImageResource(R.drawable.audio_pause_s);
                else
                    imgPlayPause.setImageResource(R.drawable.audio_play_s);
            }
        }
    }

    /**
     * Sets the track name from the track list at the player's current index. It expects the main
     * activity and PlayerManager to be present. Nothing changes when no audio info is loaded or
     * the index is -1.
     */
    private void initUI() {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

        AudioInfo audioInfo = mainActivity.getCurrentAudioInfo();
        int curIndex = MainActivityV5.getPlayerManager().getCurIndex();

        if (audioInfo != null && curIndex != -1) {
            AudioInfo.TrackInfo info = audioInfo.trackInfos.get(curIndex);
            txTrackName.setText(info.name);
        }
    }

    /**
     * Bus registration is tied to window attachment, so events are handled only while the bar is
     * attached and the bus releases the view once it is detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        BusProvider.getInstance().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Dispatches by view id. The play/pause button logs and toggles playback, the maximize area
     * opens the full player, and the close button stops playback and clears the saved position.
     */
    @Override
    public void onClick(View v) {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
        PlayerManager playerManager = MainActivityV5.getPlayerManager();

        if (v.getId() == R.id.imgPlayPause) {
            // Without an existing player there is nothing to toggle, so the tap is ignored.
            if (mainActivity == null || playerManager == null || !playerManager.isPlayerExist()) return;

            AudioInfo audioInfo = mainActivity.getCurrentAudioInfo();
            int curIndex = MainActivityV5.getPlayerManager().getCurIndex();

            if (audioInfo != null && curIndex != -1) {
                AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(curIndex);
                String productId = audioInfo.product_id;
                String trackId = trackInfo.id + "";

                // Each tap sends two analytics events, both labelled productId_trackId; for
                // example, product 123 and track 4 give 123_4. The action is chosen from the state
                // before the toggle, so pausing logs the pause and close actions.
                ga_category = mainActivity.getString(R.string.category_audiobook_play) + "_"
                    + mainActivity.getString(R.string.label_audiobook_track);
                ga_label = productId + "_" + trackId;

                if (playerManager.isPlaying()) {
                    ga_action = mainActivity.getString(R.string.action_pause_track);
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                    HBApplication.setFirebaseLogEvent(playerManager.getCategory(),playerManager.getActionClose(), productId + "_" + trackId , null );
                } else {
                    ga_action = mainActivity.getString(R.string.action_play_track);
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                    HBApplication.setFirebaseLogEvent(playerManager.getCategory(),playerManager.getActionOpen(), productId + "_" + trackId , null );
                }
            }

            if (playerManager.isPlaying()) {
                playerManager.Pause();
            } else {
                playerManager.Play();
            }

            // Re-reads the player state after Play or Pause so the icon reflects the new state.
            initPlayButtonState();
        } else if (v.getId() == R.id.maximizeContainer) {
            long curTime = System.currentTimeMillis();

            // Ignores a tap within 2000 ms of the last accepted one, or within 3000 ms of the
            // player's last error. For example, a tap at 10000 is accepted, a tap at 11500 is
            // dropped, and clickTime stays 10000.
            if (curTime - clickTime < 2000 || curTime - playerManager.getLastErrorTime() < 3000)
                return;

            clickTime = curTime;

            // Only a running player is shown full size.
            if (listener != null && playerManager.isRunning()) {
                listener.notifyShowAudioPlayer();
            }
        } else if (v.getId() == R.id.imgAudioClose) {
            if (playerManager != null && playerManager.isRunning()) {
                playerManager.stopPlayer();
            }

            // Resets the current user's saved track index to -1 and the saved position to 0, even
            // when no player was running.
            String account = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(account, -1);
            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(account, 0);
        }
    }

    /**
     * Called by the main activity with times in milliseconds. The text is set through
     * runOnUiThread because the caller's thread is not assumed to be the UI thread. For example,
     * position 65000 and duration 125000 show 01:05 / 02:05.
     */
    @Override
    public void updateProgress(final long duration, final long position) {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

        if (mainActivity == null) return;

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String timeInfo = transTimeFormat(position) + " / " + transTimeFormat(duration);

                txTimeInfo.setText(timeInfo);
            }
        });
    }

    /**
     * Formats milliseconds as minutes and seconds: iMin holds the seconds within the current
     * minute and iHour holds the whole minutes. For 125000 ms, 125 s gives iMin 5 and iHour (125 -
     * 5) / 60 = 2, so the result is 02:05.
     */
    private String transTimeFormat(long duration) {
        String strText = "00:00";
        int iMin = (int) ((duration / 1000L) % 60);
        int iHour = (int) ((duration / 1000L - iMin) / 60);

        // Minute counts of 100 or more are printed without padding, so 6000000 ms gives 100:00.
        // Counts from 1 to 99 are padded to two digits, and 0 gives 00 followed by the seconds.
        if (iHour >= 100)
            strText = String.format("%d:%02d", iHour, iMin);
        else if (iHour > 0 && iHour < 100)
            strText = String.format("%02d:%02d", iHour, iMin);
        else
            strText = String.format("00:%02d", iMin);

        return strText;
    }

    /**
     * The track index changed, so only the track name is refreshed, on the UI thread.
     */
    @Subscribe
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initUI();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        // ENDED leaves the bar untouched. CHANGED and START both refresh the track name and the
        // play/pause icon on the UI thread.
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {

        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {
            MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initUI();
                        initPlayButtonState();
                    }
                });
            }
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
            MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();

            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initUI();
                        initPlayButtonState();
                    }
                });
            }
        }
    }
}
