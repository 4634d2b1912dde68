/*
 * Shows recommended blog posts in a RecyclerView, with an optional caller-supplied header view at
 * position 0 and an optional footer view at the end. getItemCount and getItemViewType derive the
 * layout from whether mHeaderView and mFooterView are set. onBindViewHolder subtracts one from the
 * position when a header exists to index the data list. Each bound row stores that data index as
 * its tag, which ViewHolder.onClick reads to report the post's id, book id and guid to the
 * OnItemClickListener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerRecommendData;

import java.util.ArrayList;
import java.util.List;

public class BlogRecommendListAdapter extends RecyclerView.Adapter<BlogRecommendListAdapter.ViewHolder> {

    /**
     * Non-null after construction, as the constructor replaces null with an empty list; setData
     * assigns its argument directly.
     */
    private List<ServerRecommendData.RecommendData> mRecommendDataList;
    private OnItemClickListener mOnItemClickListener;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_NORMAL = 2;
    private View mHeaderView;
    private View mFooterView;

    /**
     * Set by setFooterView and cleared by removeFooterView, so a second removal does nothing.
     */
    private boolean isFooterExist = false;


    /**
     * Both come from the same dimension in onCreateViewHolder, so covers are resized into a square
     * box.
     */
    private int mItemWidth;
    private int mItemHeight;

    public BlogRecommendListAdapter(List<ServerRecommendData.RecommendData> list, OnItemClickListener onItemClickListener) {

        mRecommendDataList = list;
        if (mRecommendDataList == null) {
            mRecommendDataList = new ArrayList<>();
        }
        mOnItemClickListener = onItemClickListener;
    }

    private Context mContext;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders wrap the single caller-supplied view instead of inflating a
        // layout.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new ViewHolder(mHeaderView);
        }
        if(mFooterView != null && viewType == TYPE_FOOTER){
            return new ViewHolder(mFooterView);
        }

        mContext = parent.getContext();
        // Recomputed each time a normal row is created; both values pass through
        // SystemManager.convertDpToPixel.
        mItemWidth = SystemManager.getInstance().convertDpToPixel(mContext.getResources().getDimension(R.dimen.blog_recommend_list_item_height));
        mItemHeight = SystemManager.getInstance().convertDpToPixel(mContext.getResources().getDimension(R.dimen.blog_recommend_list_item_height));

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_blog_recommend_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            // 如果是空集合，则调用全量更新onBindViewHolder(holder, position)
            onBindViewHolder(holder, position);
        } else {
            ServerRecommendData.RecommendData recommendData = mRecommendDataList.get(position);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Header and footer rows have no bound fields; only normal rows are filled.
        if(getItemViewType(position) == TYPE_NORMAL) {
            // With a header, adapter position 1 maps to data index 0: two items plus a header sit
            // at positions 1 and 2 for indexes 0 and 1.
            int dataPos = mHeaderView != null ? position - 1 : position;
            holder.mNameTv.setText(mRecommendDataList.get(dataPos).getPost_title());
            holder.mDescTv.setText(mRecommendDataList.get(dataPos).getPost_excerpt());

            String coverifage = mRecommendDataList.get(dataPos).getPic();
            // An empty picture URL loads the white cover at the same size, so a recycled row drops
            // its old image.
            if (coverifage.length() > 0) {
                RequestOptions options = new RequestOptions()
                        .override(mItemWidth, mItemHeight).centerInside()
                        .fallback(R.drawable.cover_white_bg).error(R.drawable.cover_white_bg);
                Glide.with(mContext)
                        .load(coverifage).apply(options)
                        .into(holder.mArticleIv);
            } else {
                RequestOptions options = new RequestOptions()
                        .override(mItemWidth, mItemHeight).centerInside();
                Glide.with(mContext)
                        .load(R.drawable.cover_white_bg).apply(options)
                        .into(holder.mArticleIv);
            }

            // The stored index is already header-adjusted, so onClick can index mRecommendDataList
            // directly.
            holder.itemView.setTag(dataPos);
        }
    }

    public void setStatus(int positionStart, boolean isChecked) {
        // A non-null payload makes RecyclerView call the three-argument onBindViewHolder with it
        // instead of doing a full rebind.
        notifyItemChanged(positionStart, 1);
    }

    public void setData(List<ServerRecommendData.RecommendData> recommendDataList) {
        mRecommendDataList = recommendDataList;
        notifyDataSetChanged();
    }

    /**
     * 获取头布局
     * @return headerView
     */
    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * 设置头布局
     * @param headerView headerView
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // The field is set first, so getItemCount already counts the header row announced at
        // position 0.
        notifyItemInserted(0);
    }

    /**
     * 获取尾布局
     * @return FooterView
     */
    public View getFooterView() {
        return mFooterView;
    }

    /**
     * 设置尾布局
     *
     * @param footerView footerView
     */
    public void setFooterView(View footerView) {
        mFooterView = footerView;
        // mFooterView is set first so getItemCount includes it: with 5 items and no header the
        // count becomes 6 and position 5 is reported inserted.
        notifyItemInserted(getItemCount() - 1);
        isFooterExist = true;
    }

    /**
     * 移除尾布局
     */
    public void removeFooterView() {
        if (isFooterExist) {
            // The footer position is taken before clearing the field, since afterwards
            // getItemCount would be one smaller.
            int footerPos = getItemCount() - 1;
            mFooterView = null;
            notifyItemRemoved(footerPos);
            isFooterExist = false;
        }
    }
    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null && mFooterView == null) {
            return TYPE_NORMAL;
        }
        if (mHeaderView != null && position == 0) {
            return TYPE_HEADER;
        }
        if (mFooterView != null && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // Adds one row for each of header and footer that is set: 4 items with both gives 6.
        if (mHeaderView == null && mFooterView == null) {
            return mRecommendDataList.size();
        } else if (mHeaderView == null && mFooterView != null) {
            return mRecommendDataList.size() + 1;
        } else if (mHeaderView != null && mFooterView == null) {
            return mRecommendDataList.size() + 1;
        } else {
            return mRecommendDataList.size() + 2;
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int id, String bookId, String guid);
    }

    /**
     * Non-static so it can read the adapter's header, footer, data list and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView mNameTv;
        private TextView mDescTv;
        private ImageView mArticleIv;


        public ViewHolder(View itemView) {
            super(itemView);
            // Header and footer views get no child lookups and no click handler, leaving the text
            // and image fields null; onBindViewHolder fills those fields only for normal rows.
            if (itemView == mHeaderView) {
                return;
            }
            if (itemView == mFooterView) {
                return;
            }

            mNameTv = itemView.findViewById(R.id.tv_name);
            mDescTv = itemView.findViewById(R.id.tv_desc);
            mArticleIv = itemView.findViewById(R.id.iv_article_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the data index set in onBindViewHolder, not the adapter position.
            int position = (int) itemView.getTag();
            if (mOnItemClickListener != null) {
                ServerRecommendData.RecommendData recommendData = mRecommendDataList.get(position);
                mOnItemClickListener.onItemClick(recommendData.getId(), recommendData.getBook_id(), recommendData.getGuid());
            }

        }


    }
}
