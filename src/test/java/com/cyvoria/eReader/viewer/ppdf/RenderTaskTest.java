package com.cyvoria.eReader.viewer.ppdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.ebookdroid.EBookMuPDFCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens a real three-page PDF (A4 page tree, one 300x400 page, one A4 page turned by /Rotate 90)
 * with the PDF core and renders a page through the reader's RenderTask.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderTaskTest {

    @Test
    public void rendersPageAtItsOwnSizeIntoTheViewport() throws Exception {
        File pdf = new File(getClass().getResource("three_pages.pdf").toURI());
        EBookMuPDFCore core = new EBookMuPDFCore(pdf.getPath());
        assertEquals(3, core.countPages());
        assertEquals(842f, core.getPageSize(2).x, 0f);

        final float[] pageSize = new float[2];
        final Bitmap[] drawn = new Bitmap[1];
        final CountDownLatch done = new CountDownLatch(1);
        RenderTask task = new RenderTask(1f, new RenderTask.RenderTaskListener() {
            @Override
            public RenderInfo preRender(EBookMuPDFCore c, int index, float width, float height) {
                pageSize[0] = width;
                pageSize[1] = height;
                RenderInfo info = new RenderInfo();
                info.view_width = 150;
                info.view_height = 200;
                info.scale = 0.5f;
                return info;
            }

            @Override
            public boolean renderCompleted(EBookMuPDFCore c, int index, float width, float height, Bitmap bitmap,
                    int w, int h, float scale, float x, float y) {
                drawn[0] = bitmap;
                done.countDown();
                return true;
            }

            @Override
            public void renderError(int index, Object e) {
                done.countDown();
            }
        });
        task.renderPage(core, 1);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(300f, pageSize[0], 0f);
        assertEquals(400f, pageSize[1], 0f);
        assertEquals(150, drawn[0].getWidth());
        assertEquals(200, drawn[0].getHeight());
        core.onDestroy();
    }

    @Test
    public void aPageAskedWhileAnotherIsDrawnIsDrawnToo() throws Exception {
        File pdf = new File(getClass().getResource("three_pages.pdf").toURI());
        final EBookMuPDFCore core = new EBookMuPDFCore(pdf.getPath());
        final StringBuffer drawn = new StringBuffer();
        final CountDownLatch done = new CountDownLatch(1);
        final RenderTask[] task = new RenderTask[1];
        task[0] = new RenderTask(1f, new RenderTask.RenderTaskListener() {
            @Override
            public RenderInfo preRender(EBookMuPDFCore c, int index, float width, float height) {
                if (index == 0) {
                    task[0].renderPage(core, 1); // the user turns the page as page 0 starts to draw
                }
                RenderInfo info = new RenderInfo();
                info.view_width = 150;
                info.view_height = 200;
                info.scale = 0.5f;
                return info;
            }

            @Override
            public boolean renderCompleted(EBookMuPDFCore c, int index, float width, float height, Bitmap bitmap,
                    int w, int h, float scale, float x, float y) {
                drawn.append(index);
                if (index == 1) {
                    done.countDown();
                }
                return true;
            }

            @Override
            public void renderError(int index, Object e) {
                done.countDown();
            }
        });
        task[0].renderPage(core, 0);

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("01", drawn.toString());
        core.onDestroy();
    }
}
