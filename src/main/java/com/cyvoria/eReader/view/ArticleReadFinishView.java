/*
 * Shows an end-of-article panel whose message and button text follow a status, and reports button
 * presses, and taps on the whole panel once enabled, to a listener. Every constructor inflates the
 * layout into this frame. The button disables itself on each press and stays disabled until
 * setFinishBtn(true) is called.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

public class ArticleReadFinishView extends FrameLayout {
    protected RelativeLayout rootLayout;
    protected ImageView imgView;
    protected TextView finishContent;
    protected Button finishBtn;

    protected boolean isCloseOnTouch;
    protected ArticleReadFinishListener mListener;
    /**
     * Starts as DOWNLOAD; init applies it to the texts once the child views exist.
     */
    protected ArticleReadFinishStatus mStatus = ArticleReadFinishStatus.DOWNLOAD;

    public ArticleReadFinishView(Context context) {
        super(context);
        init(context);
    }

    public ArticleReadFinishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArticleReadFinishView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.viewer_article_read_finish, this, true);
        rootLayout = (RelativeLayout) this.findViewById(R.id.article_finish_layout);
        imgView = (ImageView) this.findViewById(R.id.article_finish_imgView);
        finishContent = (TextView) this.findViewById(R.id.article_finish_content);
        finishBtn = (Button) this.findViewById(R.id.article_finish_btn);
        setMessageStatus(mStatus);
        // Disabling before notifying blocks repeated presses; the listener receives the status
        // current at press time.
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishBtn.setEnabled(false);
                if (mListener != null) {
                    mListener.onClickButton(ArticleReadFinishView.this, mStatus);
                }
            }
        });
    }

    public void setArticleReadFinishListener(ArticleReadFinishListener l) {
        mListener = l;
    }

    /**
     * Taps on the whole panel are not reported until this is called.
     */
    public void setOnTouch() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTouch(ArticleReadFinishView.this);
                }
            }
        });
    }

    @Override
    public void setBackgroundColor(int color) {
        rootLayout.setBackgroundColor(color);
    }

    public void setFinishBtn(boolean enable) {
        finishBtn.setEnabled(enable);
    }

    public void setMessageStatus(ArticleReadFinishStatus status) {
        mStatus = status;
        // If the child views have not been found yet, only the status is stored, and init applies
        // it later.
        if (finishContent != null && finishBtn != null) {
            if (ArticleReadFinishStatus.DOWNLOAD == status) {
                finishContent.setText(R.string.article_read_finish_download_content);
                finishBtn.setText(R.string.article_read_finish_download_btn);
            } else {
                finishContent.setText(R.string.article_read_finish_open_content);
                finishBtn.setText(R.string.article_read_finish_open_btn);
            }
        }
    }

    public enum ArticleReadFinishStatus {
        DOWNLOAD,
        READ,
        NONE
    }

    public interface ArticleReadFinishListener {

        void onClickButton(View view, ArticleReadFinishStatus status);

        void onTouch(View view);
    }
}
