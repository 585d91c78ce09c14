/*
 * Checks SplashScreen's startup behaviour under Robolectric: an immediate update flow offered on
 * each resume, a toast for each update result, and one subscription to the "info" topic. A
 * FakeAppUpdateManager is swapped into the activity's "updateManager" field by reflection.
 */
package com.fenbenix.exambro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateActivityTest {
    @Test
    public void anAvailableImmediateUpdateStartsOnEveryResume() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        FakeAppUpdateManager updates = new FakeAppUpdateManager(controller.get());
        updates.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        // The swap happens after setup, so only later resumes ask the fake, hence
        // pause().resume().
        ReflectionHelpers.setField(controller.get(), "updateManager", updates);

        controller.pause().resume();
        // Runs the main-looper work posted during resume before the flow is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates.isImmediateFlowVisible());
        updates.userRejectsUpdate();
        assertFalse(updates.isImmediateFlowVisible());
        // A rejection is not remembered: the next resume offers the same flow again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates.isImmediateFlowVisible());
    }

    @Test
    public void theUpdateResultIsToasted() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // One request code with two result codes gives two different toasts, each read right after
        // its call.
        splash.onActivityResult(999, Activity.RESULT_OK, null);
        assertEquals("Updating app Exam Browser from PlayStore.", ShadowToast.getTextOfLatestToast());
        splash.onActivityResult(999, Activity.RESULT_CANCELED, null);
        assertEquals("Updating app Exam Browser has been cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInfoTopicIsSubscribedOnce() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("is_subscribe", false));
        // subscribeToTopic logs under the FirebaseMessaging tag, so the first entry for that tag
        // names the topic.
        assertEquals("subscribeToTopic info", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);

        // After this, only MainActivity's startup is logged, while "is_subscribe" is still set; no
        // entry means no second subscription.
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").isEmpty());
    }
}
