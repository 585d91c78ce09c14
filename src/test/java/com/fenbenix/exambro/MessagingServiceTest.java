/*
 * Feeds data messages to MessagingService and reads what it posts. Each click_action it knows
 * yields one notification whose tap reopens the matching activity, and any other or absent action
 * posts nothing. receive starts the service with an intent whose extras become the message data.
 */
package com.fenbenix.exambro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    /**
     * JUnit builds a new test object for each test, so each test gets its own created service.
     */
    private final ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class).create();

    private void receive(String clickAction) {
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MessagingService.class)
                .putExtra("title", "Ujian " + clickAction).putExtra("body", "Mulai pukul 08.00");
        if (clickAction != null) {
            message.putExtra("click_action", clickAction);
        }
        // startCommand hands the extras to onMessageReceived through the FirebaseMessagingService
        // base.
        service.withIntent(message).startCommand(0, 1);
    }

    private static void assertOpens(Notification notification, Class<?> screen) {
        // Every notification goes to the "fenbenix" channel and cancels itself when tapped.
        assertEquals("fenbenix", notification.getChannelId());
        assertEquals("Ujian id.fenbenix.exambro." + screen.getSimpleName(), notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Mulai pukul 08.00", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Robolectric keeps the intent behind the PendingIntent, so the tap target and its flags
        // can be compared directly.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.getFlags());
    }

    @Test
    public void eachKnownClickActionPostsItsOwnNotification() {
        receive("id.fenbenix.exambro.SplashScreen");
        receive("id.fenbenix.exambro.MainActivity");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Posts are listed in order, so the SplashScreen message comes first.
        assertEquals(2, posted.size());
        assertOpens(posted.get(0), SplashScreen.class);
        assertOpens(posted.get(1), MainActivity.class);
    }

    @Test
    public void otherOrMissingClickActionsPostNothing() {
        receive("id.fenbenix.exambro.Other");
        receive(null);
        assertEquals(0, shadowOf(notifications).size());
    }
}
