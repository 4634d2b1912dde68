/*
 * Builds the bookshelf sort-and-filter panel, marks the stored choices, and turns taps on its rows
 * into callbacks. The mode comes from the stored last-selected bookshelf type id (0 download, 1
 * history). It is read again each time it is needed, so row labels, selection marks and the
 * meaning of a click all follow that preference. Views are looked up in onCreateView. Only a later
 * call to setBookShelfFilterActionListener with a non-null listener relabels the rows and restores
 * the saved selection from BookShelfLogic. Each accepted click moves the marks, notifies the
 * listener, and asks MainActivityV5 to close the panel.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class BookShelfFilterFragmentV5 extends BaseFragment implements View.OnClickListener{
    private View rootLayout;

    private RelativeLayout RlLabelSort;
    private RelativeLayout RlLabelFilter;

    private RelativeLayout RlSortByType1;
    private RelativeLayout RlSortByType2;
    private RelativeLayout RlSortByType3;

    private TextView TxSortByType1;
    private TextView TxSortByType2;
    private TextView TxSortByType3;

    private ImageView ImgSortByType1;
    private ImageView ImgSortByType2;
    private ImageView ImgSortByType3;


    private RelativeLayout RlFilterByAll;
    private RelativeLayout RlFilterByBook;
    private RelativeLayout RlFilterByMagzine;

    private ImageView ImgfilterByAllSelected;
    private ImageView ImgfilterByBookSelected;
    private ImageView ImgfilterByMagzineSelected;

    /**
     * Time of the last accepted click in milliseconds; it is seeded when the view is created, so
     * taps in the first second after that are ignored as well.
     */
    private long lastClickTime;

    /**
     * Which sort set the panel shows; getFilterMode derives it from the stored type id instead of
     * keeping it in a field.
     */
    public enum FILTER_MODE
    {
        DOWNLOAD,
        HISTORY,
    }

    /**
     * Receives the user's choices; sort changes come through two methods because the two modes use
     * different sort enums.
     */
    public interface BookShelfFilterActionListener
    {
        void onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE sType);
        void onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE sType);
        void onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE fType);
    }
    private BookShelfFilterActionListener actionListener;

    public BookShelfFilterFragmentV5()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        lastClickTime = System.currentTimeMillis();

        init(inflater, container);
        return rootLayout;
    }

    // init ui related
    private void init(final LayoutInflater inflater, final ViewGroup container) {
        rootLayout = inflater.inflate(R.layout.fragment_bookshelf_filter_v5, container, false);

        RlLabelSort = (RelativeLayout)rootLayout.findViewById(R.id.label_sort);
        RlLabelFilter = (RelativeLayout)rootLayout.findViewById(R.id.label_filter);

        RlSortByType1 = (RelativeLayout)rootLayout.findViewById(R.id.item_sort_by_type1);
        RlSortByType2 = (RelativeLayout)rootLayout.findViewById(R.id.item_sort_by_type2);
        RlSortByType3 = (RelativeLayout)rootLayout.findViewById(R.id.item_sort_by_type3);

        TxSortByType1 = (TextView)rootLayout.findViewById(R.id.tx_item_sort_by_type1);
        TxSortByType2 = (TextView)rootLayout.findViewById(R.id.tx_item_sort_by_type2);
        TxSortByType3 = (TextView)rootLayout.findViewById(R.id.tx_item_sort_by_type3);

        ImgSortByType1 = (ImageView)rootLayout.findViewById(R.id.img_item_sort_by_type1);
        ImgSortByType2 = (ImageView)rootLayout.findViewById(R.id.img_item_sort_by_type2);
        ImgSortByType3 = (ImageView)rootLayout.findViewById(R.id.img_item_sort_by_type3);

        RlFilterByAll = (RelativeLayout)rootLayout.findViewById(R.id.item_filter_by_all);
        RlFilterByBook = (RelativeLayout)rootLayout.findViewById(R.id.item_filter_by_book);
        RlFilterByMagzine = (RelativeLayout)rootLayout.findViewById(R.id.item_filter_by_magzine);

        ImgfilterByAllSelected = (ImageView)rootLayout.findViewById(R.id.img_item_filter_by_all);
        ImgfilterByBookSelected = (ImageView)rootLayout.findViewById(R.id.img_item_filter_by_book);
        ImgfilterByMagzineSelected = (ImageView)rootLayout.findViewById(R.id.img_item_filter_by_magzine);

        // The filter label and its three rows start hidden, leaving only the sort rows on screen,
        // although the filter rows still get click handlers below.
        RlLabelFilter.setVisibility(View.GONE);
        RlFilterByAll.setVisibility(View.GONE);
        RlFilterByBook.setVisibility(View.GONE);
        RlFilterByMagzine.setVisibility(View.GONE);

        setClickListener(true);
    }

    /**
     * Must be called after onCreateView, because a non-null listener triggers relabelling and
     * selection that touch the inflated views; null only clears the field.
     */
    public void setBookShelfFilterActionListener(BookShelfFilterActionListener al)
    {
        actionListener = al;
        if (actionListener != null) {
            updateSortLayout();
            updateSelectedState();
        }
    }

    private void updateSortLayout()
    {
        // History mode labels two rows and hides the third; download mode relabels all three and
        // shows the third again, since an earlier history pass may have hidden it.
        FILTER_MODE Fmode = getFilterMode();

        if (Fmode == FILTER_MODE.HISTORY) {
            TxSortByType1.setText(getString(R.string.bookshelf_history_sortby_dataorder));
            TxSortByType2.setText(getString(R.string.bookshelf_history_sortby_bookname));
            RlSortByType3.setVisibility(View.GONE);
        }
        else {
            // Download Mode
            TxSortByType1.setText(getString(R.string.bookshelf_download_sortby_downloadtime));
            TxSortByType2.setText(getString(R.string.bookshelf_download_sortby_bookname));
            TxSortByType3.setText(getString(R.string.bookshelf_download_sortby_readtime));

            RlSortByType3.setVisibility(View.VISIBLE);
        }
    }

    private void updateFilterLayout()
    {
        FILTER_MODE Fmode = getFilterMode();
        boolean isDownloadMode = (Fmode == FILTER_MODE.DOWNLOAD)? true :false;
        RlLabelFilter.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
        RlFilterByAll.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
        RlFilterByBook.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
        RlFilterByMagzine.setVisibility(isDownloadMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing false detaches this fragment from every row; the null checks let it run even when a
     * view was not found.
     */
    private void setClickListener(boolean set)
    {
        if (RlSortByType1 != null)
            RlSortByType1.setOnClickListener( set ? this : null);
        if (RlSortByType2 != null)
            RlSortByType2.setOnClickListener( set ? this : null);
        if (RlSortByType3 != null)
            RlSortByType3.setOnClickListener( set ? this : null);
        if (RlFilterByAll != null)
            RlFilterByAll.setOnClickListener( set ? this : null);
        if (RlFilterByBook != null)
            RlFilterByBook.setOnClickListener( set ? this : null);
        if (RlFilterByMagzine != null)
            RlFilterByMagzine.setOnClickListener( set ? this : null);
    }

    /**
     * Every mark is cleared before one is set, so after a select call with a matched value exactly
     * one sort row is marked.
     */
    private void clearSortLayout()
    {
        RlSortByType1.setSelected(false);
        RlSortByType2.setSelected(false);
        RlSortByType3.setSelected(false);

        ImgSortByType1.setVisibility(View.GONE);
        ImgSortByType2.setVisibility(View.GONE);
        ImgSortByType3.setVisibility(View.GONE);
    }

    private void clearFilterLayout()
    {
        RlFilterByAll.setSelected(false);
        RlFilterByBook.setSelected(false);
        RlFilterByMagzine.setSelected(false);

        ImgfilterByAllSelected.setVisibility(View.GONE);
        ImgfilterByBookSelected.setVisibility(View.GONE);
        ImgfilterByMagzineSelected.setVisibility(View.GONE);
    }


    /**
     * Stored id 0 restores the download sort and 1 the history sort; any other number leaves no
     * sort row marked. The filter row is restored in every case. A non-numeric id makes
     * Integer.valueOf throw NumberFormatException.
     */
    private void updateSelectedState()
    {
        String mode = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        int type = Integer.valueOf(mode).intValue();
        if ( type == 0 )
        {
            BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type1 = BookShelfLogic.getInstance().getLastBookShelfDownloadSortType();
            selectSortLayout(type1);
        }
        else if (type == 1 )
        {
            BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE type2 = BookShelfLogic.getInstance().getLastBookShelfHistorySortType();
            selectSortLayout(type2);
        }
        BookShelfLogic.BOOKSHELF_FILTER_TYPE type3 = BookShelfLogic.getInstance().getLastBookShelfFilterType();
        selectFilterLayout(type3);
    }

    /**
     * Rows map to download sorts by position: row 1 download time, row 2 book name, row 3 read
     * time.
     */
    private void selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type)
    {
        clearSortLayout();
        switch (type)
        {
            case DOWNLOAD_TIME:
                RlSortByType1.setSelected(true);
                ImgSortByType1.setVisibility(View.VISIBLE);
                break;
            case BOOK_NAME:
                RlSortByType2.setSelected(true);
                ImgSortByType2.setVisibility(View.VISIBLE);
                break;
            case READ_TIME:
                RlSortByType3.setSelected(true);
                ImgSortByType3.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * History sorts use only rows 1 and 2, which matches the third row being hidden in history
     * mode.
     */
    private void selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE type)
    {
        clearSortLayout();
        switch (type)
        {
            case DATA_ORDER:
                RlSortByType1.setSelected(true);
                ImgSortByType1.setVisibility(View.VISIBLE);
                break;
            case BOOK_NAME:
                RlSortByType2.setSelected(true);
                ImgSortByType2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Any value other than ALL or BOOK, null included, falls through to the magazine row.
     */
    private void selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE type)
    {
        clearFilterLayout();
        if (type == BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL) {
            RlFilterByAll.setSelected(true);
            ImgfilterByAllSelected.setVisibility(View.VISIBLE);
        } else if (type == BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK) {
            RlFilterByBook.setSelected(true);
            ImgfilterByBookSelected.setVisibility(View.VISIBLE);
        } else {
            RlFilterByMagzine.setSelected(true);
            ImgfilterByMagzineSelected.setVisibility(View.VISIBLE);
        }
    }


    // destroy
    public void onDestroy() {
        // Row handlers are detached first; passing null then clears the listener without
        // refreshing any view.
        setClickListener(false);
        setBookShelfFilterActionListener(null);

        super.onDestroy();
    }

    // implement OnClickListener
    @Override
    public void onClick(View view) {
        // With the last accepted click at t=0 ms, a tap at t=600 returns here, while a tap at
        // t=1200 passes and becomes the new reference time.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            // one action in 1 second
            return;
        }

        // The time is stored before the listener check, so a click with no listener still starts a
        // new one-second window.
        lastClickTime = System.currentTimeMillis();

        if (actionListener == null) {
            return;
        }

        FILTER_MODE Fmode = getFilterMode();

        if( view.getId() == R.id.item_sort_by_type1 ) {
            if (Fmode == FILTER_MODE.HISTORY) {
                selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);
                actionListener.onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);
            } else {
                selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
                actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
            }
        } else if( view.getId() == R.id.item_sort_by_type2 ) {
            if (Fmode == FILTER_MODE.HISTORY) {
                selectSortLayout(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);
                actionListener.onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);
            } else {
                selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
                actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
            }
        } else if( view.getId() == R.id.item_sort_by_type3 ) {
            // Row 3 is visible only in download mode, so it always reports a download sort.
            selectSortLayout(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);
            actionListener.onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);
        } else if( view.getId() == R.id.item_filter_by_all) {
            // Filter choices are also saved through BookShelfLogic, whereas sort choices here are
            // only handed to the listener.
            selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
            actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
            BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL);
        } else if( view.getId() == R.id.item_filter_by_book) {
            selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
            actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
            BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK);
        } else if( view.getId() == R.id.item_filter_by_magzine) {
            selectFilterLayout(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
            actionListener.onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
            BookShelfLogic.getInstance().saveLastBookShelfFilterType(BookShelfLogic.BOOKSHELF_FILTER_TYPE.MAGZINE);
        }

        // Reached by any accepted click with a listener, even one with an unmatched id, so the
        // panel closes after every handled tap while hosted by MainActivityV5.
        if (getActivity() != null
                && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).closeFilterView();
        }
    }

    private FILTER_MODE getFilterMode()
    {
        // Id 0 maps to DOWNLOAD, 1 to HISTORY, and any other number also to DOWNLOAD; a
        // non-numeric id makes parseInt throw.
        String mode = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        int type = Integer.parseInt(mode);

        switch (type)
        {
            case 0:
                return FILTER_MODE.DOWNLOAD;
            case 1:
                return FILTER_MODE.HISTORY;
        }
        return FILTER_MODE.DOWNLOAD;
    }
}
