/*
 * Singleton that streams HLS audio through one ExoPlayer, either a single URL or a list of URLs
 * joined into one timeline, and ties that playback to wake/Wi-Fi locks, audio focus, phone-call
 * pauses, a foreground service and listening logs. Each initPlayer call first tears down any
 * earlier player with releasePlayer. It then builds data sources carrying the optional extra HTTP
 * header, prepares the source and posts a START bus event. It also takes the locks, requests audio
 * focus and may warn about data or power saving. Play, Pause, Prev, Next and JumpTo drive the live
 * player, and stopPlayer or releasePlayer end it. The player listener keeps curIndex and the
 * static playRecordLog current, saves a finished record to BookLogManager on track change, end or
 * error, and stores the playing index per user. setActivityRef must have supplied a reachable
 * activity before initPlayer, or initPlayer returns false.
 */
package com.cyvoria.eReader.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.service.MyForegroundService;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * All state lives in the one instance from getInstance; releasePlayer resets the playback fields
 * and the listener below keeps them in step with the player.
 */
public class PlayerManager {
    private static final String TAG = PlayerManager.class.getSimpleName();
    /**
     * Created lazily; the audio focus listener also reads it, so it acts only once a manager
     * exists.
     */
    private static PlayerManager instance = null;

    private SimpleExoPlayer player;
    /**
     * Number of windows in the prepared source: 1 after a single-URL init, the list size after a
     * playlist init, 0 after release; JumpTo bounds its index by it.
     */
    private int mediaCount = 0;
    /**
     * Cached window index, C.INDEX_UNSET when there is no player, after playback ends or after an
     * error; listener code uses it to index audioInfo.trackInfos.
     */
    private int curIndex = C.INDEX_UNSET;
    /**
     * These analytics strings start empty and are filled from string resources on first use by
     * their getters.
     */
    private String category = "";
    private String actionOpen = "";
    private String actionClose = "";
    private String actionError = "";
    private String label = "";
    /**
     * Wall-clock milliseconds of the most recent player error, or 0 if none has occurred since the
     * instance was created.
     */
    private long lastErrorTime = 0;
    /**
     * Weak so the long-lived singleton does not hold the activity; both initPlayer overloads
     * return false when it is unset or cleared.
     */
    private WeakReference<MainActivityV5> activityWeakRef;
    /**
     * Read only while data sources are built in initPlayer, so changing it affects the next
     * player, not the running one.
     */
    private Pair<String, String> extraHeader;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private static final String LOCK_TAG = "LOCK_TAG_:" + TAG;
    /**
     * Set once the user taps either dialog button; while true, no further saver dialog is shown
     * for the life of this instance.
     */
    private boolean isUserNotifiedDataAndPowerSaver = false;
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;

    /**
     * Cached by setupAudioFocusListener; releaseAudioFocus looks one up if focus was never
     * requested.
     */
    private AudioManager audioManager;

    /**
     * Only the two focus-loss cases are handled; regaining focus does not resume playback.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @SuppressLint("SwitchIntDef")
        @Override
        public void onAudioFocusChange(int focusChange) {
            // The main activity is read again on each focus change, so its current foreground
            // state is used.
            MainActivityV5 act = HBApplication.getInstance().getMainActivity();

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Pause only while the app is in the background
                    if (act != null && instance != null) {
                        // isPlaying needs READY or BUFFERING with playWhenReady set, so an already
                        // paused or ended player is left alone.
                        if (!act.isForeground() && isRunning() && isPlaying()) {
                            // Pause also posts a CHANGED event, drops the locks and abandons
                            // focus.
                            Pause();
                        }
                    }
                    break;
             }
        }
    };

    private PlayerManager() {}

    /**
     * One in-progress listening record: an empty trackId means no record is open, and a zero
     * startTime means none was started.
     */
    public static class AudioPlayRecordLog {
        public String packageId = "";
        public String categoryId = "";
        public String productId = "";
        public String trackId = "";
        public long startTime = 0;
        public long endTime = 0;
        /**
         * Returns the record to its empty state so the next onTracksChanged opens a fresh one.
         */
        public void clear() {
            packageId = "";
            categoryId = "";
            productId = "";
            trackId = "";
            startTime = 0;
            endTime = 0;
        }
    }

    /**
     * Static, so the open record is shared through the class rather than held by the instance; the
     * player listener fills and flushes it.
     */
    public static AudioPlayRecordLog playRecordLog = new AudioPlayRecordLog();

