/*
 * Binds a cursor of mixed rows (books, audio products and articles) into a RecyclerView that has
 * one header row at position 0 and then one item per cursor row. swapCursor caches every column
 * index before the base class takes the cursor, and the type-specific onBindViewHolder reads those
 * cached indices. Each row's "type" column decides which of three containers inside the shared
 * item layout is shown. That container is sized from the screen width and the scale chosen in the
 * constructor. Clicks go to a ModulePopularListener. When showRanking(true) has been called, the
 * first twenty rows also get numbered ranking badges.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.github.jimcoven.view.JCropImageView;

/**
 * Every item row inflates the same layout holding book, audio and article containers, and binding
 * hides two of them. Because of this, a recycled holder can move between row types without being
 * inflated again.
 */
public class ModulePopularCursorAdapter extends CursorRecyclerViewAdapter<ModulePopularCursorAdapter.ViewHolder> {

    /**
     * View types from getItemViewType: only position 0 is TYPE_HEADER, and every cursor row is
     * TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Activity activity;
    private ModulePopularListener listener;

    /**
     * Ranking badges exist for cursor positions 0 through 19, one drawable for each. Rows at
     * position 20 and beyond get their badge hidden.
     */
    private static final int RANKING_IMAGE_COUNT = 20;
    /**
     * Read on every bind, so changing it only affects rows bound afterwards.
     */
    private boolean mShowRanking = false;
    private boolean isMixed;
    /**
     * Size multiplier for every item container, fixed in the constructor. It is 1 for mixed lists
     * and larger otherwise, with one value for pads and e-ink-as-pad devices and another for
     * phones.
     */
    private float scale = 1f;

    String ga_category = "";
    String ga_action = "";
    String ga_label = "";

    /*
     * Cursor Index
     *
     * Filled in swapCursor(); getColumnIndexOrThrow throws when a column is missing.
     */
    int indextype;
    /**
     * Each index is an int that stays 0 until the first non-null cursor is swapped in. Binding
     * before then would read column 0 for every field.
     */
    int indexpackageId;
    int indexbookId;
    int indexcategoryId;
    int indexISBNId;
    int indexISBNName;
    int indexallformat;
    int indexbookName;
    int indexbookAuthor;
    int indexbookCP;
    int indexbookCoverURL;
    int indexbookCoverLargeURL;
    int indexbookCoverHugeURL;
    int indexbookCoverGiantURL;
    int indexformat;
    int indexlastModifiedTime;
    int indexbookNamePinyin;
    int indexbookAuthorPinyin;
    int indexbookCPPinyin;
    int indexdescription;
    int indexbookVersion;
    int indexsubCategoryId;
    int indexmultiMedia;
    int indexextraCategoryId;
    int indexttsflag;
    int indexspecial_reader;
    int indexbook_orderTime;
    int indexuniqueId;

    int indexori_categoryId;
    int indexproduct_id;
    int indexproduct_name;
    int indexcover_path;
    int indexauthor;
    int indexauthor_ori;
    int indexcp;
    int indexcp_ori;
    int indexdesc;
    int indexonline_date;
    int indexoffline_date;
    int indexreleased;
    int indeximage_url;
    int indexproject_and_article_title;
    int indexauthor_name_and_title;
    int indexurl;
    int indexproject_title;
    int indexarticle_title;
    int indexauthor_name;
    int indexauthor_title;
    int indexarticle_id;
    int indexproject_tag_id;
    int indexproject_tag_title;
    int indexmission;
    int indexlayer_1_seq;
    int indexIsSubscription;

    /**
     * The scale is computed once here, so a later change in whether the device counts as a pad is
     * not picked up by this adapter. For example, isMixed true gives 1; on a phone with isMixed
     * false it gives 1.098.
     */
    public ModulePopularCursorAdapter(Context context, Cursor cursor, ModulePopularListener listener, Activity activity, boolean isMixed) {
        super(context, cursor);
        this.listener = listener;
        this.activity = activity;
        this.isMixed = isMixed;
        this.scale = isMixed ? 1.f :
                (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) ? 1.618f : 1.098f;
    }

    /**
     * 設定是否要顯示Ranking
     */
    public void showRanking(boolean showRanking) {
        mShowRanking = showRanking;
    }

