/*
 * Downloads the images attached to synced notes, shows them in ImageViews, and for bookmarks,
 * memos and doodles saves them as PNG files in per-type personal folders before telling
 * SyncNotesLogic the file is stored. A lazily created singleton owns two Picasso instances, each
 * built from getOkHttpClient: mPicasso fetches from the sync API, and mPicassoLocal loads files
 * for display. Each network request goes to an ImageTarget, whose callbacks set the bitmap, write
 * the file on a new thread and then detach the target. loadUrls is the record of loads in
 * progress. It is touched only while holding this singleton's monitor, which the synchronized
 * methods and the background threads share.
 */
package com.cyvoria.eReader.syncNotes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SyncNotesPicasso {
    private static SyncNotesPicasso syncPicasso;
    private Picasso mPicasso;
    private Picasso mPicassoLocal;
    /**
     * A plain HashMap whose entries loadBookTuYaImages keys by sync id, so every access is
     * synchronized on this object.
     */
    private HashMap<String,String> loadUrls = new HashMap();
    /**
     * Picasso holds targets only weakly. Targets that have no caller-owned view are kept here so
     * they stay reachable until their load ends.
     */
    private final Set<Target> mPendingTargets = Collections.synchronizedSet(new HashSet<Target>());

    /**
     * Both timeouts are in milliseconds, 30 seconds each, and getOkHttpClient applies them.
     */
    protected static final int CONNECTION_TIMEOUT = 30000;
    protected static final int READ_TIMEOUT = 30000;

    /**
     * Synchronized so two threads cannot each create a singleton, which would build duplicate
     * Picasso instances.
     */
    public static synchronized SyncNotesPicasso getInstance()
    {
        if(syncPicasso == null)
            syncPicasso = new SyncNotesPicasso();
        return syncPicasso;
    }

    private SyncNotesPicasso()
    {
        // Each build gets its own memory cache, so network note images and local file loads do not
        // share one.
        Picasso.Builder builder = new Picasso.Builder(HBApplication.getAppContext());
        builder.downloader(new PISImageDownloader(getOkHttpClient()));
        mPicasso = builder.build();
        mPicasso.setDebugging(false);

        builder = new Picasso.Builder(HBApplication.getAppContext());
        builder.downloader(new PISImageDownloader(getOkHttpClient()));
        mPicassoLocal = builder.build();
        mPicassoLocal.setDebugging(false);
    }

    public void loadFile(String filePath, ImageView view, boolean isOffline){
        // Offline loads skip the memory cache, so a file rewritten on disk is decoded again
        // instead of being served from an older cached copy.
        if(isOffline) {
            mPicassoLocal.load(filePath).placeholder(R.drawable.cover_white_bg).skipMemoryCache().into(view);
        } else {
            mPicassoLocal.load(filePath).placeholder(R.drawable.cover_white_bg).into(view);
        }
    }

    public synchronized void loadAndSaveImage(String syncid,BookDBManager.SyncNoteType type,ImageView view) {
        // Each note type has its own endpoint: doodles fetch the final image and the other types
        // fetch /image. A type not listed here returns without loading.
        String url = "";
        if(type == BookDBManager.SyncNoteType.BookMark)
            url = PisApiURL.GetSyncUserBookMark() + syncid + "/image";
        else if(type == BookDBManager.SyncNoteType.BookMemo)
            url = PisApiURL.GetSyncUserBookMemo() + syncid + "/image";
        else if(type == BookDBManager.SyncNoteType.BookDrawLine)
            url = PisApiURL.GetSyncUserBookDrawLine() + syncid + "/image";
        else if(type == BookDBManager.SyncNoteType.BookTuYa)
            url = PisApiURL.GetSyncUserBookTuYa() + syncid + "/finalImg";
        else
            return;
        if(loadUrls.containsKey(url)) return;
        // The ImageTarget is stored in the view's tag, which keeps it reachable for Picasso and
        // lets a reused view ignore callbacks meant for an earlier note.
        mPicasso.load(url).placeholder(R.drawable.cover_white_bg).skipMemoryCache().into(new ImageTarget(SystemManager.getInstance().getCurrentUser(),url,syncid,type,view));
    }

    /**
     * Downloads a doodle's final image with no visible view. The target creates its own ImageView
     * and stays in mPendingTargets until the load ends.
     */
    public synchronized void loadBookTuYaImages(String userId,String syncid) {
        String url = PisApiURL.GetSyncUserBookTuYa() + syncid + "/finalImg";
        // Loads are deduplicated by sync id. The entry stays until the background save finishes or
        // the load fails, so a repeat call in that window is ignored.
        if(loadUrls.containsKey(syncid) ) return;
        mPicasso.load(url).placeholder(R.drawable.cover_white_bg).skipMemoryCache().into(new ImageTarget(userId,url,syncid, BookDBManager.SyncNoteType.BookTuYa));
        loadUrls.put(syncid,url);
    }


    /**
     * Each call builds a new client. The interceptor reads the current user, brand, model and OS
     * version on every request, so an account change shows up in later downloads without
     * rebuilding Picasso.
     */
    private static OkHttpClient getOkHttpClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // header() replaces any earlier value with the same name, so only the later Accept
                // value is sent. Method and body are copied, so the request is otherwise
                // unchanged.
                Request request = original.newBuilder()
                        .header("User-Agent", "Your-App-Name")
                        .header("Accept", "application/vnd.yourapi.v1.full+json")
                        .header("Accept", "Application/pis.json-v2")
                        .header("Pis-App", com.cyvoria.eReader.manager.communication.Request.PIS_APP_VALUE)
                        .header("Pis-Ver",com.cyvoria.eReader.manager.communication.Request.PIS_VER_VALUE)
                        .header("Pis-Os", "Android")
                        .header("Pis-Acct", SystemManager.getInstance().getCurrentUser())
                        .header("Pis-Vendor", SystemManager.getInstance().getBrand())
                        .header("Pis-Model", SystemManager.getInstance().getModel())
                        .header("Pis-OsVer", SystemManager.getInstance().getOSVersion())
                        .method(original.method(), original.body())
                        .build();
                return chain.proceed(request);
            }
        });
        return okHttpClient;
    }

    /**
     * Receives one Picasso result, shows it, and saves it when its type has a local path. Both
     * constructors set isSaveBmp to true.
     */
    private class ImageTarget implements Target {
        private ImageView mView;
        private String mUserId;
        private String mUrlStr;
        private BookDBManager.SyncNoteType mType;
        private String mSyncId;
        private final boolean isSaveBmp;

        /**
         * Used for loads with no visible view. A private ImageView is created so the same
         * callbacks work, and the target is added to mPendingTargets so it stays reachable.
         */
        public ImageTarget(String userId, String urlStr, String syncid, BookDBManager.SyncNoteType type) {
            super();
            this.mUserId = userId;
            this.mUrlStr = urlStr;
            this.mSyncId = syncid;
            this.mType = type;
            this.mView = new ImageView(HBApplication.getAppContext());
            isSaveBmp = true;
            mView.setTag(this);
            mPendingTargets.add(this);
        }

        /**
         * The caller's view keeps this target reachable through its tag, so it is not added to
         * mPendingTargets.
         */
        public ImageTarget(String userId, String urlStr, String syncid, BookDBManager.SyncNoteType type,ImageView view) {
            super();
            this.mUserId = userId;
            this.mUrlStr = urlStr;
            this.mSyncId = syncid;
            this.mType = type;
            this.mView = view;
            isSaveBmp = true;
            mView.setTag(this);
        }

        @Override
        public void onPrepareLoad( Drawable placeHolderDrawable ) {
            if(mView != null)
            {
                ImageTarget target = (ImageTarget) mView.getTag();
                // Compares sync ids by reference; if the view has been retagged for another note,
                // the placeholder is not applied.
                if(target  == null || target.mSyncId != mSyncId) return;
                mView.setImageDrawable(placeHolderDrawable);
            }
        }

        @Override
        public void onBitmapLoaded(final Bitmap bmp, Picasso.LoadedFrom from) {
            if(this.mView != null)
            {
                mView.setImageBitmap(bmp);
            }
            // Bookmarks, memos and doodles are saved in their personal folder under the sync id.
            // Drawn lines get a null path, so their image is shown but never written.
            String localPath =null;
            if(mType == BookDBManager.SyncNoteType.BookMark)
                localPath = BookManager.getInstance().getPersonalBookMarkDir()+mSyncId;
            else if(mType == BookDBManager.SyncNoteType.BookMemo)
                localPath = BookManager.getInstance().getPersonalBookMemoDir()+mSyncId;
            else if(mType == BookDBManager.SyncNoteType.BookDrawLine)
                localPath = null;
            else if(mType == BookDBManager.SyncNoteType.BookTuYa)
                localPath = BookManager.getInstance().getPersonalBookPaintDir() + mSyncId;
            final String mPath = localPath;
            if(isSaveBmp) {
                // The write runs on a new thread because PNG compression and the blocking Picasso
                // get() below must stay off the main thread.
                new Thread() {
                    public void run() {
                        FileOutputStream fo = null;
                        try {
                            if (mPath != null) {
                                File saveFile = new File(mPath);
                                if (saveFile.exists()) {
                                    saveFile.delete();
                                }
                                // A null or recycled bitmap leaves the old file deleted and writes
                                // nothing.
                                if(bmp != null && !bmp.isRecycled()) {
                                    saveFile.createNewFile();
                                    fo = new FileOutputStream(mPath);
                                    // PNG is lossless, so the quality value of 100 has no effect.
                                    // The database is updated only when compress reports success.
                                    if (bmp.compress(Bitmap.CompressFormat.PNG, 100, fo)) {
                                        if(mType == BookDBManager.SyncNoteType.BookTuYa)
                                        {
                                            // doodle notes also keep the stroke image beside the final image
                                            try {
                                                // The doodle's stroke image is fetched synchronously
                                                // and saved beside the final image with a _tuya
                                                // suffix. The file name is recorded only if this
                                                // second save succeeds; a failure here is logged and
                                                // the final image is kept.
                                                String localPathTuYa = BookManager.getInstance().getPersonalBookPaintDir() + mSyncId +"_tuya";
                                                String urlStr = PisApiURL.GetSyncUserBookTuYa() + mSyncId + "/pathImg";
                                                File file = new File(localPathTuYa);
                                                if (file.exists())
                                                    file.delete();
                                                Bitmap bitmap = mPicasso.load(urlStr).get();
                                                // The final image's stream is closed before fo is
                                                // reopened for the stroke file. The finally block
                                                // closes whichever stream fo holds last.
                                                FileUtil.safeClose(fo);
                                                fo = new FileOutputStream(localPathTuYa);
                                                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo))
                                                    SyncNotesLogic.getInstance().updateSyncNotesFileName(mUserId, mType, mSyncId);
                                                synchronized (SyncNotesPicasso.this) {
                                                    loadUrls.put(mSyncId,urlStr);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        else {
                                            SyncNotesLogic.getInstance().updateSyncNotesFileName(mUserId, mType, mSyncId);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            FileUtil.safeClose(fo);
                        }
                        // Released once writing ends, whether or not it succeeded, so the same
                        // sync id can be loaded again.
                        synchronized (SyncNotesPicasso.this) {
                            loadUrls.remove(mSyncId);
                        }
                    }
                }.start();
            }

            // Runs right after the thread starts. The thread holds its own reference to bmp, so
            // detaching the target does not stop the save.
            clearTarget();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Freeing the entry lets a later call retry this sync id.
            synchronized (SyncNotesPicasso.this) {
                loadUrls.remove(mSyncId);
            }
            clearTarget();
        }


        /**
         * The tag is cleared only if it still points to this target, so a newer target already
         * attached to the same view keeps its tag. cancelRequest drops any request Picasso still
         * ties to this target.
         */
        private void clearTarget(){
            if(mView != null && mView.getTag() == this) {
                mView.setTag(null);
            }
            mPendingTargets.remove(this);
            if(mPicasso != null) {
                mPicasso.cancelRequest(this);
            }
        }
    }

    /**
     * Adds nothing to OkHttpDownloader; it only passes the configured client to the superclass.
     */
    public class PISImageDownloader extends OkHttpDownloader{

        public PISImageDownloader(OkHttpClient client) {
            super(client);
        }
    }
}
