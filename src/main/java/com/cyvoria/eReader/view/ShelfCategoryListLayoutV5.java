/*
 * Hosts a horizontal strip of bookshelf category tabs bound to a ViewPager, and forwards tab
 * clicks, page changes, tab-strip scrolls and an attached list's scrolls to a single listener. The
 * ViewPager's TabPagerAdapter holds the category items. Each CloudTabAdapter shown in the
 * RecyclerTabLayout is built around that same ViewPager, so the tabs and pages share one item list
 * and one current page. Data is loaded through posts to the main thread, and the last selected
 * index is kept in old_position so that a page change can report where it came from. The strip
 * slides up out of view and back by animating translationY.
 */
package com.cyvoria.eReader.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CloudTabAdapter;
import com.cyvoria.eReader.adapter.TabPagerAdapter;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.recyclertablayout.RecyclerTabLayout;

import java.util.List;

public class ShelfCategoryListLayoutV5 extends LinearLayout {

    private Context mContext;
    private ViewPager tabViewPager;
    private RecyclerTabLayout recycleTabView;
    private TabPagerAdapter tabPagerAdapter;
    private ShelfCategoryListListener mListener;
    /**
     * Tracks whether the tab bar is currently shown, so showTablbar only animates on a real change
     * and repeated calls with the same value do nothing.
     */
    private boolean isShowTabbar = true;
    /**
     * When true, the slide animation moves the parent view instead of this layout, so the whole
     * container moves with the tabs.
     */
    private boolean hasParentContainer = false;
    /**
     * Index of the previously selected tab, reported to onViewPagerPageSelected as last_index. It
     * stays -1 until data is loaded or a page is selected.
     */
    private int old_position = -1;
    /**
     * Bound to the main looper, so data updates posted from any thread run on the UI thread.
     */
    private Handler mHandler;

    /**
     * Y of the last down event on the attached list; ACTION_UP resets it to 0, and 0 means no down
     * position is recorded.
     */
    private int mListViewDownY;
    /**
     * First visible list position, copied from each onScroll callback so the touch listener can
     * read it.
     */
    private int firstVisibleItem;

    private ShelfCategoryShowHideListener mShowHideListener;

    public void setShelfCategoryShowHideListener(ShelfCategoryShowHideListener mShowHideListener) {
        this.mShowHideListener = mShowHideListener;
    }

    /**
     * Told of every showTablbar call, including calls that cause no animation because the bar is
     * already in that state.
     */
    public interface ShelfCategoryShowHideListener{
        void onShelfCategoryShowHide(boolean show_status);
    }

    /**
     * Receives all events the layout forwards; each forward is skipped while no listener is set.
     */
    public interface  ShelfCategoryListListener{
        void onClickTab(String typeId);
        void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onViewPagerPageSelected(String nextTypeId,String nextTypeName,int last_index);
        void onViewPagerPageScrollStateChanged(int state);
        void onTabScrolled(RecyclerView recyclerView, int dx, int dy);
        void onTabScrollStateChanged(RecyclerView recyclerView, int newState);
        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
        void onScrollStateChanged(AbsListView view, int scrollState);
    }

    public ShelfCategoryListLayoutV5(Context context) {
        super(context);
        init(context);
    }

    public ShelfCategoryListLayoutV5(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShelfCategoryListLayoutV5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        mHandler = new Handler(Looper.getMainLooper());
        this.mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.shelf_category_list_layout_v5,this,true);
        // The pager adapter is created before the tab adapter so that the click handler below can
        // map a tab position to its category's typeId.
        tabPagerAdapter = new TabPagerAdapter();
        tabViewPager = (ViewPager) findViewById(R.id.recycler_tab_view_pager);
        tabViewPager.setAdapter(tabPagerAdapter);
        recycleTabView = (RecyclerTabLayout) findViewById(R.id.recycler_tab_layout);