    /**
     * Header binding is a no-op. For example, adapter position 3 is bound as cursor row 2, because
     * the base class receives position minus one.
     */
    @Override
    public void onBindViewHolder(ModulePopularCursorAdapter.ViewHolder holder, int position) {
        // position 0 is the header, so cursor rows start at position 1
        if (!isPositionHeader(position)) {
            super.onBindViewHolder(holder, position - 1);
        }
    }

    /**
     * Reads the cursor at the row the base class has moved to and picks a layout by the "type"
     * column: 0 is a book, 1 is an audio product, and anything else is treated as an article. Each
     * branch resets container visibility, sizes its container, sets the follow icon, loads the
     * cover, and attaches click handlers that capture this row's values. After the branch, all
     * follow icons are set to GONE for every row, and ranking badges are applied last.
     */
    @Override
    public void onBindViewHolder(final ModulePopularCursorAdapter.ViewHolder holder, final Cursor cursor) {
        //向ViewHolder中填充的時候需有一個寬高（這裡寬固定，高自適應），這樣才顯示的出來圖片，文字。這裡的Ｗ/Ｈ就是計算出來的
        final String isbn = cursor.getString(indexISBNId);

        // Built fresh for each bind and captured by the book click lambda. The book listener
        // therefore receives the ISBN and 18X flag of the row that was bound. isSeriesBook is
        // always true here.
        AdapterExtraData extra = new AdapterExtraData();
        extra.isbn = isbn;
        extra.is18X = false;
        extra.isSeriesBook = true;

        int type = cursor.getInt(indextype);
        // Every size below is a fraction of this width, so item sizes follow the device screen and
        // not the RecyclerView's width.
        int screenWidth = SystemManager.getInstance().getScreenWidth();
        if (type == 0) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // The holder may have last shown an audio or article row, so the other containers are
            // hidden before the book container is made visible.
            if (itemViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.audioContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.omiaContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.bookContainer.getVisibility() == View.GONE) {
                itemViewHolder.bookContainer.setVisibility(View.VISIBLE);
            }

            String bookId = cursor.getString(indexbookId);
            String bookName = cursor.getString(indexbookName);
            String categoryId = cursor.getString(indexcategoryId);
            String bookCoverLargeURL = cursor.getString(indexbookCoverLargeURL);
            String IsSubscription = cursor.getString(indexIsSubscription);
            String format = "0";
            // Stays "0" only when the index is -1. With getColumnIndexOrThrow, the index comes
            // from a column that was found.
            if ((indexformat > (-1))) {
                format = cursor.getString(indexformat);
            }

            // The row is flagged 18X if either its category id or its ISBN passes the check. The
            // flag only travels to onClickBook through extra.
            if (BookDBManager.is18xCategoryOrIsbn(categoryId) ||
                    BookDBManager.is18xCategoryOrIsbn(isbn)) {

                extra.is18X = true;
            }

            //set layout for every book item
            ViewGroup.LayoutParams mainContainer_lp = itemViewHolder.bookContainer.getLayoutParams();
            // Phone example with screenWidth 1080 and scale 1.098: the width is 1080*132*1.098/344
            // ≈ 455, and the height is 455*176/132 ≈ 606. Pad example with 1600 and 1.618: the
            // width is 1600*98*1.618/558 ≈ 454, and the height is 454*130/98 ≈ 602. Both values
            // are truncated to int.
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                // in pad, width = screenWidth * 98 / 558 * scale, height keeps the 98:130 ratio.
                mainContainer_lp.width = (int) (((screenWidth * 98.f * scale) / 558.f));
                mainContainer_lp.height = (int) ((mainContainer_lp.width * 130) / 98.f);
            } else {
                // in phone, width = screenWidth * 132 / 344 * scale, height keeps the 132:176 ratio.
                mainContainer_lp.width = (int) (((screenWidth * 132.f * scale) / 344.f));
                mainContainer_lp.height = (int) ((mainContainer_lp.width * 176) / 132.f);
            }

            itemViewHolder.bookContainer.setLayoutParams(mainContainer_lp);

            // show format type PDF
            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(format);
            // Set on every bind so that a recycled holder doesn't keep the PDF badge from an
            // earlier row.
            itemViewHolder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

