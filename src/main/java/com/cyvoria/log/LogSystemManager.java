package com.cyvoria.log;

import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Process-wide singleton. It appends event lines to a private log file and uploads that file,
 * together with the book list files, through LogSystem.
 */
public class LogSystemManager {
    public static final String LOG_FILE_NAME = "hamibooklog";
    public static final String LOG_BOOK_LIST_PATH = HBApplication.getAppContext().getFilesDir().toString() + "/booklist/";
    public static final String DB_FILE_PATH = "/data/data/com.she.eReader.eink/databases/hamibook_database";
	/** the Logger name */
	private static final String TAG = "LogSystem";
	
	public static final String LOG_SERVER_IP = "feedback.ebookreader.example";
    public static final int LOG_SERVER_CONNECTION_PORT = 10927;
    public static final int LOG_SERVER_UPLOAD_PORT = 10928;
    
    private static LogSystemManager mManager = null;
    private boolean keepLog = false;
    
    public String logAccount;
    
    public String getLogAccount() {
        return logAccount;
    }

    public void setLogAccount(String logAccount) {
        this.logAccount = logAccount;
    }

    /**
     * Synchronized so that threads starting together share one instance.
     */
    public static synchronized LogSystemManager getInst() {
		if (mManager == null)
		{
		    mManager = new LogSystemManager();
		}
		return mManager;
	}

    public boolean isKeepLog() {
        return keepLog;
    }

    public void setKeepLog(boolean keepLog) {
        this.keepLog = keepLog;
    }

