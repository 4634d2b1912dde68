package com.cyvoria.eReader.fragment;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

/**
 * Base of the app's fragments. Home-page modules carry an id (the recycler adapter matches and
 * clones them by it) and keep track of their loader; removeAllCallbacks marks a fragment that is
 * leaving, so its loaders are destroyed on their next delivery.
 */
public class BaseFragment extends Fragment {

    protected String LOGTAG = getClass().getSimpleName();

    /** Set while this fragment's loader is running. */
    protected boolean isLoaderExist = false;

    protected boolean isAllCallbackRemoved = false;

    private String mFragmentId = "";

    public void setFragmentId(String fragmentId) {
        mFragmentId = fragmentId;
    }

    public String getFragmentId() {
        return mFragmentId;
    }

    /** A fresh instance of the same module (subclasses build it with their id). */
    @Override
    public BaseFragment clone() {
        try {
            BaseFragment fragment = getClass().newInstance();
            fragment.setFragmentId(mFragmentId);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void removeAllCallbacks() {
        isAllCallbackRemoved = true;
    }

    protected void destroyLoader(int id) {
        LoaderManager.getInstance(this).destroyLoader(id);
    }

    public boolean isFragmentOutOfActivity() {
        return !isAdded() || getActivity() == null;
    }
}
