/*
 * Shows audiobooks as cover tiles, each with a title and a follow icon, and adds mSpanCount footer
 * cells after them. setData replaces the book list, reloads the current user's subscribed unique
 * ids from the book database and refreshes every position. onBindViewHolder then sizes each tile
 * from the screen width, loads its cover through Glide and picks the follow icon by checking that
 * id list. Taps on the follow icon or on the tile go to the AudioBookAdapterListener, if one is
 * set. The span count is three on pads and two otherwise, and it sets both the footer count and
 * the tile width.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.github.jimcoven.view.JCropImageView;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

public class AudioBookRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;

    private Context mContext;
    private final ArrayList<AudioBookFragment.AudioBook> mAudioBookList = new ArrayList<>();
    private ArrayList<String> mSubscriptionUniqueIdList;
    private boolean mIsPad;
    /**
     * Number of columns per row; it is also the number of trailing footer positions and the
     * divisor of the tile width.
     */
    private int mSpanCount;

    /**
     * These are set when a header or footer holder is created. A non-null mHeaderView shifts item
     * positions back by mSpanCount.
     */
    private HeaderViewHolder mHeaderView;
    private FooterViewHolder mFooterView;

    private AudioBookAdapterListener mListener;
    protected boolean isBusy;

    public AudioBookRecyclerViewAdapter(Activity context) {
        mContext = context;
        // A device counts as a pad when IS_EINK_AS_PAD is set or SystemManager reports a pad.
        mIsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        mSpanCount = mIsPad ? 3 : 2;
    }

    public void setAudioBookListener(AudioBookAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType comes from getItemViewType. Header and footer holders are kept in fields, and
        // any other value throws.
        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_book_header_item, parent, false);
            holder = new HeaderViewHolder(itemView);
            mHeaderView = (HeaderViewHolder) holder;
        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_book_item, parent, false);
            holder = new ItemViewHolder(itemView);
        } else if (viewType == TYPE_FOOTER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_book_footer_item, parent, false);
            holder = new FooterViewHolder(itemView);
            mFooterView = (FooterViewHolder) holder;
        } else {
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only item holders are bound with data; header and footer holders fall through untouched.
        if (holder instanceof ItemViewHolder) {
            if (getItemViewType(position) == TYPE_HEADER) {
                // header
                return;
            }
            if (getItemViewType(position) == TYPE_FOOTER) {
                // footer
                return;
            }

            // item
            AudioBookFragment.AudioBook audioBook;
            // Positions map straight onto mAudioBookList unless a header holder exists, in which
            // case the first mSpanCount positions are taken as header cells.
            if (mHeaderView != null) {
                audioBook = mAudioBookList.get(position - mSpanCount);
            } else {
                audioBook = mAudioBookList.get(position);
            }
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.title.setText(audioBook.getTitle());

            String coverUrl = audioBook.getCoverUrl();

            // This is the horizontal space the tiles do not use: 20 dp on phones or 40 dp on pads,
            // plus 56 dp. On a 1080 px wide phone screen where 76 dp converts to 228 px, each of
            // the 2 tiles is (1080 - 228) / 2 = 426 px wide.
            int marginPixel = mIsPad ? 20 + 20 : 20;
            int dp = marginPixel + 56;
            int pixel = SystemManager.getInstance().convertDpToPixel(dp);
            int itemWidth = (SystemManager.getInstance().getScreenWidth() - pixel) / mSpanCount;
            ViewGroup.LayoutParams layoutParams = itemViewHolder.main_container.getLayoutParams();
            ViewGroup.LayoutParams imageViewLayoutParams = itemViewHolder.cover.getLayoutParams();
            ViewGroup.LayoutParams coverLayoutParams = itemViewHolder.coverLayout.getLayoutParams();
            if (mIsPad) {
                layoutParams.width = itemWidth;
                imageViewLayoutParams.width = itemWidth;
                // iPad, h:w = 147:110
                imageViewLayoutParams.height = (int) ((float) itemWidth * 147f / 110f);

                coverLayoutParams.width = itemWidth;
                coverLayoutParams.height = imageViewLayoutParams.height;
                // The container is as tall as the cover plus 40 dp converted to pixels.
                layoutParams.height = coverLayoutParams.height + SystemManager.getInstance().convertDpToPixel(40);
            } else {
                layoutParams.width = itemWidth;
                imageViewLayoutParams.width = itemWidth;
                // iPhone, h:w = 4:3
                imageViewLayoutParams.height = (int) ((float) itemWidth * 4f / 3f);

                coverLayoutParams.width = itemWidth;
                coverLayoutParams.height = imageViewLayoutParams.height;
                layoutParams.height = coverLayoutParams.height + SystemManager.getInstance().convertDpToPixel(40);
            }

            // The adjusted params are set back explicitly so the views lay out again at the new
            // sizes.
            itemViewHolder.main_container.setLayoutParams(layoutParams);
            itemViewHolder.cover.setLayoutParams(imageViewLayoutParams);
            itemViewHolder.coverLayout.setLayoutParams(coverLayoutParams);
            // Glide gets the computed tile size through override, so covers are decoded at the
            // size shown. A null URL, an empty URL and a failed load all end on def_chapter.
            if (coverUrl != null && coverUrl.length() > 0) {
                Glide.with(mContext)
                        .load(coverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(imageViewLayoutParams.width, imageViewLayoutParams.height)
                        .into(itemViewHolder.cover);
            } else {
                Glide.with(mContext)
                        .load(R.drawable.def_chapter)
                        .override(imageViewLayoutParams.width, imageViewLayoutParams.height)
                        .into(itemViewHolder.cover);
            }

            String productId = audioBook.getProductId();
            String uniqueId = audioBook.getUniqueId();
            // This relies on setData having built mSubscriptionUniqueIdList, which holds because
            // item positions exist only after setData has filled mAudioBookList. E-paper mode
            // picks the _e icon variants.
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                itemViewHolder.follow.setImageResource(mSubscriptionUniqueIdList.contains(uniqueId) ? R.drawable.icon_follow_e : R.drawable.icon_unfollow_e);
            } else {
                itemViewHolder.follow.setImageResource(mSubscriptionUniqueIdList.contains(uniqueId) ? R.drawable.icon_follow : R.drawable.icon_unfollow);
            }

            // productId and categoryId are captured at bind time, but mListener is read at click
            // time, so a listener set later still receives taps.
            itemViewHolder.follow.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClickFollow(productId);
                }
            });

            String categoryId = audioBook.getCategoryId();
            itemViewHolder.rootView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onClickBook(categoryId, productId);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only footer and item types are returned, and the last mSpanCount positions are footers.
        // With 5 books and a span of 2, getItemCount is 7 and positions 5 and 6 are footers.
        if (position >= getItemCount() - mSpanCount)
            return TYPE_FOOTER;
        else
            return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Even an empty list yields mSpanCount positions, all of them footers.
        return mAudioBookList.size() + mSpanCount;
    }

    public void setData(ArrayList<AudioBookFragment.AudioBook> audioBookList) {
        mAudioBookList.clear();
        mAudioBookList.addAll(audioBookList);

        String zbiUser = SystemManager.getInstance().getCurrentUser();
        // The rows returned for the current user with type "1" supply the uniqueId values that
        // mark a tile as followed.
        Cursor subscriptionBooks = BookDBManager.getInst().getOrderBookByType(zbiUser, "1");
        ArrayList<String> subscriptionUniqueIdList = new ArrayList<>();
        // moveToFirst returns false on an empty cursor, which leaves the list empty. The cursor is
        // closed in every case before the new list replaces the old one.
        if (subscriptionBooks != null && subscriptionBooks.moveToFirst()) {
            int uniqueIdIndex = subscriptionBooks.getColumnIndex("uniqueId");
            do {
                String uniqueId = subscriptionBooks.getString(uniqueIdIndex);
                subscriptionUniqueIdList.add(uniqueId);
            } while (subscriptionBooks.moveToNext());
        }
        if (subscriptionBooks != null) {
            subscriptionBooks.close();
        }
        mSubscriptionUniqueIdList = subscriptionUniqueIdList;

        // Every position is refreshed, because both the books and the subscription set may have
        // changed.
        notifyDataSetChanged();
    }

    /**
     * Does nothing while isBusy. A null or empty URL hides the image; otherwise Picasso loads it
     * over a white placeholder. On error, ImageLoader retries the same URL with half the given
     * size, using integer halves, so 301 becomes 150. Any exception is printed and swallowed.
     */
    @Deprecated
    protected void loadImage(final String coverUrl, final View coverbg, final ImageView img, final int picWidth, final int picHeight) {
        try {
            if (!isBusy) {
                LogUtil.i("ShePicasso.getInstance().load : " + coverUrl);
                if (coverUrl != null && coverUrl.length() > 0) {
                    ShePicasso.getInstance().load(coverUrl).placeholder(R.drawable.cover_white_bg)
                            .into(img, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    ImageLoader.getInstance(mContext).DisplayImage(coverUrl, R.drawable.cover_white_bg, img, new float[]{picWidth / 2, picHeight / 2});
                                }

                            });
                    img.setVisibility(View.VISIBLE);
                } else {
                    // hide imageview
                    img.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives taps on the follow icon and on the tile, carrying the ids captured when the tile
     * was bound.
     */
    public interface AudioBookAdapterListener {
        void onClickFollow(String productId);

        void onClickBook(String categoryId, String productId);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the tile's views once per holder so that binding does not repeat findViewById.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        RelativeLayout main_container;
        JCropImageView cover;
        TextView title;
        RelativeLayout coverLayout;
        ImageView follow;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            main_container = (RelativeLayout) rootView.findViewById(R.id.main_container);
            cover = (JCropImageView) rootView.findViewById(R.id.iv_audio_book_item_cover);
            title = (TextView) rootView.findViewById(R.id.tv_audio_book_item_title);
            follow = (ImageView) rootView.findViewById(R.id.iv_audio_book_item_follow);
            coverLayout = (RelativeLayout) rootView.findViewById(R.id.audio_book_cover_layout);
            ImageView shadow = (ImageView) rootView.findViewById(R.id.audio_book_cover_shadow);
        }
    }


}
