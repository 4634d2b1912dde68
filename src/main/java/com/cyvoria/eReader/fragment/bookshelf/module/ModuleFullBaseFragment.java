/*
 * Base class for a full-screen bookshelf module page that shows up to three content tabs (book,
 * audio, omia) over a ViewPager2 whose pages come from the subclass's adapter. onCreate reads the
 * argument flags into typeList, whose index is the pager position of each type. onCreateView
 * inflates the subclass layout and fills the analytics strings, and onViewCreated binds views and
 * then builds tabs and pager. Tab clicks and page swipes both end in setTab, which keeps the
 * highlighted tab in step with the current page. Click listeners are attached in onStart and
 * removed in onStop.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.ArrayList;
import java.util.List;

public abstract class ModuleFullBaseFragment extends BaseFragment implements View.OnClickListener {

    protected ConstraintLayout main_container;
    private LinearLayout btGoBack;

    private LinearLayout tab_container;
    private RelativeLayout tab_book_container;
    private TextView tab_book_title;
    private RelativeLayout tab_book_indicator;

    private RelativeLayout tab_audio_container;
    private TextView tab_audio_title;
    private RelativeLayout tab_audio_indicator;

    private RelativeLayout tab_omia_container;
    private TextView tab_omia_title;
    private RelativeLayout tab_omia_indicator;

    protected ViewPager2 viewPager2;

    /**
     * These fields are static, so every instance of every subclass shares them, and they hold
     * whatever the instance that ran onCreate or onCreateView most recently wrote.
     */
    protected static String name = "";
    protected static String cat_id = "";
    /**
     * Holds only the enabled types, always in the order BOOK, AUDIO, OMIA, so that position i of
     * the pager matches typeList.get(i).
     */
    public List<DATA_TYPE> typeList = new ArrayList<>();
    private boolean hasBooks = false;
    private boolean hasAudios = false;
    private boolean hasBlogs = false;

    protected static String userId = "";
    protected static String packageId = "";
    protected static String ga_category = "";
    protected static String ga_action = "";
    protected static String ga_label = "";

    protected View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is paired with unregister in onDetach, so bus events reach this
        // fragment only while it is attached.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        BusProvider.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(getRootViewLayout(), container, false);

        userId = SystemManager.getInstance().getCurrentUser();
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        // Built as category text, underscore, package id, underscore, module name; with package id
        // "12" and module name "Novels" it ends in "_12_Novels".
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getModuleName();
        ga_action = getString(R.string.action_open);

        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5.setRefreshEnable(false);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before init, because init reads viewPager2 and the tab views that
        // findView assigns.
        findView();
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {

            cat_id = bundle.getString("cat_id");
            name = bundle.getString("name");
            hasBooks = bundle.getBoolean("hasBooks");
            hasAudios = bundle.getBoolean("hasAudios");
            hasBlogs = bundle.getBoolean("hasBlogs");

            // The list is cleared first so that a repeated onCreate on the same instance does not
            // append the types a second time; without arguments it stays empty and all three flags
            // stay false.
            typeList.clear();
            if (hasBooks) {
                typeList.add(DATA_TYPE.BOOK);
            }
            if (hasAudios) {
                typeList.add(DATA_TYPE.AUDIO);
            }
            if (hasBlogs) {
                typeList.add(DATA_TYPE.OMIA);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because listeners exist only between onStart and onStop, onClick cannot fire while the
        // fragment is stopped.
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btGoBack) {
            boolean isBackAvailable = true;

            // Going back is blocked only when the current content fragment is a MainPageFragmentV5
            // whose apiTimeLock is locked; any other fragment leaves back allowed.
            Fragment currentFrag = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
            if (currentFrag instanceof MainPageFragmentV5) {
                MainPageFragmentV5 mainPage = ((MainPageFragmentV5) currentFrag);
                isBackAvailable = !mainPage.apiTimeLock.isLocked();
            }

            FragmentActivity activity = getActivity();
            if (activity != null && isBackAvailable) {
                activity.getSupportFragmentManager().popBackStack();
            }
        } else if (view.getId() == R.id.tab_book_container || view.getId() == R.id.tab_book_title || view.getId() == R.id.tab_book_indicator) {
            // The tab is highlighted directly because setCurrentItem triggers onPageSelected only
            // when the position actually changes.
            setTab(DATA_TYPE.BOOK);
            viewPager2.setCurrentItem(findPosition(DATA_TYPE.BOOK), false);
        } else if (view.getId() == R.id.tab_audio_container || view.getId() == R.id.tab_audio_title || view.getId() == R.id.tab_audio_indicator) {
            setTab(DATA_TYPE.AUDIO);
            viewPager2.setCurrentItem(findPosition(DATA_TYPE.AUDIO), false);
        } else if (view.getId() == R.id.tab_omia_container || view.getId() == R.id.tab_omia_title || view.getId() == R.id.tab_omia_indicator) {
            setTab(DATA_TYPE.OMIA);
            viewPager2.setCurrentItem(findPosition(DATA_TYPE.OMIA), false);
        }
    }

    /**
     * 找view
     */
    protected void findView() {
        main_container = mRootView.findViewById(R.id.layout);
        TextView tvHeaderTitle = mRootView.findViewById(R.id.fragment_header_title);

        btGoBack = mRootView.findViewById(R.id.btGoBack);

        tab_container = mRootView.findViewById(R.id.tab_container);
        tab_book_container = mRootView.findViewById(R.id.tab_book_container);
        tab_book_title = mRootView.findViewById(R.id.tab_book_title);
        tab_book_indicator = mRootView.findViewById(R.id.tab_book_indicator);

        tab_audio_container = mRootView.findViewById(R.id.tab_audio_container);
        tab_audio_title = mRootView.findViewById(R.id.tab_audio_title);
        tab_audio_indicator = mRootView.findViewById(R.id.tab_audio_indicator);

        tab_omia_container = mRootView.findViewById(R.id.tab_omia_container);
        tab_omia_title = mRootView.findViewById(R.id.tab_omia_title);
        tab_omia_indicator = mRootView.findViewById(R.id.tab_omia_indicator);

        viewPager2 = mRootView.findViewById(R.id.viewPager2);

        tvHeaderTitle.setText(getModuleName());


        // Returning true consumes every touch that no child view handled, so it does not fall
        // through to views drawn behind this full-screen page.
        main_container.setOnTouchListener((v, event) -> {
            return true;
        });
        findViewEx();
    }

    /**
     * Hook for subclasses to bind their own views; it runs after all base views are found, and the
     * default does nothing.
     */
    protected void findViewEx() {

    }

    protected void init() {
        initTab();
        // Because onPageSelected indexes typeList by position, the adapter has to supply its pages
        // in the same order as typeList and no more of them.
        viewPager2.setAdapter(getFragmentAdapter());
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                setTab(typeList.get(position));
            }
        });

        // Position 0 is the first enabled type, e.g. AUDIO when hasBooks is false and hasAudios is
        // true.
        viewPager2.setCurrentItem(0);
    }

    /**
     * 依據資料類型初始化Tab
     */
    private void initTab() {

        // With zero or one type the whole tab bar is hidden. With two or more, each tab shows
        // according to its flag: hasBooks and hasBlogs give visible book and omia tabs and
        // typeList [BOOK, OMIA].
        if (typeList.size() > 1) {
            tab_book_container.setVisibility(hasBooks ? View.VISIBLE : View.GONE);
            tab_audio_container.setVisibility(hasAudios ? View.VISIBLE : View.GONE);
            tab_omia_container.setVisibility(hasBlogs ? View.VISIBLE : View.GONE);
        } else {
            tab_container.setVisibility(View.GONE);
        }
    }

    /**
     * 依照type設置Tab
     */
    private void setTab(DATA_TYPE type) {

        // Only visible tabs are updated; each title and indicator is selected exactly when its
        // type matches, so one tab is highlighted at a time.
        if (tab_book_container.getVisibility() == View.VISIBLE) {
            tab_book_title.setSelected(type == DATA_TYPE.BOOK);
            tab_book_indicator.setSelected(type == DATA_TYPE.BOOK);
        }
        if (tab_audio_container.getVisibility() == View.VISIBLE) {
            tab_audio_title.setSelected(type == DATA_TYPE.AUDIO);
            tab_audio_indicator.setSelected(type == DATA_TYPE.AUDIO);
        }
        if (tab_omia_container.getVisibility() == View.VISIBLE) {
            tab_omia_title.setSelected(type == DATA_TYPE.OMIA);
            tab_omia_indicator.setSelected(type == DATA_TYPE.OMIA);
        }
    }

    /**
     * setup listeners
     */
    private void setupListener(boolean bSet) {
        // Each view is null-checked because onStart or onStop can run while a view is absent from
        // the layout or before findView has run.
        if (btGoBack != null) {
            btGoBack.setOnClickListener(bSet ? this : null);
        }
        if (tab_book_container != null) {
            tab_book_container.setOnClickListener(bSet ? this : null);
        }
        if (tab_book_title != null) {
            tab_book_title.setOnClickListener(bSet ? this : null);
        }
        if (tab_book_indicator != null) {
            tab_book_indicator.setOnClickListener(bSet ? this : null);
        }
        if (tab_audio_container != null) {
            tab_audio_container.setOnClickListener(bSet ? this : null);
        }
        if (tab_audio_title != null) {
            tab_audio_title.setOnClickListener(bSet ? this : null);
        }
        if (tab_audio_indicator != null) {
            tab_audio_indicator.setOnClickListener(bSet ? this : null);
        }
        if (tab_omia_container != null) {
            tab_omia_container.setOnClickListener(bSet ? this : null);
        }
        if (tab_omia_title != null) {
            tab_omia_title.setOnClickListener(bSet ? this : null);
        }
        if (tab_omia_indicator != null) {
            tab_omia_indicator.setOnClickListener(bSet ? this : null);
        }
    }


    /**
     * 透過type找position
     */
    private int findPosition(DATA_TYPE type) {
        // A linear scan over at most three entries. It falls back to 0 when the type is absent,
        // e.g. BOOK against [AUDIO, OMIA] returns 0.
        for (int i = 0; i < typeList.size(); i++) {
            if (type == typeList.get(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Layout resource inflated as the root; it must contain every id that findView looks up, or
     * the later calls on those views fail.
     */
    protected abstract int getRootViewLayout();

    /**
     * Used both as the header title text and as the last part of ga_category.
     */
    protected abstract String getModuleName();

    /**
     * Called once from init; see the ordering rule noted above the setAdapter call.
     */
    protected abstract FragmentStateAdapter getFragmentAdapter();


}
