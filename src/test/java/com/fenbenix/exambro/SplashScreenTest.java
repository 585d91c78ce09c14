/*
 * Checks the splash screen's startup checks under Robolectric. With a network and a new enough
 * WebView it offers MULAI and starts MainActivity; without a network, or with a missing or old
 * WebView, it offers RE-CHECK. Start.launch sets the WebView version and opens the manifest's
 * launcher activity, and failures are read from the FirebaseCrashlytics log tag.
 */
package com.fenbenix.exambro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clears the log after checking, so each check sees only what followed the previous one.
     */
    private static void assertLogged(String message) {
        assertEquals(message, ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0).msg);
        ShadowLog.clear();
    }

    private static void setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null NetworkInfo leaves no active network.
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    @Test
    public void theApplicationIsMainApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    }

    @Test
    public void launcherWithAWebViewAndANetworkStartsTheExam() throws Exception {
        Activity splash = Start.launch("120.0.6099.43");
        assertTrue(splash instanceof SplashScreen);
        // The status line ends with the WebView versionName given to Start.launch.
        assertEquals("Checking server done\n\nVersi Webview : 120.0.6099.43", text(splash, R.id.tvStatus));
        assertEquals("MULAI", text(splash, R.id.btnPrimary));

        splash.findViewById(R.id.btnPrimary).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Starting the exam also finishes the splash.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineOffersARecheckThatStartsOnceConnected() throws Exception {
        // This is set before launch, so the check made at setup already sees no network.
        setNetwork(null);
        Activity splash = Start.launch("120.0.6099.43");
        assertEquals("Failed to checking your conection", text(splash, R.id.tvStatus));
        assertEquals("RE-CHECK", text(splash, R.id.btnPrimary));
        assertLogged("Failed to checking your conection");

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        splash.findViewById(R.id.btnPrimary).performClick();
        // Once connected, RE-CHECK only turns the button into MULAI; nothing is started by that
        // click.
        assertEquals("MULAI", text(splash, R.id.btnPrimary));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aMissingOrOldBrowserEngineOffersARecheck() throws Exception {
        ShadowWebView.setCurrentWebViewPackage(null);
        // Built directly instead of through Start.launch, which would set a WebView package again.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Failed to checking your Browser Engine", text(splash, R.id.tvStatus));
        assertEquals("RE-CHECK", text(splash, R.id.btnPrimary));
        assertLogged("Failed to checking your Browser Engine");

        splash = Start.launch("30.0.0.0");
        assertEquals("RE-CHECK", text(splash, R.id.btnPrimary));
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
    }
}
