package com.cyvoria.eReader.adapter.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The popular ranking page: the first twenty books carry their rank, and a tap opens the book. */
@RunWith(RobolectricTestRunner.class)
public class ModulePopularFullCursorAdapterTest {

    @Test
    public void rankedBooksAndClicks() {
        MatrixCursor books = new MatrixCursor(new String[]{"_id", "type", "bookId", "categoryId", "ISBNId", "bookCoverLargeURL",
                "ori_categoryId", "product_id", "product_name", "cover_path", "packageId"});
        for (int i = 0; i < 21; i++) books.addRow(new Object[]{i, 0, "b" + i, "c1", "isbn" + i, "", "", "", "", "", "p"});
        final List<String> opened = new ArrayList<>();
        ModulePopularFullCursorAdapter adapter = new ModulePopularFullCursorAdapter(RuntimeEnvironment.getApplication(), null,
                new ModulePopularFullCursorAdapter.ModulePopularBookListener() {
                    @Override
                    public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {
                        opened.add(bookId + "/" + extraData.isbn);
                    }

                    @Override
                    public void onFollowBook(String bookId) {
                    }
                }, null, null, DATA_TYPE.BOOK);
        adapter.showRanking(true);
        adapter.swapCursor(books);
        adapter.getItemCount();

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(first, 0);
        ModuleFullRecyclerViewAdapter.ItemViewHolder item = (ModuleFullRecyclerViewAdapter.ItemViewHolder) first;
        assertEquals(View.VISIBLE, item.imgBookRanking.getVisibility());
        assertEquals(R.drawable.top01, shadowOf(item.imgBookRanking.getDrawable()).getCreatedFromResId());
        item.bookContainer.performClick();
        assertEquals(List.of("b0/isbn0"), opened);

        RecyclerView.ViewHolder last = adapter.onCreateViewHolder(parent, adapter.getItemViewType(20));
        adapter.onBindViewHolder(last, 20);
        assertEquals(View.GONE, ((ModuleFullRecyclerViewAdapter.ItemViewHolder) last).imgBookRanking.getVisibility());
    }
}
