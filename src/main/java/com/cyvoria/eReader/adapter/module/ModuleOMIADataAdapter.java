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
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.view.crop.ImageScaleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The OMIA module's one-row list, over a list of OMIAData sorted by the fragment, after the
 * header cell at position 0 (as ModuleOMIACursorAdapter does for a cursor).
 */
public class ModuleOMIADataAdapter extends RecyclerView.Adapter<ModuleOMIADataAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context mContext;
    private List<OMIAData> mData;
    private ModuleOMIAListener mListener;

    public ModuleOMIADataAdapter(Context context, List<OMIAData> data, ModuleOMIAListener listener) {
        mContext = context;
        mData = data != null ? data : new ArrayList<OMIAData>();
        mListener = listener;
    }

    public interface ModuleOMIAListener {
        void onOpenMatrixArticle(String articleId, String linkUrl, String bookId);

        void onFollowArticle(String articleId, String bookId);
    }

    public static class OMIAData {
        private final String bookId;
        private final String articleId;
        private final String articleTitle;
        private final String projectTitle;
        private final String url;
        private final String imageUrl;
        private final String isSubscription;
        private final int priority;

        public OMIAData(String bookId, String articleId, String articleTitle, String projectTitle, String url,
                        String imageUrl, String isSubscription, String priority) {
            this.bookId = bookId;
            this.articleId = articleId;
            this.articleTitle = articleTitle;
            this.projectTitle = projectTitle;
            this.url = url;
            this.imageUrl = imageUrl;
            this.isSubscription = isSubscription;
            this.priority = Integer.parseInt(priority);
        }

        public int getPriority() {
            return priority;
        }
    }

    public void setData(List<OMIAData> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.module_header_item, parent, false));
        }
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.module_omia_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            return;
        }
        final OMIAData data = mData.get(position - 1);
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        int width = SystemManager.getInstance().getScreenWidth();
        ViewGroup.LayoutParams paramImg = viewHolder.imgCover.getLayoutParams();
        ViewGroup.LayoutParams paramMain = viewHolder.mainContainer.getLayoutParams();
        if (SystemManager.getInstance().isPad()) {
            paramMain.width = (int) (width * 190.0F / 558.0F);
            paramImg.height = (int) (paramMain.width * 102.0F / 190.0F);
        } else {
            paramMain.width = (int) (width * 208.0F / 344.0F);
            paramImg.height = (int) (paramMain.width * 112.0F / 208.0F);
        }
        viewHolder.imgCover.setLayoutParams(paramImg);
        viewHolder.mainContainer.setLayoutParams(paramMain);

        viewHolder.txMainLabel.setText(data.articleTitle);
        viewHolder.txSubLabel.setText(data.projectTitle);
        boolean ePaper = UserPreferencesManager.getInstance().getPrefEPaperMode();
        boolean followed = !"0".equalsIgnoreCase(data.isSubscription);
        viewHolder.imgFollow.setImageResource(followed ? (ePaper ? R.drawable.icon_follow_e : R.drawable.icon_follow)
                : (ePaper ? R.drawable.icon_unfollow_e : R.drawable.icon_unfollow));

        if (data.imageUrl != null && data.imageUrl.length() > 0) {
            Glide.with(mContext)
                    .load(data.imageUrl)
                    .placeholder(R.drawable.def_chapter)
                    .fallback(R.drawable.def_chapter)
                    .error(R.drawable.def_chapter)
                    .into(viewHolder.imgCover);
        } else {
            Glide.with(mContext)
                    .load(R.drawable.def_chapter)
                    .into(viewHolder.imgCover);
        }

        viewHolder.mainContainer.setOnClickListener(view -> {
            if (mListener != null && data.url != null && data.url.length() != 0) {
                String isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                String linkUrl = data.url + (data.url.contains("?") ? "&" : "?") + "sessionKey=" + sessionKey + "&order=" + isPaidUser;
                mListener.onOpenMatrixArticle(data.articleId, linkUrl, data.bookId);
            }
        });
        viewHolder.imgFollow.setOnClickListener(view -> {
            if (mListener != null) mListener.onFollowArticle(data.articleId, data.bookId);
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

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