    //################# Lazy Singleton ########################
    public static PlayerManager getInstance() {
        // Created on first call and reused afterwards.
        if(instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * Drops the old reference before storing the new one and returns this, allowing
     * getInstance().setActivityRef(a).initPlayer(...).
     */
    public PlayerManager setActivityRef(final MainActivityV5 mainActivity) {
        if (activityWeakRef != null) {
            activityWeakRef.clear();
        }
        activityWeakRef = new WeakReference<>(mainActivity);
        return this;
    }

    /**
     * Pauses when a call rings or goes off-hook and resumes at idle only if this listener did the
     * pausing.
     */
    private class mPhoneStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Device call state: Off-hook. At least one call exists that is dialing, active, or on hold, and no calls are ringing or waiting.
                case TelephonyManager.CALL_STATE_RINGING:
                    //Device call state: Ringing. A new call arrived and is ringing or waiting. In the latter case, another call is already active.
                    if( !mIsPlayerWaitingPhone && isPlaying() ) {
                        // Marks the pause as caused by a call, so idle does not resume audio the
                        // user paused; a second ringing event while waiting is ignored.
                        mIsPlayerWaitingPhone = true;
                        // Posts no play-state event, unlike Pause, but still drops locks and
                        // focus.
                        PauseWithoutNotify();
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Device call state: No activity.
                    if( mIsPlayerWaitingPhone ) {
                        mIsPlayerWaitingPhone = false;
                        // isPause requires READY or BUFFERING with playWhenReady false, so a
                        // player released or ended during the call is not restarted.
                        if (isPause()) {
                            Play();
                        }
                    }
                    break;
            }
        }
    }

    private mPhoneStateListener mPhoneListener;
    private boolean mIsPlayerWaitingPhone = false;

