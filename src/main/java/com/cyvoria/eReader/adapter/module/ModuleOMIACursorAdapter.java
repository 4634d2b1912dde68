/*
 * Binds article rows from a cursor into cards placed after a single header cell: position 0 is the
 * header and each later position p shows cursor row p - 1. swapCursor caches the six column
 * positions the item bind reads. Each item bind sizes the card from the screen width and loads the
 * image through Glide. It also builds the article link with the session key and a paid-user flag
 * appended. Tapping a card with a non-empty URL hands that link to the listener.
 */
package com.cyvoria.eReader.adapter.module;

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
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.view.crop.ImageScaleView;

public class ModuleOMIACursorAdapter extends CursorRecyclerViewAdapter<ModuleOMIACursorAdapter.ViewHolder> {
    /**
     * The two view types; getItemViewType returns only these two, so onCreateViewHolder never sees
     * another.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * The listener is called without a null check when a card is tapped.
     */
    private ModuleOMIAListener mListener;

    public ModuleOMIACursorAdapter(Context context, Cursor c, ModuleOMIAListener listener) {
        super(context, c);

        mListener = listener;
    }

    public interface ModuleOMIAListener {
        void onOpenMatrixArticle(String articleId, String linkUrl, String owner);

        void onFollowArticle(String articleId, String linkUrl, String owner);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The header binds nothing. Other positions shift down by one before going to the
        // superclass, so position 3 binds cursor row 2.
        if (position == 0) {
            return;
        }
        super.onBindViewHolder(holder, position - 1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        int width = SystemManager.getInstance().getScreenWidth();
        // Only item holders reach this method, because the header position returns before
        // delegating.
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        ViewGroup.LayoutParams paramImg = viewHolder.imgCover.getLayoutParams();
        ViewGroup.LayoutParams paramMain = viewHolder.mainContainer.getLayoutParams();
        // On a 1080px phone, the card width is (int)(1080 * 208 / 344) = 653 and the image height
        // is (int)(653 * 112 / 208) = 351. Pads use a 190/558 width ratio and a 102:190 image
        // ratio.
        if (SystemManager.getInstance().isPad()) {
            paramMain.width = (int) (width * 190.0F / 558.0F);
            paramImg.height = (int) (paramMain.width * 102.0F / 190.0F);
        } else {
            paramMain.width = (int) (width * 208.0F / 344.0F);
            paramImg.height = (int) (paramMain.width * 112.0F / 208.0F);
        }
        viewHolder.imgCover.setLayoutParams(paramImg);
        viewHolder.mainContainer.setLayoutParams(paramMain);

        final String vBookId = cursor.getString(indexBookId);
        final String vArticleId = cursor.getString(indexArticleId);
        final String vArticleTitle = cursor.getString(indexArticleTitle);
        final String vProjectTitle = cursor.getString(indexProjectTitle);
        final String vUrl = cursor.getString(indexUrl);
        final String vImageUrl = cursor.getString(indexImageUrl);

        viewHolder.txMainLabel.setText(vArticleTitle);
        viewHolder.txSubLabel.setText(vProjectTitle);

        // The flag is the text "true" or "false", taken from whether the current user is a paid
        // user.
        String isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
        // If the URL already has a query, the new pairs are joined with '&'; otherwise '?' starts
        // one. A null URL still builds a string, but the tap check below keeps it from being used.
        String endpoint = vUrl != null && vUrl.contains("?") ? "&" : "?";
        String replacedUrlOfArticle = vUrl + endpoint + "sessionKey=" + sessionKey + "&order=" + isPaidUser;

        // Unlike the grid adapter, there is no size override, so Glide sizes the image from the
        // view itself.
        if (vImageUrl != null && vImageUrl.length() > 0) {
            Glide.with(getContext())
                    .load(vImageUrl)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .into(viewHolder.imgCover);
        } else {
            // Clearing cancels any load still pending for this recycled view before the default
            // image is set.
            Glide.with(getContext()).clear(viewHolder.imgCover);
            viewHolder.imgCover.setImageResource(R.drawable.def_chapter);
        }

        // The tap does nothing when the URL is null or empty; otherwise it passes the article id,
        // the extended link and the book id as owner.
        viewHolder.mainContainer.setOnClickListener(view -> {
            if (vUrl != null && vUrl.length() != 0) {
                mListener.onOpenMatrixArticle(vArticleId, replacedUrlOfArticle, vBookId);
            }
        });

        viewHolder.imgFollow.setOnClickListener(view -> {
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        ViewHolder viewHolder = null;
        // The header and item layouts differ; each inflation passes false so RecyclerView attaches
        // the view itself.
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false);
            viewHolder = new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_omia_item, parent, false);
            viewHolder = new ItemViewHolder(v);
        }
        return viewHolder;
    }

    /**
     * Column positions are set by swapCursor and read by the item bind; a null swap keeps the
     * previous values.
     */
    int indexBookId;
    int indexArticleId;
    int indexArticleTitle;
    int indexProjectTitle;
    int indexUrl;
    int indexImageUrl;

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // All six columns must exist, because a missing one makes getColumnIndexOrThrow throw.
        if (cursor != null) {
            indexBookId = cursor.getColumnIndexOrThrow("book_id");
            indexArticleId = cursor.getColumnIndexOrThrow("article_id");
            indexArticleTitle = cursor.getColumnIndexOrThrow("article_title");
            indexProjectTitle = cursor.getColumnIndexOrThrow("project_title");
            indexUrl = cursor.getColumnIndexOrThrow("url");
            indexImageUrl = cursor.getColumnIndexOrThrow("image_url");
        }
        return super.swapCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // One extra cell is added for the header, so even an empty cursor yields a single header
        // cell.
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * This is the common base that lets the header and item holders share the adapter's single
     * type parameter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View mHeaderView) {
            super(mHeaderView);
        }
    }

    /**
     * Finds and keeps the card's child views once per inflation, so binds do not search the view
     * tree again.
     */
    public static class ItemViewHolder extends ViewHolder {
        public ConstraintLayout mainContainer;
        public ImageScaleView imgCover;
        public TextView txMainLabel;
        public TextView txSubLabel;
        public ImageView imgFollow;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.mainContainer);
            imgCover = itemView.findViewById(R.id.imgCover);
            txMainLabel = itemView.findViewById(R.id.txMainLabel);
            txSubLabel = itemView.findViewById(R.id.txSubLabel);
            imgFollow = itemView.findViewById(R.id.imgFollow);
        }
    }
}
