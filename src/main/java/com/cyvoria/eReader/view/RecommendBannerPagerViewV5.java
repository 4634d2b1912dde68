package com.cyvoria.eReader.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CursorPagerAdapter;
import com.cyvoria.eReader.fragment.recommend.BannerItemFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import me.relex.circleindicator.CircleIndicator;

/**
 * Banner pager that advances by itself through Handler messages while it is shown and has more
 * than one page.
 */
public class RecommendBannerPagerViewV5 extends FrameLayout implements View.OnClickListener {

    private static final int MSG_WHAT_SHOW_NEXT_BANNER = 1001;

    private View rootView ;
    private RelativeLayout rlSubContainer;
    private RelativeLayout rlAwardClean;
    private TextView tvMissionCategory;
    private ViewPager mPager;
    private TextView tvSetAllHaveRead;
    private CursorPagerAdapter mAdapter;
    private CircleIndicator mIndicator;
    private Fragment parent;

    /**
     * Tracks whether rlSubContainer is currently treated as shown. It starts true after init, so
     * the first displayBanner(true) does not change visibility.
     */
    private boolean isAdded = false;

    /**
     * Whether auto-advance is wanted. It survives detach, so onAttachedToWindow can restart the
     * loop.
     */
    private boolean runLoop = false;

    public RecommendBannerPagerViewV5(Context context, Fragment parent) {
        super(context);
        this.parent = parent;
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against this view for layout params but not attached, and then added
        // explicitly.
        rootView = layoutInflater.inflate(R.layout.banner_pager_main_v5, this, false);
        addView(rootView);

        setupView();
        isAdded = true;

    }

    private void setupView() {
        if (rootView != null) {
            rlSubContainer = (RelativeLayout)rootView.findViewById(R.id.rlSubContainer);
            rlAwardClean = (RelativeLayout)rootView.findViewById(R.id.rlMissionSettings);
            tvSetAllHaveRead = (TextView)rootView.findViewById(R.id.tvSetAllHaveRead);
            tvMissionCategory = (TextView)rootView.findViewById(R.id.tvMissionCategory);
            mPager = (ViewPager)rootView.findViewById(R.id.pager);
            mIndicator = (CircleIndicator) rootView.findViewById(R.id.indicator);

            // Starts with a null cursor, and data arrives later through swapCursor.
            mAdapter = new CursorPagerAdapter(parent.getChildFragmentManager(), BannerItemFragment.class,
                    "mission", new String[]{"type", "pic", "url", "dataId", "title"},
                    null, 1.0f);
            mPager.setAdapter(mAdapter);
            mIndicator.setViewPager(mPager);

            tvSetAllHaveRead.setOnClickListener(this);
        }
    }

    public void displayBanner(boolean showAsPlainBook) {
        if (rootView == null) {
            return;
        }

        if (showAsPlainBook) {
            if (!isAdded) {
                rlSubContainer.setVisibility(View.VISIBLE);
                isAdded = true;
            }
            // Pending messages are removed first, so repeated calls leave exactly one scheduled
            // advance. The first step comes after 3000 ms and later ones every 5000 ms.
            loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
            loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
            runLoop = true;
        } else {
            if (isAdded) {
                rlSubContainer.setVisibility(View.GONE);
                isAdded = false;
            }
            loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
            runLoop = false;
        }
    }

    public void swapCursor(Cursor cursor) {
        if (mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }
    }

    public int getCount() {
        if (mAdapter != null) {
            return mAdapter.getCount();
        }
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (runLoop) {
            // Restarts the loop after reattachment, since detaching drops the pending message.
            loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending advance so the handler does not move a detached pager.
        loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
        super.onDetachedFromWindow();
    }

    /**
     * Created with the looper of the thread that constructs the view. The check runs after the
     * normal dispatch of every message.
     */
    private Handler loopHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // The loop reschedules only while all of these hold. With 0 or 1 pages no new message
            // is sent, and the loop stays stopped until displayBanner(true) or reattachment.
            if (msg.what == MSG_WHAT_SHOW_NEXT_BANNER && runLoop && rootView != null && isAdded && mPager != null && mAdapter != null && mAdapter.getCount() > 1) {
                // While the pager is not shown the page is left alone, but the next check is still
                // scheduled.
                if (mPager.isShown()) {
                    int nextItem = mPager.getCurrentItem() + 1;
                    int count = mAdapter.getCount();
                    // Past the last page it wraps to 0 without animation. For example, with count
                    // 3 and current 2, the next item is 3, so it jumps to 0.
                    if (nextItem >= count) {
                        if (mPager.isShown()) {
                            mPager.setCurrentItem(0, false);
                        }
                    } else {
                        if (mPager.isShown()) {
                            mPager.setCurrentItem(nextItem, true);
                        }
                    }
                }
                sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 5000);
            }
        };
    };

    /**
     * Only "0" and "1" change the title, and other values leave it as is. A null argument throws
     * NullPointerException in the String switch.
     */
    public void setCategory(String userSelected) {
        switch (userSelected) {
            case "0":
                tvMissionCategory.setText(R.string.mission_clean_all_activity_title);
                break;
            case "1":
                tvMissionCategory.setText(R.string.mission_clean_all_award_title);
                break;
        }
    }

    public void showAwardClean(boolean visible) {
        if (rlAwardClean != null) rlAwardClean.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSetAllHaveRead:
                String currentUser = SystemManager.getInstance().getCurrentUser();
                String category = UserPreferencesManager.getInstance().getMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser());
                // The category comes from the current user's last selection. "0" clears activity
                // unread marks and "1" clears award unread marks; anything else does nothing.
                switch (category) {
                    case "0":
                        BookDBManager.getInst().clearAllMissionActivityUnread(currentUser);
                        break;
                    case "1":
                        BookDBManager.getInst().clearAllMissionAwardUnread(currentUser);
                        break;
                }
                break;
        }
    }
}
