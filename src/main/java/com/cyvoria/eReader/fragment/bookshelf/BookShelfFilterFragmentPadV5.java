/*
 * Drives a tablet bookshelf panel where the user picks a sort order and a content filter, then
 * tells a listener about the choice. Whether the panel works in download or history mode is read
 * from the stored last-selected shelf type id each time it is needed, so it follows preference
 * changes without extra state. onCreateView inflates and binds the views, and
 * setBookShelfFilterActionListener then fills the sort labels and selection marks. Each accepted
 * click marks the chosen row, notifies the listener, saves filter choices through BookShelfLogic
 * and asks a hosting MainActivityV5 to close the panel.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE;
import com.cyvoria.eReader.business.logic.BookShelfLogic.BOOKSHELF_FILTER_TYPE;
import com.cyvoria.eReader.business.logic.BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class BookShelfFilterFragmentPadV5 extends BaseFragment implements OnClickListener {

    private View rootLayout;
    private RelativeLayout RlLabelSort, RlLabelFilter;
    private RelativeLayout RlSortByType1, RlSortByType2, RlSortByType3;
    private TextView TxSortByType1, TxSortByType2, TxSortByType3;
    private ImageView ImgSortByType1, ImgSortByType2, ImgSortByType3;
    private RelativeLayout RlFilterByAll, RlFilterByBook, RlFilterByMagzine;
    private ImageView ImgfilterByAllSelected, ImgfilterByBookSelected, ImgfilterByMagzineSelected;

    /**
     * Receives every sort and filter change. While it is null, clicks are swallowed and no labels
     * or marks are refreshed.
     */
    private BookShelfFilterActionListener actionListener;
    /**
     * Time of the last accepted click in milliseconds, used by onClick to drop taps that come less
     * than one second apart.
     */
    private long lastClickTime;

    public interface BookShelfFilterActionListener {
        public void onNotifyDownloadSortTypeChange(BOOKSHELF_DOWNLOAD_SORT_TYPE sortType);

        public void onNotifyHistorySortTypeChange(BOOKSHELF_HISTORY_SORT_TYPE sortType);

        public void onNotifyFilterTypeChange(BOOKSHELF_FILTER_TYPE filterType);
    }

    public enum FILTER_MODE {
        DOWNLOAD, HISTORY
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Seeding the time here means any tap within the first 1000 ms after the view is created
        // is ignored.
        lastClickTime = System.currentTimeMillis();
        init(inflater, container);
        return rootLayout;
    }

    private void init(LayoutInflater inflater, ViewGroup container) {
        rootLayout = inflater.inflate(R.layout.fragment_bookshelf_filter_pad_v5, container, false);
        RlLabelSort = (RelativeLayout) rootLayout.findViewById(R.id.label_sort);
        RlLabelFilter = (RelativeLayout) rootLayout.findViewById(R.id.label_filter);
        RlSortByType1 = (RelativeLayout) rootLayout.findViewById(R.id.item_sort_by_type1);
        RlSortByType2 = (RelativeLayout) rootLayout.findViewById(R.id.item_sort_by_type2);
        RlSortByType3 = (RelativeLayout) rootLayout.findViewById(R.id.item_sort_by_type3);
        TxSortByType1 = (TextView) rootLayout.findViewById(R.id.tx_item_sort_by_type1);
        TxSortByType2 = (TextView) rootLayout.findViewById(R.id.tx_item_sort_by_type2);
        TxSortByType3 = (TextView) rootLayout.findViewById(R.id.tx_item_sort_by_type3);
        ImgSortByType1 = (ImageView) rootLayout.findViewById(R.id.img_item_sort_by_type1);
        ImgSortByType2 = (ImageView) rootLayout.findViewById(R.id.img_item_sort_by_type2);
        ImgSortByType3 = (ImageView) rootLayout.findViewById(R.id.img_item_sort_by_type3);
        RlFilterByAll = (RelativeLayout) rootLayout.findViewById(R.id.item_filter_by_all);
        RlFilterByBook = (RelativeLayout) rootLayout.findViewById(R.id.item_filter_by_book);
        RlFilterByMagzine = (RelativeLayout) rootLayout.findViewById(R.id.item_filter_by_magzine);
        ImgfilterByAllSelected = (ImageView) rootLayout.findViewById(R.id.img_item_filter_by_all);
        ImgfilterByBookSelected = (ImageView) rootLayout.findViewById(R.id.img_item_filter_by_book);
        ImgfilterByMagzineSelected = (ImageView) rootLayout.findViewById(R.id.img_item_filter_by_magzine);

        // The filter header and its three rows start hidden whatever the mode.
        RlLabelFilter.setVisibility(View.GONE);
        RlFilterByAll.setVisibility(View.GONE);
        RlFilterByBook.setVisibility(View.GONE);
        RlFilterByMagzine.setVisibility(View.GONE);

        setClickListener(true);
    }

    /**
     * Must run after onCreateView. With a non-null listener it writes text into the bound views,
     * and those fields stay null until init has run.
     */
    public void setBookShelfFilterActionListener(BookShelfFilterActionListener listener) {
        this.actionListener = listener;
        // Passing null, as onDestroy does, only clears the field and touches no views.
        if (actionListener != null) {
            updateSortLayout();
            updateSelectedState();
        }
    }

    /**
     * History mode offers two sort rows and hides the third. Download mode fills and shows all
     * three, so the third row's text is only set in download mode.
     */
    private void updateSortLayout() {
        if (getFilterMode() == FILTER_MODE.HISTORY) {
            TxSortByType1.setText(getString(R.string.bookshelf_history_sortby_dataorder));
            TxSortByType2.setText(getString(R.string.bookshelf_history_sortby_bookname));
            RlSortByType3.setVisibility(View.GONE);
        } else {
            TxSortByType1.setText(getString(R.string.bookshelf_download_sortby_downloadtime));
            TxSortByType2.setText(getString(R.string.bookshelf_download_sortby_bookname));
            TxSortByType3.setText(getString(R.string.bookshelf_download_sortby_readtime));
            RlSortByType3.setVisibility(View.VISIBLE);
        }
    }

    private void updateFilterLayout() {
        // Shows the filter rows only in download mode and hides them in history mode.
        boolean needShowFilter = getFilterMode() == FILTER_MODE.DOWNLOAD;

        RlLabelFilter.setVisibility(needShowFilter ? View.VISIBLE : View.GONE);
        RlFilterByAll.setVisibility(needShowFilter ? View.VISIBLE : View.GONE);
        RlFilterByBook.setVisibility(needShowFilter ? View.VISIBLE : View.GONE);
        RlFilterByMagzine.setVisibility(needShowFilter ? View.VISIBLE : View.GONE);
    }

    /**
     * True attaches this fragment as the click handler on all six rows and false detaches it. The
     * null checks let this run even if the views were never bound.
     */
    private void setClickListener(boolean isNeedSetting) {
        if (RlSortByType1 != null) {
            RlSortByType1.setOnClickListener(isNeedSetting ? this : null);
        }
        if (RlSortByType2 != null) {
            RlSortByType2.setOnClickListener(isNeedSetting ? this : null);
        }
        if (RlSortByType3 != null) {
            RlSortByType3.setOnClickListener(isNeedSetting ? this : null);
        }
        if (RlFilterByAll != null) {
            RlFilterByAll.setOnClickListener(isNeedSetting ? this : null);
        }
        if (RlFilterByBook != null) {
            RlFilterByBook.setOnClickListener(isNeedSetting ? this : null);
        }
        if (RlFilterByMagzine != null) {
            RlFilterByMagzine.setOnClickListener(isNeedSetting ? this : null);
        }
    }

    /**
     * Clearing every row first keeps at most one sort row selected and showing its mark.
     */
    private void clearSortLayout() {
        RlSortByType1.setSelected(false);
        RlSortByType2.setSelected(false);
        RlSortByType3.setSelected(false);
        ImgSortByType1.setVisibility(View.GONE);
        ImgSortByType2.setVisibility(View.GONE);
        ImgSortByType3.setVisibility(View.GONE);
    }

    private void clearFilterLayout() {
        RlFilterByAll.setSelected(false);
        RlFilterByBook.setSelected(false);
        RlFilterByMagzine.setSelected(false);
        ImgfilterByAllSelected.setVisibility(View.GONE);
        ImgfilterByBookSelected.setVisibility(View.GONE);
        ImgfilterByMagzineSelected.setVisibility(View.GONE);
    }

    /**
     * Uses the raw id rather than getFilterMode: an id other than 0 or 1 leaves the sort marks as
     * they were, whereas getFilterMode would treat it as download. A non-numeric id makes parseInt
     * throw NumberFormatException.
     */
    private void updateSelectedState() {
        int nBookShelfSelectedType = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
        if (nBookShelfSelectedType == 0) {
            selectSortLayout(BookShelfLogic.getInstance().getLastBookShelfDownloadSortType());
        } else if (nBookShelfSelectedType == 1) {
            selectSortLayout(BookShelfLogic.getInstance().getLastBookShelfHistorySortType());
        }
        // The filter marks are refreshed in every mode, even while the filter rows are hidden.
        selectFilterLayout(BookShelfLogic.getInstance().getLastBookShelfFilterType());
    }

    /**
     * Download overload: the three enum values map to rows one to three. Any other value leaves
     * every row cleared.
     */
    private void selectSortLayout(BOOKSHELF_DOWNLOAD_SORT_TYPE sortType) {
        clearSortLayout();
        switch (sortType) {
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
     * History overload: only two rows exist, so DATA_ORDER marks row one, BOOK_NAME marks row two,
     * and any other value leaves all rows cleared.
     */
    private void selectSortLayout(BOOKSHELF_HISTORY_SORT_TYPE sortType) {
        clearSortLayout();
        switch (sortType) {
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
     * ALL and BOOK are matched explicitly, and anything else, including null, falls to the
     * magazine row.
     */
    private void selectFilterLayout(BOOKSHELF_FILTER_TYPE filterType) {
        clearFilterLayout();
        if (filterType == BookShelfLogic.BOOKSHELF_FILTER_TYPE.ALL) {
            RlFilterByAll.setSelected(true);
            ImgfilterByAllSelected.setVisibility(View.VISIBLE);
        } else if (filterType == BookShelfLogic.BOOKSHELF_FILTER_TYPE.BOOK) {
            RlFilterByBook.setSelected(true);
            ImgfilterByBookSelected.setVisibility(View.VISIBLE);
        } else {
            RlFilterByMagzine.setSelected(true);
            ImgfilterByMagzineSelected.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the row listeners and drops the action listener before the base teardown, so
        // late clicks cannot reach a listener that is going away.
        setClickListener(false);
        setBookShelfFilterActionListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // Debounce. For example, with lastClickTime at 10000, a click at 10600 gives 600, which is
        // below 1000, so it is dropped and the window is not reset. A click at 11050 gives 1050
        // and is accepted.
        if ((currentTime - lastClickTime) < 1000) {
            return;
        }
        // The time is stored before the listener check, so even a click that finds no listener
        // starts a new one-second window.
        lastClickTime = System.currentTimeMillis();

        if (actionListener == null) {
            return;
        }

        // The mode is read once so the UI mark and the listener call for this click agree on
        // download versus history.
        FILTER_MODE filterMode = getFilterMode();
        // For the first two rows the mode decides which enum is sent, so the same row means date
        // order in history mode and download time otherwise.
        if (v.getId() == R.id.item_sort_by_type1) {
            if (filterMode == FILTER_MODE.HISTORY) {
                selectSortLayout(BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);
                actionListener.onNotifyHistorySortTypeChange(BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER);
            } else {
                selectSortLayout(BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
                actionListener.onNotifyDownloadSortTypeChange(BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME);
            }
        } else if (v.getId() == R.id.item_sort_by_type2) {
            if (filterMode == FILTER_MODE.HISTORY) {
                selectSortLayout(BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);
                actionListener.onNotifyHistorySortTypeChange(BOOKSHELF_HISTORY_SORT_TYPE.BOOK_NAME);
            } else {
                selectSortLayout(BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
                actionListener.onNotifyDownloadSortTypeChange(BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
            }
        } else if (v.getId() == R.id.item_sort_by_type3) {
            selectSortLayout(BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);
            actionListener.onNotifyDownloadSortTypeChange(BOOKSHELF_DOWNLOAD_SORT_TYPE.READ_TIME);
        } else if (v.getId() == R.id.item_filter_by_all) {
            selectFilterLayout(BOOKSHELF_FILTER_TYPE.ALL);
            actionListener.onNotifyFilterTypeChange(BOOKSHELF_FILTER_TYPE.ALL);
            // Only filter choices are saved here. Sort changes are handed to the listener without
            // being stored by this class.
            BookShelfLogic.getInstance().saveLastBookShelfFilterType(BOOKSHELF_FILTER_TYPE.ALL);
        } else if (v.getId() == R.id.item_filter_by_book) {
            selectFilterLayout(BOOKSHELF_FILTER_TYPE.BOOK);
            actionListener.onNotifyFilterTypeChange(BOOKSHELF_FILTER_TYPE.BOOK);
            BookShelfLogic.getInstance().saveLastBookShelfFilterType(BOOKSHELF_FILTER_TYPE.BOOK);
        } else if (v.getId() == R.id.item_filter_by_magzine) {
            selectFilterLayout(BOOKSHELF_FILTER_TYPE.MAGZINE);
            actionListener.onNotifyFilterTypeChange(BOOKSHELF_FILTER_TYPE.MAGZINE);
            BookShelfLogic.getInstance().saveLastBookShelfFilterType(BOOKSHELF_FILTER_TYPE.MAGZINE);
        }

        // The panel closes after every accepted click that reaches this point, including one from
        // a view with an unmatched id.
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).closeFilterView();
        }
    }

    /**
     * Maps stored id 0 to DOWNLOAD and 1 to HISTORY, and falls back to DOWNLOAD for any other
     * number. A non-numeric id throws from parseInt.
     */
    private FILTER_MODE getFilterMode() {
        int bookshelfType = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
        switch (bookshelfType) {
            case 0:
                return FILTER_MODE.DOWNLOAD;
            case 1:
                return FILTER_MODE.HISTORY;
        }

        return FILTER_MODE.DOWNLOAD;
    }

}
