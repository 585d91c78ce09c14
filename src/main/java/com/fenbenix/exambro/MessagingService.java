/*
 * Turns each incoming data message into a notification. The click_action value picks which
 * activity the notification opens, and showNotification builds it on a high-importance channel
 * with a one-shot PendingIntent. A message with no click_action, or with a value matching neither
 * known name, produces no notification.
 */
package com.fenbenix.exambro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MessagingService extends FirebaseMessagingService {
    /**
     * Per-instance counter starting at 0. Each notification draws two values, for example request
     * code 1 and notification id 2 for the first, so neither repeats while this service object
     * lives.
     */
    private final AtomicInteger notificationIds = new AtomicInteger(0);

    private int nextNotificationId() {
        return notificationIds.incrementAndGet();
    }

    /**
     * The title and body values are passed on as they are and may be null when those keys are
     * absent.
     */
    private void dispatchNotification(Map<String, String> data) {
        String action = data.get("click_action");

        if (action != null){
            if (action.equals("id.fenbenix.exambro.SplashScreen")) {
                Intent intent = new Intent(this, SplashScreen.class);
                // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
                // replaces whatever task the app had.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                showNotification(intent, data.get("title"), data.get("body"));
            }

            if (action.equals("id.fenbenix.exambro.MainActivity")) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                showNotification(intent, data.get("title"), data.get("body"));
            }
        }
    }

    private void showNotification(Intent intent, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating one again with the same id is allowed, so
        // this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("fenbenix", "Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("");
            channel.enableLights(true);
            channel.setLightColor(getColor(R.color.colorPrimary));
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // A distinct request code keeps each notification's PendingIntent separate, and
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            nextNotificationId(),
            intent, PendingIntent.FLAG_ONE_SHOT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notif);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "fenbenix")
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setContentIntent(pendingIntent);

        notificationManager.notify(nextNotificationId(), notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        dispatchNotification(remoteMessage.getData());
    }
}