            //follow or unfollow
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                // An IsSubscription value of "0" (case-insensitive) selects the unfollow icon, and
                // any other value selects the follow icon. E-paper mode uses the "_e" drawable
                // variants.
                itemViewHolder.imgBookFollow.setImageResource(IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                itemViewHolder.imgBookFollow.setImageResource(IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // load book cover image
            if (bookCoverLargeURL != null && bookCoverLargeURL.length() > 0) {
                // The requested size equals the computed container size, so Glide decodes the
                // image to that size. The placeholder also shows while loading, when the model is
                // null, and when loading fails.
                Glide.with(getContext())
                        .load(bookCoverLargeURL)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(mainContainer_lp.width, mainContainer_lp.height)
                        .into(itemViewHolder.imgBookCover);
            } else {
                // Clearing cancels any load still pending from the row this holder showed before,
                // so a late image cannot replace the default cover.
                Glide.with(getContext()).clear(itemViewHolder.imgBookCover);
                itemViewHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
            }

            // Show online_date, except OMIA.
            String online_date = cursor.getString(indexbook_orderTime);
            // Only the first 10 characters are used, and only when they have the yyyy-mm-dd digit
            // shape. Shorter, null or otherwise shaped values hide the date.
            if (online_date != null && online_date.length() >= 10) {
                String date = online_date.substring(0, 10);
                //Should be like: "2018-08-18"
                if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    itemViewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                    itemViewHolder.tvOnlineDate.setText(date);
                } else {
                    itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
                }
            } else {
                itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
            }

            // ebook container onclick
            itemViewHolder.bookContainer.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onClickBook(categoryId, bookId, extra);
                }
            });

            // follow book onclick
            itemViewHolder.imgBookFollow.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onFollowBook(bookId);
                }
            });

        } else if (type == 1) {
            // Audio row: the book and article containers are hidden and the audio container is
            // shown, for the same recycling reason as in the book branch.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            if (itemViewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.bookContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.omiaContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.audioContainer.getVisibility() == View.GONE) {
                itemViewHolder.audioContainer.setVisibility(View.VISIBLE);
            }

            String productId = cursor.getString(indexproduct_id);
            String oriCategoryId = cursor.getString(indexori_categoryId);
            String coverPath = cursor.getString(indexcover_path);
            String packageId = cursor.getString(indexpackageId);
            String productName = cursor.getString(indexproduct_name);
            String IsSubscription = cursor.getString(indexIsSubscription);

            //set layout for every audio item
            ViewGroup.LayoutParams audioContainer_lp = itemViewHolder.audioContainer.getLayoutParams();
            // The height is computed from the book-sized width before the width is widened by
            // 1.33. This keeps an audio item as tall as a book item but wider. On a phone with
            // 1080 and 1.098 this gives 605 x 606.
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                // in pad, same size as a book item, then widened by 1.33.
                audioContainer_lp.width = (int) (((screenWidth * 98.f * scale) / 558.f));
                audioContainer_lp.height = (int) ((audioContainer_lp.width * 130) / 98.f);
                audioContainer_lp.width = (int) (audioContainer_lp.width * 1.33f);
            } else {
                // in phone, same size as a book item, then widened by 1.33.
                audioContainer_lp.width = (int) (((screenWidth * 132.f * scale) / 344.f));
                audioContainer_lp.height = (int) ((audioContainer_lp.width * 176) / 132.f);
                audioContainer_lp.width = (int) (audioContainer_lp.width * 1.33f);

            }
            itemViewHolder.audioContainer.setLayoutParams(audioContainer_lp);

            //follow or unfollow
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                itemViewHolder.imgAudioFollow.setImageResource(IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                itemViewHolder.imgAudioFollow.setImageResource(IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // load audio cover image
            if (coverPath != null && coverPath.length() > 0) {

                // When coverPath is empty, no load is started or cleared. The cover view keeps
                // whatever the holder last displayed.
                Glide.with(getContext())
                        .load(coverPath)
                        .placeholder(R.drawable.def_chapter) //加载成功之前占位图
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(audioContainer_lp.width, audioContainer_lp.height)
                        .into(itemViewHolder.imgAudioCover);

            }

            // audio container onclick
            itemViewHolder.audioContainer.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onClickAudio(oriCategoryId, productId);
                }
            });

            // follow audio onclick
            itemViewHolder.imgAudioFollow.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onFollowAudio(oriCategoryId, productId, packageId, productName);
                }
            });

        } else {
            // Every type other than 0 and 1 falls here and is laid out as an article.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            if (itemViewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.bookContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.audioContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.omiaContainer.getVisibility() == View.GONE) {
                itemViewHolder.omiaContainer.setVisibility(View.VISIBLE);
            }
            final String articleId = cursor.getString(indexarticle_id);
            final String bookId = cursor.getString(indexbookId);
            String imgUrl = cursor.getString(indeximage_url);
            String combinedUrl = cursor.getString(indexurl);
            String mainLabel = cursor.getString(indexproject_and_article_title);
            String subLabel = cursor.getString(indexauthor_name_and_title);
            String IsSubscription = cursor.getString(indexIsSubscription);

            // Becomes "true" only when the current user is reported as a paid user. It is sent as
            // the order query parameter.
            String isOrder = "false";
            if (PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser())) {
                isOrder = "true";
            }
            String sessionkey = UserPreferencesManager.getInstance().getSessionId();
            // The url column is extended with the session key and the order flag. A url that
            // already has a '?' gets "&sessionKey=…&order=…", and one without gets
            // "?sessionKey=…&order=…". The result goes only to onClickOMIA. Values are appended as
            // they are, with no encoding.
            String playUrl = combinedUrl + (combinedUrl.contains("?")
                    ? ("&sessionKey=" + sessionkey + "&order=" + isOrder)
                    : ("?sessionKey=" + sessionkey + "&order=" + isOrder));

            //set layout for every item
            ViewGroup.LayoutParams image_lp = itemViewHolder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams container_lp = itemViewHolder.omiaContainer.getLayoutParams();
            // Phone example with screenWidth 1080 and scale 1: the container and image width is
            // 1080*260/428 ≈ 656. The container height is 656*220/260 ≈ 555, and the image height
            // is 656*98/182 ≈ 353. The image is as wide as the container, but its height follows
            // its own ratio.
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                // in pad, container and image width = scale * screenWidth * 218/768
                container_lp.width = (int) (scale * (screenWidth * 218.f) / 768.f);
                image_lp.width = (int) ((screenWidth * 218.f) * scale / 768.f);
                container_lp.height = (int) (container_lp.width * 179 / 218.f);     // container ratio 218:179
                image_lp.height = (int) (image_lp.width * 84 / 152.f);          // image ratio 152:84
            } else {
                // in phone, container and image width = scale * screenWidth * 260/428
                container_lp.width = (int) (scale * (screenWidth * 260.f) / 428.f);
                image_lp.width = (int) ((screenWidth * 260.f) * scale / 428.f);
                container_lp.height = (int) (container_lp.width * 220 / 260.f);     // container ratio 260:220
                image_lp.height = (int) (image_lp.width * 98 / 182.f);            // image ratio 182:98
            }
            itemViewHolder.imgOmiaCover.setLayoutParams(image_lp);
            itemViewHolder.omiaContainer.setLayoutParams(container_lp);

            // follow or unfollow
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                itemViewHolder.imgOmiaFollow.setImageResource(IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                itemViewHolder.imgOmiaFollow.setImageResource(IsSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // Labels are combined strings taken straight from the cursor, so no joining is done
            // here.
            itemViewHolder.txOmiaMainLabel.setText(mainLabel);
            itemViewHolder.txOmiaSubLabel.setText(subLabel);

            if (imgUrl != null && imgUrl.length() > 0) {

                // Glide decodes to the image view size, not the container size, because the image
                // is shorter than its container.
                Glide.with(getContext())
                        .load(imgUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(image_lp.width, image_lp.height)
                        .into(itemViewHolder.imgOmiaCover);
            }

            // omia container onclick
            itemViewHolder.omiaContainer.setOnClickListener(view -> {
                // The click receives the play URL built above, so the session key in it is the one
                // read when this row was bound.
                if (listener != null) {
                    listener.onClickOMIA(articleId, playUrl, bookId);
                }
            });

            // follow omia onclick
            itemViewHolder.imgOmiaFollow.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onFollowOMIA(articleId, bookId);
                }
            });

        }

        // This runs for every row type after the branch. The follow icon set in the branch is then
        // hidden, so no follow icon is visible after any bind.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        itemViewHolder.imgBookFollow.setVisibility(View.GONE);
        itemViewHolder.imgAudioFollow.setVisibility(View.GONE);
        itemViewHolder.imgOmiaFollow.setVisibility(View.GONE);

        /**ranking image用於顯示item順序(1~20)
         */
        if (mShowRanking) {
            ImageView iconImg;
            // Types 0, 1 and 2 use their own container's badge view. Any other type uses the book
            // badge view, even though the article container is the one shown for that row.
            switch (type) {
                case 0:
                    iconImg = itemViewHolder.imgBookRanking;
                    break;
                case 1:
                    iconImg = itemViewHolder.imgAudioRanking;
                    break;
                case 2:
                    iconImg = itemViewHolder.imgOmiaRanking;
                    break;
                default:
                    iconImg = itemViewHolder.imgBookRanking;
            }

            // The rank is the cursor position, not the adapter position. For example, adapter
            // position 1 is cursor row 0 and shows top01.
            int rank = cursor.getPosition();
            // For rank 0 through 19, rank n selects drawable top(n+1) through setRankingImage.
            // Ranks of 20 or more take the else branch and hide the badge.
            if (rank < RANKING_IMAGE_COUNT){
                switch (rank) {
                    case 0:
                        setRankingImage(iconImg, R.drawable.top01);
                        break;

                    case 1:
                        setRankingImage(iconImg, R.drawable.top02);
                        break;

                    case 2:
                        setRankingImage(iconImg, R.drawable.top03);
                        break;

                    case 3:
                        setRankingImage(iconImg, R.drawable.top04);
                        break;

                    case 4:
                        setRankingImage(iconImg, R.drawable.top05);
                        break;

                    case 5:
                        setRankingImage(iconImg, R.drawable.top06);
                        break;

                    case 6:
                        setRankingImage(iconImg, R.drawable.top07);
                        break;

                    case 7:
                        setRankingImage(iconImg, R.drawable.top08);
                        break;

                    case 8:
                        setRankingImage(iconImg, R.drawable.top09);
                        break;

                    case 9:
                        setRankingImage(iconImg, R.drawable.top10);
                        break;

                    case 10:
                        setRankingImage(iconImg, R.drawable.top11);
                        break;

                    case 11:
                        setRankingImage(iconImg, R.drawable.top12);
                        break;

                    case 12:
                        setRankingImage(iconImg, R.drawable.top13);
                        break;

                    case 13:
                        setRankingImage(iconImg, R.drawable.top14);
                        break;

                    case 14:
                        setRankingImage(iconImg, R.drawable.top15);
                        break;

                    case 15:
                        setRankingImage(iconImg, R.drawable.top16);
                        break;

                    case 16:
                        setRankingImage(iconImg, R.drawable.top17);
                        break;

                    case 17:
                        setRankingImage(iconImg, R.drawable.top18);
                        break;

                    case 18:
                        setRankingImage(iconImg, R.drawable.top19);
                        break;

                    case 19:
                        setRankingImage(iconImg, R.drawable.top20);
                        break;

                    default:
                        iconImg.setVisibility(View.GONE);
                }

                //將Omia的上方兩個字隨著圖示水平方向位移
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(itemViewHolder.omiaContainer);
                constraintSet.clear(R.id.txOmiaSubLabel, ConstraintSet.END);
                constraintSet.connect(R.id.txOmiaSubLabel, ConstraintSet.END, R.id.imgOmiaRanking, ConstraintSet.START, 0);
                constraintSet.clear(R.id.txOmiaMainLabel, ConstraintSet.END);
                constraintSet.connect(R.id.txOmiaMainLabel, ConstraintSet.END, R.id.imgOmiaRanking, ConstraintSet.START, 0);

                constraintSet.applyTo(itemViewHolder.omiaContainer);
            }else{
                // Rows past the badge count hide only the badge chosen by their type.
                iconImg.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public ModulePopularCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // getItemViewType produces only the two types handled here.
        ModulePopularCursorAdapter.ViewHolder viewHolder = null;

        //header
        if (viewType == TYPE_HEADER) {
            // The header layout has no bound views; HeaderViewHolder just wraps it.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            viewHolder = new HeaderViewHolder(view);
        }
        //item
        else if (viewType == TYPE_ITEM) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent, false);
            viewHolder = new ItemViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * The indices are filled before the base class takes the cursor, so the cached indices match
     * the cursor that binding will read. A null cursor is passed on and leaves the previous
     * indices unchanged.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {

            /**
             * Cursor Index
             */
            indextype = cursor.getColumnIndexOrThrow("type");
            indexpackageId = cursor.getColumnIndexOrThrow("packageId");
            indexbookId = cursor.getColumnIndexOrThrow("bookId");
            indexcategoryId = cursor.getColumnIndexOrThrow("categoryId");
            indexISBNId = cursor.getColumnIndexOrThrow("ISBNId");
            indexISBNName = cursor.getColumnIndexOrThrow("ISBNName");
            indexallformat = cursor.getColumnIndexOrThrow("allformat");
            indexbookName = cursor.getColumnIndexOrThrow("bookName");
            indexbookAuthor = cursor.getColumnIndexOrThrow("bookAuthor");
            indexbookCP = cursor.getColumnIndexOrThrow("bookCP");
            indexbookCoverURL = cursor.getColumnIndexOrThrow("bookCoverURL");
            indexbookCoverLargeURL = cursor.getColumnIndexOrThrow("bookCoverLargeURL");
            indexbookCoverHugeURL = cursor.getColumnIndexOrThrow("bookCoverHugeURL");
            indexbookCoverGiantURL = cursor.getColumnIndexOrThrow("bookCoverGiantURL");
            // Throws like the others when the column is absent, so every cursor must carry all of
            // these columns, even those this adapter never reads.
            indexformat = cursor.getColumnIndexOrThrow("format");
            indexlastModifiedTime = cursor.getColumnIndexOrThrow("lastModifiedTime");
            indexbookNamePinyin = cursor.getColumnIndexOrThrow("bookNamePinyin");
            indexbookAuthorPinyin = cursor.getColumnIndexOrThrow("bookAuthorPinyin");
            indexbookCPPinyin = cursor.getColumnIndexOrThrow("bookCPPinyin");
            indexdescription = cursor.getColumnIndexOrThrow("description");
            indexbookVersion = cursor.getColumnIndexOrThrow("bookVersion");
            indexsubCategoryId = cursor.getColumnIndexOrThrow("subCategoryId");
            indexmultiMedia = cursor.getColumnIndexOrThrow("multiMedia");
            indexextraCategoryId = cursor.getColumnIndexOrThrow("extraCategoryId");
            indexttsflag = cursor.getColumnIndexOrThrow("ttsflag");
            indexspecial_reader = cursor.getColumnIndexOrThrow("special_reader");
            indexbook_orderTime = cursor.getColumnIndexOrThrow("book_orderTime");
            indexuniqueId = cursor.getColumnIndexOrThrow("uniqueId");

            indexori_categoryId = cursor.getColumnIndexOrThrow("ori_categoryId");
            indexproduct_id = cursor.getColumnIndexOrThrow("product_id");
            indexproduct_name = cursor.getColumnIndexOrThrow("product_name");
            indexcover_path = cursor.getColumnIndexOrThrow("cover_path");
            indexauthor = cursor.getColumnIndexOrThrow("author");
            indexauthor_ori = cursor.getColumnIndexOrThrow("author_ori");
            indexcp = cursor.getColumnIndexOrThrow("cp");
            indexcp_ori = cursor.getColumnIndexOrThrow("cp_ori");
            indexdesc = cursor.getColumnIndexOrThrow("desc");
            indexonline_date = cursor.getColumnIndexOrThrow("online_date");
            indexoffline_date = cursor.getColumnIndexOrThrow("offline_date");
            indexreleased = cursor.getColumnIndexOrThrow("released");
            indeximage_url = cursor.getColumnIndexOrThrow("image_url");
            indexproject_and_article_title = cursor.getColumnIndexOrThrow("project_and_article_title");
            indexauthor_name_and_title = cursor.getColumnIndexOrThrow("author_name_and_title");
            indexurl = cursor.getColumnIndexOrThrow("url");
            indexproject_title = cursor.getColumnIndexOrThrow("project_title");
            indexarticle_title = cursor.getColumnIndexOrThrow("article_title");
            indexauthor_name = cursor.getColumnIndexOrThrow("author_name");
            indexauthor_title = cursor.getColumnIndexOrThrow("author_title");
            indexarticle_id = cursor.getColumnIndexOrThrow("article_id");
            indexproject_tag_id = cursor.getColumnIndexOrThrow("project_tag_id");
            indexproject_tag_title = cursor.getColumnIndexOrThrow("project_tag_title");
            indexmission = cursor.getColumnIndexOrThrow("mission");
            indexlayer_1_seq = cursor.getColumnIndexOrThrow("layer_1_seq");
            indexIsSubscription = cursor.getColumnIndexOrThrow("IsSubscription");
        }
        // The base class's return value is passed back unchanged to the caller.
        return super.swapCursor(cursor);
    }

    /**
     * One extra row for the header at position 0. An empty cursor still yields a count of 1.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    /**
     * Only position 0 counts as the header. Every other position maps to cursor row position - 1.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Helper for showing a ranking image
     */
    private void setRankingImage(ImageView imageView, int resId){
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), resId));
    }

    /**
     * Holds the inflated header view only; the adapter never binds any data to it.
     */
    public static class HeaderViewHolder extends ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * It is an inner class, so each instance keeps a reference to the adapter. Every view is
     * looked up once here and reused on each bind.
     */
    public class ItemViewHolder extends ViewHolder {
        public ConstraintLayout mainContainer;
        public ConstraintLayout bookContainer;
        public ConstraintLayout audioContainer;
        public ConstraintLayout omiaContainer;
        public JCropImageView imgBookCover;
        public ImageView imgBookFollow;
        public ImageView imgBookRanking;
        public ImageView imgFormatPDF;

        public JCropImageView imgAudioCover;
        public ImageView imgAudioFollow;
        public ImageView imgAudioRanking;

        public JCropImageView imgOmiaCover;
        public ImageView imgOmiaPlay;
        public ImageView imgOmiaFollow;
        public ImageView imgOmiaRanking;
        public TextView txOmiaMainLabel;
        public TextView txOmiaSubLabel;
        public TextView tvOnlineDate;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // mainContainer is looked up but never used by this adapter.
            mainContainer = (ConstraintLayout) itemView.findViewById(R.id.mainContainer);
            bookContainer = (ConstraintLayout) itemView.findViewById(R.id.bookContainer);
            audioContainer = (ConstraintLayout) itemView.findViewById(R.id.audioContainer);
            omiaContainer = (ConstraintLayout) itemView.findViewById(R.id.omiaContainer);
            imgBookCover = (JCropImageView) itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = (ImageView) itemView.findViewById(R.id.imgBookFollow);
            imgBookRanking = (ImageView) itemView.findViewById(R.id.imgBookRanking);
            imgFormatPDF = (ImageView) itemView.findViewById(R.id.imgFormatPDF);

            imgAudioCover = (JCropImageView) itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = (ImageView) itemView.findViewById(R.id.imgAudioFollow);
            imgAudioRanking = (ImageView) itemView.findViewById(R.id.imgAudioRankinging);

            imgOmiaCover = (JCropImageView) itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = (ImageView) itemView.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = (ImageView) itemView.findViewById(R.id.imgOmiaFollow);
            imgOmiaRanking = (ImageView) itemView.findViewById(R.id.imgOmiaRanking);
            txOmiaMainLabel = (TextView) itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = (TextView) itemView.findViewById(R.id.txOmiaSubLabel);
            tvOnlineDate = (TextView) itemView.findViewById(R.id.tvOnlineDate);
        }
    }

    /**
     * The common base type, which lets the adapter accept header and item holders through a single
     * generic parameter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Called from the click lambdas set during binding. Each click or follow callback receives the
     * identifiers of the row bound to that holder, and onClickOMIA also receives the play URL with
     * the session key appended.
     */
    public interface ModulePopularListener {
        void onFollowBook(String bookId);

        void onClickBook(String categoryId, String BookId, AdapterExtraData extra);

        void onFollowAudio(String oriCategoryId, String productId, String packageId, String productName);

        void onClickAudio(String oriCategoryId, String productId);

        void onFollowOMIA(String articleId, String bookId);

        void onClickOMIA(String articleId, String playUrl, String bookId);
    }
}
