package com.cyvoria.eReader;

import android.os.Bundle;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.PushReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging service: a new token is stored and uploaded like the one MainActivityV5
 * fetches, and a data message is shown as a push notification.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        if (!token.equals(UserPreferencesManager.getInstance().getGCMToken())) {
            UserPreferencesManager.getInstance().saveGCMToken(token);
            SyncDataLogic.getInstance().uploadGCMToken();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // With push turned off in the settings, nothing is shown.
        if (!UserPreferencesManager.getInstance().getPushServer()) {
            return;
        }
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            if (entry.getKey().equals("actionType")) {
                try {
                    extras.putInt("actionType", Integer.parseInt(entry.getValue()));
                } catch (NumberFormatException e) {
                    extras.putInt("actionType", -1);
                }
            } else {
                extras.putString(entry.getKey(), entry.getValue());
            }
        }
        if (extras.getString("message") == null && remoteMessage.getNotification() != null) {
            extras.putString("message", remoteMessage.getNotification().getBody());
        }
        if (extras.getString("message") != null) {
            PushReceiver.showNotification(this, extras);
        }
    }
}
