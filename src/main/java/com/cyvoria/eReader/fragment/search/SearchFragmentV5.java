/*
 * Runs the book search screen: the user types or taps a keyword, processSearch sends an online
 * search request tagged with a millisecond searchId, and the bus reply whose id matches restarts a
 * cursor loader whose rows fill the result list and a coloured count header. A second loader fills
 * a cloud of recommended keywords, and a view flipper switches between the result, keyword and
 * empty panes. Typing, clearing or cancelling destroys the result loader and zeroes searchId, so
 * replies that arrive late are dropped. onAttach registers with the event bus and onDetach
 * unregisters, and onCreateView must build the progress dialog and handler before onViewCreated
 * can trigger a search. When the settings debug flag is on, certain keywords act as debug commands
 * instead of searches.
 */
package com.cyvoria.eReader.fragment.search;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.SearchResultListAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.SearchBookEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendKeyword;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSearchResult;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.FlowLayout;
import com.nineoldandroids.animation.IntEvaluator;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * Acts as its own listener for touches, clicks, loader callbacks, the keyboard search action, list
 * scrolling and result-row clicks, so every callback below shares the fields of one instance.
 */
public class SearchFragmentV5 extends BaseFragment implements View.OnTouchListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        TextView.OnEditorActionListener, OnAdapterAction, AbsListView.OnScrollListener,
        SearchResultListAdapter.SearchResultClickListener {

    public static final String TAG = "SearchFragmentV5";
    // constant UI action
    private static final String SHOW_RELEASE_ID_INFO = "showrelease:info";

     /**
      * Debug command words: DUMP_DB, PRINT_LOG, CP_READER, FAKE_PUSH and SET_SCORE_DAY are used as
      * the key of a "key:value" keyword, and several others are compared with the whole keyword;
      * they act only when SettingFragmentV5.DEBUG_MODE_OPEN is set.
      */
     private static final String DUMP_DB = "dump db";
    private static final String PRINT_LOG = "print log";
    private static final String SET_NEW_PDF_READER_ON = "pdftronon";
    private static final String SET_NEW_PDF_READER_OFF = "pdftronoff";
    private static final String SET_OLD_LOGIN_OFF = "setoldloginoff";
    private static final String SET_OLD_LOGIN_ON = "setoldloginon";
    private static final String PRINT_SYNC_MSG = "printsyncmsg";
    private static final String CP_READER = "cpreader";
    private static final String TEST = "testingserver";
    private static final String CLEAR_USER_ARTICLE_CATEGORY = "clearcategory";
    public static final String EXTRAS_KEYWORD_STRING = "SearchKeyword";
    private static final String AUTO_COPY_FILE="showmethefile";
    private static final String CLEAR_FREE_READ="clearfreeread";
    private static final String AR_CP_READER = "hamiarcpreader";
    private static final String SCREEN_CAPTURE_OFF = "screencaptureoff";
    private static final String SCREEN_CAPTURE_ON = "screencaptureon";
    private static final String TEST_ON = "testingserveron";
    private static final String TEST_OFF = "testingserveroff";
    private static final String STAGE_ON = "stagingserveron";
    private static final String STAGE_OFF = "stagingserveroff";
    private static final String GET_PUSH_LIST = "startsyncpush";
    private static final String HTTPS_ON = "httpson";
    private static final String HTTPS_OFF = "httpsoff";
    private static final String SET_SCORE_DAY = "setscoreday";

    private static final String AR_LOCAL_FILE_ON = "arlocalfileon";
    private static final String AR_LOCAL_FILE_OFF = "arlocalfileoff";
    private static final String FAKE_PUSH = "fakepushdata";
    private static final String DUMP_BOOK_LIST_DB = "dumpbooklist";
    /**
     * Column read from the keyword loader's cursor for each entry in the cloud.
     */
    private static final String KEY_KEYWORD = "keyword";
    /**
     * Splits a debug keyword into key and value; e.g. "print log: true" gives key "print log" and
     * value "true" after trimming.
     */
    private static final String DEBUG_SEPERATOR = ":";
    /**
     * Created in onCreateView on the UI thread, so the work posted to it runs on the main looper;
     * it holds the fragment only weakly.
     */
    private HandlerRef mHandler;
    /**
     * Despite its name, onScroll sets this to the first visible row, and onScrollStateChanged
     * snaps the list back to it when scrolling stops. scrollDown declares a local of the same name
     * that shadows this field.
     */
    private int lastVisibleItem = 0;
    /**
     * Copy of lastVisibleItem taken when scrolling goes idle and read later by the posted
     * setSelection.
     */
    private int positionToScroll = 0;
    /**
     * Characters the input filter refuses when they are typed one at a time.
     */
    private String blockCharacterSet = "~!@#$%^&*()_+-=|/?><";
    /**
     * Cap on keyword length, enforced by a LengthFilter installed in onViewCreated.
     */
    private int maxLength = 20;

    /**
     * swithResultView maps these to flipper children: RESULT is child 0, KEYWORD (the recommended
     * keyword cloud) is child 1 and EMPTY is child 2.
     */
    private enum RESULT_TYPE {
        EMPTY, RESULT, KEYWORD

    }// search view type

    private ListView lvBookList;
    private LinearLayout backContainer;
    private ImageView imgBack;
    private ImageView imgScrollUp, imgScrollDown;
    @Deprecated
    private RelativeLayout updateMsgBar;
    @Deprecated
    private Button update;
    private SearchResultListAdapter listAdapter;
    private ProgressDialog searchPrcDlg;
    private LinearLayout layoutSearchBack;
    /**
     * Id of the pending online search: the request's start time in milliseconds, or 0 when none is
     * pending. Replies are matched against its decimal string, so resetting it to 0 makes any
     * reply still in flight be discarded.
     */
    private long searchId = 0;
    // GA
    String ga_category = "";
    /**
     * ga_action, ga_label and ga_book_opened remember a book opened from the results, so that
     * onResume can log the matching close event and then reset them to empty.
     */
    String ga_action = "";
    String ga_action_input = "";
    String ga_action_keyword = "";
    String ga_label = "";
    String ga_book_opened = "";

    /**
     * Shown while a book list sync runs after the update button is pressed; updateSearch dismisses
     * it.
     */
    ProgressDialog mLoadingDialog;

    /**
     * onCreateLoader builds loaders for LOADER_KEYWORD and LOADER_SEARCH_ONLINE only and returns
     * null for any other id.
     */
    private static final int LOADER_KEYWORD = 1111;
    @Deprecated
    private static final int LOADER_SEARCH = 2111;
    private static final int LOADER_SEARCH_ONLINE = 3111;
    private OnFragmentAction onFragmentAction;

    /**
     * Rejects an inserted chunk only when its whole text appears as a contiguous run inside
     * blockCharacterSet. Typing "@" returns "" and drops the character, while pasting "a@" is not
     * such a run, so null keeps it unchanged.
     */
    private InputFilter filter = (sequence, i, i1, spanned, i2, i3) -> {
        if (sequence != null && blockCharacterSet.contains(("" + sequence))) {
            return "";
        }
        return null;
    };

    /**
     * Requires the host activity to implement OnFragmentAction, which is later passed to
     * BookShelfLogic when a book is opened; otherwise it fails at once with a message naming the
     * activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }
        // Bus registration starts here, before onCreateView creates mHandler, which is why
        // onGetSearchBookEvent checks mHandler for null.
        BusProvider.getInstance().register(this);
    }

    /**
     * Only inflates the layout and prepares what later steps need: the search progress dialog, the
     * handler, and the analytics category and action strings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_search_v5, container, false);
        // Built once per view: processSearch configures and shows it for each search, and
        // onLoadFinished or the reply handler dismiss it.
        searchPrcDlg = new ProgressDialog(getActivity());
        mHandler = new HandlerRef(this);

        // GA
        ga_category = ((Activity) (getActivity()))
                .getString(R.string.category_search);
        ga_action_input = getActivity().getString(
                R.string.action_userinput);
        ga_action_keyword = getActivity().getString(R.string.action_keyword);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutSearchBack = (LinearLayout) view
                .findViewById(R.id.layoutSearchBack);

        initView(view);

        // When no recommended keywords are stored, they are requested from the server; a later
        // SUCCESS RequestEventGetRecommendKeyword restarts the keyword loader so the cloud fills
        // in.
        if (BookDBManager.getInst().getRecommendKeywordCount() == 0) {
            SyncDataLogic.getInstance().syncSearchKeywords(
                    UserPreferencesManager.getInstance().getSessionId());
        }

        EditText editText = (EditText) view.findViewById(R.id.search_keyword);
        // setFilters replaces any filters already on the field, so the character filter and the
        // 20-character limit are installed together.
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = filter;
        FilterArray[1] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(FilterArray);

        // A keyword supplied through setSearchKeyword before the view existed is placed in the
        // field, and the text watcher then enables the search button.
        if (mSearchKeyword != null) {
            editText.setText(mSearchKeyword);
        }

        // With a preset keyword the search fires after triggerSearch's delay; otherwise the view
        // fades in over 600 ms.
        if (mSearchKeyword != null) {

            triggerSearch();

        } else {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Checks the keyword again, so one set through setSearchKeyword while the fade
                    // was running still starts a search.
                    if (mSearchKeyword != null) {
                        triggerSearch();
                    }
                }
            });
            fadeIn.setDuration(600);
            View mainView = getView();
            mainView.startAnimation(fadeIn);
        }
    }

    /**
     * Wires every control on the screen, opens on the keyword pane with the field focused, and
     * starts the keyword loader last, once the adapter exists.
     */
    private void initView(View view) {

        view.findViewById(R.id.imgScrollUp).setOnClickListener(this);
        view.findViewById(R.id.imgScrollDown).setOnClickListener(this);

        layoutSearchBack.setVisibility(View.VISIBLE);
        view.findViewById(R.id.search).setOnClickListener(this);
        view.findViewById(R.id.search).setVisibility(View.VISIBLE);
        // Starts disabled; the text watcher enables it only once the field holds a character other
        // than a space.
        view.findViewById(R.id.search).setEnabled(false);
        // Works with onTouch returning true, so touches on empty parts of the root view stop here.
        view.setOnTouchListener(this);
        view.findViewById(R.id.search_clear).setOnClickListener(this);

        EditText editText = (EditText) view.findViewById(R.id.search_keyword);

        swithResultView(RESULT_TYPE.KEYWORD);
        editText.requestFocus();

        backContainer = (LinearLayout) view.findViewById(R.id.backContainer);
        imgBack = (ImageView) view.findViewById(R.id.imgBack);
        // On this one device model a back control is shown, and tapping it or its icon finishes
        // the activity.
        if (SystemManager.getInstance().isASUS_CZ1000()) {
            backContainer.setVisibility(View.VISIBLE);
            backContainer.setOnClickListener(v -> {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            });

            imgBack.setOnClickListener(v -> {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            });
        }

        updateMsgBar = (RelativeLayout) view
                .findViewById(R.id.update_msg_bar);
        update = (Button) view.findViewById(R.id.update);

        // deprecated
        update.setOnClickListener(this);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Any edit abandons the online search in progress: destroying the loader triggers
                // onLoaderReset, and with searchId at 0 a late reply takes the discard branch of
                // onNotifyRequestEventGetSearchResult.
                LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH_ONLINE);
                searchId = 0;

                // Only space characters are stripped, so "  " becomes "" and leaves the button
                // disabled, while " a " enables it.
                String remove_blank_string = s.toString().replaceAll(" ", "");
                if (s != null && s.length() > 0) {
                    if (remove_blank_string.length() > 0) {
                        view.findViewById(R.id.search).setEnabled(true);
                    } else {
                        view.findViewById(R.id.search).setEnabled(false);
                    }
                } else {
                    view.findViewById(R.id.search).setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field returns to the recommended keyword pane.
                if (s.toString().length() == 0) {
                    swithResultView(RESULT_TYPE.KEYWORD);
                }
            }
        });
        editText.setOnEditorActionListener(this);

        lvBookList = (ListView) view.findViewById(R.id.search_result);
        lvBookList.setOnScrollListener(this);

        // footer
        View footer = new View(lvBookList.getContext());
        // Adds 100 dp of empty space below the last result row.
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                SystemManager.getInstance().convertDpToPixel(100)));
        lvBookList.addFooterView(footer);

        // Starts with no cursor; rows appear when onLoadFinished swaps in the online result
        // cursor.
        listAdapter = new SearchResultListAdapter(getContext(), null,
                R.layout.item_search_result_list_v5, BookLogic.BookSelfType.Search, this);
        listAdapter.setOnAdapterAction(this);
        lvBookList.setAdapter(listAdapter);

        view.findViewById(R.id.search_empty_hami).setOnClickListener(this);

        // initLoader reuses a keyword loader that is still alive, e.g. after the view is
        // recreated, instead of querying again.
        initLoader();
    }

    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(LOADER_KEYWORD, null, this);
    }

    /**
     * Forces a fresh keyword query; it is used after new keywords have been synced.
     */
    private void restartLoader() {
        LoaderManager.getInstance(this).restartLoader(LOADER_KEYWORD, null, this);
    }

    /**
     * Simulates a tap on the search button 500 ms later, so presets and refreshes take the same
     * route through onClick as a user tap.
     */
    private void triggerSearch() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // The fragment may be gone by the time the delayed tap runs, so the weak reference
                // is checked before any view is touched.
                if (mHandler.fragmentWeakRef == null || mHandler.fragmentWeakRef.get() == null) {
                    return;
                }

                View view = mHandler.fragmentWeakRef.get().getView();
                if (view != null) {
                    View view2 = view.findViewById(R.id.search);
                    if (view2 != null) {
                        view2.performClick();
                    }
                }
            }
        }, 500);
    }

    /**
     * Bus event asking for a search on a given keyword: it fills the field and taps the search
     * button on the main thread.
     */
    @Subscribe
    public void onGetSearchBookEvent(final SearchBookEvent event) {
        // Events can arrive after onAttach registered the bus but before onCreateView created the
        // handler; such events are dropped.
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (mHandler.fragmentWeakRef == null || mHandler.fragmentWeakRef.get() == null
                        || mHandler.fragmentWeakRef.get().getView() == null) {
                    return;
                }

                if (event != null && event.getSearchKeyword() != null) {
                    swithResultView(RESULT_TYPE.KEYWORD);
                    ((EditText) mHandler.fragmentWeakRef.get().getView()
                            .findViewById(R.id.search_keyword)).setText(event
                            .getSearchKeyword());
                    // setText above has already run the text watcher, so the button is enabled and
                    // the previous search is cancelled before this tap.
                    mHandler.fragmentWeakRef.get().getView().findViewById(R.id.search)
                            .performClick();
                }
            }
        });
    }

    /**
     * Dispatches, by view id, all clicks registered in initView.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search) {
            keyboardCancel();
            final EditText searchKeyword = (EditText) getView().findViewById(
                    R.id.search_keyword);
            // Only the length is checked here: the watcher keeps the button disabled for blank
            // text, and processSearch ignores keywords that are empty after trimming.
            if (searchKeyword.getText().length() > 0) {
                processSearch();
                HBApplication.setFirebaseLogEvent(ga_category,
                        ga_action_input, mSearchTxt, "");
                // save log
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BookLogManager.getInstance().saveSearchKeywordLog(searchKeyword.getText().toString(), false);
                    }
                }).start();

            } else {
                swithResultView(RESULT_TYPE.KEYWORD);
            }

        } else if (v.getId() == R.id.search_clear) {
            ((EditText) getView().findViewById(R.id.search_keyword)).setText("");
            // Clearing also forgets the last keyword that produced results; setText("") has
            // already switched back to the keyword pane through the watcher.
            recSearchWord = "";
            lvBookList.setSelection(0);
            LoaderManager.getInstance(this).destroyLoader(LOADER_SEARCH_ONLINE);
            searchId = 0;
        } else if (v.getId() == R.id.search_empty_hami) {
            // Opens a store search for the last submitted keyword, but only when the network check
            // passes.
            if (SystemManager.checkNetWorkState(getActivity())) {
                SystemManager.getInstance().gotoSearchOnBookStore(getActivity(),
                        mSearchTxt);
            }
        } else if (v.getId() == R.id.update) {
            // Hides the deprecated update bar. The loading dialog is shown only if syncBookList
            // returns true, and updateSearch later dismisses it and runs the search again.
            setUpdateBookListMsgBarOn(false);
            if (SyncDataLogic.getInstance().syncBookList(
                    getActivity(), true)) {
                mLoadingDialog = new ProgressDialog(getActivity());
                mLoadingDialog.setCancelable(true);
                mLoadingDialog.setMessage("書單更新中,請稍候");
                mLoadingDialog.show();
            }
        } else if (v.getId() == R.id.imgScrollUp) {
            scrollUp();
        } else if (v.getId() == R.id.imgScrollDown) {
            scrollDown();
        }
    }

    /**
     * Moves up by one screenful of rows: the new top is the first visible position minus the
     * visible span, floored at 0. E.g. first 10 and last 15 give 10 - 5 = 5; first 2 and last 8
     * give -4, which is clamped to 0.
     */
    private void scrollUp() {
        if (lvBookList != null && listAdapter != null && listAdapter.getCount() > 0) {
            int firstVisiblePosition = lvBookList.getFirstVisiblePosition();
            int lastvisivlePosition = lvBookList.getLastVisiblePosition();
            int scrollPosition = firstVisiblePosition
                    - (lastvisivlePosition - firstVisiblePosition);
            if (scrollPosition < 0) {
                scrollPosition = 0;
            }
            lvBookList.setSelection(scrollPosition);
        }
    }

    /**
     * Moves down by one screenful, or, when less than a screenful remains, by the remainder plus
     * one row, never past the last adapter row.
     */
    private void scrollDown() {
        if (lvBookList != null && listAdapter != null && listAdapter.getCount() > 0) {
            // Index of the last adapter row, not the scroll field of the same name; the footer
            // view is not counted.
            int lastVisibleItem = listAdapter.getCount() - 1;
            int firstVisiblePosition = lvBookList.getFirstVisiblePosition();
            int lastvisivlePosition = lvBookList.getLastVisiblePosition();

            // Example with 50 rows (last index 49), first visible 10 and last visible 15: 49 - 15
            // = 34 is more than 5, so the row at 15 becomes the top.
            if (lastVisibleItem - lastvisivlePosition > lastvisivlePosition
                    - firstVisiblePosition) {
                lvBookList.setSelection(lastvisivlePosition);
            } else {
                int scrollPosition = firstVisiblePosition
                        + (lastVisibleItem - lastvisivlePosition);
                // Example with 20 rows (last index 19), first visible 10 and last visible 16: 3 is
                // not more than 6, so the target is 10 + 3 = 13 and then min(19, 14) = 14.
                int maxPosition = Math.min(lastVisibleItem, scrollPosition + 1);
                lvBookList.setSelection(maxPosition);
            }
        }
    }

    /**
     * The volume keys page through the results the same way as the scroll buttons.
     */
    public void onVolumeUp() {
        scrollUp();
    }

    public void onVolumeDown() {
        scrollDown();
    }

    /**
     * Called after a book list refresh: it closes the update dialog and, if the field still holds
     * text, runs the search again through a delayed tap. It assumes the view exists.
     */
    public void updateSearch() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        final EditText searchKeyword = (EditText) getView().findViewById(
                R.id.search_keyword);
        if (searchKeyword.getText().length() > 0) {
            triggerSearch();
        }
    }

    /**
     * Slides the update bar out or in only when its visibility actually changes, so repeated calls
     * do not replay the animation.
     */
    @Deprecated
    private void setUpdateBookListMsgBarOn(boolean bool) {
        if (!bool && updateMsgBar.getVisibility() == View.VISIBLE) {
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.main_bottom_out);
            updateMsgBar.startAnimation(bottomDown);
            updateMsgBar.setVisibility(View.GONE);
        }

        if (bool && updateMsgBar.getVisibility() != View.VISIBLE) {
            Animation bottomDown = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.main_bottom_in);
            updateMsgBar.startAnimation(bottomDown);
            updateMsgBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats the current keyword as a debug command and returns true only when a command was
     * recognised and applied, which makes processSearch skip the online request. A keyword
     * containing the separator is split into key and value; otherwise the whole keyword is
     * compared with the fixed commands. Unknown keys, splits that do not give exactly two parts,
     * and failed actions return false, and the keyword is then searched normally.
     */
    private boolean processDebugSetting() {
        EditText searchKeyword = (EditText) getView().findViewById(
                R.id.search_keyword);
        String keyword = searchKeyword.getText().toString();
        // Checked before the split because "showrelease:info" would otherwise split into an
        // unknown key and return false.
        if (keyword.contains(DEBUG_SEPERATOR) && !SHOW_RELEASE_ID_INFO.equals(keyword)) {
            String[] commend = keyword.split(DEBUG_SEPERATOR);
            // Exactly one separator is required; e.g. "a:b:c" splits into three parts and falls
            // through to the final return false.
            if (commend != null && commend.length == 2) {
                String key = commend[0].trim();
                String holder = commend[1].trim();

                switch (key) {
                    case DUMP_DB: {
                        // parseBoolean is true only for "true", in any letter case. "dump
                        // db:false" or any other value copies nothing and returns false, so the
                        // text is searched instead.
                        boolean bool = Boolean.parseBoolean(holder);
                        if (bool) {
                            FileUtil.copyFile(BookManager.getInstance()
                                    .getDBPath(), BookManager.getInstance()
                                    .getDumpPath());
                            Toast.makeText(getActivity(), DUMP_DB + ": " + bool,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        return false;
                    }
                    case PRINT_LOG: {
                        boolean bool = Boolean.parseBoolean(holder);
                        BuildFlag.openLog = bool;
                        SystemManager.DBG_MSG = bool;
                        //利用SharedPreferences儲存狀態，使apk關閉、開啟時，狀態依然存在
                        SharedPreferences preferences = HBApplication.getAppContext().getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("debug", bool).commit();

                        Toast.makeText(getActivity(), PRINT_LOG + ": " + bool,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    case CP_READER: {
                        boolean bool = Boolean.parseBoolean(holder);
                        // set for user
                        BuildFlag.OPEN_CP_READER = bool;
                        //利用SharedPreferences儲存狀態，使apk關閉、開啟時，狀態依然存在
                        SharedPreferences preferences = HBApplication.getAppContext().getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("CP_READER", bool).apply();
                        Toast.makeText(
                                getActivity(),
                                "CP Reader: " + bool,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    case FAKE_PUSH: {
                        // Number of fake rows to insert; a value that does not parse as an integer
                        // keeps the default of 10.
                        int times = 10;
                        try {
                            times = Integer.valueOf(holder);
                        } catch (Exception e) {
                        }

                        HamiDatabase db = BookDB4.getDatabase(getActivity().getApplicationContext());
                        // Each %d is filled with the loop index, and %%s survives formatting as %s
                        // for SQLite's strftime, so receive_time is set to the current time in
                        // epoch seconds.
                        String insert = "INSERT INTO PushItem (content, data, isVisible, isread, isreceived, pushId, push_time, receive_time, title, type, userId) " +
                                "VALUES ('KollectBook test %d', " +
                                "'http://www.google.com.tw', 1, 0, 1, 'p502%d', '1386744060', " +
                                "strftime('%%s','now'), '假資料 %d', 'url', 'guest')";
                        for (int i = 0; i < times; i++) {
                            String push = String.format(insert, i, i, i);
                            LogUtil.i("Fake push item : " + push);
                            db.getWritableDatabase().execSQL(push);
                        }

                        // Observers of the push item URI are told the table changed, so any list
                        // showing those rows reloads.
                        getActivity().getContentResolver().notifyChange(BookDBProvider.URI_PushItem, null);
                        Toast.makeText(getActivity(), FAKE_PUSH, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }

                    case SET_SCORE_DAY: {
                        // The value selects the mode: "now" stores the current time, "reset"
                        // clears the stored time and both scored flags, and an integer N moves the
                        // stored time back by N days.
                        if (holder.equals("now")) {
                            long nowTime = System.currentTimeMillis();
                            UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(nowTime);
                            Toast.makeText(getActivity(), "App Store Score set to now", Toast.LENGTH_LONG).show();
                            return true;

                        } else if (holder.equals("reset")) {
                            UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(0L);
                            UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(false);
                            UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(false);
                            Toast.makeText(getActivity(), "App Store Score is Reset", Toast.LENGTH_LONG).show();
                            return true;
                        } else {
                            try {
                                int days = Integer.valueOf(holder).intValue();
                                // days * 24 * 3600 is computed as an int before the multiply by
                                // 1000L; e.g. 3 days gives 259200 * 1000 = 259200000 ms.
                                long fakeTime = days * 24 * 3600 * 1000L;
                                long nowTime = System.currentTimeMillis();
                                long setTime = nowTime - fakeTime;
                                UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(setTime);
                                Toast.makeText(getActivity(), "App Store Score 設定至距今" + holder + " 天前 成功", Toast.LENGTH_LONG).show();
                                return true;

                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), "App Store Score 設定至距今" + holder + " 天前 失敗", Toast.LENGTH_LONG).show();
                            }
                        }

                        // Reached only when the day count fails to parse.
                        return false;
                    }

                    default:
                        return false;

                }
            }

        } else if (AR_LOCAL_FILE_ON.equals(keyword)) {

            UserPreferencesManager.getInstance().setReadARLocalFile(true);
            Toast.makeText(getActivity(), "Read AR Local File On", Toast.LENGTH_LONG).show();

            return true;
        } else if (AR_LOCAL_FILE_OFF.equals(keyword)) {

            UserPreferencesManager.getInstance().setReadARLocalFile(false);
            Toast.makeText(getActivity(), "Read AR Local File Off", Toast.LENGTH_LONG).show();

            return true;
        }else if (HTTPS_OFF.equals(keyword)) {
            FeedApiURL.setHttps(false);
            Toast.makeText(getActivity(), "HTTPS Off", Toast.LENGTH_LONG).show();
            return true;
        } else if (HTTPS_ON.equals(keyword)) {
            FeedApiURL.setHttps(true);
            Toast.makeText(getActivity(), "HTTPS On", Toast.LENGTH_LONG).show();
            return true;
        } else if (TEST_OFF.equals(keyword)) {
            FeedApiURL.setTest(false);
            Toast.makeText(getActivity(), "Test Server Off", Toast.LENGTH_LONG).show();
            return true;
        } else if (TEST_ON.equals(keyword)) {
            FeedApiURL.setTest(true);
            Toast.makeText(getActivity(), "Test Server On", Toast.LENGTH_LONG).show();
            return true;
        } else if (STAGE_OFF.equals(keyword)) {
            FeedApiURL.setStage(false);
            Toast.makeText(getActivity(), "Stage Server Off", Toast.LENGTH_LONG).show();
            return true;
        } else if (STAGE_ON.equals(keyword)) {
            FeedApiURL.setStage(true);
            Toast.makeText(getActivity(), "Stage Server On", Toast.LENGTH_LONG).show();
            return true;
        } else if (TEST.equals(keyword)) {
            Toast.makeText(getActivity(), "Test Server : " + FeedApiURL.isTest(), Toast.LENGTH_LONG).show();
            return true;
        } else if (GET_PUSH_LIST.equals(keyword)) {
            // Each use flips the notify flag and starts a push list sync; the toast shows the new
            // state of the flag.
            BuildFlag.OPEN_SYNC_PUSH_LIST_MSG = !BuildFlag.OPEN_SYNC_PUSH_LIST_MSG;
            SyncDataLogic.getInstance().syncPushlist(false);
            Toast.makeText(getActivity(), "Start sync push data notify = " + (BuildFlag.OPEN_SYNC_PUSH_LIST_MSG?"on": "off"),
                    Toast.LENGTH_LONG).show();
            LogUtil.i("Start sync push data");
            return true;

        } else if (SET_OLD_LOGIN_ON.equals(keyword)) {
            BookLogic.getInstance().setOldLogin(true);
            Toast.makeText(getActivity(), "start old login on", Toast.LENGTH_LONG)
                    .show();
            return true;
        } else if (SET_OLD_LOGIN_OFF.equals(keyword)) {
            BookLogic.getInstance().setOldLogin(false);
            Toast.makeText(getActivity(), "start old login off", Toast.LENGTH_LONG)
                    .show();
            return true;
        } else if (PRINT_SYNC_MSG.equals(keyword)) {
            BuildFlag.OPEN_PRINT_SYNC_BOOK_LIST_MSG = true;
            Toast.makeText(getActivity(), PRINT_SYNC_MSG, Toast.LENGTH_LONG)
                    .show();
            return true;
        } else if (SET_NEW_PDF_READER_ON.equals(keyword)) {
            // Only reports that turning it on is not supported; the flag is left unchanged.
            Toast.makeText(getActivity(), "pdftron reader on not support", Toast.LENGTH_LONG)
                    .show();
            return true;
        } else if (SET_NEW_PDF_READER_OFF.equals(keyword)) {
            BuildFlag.OPEN_NEW_PDF_READER = false;
            Toast.makeText(getActivity(), "pdftron reader off", Toast.LENGTH_LONG)
                    .show();
            return true;
        } else if (SHOW_RELEASE_ID_INFO.equals(keyword)) {
            Toast.makeText(getActivity(), "Bug id=" + getString(R.string.bugsense_key) + ", GA=" + getString(R.string.ga_trackingId_display), Toast.LENGTH_LONG)
                    .show();
            return true;
        } else if (CLEAR_USER_ARTICLE_CATEGORY.equals(keyword)) {
            UserPreferencesManager.getInstance().setSelectedArticleCategory(new ArrayList<String>());
            Toast.makeText(getActivity(), "清除輯選分類", Toast.LENGTH_LONG).show();
            return true;
        }else if (CLEAR_FREE_READ.equals(keyword)) {
            UserPreferencesManager.getInstance().clearArticleFreeRead();
            Toast.makeText(getActivity(), "清除輯選試閱", Toast.LENGTH_LONG).show();
            return true;
        } else if (DUMP_BOOK_LIST_DB.equals(keyword)) {
            BookDBManager.getInst().clearDBForPreloadBookListUrl();
            // The dump name joins the user's last update value and the account's book list
            // version, as "db_<update>_<version>"; the preload URL table is cleared before the
            // copy.
            String dbName = "db_"
                    + PersonalLogic.getInstance().getLastUpdate(SystemManager.getInstance().getCurrentUser()) + "_"
                    + UserPreferencesManager.getInstance()
                    .getLastBookListVersion(UserPreferencesManager.getInstance().getAccount());
            FileUtil.copyFile(BookManager.getInstance().getDBPath(),
                    BookManager.getInstance().getDumpBookListPath(dbName));
            Toast.makeText(getActivity(), "dump book list db", Toast.LENGTH_LONG).show();
            return true;
        } else if(AUTO_COPY_FILE.equals(keyword)) {
            BuildFlag.IS_AUTO_COPY_FILE = true;
            Toast.makeText(getActivity(), "Show you the file!", Toast.LENGTH_LONG).show();
            return true;
        } else if (SCREEN_CAPTURE_OFF.equals(keyword)) {
            UserPreferencesManager.getInstance().setPrefScreenCaptureFunOnOff(false);
            Toast.makeText(getActivity(), "禁止螢幕被截圖側錄", Toast.LENGTH_LONG).show();
            return true;
        } else if (SCREEN_CAPTURE_ON.equals(keyword)) {
            UserPreferencesManager.getInstance().setPrefScreenCaptureFunOnOff(true);
            Toast.makeText(getActivity(), "允許螢幕被截圖側錄", Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    /**
     * Builds either the recommended keyword loader or a loader for the online results keyed by the
     * current searchId.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_KEYWORD) {
            LogUtil.v(TAG, "onCreateLoader LOADER_KEYWORD");
            loader = BookShelfLogic.getInstance().getRecommendKeyword();
        } else if (id == LOADER_SEARCH_ONLINE) {
            LogUtil.v(TAG, "onCreateLoader LOADER_SEARCH_ONLINE");
            // searchId is read when the loader is created, which is why the reply handler restarts
            // this loader rather than initialising it.
            loader = BookShelfLogic.getInstance().getWebSearchResult(searchId);
        }

        return loader;
    }

    /**
     * Keyword loads rebuild the keyword cloud. Online result loads close the progress dialog, feed
     * the adapter, and then choose between the result pane with a count header and the empty pane.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_KEYWORD && cursor != null) {
            LogUtil.v(TAG, "onLoadFinished LOADER_KEYWORD count:" + cursor.getCount());
            FlowLayout keywrodLayout = (FlowLayout) getView().findViewById(R.id.search_fl);
            // Removing the old entries first stops a reload from appending duplicates.
            keywrodLayout.removeAllViews();
            int keywordIndex = cursor.getColumnIndex(KEY_KEYWORD);
            //click listener
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView view = (TextView) v;
                    String keyword = view.getText().toString();
                    ((EditText) getView().findViewById(R.id.search_keyword)).setText(keyword);
                    // Setting the text runs the watcher, which cancels any search in progress
                    // before processSearch starts the new one; a tapped keyword is logged with
                    // true, while typed ones are logged with false.
                    BookLogManager.getInstance().saveSearchKeywordLog(keyword, true);
                    processSearch();
                    HBApplication.setFirebaseLogEvent(ga_category,
                            ga_action_keyword, mSearchTxt, "");
                }
            };
            // Adds one grey TextView per keyword row, each sized by getRandomTextSize, and all of
            // them share one click listener.
            while (cursor.moveToNext()) {
                TextView textView = new TextView(getView().getContext());
                textView.setPadding(10, 0, 10, 0);
                textView.setTextColor(Color.parseColor("#8F8F8F"));
                String keyword = cursor.getString(keywordIndex);
                textView.setText(keyword);
                LogUtil.v(TAG, "keyword:" + keyword);
                textView.setTextSize(getRandomTextSize());
                keywrodLayout.addView(textView);
                textView.setOnClickListener(listener);
            }

        } else if (loader.getId() == LOADER_SEARCH_ONLINE) {
            if (searchPrcDlg.isShowing()) {
                searchPrcDlg.dismiss();
            }

            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            String msg = getResources().getString(R.string.search_result_count);
            // The header shows the number of rows in the cursor, or "0" when the loader gave no
            // cursor; the adapter is told to highlight the keyword in its rows.
            if (cursor != null) {
                listAdapter.setHighLightKeyWord(mSearchTxt);
                listAdapter.swapCursor(cursor);
                formatter.format(msg, mSearchTxt, cursor.getCount());
            } else {
                formatter.format(
                        msg,
                        mSearchTxt,
                        "0");

            }
            String focused = sb.toString();
            TextView textView = (TextView) getView().findViewById(R.id.search_title);

            // Colours the text from offset 3 for the length of the keyword, which relies on the
            // count message resource placing the keyword at index 3.
            Spannable span = new SpannableString(focused);
            // color the keyword part of the message
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#5EAC1E")), 3, mSearchTxt.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            formatter.close();
            // Only a non-empty cursor switches to the result pane and records recSearchWord;
            // otherwise the empty pane gets its own message, coloured the same way.
            if (cursor != null && cursor.getCount() > 0) {
                swithResultView(RESULT_TYPE.RESULT);
                textView.setText(span);
                recSearchWord = mSearchTxt;
            } else {
                // show empty view

                swithResultView(RESULT_TYPE.EMPTY);
                sb = new StringBuilder();
                formatter = new Formatter(sb);
                msg = getResources().getString(R.string.search_empty_message);
                formatter.format(msg, mSearchTxt);
                focused = sb.toString();
                textView = (TextView) getView().findViewById(R.id.search_empty_message);
                span = new SpannableString(focused);
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#5EAC1E")), 3, mSearchTxt.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                formatter.close();
                textView.setText(span);
            }
        }

    }

    /**
     * Picks one of three keyword text sizes at random, larger on pads.
     */
    private float getRandomTextSize() {
        // Math.random() is below 1, so index is 0, 1 or 2.
        int index = (int) (Math.random() * 3);
        float textsize = 0;
        switch (index) {
            case 0:
                if (BookShelfLogic.getInstance().isPad()) {
                    textsize = 9;
                } else {
                    textsize = 6;
                }
                break;
            case 1:
                if (BookShelfLogic.getInstance().isPad()) {
                    textsize = 16;
                } else {
                    textsize = 8;
                }
                break;
            case 2:
                if (BookShelfLogic.getInstance().isPad()) {
                    textsize = 26;
                } else {
                    textsize = 12;
                }
                break;
            default:
				/**
				 * If there is a problem occurred, show medium size to cover it.
				 * */
                if (BookShelfLogic.getInstance().isPad()) {
                    textsize = 18;
                } else {
                    textsize = 11;
                }
                break;
        }

        // The sizes are in dp and are converted to pixels; e.g. on a phone, index 1 gives 8 dp,
        // which is 16 px at a density of 2.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textsize, getResources().getDisplayMetrics());
    }

    /**
     * When the online result loader is destroyed, the adapter drops its cursor and a new empty
     * adapter replaces it, so the highlight keyword set on the old adapter is gone as well.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_SEARCH_ONLINE && listAdapter != null) {
            listAdapter.swapCursor(null);
            listAdapter = new SearchResultListAdapter(getContext(), null,
                    R.layout.item_search_result_list_v5, BookLogic.BookSelfType.Search, this);
            listAdapter.setOnAdapterAction(this);
            lvBookList.setAdapter(listAdapter);
        }
    }

    /**
     * The keyboard's search key follows the same non-blank rule as the button and logs the typed
     * keyword. It returns true so the editor does not handle the action itself; other actions
     * return false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String remove_blank_string = v.getText().toString()
                    .replaceAll(" ", "");

            if (v.getText().length() > 0) {
                if (remove_blank_string.length() > 0) {
                    BookLogManager.getInstance().saveSearchKeywordLog(v.getText().toString(), false);
                    processSearch();
                    HBApplication
                            .setFirebaseLogEvent(ga_category,
                                    ga_action_input, mSearchTxt, "");
                } else {
                    swithResultView(RESULT_TYPE.KEYWORD);
                }
            } else {
                swithResultView(RESULT_TYPE.KEYWORD);
            }

            return true;
        }
        return false;
    }

    /**
     * Does nothing when the view is gone, e.g. for a bus event that arrives after the view was
     * destroyed.
     */
    private void swithResultView(RESULT_TYPE type) {
        if (getView() != null) {

            ViewFlipper flipper = (ViewFlipper) getView().findViewById(
                    R.id.search_flipper);
            switch (type) {
                case EMPTY:
                    flipper.setDisplayedChild(2);
                    break;
                case RESULT:
                    flipper.setDisplayedChild(0);
                    break;
                case KEYWORD:
                    flipper.setDisplayedChild(1);
                    break;
            }
        }
    }

    /**
     * Toggles the soft keyboard for the window of the keyword field.
     */
    private void showKeyboard() {
        if (getActivity() != null) {
            EditText editText = (EditText) getView().findViewById(R.id.search_keyword);
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(),
                        InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    /**
     * Hides the keyboard for the view that has focus; it assumes the activity exists and that some
     * view is focused.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                .getWindowToken(), 0);
    }

    /**
     * Preset keyword from setSearchKeyword, read in onViewCreated and again when the fade-in ends.
     */
    public String mSearchKeyword;
    /**
     * Static, so its value outlives this fragment instance and is shared by all instances. It
     * holds the last submitted trimmed keyword, which the result header, the highlight and the
     * store link use.
     */
    private static String mSearchTxt = "";
    /**
     * Keyword of the last search that returned rows; the clear button empties it.
     */
    public static String recSearchWord;

    /**
     * Starts an online search for the text in the field. The request goes out only when the
     * trimmed keyword is non-empty, differs from the header text, is not a debug command, and the
     * current user has a mission token with a non-empty auth token; each failed check closes the
     * progress dialog and stops.
     */
    private void processSearch() {
        if (getView() != null) {
            lvBookList = (ListView) getView().findViewById(R.id.search_result);
            lvBookList.requestFocusFromTouch();
            lvBookList.setSelection(0);

            EditText txtKeyword = (EditText) getView().findViewById(
                    R.id.search_keyword);
            // mSearchTxt briefly holds the header text, so the comparison below skips a keyword
            // identical to what the header shows; once the search proceeds it is replaced by the
            // trimmed keyword.
            mSearchTxt = ((TextView) getView().findViewById(R.id.search_title))
                    .getText().toString();
            boolean isDebugCommend = false;
            // Debug commands run before the checks, so a recognised command takes effect even when
            // the search below is skipped.
            if (SettingFragmentV5.DEBUG_MODE_OPEN) {
                isDebugCommend = processDebugSetting();
            }
            hideKeyboard();

            String keyword = txtKeyword.getText().toString();

            if (keyword != null && !keyword.trim().equals("")
                    && !mSearchTxt.equals(keyword)) {
                mSearchTxt = keyword.trim();

                searchPrcDlg.setMessage("搜尋中...");
                searchPrcDlg.setCancelable(true);
                searchPrcDlg.show();
                // Cancelling the dialog abandons the request the same way typing does: the loader
                // is destroyed and searchId is set to 0.
                searchPrcDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(getActivity(),
                                R.string.search_online_user_cancel, Toast.LENGTH_SHORT).show();
                        LoaderManager.getInstance(SearchFragmentV5.this).destroyLoader(LOADER_SEARCH_ONLINE);
                        searchId = 0;
                    }
                });
                txtKeyword.clearFocus();

                // The dialog is shown and closed at once, so a debug command leaves no search
                // running.
                if (isDebugCommend) {
                    searchPrcDlg.dismiss();
                    return;
                }

                // Dropping the old result loader first means results for the previous keyword
                // cannot be shown under the new one.
                LoaderManager.getInstance(this).destroyLoader(
                        LOADER_SEARCH_ONLINE);
                // get key from userpreference
                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(
                        SystemManager.getInstance().getCurrentUser());
                if (token == null) {
                    searchPrcDlg.dismiss();
                    return;
                }
                String X_AUTH_TOKEN = token.getX_AUTH_TOKEN();
                String X_CSRF_TOKEN = token.getX_CSRF_TOKEN();

                String Account = X_AUTH_TOKEN;
                if (Account == null || Account.equals("")) {
                    searchPrcDlg.dismiss();
                    return;
                }

                String UserID = SystemManager.getInstance().getCurrentUser();
                // The start time in milliseconds becomes the request id and is sent as a string,
                // e.g. 123456789 goes out as "123456789"; the reply must echo that string.
                searchId = System.currentTimeMillis();
                GetBookSearchResultParam parm = new GetBookSearchResultParam(
                        UserID, mSearchTxt, 1, searchId + "", X_CSRF_TOKEN,
                        X_AUTH_TOKEN);
                // Requests page 1; the reply arrives on the bus as a RequestEventGetSearchResult.
                SyncDataLogic.getInstance().GetBookSearchResult(parm);
            }
        }

    }

    @Subscribe
    public void onNotifyRequestEventGetSearchResult(RequestEventGetSearchResult event) {
        // A reply counts as current only when its id equals the string form of searchId. Typing,
        // clearing or cancelling resets searchId to 0, and the next branch catches that case.
        // A reply from an older request while a newer one is pending is ignored. Anything else
        // lands in the last branch and shows the failure toast: a null or empty id.
        if (event.searchId != null && event.searchId.length() > 0 && event.searchId.equalsIgnoreCase(searchId + "")) {
            // Restarting rather than initialising makes the loader read the fresh results for this
            // searchId.
            mHandler.post(() -> LoaderManager.getInstance(this).restartLoader(LOADER_SEARCH_ONLINE, null,
                    SearchFragmentV5.this));
        } else if (event.searchId != null && event.searchId.length() > 0 && searchId == 0) {
            // do not handle the search result because the search ID is 0
            mHandler.post(() -> {
                if (searchPrcDlg.isShowing()) {
                    searchPrcDlg.dismiss();
                }

                //因為使用者按取消時我們會清除searchId，此時伺服器回來的資料應該捨棄
            });
        } else if (event.searchId != null && event.searchId.length() > 0) {
            // reply of an older request; the newer search is still pending
        } else {
            mHandler.post(() -> {
                if (searchPrcDlg.isShowing()) {
                    searchPrcDlg.dismiss();
                }

                Toast.makeText(getActivity(), R.string.search_online_api_fail, Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Unregisters from the bus to match onAttach and drops the activity callback.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    /**
     * Set by the first detachAnimation call, so later calls return at once.
     */
    private boolean backPressed = false;

    /**
     * Fades the screen out over 800 ms, or at once when usingSlide is false, then hides the view
     * and finishes the activity. Together, synchronized and backPressed make repeated back presses
     * run it only once.
     */
    public synchronized void detachAnimation(boolean usingSlide) {
        if (backPressed) {
            return;
        } else {
            backPressed = true;
        }

        int milSeconds = 800;
        if (usingSlide == false) {
            milSeconds = 0;
        }

        AlphaAnimation fadeIn = new AlphaAnimation(1, 0);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getView().setVisibility(View.GONE);
                getActivity().finish();
            }
        });
        fadeIn.setDuration(milSeconds);
        getView().startAnimation(fadeIn);
    }

    /**
     * Opens a tapped result after network and local data checks. If the book is not in the local
     * data, a toast asks the user to retry, a single-book sync is requested, and nothing opens. An
     * 18X book needs the user's confirmation unless it was given before. Otherwise, a downloaded
     * book is blocked for experience accounts when its category or ISBN is 18X, and opening a
     * downloaded book is logged for analytics.
     */
    @Override
    public void openBookOrInfo(View view, String bookID, AdapterExtraData extraData) {
        hideKeyboard();
        // Without a network connection nothing happens, not even the local lookup.
        if (SystemManager.checkNetWorkState(getActivity()) == false) {
            return;
        }
        BookInfo info = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookID);
        if (info == null) {
            Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!",
                    Toast.LENGTH_LONG).show();
            List<String> ids = new ArrayList<>();
            ids.add(bookID);
            SyncDataLogic.getInstance().getSingleBookV5("getbookonly", ids);
            return;
        }
        // download state 7 means the book is downloaded
        boolean isMediaDownloaded = (info.getDownloadState() == 7) ? true : false;

        // The dialog appears only for 18X content while the stored confirmation is false.
        if (extraData.is18X && !UserPreferencesManager.getInstance().get18Alert()) {
            CustomAlertDialogBuilder.CustomAlertDialogListener oKListener = new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                // Declining stores false, so the dialog appears again next time, and nothing
                // opens.
                public void onLeftBtnOnClick() {
                    UserPreferencesManager.getInstance().is18Alert(false);
                }

                // Accepting stores true, so later 18X books skip the dialog, and then opens the
                // book.
                public void onRightBtnOnClick() {
                    UserPreferencesManager.getInstance().is18Alert(true);
                    if (isMediaDownloaded) {
                        ga_action = getString(R.string.action_open);
                        ga_label = getString(R.string.label_book) + "_" + bookID;
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action,
                                ga_label, "");
                        ga_book_opened = bookID;
                    }
                    BookShelfLogic.getInstance().openBookOrInfo(bookID,
                            onFragmentAction, getActivity(), BookLogic.BookSelfType.Search, "", "", getString(R.string.category_search));
                }
            };
            Dialog dialog = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
                    getString(R.string.kbook_alert) + "\n\n" + getResources().getString(R.string.is_18_alert),
                    getResources().getString(R.string.no_18), getResources().getString(R.string.is_18), oKListener);
            dialog.setCancelable(false);
            dialog.show();
        } else {
			/* 體驗帳號不可看18禁 */
            if (isMediaDownloaded) {
                // Experience accounts may not open downloaded books whose category or ISBN is 18X;
                // books that are not downloaded go straight to openBookOrInfo.
                if (PersonalLogic.getInstance().isExperience()) {
                    if (BookDBManager.is18xCategoryOrIsbn(info.getBook_category())
                            || BookDBManager.is18xCategoryOrIsbn(info
                            .getBook_ISBN())) {
                        Toast.makeText(this.requireContext(), "您所使用的帳號類型，不可閱覽下載此分類", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                ga_action = getString(R.string.action_open);
                ga_label = getString(R.string.label_book) + "_" + bookID;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action,
                        ga_label, "");
                ga_book_opened = bookID;
            }
            BookShelfLogic.getInstance().openBookOrInfo(bookID,
                    onFragmentAction, getActivity(), BookLogic.BookSelfType.Search, "", "", getString(R.string.category_search));
        }
    }

    /**
     * Article results only log the call; nothing opens.
     */
    @Override
    public void openArticleOrInfo(View view, String articleID, int uid, AdapterExtraData extraData) {
        SystemManager.dbgLog(TAG, "openArticleOrInfo");
    }

    /**
     * Search results never enter edit mode.
     */
    @Override
    public boolean enableEditMode() {
        return false;
    }

    @Override
    public void selectedAll(boolean isSelectedAll) {
    }

    /**
     * Records the first visible row on every scroll frame.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.lastVisibleItem = firstVisibleItem;
    }

    /**
     * When the list comes to rest it is snapped so the first visible row sits at the top. During a
     * fling the adapter is marked busy, and that flag is cleared only at the rest that follows a
     * fling.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            positionToScroll = lastVisibleItem;
            // Posted so the selection runs after the scroll callback returns; the value is copied
            // first so later scroll frames cannot change it.
            mHandler.post(() -> lvBookList.setSelection(positionToScroll));

            if (isFlinged) {
                listAdapter.setBusy(false);
                isFlinged = false;
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            listAdapter.setBusy(true);
            isFlinged = true;
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            isFlinged = false;
        }
    }

    /**
     * Interpolates an int and writes it as the view's layout width at each step, so an animator
     * driving it resizes the view.
     */
    class WidthEvaluator extends IntEvaluator {
        private View view;

        public WidthEvaluator(View view) {
            this.view = view;
        }

        @Override
        public Integer evaluate(float fraction, Integer startValue,
                                Integer endValue) {
            int addValue = super.evaluate(fraction, startValue, endValue);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = addValue;
            view.setLayoutParams(layoutParams);

            return addValue;
        }
    }

    /**
     * Animates the width of mAnimatedView between 0 and the cancel button width and resizes
     * rootView along with it. The constructor flag is inverted into the field: passing true runs
     * the shrink branch, while passing false makes mAnimatedView visible at width 0 and runs the
     * grow branch. On pads the root width moves between startWidth and the screen width; on phones
     * it is startWidth plus the animated width.
     */
    private class SearchExpandAnimation extends Animation {
        private View rootView;
        private View mAnimatedView;
        private int tagetWidth;
        private int startWidth;
        private int endWidth;
        private boolean isExpend;

        public SearchExpandAnimation(View rootView, int startWidth,
                                     View mAnimatedView, int duration, boolean isExpend) {
            this.rootView = rootView;
            this.mAnimatedView = mAnimatedView;
            this.startWidth = startWidth;
            // Screen width in pixels, used as the root view's end width on pads.
            endWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            if (isExpend) {
                tagetWidth = getResources().getDimensionPixelSize(R.dimen.search_cancel_btn_width);
                this.isExpend = false;
            } else {
                tagetWidth = getResources().getDimensionPixelSize(R.dimen.search_cancel_btn_width);
                this.mAnimatedView.setVisibility(View.VISIBLE);
                this.mAnimatedView.getLayoutParams().width = 0;
                this.isExpend = true;
            }

            // Phones run at half the given duration, e.g. 400 ms becomes 200 ms.
            setDuration(SystemManager.getInstance().isPad() ? duration : (duration / 2));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (isExpend) {
                ViewGroup.LayoutParams layoutParams = mAnimatedView.getLayoutParams();
                // When growing with an 80 px target, the width is 40 px at interpolatedTime 0.5
                // and exactly 80 px at 1, so the last frame is not truncated.
                layoutParams.width = interpolatedTime == 1 ? tagetWidth
                        : (int) (tagetWidth * interpolatedTime);
                mAnimatedView.requestLayout();

                layoutParams = rootView.getLayoutParams();
                if (SystemManager.getInstance().isPad()) {
                    layoutParams.width = startWidth + (int) ((endWidth - startWidth) * interpolatedTime);
                } else {
                    layoutParams.width = mAnimatedView.getLayoutParams().width + startWidth;
                }
                rootView.setLayoutParams(layoutParams);

            } else {
                // On the final frame the animated width is not updated, so it keeps the value set
                // on the previous frame.
                if (interpolatedTime != 1) {
                    ViewGroup.LayoutParams layoutParams = mAnimatedView
                            .getLayoutParams();
                    layoutParams.width = tagetWidth
                            - (int) (tagetWidth * interpolatedTime);
                    mAnimatedView.requestLayout();
                }

                ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                if (SystemManager.getInstance().isPad()) {
                    layoutParams.width = endWidth - (int) ((endWidth - startWidth) * interpolatedTime);
                } else {
                    layoutParams.width = mAnimatedView.getLayoutParams().width + startWidth;
                }

                rootView.setLayoutParams(layoutParams);
            }

        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Hides the keyboard using the decor view's token, so no focused view is needed; it is skipped
     * when the decor view does not exist yet.
     */
    public void keyboardCancel() {
        View v = getActivity().getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // property for search keyword
    public void setSearchKeyword(String mSearchKeyword) {
        this.mSearchKeyword = mSearchKeyword;
    }

    /**
     * Consumes every touch that reaches the root view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void showSeriesBook(View v, View parent, View parent2, String seriesID, OnBookAction.COVER_TYPE type, PopupWindow.OnDismissListener listener, boolean isSearch, int margin, int padding, AdapterExtraData extraData) {
    }

    @Override
    public void swipeViewDeleteBook(String limitID) {
    }

    @Override
    public void swipeViewDeleteArticle(String articleId, int uid) {

    }

    @Override
    public void swipeViewEditBook(String limitID) {
    }

    @Override
    public void swipeViewUnSubscriptionBook(String limitID) {
    }

    /**
     * After the user returns from a book opened on this screen, logs the matching close event once
     * and clears the open state.
     */
    @Override
    public void onResume() {
        super.onResume();
        // GA
        if (ga_action.contains(getString(R.string.action_open))
                && ga_book_opened.length() > 0) {
            ga_action = getString(R.string.action_close);
            ga_label = getString(R.string.label_book) + "_" + ga_book_opened;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action,
                    ga_label, "");
            ga_action = "";
            ga_label = "";
            ga_book_opened = "";
        }
    }

    /**
     * Keyword sync finished successfully, so the cloud is reloaded from the database.
     */
    @Subscribe
    public void onNotifyGetRecommendKeyword(RequestEventGetRecommendKeyword event) {
        if (event.type == RequestEventGetRecommendKeyword.EventType.SUCCESS) {
            restartLoader();
        }
    }

    /**
     * Opens a result by id. With no local info it only requests a single-book sync; otherwise it
     * derives the 18X flag and goes through openBookOrInfo.
     */
    private void openBook(String bookID) {
        String uid = SystemManager.getInstance().getCurrentUser();
        BookInfo info = BookLogic.getInstance()
                .getBookInfo(uid,
                        bookID);
        if (info == null) {
            List<String> targetList = new ArrayList<String>();
            targetList.add(bookID);
            SyncDataLogic.getInstance().getSingleBookV5(
                    "getbookonly",
                    targetList);
        } else {
            AdapterExtraData extraData = new AdapterExtraData();
            extraData.isbn = info.getBook_ISBN();
            // Here the 18X flag is taken from the ISBN or from the custom category id.
            extraData.is18X = BookDBManager.is18xCategoryOrIsbn(info.getBook_ISBN()) || BookDBManager.is18xCategoryOrIsbn(info.getCustomCategoryId());
            openBookOrInfo(null, bookID, extraData);
        }
    }

    /**
     * The three open handlers share startTime, so all of them ignore clicks within 500 ms of any
     * accepted click; e.g. with clicks at 10000 and 10300 ms of elapsed time, the second is
     * dropped.
     */
    @Override
    public void onOpenOwnBook(String bookID) {
        LogUtil.i(TAG, "onItemClick");
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - startTime <
                PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = currentTime;
        openBook(bookID);
    }

    @Override
    public void onOpenRentBook(String bookID) {
        LogUtil.i(TAG, "onItemClick");
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - startTime <
                PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = currentTime;
        openBook(bookID);
    }

    @Override
    public void onOpenLink(String url) {
        LogUtil.i(TAG, "onItemClick");
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - startTime <
                PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = currentTime;
        // Opens the store at the row's link without looking up any local data.
        SystemManager.getInstance().gotoBookStore(getActivity(), url, "");
    }

    /**
     * Elapsed realtime of the last accepted result click; it starts at 0.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    boolean isFlinged = false;

    /**
     * Static, so it holds no strong reference to the fragment; the posted runnables go through
     * fragmentWeakRef and stop when the reference has been cleared.
     */
    static class HandlerRef extends Handler {
        private WeakReference<SearchFragmentV5> fragmentWeakRef;

        public HandlerRef(SearchFragmentV5 fragment) {
            fragmentWeakRef = new WeakReference<>(fragment);
        }
    }
}
