package com.cyvoria.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.manager.communication.ApiURL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Uploads the usage log and the book list files through the native LogSystem library to a log
 * server listening on this machine, where the host setting points the library.
 */
@RunWith(RobolectricTestRunner.class)
public class LogSystemManagerTest {

    @After
    public void tearDown() {
        System.clearProperty(ApiURL.HOST_PROPERTY);
    }

    @Test
    public void uploadSendsLogAndBookListsAndRemovesTheZips() throws Exception {
        File filesDir = HBApplication.getAppContext().getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(filesDir, LogSystemManager.LOG_FILE_NAME))) {
            out.write("open book 7".getBytes());
        }
        File bookLists = new File(LogSystemManager.LOG_BOOK_LIST_PATH);
        bookLists.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(bookLists, "list1"))) {
            out.write("7,8".getBytes());
        }
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:1/");

        final List<String> received = new ArrayList<>();
        try (final ServerSocket server = new ServerSocket(LogSystemManager.LOG_SERVER_UPLOAD_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread logServer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    StringBuilder line = new StringBuilder();
                    for (int c = in.read(); c != '\n'; c = in.read()) {
                        line.append((char) c);
                    }
                    byte[] zip = new byte[Integer.parseInt(line.toString().split(" ")[3])];
                    in.readFully(zip);
                    ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
                    for (ZipEntry e = entries.getNextEntry(); e != null; e = entries.getNextEntry()) {
                        received.add(e.getName());
                    }
                    socket.getOutputStream().write("OK\n".getBytes());
                } catch (Exception e) {
                    received.add(e.toString());
                }
            });
            logServer.start();
            LogSystemManager.getInst().uploadLogFileToServer();
            logServer.join(10000);
        }

        assertTrue(received.toString(), received.contains(LogSystemManager.LOG_FILE_NAME));
        assertTrue(received.toString(), received.contains("booklistfiles"));
        assertEquals(0, bookLists.list().length);
        assertFalse(new File(filesDir, "booklistfiles").exists());
        assertFalse(new File(filesDir, "log").exists());
    }
}
