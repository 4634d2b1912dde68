package com.cyvoria.eReader.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;

/**
 * The shelf's reading-analysis tab: asks the PIS server for the user's reading report (the reply
 * is stored by SyncDataLogic.parsePisReadingReport) and shows the favourite book types as the pie
 * chart of FavoriteTypeFragment, which reloads when the stored report changes.
 */
public class ReadingAnalysisFragment extends BaseFragment {

    public static ReadingAnalysisFragment newInstance() {
        return new ReadingAnalysisFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SyncDataLogic.getInstance().syncPisReadingReport();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView root = new ScrollView(inflater.getContext());
        FrameLayout chartContainer = new FrameLayout(inflater.getContext());
        chartContainer.setId(View.generateViewId());
        root.addView(chartContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int containerId = ((ViewGroup) view).getChildAt(0).getId();
        getChildFragmentManager().beginTransaction()
                .replace(containerId, FavoriteTypeFragment.newInstance())
                .commit();
    }
}
