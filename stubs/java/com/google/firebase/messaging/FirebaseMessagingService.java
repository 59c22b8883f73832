/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a Google push service that can't be had
 * here): an Android Service whose two callbacks the push service would call with a new token and with each
 * message; nothing calls them here but the host or a test.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
