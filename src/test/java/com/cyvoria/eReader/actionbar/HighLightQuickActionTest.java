package com.cyvoria.eReader.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.cyvoria.eReader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The reader's selection menu and the settings popup's slide switch. */
@RunWith(RobolectricTestRunner.class)
public class HighLightQuickActionTest {

    private static ViewGroup items(HighLightQuickAction menu) {
        ViewGroup track = (ViewGroup) menu.mWindow.getContentView().findViewById(R.id.tracks);
        return (ViewGroup) track.getChildAt(0);
    }

    @Test
    public void itemsReportTheirFixedPositions() {
        HighLightQuickAction menu = new HighLightQuickAction(RuntimeEnvironment.getApplication(), QuickAction.HORIZONTAL);
        final List<Integer> clicked = new ArrayList<>();
        menu.setOnActionItemClickListener(new HighLightQuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(HighLightQuickAction source, int pos, int actionId) {
                clicked.add(pos);
            }
        });

        // A new selection has nothing to delete.
        menu.addHighLightActionItem(true);
        assertEquals(5, items(menu).getChildCount());
        menu.addHighLightActionItem(false);
        assertEquals(6, items(menu).getChildCount());
        items(menu).getChildAt(1).performClick();
        items(menu).getChildAt(5).performClick();

        // The palette swaps in the four colours, positions 3..6.
        menu.addHighLightColorActionItem();
        assertEquals(4, items(menu).getChildCount());
        items(menu).getChildAt(1).performClick();

        assertEquals(List.of(1, 9, 4), clicked);
    }

    @Test
    public void slipButtonTellsOnlyTapsWithItsName() {
        SlipButton button = new SlipButton(RuntimeEnvironment.getApplication());
        final List<String> changes = new ArrayList<>();
        button.SetOnChangedListener("the one", new OnChangedListener() {
            @Override
            public void OnChanged(String strName, boolean checkState) {
                changes.add(strName + "=" + checkState);
            }
        });
        button.setChecked(true);
        assertEquals(0, changes.size());

        long now = SystemClock.uptimeMillis();
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(button.isChecked());
        assertEquals(List.of("the one=false"), changes);
    }
}
