package com.cyvoria.eReader.util;

import android.content.Context;
import android.os.Environment;

import androidx.core.util.Pair;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * File and folder helpers. Copies and deletes report success as a boolean and never throw.
 */
public class FileUtil {

    public static void safeClose(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isExternalStorageExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Copies src to dst through streams, making dst's folder when missing. */
    public static boolean copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            makeParent(dst);
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            safeClose(in);
            safeClose(out);
        }
    }

    /** Copies src to dst channel to channel, making dst's folder when missing. */
    public static boolean copyFileFast(String src, String dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            makeParent(dst);
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            FileChannel source = in.getChannel();
            long size = source.size();
            long done = 0;
            while (done < size) {
                done += source.transferTo(done, size - done, out.getChannel());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            safeClose(in);
            safeClose(out);
        }
    }

    private static void makeParent(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
    }

    /** Moves file (or folder) into the folder destDir, under its own name. */
    public static boolean moveFile(File file, String destDir) {
        if (file == null || !file.exists()) return false;
        File dir = new File(destDir);
        if (!dir.exists()) dir.mkdirs();
        return file.renameTo(new File(dir, file.getName()));
    }

    public static boolean deleteTree(String path) {
        return path != null && deleteTree(new File(path));
    }

    /** Deletes a file, or a folder with all it holds. True when nothing is left of it. */
    public static boolean deleteTree(File file) {
        if (file == null || !file.exists()) return false;
        clearFolder(file);
        return file.delete();
    }

    public static void clearFolder(String path) {
        if (path != null) clearFolder(new File(path));
    }

    /** Deletes all a folder holds and keeps the folder. */
    public static void clearFolder(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            deleteTree(child);
        }
    }

    /** Deletes the web view's caches and stored data. */
    public static void clearWebViewCachesCustom(Context context) {
        clearFolder(context.getCacheDir());
        deleteTree(new File(context.getApplicationInfo().dataDir, "app_webview"));
    }

    /** Adds every file under files, folders searched through, as (name, folder path). */
    public static List<Pair<String, String>> getFileFromForder(File[] files, List<Pair<String, String>> list) {
        if (files == null) return list;
        for (File file : files) {
            if (file.isDirectory()) {
                getFileFromForder(file.listFiles(), list);
            } else {
                list.add(new Pair<>(file.getName(), file.getParent()));
            }
        }
        return list;
    }

    /** Paths of the folders under dir (dir included) holding a file whose name ends in nameEnd. */
    public static List<String> getFoldersByContentName(String dir, String nameEnd) {
        List<String> result = new ArrayList<>();
        File[] children = new File(dir).listFiles();
        if (children == null) return result;
        boolean holds = false;
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(getFoldersByContentName(child.getPath(), nameEnd));
            } else if (child.getName().endsWith(nameEnd)) {
                holds = true;
            }
        }
        if (holds) result.add(dir);
        return result;
    }

    /** Paths of the folders under dir named folderName. */
    public static List<String> getFoldersByFolderName(String dir, String folderName) {
        List<String> result = new ArrayList<>();
        File[] children = new File(dir).listFiles();
        if (children == null) return result;
        for (File child : children) {
            if (!child.isDirectory()) continue;
            if (child.getName().equals(folderName)) {
                result.add(child.getPath());
            } else {
                result.addAll(getFoldersByFolderName(child.getPath(), folderName));
            }
        }
        return result;
    }
}
