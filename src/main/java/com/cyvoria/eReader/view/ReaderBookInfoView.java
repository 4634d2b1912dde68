/*
 * Shows one book's cover, name, author, description, format and publish date, and optionally
 * exposes edit buttons for them. A caller fills the views with setBookInfo, registers a
 * ReaderBookInfoEditListener, then calls setEditModel, which shows and wires the edit buttons only
 * if that listener says edit mode is open. Name and author edits go through a text dialog whose OK
 * result is passed to the listener. The cover button launches a system image picker from the
 * hosting Activity, and the description button simply notifies the listener.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class ReaderBookInfoView extends LinearLayout {

    /**
     * Views found once in init; setBookInfo writes into them on every call.
     */
    private TextView book_nameV, authorV, fromatV, descriptionV, publishTimeV;

    private LinearLayout publishTimeLayout;

    private ReaderBookInfoEditListener mListener;

    private ImageView book_coverV, mBookCoverEditBtn, mBookNameEditBtn, mBookAuthorEditBtn, mBookDescriptionEditBtn;

    /**
     * Used by the click listeners to build dialogs and to launch the image picker, so it must be
     * an Activity for the cover button to work.
     */
    private Context mContext;

    public ReaderBookInfoView(Context context) {
        super(context);
        init(context);
        this.mContext = context;
    }

    public ReaderBookInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        this.mContext = context;
    }

    private void init(Context context) {
        // Attaching to this layout is what lets the following findViewById calls resolve the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_reader_book_info, this, true);

        book_coverV = (ImageView) findViewById(R.id.reader_book_info_book_cover);
        book_nameV = (TextView) findViewById(R.id.reader_book_info_book_name);
        authorV = (TextView) findViewById(R.id.reader_book_info_author);
        fromatV = (TextView) findViewById(R.id.reader_book_info_format);
        descriptionV = (TextView) findViewById(R.id.reader_book_info_description);
        publishTimeV = (TextView) findViewById(R.id.reader_book_info_publishTime);
        publishTimeLayout = (LinearLayout) findViewById(R.id.reader_book_info_publishTime_layout);

        mBookCoverEditBtn = (ImageView) findViewById(R.id.reader_book_info_book_cover_edit_btn);
        mBookNameEditBtn = (ImageView) findViewById(R.id.reader_book_info_book_name_edit_btn);
        mBookAuthorEditBtn = (ImageView) findViewById(R.id.reader_book_info_book_author_edit_btn);
        mBookDescriptionEditBtn = (ImageView) findViewById(R.id.reader_book_info_book_description_edit_btn);
    }

    public void setBookInfo(BookInfo bookInfo) {

        // A null book leaves whatever was shown before untouched.
        if (bookInfo == null) {
            return;
        }

        book_nameV.setText(bookInfo.getBook_name());
        descriptionV.setText(bookInfo.getDescription());
        authorV.setText(bookInfo.getBook_author());

        try {
            // Any failure while loading the cover is swallowed, leaving the image view as it was.
            ShePicasso.getInstance().load(bookInfo.getBook_cover_huge()).skipMemoryCache().fit().centerInside().into(book_coverV);
        } catch (Exception e) {

        }

        try {
            // The stored time is parsed as seconds and scaled to milliseconds, e.g. "1500000000"
            // becomes 1500000000000; a non-numeric or missing value throws and lands in the catch.
            long pTimes = Long.parseLong(bookInfo.getCp_publistTime()) * 1000;
            // Zero or negative times are pushed into the same catch path as unparseable ones, so
            // they hide the row instead of showing an epoch date.
            if (pTimes < 1) {
                throw new Exception();
            }
            String times = StringUtil.getStrTime2(pTimes, "yyyy-MM-dd");
            publishTimeV.setText(times);
            publishTimeLayout.setVisibility(VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            publishTimeV.setText("");
            // INVISIBLE rather than GONE, so the row keeps its space in the layout.
            publishTimeLayout.setVisibility(INVISIBLE);
        }

        // The publish time stays visible only if the book and every extend info allow it
        boolean isTrue = bookInfo.getShowPublishTime();

        // This check can only hide the row, never show it, so a row hidden by a bad time stays
        // hidden even when every flag allows it.
        for (BookInfo.ExtendInfo extendInfo : bookInfo.getExtendInfoList()) {
            if (!extendInfo.isShowPublishTime()) {
                isTrue = false;
                break;
            }
        }

        if (!isTrue) {
            publishTimeLayout.setVisibility(INVISIBLE);
        }

        // The numeric format is turned into display text by BookLogic.
        fromatV.setText(BookLogic.getInstance().getBookFormatStr(bookInfo.getFormat()));
    }

    public void setEditModel() {
        // setBookInfoEditModelListener must be called first; without a listener, or when it
        // reports edit mode closed, nothing changes, and no path here hides the buttons again.
        if (mListener != null && mListener.isOpenEditModel()) {
            mBookCoverEditBtn.setVisibility(View.VISIBLE);
            mBookCoverEditBtn.setOnClickListener(mBookCoverOnClickListener);

            mBookNameEditBtn.setVisibility(View.VISIBLE);
            mBookNameEditBtn.setOnClickListener(mBookNameOnClickListener);

            mBookAuthorEditBtn.setVisibility(View.VISIBLE);
            mBookAuthorEditBtn.setOnClickListener(mBookAuthorOnClickListener);

            mBookDescriptionEditBtn.setVisibility(View.VISIBLE);
            mBookDescriptionEditBtn.setOnClickListener(mBookDescriptionOnClickListener);
        }
    }

    public void setBookInfoEditModelListener(ReaderBookInfoEditListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Callbacks through which the host applies edits; isOpenEditModel is queried once per
     * setEditModel call.
     */
    public interface ReaderBookInfoEditListener {

        /**
         * 點選編輯封面
         */
        void onEditBookCover(String bookId);

        /**
         * 點選編輯書名
         */
        void onEditBookName(String bookName);

        void onEditBookAuthor(String bookAuthor);

        void onClickEditBookDescription();

        /**
         * 是否開啟編輯模式
         */
        boolean isOpenEditModel();

    }

    private OnClickListener mBookCoverOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setType("image/*");
            // The result comes back to the hosting Activity's onActivityResult under request code
            // 99, not to this view.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((Activity) mContext).startActivityForResult(intent, 99);
        }
    };

    private OnClickListener mBookNameOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is prefilled with the name currently shown, and the text confirmed with
            // OK goes to onEditBookName if a listener is set.
            Dialog dialog = new ReaderBookInfoEditDialogBuilder(mContext, R.style.ShelfBookInfoDialog, "請輸入書名", String.valueOf(book_nameV.getText()), new ReaderBookInfoEditDialogBuilder.ReaderBookInfoEditDialogListener() {
                @Override
                public void onClickOkBtn(String msg) {
                    if (mListener != null) {
                        mListener.onEditBookName(msg);
                    }
                }
            });
            dialog.show();
            // Clears any dismiss listener on the dialog once it is showing.
            dialog.setOnDismissListener(null);
        }
    };

    private OnClickListener mBookAuthorOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as the name dialog, prefilled with the shown author and reporting to
            // onEditBookAuthor.
            Dialog dialog = new ReaderBookInfoEditDialogBuilder(mContext, R.style.ShelfBookInfoDialog, "請輸入作者", String.valueOf(authorV.getText()), new ReaderBookInfoEditDialogBuilder.ReaderBookInfoEditDialogListener() {
                @Override
                public void onClickOkBtn(String msg) {
                    if (mListener != null) {
                        mListener.onEditBookAuthor(msg);
                    }
                }
            });
            dialog.show();
            dialog.setOnDismissListener(null);
        }
    };

    private OnClickListener mBookDescriptionOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Description editing is left entirely to the listener; no dialog is opened here.
            if (mListener != null) {
                mListener.onClickEditBookDescription();
            }
        }
    };
}
