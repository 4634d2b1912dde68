/*
 * Builds the tab strip for a ViewPager on top of RecyclerTabLayout, with one tab per page of the
 * pager's TabPagerAdapter. Each tab shows that page's type name and an optional count badge. The
 * tab at the current indicator position is bold and uses the selected colour. Tapping a tab first
 * notifies the optional adapterListener and then jumps the pager to that page without animation.
 * The pager must already hold a TabPagerAdapter when this adapter is built, because the
 * constructors cast and cache it once.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.recyclertablayout.RecyclerTabLayout;

public class CloudTabAdapter extends RecyclerTabLayout.Adapter<CloudTabAdapter.ViewHolder> {

    private Context ctx;
    private adapterListener mListener;
    private TabPagerAdapter mAdapater;
    /**
     * Every tab shares this width; it stays WRAP_CONTENT unless the second constructor gets a
     * positive width.
     */
    private int mCustomWidth = RecyclerView.LayoutParams.WRAP_CONTENT;

    public CloudTabAdapter(Context context, ViewPager pager) {
        super(pager);
        ctx = context;
        // mViewPager is the inherited field set by super(pager). If it is null, mAdapater stays
        // null, and both getItemCount and onBindViewHolder read from it.
        if (mViewPager != null) {
            mAdapater = (TabPagerAdapter) mViewPager.getAdapter();
        }
    }

    public CloudTabAdapter(Context context, ViewPager pager, int customWidth) {
        super(pager);
        ctx = context;
        if (mViewPager != null) {
            mAdapater = (TabPagerAdapter) mViewPager.getAdapter();
        }
        // Zero or negative widths keep WRAP_CONTENT, so the negative LayoutParams constants such
        // as MATCH_PARENT cannot be passed in here.
        if (customWidth > 0) {
            mCustomWidth = customWidth;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommand_article_tab, parent, false);

        RelativeLayout rel_tab_layout = (RelativeLayout) itemView.findViewById(R.id.recommand_article_tab_layout);
        ViewGroup.LayoutParams lp = rel_tab_layout.getLayoutParams();
        // The width is written into the inflated layout's own params before the holder is built,
        // so each tab created gets the same width.
        lp.width = mCustomWidth;
        rel_tab_layout.requestLayout();

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A tab position is used directly as the pager page index, so tab order always matches
        // page order.
        BookShelfTabItem item = mAdapater.getTypeItem(position);
        holder.title.setText(item.typeName);

        SpannableString spanString = null;

        spanString = new SpannableString(item.typeName);
        // The recommend-to-buy category keeps its own colour whether or not it is selected; only
        // the bold span shows its selection. Other tabs switch between the selected and unselected
        // colours.
        if (item.typeId.equals(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY)) {
            if (position == getCurrentIndicatorPosition()) {
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_buyrecommend));
            } else {
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_buyrecommend));
            }
        } else {
            if (position == getCurrentIndicatorPosition()) {
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_select));
            } else {
                holder.title.setTextColor(ctx.getResources().getColor(R.color.list_text_color_unselect));
            }
        }

        holder.title.setText(spanString);

        // Badge rule, traced: tipsCount 5 shows "5", 150 shows "N", and 0 or less hides the badge
        // and resets its text to "0".
        if (item.tipsCount > 0) {
            String tipsCountStr = "";
            if (item.tipsCount > 99) {
                tipsCountStr = "N";
            } else {
                tipsCountStr = String.valueOf(item.tipsCount);
            }

            holder.tipsCount.setText(tipsCountStr);
            holder.tipsCount.setVisibility(View.VISIBLE);
        } else {

            holder.tipsCount.setText("0");
            holder.tipsCount.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The tab count follows the pager adapter's page count, so tabs and pages stay one to one.
        return mAdapater.getCount();
    }

    public void setListener(adapterListener listener) {
        mListener = listener;
    }

    /**
     * Callback for tab taps; it receives the tapped adapter position before the pager moves.
     */
    public interface adapterListener {
        public void tabClick(int index);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView tipsCount;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            tipsCount = (TextView) itemView.findViewById(R.id.tab_tips_count);

            // The click listener is attached once per holder and reads getAdapterPosition at click
            // time, so it still works after the holder is rebound to another tab.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.tabClick(getAdapterPosition());
                    }
                    // smoothScroll is false, so the pager jumps straight to the tapped page.
                    getViewPager().setCurrentItem(getAdapterPosition(), false);
                }
            });
        }
    }
}
