/*
 * Shows a horizontal looping banner pager filled from a cursor, advances it on a timer and opens
 * tapped banner links. Attaching to a window posts the first advance after 3 seconds, and the
 * handler then moves to the next item, wraps to 0 after the last, and reposts itself every 5
 * seconds until detaching removes the pending message. Nothing scrolls until swapCursor has
 * supplied more than one item. Taps return through onBannerClick, which opens a valid URL as an
 * OfficialWebsiteFragment on the hosting activity and logs the click to Firebase and
 * BookLogManager when the network is up.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.BannerPagerAdapter;
import com.cyvoria.eReader.fragment.setting.OfficialWebsiteFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.lsjwzh.widget.recyclerviewpager.LoopRecyclerViewPager;

import java.lang.ref.WeakReference;

public class ModuleAdvPagerView extends FrameLayout implements BannerPagerAdapter.OnBannerClickListener {

    private static final String TAG = "BannerItemFragment";

    private static final int MSG_WHAT_SHOW_NEXT_BANNER = 1001;

    /**
     * Held weakly so this view does not keep the activity alive.
     */
    private WeakReference<Activity> activityRef;
    private View rootView;
    /**
     * Set only once init has inflated and set up the layout; the handler checks it before
     * scrolling.
     */
    private boolean isAdded = false;
    private Fragment parent;

    private LoopRecyclerViewPager mPager;
    private BannerPagerAdapter mAdapter;
    private boolean runLoop = true;

    private Handler loopHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_WHAT_SHOW_NEXT_BANNER) {
                if (runLoop && rootView != null && isAdded) {
                    // Returning here skips the repost below, so with zero or one item the loop
                    // ends until the view is attached again.
                    if (mPager == null || mAdapter == null || mAdapter.getItemCount() <= 1) {
                        //當不存在 或 只有一個panel item，就不用滾動。
                        return;
                    }
                    // While hidden the scroll is skipped but the message is still reposted, so
                    // advancing resumes once the pager is visible.
                    if (mPager.isShown()) {
                        int cp = mPager.getCurrentPosition();
                        int max = mAdapter.getItemCount();

                        // Example: with 4 items, position 3 gives 4 >= 4 and scrolls back to 0,
                        // while position 1 scrolls to 2.
                        if((cp+1) >= max){
                            if(mPager.isShown()) {
                                mPager.smoothScrollToPosition(0);
                            }
                        }else{
                            if(mPager.isShown()) {
                                mPager.smoothScrollToPosition(cp + 1);
                            }
                        }
                    }
                    sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 5000L);
                }
            }
        }
    };

    /**
     * Field initializers run after super(activity), so getContext already returns the activity
     * here.
     */
    final String ga_category = getContext().getString(R.string.category_booklist) + "_banner";
    final String ga_action = getContext().getString(R.string.action_click);

    public ModuleAdvPagerView(Activity activity, Fragment parent){
        super(activity);
        activityRef = new WeakReference<>(activity);
        this.parent = parent;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so that the explicit addView below is the only place it is
        // added.
        rootView = inflater.inflate(R.layout.module_adv_pagerview, this, false);
        addView(rootView);
        setupView();
        isAdded = true;
    }

    private void setupView() {
        if (rootView != null) {
            mPager = rootView.findViewById(R.id.pager);
            mPager.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            //取得螢幕的大小
            int screenWidth = SystemManager.getInstance().getScreenWidth();
            // Side padding only on pads and e-ink devices treated as pads
            int paddingValue = 0;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                // Example: a 1080 px wide screen gives (int) 227.17, so 227 px of padding on each
                // side.
                paddingValue = (int) (0.21034482f * screenWidth);
            } else {
                paddingValue = 0;
            }
            mPager.setPadding(paddingValue, 0, paddingValue, 0);
        }
    }

    public void swapCursor(Cursor cursor) {
        // A null or empty cursor leaves the current adapter in place; otherwise a new adapter
        // replaces it on every call.
        if (cursor != null && cursor.getCount() > 0) {
            //有遠端資料，就顯示遠端資料
            mAdapter = new BannerPagerAdapter(getContext(), cursor, this);
            mPager.setAdapter(mAdapter);
        }
    }

    /**
     * Returns 0 until swapCursor has set an adapter.
     */
    public int getCount(){
        if(mAdapter != null){
            return mAdapter.getItemCount();
        }else{
            return 0;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (runLoop) {
            // The first advance comes 3 seconds after attach; later ones are every 5 seconds from
            // the handler.
            loopHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_NEXT_BANNER, 3000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending message stops the loop after detach, and the next attach starts it
        // again.
        loopHandler.removeMessages(MSG_WHAT_SHOW_NEXT_BANNER);
        super.onDetachedFromWindow();
    }

    @Override
    public void onBannerClick(String bannerUrl, String bannerTag, String bannerId) {
        // In demo-limited builds a banner tap does nothing and is not logged.
        if (!BuildFlag.IS_DEMO_LIMIT_ON) {
            // Without a network connection the tap is ignored and not logged.
            if (!SystemManager.checkNetWorkState(getContext())) {
                //沒有網路
            } else {
                try {
                    if (URLUtil.isValidUrl(bannerUrl)) {
                        // Open the link in an OfficialWebsiteFragment on the hosting activity
                        if (activityRef != null) {
                            if(activityRef.get() != null) {
                                // If the activity is gone or does not implement OnFragmentAction,
                                // nothing opens, but the click is still logged.
                                if (activityRef.get() instanceof OnFragmentAction) {
                                    OfficialWebsiteFragment officialWebsiteFragment = OfficialWebsiteFragment.newInstance("", bannerUrl, "", false);
                                     ((OnFragmentAction) activityRef.get()).addFragment(officialWebsiteFragment
                                                    , R.anim.right_in
                                                    , R.anim.fragment_out
                                                    , R.anim.fragment_out
                                                    , R.anim.right_out
                                    );
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "This is not a valid link: " + bannerUrl);
                    }

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getContext(), "系統沒有適當的瀏覽器可以開啟這個網頁。", Toast.LENGTH_LONG).show();
                } finally {
                    // Runs whether or not a page opened, so invalid links and the browser-missing
                    // case are logged too, with the banner log entry formatted as tag/id/url.
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, bannerTag, "");
                    BookLogManager.getInstance().saveLogBanner(bannerTag + "/" + bannerId + "/" + bannerUrl);
                }

            }
        }
    }
}
