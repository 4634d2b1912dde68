package com.cyvoria.eReader.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A list adapter builds a row view once and rebinds recycled rows to their new item. */
@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    static class WordsAdapter extends ListAdapter<String> {
        int created = 0;

        WordsAdapter() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected View createView(int position) {
            created++;
            return new TextView(getContext());
        }

        @Override
        protected void setView(View v, int position) {
            ((TextView) v).setText(getItem(position));
        }
    }

    @Test
    public void recycledRowIsReboundAndRemakeListReplacesItems() {
        WordsAdapter adapter = new WordsAdapter();
        adapter.remakeList(Arrays.asList("one", "two"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View row = adapter.getView(0, null, parent);
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals(1, adapter.created);
        assertEquals("two", ((TextView) row).getText().toString());

        adapter.remakeList(Arrays.asList("three"));
        assertEquals(1, adapter.getCount());
        assertEquals("three", adapter.getItem(0));
    }
}
