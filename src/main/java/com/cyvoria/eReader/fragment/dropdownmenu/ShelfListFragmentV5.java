/*
 * Drop-down fragment that lists bookshelf categories from BookShelfLogic and reports the selected
 * one to a listener. The list is loaded when the view is created and again by setShelfList, which
 * only stores it, so refreshListView must follow to redraw. refreshListView runs on the main
 * thread, passes the list and current id to the adapter and resizes the container. A tap on a
 * different shelf updates mCurrentShelfId, redraws the list and notifies the listener.
 */
package com.cyvoria.eReader.fragment.dropdownmenu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.ShelfListAdapterV5;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;
import java.util.List;

public class ShelfListFragmentV5 extends BaseFragment{

    private ListView shelfListView;
    private RelativeLayout shelfListLayout;
    private List<BookShelfTabItem> mShelfList = new ArrayList<BookShelfTabItem>();
    private ShelfListAdapterV5 mAdapter;
    private ShelfListListener mListener;
    /**
     * Selected shelf id. It may be null until set or until a shelf is tapped.
     */
    private String mCurrentShelfId;
    private Handler mHandler;

    public static ShelfListFragmentV5 newInstance(ShelfListListener listener) {
        ShelfListFragmentV5 fragment = new ShelfListFragmentV5();
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(ShelfListListener listener){
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_shelf_list_v5, parent, false);
        // Consume all touches so they do not reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        shelfListLayout = (RelativeLayout) view.findViewById(R.id.ll_shelf_list_layout);
        shelfListView = (ListView) view.findViewById(R.id.shelf_list_view);
        // The category list is fetched on each view creation, replacing any list stored earlier.
        mShelfList = BookShelfLogic.getInstance().getBookShelfCategoryList();
        mAdapter = new ShelfListAdapterV5(getActivity(), this.mCurrentShelfId);
        mAdapter.setShelfList(mShelfList);
        shelfListView.setAdapter(mAdapter);

        shelfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookShelfTabItem dataItem = (BookShelfTabItem)mAdapter.getItem(position);
                if (null == dataItem) return;

                // mCurrentShelfId may be unset before the first click. Clicking the current shelf
                // does nothing.
                if ( mCurrentShelfId != null && mCurrentShelfId.equals(dataItem.getTypeId()) ) return;

                mCurrentShelfId = dataItem.getTypeId();
                String shelfName = dataItem.getTypeName();
                // Redraw first so the highlight follows the tapped shelf.
                refreshListView();

                if (mListener != null) {
                    // Only the analysis shelf, matched by its localized name, is logged, and only
                    // when a listener is set.
                    if( shelfName.equals(getString(R.string.bookshelf_type_analysis)) ) {
                        BookLogManager.getInstance().saveLogShelfBtn("書櫃","閱讀分析" );
                    }
                    mListener.onSelectedShelf(dataItem.getTypeId(), shelfName);
                }
            }
        });

        mHandler = new Handler(Looper.getMainLooper());
        return view;
    }

    /**
     * Returns the selected shelf's name, or the first shelf's name when no id matches. It returns
     * null only for an empty list.
     */
    public String getShelfName() {
        String shelfName = null;

        if (mShelfList.size() > 0) {

            if ( mCurrentShelfId != null && mShelfList != null  ) {
                for ( int i=0; i<mShelfList.size(); i++) {
                    if ( mCurrentShelfId.equals(mShelfList.get(i).getTypeId()) ) {
                        shelfName = mShelfList.get(i).getTypeName();
                        break;
                    }
                }
            }

            if ( null == shelfName )
                shelfName = mShelfList.get(0).getTypeName();
        }

        return shelfName;
    }

    /**
     * Replaces the list from BookShelfLogic without redrawing.
     */
    public void setShelfList(){
        this.mShelfList = BookShelfLogic.getInstance().getBookShelfCategoryList();
    }

    public void setCurrentShelfId(String id) {
        mCurrentShelfId = id;
    }

    public String getCurrentShelfId(){
        return mCurrentShelfId;
    }

    public void refreshListView() {
        // Before onCreateView the adapter is null, so nothing is posted.
        if( mAdapter != null ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Setting the adapter to null and back makes the list rebuild every row with
                    // the new highlight.
                    shelfListView.setAdapter(null);
                    mAdapter.setShelfList(mShelfList);
                    mAdapter.setCurrentShelfId(mCurrentShelfId);
                    mAdapter.notifyDataSetChanged();
                    shelfListView.setAdapter(mAdapter);

                    // The container height is the row count times 51 dp, converted to pixels.
                    // Example: 4 shelves give 204 dp.
                    int sizePerPkg = 51; //dp 或許可以該成動態計算
                    ViewGroup.LayoutParams param = shelfListLayout.getLayoutParams();
                    param.height = SystemManager.getInstance().convertDpToPixel(mShelfList.size() * sizePerPkg);
                    shelfListLayout.setLayoutParams(param);
                }
            });
        }
    }

    public interface ShelfListListener{
        public void onSelectedShelf(String shelf_id, String shelf_name);
    }
}
