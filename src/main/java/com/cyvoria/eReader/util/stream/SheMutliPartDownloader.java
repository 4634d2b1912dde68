/*
 * Downloads a list of byte ranges of one remote file in a single POST request and writes each
 * range into a local file at that range's own offset, so the local file mirrors the remote layout.
 * initTask prepares the file and resets progress. doTask calls createConnection to request every
 * part from prcIndex onward, reads the response in 32 KiB chunks and hands each chunk to
 * writeToFile, which splits it across parts, advancing prcIndex and repositioning the file
 * channel. prcIndex and itemReadByte are shared progress state read by isTaskFinish and the
 * listener; the connection, stream and channel fields stay open from createConnection until
 * closeConnection runs in doTask's finally block.
 */
package com.cyvoria.eReader.util.stream;

import android.util.Log;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.SheThreadUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class SheMutliPartDownloader extends SheThreadUtil {

    private static final int BUFFER_SIZE = 32 * 1024;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * Parts in response order; each offset is both the start of the requested range and the write
     * position in the local file.
     */
    private List<MultiPartOffset> offsets;
    private String downloadUrl;
    private String filePath;
    private MulitPartListener listener;
    /**
     * Single read buffer reused for every chunk; writeToFile slices it by offset.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Bytes written so far into the part at prcIndex; equals that part's length once the part is
     * complete.
     */
    private int itemReadByte = 0;
    /**
     * Index of the part currently being written.
     */
    private int prcIndex;
    private HttpURLConnection connection;
    private FileChannel channel;
    private InputStream is;
    private RandomAccessFile randomAccessFile;
    private File file;

    public SheMutliPartDownloader(List<MultiPartOffset> offsets, String downloadUrl, String filePath) {
        this.offsets = offsets;
        this.filePath = filePath;
        this.downloadUrl = downloadUrl;
    }

    public void setMutliPartListener(MulitPartListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initTask() {
        Log.i(getClass().getSimpleName(), "task init!");
        try {
            // checkFile creates missing parent folders and the file itself, and returns null if
            // either creation fails.
            file = checkFile(filePath);
            prcIndex = 0;
            itemReadByte = 0;
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Opens a POST request for parts begin to end-1 and prepares the stream and channel that
     * doTask reads from and writes to; offset is where the first returned byte lands in the file.
     */
    private void createConnection(int begin, int end, int offset) {
        OutputStream os = null;
        URL url = null;
        try {
            url = new URL(downloadUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();

        }
        connection = new OkUrlFactory(HttpClientHelper.getOkHttpClient()).open(url);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The ranges travel as a form field in the request body, not as an HTTP Range header, for
        // example Range=bytes=0-99,500-549.
        StringBuffer value = new StringBuffer("Range=bytes=");
        value.append(createDownloadRange(begin, end));
        Log.i(getClass().getSimpleName(), "downloadUrl: " + downloadUrl);
        Log.i(getClass().getSimpleName(), "value: " + value.toString());

        try {
            os = connection.getOutputStream();
            os.write(value.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The request body is closed before getInputStream reads the response.
            FileUtil.safeClose(os);
        }

        try {
            // Mode rwd makes each content write go to the storage device synchronously.
            randomAccessFile = new RandomAccessFile(file, "rwd");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        channel = randomAccessFile.getChannel();
        try {
            channel.position(offset);
            is = new BufferedInputStream(connection.getInputStream(),BUFFER_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        // Counting restarts at zero because the request begins at the first byte of the part at
        // prcIndex, so a part resumed after a pause is fetched and written again from its start.
        itemReadByte = 0;
    }

    private void closeConnection() throws IOException {

        if (is != null) {
            is.close();
        }
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
        if (channel != null) {
            channel.close();
        }
        if (connection != null) {
            connection.disconnect();
        }

    }

    /**
     * Joins inclusive start-end pairs for parts begin to end-1 with commas; parts {offset 0,
     * length 100} and {offset 500, length 50} give 0-99,500-549, and a computed end at or below
     * zero is written as 0.
     */
    private String createDownloadRange(int begin, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = begin; i < end; i++) {
            MultiPartOffset offset = offsets.get(i);
            int b = offset.offset;
            int e = (b + offset.length - 1) > 0 ? (b + offset.length - 1) : 0;
            sb.append(b).append("-").append(e);
            if (i < end - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    protected void doTask() {
        MultiPartOffset item = offsets.get(prcIndex);
        try {
            createConnection(prcIndex, offsets.size(), item.offset);
            int length;
            // A chunk may finish one part and start the next, so item is read again after
            // writeToFile to report progress for the part that is now current.
            for (; (length = is.read(buffer)) != -1; ) {
                item = offsets.get(prcIndex);
                writeToFile(length, item);
                item = offsets.get(prcIndex);
                if (listener != null) {
                    listener.onDownloadProgress(prcIndex, item.offset, item.length, itemReadByte);
                }
                // Stops reading once the task stops running or the last part is complete; breaking
                // here leaves length other than -1, so no failure is reported below.
                if (!isRunning() || isTaskFinish()){
                    break;
                }
            }
            // The stream ended before the last part was complete, so the server sent fewer bytes
            // than were requested.
            if(length == -1 && !isTaskFinish()){
                //download fail
                if(listener != null){
                    listener.onDownloadFail(prcIndex,"Download Fail");
                }
            }
            Log.i(getClass().getSimpleName(), "read length: " + length);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onDownloadFail(prcIndex, e.toString());
            }
            // An exception pauses the task rather than stopping it, and prcIndex keeps the part to
            // restart from.
            pause();
        } finally {
            try {
                // Runs on every path so the connection and file handles opened in createConnection
                // are released.
                closeConnection();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskFinish() {
        Log.i(getClass().getSimpleName(), "task finish!");
        if (listener != null) {
            listener.onDownloadFinish();
        }
    }

    @Override
    public void onTaskPause() {
        Log.i(getClass().getSimpleName(), "task pause!");
    }

    @Override
    public void onTaskStop() {
        Log.i(getClass().getSimpleName(), "task stop!");
    }

    @Override
    public void onTaskResume() {
        Log.i(getClass().getSimpleName(), "task resume!");
    }

    @Override
    public boolean isTaskFinish() {
        MultiPartOffset item = offsets.get(offsets.size() - 1);
        if (prcIndex >= offsets.size() - 1 && itemReadByte == item.length) {
            return true;
        }
        return false;
    }

    private File checkFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            File parent = file.getParentFile();
            boolean bSuccess = true;
            if (parent != null && !parent.exists()) {
                bSuccess = parent.mkdirs();
            }

            if (bSuccess && !file.exists()) {
                bSuccess = file.createNewFile();
            }

            if (!bSuccess) {
                return null;
            }

            return file;
        }
        return file;
    }

    /**
     * Invokes the run method of a new ExecuteTask directly on the caller's thread.
     */
    public void download(){
        new SheThreadUtil.ExecuteTask().run();
    }

    /**
     * Writes length bytes from buffer, splitting them at part boundaries. Example: the current
     * part has length 100 with 40 written and the chunk is 150 bytes, so 60 bytes finish it,
     * prcIndex advances, the channel moves to the next part's offset and the remaining 90 bytes go
     * there. A chunk that exactly fills a part also advances. Bytes past the end of the last part
     * are not written.
     */
    private void writeToFile(int length, MultiPartOffset item) throws IOException {
        int tempLength = length;
        int needReadByte;
        int offset = 0;
        while ((offset) < length) {
            needReadByte = (item.length - itemReadByte);
            if (tempLength < needReadByte) {
                channel.write(ByteBuffer.wrap(buffer, offset, tempLength));
                itemReadByte += tempLength;
                break;
            }
            channel.write(ByteBuffer.wrap(buffer, offset, needReadByte));
            offset += needReadByte;
            itemReadByte += needReadByte;
            tempLength -= needReadByte;
            // On the last part the loop ends, leaving itemReadByte equal to its length so
            // isTaskFinish sees completion.
            if (prcIndex + 1 >= offsets.size()) {
                break;
            } else {
                prcIndex++;
                item = offsets.get(prcIndex);
                channel.position(item.offset);
                itemReadByte = 0;
            }
        }
    }

    /**
     * One requested range: its start, used both in the request and as the local file position, and
     * its byte count.
     */
    public static class MultiPartOffset {
        public int offset;
        public int length;
    }

    public interface MulitPartListener {
        void onDownloadFinish();

        /**
         * position receives itemReadByte, the bytes written so far into part index.
         */
        void onDownloadProgress(int index, long offset, long length, int position);

        void onDownloadFail(int index, String msg);
    }
}