        CloudTabAdapter mAdapter = new CloudTabAdapter(context,tabViewPager);
        mAdapter.setListener(new CloudTabAdapter.adapterListener() {
            @Override
            public void tabClick(int position) {
                // Looks up the typeId in the pager adapter's items, so the position must fall
                // inside the current item list.
                String typeId = tabPagerAdapter.getTypeItem(position).typeId;
                if(mListener!= null)
                {
                    mListener.onClickTab(typeId);
                }
            }
        });
        recycleTabView.setUpWithAdapter(mAdapter);
        tabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(mListener != null)
                {
                    mListener.onViewPagerPageScrolled(position,positionOffset,positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if(mListener!= null)
                {
                    // old_position is read before it is overwritten, so the listener gets the
                    // index being left. For example, moving from tab 2 to tab 4 reports last_index
                    // 2 and then stores 4. The update happens only while a listener is set.
                    String nextTypeId = tabPagerAdapter.getTypeItem(position).typeId;
                    String nextTypeName = tabPagerAdapter.getTypeItem(position).typeName;
                    mListener.onViewPagerPageSelected(nextTypeId,nextTypeName,old_position);
                    old_position = position;
                }

            }


            @Override
            public void onPageScrollStateChanged(int state) {

                if(mListener != null)
                {
                    mListener.onViewPagerPageScrollStateChanged(state);
                }
            }
        });
        recycleTabView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(mListener != null)
                {
                    mListener.onTabScrolled(recyclerView,dx,dy);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(mListener != null)
                {
                    mListener.onTabScrollStateChanged(recyclerView,newState);
                }
            }
        });
    }

    /** 设置切换的条目
     * @param selectID */
    public void setCategoryListData(final List<BookShelfTabItem> items, final String selectID)
    {
        // Returns quietly if the views were not set up. The rest is posted to the main thread, so
        // the items and the selection appear after this call returns.
        if(tabPagerAdapter == null || tabViewPager == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tabPagerAdapter.addAll(items);
                tabPagerAdapter.notifyDataSetChanged();
                int i=0;
                boolean hit=false;
                // Finds the index of selectID among the items. With typeIds [a, b, c] and selectID
                // b the index is 1; an id that matches nothing falls back to 0.
                for (BookShelfTabItem item : items) {
                    if(selectID.equals(item.typeId)){
                        hit=true;
                        break;
                    }
                    i++;
                }
                if (!hit){
                    i=0;
                }
                // old_position is set to the chosen index before the jump, so the next page
                // selection reports this tab as last_index.
                old_position = i;
                recycleTabView.setCurrentItem(i,false);
            }
        });

    }

    /**
     * Works like the two-argument overload, but also replaces the tab strip's adapter with one
     * built for the given tab width before the tab is selected.
     */
    public void setCategoryListData(final List<BookShelfTabItem> items, final String selectID , final int tabWidth)
    {
        if(tabPagerAdapter == null || tabViewPager == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tabPagerAdapter.addAll(items);
                tabPagerAdapter.notifyDataSetChanged();
                CloudTabAdapter mAdapter = new CloudTabAdapter(mContext,tabViewPager,tabWidth);
                recycleTabView.setUpWithAdapter(mAdapter);
                int i=0;
                boolean hit=false;
                for (BookShelfTabItem item : items) {
                    // Picks the first item whose typeId equals selectID.
                    if(selectID.equals(item.typeId)){
                        hit=true;
                        break;
                    }
                    i++;
                }
                if (!hit){
                    i=0;
                }

                old_position = i;
                recycleTabView.setCurrentItem(i,false);
            }
        });

    }

    /**
     * Loads items with no chosen tab. The ViewPager adapter is set again, a fresh tab adapter is
     * attached, and the first tab is selected. old_position is left unchanged.
     */
    public void setCategoryListData(final List<BookShelfTabItem> items)
    {
        if(tabPagerAdapter == null || tabViewPager == null)
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tabPagerAdapter.addAll(items);
                tabPagerAdapter.notifyDataSetChanged();
                tabViewPager.setAdapter(tabPagerAdapter);
                CloudTabAdapter mAdapter = new CloudTabAdapter(getContext(),tabViewPager);
                if(recycleTabView != null) {
                    recycleTabView.setUpWithAdapter(mAdapter);
                    recycleTabView.setCurrentItem(0,false);
                }
            }
        });

    }

    public void setListener(ShelfCategoryListListener listener)
    {
        this.mListener = listener;
    }


    /**
     * Takes over the list's scroll and touch listeners, so any listeners set on the list earlier
     * are replaced. Scroll events are passed on to mListener, while touch events only record the
     * down position.
     */
    public void setListView(ListView v)
    {
        v.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (v.getFirstVisiblePosition() == 0))
                {
                    View firstVisibleItemView = v.getChildAt(0);
                    if ((firstVisibleItemView != null) && (firstVisibleItemView.getTop() == v.getPaddingTop())) {}
                }
                if(mListener != null)
                {
                    mListener.onScrollStateChanged(view,scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ShelfCategoryListLayoutV5.this.firstVisibleItem = firstVisibleItem;
                if(mListener != null)
                {
                    mListener.onScroll( view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        v.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        mListViewDownY = (int)event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if ((ShelfCategoryListLayoutV5.this.firstVisibleItem > 0) && (mListViewDownY > 0) && (event.getY() < mListViewDownY))
                        {
                        }else if ((mListViewDownY > 0) && (event.getY() > mListViewDownY))
                        {
                        } else if (ShelfCategoryListLayoutV5.this.firstVisibleItem == 0){
                        }
                        // If a move arrives with no recorded down position, for example after
                        // ACTION_UP reset it to 0, the Y of that move becomes the new reference.
                        if (mListViewDownY == 0) {
                            mListViewDownY = (int)event.getY();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mListViewDownY = 0;
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        mListViewDownY = (int)event.getY();
                        break;

                }
                // Returning false leaves the touch unconsumed, so the list still scrolls normally.
                return false;
            }

        });
    }

    public void setHasParentContainer(boolean isAdContainer)
    {
        this.hasParentContainer = isAdContainer;
    }

    /**
     * Slides the bar by the recycle_tab_height dimension over 200 ms. Showing animates
     * translationY from minus that height to 0, and hiding does the reverse. The show/hide
     * listener is notified first, even when the state does not change.
     */
    public void showTablbar(boolean show)
    {
        if (mShowHideListener != null){
            mShowHideListener.onShelfCategoryShowHide(show);
        }
        if(show && !isShowTabbar)
        {
            ObjectAnimator animation = ObjectAnimator.ofFloat(
                    hasParentContainer ? this.getParent() :this, "translationY",
                    -(int) getResources().getDimension(R.dimen.recycle_tab_height), 0);
            animation.setDuration(200).start();
            isShowTabbar = true;
        }
        else
        if(!show && isShowTabbar)
        {
            ObjectAnimator animation = ObjectAnimator.ofFloat(
                    hasParentContainer ? this.getParent() :this, "translationY", 0,
                    -(int) getResources().getDimension(R.dimen.recycle_tab_height));
            animation.setDuration(200).start();
            isShowTabbar = false;
        }

    }

    public int getTabListOldPosition()
    {
        return old_position;
    }

    /**
     * Ignored until a tab adapter is attached; init attaches one, and the overloads that build a
     * new adapter attach it again.
     */
    public void setTabListPosition(int position)
    {
        if(null!= recycleTabView && recycleTabView.getAdapter() != null)
        {
            recycleTabView.setCurrentItem(position,false);
        }
    }
    /**
     * Returns the pager adapter's item list, or null only if the adapter was never created.
     */
    public List<BookShelfTabItem> getItems() {
        if (tabPagerAdapter != null) {
            return tabPagerAdapter.getItems();
        }
        return null;
    }

}
