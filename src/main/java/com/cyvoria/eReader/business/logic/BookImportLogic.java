/*
 * Imports PDF and EPUB books into a user's local library, either by scanning the import directory
 * or by copying from content URIs. Each start request becomes a BookImportCmd on a one-thread
 * executor, so imports run one after another. Each book's ID is the SHA-1 of its content, and a
 * book already recorded for the user is skipped. A new book is moved or copied into its extract
 * directory, and an EPUB is also unzipped and parsed. BookDBManager then records its type,
 * progress and state. The volatile isRuning flag, shared by callers and the worker, lets
 * stopBookImport halt a scan between files.
 */
package com.cyvoria.eReader.business.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.parser.NewEPubParser;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.ZipUtil;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.ebookdroid.common.bitmaps.ByteBufferManager;
import org.ebookdroid.common.bitmaps.IBitmapRef;
import org.emdev.utils.FileUtils;
import org.emdev.utils.MathUtils;

public class BookImportLogic {
    private final static  String TAG = "BookImportLogic";
    /**
     * Starts bound to the main thread's looper; setUIHandler replaces it.
     */
    private  Handler mHandler = new Handler(Looper.getMainLooper());
    private static BookImportLogic mLogic = null;
    /**
     * Holds -1 until setDownloadManagerReuestId is called; this class only stores and returns the
     * value.
     */
    private long mDownloadManagerReuestId = -1;
    private Context cxt = HBApplication.getAppContext();
    /**
     * Volatile because callers set it while the executor thread reads it before each file, so a
     * stop is seen at the next file boundary.
     */
    private volatile boolean isRuning = false;

    /**
     * The executor uses this same queue, so stopBookImport can clear commands that have not
     * started yet.
     */
    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * One core thread and one maximum thread run commands strictly one at a time in submission
     * order, so two imports never write the same book's rows at once.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, queue);

    /**
     * Resolved once when the singleton is built, so every later directory scan reads this same
     * path.
     */
    private final String importPath = BookManager.getInstance().getDirBookImportForUser();

    /**
     * Screen size is read once in the constructor; only drawPdfPage uses it, to scale page
     * renders.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance. The constructor
     * needs the window service from the application context.
     */
    public static synchronized BookImportLogic getInstance() {
        if (mLogic == null) {
            mLogic = new BookImportLogic();
        }
        return mLogic;
    }

    private BookImportLogic() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    public void setUIHandler(Handler handler) {
        this.mHandler = handler;
    }

    public synchronized void startExecuteBookImport(String userId) {
        // Setting the flag before enqueueing means an earlier stop does not make this command
        // return at once. It also lets a command that is still running after that stop carry on
        // with its remaining files.
        isRuning = true;
        executor.execute(new BookImportCmd(userId));
    }

    /**
     * Same flag handling as the directory variant. The command keeps a reference to uriList, so
     * the caller should not change that list before the command runs.
     */
    public synchronized void startExecuteBookImport(String userId, ArrayList<Uri> uriList) {
        isRuning = true;
        executor.execute(new BookImportCmd(userId, uriList));
    }

    public void setDownloadManagerReuestId(long DMid) {
        this.mDownloadManagerReuestId = DMid;
    }

    public long getDownloadManagerReuestId() {
        return mDownloadManagerReuestId;
    }

    /**
     * Drops pending imports and stops the running one.
     */
    public synchronized void stopBookImport() {
        // Clearing removes only commands that have not started. The running command sees the flag
        // at its next per-file check, so the file in progress still finishes.
        queue.clear();
        isRuning = false;
    }

