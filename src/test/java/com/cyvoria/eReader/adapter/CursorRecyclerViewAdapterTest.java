package com.cyvoria.eReader.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonFullCursorAdapter;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The cursor-backed RecyclerView adapters show one item per row of their current cursor. */
@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerViewAdapterTest {

    static class NamesAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
        final List<String> bound = new ArrayList<>();

        NamesAdapter(Cursor cursor) {
            super(RuntimeEnvironment.getApplication(), cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            bound.add(cursor.getString(1));
        }
    }

    private static MatrixCursor names(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        for (int i = 0; i < names.length; i++) cursor.addRow(new Object[]{i, names[i]});
        return cursor;
    }

    @Test
    public void followsTheRowsOfItsCursorAndSwaps() {
        MatrixCursor first = names("a", "b", "c");
        NamesAdapter adapter = new NamesAdapter(first);
        assertEquals(3, adapter.getItemCount());
        adapter.onBindViewHolder(null, 2);
        assertEquals("c", adapter.bound.get(0));

        MatrixCursor second = names("x");
        assertSame(first, adapter.swapCursor(second));
        assertEquals(1, adapter.getItemCount());
        adapter.onBindViewHolder(null, 0);
        assertEquals("x", adapter.bound.get(1));

        assertSame(second, adapter.swapCursor(null));
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void aClosedCursorShowsNoRows() {
        MatrixCursor cursor = names("a", "b");
        NamesAdapter adapter = new NamesAdapter(cursor);
        cursor.close();
        assertEquals(0, adapter.getItemCount());
    }

    @Test(expected = IllegalStateException.class)
    public void bindingPastTheLastRowFails() {
        new NamesAdapter(names("a")).onBindViewHolder(null, 1);
    }

    /** The home page's one-row book module has no grid footer cells; its full page has a row of them. */
    @Test
    public void homeRowOfBooksHasNoFooterCells() {
        MatrixCursor books = new MatrixCursor(new String[]{"_id", "bookId", "bookName"});
        for (int i = 0; i < 3; i++) books.addRow(new Object[]{i, "b" + i, "n" + i});
        ModuleBookCommonCursorAdapter row = new ModuleBookCommonCursorAdapter(RuntimeEnvironment.getApplication(), null, null, null, false);
        row.swapCursor(books);
        assertEquals(3, row.getItemCount());

        ModuleBookCommonFullCursorAdapter grid = new ModuleBookCommonFullCursorAdapter(RuntimeEnvironment.getApplication(), null, null, null, false, DATA_TYPE.BOOK);
        grid.swapCursor(books);
        assertTrue(grid.getItemCount() > 3);
    }
}
