package com.cyvoria.eReader.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL or a local path into an ImageView off the main thread, scaled down to
 * about the requested size. Downloads are kept in a file cache under the app's cache folder and
 * decoded bitmaps in a memory cache; a recycled view shows only the image last asked for it.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static ImageLoader sInstance;

    private final File cacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    private ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "imageloader");
        cacheDir.mkdirs();
        memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * @param defaultResId shown while loading and when the load fails; 0 leaves the view as it is
     * @param size         {width, height} the image is scaled down to
     */
    public void DisplayImage(final String url, final int defaultResId, final ImageView imageView, final float[] size) {
        if (url == null || url.length() == 0) {
            imageViews.remove(imageView);
            if (defaultResId != 0) imageView.setImageResource(defaultResId);
            return;
        }
        final String key = url + "@" + (int) size[0] + "x" + (int) size[1];
        imageViews.put(imageView, key);
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (defaultResId != 0) imageView.setImageResource(defaultResId);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(getFile(url), (int) size[0], (int) size[1]);
                if (bitmap != null) memoryCache.put(key, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!key.equals(imageViews.get(imageView))) return;
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else if (defaultResId != 0) {
                            imageView.setImageResource(defaultResId);
                        }
                    }
                });
            }
        });
    }

    /** A local path is used as it is; a URL is downloaded into the file cache once. */
    private File getFile(String url) {
        if (url.startsWith("file://")) return new File(url.substring("file://".length()));
        if (url.startsWith("/")) return new File(url);
        File file = new File(cacheDir, String.valueOf(url.hashCode()));
        if (file.exists()) return file;
        File temp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        InputStream is = null;
        OutputStream os = null;
        try {
            HttpURLConnection conn = HttpClientHelper.getDefaultHttpsClient(new URL(url));
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            is = conn.getInputStream();
            os = new FileOutputStream(temp);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
            os.close();
            temp.renameTo(file);
        } catch (Exception e) {
            LogUtil.e(TAG, "load " + url + " failed: " + e);
            temp.delete();
        } finally {
            FileUtil.safeClose(is);
            FileUtil.safeClose(os);
        }
        return file;
    }

    private static Bitmap decode(File file, int width, int height) {
        if (!file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int scale = 1;
        while (width > 0 && height > 0 && options.outWidth / (scale * 2) >= width && options.outHeight / (scale * 2) >= height) {
            scale *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
