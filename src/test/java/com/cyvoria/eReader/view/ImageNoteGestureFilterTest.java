package com.cyvoria.eReader.view;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Zooming an image note stays between its fitted size and the largest zoom, and says which. */
@RunWith(RobolectricTestRunner.class)
public class ImageNoteGestureFilterTest {

    @Test
    public void zoomIsClampedAndReported() {
        final List<String> events = new ArrayList<>();
        imageNoteGestureFilter filter = new imageNoteGestureFilter(new ImageView(RuntimeEnvironment.getApplication()),
                new imageNoteGestureFilter.imageZoomInListener() {
                    public void onOriginalSize() { events.add("original"); }
                    public void onZooming() { events.add("zooming"); }
                    public void onMaxSize() { events.add("max"); }
                    public void onSingleTap(boolean click) { events.add("tap"); }
                });
        filter.zoomBy(2f, 0, 0);
        filter.zoomBy(10f, 0, 0);
        assertEquals(imageNoteGestureFilter.MAX_SCALE, filter.getScale(), 0f);
        filter.zoomBy(0.01f, 0, 0);
        assertEquals(1f, filter.getScale(), 0f);
        assertEquals(List.of("zooming", "max", "original"), events);
    }
}
