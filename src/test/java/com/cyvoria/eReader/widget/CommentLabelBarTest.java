package com.cyvoria.eReader.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The PDF memo labels: one per memo id, at most getItemNum, a tap gives the memo id. */
@RunWith(RobolectricTestRunner.class)
public class CommentLabelBarTest {

    @Test
    public void labelsAreKeyedByMemoIdAndCapped() {
        CommentLabelBar bar = new CommentLabelBar(RuntimeEnvironment.getApplication());
        final List<String> tapped = new ArrayList<>();
        bar.setOnLabelClickListener(new CommentLabelBar.OnLabelClickListener() {
            @Override
            public void onLabelClick(String label) {
                tapped.add(label);
            }
        });
        for (int i = 0; i <= bar.getItemNum(); i++) bar.addLabel(String.valueOf(i), android.R.drawable.ic_menu_edit);
        assertEquals(bar.getItemNum(), bar.getChildCount());
        bar.addLabel("3", android.R.drawable.ic_menu_edit);
        assertEquals(bar.getItemNum(), bar.getChildCount());

        bar.removeLabel("3");
        assertEquals(bar.getItemNum() - 1, bar.getChildCount());
        bar.findViewWithTag("5").performClick();
        assertEquals(List.of("5"), tapped);

        bar.resetItem();
        assertEquals(0, bar.getChildCount());
    }
}
