package com.cyvoria.eReader.fragment.mission;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.adapter.MissionActivityDownloadAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

/**
 * The page of one mission activity, opened from the mission list with its arguments (activity
 * type, mission id, picture, award points, whether it has ended): what it asks, what it gives,
 * and for the book activities the books to open. Opening a book marks it as done for the mission.
 * Pads close it through the activity, phones pop it off the back stack (as MissionAwardsFragment).
 */
public class MissionActivityFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, MissionActivityDownloadAdapter.MissionActivityDownloadListener {

    private static final int LOADER_ID_DOWNLOAD_LIST = 0;

    private MissionFragment.MissionActivityType mActivityType;
    private String mMissionId;
    private boolean mIsExpired;
    private MissionActivityDownloadAdapter mAdapter;
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        mActivityType = (MissionFragment.MissionActivityType) arguments.getSerializable("activity_type");
        mMissionId = (String) arguments.getSerializable("mission_id");
        String imagePointer = (String) arguments.getSerializable("image_pointer");
        String awardsPoints = (String) arguments.getSerializable("awards_points");
        Boolean isExpired = (Boolean) arguments.getSerializable("activity_isexpired");
        mIsExpired = isExpired != null && isExpired;

        Context context = inflater.getContext();
        int pad = SystemManager.getInstance().convertDpToPixel(16F);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);

        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        title.setText(describe(mActivityType));
        root.addView(title);

        if (imagePointer != null && imagePointer.length() > 0) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            Glide.with(context).load(imagePointer).into(image);
            root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView award = new TextView(context);
        award.setTextColor(Color.DKGRAY);
        award.setText(mIsExpired ? "本活動已結束" : "完成可獲得 " + awardsPoints + " 點");
        root.addView(award);

        if (hasBookList(mActivityType)) {
            ListView list = new ListView(context);
            mAdapter = new MissionActivityDownloadAdapter(context, null, 0, mIsExpired, this,
                    mActivityType == MissionFragment.MissionActivityType.OMIA);
            list.setAdapter(mAdapter);
            root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            LoaderManager.getInstance(this).initLoader(LOADER_ID_DOWNLOAD_LIST, null, this);
        }

        Button close = new Button(context);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });
        root.addView(close);
        mRootView = root;
        return root;
    }

    static boolean hasBookList(MissionFragment.MissionActivityType type) {
        return type == MissionFragment.MissionActivityType.DOWNLOAD
                || type == MissionFragment.MissionActivityType.RENT
                || type == MissionFragment.MissionActivityType.OMIA;
    }

    static String describe(MissionFragment.MissionActivityType type) {
        if (type == null) return "";
        switch (type) {
            case CHECKIN_3: return "連續簽到 3 天";
            case CHECKIN_7: return "連續簽到 7 天";
            case EVENT: return "參加活動";
            case FILL_IN: return "填寫問卷";
            case DOWNLOAD: return "下載指定書籍";
            case SEARCH: return "搜尋關鍵字";
            case ANSWER: return "回答問題";
            case RENT: return "借閱指定書籍";
            default: return "閱讀指定文章";
        }
    }

    @Override
    public void OnDownloadClick(boolean isClicked, String userId, String bookId) {
        if (!isClicked) {
            BookDBManager.getInst().updateMissionDownloadItemIsClicked(userId, mMissionId, bookId, true);
        }
        OnFragmentAction onFragmentAction = getActivity() instanceof OnFragmentAction ? (OnFragmentAction) getActivity() : null;
        BookShelfLogic.getInstance().openBookInfo(bookId, onFragmentAction, getActivity(), BookLogic.BookSelfType.Cloud, "", "", "");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return BookShelfLogic.getInstance().getMissionActivityDownloadListLoader(SystemManager.getInstance().getCurrentUser(), mMissionId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter != null) mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) mAdapter.swapCursor(null);
    }

    private void closePage() {
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                if (SystemManager.getInstance().isPad()) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }
}
