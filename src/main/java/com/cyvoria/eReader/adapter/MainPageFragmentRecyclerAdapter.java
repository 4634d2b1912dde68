/*
 * Hosts fragments as RecyclerView rows, each row being a bare FrameLayout that the FragmentManager
 * fills. fragmentList holds the fragments in row order and treats them as BaseFragment instances
 * with identity given by getFragmentId, compared case-insensitively. Adding or replacing skips
 * fragments whose id is already listed. Removal and clearing commit fragment transactions at once.
 * Binding posts work to the container that attaches the listed fragment, or a clone of it when its
 * tag is already registered. Clones are written back into fragmentList, so the list tracks the
 * instances actually attached.
 */
package com.cyvoria.eReader.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class MainPageFragmentRecyclerAdapter extends RecyclerView.Adapter<MainPageFragmentRecyclerAdapter.ViewHolder> {
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final FragmentManager fragmentManager;

    public MainPageFragmentRecyclerAdapter(FragmentActivity activity) {
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * Every element and the argument are cast to BaseFragment, so any other Fragment type throws
     * here.
     */
    private boolean isFragmentAdded(Fragment newFragment) {
        for (Fragment fragment : fragmentList) {
            if(((BaseFragment) fragment).getFragmentId().equalsIgnoreCase(((BaseFragment) newFragment).getFragmentId()))
                return true;
        }
        return false;
    }

    public void addFragment(Fragment fragment) {
        if (isFragmentAdded(fragment)) return;
        fragmentList.add(fragment);
        notifyItemInserted(fragmentList.size() - 1);
    }

    public void addFragment(Fragment fragment, int index) {
        if (isFragmentAdded(fragment)) return;
        // The index must be between 0 and the list size inclusive, or ArrayList.add throws before
        // anything is notified.
        fragmentList.add(index, fragment);
        notifyItemInserted(index);
    }

    public void removeFragment(int itemId) {
        // An out-of-range index throws here; the null check only covers null entries stored in the
        // list.
        Fragment fragment = fragmentList.remove(itemId);
        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitNowAllowingStateLoss();
        }
        notifyItemRemoved(itemId);
    }

    public void replaceFragment(Fragment newFragment, int index) {
        if (isFragmentAdded(newFragment)) return;

        // The old fragment is detached at once, and notifyItemChanged triggers a rebind that
        // attaches the new one into the same container.
        Fragment oldFragment = fragmentList.set(index, newFragment);
        if (oldFragment != null) {
            fragmentManager.beginTransaction()
                    .remove(oldFragment)
                    .commitNowAllowingStateLoss();
        }
        notifyItemChanged(index);
    }

    /**
     * BaseFragment callbacks are removed before each fragment is detached; the list is cleared
     * only after every transaction has committed.
     */
    public void clearFragments() {
        for ( Fragment fragment : fragmentList) {
            if (fragment != null) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment)fragment).removeAllCallbacks();
                }

                fragmentManager.beginTransaction()
                        .remove(fragment)
                        .commitNowAllowingStateLoss();
            }
        }
        fragmentList.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The container is built in code, full width and as tall as its fragment's content.
        FrameLayout frameLayout = new FrameLayout(parent.getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(frameLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Fragment fragment = fragmentList.get(position);
        // The tag joins the class's simple name and the fragment id, for example Foo_abc for class
        // Foo with id abc.
        String fragmentTag = fragment.getClass().getSimpleName() +
                "_" +((BaseFragment) fragment).getFragmentId();

        // 確保 container 有唯一 ID
        if (holder.container.getId() == View.NO_ID) {
            // The id is generated once and kept across rebinds, so a later findFragmentById on it
            // finds whatever an earlier bind placed there.
            holder.container.setId(View.generateViewId());
        }
        final int containerId = holder.container.getId();

        // Use container's post method to ensure execution on main thread
        holder.container.post(() -> {
            synchronized (MainPageFragmentRecyclerAdapter.this) {
                try {
                    // 查找現有的 Fragment
                    Fragment oldFragment = fragmentManager.findFragmentById(containerId);

                    // When the container already holds a fragment with the same id, the bind does
                    // nothing, so rebinding a row doesn't restart its fragment.
                    if (oldFragment != null) {
                        // 檢查 Fragment ID 是否匹配
                        if (!((BaseFragment)fragment).getFragmentId().equalsIgnoreCase(((BaseFragment)oldFragment).getFragmentId())) {
                            // 目標 Fragment 已存在時，改用其複本
                            if (fragmentManager.findFragmentByTag(fragmentTag) != null) {
                                BaseFragment clonedFragment = ((BaseFragment)fragment).clone();
                                resetOldFragment(clonedFragment);
                                fragmentManager.beginTransaction()
                                        .replace(containerId, clonedFragment, fragmentTag)
                                        .commitNowAllowingStateLoss();
                            } else {
                                // 替換舊 Fragment
                                fragmentManager.beginTransaction()
                                        .replace(containerId, fragment, fragmentTag)
                                        .commitNowAllowingStateLoss();
                            }
                            // 創建實例並確保狀態重置
                            Fragment oldNewFragment = ((BaseFragment)oldFragment).clone();
                            resetOldFragment(oldNewFragment);
                        }
                    } else {
                        // 如果沒有舊 Fragment，添加新的
                        // 目標 Fragment 已存在時，改用其複本
                        if (fragmentManager.findFragmentByTag(fragmentTag) != null) {
                            BaseFragment clonedFragment = ((BaseFragment)fragment).clone();
                            resetOldFragment(clonedFragment);
                            fragmentManager.beginTransaction()
                                    .add(containerId, clonedFragment, fragmentTag)
                                    .commitNowAllowingStateLoss();
                        } else {
                            fragmentManager.beginTransaction()
                                    .add(containerId, fragment, fragmentTag)
                                    .commitNowAllowingStateLoss();
                        }
                    }
                }
                catch (Exception e) {
                    // Any failure is printed and swallowed, leaving the container without a
                    // fragment for this bind.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces every list entry whose id matches the given fragment's id, ignoring case; it
     * changes nothing when no id matches and does not notify the RecyclerView.
     */
    private void resetOldFragment(Fragment newFragment) {
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            if (((BaseFragment)fragment).getFragmentId().equalsIgnoreCase(((BaseFragment)newFragment).getFragmentId())) {
                fragmentList.set(i, newFragment);
            }
        }
    }


    @Override
    public int getItemCount() {
        return fragmentList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            container = (FrameLayout) itemView;
        }
    }
}