    /**
     * Scans the import directory and routes each .pdf or .epub file by extension; other files are
     * left in place.
     */
    private void executeBookImport(String userId) {
        if (!isRuning) {
            return;
        }
        File fileBookImport = new File(importPath);
        // listFiles returns null when the path is not a readable directory. requireNonNull then
        // throws, and BookImportCmd.run catches and prints it.
        File[] files = fileBookImport.listFiles();

        for (int i = 0; i < Objects.requireNonNull(files).length; i++) {
            if (!isRuning) {
                break;
            }
            File file = files[i];
            // Skips subdirectories and entries that vanished after the listing was taken.
            if (!file.exists() || !file.isFile()) {
                continue;
            }
            String fileName = file.getName();
            // Lower-casing with the configuration locale makes the match case-insensitive, so
            // "Novel.PDF" is imported.
            if (fileName.toLowerCase(cxt.getResources().getConfiguration().locale).endsWith(".pdf")) {
                // The ID depends only on content, so a renamed copy of an imported book counts as
                // a duplicate.
                String bookID = MD5_SHA1.calculateSha1(file);
                // executeImportPdf removes the source once it is imported and keeps it when the
                // copy fails. A duplicate is deleted here, so the import directory drains.
                if (!BookDBManager.getInst().isBookDownloadedExist(userId, bookID)) {
                    executeImportPdf(userId, bookID, file);
                } else if (file.exists()) {
                    file.delete();
                }
            } else if (fileName.toLowerCase(cxt.getResources().getConfiguration().locale).endsWith(".epub")) {
                String bookID = MD5_SHA1.calculateSha1(file);
                if (!BookDBManager.getInst().isBookDownloadedExist(userId, bookID)) {
                    executeImportEPub(userId, bookID, file);
                }
                // The EPUB source is removed in every case, whether it was imported, failed, or
                // was already in the library.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Puts one PDF file at <extract dir>/<bookID>.pdf and records it as type 5 with progress 100
     * and state 7.
     */
    private void executeImportPdf(String userId, String bookID, File pdfFile) {
        boolean isExtractFinished = false;
        String bookExtractDirPath = BookManager.getInstance().getBookTractDir() + bookID;
        File bookExtractDirFile = new File(bookExtractDirPath);

        // A non-empty extract directory is taken as an earlier import of this content. Then only
        // the source is deleted, and the database rows are still written.
        if (bookExtractDirFile.exists() && Objects.requireNonNull(bookExtractDirFile.list()).length > 0) {
            isExtractFinished = true;
        }

        // The index comes from the lower-cased name, but the substring is cut from the original,
        // so case is kept: "Report.PDF" gives index 6 and the name "Report".
        String bookName = pdfFile.getName().substring(0, pdfFile.getName().toLowerCase().indexOf(".pdf"));
        String newPdfFilePath = BookManager.getInstance().getBookExtractDirPath(bookID, false) + "/" + bookID + ".pdf";

        // Read before the move, because File.length returns 0 once the source path no longer
        // exists.
        long pdfFileLength = pdfFile.length();

        if (!isExtractFinished) {
            File newPdfFile = new File(newPdfFilePath);
            // renameTo can fail, for example across file systems, so the PDF is copied instead. A
            // failed copy leaves the source in place and records nothing.
            if (!pdfFile.renameTo(newPdfFile)) {
                try {
                    FileUtils.copy(pdfFile, newPdfFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    newPdfFile.delete();
                    return;
                }
            }
            pdfFile.delete();
        } else {
            pdfFile.delete();
        }
        // book type 5: pdf
        BookDBManager.getInst().insertBaseDBInfo(userId, bookID, bookName, 5, pdfFileLength);
        // Progress and state are set in the same order the EPUB paths use for a finished book.
        BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 100);
        BookDBManager.getInst().UpdateBookDownloadedState(userId, bookID, 7);
    }

    /**
     * Unzips one EPUB into its extract directory, parses it, and records type, orientation, cover,
     * title and author.
     */
    private void executeImportEPub(String userId, String bookID, File epubFile) {
        boolean isExtractFinished = false;
        String bookExtractDirPath = BookManager.getInstance().getBookTractDir() + bookID;
        File bookExtractDirFile = new File(bookExtractDirPath);

        // As in the PDF path, existing extracted content means the unzip is skipped and the files
        // already there are parsed.
        if (bookExtractDirFile.exists() && bookExtractDirFile.list().length > 0) {
            isExtractFinished = true;
        }

        String bookName = epubFile.getName().substring(0, epubFile.getName().toLowerCase().indexOf(".epub"));
        String extractDir = BookManager.getInstance().getBookExtractDirPath(bookID, false);
        long fileSize = epubFile.length();

        try {
            if (!isExtractFinished) {
                // extract & parser
                ZipUtil.unzipFile(epubFile.getAbsolutePath(), extractDir);
                // The source is deleted right after a successful unzip, so any later parse depends
                // only on the extracted files.
                epubFile.delete();
            }

            // The build flag picks which parser reads the extracted book. Both branches write the
            // same sequence of database updates.
            if (BuildFlag.OPEN_CP_READER) {
                NewEPubParser parser = new NewEPubParser(userId, bookID, extractDir);
                if (parser.parseCp() && parser.getCPEPubInfo() != null) {

                    EPubInfo cpePubInfo = parser.getCPEPubInfo();

                    String coverUrl = "file://" + cpePubInfo.pathContents + cpePubInfo.cover;
                    // book type: 0 epub, 6 epub3 fixed layout, 7 epub3
                    int localBookType = (cpePubInfo.isEPub3() ? (cpePubInfo.isFX ? 6 : 7) : 0);

                    BookDBManager.getInst().insertBaseDBInfo(userId, bookID, bookName, localBookType, fileSize);
                    // Progress 50 is set once the base row exists. It becomes 100 only after the
                    // items are marked downloaded and the cover is set.
                    BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 50);
                    if (cpePubInfo.orientation != null) {
                        BookDBManager.getInst().updateBookDownloadedOrientation(userId, bookID, cpePubInfo.orientation);
                    }
                    BookDBManager.getInst().completedAllBookItemIsDownloaded(userId, bookID);
                    BookDBManager.getInst().updateBookDetailCoverURL(bookID, coverUrl);
                    BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 100);
                    BookDBManager.getInst().UpdateBookDownloadedState(userId, bookID, 7);
                    BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookID, cpePubInfo.title, cpePubInfo.creator);
                } else {
                    // If the parse fails, nothing is recorded, but the extracted files remain. A
                    // later import of the same content then skips the unzip.
                    return;
                }

            } else {
                EPubParser parser = new EPubParser(extractDir);
                if (parser.parse()) {

                    EPubBaseStructure.EpubInfo ePubInfo = parser.getEPubInfo();
                    String coverUrl = "file://" + parser.getContentPath() + ePubInfo.cover;
                    // Only the exact version string "3.0" counts as EPUB3: "3.1" gives type 0 and
                    // takes the EPUB2 metadata path.
                    int localBookType = ePubInfo.version.equals("3.0") ? (ePubInfo.isFX ? 6 : 7) : 0;

                    BookDBManager.getInst().insertBaseDBInfo(userId, bookID, bookName, localBookType, fileSize);
                    BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 50);
                    if (ePubInfo != null && ePubInfo.orientation != null) {
                        BookDBManager.getInst().updateBookDownloadedOrientation(userId, bookID, ePubInfo.orientation);
                    }
                    // Types 6 and 7 share parseEpub3Mata; only type 0 uses parseEpubMata.
                    if (localBookType == 0) {
                        BookLogic.getInstance().parseEpubMata(cxt, bookID, extractDir, false);
                    } else if (localBookType == 6) {
                        BookLogic.getInstance().parseEpub3Mata(cxt, bookID, extractDir);
                    } else if (localBookType == 7) {
                        BookLogic.getInstance().parseEpub3Mata(cxt, bookID, extractDir);
                    }

                    BookDBManager.getInst().completedAllBookItemIsDownloaded(userId, bookID);
                    BookDBManager.getInst().updateBookDetailCoverURL(bookID, coverUrl);
                    BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 100);
                    BookDBManager.getInst().UpdateBookDownloadedState(userId, bookID, 7);
                    if (ePubInfo != null) {
                        BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookID, ePubInfo.title, ePubInfo.creator);
                    }
                } else {
                    return;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            epubFile.delete();
        }
    }

    /**
     * Imports from content URIs. Unlike the directory scan, no source is ever deleted, because
     * only its bytes are copied.
     */
    private void executeBookImport(String userId, ArrayList<Uri> uriList) {
        if (!isRuning) {
            return;
        }
        if (uriList == null || uriList.size() <= 0) {
            return;
        }
        for (int i = 0; i < uriList.size(); i++) {
            Uri uri = uriList.get(i);
            if (!isRuning) {
                break;
            }
            // The display name from the metadata drives the extension check, because a content
            // URI's path need not end in the file extension.
            FileMetaData fileMetaData = getFileMetaData(cxt, uri);
            if (fileMetaData == null || fileMetaData.displayName == null) {
                continue;
            }
            String fileName = fileMetaData.displayName.toLowerCase(cxt.getResources().getConfiguration().locale);
            // As in the directory scan, this extension match ignores case. A URI without
            // metadata is skipped, and the rest of this list is still imported.
            if  (fileName.endsWith(".pdf")) {
                // The hash is computed from the stream behind the URI, so the same book gets the
                // same ID whether it arrives by directory or by URI.
                String bookID = MD5_SHA1.calculateSha1(cxt, uri);
                if (!BookDBManager.getInst().isBookDownloadedExist(userId, bookID)) {
                    executeImportPdf(userId, bookID, uri);
                }
            } else if (fileName.endsWith(".epub")) {
                String bookID = MD5_SHA1.calculateSha1(cxt, uri);
                if (!BookDBManager.getInst().isBookDownloadedExist(userId, bookID)) {
                    executeImportEPub(userId, bookID, uri);
                }
            }
        }
    }

    /**
     * Plain holder filled by getFileMetaData. Size is -1 when the provider reports none; mimeType
     * is set only for non-file URIs; path may stay null.
     */
    public static class FileMetaData {
        public String displayName;
        public long size;
        public String mimeType;
        public String path;

        @Override
        public String toString() {
            return "name : " + displayName + " ; size : " + size + " ; path : " + path + " ; mime : " + mimeType;
        }
    }

    /**
     * Returns metadata for a file or content URI, or null when a content URI yields no row or a
     * required column is missing.
     */
    public static FileMetaData getFileMetaData(Context context, Uri uri) {
        FileMetaData result = null;
        // For file URIs the values come straight from File. A missing file gives length 0, and no
        // MIME type is looked up.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            result = new FileMetaData();
            File file = new File(uri.getPath());
            result.displayName = file.getName();
            result.size = file.length();
            result.path = file.getPath();
        } else {
            final ContentResolver resolver = context.getContentResolver();
            Cursor cursor = null;
            cursor = resolver.query(uri, null, null, null, null);
            String mimeType = resolver.getType(uri);
            try {
                // An empty result leaves result null, so the caller skips this URI.
                if (cursor != null && cursor.moveToFirst()) {
                    result = new FileMetaData();
                    result.mimeType = mimeType;
                    // getColumnIndexOrThrow throws IllegalArgumentException when SIZE or
                    // DISPLAY_NAME is absent. The outer catch turns that into a null result.
                    int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
                    int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    result.displayName = cursor.getString(nameIndex);
                    if (!cursor.isNull(sizeIndex)) {
                        result.size = cursor.getLong(sizeIndex);
                    } else {
                        result.size = -1;
                    }
                    try {
                        int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        result.path = cursor.getString(pathIndex);
                    } catch (Exception e) {
                        // the path column is optional
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // Discarding the partly filled object means callers never see a name without its
                // other fields.
                result = null;
            } finally {
                // The cursor is closed on every path through the try, including failures.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Copies a PDF from a URI to <extract dir>/<bookID>.pdf and records it, using the provider's
     * display name and size.
     */
    private void executeImportPdf(String userId, String bookID, Uri pdfUri) {
        String newPdfFilePath = BookManager.getInstance().getBookExtractDirPath(bookID, false) + "/" + bookID + ".pdf";
        Cursor returnCursor =
                this.cxt.getContentResolver().query(pdfUri, null, null, null, null, null);
        if (returnCursor != null) {
            try {
                if (returnCursor.moveToFirst()) {
                    String name = returnCursor.getString(returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    // A row without a size copies and records nothing.
                    if (!returnCursor.isNull(sizeIndex)) {
                        String sizeStr = returnCursor.getString(sizeIndex);
                        // The size must parse as a long. A NumberFormatException is not caught
                        // here, so it ends this command in BookImportCmd.run and skips the rest of
                        // the list.
                        long size = Long.parseLong(sizeStr);
                        File newPdfFile = new File(newPdfFilePath);
                        try {
                            copy(cxt, pdfUri, size, newPdfFile);
                            // The database rows are written only after copy returns normally. Here
                            // name is the full display name, extension included, unlike the
                            // directory path, which strips ".pdf".
                            BookDBManager.getInst().insertBaseDBInfo(userId, bookID, name, 5, size);
                            BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 100);
                            BookDBManager.getInst().UpdateBookDownloadedState(userId, bookID, 7);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                returnCursor.close();
            }
        }
    }

    /**
     * Copies an EPUB from a URI into its extract directory, unzips it there, then parses and
     * records it like the file variant.
     */
    private void executeImportEPub(String userId, String bookID, Uri epubUri) {
        String extractDir = BookManager.getInstance().getBookExtractDirPath(bookID, false);
        Cursor returnCursor = cxt.getContentResolver().query(epubUri, null, null, null, null, null);
        // When the query gives no row, name stays null and size 0 for the records written below.
        long size = 0;
        String name = null;
        if (returnCursor != null) {
            try {
                if (returnCursor.moveToFirst()) {
                    name = returnCursor.getString(returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!returnCursor.isNull(sizeIndex)) {
                        String sizeStr = returnCursor.getString(sizeIndex);
                        size = Long.parseLong(sizeStr);
                        // getName keeps only the last path segment of the display name, so
                        // "dir/book.epub" becomes "book.epub".
                        File newEpubFile = new File(extractDir, new File(String.valueOf(name)).getName());
                        String newEpubFilePath = newEpubFile.getPath();
                        try {
                            // The canonical check keeps the copy inside extractDir. A display name
                            // of ".." survives getName, resolves to the parent directory, fails
                            // startsWith, and throws.
                            String extractDirCanonical = new File(extractDir).getCanonicalPath() + File.separator;
                            if (!newEpubFile.getCanonicalPath().startsWith(extractDirCanonical)) {
                                throw new IOException("Invalid file name: " + name);
                            }
                            copy(cxt, epubUri, size, newEpubFile);
                            // The copied .epub stays in extractDir beside its extracted contents.
                            ZipUtil.unzipFile(newEpubFilePath, extractDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                returnCursor.close();
            }
        }

        // Parsing starts after the cursor is closed and reads whatever is in extractDir at that
        // point.
        if (BuildFlag.OPEN_CP_READER) {

            NewEPubParser parser = new NewEPubParser(userId, bookID, extractDir);
            if (parser.parse() && parser.getEPubInfo() != null) {

                EPubInfo cpePubInfo = parser.getCPEPubInfo();
                String coverUrl = "file://" + cpePubInfo.pathContents + cpePubInfo.cover;
                int localBookType = cpePubInfo.isEPub3() ? (cpePubInfo.isFX ? 6 : 7) : 0;

                BookDBManager.getInst().insertBaseDBInfo(userId, bookID, name, localBookType, size);
                BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 50);
                if (cpePubInfo.orientation != null) {
                    BookDBManager.getInst().updateBookDownloadedOrientation(userId, bookID, cpePubInfo.orientation);
                }
                BookDBManager.getInst().completedAllBookItemIsDownloaded(userId, bookID);
                BookDBManager.getInst().updateBookDetailCoverURL(bookID, coverUrl);
                BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 100);
                BookDBManager.getInst().UpdateBookDownloadedState(userId, bookID, 7);
                BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookID, cpePubInfo.title, cpePubInfo.creator);
            } else {
                return;
            }
        } else {
            EPubParser parser = new EPubParser(extractDir);
            if (parser.parse()) {
                EPubBaseStructure.EpubInfo ePubInfo = parser.getEPubInfo();
                String coverUrl = "file://" + parser.getContentPath() + ePubInfo.cover;
                // Same exact "3.0" rule as the file-based EPUB path.
                int localBookType = ePubInfo.version.equals("3.0") ? (ePubInfo.isFX ? 6 : 7) : 0;

                BookDBManager.getInst().insertBaseDBInfo(userId, bookID, name, localBookType, size);
                BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 50);
                if (ePubInfo != null && ePubInfo.orientation != null) {
                    BookDBManager.getInst().updateBookDownloadedOrientation(userId, bookID, ePubInfo.orientation);
                }
                if (localBookType == 0) {
                    BookLogic.getInstance().parseEpubMata(cxt, bookID, extractDir, false);
                } else if (localBookType == 6) {
                    BookLogic.getInstance().parseEpub3Mata(cxt, bookID, extractDir);
                } else if (localBookType == 7) {
                    BookLogic.getInstance().parseEpub3Mata(cxt, bookID, extractDir);
                }

                BookDBManager.getInst().completedAllBookItemIsDownloaded(userId, bookID);
                BookDBManager.getInst().updateBookDetailCoverURL(bookID, coverUrl);
                BookDBManager.getInst().updateBookDownloadedProgress(userId, bookID, 100);
                BookDBManager.getInst().UpdateBookDownloadedState(userId, bookID, 7);
                if (ePubInfo != null) {
                    BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookID, ePubInfo.title, ePubInfo.creator);
                }
            } else {
                return;
            }
        }
    }


    /**
     * Copies the content behind {@code uri} into {@code toFile} via {@link ContentResolver#openInputStream}.
     *
     * @param cxt
     * @param uri
     * @param fileSize used to size the copy buffer.
     * @param toFile
     * @throws IOException
     */
    public void copy(Context cxt, Uri uri, long fileSize, File toFile) throws IOException {
        // The buffer length comes from MathUtils.adjust, given the size cast to int and the bounds
        // 1024 and 524288.
        byte[] buf = new byte[MathUtils.adjust((int) fileSize, 1024, 524288)];
        InputStream is = null;
        OutputStream os = null;
        try {
            is = cxt.getContentResolver().openInputStream(uri);
            // Files.newOutputStream creates toFile or truncates an existing one.
            os = Files.newOutputStream(toFile.toPath());
            while (true) {
                // Reads until read returns -1, writing only the c bytes actually read each time,
                // so a short read never writes stale buffer data.
                int c = is.read(buf);
                if (c <= -1) {
                    return;
                }
                os.write(buf, 0, c);
            }
        } finally {
            // Close errors are swallowed so a failing output close does not skip closing the
            // input, or hide an exception from the copy loop.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Builds one chapter and one item per pdf page and stores them.
     *
     * @param userID  user ID
     * @param bookID  book ID
     * @param total   page count
     * @param isFavor downloaded flag
     */
    public void parsePdfChapter(String userID, String bookID, int total, boolean isFavor) {
        // Three parallel lists get one entry per page: a download row, a chapter and an item.
        ArrayList<ChapterDownloaded> chapterInfos = new ArrayList<>();
        ArrayList<ChapterDetail> chapters = new ArrayList<>();
        ArrayList<ItemDetail> items = new ArrayList<>();
        for (int i = 1; i <= total; i++) {
            // For bookID "ab" and page 3, this gives chapter "ab_3" and item "ab_3_3".
            String chapterID = bookID + "_" + i;
            ChapterDownloaded chapterInfo = new ChapterDownloaded();
            chapterInfo.userId = userID;
            chapterInfo.chapterId = chapterID;
            chapterInfo.bookId = bookID;
            chapterInfo.chapter = i;
            // BDId joins user and book, for example "u1_ab".
            chapterInfo.BDId = userID + "_" + bookID;
            chapterInfo.isDownloaded = isFavor;
            chapterInfos.add(chapterInfo);

            ChapterDetail chapter = new ChapterDetail();
            chapter.bookId = bookID;
            chapter.chapterId = chapterID;
            chapter.chapter = i;
            // The chapter name is the page number set between two fixed characters.
            chapter.name = "\u7b2c" + i + "\u9801";
            chapter.fileName = "";
            chapters.add(chapter);

            ItemDetail item = new ItemDetail();
            item.bookId = bookID;
            item.itemId = chapterID + "_" + i;
            item.chapterId = chapterID;
            item.pageNo = i;
            // Rank equals the page number, so item order follows page order.
            item.rank = item.pageNo;
            item.fileName = "";
            item.chapter = i;
            item.urlFileName = "";
            item.isDownloaded = isFavor;
            items.add(item);
        }

        // A total of 0 or less leaves the database unchanged. Otherwise, the book's old rows are
        // deleted before the insert, so a rerun replaces them rather than duplicating.
        if (chapterInfos.size() > 0) {
            BookDBManager.getInst().deleteChapterDownloaded(userID, bookID);
            BookDBManager.getInst().deleteBookAllChpaterDetail(bookID);
            BookDBManager.getInst().deleteBookAllItemDetail(bookID);
            BookDBManager.getInst().insertChapterDownloaded(chapterInfos);
            BookDBManager.getInst().insertChapterDetail(chapters);
            BookDBManager.getInst().insertItemDetail(items);
        }
    }

    @Deprecated
    private void saveMetaLengthFile(String extractDir, int[] metaData) {
        File file = new File(extractDir);

        File[] files = file.listFiles();
        // Earlier markers are removed first, so only the newest one remains.
        for (File f : files) {
            if (f.getName().startsWith("metaLength_")) {
                f.delete();
            }
        }

        int pageCount = metaData[0];
        // The second value is capped at 127: {120, 300} gives "metaLength_120_127".
        int pageInfoNumber = metaData[1] >= 127 ? 127 : metaData[1];
        String metaLengthFileName = "metaLength_" + pageCount + "_" + pageInfoNumber;
        File fileName = new File(extractDir + "/" + metaLengthFileName);
        if (!fileName.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileName);
                // The file's content is its own name in UTF-8.
                fos.write(metaLengthFileName.getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtil.safeClose(fos);
            }
        }
    }

    @Deprecated
    private void drawPdfPage(EBookMuPDFCore core, String bookID, int pageIndex) {
        long startTime = System.currentTimeMillis();

        int index = pageIndex - 1;
        PointF dp = core.getPageSize(index);

        // Taking the smaller scale fits the page inside the screen with its aspect ratio kept. A
        // 600x800 page on a 1080x1920 screen gives 1.8 and 2.4, so 1.8, a 1080x1440 fit, and a
        // 270x360 render.
        float scaleX = screenWidth / dp.x;
        float scaleY = screenHeight / dp.y;

        float scale = Math.min(scaleX, scaleY);

        int w = (int) (dp.x * scale);
        int h = (int) (dp.y * scale);
        ByteBufferBitmap byteBitmap = core.drawPage(index, w / 4, h / 4, 0, 0, 1, 1);
        IBitmapRef bitmapRef = byteBitmap.toBitmap();
        Bitmap bitmap = bitmapRef.getBitmap();
        BitmapManager.release(bitmapRef);
        ByteBufferManager.release(byteBitmap);
        // The bitmap and buffer pools are cleared after every page, so memory does not build up
        // across pages.
        ByteBufferManager.clear("");
        BitmapManager.clear("");

        // savePdfBitmap recycles the bitmap, so it must not be used after this call.
        savePdfBitmap(bookID, bitmap, index);
        System.gc();
        SystemManager.dbgLog(TAG, "render bmp time =" + (System.currentTimeMillis() - startTime));
    }

    @Deprecated
    private void savePdfBitmap(String bookID, Bitmap bitmap, int pageIndex) {
        long startTime = System.currentTimeMillis();
        FileOutputStream fos = null;
        String path = "";
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        try {
            // The index is zero-padded to three digits: bookID "ab" and index 7 give "ab/007".
            path = bookID + "/" + String.format("%1$03d", pageIndex);
            File file = new File(path);
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled in finally, whether or not the write succeeded.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            FileUtil.safeClose(fos);
        }
        SystemManager.dbgLog(TAG, "pageIndex=" + pageIndex + ", \u7e2e\u5716\u7522\u751f\u6642\u9593=" + (System.currentTimeMillis() - startTime) + ", path=" + path);
    }


    /**
     * One queued import request for the executor. A null uriList selects the directory scan.
     */
    private class BookImportCmd implements Runnable {
        private String userId;
        private ArrayList<Uri> uriList = null;

        BookImportCmd(String userId) {
            this.userId = userId;
        }

        BookImportCmd(String userId, ArrayList<Uri> uriList) {
            this.userId = userId;
            this.uriList = uriList;
        }

        public void run() {
            try {
                // An empty but non-null list takes the URI path, which returns at once.
                if (uriList == null) {
                    executeBookImport(this.userId);
                } else {
                    executeBookImport(this.userId, uriList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
