package com.cyvoria.eReader.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvoria.eReader.db.download.data.DownloadInfo;
import com.cyvoria.eReader.downloader.streaming.StreamingTask.ErrorType;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads a book file from a local HTTP server that honours Range requests.
 */
@RunWith(RobolectricTestRunner.class)
public class HamiDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final byte[] content = new byte[200000];
    private volatile String rangeHeader;
    private volatile int status = 200;
    private String url;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31 + i / 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.epub", exchange -> {
            rangeHeader = exchange.getRequestHeaders().getFirst("Range");
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
            } else if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                int from = Integer.parseInt(rangeHeader.substring(6, rangeHeader.indexOf('-')));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
                exchange.sendResponseHeaders(206, content.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content, from, content.length - from);
                }
            } else {
                exchange.sendResponseHeaders(200, content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book.epub";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static class Recorder implements HamiDownloader.DownloaderListener {
        final CountDownLatch finished = new CountDownLatch(1);
        volatile boolean completed;
        volatile ErrorType error;

        @Override
        public void doDownloadCompleted(Downloader downloader) {
            completed = true;
        }

        @Override
        public void updatePercent(Downloader downloader, String urlStrId, int percentage, int total) {
        }

        @Override
        public void onError(Downloader downloader, ErrorType errorType, Exception e) {
            error = errorType;
        }

        @Override
        public void onDownloadFinish(Downloader downloader) {
            finished.countDown();
        }
    }

    private Recorder download(String id, File file) throws Exception {
        Recorder recorder = new Recorder();
        HamiDownloader downloader = new HamiDownloader(id, url, file.getPath());
        downloader.setDownloaderListener(recorder);
        downloader.download();
        assertTrue(recorder.finished.await(20, TimeUnit.SECONDS));
        return recorder;
    }

    @Test
    public void resumesPartialFileWithRangeRequest() throws Exception {
        File file = tmp.newFile("book.epub");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content, 0, 50000);
        }
        Recorder recorder = download("book1", file);

        assertEquals("bytes=50000-", rangeHeader);
        assertNull(recorder.error);
        assertTrue(recorder.completed);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    /** A cut download whose partial file is gone asks for the whole file and writes it from the start. */
    @Test
    public void restartsFromTheStartWhenThePartialFileIsGone() throws Exception {
        DownloadDBManager.getInst().saveInfos(Collections.singletonList(new DownloadInfo(0, 0, content.length - 1, 50000, "book3", null)));
        File file = new File(tmp.getRoot(), "gone.epub");
        Recorder recorder = download("book3", file);

        assertNull(rangeHeader);
        assertTrue(recorder.completed);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serverErrorIsReportedAndNothingCompletes() throws Exception {
        status = 404;
        File file = new File(tmp.getRoot(), "missing.epub");
        Recorder recorder = download("book2", file);

        assertEquals(ErrorType.ERROR_DOWNLOADING, recorder.error);
        assertFalse(recorder.completed);
        assertFalse(file.exists());
    }
}
