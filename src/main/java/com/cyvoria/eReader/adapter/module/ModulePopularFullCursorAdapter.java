package com.cyvoria.eReader.adapter.module;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

/**
 * Full-page grid of one kind of the popular ranking (books, audio or OMIA, by the "type" column:
 * 0 book, 1 audio, else OMIA). With showRanking each of the first 20 rows carries its rank icon.
 */
public class ModulePopularFullCursorAdapter extends ModuleFullRecyclerViewAdapter {

    private static final int[] RANKING_IMAGES = {
            R.drawable.top01, R.drawable.top02, R.drawable.top03, R.drawable.top04, R.drawable.top05,
            R.drawable.top06, R.drawable.top07, R.drawable.top08, R.drawable.top09, R.drawable.top10,
            R.drawable.top11, R.drawable.top12, R.drawable.top13, R.drawable.top14, R.drawable.top15,
            R.drawable.top16, R.drawable.top17, R.drawable.top18, R.drawable.top19, R.drawable.top20};

    private ModulePopularBookListener bookListener;
    private ModulePopularAudioListener audioListener;
    private ModulePopularOmiaListener omiaListener;
    private boolean mShowRanking = false;

    int indextype;
    int indexbookId;
    int indexcategoryId;
    int indexISBNId;
    int indexbookCoverLargeURL;
    int indexformat;
    int indexbook_orderTime;
    int indexori_categoryId;
    int indexproduct_id;
    int indexproduct_name;
    int indexcover_path;
    int indexpackageId;
    int indexarticle_id;
    int indeximage_url;
    int indexproject_and_article_title;
    int indexauthor_name_and_title;
    int indexIsSubscription;

    public ModulePopularFullCursorAdapter(Context context, Cursor c, ModulePopularBookListener bookListener,
                                          ModulePopularAudioListener audioListener, ModulePopularOmiaListener omiaListener, DATA_TYPE type) {
        super(context, c, type);
        this.bookListener = bookListener;
        this.audioListener = audioListener;
        this.omiaListener = omiaListener;
    }

    /**
     * 設定是否要顯示Ranking
     */
    public void showRanking(boolean showRanking) {
        mShowRanking = showRanking;
    }

    @Override
    int getItemLayout() {
        return R.layout.module_alltype_item_v2_space;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        int type = cursor.getInt(indextype);
        boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        int cellWidth = (SystemManager.getInstance().getScreenWidth()
                - SystemManager.getInstance().convertDpToPixel(56 + (20 * (isPad ? 2 : 1)))) / (isPad ? 3 : 2);
        String isSubscription = getString(cursor, indexIsSubscription, "0");
        boolean ePaper = UserPreferencesManager.getInstance().getPrefEPaperMode();
        int followIcon = "0".equalsIgnoreCase(isSubscription)
                ? (ePaper ? R.drawable.icon_unfollow_e : R.drawable.icon_unfollow)
                : (ePaper ? R.drawable.icon_follow_e : R.drawable.icon_follow);
        ImageView rankingImage;

        if (type == 0) {
            mType = DATA_TYPE.BOOK;
            final String bookId = cursor.getString(indexbookId);
            final String categoryId = cursor.getString(indexcategoryId);
            final String isbn = cursor.getString(indexISBNId);
            final AdapterExtraData extraData = new AdapterExtraData();
            extraData.isbn = isbn;
            extraData.isSeriesBook = true;
            extraData.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(isbn);

            showOnly(viewHolder, viewHolder.bookContainer);
            ViewGroup.LayoutParams params = sizeCell(viewHolder.bookContainer, cellWidth, isPad);
            viewHolder.imgFormatPDF.setVisibility(BookShelfLogic.getInstance().isPDFFormat(getString(cursor, indexformat, "0")) ? View.VISIBLE : View.GONE);
            viewHolder.imgBookFollow.setImageResource(followIcon);
            loadCover(cursor.getString(indexbookCoverLargeURL), params, viewHolder.imgBookCover);
            String orderTime = getString(cursor, indexbook_orderTime, "");
            if (orderTime.length() >= 10 && orderTime.substring(0, 10).matches("\\d{4}-\\d{2}-\\d{2}")) {
                viewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                viewHolder.tvOnlineDate.setText(orderTime.substring(0, 10));
            } else {
                viewHolder.tvOnlineDate.setVisibility(View.GONE);
            }
            viewHolder.bookContainer.setOnClickListener(v -> {
                if (bookListener != null) bookListener.onClickBook(categoryId, bookId, extraData);
            });
            viewHolder.imgBookFollow.setOnClickListener(v -> {
                if (bookListener != null) bookListener.onFollowBook(bookId);
            });
            rankingImage = viewHolder.imgBookRanking;
        } else if (type == 1) {
            mType = DATA_TYPE.AUDIO;
            final String productId = cursor.getString(indexproduct_id);
            final String oriCategoryId = cursor.getString(indexori_categoryId);
            final String packageId = cursor.getString(indexpackageId);
            final String productName = cursor.getString(indexproduct_name);

            showOnly(viewHolder, viewHolder.audioContainer);
            ViewGroup.LayoutParams params = sizeCell(viewHolder.audioContainer, cellWidth, isPad);
            viewHolder.imgAudioFollow.setImageResource(followIcon);
            loadCover(cursor.getString(indexcover_path), params, viewHolder.imgAudioCover);
            viewHolder.audioContainer.setOnClickListener(v -> {
                if (audioListener != null) audioListener.onClickAudio(oriCategoryId, productId);
            });
            viewHolder.imgAudioFollow.setOnClickListener(v -> {
                if (audioListener != null) audioListener.onFollowAudio(oriCategoryId, productId, packageId, productName);
            });
            rankingImage = viewHolder.imgAudioRanking;
        } else {
            mType = DATA_TYPE.OMIA;
            final String bookId = cursor.getString(indexbookId);
            final String categoryId = cursor.getString(indexcategoryId);
            final String articleId = getString(cursor, indexarticle_id, "");

            showOnly(viewHolder, viewHolder.omiaContainer);
            viewHolder.imgOmiaFollow.setImageResource(followIcon);
            viewHolder.txOmiaMainLabel.setText(getString(cursor, indexproject_and_article_title, ""));
            viewHolder.txOmiaSubLabel.setText(getString(cursor, indexauthor_name_and_title, ""));
            loadCover(getString(cursor, indeximage_url, null), viewHolder.imgOmiaCover.getLayoutParams(), viewHolder.imgOmiaCover);
            viewHolder.omiaContainer.setOnClickListener(v -> {
                if (omiaListener != null) omiaListener.onClickOMIA(bookId, categoryId, articleId);
            });
            viewHolder.imgOmiaFollow.setOnClickListener(v -> {
                if (omiaListener != null) omiaListener.onFollowOMIA(bookId, categoryId);
            });
            rankingImage = viewHolder.imgOmiaRanking;
        }

        // The rank is the cursor row: row 0 gets top01, and rows from 20 on show none.
        if (mShowRanking && rankingImage != null) {
            int rank = cursor.getPosition();
            if (rank < RANKING_IMAGES.length) {
                rankingImage.setImageResource(RANKING_IMAGES[rank]);
                rankingImage.setVisibility(View.VISIBLE);
            } else {
                rankingImage.setVisibility(View.GONE);
            }
        }
    }

