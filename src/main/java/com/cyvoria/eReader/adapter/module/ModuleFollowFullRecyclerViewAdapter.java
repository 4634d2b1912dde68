/*
 * Shows the user's followed titles in a list: books, audio titles and OMIA articles, with a run of
 * footer cells after the last one. setData replaces the list, and onBindViewHolder fills each
 * reused item holder for its title type, sizing it from the screen width and mSpanCount and lazily
 * loading its cover on the next layout pass. The constructor fixes mSpanCount from the adapter
 * type and the device class, and getItemCount and getItemViewType both depend on it. Taps are
 * forwarded to the book, audio or OMIA listener that the host has set, if any.
 */
package com.cyvoria.eReader.adapter.module;

import android.content.Context;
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
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.github.jimcoven.view.JCropImageView;

import java.util.ArrayList;

/**
 * Every position below getItemCount() - mSpanCount maps to one Followed entry; the last mSpanCount
 * positions are footer cells. For example, a phone book list of 5 entries gives 7 positions, with
 * positions 5 and 6 as footers.
 */
public class ModuleFollowFullRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One layout holds all three item kinds; each bind shows the container for the entry's type
     * and hides the other two, because a holder used for one type can later be reused for another.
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
        public ConstraintLayout rlOmiaBottom;
        public ImageView imgOmiaFollow;
        public TextView txOmiaMainLabel;
        public TextView txOmiaSubLabel;
        public TextView tvOnlineDate;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.mainContainer);
            bookContainer = itemView.findViewById(R.id.bookContainer);
            audioContainer = itemView.findViewById(R.id.audioContainer);
            omiaContainer = itemView.findViewById(R.id.omiaContainer);
            imgBookCover = itemView.findViewById(R.id.imgBookCover);
            imgBookFollow = itemView.findViewById(R.id.imgBookFollow);
            imgFormatPDF = itemView.findViewById(R.id.imgFormatPDF);
            imgAudioCover = itemView.findViewById(R.id.imgAudioCover);
            imgAudioFollow = itemView.findViewById(R.id.imgAudioFollow);
            imgOmiaCover = itemView.findViewById(R.id.imgOmiaCover);
            imgOmiaPlay = itemView.findViewById(R.id.imgOmiaPlay);
            rlOmiaBottom = itemView.findViewById(R.id.rlOmiaBottom);
            imgOmiaFollow = itemView.findViewById(R.id.imgOmiaFollow);
            txOmiaMainLabel = itemView.findViewById(R.id.txOmiaMainLabel);
            txOmiaSubLabel = itemView.findViewById(R.id.txOmiaSubLabel);
            tvOnlineDate = itemView.findViewById(R.id.tvOnlineDate);

            // The 3 follow buttons are hidden
            imgBookFollow.setVisibility(View.GONE);
            imgAudioFollow.setVisibility(View.GONE);
            imgOmiaFollow.setVisibility(View.GONE);
        }
    }

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Adapter type passed by the caller: 0 book, 1 audio, 2 OMIA. It picks mSpanCount and the
     * footer layout, while each item's own getType() picks how that item is drawn.
     */
    private int mType;

    // If it is 0(book) or 1(audio), then mSpanCount is 2.
    // If it is 0(book) or 1(audio) and mIsPad, then mSpanCount is 3.
    // If it is 2(OMIA), then mSpanCount is 1.
    // If it is 2(OMIA) and mIsPad, then mSpanCount is 2.
    private int mSpanCount;
    /**
     * True on a tablet or when StaticResource.IS_EINK_AS_PAD is set; it raises mSpanCount and
     * switches the cover aspect ratios and margins used in binding.
     */
    private final boolean mIsPad;

    /**
     * Captured once, when the adapter is built, so every item width computed in onBindViewHolder
     * uses this value.
     */
    int mScreenWidth = SystemManager.getInstance().getScreenWidth();

    /**
     * Owned by the adapter: setData copies entries in rather than keeping the caller's list.
     */
    private final ArrayList<ModuleFollowedFragmentV5.Followed> mFollowedList = new ArrayList<>();
    private ModuleFollowedBookListener bookListener = null;
    private ModuleFollowedAudioListener audioListener = null;
    private ModuleFollowedOmiaListener omiaListener = null;

    private final Context mContext;

    /**
     * Set only by onCreateViewHolder; a non-null mHeaderView shifts the list index in
     * onBindViewHolder by mSpanCount.
     */
    private HeaderViewHolder mHeaderView;
    private FooterViewHolder mFooterView;

    /**
     * Must run before any count or bind call, since mSpanCount is fixed here and getItemCount adds
     * it to the list size.
     */
    public ModuleFollowFullRecyclerViewAdapter(Context context, int type) {
        mContext = context;
        mType = type;
        mIsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        // A type outside 0 to 2 leaves mSpanCount at 0, so getItemCount equals the list size and
        // no position counts as a footer.
        if (mType == 0 || mType == 1) {
            mSpanCount = mIsPad ? 3 : 2;
        } else if (mType == 2) {
            mSpanCount = mIsPad ? 2 : 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check compares against the total count, so footers always occupy the final
        // mSpanCount positions. With 5 entries and mSpanCount 2, positions 5 and 6 return
        // TYPE_FOOTER and 0 to 4 return TYPE_ITEM.
        if (position >= (getItemCount() - mSpanCount)) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // Adds one full row of footer cells, one per column, to the entries.
        return mFollowedList.size() + mSpanCount;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders are also kept in fields, so the most recently created one of
        // each can be reached later.
        ViewHolder holder = null;

        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.module_follow_full_header_item, parent, false);
            mHeaderView = new HeaderViewHolder(v);
            holder = mHeaderView;
        } else if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.module_alltype_item_v2_space, parent, false);
            holder = new ItemViewHolder(v);
        } else if (viewType == TYPE_FOOTER) {
            View v;
            // The OMIA adapter type gets its own footer layout; book and audio share the other.
            if (mType == 2) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.module_follow_full_footer_item_omia, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.module_follow_full_footer_item, parent, false);
            }
            mFooterView = new FooterViewHolder(v);
            holder = mFooterView;
        } else {
            // Reached only for a view type other than the three constants.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer and header holders fail this instanceof check and are left as inflated.
        if (holder instanceof ItemViewHolder) {

            if (getItemViewType(position) == TYPE_HEADER) {
                return;
            }

            if (getItemViewType(position) == TYPE_FOOTER) {
                return;
            }

            ModuleFollowedFragmentV5.Followed followed;
            // The list index is the position itself unless a header holder exists, in which case
            // the first mSpanCount positions are skipped.
            if (mHeaderView == null) {
                followed = mFollowedList.get(position);
            } else {
                followed = mFollowedList.get(position - mSpanCount);
            }

            String uniqueId = followed.getUniqueId();
            String bookId = followed.getBookId();
            String categoryId = followed.getCategoryId();

            // Built fresh for each bind and captured by the book click lambda; isbn carries the
            // unique id, and is18X is refined only in the book branch.
            AdapterExtraData adapterExtraData = new AdapterExtraData();
            adapterExtraData.isbn = uniqueId;
            adapterExtraData.is18X = false;
            adapterExtraData.isSeriesBook = true;

            UserPreferencesManager sharedPrefs = UserPreferencesManager.getInstance();

            if (followed.getType() == 0) { // Book
                // Books use 20dp of extra margin on phones and 40dp on tablets, on top of a fixed
                // 56dp.
                int containerMargin = (mIsPad ? 2:1) * 20;    // Margin 20
                int marginTotal = SystemManager.getInstance().convertDpToPixel(56 + containerMargin);
                // Example on a phone: if the screen is 1080px and convertDpToPixel(76) returns
                // 228, the width is (1080 - 228) / 2 = 426px.
                int containerWidth = (mScreenWidth - marginTotal) / mSpanCount;
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                ViewGroup.LayoutParams params = itemViewHolder.bookContainer.getLayoutParams();

                if (mIsPad) {
                    // Tablet height follows the 110 by 147 cover ratio plus 10dp. Example: width
                    // 469px gives 469 * 147 / 110 = 626.75, truncated to 626, then 10dp added.
                    int containerHeight = (int)((float) containerWidth * 147 / 110);  // Cover Size is 110*147
                    containerHeight += SystemManager.getInstance().convertDpToPixel(10.0f);
                    params.width = containerWidth;
                    params.height = containerHeight;
                } else {
                    // Phone height is width times 4/3 plus 10dp. Example: width 426 gives 568, and
                    // if 10dp is 30px the container is 598px high.
                    int containerHeight = (int)((float)containerWidth * 4 / 3);
                    containerHeight += SystemManager.getInstance().convertDpToPixel(10.0f);
                    params.width = containerWidth;
                    params.height = containerHeight;
                }
                itemViewHolder.bookContainer.setLayoutParams(params);

                // The title counts as 18X when either its category id or its unique id passes
                // BookDBManager's check.
                boolean is18XCategoryOrIsbn = BookDBManager.is18xCategoryOrIsbn(categoryId) || BookDBManager.is18xCategoryOrIsbn(uniqueId);
                adapterExtraData.is18X = is18XCategoryOrIsbn;

                //LazyLoad ImageView
                itemViewHolder.imgBookCover.setTag(followed.getCoverUrl());
                // The listener is created once per container and kept in the container's tag, so
                // later binds of this holder reuse it. It reads the URL from the cover view's tag
                // when layout runs, so it loads the URL set by the latest bind rather than the one
                // current when it was made.
                View.OnLayoutChangeListener coverListener = (View.OnLayoutChangeListener) itemViewHolder.bookContainer.getTag();
                if (coverListener == null) {
                    coverListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // holder and params are captured from the bind that created this
                            // listener; Glide sizes the request to the container width and height
                            // stored in params.
                            ItemViewHolder tempHolder = (ItemViewHolder) holder;
                            String cover = (String) tempHolder.imgBookCover.getTag();
                            // A null or empty URL shows the default image.
                            if (cover != null && cover.length() > 0) {
                                Glide.with(mContext)
                                        .load(cover)
                                        .placeholder(R.drawable.def_chapter)
                                        .fallback(R.drawable.def_chapter)
                                        .error(R.drawable.def_chapter)
                                        .override(params.width, params.height)
                                        .into(tempHolder.imgBookCover);
                            } else {
                                Glide.with(mContext).clear(tempHolder.imgBookCover);
                                tempHolder.imgBookCover.setImageResource(R.drawable.def_chapter);
                            }
                        }
                    };
                    itemViewHolder.bookContainer.setTag(coverListener);
                }
                // Registered after the new URL is in the tag and, for books, after
                // setLayoutParams, so the load happens once the view is laid out at its new size.
                itemViewHolder.bookContainer.addOnLayoutChangeListener(coverListener);

                // Each visibility call is guarded so it only runs when the state actually differs.
                if (itemViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.audioContainer.setVisibility(View.GONE);
                }
                if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.omiaContainer.setVisibility(View.GONE);
                }
                if (itemViewHolder.bookContainer.getVisibility() == View.GONE) {
                    itemViewHolder.bookContainer.setVisibility(View.VISIBLE);
                }

                // The PDF badge is shown or hidden on every bind, so a reused holder never keeps a
                // stale badge.
                String bookFormat = followed.getFormat();
                boolean isPDFBook = BookShelfLogic.getInstance().isPDFFormat(bookFormat);
                itemViewHolder.imgFormatPDF.setVisibility(isPDFBook ? View.VISIBLE : View.GONE);

                //Set Book Follow Icon
                if (sharedPrefs.getPrefEPaperMode()) {
                    // A follow flag of "0", compared ignoring case, selects the unfollow icon and
                    // any other value selects the follow icon; e-paper mode uses the _e drawables.
                    if (followed.getIsFollow().equalsIgnoreCase("0")) {
                        itemViewHolder.imgBookFollow.setImageResource(R.drawable.icon_unfollow_e);
                    } else {
                        itemViewHolder.imgBookFollow.setImageResource(R.drawable.icon_follow_e);
                    }
                } else {
                    if (followed.getIsFollow().equalsIgnoreCase("0")) {
                        itemViewHolder.imgBookFollow.setImageResource(R.drawable.icon_unfollow);
                    } else {
                        itemViewHolder.imgBookFollow.setImageResource(R.drawable.icon_follow);
                    }
                }

                //Show Book Online Date
                itemViewHolder.tvOnlineDate.setVisibility(View.GONE);
                // The date label is hidden first so a reused holder does not keep an older date
                // when this entry has none or an invalid one.
                String dateTime = followed.getPublishTime();
                if (dateTime != null && dateTime.length() > 0) {
                    // The publish time must be a numeric timestamp string; a non-numeric value
                    // makes Long.parseLong throw NumberFormatException.
                    dateTime = TimeUtil.convertTimestampToDateFormat2(Long.parseLong(dateTime));
                    // Only the first ten characters of the formatted time are shown, and only when
                    // they are four digits, a dash, two digits, a dash and two digits; otherwise
                    // the label stays hidden.
                    if (dateTime.length() > 0 && dateTime.length() >= 10) {
                        String date = dateTime.substring(0, 10);
                        if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                            itemViewHolder.tvOnlineDate.setVisibility(View.VISIBLE);
                            itemViewHolder.tvOnlineDate.setText(date);
                        }
                    }
                }

                // Tapping a book passes its category id, book id and the extra data built above;
                // nothing happens while no book listener is set.
                itemViewHolder.bookContainer.setOnClickListener(view -> {
                    if (bookListener != null) {
                        bookListener.onClickBook(followed.getCategoryId(), bookId, adapterExtraData);
                    }
                });

            } else if (followed.getType() == 1) { // Audio
                // Audio uses the same margins, width and height rules as books.
                int containerMargin = (mIsPad ? 2:1) * 20;    // Margin 20
                int marginTotal = SystemManager.getInstance().convertDpToPixel(56 + containerMargin);
                int containerWidth = (mScreenWidth - marginTotal) / mSpanCount;

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                ViewGroup.LayoutParams params = itemViewHolder.audioContainer.getLayoutParams();
                if (mIsPad) {
                    int containerHeight = (int)((float) containerWidth * 147 / 110);
                    containerHeight += SystemManager.getInstance().convertDpToPixel(10.0f);
                    params.width = containerWidth;
                    params.height = containerHeight;
                } else {
                    int containerHeight = (int)((float)containerWidth * 4 / 3);
                    containerHeight += SystemManager.getInstance().convertDpToPixel(10.0f);
                    params.width = containerWidth;
                    params.height = containerHeight;
                }

                //LazyLoad ImageView
                itemViewHolder.imgAudioCover.setTag(followed.getCoverUrl());
                // Same lazy cover loading as the book branch, with the listener stored in the
                // audio container's tag and reading the URL from imgAudioCover's tag.
                View.OnLayoutChangeListener coverListener = (View.OnLayoutChangeListener) itemViewHolder.audioContainer.getTag();
                if (coverListener == null) {
                    coverListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            ItemViewHolder tempHolder = (ItemViewHolder) holder;
                            String cover = (String) tempHolder.imgAudioCover.getTag();
                            if (cover != null && cover.length() > 0) {
                                Glide.with(mContext)
                                        .load(cover)
                                        .placeholder(R.drawable.def_chapter)
                                        .fallback(R.drawable.def_chapter)
                                        .error(R.drawable.def_chapter)
                                        .override(params.width, params.height)
                                        .into(tempHolder.imgAudioCover);
                            } else {
                                Glide.with(mContext).clear(tempHolder.imgAudioCover);
                                tempHolder.imgAudioCover.setImageResource(R.drawable.def_chapter);
                            }
                        }
                    };
                    itemViewHolder.audioContainer.setTag(coverListener);
                }
                itemViewHolder.audioContainer.addOnLayoutChangeListener(coverListener);

                if (itemViewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.bookContainer.setVisibility(View.GONE);
                }
                if (itemViewHolder.omiaContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.omiaContainer.setVisibility(View.GONE);
                }
                if (itemViewHolder.audioContainer.getVisibility() == View.GONE) {
                    itemViewHolder.audioContainer.setVisibility(View.VISIBLE);
                }
                // Here the layout params are applied after the listener is registered and the
                // container is made visible, which triggers the layout that loads the cover.
                itemViewHolder.audioContainer.setLayoutParams(params);

                //Set Audio Follow Icon
                if (sharedPrefs.getPrefEPaperMode()) {
                    if (followed.getIsFollow().equalsIgnoreCase("0")) {
                        itemViewHolder.imgAudioFollow.setImageResource(R.drawable.icon_unfollow_e);
                    } else {
                        itemViewHolder.imgAudioFollow.setImageResource(R.drawable.icon_follow_e);
                    }
                } else {
                    if (followed.getIsFollow().equalsIgnoreCase("0")) {
                        itemViewHolder.imgAudioFollow.setImageResource(R.drawable.icon_unfollow);
                    } else {
                        itemViewHolder.imgAudioFollow.setImageResource(R.drawable.icon_follow);
                    }
                }

                // Tapping an audio item passes its category id and product id to the audio
                // listener, if one is set.
                itemViewHolder.audioContainer.setOnClickListener(view -> {
                    if (audioListener != null) {
                        audioListener.onClickAudio(followed.getCategoryId(), followed.getProductId());
                    }
                });

            } else if (followed.getType() == 2) { //OMIA

                // OMIA items use no extra margin on phones and 20dp on tablets. Example on a
                // phone: screen 1080px, with convertDpToPixel(56) returning 168, gives a width of
                // (1080 - 168) / 1 = 912px.
                int containerMargin = (mIsPad ? 1:0) * 20;    // Margin 20
                int marginTotal = SystemManager.getInstance().convertDpToPixel(56 + containerMargin);
                int containerWidth = (mScreenWidth - marginTotal) / mSpanCount;

                String articleId = followed.getArticleId();
                String coverUrl = followed.getCoverUrl();
                String mainLabel = followed.getMainLabel();
                String subLabel = followed.getSubLabel();
                String articleUrl = followed.getArticleUrl();

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // imgOmiaCover takes its width from whatever width the container's layout params
                // hold; its height and the container height are derived from containerWidth.
                ViewGroup.LayoutParams imgParams = itemViewHolder.imgOmiaCover.getLayoutParams();
                ViewGroup.LayoutParams containerParams = itemViewHolder.omiaContainer.getLayoutParams();
                ViewGroup.LayoutParams bottomParams = itemViewHolder.rlOmiaBottom.getLayoutParams();
                if (mIsPad) {
                    imgParams.width = containerParams.width;
                    // On a phone with width 912, the image height is 912 * 27 / 50 = 492, the
                    // container is 684px plus 10dp, and the bottom bar is 912 * 21 / 100 = 191;
                    // tablets use the 39/72 and 56/294 ratios instead.
                    imgParams.height = (int) ((float) containerWidth * 39 / 72);
                    containerParams.height = (int) ((float) containerWidth * 3 / 4) + SystemManager.getInstance().convertDpToPixel(10.0f);
                    bottomParams.height = (int) ((float) containerWidth * 56 / 294);
                } else {
                    imgParams.width = containerParams.width;
                    imgParams.height = (int) ((float) containerWidth * 27 / 50);
                    containerParams.height = (int) ((float) containerWidth * 3 / 4) + SystemManager.getInstance().convertDpToPixel(10.0f);
                    bottomParams.height = (int) ((float)containerWidth * 21 / 100);
                }

                //LazyLoad ImageView
                itemViewHolder.imgOmiaCover.setTag(coverUrl);
                // The listener is kept in the OMIA container's tag but attached to the cover
                // image, and it sizes the Glide request from imgParams rather than the container.
                View.OnLayoutChangeListener coverListener = (View.OnLayoutChangeListener) itemViewHolder.omiaContainer.getTag();
                if (coverListener == null) {
                    coverListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            ModuleFollowFullRecyclerViewAdapter.ItemViewHolder tempHolder = (ModuleFollowFullRecyclerViewAdapter.ItemViewHolder) holder;
                            String cover = (String) tempHolder.imgOmiaCover.getTag();
                            if (cover != null && cover.length() > 0) {
                                Glide.with(mContext)
                                        .load(cover)
                                        .placeholder(R.drawable.def_chapter)
                                        .fallback(R.drawable.def_chapter)
                                        .error(R.drawable.def_chapter)
                                        .override(imgParams.width, imgParams.height)
                                        .into(tempHolder.imgOmiaCover);
                            } else {
                                Glide.with(mContext).clear(tempHolder.imgOmiaCover);
                                tempHolder.imgOmiaCover.setImageResource(R.drawable.def_chapter);
                            }
                        }
                    };
                    itemViewHolder.omiaContainer.setTag(coverListener);
                }
                itemViewHolder.imgOmiaCover.addOnLayoutChangeListener(coverListener);

                if (itemViewHolder.bookContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.bookContainer.setVisibility(View.GONE);
                }
                if (itemViewHolder.audioContainer.getVisibility() == View.VISIBLE) {
                    itemViewHolder.audioContainer.setVisibility(View.GONE);
                }
                if (itemViewHolder.omiaContainer.getVisibility() == View.GONE) {
                    itemViewHolder.omiaContainer.setVisibility(View.VISIBLE);
                }

                // Only the image and container params are reapplied here; bottomParams is changed
                // in place above without a setLayoutParams call.
                itemViewHolder.imgOmiaCover.setLayoutParams(imgParams);
                itemViewHolder.omiaContainer.setLayoutParams(containerParams);
                itemViewHolder.txOmiaMainLabel.setText(mainLabel);
                itemViewHolder.txOmiaSubLabel.setText(subLabel);

                // The order flag is "true" for a paid current user and "false" otherwise.
                String order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser())
                                ? "true":"false";
                String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                // The session key and order flag are appended with "&" when the URL already has a
                // query and with "?" otherwise. For example, "/article?id=5" becomes
                // "/article?id=5&sessionKey=K&order=true".
                articleUrl = articleUrl + ((articleUrl.contains("?")) ? "&sessionKey="+ sessionKey +"&order=" + order
                                                                      : "?sessionKey=" + sessionKey + "&order=" + order);
                //Set OMIA Follow Icon
                if (sharedPrefs.getPrefEPaperMode()) {
                    if (followed.getIsFollow().equalsIgnoreCase("0")) {
                        itemViewHolder.imgOmiaFollow.setImageResource(R.drawable.icon_unfollow_e);
                    } else {
                        itemViewHolder.imgOmiaFollow.setImageResource(R.drawable.icon_follow_e);
                    }
                } else {
                    if (followed.getIsFollow().equalsIgnoreCase("0")) {
                        itemViewHolder.imgOmiaFollow.setImageResource(R.drawable.icon_unfollow);
                    } else {
                        itemViewHolder.imgOmiaFollow.setImageResource(R.drawable.icon_follow);
                    }
                }

                // Effectively final copies for the click lambda, since articleUrl was reassigned
                // above.
                String finalArticleId = articleId;
                String finalArticleUrl = articleUrl;
                String finalBookId = bookId;
                // Tapping an OMIA item passes its article id, the URL with session parameters and
                // its book id to the OMIA listener, if one is set.
                itemViewHolder.omiaContainer.setOnClickListener(view -> {
                    if (omiaListener != null) {
                        omiaListener.onClickOMIA(finalArticleId, finalArticleUrl, finalBookId);
                    }
                });
            }
        }
    }

    /**
     * Replaces all entries and redraws every position; a null argument makes addAll throw
     * NullPointerException after the old entries have already been cleared.
     */
    public void setData(ArrayList<ModuleFollowedFragmentV5.Followed> followedList) {
        mFollowedList.clear();
        mFollowedList.addAll(followedList);
        notifyDataSetChanged();
    }

    /**
     * Set through setBookListener; binding calls onClickBook when a book container is tapped.
     */
    public interface ModuleFollowedBookListener {
        void onClickBook(String categoryId, String bookId, AdapterExtraData adapterExtraData);
        void onFollowBook(String bookId);
    }

    public void setBookListener(ModuleFollowedBookListener listener) {
        bookListener = listener;
    }

    /**
     * Set through setAudioListener; binding calls onClickAudio with the category and product ids
     * when an audio container is tapped.
     */
    public interface ModuleFollowedAudioListener {
        void onClickAudio(String categoryId, String productId);
        void onFollowAudio(String categoryId, String productId, String coverUrl, String name);
    }

    public void setAudioListener(ModuleFollowedAudioListener listener) {
        this.audioListener = listener;
    }

    /**
     * Set through setOmiaListener; binding calls onClickOMIA with the article id, the URL carrying
     * the session parameters and the book id.
     */
    public interface ModuleFollowedOmiaListener {
        void onClickOMIA(String articleId, String articleUrl, String bookId);
        void onFollowOMIA(String articleId, String bookId);
    }

    public void setOmiaListener(ModuleFollowedOmiaListener listener) {
        this.omiaListener = listener;
    }

}