    public void setPhoneStateListener(final MainActivityV5 mainActivity) {
        // A listener is created and registered only when fine location, coarse location and
        // phone-state permissions are all granted; otherwise nothing happens.
        if (ActivityCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mPhoneListener = new mPhoneStateListener();
            TelephonyManager telephonyManager =
                    (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Holds a single header; a second call replaces the first pair.
     */
    public void setExtraHeader(String key, String value) {
        extraHeader = new Pair<>(key, value);
    }

    public void removeExtraHeader() {
        extraHeader = null;
    }

    public long getLastErrorTime() {
        return lastErrorTime;
    }

    /**
     * Builds new high-performance Wi-Fi and partial wake locks and acquires both; they are not
     * reference counted, so one release frees them however often they were acquired.
     */
    public void setWakeLock() {
        Context mContext = HBApplication.getAppContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_TAG);
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    /**
     * Checks isHeld before each acquire or release, so repeated calls with the same value change
     * nothing; after releasePlayer nulls the locks this does nothing.
     */
    public void stayAwake(boolean awake) {
        if (wakeLock != null) {
            if (awake && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!awake && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (wifiLock != null) {
            if (awake && !wifiLock.isHeld()) {
                wifiLock.acquire();
            } else if (!awake && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * A null or empty cached value triggers a load of the resource string, which is then kept.
     */
    public String getCategory() {
        if (category != null && category.length() > 0) {
            return category;
        } else {
            category = HBApplication.getInstance().getString(R.string.category_audiobook);
            return category;
        }
    }

    public String getActionOpen() {
        if (actionOpen != null && actionOpen.length() > 0) {
            return actionOpen;
        } else {
            actionOpen = HBApplication.getInstance().getString(R.string.action_open);
            return actionOpen;
        }
    }

    public String getActionClose() {
        if (actionClose != null && actionClose.length() > 0) {
            return actionClose;
        } else {
            actionClose = HBApplication.getInstance().getString(R.string.action_close);
            return actionClose;
        }
    }

    public String getActionError() {
        if (actionError != null && actionError.length() > 0) {
            return actionError;
        } else {
            actionError = HBApplication.getInstance().getString(R.string.action_audio_error);
            return actionError;
        }
    }

    /**
     * Decides whether to warn the user: Data Saver counts only when enabled, power saving counts
     * when power-save mode is on or the app is not exempt from battery optimizations. It reads the
     * activity through the weak reference, which initPlayer has just checked.
     */
    private void checkBackgroundDataAndPowerSaver() {
        ConnectivityManager cm = (ConnectivityManager) activityWeakRef.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean flagNotify = false;
        boolean isDataSaverEnable = false;
        boolean isPowerSaverEnable = false;

        cm.isActiveNetworkMetered();
        int restrictStatus = cm.getRestrictBackgroundStatus();

        // DISABLED and WHITELISTED are only logged; only ENABLED sets the data-saver flag.
        switch (restrictStatus) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                Log.d("###", "Data Saver Setting: RESTRICT_BACKGROUND_STATUS_DISABLED");
                break;

            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                Log.d("###", "Data Saver Setting: RESTRICT_BACKGROUND_STATUS_WHITELISTED");
                break;

            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                Log.d("###", "Data Saver Setting: RESTRICT_BACKGROUND_STATUS_ENABLED");

                if (activityWeakRef != null && activityWeakRef.get() != null) {
                    isDataSaverEnable = true;
                } else {
                    isDataSaverEnable = false;
                }
                break;
        }

        PowerManager powerManager = (PowerManager) activityWeakRef.get().getSystemService(Context.POWER_SERVICE);
        isPowerSaverEnable = powerManager.isPowerSaveMode();

        // Not being exempt from battery optimizations also counts as power saving
        String packageName = activityWeakRef.get().getPackageName();
        // When the package is not exempt from battery optimizations the flag is set even with
        // power-save mode off, so the dialog path is then taken.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            isPowerSaverEnable = true;
        }

        flagNotify = isDataSaverEnable || isPowerSaverEnable;

        // showNotifyAboutDataAndPowerSaver applies its own per-session and per-user checks before
        // showing anything.
        if (flagNotify != false) {
            showNotifyAboutDataAndPowerSaver(activityWeakRef.get());
        }
    }

    /**
     * Single-stream setup; releasePlayer runs first, so any earlier playback stops even when this
     * then returns false for lack of an activity.
     */
    public boolean initPlayer(String url, Object tag, boolean playWhenReady) {
        releasePlayer();
        if (activityWeakRef != null && activityWeakRef.get() != null) {
            Activity mActivity = activityWeakRef.get();

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(mActivity).build();
            String userAgent = Util.getUserAgent(mActivity, "HamiBook HLS Player");
            // The bandwidth meter is shared by the HTTP factory and the wrapping factory below.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
            if(extraHeader != null) {
                // Set as a default request property, so every HTTP request made by this factory,
                // playlist and segments alike, carries the header.
                httpDataSourceFactory.getDefaultRequestProperties().set(extraHeader.first, extraHeader.second);
            }
            // Handles local URIs itself and hands http and https ones to the HTTP factory above.
            DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(mActivity, bandwidthMeter, httpDataSourceFactory);

            player = new SimpleExoPlayer.Builder(mActivity).build();
            // Attached before prepare so the listener sees the first state changes of this player.
            player.addListener(baseListener);
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                    .setTag(tag)
                    .createMediaSource(Uri.parse(url));

            // One window at index 0, so JumpTo accepts only 0 and curIndex starts there.
            mediaCount = 1;
            curIndex = 0;

            // Speed is reset to normal on every init; setSpeed changes it afterwards.
            PlaybackParameters playbackParameters = new PlaybackParameters(1f);
            player.setPlaybackParameters(playbackParameters);
            player.prepare(mediaSource);
            // With false the stream is prepared but stays paused until Play or
            // setPlayWhenReady(true).
            player.setPlayWhenReady(playWhenReady);

            // START is posted whether or not playback begins at once.
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START));

            // Locks and audio focus are taken even when playWhenReady is false.
            setWakeLock();
            setupAudioFocusListener();

            checkBackgroundDataAndPowerSaver();
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * A start position of 0 makes the four-argument overload seek to the window's default
     * position.
     */
    public boolean initPlayer(List<Pair<String, Object>> dataSet, int startIndex, boolean playWhenReady) {
        return initPlayer(dataSet, startIndex, playWhenReady, 0);
    }

    /**
     * Returns false for a null or empty list or a start index outside 0..size-1; with three items,
     * startIndex 3 is rejected. releasePlayer has already run in every case.
     */
    public boolean initPlayer(List<Pair<String, Object>> dataSet, int startIndex, boolean playWhenReady, long startPosition) {
        releasePlayer();
        if (dataSet != null && dataSet.size() != 0 && (startIndex >= 0 && startIndex < dataSet.size())) {
            if (activityWeakRef != null && activityWeakRef.get() != null) {
                Activity mActivity = activityWeakRef.get();

                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(mActivity).build();
                String userAgent = Util.getUserAgent(mActivity, "HamiBook HLS Player");
                DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
                if(extraHeader != null) {
                    httpDataSourceFactory.getDefaultRequestProperties().set(extraHeader.first, extraHeader.second);
                }
                DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(mActivity, bandwidthMeter, httpDataSourceFactory);

                player = new SimpleExoPlayer.Builder(mActivity).build();
                player.addListener(baseListener);

                mediaCount = dataSet.size();
                // Each pair gives the stream URL in first and, in second, the tag that getTag
                // returns while that window plays.
                MediaSource[] sources = new MediaSource[dataSet.size()];
                for(int index = 0;index < dataSet.size();index++) {
                    Object tag = dataSet.get(index).second;
                    sources[index] = new HlsMediaSource.Factory(mediaDataSourceFactory)
                            .setTag(tag)
                            .createMediaSource(Uri.parse(dataSet.get(index).first));
                }
                // Window i of the joined timeline is list item i, which is why JumpTo, Prev, Next
                // and curIndex speak in list positions.
                ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource(sources);

                curIndex = startIndex;

                PlaybackParameters playbackParameters = new PlaybackParameters(1f);
                player.setPlaybackParameters(playbackParameters);
                player.prepare(concatenatingMediaSource);
                player.setPlayWhenReady(playWhenReady);

                // A positive position seeks inside the start window; 0 or less uses C.TIME_UNSET,
                // the window's default start.
                if(startPosition > 0) {
                    player.seekTo(startIndex, startPosition);
                } else {
                    player.seekTo(startIndex, C.TIME_UNSET);
                }

                BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START));

                setWakeLock();
                setupAudioFocusListener();

                checkBackgroundDataAndPowerSaver();

                // Only this playlist path starts the foreground service, and only when the
                // activity reports it is not already running.
                if (activityWeakRef != null && activityWeakRef.get() != null &&
                        !activityWeakRef.get().isMyForegroundServiceRunning()) {
                    Intent startIntent = new Intent(activityWeakRef.get(), MyForegroundService.class);
                    startIntent.setAction("com.she.eReader.eink.action_start_foreground");
                    activityWeakRef.get().startForegroundService(startIntent);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Callable with no player, in which case it only resets counters, index and locks. It does not
     * abandon audio focus; stopPlayer does that.
     */
    public void releasePlayer() {
        mediaCount = 0;
        if (player != null) {
            player.setPlayWhenReady(false);

            // The listener is removed before release, so teardown callbacks do not reach
            // baseListener and touch curIndex or the record.
            player.stop();
            if (baseListener != null) {
                player.removeListener(baseListener);
            }

            player.release();
            player = null;
            // The stop request goes to the service only when a player existed and the activity
            // reports the service running.
            if (activityWeakRef != null && activityWeakRef.get() != null &&
                    activityWeakRef.get().isMyForegroundServiceRunning()) {
                Intent stopIntent = new Intent(activityWeakRef.get(), MyForegroundService.class);
                stopIntent.setAction("com.she.eReader.eink.action_stop_foreground");
                activityWeakRef.get().startForegroundService(stopIntent);
            }
        }
        curIndex = C.INDEX_UNSET;

        // Locks are released before being nulled; later stayAwake calls do nothing until
        // setWakeLock creates new ones.
        stayAwake(false);
        wakeLock = null;
        wifiLock = null;
    }

    /**
     * Clears the activity's audio info and posts ENDED only if the player was READY or BUFFERING;
     * it then releases the player and abandons focus in every case.
     */
    public void stopPlayer() {
        if (isRunning()) {
            if (activityWeakRef != null && activityWeakRef.get() != null) {
                activityWeakRef.get().setAudioInfo(null);
            }
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED));
        }
        releasePlayer();
        releaseAudioFocus();
    }

    public boolean isPlayerExist() {
        return (player != null);
    }

    /**
     * Has no effect without a player, and the next initPlayer resets speed to 1.
     */
    public void setSpeed(float speed) {
        if (player != null) {
            PlaybackParameters playbackParameters = new PlaybackParameters(speed);
            player.setPlaybackParameters(playbackParameters);
        }
    }

    public float getSpeed() {
        if (player != null) {
            return player.getPlaybackParameters().speed;
        }
        return 1f;
    }

    /**
     * -1 stands for no player here and in the duration and position getters below.
     */
    public int getPlaybackState() {
        if (player != null) {
            return player.getPlaybackState();
        }
        return -1;
    }

    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return -1;
    }

    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean getPlayWhenReady() {
        if (player != null) {
            return player.getPlayWhenReady();
        }
        return false;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Seeks inside the current window only while READY or BUFFERING; calls in IDLE or ENDED are
     * dropped.
     */
    public void seekTo(long positionMs) {
        if (player != null && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING)) {
            player.seekTo(positionMs);
        }
    }

    /**
     * Refreshes the cached curIndex as a side effect, setting it to C.INDEX_UNSET whenever the
     * player is not READY or BUFFERING.
     */
    public int getCurrentWindowIndex() {
        if (player != null && isRunning()) {
            curIndex = player.getCurrentWindowIndex();
            return curIndex;
        }
        curIndex = C.INDEX_UNSET;
        return C.INDEX_UNSET;
    }

    public boolean isRunning() {
        return (player != null && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING));
    }

    /**
     * Buffering with playWhenReady set counts as playing, which the phone and focus listeners rely
     * on.
     */
    public boolean isPlaying() {
        return (player != null && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING)
                && player.getPlayWhenReady());
    }

    /**
     * True only for a prepared, READY or BUFFERING player whose playWhenReady is false.
     */
    public boolean isPause() {
        return (isRunning() && (!isPlaying()));
    }

    /**
     * Each call also takes the locks again and requests audio focus again.
     */
    public void Play() {
        if (player != null) {
            player.setPlayWhenReady(true);
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED));
            stayAwake(true);
            setupAudioFocusListener();
        }
    }

    public void Pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED));
            stayAwake(false);
            releaseAudioFocus();
        }
    }

    /**
     * Same as Pause but posts no event, so UI state listening on the bus is not told.
     */
    public void PauseWithoutNotify() {
        if (player != null) {
            player.setPlayWhenReady(false);
            stayAwake(false);
            releaseAudioFocus();
        }
    }

    /**
     * The index is checked against mediaCount and curIndex is left to onPositionDiscontinuity;
     * with mediaCount 3, index 3 returns false.
     */
    public boolean JumpTo(int windowsIndex) {
        if (player != null) {
            if (windowsIndex >= 0 && windowsIndex < mediaCount) {
                player.seekTo(windowsIndex, C.TIME_UNSET);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the previous window, never to the start of the current one; at the first window
     * with no repeat, C.INDEX_UNSET makes it return false.
     */
    public boolean Prev() {
        if (player != null) {
            int previousIndex = player.getPreviousWindowIndex();
            if (previousIndex != C.INDEX_UNSET) {
                player.seekTo(previousIndex, C.TIME_UNSET);
                // curIndex is updated right after the seek so callers see the new track at once.
                curIndex = player.getCurrentWindowIndex();
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors Prev, returning false on the last window when the player reports no next window.
     */
    public boolean Next() {
        if (player != null) {
            int nextIndex = player.getNextWindowIndex();
            if (nextIndex != C.INDEX_UNSET) {
                player.seekTo(nextIndex, C.TIME_UNSET);
                curIndex = player.getCurrentWindowIndex();
                return true;
            }
        }
        return false;
    }

    public boolean hasPrevious() {
        if (player != null) {
            return player.hasPrevious();
        }
        return false;
    }

    public boolean hasNext() {
        if (player != null) {
            return player.hasNext();
        }
        return false;
    }

    /**
     * Returns the tag given to the current window's media source in initPlayer, or null without a
     * player.
     */
    public Object getTag() {
        if (player != null) {
            return player.getCurrentTag();
        }
        return null;
    }

    public int getCurIndex() {
        return curIndex;
    }

    /**
     * Requests full focus for music playback with delayed gain accepted and focusChangeListener
     * attached; the result of the request is not used, so playback state does not depend on it.
     */
    private void setupAudioFocusListener() {
        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
        audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();

        audioManager.requestAudioFocus(request);
    }

    /**
     * Abandons focus using a request built with the same attributes and listener as in
     * setupAudioFocusListener.
     */
    private void releaseAudioFocus() {
        if (audioManager == null) {
            MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
            audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();

        audioManager.abandonAudioFocusRequest(request);
    }

    /**
     * Two gates apply: the in-memory flag ends it for this session, and the per-user preference
     * ends it across sessions. The dialog is posted 1500 ms later on the main activity handler and
     * cannot be cancelled by back press.
     */
    private void showNotifyAboutDataAndPowerSaver(final Activity activity) {
        if (isUserNotifiedDataAndPowerSaver) {
            return;
        }

        final String userId = SystemManager.getInstance().getCurrentUser();
        boolean isDataSaverNotified = UserPreferencesManager.getInstance().getDataSaverNotified(userId);

        if (!isDataSaverNotified) {
            MainActivityV5.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String contentText = activity.getString(R.string.msg_notify_user_turnoff_data_saver);
                    final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                    dialogFragment.setTitle(activity.getString(R.string.kbook_alert) + "\n\n" + contentText);
                    dialogFragment.setCancelable(false);
                    // Only this button stores the per-user preference, so choosing it stops the
                    // dialog in later sessions too.
                    dialogFragment.setLeftButton(activity.getString(R.string.lbtn_notify_user_turnoff_data_saver), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                            isUserNotifiedDataAndPowerSaver = true;

                            // Set notify done
                            UserPreferencesManager.getInstance().setDataSaverNotified(userId, true);
                        }
                    });
                    // This button sets only the in-memory flag, so the dialog can return after the
                    // instance is created again.
                    dialogFragment.setRightButton(activity.getString(R.string.rbtn_notify_user_turnoff_data_saver), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                            isUserNotifiedDataAndPowerSaver = true;
                        }
                    });

                    // Showing needs a FragmentActivity's support fragment manager; otherwise only
                    // a warning is logged.
                    if (activity instanceof FragmentActivity) {
                        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                        dialogFragment.show(fragmentManager, "KollectDialogFragment");
                    } else {
                        LogUtil.w(TAG, "activity is not FragmentActivity");
                    }
                }
            }, 1500);
        }
    }

    //################# Listener ########################
    private Player.EventListener baseListener = new Player.EventListener() {
        // Player callbacks attached in initPlayer: track changes feed playRecordLog, state changes
        // update the UI range and close records, errors reset state, and discontinuities save the
        // index; the empty handlers ignore their events.
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        // Opens a record when none is open; when the current product or track differs from the
        // open record, it saves that record with an end time and opens a new one. Example: open
        // product P, track 5, and curIndex now maps to track 6 gives a saved P/5 entry and a new
        // P/6 record.
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            final MainActivityV5 activity = activityWeakRef.get();
            AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
            if (audioInfo != null) {
                ShePair pair = BookShelfLogic.getInstance().getDefaultPackage();
                // An empty trackId means no record is open, so the current track starts one.
                if (playRecordLog.trackId.length() == 0) {
                    if( curIndex != C.INDEX_UNSET ){
                        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(curIndex);

                        playRecordLog.startTime = System.currentTimeMillis();
                        playRecordLog.packageId = pair.first;
                        playRecordLog.categoryId = audioInfo.cat_id;
                        playRecordLog.productId = audioInfo.product_id;
                        playRecordLog.trackId = "" + trackInfo.id;

                    }
                } else {
                    if( curIndex != C.INDEX_UNSET ) {
                        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(curIndex);

                        // The condition reduces to: the product differs, or the product matches
                        // and the track id differs.
                        if (playRecordLog.productId.equalsIgnoreCase(audioInfo.product_id) == false ||
                                (playRecordLog.productId.equalsIgnoreCase(audioInfo.product_id) == true &&
                                        playRecordLog.trackId.equalsIgnoreCase("" + trackInfo.id) == false
                                )
                        ) {
                            playRecordLog.endTime = System.currentTimeMillis();
                            BookLogManager.getInstance().saveAudioBookTrackLog(playRecordLog.packageId, playRecordLog.categoryId, playRecordLog.productId, playRecordLog.trackId, false, playRecordLog.startTime, playRecordLog.endTime);
                            playRecordLog.clear();

                            // new record
                            {
                                playRecordLog.startTime = System.currentTimeMillis();
                                playRecordLog.packageId = pair.first;
                                playRecordLog.categoryId = audioInfo.cat_id;
                                playRecordLog.productId = audioInfo.product_id;
                                playRecordLog.trackId = "" + trackInfo.id;
                            }
                        }
                    }
                }
            }
        }

        // Only the start of loading triggers activity status updates; the end of loading is not
        // acted on.
        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            if (activityWeakRef != null) {
                final MainActivityV5 activity = activityWeakRef.get();
                if (activity != null) {
                    if (isLoading) {
                        activity.startUpdateAudioPlayStatus();
                    }
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        // While playing and READY or BUFFERING, a known duration (greater than 0, so not
        // C.TIME_UNSET) becomes the player fragment's range. On ENDED it logs a close event,
        // flushes the record and unsets curIndex.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            final MainActivityV5 activity = activityWeakRef.get();
            if (playWhenReady && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)) {
                if (activity != null) {
                    long totalDuration = MainActivityV5.getPlayerManager().getDuration();
                    long currentPosition = MainActivityV5.getPlayerManager().getCurrentPosition();
                    if (totalDuration > 0) {
                        if (activity.getAudioPlayerFragment() != null) {
                            activity.getAudioPlayerFragment().setRange(totalDuration);
                        }
                    }
                }
            } else if (playbackState == Player.STATE_ENDED) {
                if (activity != null) {
                    AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
                    int index = MainActivityV5.getPlayerManager().getCurIndex();
                    if (audioInfo != null && index != C.INDEX_UNSET) {
                        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(index);
                        // A product id A1 with track id 7 gives the label A1_7.
                        String label = audioInfo.product_id + "_" + trackInfo.id;

                        HBApplication.setFirebaseLogEvent(getCategory(), getActionClose(), label, null);
                        // A zero startTime means no record was opened, so nothing is saved, but
                        // the record is still cleared.
                        if( playRecordLog.startTime != 0 ) {
                            playRecordLog.endTime = System.currentTimeMillis();
                            BookLogManager.getInstance().saveAudioBookTrackLog(playRecordLog.packageId, playRecordLog.categoryId, playRecordLog.productId, playRecordLog.trackId, false, playRecordLog.startTime, playRecordLog.endTime);
                        }
                        playRecordLog.clear();
                    }
                }
                // Unset even without an activity, so later index-based code treats the playlist as
                // finished.
                curIndex = C.INDEX_UNSET;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        // Drops the locks, records the error time, logs an error event, flushes the open record,
        // clears the activity's audio info and unsets curIndex; the player itself is not released
        // here.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            stayAwake(false);
            lastErrorTime = System.currentTimeMillis();

            if (activityWeakRef != null && activityWeakRef.get() != null) {

                final MainActivityV5 activity = activityWeakRef.get();
                AudioInfo audioInfo = MainActivityV5.getCurrentAudioInfo();
                int index = MainActivityV5.getPlayerManager().getCurIndex();
                if (audioInfo != null && index != C.INDEX_UNSET) {
                    AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(index);
                    String label = audioInfo.product_id + "_" + trackInfo.id;

                    HBApplication.setFirebaseLogEvent(getCategory(), getActionError(), label, null);
                    if( playRecordLog.startTime != 0 ) {
                        playRecordLog.endTime = System.currentTimeMillis();
                        BookLogManager.getInstance().saveAudioBookTrackLog(playRecordLog.packageId, playRecordLog.categoryId, playRecordLog.productId, playRecordLog.trackId, false, playRecordLog.startTime, playRecordLog.endTime);
                    }
                    playRecordLog.clear();
                }

                activity.setAudioInfo(null);
            }

            curIndex = C.INDEX_UNSET;
            // Posted with a boolean rather than a PLAY_STATE value as in the other posts.
            BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(true));

            // Clean current playing state when error
            final String userID = SystemManager.getInstance().getCurrentUser();
            // Index -1 and time 0 replace the stored resume point for the current user.
            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userID, -1);
            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userID, 0);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // getCurrentWindowIndex already updates curIndex; when the player is not READY or
            // BUFFERING the value is C.INDEX_UNSET, and that is what is posted and stored.
            curIndex = getCurrentWindowIndex();
            BusProvider.getInstance().post(new NotifyAudioPlayerIndexChangedEvent(curIndex));

            // store playing index in UserPreferencesManager
            final String userID = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userID, curIndex);
        }

        // Only logged; seek results are otherwise handled through onPositionDiscontinuity.
        @Override
        public void onSeekProcessed() {
            Log.d("###", "onSeekProcessed");
        }
    };
}
