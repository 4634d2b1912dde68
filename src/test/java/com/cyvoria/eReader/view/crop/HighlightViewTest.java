package com.cyvoria.eReader.view.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PDF crop frame stays inside the page and keeps a least size. */
@RunWith(RobolectricTestRunner.class)
public class HighlightViewTest {

    @Test
    public void frameMovesAndResizesWithinThePage() {
        HighlightView frame = new HighlightView(new View(RuntimeEnvironment.getApplication()));
        frame.setup(new Matrix(), new Rect(0, 0, 200, 200), new RectF(50, 50, 100, 100), false, false);
        assertEquals(new Rect(50, 50, 100, 100), frame.getCropRect());
        assertEquals(HighlightView.MOVE, frame.getHit(75, 75));
        assertEquals(HighlightView.GROW_NONE, frame.getHit(180, 180));

        frame.handleMotion(HighlightView.MOVE, 500, 0);
        assertEquals(new Rect(150, 50, 200, 100), frame.getCropRect());

        frame.handleMotion(HighlightView.GROW_LEFT, 200, 0);
        assertEquals(new Rect(175, 50, 200, 100), frame.getCropRect());
    }
}
