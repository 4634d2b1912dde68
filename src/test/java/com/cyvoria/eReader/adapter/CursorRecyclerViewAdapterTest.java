package com.cyvoria.eReader.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonFullCursorAdapter;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home page's cursor-backed book modules. */
@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerViewAdapterTest {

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
