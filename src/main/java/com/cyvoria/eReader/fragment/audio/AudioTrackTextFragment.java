/*
 * Shows the text of the audio track currently playing, taken from the host activity's audio info
 * and player index, above a mini player bar. It records how long the text was open. startTime is
 * set each time a track is loaded and endTime when the user leaves or the track changes. Each span
 * is saved through BookLogManager, and on exit a Firebase leave event is also sent. While
 * attached, the fragment is registered on the Otto bus: it reloads on track changes and slides the
 * mini bar out or in when playback ends or starts. Leaving is handled in onClick for the back area
 * and in onDestroyView otherwise, with isClosedByClicked keeping the exit logging from running
 * twice.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.AudioPlayerMiniBarView;
import com.squareup.otto.Subscribe;

public class AudioTrackTextFragment extends BaseFragment implements View.OnClickListener, AudioPlayerMiniBarView.MiniPlayerBarEventListener {
    private static final String TAG = "AudioTrackTextFragment";

    /**
     * Set when playback ends; it changes how many back-stack entries the exit paths pop.
     */
    private boolean isAudioEnded = false;
    protected View rootView;
    private ConstraintLayout mainContainer;

    private TextView txAlbumTitle, txTextContent;
    private ScrollView textScrollView;
    private RelativeLayout rlback;

    private AudioPlayerMiniBarView minibar;

    private String mProductId = "", mTrackId = "";

    //FireBase Event
    private String ga_category = "", ga_action = "", ga_label = "";

    //PIS AudioTrack Log
    private long startTime = 0, endTime = 0;
    /**
     * Ids sent with the time log; filled by initUI and left empty if no track was found.
     */
    private String packageId = "", categoryId = "", productId = "", trackId = "";

    /**
     * Set by the back-area click so that onDestroyView, which follows from that pop, does not log
     * the visit again.
     */
    private boolean isClosedByClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Adjusts the host's swipe and refresh flags through static setters, only when hosted by
        // MainActivityV5.
        if(getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5.setRefreshSwipeEnable(true);
            MainActivityV5.setRefreshEnable(false);
        }

        rootView = inflater.inflate(R.layout.fragment_audio_tracktext, container, false);

        findView();
        init();

        return rootView;
    }

    private void findView() {
        mainContainer = (ConstraintLayout) rootView.findViewById(R.id.mainContainer);
        rlback = (RelativeLayout) rootView.findViewById(R.id.rlback);
        txAlbumTitle = (TextView) rootView.findViewById(R.id.txAlbumTitle);
        txTextContent = (TextView) rootView.findViewById(R.id.txTextContent);
        textScrollView = (ScrollView) rootView.findViewById(R.id.textScrollView);

        minibar = (AudioPlayerMiniBarView) rootView.findViewById(R.id.minibar);

        setupListener(true);
    }

    private void init() {
        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        initUI();
    }

    private void initUI() {
        // Starts the timing span even when no track ends up shown.
        startTime = System.currentTimeMillis();
        AudioInfo audioInfo = ((MainActivityV5) getActivity()).getCurrentAudioInfo();
        int index = ((MainActivityV5) getActivity()).getPlayerManager().getCurIndex();
        // An index of -1 or missing audio info leaves the previous text and ids in place.
        if (audioInfo != null && index != -1) {
            AudioInfo.TrackInfo trackInfo = audioInfo.trackInfos.get(index);
            mProductId = audioInfo.product_id;
            mTrackId = trackInfo.id + "";

            txAlbumTitle.setText(trackInfo.name);
            txTextContent.setText(trackInfo.content+"\n\n\n\n");

            // Uses the first element of the pair returned for the default package as the package
            // id.
            packageId = BookShelfLogic.getInstance().getDefaultPackage().first;
            categoryId = audioInfo.cat_id;
            productId = audioInfo.product_id;
            trackId = trackInfo.id + "";
        }
    }

    /**
     * Passing false detaches this fragment from both views, as onDestroyView does.
     */
    private void setupListener(boolean isSetupListener) {
        rlback.setOnClickListener(isSetupListener ? this : null);

        minibar.setListener(isSetupListener ? this : null);
    }

    private void sendPISAudioTrackLog() {
        BookLogManager.getInstance().saveAudioBookTrackLog(packageId, categoryId, productId, trackId, true, startTime, endTime);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        // Stops bus delivery and clears the host activity's reference to this fragment before
        // detaching.
        BusProvider.getInstance().unregister(this);
        ((MainActivityV5) getActivity()).setAudioTrackTextFragment(null);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        setupListener(false);
        super.onDestroyView();

        // Runs only when the view is torn down by something other than the back-area click, such
        // as the mini bar or system back.
        if(!isClosedByClicked) {
            setFirebaseEvent();
            endTime = System.currentTimeMillis();
            sendPISAudioTrackLog();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // After playback has ended, the top entry is also popped inclusively. The isStateSaved
            // check avoids popping once state is saved, which the FragmentManager rejects.
            if (isAudioEnded && !fm.isStateSaved() && fm.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
                fm.popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.rlback) {
            setFirebaseEvent();
            endTime = System.currentTimeMillis();
            sendPISAudioTrackLog();
            isClosedByClicked = true;
            // When the audio has ended, the pop starts from the second-from-top entry inclusive,
            // removing two entries: with 5 entries, entry 3 is chosen and entries 3 and 4 go. This
            // needs at least two entries. Otherwise only the top one is popped.
            if (isAudioEnded) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-2);
                fm.popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    private void setFirebaseEvent() {
        // The label joins product and track ids with an underscore, so product P1 with track 7
        // gives P1_7.
        ga_category = getString(R.string.category_audiobook_play) + "_" + getString(R.string.label_audiobook_text);
        ga_action = getString(R.string.action_leave_audiobook_text);
        ga_label = mProductId + "_" + mTrackId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
    }

    /**
     * Called through the mini bar listener; responds by popping the top back-stack entry.
     */
    @Override
    public void notifyShowAudioPlayer() {
        if(getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    //////////////////
    /////// EVENT
    /////////////////
    @Subscribe
    public void onNotifyAudioPlayerIndexChangedEvent(final NotifyAudioPlayerIndexChangedEvent event) {
        if(getActivity() != null && isAdded()) {
            // Otto delivers on the posting thread, so the work is moved to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The previous track's span is saved before initUI overwrites the ids and
                    // startTime for the new track.
                    endTime = System.currentTimeMillis();
                    sendPISAudioTrackLog();

                    initUI();
                    // Scrolls the new text back to its top.
                    textScrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    @Subscribe
    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        if(getActivity() != null && isAdded()) {
            // The bar's visibility changes only when the slide animation ends, not when it starts.
            if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
                isAudioEnded = true;
                if(getActivity() != null) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            minibar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    minibar.startAnimation(animation);
                }
            } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
                isAudioEnded = false;
                // Slides the bar back only if it was hidden; isAudioEnded is cleared either way.
                if (minibar.getVisibility() != View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            minibar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    minibar.startAnimation(animation);
                }
            }
        }
    }
}
