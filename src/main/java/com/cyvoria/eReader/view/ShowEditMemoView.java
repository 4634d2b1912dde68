/*
 * Displays one saved memo, with its note text, chapter, book name, modification date and an image
 * loaded from the personal memo folder, and routes user actions to an ICommentPopEvent listener.
 * setView fills the fields and wires the back, delete and header clicks. A tap on the note area
 * goes through a GestureDetector, which either reveals the embedded EditNoteView on a pad or asks
 * the listener to open an editor elsewhere. mSaveNote keeps the text last saved, so a reopened
 * editor starts from it. A tip animation is shown until the first tap on the note clears a stored
 * flag.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.Comment;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class ShowEditMemoView extends LinearLayout {
    private Context mContext;
    Comment mComment;
    ICommentPopEvent mListener;

    TextView mChapter;
    TextView mTime;
    TextView mComment_et;
    TextView mBookName;
    ScrollView mCommentSV;

    Button btnBack;
    RelativeLayout btnDelete;
    ImageView mMemoImg;

    String mContent;
    String mNote;
    /**
     * Most recently saved note text. It starts as the data's note, each save replaces it, and the
     * pad editor is refreshed from it on a tap.
     */
    String mSaveNote;

    float mNextPercent;

    private EditNoteView mEditNoteView;
    Button mSave_btn;
    RelativeLayout mHeaderLayout;
    LinearLayout mCommentLayout;

    /**
     * When true, the view opens straight into editing and returns to the caller after a save. It
     * must be set before init and setView run, which the four-argument constructor does.
     */
    boolean mOnlyShowEditView;

    public ShowEditMemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowEditMemoView(Context context) {
        super(context);
        init();
    }

    public ShowEditMemoView(Context context, MyDocumentData bookData, ICommentPopEvent listener) {
        super(context);
        init();
        setView(bookData, listener);
    }

    public ShowEditMemoView(Context context, MyDocumentData bookData, boolean onlyShowEditView, ICommentPopEvent listener) {
        super(context);
        mOnlyShowEditView = onlyShowEditView;
        init();
        setView(bookData, listener);
    }

    private void init() {
        mContext = getContext();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.show_memo_note_view, this);

        btnBack = (Button) findViewById(R.id.show_memo_back_btn);
        mComment_et = (TextView) findViewById(R.id.show_memo_view_comment_et);
        mMemoImg = (ImageView) findViewById(R.id.show_memo_image_text);
        btnDelete = (RelativeLayout) findViewById(R.id.show_memo_delete_btn);
        mChapter = (TextView) findViewById(R.id.show_memo_chapter_text);
        mTime = (TextView) findViewById(R.id.show_memo_time_text);
        mBookName = (TextView) findViewById(R.id.show_memo_bookname_text);
        mEditNoteView = (EditNoteView) findViewById(R.id.show_memo_edit_view);
        mCommentSV = (ScrollView) findViewById(R.id.show_memo_view_comment_sv);
        mHeaderLayout = (RelativeLayout)findViewById(R.id.show_memo_drawline_layout);
        refreshTip();
    }

    /**
     * Shows and starts the tip animation while the stored memo-tip flag is set, and hides both tip
     * views otherwise. The tip image's background must be an AnimationDrawable for the cast to
     * succeed.
     */
    private void refreshTip() {
        if (BookShelfLogic.getInstance().loadShowMemoTip()){
            View tipImageView = findViewById(R.id.memo_tip_iv);
            tipImageView.setVisibility(VISIBLE);
            findViewById(R.id.memo_tip_text).setVisibility(VISIBLE);
            AnimationDrawable animBg = (AnimationDrawable) tipImageView.getBackground();
            animBg.start();
        }else{
            findViewById(R.id.memo_tip_iv).setVisibility(GONE);
            findViewById(R.id.memo_tip_text).setVisibility(GONE);
        }
    }

    public void setView(MyDocumentData bookData, ICommentPopEvent listener) {

        mListener = listener;

        //设置笔记
        mNote = bookData.getNote();
        mSaveNote = bookData.getNote();

        //设置日期
        try {
            // The stored time is read as seconds and multiplied by 1000 to get milliseconds, e.g.
            // 1234 becomes 1234000. Text that is not a number leaves the date blank.
            long time =  Long.valueOf(bookData.getLastModifiedTime()) * 1000;
            String strTime = StringUtil.getStrTime2(time,"yyyy/MM/dd");
            mTime.setText(strTime);
        } catch (NumberFormatException e) {
            mTime.setText("");
        }

        //设置章节名字
        mChapter.setText(bookData.getChaptername());
        mComment_et.setText(mNote);
        mBookName.setText(bookData.getBookname());
        // The image is loaded as a file URL, made by appending the data's file name directly to
        // the memo directory path, and scaled to fit inside the image view.
        String iamgeUrl = "file://" + BookManager.getInstance().getPersonalBookMemoDir() + bookData.getFilename();
        ShePicasso.getInstance().load(iamgeUrl).fit().centerInside().into(mMemoImg);

        // In edit-only mode a pad shows the embedded editor at once, while a phone asks the
        // listener to open one. mListener is called here with no null check, so a listener must be
        // supplied.
        if (mOnlyShowEditView) {
            if (SystemManager.getInstance().isPad()) {
                mEditNoteView.setVisibility(View.VISIBLE);
            } else {
                mListener.openEditNoteView();
            }
        }

        //点击画线区域打开书或书籍信息
        mHeaderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!= null)
                {
                    mListener.onOpenbookOrInfo();
                }
            }
        });

        //点击删除
        btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!= null)
                {
                    mListener.onDeleteBtn();
                }
            }
        });

        //点击后退
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!= null)
                {
                    mListener.onGoBackBtn();
                }
            }
        });

        //点击编辑区域进入编辑模式.
        mCommentSV.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The detector's result decides whether the touch is consumed. Only a fling
                // returns true, so taps and scrolls still reach the ScrollView.
                return scrollDetector.onTouchEvent(event);
            }
        });

        //编辑模式
        mEditNoteView.setView(bookData.getNote(), mOnlyShowEditView, new EditNoteView.EditNoteEvent() {
            @Override
            public void onSavebtn(String text) {
                if(mListener != null)
                {
                    mListener.onSavebtn(text);

                }
                mSaveNote = text;
                mComment_et.setText(text);
                mEditNoteView.setVisibility(View.GONE);
                if (mOnlyShowEditView) {
                    mListener.onGoBackBtn();
                }

            }

            @Override
            public void onGoBackBtn() {
                mEditNoteView.setVisibility(View.GONE);
            }
        });
    }

    //点击注释进入编辑模式的手势事件
    GestureDetector scrollDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent ev) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent ev) {

        }

        // A single tap opens editing. On a pad the embedded editor is refreshed with the last
        // saved text and shown; on a phone the listener opens its own editor. In both cases the
        // tip flag is cleared and the tip is hidden.
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            if (SystemManager.getInstance().isPad()) {
                mEditNoteView.refresh(mSaveNote);
                mEditNoteView.setVisibility(View.VISIBLE);
            } else {
                if(mListener != null)
                {
                    mListener.openEditNoteView();
                }
            }
            BookShelfLogic.getInstance().saveShowMemoTip(false);
            refreshTip();

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning true makes the touch listener consume the event that ends a fling, so the
            // ScrollView does not handle that event.
            return true;
        }
    });

    public interface ICommentPopEvent {
        void onSavebtn(String text);

        void openEditNoteView();

        void onOpenbookOrInfo();

        void onDeleteBtn();

        void onGoBackBtn();
    }

    /**
     * Updates only the note, the saved note and the date from new data. The chapter, book name,
     * image, listener and click handlers keep what an earlier setView gave them.
     */
    public void setView(MyDocumentData bookData) {

        //设置笔记
        mNote = bookData.getNote();
        mSaveNote = bookData.getNote();
        //设置日期
        try {
            long time =  Long.valueOf(bookData.getLastModifiedTime()) * 1000;
            String strTime = StringUtil.getStrTime2(time,"yyyy/MM/dd");
            mTime.setText(strTime);
        } catch (NumberFormatException e) {
            mTime.setText("");
        }

        mComment_et.setText(mNote);
    }


    /**
     * Changes only the displayed note. mSaveNote is left as it is, so the pad editor still reopens
     * with the last saved text.
     */
    public void refresh(String content) {
        mComment_et.setText(content);
    }


}
