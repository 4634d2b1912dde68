/*
 * Hosts the search fragment in main_fram and hands it an optional keyword from the SearchKeyword
 * extra. Volume-up and volume-down keys go to the fragment while it is added. Back pops the
 * fragment back stack before it leaves the activity. switchContent replaces the container's
 * content, and addContent adds a fragment tagged by its simple class name unless that tag already
 * exists; both push onto the back stack, and addFragment routes to addContent. On API 26 with a
 * translucent or floating theme, reflection clears the orientation before onCreate, and later
 * setRequestedOrientation calls are ignored.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.search.SearchFragmentV5;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SearchActivity extends BaseActivity implements OnFragmentAction {
    public static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * Created in init; onKeyDown also checks isAdded before forwarding keys to it.
     */
    protected SearchFragmentV5 searchFrag;
    private String searchKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Fix floating activity on Oreo
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating())
        {
            // On API 26 the platform rejects a fixed orientation for translucent or floating
            // activities during onCreate, so the orientation is cleared before super.onCreate
            // runs.
            boolean result = fixOrientation();
            Log.d("###", "onCreate fixOrientation when Oreo, result = " + result);
        }

        super.onCreate(savedInstanceState);

        // The intent must carry extras or this throws; when SearchKeyword is absent the keyword
        // stays null and init sets none.
        searchKeyword = getIntent().getExtras().getString("SearchKeyword", null);

        setContentView(R.layout.act_searchactivity);
        init();
        registerReceiver();
    }

    protected void init()
    {
        searchFrag = new SearchFragmentV5();

        if (searchKeyword != null)
        {
            searchFrag.setSearchKeyword(searchKeyword);
        }

        FragmentManager fgmanager = getSupportFragmentManager();
        FragmentTransaction ft = fgmanager.beginTransaction();
        // The first fragment is not put on the back stack, so back with only this fragment shown
        // leaves the activity.
        ft.replace(R.id.main_fram, searchFrag);
        ft.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Volume keys are consumed only while the fragment is attached; otherwise they get the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (searchFrag != null && searchFrag.isAdded())
            {
                searchFrag.onVolumeUp();
                return true;
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (searchFrag != null && searchFrag.isAdded())
            {
                searchFrag.onVolumeDown();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void switchContent(Fragment fragment, int... animations)
    {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Only four or two ids are applied, as enter/exit/popEnter/popExit or enter/exit. Any
        // other count, including none, keeps the default transitions.
        if (animations.length == 4)
        {
            ft.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        } else if (animations.length == 2)
        {
            ft.setCustomAnimations(animations[0], animations[1]);
        }
        ft.replace(R.id.main_fram, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void addContent(Fragment fragment, int... animations)
    {
        // Tags by simple class name, so a second fragment of the same class is refused while the
        // first is still present.
        String strFragTag = fragment.getClass().getSimpleName();
        Fragment parFrag = getSupportFragmentManager().findFragmentByTag(strFragTag);
        if (parFrag == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.main_fram, fragment, strFragTag);
            ft.addToBackStack(null);
            ft.commit();
        } else
        {
            Log.i(TAG, "fragment:" + strFragTag + " is already added");
        }
    }

    @Override
    public void addFragment(Fragment fragment, int... animations)
    {
        addContent(fragment, animations);
    }

    @Override
    public void login()
    {

    }

    @Override
    public Activity getActivity()
    {
        return null;
    }

    @Override
    public void onBackPressed()
    {
        // Each back press pops one fragment entry; the activity closes only once the stack is
        // empty.
        int backstackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backstackCount > 0)
        {
            getSupportFragmentManager().popBackStack();
        } else
        {
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void registerReceiver()
    {
    }

    /**
     * Fix Fragment no rotation issue
     * Note: Fix floating activity on Oreo
     */
    private boolean fixOrientation()
    {
        try
        {
            // Reads Activity's private mActivityInfo field and sets its orientation to
            // unspecified. Any reflection failure is logged, returns false, and leaves the
            // orientation unchanged.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isTranslucentOrFloating()
    {
        boolean isTranslucentOrFloating = false;
        try
        {
            // Loads the internal Window styleable ids and calls
            // ActivityInfo.isTranslucentOrFloating on this theme's attributes, both by reflection.
            // The TypedArray is recycled in finally, even if invoke throws, and any failure counts
            // as not translucent.
            int [] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            try
            {
                Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
                m.setAccessible(true);
                isTranslucentOrFloating = (boolean)m.invoke(null, ta);
                m.setAccessible(false);
                return isTranslucentOrFloating;
            } finally
            {
                ta.recycle();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setRequestedOrientation (int requestedOrientation)
    {
        // Same test as in onCreate; skipping the request keeps the orientation that fixOrientation
        // left unspecified.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating())
        {
            Log.i("###", "avoid calling setRequestedOrientation when Oreo.");
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

}
