package com.cyvoria.eReader.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search page's keyword cloud. */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    @Test
    public void wrapsChildrenToTheNextLine() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        View[] words = new View[3];
        for (int i = 0; i < words.length; i++) {
            words[i] = new View(RuntimeEnvironment.getApplication());
            layout.addView(words[i], new FlowLayout.LayoutParams(100, 50));
        }
        layout.measure(MeasureSpec.makeMeasureSpec(250, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        assertEquals(100, words[1].getLeft());
        assertEquals(0, words[1].getTop());
        assertEquals(0, words[2].getLeft());
        assertEquals(50, words[2].getTop());
        assertEquals(200, layout.getMeasuredWidth());
        assertEquals(100, layout.getMeasuredHeight());
    }
}
