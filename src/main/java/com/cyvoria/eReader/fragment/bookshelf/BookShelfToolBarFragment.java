/*
 * Runs the bookshelf toolbar, which has a book-count label, a sort-type label, an edit button and
 * a filter button. Callers set each button's enabled and visible state with a pair of enums, where
 * NONE leaves that property unchanged. They can also apply a preset for each shelf mode through
 * setupToolBarMode. Taps on the two buttons go to the registered OnBookShelfToolBarClickListener,
 * and they are dropped while no listener is set.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;

public class BookShelfToolBarFragment extends BaseFragment implements View.OnClickListener {
    private View rootLayout;
    private TextView TxBookCount;

    private LinearLayout layoutFilter;
    private TextView tvSortType;
    private ImageView mEditImage;

    public enum TOOLBAR_MODE
    {
        DOWNLOAD,
        IMPORT,
        HISTORY,
    }

    /**
     * NONE leaves visibility unchanged; every other value maps to the View constant of the same
     * name.
     */
    public enum BTN_VISIBLE_STATE
    {
        NONE,
        VISIBLE,
        INVISIBLE,
        GONE,
    }

    /**
     * NONE leaves the enabled flag unchanged.
     */
    public enum BTN_ENABLE_STATE
    {
        NONE,
        ENABLE,
        DISABLE,
    }

    public BookShelfToolBarFragment() {
    }

    public interface OnBookShelfToolBarClickListener
    {
        public void onEditClick();
        public void onFilterClick();
    }
    private OnBookShelfToolBarClickListener mListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        init();
        return rootLayout;
    }

    // init ui related
    private void init() {
        // Inflates through the activity's inflater, so an activity must be attached; a null parent
        // means no container takes part in building the view.
        LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = inflater2.inflate(R.layout.fragment_bookshelf_toolbar_v5, null);

        TxBookCount = (TextView)rootLayout.findViewById(R.id.tx_bookshelf_book_count);
        layoutFilter = (LinearLayout)rootLayout.findViewById(R.id.layout_bookshelf_filter);
        tvSortType = (TextView)rootLayout.findViewById(R.id.tv_sort_type);
        mEditImage = (ImageView)rootLayout.findViewById(R.id.img_bookshelf_edit);

        setListener(true);
    }


    private void setListener(boolean set) {
        if (layoutFilter != null) {
            layoutFilter.setOnClickListener(set ? this : null);
        }
        if (mEditImage != null) {
            mEditImage.setOnClickListener(set ? this : null);
        }
    }

    public void setToolBarClickListener(OnBookShelfToolBarClickListener ScListener) {
        mListener = ScListener;
    }

    /**
     * IMPORT disables and hides the filter button; DOWNLOAD and HISTORY leave both buttons enabled
     * and visible.
     */
    public void setupToolBarMode(TOOLBAR_MODE mode) {
        switch (mode) {
            case DOWNLOAD: {
                setEditBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                setFilterBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                break;
            }
            case IMPORT: {
                setEditBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                setFilterBtnState(BTN_ENABLE_STATE.DISABLE, BTN_VISIBLE_STATE.GONE);
                break;
            }
            case HISTORY: {
                setEditBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                setFilterBtnState(BTN_ENABLE_STATE.ENABLE, BTN_VISIBLE_STATE.VISIBLE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the count into a fixed display template; the label exists only after onCreateView, so
     * call it after that.
     */
    public void setBookCount(int count) {
        TxBookCount.setText(String.format("共 %d 本", count));
    }

    public void setEditBtnState(BTN_ENABLE_STATE enable_state, BTN_VISIBLE_STATE visible_state) {
        if (enable_state != BTN_ENABLE_STATE.NONE) {
            mEditImage.setEnabled(enable_state == BTN_ENABLE_STATE.ENABLE ? true:false);
        }
        if (visible_state != BTN_VISIBLE_STATE.NONE) {
            // INVISIBLE is the fallback value, and it is kept when the state is INVISIBLE, because
            // NONE was excluded above.
            int visibility = View.INVISIBLE;
            if (visible_state == BTN_VISIBLE_STATE.GONE)
                visibility = View.GONE;
            else if (visible_state == BTN_VISIBLE_STATE.VISIBLE)
                visibility = View.VISIBLE;

            mEditImage.setVisibility(visibility);
        }
    }

    /**
     * The flag picks the query: true reports whether the button is enabled, false whether it is
     * visible, with both INVISIBLE and GONE giving false.
     */
    public boolean getEditBtnState(boolean enable_state) {
        if (enable_state) {
            return mEditImage.isEnabled();
        }
        else {
            return mEditImage.getVisibility() == View.VISIBLE;
        }
    }

    public void setFilterBtnState(BTN_ENABLE_STATE enable_state, BTN_VISIBLE_STATE visible_state) {
        if (enable_state != BTN_ENABLE_STATE.NONE) {
            layoutFilter.setEnabled(enable_state == BTN_ENABLE_STATE.ENABLE ? true:false);
        }
        if (visible_state != BTN_VISIBLE_STATE.NONE) {
            int visibility = View.INVISIBLE;
            if (visible_state == BTN_VISIBLE_STATE.GONE)
                visibility = View.GONE;
            else if (visible_state == BTN_VISIBLE_STATE.VISIBLE)
                visibility = View.VISIBLE;

            layoutFilter.setVisibility(visibility);
        }
    }

    /**
     * Same query rule as getEditBtnState, applied to the filter button.
     */
    public boolean getFilterBtnState(boolean enable_state) {
        if (enable_state) {
            return layoutFilter.isEnabled();
        }
        else {
            return layoutFilter.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Text is dropped while the label is missing or not visible and is not stored for later, so a
     * caller must set it again once the label is shown.
     */
    public void setSortTypeText(String text) {
        if (tvSortType == null)
            return;
        if (tvSortType.getVisibility() != View.VISIBLE)
            return;

        tvSortType.setText(text);
    }

    // destroy
    public void onDestroy() {
        // The listener and the view handlers are cleared before the base teardown, so later taps
        // no longer reach the owner.
        setToolBarClickListener(null);
        setListener(false);

        super.onDestroy();
    }

    // implement OnClickListener
    @Override
    public void onClick(View view) {
        // handle for edit
        if( view.getId() == R.id.img_bookshelf_edit ) {
            // Without a listener the tap is ignored.
            if( mListener != null ) {
                mListener.onEditClick();
            }
        }
        // handle for filter
        else if( view.getId() == R.id.layout_bookshelf_filter ) {
            if( mListener != null ) {
                mListener.onFilterClick();
            }
        }
    }
}
