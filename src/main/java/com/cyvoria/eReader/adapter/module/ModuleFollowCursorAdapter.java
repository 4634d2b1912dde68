/*
 * Adapts a cursor of followed items into a RecyclerView list that starts with one fixed header
 * row, followed by one row per cursor record. Each record is a book, an audio product or an
 * article item, and a single shared item layout serves all three. Binding reads the record's
 * columns by fixed index, sizes the matching container from the screen width, loads its cover
 * through Glide and hides the other two containers. Clicks are forwarded to a
 * ModuleFollowedListener with values captured from that record. Because the header takes position
 * 0, every cursor row sits one position later than its index.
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

import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.cyvoria.eReader.util.TimeUtil;
import com.github.jimcoven.view.JCropImageView;

public class ModuleFollowCursorAdapter extends CursorRecyclerViewAdapter<ModuleFollowCursorAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0; // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;

    /**
     * Kept from the constructor but not read by any shown method.
     */
    private Activity activity;
    /**
     * May be null; every click handler checks it before calling.
     */
    private ModuleFollowCursorAdapter.ModuleFollowedListener listener;
    /**
     * Multiplier applied to every computed container width; fixed once in the constructor.
     */
    private float scale = 1f;
    private boolean isMixed;

//    Column Index
    int indexId = 0;
    /**
     * Column positions in the cursor row, read directly by number, so the query that fills the
     * cursor must return its columns in exactly this order.
     */
    int indexType = 1;
    int indexUniqueId = 2;
    int indexCoverUrl = 3;
    int indexCategoryId = 4;
    int indexBookId = 5;
    int indexProductId = 6;
    int indexArticleId = 7;
    int indexArticleUrl = 8;
    int indexMainLabel = 9;
    int indexSubLabel = 10;
    int indexIsFollow = 11;
    int indexLayer1seq = 12;
    int indexFormat = 13;
    int indexBookOrderTime = 14;

    public ModuleFollowCursorAdapter(Context context, Cursor cursor, ModuleFollowedListener listener, Activity activity, boolean isMixed) {
        super(context, cursor);
        this.listener = listener;
        this.activity = activity;
        this.isMixed = isMixed;
        // Mixed lists keep scale 1; otherwise a phone gets 1.098 and a pad or e-ink-as-pad device
        // gets 1.618, so a 344-unit-based book width of 414 px on a 1080 px phone becomes about
        // 455 px.
        scale = isMixed?1:(((!StaticResource.IS_EINK_AS_PAD) && !SystemManager.getInstance().isPad())?1.098f:1.618f);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) return;  // short-circuit the method here
        // Position 0 is the header and has no cursor row, so adapter position 1 maps to cursor row
        // 0, position 2 to row 1, and so on.
        super.onBindViewHolder(holder,position-1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // Type 0 is a book, 1 is audio and 2 is an article item; any other value leaves the
        // recycled holder exactly as it was last bound.
        int type = cursor.getInt(indexType);
        String bookCoverUrl = cursor.getString(indexCoverUrl);
        String followState = cursor.getString(indexIsFollow);
        String categoryId = cursor.getString(indexCategoryId);
        String bookId = cursor.getString(indexBookId);
        String bookFormat = cursor.getString(indexFormat);
        String isbn = cursor.getString(indexUniqueId);
        // Built fresh on each bind and captured by the book click handler; isSeriesBook is always
        // true here, and is18X is changed only on the book branch.
        final AdapterExtraData data = new AdapterExtraData();
        data.isbn = isbn;
        data.is18X = false;
        data.isSeriesBook=true;
        int screenWidth = SystemManager.getInstance().getScreenWidth();

        // type 0: book, 1: audio, 2: omia
        if (type == 0) {
            // The adult-category check is passed only the category id, even though the method name
            // also mentions ISBN.
            data.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId);
            // The cast holds because only adapter positions above 0, which are item rows, reach
            // this overload.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Holders are recycled across types, so the two other containers must be hidden and
            // this one shown, or a previous row's content would stay visible.
            if (itemViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.audioContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                itemViewHolder.omiaContainer.setVisibility(View.GONE);
            }

            if (itemViewHolder.bookContainer.getVisibility() == View.GONE) {
                itemViewHolder.bookContainer.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams bookParams = itemViewHolder.bookContainer.getLayoutParams();
            if ((StaticResource.IS_EINK_AS_PAD) || SystemManager.getInstance().isPad()) {
                // Pad sizing uses a 98 by 130 cell against a 558-unit width; for example, a screen
                // width of 1536 at scale 1 gives width 269 and height 356.
                bookParams.width = (int) ((screenWidth * 98f * scale/ 558));
                bookParams.height = (int) ((bookParams.width * 130f/ 98));
            } else {
                // Phone sizing uses a 132 by 176 cell against a 344-unit width; for example, a
                // screen width of 1080 at scale 1 gives width 414 and height 552.
                bookParams.width = (int) ((screenWidth * 132f * scale/ 344));
                bookParams.height = (int) ((bookParams.width * 176f/ 132));
            }
            itemViewHolder.bookContainer.setLayoutParams(bookParams);
            boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(bookFormat);
            itemViewHolder.imgFormatPDF.setVisibility(isPDF ? View.VISIBLE : View.GONE);

            // load book cover url use GLide
            if (bookCoverUrl != null && bookCoverUrl.length() > 0) {
                // The decoded image is overridden to the container size just computed, and the
                // default chapter drawable stands in while loading, on error, or when the model is
                // null.
                Glide.with(getContext())
                        .load(bookCoverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(bookParams.width,bookParams.height)
                        .into(itemViewHolder.imgBookCover);
            } else {
                // Loading null rather than skipping the call makes Glide replace any cover left
                // over from a recycled row with the fallback drawable.
                Glide.with(getContext()).load((String) null).fallback(R.drawable.def_chapter).into(itemViewHolder.imgBookCover);
            }
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                // A follow state of "0" selects the unfollow icon and any other value selects the
                // follow icon; the column must be non-null, or equalsIgnoreCase is called on null.
                // The e-paper preference picks the "_e" icon set.
                itemViewHolder.imgBookFollow.setImageResource(followState.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                itemViewHolder.imgBookFollow.setImageResource(followState.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // Hidden first so that a recycled row without a valid date never shows an older row's
            // date.
            itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
            String bookOrderTime = cursor.getString(indexBookOrderTime);
            if(bookOrderTime!=null && bookOrderTime.length()>0) {
                // The column must hold a numeric timestamp string, because Long.parseLong throws
                // on anything else.
                String onlineDate = TimeUtil.convertTimestampToDateFormat2(Long.parseLong(bookOrderTime));
                // Only the first ten characters are kept, and they are shown only if they have the
                // four-two-two digit dash pattern, such as a year-month-day value.
                if(onlineDate.length()>0 && onlineDate.length()>=10) {
                    onlineDate = onlineDate.substring(0, 10);
                    if(onlineDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                        itemViewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                        itemViewHolder.tvOnlineDate.setText(onlineDate);
                    }
                }
            }

            // The lambda captures this row's ids and extra data, so a click reports this row even
            // after the cursor has moved to other rows.
            itemViewHolder.bookContainer.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickBook(categoryId,bookId, data);
                }
            });

        } else if (type == 1) {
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

            // Audio rows read the product id instead of the book id; the category id and cover URL
            // are read again from the same columns.
            String productId = cursor.getString(indexProductId);
            String audioCategoryId = cursor.getString(indexCategoryId);
            String audioCoverUrl = cursor.getString(indexCoverUrl);

            ViewGroup.LayoutParams audioParams = itemViewHolder.audioContainer.getLayoutParams();
            if ((StaticResource.IS_EINK_AS_PAD) || SystemManager.getInstance().isPad()) {
                audioParams.width = (int) ((screenWidth * 98f * scale/558));
                audioParams.height = (int) ((audioParams.width * 130f/98));
                // Height is derived from the unwidened book width, and only afterwards is the
                // width stretched by 1.33; on a phone, 414 by 552 becomes 550 by 552.
                audioParams.width = (int) (audioParams.width * 1.33f);

            } else {
                audioParams.width = (int) ((screenWidth * 132f * scale/344));
                audioParams.height = (int) ((audioParams.width * 176f/132));
                audioParams.width = (int) (audioParams.width * 1.33f);
            }
            itemViewHolder.audioContainer.setLayoutParams(audioParams);


            // load audio cover url use GLide
            if (audioCoverUrl != null && audioCoverUrl.length() > 0) {
                Glide.with(getContext())
                        .load(audioCoverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(audioParams.width,audioParams.height)
                        .into(itemViewHolder.imgAudioCover);
            } else {
                Glide.with(getContext()).load((String) null).fallback(R.drawable.def_chapter).into(itemViewHolder.imgAudioCover);
            }
            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                itemViewHolder.imgAudioFollow.setImageResource(followState.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                itemViewHolder.imgAudioFollow.setImageResource(followState.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            itemViewHolder.audioContainer.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickAudio(audioCategoryId,productId);
                }
            });

        } else if (type == 2) {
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

            String articleIds = cursor.getString(indexArticleId);
            String omiaBookId = cursor.getString(indexBookId);
            String omiaCoverUrl = cursor.getString(indexCoverUrl);
            String omiaMainLabel = cursor.getString(indexMainLabel);
            String omiaSubLabel = cursor.getString(indexSubLabel);
            String articleUrl = cursor.getString(indexArticleUrl);

            // The paid state is turned into the literal text "true" or "false" so it can be
            // appended as a URL parameter.
            String isPaid = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
            String sessionId = UserPreferencesManager.getInstance().getSessionId();

            // append session key and paid state to the article url
            String connectUrl = (articleUrl.contains("?")? "&" : "?") + "sessionKey=" + sessionId + "&order=" + isPaid;
            String articleFullUrl = articleUrl + connectUrl;


            ViewGroup.LayoutParams omiaCoverParams = itemViewHolder.imgOmiaCover.getLayoutParams();
            ViewGroup.LayoutParams omiaContainerParams = itemViewHolder.omiaContainer.getLayoutParams();
            if ((StaticResource.IS_EINK_AS_PAD) || SystemManager.getInstance().isPad()) {
                // The container and the cover share one width; on a phone, width 1080 at scale 1
                // gives 656. The container height then follows 179/218 on a pad or 220/260 on a
                // phone (555), and the cover height follows 84/152 or 98/182 (353).
                omiaContainerParams.width = (int) (((float) (screenWidth * 218) * scale / 768));
                omiaCoverParams.width = (int) ((screenWidth * 218) * scale / 768);
                omiaContainerParams.height = (int) (omiaContainerParams.width * 179f / 218);
                omiaCoverParams.height = (int) (omiaCoverParams.width * 84f / 152);

            } else {
                omiaContainerParams.width = (int) (((float) (screenWidth * 260) * scale / 428));
                omiaCoverParams.width = (int) ((screenWidth * 260) * scale / 428);
                omiaContainerParams.height = (int) (omiaContainerParams.width * 220f / 260);
                omiaCoverParams.height = (int) (omiaCoverParams.width * 98f / 182);

            }

            itemViewHolder.imgOmiaCover.setLayoutParams(omiaCoverParams);
            itemViewHolder.omiaContainer.setLayoutParams(omiaContainerParams);

            // The labels are set on every bind, so a recycled article row always shows its own
            // text.
            itemViewHolder.txOmiaMainLabel.setText(omiaMainLabel);
            itemViewHolder.txOmiaSubLabel.setText(omiaSubLabel);

            if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
                itemViewHolder.imgOmiaFollow.setImageResource(followState.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
            } else {
                itemViewHolder.imgOmiaFollow.setImageResource(followState.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
            }

            // load omia cover url use GLide
            if (omiaCoverUrl != null && omiaCoverUrl.length() > 0) {
                Glide.with(getContext())
                        .load(omiaCoverUrl)
                        .placeholder(R.drawable.def_chapter)
                        .fallback(R.drawable.def_chapter)
                        .error(R.drawable.def_chapter)
                        .override(omiaCoverParams.width,omiaCoverParams.height)
                        .into(itemViewHolder.imgOmiaCover);
            } else {
                Glide.with(getContext()).load((String) null).fallback(R.drawable.def_chapter).into(itemViewHolder.imgOmiaCover);
            }

            itemViewHolder.omiaContainer.setOnClickListener(v -> {
                if (listener != null) {
                    // The listener receives the full URL with the session and paid parameters, not
                    // the raw column value.
                    listener.onClickOMIA(articleIds, articleFullUrl, omiaBookId);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ViewHolder vh = null;

        // getItemViewType only returns these two values, so vh is always assigned in practice; any
        // other viewType would return null.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            vh = new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent, false);
            vh = new ItemViewHolder(view);
        }
        return vh;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        return super.swapCursor(cursor);
    }

//    override to add 1 extra item to include whole view header
    @Override
    public int getItemCount(){
        // The extra count is the header row; with an empty cursor the list still shows the header
        // alone.
        return super.getItemCount() + 1;
    }

//    override to get itemViewType
    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is an item bound from the cursor.
        if (isPositionHeader(position))
            return TYPE_HEADER;
        return TYPE_ITEM;
    }

//    header is always the first position
    private boolean isPositionHeader(int position) {
        return position == 0;
    }


    /**
     * A common base type lets the generic adapter hold both header and item holders; the item bind
     * casts down to ItemViewHolder.
     */
    public static class ViewHolder  extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds no views; the header layout is inflated and never bound with data.
     */
    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up every view once when the holder is created, so binding only reads these fields
     * instead of searching the layout again.
     */
    public static class ItemViewHolder extends ViewHolder {
        public ConstraintLayout mainContainer;
        public ConstraintLayout bookContainer;
        public ConstraintLayout audioContainer;
        public ConstraintLayout omiaContainer;

        public JCropImageView imgBookCover;
        public ImageView imgBookFollow;
        public ImageView imgFormatPDF;
        public JCropImageView imgAudioCover;
        public ImageView imgAudioFollow;

        public JCropImageView imgOmiaCover;
        public ImageView imgOmiaPlay;
        public ImageView imgOmiaFollow;
        public TextView txOmiaMainLabel;
        public TextView txOmiaSubLabel;
        public TextView tvOnlineDate;
        public ItemViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.mainContainer);
            bookContainer = v.findViewById(R.id.bookContainer);
            audioContainer = v.findViewById(R.id.audioContainer);
            omiaContainer = v.findViewById(R.id.omiaContainer);

            imgBookCover = v.findViewById(R.id.imgBookCover);
            imgBookFollow = v.findViewById(R.id.imgBookFollow);
            imgFormatPDF = v.findViewById(R.id.imgFormatPDF);
            imgAudioCover = v.findViewById(R.id.imgAudioCover);
            imgAudioFollow = v.findViewById(R.id.imgAudioFollow);

            imgOmiaCover = v.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = v.findViewById(R.id.imgOmiaPlay);
            imgOmiaFollow = v.findViewById(R.id.imgOmiaFollow);
            txOmiaMainLabel = v.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = v.findViewById(R.id.txOmiaSubLabel);
            tvOnlineDate = v.findViewById(R.id.tvOnlineDate);

            // hide the follow icons
            imgBookFollow.setVisibility(View.GONE);
            // The follow icons start hidden, and binding only changes their images, never their
            // visibility, so they stay hidden in the views shown here.
            imgAudioFollow.setVisibility(View.GONE);
            imgOmiaFollow.setVisibility(View.GONE);
        }
    }

    /**
     * This adapter calls only the three click methods; the follow callbacks are part of the
     * contract but are not invoked in this class.
     */
    public interface ModuleFollowedListener {
        public void onClickBook(String categoryId, String bookId, AdapterExtraData data);

        public void onFollowBook(String bookId);

        public void onClickAudio(String categoryId, String productId);

        public void onFollowAudio(String categoryId, String productId, String productKey, String followStatus);

        /**
         * articleUrl receives the URL with the session key and paid-state parameters already
         * appended.
         */
        public void onClickOMIA(String articleId,String articleUrl,String bookId);

        public void onFollowOMIA(String bookId,String articleId);
    }
}
