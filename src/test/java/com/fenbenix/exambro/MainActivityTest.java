/*
 * Drives MainActivity under Robolectric: the opening notice, the FLAG_SECURE exam page, task
 * pinning, page-load callbacks, the review and exit dialogs, the store hand-off and the relaunch
 * on pause. setUp builds a fresh activity for each test. Most tests close the notice first, since
 * the page loads only then. WebViewClient callbacks are called directly, and idle advances the
 * paused main-looper clock so that delayed work runs.
 */
package com.fenbenix.exambro;

import static android.app.ActivityManager.LOCK_TASK_MODE_LOCKED;
import static android.app.ActivityManager.LOCK_TASK_MODE_NONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private SwipeRefreshLayout swipe;

    /** System.exit would end the test run: it is stopped here, and must have been asked for. */
    private static void assertExits(Runnable action) {
        // An empty checkPermission grants every other permission, so only exits are refused and
        // the reset in finally still works.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The exit becomes an exception carrying its status, which unwinds out of
                // action.run().
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, not a SecurityException, so an action that returns
            // normally is not swallowed by the catch.
            fail("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.activity_main_webview);
        swipe = activity.findViewById(R.id.swipe);
    }

    private void closeNotice() {
        activity.findViewById(R.id.btnTutupA).performClick();
    }

    /**
     * idleFor moves the main looper's clock forward by millis and runs every task due by then.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int lockTaskMode() {
        return activity.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void closingTheNoticeOpensTheExamPageAndPinsTheTask() {
        assertEquals(View.VISIBLE, visibility(R.id.layDialogMessage));
        assertFalse(swipe.isEnabled());

        closeNotice();
        assertEquals(View.GONE, visibility(R.id.layDialogMessage));
        assertEquals("https://exam.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(swipe.isEnabled());

        // Pinning is delayed: there is none after 1400 ms and a lock by 1500 ms, so the delay is
        // above 1400 ms and at most 1500 ms after the click.
        idle(1400);
        assertEquals(LOCK_TASK_MODE_NONE, lockTaskMode());
        idle(100);
        assertEquals(LOCK_TASK_MODE_LOCKED, lockTaskMode());
    }

    @Test
    public void beforeTheNoticeIsClosedBatalAndBackEndTheProcess() {
        // While the notice is still open, both the Batal button and back leave through
        // System.exit(0).
        assertExits(() -> activity.findViewById(R.id.btnBatalA).performClick());
        assertExits(() -> activity.onBackPressed());
    }

    @Test
    public void pageLoadsDriveTheSpinnerAndErrorsShowTheErrorPage() throws Exception {
        closeNotice();
        client().onPageStarted(webView, "https://exam.example/", null);
        assertTrue(swipe.isRefreshing());
        client().onPageFinished(webView, "https://exam.example/");
        assertFalse(swipe.isRefreshing());

        // A load error swaps in the bundled error page and logs code, description and URL joined
        // by "*" under the FirebaseCrashlytics tag.
        client().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://exam.example/");
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("-2*net::ERR_NAME_NOT_RESOLVED*https://exam.example/", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);
        // open throws IOException if error.html is not among the app's assets, so the page the
        // error points to must ship with the app.
        activity.getAssets().open("error.html").close();
    }

    @Test
    public void onlyAnExactReviewQueryShowsTheReviewDialog() {
        closeNotice();
        // Both URLs are taken over (true); with an extra parameter, the URL is simply loaded in
        // the WebView and no dialog appears.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://exam.example/end?review=true&x=1"));
        assertEquals("https://exam.example/end?review=true&x=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.layDialogReview));

        // Only the exact query review=true opens the review dialog, and that URL is not loaded, so
        // the last loaded URL stays the earlier one.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://exam.example/end?review=true"));
        assertEquals("https://exam.example/end?review=true&x=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.layDialogReview));
    }

    @Test
    public void pullToRefreshReloadsThePage() {
        closeNotice();
        // Reads the listener MainActivity set from the layout's private mListener field; calling
        // it acts as a pull.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        assertEquals("javascript:window.location.reload( true )", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backShowsTheExitDialogWhoseTutupLeavesThroughThePortal() {
        closeNotice();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.layDialog));
        activity.findViewById(R.id.btnBatal).performClick();
        assertEquals(View.GONE, visibility(R.id.layDialog));

        activity.onBackPressed();
        activity.findViewById(R.id.btnTutup).performClick();
        // Tutup sends the WebView to the portal URL; the process exits only when that page
        // finishes loading.
        assertEquals("https://portal.example/?examkey=am", shadowOf(webView).getLastLoadedUrl());
        assertExits(() -> client().onPageFinished(webView, "https://portal.example/?examkey=am"));
    }

    @Test
    public void reviewDialogLeavesTheLockedTaskForTheStore() {
        closeNotice();
        // Waits past the 1500 ms pinning delay so that the task is locked before the review dialog
        // opens.
        idle(1500);
        client().shouldOverrideUrlLoading(webView, "https://exam.example/end?review=true");
        assertExits(() -> activity.findViewById(R.id.btnBatalB).performClick());

        activity.findViewById(R.id.btnTutupB).performClick();
        // 1000 ms after Tutup the task is still locked; by 1500 ms it is unpinned, the process has
        // exited and a market: link was started.
        idle(1000);
        assertEquals(LOCK_TASK_MODE_LOCKED, lockTaskMode());
        assertExits(() -> idle(500));
        assertEquals(LOCK_TASK_MODE_NONE, lockTaskMode());
        assertEquals("market://details?id=com.fenbenix.exambro", shadowOf(activity).getNextStartedActivity().getDataString());

        // Nothing handles market: links, a browser handles the https store link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers a browser activity whose filter takes VIEW with the default category on https.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
        activity.findViewById(R.id.btnTutupB).performClick();
        // With market: unresolvable, the same delayed exit carries the https store link instead.
        assertExits(() -> idle(1500));
        assertEquals("https://play.google.com/store/apps/details?id=com.fenbenix.exambro", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pausingRelaunchesTheExamScreen() {
        controller.pause();
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags are compared whole: NEW_TASK and CLEAR_TASK, and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());
    }
}
