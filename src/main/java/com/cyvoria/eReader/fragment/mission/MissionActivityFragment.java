package com.cyvoria.eReader.fragment.mission;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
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
 * Its title and description are the mission's own, from the content answer stored for it.
 * Pads close it through the activity, phones pop it off the back stack (as MissionAwardsFragment).
 */
public class MissionActivityFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, MissionActivityDownloadAdapter.MissionActivityDownloadListener {

    private static final int LOADER_ID_DOWNLOAD_LIST = 0;
    private static final int LOADER_ID_CONTENT = 1;

    private MissionFragment.MissionActivityType mActivityType;
    private String mMissionId;
    private boolean mIsExpired;
    private MissionActivityDownloadAdapter mAdapter;
    private View mRootView;
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;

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
        mRootView = inflater.inflate(R.layout.fragment_mission_activity, container, false);
        mTitleTextView = mRootView.findViewById(R.id.tv_title);
        mDescriptionTextView = mRootView.findViewById(R.id.mission_description);

        ImageView image = mRootView.findViewById(R.id.iv_pic);
        if (imagePointer != null && imagePointer.length() > 0) {
            Glide.with(context).load(imagePointer).into(image);
        }

        TextView award = mRootView.findViewById(R.id.tv_award_points);
        award.setText(mIsExpired ? getString(R.string.mission_activity_expired) : getString(R.string.mission_activity_award_points, awardsPoints));

        ListView list = mRootView.findViewById(R.id.downloadListView);
        if (hasBookList(mActivityType)) {
            mAdapter = new MissionActivityDownloadAdapter(context, null, 0, mIsExpired, this,
                    mActivityType == MissionFragment.MissionActivityType.OMIA);
            list.setAdapter(mAdapter);
            LoaderManager.getInstance(this).initLoader(LOADER_ID_DOWNLOAD_LIST, null, this);
        } else {
            list.setVisibility(View.GONE);
        }
        // The mission's own title and description, stored from its content answer.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_CONTENT, null, this);

        View back = mRootView.findViewById(R.id.back_btn);
        if (SystemManager.getInstance().isPad()) {
            back.setVisibility(View.GONE);
        } else {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePage();
                }
            });
        }
        return mRootView;
    }

    static boolean hasBookList(MissionFragment.MissionActivityType type) {
        return type == MissionFragment.MissionActivityType.DOWNLOAD
                || type == MissionFragment.MissionActivityType.RENT
                || type == MissionFragment.MissionActivityType.OMIA;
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
        String userId = SystemManager.getInstance().getCurrentUser();
        if (id == LOADER_ID_CONTENT) {
            return BookShelfLogic.getInstance().getMissionActivityContentLoader(userId, mMissionId);
        }
        return BookShelfLogic.getInstance().getMissionActivityDownloadListLoader(userId, mMissionId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_ID_CONTENT) {
            if (cursor != null && cursor.moveToFirst()) {
                mTitleTextView.setText(cursor.getString(cursor.getColumnIndex("title")));
                mDescriptionTextView.setText(cursor.getString(cursor.getColumnIndex("description")));
            }
        } else if (mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_DOWNLOAD_LIST && mAdapter != null) mAdapter.swapCursor(null);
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
