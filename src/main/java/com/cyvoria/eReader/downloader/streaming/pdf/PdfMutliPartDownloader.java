/*
 * Downloads several byte ranges of one remote resource with a single HTTP POST and writes each
 * range at its own position in a local file. A lazily created shared instance owns a one-thread
 * executor, so queued DownloadCmd tasks run one after another. stopAllDownload drops the pending
 * tasks and flags the running one through the volatile executeCmd reference. Each command streams
 * the response and splits every read chunk across the parts by their lengths, moving the file
 * channel to each part's offset in turn. After a one-second pause it reports to the shared
 * listener: finish or fail, an extra fail when an exception occurred, then onFinish.
 */
package com.cyvoria.eReader.downloader.streaming.pdf;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.eReader.util.stream.SheMutliPartDownloader.MultiPartOffset;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

public class PdfMutliPartDownloader {
	
	public static final String TAG = "PdfMutliPartDownloader";
	
	public static PdfMutliPartDownloader downloader = null;
	private ExecutorService executor = null;
	/**
	 * The executor is given this queue, which is what lets stopAllDownload remove commands that
	 * have not started yet.
	 */
	private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private PdfMulitPartListener listener=null;
	private static final int BUFFER_SIZE = 128 * 1024;
	/**
	 * Static, so every command shares this one 64-byte buffer; each DownloadCmd constructor clears
	 * it.
	 */
	private static ByteBuffer tmpBuffer = ByteBuffer.allocateDirect(64);
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;
	/**
	 * Set on the worker thread and read from the caller's thread in stopAllDownload, hence
	 * volatile.
	 */
	private volatile DownloadCmd executeCmd=null;
	
	public static synchronized PdfMutliPartDownloader getInstance(){
		if(downloader == null){
			downloader = new PdfMutliPartDownloader();
		}
		return downloader;
	}
	
	public PdfMutliPartDownloader(){
		// With one core thread, one maximum thread and an unbounded queue, commands run strictly
		// in submission order, never two at once.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,queue);
	}
	
	/**
	 *add download task to queue
	 */
	public void addDownloadItem(List<MultiPartOffset> offsets,String url,String fileName){
		executor.execute(new DownloadCmd(offsets,url,fileName));
	}
	
	/**
	 * clear the queued tasks and stop the running task
	 */
	public void stopAllDownload(){
		// Clearing the queue only affects waiting commands; the running one notices isStop at its
		// next loop check.
		queue.clear();
		if(executeCmd!=null){
			executeCmd.stopCmd();
		}
	}
	
	/**
	 * set listener to receive the progress and finish
	 * @param listener
	 */
	public void setPdfMutliPartListener(PdfMulitPartListener listener){
		this.listener = listener;
	}
	
	/**
	 * listener
	 */
	public interface PdfMulitPartListener{
		public void onDownloadProgress(int index,int total);
		public void onDownloadFinish();
		public void onDownloadFail(int index,String message);
		public void onFinish();
	}
	
	private class DownloadCmd implements  Runnable{

		private HttpURLConnection connection=null;
		private InputStream inputStream=null;
		private List<MultiPartOffset> offsets = null;
		private String filePath;
		private String downloadUrl;
		private File file=null;
		private RandomAccessFile randomAccessFile=null;
		private FileChannel channel=null;
		/**
		 * Sum of all part lengths; for example, parts of 100 and 50 bytes give 150.
		 */
		private int totalReadBytes = 0;
		private volatile boolean isStop = false;
		/**
		 * Index of the part currently being written; writeToFile advances it as each part fills
		 * up.
		 */
		private int prcIndex=0;
		/**
		 * Bytes already written into the current part, reset to 0 whenever a new part starts.
		 */
		private int itemReadBytes=0;
		
		public DownloadCmd(List<MultiPartOffset> offsets,String downloadUrl,String filePath){
			this.offsets = offsets;
			this.filePath = filePath;
			this.downloadUrl = downloadUrl;
			prcIndex = 0;
			itemReadBytes=0;
			tmpBuffer.clear();
			for(MultiPartOffset offset:offsets){
				totalReadBytes += offset.length;
			}
		}
		
