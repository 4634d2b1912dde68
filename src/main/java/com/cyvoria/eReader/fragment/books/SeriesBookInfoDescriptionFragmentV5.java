/*
 * Shows a book's name, author, publisher, format, publish date and category from the fragment
 * arguments, then loads its introduction through a cursor loader. onCreateView calls init, which
 * inflates the layout, looks up the views, registers a one-shot layout listener that starts the
 * loader, and then fills the text fields from the arguments. The loader comes from BookLogic for
 * the current bookId. onLoadFinished reads the description column of the first row, hides the
 * progress bar and shows the text. Because the loader starts only on the first layout pass, bookId
 * has already been set from the arguments when it is needed.
 */
package com.cyvoria.eReader.fragment.books;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.JustifyTextView;

/**
 * 专栏-书籍介绍 Fragment
 */
public class SeriesBookInfoDescriptionFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Argument keys that callers put into the bundle; setUpBaseData reads each one with getString.
     */
    public static final String BUNDLE_ID_BOOK_ID = "bookId";
    public static final String BUNDLE_ID_BOOK_NAME = "bookName";
    public static final String BUNDLE_ID_BOOK_AUTHOR = "bookAuthor";
    public static final String BUNDLE_ID_BOOK_PUBLISHER = "bookPublisher";
    public static final String BUNDLE_ID_BOOK_FORMAT = "bookFormat";
    public static final String BUNDLE_ID_BOOK_PUBLISHDATE = "bookPublishDate";
    public static final String BUNDLE_ID_BOOK_CATEGORY = "bookCategory";

    /**
     * onCreateLoader and onLoadFinished act only on this ID.
     */
    private static final int LOADER_ID_MONITOR_BOOKINFO = 1004;

    private String userId = "";

    /**
     * These defaults are overwritten by getString in setUpBaseData, which returns null for a
     * missing key.
     */
    private String bookId = "";
    private String bookName = "";
    private String bookAuthor = "";
    private String bookPublisher = "";
    private String bookFormat = "";
    private String bookPublishDate = "";
    private String bookCategory = "";

    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private Handler mHandler;

    private JustifyTextView TxAuthorLabel;

    private JustifyTextView TxPublisherLabel;

    private JustifyTextView TxFormatLabel;

    private JustifyTextView TxPublishdateLabel;

    private RelativeLayout rlPublishDate;
    private TextView TxAuthor;
    private TextView TxPublisher;
    private TextView TxFormat;
    private TextView TxPublishdate;
    private TextView TxCategory;
    private TextView TxBookName;
    private TextView TxIntroduction;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        init();

        return rootLayout;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void init() {

        userId = SystemManager.getInstance().getCurrentUser();
        mHandler = new Handler(Looper.getMainLooper());

        // Uses the activity's inflater and no parent, so the fragment must already be attached
        // when onCreateView runs.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_series_bookinfo_description_v5, null);

        rlPublishDate = rootLayout.findViewById(R.id.rl_info_publishdate);
        TxBookName = rootLayout.findViewById(R.id.book_name);
        TxAuthorLabel = rootLayout.findViewById(R.id.label_author);
        TxAuthor = rootLayout.findViewById(R.id.author);
        TxPublisherLabel = rootLayout.findViewById(R.id.label_publisher);
        TxPublisher = rootLayout.findViewById(R.id.publisher);
        TxFormatLabel =  rootLayout.findViewById(R.id.label_format);
        TxFormat = rootLayout.findViewById(R.id.format);
        TxPublishdateLabel = rootLayout.findViewById(R.id.label_publishdate);
        TxPublishdate = rootLayout.findViewById(R.id.publishdate);
        TxCategory = rootLayout.findViewById(R.id.category);

        progressBar = rootLayout.findViewById(R.id.introduction_progressBar);
        TxIntroduction = rootLayout.findViewById(R.id.introduction);

        // Start loading the introduction once the layout is ready
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself after the first layout pass in which the views are
                // found, so initLoader is not called again on later passes.
                if (TxAuthorLabel != null) {
                    // bookId is filled by setUpBaseData, which runs synchronously after this
                    // registration and before any layout pass; a missing id argument skips loading
                    // and leaves the introduction untouched.
                    if (null != bookId) {
                        LoaderManager.getInstance(SeriesBookInfoDescriptionFragmentV5.this).initLoader(LOADER_ID_MONITOR_BOOKINFO, null, SeriesBookInfoDescriptionFragmentV5.this);
                    }
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        setUpBaseData();


    }

    private void setUpBaseData() {
        // Without arguments every view keeps its layout defaults and the fields stay empty
        // strings.
        Bundle bundle = getArguments();

        if (bundle != null) {
            bookId = bundle.getString(BUNDLE_ID_BOOK_ID);
            bookName = bundle.getString(BUNDLE_ID_BOOK_NAME);
            bookAuthor = bundle.getString(BUNDLE_ID_BOOK_AUTHOR);
            bookPublisher = bundle.getString(BUNDLE_ID_BOOK_PUBLISHER);
            bookFormat = bundle.getString(BUNDLE_ID_BOOK_FORMAT);
            bookPublishDate = bundle.getString(BUNDLE_ID_BOOK_PUBLISHDATE);
            bookCategory = bundle.getString(BUNDLE_ID_BOOK_CATEGORY);


            TxBookName.setText(bookName);
            // Posting defers the check until the TextView has been laid out, so getLineCount
            // reflects the wrapped title; a one-line name is centered, longer names keep the
            // layout's gravity.
            TxBookName.post(new Runnable() {
                @Override
                public void run() {
                    if (TxBookName.getLineCount() <= 1) {
                        TxBookName.setGravity(Gravity.CENTER);
                    }
                }
            });
            TxAuthor.setText(bookAuthor);
            TxPublisher.setText(bookPublisher);
            TxFormat.setText(bookFormat);

            // A null or empty date hides the row, label and value; otherwise the row is shown with
            // the date.
            if (bookPublishDate == null || bookPublishDate.length() == 0) {
                rlPublishDate.setVisibility(View.GONE);
                TxPublishdateLabel.setVisibility(View.GONE);
                TxPublishdate.setVisibility(View.GONE);
            } else {
                rlPublishDate.setVisibility(View.VISIBLE);
                TxPublishdate.setText(bookPublishDate);

            }

            TxCategory.setText(bookCategory);

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id,  Bundle args) {
        // Any ID other than LOADER_ID_MONITOR_BOOKINFO returns null.
        Loader<Cursor> cursorLoader = null;

        switch (id) {
            case LOADER_ID_MONITOR_BOOKINFO: {
                cursorLoader = BookLogic.getInstance().getMonitorBookIntroductionCursorLoader(getActivity(), bookId);
                break;
            }
        }

        if (cursorLoader != null) {
            ((CursorLoader) cursorLoader).setUpdateThrottle(100);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        if (loaderId == LOADER_ID_MONITOR_BOOKINFO) {
            // Only the first row is used, so an empty cursor leaves the introduction as it was.
            if (data.moveToFirst()) {
                int intro = data.getColumnIndex("description");
                // Rejects a missing column (index -1), an SQL NULL and the literal text "null"; an
                // empty string that gets past this check is replaced by the error message below.
                if (intro > -1 && !data.isNull(intro) && !("null").equals(data.getString(intro))) {
                    String text = data.getString(intro);

                    if (text == null || text.length() == 0) {
                        text = getActivity().getResources().getString(R.string.book_info_get_error);
                    }
                    setIntroduction(text);
                }
            }
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader) {
        int loaderId = loader.getId();
    }


    /**
     * Called only from onLoadFinished.
     */
    private void setIntroduction(String text) {
        progressBar.setVisibility(View.GONE);
        TxIntroduction.setText(text);
    }


}
