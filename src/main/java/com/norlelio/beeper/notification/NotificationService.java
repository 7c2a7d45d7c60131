/*
 * Treats each message Firebase passes to onMessageReceived as a refresh signal: the payload is
 * only logged, and DataManager downloads and restages the feed, then broadcasts the outcome.
 */
package com.norlelio.beeper.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norlelio.beeper.models.DataManager;

public class NotificationService extends FirebaseMessagingService {

    private static final String TAG = NotificationService.class.getSimpleName() + "-----";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received remote message: " + remoteMessage);
        DataManager.getInstance().startAyncDownloadFromServerIfOutdated();
    }
}