    private static void showOnly(ItemViewHolder viewHolder, View container) {
        viewHolder.bookContainer.setVisibility(container == viewHolder.bookContainer ? View.VISIBLE : View.GONE);
        viewHolder.audioContainer.setVisibility(container == viewHolder.audioContainer ? View.VISIBLE : View.GONE);
        viewHolder.omiaContainer.setVisibility(container == viewHolder.omiaContainer ? View.VISIBLE : View.GONE);
    }

    private static ViewGroup.LayoutParams sizeCell(View container, int cellWidth, boolean isPad) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = cellWidth;
        params.height = (int) (cellWidth * (isPad ? 147.0F / 110.0F : 4.0F / 3.0F)) + SystemManager.getInstance().convertDpToPixel(10.0F);
        container.setLayoutParams(params);
        return params;
    }

    private void loadCover(String url, ViewGroup.LayoutParams params, ImageView target) {
        if (url != null && url.length() > 0) {
            Glide.with(getContext())
                    .load(url)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .override(params.width > 0 ? params.width : 1, params.height > 0 ? params.height : 1)
                    .into(target);
        } else {
            Glide.with(getContext()).clear(target);
            target.setImageResource(R.drawable.def_chapter);
        }
    }

    private static String getString(Cursor cursor, int index, String defaultValue) {
        if (index < 0) return defaultValue;
        String value = cursor.getString(index);
        return value == null ? defaultValue : value;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
            indextype = cursor.getColumnIndexOrThrow("type");
            indexbookId = cursor.getColumnIndexOrThrow("bookId");
            indexcategoryId = cursor.getColumnIndexOrThrow("categoryId");
            indexISBNId = cursor.getColumnIndexOrThrow("ISBNId");
            indexbookCoverLargeURL = cursor.getColumnIndexOrThrow("bookCoverLargeURL");
            indexformat = cursor.getColumnIndex("format");
            indexbook_orderTime = cursor.getColumnIndex("book_orderTime");
            indexori_categoryId = cursor.getColumnIndexOrThrow("ori_categoryId");
            indexproduct_id = cursor.getColumnIndexOrThrow("product_id");
            indexproduct_name = cursor.getColumnIndexOrThrow("product_name");
            indexcover_path = cursor.getColumnIndexOrThrow("cover_path");
            indexpackageId = cursor.getColumnIndexOrThrow("packageId");
            indexarticle_id = cursor.getColumnIndex("article_id");
            indeximage_url = cursor.getColumnIndex("image_url");
            indexproject_and_article_title = cursor.getColumnIndex("project_and_article_title");
            indexauthor_name_and_title = cursor.getColumnIndex("author_name_and_title");
            indexIsSubscription = cursor.getColumnIndex("IsSubscription");
        }
        return super.swapCursor(cursor);
    }

    public interface ModulePopularBookListener {
        void onClickBook(String categoryId, String bookId, AdapterExtraData extraData);

        void onFollowBook(String bookId);
    }

    public interface ModulePopularAudioListener {
        void onClickAudio(String categoryId, String productId);

        void onFollowAudio(String categoryId, String productId, String packageId, String productName);
    }

    public interface ModulePopularOmiaListener {
        void onClickOMIA(String bookId, String categoryId, String articleId);

        void onFollowOMIA(String bookId, String categoryId);
    }
}
