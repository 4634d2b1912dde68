package com.cyvoria.eReader.viewer.newepub3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.List;
import java.util.Map;

/**
 * Hidden view of the fixed-layout EPUB reader that makes the missing page thumbnails: each page's
 * html is drawn in an off-screen WebView and saved as PNG at the page's preview path. Pages go in
 * order from the one asked for to the end, then from the first. Pages of book-life books are
 * pictures already, and pages whose preview file exists are skipped.
 */
public class ThumbnailGenerator extends FrameLayout {
    private static final String TAG = "ThumbnailGenerator";
    public static final int ERROR_LOAD = 1;
    public static final int ERROR_SAVE = 2;
    private static final int THUMB_WIDTH = 300;
    private static final int THUMB_HEIGHT = 400;
    private static final long DRAW_DELAY = 300;

    public interface ThumbnailGeneratorListener {
        void onGeneratePageSuccess(String pageID);

        void onGeneratePageFail(int code, String pageID);
    }

    private Handler mHandler;
    private boolean mIsBookLife;
    private boolean mIsProtected;
    private ThumbnailGeneratorListener mListener;
    private String mHtmlRoot;
    private Map<String, BookPageItem> mPageList;
    private List<String> mPreviewList;
    private WebView mWebView;
    private int mStartKey;
    private int mDone;
    private boolean mRunning = false;
    private int mGeneration;

    public ThumbnailGenerator(Context context) {
        super(context);
    }

    public ThumbnailGenerator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param isProtected the page files are obfuscated and are read through ContentProtecter
     */
    public void initView(Context context, Handler handler, boolean isBookLife, boolean isProtected, ThumbnailGeneratorListener listener) {
        mHandler = handler;
        mIsBookLife = isBookLife;
        mIsProtected = isProtected;
        mListener = listener;
        if (mWebView == null && !isBookLife) {
            mWebView = new WebView(context);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setVisibility(INVISIBLE);
            addView(mWebView, new LayoutParams(THUMB_WIDTH, THUMB_HEIGHT));
        }
    }

    /**
     * @param pageList    pages keyed "1".."n"
     * @param previewList preview image path of page key i+1 at index i
     */
    public void setData(String htmlRoot, Map<String, BookPageItem> pageList, List<String> previewList) {
        mHtmlRoot = htmlRoot;
        mPageList = pageList;
        mPreviewList = previewList;
    }

    public void generateStart(int pageKey) {
        if (mIsBookLife || mWebView == null || mPageList == null || mPreviewList == null) {
            return;
        }
        mStartKey = Math.max(1, pageKey);
        mDone = 0;
        mGeneration++;
        mRunning = true;
        generateNext();
    }

    public void generateStop() {
        mRunning = false;
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
        }
    }

    private void generateNext() {
        int count = mPreviewList.size();
        while (mRunning && mDone < count) {
            final int key = (mStartKey - 1 + mDone) % count + 1;
            mDone++;
            BookPageItem item = mPageList.get(String.valueOf(key));
            String preview = mPreviewList.get(key - 1);
            if (item == null || item.getFilename() == null || preview == null || preview.length() == 0
                    || new File(preview).exists() || "-1".equals(item.getPageNo())) {
                continue;
            }
            String html = readPage(mHtmlRoot + item.getFilename());
            if (html == null) {
                fail(ERROR_LOAD, key);
                continue;
            }
            loadPage(html, key, preview);
            return;
        }
        mRunning = false;
    }

    private void loadPage(String html, final int key, final String preview) {
        final int generation = mGeneration;
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mRunning || generation != mGeneration) return;
                        if (savePage(preview)) {
                            if (mListener != null) mListener.onGeneratePageSuccess(String.valueOf(key));
                        } else {
                            fail(ERROR_SAVE, key);
                        }
                        generateNext();
                    }
                }, DRAW_DELAY);
            }
        });
        mWebView.loadDataWithBaseURL("file://" + mHtmlRoot, html, "text/html", "utf-8", null);
    }

    /** Reads a page's html, undoing and then restoring the obfuscation of a protected file. */
    private String readPage(String path) {
        File file = new File(path);
        if (!file.exists()) return null;
        ContentProtecter cp = mIsProtected ? ContentProtecter.getInstance(path, true, (int) file.length()) : null;
        if (cp != null && !cp.deObfuscate()) return null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "read " + path + " failed: " + e);
            return null;
        } finally {
            FileUtil.safeClose(reader);
            if (cp != null) cp.obfuscate();
        }
    }

    private boolean savePage(String preview) {
        FileOutputStream out = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
            mWebView.draw(new Canvas(bitmap));
            new File(preview).getParentFile().mkdirs();
            out = new FileOutputStream(preview);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return ok;
        } catch (Exception e) {
            LogUtil.e(TAG, "save " + preview + " failed: " + e);
            return false;
        } finally {
            FileUtil.safeClose(out);
        }
    }

    private void fail(int code, int key) {
        if (mListener != null) mListener.onGeneratePageFail(code, String.valueOf(key));
    }
}
