/*
 * Shows the user's saved reading notes in a list, lets the user narrow it with a filter popup and
 * reorder it with a sort popup, and opens a tapped entry either in an editor or at its place in
 * the book. onViewCreated calls findView and then setView, which builds both popup adapters,
 * restores the last filter and sort positions from UserPreferencesManager and schedules
 * startLoader. The loader is restarted 350 ms later, onCreateLoader asks PersonalLogic for a
 * cursor built from the shared fields mFilterType and mOrder, and onLoadFinished hands the cursor
 * to MyDocumentAdapter and refreshes the header count. Taps on list rows come back through
 * mItemClickListener, which opens a dialog on pads and otherwise pushes a fragment through the
 * host activity's OnFragmentAction.
 */
package com.cyvoria.eReader.fragment.personal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.QuickAction;
import com.cyvoria.eReader.adapter.MyDocFilterAdapter;
import com.cyvoria.eReader.adapter.MyDocumentAdapter;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.view.MyDocumentDrawlineDialog;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.MyDocumentTuyaDialog;
import com.cyvoria.eReader.view.QuickPopupView;

import java.util.ArrayList;

public class MyDocumentFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Sort codes 0 and 1 and display codes 2 to 5 are chained from each other, so the two groups
     * never share a value.
     */
    public static final int MY_DOC_SORT_TIME = 0;
    public static final int MY_DOC_SORT_CATEGORY = MY_DOC_SORT_TIME + 1;
    public static final int MY_DOC_DISPLAY_ALL = 2;
    public static final int MY_DOC_DISPLAY_NOTE = MY_DOC_DISPLAY_ALL + 1;
    public static final int MY_DOC_DISPLAY_TUYA = MY_DOC_DISPLAY_NOTE + 1;
    public static final int MY_DOC_DISPLAY_CUT = MY_DOC_DISPLAY_TUYA + 1;
    private ConstraintLayout myDocLayout;

    private ListView mListView;


    MyDocumentAdapter mAdapter;
    private ImageView mEmptyView;
    private ConstraintLayout myDocListHeaderView;
    private RelativeLayout myDocListFootView;
    private TextView mTotalString;
    private LinearLayout mSortLayout;
    private LinearLayout mFilterLayout;
    /**
     * Written by onScroll with the first visible position; read by the idle branch of the scroll
     * listener to snap the list.
     */
    private int lastVisibleItem = 0;
    private int positionToScroll = 0;
    /**
     * Rebuilt by setTitle as the filter label followed by the total count in parentheses.
     */
    String fragmentTitle = "";
    boolean isInitFinish = false;

    private QuickPopupView popoutView;
    /**
     * Stays ALL only until setDefaultFilterAndSortData replaces it with the filter stored in
     * preferences.
     */
    private PersonalLogic.MyDocType mFilterType = PersonalLogic.MyDocType.ALL;
    // 排序类型 默认按时间排序
    private PersonalLogic.MyDocOrder mOrder = PersonalLogic.MyDocOrder.BY_TIME;

    private OnFragmentAction onFragmentAction;

    /**
     * Both popups use the same adapter class; the boolean passed to its constructor is true for
     * the filter list and false for the sort list, and each listener acts only on its own
     * callback.
     */
    private MyDocFilterAdapter filterAdapter = null;
    private MyDocFilterAdapter sortAdapter = null;
    protected static QuickAction sortQuickAction;
    /**
     * Takes no arguments; every setting is read from preferences once the view exists.
     */
    public static MyDocumentFragment newInstance() {
        MyDocumentFragment instance = new MyDocumentFragment();
        return instance;
    }

    /**
     * The host activity must implement OnFragmentAction, because the phone layout opens editors by
     * asking it to add a fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            // The original cast failure is replaced by one whose message names the activity, so
            // the crash points at the missing interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that editor pushes, which check for null, do nothing after the fragment has
        // left its activity.
        onFragmentAction = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        CookieSyncManager.createInstance(getActivity());

        // The layout is inflated without a parent, and the root is kept because findView searches
        // inside it.
        myDocLayout = (ConstraintLayout) inflater.inflate(
                R.layout.fragment_mydocument, null);
        return myDocLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer must exist before setView, which adds it to the list before the adapter is
        // attached.
        myDocListFootView = (RelativeLayout) getActivity()
                .getLayoutInflater().inflate(R.layout.fragment_mydocument_foot, null);
        findView();
        setView();
    }

    /**
     * The header children are looked up inside the header view, so findView has to run before
     * setView, which uses mSortLayout, mFilterLayout and mTotalString.
     */
    private void findView() {
        mListView = (ListView) myDocLayout.findViewById(R.id.mydocument_list);
        mEmptyView = (ImageView) myDocLayout.findViewById(R.id.mydocument_empty);
        myDocListHeaderView = myDocLayout
                .findViewById(R.id.fragment_mydocument_header);

        mTotalString = (TextView) myDocListHeaderView
                .findViewById(R.id.mydocument_txt);
        mSortLayout = myDocListHeaderView.findViewById(R.id.mydocument_sort_btn);
        mFilterLayout = myDocListHeaderView.findViewById(R.id.mydocument_filter_btn);
    }
    //点击回调方法
    public MyDocNoteClickListener mItemClickListener = new MyDocNoteClickListener() {
        @Override
        public void onShowDrawLineEditView(MyDocumentData data) {
            // On a pad the editor is a dialog kept in editdialog; on other devices it is a full
            // fragment filled from a Bundle.
            if (SystemManager.getInstance().isPad()) {
                editdialog = new MyDocumentDrawlineDialog(
                        getActivity(), R.style.MydocumentDialog, data,
                        false, true,
                        new MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener() {

                            @Override
                            public void onSave() {
                                BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                            }

                            @Override
                            public void onDelete() {

                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                editdialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // This call replaces the mode set just above, so the effective mode is resize plus
                // a keyboard that stays hidden when the dialog opens.
                editdialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        //弹出编辑画线笔记界面
                editdialog.show();
            } else {
                MyDocumentDrawlineFragment drawLineEditNoteFragment = new MyDocumentDrawlineFragment();
                // Renaming any key here breaks whatever reads that key on the receiving side; this
                // draw-line bundle also carries Percent and Color, and unlike the paint and memo
                // bundles it carries no format.
                Bundle bundle = new Bundle();
                bundle.putString("indexId", data.getIndexId());
                bundle.putString("BookId", data.getBookid());
                bundle.putString("UserId", data.getUserid());
                bundle.putString("Content", data.getContent());
                bundle.putString("ChapterName", data.getChaptername());
                bundle.putString("getNote", data.getNote());
                bundle.putString("Chapter", data.getChapter());   //章
                bundle.putString("PageNo", data.getPageno());     //页
                bundle.putString("LastModifiedTime", data.getLastModifiedTime()); //最后修改时间
                bundle.putString("fileName", data.getFilename());  //文件名称
                bundle.putString("bookName", data.getBookname()); //电子书名称
                bundle.putDouble("Percent", data.getPercentInChapter()); //百分比
                bundle.putString("type", data.getType());
                bundle.putBoolean("isOpenBookOrInfo", true);             //打开书还是打开信息页面
                bundle.putString("Color", data.getColor());             //颜色
                drawLineEditNoteFragment.setArguments(bundle);
                drawLineEditNoteFragment.setEditNoteDialogListener(new MyDocumentDrawlineFragment.DrawLineEditNoteListener() {
                    @Override
                    public void onSave() {
                        BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                    }

                    @Override
                    public void onDelete() {
                    }

                    @Override
                    public void onFinish() {

                    }
                });
                // Null once the fragment is detached, in which case the editor is built but never
                // shown.
                if (onFragmentAction != null) {
                    onFragmentAction.addFragment(drawLineEditNoteFragment,
                            R.anim.right_in, R.anim.fragment_out,
                            R.anim.fragment_out, R.anim.right_out);
                }
            }
            // Runs on both the pad and phone paths, so a start is logged even when the null check
            // above skips the push.
            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE,
                    BookLogManager.MyDocSubType.DRAWLINE_KM, false);
        }

        @Override
        public void onShowImageNoteView(MyDocumentData data) {
            // Same pad or phone split as the draw-line editor, but with the paint dialog and
            // fragment and the PAINT log type.
            if (SystemManager.getInstance().isPad()) {
                editdialog = new MyDocumentTuyaDialog(
                        getActivity(), R.style.MydocumentDialog, true, data,
                        new MyDocumentTuyaDialog.TuyaEditNoteDialogListener() {

                            @Override
                            public void onSave() {
                                BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
                            }

                            @Override
                            public void onDelete() {
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                editdialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                editdialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                editdialog.show();
            } else {
                MyDocumentTuyaFragment fragment = new MyDocumentTuyaFragment();
                // Same keys as the memo bundle, including format; there is no Percent or Color key
                // here.
                Bundle bundle = new Bundle();
                bundle.putString("indexId", data.getIndexId());
                bundle.putString("BookId", data.getBookid());
                bundle.putString("UserId", data.getUserid());
                bundle.putString("Content", data.getContent());
                bundle.putString("ChapterName", data.getChaptername());
                bundle.putString("getNote", data.getNote());
                bundle.putString("Chapter", data.getChapter());
                bundle.putString("PageNo", data.getPageno());
                bundle.putString("fileName", data.getFilename());
                bundle.putString("type", data.getType());
                bundle.putString("LastModifiedTime", data.getLastModifiedTime());
                bundle.putString("bookName", data.getBookname());
                bundle.putString("format", data.getFormat());
                bundle.putBoolean("isOpenBookOrInfo", true);
                fragment.setArguments(bundle);
                fragment.setEditNoteDialogListener(new MyDocumentTuyaFragment.TuYaEditNoteListener() {

                    @Override
                    public void onSave() {
                        BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
                    }

                    @Override
                    public void onDelete() {
                    }

                    @Override
                    public void onFinish() {

                    }

                });
                if (onFragmentAction != null) {
                    onFragmentAction.addFragment(fragment,
                            R.anim.right_in, R.anim.fragment_out,
                            R.anim.fragment_out, R.anim.right_out);
                }
            }
            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.PAINT,
                    BookLogManager.MyDocSubType.PAINT_KM, false);
        }

        @Override
        public void onShowMemoNoteView(MyDocumentData data) {
            //弹出编辑备忘录界面
            if (SystemManager.getInstance().isPad()) {
                editdialog = new MyDocumentMemoDialog(
                        getActivity(), R.style.MydocumentDialog, data,
                        false, true,
                        new MyDocumentMemoDialog.MemoEditNoteDialogListener() {

                            @Override
                            public void onSave() {
                                BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
                            }

                            @Override
                            public void onDelete() {

                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                editdialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                editdialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                editdialog.show();
            } else {
                MyDocumentMemoFragment memoEditNoteFragment = new MyDocumentMemoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("indexId", data.getIndexId());
                bundle.putString("BookId", data.getBookid());
                bundle.putString("UserId", data.getUserid());
                bundle.putString("Content", data.getContent());
                bundle.putString("ChapterName", data.getChaptername());
                bundle.putString("getNote", data.getNote());
                bundle.putString("Chapter", data.getChapter());
                bundle.putString("PageNo", data.getPageno());
                bundle.putString("fileName", data.getFilename());
                bundle.putString("type", data.getType());
                bundle.putString("LastModifiedTime", data.getLastModifiedTime());
                bundle.putString("bookName", data.getBookname());
                bundle.putString("format", data.getFormat());
                bundle.putBoolean("isOpenBookOrInfo", true);
                memoEditNoteFragment.setArguments(bundle);
                memoEditNoteFragment.setEditNoteDialogListener(new MyDocumentMemoFragment.MemoEditNoteListener() {

                    @Override
                    public void onSave() {
                        BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
                    }

                    @Override
                    public void onDelete() {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
                if (onFragmentAction != null) {
                    onFragmentAction.addFragment(memoEditNoteFragment,
                            R.anim.right_in, R.anim.fragment_out,
                            R.anim.fragment_out, R.anim.right_out);
                }
            }
            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO,
                    BookLogManager.MyDocSubType.MEMO_KM, false);
        }

        @Override
        public void onOpenBook(MyDocumentData data) {
            // Entries typed as article draw-line notes belong to collected articles, so they are
            // opened through CollectArticleLogic rather than as a book page.
            String type = data.getType();
            if ("ArticleDrawLineNote".equals(type)) {
                String userid = data.getUserid();
                String articleId = data.getArticleId();
                int articleType = data.getArticleType();
                BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Personal_Knowledge;
                CollectArticleLogic.getInstance().openArticle(userid,articleId,articleType,bookSelfType,getActivity());
            } else {
                try {
                    // A chapter or page string that is not an integer throws
                    // NumberFormatException, and the catch below only prints it, so nothing opens.
                    int chapterNum = Integer.parseInt(data.getChapter());//章
                    int pageNum = Integer.parseInt(data.getPageno()); // 页
                    // Starts from the page string parsed as a double; only for formats "0" and "7"
                    // is it replaced by the stored percentage. Example: chapter "3", page "12",
                    // format "7" and stored percentage 0.4 lead to openBookRecord(bookId, 3, 12,
                    // 0.4, ...).
                    double percentInChapter = Double.parseDouble(data.getPageno());
                    // 格式为 0 或 7 时使用章节内百分比
                    if ("0".equals(data.getFormat()) || "7".equals(data.getFormat()))
                        percentInChapter = data.getPercentInChapter();
                    OpenBookParams params = new OpenBookParams();
                    // The entry's index id goes in as the bookmark id so the record opener can
                    // identify which saved entry led here.
                    params.bookMark_id = data.getIndexId();
                    BookShelfLogic.getInstance().openBookRecord(data.getBookid(), chapterNum,
                            pageNum, percentInChapter, getActivity(), BookLogic.BookSelfType.Personal_Knowledge,
                            params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Implemented by mItemClickListener and given to the list adapter, which calls one method per
     * entry kind or to open the book.
     */
    public interface MyDocNoteClickListener {
        void onShowDrawLineEditView(MyDocumentData data);

        void onShowImageNoteView(MyDocumentData data);

        void onShowMemoNoteView(MyDocumentData data);

        void onOpenBook(MyDocumentData data);
    }


    /**
     * Holds only the latest pad editor dialog; each new tap replaces the reference.
     */
    Dialog editdialog;

    /**
     * 向上翻页按钮事件
     */
    public void onClickScrollUp() {
        // Does nothing while the list is missing or the adapter has no rows.
        if (mListView!= null && (mAdapter != null && mAdapter.getCount() > 0)) {
            int firstIndex = mListView.getFirstVisiblePosition();
            // 尽量多显示(n-1)行  (顶端出现)
            int n = mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition();
            // Moves back by one screen's worth of rows. Example: first 10 and last 15 give n = 5,
            // so row 5 becomes the top; with first 3 the result −2 is clamped to 0.
            int viewIndex = firstIndex - n;
            //将uiIndex所代表的目录项设为第一个可见项
            viewIndex = Math.max(0, viewIndex);//大于0
            mListView.setSelection(viewIndex);
        }
    }

    /**
     * 向下翻页按钮事件
     */
    public void onClickScrollDown() {
        // Same guard as scrolling up: no list or no rows means no movement.
        if (mListView != null && (mAdapter != null && mAdapter.getCount() > 0)) {
            final int notesCount = mAdapter.getCount();
            final int uiRealIndex = notesCount-1;
            int firstIndex = mListView.getFirstVisiblePosition();
            int lastIndex = mListView.getLastVisiblePosition();
            // 右面剩余项目数
            int n = uiRealIndex - lastIndex;
            // 一页项目数
            int visiableCount = lastIndex - firstIndex;
            int desIndex = lastIndex;
            // Example with 30 rows, first 10 and last 15: n = 14 exceeds the 5-row page, so row
            // 15, the current last row, becomes the top.
            if (n > visiableCount) {
                //实在不行 最后一页保持之前的显示情况
                mListView.setSelection(desIndex);
            } else {//说明最后剩余项目少于一页 这里又需要尽量完整的显示出来
                int index = uiRealIndex;
                //剩余顶部显示
                index = Math.min(index, firstIndex + n + 1);
                //将uiIndex所代表的目录项设为第一个可见项
                mListView.setSelection(index);
            }
        }
    }

    /**
     * Needs both adapters, so it must run after setFilterAdapter; it writes the fields directly
     * instead of calling restartLoader, so it triggers no load of its own.
     */
    private void setDefaultFilterAndSortData() {
        final int filterPositionInPreference = UserPreferencesManager.getInstance().getMyDocumentLastSelectedFilterPosition();
        mFilterType = filterAdapter.getFilterType(filterPositionInPreference);

        final int sortPositionInPreference = UserPreferencesManager.getInstance().getMyDocumentLastSelectedSortPosition();
        mOrder = sortAdapter.getSortOrder(sortPositionInPreference);
    }

    /**
     * Each adapter starts highlighted on the position saved in preferences, so the popup shows the
     * same choice the list is loaded with.
     */
    private void setFilterAdapter() {
        // filter Adapter
        filterAdapter = new MyDocFilterAdapter(getActivity(), true, new MyDocFilterAdapter.MyDocFilterListener() {
            @Override
            public void onMyDocFilterClick(int position, PersonalLogic.MyDocType type) {
                // The position is saved even when it matches the current filter; restartLoader
                // then skips reloading because nothing changed.
                UserPreferencesManager.getInstance().setMyDocumentLastSelectedFilterPosition(position);
                // The current sort order is passed along, so a filter change keeps the sort.
                restartLoader(type, mOrder);

                if (popoutView != null && popoutView.isShowing()) {
                    popoutView.dismiss();
                }
            }

            @Override
            public void onMyDocSortClick(int position, PersonalLogic.MyDocOrder order) {

            }
        });
        filterAdapter.setSelected(UserPreferencesManager.getInstance().getMyDocumentLastSelectedFilterPosition());

        // sort adapter
        sortAdapter = new MyDocFilterAdapter(getActivity(), false, new MyDocFilterAdapter.MyDocFilterListener() {
            @Override
            public void onMyDocSortClick(int position, PersonalLogic.MyDocOrder order) {
                UserPreferencesManager.getInstance().setMyDocumentLastSelectedSortPosition(position);
                // Updates the header icon and text immediately, before the delayed reload
                // finishes.
                setSortOrder(order);
                restartLoader(mFilterType,order);
                if (popoutView != null && popoutView.isShowing()) {
                    popoutView.dismiss();
                }
            }

            @Override
            public void onMyDocFilterClick(int position, PersonalLogic.MyDocType type) {

            }
        });
        sortAdapter.setSelected(UserPreferencesManager.getInstance().getMyDocumentLastSelectedSortPosition());
    }

    /**
     * The order of these strings sets the row positions stored in preferences: filter rows 0 to 4
     * are all, note, cut, paint and bookmark, and sort rows 0 and 1 are date and book.
     */
    private void setFliterListData(){
        //设置筛选列表数据
        ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.mydoc_filter_all_text));
        data.add(getString(R.string.mydoc_filter_note_text));
        data.add(getString(R.string.mydoc_filter_cut_text));
        data.add(getString(R.string.mydoc_filter_tuya_text));
        data.add(getString(R.string.mydoc_filter_bookmark_text));
        filterAdapter.setFilterListData(data);
        //设置排序列表数据
        ArrayList<String> data2 = new ArrayList<>();
        data2.add(getString(R.string.mydoc_filter_date_text));
        data2.add(getString(R.string.mydoc_filter_book_text));
        sortAdapter.setFilterListData(data2);
    }

    /**
     * BY_BOOKID shows the name icon and book label; any other order, BY_TIME included, shows the
     * date icon and date label.
     */
    private void setSortOrder(PersonalLogic.MyDocOrder order) {
        ImageView dateImageView = mSortLayout.findViewById(R.id.mydocument_sort_icon_date);
        ImageView nameImageView = mSortLayout.findViewById(R.id.mydocument_sort_icon_name);
        TextView sortTextView = mSortLayout.findViewById(R.id.mydocument_sort_text);

        if (order == PersonalLogic.MyDocOrder.BY_BOOKID) {
            nameImageView.setVisibility(View.VISIBLE);
            dateImageView.setVisibility(View.GONE);
            sortTextView.setText(getString(R.string.mydoc_filter_book_text));
        } else {
            nameImageView.setVisibility(View.GONE);
            dateImageView.setVisibility(View.VISIBLE);
            sortTextView.setText(getString(R.string.mydoc_filter_date_text));
        }

    }

    /**
     * The order of the final calls matters: adapters before their list data, saved choices before
     * the header is drawn, and the loader last so it reads the restored filter and order.
     */
    private void setView() {
        //筛选列表点击事件
        mFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single popoutView is shared by both buttons, so opening either popup first
                // dismisses whichever one is showing.
                if (popoutView != null) {
                    if (popoutView.isShowing()) {
                        popoutView.dismiss();
                    }
                }

                int popupWidth = SystemManager.getInstance().convertDpToPixel(110.0F);
                // Taller than the sort popup because the filter list has five rows against two.
                int popupHeight = SystemManager.getInstance().convertDpToPixel(270.0F);

                popoutView = new QuickPopupView(view.getContext(),
                        QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.DOWN,
                        true, popupWidth, popupHeight);

                View rootView = LayoutInflater.from(view.getContext()).inflate(R.layout.mydoc_filter_layout, null);
                ListView listView = rootView.findViewById(R.id.mydoc_filter_list);
                listView.setAdapter(filterAdapter);
                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);  //取消阴影效果

                popoutView.setArrowUpImageResource(R.drawable.arrow_up);
                popoutView.setRootView(rootView);
                popoutView.setOutsideTouchable(true);
                popoutView.setFocusable(true);
                popoutView.showAt(view, QuickPopupView.QuickPosition.BOTTOM);

            }
        });
        //排序列表点击事件
        mSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popoutView != null) {
                    if (popoutView.isShowing()) {
                        popoutView.dismiss();
                    }
                }

                int popupWidth = SystemManager.getInstance().convertDpToPixel(110.0F);
                int popupHeight = SystemManager.getInstance().convertDpToPixel(150.0F);
                popoutView = new QuickPopupView(view.getContext(),
                        QuickPopupView.QuickOrientation.VERTICAL, QuickPopupView.QuickPositionPriority.DOWN,
                        true, popupWidth, popupHeight);
                View sortRootView = LayoutInflater.from(view.getContext()).inflate(R.layout.mydoc_filter_layout, null);
                ListView sortListView = sortRootView.findViewById(R.id.mydoc_filter_list);
                sortListView.setAdapter(sortAdapter);
                sortListView.setOverScrollMode(View.OVER_SCROLL_NEVER);  //取消阴影效果

                popoutView.setArrowUpImageResource(R.drawable.arrow_up);
                popoutView.setRootView(sortRootView);
                popoutView.setOutsideTouchable(true);
                popoutView.setFocusable(true);
                popoutView.showAt(view, QuickPopupView.QuickPosition.BOTTOM);
            }
        });
        // The footer is added before setAdapter, as ListView requires on older platform versions.
        mListView.addFooterView(myDocListFootView);
        // Starts with no cursor; rows appear only after onLoadFinished calls refreshList.
        mAdapter = new MyDocumentAdapter(getActivity(), null, mItemClickListener);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, the list is reset to the last first-visible row, so a
                // partly visible top row snaps flush to the top. Example: stopping with row 7 half
                // off-screen selects 7 and aligns it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 当不滚动时
                    Log.d("###", "onScrollStateChanged =================> SCROLL_STATE_IDLE ");

                    positionToScroll = lastVisibleItem;
                    mListView.setSelection(positionToScroll);

                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    Log.d("###", "onScrollStateChanged =================> SCROLL_STATE_TOUCH_SCROLL ");
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    Log.d("###", "onScrollStateChanged =================> SCROLL_STATE_FLING ");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Runs on every scroll frame; only the first visible position is kept.
                lastVisibleItem = firstVisibleItem;

            }
        });

        setFilterAdapter();
        setFliterListData();
        setDefaultFilterAndSortData();
        setSortOrder(mOrder);
        setTitle();
        startLoader();
    }

    /**
     * Reloads only when the filter or the order actually differs. Example: picking the current
     * filter again returns at once, while picking a new filter with the same order stores it and
     * starts a load.
     */
    private void restartLoader(PersonalLogic.MyDocType type, PersonalLogic.MyDocOrder sortType) {

        if (mFilterType == type && mOrder == sortType){
            // 没有变化无需重新加载数据
            return;
        }
        // Both fields must be set before startLoader, because onCreateLoader reads them when the
        // delayed task runs, not when it is posted.
        mFilterType = type;
        mOrder = sortType;
        startLoader();

    }

    /**
     * 启动Loader
     */
    private void startLoader() {
        new Handler().postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been removed during the delay, and its LoaderManager must
                // not be used then.
                if(isAdded()) {
                    // A restart discards any previous loader with id 0 and calls onCreateLoader
                    // again with the current filter and order.
                    LoaderManager.getInstance(MyDocumentFragment.this).restartLoader(0, null, MyDocumentFragment.this);
                }
            }
        }), 350);
    }

    private void setTitle() {
        // 设置标题
        String typeStr = "";
        // A filter value not listed here leaves the label empty, so only the count is shown.
        if (mFilterType == PersonalLogic.MyDocType.ALL) {
            typeStr = getString(R.string.mydoc_filter_all_text);
        } else if (mFilterType == PersonalLogic.MyDocType.NOTE) {
            typeStr = getString(R.string.mydoc_filter_note_text);
        } else if (mFilterType == PersonalLogic.MyDocType.CUT) {
            typeStr = getString(R.string.mydoc_filter_cut_text);
        } else if (mFilterType == PersonalLogic.MyDocType.TUYA) {
            typeStr = getString(R.string.mydoc_filter_tuya_text);
        } else if (mFilterType == PersonalLogic.MyDocType.MARK) {
            typeStr = getString(R.string.mydoc_filter_bookmark_text);
        }
        fragmentTitle = typeStr;
        // Example: the note filter with 12 rows produces the note label followed by " (12)".
        fragmentTitle += " (" + mAdapter.getTotalCount() + ")";

        mTotalString.setText(fragmentTitle);

        myDocListHeaderView.setVisibility(View.VISIBLE);
        // The empty image replaces the header only when the ALL filter is empty; under any other
        // filter the header stays so the user can still switch back.
        if (mAdapter.getTotalCount() < 1) {

            if (mFilterType == PersonalLogic.MyDocType.ALL) {
                mEmptyView.setVisibility(View.VISIBLE);
                myDocListHeaderView.setVisibility(View.GONE);
            }
        } else {
            // With zero rows under a filter other than ALL, the empty image keeps whatever
            // visibility it already had.
            mEmptyView.setVisibility(View.GONE);

        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // 根据筛选条件获取Loader
        return PersonalLogic.getInstance().getMyDocDataLoader(mFilterType, mOrder);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // This first call redraws the header with the new filter label but the old count; the
        // second call, after refreshList, shows the new count.
        setTitle();
        // A null or closed cursor leaves the adapter holding its previous rows.
        if (data != null && !data.isClosed()) {
            mAdapter.refreshList(data);

            if (mAdapter.getTotalCount() > 0) {
                // Each load with rows jumps the list back to the top, so a filter or sort change
                // never starts mid-list.
                mListView.setSelection(0);
            }
            setTitle();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void setLvHeight() {
        if(mAdapter==null){return;}
        int totalHeight = convertDpToPixel(6, getActivity());
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, mListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = totalHeight
                + (mListView.getDividerHeight() * (mAdapter.getCount() - 1));
        mListView.setLayoutParams(params);
    }

    /**
     * Scales by density over the 160 dpi baseline and truncates. Example: 6 dp at 480 dpi gives 6
     * × 3 = 18 px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, including when returning from an editor fragment or dialog.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Returns null until onViewCreated has run findView.
     */
    public ListView getListView() {
        return mListView;
    }

}
