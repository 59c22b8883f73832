package de.melbetia.app;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.melbetia.app.model.Notification;

/**
 * Receives the device's push token and the push messages: the token is stored and sent to the
 * backend, a message is kept as a notification and announced like the fetched ones.
 */
public class DSPMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences.Editor editor = getSharedPreferences("SharedPreferences", MODE_PRIVATE).edit();
        editor.putString("token", token);
        editor.commit();

        UpdateTokenTask updateTokenTask = new UpdateTokenTask(getApplicationContext());
        updateTokenTask.execute(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        NotificationsManager notificationsManager = NotificationsManager.getInstance(getApplicationContext());
        notificationsManager.addNotification(new Notification(message.getData()));
        notificationsManager.save(getApplicationContext());

        Intent intent = new Intent("new_notifications_recieved");
        intent.putExtra("count", notificationsManager.getUnseenCount());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
