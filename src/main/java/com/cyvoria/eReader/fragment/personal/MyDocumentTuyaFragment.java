package com.cyvoria.eReader.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShowEditNoteView;
import com.cyvoria.eReader.view.imageNoteZoomInView;

/**
 * Shows one "Paint" or "Cut" entry of My Documents, passed in through the arguments, as a page
 * (MyDocumentTuyaDialog shows it as a dialog): its image with its note, which can be saved, and
 * delete, back and open-the-book actions. Save and delete are routed by the entry's type.
 */
public class MyDocumentTuyaFragment extends BaseFragment {

    public interface TuYaEditNoteListener {
        void onSave();

        void onDelete();

        void onFinish();
    }

    private TuYaEditNoteListener mListener;
    private imageNoteZoomInView mView;
    private MyDocumentData myd;
    private boolean mIsOpenBookOrInfo;

    /**
     * May be null; every callback checks for null first.
     */
    public void setEditNoteDialogListener(TuYaEditNoteListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        myd = new MyDocumentData();
        myd.setIndexId(bundle.getString("indexId"));
        myd.setBookid(bundle.getString("BookId"));
        myd.setUserid(bundle.getString("UserId"));
        myd.setContent(bundle.getString("Content"));
        myd.setChaptername(bundle.getString("ChapterName"));
        myd.setNote(bundle.getString("getNote"));
        myd.setChapter(bundle.getString("Chapter"));
        myd.setPageno(bundle.getString("PageNo"));
        myd.setFilename(bundle.getString("fileName"));
        myd.setType(bundle.getString("type"));
        myd.setLastModifiedTime(bundle.getString("LastModifiedTime"));
        myd.setBookname(bundle.getString("bookName"));
        myd.setFormat(bundle.getString("format"));
        mIsOpenBookOrInfo = bundle.getBoolean("isOpenBookOrInfo");

        mView = new imageNoteZoomInView(getActivity(), myd, new ShowEditNoteView.ICommentPopEvent() {
            @Override
            public void onSavebtn(String newNote) {
                if ("Paint".equals(myd.getType())) {
                    BookLogic.getInstance().updatePaintNoteByIndex(newNote, myd.getIndexId());
                } else if ("Cut".equals(myd.getType())) {
                    BookLogic.getInstance().updateCutNoteByIndex(newNote, myd.getIndexId());
                }
                if (mListener != null) mListener.onSave();
                if (mListener != null) mListener.onFinish();
            }

            @Override
            public void openBookOrInfo() {
                if (mIsOpenBookOrInfo) {
                    BookShelfLogic.getInstance().openBookRecord(myd.getBookid(),
                            Integer.parseInt(myd.getChapter() != null ? myd.getChapter() : "1"),
                            Integer.parseInt(myd.getPageno() != null ? myd.getPageno() : "1"),
                            myd.getPercent(), getActivity(), BookLogic.BookSelfType.Personal_Knowledge);
                }
            }

            @Override
            public void openEditNoteView() {
            }

            @Override
            public void onGoBackBtn() {
                if (mListener != null) mListener.onFinish();
                getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onDeleteBtn() {
                new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, "刪除此重點註記", "取消", "刪除", new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onRightBtnOnClick() {
                        if ("Paint".equals(myd.getType())) {
                            BookLogic.getInstance().deletePaintByIndex(myd.getBookid(), Integer.valueOf(myd.getPageno()), myd.getFilename());
                        } else if ("Cut".equals(myd.getType())) {
                            BookLogic.getInstance().deleteCutByIndex(myd.getIndexId(), myd.getFilename());
                        }
                        mView.destory();
                        if (mListener != null) mListener.onDelete();
                        if (mListener != null) mListener.onFinish();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onLeftBtnOnClick() {
                    }
                }).show();
            }
        });
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mView != null) {
            mView.refresh();
        }
    }
}
