/*
 * Shows the end-of-book screen with a finish button and a back button, and reports taps to an
 * optional BookReadFinishListener. Both buttons disable the finish button before notifying the
 * listener, so after either is pressed the finish button no longer responds. Calling setOnTouch
 * also forwards taps on the whole view to the listener's onTouch.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyvoria.eReader.R;

/**
 * Book finish view
 */

public class BookReadFinishView extends FrameLayout {
    /**
     * get event from finish view button or finish view
     */
    public interface BookReadFinishListener {
        /**
         * Receives this view itself when the finish button is pressed.
         */
        void onClickButton(View view);

        void onTouch(View view);

        void onBackButtonPress();
    }

    protected Button finishBtn;
    protected Button backBtn;
    protected BookReadFinishView.BookReadFinishListener mListener;

    public BookReadFinishView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The constructors taking attributes are private, so the view can only be built in code with a
     * Context.
     */
    private BookReadFinishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private BookReadFinishView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.viewer_book_read_finish, this, true);
        finishBtn = (Button) findViewById(R.id.book_read_finish_btn);
        backBtn = (Button) findViewById(R.id.back_btn);
        finishBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable the finish button to prevent a second click
                finishBtn.setEnabled(false);
                // The button is disabled even when no listener is set.
                if (mListener != null)
                    mListener.onClickButton(BookReadFinishView.this);
            }
        });

        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable the finish button to prevent a second click
                finishBtn.setEnabled(false);
                if (mListener != null)
                    mListener.onBackButtonPress();
            }
        });
    }

    public void setBookReadFinishListener(BookReadFinishView.BookReadFinishListener listener){
        mListener = listener;
    }

    /**
     * Must be called explicitly before taps on the view's own area reach onTouch; until then the
     * view has no click listener of its own.
     */
    public void setOnTouch(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onTouch(BookReadFinishView.this);
            }
        });
    }
}
