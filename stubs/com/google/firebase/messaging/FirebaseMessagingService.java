/*
 * Stand-in for Firebase's messaging service, which is not served here: a plain Service. Started
 * with an intent, it hands the intent's extras to onMessageReceived as a RemoteMessage, the way the
 * push service delivers a data message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onMessageReceived runs here on the calling thread before onStartCommand returns; the
        // library calls it on a background thread instead.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            onMessageReceived(new RemoteMessage(extras));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
