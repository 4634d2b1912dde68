package com.cyvoria.eReader.db.provider;

import com.cyvoria.eReader.BuildConfig;

import org.robolectric.Robolectric;

/** Registers the app's providers under the authorities the code builds for them. */
public final class DBProviders {
    private DBProviders() {
    }

    public static void setUp() {
        String base = BuildConfig.APPLICATION_ID + ".db.provider.";
        Robolectric.setupContentProvider(BookDBProvider.class, base + "BookDBProvider");
        Robolectric.setupContentProvider(BookMutliCmdProvider.class, base + "BookMutliCmdProvider");
        Robolectric.setupContentProvider(CloudUpdateProvider.class, base + "CloudUpdateProvider");
        Robolectric.setupContentProvider(DownloadDBProvider.class, base + "DownloadDBProvider");
        Robolectric.setupContentProvider(StreamingDownloadProvider.class, base + "StreamingDownloadProvider");
    }
}