    /**
     * Writes one line only while keepLog is true. IOExceptions are printed and swallowed, so
     * callers never see a failure.
     */
    public void KeepLogRecord(Long bookId, String eventName, String eventMsg) {
        try {
            boolean isKeepLog = isKeepLog();
            if (!isKeepLog) {
                return;}
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            // The line has the form "<time> - [eventName] [bookId] [eventMsg]". For example,
            // eventName "open" and bookId 7 give "... - [open] [7] [...]". A null bookId prints
            // "null".
            String msg = simpleDateFormat.format(date) + " - [" + eventName + "] [" + bookId + "] [" + eventMsg + "]";
            
            File uploadFile = new File(HBApplication.getAppContext().getFilesDir(), LOG_FILE_NAME);
            long fileSize = 0;
            
            if (uploadFile.exists()) {
                fileSize = uploadFile.length();
            }
            
            File filesDir = new File(LOG_BOOK_LIST_PATH);
            
            File[] books = null;
            if (filesDir.exists()) {
                books = filesDir.listFiles();
            }
            
            Log.i(TAG, "log file size:" + fileSize);
            
            // Integer division truncates the size to whole MiB. A 10.9 MiB file gives 10, so the
            // size check triggers only at 11 MiB or more. Ten or more entries in the book list
            // directory also trigger it.
            if ((fileSize/1024/1024) > 10 || (books != null && books.length >= 10)) {
                uploadLogFileToServer();
                
                // MODE_PRIVATE truncates the file, so after an upload the log restarts with this
                // record and has no leading line break.
                FileOutputStream  output = HBApplication.getAppContext().openFileOutput(LOG_FILE_NAME, HBApplication.getAppContext().MODE_PRIVATE);
                output.write(msg.getBytes());
                output.close();
                
            }
            else {
                // Append mode with CRLF before each record. A newly created file therefore starts
                // with an empty line.
                FileOutputStream  output = HBApplication.getAppContext().openFileOutput(LOG_FILE_NAME, HBApplication.getAppContext().MODE_APPEND);
                output.write("\r\n".getBytes());
                output.write(msg.getBytes());
                output.close();                
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Zips every book list file into "booklistfiles", passes the paths to LogSystem and starts the
     * native upload, then deletes the source book files.
     */
    public void uploadLogFileToServer() {
        File filesDir = new File(LOG_BOOK_LIST_PATH);
        File[] books = null;
        if (filesDir.exists()) {
            books = filesDir.listFiles();
        }

        LogSystem logSystem = LogSystem.getInstance();
        String[] logFilePaths = {
                HBApplication.getAppContext().getFilesDir().getPath() + "/" + LOG_FILE_NAME,
                DB_FILE_PATH, 
                new File(HBApplication.getAppContext().getFilesDir(), "booklistfiles").getPath()};
        String zipFilePath = HBApplication.getAppContext().getFilesDir().getPath() + "/log";
        
        // This is the same file as the third entry of logFilePaths, so it is written before the
        // upload info is passed on.
        final File zipFile = new File(HBApplication.getAppContext().getFilesDir(), "booklistfiles");
        
        if (books != null && books.length > 0) {
            ZipOutputStream zipOut = null;
            InputStream in = null;
            
            try {
                
                zipOut = new ZipOutputStream(
                        new BufferedOutputStream(
                                new FileOutputStream(zipFile), 1024 * 1024));
                byte buffer[] = new byte[1024 * 1024];
                for (File book: books) {
                    Log.d(TAG, "resFile: " + book);
                    in = new BufferedInputStream(
                            new FileInputStream(book), 1024 * 1024);
                    // Entries use the bare file name, so the archive is flat.
                    ZipEntry zipEntry = new ZipEntry(book.getName());
                    zipOut.putNextEntry(zipEntry);
                    
                    int b;
                    while ((b = in.read(buffer, 0, buffer.length)) != -1) {
                        zipOut.write(buffer, 0, b);
                    }
                }
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtil.safeClose(in);
                FileUtil.safeClose(zipOut);
            }
        }
        
        logSystem.setLogFileUploadInfo(LOG_SERVER_IP, LOG_SERVER_UPLOAD_PORT, logFilePaths, zipFilePath);
        // This replaces any listener already set on the shared LogSystem instance.
        logSystem.setOnLogListener(new LogSystem.OnLogListener() {
            @Override
            public void shouldEnableLogging(boolean enable) {

            }
            
            @Override
            public void onRegisterAck(String json) {

            }
            
            @Override
            public void didUploadLogFile(boolean isComplete) {
                Log.i(TAG, "didUploadLogFile:" + isComplete);
                // Only a completed upload removes the book list zip and the "log" file. After a
                // failure both stay on disk.
                if (isComplete) {
                    File uploadFile = new File(zipFile.getPath());
                    File uploadZipFile = new File(zipFilePath);
                    if (uploadFile.exists()) {
                        uploadFile.delete();
                    }
                    
                    if (uploadZipFile.exists()) {
                        uploadZipFile.delete();
                    }
                }
            }
        });
        
        logSystem.startUploadFile();
        
        // Book files are deleted right after the upload starts, whatever its outcome. Their
        // content then exists only in the zip.
        if (books != null) {
            for (File book: books) {
                book.delete();
            }
        }
    }

    /**
     * Extracts "booklistfiles" into /sdcard/, using each entry name as the file name. Directory
     * entries are skipped.
     */
    public void unzip() {
               
        ZipInputStream zin = null; 
        FileInputStream fin = null;
        FileOutputStream out = null;
       
        try { 
                File zipFile = new File(HBApplication.getAppContext().getFilesDir(), "booklistfiles");

                fin = new FileInputStream(zipFile);
                zin = new ZipInputStream(fin); 
                ZipEntry ze = null;

                String zipPath = "/sdcard/"; 
                while ((ze = zin.getNextEntry()) != null) { 
                        Log.v("Decompress", "Unzipping " + ze.getName()); 

                        if(ze.isDirectory()) { 
                        }else {
                                out = new FileOutputStream(zipPath + ze.getName());
                                int b;
                                while ((b = zin.read()) != -1) {
                                    out.write(b);
                                }
                                zin.closeEntry();
                                out.close();
                        } 

                }
               
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
        } finally {
            FileUtil.safeClose(zin);
            if(out != null){
                FileUtil.safeClose(out);
            }
        }
    } 
	
    /**
     * Recurses into directories, but every entry name is rootpath plus the bare file name, so
     * subdirectory names are not kept. A file that cannot be read still has its entry closed in
     * finally.
     */
    private static void zipFile(File resFile, ZipOutputStream zipout, String rootpath) throws FileNotFoundException, IOException  {
        if (resFile.isDirectory()) {
            File[] fileList = resFile.listFiles();
            for (File file : fileList) {
                zipFile(file, zipout, rootpath);
            }
        }
        else {
            BufferedInputStream in = null;
            byte buffer[] = new byte[1024 * 1024];
            try {
                in = new BufferedInputStream(
                        new FileInputStream(resFile), 1024 * 1024);
                ZipEntry zipEntry = new ZipEntry(rootpath + resFile.getName());
                zipout.putNextEntry(zipEntry);
                int b;
                while ((b = in.read(buffer)) != -1) {
                    zipout.write(buffer, 0, b);
                }                
            } catch (Exception e) {
                // a file that cannot be read is skipped
            } finally {
                FileUtil.safeClose(in);
                zipout.flush();
                zipout.closeEntry();
            }
        }
    }

    
    /**
     * Decodes as UTF-8 and returns "" for a null stream. The stream is not closed here.
     */
    public static String convertStreamToString(InputStream is) throws IOException {  
        if (is != null) {  
            Writer writer = new StringWriter();  
            char[] buffer = new char[1024];  
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));  
            int n;  
            while ((n = reader.read(buffer)) != -1) {  
                writer.write(buffer, 0, n);  
            }  
            return writer.toString();  
        } else {  
            return "";  
        }  
    }    
    public static String convertReaderToString(Reader reader)  
        throws IOException  
    {  
      Writer writer = new StringWriter();  
      char[] buffer = new char[1024];   
      int n;  
      while ((n = reader.read(buffer)) != -1) {  
        writer.write(buffer, 0, n);  
      }  
      return writer.toString();  
    }  
	
    public static InputStream StringTOInputStream(String in) throws Exception{  
		  
	    // Uses the platform default charset.
	    ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes());  
	    return is;  
	}  
	
	public static String InputStreamTOString(InputStream in) throws Exception{  
		  
	    ByteArrayOutputStream  outStream = new ByteArrayOutputStream(); 
	    byte[] data = new byte[1024];  
	    int count = -1;  
	    while((count = in .read(data,0,1024)) != -1)  
	        outStream.write(data, 0, count);  
	    return new String(outStream.toByteArray());  
	}  
	
	/**
	 * Closes the input stream only after a successful copy. An IOException is logged, not
	 * rethrown.
	 */
	public static void InputstreamToFile( InputStream ins,File file )  
	{  
	    OutputStream os = null;
	    
	    try {  
	        os = new FileOutputStream(file); 
	    
	         int bytesRead = 0;  
	         byte[] buffer = new byte[ 1024 ];  
	         while ((bytesRead = ins.read(buffer)) != -1) {  
	             os.write(buffer, 0, bytesRead);  
	         }  
	         ins.close();  
	         os.flush();  
	         Log.d(TAG, "output file create");
	       
	    } catch (IOException e) {  
	        Log.e(TAG, e.getMessage());
	    }
	    FileUtil.safeClose(os);
	}  
}