		@Override
		public void run() {
			// executeCmd points at the command that is running, and that is the one
			// stopAllDownload signals.
			executeCmd = this;
			boolean isError = false;
			String errorMessage = "";
			try{
				// With no network the command fails at once through the timeout branch, so the
				// message gets the TimeoutException prefix.
				if(!HBApplication.getInstance().isNetworkConnectivity()){
					throw new SocketTimeoutException("");
				}
				if(!isStop){
					// checkFile can return null, and createConnection then fails while opening the
					// RandomAccessFile; the generic Exception branch reports it.
					file = checkFile(filePath);
					MultiPartOffset offset = offsets.get(prcIndex);
					// Asks for every part from prcIndex (0 here) through the last in one request
					// and places the channel at the first part's offset.
					createConnection(prcIndex, offsets.size(), offset.offset);
					long beginTime = System.currentTimeMillis();
					byte[] byteBuff = new byte[BUFFER_SIZE];
					int readLen = 0;
					while((readLen = inputStream.read(byteBuff)) != -1){
						long cost = System.currentTimeMillis() - beginTime;
						// writeToFile may advance prcIndex partway through a chunk, so the next
						// iteration picks up the part now in progress.
						writeToFile(readLen, offsets.get(prcIndex), byteBuff);
						if(listener!=null){
							listener.onDownloadProgress(prcIndex, offsets.size());
						}
						// Bytes the server sends after the last part is full are never read.
						if(isTaskFinish() || isStop)
							break;
						if(cost>=1000){
							beginTime = System.currentTimeMillis();
						}
					}
				}

			}catch(SocketTimeoutException exception){
				isError = true;
				errorMessage ="TimeoutException:"+exception.getMessage();
				exception.printStackTrace();
			}catch(SocketException exception){
				isError = true;
				errorMessage = "TimeoutException:"+exception.getMessage();
				exception.printStackTrace();
			}catch(ConnectTimeoutException exception){
				isError = true;
				errorMessage ="TimeoutException:"+exception.getMessage();
				exception.printStackTrace();
			} 
			catch (IOException e) {
				isError = true;
				// This one IOException message is reported with the timeout prefix; every other
				// IOException gets the generic prefix.
				if("unexpected end of stream".equals(e.getMessage())) {
					errorMessage = "TimeoutException:"+e.getMessage();
				} else {
					errorMessage = "Exception:"+e.getMessage();
				}				
				
				e.printStackTrace();
			} catch (Exception e) {
				isError = true;
				errorMessage = "Exception:"+e.getMessage();
				e.printStackTrace();
			}finally{
				try {
					// Runs on success and failure alike, so the stream, channel, file and
					// connection are released on every path.
					closeConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// A stopped command skips the finish-or-fail check, yet still reports its error,
				// if any, and always calls onFinish.
				if(!isStop){
					//fire the current task finish
					if(isTaskFinish()){
						if(listener!=null)
							listener.onDownloadFinish();
					}else{
						if(listener!=null)
							listener.onDownloadFail(prcIndex, "Download Fail");
					}
				}
				// If the command was not stopped and failed, the listener gets two onDownloadFail
				// calls: "Download Fail" and then this message.
				if(isError){
					if(listener!=null)
						listener.onDownloadFail(prcIndex, errorMessage);
				}
				if(listener!=null)
					listener.onFinish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private boolean isTaskFinish() {
			MultiPartOffset endOffset = offsets.get(offsets.size()-1);
			// With parts of 100 and 50 bytes, this is true only at prcIndex 1 with itemReadBytes
			// 50.
			if(prcIndex>=offsets.size()-1 && itemReadBytes ==endOffset.length)
				return true;
			return false;
		}

		private void createConnection(int begin, int end, int offset)throws Exception {
			OutputStream outputRequest = null;
			try {
				StringBuffer paramSb = new StringBuffer();
				connection = HttpClientHelper.getDefaultHttpsClient(new URL(downloadUrl));
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setRequestMethod("POST");
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				// The form body lists the ranges, for example "Range=bytes=0-99,200-249".
				paramSb.append("Range=bytes=").append(createDownloadRange(begin, end));
				outputRequest = connection.getOutputStream();
				outputRequest.write(paramSb.toString().getBytes());
				outputRequest.close();
				outputRequest= null;
				// Mode "rwd" writes each update to the file's content synchronously to the storage
				// device.
				randomAccessFile = new RandomAccessFile(file, "rwd");
				channel = randomAccessFile.getChannel();
				channel.position(offset);
				inputStream = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
				itemReadBytes = 0;
			} catch (Exception e) {
				try {
					closeConnection();
				} catch (Exception closeException) {
					closeException.printStackTrace();
				}
				throw e;
			} finally{
				FileUtil.safeClose(outputRequest);
			}
		}
		
		private void closeConnection() throws IOException {
			
			try {
				if(inputStream!=null){
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				if(channel!=null){
					channel.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				if(randomAccessFile!=null){
					randomAccessFile.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				if(connection!=null){
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
		
		/**
		 * build the byte ranges of the parts from startIndex up to endArrayPointer
		 * 
		 * @param startIndex
		 * @param endArrayPointer
		 * @return downloadRange
		 */
		private String createDownloadRange(int startIndex, int endArrayPointer) {
			StringBuilder builder = new StringBuilder();
			int fromIndex;
			int toIndex;
			MultiPartOffset multiPartOffset;
			for (int i = startIndex; i < endArrayPointer; ++i) {
				multiPartOffset = offsets.get(i);
				fromIndex = multiPartOffset.offset;
				// The end is inclusive: offset 200 with length 50 gives 249, and a zero-length
				// part at offset 0 gives -1, which is clamped to 0.
				toIndex = multiPartOffset.offset + multiPartOffset.length-1 > 0 ? multiPartOffset.offset + multiPartOffset.length-1 : 0;
				builder.append(fromIndex).append("-").append(toIndex);
				if (i < endArrayPointer -1) {
					builder.append(",");
				}
			}
			return builder.toString();
		}
		
		/**
		 * return the file object for the path, or null if creating
		 * its parent directory or the file failed
		 * 
		 * @return file object file object
		 */
		private File checkFile(String filePath) throws IOException {
			boolean flag = true;
			File file = new File(filePath);
			// Creates the missing parent directories and an empty file only when the path is not
			// already a regular file.
			if (!file.isFile()) {
				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					flag = parentFile.mkdirs();
				}
				if (flag && !file.exists()) {
					flag = file.createNewFile();
				}
			}
			
			if (!flag) {
				return null;
			}
			return file;
		}
		
		public void stopCmd(){
			// run reads this volatile flag after each chunk and before reporting.
			this.isStop = true;
		}
		
		private byte[] addBuffer(byte[] buffer, int length) {
			byte[] ret = null;
			// When the new chunk does not fit, the bytes collected so far are returned and the
			// buffer is emptied before the chunk is added; a chunk longer than 64 bytes still
			// overflows.
			if (tmpBuffer.remaining() < length) {
				tmpBuffer.flip();
				int lengthToWrite = tmpBuffer.remaining();
				byte[] bytesToWrite = new byte[lengthToWrite];
				tmpBuffer.get(bytesToWrite, 0, lengthToWrite);
				ret = bytesToWrite;
				tmpBuffer.clear();
			}
			tmpBuffer.put(buffer, 0, length);
			return ret;
		}

		private byte[] flushBuffer() {
			byte[] ret = null;
			// After clear, remaining equals limit, so any inequality means bytes have been put
			// since; those bytes are returned, or null when there are none.
			if (tmpBuffer.remaining() != tmpBuffer.limit()) {
				tmpBuffer.flip();
				int lengthToWrite = tmpBuffer.remaining();
				byte[] bytesToWrite = new byte[lengthToWrite];
				tmpBuffer.get(bytesToWrite, 0, lengthToWrite);
				ret = bytesToWrite;
				tmpBuffer.clear();
			}
			return ret;
		}

		/**
		 * Example with parts of 100 and 50 bytes, itemReadBytes 90 and readLen 30: 10 bytes finish
		 * part 0, the channel moves to part 1's offset, and the other 20 go there, leaving
		 * itemReadBytes at 20.
		 */
		private void writeToFile(int readLen, MultiPartOffset offset, byte[] byteBuff)throws IOException {
			int len = readLen;
			int index = 0;
			while(index<readLen){
				int left = offset.length-itemReadBytes;
				// the remaining data fits into the current part
				if (len < left) {
					channel.write(ByteBuffer.wrap(byteBuff, index, len));
					itemReadBytes += len;
					break;
				}
				channel.write(ByteBuffer.wrap(byteBuff, index, left));
				index += left;
				itemReadBytes += left;
				len -= left;
				// On the last part, bytes beyond its length are not written.
				if(prcIndex + 1>=offsets.size()){
					break;
				}
				offset = offsets.get(++prcIndex);
				channel.position(offset.offset);
				itemReadBytes = 0;
			}
		}
	}
}
