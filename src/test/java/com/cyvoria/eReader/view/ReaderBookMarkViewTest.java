package com.cyvoria.eReader.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Swipes rows of the reader's bookmark list open: opening a second row closes the one that was
 * open, as the view's swipe listener does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBookMarkViewTest {

    private static final int ROW_HEIGHT = 80;
    private static final int BACK_WIDTH = 100;

    @Test
    public void openingARowClosesTheOpenOne() {
        final Context context = RuntimeEnvironment.getApplication();
        ReaderBookMarkView view = new ReaderBookMarkView(context, (android.util.AttributeSet) null);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (int i = 0; i < 3; i++) {
            cursor.addRow(new Object[]{i});
        }
        // Rows as the swipe list takes them: the back view at the end, the front view on top.
        view.setCursorAdapter(new CursorAdapter(context, cursor, 0) {
            @Override
            public View newView(Context c, Cursor cur, ViewGroup parent) {
                FrameLayout row = new FrameLayout(c);
                row.addView(new TextView(c), new FrameLayout.LayoutParams(BACK_WIDTH, ROW_HEIGHT, Gravity.END));
                row.addView(new TextView(c), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ROW_HEIGHT));
                return row;
            }

            @Override
            public void bindView(View v, Context c, Cursor cur) {
            }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 600);
        ViewGroup list = view.findViewById(R.id.reader_quick_menu_mark_listView);

        swipeLeft(list, ROW_HEIGHT / 2);
        assertEquals(-BACK_WIDTH, front(list, 0).getTranslationX(), 0f);

        swipeLeft(list, ROW_HEIGHT + ROW_HEIGHT / 2);
        assertEquals(-BACK_WIDTH, front(list, 1).getTranslationX(), 0f);
        assertEquals(0f, front(list, 0).getTranslationX(), 0f);
    }

    private static View front(ViewGroup list, int row) {
        return ((ViewGroup) list.getChildAt(row)).getChildAt(1);
    }

    private static void swipeLeft(View list, float y) {
        float[] xs = {300, 260, 150};
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs[Math.min(i, xs.length - 1)], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
