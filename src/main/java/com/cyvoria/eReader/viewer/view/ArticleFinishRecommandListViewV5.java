package com.cyvoria.eReader.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.server.data.ServerChapter;

/**
 * One recommended article at the end of an article: its title over its book's name, and a divider
 * below all rows but the last. A tap hands the book and article ids to the listener.
 */
public class ArticleFinishRecommandListViewV5 extends LinearLayout {

    public interface RecommandListViewListener {
        void clickList(String bookID, String articleID);
    }

    private final TextView mTitle;
    private final TextView mBookName;
    private final View mDivider;
    private ServerChapter mChapter;

    public ArticleFinishRecommandListViewV5(Context context, ServerChapter chapter, final RecommandListViewListener listener) {
        super(context);
        setOrientation(VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setTextSize(16);
        mTitle.setPadding(pad, pad, pad, 0);
        mBookName = new TextView(context);
        mBookName.setTextColor(Color.GRAY);
        mBookName.setPadding(pad, 0, pad, pad);
        mDivider = new View(context);
        mDivider.setBackgroundColor(Color.LTGRAY);
        addView(mTitle);
        addView(mBookName);
        addView(mDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && mChapter != null) {
                    listener.clickList(mChapter.getBookId(), mChapter.getId());
                }
            }
        });
        init(chapter, true);
    }

    public void init(ServerChapter chapter, boolean showDivider) {
        mChapter = chapter;
        if (chapter != null) {
            mTitle.setText(chapter.getTitle());
            mBookName.setText(chapter.getBookName());
        }
        mDivider.setVisibility(showDivider ? VISIBLE : GONE);
    }
}
