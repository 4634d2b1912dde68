package com.cyvoria.eReader;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, a host not rebuilt here (no Firebase app or Google
 * service runs under Robolectric): FirebaseMessaging.getInstance() answers, and getToken() gives
 * this device's registration token, made once as a device's first start makes it. Every test and
 * the start launcher have it (robolectric.properties).
 */
@Implements(FirebaseMessaging.class)
public class FirebaseMessagingStandIn {
    private static final String TOKEN = "device-" + UUID.randomUUID();

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
