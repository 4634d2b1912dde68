package com.cyvoria.eReader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.downloader.streaming.StreamingTask;
import com.cyvoria.eReader.downloader.streaming.pdf.PdfMutliPartDownloader;
import com.cyvoria.eReader.downloader.streaming.pdf.StreamingPdf;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.PinyinManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.log.LogSystemManager;
import com.squareup.otto.Bus;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The application of every test (robolectric.properties). Robolectric gives each test a new
 * application, but the static state of the app's own classes lives as long as the sandbox: the
 * singletons keep the context of the test that made them, and the one Otto bus keeps the
 * subscribers of screens that earlier tests started. Before each test, once the app has started
 * (HBApplication.onCreate), they are dropped, so each test begins as a fresh start of the app does.
 * LogSystem stays: its native library is loaded once per process.
 */
public class TestHBApplication extends HBApplication implements TestLifecycleApplication {

    /** Class and name of each lazily created singleton holder (getInstance() and the like). */
    private static final Object[][] SINGLETONS = {
            {BookImportLogic.class, "mLogic"},
            {BookLogic.class, "bookLogic"},
            {BookShelfLogic.class, "bookShelfLogic"},
            {CollectArticleLogic.class, "collectLogic"},
            {CommunicationLogic.class, "communicationLogic"},
            {DownloadLogic.class, "downloadLogic"},
            {DownloadLogic.class, "task"},
            {HamiBookTaskLogic.class, "taskLogic"},
            {PersonalLogic.class, "instance"},
            {SyncDataLogic.class, "syncLogic"},
            {SyncNotesLogic.class, "instance"},
            {StreamingTask.class, "sTask"},
            {StreamingTask.class, "task"},
            {StreamingTask.class, "cmd"},
            {PdfMutliPartDownloader.class, "downloader"},
            {StreamingPdf.class, "mStreamingPdf"},
            {BookLogManager.class, "logMgr"},
            {BookManager.class, "bookMgr"},
            {CommunicationsManager.class, "commMgr"},
            {PinyinManager.class, "mInstance"},
            {SystemManager.class, "mInstance"},
            {UserPreferencesManager.class, "prefMgr"},
            {BookDBManager.class, "dbManager"},
            {DownloadDBManager.class, "dbManager"},
            {SyncNotesPicasso.class, "syncPicasso"},
            {KBFacebookSDK.class, "mInstance"},
            {LocationUtil.class, "mInstance"},
            {PlayerManager.class, "instance"},
            {MainActivityV5.class, "playerManager"},
            {MainActivityV5.class, "audioInfo"},
            {ContentProtecter.class, "cpMap"},
            {ImageLoader.class, "sInstance"},
            {ShePicasso.class, "sPicasso"},
            {MemoryLog.class, "sInstance"},
            {LogSystemManager.class, "mManager"},
            {LocalBroadcastManager.class, "mInstance"},
    };

    @Override
    public void beforeTest(Method method) {
        try {
            for (Object[] singleton : SINGLETONS) {
                Field field = ((Class<?>) singleton[0]).getDeclaredField((String) singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String registrations : new String[]{"handlersByType", "producersByType"}) {
                Field field = Bus.class.getDeclaredField(registrations);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(BusProvider.getInstance())).clear();
            }
            // Robolectric makes a manifest provider when it is first asked for, on the application
            // of that moment, and the app's providers keep their database in a static: one asked
            // for by a thread of the last test while the applications changed would keep that
            // test's database. They are made again for this application.
            Field providers = ShadowContentResolver.class.getDeclaredField("providers");
            providers.setAccessible(true);
            ((Map<?, ?>) providers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // The download queue's loop thread would run on into the next test: it ends as the app
        // stops it.
        StreamingTask.getInstance(this).stop();
    }
}
