/*
 * Shows a list of blog articles followed by one footer row, loading each cover with Glide and a
 * follow icon for OMIA articles. setData copies the articles, reads the current user's subscribed
 * unique ids from the book database and refreshes every row. onBindViewHolder then matches each
 * OMIA article's book id plus article id against those ids to choose a filled or empty icon. Row
 * and icon taps go to the BlogArticleListener. The list shows no rows until setData supplies a
 * non-empty list.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.squareup.picasso.Callback;

import java.util.ArrayList;

public class BlogArticleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder when an item row is created, and used by Glide
     * in onBindViewHolder; a holder is always created before it is bound, so it is set by then.
     */
    private Context mContext;
    /**
     * Unique ids (book id followed by article id) of the user's subscribed entries, rebuilt on
     * each setData; it stays null until the first call, and no row is bound before then because
     * the article list starts empty.
     */
    private ArrayList<String> mSubscriptionUniqueIdList;
    protected boolean isBusy;
    private BlogArticleListener mListener;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;
    private ArrayList<BlogArticleFragment.Article> mBlogArticleList = new ArrayList<>();

    public void setBlogArticleListener(BlogArticleListener listener) {
        mListener = listener;
    }

    public interface BlogArticleListener {
        void onOpenArticle(String articleId, String articleUrl, String bookId, BlogArticleFragment.ArticleIntent articleIntent);
        void onFollowArticle(String articleId, String articleUrl, String bookId, BlogArticleFragment.ArticleIntent articleIntent);
    }

    public BlogArticleRecyclerViewAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_article_header_item, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            mContext = parent.getContext();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blog_article_v5, parent, false);
            holder = new ItemViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_article_footer_item, parent, false);
            holder = new FooterViewHolder(view);
        } else {
            // getItemViewType returns only item or footer types, so any other type reaching here
            // is a programming error.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The footer holder has nothing to bind; only article rows are filled.
        if (holder instanceof ItemViewHolder) {
            BlogArticleFragment.Article article = mBlogArticleList.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            viewHolder.summary.setText(article.getArticleTitle());
            viewHolder.name.setText(article.getArticleExcerpt());

            final String articleImage = article.getArticleImageUrl();

            // A non-empty URL is loaded with the white cover as both fallback and error image; a
            // null or empty URL loads that drawable directly, so a recycled view does not keep a
            // previous article's cover.
            if (articleImage != null && articleImage.length() > 0) {
                RequestOptions options =  new RequestOptions()
                        .centerCrop().fallback(R.drawable.cover_white_bg).error(R.drawable.cover_white_bg);

                Glide.with(mContext)
                        .load(articleImage).apply(options)
                        .into(viewHolder.cover);
            } else {
                RequestOptions options =  new RequestOptions()
                        .centerCrop();
                Glide.with(mContext)
                        .load(R.drawable.cover_white_bg).apply(options)
                        .into(viewHolder.cover);
            }


            BlogArticleFragment.ArticleIntent intent = article.getArticleIntent();
            // Only OMIA articles get a follow icon; other intents hide it, which also resets
            // visibility left over from a recycled row.
            if (intent == BlogArticleFragment.ArticleIntent.OMIA) {
                viewHolder.follow.setVisibility(View.VISIBLE);
                // E-paper mode uses the _e icon set; in both modes the filled icon means the book
                // id joined with the article id was found among the subscribed ids loaded by
                // setData.
                if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                    viewHolder.follow.setImageResource(
                            mSubscriptionUniqueIdList.contains(article.getBookId() + article.getArticleId()) ?
                                    R.drawable.icon_favor_e : R.drawable.icon_unfavor_e);
                } else {
                    viewHolder.follow.setImageResource(
                            mSubscriptionUniqueIdList.contains(article.getBookId() + article.getArticleId()) ?
                                    R.drawable.icon_favor : R.drawable.icon_unfavor);
                }
                viewHolder.follow.setOnClickListener((view) -> {
                    String order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ?
                            "true" : "false";
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    // Appends the session key and paid flag, using & when the URL already has a
                    // query: "/post?id=7" with session S for an unpaid user becomes
                    // "/post?id=7&sessionKey=S&order=false".
                    String url = article.getArticleUrl() + (article.getArticleUrl().contains("?") ? "&" : "?") + "sessionKey=" + sessionId + "&order=" + order;
                    // An empty article URL suppresses the follow callback.
                    if (article.getArticleUrl().length() != 0) {
                        mListener.onFollowArticle(article.getArticleId(), url, article.getBookId(), intent);
                    }
                });
            } else {
                viewHolder.follow.setVisibility(View.GONE);
            }

            // Needs a listener from setBlogArticleListener before any tap, since mListener is
            // called directly; opening passes the raw article URL, without the session parameters
            // the follow path adds.
            viewHolder.rootView.setOnClickListener((view) -> {
                mListener.onOpenArticle(article.getArticleId(), article.getArticleUrl(), article.getBookId(), intent);
            });
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView cover;
        TextView summary;
        TextView name;
        ImageView follow;

        public ItemViewHolder(View view) {
            super(view);
            rootView = view;
            cover = (ImageView) view.findViewById(R.id.item_cover);
            summary = (TextView) view.findViewById(R.id.item_summary);
            name = (TextView) view.findViewById(R.id.item_name);
            follow = (ImageView) view.findViewById(R.id.item_follow);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with 3 articles getItemCount is 4, positions 0 to 2 are
        // items and 3 is the footer.
        if (position == (getItemCount() - 1)) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows at all, not even the footer.
        if (null == mBlogArticleList || mBlogArticleList.isEmpty()) {
            return 0;
        } else {
            return mBlogArticleList.size() + 1;
        }
    }

    /**
     * data must be non-null; its elements are copied into the adapter's own list, so later changes
     * to the passed list do not change the rows.
     */
    public void setData(ArrayList<BlogArticleFragment.Article> data) {
        mBlogArticleList.clear();
        mBlogArticleList.addAll(data);

        String userName = SystemManager.getInstance().getCurrentUser();
        // Each row of the cursor for the current user and type "2" adds its uniqueId column to the
        // subscription list; the cursor is closed whether or not it had rows.
        Cursor cursor = BookDBManager.getInst().getOrderBookByType(userName, "2");
        ArrayList<String> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            int columnUniqueIndex = cursor.getColumnIndex("uniqueId");
            do {
                list.add(cursor.getString(columnUniqueIndex));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        mSubscriptionUniqueIdList = list;

        // Refreshes every row so the follow icons reflect the new subscription ids.
        notifyDataSetChanged();
    }

    /**
     * When isBusy is false, loads coverUrl with ShePicasso behind the white placeholder; on
     * failure ImageLoader retries with half the given size, integer-divided, so 300 by 401 becomes
     * 150 and 200. A null or empty URL hides the view, and any exception is printed and swallowed.
     */
    @Deprecated
    protected void loadImage(final String coverUrl, View view, final ImageView coverView, int picWidth, int picHeight) {
        try {
            if (!isBusy) {
                LogUtil.i("ShePicasso.getInstance().load : " + coverUrl);
                if (coverUrl != null && coverUrl.length() > 0) {
                    ShePicasso.getInstance().load(coverUrl)
                            .placeholder(R.drawable.cover_white_bg).into(coverView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            ImageLoader.getInstance(mContext).DisplayImage(coverUrl, R.drawable.cover_white_bg, coverView, new float[]{picWidth/2, picHeight/2});
                        }
                    });
                    coverView.setVisibility(View.VISIBLE);
                } else {
                    coverView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
