/*
 * Runs the full-screen audiobook player. It reads the current album and track from the main
 * activity and fills in the cover, titles, seek bar, times, speed label and button states. Taps
 * become calls on the activity's PlayerManager, and most also log analytics events. initUI is the
 * one place that rebuilds the track view: it runs when the view is created and again when the
 * event bus reports an index or play-state change, which keeps the screen in step with the player.
 * Bus registration lasts from onAttach to onDetach, while click and seek listeners are hooked up
 * in findView and init and removed in onDestroyView. When playback ends, the fragment pops itself
 * off the back stack, right away if it is visible or else on its next resume.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioTrackTextEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.squareup.otto.Subscribe;
import com.sunfusheng.marqueeview.MarqueeView;

import java.lang.ref.WeakReference;
import java.util.List;

public class AudioPlayerFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "AudioPlayerFragment";

    /**
     * Ids of the shown package, category, product and track. They build the analytics labels and
     * the album events, and initUI refreshes them from the current AudioInfo.
     */
    private String mPackageId = "";
    private String mCategoryId = "";
    private String mProductId = "";
    private String mTrackId = "";

    /**
     * Speed menu popup, created on demand by showSpeedOptionMenu. Its click handlers use it to
     * ignore taps once it is closed, and onDestroyView dismisses it.
     */
    private PopupWindow popupSpeedOptions;

    /**
     * Time in milliseconds of the last accepted tap. onClick ignores another tap on the same
     * control that comes less than 500 ms later.
     */
    private long trackClickTime = 0;    //防連點控制項
    private long textClickTime = 0;    //防連點控制項

    protected View rootView;
    private ConstraintLayout mainContainer;
    private ImageView imgMinimize;
    private TextView txAlbumTitle;
    private MarqueeView txTrackName;
    private TextView txProgress;
    private TextView txDuration;
    private ImageView imgCover;
    private RangeSeekBar seekbar;
    private ImageView imgPlayPause, imgPrev, imgNext;
    private ImageView imgBackward15s, imgForward15s;
    private ConstraintLayout trackContainer, textContainer;
    private ImageView imgAudioTrack, imgAudioText;
    private TextView txAudioTrack, txAudioText;
    private RelativeLayout rlSpeed;
    private TextView txSpeed;

    /**
     * Kept in a field so onDestroyView can detach the listener from the seek bar.
     */
    private MyOnRangeChangedListener rangeChangedListener;

    /**
     * True only between onResume and onPause. It decides whether an ended playlist pops the screen
     * at once.
     */
    private boolean isPlayerAtForeground = false;
    /**
     * Set when playback reports ENDED. If that happens while the screen is in the background,
     * onResume sees it and pops the screen on return.
     */
    private boolean isAudioListFinished = false;

    /**
     * Scratch values reused for each analytics event; each branch overwrites all three before it
     * logs.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * Inflates the layout, then runs findView before init, because init and initUI read the views
     * that findView looks up. It also adjusts the main activity's refresh settings and reads
     * PackageId from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).setRefreshSwipeEnable(true);

            MainActivityV5 activity = ((MainActivityV5) getActivity());
            MainActivityV5.setRefreshEnable(false);
        }

        Bundle argu = getArguments();
        if (argu != null) {
            mPackageId = argu.getString("PackageId");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_audio_player, container, false);
        findView();
        init();

        return rootView;
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.mainContainer);
        imgMinimize = rootView.findViewById(R.id.imgMinimize);
        txAlbumTitle = rootView.findViewById(R.id.txAlbumTitle);
        txTrackName = rootView.findViewById(R.id.txTrackName);
        txProgress = rootView.findViewById(R.id.txProgress);
        txDuration = rootView.findViewById(R.id.txDuration);
        imgCover = rootView.findViewById(R.id.imgCover);
        seekbar = rootView.findViewById(R.id.seekbar);
        imgPrev = rootView.findViewById(R.id.imgPrev);
        imgBackward15s = rootView.findViewById(R.id.imgBackward15s);
        imgPlayPause = rootView.findViewById(R.id.imgPlayPause);
        imgForward15s = rootView.findViewById(R.id.imgForward15s);
        imgNext = rootView.findViewById(R.id.imgNext);
        trackContainer = rootView.findViewById(R.id.trackContainer);
        textContainer = rootView.findViewById(R.id.textContainer);
        imgAudioTrack = rootView.findViewById(R.id.imgAudioTrack);
        txAudioTrack = rootView.findViewById(R.id.txAudioTrack);
        imgAudioText = rootView.findViewById(R.id.imgAudioText);
        txAudioText = rootView.findViewById(R.id.txAudioText);
        rlSpeed = rootView.findViewById(R.id.rlSpeed);
        txSpeed = rootView.findViewById(R.id.txSpeed);

        // The casts assume that each control's parent is a ConstraintLayout in the inflated
        // layout.
        ConstraintLayout.LayoutParams plparams = (ConstraintLayout.LayoutParams) imgPlayPause.getLayoutParams();
        ConstraintLayout.LayoutParams prevparams = (ConstraintLayout.LayoutParams) imgPrev.getLayoutParams();
        ConstraintLayout.LayoutParams nextparams = (ConstraintLayout.LayoutParams) imgNext.getLayoutParams();
        ConstraintLayout.LayoutParams backparams = (ConstraintLayout.LayoutParams) imgBackward15s.getLayoutParams();
        ConstraintLayout.LayoutParams forparams = (ConstraintLayout.LayoutParams) imgForward15s.getLayoutParams();

        // Buttons are sized as a fraction of screen height, so they scale with the display. On a
        // 2000-pixel-tall pad, play/pause becomes 194 px square and the other four 130 px; on a
        // phone, play/pause is 188 px.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        //調整螢幕上小圖片的大小
        if (SystemManager.getInstance().isPad()) {
            plparams.width = plparams.height = (int) (dm.heightPixels * 0.097);
            prevparams.width = prevparams.height = (int) (dm.heightPixels * 0.065);
            nextparams.width = nextparams.height = (int) (dm.heightPixels * 0.065);
            backparams.width = backparams.height = (int) (dm.heightPixels * 0.065);
            forparams.width = forparams.height = (int) (dm.heightPixels * 0.065);

            imgPlayPause.setLayoutParams(plparams);
            imgPrev.setLayoutParams(prevparams);
            imgNext.setLayoutParams(nextparams);
            imgBackward15s.setLayoutParams(backparams);
            imgForward15s.setLayoutParams(forparams);
        }
        else {
            plparams.width = plparams.height = (int) (dm.heightPixels * 0.094);
            prevparams.width = prevparams.height = (int) (dm.heightPixels * 0.065);
            nextparams.width = nextparams.height = (int) (dm.heightPixels * 0.065);
            backparams.width = backparams.height = (int) (dm.heightPixels * 0.065);
            forparams.width = forparams.height = (int) (dm.heightPixels * 0.065);

            imgPlayPause.setLayoutParams(plparams);
            imgPrev.setLayoutParams(prevparams);
            imgNext.setLayoutParams(nextparams);
            imgBackward15s.setLayoutParams(backparams);
            imgForward15s.setLayoutParams(forparams);
        }

        setupListener(true);
    }

    private void init() {
        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //防止聽書控制列沒打開時點到其他ui
                return true;
            }
        });

        // Runs after onCreateView has read the PackageId argument, so the shelf's default package
        // id is the one used by the album events.
        mPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;

        initUI();
        initPlayButtonState();

        // The seek bar listener is set last, after initUI has set range and progress, so those
        // changes are not sent back to the player as seeks.
        rangeChangedListener = new MyOnRangeChangedListener(this);
        seekbar.setOnRangeChangedListener(rangeChangedListener);
    }

    //if the value is invalid, it does nothing
    private void initUI() {
        // A missing AudioInfo or a current index of -1 means there is no track yet, and the method
        // then changes nothing. Otherwise index must lie within trackInfos.
        MainActivityV5 activity = (MainActivityV5) getActivity();
        AudioInfo audioInfo = activity.getCurrentAudioInfo();
        PlayerManager playerManager = ((MainActivityV5) getActivity()).getPlayerManager();
        int index = playerManager.getCurIndex();

        if (audioInfo == null || index == -1)
            return;

        AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(index);

        // These ids are kept so later clicks can label their analytics events and album events
        // without looking up the track again.
        mCategoryId = audioInfo.cat_id;
        mProductId = audioInfo.product_id;
        mTrackId = trackInfo.id + "";

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The cover is scaled to fit a box of screen width by twice screen width, keeping its
        // shape. If loading fails, the default audiobook image is shown instead.
        ShePicasso.getInstance().load(audioInfo.cover_path)
                .resize(dm.widthPixels, dm.widthPixels *2)
                .centerInside()
                .error(R.drawable.def_audiobook)
                .into(imgCover);

        txAlbumTitle.setText(audioInfo.product_name);
        txTrackName.startWithText(trackInfo.name);

        // The text button is enabled only if the track has non-empty content; null and "" both
        // disable it.
        enableTrackTextContent(trackInfo.content != null && trackInfo.content.length() != 0);

        // file_length is treated as seconds and turned into milliseconds, the unit of the seek bar
        // and transTimeFormat. A 180 s track gives a range of 0 to 180000 and shows "03:00".
        seekbar.setRange(0, trackInfo.file_length * 1000);

        String durationText = transTimeFormat(trackInfo.file_length * 1000);
        txDuration.setText(durationText);

        // A negative position, such as before the player has started, is clamped to 0 so the bar
        // and the "00:00" label start at the beginning.
        long absTime = ((MainActivityV5) getActivity()).getPlayerManager().getCurrentPosition();
        if (absTime < 0)
            absTime = 0;
        seekbar.setProgress(absTime);
        txProgress.setText(transTimeFormat(absTime));
        setSpeedUI();

        // The last index is size - 1, so with 5 tracks and the current index 4, Prev is enabled
        // and Next is disabled.
        initPrevNextButtonState(index, audioInfo.trackInfos.size() - 1);
    }

    /**
     * Shows the pause icon only while the player exists and is playing. In every other case,
     * including no player, it shows the play icon.
     */
    private void initPlayButtonState() {
        PlayerManager playerManager = ((MainActivityV5) getActivity()).getPlayerManager();
        if(playerManager != null && playerManager.isPlayerExist()) {
            boolean isPlaying = playerManager.isPlaying();
            imgPlayPause.setImageResource((isPlaying) ? R.drawable.audio_pause : R.drawable.audio_play);
        } else {
            imgPlayPause.setImageResource(R.drawable.audio_play);
        }
    }

    /**
     * Out-of-range input leaves both buttons as they are. For example, (0, 4) disables Prev and
     * enables Next, and (0, 0), a single track, disables both. The four branches cover every valid
     * pair.
     */
    private void initPrevNextButtonState(int currentIndex, int lastIndex) {
        if(currentIndex < 0 || lastIndex < 0 || currentIndex > lastIndex)
            return;

        if(currentIndex == 0 && lastIndex == 0) {
            imgPrev.setEnabled(false);
            imgNext.setEnabled(false);
        } else if(currentIndex == 0 && currentIndex < lastIndex) {
            imgPrev.setEnabled(false);
            imgNext.setEnabled(true);
        } else if(currentIndex > 0 && currentIndex < lastIndex) {
            imgPrev.setEnabled(true);
            imgNext.setEnabled(true);
        } else if(currentIndex > 0 && currentIndex == lastIndex) {
            imgPrev.setEnabled(true);
            imgNext.setEnabled(false);
        }
    }

    /**
     * Shows the player's current speed to one decimal place, so 1.5 becomes "1.5x". With no
     * player, the label keeps its previous text.
     */
    private void setSpeedUI() {
        PlayerManager playerManager = ((MainActivityV5) getActivity()).getPlayerManager();
        if(playerManager != null && playerManager.isPlayerExist()) {
            float speed = playerManager.getSpeed();
            txSpeed.setText(String.format("%.1f", speed) + "x");
        }
    }

    /**
     * The container, its label and its icon are toggled together so the whole text button looks
     * and acts disabled.
     */
    private void enableTrackTextContent(boolean shouldEnable) {
        textContainer.setEnabled(shouldEnable);
        txAudioText.setEnabled(shouldEnable);
        imgAudioText.setEnabled(shouldEnable);
    }

    /**
     * One method both attaches and detaches, so the set of clickable views stays the same in
     * findView and onDestroyView. rlSpeed and txSpeed both open the speed menu.
     */
    private void setupListener(boolean enable) {
        imgMinimize.setOnClickListener(enable ? this : null);

        imgPrev.setOnClickListener(enable ? this : null);
        imgPlayPause.setOnClickListener(enable ? this : null);
        imgNext.setOnClickListener(enable ? this : null);

        trackContainer.setOnClickListener(enable ? this : null);
        textContainer.setOnClickListener(enable ? this : null);

        rlSpeed.setOnClickListener(enable ? this : null);
        txSpeed.setOnClickListener(enable ? this : null);

        imgBackward15s.setOnClickListener(enable ? this : null);
        imgForward15s.setOnClickListener(enable ? this : null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering with the bus here lets the @Subscribe handlers below get player events for
        // as long as the fragment is attached.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        // Unregisters before the fragment leaves, and clears the activity's reference to this
        // fragment so the activity no longer calls into it.
        BusProvider.getInstance().unregister(this);
        ((MainActivityV5) getActivity()).setAudioPlayerFragment(null);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Time of this tap, compared with trackClickTime or textClickTime to drop repeat taps
        // within 500 ms.
        long currentTime = System.currentTimeMillis();

        PlayerManager playerManager = ((MainActivityV5) getActivity()).getPlayerManager();
        AudioInfo audioInfo = ((MainActivityV5) getActivity()).getCurrentAudioInfo();

        // Minimize just pops this fragment; playback is left untouched.
        if (v.getId() == R.id.imgMinimize) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.imgPrev) {
            if(playerManager != null && playerManager.isPlayerExist()) {
                if(playerManager.hasPrevious()) {
                    // The index is read before Prev() so the new track can be found as curIndex -
                    // 1 for the analytics label. Both buttons are disabled until initUI sets them
                    // again from the new index.
                    int curIndex = playerManager.getCurIndex();
                    imgPrev.setEnabled(false);
                    imgNext.setEnabled(false);
                    playerManager.Prev();

                    if(audioInfo != null) {
                        AudioInfo.TrackInfo newTrackInfo = audioInfo.trackInfos.get(curIndex - 1);
                        int track_id = newTrackInfo.id;

                        ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                        ga_action = getString(R.string.action_prev_track);
                        ga_label = mProductId + "_" + track_id;
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                    }

                } else {
                    Toast.makeText(getActivity(), "沒有上一首", Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.imgPlayPause) {
            if(playerManager != null && playerManager.isPlayerExist()) {
                // Play and pause each log two events: one under the track label with this screen's
                // action, and one under the player's own category with its open or close action.
                int index = playerManager.getCurIndex();
                if(playerManager.isPlaying()) {
                    playerManager.Pause();

                    ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                    ga_action = getString(R.string.action_pause_track);
                    ga_label = mProductId + "_" + mTrackId;
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                    HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionClose(), mProductId + "_" + mTrackId, null);
                } else {
                    playerManager.Play();

                    ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                    ga_action = getString(R.string.action_play_track);
                    ga_label = mProductId + "_" + mTrackId;
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                    HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), mProductId + "_" + mTrackId, null);
                }

                // Refreshes the icon right away instead of waiting for a play-state event.
                initPlayButtonState();
            }
        } else if (v.getId() == R.id.imgNext) {
            if(playerManager != null && playerManager.isPlayerExist()) {
                if(playerManager.hasNext()) {
                    // Same pattern as Prev: the index is read before Next() so the logged track is
                    // curIndex + 1, and both buttons stay disabled until initUI runs.
                    int curIndex = playerManager.getCurIndex();
                    imgPrev.setEnabled(false);
                    imgNext.setEnabled(false);
                    playerManager.Next();

                    if(audioInfo != null) {
                        AudioInfo.TrackInfo newTrackInfo = audioInfo.trackInfos.get(curIndex + 1);
                        int track_id = newTrackInfo.id;

                        ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_track);
                        ga_action = getString(R.string.action_next_track);
                        ga_label = mProductId + "_" + track_id;
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                    }

                } else {
                    Toast.makeText(getActivity(), "沒有下一首", Toast.LENGTH_LONG).show();
                }
            }
        } else if(v.getId() == R.id.trackContainer) {
            // Taps at t=1000 and t=1300 ms show the album once, because the second is only 300 ms
            // after the first.
            if((currentTime - trackClickTime) >= 500) {   //防止快速點兩次會show兩次
                trackClickTime = currentTime;

                // The order differs on purpose. If an album screen is already in the stack, it is
                // told to switch albums before this screen pops. Otherwise this screen pops first
                // and then asks for the album to be shown.
                if (isAudioAlbumFragmentExist()) {
                    BusProvider.getInstance().post(new NotifyChangeAudioAlbumEvent(mPackageId, mCategoryId, mProductId));
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    BusProvider.getInstance().post(new NotifyShowAudioAlbumEvent(mPackageId, mCategoryId, mProductId));
                }
            }
        } else if (v.getId() == R.id.textContainer) {
            if ((currentTime - textClickTime) >= 500) {   //防止快速點兩次會show兩次
                textClickTime = currentTime;
                BusProvider.getInstance().post(new NotifyShowAudioTrackTextEvent());

                ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_text);
                ga_action = getString(R.string.action_click);
                ga_label = mProductId + "_" + mTrackId;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            }

        } else if(v.getId() == R.id.rlSpeed || v.getId() == R.id.txSpeed) {
            // The speed menu opens only when there is a player to apply the chosen speed to.
            if(playerManager != null && playerManager.isPlayerExist())
                showSpeedOptionMenu();
        } else if (v.getId() == R.id.imgBackward15s) {
            if(playerManager != null && playerManager.isPlayerExist()) {
                // Rewinding from 10000 ms gives -5000, which is clamped to 0, so a seek never goes
                // before the start.
                long targetTime = playerManager.getCurrentPosition() - 15000;
                targetTime = (targetTime < 0) ? 0 : targetTime;
                playerManager.seekTo(targetTime);
            }
        } else if (v.getId() == R.id.imgForward15s) {
            if(playerManager != null && playerManager.isPlayerExist()) {
                // Capped at the duration: at 50000 ms of a 60000 ms track, the target 65000
                // becomes 60000.
                long targetTime = playerManager.getCurrentPosition() + 15000;
                targetTime = Math.min(targetTime, playerManager.getDuration());
                playerManager.seekTo(targetTime);
            }
        }
    }

    private void showSpeedOptionMenu() {
        // A menu that is already showing is kept, so repeat taps do not stack popups.
        if (popupSpeedOptions != null && popupSpeedOptions.isShowing())
            return;

        // Inflated with no parent because the PopupWindow holds the view, not the fragment's
        // layout.
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.audio_speed_menu, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        (popupSpeedOptions)
                = new PopupWindow(linearLayout, width, height);
        // set outside touchable
        popupSpeedOptions.setOutsideTouchable(true);
        // set focusable
        popupSpeedOptions.setFocusable(true);
        // set a transparent background drawable
        popupSpeedOptions.setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        // show the popup at the center of the screen
        popupSpeedOptions.showAtLocation(rlSpeed, Gravity.CENTER, 0, 0);

        // Listeners are set after the popup is created, since their guards read popupSpeedOptions.
        setButtonListeners(linearLayout);
    }

    private void setButtonListeners(LinearLayout linearLayout) {
        // This PlayerManager is read once here and used by all five option handlers for as long as
        // this popup exists.
        PlayerManager playerManager = ((MainActivityV5) getActivity()).getPlayerManager();

        RelativeLayout rlOption1 = linearLayout.findViewById(R.id.rl_audio_speed_option1);
        RelativeLayout rlOption2 = linearLayout.findViewById(R.id.rl_audio_speed_option2);
        RelativeLayout rlOption3 = linearLayout.findViewById(R.id.rl_audio_speed_option3);
        RelativeLayout rlOption4 = linearLayout.findViewById(R.id.rl_audio_speed_option4);
        RelativeLayout rlOption5 = linearLayout.findViewById(R.id.rl_audio_speed_option5);

        // Each option sets the speed, writes the matching label and closes the menu. The guard
        // drops a tap that arrives after the popup was dismissed or replaced.
        rlOption1.setOnClickListener(view -> {
            if(popupSpeedOptions == null || !popupSpeedOptions.isShowing())
                return;

            playerManager.setSpeed(2f);
            txSpeed.setText("2.0x");
            popupSpeedOptions.dismiss();
        });
        rlOption2.setOnClickListener(view -> {
            if(popupSpeedOptions == null || !popupSpeedOptions.isShowing())
                return;

            playerManager.setSpeed(1.5f);
            txSpeed.setText("1.5x");
            popupSpeedOptions.dismiss();
        });
        rlOption3.setOnClickListener(view -> {
            if(popupSpeedOptions == null || !popupSpeedOptions.isShowing())
                return;

            playerManager.setSpeed(1.0f);
            txSpeed.setText("1.0x");
            popupSpeedOptions.dismiss();
        });
        rlOption4.setOnClickListener(view -> {
            if(popupSpeedOptions == null || !popupSpeedOptions.isShowing())
                return;

            playerManager.setSpeed(0.8f);
            txSpeed.setText("0.8x");
            popupSpeedOptions.dismiss();
        });
        rlOption5.setOnClickListener(view -> {
            if(popupSpeedOptions == null || !popupSpeedOptions.isShowing())
                return;

            playerManager.setSpeed(0.5f);
            txSpeed.setText("0.5x");
            popupSpeedOptions.dismiss();
        });
    }

    @Override
    public void onResume() {
        // Marks the screen visible so an ENDED event can pop it at once.
        isPlayerAtForeground = true;
        super.onResume();

        // Finishes a pop that was put off because playback ended while the screen was in the
        // background.
        if(isAudioListFinished)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onPause() {
        isPlayerAtForeground = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The popup is tied to this view, so it is closed before the view goes away.
        if(popupSpeedOptions != null && popupSpeedOptions.isShowing())
            popupSpeedOptions.dismiss();
        // Unhooking the click and seek listeners keeps the views from calling back into the
        // fragment after its view is destroyed.
        setupListener(false);
        seekbar.setOnRangeChangedListener(null);
        super.onDestroyView();
    }

    /**
     * Maximum of the seek bar in milliseconds; the seek listener uses it to skip seeks near the
     * end.
     */
    public float getRange() {
        return seekbar.getMaxProgress();
    }

    /**
     * Position of the left thumb, which is the one this player moves.
     */
    public float getProgress() {
        return seekbar.getLeftSeekBar().getProgress();
    }

    /**
     * May be called from any thread: the change is posted to the UI thread and is dropped if the
     * fragment has no activity.
     */
    public void setRange(float duration) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    seekbar.setRange(0, duration);
                    txDuration.setText(transTimeFormat(duration));
                }
            });
        }
    }

    public void setProgress(float progress) {
        // Negative positions are ignored, and the range check inside run drops values past the
        // current maximum. Both run before the UI is touched.
        if(progress < 0)
            return;

        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float range = seekbar.getMaxProgress();
                    if( progress > range)
                        return;

                    seekbar.setProgress(progress);
                    txProgress.setText(transTimeFormat(progress));
                }
            });
        }
    }

    /**
     * Truncates to whole seconds. 45000 gives "00:45", 125000 gives "02:05", and 6005000 gives
     * "100:05", because from 100 minutes the minutes are no longer padded to two digits.
     */
    private String transTimeFormat(float miliseconds) {
        int sec = (int) (miliseconds / 1000);
        int remain_sec = sec % 60;
        int min = (sec - remain_sec) / 60;

        if(min >= 100)
            return String.format("%d:%02d", min, remain_sec);
        else if(min > 0 && min < 100)
            return String.format("%02d:%02d", min, remain_sec);
        else
            return String.format("00:%02d", remain_sec);
    }

    //listener of range seek bar
    static class MyOnRangeChangedListener implements OnRangeChangedListener {
        /**
         * A weak reference, so the seek bar's listener does not keep the fragment reachable once
         * it is gone.
         */
        private WeakReference<AudioPlayerFragment> fragmentWeakRef;

        public MyOnRangeChangedListener(AudioPlayerFragment fragment) {
            fragmentWeakRef = new WeakReference<AudioPlayerFragment>(fragment);
        }

        @Override
        public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
            // Only drags by the user seek. Calls from setProgress and setRange arrive with
            // isFromUser false and are ignored.
            if(!isFromUser)
                return;

            if(fragmentWeakRef == null || fragmentWeakRef.get() == null || fragmentWeakRef.get().getActivity() == null)
                return;

            PlayerManager playerManager = ((MainActivityV5) fragmentWeakRef.get().getActivity()).getPlayerManager();
            // Seeks are sent only while the player exists and is running.
            if(playerManager == null || !playerManager.isPlayerExist() || !playerManager.isRunning())
                return;

            // Drags into the last second are not sent. With a range of 300000, a value of 299500
            // is at or above 299000, so no seek happens.
            if(leftValue >= fragmentWeakRef.get().getRange() - 1000)
                return;
            else
                playerManager.seekTo((long) leftValue);
        }

        @Override
        public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
        }
    }

    /**
     * Scans every fragment in the activity's manager for an AudioAlbumFragment; with no activity
     * it returns false.
     */
    private boolean isAudioAlbumFragmentExist() {
        if (getActivity() != null) {
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if(f instanceof AudioAlbumFragment)
                    return true;
            }
        }
        return false;
    }

    @Subscribe
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        // The txSpeed check also skips events that arrive before findView has looked up the views.
        if(getActivity() == null || !isAdded() || txSpeed == null)
            return;

        // Bus events may arrive off the main thread, so initUI is posted to the UI thread.
        getActivity().runOnUiThread(()->{
            initUI();
        });
    }

    @Subscribe
    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        if(getActivity() == null || !isAdded())
            return;

        // ENDED does nothing while the track text screen is open. The finished flag is set only
        // when that screen is not open.
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            MainActivityV5 activity = HBApplication.getInstance().getMainActivity();

            if (activity != null) {
                if (activity.getAudioTrackTextFragment() != null)
                    return;

                //only pop when this fragment is at foreground
                isAudioListFinished = true;
                if(isPlayerAtForeground) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {
            MainActivityV5 activity = HBApplication.getInstance().getMainActivity();
            if (activity != null) {
                getActivity().runOnUiThread(new Runnable() {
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
