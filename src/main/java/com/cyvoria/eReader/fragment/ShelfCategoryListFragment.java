/*
 * Shows a grid of shelf categories as an overlay and reports the one the user picks. The host
 * calls setCategoryList once the view exists. That call copies the items, pads them with blank
 * entries to complete the last row, and refreshes the adapter. Tapping a visible cell posts a
 * SelectedCategoryEvent on the bus with the current category type, then closes the list through a
 * Handler message. The activity is kept in a static field set on attach and cleared on detach, and
 * both the static close method and the handler go through it.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShelfCategoryListFragment extends BaseFragment {
    /**
     * Message code that the handler maps to close(); one is sent after each tap on a category
     * cell.
     */
    private static final int MSG_CLOSE_CATEGORY_LIST = 1;

    public enum CATEGORY_TYPE {
        RECOMMEND,
        CLOUD,
        BOOK_SHELF,
        BLOG,
        AUDIO
    };

    /**
     * Row width used when padding the list, chosen by SystemManager.isPad() in setCategoryList.
     */
    private static final int COLUMN_NUMBER_PAD = 3;
    private static final int COLUMN_NUMBER_PHONE = 2;

    /**
     * Static so that the static close() can reach it; shared by all instances, so the last
     * attached fragment's activity is the one held.
     */
    private static MainActivityV5 mActivity;

    private View rootView;

    private CategoryAdapter mCategoryAdapter;
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
    /**
     * Type id of the highlighted category; updated on tap so the chosen cell shows as selected
     * after the refresh.
     */
    private String mSelectId;
    private ShelfHandler mHandler;

    /**
     * Passed through in each SelectedCategoryEvent so listeners know which section the choice
     * belongs to; RECOMMEND until setCategoryList sets it.
     */
    private CATEGORY_TYPE category_type = CATEGORY_TYPE.RECOMMEND;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (MainActivityV5) activity;
    }

    @Override
    public void onDetach() {
        // Clears the shared reference only if it still points at this fragment's own activity, so
        // this detach does not wipe a reference set by another attach.
        if (mActivity == getActivity()) {
            mActivity = null;
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Created here on the main thread, so its messages are handled on the main looper.
        mHandler = new ShelfHandler(mActivity);

        rootView = inflater.inflate(R.layout.fragment_shelf_category_list_layout, container, false);

        // Consumes every touch so taps on blank parts of the overlay do not reach the views
        // beneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findView();

        return rootView;
    }

    /**
     * Must run after onCreateView, since it uses the adapter created in findView.
     */
    public void setCategoryList(CATEGORY_TYPE type, ArrayList<BookShelfTabItem> categoryList, String selectId) {
        category_type = type;
        mCategoryList.clear();
        mCategoryList.addAll(categoryList);
        mSelectId = selectId;

        int COLUMN_NUMBER = COLUMN_NUMBER_PHONE;
        if(SystemManager.getInstance().isPad()) {
            COLUMN_NUMBER = COLUMN_NUMBER_PAD;
        }
        // Pads to a full row. With 5 items on a phone, 5 % 2 = 1 and one blank item is added for
        // 6. With 7 items on a tablet, 7 % 3 = 1 and two are added for 9. An exact multiple adds
        // none.
        if (categoryList.size() % COLUMN_NUMBER != 0) {
            for (int k = categoryList.size() % COLUMN_NUMBER; k < COLUMN_NUMBER; k++) {
                BookShelfTabItem fillItem = new BookShelfTabItem();
                mCategoryList.add(fillItem);
            }
        }

        mCategoryAdapter.notifyDataSetChanged();
    }

    private void findView() {
        LinearLayout btnInfo = (LinearLayout) rootView.findViewById(R.id.btn_shelf_category_close);
        btnInfo.setOnClickListener(v -> close());

        GridView categoryListView = (GridView) rootView.findViewById(R.id.category_list);

        mCategoryAdapter = new CategoryAdapter(getActivity());
        categoryListView.clearChoices();
        categoryListView.setAdapter(mCategoryAdapter);

        LinearLayout layoutInfo = (LinearLayout) rootView.findViewById(R.id.root_layout);
        layoutInfo.setOnTouchListener((v, event) -> {
            return true;
        });
    }

    private class CategoryAdapter extends BaseAdapter {
        private Context mContext;

        public CategoryAdapter(Context c) {
            mContext = c;
        }

        /**
         * Counts the padding items too, so the adapter always reports whole rows.
         */
        public int getCount() {
            return mCategoryList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = convertView;

            if (convertView == null) {
                v = inflater.inflate(R.layout.item_category_list, null);
            }

            final String typeId = mCategoryList.get(position).typeId;
            final String typeName = mCategoryList.get(position).typeName;

            final Button category = (Button) v.findViewById(R.id.category_text);
            category.setText(typeName);

            // Cells with an empty id or name stay in the grid as invisible, unclickable spaces.
            // The listener is cleared because the view may be recycled from a real cell.
            if (typeId.equals("") || typeName.equals("")) {
                category.setOnClickListener(null);
                category.setVisibility(View.INVISIBLE);
            } else {
                category.setVisibility(View.VISIBLE);
                if (typeId.equals(mSelectId)) {
                    category.setSelected(true);
                } else {
                    category.setSelected(false);
                }
                category.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skips the event only when the saved shelf position is the my-shelf
                        // footer and the tapped id is already selected. In every other case, the
                        // first item whose name matches the button text is reported and becomes
                        // the selection.
                        if (UserPreferencesManager.getInstance().getUserLastShelfPosition() != MainFooterFragmentV5.FOOTER_BTN_POSITION_MY_SHELF || !typeId.equals(mSelectId)) {
                            for (BookShelfTabItem item : mCategoryList) {
                                if (item.typeName.equals(category.getText())) {
                                    onSelectedCategory(item.typeId, item.typeName);
                                    mSelectId = item.typeId;
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        // The close always follows, and handleMessage runs on the main thread
                        // after this click has returned.
                        new Thread() {
                            public void run() {
                                super.run();
                                mHandler.sendEmptyMessage(MSG_CLOSE_CATEGORY_LIST);
                            }
                        }.start();
                    }
                });
            }

            return v;
        }
    }

    private void onSelectedCategory(final String typeId, final String typeName) {
        BusProvider.getInstance().post(new SelectedCategoryEvent(category_type, typeId, typeName));
    }

    private static void close() {
        if (mActivity != null) {
            mActivity.closeShelfCategoryList();
        }
    }

    /**
     * Holds the activity weakly and does nothing once it is collected; the close itself still goes
     * through the static reference.
     */
    private static class ShelfHandler extends Handler{
        private final WeakReference<MainActivityV5> mWeakActivity;

        public ShelfHandler(MainActivityV5 activity) {
            mWeakActivity = new WeakReference<MainActivityV5>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivityV5 activity = mWeakActivity.get();
            if(activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_CLOSE_CATEGORY_LIST:
                    close();
                    break;
                default:
                    break;
            }
        }
    }
}
